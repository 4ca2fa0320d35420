/*
 * Registers under ENDTESTEXECUTIONACTION for each technology that type supports, after setting
 * itself to execute at AGENT and to be performed from the agent. It does not wait for a server
 * response.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EndTestExecutionAction extends GenericActions {
	private static final Logger logger = LoggerFactory.getLogger(EndTestExecutionAction.class);

	List<String> executionLogs = new ArrayList<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		setExecuteAt(ExecuteAt.AGENT);
		setPerformActionFromAgent(true);
		ActionManager.addActionType(ActionTypes.ENDTESTEXECUTIONACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}

	/**
	 * Returns PASS without reading the validation model, the entity or the export map.
	 */
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> exportParamMap) {
		return ValidationStatus.PASS;
	}
}
