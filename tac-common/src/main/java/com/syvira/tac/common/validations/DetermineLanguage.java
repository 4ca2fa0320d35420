/*
 * Finds a language for the entity. It parses the actual value as a JSON map and walks it until an
 * entry's value matches a key of the expected map. It then stores that key's mapped value as the
 * language and "key : value" as the actual value. If the entity still has no language afterwards,
 * the check fails and the entity is given English with a blank actual value. isMandatoryValidation
 * returns true, and afterPropertiesSet registers the instance under DETERMINELANGUAGE.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CompareUtility;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DetermineLanguage extends Validation  {

    @Override
    public void afterPropertiesSet() throws Exception {
        ValidationManager.addValidationType(ValidationType.DETERMINELANGUAGE, this);
    }

        @Override
     public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
        ValidationStatus validationStatus = null;
        Map<String, Object> expectedValMap = expectVal.getExpectedValues();
        Map<String, Object> actualValues = null;
        // The value's toString must be a JSON object; otherwise Jackson throws the declared
        // JsonProcessingException.
        if (actualVal.getValue() != null)
             actualValues =(new ObjectMapper()).readValue(actualVal.getValue().toString(),new TypeReference<Map<String, Object>>(){});
        // stop at the first actual entry that matches an expected language
        if (actualValues != null) {
        outer:
        for (Map.Entry<String, Object> actualValEntry : actualValues.entrySet())
        {
            for (Map.Entry<String, Object> expectedValEntry : expectedValMap.entrySet()) {
                // The first match in the maps' iteration order wins, and the labeled break ends
                // both loops there.
                if (CompareUtility.compareString(actualValEntry.getValue(), expectedValEntry.getKey(), true, true, ValidationComparisonType.equals)) {
                    actualVal.setLanguage(expectedValEntry.getValue());
                    String actualValue =actualValEntry.getKey() + " : "+ actualValEntry.getValue();
                    actualVal.setActualValue(actualValue);
                    break outer;
                }
            }
        }
        }

        // A language already set on the entity before this call also yields PASS, even when
        // nothing matched.
        if (actualVal.getLanguage()==null)
        {   validationStatus = ValidationStatus.FAIL;
            actualVal.setActualValue("");
            actualVal.setLanguage("English");
        }else
            validationStatus = ValidationStatus.PASS;
       return validationStatus;

    }

    @Override
    public boolean isMandatoryValidation() {
        return true;
    }
}
