/*
 * Imports values from one row of a CSV file into test parameters on the agent. executeAction
 * resolves the file path, evaluating it when it holds a variable, and picks one row either by
 * record number or by a condition expression, lowercasing the column names. It then runs each
 * import-parameter field's expression against that row through customizeParameters. Finally it
 * writes row values according to the selection mode: all columns, a comma-separated list, only
 * names already known to the parent, or all columns except a listed set. Each write goes both to
 * agentCommonUtil and to actionMap, and progress and failures are appended to the entity's
 * execution log list.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ImportParameterSelection;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CsvUtil;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.VariableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class handles the Import Parameter action, importing parameter values from a CSV file into test variables.
 * This action is used in agent-side execution.
 */
@Component
public class ImportParameterAction extends GenericActions {

	private static final Logger logger = LoggerFactory.getLogger(ImportParameterAction.class);

	private final List<String> operators = new ArrayList<>();

	private boolean condition = false;

	/**
	 * Injected by Spring and used to count records and to read a row by number or by condition.
	 */
	@Autowired
	CsvUtil csvUtil;

	ExpressionUtil expressionUtil;
	
	/**
	 * Not injected; executeAction fetches it before any helper runs, so customizeParameters,
	 * updateLatestVariables and getSkipHeaderNumber depend on executeAction having been called
	 * first.
	 */
	AgentCommonUtil agentCommonUtil;

