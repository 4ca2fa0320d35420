/*
 * Lists directories and builds file previews for a caller-supplied path, once that path has been
 * mapped to a canonical one the configuration permits. resolvePath is the gate for both entry
 * points: it fills in a default, refuses '..' when upward navigation is off, canonicalizes the
 * path and, in restricted mode, checks the result against the allowed roots. listFiles turns each
 * child into a FileItemDto and sorts the list. previewFile tries a spreadsheet preview for Excel
 * extensions; otherwise, or when that yields nothing, it builds a text preview that honours a byte
 * order mark, and falls back to a raw byte dump. Spreadsheet column widths and rows travel as JSON
 * strings inside PreviewBlockDto lines.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pjfanning.xlsx.StreamingReader;
import com.syvira.tac.agent.config.FileBrowserConfig;
import com.syvira.tac.agent.exceptions.FileAccessNotAllowedException;
import com.syvira.tac.common.dto.FileItemDto;
import com.syvira.tac.common.dto.FileListResponseDto;
import com.syvira.tac.common.dto.PreviewBlockDto;
import com.syvira.tac.common.dto.PreviewResponseDto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileBrowserService {


    private static final Logger logger = LoggerFactory.getLogger(FileBrowserService.class);
    /**
     * Supplies the navigation and restriction switches, the allowed roots and the preview size
     * limit, which are read on every call.
     */
    @Autowired
    private FileBrowserConfig config;

    /**
     * Returns the children of the path together with its canonical path and a parent the caller
     * may move up to. Throws FileNotFoundException for a missing path or a non-directory, and
     * resolvePath throws FileAccessNotAllowedException when access is refused.
     */
    public FileListResponseDto listFiles(String path) throws IOException {
        String normalizedPath = resolvePath(path);
        File directory = new File(normalizedPath);
        
        if (!directory.exists()) {
            throw new FileNotFoundException("Path does not exist: " + path);
        }
        
        if (!directory.isDirectory()) {
            throw new FileNotFoundException("Path is not a directory: " + path);
        }
        
        // listFiles returns null on an I/O error, which is then treated as an empty directory.
        File[] files = directory.listFiles();
        List<FileItemDto> items = new ArrayList<>();
        
        if (files != null) {
            for (File file : files) {
                try {
                    FileItemDto item = buildFileItem(file);
                    items.add(item);
                } catch (Exception e) {
                    logger.warn("Warning: Could not process file: " + file.getName());
                }
            }
        }
        

        // Directories come before files, and names compare case-insensitively within each group,
        // so directory 'z' with files 'b' and 'A' sorts as z, A, b.
        items.sort((a, b) -> {
            if (a.getType().equals(b.getType())) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
            return a.getType().equals("directory") ? -1 : 1;
        });
        
        // Null when there is no parent or moving up is not permitted.
        String parentPath = resolveParentPath(normalizedPath);
        
        return new FileListResponseDto(normalizedPath, parentPath, items);
    }

    /**
     * Never throws: every failure becomes a response with success false and a short error text.
     * lines caps the rows read per sheet, or the lines read from a text file.
     */
    public PreviewResponseDto previewFile(String path, int lines) {
        try {
            String normalizedPath = resolvePath(path);
            File file = new File(normalizedPath);
            
            // Check if file exists and is readable
            if (!file.exists() || !file.isFile()) {
                return errorResponse("File not found");
            }
            
            if (!file.canRead()) {
                return errorResponse("File not readable");
            }
            
            // Check file size
            if (config.getMaxPreviewFileSizeMB() > 0) {
                // A configured limit of zero or less skips this check; a limit of 5 gives 5 * 1024
                // * 1024 = 5242880 bytes.
                long maxBytes = config.getMaxPreviewFileSizeMB() * 1024 * 1024;
                if (file.length() > maxBytes) {
                    return errorResponse("File too large for preview");
                }
            }
            
            String fileName = file.getName();
            // Lower-cased so that 'Data.XLSX' is handled like 'data.xlsx'.
            String extension = getFileExtension(fileName).toLowerCase();
            
            if (isExcelExtension(extension)) {
                PreviewResponseDto response = buildExcelPreview(file, lines);
                // A failed spreadsheet preview is not returned; control falls through and the file
                // is shown as text instead.
                if (response.isSuccess()) {
                    response.setFileName(fileName);
                    return response;
                }
            }
            
            return buildTextPreview(file, fileName, lines);
            
        } catch (FileAccessNotAllowedException e) {
            // This catch must stay before the generic one so that refused access keeps its own
            // message.
            return errorResponse("Access not allowed");
        } catch (Exception e) {
            return errorResponse("Preview not available");
        }
    }

    /**
     * Reads the basic attributes first, so an entry that vanished or cannot be read throws here
     * and listFiles skips it. Directories get size zero and a null extension, the path is
     * canonical, and isViewable is always sent as false.
     */
    private FileItemDto buildFileItem(File file) throws IOException {
        Path filePath = file.toPath();
        BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
        
        String name = file.getName();
        String type = file.isDirectory() ? "directory" : "file";
        String path = file.getCanonicalPath();
        long size = file.isFile() ? file.length() : 0;
        Timestamp modifiedAt = new Timestamp(attrs.lastModifiedTime().toMillis());
        String extension = file.isFile() ? getFileExtension(name) : null;
        boolean isHidden = file.isHidden();
        boolean canRead = file.canRead();
        boolean canWrite = file.canWrite();
        String permissions = getPermissionString(filePath);
        boolean isViewable = false;
        
        return new FileItemDto(name, type, path, size, modifiedAt, extension, 
                isHidden, canRead, canWrite, permissions, isViewable);
    }

    /**
     * Returns the text after the last dot, or empty when there is no dot or the only dot is the
     * first character: 'a.tar.gz' gives 'gz', while '.profile' and 'README' both give ''.
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > 0 ? fileName.substring(lastDot + 1) : "";
    }

    /**
     * On a POSIX file system this returns the nine-character owner/group/other string, such as
     * 'rw-r--r--'. Elsewhere the catch builds a three-character string from what this process can
     * read, write and execute, such as 'rw-'.
     */
    private String getPermissionString(Path path) {
        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
            return PosixFilePermissions.toString(perms);
        } catch (Exception e) {
            File file = path.toFile();
            StringBuilder sb = new StringBuilder();
            sb.append(file.canRead() ? "r" : "-");
            sb.append(file.canWrite() ? "w" : "-");
            sb.append(file.canExecute() ? "x" : "-");
            return sb.toString();
        }
    }

    /**
     * Returns the canonical path or throws FileAccessNotAllowedException. listFiles and
     * previewFile both rely on this to keep requests inside the configured limits.
     */
    private String resolvePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            // A null or blank path means the working directory of the process.
            path = System.getProperty("user.dir");
        }
        
        // Handle Windows drive root special case
        if (path.matches("^[A-Za-z]:$")) {
            // A bare drive such as 'C:' becomes 'C:\', the drive root, rather than a
            // drive-relative path.
            path = path + "\\";
        }
        
        // The '..' test runs on the raw text, because canonicalizing removes those segments. Any
        // occurrence is refused, including one inside a name such as 'a..b'.
        try {
            // Prevent upward navigation if not allowed
            if (!config.isAllowUpwardNavigation() && path.contains("..")) {
                throw new FileAccessNotAllowedException("Upward navigation not allowed");
            }
            
            File file = new File(path);
            String canonicalPath = file.getCanonicalPath();
            
            // Check against allowed paths if restricted mode is enabled
            if (config.isRestrictedMode() && !config.getAllowedPaths().isEmpty()) {
                // Reached only in restricted mode with a non-empty allowed list; otherwise any
                // canonical path passes.
                boolean allowed = false;
                for (String allowedPath : config.getAllowedPaths()) {
                    if (isWithinAllowedPath(canonicalPath, allowedPath)) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    throw new FileAccessNotAllowedException("Access to path not allowed");
                }
            }
            
            return canonicalPath;
        } catch (IOException e) {
            // Canonicalization failures are reported as access refusals, not as I/O errors.
            throw new FileAccessNotAllowedException("Invalid path: " + path);
        }
    }

    /**
     * Gives the canonical parent, or null in four cases: at a root, when upward navigation is off,
     * when the parent lies outside every allowed root in restricted mode, or on an I/O error.
     */
    private String resolveParentPath(String currentPath) {
        try {
            File parent = new File(currentPath).getParentFile();
            if (parent == null || !config.isAllowUpwardNavigation()) {
                return null;
            }
            
            if (config.isRestrictedMode() && !config.getAllowedPaths().isEmpty()) {
                String parentPath = parent.getCanonicalPath();
                boolean allowed = false;
                for (String allowedPath : config.getAllowedPaths()) {
                    if (isWithinAllowedPath(parentPath, allowedPath)) {
                        allowed = true;
                        break;
                    }
                }
                return allowed ? parentPath : null;
            }
            
            return parent.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Path.startsWith compares whole name elements, so '/data/reports' lies within '/data' but
     * '/database' does not. A null or empty allowed entry matches every path.
     */
    private boolean isWithinAllowedPath(String canonicalPath, String allowedPath) throws IOException {
        if (allowedPath == null || allowedPath.isEmpty()) {
            return true;
        }
        Path base = new File(allowedPath).getCanonicalFile().toPath();
        return new File(canonicalPath).toPath().startsWith(base);
    }

    /**
     * Expects a lower-case extension; 'xlsb' is routed to the modern reader along with 'xlsx' and
     * 'xlsm'.
     */
    private boolean isExcelExtension(String extension) {
        List<String> excelExtensions = Arrays.asList("xls", "xlsx", "xlsm", "xlsb");
        return excelExtensions.contains(extension);
    }

    private boolean isXlsExtension(String extension) {
        return "xls".equals(extension);
    }

    private boolean isModernExcelExtension(String extension) {
        List<String> modernExtensions = Arrays.asList("xlsx", "xlsm", "xlsb");
        return modernExtensions.contains(extension);
    }

    /**
     * An empty block list, as from a workbook with no sheets, is reported as failure so that
     * previewFile falls back to text.
     */
    private PreviewResponseDto buildExcelPreview(File file, int lines) {
        try {
            String extension = getFileExtension(file.getName()).toLowerCase();
            List<PreviewBlockDto> blocks = new ArrayList<>();
            
            if (isXlsExtension(extension)) {
                blocks = readXlsPreview(file, lines);
            } else if (isModernExcelExtension(extension)) {
                blocks = readXlsxPreview(file, lines);
            }
            
            if (blocks.isEmpty()) {
                return errorResponse("Excel preview not available");
            }
            
            PreviewResponseDto response = new PreviewResponseDto(true);
            response.setBlocks(blocks);
            return response;
            
        } catch (Exception e) {
            return errorResponse("Excel preview not available: " + e.getMessage());
        }
    }

    /**
     * Loads the whole .xls workbook into memory and emits one block per sheet. Each block's first
     * line is the column-width JSON, or the text 'null', followed by at most lines row JSON
     * strings. The sheet and row iterators skip undefined rows and cells instead of padding them.
     */
    private List<PreviewBlockDto> readXlsPreview(File file, int lines) throws IOException {
        List<PreviewBlockDto> blocks = new ArrayList<>();
        try (InputStream is = new FileInputStream(file);
             Workbook workbook = new HSSFWorkbook(is)) {
            
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                
                if (sheetName == null || sheetName.trim().isEmpty()) {
                    // An unnamed sheet gets a 1-based label such as 'Sheet2'.
                    sheetName = "Sheet" + (i + 1);
                }
                
                List<String> allData = new ArrayList<>();
                
                // Add column widths for XLS (approximate)
                String widthsArr = getColumnWidthsJson(sheet);
                allData.add(widthsArr);
                
                // Read rows
                int rowCount = 0;
                for (Row row : sheet) {
                    // The width line does not count toward lines.
                    if (rowCount >= lines) break;
                    
                    List<Map<String, String>> rowData = new ArrayList<>();
                    for (Cell cell : row) {
                        Map<String, String> cellData = extractCellData(cell);
                        rowData.add(cellData);
                    }
                    
                    String rowJson = toJson(rowData);
                    allData.add(rowJson);
                    rowCount++;
                }
                
                PreviewBlockDto block = new PreviewBlockDto(sheetName, allData, "excel");
                blocks.add(block);
            }
        }
        return blocks;
    }

    /**
     * Streams the workbook with a cache of 100 rows so that a large sheet is not loaded whole. On
     * any failure it rebuilds every block with the in-memory XSSFWorkbook reader.
     */
    private List<PreviewBlockDto> readXlsxPreview(File file, int lines) throws IOException {
        List<PreviewBlockDto> blocks = new ArrayList<>();
        
        try (InputStream is = new FileInputStream(file);
             Workbook workbook = StreamingReader.builder()
                    .rowCacheSize(100)    // number of rows to keep in memory
                    .bufferSize(4096)     // buffer size to use when reading InputStream to file
                    .open(is)) {
            
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                
                if (sheetName == null || sheetName.trim().isEmpty()) {
                    sheetName = "Sheet" + (i + 1);
                }
                
                List<String> allData = new ArrayList<>();
                
                // Streamed sheets use fixed widths, not stored column widths.
                String widthsArr = getDefaultColumnWidthsJson(sheet);
                allData.add(widthsArr);
                
                int rowCount = 0;
                for (Row row : sheet) {
                    if (rowCount >= lines) break;
                    
                    List<Map<String, String>> rowData = new ArrayList<>();
                    for (Cell cell : row) {
                        Map<String, String> cellData = extractCellData(cell);
                        rowData.add(cellData);
                    }
                    
                    String rowJson = toJson(rowData);
                    allData.add(rowJson);
                    rowCount++;
                }
                
                PreviewBlockDto block = new PreviewBlockDto(sheetName, allData, "excel");
                blocks.add(block);
            }
            
        } catch (Exception e) {
            logger.error("Streaming reader failed, falling back to POI: " + e.getMessage(),e);
            // Drops blocks from sheets read before the failure so that the fallback does not
            // produce duplicates.
            blocks.clear();
            
            // Fall back to XSSFWorkbook if streaming fails
            try (InputStream fallbackIs = new FileInputStream(file);
                 Workbook workbook = new XSSFWorkbook(fallbackIs)) {
                
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    String sheetName = sheet.getSheetName();
                    
                    if (sheetName == null || sheetName.trim().isEmpty()) {
                        sheetName = "Sheet" + (i + 1);
                    }
                    
                    List<String> allData = new ArrayList<>();
                    // The in-memory fallback reads the real stored column widths again.
                    String widthsArr = getColumnWidthsJson(sheet);
                    allData.add(widthsArr);
                    
                    int rowCount = 0;
                    for (Row row : sheet) {
                        if (rowCount >= lines) break;
                        
                        List<Map<String, String>> rowData = new ArrayList<>();
                        for (Cell cell : row) {
                            Map<String, String> cellData = extractCellData(cell);
                            rowData.add(cellData);
                        }
                        
                        String rowJson = toJson(rowData);
                        allData.add(rowJson);
                        rowCount++;
                    }
                    
                    PreviewBlockDto block = new PreviewBlockDto(sheetName, allData, "excel");
                    blocks.add(block);
                }
            }
        }
        
        return blocks;
    }

    /**
     * Gives one pixel width per cell position of row 0. Stored widths are in 1/256-character
     * units, taken at about 7 pixels per character and clamped to 50–300: 2560 units gives 2560 /
     * 256 * 7 = 70px, and 20000 gives 546, cut to 300px. A missing row 0 yields the text 'null'.
     */
    private String getColumnWidthsJson(Sheet sheet) {
        List<Map<String, String>> widths = new ArrayList<>();
        Row firstRow = sheet.getRow(0);
        if (firstRow != null) {
            for (int i = 0; i < firstRow.getLastCellNum(); i++) {
                Map<String, String> width = new HashMap<>();
                // Approximate width calculation
                int pixels = Math.max(50, Math.min((int)(sheet.getColumnWidth(i) / 256.0 * 7), 300));
                width.put("width", pixels + "px");
                widths.add(width);
            }
        }
        
        return widths.isEmpty() ? "null" : toJson(widths);
    }

    /**
     * Takes the first row the iterator returns, which need not be row 0, and gives each cell
     * position up to its last cell number a fixed 100px.
     */
    private String getDefaultColumnWidthsJson(Sheet sheet) {
        List<Map<String, String>> widths = new ArrayList<>();
        
        Row firstRow = null;
        Iterator<Row> rowIterator = sheet.iterator();
        if (rowIterator.hasNext()) {
            firstRow = rowIterator.next();
        }
        
        if (firstRow != null) {
            for (int i = 0; i < firstRow.getLastCellNum(); i++) {
                Map<String, String> width = new HashMap<>();
                width.put("width", "100px");
                widths.add(width);
            }
        }
        
        return widths.isEmpty() ? "null" : toJson(widths);
    }

    /**
     * Returns a map with 'data', the value as displayed, and adds 'raw-data' only when a non-blank
     * display differs from the underlying value. A null cell gives just an empty 'data'.
     */
    private Map<String, String> extractCellData(Cell cell) {
        Map<String, String> cellData = new HashMap<>();
        
        if (cell == null) {
            cellData.put("data", "");
            return cellData;
        }

        String data = "";
        String rawData = "";
        
        switch (cell.getCellType()) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // Get the date value
                    Date dateValue = cell.getDateCellValue();
                    
                    // FORMATTED: Use DataFormatter exactly as shown in Excel
                    DataFormatter formatter = new DataFormatter();
                    String formattedDate = formatter.formatCellValue(cell);
                    data = formattedDate;
                    
                    // RAW: Standardized date representation for export
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
                    // The pattern formats in the default time zone of the JVM.
                    String standardizedDate = sdf.format(dateValue);
                    
                    // Zero milliseconds are dropped first, then a midnight time. The order
                    // matters: a midnight value reads ' 00:00:00.000 ' and matches the second
                    // pattern only after the first step, leaving just the date and zone.
                    if (standardizedDate.contains(".000 ")) {
                        standardizedDate = standardizedDate.replace(".000 ", " ");
                    }
                    
                    if (standardizedDate.contains(" 00:00:00 ")) {
                        standardizedDate = standardizedDate.replace(" 00:00:00 ", " ");
                    }
                    
                    rawData = standardizedDate.trim();
                } else {
                    double numericValue = cell.getNumericCellValue();
                    
                    // FORMATTED: Use DataFormatter exactly as shown in Excel
                    DataFormatter formatter = new DataFormatter();
                    data = formatter.formatCellValue(cell);
                    
                    // RAW: The actual numeric value from the cell (for copying)
                    rawData = String.valueOf(numericValue);
                    
                    // When formatting only adds grouping or spaces, the display replaces the raw
                    // text, so no 'raw-data' is emitted: '1,234' and '1234.0' both parse to 1234.
                    // A display of '50%' for 0.5 fails to parse, so raw stays '0.5'.
                    if (isSameNumericValue(data, rawData)) {
                        rawData = data;
                    }
                }
                break;
                
            case STRING:
                // String value as stored in the cell
                data = cell.getStringCellValue();
                rawData = data;
                break;
                
            case BOOLEAN:
                // Boolean value in uppercase as shown in Excel
                String boolValue = String.valueOf(cell.getBooleanCellValue()).toUpperCase();
                data = boolValue;
                rawData = boolValue;
                break;
                
            case FORMULA:
                try {
                 
                    // Builds a new evaluator for each cell. Numeric results go through
                    // String.valueOf, so 2 shows as '2.0', and 'raw-data' carries the formula
                    // text.
                    CellValue cellValue = cell.getSheet().getWorkbook()
                            .getCreationHelper().createFormulaEvaluator().evaluate(cell);
                    
                    // Display the calculated result
                    switch (cellValue.getCellType()) {
                        case NUMERIC:
                            data = String.valueOf(cellValue.getNumberValue());
                            break;
                        case STRING:
                            data = cellValue.getStringValue();
                            break;
                        case BOOLEAN:
                            data = String.valueOf(cellValue.getBooleanValue()).toUpperCase();
                            break;
                        default:
                            data = "";
                    }
                    rawData = cell.getCellFormula();
                } catch (Exception e) {
                    try {
                        // When evaluation throws, the result cached in the file is shown instead,
                        // or '#ERROR' when no usable result is cached.
                        switch (cell.getCachedFormulaResultType()) {
                            case NUMERIC:
                                data = String.valueOf(cell.getNumericCellValue());
                                break;
                            case STRING:
                                data = cell.getStringCellValue();
                                break;
                            case BOOLEAN:
                                data = String.valueOf(cell.getBooleanCellValue()).toUpperCase();
                                break;
                            default:
                                data = "#ERROR";
                        }
                    } catch (Exception ex) {
                        data = "#ERROR";
                    }
                    rawData = cell.getCellFormula(); // Still copy formula even if evaluation fails
                }
                break;
                
            case BLANK:
            default:
                data = "";
                rawData = "";
                break;
        }

        cellData.put("data", data);
        
        // Keeps 'raw-data' off blank cells and off cells whose display already equals the value.
        if(!data.equals(rawData) && !data.trim().isEmpty()) {
             cellData.put("raw-data", rawData);
        }
       

        return cellData;
    }

    /**
     * Strips commas and whitespace from both texts and compares them as doubles. Texts that do not
     * parse are compared after trimming.
     */
    private boolean isSameNumericValue(String formatted, String raw) {
        try {
            // Remove common formatting characters
            String cleanFormatted = formatted.replaceAll("[,\\s]", "");
            String cleanRaw = raw.replaceAll("[,\\s]", "");
            
            // Parse both as numbers
            double formattedNum = Double.parseDouble(cleanFormatted);
            double rawNum = Double.parseDouble(cleanRaw);
            
           
            
            return formattedNum == rawNum;
        } catch (NumberFormatException e) {
            // If parsing fails, compare the trimmed text
            return formatted.trim().equals(raw.trim());
        }
    }


    /**
     * Writes a JSON array of objects, such as [{"data":"A"},{"data":"50%","raw-data":"0.5"}]. If
     * Jackson fails, the 'data' values are joined with tabs instead.
     */
    private String toJson(List<Map<String, String>> cellData) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(cellData);
        } catch (Exception e) {
            return cellData.stream()
                    .map(m -> m.getOrDefault("data", ""))
                    .collect(Collectors.joining("\t"));
        }
    }

    /**
     * Gives the plain text of a cell with no display formatting: dates through Date.toString,
     * numbers through String.valueOf, formulas as their text, and '' for null or other types.
     */
    private String getCellText(Cell cell) {
        if (cell == null) return "";
        switch (cell.getCellType()) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                }
                return String.valueOf(cell.getNumericCellValue());
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                return cell.getCellFormula();
            default:
                return "";
        }
    }

