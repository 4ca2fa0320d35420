/*
 * Spring condition that matches only when the agent application class can be loaded with
 * Class.forName; any exception while loading gives false.
 */
package com.syvira.tac.common.common;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AgentCondition implements Condition {
	
	 public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		    try {
		        Class.forName("com.syvira.tac.agent.AgentApplication");
		        return true;
		    } catch (Exception e) {
		        return false;
		    }
		}

}
