/*
 * Writes evaluated parameter values as columns into a CSV file on the agent and reports PASS or
 * FAIL on the given FrameworkValidationEntity. executeAction resolves the file path, evaluating
 * variables and masking secret names in logs. It prepares the folder and file, evaluates each
 * output field into a multimap and into exportParamMap, and reads the existing rows through
 * csvUtil. The record and column option strings then choose one of four merge modes. Two of them
 * can instead hand the values to exportRecordBasedOnCondition, which rereads the file with
 * opencsv, rewrites the first row matching a condition, and writes back through writeIntoFile. The
 * executionLogs field is rebound to the entity's log list at the start of each run and is shared
 * with createCsvFile.
 */
package com.syvira.tac.common.actions;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CsvUtil;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.VariableUtils;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; its afterPropertiesSet registers it with ActionManager under
 * EXPORTPARAMETERACTION.
 */
@Component
public class ExportParameterAction extends GenericActions {

    /**
     * Reads and rewrites whole files for the last-record and new-record modes; the condition-based
     * path uses CSVReader and CSVWriter directly instead.
     */
    @Autowired
    CsvUtil csvUtil;

    private static final Logger logger = LoggerFactory.getLogger(ExportParameterAction.class);
    final static int EXCEL_MAX_DIGITS = 15;
    /**
     * createCsvFile appends to whatever list is held here, so executeAction rebinds it to the
     * entity's log list before any file is created, which puts those messages in the current run's
     * logs.
     */
    List<String> executionLogs=new ArrayList<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        // Does not call the superclass method, so this class is registered only under its own
        // action type and not under the WEB and API GENERIC-ACTION keys that GenericActions would
        // add.
        setExecuteAt(ExecuteAt.AGENT);
        ActionManager.addActionType(ActionTypes.EXPORTPARAMETERACTION, this);
    }

    /**
     * The boolean from createNewFile is not checked, so the success message is logged even when
     * the file already existed. An IOException is logged, then rethrown as TACException, and it is
     * not caught by executeAction.
     */
    private void createCsvFile(String filePath) {
        File file = new File(filePath);
        try {
            file.createNewFile();
            String message = String.format("New file has been created successfully at the path: '%s'.", filePath);
            executionLogs.add(message);
            logger.info(message);
        } catch (IOException e) {
            String message = String.format("Failed to create a new file at the specified path: '%s'.", filePath);
            executionLogs.add(message);
            logger.info(message);
            throw new TACException(e);
        }
    }

    @Override
    public boolean waitForServerResponse() {
        return false;
    }

    /**
     * This method execute the action in the agent
     *
     * @param expectVal       expectation value
     * @param actualVal       actual model data
     * @param exportParamMap  argument is generally used for this action to create action param map during agent run
     * @return the validation status of the action.
     *
     */
    @Override
    public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                Map<String, Object> exportParamMap) {
        // Holds the text shown in logs for the path: the raw path by default, or the masked
        // parameter names when the path refers to a secret parameter, so evaluated secret values
        // are not written to the logs.
        Object filePathLogValue;
        String path=expectVal.getFilePath();
        filePathLogValue=path;
        // An empty path skips all file work and falls through to the failure at the end of the
        // method.
        if(!CommonUtility.isEmpty(path)) {

            // In the empty-path case this rebinding happens instead in the tail block, before
            // "File Path is empty." is logged.
            executionLogs = actualVal.getExecutionLogs();
            logger.info("Export parameter action is started");
            AgentCommonUtil agentCommonUtil = null;
            // A failed bean lookup is only logged, and agentCommonUtil then stays null for the
            // evaluations below.
            try {
                agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
            } catch (Exception e1) {
                logger.info("Error caused due to ",e1);
            }
            // Only paths containing a variable are evaluated. The log shows the masked or raw
            // value together with the unevaluated expression from the expectation, never the
            // evaluated path.
            if (Boolean.TRUE.equals(VariableUtils.containsVariable(path))) {
                if (!CommonUtility.isEmpty(path) && EncryptUtil.isSecretParameterPresent(path)) {
                    filePathLogValue = EncryptUtil.getMaskedParameterNames(path);
                }
                // From here on, path is the evaluated path used for every file operation, while
                // filePathLogValue keeps the log-safe form.
                path = agentCommonUtil.getEvaluateExpression(path);
                executionLogs.add(String.format("Evaluated file path is \"%s\" (%s).", filePathLogValue, expectVal.getFilePath()));
                logger.info("Evaluated file path for export parameter action is: {}", filePathLogValue);
            }
            else {
                String message = String.format("File path given : '%s'.", path);
                executionLogs.add(message);
                logger.info(message);
            }
            File file=new File(path);
            String variableName=expectVal.getVariableName();
            // The stored out-parameter value is the evaluated path itself, not the masked log
            // value.
            if (variableName != null){
                agentCommonUtil.updateResultParameterValue(variableName,path);
                String message=String.format("The given file path \"%s\" is stored in outparameter: '%s'.",filePathLogValue, variableName);
                logger.info(message);
                executionLogs.add(message);
            }
            File parentFile=file.getParentFile();
            // getParentFile is null for a bare file name, for example "out.csv", so such a path
            // goes to the "Invalid file path." failure after this block without touching the disk.
            if(parentFile!=null) {
                if (!parentFile.exists()) {
                    // The result of mkdirs is not checked; the creation message is logged either
                    // way.
                    parentFile.mkdirs();
                    String message = String.format("Creating a new folder because the folder \"%s\" in export parameter action is not present.",parentFile);
                    logger.info(message);
                    executionLogs.add(message);
                } else {
                    logger.info("Cannot create a new folder because the folder in export parameter action is already exists: {}",parentFile);
                }
                // With override on, any existing file is deleted and an empty one created. The
                // read below then finds no rows, so the header is built only from the exported
                // column names.
                if (expectVal.isOverrideIfFileExist()) {
                    logger.info("Override if file exist is enabled.");
                    if (file.exists()) {
                        file.delete();
                        executionLogs.add(String.format("Deleting the existing file in given path '%s', because \"Override if the file is already exists\" option is enabled.",filePathLogValue));
                        logger.info("Deleting the existing file in given path {}, because \"Override if the file is already exists\" option is enabled.", filePathLogValue);
                    }
                    createCsvFile(path);
                    executionLogs.add(String.format("New file is created in the given filePath '%s'.",filePathLogValue));
                    logger.info("New file has beed successfully created in the given path :{}",filePathLogValue);
                } else {
                    // With override off, an existing file is kept and its rows are merged with the
                    // new values below.
                    file=new File(path);
                    if (file.exists()) {
                        executionLogs.add(String.format("File is already exists and Override if file exists is disabled. So writing(exporting) in existing CSV file in the given path '%s'.",filePathLogValue));
                        logger.info("User not enabled the Override if file exists, so it will write(export) in already existing CSV file in the given path : {}",filePathLogValue);
                    } else {
                        executionLogs.add(String.format("CSV file is not exists. So creating a new CSV file and exporting values in the given path '%s'.",filePathLogValue));
                        createCsvFile(path);
                    }
                }
                    // A null field list leads to the FAIL after this block. By then the file may
                    // already have been deleted or created.
                    if (expectVal.getOutPutFields() != null) {
                        List<String> headerRow = new ArrayList<>();
                        Map<String, String> columnDataMaps = new HashMap<>();
                        // The multimap keeps every value under a repeated column name in field
                        // order. Its keys sit in a hash map, though, so entries() visits different
                        // column names in hash order, not field order, and new columns may be
                        // added in that order.
                        ArrayListMultimap<String, String> multimap = ArrayListMultimap.create();
                        for (int j = 0; j < expectVal.getOutPutFields().size(); j++) {
                            // Each field is a map holding "expression" and "outPutColumnName". The
                            // expression is wrapped as a variable, for example "user.id" becomes
                            // "${user.id}", so it is always evaluated.
                            columnDataMaps = (Map) expectVal.getOutPutFields().get(j);
                            String expression = "${" + columnDataMaps.get("expression") + "}";
                            String outputColumnName = columnDataMaps.get("outPutColumnName");
                            String evaluatedExpression = agentCommonUtil.getEvaluateExpression(expression);
                            String columnLogValue=evaluatedExpression;
                            // Masking is decided on the expression, so logs show the parameter
                            // names instead of the secret value.
                            if(!CommonUtility.isEmpty(expression) && EncryptUtil.isSecretParameterPresent(expression)){
                                columnLogValue = EncryptUtil.getMaskedParameterNames(expression);
                            }
                            multimap.put(outputColumnName, evaluatedExpression);
                            // A repeated column name keeps only its last value here, while the
                            // multimap keeps all of them. GenericActions.performAction later masks
                            // this map and stores it as action data.
                            exportParamMap.put(outputColumnName, evaluatedExpression);
                            executionLogs.add(String.format("Exporting value : '%s' for column name :  '%s'.", columnLogValue, outputColumnName));
                            logger.info("Column name: \"{}\" and its value is : \"{}\"", outputColumnName, columnLogValue);
                        }
                        List<List<String>> lines = new ArrayList<>();
                        // The first row read is taken as the header. The outer list is copied into
                        // lines, but the row lists are shared, so headerRow is the same object as
                        // lines.get(0) and edits to it change the row that gets written.
                        List<List<String>> record = csvUtil.readRecordFromFile(path, false, 0, expectVal.getCharSet());
                        if (record != null && !record.isEmpty()) {
                            headerRow = record.get(0);
                            for (int i = 0; i < record.size(); i++) {
                                lines.add(record.get(i));
                            }
                        }
                        // The mode is chosen by case-insensitive comparison of the record and
                        // column option texts. Any combination not matched by the first three
                        // branches ends in the final else.
                        if (expectVal.getRecord().equalsIgnoreCase("Append as new record") && expectVal.getColumn().equalsIgnoreCase("Override data if column exist")) {
                            executionLogs.add("Append as a new record and Override column if exists is enabled.");
                            logger.info("User selects 'Append as a new record' and 'Override column if exist");
                            List<String> newRecord = new ArrayList<>();
                            // Builds the new row aligned to the existing header. Each header
                            // column receives every value exported under that name, or "" if none.
                            // Example: header [id, name] and fields name=Bob, age=5 give [ "", Bob
                            // ] here, and the next loop adds age, giving header [id, name, age]
                            // and row [ "", Bob, 5 ].
                            for (String outPutColumnName : headerRow) {
                                if (multimap.containsKey(outPutColumnName)) {
                                    newRecord.addAll(multimap.get(outPutColumnName));
                                } else {
                                    newRecord.add("");
                                }
                            }
                            for (Map.Entry<String, String> entry : multimap.entries()) {
                                String outPutColumnName = entry.getKey();
                                // Since the column is known to be absent, the suffix loop leaves
                                // the name unchanged and the column is added under its own name.
                                if (!headerRow.contains(outPutColumnName)) {
                                    int suffixNumber = 2;
                                    String newColumnName = outPutColumnName;
                                    while (headerRow.contains(newColumnName)) {
                                        newColumnName = outPutColumnName + "_" + suffixNumber;
                                        suffixNumber++;
                                    }
                                    headerRow.add(newColumnName);
                                    // Replaces every row with a copy. headerRow is then taken back
                                    // from row 0, which already holds the new column because
                                    // headerRow was that row before copying. Older data rows are
                                    // not padded with the new column.
                                    for (int i = 0; i < lines.size(); i++) {
                                        List<String> line = new ArrayList<>(lines.get(i));
                                        lines.set(i, line);
                                    }
                                    if (!lines.isEmpty()) {
                                        headerRow = lines.get(0);
                                    }
                                    newRecord.add(entry.getValue());
                                }
                            }
                            // The header row is added only when the file had no rows; otherwise it
                            // is already row 0.
                            if (!lines.contains(headerRow) && lines.isEmpty()) {
                                lines.add(headerRow);
                            }
                            lines.add(newRecord);
                            // The whole file is rewritten with the grown header and the new row at
                            // the end.
                            csvUtil.writeFile(path, lines, expectVal.getCharSet());
                            logger.info("Append as a new record and override column if exist successfully");
                        } else if (expectVal.getRecord().equalsIgnoreCase("Append as new record") && expectVal.getColumn().equalsIgnoreCase("Create unique column name and append to record")) {
                            executionLogs.add("Append as a new record and Create unique column and append data options are enabled.");
                            logger.info("User selects Append as new record and create unique column and append data");
                            // Starts the new row with a blank for every existing column, so each
                            // exported value lands in a column of its own.
                            List<String> newRecord = new ArrayList<>();
                            for (String columnName : headerRow) {
                                newRecord.add("");
                            }
                            for (Map.Entry<String, String> entry : multimap.entries()) {
                                String columnName = entry.getKey();
                                // A clashing name gets the first free suffix from _2 up. Example:
                                // header [id, name, name_2] and field name=Bob add the column
                                // name_3 and the row [ "", "", "", Bob ]. Because the header grows
                                // inside the loop, repeated names in one run also get distinct
                                // suffixes.
                                if (headerRow.contains(columnName)) {
                                    int suffixNumber = 2;
                                    String newColumnName = columnName + "_" + suffixNumber;
                                    while (headerRow.contains(newColumnName)) {
                                        suffixNumber++;
                                        newColumnName = columnName + "_" + suffixNumber;
                                    }
                                    headerRow.add(newColumnName);
                                    newRecord.add(entry.getValue());
                                } else {
                                    headerRow.add(columnName);
                                    newRecord.add(entry.getValue());
                                }
                            }
                            // contains compares by equals; headerRow is normally row 0 itself, so
                            // the header is added only when the file was empty.
                            if (!lines.contains(headerRow)) {
                                lines.add(headerRow);
                            }
                            lines.add(newRecord);
                            csvUtil.writeFile(path, lines, expectVal.getCharSet());
                            logger.info("Append as new record and create unique column and append data successfully");
                        } else if ("Append column to existing record".equalsIgnoreCase(expectVal.getRecord()) && ("Override data if column exist".equalsIgnoreCase(expectVal.getColumn()) || "Override data if coulmn exist".equalsIgnoreCase(expectVal.getColumn()))) {
                            List<String> lastRecord = new ArrayList<>();
                            // A null selection or "condition" uses the condition-based rewrite;
                            // any other selection value updates the last row instead.
                            if (expectVal.getSelections() == null || expectVal.getSelections().equals("condition")) {
                                // The condition path rereads the file from disk, so the in-memory
                                // lines read above are not used for it.
                                if (exportRecordBasedOnCondition(expectVal, agentCommonUtil, path, multimap) == ValidationStatus.FAIL) {
                                    executionLogs.add("Failed to export the record based on the given condition.");
                                    actualVal.setExecutionLogs(executionLogs);
                                    actualVal.setFailureReason("Failed to export the record based on the given condition.");
                                    return ValidationStatus.FAIL;
                                }
                            } else {
                                executionLogs.add("Append column to last record and Override data if column exists are enabled.");
                                logger.info("User selects Append column to last record and override data if column exist");
                                if (!lines.isEmpty()) {
                                    // When the file holds only a header, that header row is itself
                                    // treated as the last record.
                                    lastRecord = lines.get(lines.size() - 1);
                                }
                                for (Map.Entry<String, String> entry : multimap.entries()) {
                                    String columnName = entry.getKey();
                                    String columnValue = entry.getValue();
                                    // An existing column is overwritten in place in the last row.
                                    // If that row is shorter than the column index, the value is
                                    // appended at the row's end instead.
                                    int columnIndex = headerRow.indexOf(columnName);
                                    if (columnIndex >= 0) {
                                        if (columnIndex < lastRecord.size()) {
                                            lastRecord.set(columnIndex, columnValue);
                                        } else {
                                            lastRecord.add(columnValue);
                                        }
                                    } else {
                                        // A new column makes copies of the header and the last row
                                        // and rebuilds lines: the old first and last rows are
                                        // removed, then the grown header goes in at index 0 and
                                        // the grown last row at the end, leaving the middle rows
                                        // unchanged. Example: lines [[id]] and field name=Bob
                                        // become [[id, name], [id, Bob]].
                                        headerRow = new ArrayList<>(headerRow);
                                        lastRecord = new ArrayList<>(lastRecord);
                                        headerRow.add(columnName);
                                        lastRecord.add(columnValue);
                                        if (!lines.isEmpty()) {
                                            lines.remove(0);
                                            if (!lines.isEmpty()) {
                                                lines.remove(lines.size() - 1);
                                            }
                                        }
                                        lines.add(0, headerRow);
                                        lines.add(lastRecord);
                                    }
                                    // The file is rewritten after every entry; the final write
                                    // holds all the changes. No output fields means no write at
                                    // all.
                                    csvUtil.writeFile(path, lines, expectVal.getCharSet());
                                    logger.info("Append column to last record and override data if column exist successfully");
                                }

                            }
                        } else {
                            logger.info("User selects Create Unique Column and data appended");
                            executionLogs.add("Create Unique column and data appended is enabled.");
                            List<String> l = new ArrayList<>();
                            List<String> lastrecord = new ArrayList<>();
                            // In condition mode each value is renamed with
                            // generateUniqueColumnName before the rewrite, so even a name absent
                            // from the header gets a suffix, for example age becomes age_2.
                            if (expectVal.getSelections() == null || expectVal.getSelections().equals("condition")) {
                                ArrayListMultimap<String, String> multimap1 = ArrayListMultimap.create();
                                for (Map.Entry<String, String> entry : multimap.entries()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    List<String> existingHeaders = lines.isEmpty() ? headerRow : lines.get(0);
                                    String uniqueColumnName = generateUniqueColumnName(key, existingHeaders);
                                    multimap1.put(uniqueColumnName, value);
                                    // The generated name is added to the in-memory header so that
                                    // later entries avoid it. This header is not written; the
                                    // rewrite appends the names to the row chosen by the header
                                    // number instead.
                                    existingHeaders.add(uniqueColumnName);
                                }
                                if (exportRecordBasedOnCondition(expectVal, agentCommonUtil, path, multimap1) == ValidationStatus.FAIL) {
                                    executionLogs.add("Failed to export the record based on the given condition.");
                                    actualVal.setExecutionLogs(executionLogs);
                                    actualVal.setFailureReason("Failed to export the record based on the given condition.");
                                    return ValidationStatus.FAIL;
                                }
                                logger.info("Create Unique Column based on condition : {} and data appended to existing record successfully",expectVal.getRecordSelectionCondition());
                            } else {
                                executionLogs.add("Append column to last record and Override data if column exists are enabled.");
                                logger.info("User selects Append column to last record and override data if column exist");
                                // With no rows in the file nothing is written in this mode, yet
                                // the action still reports PASS below.
                                if (!lines.isEmpty()) {
                                    lastrecord = lines.get(lines.size() - 1);
                                    for (Map.Entry<String, String> entry : multimap.entries()) {
                                        String columnName = entry.getKey();
                                        String columnValue = entry.getValue();
                                        // A name already in the header gets a suffixed column; a
                                        // new name is added as it is. In both cases the value goes
                                        // at the end of a copy of the last row, which replaces
                                        // that row. Example: header [id, name], last row [1, Ann]
                                        // and field name=Bob give header [id, name, name_2] and
                                        // last row [1, Ann, Bob].
                                        int columnIndex = headerRow.indexOf(columnName);
                                        if (columnIndex >= 0) {
                                            int suffixNumber = 2;
                                            String newColumnName = columnName + "_" + suffixNumber;
                                            while (headerRow.contains(newColumnName)) {
                                                suffixNumber++;
                                                newColumnName = columnName + "_" + suffixNumber;
                                            }
                                            headerRow.add(newColumnName);
                                            l = lines.get(lines.size() - 1);
                                            lastrecord = new ArrayList<>(l);
                                            lastrecord.add(columnValue);
                                            lines.remove(lines.size() - 1);
                                            lines.addAll(Arrays.asList(lastrecord));
                                        } else {
                                            headerRow.add(columnName);
                                            if (!CommonUtility.isEmpty(lines)) {
                                                l = lines.get(lines.size() - 1);
                                                lastrecord = new ArrayList<>(l);
                                                lastrecord.add(columnValue);
                                                lines.remove(lines.size() - 1);
                                                lines.addAll(Arrays.asList(lastrecord));
                                            } else {
                                                lines.add(headerRow);
                                                lastrecord.add(columnValue);
                                                lines.add(lastrecord);
                                            }
                                        }
                                    }
                                    // Puts the grown header back at row 0 before the whole file is
                                    // rewritten.
                                    lines.set(0, headerRow);
                                    csvUtil.writeFile(path, lines, expectVal.getCharSet());
                                    logger.info("Create Unique Column and data appended successfully");
                                }
                            }
                        }
                        // Reached by every mode that did not fail, including runs in which nothing
                        // was written.
                        logger.info("Action completed for export parameter action and exported parameters are written in the given file path : {}",filePathLogValue);
                        executionLogs.add(String.format("Action is completed. Exported parameters are written in the given file '%s' successfully.",filePathLogValue));
                        actualVal.setExecutionLogs(executionLogs);
                        return ValidationStatus.PASS;
                    }
                    // Reached only when the output field list is null.
                    logger.info("User not provide parameter name and parameter value in export parameter action, so action got failed");
                    executionLogs.add(" Action status marked as 'FAIL', due to Parameter Name and Values are not provided.");
                    actualVal.setExecutionLogs(executionLogs);
                    actualVal.setFailureReason("User not provide parameter name and parameter value in export parameter action, so action got failed");
                    return ValidationStatus.FAIL;
            }
            // If the unevaluated path holds a secret parameter, the whole path is shown as "****".
            // This branch sets the failure message and value but not the failure reason or
            // execution logs.
            path= EncryptUtil.isSecretParameterPresent(expectVal.getFilePath()) ? "****" : path;
            String failureReason=String.format("The given filePath : %s is invalid and parent file is null or empty.", path);
            logger.info(failureReason);
            actualVal.setFailureMessage(failureReason);
            actualVal.setValue("Invalid file path.");
            return ValidationStatus.FAIL;
         }
        // Rebinds the shared log list here, because the assignment at the top of the method is
        // skipped for an empty path.
        String failureReason=String.format("The given file path for export parameter action is empty");
        logger.info(failureReason);
        actualVal.setFailureReason(failureReason);
        executionLogs = actualVal.getExecutionLogs();
        executionLogs.add("File Path is empty.");
        actualVal.setExecutionLogs(executionLogs);
        actualVal.setFailureMessage(failureReason);
        return ValidationStatus.FAIL;
    }

    /**
     * Always adds a suffix, even when the name is not yet in the list. Example: "age" with []
     * gives "age_2", and "age" with [age, age_2] gives "age_3".
     */
    private static String generateUniqueColumnName(String columnName, List<String> existingKeys) {
        int suffix = 2;
        String newColumnName = columnName + "_" + suffix;

        while (existingKeys.contains(newColumnName)) {
            suffix++;
            newColumnName = columnName + "_" + suffix;
        }
        return newColumnName;
    }


    /**
     * This method is uesd to export the record based on certain condition
     *
     * @param expectVal       expectation value
     * @param agentCommonUtil agent common util value
     * @param filePath        file path
     * @param columnDataMap   column names and the values to write into the first matching record
     * @return This method return the status
     *
     */
    private ValidationStatus exportRecordBasedOnCondition(ValidationModel expectVal, AgentCommonUtil agentCommonUtil, String filePath, Multimap<String, String> columnDataMap) {
        String recordSelectionCondition = expectVal.getRecordSelectionCondition();
        List<String[]> allRows = new ArrayList<>();
        // The file is read and written back with the expectation's charset, UTF-8 when none is
        // given, as the other export modes do. Rows are copied unchanged up to the header row.
        // Each later row is evaluated against the condition until one evaluates to "true", and
        // only that first match is rewritten. The whole file is then written back.
        String charSet = CommonUtility.isEmpty(expectVal.getCharSet()) ? "UTF-8" : expectVal.getCharSet();
        // A missing or unreadable file, or malformed CSV, is logged and gives FAIL. A TACException
        // from parsing the header number is not caught here and propagates to the caller.
        try (CSVReader csvReader = new CSVReader(new InputStreamReader(new FileInputStream(filePath), charSet))) {
            String[] nextLine;
            // Row numbers count from 1 to match the header number. Rows before the header row see
            // an empty indexMap, so they are copied without evaluating the condition.
            int currentLine = 1;
            boolean isConditionSatisfied = false;
            boolean isFirstSatisfiedRecord = false;
            Map<String, Integer> indexMap = new HashMap<>();
            // The header number may be a variable expression; it is evaluated first and then
            // parsed. A value of 0 or below matches no row, so no condition is evaluated and the
            // file is written back unchanged.
            int headerNumber = 1;
            if (expectVal.getHeaderNumber() != null) {
                if (Boolean.TRUE.equals(VariableUtils.containsVariable(expectVal.getHeaderNumber()))) {
                    String evaluatedParameter = agentCommonUtil.getEvaluateExpression(expectVal.getHeaderNumber());
                    headerNumber = parseHeaderNo(evaluatedParameter);
                } else {
                    headerNumber = parseHeaderNo(expectVal.getHeaderNumber());
                }
            } else {
                logger.info("Header number is null. so it will take default values as 1");
            }
            while ((nextLine = csvReader.readNext()) != null) {
                List<String> currentList = new ArrayList<>();
                for (String recordValue : nextLine) {
                    currentList.add(recordValue);
                }
                // Adds each export column not yet in the header, then maps every header name to
                // its index, with repeated names keeping their last index. Example: header [id,
                // name] and export age give [id, name, age] and {id=0, name=1, age=2}.
                if (currentLine == headerNumber) {
                    for (Map.Entry<String, String> records : columnDataMap.entries()) {
                        if (!currentList.contains(records.getKey())) {
                            currentList.add(records.getKey());
                        }
                    }
                    for (int i = 0; i < currentList.size(); i++) {
                        indexMap.put(currentList.get(i), i);
                    }
                    // The row written back is replaced with the widened header.
                    nextLine = currentList.toArray(new String[0]);
                } else {
                    Map<String, String> parameters = new HashMap<>();
                    // Named values of the row are passed to the condition, and cells missing from
                    // short rows are left out. Only the exact text "true", in any case, counts as
                    // a match. After the first match the condition is not evaluated again.
                    if (!isConditionSatisfied && !indexMap.isEmpty()) {
                        for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
                            if (entry.getValue() < currentList.size()) {
                                parameters.put(entry.getKey(), currentList.get(entry.getValue()));
                            }
                        }
                        String value = agentCommonUtil.getEvaluateExpression(recordSelectionCondition, parameters);
                        isConditionSatisfied = Boolean.parseBoolean(value);
                    }
                    if (isConditionSatisfied && !isFirstSatisfiedRecord) {
                        // The parameters now hold the row's own values with the export values
                        // overriding them. All of them are written back, so unchanged cells keep
                        // their values. For a repeated export name the last value wins.
                        columnDataMap.entries().forEach(entry -> parameters.put(entry.getKey(), entry.getValue()));
                        // Widens the matched row to the header's width; indexMap is not empty here
                        // because the condition is only evaluated after the header row was read.
                        nextLine = Arrays.copyOf(nextLine, Math.max(nextLine.length, Collections.max(indexMap.values()) + 1));
                        for (Map.Entry<String, String> entry : parameters.entrySet()) {
                            String columnName = entry.getKey();
                            String newValue = entry.getValue();
                            int columnIndex = indexMap.get(columnName);
                            if (columnIndex != -1) {
                                nextLine[columnIndex] = newValue;
                            } else {
                                throw new TACException("Error occurred while replace the value");
                            }
                        }
                        isFirstSatisfiedRecord = true;
                    }
                }
                // Every row is kept, matched or not. If no row matches, the result is still PASS
                // and the file is rewritten with only the widened header changed.
                allRows.add(nextLine);
                currentLine++;
            }
        } catch (IOException | CsvValidationException e) {
            logger.error("Error occurred while reading the file", e);
            return ValidationStatus.FAIL;
        }
        // Writes in the same charset the file was read with.
        return writeIntoFile(filePath, allRows, charSet);
    }

    /**
     * This method is used to write the file into the given file path
     *
     * @param filePath This file path is given file path (where one to write)
     * @param allRows This List is write in the file path
     * @param charSet The charset the file is written in
     * @return This method return the status
     *
     */
    private ValidationStatus writeIntoFile(String filePath, List<String[]> allRows, String charSet) {
        // FileOutputStream truncates the file.
        try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filePath), charSet))) {
            csvWriter.writeAll(allRows);
            csvWriter.flush();
            logger.info("Record write into given file path :{} successfully based on given condtion", filePath);
            return ValidationStatus.PASS;
        } catch (IOException e) {
            logger.error("Error occurred while write into file");
            return ValidationStatus.FAIL;
        }
    }

    /**
     * This method is used to parse the Headernumber. It is specifies which row are need to be used as header name
     *
     * @param headerNo This is String Type number
     * @return This method Return the integer
     *
     */
    private static int parseHeaderNo(String headerNo) {
        int headerNumber;
        try {
            // Integer.parseInt accepts an optional sign but no spaces, so " 2" is rejected. A
            // rejected value is logged and raised as TACException.
            headerNumber = Integer.parseInt(headerNo);
        } catch (NumberFormatException e) {
            logger.info("Invalid number format:{} ", headerNo);
            throw new TACException("Error occurred while parse record number :{}", headerNo);
        }
        return headerNumber;
    }

}
