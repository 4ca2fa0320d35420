/*
 * Builds the readable expected condition for an existence check and stores it back on the expected
 * model, as the EXISTENCE handler registered with ValidationManager. It compares nothing itself
 * and returns the status already on the actual entity. The text comes from conditionFormationMap:
 * keyed by the expected value when visibility and editability are both "any", by doesNotExist when
 * that is expected, and otherwise AttributeExists followed by the visibility and editability part
 * from formExpectedValueForExistence.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Existence extends GenericValidation {
	private static final String DOESNOTEXIST = "doesNotExist";
	private static final String exists = "exists";

	@Override
	public void afterPropertiesSet() throws Exception {
		ValidationManager.addValidationType(ValidationType.EXISTENCE, this);
	}

	@Override
	public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> variablesMap, String defaultLanguage) throws JsonProcessingException {
		Map<String, Object> expectedValMap = new HashMap<>();
		expectedValMap.put("visibility", expectVal.getVisibility());
		expectedValMap.put("editability", expectVal.getEditability());
		StringBuilder expectedValue = new StringBuilder();
		// Both fields must equal "any" for the expected value itself to be the lookup key; a key
		// absent from the map makes StringBuilder append the text null.
		if ((expectedValMap.get("visibility") != null && expectedValMap.get("visibility").equals("any"))
				&& (expectedValMap.get("editability") != null && expectedValMap.get("editability").equals("any"))) {
			expectedValue.append(conditionFormationMap.get(expectVal.getExpectedValue()));
		} else if (expectVal.getExpectedValue() != null && expectVal.getExpectedValue().equals(DOESNOTEXIST)) {
			expectedValue.append(conditionFormationMap.get(DOESNOTEXIST));
		} else {
			expectedValue.append(conditionFormationMap.get("AttributeExists"));
			expectedValue.append(formExpectedValueForExistence("visibility", "editability", expectedValMap));
		}
		expectVal.setExpectedValue(expectedValue.toString());
		// The status comes unchanged from the entity; this method only rewrites the expected text.
		return actualVal.getStatus();
	}
}
