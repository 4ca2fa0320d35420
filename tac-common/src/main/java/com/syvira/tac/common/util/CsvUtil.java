package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.exception.TACException;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads and writes CSV files with opencsv. Rows are lists of strings; a record is a map keyed by
 * header name, or by "column1", "column2", and so on when there is no header.
 */
@Component
public class CsvUtil {

  private static final Logger logger = LoggerFactory.getLogger(CsvUtil.class);

  /**
   * Assigned from AutowireHelperUtil on every call to getEvaluatedExpression.
   */
  AgentCommonUtil agentCommonUtil;

  /***
   * Method to get the record from csv file based on the row number
   *
   * @param filePath                - File path of the csv file
   * @param recordNumber            - Number of the row to get the value from csv
   * @param isFileHasHeader         - true, if the csv file consits of header else false
   * @param failIfRecordNotPresent  - true, if no record found in the given row else return default data
   * @param skipHeaderRow           - number of the rows to skip from parsing as records
   * @param charSet                 - character set encoding to decode the csv file records
   * @return the selected record keyed by header or column name
   */
  public Map<String, String> getSelectedRowValue(String filePath, int recordNumber, boolean isFileHasHeader, boolean failIfRecordNotPresent,
                                                 int skipHeaderRow, String charSet) {
    // Rows counted by skipHeaderRow are already dropped, so the header is the first remaining row.
    List<List<String>> records = readRecordFromFile(filePath, isFileHasHeader, skipHeaderRow, charSet);
    List<String> headers = null;
    if (isFileHasHeader && !records.isEmpty()) {
      headers = records.remove(0);
    }
    // recordNumber is 1-based: 1 selects the first data row after the header.
    if (records.size() < recordNumber || (recordNumber < 1 && !records.isEmpty())) {
      if (failIfRecordNotPresent) {
        logger.info("Given record number is not valid: {}, record size: {}", recordNumber, records.size());
        throw new TACException("Given record number " + recordNumber + "is not valid for data with record count: " + records.size());
      } else {
        return createEmptyRecord(headers, records.isEmpty() ? 0 : records.get(0).size());
      }
    } else if (!records.isEmpty()) {
      return createRecord(records.get(recordNumber - 1), headers);
    }
    // Reached only when there are no data rows and recordNumber is 0 or less.
    return createEmptyRecord(headers, records.isEmpty() ? 0 : records.get(0).size());
  }

  /**
   * Every value is "". Duplicate header names make toMap throw IllegalStateException.
   */
  private Map<String, String> createEmptyRecord(List<String> headers, int firstDataSize) {
    if (headers == null) {
      return IntStream.range(0, firstDataSize).boxed().collect(Collectors.toMap(i -> "column" + (i + 1), i -> ""));
    }
    return IntStream.range(0, headers.size()).boxed().collect(Collectors.toMap(headers::get, i -> ""));
  }

  /**
   * With headers, cells beyond the header count are dropped, and a row shorter than the headers
   * throws IndexOutOfBoundsException. Duplicate header names throw IllegalStateException.
   */
  private Map<String, String> createRecord(List<String> record, List<String> headers) {
    if (headers == null) {
      return IntStream.range(0, record.size()).boxed().collect(Collectors.toMap(i -> "column" + (i + 1), i -> record.get(i)));
    }
    return IntStream.range(0, headers.size()).boxed().collect(Collectors.toMap(headers::get, i -> record.get(i)));
  }

  /**
   * Only the first character of each cell is checked for the U+FEFF byte-order mark; null cells
   * pass through unchanged.
   */
  public List<String> getFirstLineRemovingBomChar(List<String> headers) {
    if (headers != null && !headers.isEmpty()) {
      List<String> headerList = new ArrayList<>();
      for (String header : headers) {
        if (header != null && !header.isEmpty() && header.charAt(0) == '\ufeff') {
          headerList.add(header.substring(1));
        } else {
          headerList.add(header);
        }
      }
      return headerList;
    }
    return headers;
  }

