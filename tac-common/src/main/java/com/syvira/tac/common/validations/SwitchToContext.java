/*
 * Switch-to-context check for browser or popup contexts that registers under SWITCHTOCONTEXT at
 * bean initialization and delegates all comparison to GenericValidation.evaluateValidation.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class is for validating the switch to a browser / popup context.<br>
 * 
 */
@Component
public class SwitchToContext extends Validation {

	@Override
	public void afterPropertiesSet() throws Exception {
		ValidationManager.addValidationType( ValidationType.SWITCHTOCONTEXT,
												   this);

	}

	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                     Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		return GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, false);
	}

	@Override
	public boolean isAttributeBasedValidation(ValidationModel validationModel) {
		// Overrides the base default of true, marking this check as not tied to a form attribute.
		return false;
	}
	
	@Override
	public boolean isMandatoryValidation(){
		// Returns true where the base returns false, marking the check as mandatory.
		return true;
	}

}
