package com.syvira.tac.framework.selenium.controller;

import com.syvira.tac.framework.common.client.AgentClient;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.util.FrameworkConstants;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The Selenium framework: its executor bean and its program. The agent starts it for a test run
 * with the system properties executionId and agentId, in the folder that holds the run's
 * agent-info and testrun properties; it fetches its properties from the agent, runs the command
 * loop and exits when the run has ended (0, or 1 when it could not run).
 */
@Component
public class SeleniumExecutor extends SeleniumCommonExecutor {

	public static void main(String[] args) {
		int exitCode = 0;
		try {
			run(args).close();
		} catch (Exception e) {
			e.printStackTrace();
			exitCode = 1;
		}
		System.exit(exitCode);
	}

	static ConfigurableApplicationContext run(String[] args) throws Exception {
		// The log configuration reads the log folder, file and level that prepare() takes from
		// the agent's environment, so it is read again once they are set.
		AgentClient.prepare();
		((LoggerContext) LogManager.getContext(false)).reconfigure();
		AgentClient.changeLogLevel(null);

		Executor.setFrameworkCode(FrameworkConstants.FRAMEWORK_CODE_SELENIUM, FrameworkConstants.TECHNOLOGY_CODE_WEB);
		SpringApplication application = new SpringApplication(FrameworkApplication.class);
		application.setWebApplicationType(WebApplicationType.NONE);
		// Field-injection cycles such as BrowserControls <-> SeleniumJavascriptExecutor.
		application.setAllowCircularReferences(true);
		ConfigurableApplicationContext context = application.run(args);
		AgentClient.getInstance().start();
		return context;
	}

	@SpringBootApplication(scanBasePackages = { "com.syvira.tac.framework", "com.syvira.tac.common",
			"com.syvira.aspect" })
	static class FrameworkApplication {
	}
}