  /**
   * Returns the first row whose condition evaluates to true, with its zero-based index among the
   * data rows. If no row matches, returns an empty record with index 0, or throws when
   * failIfRecordNotPresent is set.
   */
  public CSVRecord getRowBasedOnCondition(String filePath, String recordSelectionCondition, boolean isFileHasHeader, int skipHeaderRow,
                                          boolean failIfRecordNotPresent, String charSet) throws Exception {

    CSVRecord csvRecord = null;
    Map<String, String> value = new HashMap<>();
    List<List<String>> retrievedRecordFromFile = readRecordFromFile(filePath, isFileHasHeader, skipHeaderRow, charSet);
    List<String> headers = null;
    if (isFileHasHeader && !retrievedRecordFromFile.isEmpty()) {
      headers = retrievedRecordFromFile.remove(0);
    }
    for (int j = 0; j < retrievedRecordFromFile.size(); j++) {
      String[] row = retrievedRecordFromFile.get(j).toArray(new String[]{});
      Map<String, String> rowData = new HashMap<>();
      if (headers == null) {
        for (int i = 0; i < row.length; i++) {
          rowData.put("column" + (i + 1), row[i]);
        }
      } else {
        for (int i = 0; i < row.length && i < headers.size(); i++) {
          // Unlike createRecord, a duplicate header here keeps the later column's value, because
          // HashMap.put overwrites.
          rowData.put(headers.get(i), row[i]);
        }
      }
      Map<String, Object> evaluatedValue = getEvaluatedExpression(recordSelectionCondition, rowData);
      logger.info("Evaluated condition is :{}", evaluatedValue);
      if (evaluatedValue == null) {
        throw new TACException("Error occurred while evaluating the given condition:{]", recordSelectionCondition);
      }
      String expressionOutput = CommonUtility.getAsString(evaluatedValue.get("expressionOutput"));
      // Only "true", in any letter case, selects the row; null or any other text does not.
      if (Boolean.parseBoolean(expressionOutput)) {
        value.putAll(rowData);
        csvRecord = new CSVRecord(value, j);
        logger.info("Matched record from the CSV file based on conditionis : {}", value);
        return csvRecord;
      }
    }
    if (!failIfRecordNotPresent) {
      if (headers != null) {
        // With headers, the width argument is ignored and the header names are used as keys.
        csvRecord = new CSVRecord(createEmptyRecord(headers, headers.size()), 0);
      } else {
        csvRecord = new CSVRecord(createEmptyRecord(headers,
                retrievedRecordFromFile.isEmpty() ? 0 : retrievedRecordFromFile.get(0).size()), 0);
      }
    } else {
      throw new TACException("No records found based on the given condition : " + recordSelectionCondition);
    }
    return csvRecord;
  }

  public Map<String, Object> getEvaluatedExpression(String recordSelectionCondition, Map<String, String> rowData) throws Exception {
    Map<String, Object> evaluatedValue = null;
    agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
    AgentContext agentContext = new AgentContext();
    agentContext.setContext("agentJxelContext");
    Map<String, Object> additionalParameters = new HashMap<>();
    // Row cells go in first, so a variable from getVariableDetailValues with the same name
    // replaces the cell value.
    additionalParameters.putAll(rowData);
    additionalParameters.putAll(agentCommonUtil.getVariableDetailValues());
    agentContext.setParameterVariableMap(additionalParameters);
    evaluatedValue = ExpressionUtil.evaluateExpression(agentCommonUtil.getAgentJexlEngine(agentContext), recordSelectionCondition,
            additionalParameters);
    return evaluatedValue;
  }

