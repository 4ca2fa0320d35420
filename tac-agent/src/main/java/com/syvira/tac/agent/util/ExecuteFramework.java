/*
 * Runs one test framework as an external process for a test run, or reuses a process kept alive
 * from a debug session, and watches it until it exits or reaches the debug-wait status. The
 * constructor registers the instance and marks it STARTING, then updateToNewRun picks the run's
 * log files; run() writes the properties files the process reads, starts or reuses the process,
 * copies its STDOUT and STDERR into those files, and polls it once per second. Status, debug flag,
 * run id, live instances and processes are shared per agent through TestRunExecutionData, and
 * debug-mode completed run ids sit in a static per-agent map. The finally block of run() reports
 * completion, may abort the test run, and deletes the properties files unless the framework is
 * waiting on debug.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.enums.AdhocIndicator;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.LoggerUtil;
import com.syvira.tac.common.windows.WindowsBrowserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ExecuteFramework implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ExecuteFramework.class);

	/**
	 * Denotes the status that is to be used when the framework executed has started its
	 * execution.
	 */
	public static final String STATUS_STARTING = "STARTING";

	/**
	 * Denotes the status that is to be used when the framework executed completes its execution.
	 */
	public static final String STATUS_COMPLETED = "COMPLETED";

	/**
	 * Denotes the status that is to be used when the framework executed completes its execution
	 * with error.
	 */
	public static final String STATUS_FAILED = "FAILED";

	/**
	 * Denotes the status that is to be used when the debug mode is set to true and waiting for
	 * further command to terminate or continue execution.
	 */
	public static final String STATUS_WAIT_ON_DEBUG = "WAIT_ON_DEBUG";

	/** Holds the completed Debug mode Test Run ids per agent and framework. */
	private static final Map<String, Map<String, List<Integer>>> debugModeCompletedIds = Collections.synchronizedMap(new HashMap<>());

	private String frameworkName;
	private String browserName;
	private List<String> commandlineArgs;
	private File logFolder; // Log folder for the test-run; not the framework.
	private File downloadsFolder; // Browser downloads folder for the test-run; not the framework.

	/** Set when the framework execution fails with an exception. */
	private boolean error = false;

	/**
	 * outFile and errFile receive the process STDOUT and STDERR and are only replaced when
	 * updateToNewRun sees no run change; logFile is replaced on every call and only its name and
	 * folder are passed to the framework.
	 */
	private File errFile, outFile, logFile;
	/**
	 * currentTestRunExecutionId follows the run the framework serves and is 0 while it waits on
	 * debug; firstTestRunExecutionId keeps the constructor's id and is only written into the
	 * README.
	 */
	private int currentTestRunExecutionId, firstTestRunExecutionId;
	private boolean isDebugMode;
	/**
	 * When set before run(), run() hands this process the new run instead of starting another one.
	 */
	private Process previousProcess = null;
	private File startupDirectory;
	private String agentId;
	/**
	 * Used to send commands to the framework, to abort the test run and to record that this
	 * framework finished.
	 */
	private FrameworkQueueDetails frameworkQueueDetail;

	/**
	 * Same as the full constructor, with no browser name.
	 */
	public ExecuteFramework(int testRunExecutionId, FrameworkQueueDetails frameQueueDetailsInstance,
			String frameworkName, File startupDirectory, List<String> commandLineArgs, Boolean isDebug, String agentId) {
		this(testRunExecutionId, frameQueueDetailsInstance, frameworkName, null, startupDirectory,
				commandLineArgs, isDebug, agentId);

	}

	/**
	 * frameworkName and agentId are assigned before setFrameworkStatus because the status is
	 * stored under those two keys.
	 */
	public ExecuteFramework(int testRunExecutionId, FrameworkQueueDetails frameQueueDetailsInstance,
			String frameworkName, String browserName, File startupDirectory, List<String> commandLineArgs,
			Boolean isDebug, String agentId) {
		TestRunExecutionData data = TestRunExecutionData.getTestRunExecutionData(testRunExecutionId);
		this.frameworkName = frameworkName;
		this.isDebugMode = isDebug == null ? false : isDebug;
		this.agentId = agentId;
		// STARTING is set and currentTestRunExecutionId is still 0 when updateToNewRun runs below,
		// so that call never counts as a run change: it creates outFile and errFile and writes no
		// properties files. This matters because startupDirectory is still null at that point.
		setFrameworkStatus(STATUS_STARTING);
		// Registers this instance by framework name, so other callers can look it up while the
		// framework runs or waits on debug.
		data.getExecuteFrameworkMap(agentId).put(frameworkName, this);
		this.firstTestRunExecutionId = testRunExecutionId;
		this.frameworkQueueDetail = frameQueueDetailsInstance;

		updateToNewRun(testRunExecutionId, frameworkName, browserName, isDebug);
		this.startupDirectory = startupDirectory;
		// A null startup directory falls back to the JVM working directory, where the properties
		// files are then written.
		if (this.startupDirectory == null) {
			this.startupDirectory = new File(".");
		}
		this.commandlineArgs = commandLineArgs;
		// Stores the debug flag (only when not null) and this run id in the per-agent maps; a null
		// flag leaves any earlier value in place.
		setFrameworkDebugMode(frameworkName, isDebug, testRunExecutionId, agentId);
	}

	/**
	 * Looks up the instance in the data of the current test run, so it finds one only if the
	 * constructor registered it there and run() has not removed it.
	 */
	public static ExecuteFramework getCurrentExecuteFramework(String frameworkName, String agentId) {
		return TestRunExecutionData.getTestRunExecutionData().getExecuteFrameworkMap(agentId).get(frameworkName);
	}

	/**
	 * Sets the previous process, which is reused instead of starting a new one.
	 */
	public void setPreviousProcess(Process process) {
		// Takes effect only if called before run(), which checks this field once.
		this.previousProcess = process;
	}

	/**
	 * Updates to new run. This does not actually create a new run in framework, but just updates
	 * to new log names.
	 */
	public void updateToNewRun(int newTestRunExecId, String frameworkName, String browser, Boolean isDebug) {
		final int oldTestRunExecutionId = this.currentTestRunExecutionId;
		// A run change is either a move between two real ids, such as 42 to 43, or any call made
		// while the status is WAIT_ON_DEBUG, such as the switch to 0 in run(). A first call from 0
		// to 42 with status STARTING is not a change.
		boolean isNewTestRunExecution = (oldTestRunExecutionId > 0
				&& newTestRunExecId != oldTestRunExecutionId)
				|| STATUS_WAIT_ON_DEBUG.equals(getFrameworkStatus(frameworkName, this.agentId));
		logger.info(
				"Updating to new Run for framework {}. Old={}, New={}, FrameworkStatus={}, Changed={}",
				frameworkName, oldTestRunExecutionId, newTestRunExecId,
				getFrameworkStatus(frameworkName, this.agentId), isNewTestRunExecution);
		this.currentTestRunExecutionId = newTestRunExecId;
		this.frameworkName = frameworkName;
		this.browserName = browser;
		// The prefix is the run id, the framework name and an MMddHHmmss timestamp joined by
		// underscores, for example 42_<framework>_<timestamp>, so each call gets new file names.
		String filePrefix = newTestRunExecId + "_" + this.frameworkName + "_"
				+ CommonUtility.fetchDateAndTimeByPattern("MMddHHmmss");
		// Both folders belong to the new run and this agent, which makes later files land with
		// that run's logs.
		logFolder = TestRunLogger.getTestRunLogger(newTestRunExecId, this.agentId).getLogFolder();
		downloadsFolder = TestRunLogger.getTestRunLogger(newTestRunExecId, this.agentId).getDownloadsFolder();
		logFile = new File(this.logFolder, filePrefix + ".log.txt");

		// On a run change the process is already writing to the old STDOUT and STDERR files, so
		// those are kept. The README in the new folder points readers to the earlier run.
		if (isNewTestRunExecution) {
			// The running process keeps its STDOUT/STDERR files; explain this in a README.
			writeReadMeFile(this.logFolder, newTestRunExecId, oldTestRunExecutionId);
		} else {
			outFile = new File(this.logFolder, filePrefix + ".stdout.txt");
			errFile = new File(this.logFolder, filePrefix + ".stderr.txt");
		}

		// Records the new run id for this framework; for the debug-wait switch it becomes 0.
		setFrameworkDebugMode(frameworkName, isDebug, newTestRunExecId, this.agentId);
		// Only a running process needs its properties rewritten for the new run. A null builder
		// means no environment variables are set, and updateTestRunProperties moves the browser
		// download folder itself.
		if (isNewTestRunExecution) {
			logger.info(
					"Updating the test run properties from old tre id : {} to new tre id : {}",
					oldTestRunExecutionId, newTestRunExecId);
			updateTestRunProperties(null);
		} else {
			logger.info(
					"No updation required on test run properties for old tre id : {} and new tre id : {}",
					oldTestRunExecutionId, newTestRunExecId);
		}

	}

	/**
	 * Overwrites README.txt in the given log folder. A write failure is only logged as a warning
	 * and does not stop the switch; the text is encoded with the platform default charset.
	 */
	private void writeReadMeFile(final File logFolder, final Integer newTestRunExecId,
			final Integer oldTestRunExecutionId) {
		// Create a README.TXT file
		logger.info(
				"Creating README.txt file for Old TestRunExecutionId={}, New TestRunExecutionId={}",
				oldTestRunExecutionId, newTestRunExecId);
		try (FileOutputStream readMeFileOut = new FileOutputStream(new File(logFolder, "README.txt"));) {
			StringBuilder readMeText = new StringBuilder();
			readMeText
					.append("In debug mode, when the test run execution ID is different, attempts will be made to switch to the new log files.\r\n")
					.append("\r\n")
					.append("However, in some cases, the files could not be swapped. If you find the logs are blank, please refer to the \r\n")
					.append("log files of previous Test Run Execution Id.\r\n")
					.append("Current Test Run Execution Id = ").append(newTestRunExecId)
					.append("\r\n")
					.append("Previous Test Run Execution Id = ").append(oldTestRunExecutionId)
					.append("\r\n")
					.append("First Test Run Execution Id = ").append(this.firstTestRunExecutionId)
					.append("\r\n")
					.append("\r\n")
					.append("Since the framework process is already running, the STDOUT and STDERR files could not be switched.\r\n")
					.append("For these files, please always refer to Previous Test Run Execution Id; more preciously, the test run that \r\n")
					.append("was first executed in debug mode.\r\n");

			readMeFileOut.write(readMeText.toString().getBytes());
		} catch (IOException e) {
			logger.warn(
					"Can't create README.txt file for Old TestRunExecutionId={}, New TestRunExecutionId={}",
					oldTestRunExecutionId, newTestRunExecId);
		}
	}

	/**
	 * Returns true if the framework encountered an error.
	 */
	public boolean hasError() {
		return this.error;
	}

	/**
	 * A framework with no stored flag counts as not in debug mode.
	 */
	public static Boolean getFrameworkDebugMode(String frameworkName, String agentId) {
		Boolean isDebugMode = TestRunExecutionData.getTestRunExecutionData().getFrameworkDebugModeMap(agentId).get(frameworkName);
		isDebugMode = isDebugMode == null ? false : isDebugMode;
		logger.info("Is framework : {} running in debugMode? {}", frameworkName, isDebugMode);
		return isDebugMode;
	}

	/**
	 * Returns 0 when no run id was ever stored for the framework.
	 */
	public static int getFrameworkTestrunExecutionId(String frameworkName, String agentId) {
		int ifTrExId = TestRunExecutionData.getTestRunExecutionData().getFrameworkTestRunExecIdMap(agentId)
				.getOrDefault(frameworkName, 0);
		logger.info("Framework : {} is running under treId : {}", frameworkName, ifTrExId);
		return ifTrExId;
	}

	/**
	 * A null debug flag is skipped, but the run id is always written, with null stored as 0.
	 */
	public static void setFrameworkDebugMode(String frameworkName, Boolean isDebugMode, Integer testRunExecId, String agentId) {
		TestRunExecutionData data = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Boolean> debugModeMap = data.getFrameworkDebugModeMap(agentId);
		Map<String, Integer> ifTrExMap = data.getFrameworkTestRunExecIdMap(agentId);
		if (isDebugMode != null) {
			debugModeMap.put(frameworkName, isDebugMode);
			logger.info("Adding debugmode : {} against the framework : {}.FrameworkDebugModeMap : {}", isDebugMode, frameworkName, debugModeMap);
		} else {
			logger.info("Debug mode is null. So not adding against framework : {}. FrameworkDebugModeMap : {}", frameworkName, debugModeMap);
		}
		ifTrExMap.put(frameworkName, (testRunExecId == null) ? 0 : testRunExecId);
		logger.info("Adding TRE Id : {} into framework : {}. frameworkTestRunExecIdMap : {}", testRunExecId, frameworkName, ifTrExMap);
	}

	/**
	 * Only STARTING and WAIT_ON_DEBUG count as running; COMPLETED, FAILED or no status at all
	 * return false.
	 */
	public static boolean isFrameworkRunning(String frameworkName, String agentId) {
		Map<String, String> frameMap = TestRunExecutionData.getTestRunExecutionData().getFrameworkStatus(agentId);
		String status = frameMap.get(frameworkName);
		logger.info("{} framework status is {}. FrameworkStatus : {}", frameworkName, status, frameMap);
		return (STATUS_STARTING.equals(status) || STATUS_WAIT_ON_DEBUG.equals(status));
	}

	/**
	 * Returns the Map of framework names with their current status.
	 */
	public static Map<String, String> getFrameworkStatus(String agentId) {
		Map<String, String> frameMap = TestRunExecutionData.getTestRunExecutionData().getFrameworkStatus(agentId);
		logger.info("Framework status of test run execution : {} is {}",
				TestRunExecutionData.getCurrentTestRunExecutionId(), frameMap);
		return frameMap;
	}

	public static String getFrameworkStatus(String frameworkName, String agentId) {
		Map<String, String> frameMap = TestRunExecutionData.getTestRunExecutionData().getFrameworkStatus(agentId);
		String status = frameMap.get(frameworkName);
		logger.debug("Status of framework : {} is {}. Framework status : {}", frameworkName, status,
				frameMap);
		return status;
	}

	public void setFrameworkStatus(String status) {
		setFrameworkStatus(this.frameworkName, status, agentId);
	}

	/**
	 * The status map is keyed by framework name within the agent; the instance overload passes its
	 * own name and agent id.
	 */
	public static void setFrameworkStatus(String framework, String status, String agentId) {
		Map<String, String> frameMap =
				TestRunExecutionData.getTestRunExecutionData().getFrameworkStatus(agentId);
		frameMap.put(framework, status);
		logger.info("Marking {} framework status as {}. Framework status : {}", framework, status,
				frameMap);
	}

	/**
	 * Updates the test run properties on both the common file and the test run-specific file.
	 */
	void updateTestRunProperties(ProcessBuilder processBuilder) {

		// File names use the run this framework is on (the temp run 0 while it waits on debug).
		// Example: "42-testrun.properties".
		File tmPropertyFile =
				new File(startupDirectory,
						currentTestRunExecutionId + "-"
								+ "testrun.properties");
		logger.info(">> TRPF : {}", tmPropertyFile);
		// agent-info.properties uses the same run-id prefix as testrun.properties.
		File agentInfoPropertyFile = new File(startupDirectory,
				currentTestRunExecutionId + "-"
						+ "agent-info.properties");

		Browser browser = Browser.getBrowser(browserName);
		if (processBuilder == null) {
			// No new process is started, so set the download location here.
			WindowsBrowserUtil.setDownloadLocation(browser, downloadsFolder, this.frameworkName);
		}
		Map<String, Object> staticBrowserOptions = new HashMap<String, Object>();
		// staticBrowserOptions goes in empty; whatever it holds afterwards is written below as
		// browser.<key> entries.
		File browserDownloadLocation = WindowsBrowserUtil.getDownloadLocation(browser, staticBrowserOptions);
		logger.info(
				"Updating testrun.properties file. Browser {}, download location={}, other browser options={}",
				browser, browserDownloadLocation, staticBrowserOptions);

		// The native paths swap '/' for the platform separator, so "C:/logs/42" becomes
		// "C:\logs\42" on Windows and stays the same elsewhere.
		String logFolderPath = logFile.getParentFile().getAbsolutePath();
		String logFolderNativePath = logFile.getParent().replace('/', File.separatorChar);
		String logFileName = logFile.getName();
		String downloadsFolderPath = downloadsFolder.getAbsolutePath();
		String downloadsFolderNativePath = downloadsFolder.getAbsolutePath().replace('/', File.separatorChar);

		// Environment variables can only be given to a process not yet started; TAC_LOG_LEVEL is
		// TRACE in debug mode and INFO otherwise.
		if (processBuilder != null) {
			processBuilder.environment().put("TAC_FW_LOG_FOLDER", logFolderPath);
			processBuilder.environment().put("TAC_FW_LOG_FOLDER_NATIVE", logFolderNativePath);
			processBuilder.environment().put("TAC_FW_LOG_FILE_NAME", logFileName);
			processBuilder.environment().put("TAC_LOG_LEVEL", isDebugMode ? "TRACE" : "INFO");
			processBuilder.environment().put("TAC_DEV_MODE", String.valueOf(AgentApplication.isDevMode()));
		}

		// Reads per-project settings from the customFiles folder for the current run and this
		// framework.
		List<Map<String, Object>> listofProjectIds = getListofProjectUsedInExecution(currentTestRunExecutionId, frameworkName);

		Properties tmProperties = new Properties();
		tmProperties.setProperty("testRunExecutionId", currentTestRunExecutionId + "");
		tmProperties.setProperty("log.folder", logFolderPath);
		tmProperties.setProperty("log.folder.native", logFolderNativePath);
		tmProperties.setProperty("log.file", logFileName);
		tmProperties.setProperty("downloads.folder", downloadsFolderPath);
		tmProperties.setProperty("downloads.folder.native", downloadsFolderNativePath);

		// Add the project-level properties of every project used in this execution.
		for (int i = 0; i < listofProjectIds.size(); i++) {
			Map<String, Object> projectMap = listofProjectIds.get(i);
			for (Map.Entry<String, Object> projectMaps : projectMap.entrySet()) {
				if (projectMaps.getValue() == null) {
					continue;
				}
				String key = projectMaps.getKey();
				String value = projectMaps.getValue().toString();
				tmProperties.setProperty(key, value);
			}
		}

		// The browser download entries are written only when the browser reports a download
		// location.
		if (browserDownloadLocation != null) {
			String path = browserDownloadLocation.getAbsolutePath();
			String nativePath = browserDownloadLocation.getAbsolutePath().replace('/', File.separatorChar);
			tmProperties.setProperty("browser.downloads.folder", path);
			tmProperties.setProperty("browser.downloads.folder.native", nativePath);
		}
		// Each non-null option becomes a property with a "browser." prefix, so an option x is
		// stored as browser.x.
		for (String key : staticBrowserOptions.keySet()) {
			Object value = staticBrowserOptions.get(key);
			if (value != null) {
				tmProperties.setProperty("browser." + key, value.toString());
			}
		}

		// agent-info.properties holds just the agent URL from the agent configuration. A write
		// failure is logged and the method goes on.
		try (FileOutputStream tmpPropOut = new FileOutputStream(agentInfoPropertyFile);) {
			Properties agentInfoProperties = new Properties();
			agentInfoProperties.put("agentUrlForFrameworks",
					LoadConfigFile.getInstance()
							.getPropertyAsString("agentUrlForFrameworks"));
			agentInfoProperties.store(tmpPropOut, "agent-info.properties");
		} catch (IOException e) {
			logger.error("Can't store the {} file.", "agent-info.properties", e);
		}

		try (FileOutputStream tmpPropOut = new FileOutputStream(tmPropertyFile);) {
			// The log file name is used as the header comment of the stored file.
			tmProperties.store(tmpPropOut, logFileName);
		} catch (IOException e) {
			logger.error("Can't store the {} file.", "testrun.properties", e);
		}

		// Copy TM properties generated above to the common folder too.
		copyFile(tmPropertyFile, "testrun.properties");
		// The run-specific files are copied to fixed names in the startup directory, so a
		// framework can read them without knowing the run id. A file that failed to write makes
		// its copy fail, and that is only logged.
		copyFile(agentInfoPropertyFile, "agent-info.properties");
	}

	/**
	 * FileUtils.copyFile replaces an existing destination file; errors are logged, not thrown.
	 */
	private void copyFile(File fileName, String newFileName) {
		try {
			FileUtils.copyFile(fileName, new File(this.startupDirectory, newFileName));
		} catch (IOException e) {
			logger.error("Can't store the {} file.", newFileName, e);
		}
	}

	@Override
	public void run() {
		// Set first so every call below that reads the current id sees this run.
		TestRunExecutionData.setCurrentTestRunExecutionId(this.currentTestRunExecutionId);
		// Binds the agent id for configuration lookups made during this run.
		LoadConfigFile.setAgentId(this.agentId);
		// exitValue stays 0 unless the process exits. Exit code 100 means the framework is busy,
		// and the catch block reads this value to choose the abort message.
		int exitValue = 0;
		// Flag used to determine whether execution has been aborted before reaching the finally
		// block
		boolean abortedInCatch = false;
		// Folder that the browser download location is reset to in the finally block; null means
		// nothing is restored.
		File backupFolder = null;
		Browser browser = Browser.getBrowser(this.browserName);

		try {
			TestRunExecutionData data = TestRunExecutionData.getTestRunExecutionData();
			logger.warn("Running the framework {}", frameworkName);
			logger.info("Command line Parameters = {}", commandlineArgs);
			logger.info("Out File = {}", outFile.getAbsolutePath());
			logger.info("Error File = {}", errFile.getAbsolutePath());

			// Points the browser downloads at this run's folder. The returned folder becomes the
			// restore target, unless it lies under the base directory; in that case the user's
			// downloads folder is used instead.
			backupFolder =
					WindowsBrowserUtil.setDownloadLocation(browser, downloadsFolder, this.frameworkName);
			if (backupFolder != null && backupFolder.toPath()
					.startsWith(new File(CommonUtility.getBaseDir()).toPath())) {
				// If location is within the base directory, restore to the user downloads folder later.
				backupFolder = WindowsBrowserUtil.getUserDownloadsFolder();
			}

			// The process gets its own copy of the argument list, so the list passed to the
			// constructor is not handed to ProcessBuilder.
			List<String> commandLineParameters = new ArrayList<String>();
			commandLineParameters.addAll(commandlineArgs);

			Process process = null;
			if (previousProcess == null) {
				logger.info(
						"There is no process already available for framework : {}. Creating new one.",
						frameworkName);
				// The process starts in the startup directory, the same folder that holds the
				// properties files written just before it.
				ProcessBuilder processBuilder = new ProcessBuilder(commandLineParameters)
						.directory(startupDirectory);
				// The properties files and environment variables must be ready before start(),
				// because the new process reads them at launch.
				updateTestRunProperties(processBuilder);
				process = processBuilder.start();
				// Registers the live process for this framework so it can be found while it runs;
				// it is removed when it exits.
				data.addProcessForFramework(this.frameworkName, process, this.agentId);
			} else {
				logger.info(
						"There is a process already available for the framework : {}",
						frameworkName);
				// The reused process keeps its environment, so only the files are rewritten. The
				// null builder also makes updateTestRunProperties set the download folder.
				updateTestRunProperties(null);
				process = previousProcess;

				// Switch the data queue from the temp queue #0 to the current test run.
				new Thread() {
					@Override
					public void run() {
						TestRunExecutionData.setCurrentTestRunExecutionId(0);
						LoadConfigFile.setAgentId(ExecuteFramework.this.agentId);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("oldId", 0);
						map.put("newId", currentTestRunExecutionId);
						logger.info(
								"Switching data queue for treId : {} from temp queue #0 to {}",
								currentTestRunExecutionId, currentTestRunExecutionId);
						AgentCommand agentCmd = new AgentCommand(AgentCommandMessage.SwitchTo, map);
						try {
							frameworkQueueDetail.sendToFrameworkQueue(0, frameworkName, browserName,
									isDebugMode, agentCmd);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}.start();
			}

			// Get the inputstream and keep writing to a file
			final String agentId = this.agentId;
			Runnable processPrepareAction = () -> MDC.put("agentId", (agentId == null ? "<none>" : agentId.toString()));
			LoggerUtil.inheritIO(frameworkName + ".STDOUT", false, process.getInputStream(), outFile, processPrepareAction);
			LoggerUtil.inheritIO(frameworkName + ".STDERR", true, process.getErrorStream(), errFile, processPrepareAction);

			// Run a loop and check whether the process is completed or not.
			while (true) {
				// Polls once per second. The loop ends either when the process exits or when
				// another caller marks the framework WAIT_ON_DEBUG.
				if (process.waitFor(1, TimeUnit.SECONDS)) {
					// The process has been completed.
					logger.info("Framework : {} process completed.", frameworkName);
					data.removeProcessForFramework(this.frameworkName, this.agentId);
					break;
				}

				// The SwitchTo map is built from the current id before updateToNewRun(0) resets
				// it. updateToNewRun sees WAIT_ON_DEBUG and treats the call as a run change, so it
				// writes the README and 0-prefixed properties files.
				if (STATUS_WAIT_ON_DEBUG.equals(getFrameworkStatus(this.frameworkName, this.agentId))) {
					// The process is waiting on debug mode
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("oldId", this.currentTestRunExecutionId);
					map.put("newId", 0);
					putDebugModeCompletedId(frameworkName, currentTestRunExecutionId, this.agentId);
					AgentCommand agentCmd = new AgentCommand(AgentCommandMessage.SwitchTo, map);
					updateToNewRun(0, frameworkName, browserName, this.isDebugMode);

					// Give the framework a fresh queue in the temp test run #0.
					Map<String, BlockingQueue<AgentCommand>> frameworkQMap = TestRunExecutionData
							.getTestRunExecutionData(0).getFrameworkQueueMap(this.agentId);
					if (frameworkQMap != null) {
						BlockingQueue<AgentCommand> commandQ = frameworkQMap.get(frameworkName);
						logger.info("Old data in the Temp Queue tre#0 : {}", commandQ);
					} else {
						frameworkQMap = new ConcurrentHashMap<String, BlockingQueue<AgentCommand>>();
					}
					// When run 0 already has a queue map, this framework's queue in it is replaced
					// with an empty one; the old content is only logged above.
					frameworkQMap.put(frameworkName, new LinkedBlockingQueue<AgentCommand>());

					// currentTestRunExecutionId is already 0 here, so the command goes through run
					// 0 and tells the framework to move from the finished run to the temp run.
					frameworkQueueDetail.sendToFrameworkQueue(this.currentTestRunExecutionId,
							this.frameworkName, this.browserName, this.isDebugMode, agentCmd);
					logger.info(
							"Framwork : {} is waiting on debug. So process still alive.",
							frameworkName);
					// Leaves the loop with the process still alive, so a later ExecuteFramework
					// can reuse it.
					break;
				}
			}

			// exitValue() is only safe after the process exits, which is the only other way out of
			// the loop. Exit code 100 becomes an IllegalStateException so the catch block reports
			// a busy framework.
			if (!STATUS_WAIT_ON_DEBUG.equals(getFrameworkStatus(frameworkName, this.agentId))) {
				exitValue = process.exitValue();
				if (exitValue == 100) {
					throw new IllegalStateException("Framework " + frameworkName + " is busy");
				}
				setFrameworkStatus(STATUS_COMPLETED);
				logger.warn("Framework {} execution is COMPLETED with exit code {}",
						frameworkName, exitValue);
			} else {
				logger.info(
						"Framework : {} is waiting on debug. So not checking the exitvalue",
						frameworkName);
			}
		} catch (Exception e) {
			// Any failure, including a process that could not start, marks the framework FAILED
			// and aborts the test run. An IllegalStateException means busy when exitValue is 100
			// and a launch error otherwise. The error is rethrown wrapped in TACException after
			// the flag is set that keeps the finally block from aborting twice.
			this.error = true;
			setFrameworkStatus(STATUS_FAILED);
			logger.error("Framework {} execution is FAILED", frameworkName);
			logger.error("Error running framework", e);
			String messageKey = "ABORT_MESSAGE_GENERAL_EXCEPTION";
			if (e instanceof IllegalStateException) {
				// An IllegalStateException means the framework is busy or could not be launched.
				if (exitValue == 100) {
					messageKey = "ABORT_MESSAGE_FW_BUSY";
				} else {
					messageKey = "ABORT_MESSAGE_FW_LAUNCH_ERROR";
				}
			}
			this.frameworkQueueDetail.abortTestRun(true, MessageUtils.getMessage(messageKey));
			abortedInCatch = true;
			throw new TACException(e);
		} finally {
			// Runs even when the framework is only waiting on debug, so the queue details always
			// see this framework as done for the run.
			frameworkQueueDetail.addCompletedFramework(this.frameworkName);
			TestRunExecutionData data = TestRunExecutionData.getTestRunExecutionData();
			String status = getFrameworkStatus(this.frameworkName, this.agentId);
			Map<String, ExecuteFramework> frameworkMap = data.getExecuteFrameworkMap(this.agentId);
			// While waiting on debug, the instance stays registered so a later run can find it and
			// reuse its process.
			if (!STATUS_WAIT_ON_DEBUG.equals(status)) {
				frameworkMap.remove(this.frameworkName);
				logger.info(
						"Framework : {} status is {}. Removing the instance from the executeFrameworkMap. Map : {}",
						frameworkName, status, frameworkMap);
			} else {
				logger.info(
						"Framework : {} is waiting on debug. So executeFramework instance not removed from map. ExecuteFrameworkMap : {}",
						frameworkName, frameworkMap);
			}
			// The framework ended, or went into debug wait, while the test run is still marked
			// running and has no completion recorded, so the run is stopped here.
			if (frameworkQueueDetail.isCurrentTestRunning()
					&& frameworkQueueDetail.getCompleteTestRunExecution() == null) {
				// The framework exited before the test run was completed or aborted.
				logger.info(
						"Aborting the test run as the Framework {} exited before test run get completed / aborted. Exit code = {}",
						frameworkName, exitValue);
				frameworkQueueDetail.setTestrunRunning(false);
				// abortedInCatch = true if abort call is made in catch block
				if (!abortedInCatch) {
					frameworkQueueDetail.abortTestRun(true, MessageUtils.getMessage("ABORT_MESSAGE_FRAMEWORK_GENERAL_EXCEPTION"));
				}
			}

			// A missing adhoc type becomes -1. The properties files are kept only while waiting on
			// debug and the adhoc type is not TESTDATA; in every other case they are deleted and
			// the download folder is restored.
			int type = data.getAdhocType() == null ? -1 : data.getAdhocType().getIndicator();
			if(STATUS_WAIT_ON_DEBUG.equals(status) && type != AdhocIndicator.TESTDATA.getIndicator()) {
				logger.info(
						"Framework : {} is waiting on debug mode. So not deleting properties files.",
						frameworkName);
			} else {
				cleanUpProperties();
				if (backupFolder != null) {
					WindowsBrowserUtil.setDownloadLocation(browser, backupFolder, null);
				}
				logger.info(
						"Framework : {} status is {}. So deleting the properties files.", frameworkName,
						status);
			}
		}
	}

	/**
	 * Returns the project-level properties of the projects used in the given execution.
	 */
	public List<Map<String, Object>> getListofProjectUsedInExecution(int testRunExecId, String frameworkName) {

		// Any exception, such as a missing AgentService bean, is logged and ends the loop; the
		// entries gathered so far are still returned, possibly none.
		List<Map<String, Object>> listofProjectIds = new ArrayList<>();
		try {
			AgentService agentSvcBean = null;
			agentSvcBean = AutowireHelperUtil.getBeanObj(AgentService.class);
			TestRunExecutionData.getTestRunExecutionData();
			List<Integer> projectList = agentSvcBean.getListOfProjectIds(testRunExecId);
			// One map collects the entries of every project and is added to the list once for each
			// project whose file loads, so the list can hold the same map several times.
			Map<String, Object> projectMapDetails = new HashMap<>();
			for (int i = 0; i < projectList.size(); i++) {
				// Path is <user.dir>/customFiles/<projectId>/<frameworkName>/project.properties.
				File filePath = new File(System.getProperty("user.dir"), "customFiles" + File.separator
						+ projectList.get(i) + File.separator + frameworkName);
				// Example path: <user.dir>/customFiles/7/<framework>/project.properties for
				// project id 7.
				File file = new File(filePath, "project.properties");
				if (filePath.exists()) {
					if (file.exists()) {
						try (FileInputStream input = new FileInputStream(file);) {
							Properties propDetails = new Properties();
							propDetails.load(input);
							String gettingFileName = propDetails.getProperty("fileName");
							// Each key is suffixed with the file's projectCode, so code P1 gives
							// sync.timeout.P1 and web.framework.angular.P1.
							Object projectId = propDetails.get("projectCode");

							// property key names
							String timeOutProperty = "sync.timeout." + projectId;
							String fileNamePath = "tac.util.script." + projectId;
							String webFrameworkAngular = "web.framework.angular." + projectId;
							String webFrameworkPega = "web.framework.pega." + projectId;
							String webFrameworkjQuery = "web.framework.jquery." + projectId;
							String webFrameworkOther = "web.framework.other." + projectId;
							String webFrameworkNone = "web.framework.none." + projectId;

							// Settings missing from the file are stored as null;
							// updateTestRunProperties skips those.
							projectMapDetails.put(timeOutProperty, propDetails.get("timeout"));
							// The script path is added only when fileName is set and
							// web.framework.other is the exact string "true". It is resolved
							// against the project's framework folder.
							if (gettingFileName != null && "true".equals(propDetails.get("web.framework.other"))) {
								projectMapDetails.put(fileNamePath,
										new File(filePath, gettingFileName).getAbsolutePath());
							}
							projectMapDetails.put(webFrameworkAngular, propDetails.get("web.framework.angular"));
							projectMapDetails.put(webFrameworkjQuery, propDetails.get("web.framework.jquery"));
							projectMapDetails.put(webFrameworkPega, propDetails.get("web.framework.pega"));
							projectMapDetails.put(webFrameworkOther, propDetails.get("web.framework.other"));
							projectMapDetails.put(webFrameworkNone, propDetails.get("web.framework.none"));
							listofProjectIds.add(projectMapDetails);
						}

					}

				} else {
					// Default value
					projectMapDetails.put("sync.timeout", 30);
				}
			}

		} catch (Exception e) {
			logger.info("Error caused due to:", e);
		}
		return listofProjectIds;
	}

	/**
	 * Returns the properties file in the startup directory, optionally prefixed with the current
	 * test run execution id.
	 */
	private File getExecutionPropertiesFile(String propertiesFileName, boolean isSpecificFile) {
		// The prefix comes from TestRunExecutionData.getCurrentTestRunExecutionId(), which run()
		// sets at its start, not from this instance's field. For id 42 the file is
		// 42-testrun.properties.
		String prefix = isSpecificFile ? (TestRunExecutionData.getCurrentTestRunExecutionId() + "-") : "";
		return new File(startupDirectory, prefix + propertiesFileName);
	}

	/**
	 * Cleans up the TM properties and other TAC-generated properties for this test run.
	 */
	private void cleanUpProperties() {
		// Deletes the common and the run-specific copy of both properties files.
		deleteFileOnExit(getExecutionPropertiesFile("testrun.properties", false));
		deleteFileOnExit(getExecutionPropertiesFile("testrun.properties", true));
		deleteFileOnExit(getExecutionPropertiesFile("agent-info.properties", false));
		deleteFileOnExit(getExecutionPropertiesFile("agent-info.properties", true));
	}

	/**
	 * A missing file is ignored; a file that cannot be deleted now is scheduled for deletion when
	 * the JVM exits.
	 */
	private void deleteFileOnExit(File propFile) {
		if (propFile.exists()) {
			if (!propFile.delete()) {
				// Could not delete it now; delete it when the JVM exits.
				propFile.deleteOnExit();
			}
		}
	}

	/**
	 * @return the outFile used for storing the std out for this test run execution
	 */
	public File getOutFile() {
		return this.outFile;
	}

	/**
	 * @return the errorFile used for storing the std error for this test run execution
	 */
	public File getErrorFile() {
		return this.errFile;
	}

	/**
	 * Stores the completed debug mode test run execution id into a static variable.
	 *
	 * @param frameworkName : Name of the completed framework
	 * @param testRunExecId : testrun execution id in which its is executed
	 */
	public static void putDebugModeCompletedId(String frameworkName, int testRunExecId, String agentId) {
		// The per-framework list is created on first use, keeps insertion order and ignores a
		// duplicate id, so its first element is the earliest run finished in debug mode.
		List<Integer> trExecIds = getCompletedDebugMode(agentId).computeIfAbsent(frameworkName, k -> new CopyOnWriteArrayList<Integer>());
		if (!trExecIds.contains(testRunExecId)) {
			trExecIds.add(testRunExecId);
			logger.info("Framework : {} completed in debug mode for test run execution : {}. DebugModeCompletedIds : {}",
					frameworkName, testRunExecId, debugModeCompletedIds);
		} else {
			logger.info(
					"TestRunExecution id : {} already there for Framework : {}. DebugModeCompletedIds : {}",
					testRunExecId, frameworkName, debugModeCompletedIds);
		}
	}

	/**
	 * Returns 0 when the framework has no debug-mode completed run.
	 */
	public static int getFirstDebugModeCompletedId(String frameworkName, String agentId) {
		int trExId = 0;
		List<Integer> trExecIds = getCompletedDebugMode(agentId).get(frameworkName);
		if (trExecIds != null && !trExecIds.isEmpty()) {
			trExId = trExecIds.get(0);
		}
		logger.info(
				"DebugModecompleted id for framework : {} is {}. All debugModeCompleted Id : {}",
				frameworkName, trExId, debugModeCompletedIds);
		return trExId;
	}

	/**
	 * Drops every recorded id for the framework at once; nothing happens if none are recorded.
	 */
	public static void removeDebugModeCompletedFramework(String frameworkName, String agentId) {
		if (getCompletedDebugMode(agentId).containsKey(frameworkName)) {
			List<Integer> removeIds = getCompletedDebugMode(agentId).remove(frameworkName);
			logger.info(
					"Removing all tre ids for framework : {} from debug map. Removed ids : {}. All debugModeCompletedIds : {}",
					frameworkName, removeIds, debugModeCompletedIds);
		} else {
			logger.info(
					"Debugmode completed id doesn't contains framework : {}. All debugModeCompletedIds : {}",
					frameworkName, debugModeCompletedIds);
		}
	}

	/**
	 * Each agent gets its own synchronized map, created the first time the agent is looked up.
	 */
	private static Map<String, List<Integer>> getCompletedDebugMode(String agentId) {
		return debugModeCompletedIds.computeIfAbsent(agentId, k -> Collections.synchronizedMap(new HashMap<String, List<Integer>>()));
	}

	/**
	 * Removes the DebugMode completed test run execution ID for particular framework from a
	 * static variable.
	 *
	 * @param frameworkName : Name of the completed framework
	 * @param testRunExecId : Test Run execution id to be removed from this map
	 */
	public static void removeDebugModeCompletedId(String frameworkName, int testRunExecId, String agentId) {
		// Removes a single id from the framework's list, leaving the others in place.
		if (getCompletedDebugMode(agentId).containsKey(frameworkName)) {
			int trExId = 0;
			List<Integer> trExecIds = getCompletedDebugMode(agentId).get(frameworkName);
			if (trExecIds != null && trExecIds.contains(testRunExecId)) {
				// The Integer cast makes this a removal by value. remove(int) would treat 42 as an
				// index and fail on a list such as [7, 42].
				trExecIds.remove((Integer) testRunExecId);
				logger.info(
						"Removing the test run execution id : {} from DebugModeCompletedIds for framework : {}. DebugmodeCompletedIds : {}",
						testRunExecId, frameworkName, debugModeCompletedIds);
			} else {
				logger.info(
						"Test Run execution id : {} is not debugging the framework : {}. But treId {} is",
						testRunExecId, frameworkName, trExId);
			}
		} else {
			logger.info(
					"Debugmode completed id doesn't contains framework : {}. All debugModeCompletedIds : {}",
					frameworkName, debugModeCompletedIds);
		}
	}

	/**
	 * Returns the debug mode completed ids for all framework.
	 *
	 * @return a map of framework to completed debug mode test execution ids
	 */
	public static Map<String, List<Integer>> getAllDebugModeCompletedId(String agentId) {
		// Returns the agent's map itself, creating an empty one if the agent has none.
		logger.info("All debug mode completed Ids : {}", debugModeCompletedIds);
		return getCompletedDebugMode(agentId);
	}

}
