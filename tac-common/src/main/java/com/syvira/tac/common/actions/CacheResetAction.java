/*
 * Registers one bean under CACHERESETACTION for each technology that type supports. It keeps the
 * FRAMEWORK execution setting it inherits from Action, does not wait for a server response, and
 * its executeAction returns PASS whatever inputs it gets.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * CacheReset Action registers the cache reset action type; its execution
 * always passes.
 *
 */
@Component
public class CacheResetAction extends GenericActions {

	@Override
	public void afterPropertiesSet() throws Exception {
		ActionManager.addActionType(ActionTypes.CACHERESETACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}

	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
										  Map<String, Object> exportParamMap) {

		return ValidationStatus.PASS;
	}

}
