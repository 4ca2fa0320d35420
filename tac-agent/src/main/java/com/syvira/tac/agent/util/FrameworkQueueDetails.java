/*
 * Routes agent commands to per-framework blocking queues held in the current TestRunExecutionData,
 * keyed first by agent id and then by framework name. Before a command is queued, it starts,
 * updates, restarts or reuses the framework's process through AgentService and ExecuteFramework.
 * Aborts are broadcast to every queue and reported to the server through RestUtil, and run
 * completion is reported the same way. Framework shutdown runs on helper threads plus a
 * CompleteTestRunExecution that shares a latch with the caller. The completeTestRunExecution field
 * is shared state: shutdownFramework replaces it, setTestrunRunning(false) starts one only when it
 * is null, and clear() resets it.
 */
package com.syvira.tac.agent.util;

import com.syvira.aspect.annotation.NoAspect;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance is bound to one AgentExecutor, whose agent id keys every queue map,
 * completed-framework queue and server URL used here.
 */
@NoAspect
public class FrameworkQueueDetails {

    private static final Logger logger = LoggerFactory.getLogger(FrameworkQueueDetails.class);


    /**
     * Used to launch framework processes, stop download monitors and reset upload state; being
     * field-injected, it is set only when the container injects this instance.
     */
    @Autowired
    private AgentService agentService;

    /**
     * Sends the abort POST, the completion GET and the shutdown acknowledgement GET to relative
     * URLs built from the agent id.
     */
    @Autowired
    RestUtil restUtil;

    private AgentExecutor agentExecutor;

    /**
     * The most recently started completion runner, replaced on every shutdownFramework call and
     * read by setTestrunRunning to decide whether to start another.
     */
    private CompleteTestRunExecution completeTestRunExecution;

    public FrameworkQueueDetails(AgentExecutor agentExecutor) {
        this.agentExecutor = agentExecutor;
    }

    public CompleteTestRunExecution getCompleteTestRunExecution() {
        return this.completeTestRunExecution;
    }