/**
 * Reads the first four bytes to detect a byte order mark, then reopens the file in the detected
 * charset, skips the mark and returns at most lines lines with control characters replaced. Files
 * without a mark are read as UTF-8. InputStreamReader replaces malformed bytes instead of
 * throwing, so the raw fallback handles exceptions from opening or reading the file.
 */
private PreviewResponseDto buildTextPreview(File file, String fileName, int lines) {
    try {
        boolean hasBOM = false;
        Charset charset = StandardCharsets.UTF_8;
        int bomLength = 0;
        
      // First pass: Read BOM and detect encoding
        byte[] headerBytes = new byte[4]; // Read enough for BOM detection
        try (FileInputStream headerFis = new FileInputStream(file)) {
            // A short file may return fewer than four bytes and only those are examined; an empty
            // file keeps UTF-8 with no mark.
            int bytesRead = headerFis.read(headerBytes);
            if (bytesRead > 0) {
                byte[] actualHeader = Arrays.copyOf(headerBytes, bytesRead);
                hasBOM = hasBom(actualHeader); // Detect a byte order mark
                
                if (hasBOM) {
                    charset = detectCharset(actualHeader);
                    bomLength = getBomLength(actualHeader);
                } else {
                    // No BOM - use default UTF-8
                    charset = StandardCharsets.UTF_8;
                }
            }
        }        
        List<String> previewLines = new ArrayList<>();
        
      // Second pass: read in the detected charset (skip BOM if present)
        try (FileInputStream fis = new FileInputStream(file)) {
            // Skip BOM if present
            if (hasBOM && bomLength > 0) {
                // Without this skip the mark would be decoded as a leading character of the first
                // line.
                fis.skip(bomLength);
            }
            
            try (InputStreamReader isr = new InputStreamReader(fis, charset);
                 BufferedReader br = new BufferedReader(isr)) {
                
                String line;
                int lineCount = 0;
                // readLine runs before the count check, so one extra line may be read and dropped;
                // a lines value of zero or less yields an empty preview.
                while ((line = br.readLine()) != null && lineCount < lines) {
                    String cleanedLine = replaceControlChars(line);
                    previewLines.add(cleanedLine);
                    lineCount++;
                }
            }
        }
        
        PreviewBlockDto block = new PreviewBlockDto(null, previewLines, "text");
        List<PreviewBlockDto> blocks = Arrays.asList(block);
        
        PreviewResponseDto response = new PreviewResponseDto(true);
        response.setFileName(fileName);
        response.setBlocks(blocks);
        response.setHasBOM(hasBOM);
        response.setDetectedCharset(charset.name());

        
        return response;
        
    } catch (Exception e) {
        return buildRawPreview(file, fileName);
    }
}

