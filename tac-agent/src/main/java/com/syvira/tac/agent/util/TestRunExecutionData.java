/*
 * Keeps per-execution agent state in a static registry keyed by test run execution id, and binds
 * the id a thread is working on to that thread. Callers first bind an id with
 * setCurrentTestRunExecutionId; the no-argument getTestRunExecutionData then looks up the instance
 * for that id, creating it if needed, and clear removes it again. Each instance carries
 * validation, translation, file transfer, framework process and command-queue state, much of it
 * nested first by agent id and then by framework name. Static queries such as isAnyTestrunRunning
 * and getRunningTests scan every registered instance.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.common.dto.Retry;
import com.syvira.tac.agent.model.ScriptList;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationTime;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AdhocIndicator;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.util.DownloadFileMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from the private constructor through the registry, so there is one instance
 * per id unless setTestRunExecutionData swaps in another.
 */
public class TestRunExecutionData {

	private static final Logger logger = LoggerFactory.getLogger(TestRunExecutionData.class);

	// Test Run Execution ID bound to each thread

	private static ThreadLocal<Integer> tlTreId = new ThreadLocal<>();
	/**
	 * A concurrent map, so threads serving different executions can register and look up instances
	 * at the same time; most per-instance maps below are plain HashMaps.
	 */
	private static Map<Integer, TestRunExecutionData> treDataMap = new ConcurrentHashMap<>();

	/**
	 * Also puts the id into the log4j ThreadContext, so log lines written on this thread carry it.
	 * Neither value is removed here, so a reused thread keeps its last id until an entry point
	 * sets it again.
	 */
	public static void setCurrentTestRunExecutionId(int testRunExecutionId) {
		tlTreId.set(testRunExecutionId);
		ThreadContext.put("testRunExecutionId", "" + testRunExecutionId);
	}
	
	public static int getCurrentTestRunExecutionId() {
		// A thread that never bound an id gets 0, so all such callers share the instance
		// registered under id 0.
		return tlTreId.get() == null ? 0 : tlTreId.get();
	}

	public static TestRunExecutionData getTestRunExecutionData() {
		int currentTestRunExecutionId = getCurrentTestRunExecutionId();
		return getTestRunExecutionData(currentTestRunExecutionId);
	}

	public static TestRunExecutionData getTestRunExecutionData(int testRunExecutionId) {
		// Never returns null: a lookup for an id that was never set up creates and registers a
		// fresh, empty instance under that id.
		return treDataMap.computeIfAbsent(testRunExecutionId, id -> new TestRunExecutionData(id));
	}

	/**
	 * Returns false as soon as any framework status for the agent equals "WAIT_ON_DEBUG", and true
	 * when the agent has no statuses. Through getFrameworkStatus, an unknown agent also gets an
	 * empty status map registered as a side effect.
	 */
	public boolean isValidToClear(String agentId) {
		Collection<String> frameworkStatuses = getFrameworkStatus(agentId).values();
		return frameworkStatuses.stream().noneMatch(status -> ("WAIT_ON_DEBUG").equals(status));
	}
	
	/**
	 * Removes only the instance for the calling thread's bound id; a later getTestRunExecutionData
	 * on this thread creates a new, empty instance for the same id.
	 */
	public static void clear() {
		int currentTestRunExecutionId = getCurrentTestRunExecutionId();
		treDataMap.remove(currentTestRunExecutionId);
	}
	
	/**
	 * The instance's own id is overwritten first so it always matches the key it is stored under;
	 * any instance already registered for that id is replaced.
	 */
	public static void setTestRunExecutionData(int testRunExecutionId, TestRunExecutionData tred) {
		tred.setTestRunExecutionId(testRunExecutionId);
		treDataMap.put(testRunExecutionId, tred);
	}

	public static void removeTestRunExecutionData(int testRunExecutionId) {
		treDataMap.remove(testRunExecutionId);
	}

	// Member data for each Test Run Execution

	private final Map<String, Map<String, String>> frameworkStatus = new HashMap<>();

