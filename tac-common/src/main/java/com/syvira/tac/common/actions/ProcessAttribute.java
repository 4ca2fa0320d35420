/*
 * Registers itself under PROCESSATTRIBUTES and leaves the status already set on the entity
 * unchanged. When that status is FAIL, it also sets the failure message "Attribute is missing".
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reports a missing attribute when the processed attribute status is FAIL.
 */
@Component
public class ProcessAttribute extends GenericActions {
	

	@Override
	public void afterPropertiesSet() throws Exception {
		ActionManager.addActionType(ActionTypes.PROCESSATTRIBUTES, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}
	
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,Map<String, Object> exportParamMap) {
		
		
		// FAIL.equals is safe when the status is null, so a null status is simply returned.
		if (ValidationStatus.FAIL.equals(actualVal.getStatus())) {
		
			actualVal.setFailureMessage("Attribute is missing");
		}

				
		return actualVal.getStatus();
	}

	

}
