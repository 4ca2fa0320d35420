/*
 * Registers itself under REPEATACTION and does not wait for a server response. executeAction
 * ignores the model and the map and returns whatever status is already set on actualVal.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Repeat extends GenericActions {

	@Override
	public void afterPropertiesSet() throws Exception {
		ActionManager.addActionType(ActionTypes.REPEATACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}
	
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,Map<String, Object> exportParamMap) {
		// The status is passed through as it is, so this action never changes the outcome itself.
		return actualVal.getStatus();
	}

}
