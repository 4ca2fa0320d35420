/*
 * Registers a do-nothing action under SYNCBROWSERACTION that ignores its inputs, always returns
 * PASS and does not wait for a server response.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SyncBrowserAction extends GenericActions {

	@Override
	public void afterPropertiesSet() throws Exception {
		ActionManager.addActionType(ActionTypes.SYNCBROWSERACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}
	
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> exportParamMap) {
		
		//Do Nothing
		return ValidationStatus.PASS;
	}

}
