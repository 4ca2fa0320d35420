/*
 * Runs on its own thread to finish a test run for one agent, taking framework names from the
 * completed-frameworks queue of a FrameworkQueueDetails. If setShutDownFramework was called first,
 * run waits for that one framework and counts down the caller's latch. Otherwise it waits for as
 * many completions as the agent's framework status map held at the start, then sends a COMPLETED
 * message to the server. Both paths end by clearing the queue details.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.common.enums.TestStepStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complete testrun execution and shutdown framework which is handled by agent
 * cleanup thread
 */
class CompleteTestRunExecution extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(CompleteTestRunExecution.class);
	private boolean initialized;
	private FrameworkQueueDetails frameworkQueueDetail;
	private boolean isShutDownFramework;
	private CountDownLatch latch;
	private String framework;

	private Integer testRunExecutionId = null;
	private String agentId = null;

	public CompleteTestRunExecution(FrameworkQueueDetails frameworkQueueDetail, Integer testRunExecId,
			String agentId) {
		initialized = false;
		isShutDownFramework = false;
		latch = null;
		framework = null;
		this.frameworkQueueDetail = frameworkQueueDetail;
		this.testRunExecutionId = testRunExecId;
		this.agentId = agentId;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean status) {
		initialized = status;
		logger.info("Complete Agent thread {}.", status ? "started" : "ended");
	}

	/**
	 * Call this before the thread starts so that run takes the shutdown path; the latch lets the
	 * caller block until the named framework has reported.
	 */
	public void setShutDownFramework(CountDownLatch latch, String framework) {
		this.latch = latch;
		this.framework = framework;
		isShutDownFramework = true;
	}

	private void setShutDownFlag(boolean status) {
		isShutDownFramework = status;
	}

	private void resetShutdownFramework() {
		latch = null;
		framework = null;
	}

	public void run() {
		TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionId);
		LoadConfigFile.setAgentId(agentId);
		// The initialized guard makes a second concurrent run on the same object only log, though
		// the queue details below are still cleared.
		if (!isInitialized()) {
			setInitialized(true);
			if (isShutDownFramework) {
				shutdownFramework(this);
			} else {
				logger.info("Complete triggered, agentId : {}", this.agentId);
				completeAllFramework();
			}
			setInitialized(false);
			TestRunExecutionData.getTestRunExecutionData().setTestRunCleanupRunning(false);
		} else {
			logger.debug("Completed thread already started with shutdownFramework flag : {}", isShutDownFramework);
		}

		// To clear the previous execution details
		frameworkQueueDetail.clear();
	}

	public void completeAllFramework() {
		int status = 0;
		// totalSize is read once, so frameworks added to the status map later are not waited for;
		// with an empty map the loop is skipped and the completed message goes out at once.
		int totalSize = ExecuteFramework.getFrameworkStatus(agentId).size();
		logger.info("Initiating complete all frameworks, agentId : {},totalSize : {}", agentId, totalSize);
		TestStepStatus lastStepStatus = TestRunExecutionData.getTestRunExecutionData().getLastStepStatus();
		while (totalSize != status) {
			String frameworkName = null;
			// Polls every 100 ms until a name arrives. Each name taken counts as one completion,
			// so with totalSize 3 the loop ends after three names even if one repeats.
			try {
				BlockingQueue completedQueue = TestRunExecutionData.getTestRunExecutionData()
						.getCompletedFrameworks(agentId);
				logger.info("Completed queue, agentId : {},queue :{}", this.agentId, completedQueue);
				// Wait until a framework reports completion
				while ((frameworkName = (String) frameworkQueueDetail.getCompletedFrameworks().poll(100,
						TimeUnit.MILLISECONDS)) == null) {
				}
				String fwStatus = (String) ExecuteFramework.getFrameworkStatus(this.agentId).get(frameworkName);
				// A null status or WAIT_ON_DEBUG keeps the entry in the map, yet the framework
				// still counts toward status.
				if (fwStatus != null && !fwStatus.equals("WAIT_ON_DEBUG")) {
					ExecuteFramework.getFrameworkStatus(this.agentId).remove(frameworkName);
					logger.info("Framework : {} removed from map and its status : {}. Framework status : {}",
							new Object[] { frameworkName, fwStatus, ExecuteFramework.getFrameworkStatus(this.agentId) });
				} else {
					logger.info("Framework : {} not removed from map because of last step status is :{} and  its "
							+ " FW status : {}", new Object[] { frameworkName, lastStepStatus, fwStatus });
				}

				status++;
				logger.info("Frameworks completed {} out of {}", status, totalSize);
			} catch (InterruptedException e) {
				logger.error("Error occurred ", e);
			}
		}

		logger.info("Sending complete message to server, agentId : {}", this.agentId);
		frameworkQueueDetail.sendCompletedMessageToServer(testRunExecutionId, TestStepStatus.COMPLETED);
	}

	public void shutdownFramework(CompleteTestRunExecution completeTestRunExecution) {
		// The flag is cleared first, so a later run of this object takes the complete-all path.
		setShutDownFlag(false);
		if (completeTestRunExecution.latch != null && completeTestRunExecution.framework != null) {
			String frameworkName = null;
			try {
				while (true) {
					logger.info("Waiting for framework : {} to shutdown", framework);
					// Names that do not match are taken off the queue and dropped, and an empty
					// poll logs a warning every 100 ms until the match arrives.
					frameworkName = (String) frameworkQueueDetail.getCompletedFrameworks().poll(100, TimeUnit.MILLISECONDS);
					if (frameworkName != null
							&& frameworkName.equalsIgnoreCase(completeTestRunExecution.framework)) {
						completeTestRunExecution.latch.countDown();
						resetShutdownFramework();
						logger.info("Framework : {} get shutdown successfully.", frameworkName);
						break;
					}
					logger.warn("Framework : {} get shutdown", frameworkName);
				}
			} catch (InterruptedException e) {
				logger.error("Error occurred ", e);
			}
		} else {
			logger.error(
					"Unable to start shutdown process may be either latch or framework name is null. Latch : {}, "
							+ "FrameworkName :{} ",
					latch, framework);
		}
	}
}
