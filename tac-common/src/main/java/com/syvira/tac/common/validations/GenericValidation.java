/*
 * Judges a captured actual value against an expected ValidationModel and returns a PASS or FAIL
 * ValidationStatus; it also turns a condition into readable text for display. evaluateValidation
 * is the main path. It turns the actual value into a string (JSON for a list), may strip units or
 * normalize colors, then dispatches on the comparison type to the private check helpers or to the
 * public list checks anyOf, noneOf, allOf and checkIn, which write failure text into the
 * FrameworkValidationEntity. getConditionExpression and changeExpectedValue both feed
 * changeExpectedValueWithCondition, which looks phrases up in the shared static
 * conditionFormationMap. Several helpers show values judged secret as "****", and
 * afterPropertiesSet registers an instance for the WEB and API technologies.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.TransactionValidationDto;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.AttributeDataType;
import com.syvira.tac.common.enums.ContentValidationSource;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompareUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ListUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.support.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Abstract, so only a concrete subclass can be instantiated, while every comparison helper is
 * static and can be called without an instance.
 */
@Component
public abstract class GenericValidation extends Validation {

	/**
	 * Protected and static, so the static helpers and any subclass all log through this one
	 * logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(GenericValidation.class);

	/**
	 * Only entries of a custom-validation map whose key is in this array add text to the
	 * description in changeExpectedValueWithCondition; keys such as source, attribute, style or
	 * visibility are read directly instead.
	 */
	public static String[] conditionExpressionKeys = { "expectedValue", "expectedValueFrom", "expectedValueTo",
			"conditionExpression", "tacPopupName", "browserTitle" };

	/**
	 * Phrase table shared by every caller, looked up three ways: by the model's condition
	 * expression, by a custom-validation entry key or value, and by the visibility and editability
	 * values in formExpectedValueForExistence. Lookups are case-sensitive, so "Visible" has a
	 * phrase and "visible" does not.
	 */
	public static Map<String, String> conditionFormationMap = new HashMap<>();

	static {
		conditionFormationMap.put("equals", "equals to");
		conditionFormationMap.put("notEqual", "not equals to");
		conditionFormationMap.put("contains", "contains");
		conditionFormationMap.put("doesNotContain", "does not contains");
		conditionFormationMap.put("lesserThan", "lesser than");
		conditionFormationMap.put("greaterThan", "greater than");
		conditionFormationMap.put("greaterOrEqual", "greater or equals to");
		conditionFormationMap.put("lesserOrEqual", "lesser or equals to");
		conditionFormationMap.put("in", "Value any of");
		conditionFormationMap.put("notIn", "Value none of");
		conditionFormationMap.put("inBetween", "between");
		conditionFormationMap.put("notBetween", "not in between");
		conditionFormationMap.put("tacPopupName", "Popup name is ");
		conditionFormationMap.put("browserTitle", "Browser title is ");
		conditionFormationMap.put("allOf", "Value all of");
		conditionFormationMap.put("blank", "blank");
		conditionFormationMap.put("nonBlank", "not Blank");
		conditionFormationMap.put("noErrors", "no Errors");
		conditionFormationMap.put("doesNotExist", "Attribute doesn't exist");
		conditionFormationMap.put("exists", "Attribute exists");
		conditionFormationMap.put("NonEditable", "not editable");
		conditionFormationMap.put("Not-Visible", "not visible");
		conditionFormationMap.put("Editable", "editable");
		conditionFormationMap.put("Visible", "visible");
		// The trailing space lets the phrase from formExpectedValueForExistence follow straight
		// on, giving text such as "Attribute visible and not editable".
		conditionFormationMap.put("AttributeExists", "Attribute ");
	}

	/**
	 * Fallback comparison per validation type, used by getComparisionType only when the model has
	 * no condition expression; keys are lowercase because the lookup lowercases the type, so
	 * "DETERMINE LANGUAGE" resolves to "in".
	 */
	private static Map<String, String> comparisionTypeMap;
	
	/**
	 * Keys are lowercase existence keywords, unlike the mixed-case keys of conditionFormationMap.
	 */
	private static Map<String, String> errorMessageValMap;

	static {

		comparisionTypeMap = new HashMap<>();
		comparisionTypeMap.put("determine language", "in");

		errorMessageValMap = new HashMap<>();
		errorMessageValMap.put("editable", "Attribute is not editable");
		errorMessageValMap.put("noneditable", "Attribute should not be editable");
		errorMessageValMap.put("visible", "Attribute is not visible");
		errorMessageValMap.put("not-visible", "Attribute should not be visible");

	}



	/**
	 * Registers this same instance under one key for both technologies, so WEB and API lookups of
	 * "GENERIC-VALIDATION" reach the same object.
	 */
	public void afterPropertiesSet() throws Exception {
		ValidationManager.addValidationType(TransactionTechnology.WEB, "GENERIC-VALIDATION", this);
		ValidationManager.addValidationType(TransactionTechnology.API, "GENERIC-VALIDATION", this);
	}

	/**
	 * Describes a condition from the model alone. The one empty map makes the loop in
	 * changeExpectedValueWithCondition run exactly once, and the null TransactionValidationDto
	 * sends every branch to the model; vModel must therefore be non-null. The single-space start
	 * text is removed by the final trim.
	 */
	public static String changeExpectedValue(ValidationModel vModel) {

		Map<String, Object> name = new HashMap<>();
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(name);
		String value = changeExpectedValueWithCondition(null, list, " ", vModel);
		return value;
	}

	/**
	 * Parses the stored custom validation, which must be a JSON array of objects or a
	 * JsonProcessingException is thrown, and describes every element in turn. An empty array skips
	 * the loop, so the result is just the trimmed and capitalized initialCondition.
	 */
	public static String getConditionExpression(TransactionValidationDto obj, String initialCondition)
			throws JsonProcessingException {
		String value = "";
		ObjectMapper mapper = new ObjectMapper();
		// A fresh ObjectMapper is built on each call; Jackson's default map type keeps each JSON
		// object's key order, which sets the order of phrases added below.
		List<Map<String, Object>> oRObject = mapper.readValue(obj.getCustomValidation(),
				new TypeReference<List<Map<String, Object>>>() {
				});
		value = changeExpectedValueWithCondition(obj, oRObject, initialCondition, null);
		return value;
	}