	// Flag to indicate whether the framework has been started in iterative or not
	private final Map<String, Map<String, Boolean>> frameworkDebugModeMap = new HashMap<>();

	// TRE id currently being processed per framework.
	private final Map<String, Map<String, Integer>> frameworkTestRunExecIdMap = new HashMap<>();

	/**
	 * Agent id to framework name to the ExecuteFramework for it; inner maps are created on demand
	 * by getExecuteFrameworkMap.
	 */
	private final Map<String, Map<String, ExecuteFramework>> executeFrameworkMap = new HashMap<>();

	private int testRunExecutionId = 0;

	private List<ActionOnValidationFailure> validationStatuses = new ArrayList<>();

	/**
	 * Starts as null and stays null until getValidationRetry creates an empty map; the setter may
	 * set it back to null, and the getter then creates a new map.
	 */
	private Map<String, Retry> validationRetry = null;

	// Translation elements

	private Map<String, Object> transactionLevelTranslations = new HashMap<>();
	private Map<String, Object> projectLevelTranslations = new HashMap<>();
	private Map<String, Object> projectOrMap = new HashMap<>();
	private Map<String, Object> transactionOrMap = new HashMap<>();

	// Ignore translations for comparison types blank, nonBlank and none
	private ValidationComparisonType[] ignoreTranslationComparisionTypes = new ValidationComparisonType[]{
			ValidationComparisonType.blank, ValidationComparisonType.nonBlank,ValidationComparisonType.none};

	// Project code for the current TRE
	private String currentProjectCode;

	// Script list of the test case
	private List<ScriptList> scriptList = new ArrayList<>();

	// Validation data lookup
	private Map<String, Object> validationData = new HashMap<>();
	
	// Validation data pairs lookup
	private Map<String, Object> validationDataPairs = new HashMap<>();

	// Project Version order. Use the versions in the order as given
	private final Map<String, List<String>> projectVersionOrders = new HashMap<>();

	// Flag to skip failing the test case
	private boolean doNotFailTestCase = false;

	/**
	 * The getter creates an empty map again if the setter was given null.
	 */
	private Map<String, String> currentTACValues = new HashMap<>();

	private Map<Integer, DownloadFileMonitor> monitors = new HashMap<>();
	
	private DownloadFileMonitor previousFile;
	
	private String oldStepId;
	
	private Map<Integer, String> localUploadFiles = new HashMap<>();
	
	private Map<Integer, RemoteFileDownloader> remoteFileMonitors = new HashMap<>();
	private Map<Integer, UploadFileExecutionDTO> attributeUploadFiles = new HashMap<>();

	/**
	 * Created in the constructor and never replaced, since there is no setter, so it lives as long
	 * as the instance.
	 */
	private Map<String, StopWatch> stopWatchesMap;

	// Queue communication
	private Map<String, Map<String, BlockingQueue<AgentCommand>>> frameworkQueueMap = new ConcurrentHashMap<>();
	
	/**
	 * Same agent-to-framework-to-queue shape as frameworkQueueMap, but holds a separate set of
	 * queues.
	 */
	private Map<String, Map<String, BlockingQueue<AgentCommand>>> dqvFrameworkQueueMap = new ConcurrentHashMap<>();

	/**
	 * Per agent id, an unbounded queue of strings created on first request through
	 * getCompletedFrameworks.
	 */
	private final Map<String, BlockingQueue<String >> completedFrameworks = new ConcurrentHashMap<>();

	/**
	 * Flag to indicate whether test run is in progress or completed.
	 */
	private boolean isTestrunRunning = false;
	/**
	 * Read by isAnyTestRunCleanupRunning across every registered instance.
	 */
	private boolean isTestRunCleanupRunning = false;

	/**
	 * Set to <code>true</code> when abort flag is triggered from agent itself.
	 */
	private boolean isAbortFlagTriggeredByAgent = false;

	/**
	 * Total network time calculated for each test run execution.
	 */
	private long totalNetworkTime = 0;

	/**
	 * Whether the abort flag should be sent.
	 */
	private boolean sendAbortFlag = false;

