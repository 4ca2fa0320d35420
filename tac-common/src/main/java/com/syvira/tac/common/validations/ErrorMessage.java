/*
 * Checks the error messages reported for a step against an expected value, as the ERRORMESSAGE
 * handler registered with ValidationManager. validate first turns the actual value into a list of
 * strings, then picks one branch by comparison type. The equals and notEqual branches compare a
 * single message case-insensitively, while any and noErrors only test whether messages exist. The
 * anyOf, noneOf and allOf branches parse the expected value from JSON and hand off to
 * GenericValidation, and any other type goes to GenericValidation.evaluateValidation. Branches
 * append to the entity's execution logs, failing ones usually set its failure message, and the
 * cleaned list and logs are written back at the end.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ListUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ErrorMessage extends GenericErrorMessageValidation {
	/**
	 * Static, so every call and instance shares it; each validate call replaces it with the
	 * entity's own log list, so later appends land in that entity's list.
	 */
	static List<String> executionLogs = new ArrayList<>();
	/**
	 * Comparison types whose expected value is JSON text for a list of maps, parsed before the
	 * comparison runs.
	 */
	public static List<ValidationComparisonType> multipleComparisionType = Arrays
			.asList(ValidationComparisonType.anyOf, ValidationComparisonType.noneOf, ValidationComparisonType.allOf);

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs once Spring has set the bean's properties, so the manager can dispatch ERRORMESSAGE
		// checks to this instance.
		ValidationManager.addValidationType(ValidationType.ERRORMESSAGE, this);
	}

	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		List<String> errorMsgActualValue = new ArrayList<String>();
		executionLogs = actualVal.getExecutionLogs();
		ValidationStatus validationStatus = null;
		ValidationComparisonType comparisionType = expectVal.getComparisonType();
		actualVal.setName(expectVal.getName());
		// A list value keeps only its non-empty elements; any other value is split into a list by
		// ListUtility.
		if (actualVal.getValue() instanceof List<?>) {
			// The unchecked cast means each element must really be a String, otherwise assigning
			// it to element raises ClassCastException.
			for (String element : (List<String>) actualVal.getValue()) {
				if (!CommonUtility.isEmpty(element))
					errorMsgActualValue.add(element);
			}
		} else {
			errorMsgActualValue = ListUtility.getListOfValuesFromString(actualVal.getValue());
		}
		String expectValue = null;
		List<Map<String, Object>> expectedValArr = null;
		// Only anyOf, noneOf and allOf parse the expected value; the other branches use it as it
		// stands or not at all.
		if (multipleComparisionType.contains(comparisionType)) {
			if (expectVal.getExpectedValue() != null) {
				expectValue = expectVal.getExpectedValue().toString();
			}
			expectedValArr = mapper.readValue(expectValue, new TypeReference<List<Map<String, Object>>>() {
			});
		}
		// Quoted, comma-joined form used in log and failure text, e.g. messages a and b become
		// ["a", "b"].
		String errorMsgActualValueStr = errorMsgActualValue.stream().map(s -> "\"" + s + "\"")
				.collect(Collectors.joining(", ", "[", "]"));
		// errorMessage should be present with single value
		if (comparisionType == ValidationComparisonType.equals) {
			// Passes only when exactly one message exists and it matches the expected value
			// ignoring case; zero or several messages fail with the quoted list.
			if (errorMsgActualValue != null && errorMsgActualValue.size() == 1) {
				String value = errorMsgActualValue.get(0);
				// value itself is overwritten with **** when it names a secret parameter, so the
				// comparison below sees that masked text.
				value = EncryptUtil.isSecretParameterNamePresent(value) ? "****" : value;
				Object maskedExpectedValue = EncryptUtil.isSecretParameterNamePresent(expectVal.getExpectedValue()) ? "****"
						: expectVal.getExpectedValue();
				if (value.equalsIgnoreCase((String) expectVal.getExpectedValue())) {
					executionLogs.add(String.format("The actual value \"%s\" is equal to the expected value \"%s\". ",
							value, maskedExpectedValue));
					validationStatus = ValidationStatus.PASS;
				} else {
					String failureMessage = String.format(
							"The actual value \"%s\" is not equal to the expected value \"%s\".", value,
							maskedExpectedValue);
					executionLogs.add(failureMessage);
					actualVal.setFailureMessage(failureMessage);
					validationStatus = ValidationStatus.FAIL;
				}
			} else {
				String failureMessage = String.format(
						"Expected to receive a single error, but the following errors were found %s.",
						errorMsgActualValueStr);
				executionLogs.add(failureMessage);
				actualVal.setFailureMessage(failureMessage);
				validationStatus = ValidationStatus.FAIL;
			}
		} else if (comparisionType == ValidationComparisonType.notEqual) {
			// An empty message list passes, since nothing can equal the expected value.
			if (errorMsgActualValue != null && !errorMsgActualValue.isEmpty()) {
				// Several messages fail outright, and here the failure message is the quoted list
				// itself rather than a sentence.
				if (errorMsgActualValue.size() > 1) {
					executionLogs.add(
							String.format("Error message validation failed with the error message %s.", errorMsgActualValueStr));
					actualVal.setFailureMessage(errorMsgActualValueStr);
					validationStatus = ValidationStatus.FAIL;
				} else {
					String value = errorMsgActualValue.get(0);
					String maskedValue = EncryptUtil.isSecretParameterNamePresent(value) ? "****" : value;
					Object maskedExpectedValue = EncryptUtil.isSecretParameterNamePresent(expectVal.getExpectedValue()) ? "****"
							: expectVal.getExpectedValue();
					if (!value.equalsIgnoreCase((String) expectVal.getExpectedValue())) {
						executionLogs.add(String.format(
								"The actual error message value \"%s\" does not equal the expected value \"%s\".", maskedValue,
								maskedExpectedValue));
						validationStatus = ValidationStatus.PASS;
					} else {
						String failureMessage = String.format(
								"Expecting the actual value to be different, but both the actual value \"%s\" and expected value \"%s\" are same.",
								maskedValue, maskedExpectedValue);
						executionLogs.add(failureMessage);
						actualVal.setFailureMessage(failureMessage);
						validationStatus = ValidationStatus.FAIL;
					}
				}
			} else {
				executionLogs.add("The actual value of the error message is empty. Marking status as 'Pass'.");
				validationStatus = ValidationStatus.PASS;
			}
		} else if (comparisionType == ValidationComparisonType.anyOf) {
			validationStatus = GenericValidation.anyOf(errorMsgActualValue, ListUtility.getListOfStrings(expectedValArr), actualVal,
					expectVal.getStrictFormatCheck());
		} else if (comparisionType == ValidationComparisonType.any) {
			// Passes whenever at least one message exists; the expected value is only quoted in
			// the failure text, never compared.
			if (errorMsgActualValue != null && !errorMsgActualValue.isEmpty()) {
				executionLogs.add(
						"Marking error message validation status as 'PASS' because the actual value contains a value from the expected values.");
				validationStatus = ValidationStatus.PASS;
			} else {
				String failureMessage = String.format(
						"The actual value \"%s\" does not contains any value from expected value \"%s\".",
						errorMsgActualValueStr, expectVal.getExpectedValue());
				executionLogs.add(failureMessage);
				// The failure message here is the JSON array of the actual messages, e.g. ["x"],
				// not the logged sentence.
				actualVal.setFailureMessage(mapper.writeValueAsString(errorMsgActualValue));

				validationStatus = ValidationStatus.FAIL;
			}
		} else if (comparisionType == ValidationComparisonType.none) {
			// none always passes, with no log line added.
			validationStatus = ValidationStatus.PASS;
		} else if (comparisionType == ValidationComparisonType.noneOf) {
			validationStatus = GenericValidation.noneOf(errorMsgActualValue, ListUtility.getListOfStrings(expectedValArr), actualVal,
					expectVal.getStrictFormatCheck());
		} else if (comparisionType == ValidationComparisonType.allOf) {
			// allOf also forwards the order flag from the expected model to the generic helper.
			validationStatus = GenericValidation.allOf(errorMsgActualValue, ListUtility.getListOfStrings(expectedValArr), actualVal,
					expectVal.getStrictFormatCheck(), expectVal.isValidateOrderOfActualValue());
		} else if (comparisionType == ValidationComparisonType.noErrors) {
			// Passes only when the list is empty; any message fails and is quoted in the failure
			// text.
			if (errorMsgActualValue != null && !errorMsgActualValue.isEmpty()) {
				String failureMessage = String
						.format("No Errors are expected, but some errors are present \"%s\".", errorMsgActualValueStr);
				executionLogs.add(String.format("Validation status marked as 'FAIL' because %s", failureMessage));
				actualVal.setFailureMessage(failureMessage);
				validationStatus = ValidationStatus.FAIL;
			} else {
				executionLogs.add("Validation status marked as 'Pass'; no errors present.");
				validationStatus = ValidationStatus.PASS;
			}
		} else {
			// The generic path sees actualVal's original value, since the cleaned list is stored
			// only after the branches.
			validationStatus = GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, false);
		}
		// Replaces the raw value with the normalised list, so callers see the same messages the
		// branches compared.
		actualVal.setValue(errorMsgActualValue);
		actualVal.setExecutionLogs(executionLogs);
		return validationStatus;
	}
}
