/*
 * Keeps a static registry that maps each TransactionTechnology to validations keyed by name.
 * Validation beans fill it through the addValidationType overloads, called from
 * afterPropertiesSet. getValidation reads it by ValidationType name and falls back to the
 * generic-validation entry, so a lookup sees only validations registered before the call.
 */
package com.syvira.tac.common.validations;

import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ValidationManager {
	
	protected static final Logger logger = LoggerFactory.getLogger(ValidationManager.class);
	
	public static final String GENERIC_ERROR_MESSAGE_VALIDATION = "GENERIC-ERROR-MESSAGE-VALIDATION";
	public static final String GENERIC_VALIDATION = "GENERIC-VALIDATION";
	
	/**
	 * Shared by all instances; a second put under the same technology and key replaces the earlier
	 * validation.
	 */
	private static Map<TransactionTechnology, Map<String, Validation>> validationMap = new HashMap<TransactionTechnology, Map<String, Validation>>();
	
	public Validation getValidation(TransactionTechnology transactionTechnology, ValidationType validationType){
		Map<String, Validation> techValidationMap = getValidationMapFor(transactionTechnology);
		Validation ret = techValidationMap.get(validationType.name());
		// For example, if VISIBILITY has no web entry, the web GENERIC-VALIDATION entry is
		// returned, or null if that is also absent.
		if(ret == null){
			logger.info("Unable to find validation for {} technology and validation type = {}. Defaulting to Generic Validation.", transactionTechnology, validationType);
			ret = techValidationMap.get(GENERIC_VALIDATION);
		}
		return ret;
	}
	
	
	public static void addValidationType(TransactionTechnology transactionTechnology, String validationType, Validation validation) {
		Map<String, Validation> techValidationMap = getValidationMapFor(transactionTechnology);
		techValidationMap.put(validationType, validation);
		logger.info("Adding new validation '{}' for {} technology and validation type = {}", 
							validation.getClass().getName(), transactionTechnology, validationType);
	}
	
	public static void addValidationType(ValidationType validationType, Validation validation) {
		// A validation type with no supported technologies is registered nowhere.
		for (TransactionTechnology tech : validationType.getSupportedTechnologies()) {
			addValidationType(tech, validationType.name(), validation);
		}
	}
	
	public static void addValidationType(TransactionTechnology transactionTechnology, ValidationType validationType, Validation validation) {
		addValidationType(transactionTechnology, validationType.name(), validation);
	}
	
	private static Map<String, Validation> getValidationMapFor(TransactionTechnology transTechnology){
		// Creates the inner map on first use, so getValidation for an unregistered technology adds
		// an empty map and then returns null.
		if(!validationMap.containsKey(transTechnology)){
			validationMap.put(transTechnology, new HashMap<String, Validation>());
		}
		return validationMap.get(transTechnology);
	}

}
