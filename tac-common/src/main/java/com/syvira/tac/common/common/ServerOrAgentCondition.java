package com.syvira.tac.common.common;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ServerOrAgentCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Matches when the servlet API is on the classpath
        try {
            Class.forName("javax.servlet.Filter");
            return true;
        } catch (Exception e) {
            // Servlet API not available
            return false;
        }
    }
}