	/**
	 * Adhoc indicator type; it is set only once per test run execution.
	 */
	private AdhocIndicator adhocType;

	private boolean movedToNewExecution = false;

	/**
	 * Agent id to lowercased framework name to the cached Process; the add, remove and lookup
	 * methods below lowercase the name so keys match whatever case the caller uses.
	 */
	private Map<String, Map<String, Process>> processes = new HashMap<>();

	private boolean restartFramework = false;

	// Whether the current execution is in Debug (Line by Line) mode
	private Boolean debugMode = null;

	private TestStepStatus lastStepStatus = null;

	private TestStep currentTestStep = null;

	private Map<Integer, List<ValidationTime>> retryValidationTime = new HashMap<>();

	public Map<Integer, List<ValidationTime>> getRetryValidationTime() {
		return retryValidationTime;
	}

	public void setRetryValidationTime(Map<Integer, List<ValidationTime>> retryValidationTime) {
		this.retryValidationTime = retryValidationTime;
	}

	public static boolean isAnyTestrunRunning() {
		// Returns true at the first instance whose running flag is set, and false for an empty
		// registry. The iteration follows the concurrent map's live view, so instances added
		// meanwhile may or may not be seen.
		for (TestRunExecutionData tred: treDataMap.values()) {
			if (tred.isTestrunRunning()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAnyTestRunCleanupRunning() {
		for (TestRunExecutionData tred : treDataMap.values()) {
			if (tred.isTestRunCleanupRunning()) {
				return true;
			}
		}
		return false;
	}

	/** Getting the list of test run executions running */
	public static List<Integer> getRunningTests() {
		// Collects the ids of every instance flagged as running; the order follows map iteration,
		// not the order in which the runs started.
		List<Integer> tre = new ArrayList<>();
		for (TestRunExecutionData tred: treDataMap.values()) {
			if (tred.isTestrunRunning()) {
				tre.add(tred.getTestRunExecutionId());
			}
		}
		return tre;
	}

	/**
	 * Only the stop-watch map is set here; every other field uses its declared initial value.
	 */
	private TestRunExecutionData(int testRunExecutionId) {
		this.testRunExecutionId = testRunExecutionId;
		this.stopWatchesMap = new HashMap<>();
	}

	public int getTestRunExecutionId() {
		return testRunExecutionId;
	}

	public void setTestRunExecutionId(int testRunExecutionId) {
		this.testRunExecutionId = testRunExecutionId;
	}

	public Map<String, StopWatch> getStopWatchesMap() {
		return stopWatchesMap;
	}

	public List<ActionOnValidationFailure> getValidationStatuses() {
		// Recreates an empty list if the setter was given null, so callers can always add to the
		// result.
		if (validationStatuses == null) {
			validationStatuses = new ArrayList<>();
		}
		return validationStatuses;
	}

	public void setValidationStatuses(List<ActionOnValidationFailure> validationStatuses) {
		this.validationStatuses = validationStatuses;
	}

	public Map<String, Retry> getValidationRetry() {
		if (validationRetry == null) {
			validationRetry = new HashMap<>();
		}
		return validationRetry;
	}

	public void setValidationRetry(Map<String, Retry> validationRetry) {
		this.validationRetry = validationRetry;
	}

	public Map<String, Object> getTransactionLevelTranslations() {
		return transactionLevelTranslations;
	}

	public void setTransactionLevelTranslations(Map<String, Object> transactionLevelTranslations) {
		this.transactionLevelTranslations = transactionLevelTranslations;
	}

	public Map<String, Object> getProjectLevelTranslations() {
		return projectLevelTranslations;
	}

	public void setProjectLevelTranslations(Map<String, Object> projectLevelTranslations) {
		this.projectLevelTranslations = projectLevelTranslations;
	}

	public Map<String, Object> getProjectOrMap() {
		return projectOrMap;
	}

	public void setProjectOrMap(Map<String, Object> projectOrMap) {
		this.projectOrMap = projectOrMap;
	}

	public Map<String, Object> getTransactionOrMap() {
		return transactionOrMap;
	}

	public void setTransactionOrMap(Map<String, Object> transactionOrMap) {
		this.transactionOrMap = transactionOrMap;
	}

	public ValidationComparisonType[] getIgnoreTranslationComparisionTypes() {
		return ignoreTranslationComparisionTypes;
	}

	public void setIgnoreTranslationComparisionTypes(ValidationComparisonType[] ignoreTranslationComparisionTypes) {
		this.ignoreTranslationComparisionTypes = ignoreTranslationComparisionTypes;
	}

	public String getCurrentProjectCode() {
		return currentProjectCode;
	}

	public void setCurrentProjectCode(String currentProjectCode) {
		this.currentProjectCode = currentProjectCode;
	}

	public List<ScriptList> getScriptList() {
		return scriptList;
	}

	public void setScriptList(List<ScriptList> scriptList) {
		this.scriptList = scriptList;
	}

	public Map<String, Object> getValidationData() {
		return validationData;
	}

	public void setValidationData(Map<String, Object> validationData) {
		this.validationData = validationData;
	}

	public Map<String, Object> getValidationDataPairs() {
		return validationDataPairs;
	}

	public void setValidationDataPairs(Map<String, Object> validationDataPairs) {
		this.validationDataPairs = validationDataPairs;
	}

	public boolean isDoNotFailTestCase() {
		return doNotFailTestCase;
	}

	public void setDoNotFailTestCase(boolean doNotFailTestCase) {
		this.doNotFailTestCase = doNotFailTestCase;
	}

	public Map<String, String> getCurrentTACValues() {
		if (currentTACValues == null) {
			currentTACValues = new HashMap<>();
		}
		return currentTACValues;
	}

	public void setCurrentTACValues(Map<String, String> currentTACValues) {
		this.currentTACValues = currentTACValues;
	}

	public Map<Integer, DownloadFileMonitor> getMonitors() {
		return monitors;
	}

	public void setMonitors(Map<Integer, DownloadFileMonitor> monitors) {
		this.monitors = monitors;
	}

	public String getOldStepId() {
		return oldStepId;
	}

	public void setOldStepId(String oldStepId) {
		this.oldStepId = oldStepId;
	}

	public Map<Integer, String> getLocalUploadFiles() {
		return localUploadFiles;
	}

	public void setLocalUploadFiles(Map<Integer, String> localUploadFiles) {
		this.localUploadFiles = localUploadFiles;
	}

	public Map<Integer, RemoteFileDownloader> getRemoteFileMonitors() {
		return remoteFileMonitors;
	}

	public void setRemoteFileMonitors(Map<Integer, RemoteFileDownloader> remoteFileMonitors) {
		this.remoteFileMonitors = remoteFileMonitors;
	}

	public Map<Integer, UploadFileExecutionDTO> getAttributeUploadFiles() {
		return attributeUploadFiles;
	}

	public void setAttributeUploadFiles(Map<Integer, UploadFileExecutionDTO> attributeUploadFiles) {
		this.attributeUploadFiles = attributeUploadFiles;
	}

	public Map<String, List<String>> getProjectVersionOrders() {
		return projectVersionOrders;
	}

	/**
	 * This and the following per-agent getters use computeIfAbsent, so each agent id gets its
	 * inner map on first request and the same live map afterwards.
	 */
	public Map<String, Boolean> getFrameworkDebugModeMap(String agentId) {
		return frameworkDebugModeMap.computeIfAbsent(agentId, k -> new HashMap<>());
	}

	public Map<String, Integer> getFrameworkTestRunExecIdMap(String agentId) {
		return frameworkTestRunExecIdMap.computeIfAbsent(agentId, k -> new HashMap<>());
	}

	public Map<String, ExecuteFramework> getExecuteFrameworkMap(String agentId) {
		return executeFrameworkMap.computeIfAbsent(agentId, k -> new HashMap<>());
	}

	/**
	 * The outer and inner maps here are both concurrent, unlike those for debug mode, execution
	 * ids and ExecuteFramework.
	 */
	public Map<String, BlockingQueue<AgentCommand>> getFrameworkQueueMap(String agentId) {
		return frameworkQueueMap.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>());
	}

	public Map<String, BlockingQueue<AgentCommand>> getDQVFrameworkQueueMap(String agentId) {
		return dqvFrameworkQueueMap.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>());
	}

	/**
	 * Replaces the queues for every agent at once, not just one.
	 */
	public void setFrameworkQueueMap(Map<String, Map<String, BlockingQueue<AgentCommand>>> frameworkQueueMap) {
		this.frameworkQueueMap = frameworkQueueMap;
	}

	public void setDQVFrameworkQueueMap(Map<String, Map<String, BlockingQueue<AgentCommand>>> dqvFrameworkQueueMap) {
		this.dqvFrameworkQueueMap = dqvFrameworkQueueMap;
	}

	public BlockingQueue<String> getCompletedFrameworks(String agentId) {
		return completedFrameworks.computeIfAbsent(agentId, k -> new LinkedBlockingQueue<>());
	}

	/**
	 * Returns the live map for all agents, not a copy, so changes made through it affect
	 * getCompletedFrameworks.
	 */
	public Map<String, BlockingQueue<String>> getcompletedQueue() {
		return completedFrameworks;
	}

	public boolean isTestrunRunning() {
		return isTestrunRunning;
	}

	public void setTestrunRunning(boolean isTestrunRunning) {
		this.isTestrunRunning = isTestrunRunning;
	}

	public boolean isTestRunCleanupRunning() {
		return isTestRunCleanupRunning;
	}

	public void setTestRunCleanupRunning(boolean isTestRunCleanupRunning) {
		this.isTestRunCleanupRunning = isTestRunCleanupRunning;
	}

	public boolean isAbortFlagTriggeredByAgent() {
		return isAbortFlagTriggeredByAgent;
	}

	public void setAbortFlagTriggeredByAgent(boolean isAbortFlagTriggeredByAgent) {
		this.isAbortFlagTriggeredByAgent = isAbortFlagTriggeredByAgent;
	}

	public long getTotalNetworkTime() {
		return totalNetworkTime;
	}

	public void setTotalNetworkTime(long totalNetworkTime) {
		this.totalNetworkTime = totalNetworkTime;
	}

	/**
	 * Accumulates rather than replaces: two calls with 120 and 80 move a total of 0 to 200.
	 */
	public void addTotalNetworkTime(long elapsedNetworkTime){
		this.totalNetworkTime =  this.totalNetworkTime + elapsedNetworkTime;
	}

	public boolean isSendAbortFlag() {
		return sendAbortFlag;
	}

	public void setSendAbortFlag(boolean sendAbortFlag) {
		this.sendAbortFlag = sendAbortFlag;
	}

	public DownloadFileMonitor getPreviousFile() {
		return previousFile;
	}

	public void setPreviousFile(DownloadFileMonitor previousFile) {
		this.previousFile = previousFile;
	}

	/**
	 * Setting the adhoc type for current test run execution, only if it is not set yet.<br>
	 * @param adhocType
	 */
	public void setAdhocType(AdhocIndicator adhocType){
		// The first assignment wins: after setAdhocType(A), a later setAdhocType(B) keeps A and
		// only logs a warning. A null argument while unset leaves the field null, so a later
		// non-null value can still be taken.
		if(this.adhocType == null){
			this.adhocType = adhocType;
			logger.info("Updating adhoc type to {}",adhocType);
		}else{
			logger.warn("Skipping updation on adhoc type. Present : {} Given : {}",this.adhocType,adhocType);
		}
	}

	/**
	 * Getting the adhoc type for current test run execution.
	 * @return
	 */
	public AdhocIndicator getAdhocType(){
		return adhocType;
	}

	public boolean isMovedToNewExecution() {
		return movedToNewExecution;
	}

	public void setMovedToNewExecution(boolean movedToNewExecution) {
		this.movedToNewExecution = movedToNewExecution;
	}

	/**
	 *
	 * @param agentId machine on which test is
	 * @return Framework status map for the given agent
	 */
	public Map<String, String> getFrameworkStatus(String agentId) {
		// Inner status maps are concurrent and created on first request for the agent id.
		return frameworkStatus.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>());
	}

