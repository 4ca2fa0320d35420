package com.syvira.tac.agent.util;

import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThreadContextMapFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to log the execution logs of a testrun.
 * <p>
 * log file: logs/{agentId}/testruns/{testRunExecutionId}/{testRunExecutionId}_agent.log.txt
 */
public class TestRunLogger {

	private static final Logger logger = LoggerFactory.getLogger(TestRunLogger.class);
	private File TESTRUN_LOGS_FOLDER = null;
	/**
	 * id of the test-run execution.
	 */
	private int testRunExecutionId;

	private String agentId;
	/**
	 * name of the appender added to the logger.
	 */
	private String appenderName = null;
	/**
	 * name of the log file
	 */
	private String fileName = null;
	/**
	 * log file.
	 */
	private File logFile = null;
	/**
	 * Lock file to check the execution is not interrupted because of agent exit.
	 */
	private File lockFile = null;

	private LinkedBlockingQueue<File> filesToSend = null;

	private List<String> sentFiles = null;

	private FileUploader fileUploader = null;

	private TestRunLoggerExecutionStatus executionStatus = TestRunLoggerExecutionStatus.INIT;

	/**
	 * isOnOrAfter compares statusOrder values, not declaration order.
	 */
	enum TestRunLoggerExecutionStatus {

		INIT(0),
		LOGGER_STARTED(1),
		LOGGER_STOPPED(2),
		SENT_TO_SERVER(2);

		private int statusOrder = 0;

		TestRunLoggerExecutionStatus(int order) {
			this.statusOrder = order;
		}

		public boolean isOnOrAfter(TestRunLoggerExecutionStatus statusToCheck) {
			return (this.statusOrder >= statusToCheck.statusOrder);
		}
	}


	/**
	 * Get an instance of the TestRunLogger from the MasterAgentExecutor.testRunLoggerMap. If the Instance is not
	 * present then create a new instance and add it to the map.
	 *
	 * @param testRunExecutionId id of the test-run execution.
	 * @return an instance of the TestRunLogger.
	 */
	public static TestRunLogger getTestRunLogger(Integer testRunExecutionId,String agentId) {
		return getTestRunLogger(testRunExecutionId, false,agentId);
	}

	/**
	 * Similar to the above method, but also begins the logging to the associated log file if it has not yet begun.
	 *
	 * @param testRunExecutionId id of the test-run execution.
	 * @return an instance of the TestRunLogger.
	 */
	public static TestRunLogger getAndStartTestRunLogger(Integer testRunExecutionId,String agentId) {
		return getTestRunLogger(testRunExecutionId, true,agentId);
	}

	/**
	 * Get an instance of the TestRunLogger from the MasterAgentExecutor.testRunLoggerMap. If the Instance is not
	 * present then create a new instance and add it to the map.
	 *
	 * @param testRunExecutionId id of the test-run execution.
	 * @param startLogging       true to start the logging to the associated log file.
	 * @return an instance of the TestRunLogger.
	 */
	public static TestRunLogger getTestRunLogger(Integer testRunExecutionId, boolean startLogging,String agentId) {
		Map<Integer, TestRunLogger> testRunLoggerMap = MasterAgentExecutor.getTestRunLoggerMap(agentId);
		TestRunLogger trLogger = testRunLoggerMap.get(testRunExecutionId);
		if (trLogger == null) {
			// The exception is attached only so the log shows the caller's stack trace.
			logger.info("This is NOT AN ERROR. It is a debug message. testRunExecutionId : {}", testRunExecutionId,
					new Exception("Test run logger not found"));
			trLogger = new TestRunLogger(testRunExecutionId,agentId);
			testRunLoggerMap.put(testRunExecutionId, trLogger);
		}
		if (startLogging) {
			trLogger.start();
		}
		return trLogger;
	}

	private TestRunLogger(int testRunExecutionId,String agentId) {
		this.testRunExecutionId = testRunExecutionId;
		this.agentId = agentId;
		// For agent "a1" and run 42: appender "Agent-a1-TestRun-42", log file
		// logs/a1/testruns/42/42_agent.log.txt, lock file logs/a1/TR_42.loc, a name
		// LOC_FILE_PATTERN matches.
		this.appenderName = "Agent-"+agentId+"-TestRun-" + testRunExecutionId;
		this.fileName = testRunExecutionId + "_agent.log.txt";
		if (TESTRUN_LOGS_FOLDER == null) {
			String testRunLogsDir = "logs"+"/"+agentId+"/testruns";
			TESTRUN_LOGS_FOLDER = new File(CommonUtility.getBaseDir(), testRunLogsDir);
			if (!TESTRUN_LOGS_FOLDER.exists()) {
				TESTRUN_LOGS_FOLDER.mkdirs();
			}
		}
		this.lockFile = new File(CommonUtility.getBaseDir(), "logs"+"/" + agentId +"/TR_" + testRunExecutionId + ".loc");
		filesToSend = new LinkedBlockingQueue<File>();
		sentFiles = new ArrayList<String>();
		File folder = new File(TESTRUN_LOGS_FOLDER, testRunExecutionId + "");
		this.logFile = new File(folder, this.fileName);
		logger.info("Logging the Test Run progress to {}, agentId :{}", logFile, agentId);
		fileUploader = new FileUploader(agentId);
		fileUploader.start();
	}

