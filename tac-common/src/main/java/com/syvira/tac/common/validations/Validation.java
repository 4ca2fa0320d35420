package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationStatusDTO;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base for all validations. Subclasses register themselves in afterPropertiesSet, which Spring
 * calls after the bean's properties are set.
 */
public abstract class Validation implements InitializingBean {

	protected static final Logger logger = LoggerFactory
			.getLogger(Validation.class);

	/**
	 * Keyed by comparison type, or by the lowercase expected value for state checks; values are
	 * phrases for the expected-value line.
	 */
	private static Map<String, String> expectedValMessageMap = new HashMap<String, String>();

	/*
	 * Create the Hashmap to store the expected value message map
	 */
	static {
		expectedValMessageMap.put("equals", "is equals to");
		expectedValMessageMap.put("notEqual", "is other than");
		expectedValMessageMap.put("contains", "contains value");
		expectedValMessageMap.put("in", "is any of");
		expectedValMessageMap.put("notIn", "is other than");
		expectedValMessageMap.put("allOf", "values should be");
		expectedValMessageMap.put("inBetween", "value should be between");
		expectedValMessageMap.put("notBetween",
										"value should be outside the range from");
		expectedValMessageMap.put("greaterThan", "is greater than");
		expectedValMessageMap.put("lesserThan", "is lesser than");
		expectedValMessageMap.put("blank", "is");
		expectedValMessageMap.put("nonBlank", "is not");
		expectedValMessageMap.put("greaterOrEqual",
										"value is greater than or equal to");
		expectedValMessageMap.put("lesserOrEqual",
										"value is lesser than or equal to");
		expectedValMessageMap.put("editable", "Attribute is editable");
		expectedValMessageMap.put("noneditable", "Attribute is not editable");
		expectedValMessageMap.put("visible", "Attribute is visible");
		expectedValMessageMap.put("not-visible", "Attribute is not visible");
		expectedValMessageMap.put("opened", "New Browser/Popup is Opened");
		expectedValMessageMap.put("closed", "Specific Browser is Closed");
	}

	/**
	 * Only state checks have entries here. Each phrase is the opposite of the expected one,
	 * because it describes what was seen on failure.
	 */
	private static Map<String, String> actualValMessageMap = new HashMap<String, String>();

	/*
	 * Create the Hashmap to store the actual value message map
	 */
	static {
		actualValMessageMap.put("editable", "Attribute is not editable");
		actualValMessageMap.put("noneditable", "Attribute is editable");
		actualValMessageMap.put("visible", "Attribute is not visible");
		actualValMessageMap.put("not-visible", "Attribute is visible");
		actualValMessageMap.put("opened", "Browser/Popup is not Opened");
		actualValMessageMap.put("closed", "Browser is not closed");
	}

	/**
	 * This API is the single point to perform all the validation. As part of
	 * the validation this will compare the expected value (given by user) and
	 * the actual value (obtained from the AUT) and provides the validation
	 * status (PASS / FAIL / ERROR).
	 * 
	 * @param expectVal
	 *            : contains all the validation information to perform the
	 *            validation.
	 * @param actualVal
	 *            : contains what are the values obtained from the AUT and any
	 *            such additional information
	 * @param variablesMap
	 *            : contains testdata map present for that transaction and
	 *            scenario.
	 * @param defaultLanguage
	 *            : provides the default language code (Ex: en, ta, hi etc)
	 * @return : provides the validation status (PASS / FAIL / ERROR)
	 * @throws JsonProcessingException 
	 */
	abstract public ValidationStatus validate(ValidationModel expectVal,
														FrameworkValidationEntity actualVal,
														Map<String, Object> variablesMap,
														String defaultLanguage) throws JsonProcessingException;

	/**
	 * " does not " only on PASS. Compare does(), which returns "" only on FAIL, so ERROR gives "
	 * does not " there.
	 */
	protected String doesNot(ValidationStatus status) {
		if (status == ValidationStatus.PASS) {
			return " does not ";
		} else {
			return "";
		}
	}

	protected String does(ValidationStatus status) {
		if (status == ValidationStatus.FAIL) {
			return "";
		} else {
			return " does not ";
		}
	}

	protected String is(ValidationStatus status) {
		if (status == ValidationStatus.PASS) {
			return " is ";
		} else {
			return " is not ";
		}
	}

	protected String isNot(ValidationStatus status) {
		if (status == ValidationStatus.PASS) {
			return " is not ";
		} else {
			return " is ";
		}
	}

	/**
	 * Plain text uses a lone carriage return, not "\r\n".
	 */
	protected String newLine(boolean isHTML) {
		if (isHTML) {
			return "<br>";
		} else {
			return "\r";
		}
	}

