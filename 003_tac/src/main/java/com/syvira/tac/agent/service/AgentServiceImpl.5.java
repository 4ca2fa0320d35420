/*
 * Turns an expected validation definition (ValidationModel) and the value captured at run time
 * (FrameworkValidationEntity) into maps that describe one validation outcome.
 * buildValidationPayload assembles the base payload from ids, the attribute name, the resolved
 * expected value and the source-adjusted actual value, reading test-run data from the shared
 * TestRunExecutionData singleton. recordValidationResult then fills a caller-supplied result map
 * with display forms of the expected and actual values, chosen by validation type. Variable,
 * status and failure-reason values all pass through putKeyValuePair, which sets the result's
 * keyValuePair entry and records the value against the validation position. File-download results
 * are built as two parallel string lists serialised to JSON, and mergeVariableDetails folds local
 * variable values into the server's variable list.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.InputOutputValue;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.VariableFormationDto;
import com.syvira.tac.common.enums.AdditionalAttribute;
import com.syvira.tac.common.enums.ContentValidationSource;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ListUtility;
import com.syvira.tac.common.validations.CheckpointPerformance;
import com.syvira.tac.common.validations.GenericValidation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean through both annotations; with no scope given it is a singleton, so
 * the validationExecutionLogs field is shared by every call on the instance.
 */
@Component
@Service
public class AgentServiceImpl implements AgentService {

	private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

	/**
	 * Holds the execution log list of the entity being recorded; recordValidationResult replaces
	 * it at the start and hands the same list back to the entity at the end.
	 */
	List<String> validationExecutionLogs = new ArrayList<>();

	/**
	 * Fills saveValidationResult with expectValue and actualValue and, depending on the branch,
	 * inputValue/outputValue wrappers, sourceCondition and keyValuePair; status is stored only
	 * when the model names a status parameter. The branch is picked first by validation type, then
	 * by whether a variable or status parameter is configured.
	 */
	private void recordValidationResult(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, ValidationStatus status) throws Exception {
		// Raw map of the current test run; only its variables entry is read here, in the branch
		// that has neither a variable nor a status parameter.
		Map TestRunExecutionDataMap = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		validationExecutionLogs = actualVal.getExecutionLogs();
		ObjectMapper om = new ObjectMapper();
		List actualValue = null;
		List outputData = null;
		InputOutputValue output = new InputOutputValue();
		InputOutputValue input = new InputOutputValue();
		String source = expectVal.getSource();
		// Multi-valued sources (option values, option labels, or value when every matched element
		// is checked) get the actual value as a list: a List is converted through ListUtility, a
		// string tagged tac:json: is expanded, and any other value becomes a one-element list. An
		// empty string leaves actualValue null.
		if (source != null) {
			if ("optionsValues".equals(source) || "optionsLabels".equals(source) ||
				("value".equals(source) && expectVal.isValidateAllElementInd())) {
				Object actualValObject = actualVal.getValue();
				if (!"".equals(actualValObject)) {
					if (actualValObject instanceof List) {
						actualValue = ListUtility.getListOfValuesFromString(actualValObject);
					} else {
						actualValue = new ArrayList();
						String actualValueStr = CommonUtility.getAsString(actualValObject);
						if (actualValueStr.startsWith("tac:json:")) {
							actualValue.addAll(ListUtility.getListOfValuesFromString(actualValueStr));
						} else {
							actualValue.add(actualValueStr);
						}
					}
				}
			}
		}
		// Display form of the actual value; for the length source it becomes a character count or
		// a list size, e.g. a captured "abcd" gives "4" and a three-item list gives "3".
		Object actualValueOfList = null;
		if (actualVal.getValue() != null) {
			if (actualVal.getValue() instanceof List) {
				List<String> value = new ArrayList<>();
				if (actualVal.getValue() != null) {
					List valueDet = ListUtility.getListOfValuesFromString(actualVal.getValue());
					String valueSize = String.valueOf((valueDet.size()));
					actualValueOfList = (outputData == null) ? actualVal.getValue()
							: outputData;
					actualValueOfList =
						(source != null && ContentValidationSource.length.name().equalsIgnoreCase(source))
								? valueSize : actualValueOfList;
				}

			} else {
				String actualValueStr = (outputData == null) ? CommonUtility.getAsString(actualVal.getValue())
						: outputData.toString();
				actualValueOfList =
					source != null && ContentValidationSource.length.name().equalsIgnoreCase(source)
							? String.valueOf(actualVal.getValue().toString().length()) : actualValueStr;
			}

		}

		// A list built for a multi-valued source overrides the display form computed above.
		if (actualValue != null) {
			if (actualValue instanceof List) {
				actualValueOfList = ListUtility.getListOfValuesFromString(actualValue);
			} else {
				actualValueOfList = String.join(",", actualValue);
			}
		}

		ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());
		AdditionalAttribute additionalAttribute =
			AdditionalAttribute.getAdditionalAttribute(expectVal.getAttributeId());
		// A CONTENT validation on the ERROR_MESSAGE attribute is reclassified, so the checks below
		// see ERRORMESSAGE rather than CONTENT.
		if (ValidationType.CONTENT.equals(validationType)
				&& AdditionalAttribute.ERROR_MESSAGE.equals(additionalAttribute)) {
			validationType = ValidationType.ERRORMESSAGE;
		}
		// File download results carry no variable value (null is passed, so createVariableMap adds
		// no entry) but still record the status parameter.
		if (ValidationType.FILEDOWNLOAD.equals(validationType)) {
			putFileDownloadResult(expectVal, actualVal, saveValidationResult);
			putVariableValue(expectVal, actualVal, saveValidationResult, null);
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}

