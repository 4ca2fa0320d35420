/*
 * Boots the agent as a Spring Boot application and owns its process-wide state. A static
 * initializer runs before `main` and sets system properties that the log4j and Spring startup
 * read: the async logger selector, the dev-machine flag, the instance and agent IDs and the config
 * search path. It also routes stdout and stderr into log4j. `main` strips config arguments,
 * refuses to continue unless started in dev mode or via the bootstrapper, and starts the context.
 * `reload` and `shutdown` later close that static context from a separate thread. The bean methods
 * supply the executors, locators and logs servlet that the rest of the agent looks up.
 */
package com.syvira.tac.agent;

import com.syvira.tac.agent.controller.AgentController;
import com.syvira.tac.agent.util.AgentAdminExecutor;
import com.syvira.tac.agent.util.AgentExecutor;
import com.syvira.tac.agent.util.AsyncUpdaterThread;
import com.syvira.tac.agent.util.FrameworkQueueDetails;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.SupportProcesses;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.servlet.FileServlet;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;
import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@EnableScheduling
@EnableAsync
@EnableEncryptableProperties
@SpringBootApplication(scanBasePackages = { "com.syvira.tac.agent", "com.syvira.tac.common", "com.syvira.aspect",
		"com.syvira.tac.spyExecutor", "com.syvira.tac.framework" })
@Import({ PostConfiguration.class })
public class AgentApplication {

	// Replaced with a fresh context on every `reload`, so callers must read it each time rather
	// than cache it.
	private static ConfigurableApplicationContext context;

	// Command-line arguments minus any `--spring.config.location`/`--config` entries; these are
	// what Spring receives.
	private static List<String> appArgs = null;

	private static boolean startedViaBootstrapper = false;

	private static boolean isDevMode = false;

	private static boolean isDebugMode = false;

	private static boolean restartAgentForUpdate = false;

	private static boolean checkVersionUpgrade = false;

	private static String providedConfigFile = null;

	// Captured at class init, before `updateSpringConfigLocation` overwrites the property, so
	// repeated calls append the user's original location once instead of stacking their own
	// output.
	private static final String initialSpringConfigLocation = System.getProperty("spring.config.location");

	static {
		// Must be set before any log4j class loads, which is why the logger field comes after this
		// block.
		System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.async.BasicAsyncLoggerContextSelector");

		String userDir = System.getProperty("user.dir");
		// A marker file in the working directory or its parent marks a developer machine.
		boolean devMachine = new File(userDir + File.separator + "developer-machine.txt").exists();
		if (!devMachine) {
			devMachine = new File(userDir + File.separator + ".." + File.separator + "developer-machine.txt")
					.exists();
		}

		System.setProperty("IS_DEV_MACHINE", (devMachine ? "TRUE" : "FALSE"));
		String instanceId = System.getProperty("instance-id");
		if (instanceId == null) {
			// Without an explicit `instance-id`, one is built from day-of-year, hour, minute,
			// second and millisecond of startup.
			instanceId = new SimpleDateFormat("DDDHHmmssSSS").format(new Date());
		}
		System.setProperty("AGENT_INSTANCE_ID", instanceId);
		// Printed before the redirect below, so it reaches the real console.
		System.out.println("Using Agent 'instance-id' as " + instanceId);

		// Read agent ID from command line argument
		String agentId = System.getProperty("agent-id");
		if (agentId != null) {
			System.setProperty("CURRENT_AGENT_ID", agentId);
		}

		
		// From here on `System.out`/`System.err` output becomes log4j events at INFO and ERROR.
		PrintStream out = IoBuilder.forLogger("System.out").setLevel(Level.INFO).buildPrintStream();
		PrintStream err = IoBuilder.forLogger("System.err").setLevel(Level.ERROR).buildPrintStream();
		System.setOut(out);
		System.setErr(err);
		
		// Sets the default search path so it is in place even before `main` parses arguments.
		updateSpringConfigLocation(null);
	}

	// Declared after the static block so log4j starts only once the properties above are set.
	private static final Logger logger = LoggerFactory.getLogger(AgentApplication.class);
	
	// Builds the ordered `spring.config.location` list. With no prior property and argument
	// "my.properties" the result is
	// "classpath:tac-agent-defaults.properties,optional:file:./agent.properties,optional:file:my.properties";
	// Spring lets later entries override earlier ones. Null or blank input adds nothing.
	static void updateSpringConfigLocation(String userSpringConfigLocation) {
		String location = "classpath:tac-agent-defaults.properties,optional:file:./agent.properties";
		
		String existingLocation = initialSpringConfigLocation;
		if (existingLocation != null && !existingLocation.startsWith(location)) {
			location = location + "," + existingLocation;
		}
		
		if (userSpringConfigLocation != null && !userSpringConfigLocation.trim().isEmpty()) {
			location = location + ",optional:file:" + userSpringConfigLocation;
		}
		
		System.out.println("Setting Spring Config Location to (in specific order): " + location);
		System.out.println("Current directory: " + System.getProperty("user.dir"));
		System.setProperty("spring.config.location", location);
	}