/**
 * Returns the length of the mark in bytes, or 0. The four-byte UTF-32 LE mark begins with the same
 * two bytes as the UTF-16 LE mark, so the longer marks are tested first; otherwise a UTF-32 LE
 * file would report 2.
 */
private int getBomLength(byte[] buffer) {
    if (buffer.length >= 4) {
        // UTF-32 LE BOM (4 bytes) - check this first
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE && 
            buffer[2] == (byte) 0x00 && buffer[3] == (byte) 0x00) {
            return 4;
        }
        // UTF-32 BE BOM (4 bytes) - check this first  
        if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x00 && 
            buffer[2] == (byte) 0xFE && buffer[3] == (byte) 0xFF) {
            return 4;
        }
    }
    if (buffer.length >= 3) {
        // UTF-8 BOM
        if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
            return 3;
        }
    }
    if (buffer.length >= 2) {
        // UTF-16 LE BOM
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
            return 2;
        }
        // UTF-16 BE BOM
        if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
            return 2;
        }
    }
    return 0;
}


 // Helper method for BOM detection
private boolean hasBom(byte[] buffer) {
    // Only reports whether a recognised mark is present, so the order of the tests does not change
    // the result.
    if (buffer.length >= 3) {
        // UTF-8 BOM
        if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
            return true;
        }
    }
    if (buffer.length >= 2) {
        // UTF-16 LE BOM
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) return true;
        // UTF-16 BE BOM
        if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) return true;
    }
    if (buffer.length >= 4) {
        // UTF-32 LE BOM
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE && buffer[2] == 0x00 && buffer[3] == 0x00) return true;
        // UTF-32 BE BOM  
        if (buffer[0] == 0x00 && buffer[1] == 0x00 && buffer[2] == (byte) 0xFE && buffer[3] == (byte) 0xFF) return true;
    }
    return false;
}