	public void sendFile(File file) {
		try {
			// The queue is unbounded, so put does not wait for space. An interrupt is ignored and
			// the file is dropped.
			filesToSend.put(file);
		} catch (InterruptedException ignore) {
		}
	}

	class FileUploader extends Thread {
		private volatile boolean quitProcess = false;

		private String agentId;

		public void setQuitProcess(boolean v) {
			logger.info("TestRunLogger FileUploader - sending stop signal.");
			quitProcess = v;
		}

		public FileUploader(String agentId) {
			this.agentId = agentId;
		}

		@Override
		public void run() {
			LoadConfigFile.setAgentId(agentId);
			logger.info("TestRunLogger FileUploader - started. testRunExecutionId : {}", testRunExecutionId);
			while (true) {
				File file = null;
				try {
					file = (File) filesToSend.poll(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored; file stays null, so this pass is treated
					// like an empty poll.
					Thread.currentThread().interrupt();
				}
				if (file == null) {
					if (quitProcess) {
						logger.info("TestRunLogger FileUploader - stopped.");
						return;
					}
					continue;
				} else if (file.getName().startsWith("tac$noupload$")) {
					continue;
				} else {
					List<String> newFiles = new ArrayList<String>();
					newFiles.add(file.getAbsolutePath());
					partialFiles(newFiles, sentFiles, agentId);
				}
			}
		}
	}

	public Integer getTestRunExecutionId() {
		return testRunExecutionId;
	}

	public File getLogFolder() {
		return logFile.getParentFile();
	}