    /**
     * The abort command is broadcast and the run is marked not running even when the id is 0 or
     * negative; the server is told only for a positive id. An agent-initiated abort sets the abort
     * flag, so sendToFrameworkQueue drops later commands, and then POSTs the abort. Any exception
     * from reporting is logged, not thrown.
     */
    public void abortTestRun(boolean initiateByAgent, String message) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        int testRunExecutionId = testRunExecutionData.getTestRunExecutionId();
        // The trailing new Exception() is taken by SLF4J as the throwable argument, so the log
        // carries the caller's stack trace, while the single placeholder gets the id.
        logger.info("This is NOT AN ERROR. It is a debug message. testRunExecutionId : {}", testRunExecutionId, new Exception());
        // Runs before the id check, so local frameworks are stopped whether or not the server is
        // told.
        abortAllQueuedProcess();
        if (testRunExecutionId > 0) {
            if (message == null) {
                message = MessageUtils.getMessage("ABORT_MESSAGE_GENERAL_EXCEPTION");
            }
            try {
                if (initiateByAgent) {
                    testRunExecutionData.setAbortFlagTriggeredByAgent(true);
                    sendAbortMessageToServer(message);
                } else if (ExecuteFramework.getFrameworkStatus(agentExecutor.getAgentId()).isEmpty()) {
                    // A server-initiated abort is reported as a completed run with ABORTED status
                    // only when the agent has no framework status entries left.
                    this.sendCompletedMessageToServer(testRunExecutionId, TestStepStatus.ABORTED);
                }
            } catch (Exception e) {
                logger.error("Error aborting test run", e);
            }
        }
    }

    /**
     * Same steps as abortTestRun without the stack-trace log, and it uses the two-argument abort
     * overload.
     */
    public void abortRun(boolean initiateByAgent, String message) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        int testRunExecutionId = testRunExecutionData.getTestRunExecutionId();
        abortAllQueuedProcess();
        if (testRunExecutionId > 0) {
            if (message == null) {
                message = MessageUtils.getMessage("ABORT_MESSAGE_GENERAL_EXCEPTION");
            }
            try {
                if (initiateByAgent) {
                    //set the abort flag for the agent to stop doing any further tasks.
                    testRunExecutionData.setAbortFlagTriggeredByAgent(true);
                    sendAbortMessageToServer(message, true);
                } else if (ExecuteFramework.getFrameworkStatus(agentExecutor.getAgentId()).isEmpty()) {
                    this.sendCompletedMessageToServer(testRunExecutionId, TestStepStatus.ABORTED);
                }
            } catch (Exception e) {
                logger.error("Error aborting test run", e);
            }
        }
    }

    private void sendAbortMessageToServer(String message) {
        sendAbortMessageToServer(message, false);
    }

    /**
     * Builds the request body from the message, the run id and a fixed framework name, then POSTs
     * it to abortAgent/<agentId> and logs the String response.
     */
    private void sendAbortMessageToServer(String message, boolean dataFlag) {
        // The id is read again from the current execution data at send time, not passed in by the
        // caller.
        int testRunExecutionId = TestRunExecutionData.getTestRunExecutionData().getTestRunExecutionId();
        Map<String, Object> data = new HashMap<>();
        data.put("abortMessage", message);
        data.put("testRunExecutionId", testRunExecutionId);
        data.put("frameworkName", "data");
        String url = "abortAgent/" + agentExecutor.getAgentId();
        logger.info("Abort Request to URL: {}", url);
        String response = restUtil.postData(url, data, String.class);
        logger.info("Abort Response: {}", response);
    }

    /**
     * Uses the general abort message, because the null message is replaced inside the two-argument
     * method.
     */
    public void abortTestRun(boolean initiateByAgent) {
        abortTestRun(initiateByAgent, null);
    }

    /**
     * Puts a TestRunAborted command carrying the current run id into every framework queue with no
     * exclusions, and then marks the run not running.
     */
    public void abortAllQueuedProcess() {
        int testRunExecutionId = TestRunExecutionData.getTestRunExecutionData().getTestRunExecutionId();
        AgentCommand abortAgentCommand = new AgentCommand(AgentCommandMessage.TestRunExecution, AgentTestRunExecutionPhase.TestRunAborted, testRunExecutionId);
        sendMessageToAllFrameworks(abortAgentCommand, null, agentExecutor.getAgentId());
        // Marking the run not running may start a CompleteTestRunExecution, so it comes after the
        // abort command is already queued.
        setTestrunRunning(false);
    }

    /**
     * Does nothing when the agent has no queue map. A null exclusion list sends to every
     * framework. The same AgentCommand instance is put into each queue, and put waits if a queue
     * has no room.
     */
    public void sendMessageToAllFrameworks(AgentCommand agentCommand, List<String> excludeFrameworks, String agentId) {
        Map<String, BlockingQueue<AgentCommand>> frameworkQueue = TestRunExecutionData.getTestRunExecutionData().getFrameworkQueueMap(agentId);
        if (frameworkQueue != null) {
            // A one-element array lets the lambda record the interrupt, because captured locals
            // must be effectively final.
            boolean[] interrupted = new boolean[1];
            frameworkQueue.forEach((framework, agentCommandQueue) -> {
                try {
                    if (excludeFrameworks == null || !excludeFrameworks.contains(framework)) {
                        agentCommandQueue.put(agentCommand);
                    }
                } catch (InterruptedException e) {
                    if (logger.isDebugEnabled()) {
                        logger.error("InterruptedException exception occurred: ", e);
                    } else {
                        logger.error("InterruptedException exception occurred:  {}", e.getMessage());
                    }
                    // Remembers the interrupt so the caller can still see it after the loop. The
                    // loop itself carries on with the remaining frameworks.
                    interrupted[0] = true;
                }

            });
            // The interrupt flag is restored only after the loop, so later put calls do not throw
            // again at once and every remaining framework still gets the command.
            if (interrupted[0]) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Makes sure a suitable framework process exists before handing back its queue. An id of 0 or
     * less skips all process handling. A framework that is not running gets launched. A running
     * framework with a null debug mode is reused as is; otherwise it is updated to the new run,
     * relaunched with its first process, or restarted.
     */
    private BlockingQueue<AgentCommand> getFrameworkQueue(int currentTestRunExecutionId, String framework, String browserName, Boolean isDebugMode) throws InterruptedException {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        String agentId = agentExecutor.getAgentId();
        if (currentTestRunExecutionId > 0) {
            //checking if execute framework is running
            if (!ExecuteFramework.isFrameworkRunning(framework, agentId)) {
                logger.info("Not exist Create new framework Queue  : {}", framework);
                //create new framework Queue
                agentService.invokeFramework(currentTestRunExecutionId, framework, browserName, isDebugMode, agentId);
            } else {
                //Execute framework is running.
                if (isDebugMode != null) {
                    ExecuteFramework currentExecuteFramework;
                    boolean restartFramework = testRunExecutionData.isRestartFramework();
                    int frameworkTestrunExecutionId = ExecuteFramework.getFrameworkTestrunExecutionId(framework, agentId);
                    boolean movedToNewExecution = testRunExecutionData.isMovedToNewExecution();
                    logger.info("Restart Framework : {} and Framework running tre id : {} and current test run execution id : {} and tred movedToNewExecution : {}",
                            restartFramework, frameworkTestrunExecutionId, currentTestRunExecutionId, movedToNewExecution);
                    // When a framework still serves an older run, for example framework id 12
                    // against current id 15, it is switched to 15 in place instead of being
                    // launched again.
                    if (!restartFramework && (frameworkTestrunExecutionId != currentTestRunExecutionId)) {
                        currentExecuteFramework = ExecuteFramework.getCurrentExecuteFramework(framework, agentId);
                        if (currentExecuteFramework != null) {
                            logger.info("Existing execute framework found for the framework : {}. Just updating the properties file.", framework);
                            currentExecuteFramework.updateToNewRun(currentTestRunExecutionId, framework, browserName, isDebugMode);
                        }
                    }
                    // The moved flag is cleared before invoking, so only one call relaunches with
                    // the existing first process.
                    if (!restartFramework && movedToNewExecution) {
                        Process firstProcess = testRunExecutionData.getFirstProcess(framework, agentId);
                        testRunExecutionData.setMovedToNewExecution(false);
                        logger.info("Invoking new ExecuteFramework for framework : {} with process", framework);
                        agentService.invokeFramework(currentTestRunExecutionId, framework, browserName, isDebugMode, firstProcess, agentId);
                    }
                    // The restart flag is cleared first so the next call does not restart again.
                    // shutdownFramework with waitFor true blocks on its latch before the new
                    // process is invoked.
                    if (restartFramework) {
                        logger.info("Triggering shutdown flag for framework : {}", framework);
                        testRunExecutionData.setRestartFramework(false);
                        shutdownFramework(framework, isDebugMode, currentTestRunExecutionId, true);
                        agentService.invokeFramework(currentTestRunExecutionId, framework, browserName, isDebugMode, agentId);
                    } else {
                        // Without a restart, the running framework only gets its debug mode and
                        // run id updated.
                        ExecuteFramework.setFrameworkDebugMode(framework, isDebugMode, currentTestRunExecutionId, agentId);
                        logger.info("Updating the framework : {} debugMode : {} for currentTre Id : {}",
                                framework, isDebugMode, currentTestRunExecutionId);
                    }
                } else {
                    logger.info("ExecuteFramework already exist for framework : {} and debugmode is null", framework);
                }
            }
        } else {
            logger.info("Skipping framework creation process for the temp queue #0.");
        }
        // Every path, including the id 0 case, ends by returning or creating the queue.
        return getFrameworkQueueOnly(framework, agentId);
    }

    /**
     * Puts a FrameworkShutdown command into the framework's queue, creating the queue if absent.
     * On interrupt the flag is restored and the command is not sent.
     */
    public void sendShutdownFrameworkMessage(String frameworkName, Boolean isDebugMode) {
        AgentCommand shutdownFrameworkAgentCommand = new AgentCommand(AgentCommandMessage.FrameworkShutdown);
        try {
            //Send message to framework queue
            getFrameworkQueueOnly(frameworkName, agentExecutor.getAgentId())
                    .put(shutdownFrameworkAgentCommand);
            // Logs the current id, which is 0 when this runs from shutdownFramework's first helper
            // thread.
            logger.info("Shut down framework message sent to framework : {} through temp queue id#{}", frameworkName, TestRunExecutionData.getCurrentTestRunExecutionId());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the shutdown command on one new thread. When waitFor is set, a second thread waits for
     * the framework's first process and records it as completed. A new CompleteTestRunExecution is
     * then started with a latch, and with waitFor the caller blocks on that latch.
     */
    public void shutdownFramework(String frameworkName, Boolean isDebugMode, int currentTestRunExecutionId, boolean waitFor) {
        String agentId = agentExecutor.getAgentId();
        new Thread() {
            public void run() {
                // The current id and agent id are set inside the new thread before sending, so
                // lookups there that read the current id see 0.
                TestRunExecutionData.setCurrentTestRunExecutionId(0);
                LoadConfigFile.setAgentId(agentId);
                sendShutdownFrameworkMessage(frameworkName, isDebugMode);
            }
        }.start();
        if (waitFor) {
            new Thread() {
                public void run() {
                    // The run id is set in this thread so the first-process lookup and the
                    // completed-queue entry use the execution data of the run being shut down.
                    TestRunExecutionData.setCurrentTestRunExecutionId(currentTestRunExecutionId); //adding current Test Run
                    LoadConfigFile.setAgentId(agentId);
                    Process firstProcess = TestRunExecutionData.getTestRunExecutionData().getFirstProcess(frameworkName, agentId);
                    if (firstProcess != null) {
                        try {
                            Integer exitCode = null;
                            // waitFor with a timeout returns false if the process is still alive
                            // after 5 minutes; only then is it destroyed and waited on without a
                            // limit.
                            if (!firstProcess.waitFor(5, TimeUnit.MINUTES)) {
                                logger.info("Previous process is not closed within 5 minute. Trying to destory forcibly.");
                                exitCode = firstProcess.destroyForcibly().waitFor();
                            }
                            // exitCode stays null when the process exits within the timeout,
                            // because only the forced path assigns it.
                            logger.info("Previous process for framework : {} is exited with code : {}", frameworkName, exitCode);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                        } finally {
                            // In finally, so the framework is recorded as completed even if this
                            // thread is interrupted while waiting.
                            addCompletedFramework(frameworkName);
                        }
                    } else {
                        logger.info("Previous process for framework : {} might already closed.", frameworkName);
                        addCompletedFramework(frameworkName);
                    }
                    TestRunExecutionData.getTestRunExecutionData().removeProcessForFramework(frameworkName, agentId);
                }
            }.start();
        } else {
            logger.info("Wait For set to false so agent not waiting for framework to complete");
        }
        // The latch is handed only to the new CompleteTestRunExecution, which replaces the
        // previous one in the field.
        CountDownLatch latch = new CountDownLatch(1);
        // Takes the agent id from LoadConfigFile in the calling thread, not from the local agentId
        // used by the helper threads.
        completeTestRunExecution = new CompleteTestRunExecution(this, currentTestRunExecutionId, LoadConfigFile.getAgentId());
        completeTestRunExecution.setShutDownFramework(latch, frameworkName);
        completeTestRunExecution.start();
        // With waitFor false the method returns right after starting the threads.
        if (waitFor) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Shuts down, without waiting, each debug framework whose completed-id list holds the current
     * run id, and removes that id from its list. The acknowledgement GET is sent even when the map
     * is null or nothing matched.
     */
    public void shutdownAllDebuggingFrameworkForCurrentExecution() {
        int testRunExecutionId = TestRunExecutionData.getTestRunExecutionData().getTestRunExecutionId();
        String agentId = agentExecutor.getAgentId();
        Map<String, List<Integer>> debugCompletedIds = ExecuteFramework.getAllDebugModeCompletedId(agentId);
        if (debugCompletedIds != null) {
            // For example, with {A:[7,9], B:[9], C:[4]} and current id 9, the selection is A and
            // B.
            List<String> frameworks = debugCompletedIds.entrySet().stream().filter(f -> f.getValue().contains(testRunExecutionId)).map(Map.Entry::getKey).collect(Collectors.toList());
            for (String framework : frameworks) {
                shutdownFramework(framework, true, testRunExecutionId, false);
                ExecuteFramework.removeDebugModeCompletedId(framework, testRunExecutionId, agentId);
            }
        }
        String ackUrl = String.format("agents/%s/tre/%d/acknowledgeAllFrameworkShutdown",
                agentId,
                testRunExecutionId);
        String response = restUtil.getData(ackUrl, String.class);
        logger.info("Ack framework shutdown sent. Response : {}", response);
    }

    /**
     * Triggers at most one shutdown per framework, using the first run id in its list. For
     * example, A:[7,9] shuts A down under id 7 and only logs for 9. Each framework's entry is
     * removed after its ids are processed. With waitFor true the shutdowns run one after another,
     * each blocking on its latch.
     */
    public void shutdownAllDebuggingFramework(boolean waitFor) {
        String agentId = agentExecutor.getAgentId();
        Map<String, List<Integer>> debugCompletedIds = ExecuteFramework.getAllDebugModeCompletedId(agentId);
        if (debugCompletedIds != null) {
            List<String> shutDownTriggered = new ArrayList<>();
            for (Map.Entry<String, List<Integer>> entry : debugCompletedIds.entrySet()) {
                for (Integer testRunExecutionId : entry.getValue()) {
                    if (!shutDownTriggered.contains(entry.getKey())) {
                        logger.info("clearing completed frameworks ,agentId : {}", agentId);
                        // Clears that run's completed-framework queue before the shutdown, which
                        // will add the framework to a completed queue.
                        TestRunExecutionData.getTestRunExecutionData(testRunExecutionId).getCompletedFrameworks(agentId).clear();
                        logger.info("after clearing Queue : {},agentId : {}", TestRunExecutionData.getTestRunExecutionData(testRunExecutionId).getcompletedQueue(), agentId);
                        shutdownFramework(entry.getKey(), true, testRunExecutionId, waitFor);
                        shutDownTriggered.add(entry.getKey());
                    } else {
                        logger.info("Shutdown trigger already sent to framework : {}", entry.getKey());
                    }
                }
                ExecuteFramework.removeDebugModeCompletedFramework(entry.getKey(), agentId);
            }
        }
    }

    /**
     * Returns the framework's queue with no process handling, creating an unbounded
     * LinkedBlockingQueue on first use. It expects the agent's queue map to exist; a null map
     * throws NullPointerException here.
     */
    private BlockingQueue<AgentCommand> getFrameworkQueueOnly(String framework, String agentId) throws InterruptedException {
        Map<String, BlockingQueue<AgentCommand>> frameworkQueue = TestRunExecutionData.getTestRunExecutionData().getFrameworkQueueMap(agentId);
        logger.info("Framework : {} Queue data : {}", framework, frameworkQueue);
        frameworkQueue.computeIfAbsent(framework, p -> new LinkedBlockingQueue<>());
        return frameworkQueue.get(framework);
    }

    /**
     * Synchronized on this instance, so framework launch or update checks and the enqueue from
     * concurrent callers do not interleave. While the agent's abort flag is set, the command is
     * dropped and only logged.
     */
    public synchronized void sendToFrameworkQueue(int currentTestRunExecutionId,
                                                  String name,
                                                  String browserName,
                                                  Boolean isDebugMode,
                                                  AgentCommand data) throws InterruptedException {
        if (!TestRunExecutionData.getTestRunExecutionData().isAbortFlagTriggeredByAgent()) {
            BlockingQueue<AgentCommand> queue = getFrameworkQueue(currentTestRunExecutionId, name, browserName, isDebugMode);
            queue.put(data);
            logger.info("Added data : {} into {} queue", data, name);
        } else {
            logger.info("Data cannot be added to {} framework queue as Abort flag initiated by agent.", name);
        }
    }

    /**
     * Waits up to 30 seconds for the next command and returns null if none arrives.
     */
    public AgentCommand getPendingDataToFramework(String frameworkName, String agentId) throws InterruptedException {
        return getFrameworkQueueOnly(frameworkName, agentId).poll(30, TimeUnit.SECONDS);
    }

    public Map<String, BlockingQueue<AgentCommand>> getFrameworkQueueMap(String agentId) {
        return TestRunExecutionData.getTestRunExecutionData().getFrameworkQueueMap(agentId);
    }

    /**
     * The map is keyed by agent id, then by framework name.
     */
    public void setFrameworkQueueMap(Map<String, Map<String, BlockingQueue<AgentCommand>>> frameworkQueueMap) {
        TestRunExecutionData.getTestRunExecutionData().setFrameworkQueueMap(frameworkQueueMap);
    }

    public boolean isAnyTestrunRunning() {
        return TestRunExecutionData.isAnyTestrunRunning();
    }

    /**
     * Throws TACException when there is no execution data for the current id, instead of returning
     * false.
     */
    public boolean isCurrentTestRunning() {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        if (testRunExecutionData == null) {
            throw new TACException(String.format("Test-run execution data cannot be null. TestRunExecutionId : %d ", TestRunExecutionData.getCurrentTestRunExecutionId()));
        }
        return testRunExecutionData.isTestrunRunning();
    }

    public boolean isAnyTestRunCleanupRunning() {
        return TestRunExecutionData.isAnyTestRunCleanupRunning();
    }

    /**
     * When set to false while a completion runner exists that is not yet initialized, the run is
     * also marked as cleaning up. Setting true starts a fresh run by resetting the abort flag and
     * emptying the queues. Setting false starts a completion runner only if none is held.
     */
    public void setTestrunRunning(boolean isTestrunRunning) {
        String agentId = agentExecutor.getAgentId();
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        int testRunExecutionId = testRunExecutionData.getTestRunExecutionId();
        if (!isTestrunRunning) {
            if (completeTestRunExecution != null && !completeTestRunExecution.isInitialized()) {
                testRunExecutionData.setTestRunCleanupRunning(true);
            }
        }
        testRunExecutionData.setTestrunRunning(isTestrunRunning);
        //Clear completed and framework queue once test run is refreshed.
        if (isTestrunRunning) {
            // Resets the abort flag so sendToFrameworkQueue accepts commands again for the new
            // run.
            testRunExecutionData.setAbortFlagTriggeredByAgent(false);
            logger.info("clearing completed frameworks ,agentId : {}", agentId);
            testRunExecutionData.getFrameworkQueueMap(agentId).clear();
            testRunExecutionData.getCompletedFrameworks(agentId).clear();
            logger.info("after clearing Queue : {},agentId : {}", testRunExecutionData.getcompletedQueue(), agentId);
        }
        // If a runner was left by an earlier shutdownFramework, none is started here until clear()
        // resets the field.
        if (!isTestrunRunning && completeTestRunExecution == null) {
            logger.info("Complete test run execution triggered for agentId : {}", agentId);
            completeTestRunExecution = new CompleteTestRunExecution(this, testRunExecutionId, agentId);
            completeTestRunExecution.start();
        }
    }

    public void setTestRunExecutionId(int testRunExecId) {
        TestRunExecutionData.getTestRunExecutionData().setTestRunExecutionId(testRunExecId);
    }

    /**
     * Closes running screen recordings with the given status, tells the server the agent
     * completed, and clears the completed-framework queue. When allowed, it also clears the queue
     * map and execution data. It then stops the run's logger and queues a "Completed." server
     * call, so the agent fetches its next work.
     */
    public void sendCompletedMessageToServer(Integer testRunExecutionId, TestStepStatus testStepStatus) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData(testRunExecutionId);
        String agentId = agentExecutor.getAgentId();
        // Recordings are closed before the server is told the run completed.
        ScreenVideoUtil.closeAllRunningAsCompleted(testStepStatus);
        String url = "agentCompleted/" + agentId;
        String msg = restUtil.getData(url, String.class);
        logger.info("Agent completed the test run with respone : {}", msg);
        logger.info("Stopping logging for TestRunExecution : {}", testRunExecutionId);
        //Clear completed framework entries
        logger.info("Clearing completed framework queue for agentId : {}", agentId);
        testRunExecutionData.getCompletedFrameworks(agentId).clear();
        logger.info("after clearing queue : {}", testRunExecutionData.getcompletedQueue());
        // Queues, download monitors and all execution data are dropped only when the data says it
        // may be cleared; otherwise they stay for later use.
        if (testRunExecutionData.isValidToClear(agentId)) {
            testRunExecutionData.getFrameworkQueueMap(agentId).clear();
            agentService.terminateAllDownloadMonitors();
            logger.info("Framework queue and completed queue were cleared.");
            TestRunExecutionData.clear();
        } else {
            logger.info("Test Run execution data for id : {} are retained.", testRunExecutionId);
        }
        if (testRunExecutionId != null) {
            // The upload instance is reset with the logger before the logger is stopped.
            TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(testRunExecutionId, agentId);
            agentService.resetUploadFileInstance(testRunExecutionId, testRunLogger);
            testRunLogger.stop();
        }
        try {
            // This message triggers the agent's next fetch from the server; on interrupt the flag
            // is restored and the message is not queued.
            agentExecutor.addMessageToServerCallQueue("Completed.", agentId);
            logger.info("TestRunExecution Id {} is completed, So triggering agent to get next data from server.", testRunExecutionId);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public BlockingQueue<String> getCompletedFrameworks() {
        return TestRunExecutionData.getTestRunExecutionData().getCompletedFrameworks(agentExecutor.getAgentId());
    }

    /**
     * Appends the framework name to the current run's completed queue. Any exception, including an
     * interrupt, is logged and not rethrown.
     */
    public void addCompletedFramework(String framework) {
        String agentId = agentExecutor.getAgentId();
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        BlockingQueue<String> completedQueue = testRunExecutionData.getCompletedFrameworks(agentId);
        try {
            completedQueue.put(framework);
            logger.info("Added {} framework into CompletedQueue {}", framework, completedQueue);
        } catch (Exception e) {
            logger.error("Error occurred ", e);
        }
        logger.info("Completed framework queue : {}, agentId : {}", testRunExecutionData.getCompletedFrameworks(agentId), agentId);
    }

    /**
     * Acts only on StartDebug or StopDebug and ignores any other message. It stores the debug mode
     * and forwards the same command to every framework in the status map, creating queues as
     * needed. On stop, the current run id is removed from each framework's debug-completed list;
     * on start, the entries are kept so the shutdown methods can find them.
     */
    public void startOrStopDebug(AgentCommand data) {
        String agentId = agentExecutor.getAgentId();
        Boolean debugMode;
        if (data.getMsg() == AgentCommandMessage.StartDebug) {
            debugMode = true;
        } else if (data.getMsg() == AgentCommandMessage.StopDebug) {
            debugMode = false;
        } else {
            return;
        }
        TestRunExecutionData.getTestRunExecutionData().setDebugMode(debugMode);
        Map<String, String> frameworkStatus = TestRunExecutionData.getTestRunExecutionData().getFrameworkStatus(agentId);
        try {
            for (String frameworkName : frameworkStatus.keySet()) {
                getFrameworkQueueOnly(frameworkName, agentId).put(data);
                if (!debugMode) {
                    ExecuteFramework.removeDebugModeCompletedId(frameworkName, TestRunExecutionData.getCurrentTestRunExecutionId(), agentId);
                } else {
                    logger.info("Debug mode is true so retaining the framework entry in the map. {}", ExecuteFramework.getAllDebugModeCompletedId(agentId));
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops forwarding to the remaining frameworks and restores the flag.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the startNewDebugSession flag from the command's data. If it is true, every debugging
     * framework is shut down and each shutdown is waited for. The data map is set to null whenever
     * the key is present, even when its value is false.
     */
    public void startNewDebugSessionIfRequired(AgentCommand data) {
        boolean findAndEndCurrentSession = false;
        if (data != null) {
            Map<String, Object> agentData = data.getData();
            if (agentData != null && agentData.containsKey("startNewDebugSession")) {
                findAndEndCurrentSession = (boolean) agentData.getOrDefault("startNewDebugSession", false);
                if (findAndEndCurrentSession) {
                    logger.info("Start new debug session found. Shutdowning all debugging frameworks");
                    shutdownAllDebuggingFramework(true);
                }
                logger.info("Setting null to the test data of agentcommand : {}", data);
                data.setData(null);
            }
        }
        if (!findAndEndCurrentSession) {
            logger.info("Start new debug session not provided. Hence continuing in current debugging framework. {}", ExecuteFramework.getAllDebugModeCompletedId(agentExecutor.getAgentId()));
        }
    }

    /**
     * Drops the held completion runner so the next setTestrunRunning(false) starts a new one.
     */
    public void clear() {
        completeTestRunExecution=null;
    }
}
