/*
 * Copies each name/value pair from the expected model's parameters into the test case variables
 * and the action map, and records what was set in the entity's execution logs. Values that hold a
 * variable expression are first resolved through AgentCommonUtil. Secret names, expressions or
 * resolved values are shown as "****" in logs but are stored unmasked. At startup the bean
 * registers itself with ActionManager as an agent-side action that does not wait for a server
 * response.
 */
package com.syvira.tac.common.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.NameValuePair;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.VariableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This SetParameterAction class does following 
 * * Validates and updates the given parameter value name to testcase variable details 
 * * Provides resolved value in execution log
 * 
 * The parameter value can be a static value or a variable expression.
 *
 */
@Component
public class SetParamterAction extends GenericActions{

	private static final Logger logger = LoggerFactory.getLogger(SetParamterAction.class);
	
	 /**
	  * Holds the entity's log list for the call in progress; executeAction replaces it at the
	  * start and writes it back to the entity at the end.
	  */
	 List<String> executionLogs =  new ArrayList<>();
	
	/**
	 * Marks the action to run on the agent and to be performed from there, then registers this
	 * bean under SETPARAMETERACTION.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		setExecuteAt(ExecuteAt.AGENT);
		setPerformActionFromAgent(true);
		ActionManager.addActionType(ActionTypes.SETPARAMETERACTION, this);
	}
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> actionMap) {
		AgentCommonUtil agentCommonUtil = null;
		 executionLogs = actualVal.getExecutionLogs();
		List<NameValuePair<String, String>> setParameteradata = new ArrayList<>();
		ObjectMapper obj = null;
		try {
			obj = new ObjectMapper();
			agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class); 
			// Round-trips the parameters through JSON to turn whatever object shape they have into
			// typed name/value pairs; any failure here is rethrown as TACException before any
			// variable changes.
			setParameteradata = obj.readValue(obj.writeValueAsString(expectVal.getParameters()),
	                new TypeReference<List<NameValuePair<String,String>>>(){});
		}catch(Exception e) {
			throw new TACException(e);
		}
		logger.info("Action started for set parameter action");
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		// The starting empty map is discarded; puts go into the map returned here.
		variablesMap = agentCommonUtil.parentParameterValue();
		for(NameValuePair<String,String> param : setParameteradata) {
			String parameterName = param.getName();
			String parameterValue = param.getValue();
			// First guess at secrecy from the name alone; for expressions it is widened below.
			boolean isSecretAttributeInd = EncryptUtil.isSecretParameterPresent(parameterName);
			String parameterLogValue = parameterValue;
			// Boolean.TRUE.equals treats a null result like false, so the value is then used as a
			// static literal.
			if(Boolean.TRUE.equals(VariableUtils.containsVariable(parameterValue))) {
				String expression = parameterValue;
				parameterValue = agentCommonUtil.getEvaluateExpression(parameterValue);
				// Combines the name-based secret flag with a check on the expression and its
				// resolved value.
				isSecretAttributeInd = isSecretAttributeInd || EncryptUtil.isSecretParameterOrEncryptedValue(expression, parameterValue);
				parameterLogValue = isSecretAttributeInd ? "****" : parameterValue;
				executionLogs.add(String.format("Evaluated value for parameter is '%s' ('%s').",parameterLogValue, expression));
				logger.info("Evaluated parameter value is :{}",parameterLogValue);		
			}
			// Masks static values too when only the name marks them secret.
			if(isSecretAttributeInd) {
				parameterLogValue = "****";
			}
			// Only a name that already exists triggers updateLatestVariables with the whole map; a
			// new name is put into the local map without that call.
			if(variablesMap.containsKey(parameterName)) {
				executionLogs.add(String.format("Setting value '%s' for parameter '%s'.",parameterLogValue, parameterName)); 
				logger.info("Updating parameter value {} for parameter is : {}",parameterName, parameterLogValue);	
					variablesMap.put(parameterName, parameterValue);
					agentCommonUtil.updateLatestVariables(variablesMap);
			}else {
				logger.info("Given set parameter is not used in testcase variables");
				executionLogs.add(String.format("Given parameter '%s' is not used in testcase variables.",parameterName)); 
				variablesMap.put(parameterName, parameterValue);
				executionLogs.add(String.format("Updating value '%s' for parameter '%s'.",parameterLogValue, parameterName)); 
				logger.info("Updated parameter value for {} is :{}",parameterName, parameterLogValue);
			}
			// The action map always receives the real resolved value, never the masked log form.
			actionMap.put(parameterName, parameterValue);
		}
		// Only the names are logged, values may hold secrets
		logger.info("Updated parameter value through the set parameter action is :{}", variablesMap.keySet());
		logger.info("Action completed for set parameter action");
		actualVal.setExecutionLogs(executionLogs);
		// Returns PASS on every path that gets past the parse step.
		return ValidationStatus.PASS;
	}
	@Override
	public boolean waitForServerResponse() {
		return false;
	}
	
}
