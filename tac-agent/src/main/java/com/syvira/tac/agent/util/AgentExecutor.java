/*
 * Runs one agent's main loop and hands out the commands the server sends it. run opens the browser
 * on a registration or launch page and waits until the server URL, agent id and tenant id are set.
 * It then makes first contact with the server and releases initializeLatch, and after that polls
 * the server for the next command in a loop and dispatches it. Commands for a test run go to an
 * inner Executor: each test run execution id gets one, with its own queue and thread, and it
 * forwards phases to the shared FrameworkQueueDetails. serverCallTriggerQueue sets the pace of the
 * loop: after each command the loop waits for a message from addMessageToServerCallQueue, or for a
 * timeout, before it calls the server again. heartBeat reports to the server once a minute, but
 * only after first contact.
 */
package com.syvira.tac.agent.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.dto.UnregisterdAgentInfo;
import com.syvira.tac.agent.service.AgentRegistrationService;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.agent.service.FileBrowserService;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.FileListResponseDto;
import com.syvira.tac.common.dto.PreviewResponseDto;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.windows.WindowsBrowserUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.Scheduled;

public class AgentExecutor implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(AgentExecutor.class);

	/**
	 * A signal queue that wakes the main loop. Its messages are only logged or thrown away, so
	 * what counts is that one is there. Being unbounded, put on it does not block.
	 */
	private BlockingQueue<String> serverCallTriggerQueue = new LinkedBlockingQueue<>();
	/**
	 * Maps a test run execution id to its Executor. Entries are added only through
	 * getOrCreateExecutor, and nothing in this class removes them.
	 */
	private Map<Integer, Executor> executorMap = new ConcurrentHashMap<>();
	/**
	 * Handed to TestRunLogger.uploadOldTestRunLogs during first contact, and exposed through the
	 * getter.
	 */
	private final Map<Integer, TestRunLogger> loggerMap = new ConcurrentHashMap<>();
	/**
	 * Keeps both the main loop and waitForInitialization going. It is volatile because stop clears
	 * it from another thread.
	 */
	volatile boolean flag = true;
	/**
	 * Set at the start of run so that stop can join the loop thread.
	 */
	private volatile Thread thread;
	ObjectMapper mapper = new ObjectMapper();

	@Autowired
	AgentService agentService;

	@Autowired
	ApplicationContext applicationContext;

	@Autowired
	AgentRegistrationService agentRegistrationService;

	@Autowired
	RestUtil restUtil;
	@Autowired
	@Qualifier("taskExecutor")
	TaskExecutor executor;
	@Autowired
	FileBrowserService fileBrowserService;
	/**
	 * Stays true until first contact succeeds in run or markAsInitialized is called. While it is
	 * true, run keeps retrying first contact and heartBeat does nothing.
	 */
	boolean isFirstRequestToServer = true;
	/**
	 * Remembers the last heartbeat result, so a change is logged once and not on every beat.
	 */
	boolean isHeartBeatProcessed = true;
	/**
	 * Makes sure agentAdminExecutor is submitted to the task executor only once, and only after
	 * authentication succeeds.
	 */
	boolean isAgentAdminExecutorRunning = false;
	String agentId;
	private FrameworkQueueDetails frameworkQueueDetail;

	private volatile AgentAdminExecutor agentAdminExecutor;
	private volatile AsyncUpdaterThread asyncUpdaterThread;
	/**
	 * Counted down once, when first contact has fully succeeded. waitForInitialization blocks on
	 * it.
	 */
	private CountDownLatch initializeLatch = new CountDownLatch(1);

	public AgentExecutor(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * With this constructor agentId stays null, so run opens the registration page and then sleeps
	 * at the missing-config check on every pass.
	 */
	public AgentExecutor() {
	}

	public FrameworkQueueDetails getFrameworkQueueDetail() {
		return frameworkQueueDetail;
	}

	public Map<Integer, TestRunLogger> getLoggerMap() {
		return loggerMap;
	}

	public AsyncUpdaterThread getAsyncUpdaterThread() {
		return asyncUpdaterThread;
	}

	public Map<Integer, Executor> getExecutorMap() {
		return executorMap;
	}

	public String getAgentId() {
		return agentId;
	}

	/**
	 * The order matters. Clearing flag first makes the loop exit at its next check, the helper
	 * tasks are stopped next, and join then waits for the current pass to finish. That pass may be
	 * inside a server call or a queue wait of up to five minutes.
	 */
	public void stop() {
		flag = false;
		if (agentAdminExecutor != null) {
			agentAdminExecutor.stopExecution();
		}
		if (asyncUpdaterThread != null) {
			asyncUpdaterThread.stopProcessing();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (Exception e) {
				logger.error("Error while joining the agent status.", e);
			}
		}
		logger.info("Agent executor - Stopped.");
	}

	public void clearServerCallTriggerQueue() {
		serverCallTriggerQueue.clear();
		logger.info("Clearing the server call queue");
	}

	/**
	 * Polls in five-minute slices and logs each slice that times out. There is no overall limit
	 * and flag is not checked, so only a message on the queue ends the wait. The message is taken
	 * off the queue and logged.
	 */
	public void waitUntilFrameworkCompletesAStep() throws InterruptedException {
		String message = null;
		while ((message = this.serverCallTriggerQueue.poll(5, TimeUnit.MINUTES)) == null) {
			logger.info("Framework is executing the a step. Waiting to complete");
		}
		logger.info("Framework completed a step with msg : {}. Fetching new step from server.", message);
	}

	/**
	 * While a test is running this returns at once, so the loop asks the server again straight
	 * away. Otherwise it waits up to five seconds, ending early if a message arrives, which it
	 * takes off the queue and discards. On interrupt it sets the thread's interrupt status again.
	 */
	public void pollServerTriggerQueue(boolean isTestRunning) {
		if (isTestRunning) {
			return;
		}
		try {
			this.serverCallTriggerQueue.poll(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * agentId is used only in the log line; the queue is shared by the whole executor.
	 */
	public void addMessageToServerCallQueue(String message, String agentId) throws InterruptedException {
		this.serverCallTriggerQueue.put(message);
		logger.info("Adding message : {} to the server call queue,agentId : {}", message, agentId);
	}

	/**
	 * The helpers are obtained before the loop and the async updater starts on the task executor
	 * at once, but the admin executor starts only after authentication. An exception inside one
	 * pass is logged and the loop goes on; only flag, the restart-for-update branch or an
	 * exception outside the loop ends it.
	 */
	@Override
	public void run() {
		LoadConfigFile loadConfigFile = LoadConfigFile.getInstance();
		thread = Thread.currentThread();
		LoadConfigFile.setAgentId(agentId);
		// Each helper bean is built with this executor as its constructor argument. A lookup that
		// fails is logged and leaves the field null.
		this.agentAdminExecutor = getAgentAdminExecutor(this);
		this.frameworkQueueDetail = getFrameworkQueueDetails(this);
		this.asyncUpdaterThread = getAsyncUpdaterThread(this);
		executor.execute(asyncUpdaterThread);
		// Safari on macOS, Chrome on every other OS.
		Browser browser = Browser.CHROME;
		if (CommonUtility.isMac()) {
			browser = Browser.SAFARI;
		}
		String serverURL = LoadConfigFile.getInstance().getServerUrl();
		String tenantId = LoadConfigFile.getInstance().getPropertyAsString("agent.tenantId");
		String agentBaseUrl = "agent/v1/agents/";
		// If any setting is missing, the page uses the id "0". For example, a missing tenant id
		// opens "agent/v1/agents/0/agentRegistration", while agent id "7" with full config opens
		// "agent/v1/agents/7/launch".
		if (serverURL == null || "".equals(agentId) || agentId == null || tenantId == null) {
			WindowsBrowserUtil.openBrowserProfile(browser, agentBaseUrl + "0" + "/agentRegistration");
		} else {
			WindowsBrowserUtil.openBrowserProfile(browser, agentBaseUrl + agentId + "/launch");
		}
		// Set to true on the first attempt at first contact. It gates the two update checks below,
		// so they never run before config is known.
		boolean serverURLTenandIdCorrect = false;
		try {
			// Drops triggers queued before the loop starts, so the first pass is not cut short by
			// one of them.
			clearServerCallTriggerQueue();
			// These copies are refreshed from config only while
			// MasterAgentExecutor.isServerUrlExists() returns false. Otherwise they keep their
			// last values, starting from "" and null.
			String serverURLTemp = "";
			boolean noConfigErrorLogged = false;
			String tenantIdTemp = null;

			while (flag) {
				try {

					// A requested version check waits until no test run and no test run cleanup is
					// active. Resetting the request afterwards makes it run once.
					if (serverURLTenandIdCorrect && AgentApplication.checkVersionUpgrade() && frameworkQueueDetail != null
							&& !frameworkQueueDetail.isAnyTestrunRunning()
							&& !frameworkQueueDetail.isAnyTestRunCleanupRunning()) {

						agentService.checkAgentUpdate(true, agentId);
						AgentApplication.checkVersionUpgrade(false);
					}

					// A restart for update uses the same gate. It clears its own request before
					// shutting down, then returns so that no further command is fetched.
					if (serverURLTenandIdCorrect && AgentApplication.getRestartAgentForUpdate() && frameworkQueueDetail != null
							&& !frameworkQueueDetail.isAnyTestrunRunning()
							&& !frameworkQueueDetail.isAnyTestRunCleanupRunning()) {
						AgentApplication.setRestartAgentForUpdate(false);
						AgentApplication.shutdown(200);
						return;
					}

					if (!MasterAgentExecutor.isServerUrlExists()) {
						serverURL = LoadConfigFile.getInstance().getServerUrl();
						tenantId = LoadConfigFile.getInstance().getPropertyAsString("agent.tenantId");
						serverURLTemp = serverURL;
						tenantIdTemp = tenantId;
					}


					// A missing setting is logged once and then the loop sleeps five seconds per
					// pass. The logged marker is reset only once a pass gets past authentication,
					// so a later gap is logged again.
					if (serverURLTemp == null || agentId == null || tenantIdTemp == null) {
						if (noConfigErrorLogged == false) {
							logger.error("One or more of: Server URL ({}), AgentID ({}) or Tenant Id ({}) is/are missing.", serverURLTemp, agentId, tenantIdTemp);
							noConfigErrorLogged = true;
						}
						Thread.sleep(5000);
						continue;
					}

					// Each step of first contact needs the server to be reachable. If the update
					// check or the started message fails, isFirstRequestToServer stays true and
					// the whole block runs again next pass. The latch is released only after old
					// test run logs have been uploaded.
					if (isFirstRequestToServer) {
						serverURLTenandIdCorrect = true;
						logger.info("Agent Configuration: Server URL ({}), AgentID ({}), Tenant Id ({})", serverURLTemp, agentId, tenantIdTemp);
						agentService.checkAgentUpdate(true, agentId);
						AgentApplication.checkVersionUpgrade(false);
						if (!restUtil.wasServerAccessFailed()) {
							agentService.sendAgentStartedMessageToServer(agentId);
							if (!restUtil.wasServerAccessFailed()) {
								TestRunLogger.uploadOldTestRunLogs(agentId, loggerMap);
								isFirstRequestToServer = false;
								initializeLatch.countDown();
							}
						}
					}

					// Until RestUtil reports authentication, the loop retries every five seconds
					// and sends no command requests.
					if (!restUtil.isAuthenticated()) {
						Thread.currentThread().sleep(5000);
						continue;
					}

					if (!isAgentAdminExecutorRunning) {
						executor.execute(agentAdminExecutor);
						isAgentAdminExecutorRunning = true;
					}
					noConfigErrorLogged = false;

					logger.info("Communicate serverWeb and get next agent command.");
					// A null command means nothing is pending. The loop then waits up to five
					// seconds, or goes straight back if a test is running.
					AgentCommand agentCommand = agentService.getNextCommand(agentId);
					if (agentCommand == null) {
						pollServerTriggerQueue(frameworkQueueDetail != null && frameworkQueueDetail.isCurrentTestRunning());
						continue;
					}
					logger.info("agentCommand: {}", agentCommand);
					processAgentCommand(agentId, agentCommand);
					// While a test is running, the loop does not ask the server again until the
					// framework signals the end of a step. Otherwise it waits up to five seconds.
					if (frameworkQueueDetail != null && frameworkQueueDetail.isCurrentTestRunning()) {
						logger.info("Waiting on framework to complete step to initate Server Call");
						waitUntilFrameworkCompletesAStep();
					} else {
						pollServerTriggerQueue(frameworkQueueDetail != null && frameworkQueueDetail.isCurrentTestRunning());
					}
				} catch (TACException e) {
					logger.error("Inside AgentExecutor.run.while.TACException: {}", e.getMessage());
				} catch (Exception e) {
					logger.error("Inside AgentExecutor.run.while: ", e);
				}
			}
		} catch (Exception e) {
			logger.error("Inside AgentExecutor.run: ", e);
		}
	}

	/**
	 * Runs only when the command data's "connection" value is Boolean.TRUE; a string "true" does
	 * not match. The reply goes to the server under the command's correlation id.
	 */
	private void dqvConnect(AgentCommand agentCommand) {
		if(agentCommand.getData() != null && (Boolean.TRUE.equals(agentCommand.getData().getOrDefault("connection", Boolean.FALSE)))) {
			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			Object wmsResponse = null;
			String wmsHomeDirectory = CommonUtility.getRelativeToBaseDir("data");

			// Invoke the data quality validator through reflection.
			try {
				String connectionType = (String) agentCommand.getData().get("connectionType");
				Map connectionDetails = (Map) agentCommand.getData().get("connectionDetails");
				String dqvMethod = (String) agentCommand.getData().get("dqvMethod");
				if (connectionDetails != null) {
					// For a password wrapped as "ENC(xyz)", "ENC(" and every ")" are removed and
					// "xyz" is decrypted. The result is written back into the command's own map,
					// and the whole map is then passed through the agent-specific test data
					// decryption.
					if (connectionDetails.get("password") != null) {
						String password = (String) connectionDetails.get("password");
						if (password.startsWith("ENC(")) {
							connectionDetails.put("password", EncryptUtil.decrypt(password.replace("ENC(", "").replace(")", "")));
						}
					}
					connectionDetails = (Map) EncryptUtil.decryptTestDataObjectValue(String.valueOf(agentId), connectionDetails);
				}
				// The context class loader is switched to the validator's loader for the
				// reflective calls. The finally block restores the previous loader on every path,
				// including the early return.
				ClassLoader dqvClassLoader = MasterAgentExecutor.getDqvClassLoader();
				Thread.currentThread().setContextClassLoader(dqvClassLoader);
				Class dqvClass = Class.forName("com.syvira.data.comparison.DataQualityValidator",
						true, dqvClassLoader);
				// Both calls are static, hence the null target. setHomeDir gets the agent's "data"
				// directory first, then the method named by "dqvMethod" is called with the
				// connection type and details.
				Method setHomeDirMethod = dqvClass.getMethod("setHomeDir" , String.class);
				setHomeDirMethod.invoke(null, wmsHomeDirectory);

				Method method = dqvClass.getMethod(dqvMethod,  String.class, Map.class);
				// A failure inside the validator method returns early, so nothing is posted.
				try {
					wmsResponse = method.invoke(null, connectionType, connectionDetails);
				} catch (Exception e) {
					logger.error("Error occurred during method invocation: ", e);
					return;
				}

			} catch (Throwable e) {
				logger.error("Error occurred during reflection operation: ", e);
			} finally {
				Thread.currentThread().setContextClassLoader(currentClassLoader);
			}
			// Only a non-null result is posted; any other outcome just logs at debug level.
			if (wmsResponse != null) {
				restUtil.postData("agents/" + agentId + "/" + agentCommand.getCorrelationId() + "/reflection/result", wmsResponse, String.class);
			}else {
				logger.debug("The result of PopulateFields is: {}" , wmsResponse );
			}
		}
	}
	/**
	 * Dispatches on the command's message. Run-related messages, Pause and Resume all go to the
	 * Executor for the command's testRunExecutionId. If that Executor does not exist yet, it is
	 * created first, which also starts its thread. Pause and Resume therefore affect only that one
	 * run.
	 */
	public void processAgentCommand(String agentId, AgentCommand agentCommand) {
		if (agentCommand == null) {
			return;
		}
		AgentCommandMessage msg = agentCommand.getMsg();
		if (msg == AgentCommandMessage.UpdateAgentProperites) {
			agentService.updateAgentProperties(agentCommand.getData(), agentId);
		} else if (msg == AgentCommandMessage.GetAgentProperties) {
			agentService.sendAgentPropertiesToServer(agentCommand);
		} else if (msg == AgentCommandMessage.UnregisterAgent) {
			// Test runs are aborted before the agent unregisters, and the outcome is then
			// confirmed to the server.
			agentRegistrationService.unregisterConfirmation(agentId, unregisterAndSendStatus());
		} else if (msg == AgentCommandMessage.UpgradeVersion) {
			// Only records the request; the loop carries out the update check once no test run or
			// cleanup is active.
			AgentApplication.checkVersionUpgrade(true);
		} else if (msg == AgentCommandMessage.TestRunExecution || msg == AgentCommandMessage.FrameworkShutdown
				|| msg == AgentCommandMessage.StartDebug || msg == AgentCommandMessage.StopDebug) {
			getOrCreateExecutor(agentId, agentCommand).addAgentCommand(agentCommand);
		} else if (msg == AgentCommandMessage.Pause) {
			getOrCreateExecutor(agentId, agentCommand).pause();
		} else if (msg == AgentCommandMessage.Resume) {
			getOrCreateExecutor(agentId, agentCommand).resume();
		} else if (msg == AgentCommandMessage.DQVConnection) {
			dqvConnect(agentCommand);
		} else if (msg == AgentCommandMessage.FileBrowseList) {
			handleFileBrowseList(agentId, agentCommand);
		} else if (msg == AgentCommandMessage.FileBrowsePreview) {
			handleFileBrowsePreview(agentId, agentCommand);
		} else {
			logger.error("Unknown Command: {}", agentCommand);
		}
	}

	/**
	 * On failure the reply is an empty listing for the requested path, or "" if the path could not
	 * be read, with a null parent. The server still gets an answer for the correlation id.
	 */
	private void handleFileBrowseList(String agentId, AgentCommand agentCommand) {
		String path = null;
		try {
			path = (String) agentCommand.getData().get("path");
			FileListResponseDto result = fileBrowserService.listFiles(path);
			restUtil.postData("agents/" + agentId + "/" + agentCommand.getCorrelationId() + "/reflection/result", result,
					String.class);
		} catch (Exception e) {
			logger.error("Error handling file browse list command", e);
			FileListResponseDto errorResponse = new FileListResponseDto();
			errorResponse.setCurrentPath(path != null ? path : "");
			errorResponse.setParentPath(null);
			errorResponse.setItems(new ArrayList<>());
			restUtil.postData("agents/" + agentId + "/" + agentCommand.getCorrelationId() + "/reflection/result",
					errorResponse, String.class);
		}
	}

	private void handleFileBrowsePreview(String agentId, AgentCommand agentCommand) {
		try {
			Map data = agentCommand.getData();
			String path = (String) data.get("path");
			// The line count defaults to 20. A value that is not an Integer throws
			// ClassCastException here, which produces the error reply below.
			Integer lines = (Integer) data.getOrDefault("lines", 20);
			PreviewResponseDto result = fileBrowserService.previewFile(path, lines);
			restUtil.postData("agents/" + agentId + "/" + agentCommand.getCorrelationId() + "/reflection/result", result,
					String.class);
		} catch (Exception e) {
			logger.error("Error handling file browse preview command", e);
			PreviewResponseDto errorResponse = new PreviewResponseDto();
			errorResponse.setSuccess(false);
			// The error reply carries the exception's message, so the server can show why the
			// preview failed.
			errorResponse.setError("Preview not available: " + e.getMessage());
			restUtil.postData("agents/" + agentId + "/" + agentCommand.getCorrelationId() + "/reflection/result",
					errorResponse, String.class);
		}
	}

	/**
	 * computeIfAbsent on the ConcurrentHashMap creates at most one Executor per id, even when
	 * called concurrently. A null frameworkQueueDetail or agentId makes the constructor throw, and
	 * no entry is stored.
	 */
	private Executor getOrCreateExecutor(String agentId, AgentCommand agentCommand) {
		int executionId = agentCommand.getTestRunExecutionId();
		Executor executor = executorMap.computeIfAbsent(executionId,
				integer -> new Executor(executionId, agentService, restUtil, frameworkQueueDetail, agentId));
		return executor;
	}

	/**
	 * Pauses every known test run executor; resume below releases them all the same way.
	 */
	public void pause() {
		executorMap.values().forEach(Executor::pause);
	}

	public void resume() {
		executorMap.values().forEach(Executor::resume);
	}

	/**
	 * Processes the commands of one test run execution on its own thread, in the order they were
	 * queued. Its loop ends when the run is aborted, or when the run completes while not in debug
	 * mode.
	 */
	public class Executor implements Runnable {
		private int executionId;
		private BlockingQueue<AgentCommand> queue = new LinkedBlockingQueue<>();
		private RestUtil restUtil;
		private FrameworkQueueDetails frameworkQueueDetail;
		private AgentService agentService;
		private TestRunLogger testRunLogger = null;
		/**
		 * Non-null while paused. It is volatile because pause and resume run on the main loop
		 * thread, not on this executor's thread.
		 */
		private volatile CountDownLatch latch;
		private String agentId;

		public Executor(int executionId, AgentService agentService, RestUtil restUtil,
				FrameworkQueueDetails frameworkQueueDetail, String agentId) {
			this.executionId = executionId;
			this.agentService = agentService;
			this.restUtil = restUtil;
			this.frameworkQueueDetail = Objects.requireNonNull(frameworkQueueDetail);
			this.agentId = Objects.requireNonNull(agentId);
			TestRunExecutionData.getTestRunExecutionData(executionId);
			// The thread is started last, after every field is assigned, so run sees a fully set
			// up executor.
			new Thread(this).start();
		}

		/**
		 * Releases any thread waiting in waitIfPaused and clears the pause. When not paused it
		 * does nothing.
		 */
		public void resume() {
			if (latch != null) {
				latch.countDown();
				latch = null;
			}
		}

		/**
		 * Before installing a fresh latch it releases the earlier one, so no thread stays blocked
		 * on a latch that resume can no longer reach. Pausing twice leaves one active latch.
		 */
		public void pause() {
			if (latch != null) {
				latch.countDown();
				latch = null;
			}
			latch = new CountDownLatch(1);
		}

		/**
		 * The latch is read once into a local variable, so a resume that nulls the field at the
		 * same moment cannot cause a NullPointerException.
		 */
		public void waitIfPaused() {
			CountDownLatch current = latch;
			if (current != null) {
				try {
					current.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public void addAgentCommand(AgentCommand agentCommand) {
			try {
				queue.put(agentCommand);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void run() {
			// This local flag shadows the outer one. Only an abort, or a completion outside debug
			// mode, sets it to false.
			boolean flag = true;

			TestRunExecutionData.setCurrentTestRunExecutionId(executionId);
			LoadConfigFile.setAgentId(agentId);
			ObjectMapper mapper = new ObjectMapper();
			// Stays true until initiateExecution has run once, through either TestRunStarted or
			// the first TestcaseExecution step.
			boolean isFirst = true;
			while (flag) {
				try {
					// A timeout simply starts the loop again.
					AgentCommand agentCommand = queue.poll(2, TimeUnit.SECONDS);
					if (agentCommand == null) {
						continue;
					}
					int currentExecutionId = agentCommand.getTestRunExecutionId();
					AgentTestRunExecutionPhase phase = agentCommand.getPhase();
					agentService.validateDebugModeInd(agentCommand);
					AgentCommandMessage msg = agentCommand.getMsg();
					// FrameworkShutdown and debug start/stop are checked before the phase, so the
					// phase of those commands is ignored.
					if (msg == AgentCommandMessage.FrameworkShutdown) {
						frameworkQueueDetail.shutdownAllDebuggingFrameworkForCurrentExecution();
						continue;
					} else if (msg == AgentCommandMessage.StartDebug || msg == AgentCommandMessage.StopDebug) {
						frameworkQueueDetail.startOrStopDebug(agentCommand);
						continue;
					} else if (phase == AgentTestRunExecutionPhase.TestcaseExecution) {
						isFirst = handleTestcaseExecution(mapper, isFirst, agentCommand, currentExecutionId);
					} else if (phase == AgentTestRunExecutionPhase.TestRunAborted) {
						flag = handleRunAborted(agentCommand, currentExecutionId);
					} else if (phase == AgentTestRunExecutionPhase.TestRunStarted
							|| phase == AgentTestRunExecutionPhase.TestRunCompleted) {
						String toolForTestRun = agentCommand.getTool();
						boolean deBugModeInd = agentCommand.isDebugModeInd();

						// TestRunStarted first sets up the execution and is then forwarded to the
						// framework as well, through the shared handler below.
						if (phase == AgentTestRunExecutionPhase.TestRunStarted) {
							initiateExecution(currentExecutionId, agentCommand, toolForTestRun, deBugModeInd);
							isFirst = false;
						}
						flag = handleTestRunStartedOrCompleted(flag, agentCommand, phase, currentExecutionId,
								toolForTestRun, deBugModeInd);
					} else if (phase == AgentTestRunExecutionPhase.TestcaseStarted
							|| phase == AgentTestRunExecutionPhase.TestcaseEnd) {
						// Download monitors are reset before the testcase-start command reaches
						// the framework.
						if (phase == AgentTestRunExecutionPhase.TestcaseStarted) {
							logger.warn("Agent Command contains 'testcaseStarted' information. {}", agentCommand);
							agentService.resetFileDownloadMointors();
						}
						handleTestcaseStartedOrTestcaseEnd(agentCommand, phase, currentExecutionId);
					}
				} catch (InterruptedException e) {
				} catch (Exception e) {
					// One bad command must not end the run's thread: later commands of this run
					// still arrive on its queue.
					logger.error("Error processing a command of test run execution {}", executionId, e);
				}
			}
		}

		/**
		 * Stops watches, clears state and aborts the test run. It always returns false, which ends
		 * this executor's loop.
		 */
		private boolean handleRunAborted(AgentCommand agentCommand, int currentExecutionId) {
			agentService.stopAllWatches();
			logger.warn("teststepData contains 'testRunAborted' information. {}", agentCommand);
			agentService.clearTranslation();
			agentService.clearOrMaps();
			frameworkQueueDetail.abortTestRun(false);
			boolean flag = false;
			logger.info(
					"Gracefully shutdowing the test run executor thread of tre id : {} as TestRunAborted message received",
					currentExecutionId);
			return flag;
		}

		/**
		 * Converts the command data to a TestStep. The framework name comes from the execution
		 * plan, then the step's tool, then the command's tool. For example, with no plan and no
		 * step tool, findFrameworkName returns "" and the command's tool is used. isFirst is
		 * returned because the caller cannot see a reassigned boolean parameter.
		 */
		private boolean handleTestcaseExecution(ObjectMapper mapper, boolean isFirst, AgentCommand agentCommand,
				int currentExecutionId) throws InterruptedException {
			TestStep nextStepData = mapper.convertValue(agentCommand.getData(), TestStep.class);

			String frameworkName = findFrameworkName(nextStepData);
			if ("".equals(frameworkName)) {
				frameworkName = agentCommand.getTool();
			}
			String browserName = findBrowserName(nextStepData);
			boolean deBugModeInd = isDebugMode(nextStepData);
			if (isFirst) {
				initiateExecution(currentExecutionId, agentCommand, frameworkName, deBugModeInd);
				isFirst = false;
			}
			// The per-step resets run, and the step is marked RUNNING on the server, only when
			// step data is present and always before the command goes to the framework queue.
			if (nextStepData.getTeststepData() != null) {
				restUtil.resetNetworkTiming();
				agentService.resetProjectVersionOrders();
				agentService.resetAndUpdateTACCurrentValues(nextStepData);
				agentService.resetValidationRetryData();
				agentService.moveFilesInDownloadFolder();
				updateStepStatus(nextStepData.getTeststepData());
			}
			frameworkQueueDetail.sendToFrameworkQueue(currentExecutionId, frameworkName, browserName,
					deBugModeInd, agentCommand);
			return isFirst;
		}

		/**
		 * Starts a fresh run log, clears state, fetches custom files and sets up debugging. If a
		 * framework of this name earlier finished a run in debug mode, it reuses that run's data.
		 * A non-debug current run sets the restart flag; a debug run marks the data as moved. For
		 * example, previous 41 and current 42 in debug mode re-registers run 41's data under 42
		 * with movedToNewExecution set.
		 */
		private void initiateExecution(int currentExecutionId, AgentCommand agentCommand, String frameworkName,
				Boolean deBugModeInd) {
			startLogging(currentExecutionId);
			agentService.clearTranslation();
			agentService.clearOrMaps();
			agentService.stopAllWatches();
			agentService.getCustomFiles(currentExecutionId, frameworkName, testRunLogger);
			frameworkQueueDetail.setTestRunExecutionId(currentExecutionId);
			frameworkQueueDetail.startNewDebugSessionIfRequired(agentCommand);
			int previousExecutionId = ExecuteFramework.getFirstDebugModeCompletedId(frameworkName, agentId);
			if (previousExecutionId > 0) {
				TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData(previousExecutionId);

				if (testRunExecutionData != null) {
					testRunExecutionData.setTestrunRunning(true);
					// A null indicator counts as non-debug.
					if (deBugModeInd == null || !deBugModeInd) {
						ExecuteFramework.removeDebugModeCompletedId(frameworkName, previousExecutionId, agentId);
						testRunExecutionData.setRestartFramework(true);
						logger.info(
								"Previous test run execution id : {} debugged framework : {}. Current run is non-debug mode,So triggering restart flag",
								previousExecutionId, frameworkName);
					} else {
						testRunExecutionData.setMovedToNewExecution(true);
						logger.info("Moving previous debugged test run execution data : {} to current : {}.",
								previousExecutionId, currentExecutionId);
					}
					if (previousExecutionId != currentExecutionId) {
						TestRunExecutionData.removeTestRunExecutionData(previousExecutionId);
						TestRunExecutionData.setTestRunExecutionData(currentExecutionId, testRunExecutionData);
						ExecuteFramework.removeDebugModeCompletedId(frameworkName, previousExecutionId, agentId);
						logger.info("Swapping previous debugged test run execution data : {} to current : {}.",
								previousExecutionId, currentExecutionId);
					}
				} else {
					logger.info("TestRunExecution Data for previous debugged test run execution : {} is not available",
							previousExecutionId);
				}
			} else {
				logger.info("No existing framework : {} running on debug mode.", frameworkName);
			}
			frameworkQueueDetail.setTestrunRunning(true);
		}

		/**
		 * TestcaseEnd stops watches and clears the tool so that the command reaches every
		 * framework. TestcaseStarted goes only to the named framework's queue.
		 */
		private void handleTestcaseStartedOrTestcaseEnd(AgentCommand agentCommand, AgentTestRunExecutionPhase phase,
				int currentExecutionId) throws InterruptedException {
			String frameworkName = agentCommand.getTool();
			String browserName = agentCommand.getBrowser();
			boolean deBugModeInd = agentCommand.isDebugModeInd();
			if (phase == AgentTestRunExecutionPhase.TestcaseEnd) {
				agentService.stopAllWatches();
				agentCommand.setTool(null);
				frameworkQueueDetail.sendMessageToAllFrameworks(agentCommand, null, agentId);
			} else {
				frameworkQueueDetail.sendToFrameworkQueue(currentExecutionId, frameworkName, browserName,
						deBugModeInd, agentCommand);
			}
		}

		/**
		 * Forwards the command to the named framework. On completion it also broadcasts it with
		 * the tool cleared, clears state and marks the run finished. The return value goes into
		 * the caller's loop flag: false ends the thread outside debug mode, while in debug mode
		 * the thread is kept for later debug commands.
		 */
		private boolean handleTestRunStartedOrCompleted(boolean flag, AgentCommand agentCommand,
				AgentTestRunExecutionPhase phase, int currentExecutionId, String frameworkName, boolean deBugModeInd)
				throws InterruptedException {
			TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
			logger.info("Current Data, ExecuteFramework : {} and FrameworkQueueMap : {}",
					testRunExecutionData.getExecuteFrameworkMap(agentId),
					testRunExecutionData.getFrameworkQueueMap(agentId));

			String browserName = agentCommand.getBrowser();
			frameworkQueueDetail.sendToFrameworkQueue(currentExecutionId, frameworkName, browserName, deBugModeInd,
					agentCommand);
			if (phase == AgentTestRunExecutionPhase.TestRunCompleted) {
				logger.info("Received complete message from server for agent id : {}", agentId);
				agentCommand.setTool(null);
				frameworkQueueDetail.sendMessageToAllFrameworks(agentCommand, Arrays.asList(frameworkName), agentId);
				agentService.clearTranslation();
				agentService.clearOrMaps();
				agentService.stopAllWatches();
				frameworkQueueDetail.setTestrunRunning(false);
				if (deBugModeInd == false) {
					flag = false;
					logger.info(
							"Gracefully shutdowing the test run executor thread of tre id : {} as TestRunCompleted message received and it is not running in debugmode",
							currentExecutionId);
				} else {
					logger.info("Test Run Executor thread of tre id : {} is alive as it is running in debugmode",
							currentExecutionId);
				}
			}
			return flag;
		}

		/**
		 * A present execution plan wins even if its tool is null. In that case the result is "",
		 * which handleTestcaseExecution replaces with the command's tool.
		 */
		private String findFrameworkName(TestStep nextStepData) {
			String frameworkName = null;

			if (nextStepData.getExecutionPlan() != null) {
				frameworkName = nextStepData.getExecutionPlan().getTool();
			} else {
				if (nextStepData.getTool() != null) {
					frameworkName = nextStepData.getTool();
				}
			}
			return frameworkName == null ? "" : frameworkName;
		}

		/**
		 * The result may be null when neither the plan nor the step names a browser.
		 */
		private String findBrowserName(TestStep nextStepData) {
			String browserName = null;

			if (nextStepData.getExecutionPlan() != null) {
				browserName = nextStepData.getExecutionPlan().getBrowser();
			} else {
				if (nextStepData.getBrowser() != null) {
					browserName = nextStepData.getBrowser();
				}
			}
			return browserName;
		}

		/**
		 * The plan's indicator wins if a plan is present. Otherwise the step's indicator is used
		 * when it is non-null, and false is the default.
		 */
		private boolean isDebugMode(TestStep nextStepData) {
			boolean deBugModeInd = false;

			if (nextStepData.getExecutionPlan() != null) {
				deBugModeInd = nextStepData.getExecutionPlan().getDebugModeInd();
			} else {
				if (nextStepData.getDebugModeInd() != null) {
					deBugModeInd = nextStepData.getDebugModeInd();
				}
			}
			return deBugModeInd;
		}

		/**
		 * Any failure is logged and not rethrown, so the step is still sent to the framework even
		 * if the RUNNING status could not be saved.
		 */
		private void updateStepStatus(TestStepData testStepDataJson) {
			try {
				Map<String, Object> testStepData = new HashMap<>();
				testStepData.put("testRunStepId", testStepDataJson.getTestRunStepId());
				testStepData.put("status", TestStepStatus.RUNNING.getStatus());
				testStepData.put("stepStatusParamater", testStepDataJson.getStepStatusParameter());
				testStepData.put("stepFailureReasonParamater", testStepDataJson.getStepFailureReasonParameter());
				agentService.saveTestStepResult(testStepData);
			} catch (Exception e) {
				CommonUtility.exceptionMessageLogger("Inside updateStepStatus(): ", e);
			}
		}

		/**
		 * The previous logger is stopped first, so an Executor holds at most one running test run
		 * logger.
		 */
		void startLogging(int currentExecutionId) {
			if (testRunLogger != null) {
				testRunLogger.stop();
				testRunLogger = null;
			}
			testRunLogger = TestRunLogger.getAndStartTestRunLogger(currentExecutionId, agentId);
		}

	}

	/**
	 * If the abort or the unregistration throws, the error is logged and the returned info is
	 * whatever was last assigned: a fresh empty object if the abort failed.
	 */
	private UnregisterdAgentInfo unregisterAndSendStatus() {
		UnregisterdAgentInfo unregisterdAgentInfo = new UnregisterdAgentInfo();
		try {
			frameworkQueueDetail.abortTestRun(true, MessageUtils.getMessage("ABORT_MESSAGE_UNREGISTER"));
			unregisterdAgentInfo = agentRegistrationService.unregisterAgent();
		} catch (Exception e) {
			CommonUtility.exceptionMessageLogger("Inside unregisterAndSendStatus(): ", e);
		}

		return unregisterdAgentInfo;
	}

	@Scheduled(cron = "*/60 * * * * ?")
	public void heartBeat() {
		LoadConfigFile.setAgentId(agentId);
		if (!isFirstRequestToServer) {
			String heartbeatPath = "/agents/" + agentId + "/heartbeat";
			String response = restUtil.getData(heartbeatPath, String.class);
			if ("success".equalsIgnoreCase(response)) {
				if (!isHeartBeatProcessed) {
					logger.info("Agent hearbeat is successfully processed by server");
				}
				isHeartBeatProcessed = true;
			} else {
				if (isHeartBeatProcessed) {
					logger.error("Agent hearbeat was not processed by server");
					isHeartBeatProcessed = false;
				}
			}
		}
	}

	/**
	 * These lookups build prototype-style beans with this executor as their constructor argument.
	 * Each returns null on failure, after logging it.
	 */
	private AgentAdminExecutor getAgentAdminExecutor(AgentExecutor mainAgentExecutor) {
		AgentAdminExecutor executor = null;
		try {
			executor = (AgentAdminExecutor) AutowireHelperUtil.getBeanByConstructorParams("agentAdminExecutor",
					new Object[] { mainAgentExecutor });
		} catch (Exception e) {
			logger.error("Error while obtaining the AgentAdminExecutor bean", e);
		}
		return executor;
	}

	private FrameworkQueueDetails getFrameworkQueueDetails(AgentExecutor mainAgentExecutor) {
		FrameworkQueueDetails executor = null;
		try {
			executor = (FrameworkQueueDetails) AutowireHelperUtil.getBeanByConstructorParams("frameworkQueueDetails",
					new Object[] { mainAgentExecutor });
		} catch (Exception e) {
			logger.error("Error while obtaining the FrameworkQueueDetails bean", e);
		}
		return executor;
	}

	private AsyncUpdaterThread getAsyncUpdaterThread(AgentExecutor mainAgentExecutor) {
		AsyncUpdaterThread thread = null;
		try {
			thread = (AsyncUpdaterThread) AutowireHelperUtil.getBeanByConstructorParams("asyncUpdaterThread",
					new Object[] { mainAgentExecutor });
		} catch (Exception e) {
			logger.error("Error while obtaining the FrameworkQueueDetails bean", e);
		}
		return thread;
	}

	/**
	 * Waits in five-second slices until the latch is released or stop clears flag. The final
	 * message is logged however the wait ended, including by stop or interrupt.
	 */
	public void waitForInitialization() {
		try {
			while (flag && !initializeLatch.await(5, TimeUnit.SECONDS)) {
				logger.info("First agent initialization is in progress...");
			}
		} catch (InterruptedException e) {
			logger.error("Error waiting for first agent's initialization", e);

			Thread.currentThread().interrupt();
		}
		logger.info("First agent is initialized.");
	}

	/**
	 * Skips the first-contact block in run and enables heartbeats. It does not count down
	 * initializeLatch.
	 */
	public void markAsInitialized() {
		isFirstRequestToServer = false;
	}
}