/**
 * Uses the same longest-first order as getBomLength, so the charset and the skipped length always
 * agree.
 */
private Charset detectCharset(byte[] buffer) {
    if (buffer.length >= 4) {
        // UTF-32 LE BOM
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE && 
            buffer[2] == 0x00 && buffer[3] == 0x00) {
            return Charset.forName("UTF-32LE");
        }
        // UTF-32 BE BOM
        if (buffer[0] == 0x00 && buffer[1] == 0x00 && 
            buffer[2] == (byte) 0xFE && buffer[3] == (byte) 0xFF) {
            return Charset.forName("UTF-32BE");
        }
    }
    if (buffer.length >= 3) {
        // UTF-8 BOM
        if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
            return StandardCharsets.UTF_8;
        }
    }
    if (buffer.length >= 2) {
        // UTF-16 LE BOM
        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        // UTF-16 BE BOM
        if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
    }
    // Default to UTF-8
    return StandardCharsets.UTF_8;
}



/**
 * True when the text holds no U+FFFD, the character both decoding and replaceControlChars put in
 * place of unusable input.
 */
private boolean isValidText(String text) {
    // Check for replacement characters
    return !text.contains("\uFFFD");
}


 /**
  * Replaces each control character except tab, newline and carriage return with U+FFFD; null
  * becomes ''.
  */
 private String replaceControlChars(String in) {
        if (in == null) return "";
        return in.replaceAll("[\\p{Cntrl}&&[^\t\n\r]]", "\uFFFD");
    }


    /**
     * Last resort: decodes at most the first 1000 bytes as UTF-8 and returns them as rawData on a
     * response whose success is false. Any failure here becomes 'Unable to read file'.
     */
    private PreviewResponseDto buildRawPreview(File file, String fileName) {
        try {
            // Try to read raw bytes and convert to UTF-8 with replacement characters
            byte[] buffer = new byte[1000]; // Read first 1000 bytes
            int bytesRead;
            
            try (FileInputStream fis = new FileInputStream(file)) {
                bytesRead = fis.read(buffer);
            }
            
            // A multi-byte character cut off at the 1000-byte boundary decodes as U+FFFD.
            String rawText = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
            rawText = replaceControlChars(rawText);
            
            PreviewResponseDto response = new PreviewResponseDto(false);
            response.setFileName(fileName);
            response.setError("Preview not available");
            response.setRawData(rawText); // Include the raw data
            return response;
            
        } catch (Exception e) {
            return errorResponse("Unable to read file");
        }
    }

    /**
     * Builds the failed response shared by every preview path; callers set the file name
     * themselves where they need it.
     */
    private PreviewResponseDto errorResponse(String error) {
        PreviewResponseDto response = new PreviewResponseDto(false);
        response.setError(error);
        return response;
    }
}
