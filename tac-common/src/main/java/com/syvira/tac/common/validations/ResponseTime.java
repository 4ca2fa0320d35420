/*
 * Response-time check that registers itself with ValidationManager at bean initialization and
 * hands every comparison to the static GenericValidation.evaluateValidation.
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
 * This class is for validating the response time.<br>
 * 
 */
@Component
public class ResponseTime extends Validation {

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registers under RESPONSE_TIME for each technology that ValidationType lists as
		// supported.
		ValidationManager.addValidationType(ValidationType.RESPONSE_TIME, this);
	}

	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                     Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		// Passes false as the last argument, as the context and visibility checks here also do;
		// the variables map is not forwarded.
		return GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, false);
	}

}