	// Builds a readable description of the condition, either from the model or from the stored custom validation entries
	private static String changeExpectedValueWithCondition(TransactionValidationDto obj,
			List<Map<String, Object>> oRObject, String initialCondition, ValidationModel vModel) {
		String value = "";
		StringBuilder conditionVal = new StringBuilder(initialCondition);
		// The DTO wins when both are given; with a null DTO the model must be non-null, or these
		// reads throw.
		String validationType = obj != null ? obj.getValidationType() : vModel.getValidationType();
		String conditionExpression = obj != null ? obj.getConditionExpression() : vModel.getConditionExpression();
		// Declared outside the loop so its last value is still there for the "class" rewrite after
		// the loop; it changes only for CONTENT or STATUS CODE types with a condition expression,
		// and otherwise stays empty so none of the source branches match.
		String source = "";
		// Every element writes into the same builder, and the source branches replace it with a
		// new one, so with several elements a later element can overwrite the prefix built for an
		// earlier one.
		for (Map<String, Object> keys : oRObject) {
			if (("CONTENT".equals(validationType) || "STATUS CODE".equals(validationType))
					&& conditionExpression != null) {
				if (vModel != null) {
					// With a model, STATUS CODE is always labelled "value" and other types use the
					// model source, which may be null; with a map, a missing source defaults to
					// "Value".
					source = ("STATUS CODE".equals(validationType)) ? "value" : vModel.getSource();
				} else {
					source = keys.containsKey("source") ? keys.get("source").toString() : "Value";
				}
				// The list comparisons in, notIn and allOf keep the builder as it is; every other
				// condition restarts it as the source plus a space, so source "Value" with an
				// empty initialCondition gives "Value ".
				if (!conditionExpression.equals(ValidationComparisonType.in.name())
						&& !conditionExpression.equals(ValidationComparisonType.notIn.name())
						&& !conditionExpression.equals(ValidationComparisonType.allOf.name()))
					conditionVal = new StringBuilder(source + " ").append(initialCondition);
			}
			// Attribute, style and custom-function sources each replace the builder with a label,
			// the named item and " and value "; attribute "href" gives "HTML attribute is href and
			// value ". A missing name is written as the text "null".
			if (source != null) {
				if (source.equals("attribute")) {
					conditionVal = new StringBuilder("HTML attribute is ");
					if (vModel != null) {
						conditionVal.append(vModel.getAttribute() != null ? vModel.getAttribute().toString() : "null")
								.append(" and value ").append(initialCondition);
					} else {
						conditionVal.append(keys.containsKey("attribute") ? keys.get("attribute") : "null")
								.append(" and value ").append(initialCondition);
					}
				} else if (source.equals("style")) {
					conditionVal = new StringBuilder("Style name is ");
					if (vModel != null) {
						conditionVal.append(vModel.getStyle() != null ? vModel.getStyle() : "null")
								.append(" and value ").append(initialCondition);
					} else {
						conditionVal.append(keys.containsKey("style") ? keys.get("style") : "null")
								.append(" and value ").append(initialCondition);
					}
				} else if (source.equals("customFunction")) {
					conditionVal = new StringBuilder("Custom Function is ");
					if (vModel != null) {
						conditionVal.append(vModel.getCustomFunction() != null ? vModel.getCustomFunction() : "null")
								.append(" and value ").append(initialCondition);
					} else {
						conditionVal.append(keys.containsKey("customFunction") ? keys.get("customFunction") : "null")
								.append(" and value ").append(initialCondition);
					}
				}
			}
			// A phrase for the condition expression is used first. Existence text is built only
			// when there is none, the type is EXISTENCE and the expected value is itself a keyword
			// such as "exists".
			if (vModel != null) {
				if (conditionFormationMap.get(vModel.getConditionExpression()) != null) {
					conditionVal.append(conditionFormationMap.get(vModel.getConditionExpression()));
				} else if (validationType.equals("EXISTENCE")
						&& conditionFormationMap.containsKey(vModel.getExpectedValue())) {
					// Copies the model's two fields into a map under the same keys the map path
					// uses, so formExpectedValueForExistence serves both paths.
					Map<String, Object> existenceCondtions = new HashMap<>();
					existenceCondtions.put("visibility", vModel.getVisibility());
					existenceCondtions.put("editability", vModel.getEditability());
					// Both fields "any" gives the keyword's plain phrase, such as "Attribute
					// exists". An expected "doesNotExist" gives "Attribute doesn't exist".
					// Otherwise "Attribute " is followed by the visibility and editability phrase,
					// so Visible with NonEditable gives "Attribute visible and not editable".
					if (existenceCondtions.get("visibility") != null && existenceCondtions.get("visibility").equals("any")
							&& existenceCondtions.get("editability") != null
							&& existenceCondtions.get("editability").equals("any")) {
						conditionVal.append(conditionFormationMap.get(vModel.getExpectedValue()));
					} else if (vModel.getExpectedValue() != null && vModel.getExpectedValue().equals("doesNotExist")) {
						conditionVal.append(conditionFormationMap.get("doesNotExist"));
					} else {
						conditionVal.append(conditionFormationMap.get("AttributeExists"));
						conditionVal.append(formExpectedValueForExistence("visibility", "editability", existenceCondtions));
					}
				}
			} else {
				// Entries are visited in the map's own order, and each one in
				// conditionExpressionKeys adds its text; other keys are ignored here.
				for (Map.Entry<String, Object> entry : keys.entrySet()) {
					if (Arrays.asList(conditionExpressionKeys).contains(entry.getKey())) {
						// Non-empty strings and integers, booleans and nested objects add text;
						// empty strings and other types such as lists or doubles add nothing.
						// Nested JSON objects arrive as LinkedHashMap, which is a HashMap, so they
						// take the dropdown branch.
						if ((entry.getValue() instanceof String || entry.getValue() instanceof Integer)
								&& !entry.getValue().toString().isEmpty()) {
							// Only tacPopupName and browserTitle among the listed keys have
							// phrases, so they add a label before the value: browserTitle "Home"
							// with partialTitleInd true gives "Partial Browser title is Home, ".
							if (conditionFormationMap.containsKey(entry.getKey())) {
								if (entry.getKey().equals("browserTitle") && keys.containsKey("partialTitleInd")
										&& Boolean.TRUE.equals(keys.get("partialTitleInd"))) {
									conditionVal.append("Partial ");
								}
								conditionVal.append(conditionFormationMap.get(entry.getKey()));
							}
							// For EXISTENCE a value that is itself a keyword, such as
							// expectedValue "exists", is turned into existence text instead of
							// being written raw.
							if (validationType.equals("EXISTENCE")
									&& conditionFormationMap.containsKey(entry.getValue())) {
								if (keys.get("visibility") != null && keys.get("visibility").equals("any")
										&& keys.get("editability") != null
										&& keys.get("editability").equals("any")) {
									conditionVal.append(conditionFormationMap.get(entry.getValue()));
								} else if (keys.get("expectedValue") != null
										&& keys.get("expectedValue").equals("doesNotExist")) {
									conditionVal.append(conditionFormationMap.get("doesNotExist"));
								} else {
									conditionVal.append(conditionFormationMap.get("AttributeExists"));
									conditionVal
									.append(formExpectedValueForExistence("visibility", "editability", keys));
								}
							} else {
								// Plain values are joined with ", "; the last separator is
								// stripped at the end, and for range conditions the first one
								// becomes " and ".
								conditionVal = conditionVal.append(entry.getValue().toString() + ", ");
							}
						} else if (entry.getValue() instanceof Boolean) {
							conditionVal = conditionVal.append(entry.getValue() + ", ");
						} else if (entry.getValue() instanceof HashMap) {
							// A dropdown object gives its label, followed by a space, when it is
							// the condition expression, such as "between ", and its value followed
							// by ", " for any other key.
							HashMap<String, Object> dropdownVal = (HashMap<String, Object>) entry.getValue();
							conditionVal = (entry.getKey().equalsIgnoreCase("conditionExpression"))
									? conditionVal.append(dropdownVal.get("label") + " ")
											: conditionVal.append(dropdownVal.get("value") + ", ");
						}
					}
				}
			}
			// Each element of this type must carry a "type"; any value other than
			// "beginCheckpoint" is written as an end checkpoint, with checkpointName appended,
			// such as "Start checkpoint login".
			if ("CHECKPOINT PERFORMANCE".equals(validationType) && keys != null) {
				if (keys.get("type").equals("beginCheckpoint")) {
					conditionVal.append("Start checkpoint " + keys.get("checkpointName"));
				} else {
					conditionVal.append("End checkpoint " + keys.get("checkpointName"));
				}
			}
		}
		value = conditionVal.toString();

		// Only the first comma changes, the one after the from value: "between 1, 5, " becomes
		// "between 1 and  5, " before the trim and trailing-comma removal below.
		if (conditionExpression != null && (conditionExpression.equalsIgnoreCase(ValidationComparisonType.inBetween.name())
				|| conditionExpression.equalsIgnoreCase(ValidationComparisonType.notBetween.name()))) {
			value = value.replaceFirst(",", " and ");
		}

		if (!value.isEmpty()) {
			// Replaces every occurrence of "Value" in the text, not only the leading label, so
			// "Value any of" becomes "Class any of".
			if (source != null && source.equals("class")) {
				value = value.replace("Value", "Class");
			}
			// The first character is uppercased before the trim, then one trailing comma is
			// dropped: "value equals to 10, " ends as "Value equals to 10".
			value = value.substring(0, 1).toUpperCase() + value.substring(1);
			value = value.trim();
			if (value.endsWith(",")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}

	/**
	 * Recognizes only the exact values "Visible" or "Not-Visible" for the first key and "Editable"
	 * or "NonEditable" for the second. Both recognized gives "visible and not editable", one gives
	 * just its phrase, and neither, for example "any", gives an empty builder.
	 */
	protected static StringBuilder formExpectedValueForExistence(String condition1, String condition2, Map<String, Object> keys) {
		StringBuilder conditionVal = new StringBuilder();
		if (keys.get(condition1) != null
				&& (keys.get(condition1).equals("Visible") || keys.get(condition1).equals("Not-Visible"))
				&& keys.get(condition2) != null && (keys.get(condition2).equals("Editable")
				|| keys.get(condition2).equals("NonEditable"))) {
			conditionVal.append(conditionFormationMap.get(keys.get(condition1)));
			conditionVal.append(" and ");
			conditionVal.append(conditionFormationMap.get(keys.get(condition2)));
		} else if (keys.get(condition1) != null
				&& (keys.get(condition1).equals("Visible") || keys.get(condition1).equals("Not-Visible"))) {
			conditionVal.append(conditionFormationMap.get(keys.get(condition1)));
		} else if (keys.get(condition2) != null
				&& (keys.get(condition2).equals("Editable") || keys.get(condition2).equals("NonEditable"))) {
			conditionVal.append(conditionFormationMap.get(keys.get(condition2)));
		}
		return conditionVal;
	}

	/**
	 * The third CompareUtility flag is the inverse of strictFormatCheck. negateCondition turns
	 * this into doesNotContain by swapping PASS and FAIL after the comparison. On FAIL, each value
	 * is replaced by "****" when EncryptUtil finds a secret parameter name in it, and the message
	 * is stored on actualVal, which must be non-null.
	 */
	private static ValidationStatus checkContains(String validationVal, String expectedValue, boolean strictFormatCheck,
			boolean negateCondition, FrameworkValidationEntity actualVal) {
		ValidationStatus status = ValidationStatus.FAIL;
		if (CompareUtility.compareString(validationVal, expectedValue, (!strictFormatCheck ? true : false), true,
				ValidationComparisonType.contains)) {
			status = ValidationStatus.PASS;
		}
		if (negateCondition && status != ValidationStatus.ERROR)
			status = (status == ValidationStatus.PASS) ? ValidationStatus.FAIL : ValidationStatus.PASS;
		if (status.equals(ValidationStatus.FAIL)) {
			Object value = EncryptUtil.isSecretParameterNamePresent(actualVal.getValue()) ? "****"
					: actualVal.getValue();
			expectedValue = EncryptUtil.isSecretParameterNamePresent(expectedValue) ? "****" : expectedValue;
			final String failureMessage = String.format(
					"Actual value \"%s\" does not contains value from expected value \"%s\".", value, expectedValue);
			logger.warn(failureMessage);
			actualVal.setFailureMessage(failureMessage);
		}
		return status;
	}

	/**
	 * With source "length" the actual text's length is compared, so "hello" becomes 5. Both sides
	 * are parsed as doubles, so "10" is not less than "9". If either side does not parse, a
	 * lexicographic String.compareTo decides instead, where "10" is less than "9", and no failure
	 * message is set.
	 */
	private static ValidationStatus checkLesserThan(String validationVal, String expectedValue,
			ValidationModel expectedVal, FrameworkValidationEntity actualVal) {

		String source = expectedVal.getSource();

		String actualval = getActualValueBasedOnSource(source, validationVal);

		// Runs the expected value through CompareUtility's prefix handling before parsing, so the
		// parsed text is the adjusted value.
		expectedValue = CompareUtility.fixTacRegExPrefix(expectedValue, false);

		try {
			double actual = Double.parseDouble(actualval);
			double expect = Double.parseDouble(expectedValue);

			boolean secretValueInd = expectedVal.isSecretValueInd();
			String expectedLogValue = maskValue(expectedValue, secretValueInd);
			// Logs show the raw actual text, masked if the model is flagged secret, not the length
			// that was compared.
			String actualLogValue = maskValue(validationVal, secretValueInd);

			if (actual < expect) {
				logger.info("The length of actual value \"{}\" lesser than expected value \"{}\".", actualLogValue,
						expectedLogValue);
				return ValidationStatus.PASS;
			} else {
				String failureMessage = String.format(
						"The length of actual value \"%s\" is not lesser than expected value \"%s\".", actualLogValue,
						expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
				return ValidationStatus.FAIL;
			}
		} catch (NumberFormatException ne) {
			// Reached when either value does not parse as a number; compareTo is case-sensitive
			// and compares character by character.
			if (actualval.compareTo(expectedValue) < 0) {
				return ValidationStatus.PASS;
			} else {
				return ValidationStatus.FAIL;
			}
		}
	}

	/**
	 * "length" matches case-insensitively and yields the length as decimal text, e.g. "abc" gives
	 * "3"; any other or null source returns the value unchanged, and the length case needs a
	 * non-null value.
	 */
	private static String getActualValueBasedOnSource(String source, String actualValue) {
		return (source != null && source.equalsIgnoreCase(ContentValidationSource.length.name()))
				? String.valueOf(actualValue.length())
						: actualValue;
	}

	/**
	 * Same flow as checkLesserThan with a strict greater-than: length 3 against "2" passes
	 * numerically, and unparsable values fall back to compareTo with no failure message.
	 */
	private static ValidationStatus checkGreaterThan(String validationVal, String expectedValue,
			ValidationModel expectedVal, FrameworkValidationEntity actualVal) {

		String source = expectedVal.getSource();

		String actualval = getActualValueBasedOnSource(source, validationVal);

		expectedValue = CompareUtility.fixTacRegExPrefix(expectedValue, false);

		try {
			double actual = Double.parseDouble(actualval);
			double expect = Double.parseDouble(expectedValue);

			boolean secretValueInd = expectedVal.isSecretValueInd();
			String expectedLogValue = maskValue(expectedValue, secretValueInd);
			String actualLogValue = maskValue(validationVal, secretValueInd);

			if (actual > expect) {
				logger.info("The length of actual value \"{}\" greater than expected value \"{}\".", actualLogValue,
						expectedLogValue);
				return ValidationStatus.PASS;
			} else {
				String failureMessage = String.format(
						"The length of actual value \"%s\" is not greater than expected value \"%s\".", actualLogValue,
						expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
				return ValidationStatus.FAIL;
			}
		} catch (NumberFormatException ne) {
			if (actualval.compareTo(expectedValue) > 0) {
				return ValidationStatus.PASS;
			} else {
				return ValidationStatus.FAIL;
			}
		}

	}

	/**
	 * Inclusive form of checkGreaterThan; numerically "5.0" and "5" are equal and pass, while
	 * unparsable text falls back to compareTo, where "abc" against "abd" fails.
	 */
	private static ValidationStatus checkGreaterOrEqual(String validationVal, String expectedValue,
			ValidationModel expectedVal, FrameworkValidationEntity actualVal) {

		String source = expectedVal.getSource();
		boolean strictFormatCheck = expectedVal.getStrictFormatCheck();

		String actualval = getActualValueBasedOnSource(source, validationVal);

		expectedValue = CompareUtility.fixTacRegExPrefix(expectedValue, false);

		try {
			double actual = Double.parseDouble(actualval);
			double expect = Double.parseDouble(expectedValue);

			boolean secretValueInd = expectedVal.isSecretValueInd();
			String expectedLogValue = maskValue(expectedValue, secretValueInd);
			String actualLogValue = maskValue(validationVal, secretValueInd);

			if (actual >= expect) {
				logger.info("The length of actual value \"{}\" greater than or equals to expected value \"{}\".",
						actualLogValue, expectedLogValue);
				return ValidationStatus.PASS;
			} else {
				String failureMessage = String.format(
						"The length of actual value \"%s\" is not greater than or equals to expected value \"%s\".",
						actualLogValue, expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
				return ValidationStatus.FAIL;
			}
		} catch (NumberFormatException ne) {
			if (actualval.compareTo(expectedValue) >= 0) {
				return ValidationStatus.PASS;
			} else {
				return ValidationStatus.FAIL;
			}
		}
	}

	/**
	 * Inclusive form of checkLesserThan, with the same length handling, masking and lexicographic
	 * fallback.
	 */
	private static ValidationStatus checkLesserOrEqual(String validationVal, String expectedValue,
			ValidationModel expectedVal, FrameworkValidationEntity actualVal) {

		String source = expectedVal.getSource();
		boolean strictFormatCheck = expectedVal.getStrictFormatCheck();

		String actualval = getActualValueBasedOnSource(source, validationVal);

		expectedValue = CompareUtility.fixTacRegExPrefix(expectedValue, false);

		try {
			double actual = Double.parseDouble(actualval);
			double expect = Double.parseDouble(expectedValue);

			boolean secretValueInd = expectedVal.isSecretValueInd();
			String expectedLogValue = maskValue(expectedValue, secretValueInd);
			String actualLogValue = maskValue(validationVal, secretValueInd);

			if (actual <= expect) {
				logger.info("The length of actual value \"{}\" lesser than or equals to expected value \"{}\".",
						actualLogValue, expectedLogValue);
				return ValidationStatus.PASS;
			} else {
				String failureMessage = String.format(
						"The length of actual value \"%s\" is not lesser than or equals to the length of expected value \"%s\".",
						actualLogValue, expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
				return ValidationStatus.FAIL;
			}
		} catch (NumberFormatException ne) {
			if (actualval.compareTo(expectedValue) <= 0) {
				return ValidationStatus.PASS;
			} else {
				return ValidationStatus.FAIL;
			}
		}
	}

	/**
	 * For the length source the length and the expected value are compared as doubles, and a
	 * non-numeric expected value throws out of compareLength. Otherwise PASS means
	 * CompareUtility's equality check failed. No failure message is set either way.
	 */
	private static ValidationStatus checkNotEqual(String validationVal, String expectedValue, String source,
			boolean strictFormatCheck) {

		if (source != null && source.equalsIgnoreCase(ContentValidationSource.length.name())) {
			ValidationComparisonType comparisionType = compareLength(String.valueOf(validationVal.length()),
					expectedValue);
			return (comparisionType == ValidationComparisonType.notEqual) ? ValidationStatus.PASS
					: ValidationStatus.FAIL;
		}

		if (!CompareUtility.compareString(validationVal, expectedValue, (!strictFormatCheck ? true : false), true,
				ValidationComparisonType.equals)) {
			return ValidationStatus.PASS;
		}

		return ValidationStatus.FAIL;
	}

	/**
	 * Only null or zero-length text counts as blank, so "   " is nonBlank; the enum name is
	 * returned so the caller can match it against comparisonType.name().
	 */
	private static String checkIfValueBlank(String value) {

		return (value != null && value.length() != 0) ? ValidationComparisonType.nonBlank.name()
				: ValidationComparisonType.blank.name();

	}

	/**
	 * PASS as soon as any actual value matches any expected value, checked pair by pair through
	 * CompareUtility; class list ["btn", "active"] against ["active"] passes. A null or empty
	 * actual list fails, with the failure message set to its JSON form, "null" or "[]". An empty
	 * expected list leaves nothing to match, so it fails as well.
	 */
	public static ValidationStatus anyOf(List<String> values, List<String> expectValues,
			FrameworkValidationEntity actualVal, boolean strictFormatCheck) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		ValidationStatus validationStatus = null;
		if ((values != null) && !values.isEmpty()) {

			for (Object value : values) {
				for (String str : expectValues) {
					if (CompareUtility.compareString(value, str, (!strictFormatCheck ? true : false), true,
							ValidationComparisonType.equals)) {
						validationStatus = ValidationStatus.PASS;
						logger.info("Actual value '{}' contains value from expected value '{}.", expectValues, values);
						break;
					}
				}
				// Leaves the outer loop too, because the inner break only ends the scan for the
				// current actual value.
				if ((validationStatus != null) && ValidationStatus.PASS.equals(validationStatus)) {
					break;
				}
			}

			List<String> residualErrors = new ArrayList<>(values);
			residualErrors.removeAll(expectValues);

			// Lists are shown quoted and bracketed, so ["a", "b"] prints as ["a", "b"] with each
			// item in double quotes.
			String actualValuesStr = values.stream().map(s -> "\"" + s + "\"")
					.collect(Collectors.joining(", ", "[", "]"));

			String expectValuesStr = expectValues.stream().map(s -> "\"" + s + "\"")
					.collect(Collectors.joining(", ", "[", "]"));

			// Still null here means no pair matched, since the loop only ever sets PASS.
			if (validationStatus == null) {

				String failureMessage = String.format(
						"Actual value %s does not contains any value from expected value %s.", actualValuesStr,
						expectValuesStr);

				failureMessage = failureMessage + ("\nThe following values does not exists in actual value "
						+ expectValuesStr);

				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);

				validationStatus = ValidationStatus.FAIL;
			}
		} else {
			actualVal.setFailureMessage(mapper.writeValueAsString(values));
			validationStatus = ValidationStatus.FAIL;
		}
		return validationStatus;
	}

	/**
	 * Compares the raw actual value with each map's "expectedValue", turned into text by
	 * CommonUtility, and returns PASS at the first match. An empty list returns FAIL, and no
	 * failure message is written in either case.
	 */
	public static ValidationStatus checkIn(List<Map<String, Object>> expectedValArr, FrameworkValidationEntity actualVal,
			boolean strictFormatCheck) {
		for (int i = 0; i < expectedValArr.size(); i++) {
			Map<String, Object> expectedValueMap = expectedValArr.get(i);
			// A map without "expectedValue" passes null to CommonUtility.getAsString, so the
			// comparison then receives whatever text that yields.
			String expectedValue = CommonUtility.getAsString(expectedValueMap.get("expectedValue"));
			boolean compareString = CompareUtility.compareString(actualVal.getValue(), expectedValue,
					(!strictFormatCheck ? true : false), true, ValidationComparisonType.equals);
			if (compareString) {
				return ValidationStatus.PASS;
			}
		}
		return ValidationStatus.FAIL;
	}

	/**
	 * Collects every actual value that matches some expected value; an actual value matching two
	 * expected values is collected twice. No match means PASS, any match means FAIL with the
	 * matches listed. Unlike anyOf, a null or empty actual list passes.
	 */
	public static ValidationStatus noneOf(List<String> values, List<String> expectValues,
			FrameworkValidationEntity actualVal, boolean strictFormatCheck) throws JsonProcessingException {
		ValidationStatus validationStatus = null;
		if ((values != null) && !values.isEmpty()) {
			List<String> temp = new ArrayList<>();
			for (String value : values) {
				for (String str : expectValues) {
					if (CompareUtility.compareString(value, str, (!strictFormatCheck ? true : false), true,
							ValidationComparisonType.equals)) {
						temp.add(value);
					}
				}
			}
			// The secret masks here only change what the PASS log shows; the failure path below
			// prints the collected matches and expected list unmasked.
			if (temp.isEmpty()) {
				expectValues = EncryptUtil.isSecretParameterNamePresent(expectValues)
						? Arrays.asList(new String[] { "****" })
								: expectValues;

				values = EncryptUtil.isSecretParameterNamePresent(values) ? Arrays.asList(new String[] { "****" })
						: values;

				logger.info("Actual value: {} having no values from Expected value: {} .", expectValues, values);
				validationStatus = ValidationStatus.PASS;

			} else {
				String actualValStr = values.stream().map(s -> "\"" + s + "\"")
						.collect(Collectors.joining(", ", "[", "]"));

				String expectValStr = expectValues.stream().map(s -> "\"" + s + "\"")
						.collect(Collectors.joining(", ", "[", "]"));

				String failureMessage = String.format(
						"Expecting none of the expected values should match the actual values, but actual value contains some or all values from expected values: %s.",
						temp);

				failureMessage = failureMessage + ("\nThe following values exists in actual value " + expectValStr);

				actualVal.setFailureMessage(failureMessage);
				logger.warn(failureMessage);
				validationStatus = ValidationStatus.FAIL;

			}
		} else {
			validationStatus = ValidationStatus.PASS;
		}
		return validationStatus;
	}

	/**
	 * Both bounds are inclusive: length source with "hello" and bounds 1 to 5 gives 5 and passes.
	 * A from above to never passes numerically. If any of the three values fails to parse,
	 * lexicographic comparison decides with no failure message, so "b" between "a" and "c" passes.
	 */
	private static ValidationStatus checkInBetween(String from, String to, String actualVal, ValidationModel expectedVal,
			FrameworkValidationEntity validationEntity) {
		String source = expectedVal.getSource();
		boolean strictFormatCheck = expectedVal.getStrictFormatCheck();

		String actualValBasedOnSource = getActualValueBasedOnSource(source, actualVal);

		from = CompareUtility.fixTacRegExPrefix(from, false);
		to = CompareUtility.fixTacRegExPrefix(to, false);

		try {
			// Both flags come from the one model field, so the two bounds are masked or shown
			// together.
			final boolean encryptedFromInd = expectedVal.isSecretValueInd();
			final boolean encryptedToInd = expectedVal.isSecretValueInd();

			double value1 = Double.parseDouble(from);
			double value2 = Double.parseDouble(to);

			// The parsed actual is what the logs print, so they show 5.0 for the length of "hello"
			// rather than the text itself.
			double actual = Double.parseDouble(actualValBasedOnSource);

			Object fromMaskedValue = encryptedFromInd ? "****" : Double.valueOf(value1);
			Object toMaskedValue = encryptedToInd ? "****" : Double.valueOf(value2);

			if (value1 <= actual && actual <= value2) {
				logger.info(
						"The length of actual value \"{}\" is in between the expected value from \"{}\" and to \"{}\" ",
						actual, fromMaskedValue, toMaskedValue);
				return ValidationStatus.PASS;
			} else {
				String logMessage = String.format(
						"The length of actual value \"%s\" is not in between the expected value from \"%s\" and to \"%s\" ",
						actual, fromMaskedValue, toMaskedValue);
				logger.warn(logMessage);
				validationEntity.setFailureMessage(logMessage);
				return ValidationStatus.FAIL;
			}
		} catch (NumberFormatException ne) {
			if (from.compareTo(actualValBasedOnSource) <= 0 && actualValBasedOnSource.compareTo(to) <= 0) {
				return ValidationStatus.PASS;
			} else {
				return ValidationStatus.FAIL;
			}
		}

	}

	/**
	 * Exact inverse of checkInBetween, including the lexicographic fallback; bounds stay
	 * inclusive, so an actual equal to from or to fails.
	 */
	private static ValidationStatus checkNotInBetween(String from, String to, String actualVal,
			ValidationModel expectedVal, FrameworkValidationEntity validationEntity) {
		String source = expectedVal.getSource();
		boolean strictFormatCheck = expectedVal.getStrictFormatCheck();

		String actualValBasedOnSource = getActualValueBasedOnSource(source, actualVal);

		from = CompareUtility.fixTacRegExPrefix(from, false);
		to = CompareUtility.fixTacRegExPrefix(to, false);

		try {
			final boolean encryptedFromInd = expectedVal.isSecretValueInd();
			final boolean encryptedToInd = expectedVal.isSecretValueInd();

			double value1 = Double.parseDouble(from);
			double value2 = Double.parseDouble(to);
			double actual = Double.parseDouble(actualValBasedOnSource);

			Object fromMaskedValue = encryptedFromInd ? "****" : Double.valueOf(value1);
			Object toMaskedValue = encryptedToInd ? "****" : Double.valueOf(value2);

			// A value inside the range, bounds included, fails here, and the message is stored on
			// the entity.
			if (value1 <= actual && actual <= value2) {
				String logMessage = String.format(
						"The length of actual value '%s' is in between the expected value from '%s' and to '%s'",
						actual, fromMaskedValue, toMaskedValue);
				logger.warn(logMessage);
				validationEntity.setFailureMessage(logMessage);
				return ValidationStatus.FAIL;
			} else {
				logger.info(
						"The length of actual value \"{}\" is in between the expected value from \"{}\" and to \"{}\" ",
						actual, fromMaskedValue, toMaskedValue);
				return ValidationStatus.PASS;
			}
		} catch (NumberFormatException ne) {
			if (from.compareTo(actualValBasedOnSource) <= 0 && actualValBasedOnSource.compareTo(to) <= 0) {
				return ValidationStatus.FAIL;
			} else {
				return ValidationStatus.PASS;
			}
		}
	}

	/**
	 * Has two modes. Ordered mode keeps the actual values found in the expected list and checks
	 * their order against it. Unordered mode only needs every expected value to match some actual
	 * value through CompareUtility. Both lists must be non-null, because they are streamed into
	 * display text before either mode runs.
	 */
	public static ValidationStatus allOf(List<String> actualValues, List<String> expectValues,
			FrameworkValidationEntity actualVal, boolean strictFormatCheck, boolean validateOrderOfActualValue)
					throws JsonProcessingException {
		ValidationStatus validationStatus = null;
		List<String> tempList = new ArrayList<>();

		logger.info("Validate Order of Actual Value : \"{}\" ", validateOrderOfActualValue);

		String actualValuesStr = actualValues.stream().map(s -> "\"" + s + "\"")
				.collect(Collectors.joining(", ", "[", "]"));

		String expectValuesStr = expectValues.stream().map(s -> "\"" + s + "\"")
				.collect(Collectors.joining(", ", "[", "]"));

		// Ordered mode keeps actual order: with ["A", "x", "B"] against ["a", "b"] and
		// strictFormatCheck off, the kept list is ["A", "B"], which matches in order and passes;
		// ["B", "A"] would fail on order.
		if (validateOrderOfActualValue) {

			List<String> finalList = new ArrayList<>();
			for (String actual : actualValues) {

				// With strictFormatCheck off the match ignores case; with it on, only an exact
				// contains counts.
				boolean isMatch = (!strictFormatCheck) ? expectValues.stream().anyMatch(actual::equalsIgnoreCase)
						: expectValues.contains(actual);
						if (isMatch) {
							finalList.add(actual);
						}
			}

			// Fewer kept values than expected values means at least one expected value never
			// appeared, so the missing-values message is built instead of checking order.
			if (!finalList.isEmpty() && finalList.size() >= expectValues.size()) {

				// compareList returns true on an order mismatch, so true leads to FAIL and false
				// leads to PASS.
				if (compareList(finalList, expectValues)) {

					// When EncryptUtil finds a secret name, the whole list is shown as the single
					// item "****" in the message.
					finalList = EncryptUtil.isSecretParameterNamePresent(finalList)
							? Arrays.asList(new String[] { "****" })
									: finalList;
									actualValues = EncryptUtil.isSecretParameterNamePresent(actualValues)
											? Arrays.asList(new String[] { "****" })
													: actualValues;

													String actualValueStr = actualValues.stream().map(s -> "\"" + s + "\"")
															.collect(Collectors.joining(", ", "[", "]"));

													String expectedValueStr = expectValues.stream().map(s -> "\"" + s + "\"")
															.collect(Collectors.joining(", ", "[", "]"));

													String message = String.format(
															"Order of actual value %s does not match with order of expected value %s.",
															actualValueStr, expectedValueStr);

													actualVal.setFailureMessage(message);

													logger.warn(message);

													return ValidationStatus.FAIL;

				} else {

					logger.info("Actual value \"{}\" contains all the value of expected value \"{}\". ", finalList,
							actualValues);
					return ValidationStatus.PASS;
				}
			} else {

				// The missing items are found with a case-sensitive contains, so with
				// strictFormatCheck off an item that only differs in case may not be listed; the
				// guard below drops the extra line when nothing is listed.
				List<String> mismatchItem = new ArrayList<>();
				for (String item : expectValues) {
					if (!actualValues.contains(item)) {
						mismatchItem.add(item);
					}
				}

				String message = String.format(
						"Actual value %s does not contains all the value of expected value %s.", actualValuesStr,
						expectValuesStr);

				if (!mismatchItem.isEmpty()) {
					message = message + ("\nThe following values does not exists in actual value " + mismatchItem.stream()
					.map(s -> "\"" + s + "\"").collect(Collectors.joining(", ", "[", "]")));
				}

				logger.warn(message);

				actualVal.setFailureMessage(message);

				return ValidationStatus.FAIL;
			}

		} else {
			// Each expected value is recorded once for every actual value it matches, so the
			// record can hold duplicates.
			Iterator<String> itr = expectValues.iterator();
			while (itr.hasNext()) {
				String expectValue = itr.next();
				for (String str : actualValues) {
					if (CompareUtility.compareString(str, expectValue, (!strictFormatCheck ? true : false), true,
							ValidationComparisonType.equals)) {
						tempList.add(expectValue);
					}
				}
			}

			// removeAll drops every occurrence of a matched value, so expected ["a", "b"] against
			// actual ["a"] leaves ["b"] and fails.
			List<String> values = new ArrayList<>(expectValues);
			values.removeAll(tempList);

			if (!values.isEmpty()) {

				List<String> mismatchValue = new ArrayList<>();
				for (String item : expectValues) {
					if (!actualValues.contains(item)) {
						mismatchValue.add(item);
					}
				}

				String failureReason = String.format(
						"Actual value %s does not contains all the value of expected value %s.", actualValuesStr,
						expectValuesStr);

				if (!mismatchValue.isEmpty()) {
					failureReason = failureReason
							+ ("\nThe following values does not exists in actual value " + mismatchValue.stream()
							.map(s -> "\"" + s + "\"").collect(Collectors.joining(", ", "[", "]")));
				}

				logger.info(failureReason);
				actualVal.setFailureMessage(failureReason);
				validationStatus = ValidationStatus.FAIL;
			} else {

				String loggerMsg = String.format("Actual value %s contains all the value of expected value %s.",
						actualValuesStr, expectValuesStr);

				logger.info(loggerMsg);
				validationStatus = ValidationStatus.PASS;

			}

		}
		return validationStatus;
	}

	/**
	 * Returns true when an order mismatch is found: both lists have the same size and differ,
	 * ignoring case, at some index. ["a","b"] against ["B","A"] gives true, and ["a","b"] against
	 * ["A","B"] gives false. Repeats in a longer finalList count at their first place, so ["b","a","a"]
	 * against ["a","b"] gives true; lists that still differ in size return false.
	 */
	private static boolean compareList(List<String> finalList, List<String> actualValues) {
		boolean status = false;
		if (actualValues.size() != finalList.size()) {
			finalList = new ArrayList<>(new LinkedHashSet<>(finalList));
		}
		if (actualValues.size() == finalList.size()) {
			for (int i = 0; i < actualValues.size(); i++) {
				final String actualValue = actualValues.get(i);
				if (!actualValue.equalsIgnoreCase(finalList.get(i))) {
					status = true;
					logger.info("Actual value is : \"{}\" ", actualValues);
					logger.info("Expected Value is : \"{}\" ", finalList);

					logger.warn(
							"Actual value at index position \"{}\" : \"{}\" does not match with expected value at index position \"{}\" : \"{}\" ",
							(i + 1), actualValue, (i + 1), finalList.get(i));
					break;
				}
			}
		}

		return status;
	}

	/**
	 * The main entry point. It resolves the actual and expected text, applies optional unit
	 * stripping and color normalization, then runs the one branch for the model's comparison type.
	 * The none, blank, nonBlank, inBetween and notBetween branches overwrite the model's expected
	 * value with display text, and none may also set the actual value. A comparison type with no
	 * branch here, or an in or notIn case that takes no path, returns null.
	 */
	public static ValidationStatus evaluateValidation(ValidationModel expectedVal, FrameworkValidationEntity actualVal,
			String defaultLanguage, boolean isUnitRemoval) throws JsonProcessingException {
		ValidationStatus validationStatus = null;
		ObjectMapper mapper = new ObjectMapper();

		ValidationComparisonType comparisonType = expectedVal.getComparisonType();

		String actualValueString = null;
		boolean isErrorRangeApplicable = false;
		// A List actual becomes its JSON text, e.g. ["a","b"], which the in and notIn branches
		// later split back into a list; a null actual stays null.
		if (actualVal.getValue() != null) {
			if (actualVal.getValue() instanceof List<?>) {
				actualValueString = mapper.writeValueAsString(actualVal.getValue());
			} else
				actualValueString = CommonUtility.getAsString(actualVal.getValue());
		}
		String expectValue = null;
		if (expectedVal.getExpectedValue() != null) {
			expectValue = expectedVal.getExpectedValue().toString();
		}
		// Keeps only digits and dots, so "12.5 kg" becomes "12.5"; both values must be non-null
		// when unit removal is on.
		if (isUnitRemoval) {
			actualValueString = actualValueString.replaceAll("[^\\d.]", "");
			expectValue = expectValue.replaceAll("[^\\d.]", "");
			// The tolerance only applies when the range is positive and both stripped values are
			// plain decimals; "1.2.3" or an empty string does not match the pattern.
			if (expectedVal.getErrorRange() != null && expectedVal.getErrorRange() > 0.0
					&& actualValueString.matches("^\\d+(\\.\\d+)?$") && expectValue.matches("^\\d+(\\.\\d+)?$")) {
				isErrorRangeApplicable = true;
			}
		}

		// Only style checks whose style name contains "color" in any case, such as
		// "background-color", convert both sides through Selenium's Color, so "red" and "#ff0000"
		// compare as the same rgba text.
		if (SourceType.STYLE.equals(SourceType.get(expectedVal.getSource()))) {
			String style = expectedVal.getStyle();
			if (style != null && style.toLowerCase().contains("color")) {
				expectValue = convertColorAsRgba(expectValue);
				actualValueString = convertColorAsRgba(actualValueString);
			}
		}

		if (expectedVal.getApplyTranslation() != null) {
			logger.info("Apply Translation : {} ", expectedVal.getApplyTranslation());
		}

		boolean strictFormatCheck = expectedVal.getStrictFormatCheck();
		logger.info("Strict Format Check : {}", strictFormatCheck);

		logger.info("Validation Comparison Type : <<{}>> ", comparisonType);
		// Exactly one branch runs; equals and notEqual share checkEquivalences, and notEqual
		// passes false for the error range so the tolerance never applies to it.
		if (comparisonType == ValidationComparisonType.equals) {
			validationStatus = checkEquivalences(actualValueString, expectValue, expectedVal, defaultLanguage, false, actualVal, isErrorRangeApplicable);
		} else if (comparisonType == ValidationComparisonType.contains) {
			validationStatus = checkContains(actualValueString, expectValue, strictFormatCheck, false, actualVal);
		} else if (comparisonType == ValidationComparisonType.doesNotContain) {
			validationStatus = checkContains(actualValueString, expectValue, strictFormatCheck, true, actualVal);
		} else if (comparisonType == ValidationComparisonType.lesserThan) {
			validationStatus = checkLesserThan(actualValueString, expectValue, expectedVal, actualVal);
		} else if (comparisonType == ValidationComparisonType.greaterThan) {
			validationStatus = checkGreaterThan(actualValueString, expectValue, expectedVal, actualVal);
		} else if (comparisonType == ValidationComparisonType.greaterOrEqual) {
			validationStatus = checkGreaterOrEqual(actualValueString, expectValue, expectedVal, actualVal);
		} else if (comparisonType == ValidationComparisonType.lesserOrEqual) {
			validationStatus = checkLesserOrEqual(actualValueString, expectValue, expectedVal, actualVal);
		} else if (comparisonType == ValidationComparisonType.notEqual) {
			validationStatus = checkEquivalences(actualValueString, expectValue, expectedVal, defaultLanguage, true, actualVal, false);
		} else if (comparisonType == ValidationComparisonType.none) {
			expectedVal.setExpectedValue("<none>");
			if (actualVal.getValue() == null) {
				actualVal.setValue("");
			}

			logger.info("Actual value : \"{}\" ", (actualVal.getSecretValueInd() ? "****" : actualVal.getValue()));
			validationStatus = ValidationStatus.PASS;
		} else if (comparisonType == ValidationComparisonType.blank || comparisonType == ValidationComparisonType.nonBlank) {
			// The expected value becomes "<blank>" or "<non-blank>" for display, and the result is
			// PASS only when the name checkIfValueBlank returns equals this comparison's name.
			String comparisionTypeName = (comparisonType == ValidationComparisonType.nonBlank) ? "<non-blank>"
					: "<blank>";
			expectedVal.setExpectedValue(comparisionTypeName);
			String res = checkIfValueBlank(actualValueString);
			validationStatus = res.equals(comparisonType.name()) ? ValidationStatus.PASS : ValidationStatus.FAIL;
		} else if (comparisonType == ValidationComparisonType.in) {

			// The expected value must be a JSON array of objects or a JsonProcessingException is
			// thrown. The first element's "source" picks the path for the whole list, and if that
			// element has no source, or the actual value is null, the result stays null.
			List<Map<String, Object>> expectedValArr = mapper.readValue(expectValue,
					new TypeReference<List<Map<String, Object>>>() {
			});

			if (!expectedValArr.isEmpty()) {
				Map<String, Object> expectedValMap = expectedValArr.get(0);
				if (expectedValMap.containsKey("source") && actualVal.getValue() != null) {
					if (expectedValMap.get("source").equals("class")) {
						// Splits on single spaces, so class text "btn active" gives ["btn",
						// "active"] and two spaces in a row produce an empty item.
						String[] actualValues = actualValueString.split(" ");
						validationStatus = anyOf(Arrays.asList(actualValues),
								ListUtility.getListOfStrings(expectedValArr), actualVal, strictFormatCheck);
					} else if (expectedValMap.get("source").equals("optionsValues")
							|| expectedValMap.get("source").equals("optionsLabels")
							|| (expectedValMap.get("source").equals("value") && expectedVal.isValidateAllElementInd())) {

						final List<String> actualValue = ListUtility.getListOfValuesFromString(actualVal.getValue());
						validationStatus = anyOf(actualValue, ListUtility.getListOfStrings(expectedValArr), actualVal,
								strictFormatCheck);
					} else {
						// Any other source compares the whole actual value, not its parts, against
						// each listed expected value.
						validationStatus = checkIn(expectedValArr, actualVal, strictFormatCheck);
					}
				}
			} else {
				validationStatus = ValidationStatus.FAIL;
			}

		} else if (comparisonType == ValidationComparisonType.notIn) {

			// Same routing as the in branch, but with noneOf; here an empty array leaves the
			// result null instead of failing.
			List<Map<String, Object>> expectedValArr = mapper.readValue(expectValue,
					new TypeReference<List<Map<String, Object>>>() {
			});

			if (!expectedValArr.isEmpty()) {
				Map<String, Object> expectedValMap = expectedValArr.get(0);
				if (expectedValMap.containsKey("source") && actualVal.getValue() != null) {
					if (expectedValMap.get("source").equals("class")) {
						String[] actualValues = actualValueString.split(" ");
						validationStatus = noneOf(Arrays.asList(actualValues),
								ListUtility.getListOfStrings(expectedValArr), actualVal, strictFormatCheck);
					} else if (expectedValMap.get("source").equals("optionsValues")
							|| expectedValMap.get("source").equals("optionsLabels")
							|| (expectedValMap.get("source").equals("value") && expectedVal.isValidateAllElementInd())) {

						final List<String> actualValue = ListUtility.getListOfValuesFromString(actualVal.getValue());
						validationStatus = noneOf(actualValue, ListUtility.getListOfStrings(expectedValArr), actualVal,
								strictFormatCheck);
					} else {
						// Inverts checkIn, so a match fails and no match passes; checkIn writes no
						// failure message, so a failure here carries none.
						validationStatus = checkIn(expectedValArr, actualVal, strictFormatCheck);
						validationStatus = (validationStatus == ValidationStatus.PASS) ? ValidationStatus.FAIL
								: ValidationStatus.PASS;
					}
				}
			}
		} else if (comparisonType == ValidationComparisonType.inBetween) {
			// The bounds come from their own model fields, and the expected value is rewritten as
			// "from , to" for display, e.g. "1 , 5".
			final String from = expectedVal.getExpectedValueFrom();
			final String to = expectedVal.getExpectedValueTo();

			expectedVal.setExpectedValue(from + " , " + to);

			validationStatus = checkInBetween(from, to, actualValueString, expectedVal, actualVal);
		} else if (comparisonType == ValidationComparisonType.notBetween) {
			final String from = expectedVal.getExpectedValueFrom();
			final String to = expectedVal.getExpectedValueTo();

			expectedVal.setExpectedValue(from + " , " + to);

			validationStatus = checkNotInBetween(from, to, actualValueString, expectedVal, actualVal);
		}

		return validationStatus;
	}

	/**
	 * Any failure, such as a null or unrecognized color string, is logged and the input is
	 * returned unchanged, so the comparison goes on with the raw text.
	 */
	private static String convertColorAsRgba(String color) {
		String ret = color;

		try {
			ret = Color.fromString(color).asRgba();
		} catch (Exception e) {
			logger.error("Error while converting color. Returning original value : {}. Error : {}", color,
					e.getMessage());
		}

		return ret;
	}

	/**
	 * Applies CompareUtility's prefix handling to the expected value, then compares as doubles, so
	 * length 5 equals "5.0". A non-numeric expected value throws NumberFormatException, which is
	 * not caught here or by its callers.
	 */
	private static ValidationComparisonType compareLength(String actualval, String expectedValue) {

		expectedValue = CompareUtility.fixTacRegExPrefix(expectedValue, false);

		double actual = Double.parseDouble(actualval);
		double expect = Double.parseDouble(expectedValue);
		return ((actual == expect) ? ValidationComparisonType.equals : ValidationComparisonType.notEqual);
	}

	private static boolean compareText(String validationVal, String expectedValue, boolean strictFormatCheck) {
		return CompareUtility.compareString(validationVal, expectedValue, (!strictFormatCheck ? true : false), true,
				ValidationComparisonType.equals);
	}

	/**
	 * Tries in a fixed order. A length source decides alone, with no failure message. When both
	 * values are present and strictFormatCheck is off with a data type set, it tries the numeric
	 * or date comparison for the language, then the error range, then plain text. Strict checks or
	 * no data type use text only. A null on either side fails, with "null" in the message, and
	 * negation is applied last.
	 */
	private static ValidationStatus checkEquivalences(String validationVal, String expectedValue,
			ValidationModel expectVal, String defaultLanguage, boolean negateCondition,
			FrameworkValidationEntity actualVal, boolean errorRangeApplicable) {

		final AttributeDataType dataType = expectVal.getDataType();
		final boolean strictFormatCheck = expectVal.getStrictFormatCheck();
		final String source = expectVal.getSource();
		ValidationStatus status = ValidationStatus.FAIL;

		// Masking here follows the model's secret flag alone; EncryptUtil is not consulted, unlike
		// checkContains.
		String expectedLogValue = expectVal.isSecretValueInd() ? "****" : expectedValue;
		String actualLogValue = expectVal.isSecretValueInd() ? "****" : validationVal;

		if (source != null && ContentValidationSource.length.name().equalsIgnoreCase(source)) {

			ValidationComparisonType comparisionType = compareLength(String.valueOf(validationVal.length()),
					expectedValue);

			status = (comparisionType == ValidationComparisonType.equals) ? ValidationStatus.PASS
					: ValidationStatus.FAIL;

		} else if ((validationVal != null) && (expectedValue != null)) {
			// Even a NUMERIC or DATE attribute that fails its typed comparison still gets the
			// error-range and plain-text tries before it fails.
			if (!strictFormatCheck && (dataType != null)) {
				if (AttributeDataType.NUMERIC.equals(dataType)
						&& CompareUtility.compareNumber(validationVal, expectedValue, defaultLanguage)) {
					status = ValidationStatus.PASS;
				} else if (AttributeDataType.DATE.equals(dataType)
						&& CompareUtility.compareDate(validationVal, expectedValue, defaultLanguage)) {
					status = ValidationStatus.PASS;
				} else if (errorRangeApplicable && compareWithErrorRange(validationVal, expectedValue, expectVal.getErrorRange())) {
					status = ValidationStatus.PASS;
				} else if (status == ValidationStatus.FAIL && compareText(validationVal, expectedValue, strictFormatCheck)) {
					status = ValidationStatus.PASS;
				}

				// EXISTENCE validations get no failure message from this branch, though their
				// status is still FAIL.
				final ValidationType vType = ValidationType.getValidationType(expectVal.getValidationType());
				if (status == ValidationStatus.FAIL && !ValidationType.EXISTENCE.equals(vType)) {

					String failureMessage = String.format(
							"Actual value \"%s\" is not equal to expected value \"%s\".", actualLogValue,
							expectedLogValue);
					logger.warn(failureMessage);
					actualVal.setFailureMessage(failureMessage);

				}

			} else if (compareText(validationVal, expectedValue, strictFormatCheck)) {
				logger.info("Actual value \"{}\" equal to expected value \"{}\". ", actualLogValue, expectedLogValue);
				status = ValidationStatus.PASS;
			} else {
				String failureMessage = String.format("Actual value \"%s\" is not equal to expected value \"%s\".",
						actualLogValue, expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
			}

		} else {
			// Reached when either value is null and the source is not length; status is still FAIL
			// here, so the message is always written on this path.
			if (status == ValidationStatus.FAIL) {
				String failureMessage = String.format("Actual value \"%s\" is not equal to expected value \"%s\".",
						actualLogValue, expectedLogValue);
				logger.warn(failureMessage);
				actualVal.setFailureMessage(failureMessage);
			}

		}

		// Negation swaps PASS and FAIL after the message has been written, so notEqual reuses all
		// of the equality logic above.
		if (negateCondition && status != ValidationStatus.ERROR) {
			status = status == ValidationStatus.PASS ? ValidationStatus.FAIL : ValidationStatus.PASS;
		}

		return status;
	}

	/**
	 * Percentage tolerance with inclusive bounds: expected 100 with range 5 accepts 95 to 105, so
	 * 104.9 passes. A null or non-positive range returns false, and text that does not parse is
	 * logged and returns false.
	 */
	public static boolean compareWithErrorRange(String actualValue, String expectedValue, Double errorRange) {
		try {
			Double expectedNum = Double.parseDouble(expectedValue);
			Double actualNum = Double.parseDouble(actualValue);
	
			if (expectedNum == null || actualNum == null || errorRange == null || !(errorRange > 0.0)) {
				return false;
			}
	
			double lowerBound = expectedNum - (expectedNum * (errorRange / 100.0));
			double upperBound = expectedNum + (expectedNum * (errorRange / 100.0));
	
			return actualNum >= lowerBound && actualNum <= upperBound;
		} catch (NumberFormatException e) {
			logger.info("Error while parsing numbers for error range comparison: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * An explicit condition expression wins; otherwise the lowercased validation type is looked
	 * up, and anything unmatched defaults to "equals". An "in" on attribute id -3 becomes "anyOf".
	 * Names ValidationComparisonType does not accept return null, and the validation type must be
	 * non-null when there is no condition expression.
	 */
	public static ValidationComparisonType getComparisionType(ValidationModel expectVal) {
		String condition = "equals";
		if (expectVal.getConditionExpression() != null) {
			condition = expectVal.getConditionExpression();
		} else if (comparisionTypeMap.containsKey(expectVal.getValidationType().toLowerCase())) {
			condition = comparisionTypeMap.get(expectVal.getValidationType().toLowerCase());
		}
		// The null check comes first because getAttributeId returns a boxed value, and comparing a
		// null box with -3 would throw.
		if (condition.equalsIgnoreCase("in") && expectVal.getAttributeId() != null
				&& expectVal.getAttributeId() == -3) {
			condition = "anyOf";
		}
		return ValidationComparisonType.isValid(condition) ? ValidationComparisonType.compareIgnoringCase(condition)
				: null;
	}

	/**
	 * Returns "****" whenever isSecret is set, whatever the value, including null; otherwise the
	 * value is returned as given.
	 */
	public static String maskValue(String value, boolean isSecret) {
		return isSecret ? "****" : value;
	}

}
