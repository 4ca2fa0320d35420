/*
 * Checks the result of returning from a browser or popup context. It settles a closed-context
 * expectation and a browser context with failIf "0" itself, and passes everything else to
 * GenericValidation.evaluateValidation. It reports itself as mandatory and not attribute-based.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CommonUtility;

import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * This class is for validating the return from a browser / popup context.<br>
 * 
 */
@Component
public class ReturnFromContext extends Validation {

	@Override
	public void afterPropertiesSet() throws Exception {
		ValidationManager.addValidationType( ValidationType.RETURNFROMCONTEXT,
												   this);

	}

	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                     Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		String expectedValue = CommonUtility.getAsString(expectVal.getExpectedValue());
		String actualValue = CommonUtility.getAsString(actualVal.getValue());
		// A null expected or actual string throws NullPointerException with these messages instead
		// of returning a status.
		Objects.requireNonNull(expectedValue, "Expected value cannot be null");
		Objects.requireNonNull(actualValue, "Actual value cannot be null");
		// When ValidationStatus.getValidationStatus maps the actual text to ERROR, no comparison
		// is made.
		if(ValidationStatus.ERROR == ValidationStatus.getValidationStatus(actualValue)) {
			// It indicates there is some error while getting actual value for validation
			return ValidationStatus.ERROR;
		}
		// The match on "Closed" is case-sensitive. For example, actual "closed by tac" passes
		// through equalsIgnoreCase, but actual "closed" fails because the plain "Closed" check is
		// exact.
		if("Closed".equals(expectedValue)) {
			boolean ret = "Already Closed".equalsIgnoreCase(actualValue) || "Closed by TAC".equalsIgnoreCase(actualValue)
					|| "Closed".equals(actualValue);
			return ret ? ValidationStatus.PASS : ValidationStatus.FAIL;
		}
		
		if(expectVal.getContextType().equalsIgnoreCase("browser") && "0".equals(expectVal.getFailIf())) {
			return ValidationStatus.PASS;
		}
		
		return GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, false);
	}

	@Override
	public boolean isAttributeBasedValidation(ValidationModel validationModel) {
		return false;
	}
	
	@Override
	public boolean isMandatoryValidation(){
		return true;
	}

}
