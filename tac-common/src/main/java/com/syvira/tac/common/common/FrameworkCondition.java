/*
 * Spring condition that matches when any of three framework executor classes can be loaded through
 * the context's class loader. It tries Selenium, then API, then data executors in that order and
 * returns true at the first that loads. Only when all three fail does it return false. Each
 * attempt is traced to standard output, but only when the static sysOut flag is true.
 */
package com.syvira.tac.common.common;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches only when one of the framework executors is available on the classpath.
 *
 */
public class FrameworkCondition implements Condition {

    /**
     * Debug switch for the trace output; while false, every sysOut call prints nothing.
     */
    private static boolean sysOut = false;

    private static void sysOut(String message) {
        if (sysOut) {
            System.out.println(message);
        }
    }

	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Uses the condition context's class loader, unlike AgentCondition, which relies on
        // Class.forName.
        ClassLoader classLoader = context.getClassLoader();

        sysOut("========================================");
        sysOut("FrameworkCondition.matches() CALLED");
        sysOut("Thread: " + Thread.currentThread().getName());
        sysOut("ClassLoader: " + Thread.currentThread().getContextClassLoader());

		try {
			classLoader.loadClass("com.syvira.tac.framework.selenium.controller.SeleniumExecutor");
            sysOut("✓ Found SeleniumExecutor - returning true");
			return true;
		} catch (Exception ex) {
            sysOut("✗ SeleniumExecutor not found: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());

			try {
				classLoader.loadClass("com.syvira.tac.framework.api.controller.ApiExecutor");
                sysOut("✓ Found ApiExecutor - returning true");
				return true;
			} catch (Exception ex1) {
                sysOut("✗ ApiExecutor not found: " + ex1.getClass().getSimpleName() + " - " + ex1.getMessage());

				try {
					classLoader.loadClass("com.syvira.tac.framework.data.controller.DataExecutor");
                    sysOut("✓ Found DataExecutor - returning true");
					return true;
				} catch (Exception ex2) {
                    sysOut("✗ DataExecutor not found: " + ex2.getClass().getSimpleName() + " - " + ex2.getMessage());
                    sysOut("✗ FrameworkCondition returning FALSE");
                    sysOut("========================================");
					return false;
				}
			}
		}
	}

}