		else if (ValidationType.CHECKPOINTPERFORMANCE.equals(validationType)) {
			// Only an endCheckpoint produces output; other checkpoint performance types leave the
			// result map untouched.
			if (expectVal.getType().equals("endCheckpoint")) {
				StringBuilder expectValue = new StringBuilder();
				// The expected text is formed from the configured action duration range under the
				// label Action; an empty builder means no range text, and expectValue stays empty.
				StringBuilder toExpectedValue =
					CheckpointPerformance.formExpectedValue("Action", expectVal.getActionDurationFrom(),
						expectVal.getActionDurationTo());
				if (toExpectedValue.length() > 0) {
					expectValue.append(toExpectedValue);
				}

			saveValidationResult.put("expectValue", expectValue);
			output.setData(actualVal.getValue());
			input.setData(expectValue);
				saveValidationResult.put("outputValue", output);
				saveValidationResult.put("inputValue", input);
				Map<WatchType, Long> durationMap = null;
				Long totalDuration = null;
				// The actual value is JSON mapping each WatchType to a duration; ACTION,
				// TRANSITION, WAITTIME and OTHERS are summed, with missing entries counted as
				// zero.
				if (actualVal.getValue() != null) {
					durationMap = om.readValue(CommonUtility.getAsString(actualVal.getValue()),
						new TypeReference<Map<WatchType, Long>>() {
						});

				}
				if (durationMap != null) {
					totalDuration = durationMap.getOrDefault(WatchType.ACTION, 0l)
							+ durationMap.getOrDefault(WatchType.TRANSITION, 0l)
							+ durationMap.getOrDefault(WatchType.WAITTIME, 0l)
							+ durationMap.getOrDefault(WatchType.OTHERS, 0l);
				}
				// Durations are divided by 1000 to show seconds, so they are read as milliseconds;
				// e.g. ACTION 1500 and WAITTIME 500 give "Duration is 2.0 seconds.".
				saveValidationResult.put("actualValue", "Duration is " + (totalDuration) / 1000.0F + " seconds.");
				putVariableValue(expectVal, actualVal, saveValidationResult, null);
				putStatus(expectVal, actualVal, saveValidationResult, status);
			}
		} else if (expectVal.getVariableName() == null && expectVal.getStatusParam() == null) {

			// With neither a variable nor a status parameter, only the plain expected/actual pair,
			// the run's variables and, for CONTENT and STATUS CODE types, the source condition
			// text are stored; putKeyValuePair is not called and no status is written.
			String actualData = null;
			if (expectVal.getValidationType().equals("CONTENT")
					|| "STATUS CODE".equalsIgnoreCase(expectVal.getValidationType())) {
				actualData = GenericValidation.changeExpectedValue(expectVal);
			}

		saveValidationResult.put("expectValue", expectVal.getExpectedValue());
			saveValidationResult.put("actualValue", actualValueOfList);
			saveValidationResult.put("keyValuePair", TestRunExecutionDataMap.get("variables"));
			saveValidationResult.put("sourceCondition", actualData);
		}

