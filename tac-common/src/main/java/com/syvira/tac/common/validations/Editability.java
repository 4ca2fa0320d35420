/*
 * Checks editability by delegating to GenericValidation.evaluateValidation with unit removal off.
 * afterPropertiesSet registers the instance under EDITABILITY.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Editability extends GenericValidation {

    @Override
    public void afterPropertiesSet() throws Exception {
        ValidationManager.addValidationType(ValidationType.EDITABILITY, this);

    }

    @Override
    public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> variablesMap, String defaultLanguage)
            throws JsonProcessingException {
        // false keeps evaluateValidation from stripping unit suffixes.
        return GenericValidation.evaluateValidation(expectVal,actualVal,defaultLanguage,false);
    }

}
