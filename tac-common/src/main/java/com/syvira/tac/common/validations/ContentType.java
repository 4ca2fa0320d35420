/*
 * Passes when the subtype of the actual content type, parsed with Spring's MimeTypeUtils, equals
 * the expected value ignoring case. afterPropertiesSet registers the instance under CONTENT_TYPE.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

/**
 * Implements the content type validation.
 */

@Component
public class ContentType extends Validation {

    @Override
    public void afterPropertiesSet() throws Exception {
        ValidationManager.addValidationType(ValidationType.CONTENT_TYPE, this);
    }

    @Override
    public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> variablesMap, String defaultLanguage)
            throws JsonProcessingException {
        // Stays FAIL unless a successful parse yields a matching subtype.
        ValidationStatus status = ValidationStatus.FAIL;
        Object expectedType = expectVal.getExpectedValue();
        String actualValue = null;

        if (actualVal.getValue() != null) {
            actualValue = actualVal.getValue().toString();
        }

        MimeType type = null;

        // Any parse exception is logged and leaves type null, which leads to FAIL below.
        try {
            type = MimeTypeUtils.parseMimeType(actualValue);
        } catch (Exception e) {
            logger.error("Unable to parse the content type : {}", actualValue);
        }

        if (expectedType != null && type != null) {
            // Only the subtype is compared, so an expected "json" matches "application/json;
            // charset=UTF-8". The expected value is cast to String, so it must be one.
            if (((String) expectedType).equalsIgnoreCase(type.getSubtype())) {
                status = ValidationStatus.PASS;
            } else {
                logger.debug("Failing the content type validation as the actual type : {} is not same as expected : {}", type.getSubtype(), expectedType);
            }
        } else {
            logger.debug("Failing the content type validation as expected Type ({}) or actual type ({}) was null", expectedType, type);
        }
        return status;
    }

}
