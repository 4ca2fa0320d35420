/*
 * Starts one AgentExecutor per configured agent ID and keeps them in a static map keyed by ID,
 * which the static lookup helpers and the pause, resume and stop methods all read. run() has to
 * have registered an executor before those lookups find it. The first executor is submitted and
 * waited on until it finishes initializing, while each later one is marked initialized and simply
 * submitted. With no IDs configured, the agent registration page is opened in Chrome instead. A
 * static initializer prepares the shared DQV class loader on a background thread when the class
 * loads.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.common.actions.DQVAction;
import com.syvira.tac.common.communication.commands.BaseCommand;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.ClassPathUtil;
import com.syvira.tac.common.windows.WindowsBrowserUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class MasterAgentExecutor implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(MasterAgentExecutor.class);
	private static boolean serverUrlExists = false;

	@Autowired
	@Qualifier("taskExecutor")
	TaskExecutor taskExecutor;

	@Autowired
	RestUtil restUtil;

	private Set<String> agentIds = new HashSet<>();
	/**
	 * Static so the static getters can reach an executor by agent ID; filled only by run().
	 */
	private static Map<String, AgentExecutor> agentExecutorMap = new ConcurrentHashMap<>();
	
	private Thread thread;

	private static ClassLoader dqvClassLoader;

	static {
		// Runs on its own thread so that resolving the class loader and loading and initializing
		// the named class does not hold up class initialization; a missing class is only logged.
		new Thread() {

			@Override
			public void run() {
				ClassLoader dqvClassLoader = getDqvClassLoader();
				try {
					Class.forName("com.syvira.data.comparison.DataQualityValidator", true, dqvClassLoader);
					logger.info("DataQualityValidator class pre-loaded successfully");

				} catch (ClassNotFoundException e) {
					logger.error("Error while getting DataQualityValidator class", e);
				}
			}

		}.start();
	}

	@Override
	public void run() {
		thread = Thread.currentThread();
		
		// Order is agent.agentId first, then the agent.agentIds entries, with duplicates dropped;
		// e.g. agentId=A and agentIds=B,A gives [A, B], so A is the executor waited on below.
		agentIds = LoadConfigFile.getInstance().getMasterAgentIds();

		if (agentIds == null || agentIds.isEmpty()) {
			logger.info("Agent id is not found in properties. So proceeding with agent registration.");
			// Agent ID 0 in the path is used for registration when no ID is configured yet.
			WindowsBrowserUtil.openBrowserProfile(Browser.CHROME, "agent/v1/agents/0/agentRegistration");

		} else {
			boolean isFirstIteration = true;
			for (String agentId : agentIds) {

				AgentExecutor agentExecutor = getAgentExecutorBean(agentId);

				// Executors after the first are marked initialized before submission; the first is
				// left to initialize itself and is waited on below.
				if (!isFirstIteration) {
					agentExecutor.markAsInitialized();
				}

				agentExecutorMap.put(agentId, agentExecutor);

				taskExecutor.execute(agentExecutor);

				/* Wait for the initial thread , so we can execute the agent only after performing the initial checks. */
				if (isFirstIteration) {
					// Blocks this thread until the first executor finishes initializing, so no
					// other agent is submitted before then.
					agentExecutor.waitForInitialization();
					isFirstIteration = false;
				}

				logger.info("Agent initialization done for agentId : {}", agentId);
			}
		}
	}

	public void stop() {
		if (agentIds != null && !agentIds.isEmpty()) {
			for (String agentId : agentIds) {
				if (agentId != null) {
					// Sets the thread-local agent ID and the logging MDC to this agent before
					// stopping it and sending the terminate call, so anything that reads the
					// thread's agent ID during these steps sees this agent.
					LoadConfigFile.setAgentId(agentId);
					
					AgentExecutor agentExecutor = getAgentExecutor(agentId);
					if (agentExecutor != null) {
						agentExecutor.stop();
					}

					/* Intimate the server that the given agent is terminated. */
					restUtil.postData("terminate/" + agentId, "AGENT_SHUTDOWN_INDICATOR", null);
				}
			}
		}

		logger.info("Agent terminated");
	}

	public static void setServerUrlExists(boolean serverUrlExist) {
		serverUrlExists = serverUrlExist;
	}

	public static FrameworkQueueDetails getFrameworkQueueDetails(String agentId) {
		return Objects.requireNonNull(agentExecutorMap.get(agentId).getFrameworkQueueDetail());
	}

	public static Map<Integer, TestRunLogger> getTestRunLoggerMap(String agentId) {
		return agentExecutorMap.get(agentId).getLoggerMap();
	}

	public static AgentExecutor getAgentExecutor(String agentId) {
		if (!agentExecutorMap.isEmpty()) {
			// Returns null only while no executor is registered; once the map has entries, an
			// unknown ID throws NullPointerException naming that ID.
			return Objects.requireNonNull(agentExecutorMap.get(agentId), "Agent Executor not found for agentId : " + agentId);
		}

		return null;
	}

	public static boolean isServerUrlExists() {
		return serverUrlExists;
	}

	private AgentExecutor getAgentExecutorBean(String agentId) {
		AgentExecutor agentExecutorObj = null;

		try {
			agentExecutorObj = (AgentExecutor) AutowireHelperUtil.getBeanByConstructorParams("agentExecutor", new Object[] { agentId });
			
		} catch (Exception e) {
			logger.error("Error while obtaining the Agent Executor bean", e);
		}

		return agentExecutorObj;
	}

	public static AsyncUpdaterThread getAsyncUpdaterThread(String agentId) {
		return Objects.requireNonNull(agentExecutorMap.get(agentId).getAsyncUpdaterThread());
	}

	public static void waitOnTestRunPause(int testRunExecutionId, String agentId) {
		logger.info("testRunExecutionId : {}, agentId : {}", testRunExecutionId, agentId);
		// Non-positive run IDs and a null agent are ignored; otherwise the matching test executor,
		// if any, blocks the calling thread while its run is paused.
		if (testRunExecutionId > 0 && agentId != null) {
			AgentExecutor agentExecutor = getAgentExecutor(agentId);
			if (agentExecutor != null) {
				AgentExecutor.Executor testExecutor = (AgentExecutor.Executor) agentExecutor.getExecutorMap().get(testRunExecutionId);
				if (testExecutor != null)
					testExecutor.waitIfPaused();
			}
		}
	}

	public void pauseAllAgentExecutors(BaseCommand command) {
		String currentAgentId = command.getSenderReferenceId();

		agentExecutorMap.forEach((agentId, agentExecutor) -> {
			// The command's sender is skipped, so a pause sent by agent A pauses every other
			// registered agent but not A.
			if (!currentAgentId.equals(String.valueOf(agentId)))
				agentExecutor.pause();
		});
	}

	public void resumeAllAgentExecutors(BaseCommand command) {
		String currentAgentId = command.getSenderReferenceId();

		agentExecutorMap.forEach((agentId, agentExecutor) -> {
			if (!currentAgentId.equals(String.valueOf(agentId)))
				agentExecutor.resume();
		});
	}

	/**
	 * It will set only during the first time of the application launch.
	 */
	public static synchronized ClassLoader getDqvClassLoader() {
		if (dqvClassLoader == null) {
			// Reuses a loader DQVAction already holds; otherwise builds one and hands it back to
			// DQVAction so both share one instance. Synchronized so the static-initializer thread
			// and other callers create it at most once.
			if (DQVAction.getDqvClassLoader() != null) {
				dqvClassLoader = DQVAction.getDqvClassLoader();

			} else {
				dqvClassLoader = ClassPathUtil.getDQVClassLoader();
				DQVAction.setDqvClassLoader(dqvClassLoader);
			}
		}

		return dqvClassLoader;
	}

}
