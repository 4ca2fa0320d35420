/*
 * Registers each concrete subclass instance, after Spring sets its properties, as the generic
 * error-message validation for web and API transactions.
 */
package com.syvira.tac.common.validations;

import com.syvira.tac.common.enums.TransactionTechnology;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class GenericErrorMessageValidation extends Validation {
	
	protected static final Logger logger = LoggerFactory
			.getLogger(GenericErrorMessageValidation.class);
	
	@Override
	public void afterPropertiesSet() throws Exception {
		
		// The string key bypasses ValidationType's supported technologies, so both technologies
		// are listed explicitly.
		ValidationManager.addValidationType(TransactionTechnology.WEB, 
										   ValidationManager.GENERIC_ERROR_MESSAGE_VALIDATION, 
										   this);
		
		ValidationManager.addValidationType(TransactionTechnology.API, 
										   ValidationManager.GENERIC_ERROR_MESSAGE_VALIDATION, 
										   this);

	}

}