	public Process getFirstProcess(String framework, String agentId) {
		logger.info("Checking for existing process for framework : {}. Cached framework - process : {}", framework, processes);
		// The framework name must not be null; it is lowercased to match the keys written by
		// addProcessForFramework.
		framework = framework.toLowerCase();
		Map<String, Process> agentProcesses = processes.get(agentId);
		if (agentProcesses != null) {
			Process process = agentProcesses.get(framework);
			if (process != null) {
				// Returns a cached process only while it is alive. A dead one is evicted and null
				// is returned, so a caller gets either a live process or null.
				if (process.isAlive()) {
					logger.info("Existing process is available for framework {}", framework);
					return process;
				} else {
					logger.info("Process for framework : {} is cached but its not alive anymore", framework);
					removeProcessForFramework(framework, agentId);
					return null;
				}
			} else {
				logger.info("Process for framework : {} is not cached at all. (No process available)", framework);
			}
		}
		return null;
	}

	public void removeProcessForFramework(String framework, String agentId) {
		framework = framework.toLowerCase();
		// computeIfAbsent leaves an empty inner map for the agent even when there was nothing to
		// remove.
		Map<String, Process> agentProcesses = processes.computeIfAbsent(agentId, k -> new HashMap<>());
		Process process = agentProcesses.remove(framework);
		logger.info("Removing the process :{} for framework : {}. Cached framework-process : {}", process, framework, processes);
	}

