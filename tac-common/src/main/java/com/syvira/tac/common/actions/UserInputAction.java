/*
 * Agent-side action that waits for a server response and turns the input action status carried on
 * the expected model into the step result.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UserInputAction extends GenericActions {

	@Override
	public void afterPropertiesSet() throws Exception {
		setExecuteAt(ExecuteAt.AGENT);
		ActionManager.addActionType(ActionTypes.USERINPUTACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return true;
	}
	
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> exportParamMap) {
		// Any status other than PASS, including null, gives FAIL.
		if (ValidationStatus.PASS == expectVal.getInputActionStatus()) {
			return ValidationStatus.PASS;
		}else {
			return ValidationStatus.FAIL;
		}
	}
}