	public static void main(String[] args) {
		appArgs = new ArrayList<String>();
		for (String arg: args) {
			if (arg.startsWith("--spring.config.location") || arg.startsWith("--config")) {
				// Takes the text after the first '='; with no '=' the index is -1 + 1 = 0, so the
				// whole argument is used.
				String configFile = arg.substring(arg.indexOf("=") + 1);
				// "agent.properties" is already in the default list, so it is not added a second
				// time.
				if (!"agent.properties".equals(configFile)) {
					providedConfigFile = configFile;
					updateSpringConfigLocation(configFile);
				}
			} else {
				appArgs.add(arg);
			}
		}
		String[] springArgs = appArgs.toArray(new String[0]);
		startedViaBootstrapper = appArgs.contains("--started-via-bootstraper");
		isDevMode = appArgs.contains("--dev");
		isDebugMode = appArgs.contains("--debug");
		if (isDevMode) {
			System.out.println("Agent started in Dev mode.");
		} else if (startedViaBootstrapper) {
			System.out.println("Agent started via bootstrapper.");
		} else {
			System.err.println("Agent is not started via bootstrapper.");
			System.err.println("Use command \"java -jar bootstrap-agent.jar\" to start the Agent.");
			System.err.println("You can adjust the startup settings in the 'agent.properties' file.");
			// Exits with the restart code rather than `EXITCODE_NORMAL`.
			System.exit(EXITCODE_RESTART);
		}

		SpringApplicationBuilder builder = new SpringApplicationBuilder(AgentApplication.class);
		builder.headless(false);
		context = builder.run(springArgs);
		System.setProperty("java.awt.headless", "false");

		// Helper processes start once per JVM, not again on reload, and only when configured.
		if (LoadConfigFile.getInstance().getPropertyAsString("process.preventlock") != null) {
			SupportProcesses.startPreventLockProcess();
		}
		if (LoadConfigFile.getInstance().getPropertyAsString("process.rdc-disconnect") != null) {
			SupportProcesses.startRdcDisconnectProcess();
		}
	}
	
	public static boolean isDevMode() {
		return isDevMode;
	}

	public static boolean isDebugMode() {
		return isDebugMode;
	}
	
	// Resolves the user's config path: absolute and existing as given, then existing relative to
	// the working directory, then under `AgentController.home`; if none exist the raw string is
	// returned.
	public static String getProvidedConfigFile() {
		if (providedConfigFile == null) {
			return null;
		}
		
		File configFile = new File(providedConfigFile);
		if (configFile.isAbsolute() && configFile.exists()) {
			return providedConfigFile;
		}
		
		if (configFile.exists() && configFile.getParentFile() != null && configFile.getParentFile().equals(new File(AgentController.home))) {
			return configFile.getAbsolutePath();
		}
		
		if (configFile.exists()) {
			return configFile.getAbsolutePath();
		}
		
		File homeConfigFile = new File(AgentController.home, providedConfigFile);
		if (homeConfigFile.exists()) {
			return homeConfigFile.getAbsolutePath();
		}
		return providedConfigFile;
	}

	@Autowired
	MasterAgentExecutor masterAgentExecutor;

	@Autowired
	RestUtil restUtil;

	@PreDestroy
	public void onExit() {
		// Runs on every context close, including the close inside `reload`, so the executor
		// started by `schedulingRunner` is stopped before a new one starts.
		masterAgentExecutor.stop();
	}

	public final static int EXITCODE_NORMAL = 0;
	public final static int EXITCODE_RESTART = 100;
	public final static int EXITCODE_UPDATE = 200;

	// Work happens on a separate non-daemon thread so the caller gets "success" immediately. The
	// thread keeps the JVM alive while no context is running. The agent ID is read before the
	// close and set again before the new context starts.
	public static String reload() {
		ApplicationArguments appArguments = context.getBean(ApplicationArguments.class);
		String agentId = LoadConfigFile.getAgentId();
		Thread thread = new Thread(() -> {
			setRestartAgentForUpdate(false);
			context.close();
			LoadConfigFile.setAgentId(agentId);
			// Reuses the original source arguments, config entries already stripped, while
			// `spring.config.location` still holds the list built at startup.
			context = SpringApplication.run(AgentApplication.class, appArguments.getSourceArgs());
			MasterAgentExecutor.setServerUrlExists(false);
		});
		thread.setDaemon(false);
		thread.start();
		return "success";
	}