	/**
	 * Replaced at the start of every executeAction by the list from actualVal, so log lines from
	 * the helper methods land in that execution's list.
	 */
	List<String> executionLogs = new ArrayList<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		// Marks the action as agent-side before registering it under IMPORTPARAMETERACTION.
		this.setExecuteAt(ExecuteAt.AGENT);
		ActionManager.addActionType(ActionTypes.IMPORTPARAMETERACTION, this);
	}

	/**
	 * Evaluates and assigns parameter values based on customization expressions.
	 *
	 * @param importParameterFields List containing parameter fields to be
	 *                              customized.
	 * @param valueFromCSVFile      Map of values extracted from the CSV file.
	 * @throws Exception If an error occurs during customization.
	 */

	public void customizeParameters(List<Map<String, String>> importParameterFields,
			Map<String, String> valueFromCSVFile, Map<String, Object> actionMap) throws Exception {

		Map<String, String> customizeParameter = new HashMap<>();
		// Serves as the JEXL variable map. Only the CSV row is put into it, so every field's
		// expression sees the same variables.
		Map<String, Object> customizeParameters = new HashMap<>();
		for (int i = 0; i < importParameterFields.size(); i++) {
			customizeParameter = importParameterFields.get(i);
			// The caller lowercases the row keys, so expressions must name columns in lowercase.
			// For example, a column "UserName" is reached as "username".
			customizeParameters.putAll(valueFromCSVFile);
			// The field value is wrapped as one expression, so "username" becomes "${username}".
			String expression = "${" + customizeParameter.get("parameterValue") + "}";
			String parameterName = customizeParameter.get("parameterName");

			// The context carries the row map and is used only to obtain the agent's JEXL engine.
			AgentContext agentContext = new AgentContext();
			agentContext.setContext("agentJxelContext");
			agentContext.setParameterVariableMap(customizeParameters);
			
			// The evaluated result is read from this map under the "expressionOutput" key.
			Map<String, Object> evaluatedValue = ExpressionUtil.evaluateExpression(agentCommonUtil.getAgentJexlEngine(agentContext), expression,
					customizeParameters); 

			String expressionOutput = CommonUtility.getAsString(evaluatedValue.get("expressionOutput"));
			
			// Only the logged value is masked, and only when the expression names a secret
			// parameter; the real value is still stored.
			String expressionLogValue = expressionOutput;
			if (!CommonUtility.isEmpty(expression) && EncryptUtil.isSecretParameterPresent(expression)) {
				expressionLogValue = EncryptUtil.getMaskedParameterNames(expression);
			}
			logger.info("Given customisation parameter expression is :{} for the parameter : {}", expression,
					parameterName);
			logger.info("Evaluated customisation parameter expression value is : {} for the parameter : {}",
					expressionLogValue, customizeParameter.get("parameterName"));
			 
			executionLogs
					.add(String.format("Importing value '%s' (%s) for parameter '%s'.", expressionLogValue,expression, parameterName));

			// These writes happen before executeAction's selection-mode writes. A parameter with
			// the same name as a lowercased column is therefore overwritten by the raw row value
			// when that column is later imported.
			agentCommonUtil.updateResultParameterValue(parameterName, expressionOutput);					
			actionMap.put(parameterName, expressionOutput);
		}
	}

	/**
	 * Updates parameters with the given values, replacing the no-data marker with an empty value.
	 *
	 * @param rowValue     Map containing original parameter values.
	 */
	public void updateLatestVariables(Map<String, String> rowValue, Map<String, Object> actionMap) {
		// Each entry is written, so with an empty map nothing changes.
		for (Map.Entry<String, String> entrySet : rowValue.entrySet()) {
			// The marker is compared case-insensitively. setValue also changes the map the caller
			// passed in, so an imported value is stored as "" rather than as the marker.
			if ("<tac:no-data>".equalsIgnoreCase(entrySet.getValue())) {
				entrySet.setValue("");
			}
			agentCommonUtil.updateResultParameterValue(entrySet.getKey(), entrySet.getValue());		
			actionMap.put(entrySet.getKey(), entrySet.getValue());
		}
	}

	@Override
	public boolean waitForServerResponse() {
		// The action does not wait for a server response.
		return false;

	}

	/**
	 * Imports parameter values from a CSV row selected either by record number or
	 * by a condition.
	 *
	 * @param expectVal the expected value of the actionModel to validate
	 * @param actualVal the actual value of the actionModel to validate
	 */

	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> actionMap) {
		// Binds the shared field to this entity's log list before any helper adds entries.
		this.executionLogs = actualVal.getExecutionLogs();

		// An empty file path skips all processing and falls through to the failure at the end of
		// the method.
		if (!CommonUtility.isEmpty(expectVal.getFilePaths())) {
			logger.info("Action started for import parameter action");

			try {
				// Stays 0 on the condition path, where rows are found by expression instead.
				int recordNumber = 0;
				// Must be fetched before getSkipHeaderNumber, which may evaluate a variable
				// through it.
				agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
				// An invalid skip number throws TACException here, and the catch below turns it
				// into FAIL.
				final int skipHeaderNumber = getSkipHeaderNumber(expectVal);

				Map<String, String> rowValue = new HashMap<>();
				// The raw configured path is logged by default; it is replaced by masked names
				// when secrets are involved.
				Object filePathLogValue;
				String filePaths = expectVal.getFilePaths();
				filePathLogValue = filePaths;
				// Only paths holding a variable are evaluated; a plain path is used as given.
				if (Boolean.TRUE.equals(VariableUtils.containsVariable(filePaths))) {
					String expression = filePaths;
					if (!CommonUtility.isEmpty(expression) && EncryptUtil.isSecretParameterPresent(expression)) {
						filePathLogValue = EncryptUtil.getMaskedParameterNames(expression);
					}
					filePaths = agentCommonUtil.getEvaluateExpression(filePaths);
					// Masking is checked again after evaluation, because the resolved value can
					// itself be secret or encrypted even when the expression alone was not
					// flagged.
					boolean secretInd=EncryptUtil.isSecretParameterOrEncryptedValue(expression, filePaths);
					if(secretInd)
					{
						filePathLogValue = EncryptUtil.getMaskedParameterNames(expression);			
					}
					executionLogs.add(String.format("Evaluated file path for Import parameter action is: '%s' (%s).", filePathLogValue,expression));
				}

				File file = new File(filePaths);

				executionLogs.add(String.format("File path given : '%s'.", filePathLogValue));
				logger.info("Given file path is : {}", filePathLogValue);

				// Check if the file is present in the file path
				// if not present then fail the action
				if (!file.exists()) {
					// The name is masked as "****" when it contains a secret parameter. The path
					// check uses the configured, unevaluated path, so a secret path is hidden even
					// though filePaths holds the resolved one.
					String fileName = EncryptUtil.isSecretParameterPresent(file.getName()) ? "****" : file.getName();
					String filePath = EncryptUtil.isSecretParameterPresent(expectVal.getFilePaths()) ? "****"
							: filePaths;
					String failureMessage = String.format("The file '%s' was not found in the specified file path '%s'.",
							fileName, filePath);
					executionLogs.add(failureMessage);
					actualVal.setExecutionLogs(executionLogs);
					logger.info(failureMessage);
					actualVal.setValue("File not found.");
					actualVal.setFailureMessage(failureMessage);
					return ValidationStatus.FAIL;

				}
				List<Map<String, String>> importParameterFields = expectVal.getImportParameterFields();
				// The match is case-insensitive; any other selection value is treated as selection
				// by condition.
				if ("Record Number".equalsIgnoreCase(expectVal.getRecordSelections())) {

					String recordNo = expectVal.getRecordNumber();
					// get the record number from agent variables
					if (Boolean.TRUE.equals(VariableUtils.containsVariable(recordNo))) {
						String evaluatedParameter = agentCommonUtil.getEvaluateExpression(recordNo);
						recordNumber = parseRecordNo(evaluatedParameter);
					}
					// if the record number is last then get the last record number from the file.
					else if ("<tac:last>".equalsIgnoreCase(recordNo)) {
						logger.info("Retrieve a record from file using tac:option:last");
						recordNumber = csvUtil.getCsvRecordCount(filePaths, expectVal.isFileHasHeader(),
								skipHeaderNumber);

					}
					// Get the first record from the file.
					else if ("<tac:first>".equalsIgnoreCase(recordNo)) {
						logger.info("Retrieve a record from file using tac:option:first");
						recordNumber = 1;
					} else {
						// else parse the record
						recordNumber = parseRecordNo(recordNo);
					}
					logger.info(
							"Import Parameter action executed with skipping header number as :{}, has header?: {}, record number as :{}",
							skipHeaderNumber, expectVal.isFileHasHeader(), recordNumber);
					// Keys are lowercased. Collectors.toMap throws IllegalStateException on
					// duplicates, so columns "Name" and "NAME" both become "name" and end in FAIL
					// through the catch.
					Map<String, String> valueFromCSVFileBasedOnRowNumber = csvUtil.getSelectedRowValue(filePaths,
							recordNumber, expectVal.isFileHasHeader(), expectVal.isFailIfRecordIsNotPresent(),
							skipHeaderNumber, expectVal.getCharSet()).entrySet().stream()
							.collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));

					// An empty row fails. The configured record number is shown in the message as
					// "****" when it names a secret parameter.
					if (valueFromCSVFileBasedOnRowNumber == null || valueFromCSVFileBasedOnRowNumber.isEmpty()) {
						String message = String.format("The value is not present in the given row number: %s.",
								EncryptUtil.isSecretParameterPresent(expectVal.getRecordNumber()) ? "****"
										: expectVal.getRecordNumber());
						actualVal.setFailureMessage(message);
						executionLogs.add(message);
						logger.info(message);
						actualVal.setExecutionLogs(executionLogs);
						return ValidationStatus.FAIL;

					}

					rowValue.putAll(valueFromCSVFileBasedOnRowNumber);
					executionLogs
							.add(String.format("Column values retrieving from CSV File from record number : '%s'.", recordNo));
					logger.info("Column Value returned based on record number : {}", rowValue);

					// Field expressions run against the lowercased row; the selection-mode writes
					// further down reuse rowValue.
					customizeParameters(importParameterFields, valueFromCSVFileBasedOnRowNumber, actionMap);

				} else {

					// The condition is wrapped as one JEXL expression, so "age > 30" becomes
					// "${age > 30}".
					String recordSelectionCondition = "${" + expectVal.getRecordSelectionCondition() + "}";

					logger.info("Retrive record based on condition : {}", recordSelectionCondition);
					// Without import-parameter fields the condition path fails before the file is
					// read.
					if (importParameterFields == null || importParameterFields.isEmpty()) {
						String failureMessage = String.format(
								"The value is not present in the provided condition: '%s'.", expectVal.getRecordSelectionCondition());
						executionLogs.add(failureMessage);
						logger.info(failureMessage);
						actualVal.setFailureReason(failureMessage);
						actualVal.setExecutionLogs(executionLogs);
						return ValidationStatus.FAIL;

					}

					CsvUtil.CSVRecord csvRecord = csvUtil.getRowBasedOnCondition(filePaths, recordSelectionCondition,
							expectVal.isFileHasHeader(), skipHeaderNumber, expectVal.isFailIfRecordIsNotPresent(),
							expectVal.getCharSet());
					Map<String, String> rowBasedOnCondition = new HashMap<>();
					// The thrown TACException is caught below, where "${" and "}" are removed from
					// its message.
					if (csvRecord == null) {

						throw new TACException("Error occured due to no records found based on the given expression:{}",
								recordSelectionCondition);

					} else {
						rowBasedOnCondition = csvRecord.getRecord();
					}
					// Lowercased the same way as on the record-number path, with the same
					// duplicate-key rule.
					Map<String, String> valueFromCSVFileBasedOnCondition = rowBasedOnCondition.entrySet().stream()
							.collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));

					if (valueFromCSVFileBasedOnCondition == null || valueFromCSVFileBasedOnCondition.isEmpty()) {
						String failureMessage = String.format(
								"The value is not present in the provided condition: '%s'.", expectVal.getRecordSelectionCondition());
						executionLogs.add(failureMessage);

						actualVal.setFailureReason(failureMessage);
						logger.info(failureMessage);
						actualVal.setExecutionLogs(executionLogs);
						return ValidationStatus.FAIL;

					}

					executionLogs.add(String.format("Value retrived from CSV file based on condition is : %s", valueFromCSVFileBasedOnCondition));
					logger.info("Value retrived from CSV file based on condition is : {}", valueFromCSVFileBasedOnCondition);

					// Unlike the record-number path, customization runs before rowValue is filled;
					// both still run before the selection-mode writes.
					customizeParameters(expectVal.getImportParameterFields(), valueFromCSVFileBasedOnCondition, actionMap);
					rowValue.putAll(valueFromCSVFileBasedOnCondition);

					logger.info("Column Value returned based on provided condition : {}", rowValue);

				}

				// The selection is compared by int value with each enum's selection number.
				if (expectVal.getSelection() == ImportParameterSelection.IMPORT_ALL_TESTCASE_PARAMETERS.getSelection()
						.intValue()) {
					executionLogs.add("Import all testcase parameters option is enabled.");
					updateLatestVariables(rowValue, actionMap);

				} else if (expectVal.getSelection() == ImportParameterSelection.IMPORT_ONLY_SPECIFIC_PARAMETERS
						.getSelection().intValue()) {
					// Split on "," with no trimming. Names must match the lowercased column keys
					// exactly, so "id, name" looks up " name" and finds nothing.
					List<String> specificParameters = new ArrayList<>(
							Arrays.asList(expectVal.getSpecificParameters().split(",")));
					executionLogs.add("Importing existing variables only option is enabled.");
					for (int i = 0; i < specificParameters.size(); i++) {

						String paramInCurrentIndex = specificParameters.get(i);

						// When this flag is off, a missing name is still written, with the null
						// that rowValue.get returns.
						if (expectVal.isFailIfParameterIsNotPresent()) {

							// The first missing name stops the loop with FAIL, and names before it
							// have already been written.
							if (!rowValue.containsKey(specificParameters.get(i))) {
								String failureMessage = String.format(
										"The specified parameter '%s' is not present in the CSV file.",
										paramInCurrentIndex);
								executionLogs.add(failureMessage);
								actualVal.setExecutionLogs(executionLogs);
								logger.info(failureMessage);
								actualVal.setFailureReason(failureMessage);
								return ValidationStatus.FAIL;

							} else {
								updateResultParameterValue(rowValue, specificParameters, i, actionMap);

							}

						} else {
							updateResultParameterValue(rowValue, specificParameters, i, actionMap);
						}

					}

				} else if (expectVal.getSelection() == ImportParameterSelection.IMPORT_ONLY_EXISTING_PARAMETERS
						.getSelection().intValue()) {
					
					Map<String, Object> existingVariables = agentCommonUtil.parentParameterValue();
					// The masked copy is only for logging; the filter below uses the unmasked map.
					Map<String, Object> maskedVariablesMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(existingVariables);
					logger.info("existing variables : {}", maskedVariablesMap);
					executionLogs.add(String.format(
							"Importing existing variables only option is enabled. Existing variables : '%s'..",
							maskedVariablesMap));

					// Keeps only columns whose lowercased name is already a key among the parent's
					// parameters.
					Map<String, String> updatedRowValue = rowValue.entrySet().stream()
							.filter(entry -> existingVariables.containsKey(entry.getKey()))
							.collect(Collectors.toMap(Map.Entry::getKey,
									Map.Entry::getValue));

					updateLatestVariables(updatedRowValue, actionMap);

				} else {

					// Any other selection treats the list as exclusions. For example, "id,name"
					// with row {id, name, age} imports only age.
					List<String> specificParameters = new ArrayList<>(
							Arrays.asList(expectVal.getSpecificParameters().split(",")));
					for (int i = 0; i < specificParameters.size(); i++) {

						rowValue.remove(specificParameters.get(i));

					}
					updateLatestVariables(rowValue, actionMap);
				}
			} catch (Exception e) {
				// Any exception in the steps above, including TACException from parsing or
				// condition lookup, ends the action with FAIL.
				String failureMessage = String.format("Error occured due to '%s'.", e.getMessage());
				String updatedFailureMessage = failureMessage;
				// Every "${" and "}" is removed from the message, so "${age > 30}" is reported as
				// "age > 30".
				if (failureMessage.contains("${")) {
					updatedFailureMessage = failureMessage.replaceAll("\\$\\{|\\}", "");

				}
				executionLogs.add(updatedFailureMessage);

				logger.info("Error caused due to", e);
				actualVal.setExecutionLogs(executionLogs);
				actualVal.setFailureMessage(updatedFailureMessage);
				return ValidationStatus.FAIL;
			}
			logger.info("Import parameter action completed");
			executionLogs.add("Import parameter action is completed.");
			// Reached only when no branch returned FAIL and nothing was thrown.
			return ValidationStatus.PASS;

		}
		// Reached only when the configured file path is empty.
		String failureMessage = "File Path is null or empty.";
		executionLogs.add(failureMessage);
		logger.info(failureMessage);
		actualVal.setValue(failureMessage);
		actualVal.setFailureMessage(failureMessage);
		return ValidationStatus.FAIL;

	}

	/**
	 * Retrieves the skip header number from the given action model.
	 *
	 * @param expectVal The action model containing skip header information.
	 * @return The skip header number.
	 */
	private int getSkipHeaderNumber(ValidationModel expectVal) {
		String sHeaderRow;
		// Defaults to 0 when skipping is off or no number is given.
		int skipHeaderRow = 0;
		// The number is used only when the skip-header flag is set and a number is given.
		if (expectVal.isSkipHeader() && !CommonUtility.isEmpty(expectVal.getSkipHeaderNumber())) {
			if (Boolean.TRUE.equals(VariableUtils.containsVariable(expectVal.getSkipHeaderNumber()))) {
				sHeaderRow = agentCommonUtil.getEvaluateExpression(expectVal.getSkipHeaderNumber());
			} else {
				sHeaderRow = expectVal.getSkipHeaderNumber();
			}
			if (!CommonUtility.isEmpty(sHeaderRow)) {
				try {
					// For example, "2" yields 2, while "two" throws NumberFormatException, which
					// is rethrown as TACException.
					skipHeaderRow = Integer.parseInt(sHeaderRow);
				} catch (NumberFormatException e) {
					logger.info("Invalid skip header row number: {}. Please provide a valid skip header number.", sHeaderRow);
					throw new TACException(e.getMessage());
				}

			} else {
				logger.info("The skip number is null or empty; the default skip header number is 0.");
			}
		} else {
			logger.info("The file has no skip header; the default skip header number is 0.");
		}
		return skipHeaderRow;
	}

	private void updateResultParameterValue(Map<String, String> rowValue, List<String> specificParameters, int i,
			Map<String, Object> actionMap) {
		String resultParameter = specificParameters.get(i);
		// The name is looked up exactly as listed, so a name not found in the row stores null.
		String value = rowValue.get(resultParameter);
		
		agentCommonUtil.updateResultParameterValue(resultParameter, value);
		actionMap.put(resultParameter, value);
	}

	/**
	 * Parses the record number from the given string.
	 *
	 * @param recordNo The string representing the record number.
	 * @return The integer representation of the record number.
	 * @throws TACException If the record number format is invalid.
	 */
	private static int parseRecordNo(String recordNo) {
		try {
			// parseInt does not trim, so "5" gives 5 but " 5" throws and becomes a TACException.
			return Integer.parseInt(recordNo);
		} catch (NumberFormatException e) {
			logger.info("Invalid number format:{} ", recordNo);
			throw new TACException("Error occurred while parse record number :{}", recordNo);
		}
	}


}