	/**
	 * Creates the folder on first use; later calls return the existing one.
	 */
	private File createFolderUnderLogs(String folderName) {
		File dir = new File(getLogFolder(), folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getMediaFolder() {
		return createFolderUnderLogs("media");
	}

	public File getUploadFolder() {
		return createFolderUnderLogs("uploads");
	}

	public File getDownloadsFolder() {
		return createFolderUnderLogs("downloads");
	}

	/**
	 * Starts the logging to the log file.
	 */
	private void start() {
		// Only the first call attaches an appender; later calls return here.
		if (executionStatus.isOnOrAfter(TestRunLoggerExecutionStatus.LOGGER_STARTED)) {
			return;
		}
		try {
			// The lock file exists from start until deleteLockFile(). If the agent exits before
			// then, uploadOldTestRunLogs() finds it on the next run and sends the logs.
			if (lockFile != null) {
				lockFile.createNewFile();
			}
		} catch (IOException e) {
			logger.warn("Can't create the lock file {}, agentId : {}", lockFile, agentId, e);
		}
		if (!logFile.getParentFile().exists()) {
			logFile.getParentFile().mkdirs();
		}

		Appender appender;


		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		final Configuration config = context.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withAlwaysWriteExceptions(true)
				.withPattern("%d{ISO8601} [A:%X{agentId}] [%t] %-5level %logger{36}:%L - %msg%n").build();
		String absoluteFileName = logFile.getAbsolutePath();
		FileAppender.Builder builder = FileAppender.newBuilder().setConfiguration(config)
				.withAppend(true).withBufferedIo(true).withBufferSize(4096).withFileName(absoluteFileName)
				.setIgnoreExceptions(false).withImmediateFlush(true).setLayout(layout).withLocking(false)
				.setName(this.appenderName);
		// only accept events whose thread context carries this test run's execution id
		builder.setFilter(ThreadContextMapFilter.createFilter(new KeyValuePair[]{new KeyValuePair("testRunExecutionId", testRunExecutionId + "")}, "or", Filter.Result.ACCEPT, Filter.Result.DENY));
		appender = builder.build();
		appender.start();
		config.addAppender(appender);
		// The empty name is the root logger config, so every logger reaches this appender. The
		// thread-context filter then drops events from other runs.
		config.getLoggerConfig("").addAppender(appender, null, null);
		logger.info("Logging the TestRunExecution #{} to file: {}, agentId : {}", testRunExecutionId, absoluteFileName, agentId);
		this.executionStatus = TestRunLoggerExecutionStatus.LOGGER_STARTED;
	}

	/**
	 * stops logging to the log file and compresses the log file and sends it to the server.
	 */
	public void stop() {
		// The quit signal is set before the status check, so even a repeated stop() tells the
		// uploader to quit. The uploader exits only after a 5-second poll comes back empty, so
		// files already queued are still sent first.
		fileUploader.setQuitProcess(true);
		if (executionStatus.isOnOrAfter(TestRunLoggerExecutionStatus.LOGGER_STOPPED)) {
			return;
		}
		executionStatus = TestRunLoggerExecutionStatus.LOGGER_STOPPED;
		LoggerContext loggerContext2 = (LoggerContext) LogManager.getContext(false);
		Configuration config = loggerContext2.getConfiguration();
		logger.info("Stopping logging of the TestRunExecution #{},agentId : {}", testRunExecutionId,agentId);
		final Appender appender = config.getAppender(appenderName);
		// Detaching from the root logger here, on the calling thread, stops new events reaching
		// the file. The appender itself is stopped later, on the background thread.
		if (appender != null) {
			LoggerConfig rootLoggerConfig = config.getLoggerConfig("");
			rootLoggerConfig.removeAppender(appenderName);
		}
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				LoadConfigFile.setAgentId(agentId);
				if (appender != null) {
					try {
						// Waits 2 seconds before closing the file appender.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					appender.stop();
				}
				logger.info("Logging completed for the TestRunExecution: {}", logFile);
				try {
					// Joining the uploader makes every partial upload finish before the final
					// saveLogs call, which receives the same sentFiles list.
					fileUploader.join();
				} catch (Exception e) {
				}
				sendLogs(sentFiles, agentId);
			}
		};
		new Thread(runner).start();
	}

	/**
	 * Compresses the log file and sends it to the server.
	 */
	private void sendLogs(List<String> sentFiles, String agentId) {
		logger.info("Compressing and sending logs to server.");
		try {
			AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
			agentService.saveLogs(getTestRunExecutionId(), null, sentFiles, false, agentId);
			// Set only when saveLogs returns without throwing; on failure the status stays as it
			// was.
			executionStatus = TestRunLoggerExecutionStatus.SENT_TO_SERVER;
		} catch (Exception e) {
			logger.error("Error sending logs to server", e);
		}
	}

	/**
	 * Sends the given files to the server as partial logs.
	 */
	private void partialFiles(List<String> newFiles, List<String> sentFiles, String agentId) {
		logger.info("Compressing and sending partial logs to server.");
		try {
			AgentService agentService = (AgentService) AutowireHelperUtil.getBeanObj(AgentService.class);
			agentService.saveLogs(getTestRunExecutionId(), newFiles, sentFiles, true, agentId);
		} catch (Exception e) {
			logger.error("Error sending partial logs to server", e);
		}
	}

	/**
	 * deletes the lockfile
	 */
	public void deleteLockFile() {
		if (lockFile != null && lockFile.exists()) {
			if (!lockFile.delete()) {
				// If the delete fails, it is retried when the JVM exits; the message below is
				// logged in both cases.
				lockFile.deleteOnExit();
			}
			logger.info("Lock file {} is deleted", lockFile);
		} else {
			logger.warn("The lock file doesn't exists: {}", lockFile);
		}
	}

	private static final Pattern LOC_FILE_PATTERN = Pattern.compile("TR_([0-9]+)\\.loc", Pattern.CASE_INSENSITIVE);

	/**
	 * Checks the logs/{agentId} folder for old lock files and sends the logs to the server, if the lock files are found.
	 *
	 * @param testRunLoggerMap map of test-run execution ids to their loggers
	 */
	public static void uploadOldTestRunLogs(String agentId, Map<Integer, TestRunLogger> testRunLoggerMap) {
		File logsFolder = new File(CommonUtility.getBaseDir(), "logs"+"/"+agentId);
		logger.info("Finding any existing logs that are to be sent to server.");
		// File.list returns null when the folder is missing or cannot be read; that case is
		// handled as "no logs".
		String[] arrFile = logsFolder.list(new FilenameFilter() {
			@Override
			public boolean accept(File folder, String name) {
				// Pattern.matches must match the whole name, so names such as "TR_42.loc.bak" are
				// skipped.
				if (Pattern.matches(LOC_FILE_PATTERN.pattern(), name)) {
					logger.info(" Found: {}", name);
					return true;
				}
				return false;
			}
		});
		if (arrFile != null) {
			for (String filename : arrFile) {
				Matcher matcher = LOC_FILE_PATTERN.matcher(filename);
				if (matcher.find()) {
					// A digit run beyond int range makes parseInt throw, which ends the whole
					// scan.
					int testRunExId = Integer.parseInt(matcher.group(1));
					logger.info("Sendings logs of TestRunExecution #{} to server", testRunExId);
					TestRunLogger tLogger = testRunLoggerMap.get(testRunExId);
					if (tLogger == null) {
						// A logger recreated here also starts its own FileUploader thread. It
						// uploads the old run's logs without starting file logging again.
						tLogger = new TestRunLogger(testRunExId,agentId);
						testRunLoggerMap.put(testRunExId, tLogger);
					}
					// Passing null sends the logs with no list of files already sent.
					tLogger.sendLogs(null, agentId);
				}
			}
		}
		if (arrFile == null || arrFile.length == 0) {
			logger.info("No logs to be sent to server.");
		} else {
			logger.info("Logs are sent to server.");
		}
	}
}