  /***
   * Method to get the all the records present in the given the csv file, including
   * the header row if present.
   *
   * @param filePath           - File path of the csv file
   * @param isFileHasHeader    - true, if the csv file consits of header else false
   * @param skipHeaderRow      - number of the rows to skip from parsing as records
   * @param charset            - character set encoding to decode the csv file records
   * @return the parsed rows of the csv file
   */
  public List<List<String>> readRecordFromFile(String filePath, boolean isFileHasHeader, int skipHeaderRow, String charset) {

    List<List<String>> lines = new ArrayList<>();
    if (charset == null || charset.trim().isEmpty()) {
      // A null or blank charset falls back to UTF-8.
      charset = Charset.forName("UTF-8").name();
    }
    try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(filePath), charset);
         CSVReader reader = new CSVReader(inputStreamReader);) {
      String[] line;
      int lineNumber = 0;
      while ((line = reader.readNext()) != null) {
        // lineNumber counts CSV records, not physical lines; a quoted field containing newlines is
        // still one record. With skipHeaderRow 2, records 1 and 2 are dropped.
        if (++lineNumber > skipHeaderRow) {
          List<String> list = new ArrayList<>();
          for (String element : line) {
            list.add(element);
          }
          // The byte-order mark can only start record 1. When skipHeaderRow is above 0 that record
          // is dropped, so no stripping happens.
          if (lineNumber == 1) {
            lines.add(getFirstLineRemovingBomChar(list));
          } else {
            lines.add(list);
          }
        }
      }
    } catch (Exception e) {
      throw new TACException(e);
    }
    return lines;
  }

  /***
   * Method to write the records in the given csv file
   * @param filePath       - Absolute filePath of the csv file to write the records
   * @param lines          - List of records to write in the csv file
   * @param charset        - character set encoding to encode the csv file records
   */
  public void writeFile(String filePath, List<List<String>> lines, String charset) {

    File file = new File(filePath);
    if (charset == null || charset.trim().isEmpty()) {
      charset = Charset.forName("UTF-8").name();
    }
    // FileOutputStream truncates an existing file. The quote character doubles as the escape, so
    // an embedded quote is written twice.
    try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file), charset);
         CSVWriter writer = new CSVWriter(os, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_QUOTE_CHARACTER,
                 System.lineSeparator());) {
      for (List<String> line : lines) {
        // false quotes only the fields that need it.
        writer.writeNext(line.toArray(new String[]{}), false);
      }
      logger.info("lines :{}", lines);
    } catch (IOException e) {
      throw new TACException(e);
    }
  }

  /**
   * Reads with the platform default charset. A header adds one to the skip count: skipHeaderRow 1
   * with a header skips the first 2 records.
   */
  public int getCsvRecordCount(String filePath, boolean isFileHasHeader, int skipHeaderRow) {

    int recordCount = 0, lineCount = 0;
    if (isFileHasHeader) {
      skipHeaderRow = skipHeaderRow + 1;
    }
    try (CSVReader reader = new CSVReader(new FileReader(filePath));) {
      while ((reader.readNext()) != null) {
        if (++lineCount > skipHeaderRow) {
          recordCount++;
        }
      }
    } catch (Exception e) {
      throw new TACException("Couldn't able to retrive record count from CSV file : {}", filePath);
    }
    return recordCount;
  }

  /**
   * Mutable holder for a matched row and its zero-based position among the data rows.
   */
  public static class CSVRecord {

    private Map<String, String> record;
    private int index;

    public CSVRecord(Map<String, String> record, int index) {
      this.record = record;
      this.index = index;
    }

    public Map<String, String> getRecord() {
      return record;
    }

    public void setRecord(Map<String, String> record) {
      this.record = record;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(int index) {
      this.index = index;
    }

    @Override
    public String toString() {
      return "CSVRecord [record=" + record + ", index=" + index + "]";
    }
  }

  /**
   * Returns the number of columns (fields) in a CSV data line.
   *
   * @param csvLine    The CSV line to be evaluated.
   * @param gDelimiter The delimiter used to separate fields in the CSV line.
   * @return The number of columns in the provided CSV line, or 0 if the line is
   * null or empty.
   * @throws IOException If an I/O error occurs during parsing.
   */
  public static int getColumnCount(String csvLine, String gDelimiter) throws IOException {
    // Only the first record is parsed. A delimiter inside quotes does not split, so "a,\"b,c\""
    // with "," gives 2.
    if (csvLine == null || csvLine.trim().isEmpty()) {
      return 0;
    } else {
      CSVFormat.Builder builder = CSVFormat.DEFAULT.builder();
      builder.setDelimiter(gDelimiter);
      CSVFormat csvFormat = builder.build();
      try (CSVParser parser = csvFormat.parse(new StringReader(csvLine))) {
        Iterator<org.apache.commons.csv.CSVRecord> iterator = parser.iterator();
        if (!iterator.hasNext()) {
          return 0;
        }
        org.apache.commons.csv.CSVRecord record = iterator.next();
        return record.size();
      }
    }
  }
}
