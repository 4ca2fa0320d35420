/*
 * Agent-side action that sleeps for the expected model's wait time, given in seconds, and then
 * passes. A wait time holding a variable expression is first resolved through TriggerHttp. The
 * string it used is kept in a field so that updateActionData, when called after executeAction, can
 * publish it as "waitTime" in the action map.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.TriggerHttp;
import com.syvira.tac.common.util.VariableUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Wait extends GenericActions {

	private static final Logger logger = LoggerFactory.getLogger(Wait.class);

	/**
	 * Shared between executeAction, which sets it, and updateActionData, which reads it; before
	 * the first execution it is null.
	 */
	String resWaitTime;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		setExecuteAt(ExecuteAt.AGENT);
		ActionManager.addActionType(ActionTypes.WAIT, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}

	@Override
	public void updateActionData(FrameworkValidationEntity actualVal, Map<String, Object> actionMap) {
		actionMap.put("waitTime", resWaitTime);
	}

	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> exportParamMap) {
		try {
		 	resWaitTime = expectVal.getWaitTime();
		 	// Expression path: for example a value that resolves to "5" is parsed and sleeps 5 *
		 	// 1000 = 5000 ms.
		 	if (resWaitTime!=null && VariableUtils.containsVariable(resWaitTime)) {
		 		TriggerHttp triggerHttp=null;
				 try{
					 triggerHttp = AutowireHelperUtil.getBeanObj(TriggerHttp.class);
				 }catch(Exception e){
					 e.printStackTrace();
				 }
		 		resWaitTime = triggerHttp.convertExpressionWaitTime(resWaitTime);
		 		int i=Integer.parseInt(resWaitTime);
		 		Thread.sleep(i * 1000);
				return ValidationStatus.PASS;
		 	}
			// Static path; a non-numeric value such as "abc" makes Long.valueOf throw, and the
			// catch below records "An invalid number was provided: abc.".
			if (expectVal.getWaitTime() != null) {
				Thread.sleep(Long.valueOf(expectVal.getWaitTime())*1000);
				return ValidationStatus.PASS;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			String failureMessage = null;
			if(resWaitTime.isEmpty()) {
				failureMessage = "The provided wait time is empty.";
			}else {
				failureMessage = String.format("An invalid number was provided: %s.", resWaitTime);
			}
			actualVal.setFailureMessage(failureMessage);
			throw new TACException("Test Error", e);
		}
		// Reached when the wait time is null or the sleep was interrupted.
		return ValidationStatus.FAIL;
	}

}
