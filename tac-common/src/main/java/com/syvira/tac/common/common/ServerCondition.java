/*
 * Spring condition that matches only when at least one of two build-version classes can be loaded
 * from the classpath. Both lookups run once, in the static initializer, and their failures are
 * swallowed so that this class still loads. Each later call to matches reads the cached result and
 * ignores the context and metadata it is given.
 */
package com.syvira.tac.common.common;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ServerCondition implements Condition {
    private static Class checkerServer = null;
    private static  Class checkerTenantAdmin = null;

    static {
        try {
            checkerServer = Class.forName("com.syvira.tac.serverweb.util.BuildVersion");

        } catch (Exception ex) {
            //ignore
        }

        try {
            checkerServer = Class.forName("com.syvira.tenantadmin.util.BuildVersion");

        } catch (Exception ex) {
            //ignore
        }
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Custom logic to determine if the condition is met
        if (checkerServer == null && checkerTenantAdmin == null) {
            return false; // Condition not met
        } else {
            return true;
        }
    }
}