		else if (validationType == ValidationType.DETERMINELANGUAGE) {
			// Reached only when a variable or status parameter is set, since the branch above
			// catches the case with neither. Language detection shows the list of expected values
			// and renders the actual JSON probability map as "key: value" pairs joined with
			// commas.
			output.setData(actualValueOfList);
			input.setData(expectVal.getExpectedValues());
		saveValidationResult.put("expectValue", expectVal.getExpectedValues());
			saveValidationResult.put("outputValue", output);
			saveValidationResult.put("inputValue", input);
			String valueLang = null;
			if (actualVal.getValue() != null) {
				Map<String, Object> langProbability =
					om.readValue(CommonUtility.getAsString(actualVal.getValue()),
						new TypeReference<Map<String, Object>>() {
						});
				if (!langProbability.isEmpty()) {
					valueLang = langProbability.entrySet().stream().map(i -> {
						String fieldName = i.getKey();
						Object fieldValue = i.getValue();
						// Keys that EncryptUtil reports as secret parameters have their values
						// masked before display.
						if (EncryptUtil.isSecretParameterPresent(fieldName)) {
							fieldValue = "****";
						}
						return String.format("%s: %s", fieldName, fieldValue);
					}).collect(Collectors.joining(", "));

				}
			}
			saveValidationResult.put("actualValue", valueLang);
			logger.debug("expectVal: {}", expectVal);
			logger.debug("actualVal: {}", actualVal);
			// The variable receives the entity's detected language rather than the probability map
			// shown as actualValue.
			putVariableValue(expectVal, actualVal, saveValidationResult,
				resolveAssignedValue(expectVal.getVariableName(), actualVal.getLanguage(),
					expectVal.getVariableValueAssignType()));
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}
		else {

		// Default branch, used when a variable or status parameter is set for any type other than
		// file download, checkpoint performance and language detection.
		saveValidationResult.put("expectValue", expectVal.getExpectedValue());
			saveValidationResult.put("actualValue", actualValueOfList);
			output.setData(actualValueOfList);
			input.setData(expectVal.getExpectedValue());
			saveValidationResult.put("inputValue", input);
			saveValidationResult.put("outputValue", output);

			String actualData = null;
			if ("CONTENT".equals(expectVal.getValidationType())) {
				actualData = GenericValidation.changeExpectedValue(expectVal);
			}
			saveValidationResult.put("sourceCondition", actualData);
			// For a CONTENT validation on the length source with condition none, the variable
			// stores the character count of the actual value instead of the value itself, e.g.
			// "hello" stores "5".
			Object valueToSave = actualVal.getValue();
			if (actualVal.getValue() != null && expectVal.getValidationType() != null
					&& expectVal.getValidationType().equals("CONTENT") && expectVal.getSource() != null
					&& expectVal.getSource().equals(ContentValidationSource.length.name())
					&& expectVal.getConditionExpression() != null
					&& expectVal.getConditionExpression().equals("none")) {
				valueToSave = String.valueOf(CommonUtility.getAsString(actualVal.getValue()).length());
			}

			putVariableValue(expectVal, actualVal, saveValidationResult,
				resolveAssignedValue(expectVal.getVariableName(), valueToSave, expectVal.getVariableValueAssignType()));
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}
		// Writes the log list captured at the start back onto the entity.
		actualVal.setExecutionLogs(validationExecutionLogs);
	}

	/**
	 * Every variable, status and reason write passes through here: the single-entry map (or an
	 * empty one when the name is empty or the value null) is passed to updateExistingVariables,
	 * whose result is stored as keyValuePair, and it is also handed to updateVariableDetail with
	 * the validation position. Each call overwrites keyValuePair, so when both a variable and a
	 * status are put, the map holds the later call's result.
	 */
	private void putKeyValuePair(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, String variableName, Object variableValue) {
		Map<String, Object> keyValuePairVariablePayload = createVariableMap(variableName, variableValue);
		saveValidationResult.put("keyValuePair", updateExistingVariables(keyValuePairVariablePayload));
		updateVariableDetail(keyValuePairVariablePayload, actualVal.getValidationPosition());
	}

	/**
	 * Returns an empty map rather than null when the name is empty or the value is null, so
	 * callers can always pass the result on.
	 */
	private Map<String, Object> createVariableMap(String variableName, Object variableValue) {
		Map<String, Object> variableMap = new HashMap<>();
		if (!CommonUtility.isEmpty(variableName) && variableValue != null) {
			variableMap.put(variableName, variableValue);
		}
		return variableMap;
	}

	/**
	 * correctedVal is the value to assign, not the raw actual value; callers pass null when
	 * nothing should be assigned.
	 */
	private void putVariableValue(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, Object correctedVal) {
		String variableName = expectVal.getVariableName();
		putKeyValuePair(expectVal, actualVal, saveValidationResult, variableName, correctedVal);
	}

	/**
	 * Stores the status under the name given by the model's status parameter; nothing is written
	 * when that parameter is absent.
	 */
	private void putStatus(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, ValidationStatus status) {
		String statusParam = expectVal.getStatusParam();
		if (statusParam != null) {
			putNamedParameter(expectVal, actualVal, saveValidationResult, statusParam, status);
		}
	}

	/**
	 * Same pattern as putStatus, keyed by the model's failure-reason parameter.
	 */
	private void putFailureReason(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, Object reason) {
		String statusReasonParam = expectVal.getValidationFailureReasonParam();
		if (statusReasonParam != null) {
			putNamedParameter(expectVal, actualVal, saveValidationResult, statusReasonParam, reason);
		}
	}

	private void putNamedParameter(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, String parameterName, Object parameterValue) {
		if (parameterName != null) {
			putKeyValuePair(expectVal, actualVal, saveValidationResult, parameterName, parameterValue);
		}
	}

	/**
	 * Builds parallel lists of expected and actual descriptions and stores both as JSON array
	 * strings.
	 */
	private void putFileDownloadResult(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult) throws JsonProcessingException {
		ObjectMapper om = new ObjectMapper();

		Boolean maybeMonitorAvailable = actualVal.isMonitorAvailable();
		// A missing monitor flag counts as available, so actual values are reported unless the
		// entity sets the flag to false.
		boolean monitorAvailable = maybeMonitorAvailable != null ? maybeMonitorAvailable : true;
		logger.debug("Monitor is {} avaiable for the File download validation.", monitorAvailable ? "" : "not ");

		List<String> expectedValues = new ArrayList<>();
		List<String> actualValues = new ArrayList<>();

		// When the model does not expect the file to exist, only its absence is checked; otherwise
		// the selected name, size and type checks are listed.
		if (!expectVal.isFileExists()) {
			collectFileExistence(true, expectedValues, actualVal, actualValues, monitorAvailable);
		} else {
			collectFileChecks(expectVal, actualVal, monitorAvailable, expectedValues, actualValues);
		}

		saveValidationResult.put("expectValue", om.writeValueAsString(expectedValues));
		saveValidationResult.put("actualValue", om.writeValueAsString(actualValues));
	}

	/**
	 * When no name, size or type check is selected, it falls back to a plain existence check that
	 * expects the file to exist.
	 */
	private void collectFileChecks(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		boolean fileCheckInd = expectVal.isFileNameChecked();
		boolean fileSizeInd = expectVal.isFileSizeChecked();
		boolean fileTypeInd = expectVal.isFileTypeChecked();
		if (fileCheckInd || fileSizeInd || fileTypeInd) {
			if (fileCheckInd) {
				collectFileNameCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}

			if (fileSizeInd) {
				collectFileSizeCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}
			if (fileTypeInd) {
				collectFileTypeCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}
		} else {
			collectFileExistence(false, expectedValue, actualVal, actualValue, monitorAvailable);
		}
	}

	/**
	 * expectedInd true means the file is expected to be absent. The actual text comes from the
	 * entity's yes/no flag, and any other flag value counts as present when absence is expected
	 * and as absent otherwise; e.g. a null flag reports "File exists" in the first case and "File
	 * does not exist" in the second.
	 */
	private void collectFileExistence(boolean expectedInd, List<String> expectedValue,
			FrameworkValidationEntity actualVal, List<String> actualValue, Boolean monitorAvailable) {
		String expectedVexists = "File exists";
		String expectedNotExists = "File does not exist";
		String actualVals = "";
		expectedValue.add(expectedInd ? expectedNotExists : expectedVexists);
		if (expectedInd) {
			actualVals = "no".equals(actualVal.getFileExists()) ? expectedNotExists : expectedVexists;
		} else {
			actualVals = "yes".equals(actualVal.getFileExists()) ? expectedVexists : expectedNotExists;

		}
		addActualValue(monitorAvailable, actualValue, actualVals);
	}

	private void collectFileNameCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		String fileName = "File name = '%s'";
		String actualFileName = actualVal.getActualFileName();
		expectedValue.add(String.format(fileName, expectVal.getFileName()));
		addActualValue(monitorAvailable, actualValue, String.format(fileName, actualFileName));
	}

	private void collectFileSizeCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		StringBuilder expectedValues = new StringBuilder("File size :");
		boolean rangeInd = false;
		String sizeFrom = expectVal.getFileSizeFrom();
		String sizeTo = expectVal.getFileSizeTo();
		// Each bound is an expression that is resolved and then converted to int by
		// CommonUtility.getInt; a negative value leaves that bound out of the text. For from 10,
		// to 50 and unit kb the text is "File size : >= 10 KB and  <= 50 KB".
		int sizeFromVal = CommonUtility.getInt(getExpressionValueOfExpression(sizeFrom));
		int sizeToVal = CommonUtility.getInt(getExpressionValueOfExpression(sizeTo));
		String unit = expectVal.getFileSizeFormat().toUpperCase();
		if (sizeFromVal >= 0) {
			rangeInd = true;
			expectedValues.append(" >= ").append(sizeFromVal).append(" ").append(unit);
		}
		if (sizeToVal >= 0) {
			if (rangeInd) {
				expectedValues.append(" and ");
			}
			expectedValues.append(" <= ").append(sizeToVal).append(" ").append(unit);
		}
		expectedValue.add(expectedValues.toString());
		String actualFileSize = String.format("File size : %s", actualVal.getActualFileSize());
		addActualValue(monitorAvailable, actualValue, actualFileSize);
	}

	private void collectFileTypeCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		String fileType = "File type = %s";
		List<String> expectedFileTypes = expectVal.getFileTypes();
		String actualFileType = actualVal.getActualFileType();
		// A single type is shown on its own and several as "one of:" followed by a comma-separated
		// list; e.g. pdf and csv give "File type = one of: pdf, csv".
		if (expectedFileTypes.size() == 1) {
			expectedValue.add(String.format(fileType, expectedFileTypes.get(0)));
		} else {
			expectedValue.add(String.format(fileType, "one of: " + String.join(", ", expectedFileTypes)));
		}
		addActualValue(monitorAvailable, actualValue, String.format(fileType, actualFileType));
	}

	/**
	 * Without a monitor, the actual checks are replaced by one note that is added only once
	 * however many checks run, so the actual list can be shorter than the expected list.
	 */
	private void addActualValue(boolean monitorAvailable, List<String> actualValue, String actualValues) {
		if (monitorAvailable) {
			actualValue.add(actualValues);
		} else {
			if (actualValue.isEmpty()) {
				actualValue.add("This attribute did not trigger the download.");
			}
		}
	}

	/**
	 * Returns the base payload for one validation. Non-validation entries return early with the
	 * raw expected value, the actual value (an empty string when null) and doNotFailTestCase;
	 * validations have their expected value resolved against the run's variables and their actual
	 * value reshaped by source.
	 */
	private HashMap<String, Object> buildValidationPayload(ValidationModel expectVal, FrameworkValidationEntity actualVal)
			throws Exception {
		Map TestRunExecutionDataMap = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		ObjectMapper om = new ObjectMapper();
		HashMap payload = new HashMap();
		payload.put("position", actualVal.getValidationPosition());
		String attributePosition = actualVal.getPositionAttributeName();
		payload.put("attributeName", attributePosition);
		if (!CommonUtility.isEmpty(actualVal.getAssociateAttributeName())) {
			payload.put("associateAttributeName", actualVal.getAssociateAttributeName());
		}
		payload.put("transactionValidationId", expectVal.getValidationId());
		payload.put("testRunDetailID", TestRunExecutionDataMap.get("testRunDetailID"));
		Map<String, Object> properties = new HashMap<>();
		String attribute = null;
		// An attribute id of -1 marks a linked attribute, whose name is the entity's position
		// attribute name; any other id must match a known attribute or a TACException is thrown,
		// and a null id leaves attributeName null.
		if (Objects.equals(expectVal.getAttributeId(), Integer.valueOf(-1))) {
			attribute = attributePosition;
			properties.put("linkedAttribute", true);
		} else if (expectVal.getAttributeId() != null) {
			Attribute attributeDetail = findAttributeById(expectVal.getAttributeId().intValue());
			if (attributeDetail == null) {
				throw new TACException(String.format("Attribute for Id : %d is null or empty", expectVal.getAttributeId()));
			}
			attribute = attributeDetail.getName();
		}
		properties.put("attributeName", attribute);
		properties.put("executionOrder", actualVal.getExecutionOrder());
		payload.put("properties", properties);
		payload.put("testRunValidationId", actualVal.getTestRunValidationId());
		payload.put("validationLinkId", actualVal.getValidationLinkId());
		// Stamped when the payload is built, not when the value was captured.
		payload.put("validationTime", new Date());
		payload.put("actionOnFailure", actualVal.getActionOnValidationFailure());
		payload.put("parentActionId", actualVal.getParentActionId());
		payload.put("runAProgramActionFailureDetail", actualVal.getFailureMessage());
		if (actualVal.getCurrentIterator() != null) {
			payload.put("currentIterator", actualVal.getCurrentIterator());
		}
		if (!expectVal.isValidation()) {
			Object actual = "";
			payload.put("expectValue", expectVal.getExpectedValue());
			if (actualVal.getValue() != null) {
				actual = actualVal.getValue();
			}
			payload.put("actualValue", actual);
			payload.put("doNotFailTestCase", expectVal.getDoNotFailTestCase());
			return payload;
		}
		Map<String, Object> variables =
			(Map) TestRunExecutionDataMap.get("variables");
		// Called before getExpectedValue is read, so the value it leaves on the model is the one
		// used below.
		setExpectedValForValidations(expectVal);
		if (expectVal.getExpectedValue() != null) {
			ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());
			// ERRORMESSAGE with allOf, anyOf or noneOf stores the expected value as a JSON array
			// of objects; each object's expectedValue is resolved through getExpressionOutput with
			// the current sequence id, and the payload gets the resulting list of strings.
			if (validationType == ValidationType.ERRORMESSAGE &&
					(expectVal.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.allOf.name())
							|| expectVal.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.anyOf.name())
							|| expectVal.getConditionExpression()
							.equalsIgnoreCase(ValidationComparisonType.noneOf.name()))) {
				List<Map<String, String>> expectedValues = om.readValue((String) expectVal.getExpectedValue(),
					new TypeReference<List<Map<String, String>>>() {
					});
				List<String> errorMessage = new ArrayList<>();
				for (Map<String, String> expected : expectedValues) {
					errorMessage.add(getExpressionOutput(expected.get("expectedValue"), variables,
						actualVal.getCurrentSeqId()));
				}
				payload.put("expectValue", errorMessage);
			} else {
				// Expected values for in and notIn, and for language detection, are kept as given;
				// other conditions replace the model's expected value with the resolved one, which
				// later steps then read from the model.
				if (validationType != ValidationType.DETERMINELANGUAGE &&
						expectVal.getConditionExpression() != null &&
						!expectVal.getConditionExpression()
								.equalsIgnoreCase(ValidationComparisonType.in.name()) &&
						!expectVal.getConditionExpression()
								.equalsIgnoreCase(ValidationComparisonType.notIn.name()))
				{
					expectVal.setExpectedValue(resolveExpectedValue(variables, expectVal));
				}
				payload.put("expectValue", expectVal.getExpectedValue());
			}
		} else {
			// With no single expected value, the between conditions resolve both bounds in place
			// on the model and show them as "From: x To:y"; e.g. bounds 5 and 9 give "From: 5
			// To:9". Other conditions leave expectValue out of the payload.
			if (expectVal.getConditionExpression() != null && (expectVal
					.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.inBetween.name()) || expectVal
							.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.notBetween.name()))) {
				expectVal.setExpectedValueFrom(getExpressionOutput(expectVal.getExpectedValueFrom(), variables,
					actualVal.getCurrentSeqId()));
				expectVal.setExpectedValueTo(getExpressionOutput(expectVal.getExpectedValueTo(), variables,
					actualVal.getCurrentSeqId()));
				Object expectedValue = "From: " + expectVal.getExpectedValueFrom() + " To:" + expectVal.getExpectedValueTo();
				payload.put("expectValue", expectedValue);
			}

		}
		if (actualVal.getValue() != null) {
			// A list result from source extraction is stored as a string with the tac:json:
			// prefix, the same marker that recordValidationResult checks for when rebuilding a
			// list.
			Object actualval = getActualValueBySource(expectVal.getSource(), actualVal.getValue());
			String prefixtoEmbed = null;
			if (actualval instanceof List)
			{
				prefixtoEmbed = "tac:json:" + actualval;
			}

			actualval = (prefixtoEmbed != null) ? prefixtoEmbed : actualval;
			payload.put("actualValue", actualval);
		}
		if (expectVal.getDoNotFailTestCase() != null) {
			payload.put("doNotFailTestCase", expectVal.getDoNotFailTestCase());
		}
		return payload;
	}

	/**
	 * Wraps the run's variableDetail entry under the key variables; the map is empty when the run
	 * holds no such entry.
	 */
	private Map<String, Object> getVariableDetails() throws Exception {
		Map TestRunExecutionDataMap =
			TestRunExecutionData.getTestRunExecutionData().getValidationData();
		Map<String, Object> payloadMap = new HashMap();
		if (TestRunExecutionDataMap.containsKey("variableDetail")) {
			payloadMap.put("variables", TestRunExecutionDataMap.get("variableDetail"));
		}
		return payloadMap;
	}

	/**
	 * For each local variable, the first server entry with the same name gets the value as both
	 * its initial and final value and has its secret flag refreshed; names not found are appended
	 * as new entries. variableDetailKey maps each name to the index of its entry in the server
	 * list.
	 */
	private void mergeVariableDetails(Map<String, Object> localVariables, List<VariableFormationDto> servervariabledetail,
			Map<String, Integer> variableDetailKey) throws Exception {
		ObjectMapper om = new ObjectMapper();
		for (Map.Entry m : localVariables.entrySet()) {
			boolean bool = false;
			for (int i = 0; i < servervariabledetail.size(); i++) {
				if (servervariabledetail.get(i).getVariableName().equals(m.getKey())) {
					servervariabledetail.get(i).setInitial_value(m.getValue());
					servervariabledetail.get(i).setFinal_value(m.getValue());
					servervariabledetail.get(i).setSecretParameterInd(EncryptUtil.isSecretParameterPresent((String) m.getKey()));
					variableDetailKey.put((String) m.getKey(), i);
					bool = true;
					break;
				}
			}
			if (!bool) {
				VariableFormationDto variableFormationDto = new VariableFormationDto();
				variableFormationDto.setInitial_value(m.getValue());
				variableFormationDto.setFinal_value(m.getValue());
				variableFormationDto.setVariableName((String) m.getKey());
				variableFormationDto.setSecretParameterInd(EncryptUtil.isSecretParameterPresent((String) m.getKey()));

				servervariabledetail.add(variableFormationDto);
				variableDetailKey.put((String) m.getKey(), servervariabledetail.indexOf(variableFormationDto));
			}
		}
	}

}
