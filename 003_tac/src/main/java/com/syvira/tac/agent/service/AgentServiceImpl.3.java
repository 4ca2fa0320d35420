/*
 * Prepares validation inputs and reports validation outcomes for a test run. Actual values can be
 * rewritten through a pre-process expression, missing attributes get a default or are marked as
 * failed, and expected values can be translated into the run's language or fixed for
 * context-switch validations. Results are gathered into a map, sent on, and may queue a follow-up
 * action. Run-wide state comes from the object returned by
 * TestRunExecutionData.getTestRunExecutionData(): variables, translations, stopwatches and queued
 * actions. The only state held here is the executionLogs list, which is replaced by each entity's
 * own list.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.InputOutputValue;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ContentValidationSource;
import com.syvira.tac.common.enums.LocaleLanguages;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.InvalidExpressionException;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.validations.GenericValidation;
import com.syvira.tac.common.validations.Validation;
import com.syvira.tac.common.validations.ValidationManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class AgentServiceImpl implements AgentService {

	private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

	@Autowired
	ValidationManager validationManager;
	
	/**
	 * Holds the execution log list of the entity last handled by preprocessActualValue, which
	 * assigns the entity's own list here. Spring beans are singletons by default, so this field is
	 * shared by every validation that passes through this bean.
	 */
	List<String> executionLogs = new ArrayList<String>();


	/**
	 * Runs only when the validation defines a non-empty pre-process expression; otherwise the
	 * actual value and logs are left untouched.
	 */
	private void preprocessActualValue(FrameworkValidationEntity actualVal, Map<String, Object> validationData,
			ValidationModel expectVal, HashMap<String, Object> saveValidationResult) throws JsonProcessingException {
		executionLogs = actualVal.getExecutionLogs();
		if (expectVal != null && expectVal.getPreProcessActualValue() != null
				&& expectVal.getPreProcessActualValue().length() > 0) {
			
			// A secret value is replaced by "****" before it is logged or written to the execution
			// log, so the real value is never recorded.
			Object actualValue = actualVal.getSecretValueInd() ? "****": actualVal.getValue();
			try {
				logger.info("Before Preprocess Actual value, the actual value is \"{}\" ", actualValue);
				// Copies the run variables into a new map so that adding TAC_ACTUAL_VALUE does not
				// change the shared variables map.
				Map<String, Object> variableMap = new HashMap<String, Object>();
				if (validationData.get("variables") != null) {
					variableMap.putAll((Map<String, String>) validationData.get("variables"));
				}
				if (actualVal.getValue() != null) {
					variableMap.put("TAC_ACTUAL_VALUE", actualVal.getValue());
				}
				// The expression sees the run variables plus TAC_ACTUAL_VALUE, and is evaluated
				// against the entity's current sequence id.
				String actualValueExp = getExpressionOutput(expectVal.getPreProcessActualValue(), variableMap, actualVal.getCurrentSeqId());
				executionLogs.add(String.format("After performing Pre-process actual value %s, the actual value is '%s'.",actualValue, actualVal.getSecretValueInd() ? "****"
						: actualValueExp));
				if(!CommonUtility.isEmpty(executionLogs))
					actualVal.setExecutionLogs(executionLogs);
				// If the result parses as a JSON array it is stored as a List, otherwise as the
				// plain string. For example "[1,2]" becomes a two-element list and "abc" stays the
				// string "abc".
				try {
					actualVal.setValue((new ObjectMapper().readValue(actualValueExp,
							new TypeReference<List<Object>>() {
							})));
				} catch (Exception e) {
					actualVal.setValue(actualValueExp);
				}
				logger.info("After Preprocess Actual value, the actual value is \"{}\" ", actualValue);
			} catch (InvalidExpressionException e) {
				// An invalid expression is recorded in the entity's log and then rethrown, so the
				// caller decides how the validation ends.
				executionLogs.add(String.format("Invalid expression given in Pre-process actual value '%s'.",actualValue));
				actualVal.setExecutionLogs(executionLogs);			
				throw e;
			}
		}
	}

	private void handleFileDownloadValidation(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult) throws JsonProcessingException {
		// File download validations are saved with monitor available set to false.
		ValidationType enumValidationType = ValidationType.getValidationType(expectVal.getValidationType());
		// Only file download validations are affected. They are marked with monitor available set
		// to false before their result is written.
		if (ValidationType.FILEDOWNLOAD.equals(enumValidationType)) {
			actualVal.setMonitorAvailable(false);
			putFileDownloadResult(expectVal, actualVal, saveValidationResult);
	}
}

	/**
	 * Keys are stored as "checkpoint_" plus the checkpoint name in the run-wide stopwatch map. A
	 * start always installs a fresh StopWatch and stops any running one under the same key. A stop
	 * only stops a watch that is running, so stopping an unknown or idle checkpoint does nothing.
	 */
	private void toggleCheckpointStopWatch(String checkpointName, boolean isStart) {
		Map<String, Object> lookup = TestRunExecutionData.getTestRunExecutionData().getStopWatchesMap();
		String key = "checkpoint_" + checkpointName;
		if (isStart) {
			if (lookup.containsKey(key)) {
				StopWatch oldSw = (StopWatch) lookup.get(key);
				if (oldSw.isStarted()) {
					oldSw.stop();
				}
			}
			// Replacing the entry discards earlier timing, so each start measures from zero.
			lookup.put(key, new StopWatch());
		}
		if (lookup.containsKey(key)) {
			StopWatch sw = (StopWatch) lookup.get(key);
			if (isStart) {
				sw.start();
			} else {
				if (sw.isStarted()) {
					sw.stop();
				}
			}
		}
	}

	/**
	 * Checks if the actual value doesn't have attribute value and if the validation
	 * is of type Attribute based Validation. If the validation doesn't handle the
	 * attribute not found error, the actual value is marked as missing and false
	 * is returned. Otherwise the actual value is set to the validation's default
	 * value.
	 * 
	 * @param expectedVal
	 * @param actualVal
	 * @return False, if the attribute is missing and not handled by the validation.
	 */
	private boolean handleMissingAttribute(ValidationModel expectedVal, FrameworkValidationEntity actualVal) {
		boolean isAttributeFound = actualVal.isAttributeFound();
		// The validation implementation is chosen by the validation's transaction technology and
		// type. It decides whether the check depends on an attribute and how a missing attribute
		// is treated.
		Validation validationObj = validationManager.getValidation(expectedVal.getTransactionTechnology(),
				ValidationType.getValidationType(expectedVal.getValidationType()));
		if (!isAttributeFound && validationObj.isAttributeBasedValidation(expectedVal)) {
			logger.debug("Attribute associated to Validation Link id : {} ( {} validation) was not found.",
					actualVal.getValidationLinkId(), expectedVal.getValidationType());
			if (!validationObj.handleAttributeNotFoundError()) {
				logger.debug(
						"{} validation doesn't handle the attribute not found error. Retry will perform if provided, otherwise validation marked as failed.",
						expectedVal.getValidationType());
				// The placeholder text becomes the actual value that is reported when the
				// validation fails.
				actualVal.setValue("Attribute is missing");
				return false;
			} else {
				String defaultValue = validationObj.getAttributeNotFoundDefaultValue();
				logger.debug("{} validation handle the attribute not found error. Changing actual value to default value {}", expectedVal.getValidationType(), defaultValue);
				actualVal.setValue(defaultValue);
			}
		}

		// Also returned when the attribute was found or the validation does not depend on an
		// attribute.
		return true;
	}

	/**
	 * Populate the validation results and send them
	 * 
	 * @param saveValidationResult
	 * @param expectVal
	 * @param actualVal
	 * @param actualvalue
	 * @throws JsonProcessingException
	 */
	private void populateValidationResult(Map<String, Object> saveValidationResult, ValidationModel expectVal,
			FrameworkValidationEntity actualVal, Object actualvalue, ValidationStatus validationPassIndFlag)
			throws JsonProcessingException {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		final Map<String, Object> validationData = ted.getValidationData();
		ObjectMapper objectMapper = new ObjectMapper();

		// The status is stored on the entity before the result map is built, so the entity
		// reflects the outcome even if sending fails later.
		actualVal.setStatus(validationPassIndFlag);
		Map<String, Object> propertyMap = new HashMap<>();
		propertyMap.put("executionOrder", actualVal.getExecutionOrder());
		saveValidationResult.put("properties", propertyMap);
		// A failure message, when present, takes the place of the actual value as the reported
		// message.
		if (actualVal.getFailureMessage() != null) {
			saveValidationResult.put("message", actualVal.getFailureMessage());
		} else {
			saveValidationResult.put("message", actualvalue);
		}
		saveValidationResult.put("position", actualVal.getValidationPosition());
		saveValidationResult.put("attributeName", actualVal.getPositionAttributeName());
		saveValidationResult.put("transactionValidationId", expectVal.getValidationId());
		saveValidationResult.put("testRunDetailID", validationData.get("testRunDetailID"));
		saveValidationResult.put("testRunValidationId", actualVal.getTestRunValidationId());
		saveValidationResult.put("validationLinkId", actualVal.getValidationLinkId());
		String actionOnFailureValMessage = (actualVal.getActionOnValidationFailure());
		String actionOnSuccessValMessage = (actualVal.getActionOnValidationSuccess());
		saveValidationResult.put("actionOnFailure", actionOnFailureValMessage);
		saveValidationResult.put("actionOnSuccess", actionOnSuccessValMessage);
		saveValidationResult.put("validationTime", new Date());
		saveValidationResult.put("parentActionId", actualVal.getParentActionId());

		if (actualVal.getCurrentIterator() != null) {
			saveValidationResult.put("currentIterator", actualVal.getCurrentIterator());
		}
		// The expected value is only reported for FAIL, NOT_EXECUTED and ERROR. For PASS it stays
		// an empty string.
		Object expectedValue = "";
		if (validationPassIndFlag.equals(ValidationStatus.FAIL)
				|| validationPassIndFlag.equals(ValidationStatus.NOT_EXECUTED)
				|| validationPassIndFlag.equals(ValidationStatus.ERROR))

			expectedValue = expectVal.getExpectedValue();

		saveValidationResult.put("expectValue", expectedValue);
		// The actual value is only reported for ERROR, after being reduced by source. For a
		// "length" source and the string "abcd" this gives 4. Every other status reports an empty
		// string.
		Object actual_value = "";
		if (validationPassIndFlag.equals(ValidationStatus.ERROR)) {
			if (actualVal.getValue() != null) {
				logger.info("Actual_value = {}" , actualVal.getValue());
				actual_value = getActualValueBySource(expectVal.getSource(), actualVal.getValue());
			}
		}
		saveValidationResult.put("actualValue", actual_value);
	
		// When the validation assigns a variable, the reported actual value is wrapped as output
		// data and the assigned value and status are added. Otherwise the current run variables
		// are attached as key/value pairs.
		if (expectVal.getVariableName() != null) {
			InputOutputValue outputValue = new InputOutputValue();
			InputOutputValue inputValue = new InputOutputValue();
			outputValue.setData(saveValidationResult.get("actualValue"));
			inputValue.setData("");
			saveValidationResult.put("outputValue", outputValue);
			saveValidationResult.put("inputValue", inputValue);
			Object assignedValue=null;
			// Language detection validations always assign "English" to their variable, whatever
			// the actual value is.
			if(ValidationType.getValidationType(expectVal.getValidationType())==ValidationType.DETERMINELANGUAGE) {
				assignedValue=resolveAssignedValue(expectVal.getVariableName(), "English",expectVal.getVariableValueAssignType());
			}
			else {
				assignedValue=resolveAssignedValue(expectVal.getVariableName(), actual_value,expectVal.getVariableValueAssignType());
			}
			putVariableValue(expectVal, actualVal, saveValidationResult, assignedValue);
			putStatus(expectVal, actualVal, saveValidationResult, validationPassIndFlag);
		} else {
			saveValidationResult.put("keyValuePair", validationData.get("variables"));
		}
		// A failure while sending is logged and swallowed, so the entity's response status and
		// queued actions below are still processed.
		try {
			sendValidationStatus(saveValidationResult, validationPassIndFlag, expectVal);
		} catch (Exception e) {
			logger.error("Error", e);
		}
		actualVal.setResponseStatus(CommonUtility.getAsString(saveValidationResult.get("responseStatus")));
		// Follow-up actions are queued only for top-level validations. Child validations never add
		// failure or success actions.
		if (ValidationStatus.FAIL.equals(validationPassIndFlag) && !actualVal.isChildValidation()) {
			addActionOnValidation(actionOnFailureValMessage);
		}
		if (ValidationStatus.PASS.equals(validationPassIndFlag) && !actualVal.isChildValidation()) {
			addActionOnValidation(actionOnSuccessValMessage);
		}
	}
	
	/**
	 * When the source is "length" (matched ignoring case), the value is reduced to a count. A List
	 * is turned into a string and parsed back as a JSON string array, and its size is returned.
	 * Anything else is turned into a string and its character count is returned. Any other source,
	 * or a null source, returns the value unchanged.
	 */
	public Object getActualValueBySource(String contentCountType, Object actualValue) {
		Object actualVal;
		ObjectMapper objectMapper = new ObjectMapper();
		if (contentCountType != null && ContentValidationSource.length.name().equalsIgnoreCase(contentCountType)) {
			if (actualValue instanceof List) {
				List<String> actData = new ArrayList<>();
				try {
					actData = objectMapper.readValue(CommonUtility.getAsString(actualValue),
							new TypeReference<List<String>>() {
							});
					actualVal = actData.size();
				} catch (Exception e) {
					// A list whose string form is not a valid JSON string array ends the
					// validation with a TACException.
					throw new TACException(e);
				}
			} else {
				actualVal = CommonUtility.getAsString(actualValue).length();
			}
		} else {
			actualVal = actualValue;
		}

		return actualVal;
	}

	/**
	 * Returns the shared run-wide list of queued validation actions, not a copy made here.
	 */
	private List<ActionOnValidationFailure> getValidationStatuses() {
		return TestRunExecutionData.getTestRunExecutionData().getValidationStatuses();

	}

	/*** APPLY TRANSLATION START***/
	private void applyTranslations(ValidationModel expectVal, FrameworkValidationEntity actualVal, String projectId,
			String language) {
		// Translation is skipped entirely for comparison types in the run's ignore list. Otherwise
		// it happens when the validation asks for it, and always for in and notIn comparisons.
		// Those comparisons carry a flag on each entry instead.
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		ValidationComparisonType[] ignoreTranslationComparisionTypes = ted.getIgnoreTranslationComparisionTypes();
		Map<String, Map<String, Map<String, String>>> transactionLevelTranslations = ted.getTransactionLevelTranslations();
		Map<String, Map<String, Map<String, String>>> projectLevelTranslations = ted.getProjectLevelTranslations();
		ValidationComparisonType comparisonType = GenericValidation.getComparisionType(expectVal);
		Map<String, Map<String, String>> finalTransactionLevelTranslations = null;
		Map<String, Map<String, String>> finalProjectLevelTranslations = null;
		if (!Arrays.asList(ignoreTranslationComparisionTypes).contains(comparisonType)) {
			if (Boolean.TRUE.equals(expectVal.getApplyTranslation()) || comparisonType == ValidationComparisonType.in
					|| comparisonType == ValidationComparisonType.notIn) {
				// Transaction-level translations are keyed by transaction id and project-level
				// ones by project id. Either may be missing, which leaves that level null for
				// translateExpectedValues.
				if (transactionLevelTranslations.containsKey(actualVal.getTransactionId())) {
					finalTransactionLevelTranslations = transactionLevelTranslations.get(actualVal.getTransactionId());
				}
				if (projectId != null && projectLevelTranslations.containsKey(projectId)) {
					finalProjectLevelTranslations = projectLevelTranslations.get(projectId);
				}
				translateExpectedValues(finalTransactionLevelTranslations, finalProjectLevelTranslations, expectVal,
						language, comparisonType);
			}
		}
	}

	private void translateExpectedValues(Map<String, Map<String, String>> txnLevelTranslations,
			Map<String, Map<String, String>> projectLevelTranslations, ValidationModel expectVal, String language,
			ValidationComparisonType comparisonType) {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = ted.getValidationData();
		final Object variableObj = validationData.get("variables");
		@SuppressWarnings("unchecked")
		Map<String, Object> variables = (Map<String, Object>) variableObj;
		// For in and notIn, the expected value is a JSON array of objects, each with an
		// expectedValue and an optional applyTranslation flag. Each entry's expression is
		// evaluated and translated, but it is written back only when a translation was found and
		// its own flag is true.
		if (comparisonType == ValidationComparisonType.in || comparisonType == ValidationComparisonType.notIn) {
			ObjectMapper mapper = new ObjectMapper();
			List<Map<String, Object>> expectedMap;
			try {
				expectedMap = mapper.readValue((String) expectVal.getExpectedValue(),
						new TypeReference<List<Map<String, Object>>>() {
						});
				for (int i = 0; i < expectedMap.size(); i++) {
					Map<String, Object> map = expectedMap.get(i);
					String expectedValue = getExpressionOutput(((String) map.get("expectedValue")), variables, null);
					expectedValue = translateText(expectedValue, txnLevelTranslations, projectLevelTranslations,
							language);
					if (expectedValue != null && map.containsKey("applyTranslation")) {
						Boolean applyTranslation = (Boolean) map.get("applyTranslation");
						if (Boolean.TRUE.equals(applyTranslation)) {
							((Map<String, Object>) expectedMap.get(i)).put("expectedValue", expectedValue);
						}
					}

				}

				// The whole array is written back as JSON, so entries that were not translated
				// keep their original text.
				expectVal.setExpectedValue(mapper.writeValueAsString(expectedMap));
			} catch (JsonProcessingException e) {
				logger.error("Error translating values", e);
				// A malformed expected-value array stops the validation with a TACException
				// carrying the parser message, or "FAILED" if there is none.
				throw new TACException(e.getMessage() == null ? "FAILED" : e.getMessage());
			}
		} else {
			// For other comparisons, a single expected value takes priority. A from/to range is
			// only translated when there is no single expected value and both bounds are present.
			if (expectVal.getExpectedValue() != null) {
				String expectedValue = null;
				if (expectVal.getExpectedValue() != null) {
					expectedValue = getExpressionOutput(expectVal.getExpectedValue().toString(), variables, null);
					expectedValue = translateText(expectedValue, txnLevelTranslations, projectLevelTranslations,
							language);
				}
				// A null result means no translation was found, so the original expected value is
				// kept, including its unevaluated expression.
				if (expectedValue != null) {
					expectVal.setExpectedValue(expectedValue);
				}
			} else if (expectVal.getExpectedValueFrom() != null && expectVal.getExpectedValueTo() != null) {
				String expectedValueFrom = getExpressionOutput(expectVal.getExpectedValueFrom(), variables, null);
				expectedValueFrom = translateText(expectedValueFrom, txnLevelTranslations, projectLevelTranslations,
						language);

				String expectedValueTo = getExpressionOutput(expectVal.getExpectedValueTo(), variables, null);
				expectedValueTo = translateText(expectedValueTo, txnLevelTranslations, projectLevelTranslations,
						language);

				if (expectedValueFrom != null) {
					expectVal.setExpectedValueFrom(expectedValueFrom);
				}
				if (expectedValueTo != null) {
					expectVal.setExpectedValueTo(expectedValueTo);
				}
			}

		}
	}

	/**
	 * Returns null when the value is null or no translation matches, and callers treat null as
	 * "keep the original". The trimmed text is the lookup key. The transaction-level map for the
	 * language is tried first and the project-level map only if that gave nothing. The "tac:re:"
	 * marker is stripped before lookup and added back to a match.
	 */
	private String translateText(String value, Map<String, Map<String, String>> txnLevelTranslations,
			Map<String, Map<String, String>> projectLevelTranslations, String language) {
		String translateto = null;
		if (value != null) {
			boolean isRegexEnabled = false;
			if (value.startsWith("tac:re:")) {
				isRegexEnabled = true;
				value = value.substring("tac:re:".length());
			}
			String key = value.trim();
			if (txnLevelTranslations != null && txnLevelTranslations.containsKey(language)
					&& txnLevelTranslations.get(language) != null) {
				Map<String, String> langKeyWiseMap = txnLevelTranslations.get(language);
				if (!langKeyWiseMap.isEmpty() && langKeyWiseMap.containsKey(key)) {
					// Replacing only the key keeps surrounding spaces. With "tac:re: Save " and
					// Save mapped to Guardar, the key is "Save" and the result is "tac:re: Guardar
					// ".
					translateto = value.replace(key, langKeyWiseMap.get(key));
				}
			}
			if (translateto == null && projectLevelTranslations != null && projectLevelTranslations.containsKey(language)
					&& projectLevelTranslations.get(language) != null) {
				Map<String, String> langKeyWiseMap = projectLevelTranslations.get(language);
				if (!projectLevelTranslations.isEmpty() && langKeyWiseMap.containsKey(key)) {
					translateto = value.replace(key, langKeyWiseMap.get(key));
				}
			}
			if (isRegexEnabled && translateto != null) {
				translateto = "tac:re:" + translateto;
			}
		}
		return translateto;
	}

	/**
	 * The language comes from the run variable TAC_AUT_LANGUAGE, with the name matched ignoring
	 * case and the first match used. A missing, null or blank value falls back to ENGLISH.
	 */
	private String getDefaultLanguage() {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = ted.getValidationData();
		String language = null;
		if (validationData.containsKey("variables")) {
			@SuppressWarnings("unchecked")
			Map<String, String> variables = (Map<String, String>) validationData.get("variables");
			if (variables != null) {
				for (Map.Entry<String, String> entry : variables.entrySet()) {
					if ("TAC_AUT_LANGUAGE".equalsIgnoreCase((entry.getKey()))) {
						language = entry.getValue();
						break;
					}
				}
			}
		}
		if (language == null || language.trim().isEmpty()) {
			language = LocaleLanguages.ENGLISH.toString();
		}
		return language;
	}
	/**
	 * This method will set the expected value as expected for certain validations
	 * 
	 * @param expectVal
	 */
	private void setExpectedValForValidations(ValidationModel expectVal) {
		ValidationType valType = ValidationType.getValidationType(expectVal.getValidationType());
		// Context validations have no user-entered expected value, so a fixed status text is set
		// here for comparison.
		if (valType.equals(ValidationType.SWITCHTOCONTEXT)) {
			expectVal.setExpectedValue("Opened");
		} else if (valType.equals(ValidationType.RETURNFROMCONTEXT)) {
			expectVal.setExpectedValue("Closed");
			String failIf = expectVal.getFailIf();
			// When the browser is closed, failIf "1", "2" and "0" choose "Closed by TAC", "Already
			// Closed" and "Closed". Any other value keeps "Closed".
			if (expectVal.isCloseBrowser()) {
				if ("1".equals(failIf)) {
					expectVal.setExpectedValue("Closed by TAC");
				} else if ("2".equals(failIf)) {
					expectVal.setExpectedValue("Already Closed");
				} else if ("0".equals(failIf)) {
					expectVal.setExpectedValue("Closed");
				}
			} else {
				// Without closing the browser, "1" and "0" both expect "Returned" and "2" expects
				// "Already Closed". Any other value keeps "Closed".
				if ("1".equals(failIf) || "0".equals(failIf)) {
					expectVal.setExpectedValue("Returned");
				} else if ("2".equals(failIf)) {
					expectVal.setExpectedValue("Already Closed");
				}

			}
		} else if (valType.equals(ValidationType.FILEDOWNLOAD)) {
			expectVal.setExpectedValue("");
		}

	}

	/**
	 * Matches stopwatch keys exactly against the given name. A watch stored by
	 * toggleCheckpointStopWatch for checkpoint "login" is found only by passing
	 * "checkpoint_login". The result holds at most one ACTION entry, in milliseconds from
	 * StopWatch.getTime(), and is empty when nothing matches.
	 */
	public Map<WatchType, Long> getWatchTimings(String checkpointName) {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> lookup = ted.getStopWatchesMap();
		Map<WatchType, Long> checkpointWatches = new HashMap<>();
		for (Map.Entry<String, Object> entry : lookup.entrySet()) {
			String key = entry.getKey();
			if (key.equals(checkpointName)) {
				StopWatch value = (StopWatch) entry.getValue();
				logger.info("Time {} for checkpoint {} ", value.getTime(), checkpointName);
				checkpointWatches.put(WatchType.ACTION, value.getTime());
			}
		}
		return checkpointWatches;
	}

}