	// The exit code is passed straight to `System.exit` after the context closes. "warning" is
	// returned only when not started via the bootstrapper, which after `main`'s check means dev
	// mode.
	public static String shutdown(int exitCode) {
		ApplicationArguments appArguments = context.getBean(ApplicationArguments.class);
		String agentId = LoadConfigFile.getAgentId();
		Thread thread = new Thread(() -> {
			LoadConfigFile.setAgentId(agentId);
			context.close();
			MasterAgentExecutor.setServerUrlExists(false);
			System.exit(exitCode);
		});
		thread.setDaemon(false);
		thread.start();
		if (startedViaBootstrapper) {
			return "success";
		} 
		return "warning";

	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Bean
	public CommandLineRunner schedulingRunner(@Qualifier("taskExecutor") TaskExecutor executor) {
		return new CommandLineRunner() {
			public void run(String... args) throws Exception {
				// `SimpleAsyncTaskExecutor` gives the master executor its own thread once the
				// context has started.
				executor.execute(masterAgentExecutor);
			}
		};
	}

	@Bean
	public TaskExecutor taskExecutor() {
		return new SimpleAsyncTaskExecutor();
	}

	// Prototype beans that take arguments are obtained with `getBean(name, args...)`, creating a
	// new instance on each call.
	@Bean(name = "seleniumLocatorAgent")
	@Scope("prototype")
	public SeleniumLocator getSeleniumLocator(Attribute attribute, FrameworkPhase phase) {
		return new SeleniumLocator(attribute, phase);
	}

	@Bean(name = "singleGroupLoctorAgent")
	@Scope("prototype")
	public SeleniumLocator getSingleGroupLocator(Attribute attribute, List<FieldDetail> locators,
			FrameworkPhase phase) {
		return new SeleniumLocator(attribute, locators, phase);
	}

	public static boolean getRestartAgentForUpdate() {
		return restartAgentForUpdate;
	}

	public static void setRestartAgentForUpdate(boolean restartAgentForUpdate) {
		AgentApplication.restartAgentForUpdate = restartAgentForUpdate;
	}

	public static boolean checkVersionUpgrade() {
		return checkVersionUpgrade;
	}

	public static void checkVersionUpgrade(boolean upgrade) {
		AgentApplication.checkVersionUpgrade = upgrade;
	}

	@Bean
	public ServletRegistrationBean logsServletBean() {
		File logsFolder = CommonUtility.LOGS_FOLDER;
		if (!logsFolder.exists()) {
			// `mkdir` creates only the last directory, so the parent must already exist.
			logsFolder.mkdir();
		}
		System.err.println(">>>> Registering Servlet: FileServlet as logsServletBean as logsServlet");
		// Serves the logs folder at both "/logs" and everything below it, with `basePath` limiting
		// it to that folder.
		ServletRegistrationBean registration = new ServletRegistrationBean(new FileServlet(), "/logs", "/logs/*");
		registration.setName("logsServlet");

		// Set static parameter at servlet registration level
		Map<String, String> initParams = new HashMap<>();
		initParams.put("basePath", logsFolder.getAbsolutePath());
		initParams.put("showFolders", "true");
		registration.setInitParameters(initParams);

		// A positive load-on-startup makes the servlet initialise at startup instead of on the
		// first request.
		registration.setLoadOnStartup(1);
		return registration;
	}

	@Bean(name = "agentExecutor")
	@Scope("prototype")
	public AgentExecutor initiateAgentExecutor(String agentId) {
		// Fails fast with a NullPointerException when no agent ID is passed.
		return new AgentExecutor(Objects.requireNonNull(agentId));
	}

	@Bean(name = "agentAdminExecutor")
	@Scope("prototype")
	public AgentAdminExecutor initiateAgentAdminExecutor(AgentExecutor agentExecutor) {
		return new AgentAdminExecutor(agentExecutor);
	}

	@Bean(name = "frameworkQueueDetails")
	@Scope("prototype")
	public FrameworkQueueDetails initiateFrameworkQueue(AgentExecutor agentExecutor) {
		return new FrameworkQueueDetails(agentExecutor);
	}

	@Bean(name = "asyncUpdaterThread")
	@Scope("prototype")
	public AsyncUpdaterThread initiateAsyncUpdaterThread(AgentExecutor agentExecutor) {
		return new AsyncUpdaterThread(agentExecutor);
	}
}