	public void addProcessForFramework(String framework, Process process, String agentId) {
		framework = framework.toLowerCase();
		Map<String, Process> agentProcesses = processes.computeIfAbsent(agentId, k -> new HashMap<>());
		// A process already cached for the same framework is replaced in the map; this method does
		// not stop it.
		agentProcesses.put(framework, process);
		logger.info("New process for framework : {} added. Cached framework-process : {}", framework, processes);
	}

	public boolean isRestartFramework() {
		return restartFramework;
	}

	public void setRestartFramework(boolean restartFramework) {
		boolean previousRestartFramework = this.restartFramework;
		this.restartFramework = restartFramework;
		// The logged id is the calling thread's bound id, which can differ from this instance's
		// testRunExecutionId when the instance was fetched by explicit id.
		logger.info("Changing restart fw of execution : {} from  : {} to {}",getCurrentTestRunExecutionId(), previousRestartFramework,this.restartFramework);
	}

	public Boolean getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(Boolean debugMode) {
		Boolean previousDebugMode = this.debugMode;
		this.debugMode = debugMode;
		logger.info("Changing debug mode of execution : {} from  : {} to {}",getCurrentTestRunExecutionId(), previousDebugMode,this.debugMode);
	}

	public void setLastStepStatus(TestStepStatus testStepStatus) {
		this.lastStepStatus = testStepStatus;
		logger.info("Last step status is : {}",this.lastStepStatus);
	}

	public TestStepStatus getLastStepStatus() {
		return lastStepStatus;
	}

	public void setCurrentTestStep(TestStep currentTestStep) {
		this.currentTestStep = currentTestStep;
	}

	public TestStep getCurrentTestStep() {
		return this.currentTestStep;
	}

	/**
	 * Only the first transaction of the current step's OR json is consulted; it returns false when
	 * there is no current step, no OR json, or an empty or null transaction list.
	 */
	public boolean isSensitiveTransaction() {
		TestStep testStep = getCurrentTestStep();
		if(testStep != null){
			if(testStep.getOrJson() != null) {
				List<Transaction> transactions = testStep.getOrJson().getTransactions();
				if(transactions != null && !transactions.isEmpty()){
					return transactions.get(0).getSensitiveTransactionInd();
				}
			}
		}
		return false;
	}
}
