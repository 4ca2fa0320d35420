package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Dialog Actions, registered under the "DIALOGACTIONS" action type.
 * <p>
 * The action passes only when the status already set on the validation is
 * PASS; otherwise it fails.
 * 
 */
@Component
public class DialogActions extends GenericActions {

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registers this bean under every technology that DIALOGACTIONS supports.
		ActionManager.addActionType(ActionTypes.DIALOGACTIONS, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}

	/**
	 * Based on the status of the validation, DIALOG ACTIONS status is set
	 */
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> exportParamMap) {
		// Echoes the status already on the entity: PASS stays PASS, while null or any other status
		// gives FAIL.
		ValidationStatus status = actualVal.getStatus();
		if (status != null && ValidationStatus.PASS.equals(status)) {
			return ValidationStatus.PASS;
		} else {
			return ValidationStatus.FAIL;
		}
	}
}
