/*
 * Visibility check for form attributes that registers under VISIBILITY and delegates comparison to
 * the static GenericValidation.evaluateValidation.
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
 * This class is for validating display / hidden of attributes in a form.<br>
 * 
 */
@Component
public class Visibility extends GenericValidation {

	@Override
	public void afterPropertiesSet() throws Exception {
		ValidationManager.addValidationType( ValidationType.VISIBILITY,
												   this);
	}
	
	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                     Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		return GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, false);
	}
	
	@Override
	public String getAttributeNotFoundDefaultValue() {
		// Replaces the base placeholder $TAC_ATTRIBUTE_NOT_FOUND$ with "Not-Visible" as the value
		// for a missing attribute.
		return "Not-Visible";
	}
	
	@Override
	public boolean handleAttributeNotFoundError() {
		// Returns true where the base returns false, so this validation opts in to handling
		// attribute-not-found itself.
		return true;
	}

}