	/**
	 * Builds the "Expected Value" and "Actual Value" lines for the given
	 * validation status, optionally formatted as HTML.
	 */
	protected String actualAndExpectedValueContent(ValidationStatusDTO validationStatusDTO,
															boolean isHtml) {
		StringBuilder exValStrBuilder = new StringBuilder();
		String expectedValue = validationStatusDTO.getExpectedValue();
		if (isHtml) {
			exValStrBuilder.append("<i>");
		}
		exValStrBuilder.append("Expected Value: ");
		if (isHtml) {
			exValStrBuilder.append("</i>");
		}
		// This starting value is always replaced below.
		String processedEmptyStringExpectedValue = "blank";
		// For EXISTENCE, values are shown as they are, with no blank substitution and no phrase
		// lookup.
		if (ValidationType.EXISTENCE.equals(validationStatusDTO.getValidationType())) {
			processedEmptyStringExpectedValue = expectedValue;
		} else {
			processedEmptyStringExpectedValue = substituteBlankForEmptyString(expectedValue,
																				  validationStatusDTO.getComparisonType(),
																				  true,
																				  validationStatusDTO);
		}
		exValStrBuilder.append(processedEmptyStringExpectedValue);
		exValStrBuilder.append(newLine(isHtml));
		if (isHtml) {
			exValStrBuilder.append("<i>");
		}
		exValStrBuilder.append("Actual Value: ");
		if (isHtml) {
			exValStrBuilder.append("</i>");
		}
		String actualValue = validationStatusDTO.getActualValue();
		String processedEmptyStringActualValue = "blank";
		if (validationStatusDTO.getValidationType().equals(ValidationType.EXISTENCE)) {
			processedEmptyStringActualValue = actualValue;
		} else {
			processedEmptyStringActualValue = substituteBlankForEmptyString(actualValue,
																				validationStatusDTO.getComparisonType(),
																				false,
																				validationStatusDTO);
		}
		exValStrBuilder.append(processedEmptyStringActualValue);
		exValStrBuilder.append(newLine(isHtml));
		return exValStrBuilder.toString();
	}

	/**
	 * This API is used to replace blank for empty string. Eg: For expected
	 * value is equals, replaced the value with "Actual value is equals to". If
	 * the value is null or empty, "blank" is returned.
	 */
	protected String substituteBlankForEmptyString(String value,
																String comparisionType,
																boolean expectedValue,
																ValidationStatusDTO validationStatusDto) {
		String blank = "blank";
		String message = "";
		// Null or whitespace-only values become "blank" before any lookup.
		if (value == null || value.trim().isEmpty()) {
			// empty string or null value
			return blank;
		} else {
			// With no comparison type, the lookup uses the DTO's expected value lowercased, not
			// the value passed in. Only all-lowercase keys can match, and an unknown key gives
			// null.
			if (comparisionType == null) {
				return expectedValue ? expectedValMessageMap.get(validationStatusDto.getExpectedValue()
																				.toLowerCase())
											: actualValMessageMap.get(validationStatusDto.getExpectedValue()
																						 .toLowerCase());
			}
			if (expectedValue) {
				if (expectedValMessageMap.containsKey(comparisionType)) {
					// Each comma becomes "and", e.g. "10 , 20" becomes "10 and 20".
					if (comparisionType.equals("inBetween")
								|| comparisionType.equals("notBetween")) {
						value = value.replace(",", "and");
					}
					// e.g. "equals" with "5" gives "Actual is equals to 5". An unknown comparison
					// type gives the bare value.
					message = "Actual "
									  + expectedValMessageMap.get(comparisionType)
									  + " ";
				}
			}
			// The placeholders become words after the prefix is built, e.g. "Actual is equals to
			// blank". On the actual side there is no prefix.
			if (value.equals("<blank>")) {
				value = blank;
			} else if (value.equals("<non-blank>")) {
				value = "non-" + blank;
			}
		}
		return message + value;
	}

	/**
	 * The result is "Error: ", optionally followed by "Actual value", with italics only when
	 * isHtml is set.
	 */
	protected String getFullErrorTag(boolean showAsActualValue, boolean isHtml) {
		StringBuilder errorTag = new StringBuilder();

		if (isHtml) {
			errorTag.append("<i>");
		}
		errorTag.append("Error: ");
		if (isHtml) {
			errorTag.append("</i>");
		}
		if (showAsActualValue) {
			errorTag.append("Actual value");
		}
		return errorTag.toString();
	}

	public boolean isAttributeBasedValidation(ValidationModel validationModel) {
		return true;
	}

	/**
	 * Sentinel value used when the attribute is not found. Visibility overrides it.
	 */
	public String getAttributeNotFoundDefaultValue() {
		return "$TAC_ATTRIBUTE_NOT_FOUND$";
	}

	public boolean handleAttributeNotFoundError() {
		return false;
	}
	
	public boolean isMandatoryValidation(){
		return false;
	}

	/**
	 * 
	 * This API is used to change the attribute name dynamically.
	 * 
	 * eg: suppose value is testdata("test1") and oldattributename is test and
	 * newattributename is xyz , then final value should be testdata("xyz1").
	 * 
	 */
	public String renameAttribute(String value, String oldAttributeName,
										  String newAttributeName) {
		// oldAttributeName and newAttributeName are both matched and inserted literally. The
		// lookbehind accepts three spacings of testdata(" and replaces only that leading text.
		Pattern pattern = Pattern.compile("(?<=testdata\\(\"|testdata \\(\"|testdata\\( \")"
												  + Pattern.quote(oldAttributeName));
		Matcher matcher = pattern.matcher(value);
		value = matcher.replaceAll(Matcher.quoteReplacement(newAttributeName));
		return value;
	}

	/**
	 * Always HTML italics, whatever the output format.
	 */
	protected String getExistenceErrorLog(
			ValidationStatusDTO validationStatusDTO) {
		StringBuilder errorTag = new StringBuilder();
		errorTag.append("<i>");
		errorTag.append("Error: ");
		errorTag.append("</i>");
		errorTag.append(validationStatusDTO.getActualValue());
		return errorTag.toString();
	}
}
