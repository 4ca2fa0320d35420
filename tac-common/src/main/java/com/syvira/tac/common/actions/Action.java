package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * Action Super class which can have both pre and post actions defined by its
 * sub class. Custom action executors can be defined by extending this abstract
 * class
 * <p>
 * Actions are registered through {@link ActionManager} (like Rabbit MQ, stored
 * procedure, batch..etc)
 */
public abstract class Action implements InitializingBean {
	
	/**
	 * Defaults for every action: it runs at the framework and not from the agent. Subclasses that
	 * run on the agent change both in afterPropertiesSet.
	 */
	private ExecuteAt executeAt = ExecuteAt.FRAMEWORK;
	private boolean performActionFromAgent = false;

	/**
	 * @return the executeAt
	 */
	public ExecuteAt getExecuteAt() {
		return executeAt;
	}

	/**
	 * @param executeAt the executeAt to set
	 */
	public void setExecuteAt(ExecuteAt executeAt) {
		this.executeAt = executeAt;
	}

	/**
	 * @return the performActionFromAgent
	 */
	public boolean isPerformActionFromAgent() {
		return performActionFromAgent;
	}

	/**
	 * @param performActionFromAgent the performActionFromAgent to set
	 */
	public void setPerformActionFromAgent(boolean performActionFromAgent) {
		this.performActionFromAgent = performActionFromAgent;
	}

	/**
	 * performAction is used to perform the action       
 	*Return Type - <code>Status of the performed action</code>
	*
	*@return <code>Status of the performed action</code>
	*@see ValidationModel
	*@see FrameworkValidationEntity
	*/
	public abstract ValidationStatus performAction(final ValidationModel expectVal, final FrameworkValidationEntity actualVal);

	/**
	 * Methods used to enable or disable waiting for server response
	 *
	 */
	public abstract boolean waitForServerResponse();

	/**
	 * If all the action result needs to be updated into result parameters , then
	 * override this method and use below method to update to result parameter.
	 * <code>
	 * AgentCommonUtil agentCommonUtil =
	 * AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
	 * agentCommonUtil.updateResultParameterValue(String resultParameterName,String
	 * value); </code>
	 * 
	 * @param actualVal
	 * @param exportParamMap
	 */
	protected abstract void updateActionData(FrameworkValidationEntity actualVal, Map<String, Object> exportParamMap);
	
	/**
	 * The class is looked up by name at runtime, so this class needs no compile-time link to it.
	 * Any lookup failure is swallowed and yields null.
	 */
	private static Class getTestRunExecutionDataClass() {
		Class ret = null;
		
		try {
			ret = Class.forName("com.syvira.tac.agent.util.TestRunExecutionData");
		} catch(Exception e) {}
		
		return ret;
	}
	
	/**
	 * Returns null when the class or method is absent or the call throws, so callers must handle a
	 * null id.
	 */
	public static Integer getCurrentTestRunExecutionId() {
		Integer ret = null;
		
		try {
			Class clz = getTestRunExecutionDataClass();
			
			if (clz != null) {
				Method m = clz.getMethod("getCurrentTestRunExecutionId");
				if (m != null) {
					// The method is static, so the target is null. The null argument array means
					// the method is called with no arguments.
					ret = (Integer) m.invoke(null, null);
				}
			}
		} catch(Exception e) {}
		
		return ret;
	}
	
	/**
	 * Does nothing at all when the class or method cannot be found or the call fails.
	 */
	public static void setCurrentTestRunExecutionId(int testRunExecutionId) {
		try {
			Class clz = getTestRunExecutionDataClass();
			
			if (clz != null) {
				// This matches only a method with a primitive int parameter, not one taking
				// Integer.
				Method m = clz.getMethod("setCurrentTestRunExecutionId", int.class);
				if (m != null) {
					m.invoke(null, testRunExecutionId);
				}
			}
		} catch(Exception e) {}
	}

}
