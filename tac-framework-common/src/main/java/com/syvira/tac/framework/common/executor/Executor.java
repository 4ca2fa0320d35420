/*
 * Drives a test-automation framework process: it polls an agent client for commands, routes each
 * one by phase and tool, runs test steps transaction by transaction, applies validations and
 * reports a step response back to the agent. The order is fixed by run: initInternal (init, then
 * validationSetup), then a loop that logs progress and dispatches commands until one yields
 * TERMINATE, then stopInternal. Subclasses supply the tool-specific work through abstract hooks,
 * while this base class keeps per-step mutable state in instance fields shared by all its methods,
 * so one instance handles one command at a time. Custom functions are loaded from per-project JSON
 * files on each message command and later invoked through a prototype-scoped loader.
 */
package com.syvira.tac.framework.common.executor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.AssociateAttributeDetail;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.CustomFunction;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.FailureDetail;
import com.syvira.tac.common.dto.FrameworkStepResponse;
import com.syvira.tac.common.dto.OrJson;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestRunIterationDetailDTO;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.ValidationLinkInfo;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AdhocIndicator;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.CustomFunctionAssociationType;
import com.syvira.tac.common.enums.CustomFunctionAttributeValue;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.RetryStepException;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.exception.TACValidationException;
import com.syvira.tac.common.support.IFrameworkExecutorSupport;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ListUtility;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.custom.impl.CustomFunctionLoader;
import com.syvira.tac.framework.common.handler.IAttributeHandler;
import com.syvira.tac.framework.common.handler.IHtmlHandler;
import com.syvira.tac.framework.common.handler.IScreenshotHandler;
import com.syvira.tac.framework.common.util.ExecutionLogger;
import com.syvira.tac.framework.common.util.FrameworkUtility;
import com.syvira.tac.framework.common.validation.IValidation;
import com.syvira.tac.framework.common.validation.impl.Validator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Abstract base for framework executors. Fields such as orJson, executionPlan, failureDetail,
 * actionOnFailure and the response object are overwritten at the start of each step, so a subclass
 * hook sees the values of the step currently running.
 */
public abstract class Executor implements IFrameworkExecutorSupport {

	/**
	 * Label printed in log banners when the command's test run name equals the test-data adhoc run
	 * name; otherwise TESTCASE is used.
	 */
	private static final String TESTDATA = "TESTDATA";

	private static final String TESTCASE = "TESTCASE";

	private static final Logger logger = LoggerFactory.getLogger(Executor.class);

	/**
	 * Static, so every executor instance in the process shares these values. frameworkCode names
	 * the subfolder searched for custom_function_list.json and is also part of each iteration log
	 * file name.
	 */
	private static String frameworkCode;
	private static String technologyCode;

	/**
	 * Sets both static codes together; it must be called before run so that log file names and
	 * custom function lookups do not use null.
	 */
	public static void setFrameworkCode(String frameworkCode, String technologyCode) {
		Executor.frameworkCode = frameworkCode;
		Executor.technologyCode = technologyCode;
	}

	public static String getFrameworkCode() {
		return frameworkCode;
	}

	public static String getTechnologyCode() {
		return technologyCode;
	}

	/**
	 * PROCEED means the step should execute, CONTINUE means the command was consumed without
	 * running (a wait step), and TERMINATE ends the run loop, which breaks only on this value.
	 */
	public enum ExecutorAction {
		CONTINUE, TERMINATE, PROCEED
	}

	@Autowired
	protected IAgentClient agentClient;

	@Autowired
	@Qualifier("FrameworkValidator")
	private Validator validator;

	@Autowired
	IAttributeHandler attributeHandler;

	public static final String BEAN_EXECUTOR = "executor";
	public static final String BEAN_VALIDATOR = "validator";
	public static final String ATTRIBUTE = "attribute";
	public static final String VALUE_IN_AUT = "valueInAut";
	public static final String TEST_DATA = "testData";

	private ExecutionLogger executionLogger;

	private int testRunExecutionId;
	private OrJson orJson;
	private ActionOnValidationFailure actionOnFailure;
	private TestStep testStep;
	private Integer transactionId;
	private Integer transactionStepId;
	private Integer testRunStepId;
	/**
	 * Transaction lists keyed by transaction id. A later step whose OR JSON carries no
	 * transactions gets them restored from here.
	 */
	private Map<Integer, List<Transaction>> transactionDetailCache;
	/**
	 * Execution plans keyed by transaction id, stored only when the plan has a browser, so that
	 * later steps without one can reuse it.
	 */
	private Map<Integer, ExecutionPlan> executionPlanCache;
	private FailureDetail failureDetail;
	protected ExecutionPlan executionPlan;
	/**
	 * Copied from the execution plan's do-not-fail-testcase flag on each step. When it is true,
	 * performValidation logs the failure action instead of throwing.
	 */
	private boolean continueOnFailure;

	/**
	 * Per-step output values keyed by attribute name. They are cleared at the start of every
	 * test-step command and serialized to JSON into the step response.
	 */
	private Map<String, String> stepData;

	private String startTime;
	private String completedTime;

	/*
	 * Child class should set frameworkStepResponse object.
	 */
	private FrameworkStepResponse frameworkStepResponse;

	/**
	 * Rebuilt from the step's validation models by extractValidtions for each transaction that
	 * runs.
	 */
	protected Validations validations = new Validations();

	private String transactionName = "";
	private int projectId;
	private Integer parentActionId;
	/**
	 * Non-null only while validator.validate runs inside performValidation, so other code can tell
	 * which position is being validated.
	 */
	private String validationPosition = null;

	private Transaction currentTransaction;

	/**
	 * Validation strategies by type, filled once by validationSetup from the subclass's
	 * getValidators.
	 */
	private Map<ValidationType, IValidation> validators;

	private TestStepData currentTestStepData;

	// Attributes marked as Not Required and Do Not Execute will be skipped with
	// Phase
	// With this flag, DataEntry Attribute will be skipped, Not StandardTabValues
	// and only validation will be executed.
	private boolean skipAllValidations;

	// Attributes marked as Not Required and Do Not Execute will be skipped
	// explicitly
	// This flag, will skip StandardTabValues Validation, but will execute Attribute
	// existence validation
	private boolean skipStandardValidations;

	// Check the capture screenshot.
	private boolean captureScreenshot;

	protected List<Attribute> attributes = null;

	/**
	 * Status of the attribute being processed. The setter below applies first-write-wins, and a
	 * null value can clear it during data entry.
	 */
	public AttributeStatus currentAttributeStatus;

	public Integer getParentActionId() {
		return parentActionId;
	}

	public void setParentActionId(Integer parentValidationId) {
		this.parentActionId = parentValidationId;
	}

	/**
	 * Starts at 1. This class only exposes it through its getter and setter.
	 */
	private int executionOrder = 1;

	private Integer currentIterator;

	public Integer getCurrentIterator() {
		return currentIterator;
	}

	public void setCurrentIterator(Integer currentIterator) {
		this.currentIterator = currentIterator;
	}

	protected Attribute currentAttribute = new Attribute();

	protected String currentSeq = null;

	private Map<String, Object> initialParameters;

	public int getExecutionOrder() {
		return executionOrder;
	}

	public void setExecutionOrder(int executionOrder) {
		this.executionOrder = executionOrder;
	}

	/**
	 * Highest test-run iteration number already announced in the logs. A TestcaseStarted command
	 * carrying a larger number triggers the iteration rollover logging and a new log file.
	 */
	private int previousTestRunIteration = 0;

	/**
	 * Total iteration count, read from the first command only, because the flag below is cleared
	 * after that read.
	 */
	private int testRunIterationTotalCount = 0;

	private boolean testRunIterationOneTimeFlag = true;

	/**
	 * Baseline for the parameter change log. It stays null until a change is detected, and until
	 * then the initial parameters serve as the baseline.
	 */
	private Map<String, Object> previousStepParameters = null;

	public Map<String, Object> getPreviousStepParameters() {
		return previousStepParameters;
	}

	public void setPreviousStepParameters(Map<String, Object> previousStepParameters) {
		this.previousStepParameters = previousStepParameters;
	}

	public Map<String, Object> getInitialParameters() {
		return initialParameters;
	}

	public void setInitialParameters(Map<String, Object> initialParameters) {
		this.initialParameters = initialParameters;
	}

	public String getCurrentSeq() {
		return currentSeq;
	}

	public void setCurrentSeq(String currentSeq) {
		this.currentSeq = currentSeq;
	}

	public FrameworkPhase phase;

	public FrameworkPhase getPhase() {
		return phase;
	}

	public void setPhase(FrameworkPhase phase) {
		this.phase = phase;
	}

	public AttributeStatus getCurrentAttributeStatus() {
		return currentAttributeStatus;
	}

	/**
	 * Applies first-write-wins. If a status is already held and the new one is non-null, the call
	 * is ignored. Otherwise the value is stored only when the attribute has a type and phase is
	 * DATA_ENTRY, which means phase must be set before this call. Example: current null, new FAIL,
	 * phase DATA_ENTRY, type present stores FAIL; a later PASS is then ignored; passing null in
	 * DATA_ENTRY clears it again.
	 */
	public void setCurrentAttributeStatus(AttributeStatus currentAttributeStatus, Attribute attribute) {

		if ((getCurrentAttributeStatus() != null) && (currentAttributeStatus != null)) {
			logger.info("[IGNORED] Attribute status is not changed to {} as it is already marked as {}",
					currentAttributeStatus, this.currentAttributeStatus);
		} else if ((attribute.getType() != null) && phase.equals(FrameworkPhase.DATA_ENTRY)) {

			// Override the attribute status only in data entry phase
			this.currentAttributeStatus = currentAttributeStatus;
			logger.info("Current Attribute Status is marked as : {}", currentAttributeStatus);

		} else {
			logger.info(
					"[IGNORED] Current attribute status is not changed to {}, because FrameWorkPhase is {} and attribute type is {}",
					currentAttributeStatus, phase, attribute.getType());
		}
	}

	public boolean isSkipAllValidations() {
		return skipAllValidations;
	}

	public void setSkipAllValidations(boolean skipAllValidations) {
		this.skipAllValidations = skipAllValidations;
	}

	public boolean isSkipStandardValidations() {
		return skipStandardValidations;
	}

	public void setSkipStandardValidations(boolean skipStandardValidations) {
		this.skipStandardValidations = skipStandardValidations;
	}

	/**
	 * @return the testRunExecutionId
	 */
	public int getTestRunExecutionId() {
		return testRunExecutionId;
	}

	public void setTestRunExecutionId(int testRunExecutionId) {
		this.testRunExecutionId = testRunExecutionId;
	}

	public void setExecutionLogger(ExecutionLogger executionLogger) {
		this.executionLogger = executionLogger;
	}

	public ExecutionLogger getLogger() {
		return executionLogger;
	}

	public OrJson getOrJson() {
		return orJson;
	}

	public void setOrJson(OrJson orJson) {
		this.orJson = orJson;
	}

	public ActionOnValidationFailure getActionOnFailure() {
		return actionOnFailure;
	}

	public void setActionOnFailure(ActionOnValidationFailure actionOnFailure) {
		this.actionOnFailure = actionOnFailure;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getTestRunStepId() {
		return testRunStepId;
	}

	public void setTestRunStepId(Integer testRunStepId) {
		this.testRunStepId = testRunStepId;
	}

	/**
	 * Creates the cache on first access, so callers never receive null.
	 */
	protected Map<Integer, List<Transaction>> getTransactionDetailCache() {
		if (transactionDetailCache == null) {
			transactionDetailCache = new HashMap<>();
		}
		return transactionDetailCache;
	}

	protected void setTransactionDetailCache(Map<Integer, List<Transaction>> transactionDetailCache) {
		this.transactionDetailCache = transactionDetailCache;
	}

	protected Map<Integer, ExecutionPlan> getExecutionPlanCache() {
		if (executionPlanCache == null) {
			executionPlanCache = new HashMap<>();
		}
		return executionPlanCache;
	}

	protected void setExecutionPlanCache(Map<Integer, ExecutionPlan> executionPlanCache) {
		this.executionPlanCache = executionPlanCache;
	}

	/**
	 * Created on first access. extractTestStepInternal also replaces it with a fresh instance for
	 * every test step, so failure details do not carry over between steps.
	 */
	public FailureDetail getFailureDetail() {
		if (failureDetail == null) {
			failureDetail = new FailureDetail();
		}
		return failureDetail;
	}

	public void setFailureDetail(FailureDetail failureDetail) {
		this.failureDetail = failureDetail;
	}

	public ExecutionPlan getExecutionPlan() {
		return executionPlan;
	}

	protected void setExecutionPlan(ExecutionPlan executionPlan) {
		this.executionPlan = executionPlan;
	}

	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}

	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}

	public Map<String, String> getStepData() {
		return stepData;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Builds a new ObjectMapper on each call. It returns null when there is no step data or when
	 * serialization fails, and the error is logged rather than thrown.
	 */
	public String getStepDataAsString() {
		String ret = null;
		if (stepData != null) {

			try {
				ret = new ObjectMapper().writeValueAsString(stepData);
			} catch (JsonProcessingException e) {
				logger.error("Error converting step data to string", e);
			}
		}
		return ret;
	}

	public void setStepData(Map<String, String> stepData) {
		this.stepData = stepData;
	}

	/**
	 * Creates the map on first use. A repeated attribute name replaces the earlier value.
	 */
	public void addStepData(String attributeName, String value) {
		if (stepData == null) {
			stepData = new HashMap<>();
		}
		stepData.put(attributeName, value);
	}

	public Integer getTransactionStepId() {
		return transactionStepId;
	}

	public void setTransactionStepId(Integer transactionStepId) {
		this.transactionStepId = transactionStepId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	/**
	 * Created once and then reused across steps. Its fields are overwritten per step rather than
	 * reset, which is why executeTest clears the screenshot path and the finally block clears the
	 * failed flag.
	 */
	public FrameworkStepResponse getFrameworkStepResponse() {
		if (frameworkStepResponse == null) {
			frameworkStepResponse = new FrameworkStepResponse();
		}
		return frameworkStepResponse;
	}

	protected void setFrameworkStepResponse(FrameworkStepResponse frameworkStepResponse) {
		this.frameworkStepResponse = frameworkStepResponse;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(String completedTime) {
		this.completedTime = completedTime;
	}

	/**
	 * Recreates an empty Validations object if a subclass set the field to null.
	 */
	public Validations getValidations() {
		if (validations == null) {
			validations = new Validations();
		}
		return validations;
	}

	protected void setValidations(Validations validations) {
		this.validations = validations;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public String getValidationPosition() {
		return validationPosition;
	}

	/**
	 * @param validationPosition the validationPosition to set
	 */
	public void setValidationPosition(String validationPosition) {
		// The log line is skipped when the position is cleared back to null after validation.
		this.validationPosition = validationPosition;
		if (validationPosition != null) {
			logger.info("Current validation position is : {}", this.validationPosition);
		}
	}

	public Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	public void setCurrentTransaction(Transaction currentTransaction) {
		this.currentTransaction = currentTransaction;
	}

	/**
	 * Creates an empty TestStepData on demand. processAgentCommand calls this only for that side
	 * effect and then uses the field directly.
	 */
	public TestStepData getCurrentTestStepData() {
		if (currentTestStepData == null) {
			currentTestStepData = new TestStepData();
		}
		return currentTestStepData;
	}

	public void setCurrentTestStepData(TestStepData currentTestStepData) {
		this.currentTestStepData = currentTestStepData;
	}

	public Attribute getCurrentAttribute() {
		return currentAttribute;
	}

	public void setCurrentAttribute(Attribute currentAttribute) {
		this.currentAttribute = currentAttribute;
	}

	public boolean isCaptureScreenshot() {
		return captureScreenshot;
	}

	public void setCaptureScreenshot(boolean captureScreenshot) {
		this.captureScreenshot = captureScreenshot;
	}

	/**
	 * Framework set up function. This happens before the run command from agent is
	 * received.
	 */
	public abstract void init();

	/**
	 * custom tool specific command. - Terminate - skip proper step
	 * 
	 * @param command
	 * @throws Exception
	 */
	public abstract ExecutorAction processsMessageCommand(AgentCommand command) throws Exception;

	/**
	 * Extract the step information from test step. - Browser, Screenshot needs
	 * 
	 * @param data
	 * @throws Exception
	 */
	public abstract void extractTestStep(TestStep data) throws Exception;

	/**
	 * Before calling, all the step information will be available.
	 * 
	 * @param stepStatus
	 */
	public abstract void populateFinalStepResponse(ValidationStatus stepStatus, FailureDetail failureDetail);

	/**
	 * Extract the step information from test step. - Browser, Screenshot needs
	 * 
	 * @param data
	 * @throws Exception
	 */
	public abstract void extractTestStepData(TestStepData data) throws Exception;

	/**
	 * Test step data - ORJSON, Attributes, ActionOnValidation Failure.
	 * 
	 * @param transaction
	 * @param testStepData
	 * @throws Exception
	 */
	public abstract void performFrameworkOperationInternal(Transaction transaction, TestStepData testStepData)
			throws Exception;

	/**
	 * Before calling, invoke populateFinalStepResponse and then invoke
	 * publish.
	 */
	public abstract void populateValidationErrorDetails(String stepStatus);

	public abstract Map<ValidationType, IValidation> getValidators();

	public abstract boolean isValidToExecuteTestData(TestDataValidationInfo testDataInformation);

	/**
	 * init runs before validationSetup. Because run calls this outside its try block, a
	 * TACException from missing validators escapes run without reaching stopInternal or the abort
	 * response.
	 */
	private void initInternal() {
		init();
		validationSetup();
	}

	public abstract void stop();

	/**
	 * Main loop. It blocks on agent polling, logs each command, dispatches it and stops on
	 * TERMINATE or on any exception. The finally block always calls stopInternal once the loop has
	 * started.
	 */
	public void run() throws Exception {

		initInternal();

		final ObjectMapper mapper = new ObjectMapper();

		try {

			while (true) {
				// May return null when no command is waiting. Null is handled by sleeping 250 ms
				// before polling again.
				AgentCommand nextCommand = agentClient.getNextCommandFromAgent();

				// Serializes the command even when it is null, which logs the text null.
				logger.info(" [Command] : {}", mapper.writeValueAsString(nextCommand));
				if (nextCommand != null) {
					// Failures while writing progress banners are swallowed, so a logging problem
					// never stops a command from being processed.
					try {
						logExecutionDetails(nextCommand);
					} catch (Exception e) {
						logger.error("Exception occured while logging. ", e);
					}

					ExecutorAction operation = processCommand(nextCommand);
					if (operation.equals(ExecutorAction.TERMINATE)) {
						break;
					}

				} else {
					// Wait for the command from agent - Interval - 250 ms
					Thread.sleep(250);
				}
			}
		} catch (Exception e) {
			// Any exception from polling or processing ends the loop. An ABORTED response is sent
			// to the agent before the finally block stops the framework and ends the run.
			logger.error("[Exit] Error executing test step.", e);
			// TODO - Handle all exception in one place.
			abortOnApplicationException("Application error", "Internal error occurred in Framework");
		} finally {
			stopInternal();
		}
	}

	/**
	 * Writes human-readable progress banners for the command's phase. It also captures initial
	 * parameters and, on a test case start in a new iteration, switches to a fresh log file.
	 */
	private void logExecutionDetails(AgentCommand nextCommand) {

		int testRunAssetIteration = 0;
		int testRunIteration = 0;
		String testName = nextCommand.getTestName();
		int testCaseId = nextCommand.getTestCaseId();
		String testRunName = nextCommand.getTestRunName(); // Only for Testcase Execution
		AgentTestRunExecutionPhase executionPhase = nextCommand.getPhase();
		int executionId = nextCommand.getTestRunExecutionId();

		// Only the first command sets the total iteration count; later commands' counts are
		// ignored.
		if (testRunIterationOneTimeFlag) {
			testRunIterationTotalCount = nextCommand.getTestRunIterationTotalCount();
			testRunIterationOneTimeFlag = false;
		}

		// Initial parameters are replaced only by a non-empty map, so a command without parameters
		// keeps those from earlier commands.
		Map<String, Object> variables = nextCommand.getInitialParamaters();

		if ((variables != null) && !variables.isEmpty()) {
			setInitialParameters(variables);
			logger.debug("Extracted InitialParameters from AgentCommand = {}",
					EncryptUtil.getMaskedVariablesMapWithNewCopy(variables));
		}

		TestRunIterationDetailDTO testRunIterationDetails = nextCommand.getTestRunIterationDetail();
		// Without iteration details, both iteration numbers stay 0, which never exceeds
		// previousTestRunIteration and so never triggers a rollover.
		if (testRunIterationDetails != null) {
			testRunIteration = testRunIterationDetails.getTestRunIteration();
			testRunAssetIteration = testRunIterationDetails.getTestRunAssetIteration();
		}

		if (executionPhase == AgentTestRunExecutionPhase.TestRunStarted) {
			logSeparator();
			if (testRunIterationTotalCount > 1) {
				ExecutionLogger.info(logger,
						"TESTRUN EXECUTION is STARTED for Test Run: \"{}\"(ExecutionId-{}) at Test Run Iteration - 1 of {}.",
						testRunName, executionId, testRunIterationTotalCount);
			} else {
				ExecutionLogger.info(logger, "TESTRUN EXECUTION is STARTED for Test Run: \"{}\"(ExecutionId-{}).",
						testRunName, executionId);
			}

			logInitialParameters();

		} else if (executionPhase == AgentTestRunExecutionPhase.TestRunAborted) {
			ExecutionLogger.info(logger, "TESTRUN EXECUTION is ABORTED for Test Run: \"{}\"(ExecutionId-{}).",
					testRunName, executionId);
			logSeparator();

		} else if (executionPhase == AgentTestRunExecutionPhase.TestRunCompleted) {
			// Example: with a total of 3 and previousTestRunIteration 2, this logs Test Run
			// Iteration 3 of 3.
			if (testRunIterationTotalCount > 1) {
				ExecutionLogger.info(logger,
						"TESTRUN EXECUTION is COMPLETED for Test Run: \"{}\"(ExecutionId-{}) at Test Run Iteration - {} of {}.",
						testRunName, executionId, previousTestRunIteration + 1, testRunIterationTotalCount);
			} else {
				ExecutionLogger.info(logger, "TESTRUN EXECUTION is COMPLETED for Test Run: \"{}\"(ExecutionId-{}).",
						testRunName, executionId);
			}
			logSeparator();
		}

		else {
			String adhocTestcase = AdhocIndicator.TESTDATA.getTestRunName();
			// A run name equal to the test-data adhoc run name marks an ad hoc test-data
			// execution; every other name, including null, is treated as a test case.
			String stepType = (testRunName != null) && adhocTestcase.equals(testRunName) ? TESTDATA : TESTCASE;

			if (executionPhase == AgentTestRunExecutionPhase.TestcaseStarted) {

				// Rollover check. Example: previous 0 and incoming testRunIteration 1 logs
				// iteration 1 of N as completed, opens a log file for iteration 2, records 1 as
				// previous and announces iteration 2 as started.
				if (testRunIteration > previousTestRunIteration) {
					ExecutionLogger.info(logger,
							"---------------------------------------------------------------------");
					ExecutionLogger.info(logger,
							"TESTRUN EXECUTION is COMPLETED for Test Run: \"{}\"(ExecutionId-{}) at Test Run Iteration {} of {}.",
							testRunName, executionId, testRunIteration, testRunIterationTotalCount);
					int testRunIterationIncremented = testRunIteration + 1;
					logSeparator();

					// The file name combines the execution id, the framework code, an MMddHHmmss
					// timestamp and the next iteration number. Only the bare name, not the folder
					// path, is passed to the agent.
					String logFolder = agentClient.getLogsFolder();
					String timestamp = CommonUtility.fetchDateAndTimeByPattern("MMddHHmmss");
					String fileName = CommonUtility.getLogFileName(testRunExecutionId, getFrameworkCode(), timestamp,
							CommonUtility.getAsString(Integer.valueOf(testRunIterationIncremented)));
					File logFileName = new File(logFolder, fileName);
					agentClient.startMinLogging(logFileName.getName());

					previousTestRunIteration = testRunIteration;

					logSeparator();
					ExecutionLogger.info(logger,
							"TESTRUN EXECUTION is STARTED for Test Run: \"{}\"(ExecutionId-{}) at Test Run Iteration {} of {}.",
							testRunName, executionId, testRunIterationIncremented, testRunIterationTotalCount);
					ExecutionLogger.info(logger,
							"---------------------------------------------------------------------");

					logInitialParameters();
				}
				ExecutionLogger.info(logger, "---------------------------------------------------------------------");
				ExecutionLogger.info(logger, "{} EXECUTION is STARTED for : \"{}\"({}).", stepType, testName,
						testCaseId);

				// Adds an asset-iteration line under the test case banner when the command carries
				// an asset iteration total.
				logTestcaseAndIterationDetails(nextCommand, testName, testRunAssetIteration);

			} else if (executionPhase == AgentTestRunExecutionPhase.TestcaseEnd) {
				// testName is read again from the command; it is the same value read at the top of
				// the method.
				logEmptyLineSeparator();
				testName = nextCommand.getTestName();
				ExecutionLogger.info(logger, "{} EXECUTION is COMPLETED for : \"{}\"({})", stepType, testName,
						testCaseId);
				ExecutionLogger.info(logger, "---------------------------------------------------------------------");
				logEmptyLineSeparator();
			}
		}

	}

	/**
	 * Replaces a null map with an empty one, so the masked copy and the log line always have a map
	 * to work with.
	 */
	private void logInitialParameters() {
		logEmptyLineSeparator();
		if (initialParameters == null) {
			initialParameters = new HashMap<>();
		}
		Map<String, Object> maskedVariablesMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(initialParameters);
		ExecutionLogger.info(logger, "Initial Parameters of the Execution: {}", maskedVariablesMap);
	}

	/**
	 * Logs the asset iteration only when the total count is positive. Example: iteration 2 with a
	 * total of 5 prints 2 of 5; a total of 0 prints nothing.
	 */
	private void logTestcaseAndIterationDetails(AgentCommand nextCommand, Object name, int testRunAssetIteration) {

		int testCaseId = nextCommand.getTestCaseId();
		String testRunName = nextCommand.getTestRunName(); // Only for Testcase Execution

		String adhocTestCase = AdhocIndicator.TESTDATA.getTestRunName();
		String stepType = (testRunName != null) && adhocTestCase.equals(testRunName) ? TESTDATA : TESTCASE;

		int testRunAssetIterationTotalCount = nextCommand.getAssetIterationTotalCount();

		if (testRunAssetIterationTotalCount > 0) {
			ExecutionLogger.info(logger, "[Iteration] Executing {}: \"{}\"({}) at Asset Iteration : {} of {}",
					stepType, name, testCaseId, testRunAssetIteration, testRunAssetIterationTotalCount);
			logEmptyLineSeparator();
		}
	}

	private void logSeparator() {
		ExecutionLogger.info(logger, "====================================================================");
	}

	private void logEmptyLineSeparator() {
		// An empty message is used as a blank spacer line in the execution log.
		ExecutionLogger.info(logger, "");
	}

	/**
	 * Method is used to abort and Test Run in case of Application Error
	 * 
	 * @param messageCode
	 * @param message
	 * @throws JsonProcessingException
	 */
	public final void abortOnApplicationException(String messageCode, String message) throws JsonProcessingException {

		// Only the message and its code are recorded; the other failure fields are passed as null.
		getFailureDetail().updateFailureDetails(null, null, message, messageCode, null);

		getFrameworkStepResponse().setStartTime(FrameworkUtility.startTime());
		getFrameworkStepResponse().setTestRunStepId(getTransactionStepId());

		// Reports ABORTED with no screenshot, then sends the response as the test run status.
		populateFinalStepResponseInternal(ValidationStatus.ABORTED, null);

		agentClient.sendTestRunStatus(getFrameworkStepResponse());
	}

	/**
	 * The subclass stop hook runs before the agent is told the run has ended.
	 */
	public void stopInternal() throws Exception {
		stop();
		agentClient.endRun();
	}

	/**
	 * Routing rule: any phase other than TestcaseExecution goes to the message path; a
	 * TestcaseExecution command with tool data goes to processAgentCommand; every other
	 * TestcaseExecution command is handled as a UI test step.
	 */
	private ExecutorAction processCommand(AgentCommand nextCommand) throws Exception {
		ExecutorAction operation = null;
		if (nextCommand.getPhase() != AgentTestRunExecutionPhase.TestcaseExecution) {
			operation = processsMessageCommandInternal(nextCommand);
		} else if ("data".equals(nextCommand.getTool())) {
			operation = processAgentCommand(nextCommand);
		} else {
			operation = processTestStepCommand(nextCommand);
		}
		return operation;
	}

	/**
	 * Check the conditions whether to proceed for execution.
	 * 
	 * @param savedAgentDetail
	 * @return
	 */
	private ExecutorAction isValidToExecute(TestStep savedAgentDetail) {
		ExecutorAction operation = ExecutorAction.PROCEED;
		if ((savedAgentDetail.getWait() != null) && !savedAgentDetail.getWait().isEmpty()) {
			// consume and leave.
			logger.debug("[Wait] Test step contains wait. : {}", savedAgentDetail.getWait());
			operation = ExecutorAction.CONTINUE;
		}

		if ((savedAgentDetail.getExit() != null) && !savedAgentDetail.getExit().isEmpty()) {
			// consume and leave.
			// Exit - Indicater to terminate the agent.
			logger.debug("[Exit] Test step contains Exit. Exiting the process.");
			operation = ExecutorAction.TERMINATE;
		}

		if ((savedAgentDetail.getAbort() != null) && !savedAgentDetail.getAbort().isEmpty()) {
			// consume and leave.
			logger.debug("[Exit] Test step contains Abort. Exiting the process.");
			operation = ExecutorAction.TERMINATE;
		}

		return operation;
	}

	/**
	 * Execute the test step command based on tool associated with that test step.
	 * 
	 * @param nextCommand
	 * @return
	 * @throws Exception
	 */
	private ExecutorAction processTestStepCommand(AgentCommand nextCommand) throws Exception {
		ExecutorAction ret = null;

		final ObjectMapper mapper = new ObjectMapper();

		setStepData(null);
		TestStep testStepDetails = mapper.convertValue(nextCommand.getData(), TestStep.class);

		orJson = testStepDetails.getOrJson();

		actionOnFailure = ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE;

		ret = isValidToExecute(testStepDetails);

		if (ret.equals(ExecutorAction.PROCEED)) {
			// testStep is replaced only for steps that will actually run.
			testStep = testStepDetails;

			// Common fields are extracted before the null check below and read from the step data,
			// so that data must already be present at this point.
			extractTestStepInternal(testStepDetails);

			TestStepData nextCommandJSON = testStepDetails.getTeststepData();

			if (null == nextCommandJSON) {
				// A missing test step data section stops the whole run rather than skipping only
				// this step.
				logger.error("[Exit] Exiting the process because no 'Test Step Data' found.");
				// TODO - Set the error message.
				ret = ExecutorAction.TERMINATE;
			} else {
				executeTest(nextCommandJSON);
			}
		}
		return ret;

	}

	/**
	 * Handles data-tool commands. The step's config, location and generationConfig are read
	 * straight from the raw map and passed to the framework along with whatever transaction the
	 * previous step left as current.
	 */
	private ExecutorAction processAgentCommand(AgentCommand nextCommand) throws Exception {
		ExecutorAction ret = null;

		final ObjectMapper mapper = new ObjectMapper();

		TestStep data = mapper.convertValue(nextCommand.getData(), TestStep.class);
		Map<String, Object> dataMap = nextCommand.getData();

		actionOnFailure = ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE;

		ret = isValidToExecute(data);

		if (ret.equals(ExecutorAction.PROCEED)) {
			// Called only to make sure currentTestStepData is non-null before its setters are used
			// below.
			getCurrentTestStepData();
			if (dataMap != null) {
				// The values are cast to String, so a non-string entry in the map raises
				// ClassCastException and aborts the run through run's catch block.
				currentTestStepData.setConfig((String) dataMap.get("config"));
				currentTestStepData.setLocation((String) dataMap.get("location"));
				currentTestStepData.setGenerationConfig((String) dataMap.get("generationConfig"));

				performFrameworkOperationInternal(currentTransaction, currentTestStepData);
			}

		}
		return ret;
	}

	/**
	 * Consume common properties of test step.
	 * 
	 * @param testStep
	 * @throws Exception
	 */
	private void extractTestStepInternal(TestStep testStep) throws Exception {

		// Extract test step data.
		transactionId = testStep.getTeststepData().getTransactionId();
		transactionStepId = testStep.getTeststepData().getTransactionId();
		testRunStepId = testStep.getTeststepData().getTestRunStepId();
		executionPlan = testStep.getExecutionPlan();

		// executionPlan must be non-null here, because both the project id and continueOnFailure
		// are read from it.
		projectId = executionPlan.getProjectId();

		// Framework Transaction Data
		if (orJson.getTransactions() != null) {
			// A step that carries transactions refreshes the cache; a step without them reuses the
			// cached list for the same transaction id, and if neither exists, orJson keeps a null
			// list.
			getTransactionDetailCache().put(transactionId, orJson.getTransactions());
		} else if (getTransactionDetailCache().containsKey(transactionId)) {
			orJson.setTransactions(getTransactionDetailCache().get(transactionId));
		}

		// Execution Plan
		if ((testStep.getExecutionPlan() != null) && (testStep.getExecutionPlan().getBrowser() != null)) {
			// The executionPlan field was already assigned above, so a plan restored from the
			// cache reaches only the TestStep passed on to extractTestStep.
			getExecutionPlanCache().put(transactionId, testStep.getExecutionPlan());
		} else if (getExecutionPlanCache().containsKey(transactionId)) {
			testStep.setExecutionPlan(getExecutionPlanCache().get(transactionId));
		}

		failureDetail = new FailureDetail();

		// Framework Specific extract test step (Browser / Host)
		continueOnFailure = executionPlan.isDoNotFailTestCase();

		// Runs last, so the subclass sees ids, plan, failure detail and continueOnFailure already
		// populated for this step.
		extractTestStep(testStep);

	}

	/**
	 * Adds the final step response which will be send back to agent.
	 * 
	 * @param status
	 * @param screenshotFile - Screenshot File
	 */
	private void populateFinalStepResponseInternal(ValidationStatus status, File screenshotFile) {

		populateFinalStepResponse(status, failureDetail);

		getFrameworkStepResponse().setActionOnFailure(actionOnFailure);

		getFrameworkStepResponse().setStatus(status);

		getFrameworkStepResponse().setCompletedTime(completedTime);

		getFrameworkStepResponse().setTestRunStepId(getTestRunStepId());

		// Sends 0 as the execution id when no plan has been received, for example on an abort
		// before the first step.
		getFrameworkStepResponse()
				.setTestRunExecutionId(executionPlan != null ? executionPlan.getTestRunExecutionId().intValue() : 0);

		if (failureDetail != null) {
			getFrameworkStepResponse().setFailureReason(failureDetail);
		}

		// Screenshot File
		if (screenshotFile != null) {

			// Screenshot file will be response to server if file exists.
			getFrameworkStepResponse().setScreenshotFile(screenshotFile.getAbsolutePath());
		}

		getFrameworkStepResponse().setStepData(getStepDataAsString());

	}

	/**
	 * Execute the test by using the framework specific implementation - Mobile,
	 * Desktop, Java Etc., -
	 * 
	 * @param testStepData
	 * @throws JsonProcessingException
	 */
	private void executeTest(TestStepData testStepData) throws JsonProcessingException {

		File screenshotFile = null;

		getFrameworkStepResponse().setTestRunStepId(getTestRunStepId());
		getFrameworkStepResponse().setTestRunExecutionId(executionPlan.getTestRunExecutionId());
		getFrameworkStepResponse().setScreenshotFile(null);
		// Set the started time before executing the step.
		getFrameworkStepResponse().setStartTime(FrameworkUtility.startTime());

		getFrameworkStepResponse().setStepStatusParameter(testStepData.getStepStatusParameter());
		getFrameworkStepResponse().setStepFailureReasonParameter(testStepData.getStepFailureReasonParameter());

		// Unique id will be used to view the Screenshot.
		String uniqueId = "Step-" + getTestRunStepId();

		try {

			// Set the test step data to use while updating validation failure reason
			// parameter
			setCurrentTestStepData(testStepData);

			readTestData(testStepData);

			// The flag is set by performValidation when a validation fails under a failing action.
			if (getFrameworkStepResponse().isStepStatusFailed()) {
				populateFinalStepResponseInternal(ValidationStatus.FAIL, null);
			} else {
				populateFinalStepResponseInternal(ValidationStatus.PASS, null);
			}

			// When screenshots are enabled, the response is populated a second time with the same
			// status so that the screenshot path is added to it.
			if (executionPlan.isCaptureScreenshot()) {
				screenshotFile = captureScreenshot(getFrameworkStepResponse().getStatus(), uniqueId, screenshotFile);
				populateFinalStepResponseInternal(getFrameworkStepResponse().getStatus(), screenshotFile);
			}

		} catch (Exception e) {
				// On any exception a screenshot is attempted regardless of the plan's capture
				// flag.
				logger.error("Error occurred while running the test", e);
				ValidationStatus status = ValidationStatus.FAIL;
				screenshotFile = captureScreenshot(status, uniqueId, screenshotFile);

				// An exception message containing Test Error reports ERROR instead of FAIL. The
				// TACValidationException thrown by performValidation carries Test Fail and
				// therefore stays FAIL.
				if((e.getMessage() != null) && e.getMessage().contains("Test Error")) {
					status = ValidationStatus.ERROR;
				}

				populateFinalStepResponseInternal(status, screenshotFile);
		} finally {
			// Reset the step Error Flag.
			getFrameworkStepResponse().setStepStatusFailed(false);

		}
		// Sent after the finally block has reset the failed flag, so the next step starts clean.
		agentClient.sendTestRunStatus(getFrameworkStepResponse());
	}

	/**
	 * Captures only what the concrete executor supports: a screenshot if it implements
	 * IScreenshotHandler, and HTML content for FAIL if it implements IHtmlHandler. Any error is
	 * logged and the file passed in is returned unchanged.
	 */
	private File captureScreenshot(ValidationStatus status, String uniqueId, File screenshotFile) {
		try {
			if (this instanceof IScreenshotHandler) {
				screenshotFile = ((IScreenshotHandler) this).saveScreenshot(status.name(), uniqueId, null);
			}

			if ((this instanceof IHtmlHandler) && ValidationStatus.FAIL.equals(status)) {
				((IHtmlHandler) this).saveHtmlContent(status.name(), uniqueId);
			}
		} catch (Exception e1) {
			logger.error("Error occurred while saving html content : ", e1);
		}
		return screenshotFile;
	}

	/**
	 * Extracts common step data, then runs each OR transaction in order. A RetryStepException
	 * restarts the same transaction after the agent's retry data is reset, with no limit on
	 * attempts; any other exception propagates to executeTest.
	 */
	private void readTestData(TestStepData testStepData) throws Exception {

		extractTestStepDataInternal(testStepData);

		List<Transaction> transactionList = orJson.getTransactions();

		List<TestDataValidationInfo> testDataList = testStepData.getTestData();

		// Logs the step's test data list as JSON before any transaction runs.
		logger.info("{}", new ObjectMapper().writeValueAsString(testDataList));

		// Loop check - If the retry step occurs during transaction iterate.
		for (Transaction transaction : transactionList) {

			while (true) {
				try {
					// Flags to handle validation failure retry cycle.
					agentClient.resetValidationRetryData();
					iterateTransaction(transaction, testStepData, testDataList);
					break;
				} catch (RetryStepException e) {
					logger.error("Retry step expection occurred. Retrying the transactions");
				}
			}

		}

	}

	/**
	 * Every transaction is logged, becomes current and has its standard attributes extracted, but
	 * only the one whose id matches this step's transactionId runs the framework operation.
	 * Parameter changes are logged both before and after.
	 */
	private void iterateTransaction(Transaction transaction, TestStepData testStepData,
			List<TestDataValidationInfo> testDataList) throws Exception {

		// Tells the agent a transaction transition is starting before any work on this
		// transaction.
		agentClient.updateWatch(WatchType.TRANSITION);

		try {
			// Set the current transaction for validation retry step.
			transactionName = transaction.getTransactionName();
			ExecutionLogger.info(logger, "********************************************************************");
			ExecutionLogger.info(logger, ">>>>>>>>>>>> EXECUTING TRANSACTION : {}", transactionName);
			logEmptyLineSeparator();

			logValuesOfParametersDifferences();

			// Needed for validation.
			setCurrentTransaction(transaction);

			// Needed for transaction specific standard attributes.
			extractTranslationAndStandardAttributes(transaction);

			int orTransctionId = transaction.getTransactionId();

			// transactionId must be set before this comparison, which extractTestStepDataInternal
			// does from the step data.
			if (orTransctionId == transactionId.intValue()) {

				ExecutorAction action = performFrameworkOperation(transaction, testStepData);

				if (ExecutorAction.TERMINATE.equals(action)) {
					// The return still runs the finally block, so the completion banner and the
					// parameter diff are logged.
					return;
				}
			}

		} finally {
			logEmptyLineSeparator();
			logValuesOfParametersDifferences();
			ExecutionLogger.info(logger, "<<<<<<<<<<<< EXECUTION COMPLETED FOR TRANSACTION : {}", transactionName);
			ExecutionLogger.info(logger, "********************************************************************");
		}

	}

	/**
	 * Logs parameter changes against the last baseline. The baseline moves only when at least one
	 * change is found, so an unchanged step keeps comparing against the same earlier values.
	 */
	private void logValuesOfParametersDifferences() {

		Map<String, Object> variableDetails = getVariableDetails();

		if ((variableDetails != null) && (variableDetails.size() > 0)) {
			Map<String, Object> paramsFromPreviousStep = compareAndPrintDifferences(variableDetails);
			if (!paramsFromPreviousStep.isEmpty()) {
				setPreviousStepParameters(paramsFromPreviousStep);
			}

		} else {
			ExecutionLogger.info(logger, "No Parameters used in this Execution");
		}

		logEmptyLineSeparator();
	}

	/**
	 * Returns an empty map instead of null when the agent reports no variables, so callers can
	 * test size directly.
	 */
	private Map<String, Object> getVariableDetails() {
		Map<String, Object> variableDetails = agentClient.getVariableDetailValues();
		if (variableDetails != null) {
			return variableDetails;
		} else {
			logger.info("No Variable Details found");
			return Collections.emptyMap();
		}
	}

	/**
	 * Compares the union of keys from the baseline and the current values. Example: baseline {a=1,
	 * b=2} and current {a=1, b=3, c=4} give differences {b=3, c=4}; a key present only in the
	 * baseline is recorded with a null value.
	 */
	private Map<String, Object> compareAndPrintDifferences(Map<String, Object> variableDetails) {

		Map<String, Object> differences = new HashMap<>();

		Map<String, Object> parametersFromPreviousStep = getPreviousStepParameters();
		Set<String> allKeys = new HashSet<>();

		if (parametersFromPreviousStep == null) {
			// Before any change has been recorded, the initial parameters act as the baseline.
			parametersFromPreviousStep = getInitialParameters();
		}

		if (parametersFromPreviousStep != null) {
			allKeys.addAll(parametersFromPreviousStep.keySet());
		}
		allKeys.addAll(variableDetails.keySet());

		for (String key : allKeys) {

			Object currentValue = variableDetails.get(key);

			Object previousValue = parametersFromPreviousStep != null ? parametersFromPreviousStep.get(key) : null;

			if (!Objects.equals(currentValue, previousValue)) {

				differences.put(key, currentValue);
				String value = CommonUtility.getAsString(currentValue);
				// Values of secret-named parameters are masked before logging. A value containing
				// tac:json: is split into a list and each element is masked.
				if (EncryptUtil.isSecretParameterNamePresent(key) && (value != null)) {

					if (value.contains("tac:json:")) {
						List<String> list = ListUtility.getListOfValuesFromString(currentValue);
						currentValue = EncryptUtil.getMaskedVariablesList(list);
					} else {
						currentValue = EncryptUtil.getMaskedParameterValues(value);

					}
					// The previous value is masked too, so neither side of a secret change is
					// printed in clear.
					previousValue = previousValue != null
							? EncryptUtil.getMaskedParameterValues(CommonUtility.getAsString(previousValue))
							: null;

				}

				// A missing or null previous value is reported as a new parameter rather than as a
				// change.
				if (previousValue != null) {
					logger.info("Changes detected in Parameter '{}'. Parameter Value is changed from '{}' to '{}'.", key,
							previousValue, currentValue);
				} else {
					logger.info("New Parameter '{}' is detected and its Value is '{}'.", key, currentValue);
				}

			}
		}

		if (!differences.isEmpty()) {
			// The summary logs a masked copy, while the unmasked map is returned to become the
			// next baseline.
			ExecutionLogger.info(logger, "Changes Found in Values of Parameters at this Step: {}.",
					EncryptUtil.getMaskedVariablesMapWithNewCopy(differences));
			return differences;
		} else {
			ExecutionLogger.info(logger, "No changes in Parameters found in this Step.");
			return new HashMap<>();
		}

	}

	/**
	 * Test is completed for all the test data. TearDown operation can be done in
	 * this method.
	 * 
	 * @param transaction
	 * @param testStepData
	 */
	public void transactionCompleted(Transaction transaction, TestStepData testStepData) {
		// Child class can over ride this method if needed.
	}

	/**
	 * Builds this transaction's validations and runs the framework operation only when the step
	 * has test data. transactionCompleted runs even if either step throws. The result is always
	 * TERMINATE, which makes iterateTransaction return early.
	 */
	private ExecutorAction performFrameworkOperation(Transaction transaction, TestStepData testStepData)
			throws Exception {

		try {

			extractValidtions(testStepData.getTestData(), testStepData.getValidations());

			if (!CommonUtility.isEmpty(testStepData.getTestData())) {
				performFrameworkOperationInternal(transaction, testStepData);
			}
		} finally {
			transactionCompleted(transaction, testStepData);
		}
		return ExecutorAction.TERMINATE;

	}

	/**
	 * Replaces the validations object on every call, so validations from an earlier transaction
	 * never leak into the next; an empty or null list leaves it empty.
	 */
	protected void extractValidtions(List<TestDataValidationInfo> testDataList, List<ValidationModel> validationList) {

		validations = new Validations();

		// Processing the Basic Attributes
		if (!CommonUtility.isEmpty(validationList)) {
			validations.processValidationList(validationList);
		}

	}

	/**
	 * To extract the Standard attributes from a transaction.
	 * 
	 * @param transaction
	 */
	public void extractTranslationAndStandardAttributes(Transaction transaction) {
		// Default used when a framework does not override this method: it logs a warning and
		// extracts nothing.
		logger.warn("No implementation found to extract Translation and standard attributes in {}",
				this.getClass().getName());
		// To be overrided in respective framework executor class.
	}

	/**
	 * Extracts the common step details from the test step data.
	 * 
	 * @param testStepData
	 */
	private void extractTestStepDataInternal(TestStepData testStepData) throws Exception {

		// Resets the failure action and takes the step and transaction ids from the step data
		// itself, overriding the values set from the test step, before the subclass hook runs.
		actionOnFailure = ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE;
		transactionStepId = testStepData.getStepId();
		transactionId = testStepData.getTransactionId();

		extractTestStepData(testStepData);
	}

	/**
	 * To perform the Validations based on Validation Position and Phase That valid
	 * Validations will be applied on item. NOTE - Attributes Only, not on Static
	 * Items
	 * 
	 * @throws Exception
	 */
	public ValidationStatus performValidation(List<ValidationLinkInfo> validationLinkInfo, String position)
			throws Exception {

		// Starts at FAIL and switches the phase to VALIDATION. With an empty list the validator is
		// not called and FAIL is returned.
		ValidationStatus status = ValidationStatus.FAIL;
		setPhase(FrameworkPhase.VALIDATION);

		logger.debug("==== Executing Validation on Position : {}", position);
		try {
			if (!validationLinkInfo.isEmpty()) {
				logger.debug("There are total {} validations available", validationLinkInfo.size());
				// The position is visible through getValidationPosition only while validate runs.
				// If validate throws, it is not cleared here.
				setValidationPosition(position);
				status = validator.validate(validationLinkInfo, true, null, false, position, null);
				setValidationPosition(null);

				// When actionOnFailure is anything other than DO_NOT_FAIL_TESTCASE and
				// continueOnFailure is false, a TACValidationException with the message Test Fail
				// is thrown. executeTest catches it and reports FAIL.
				if (!ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.equals(actionOnFailure)) {
					if (!continueOnFailure) {
						throw new TACValidationException("Test Fail");
					} else {
						logger.debug("Continue on failure set to true. So Ingoring the Action on Failure : {}",
								actionOnFailure);
					}
				} else {

					logger.debug("Proceeding next as Action on Failure is {}", actionOnFailure);
				}

			} else {
				logger.info("No validation available for the position : {}", position);
			}
		} finally {

			// Marks the whole step failed only for a FAIL status combined with a failing action.
			// This relies on the response object having been created earlier in the step.
			if (ValidationStatus.FAIL.equals(status)
					&& !ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.equals(actionOnFailure)) {
				frameworkStepResponse.setStepStatusFailed(true);
			}

			logger.debug("==== Execution completed Validation on Position : {}", position);
		}

		return status;

	}

	/**
	 * Set up the validators to support ACTUAL and STATIC validation type.
	 * Implementation will be provided by framework executor.
	 */
	public void validationSetup() {

		// Rebuilds the map on each call. A null result from getValidators throws TACException,
		// while an empty map is accepted and leaves no validators.
		validators = new EnumMap<>(ValidationType.class);

		// Populate the Validation strategies. - From Executor implementation.
		Map<ValidationType, IValidation> ret = getValidators();

		if (ret == null) {
			logger.warn("No validators found");
			throw new TACException("Validators not found.");
		} else {

			for (Map.Entry<ValidationType, IValidation> entry : ret.entrySet()) {
				logger.debug("Adding validator : {}", entry.getKey().getValidationType());
				validators.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Prototype scope: each call builds a new CustomFunctionLoader from exactly the arguments
	 * given.
	 */
	@Bean(name = "customFunctionLoader")
	@Scope("prototype")
	public CustomFunctionLoader getCustomFunctionLoader(String className, boolean isDataEntry, boolean isValidation,
			Map<String, String> parametersValues, Map<String, Attribute> parametersAttributes, Attribute attribute,
			String testData, ValidationModel validationModel, ValidationRequestWrapper validationRequestWrapper) {
		return new CustomFunctionLoader(className, isDataEntry, isValidation, parametersValues, parametersAttributes,
				attribute, testData, validationModel, validationRequestWrapper);
	}

	/**
	 * Project id (folder name) mapped to function name mapped to its definition. It is rebuilt
	 * from disk on every message command.
	 */
	private Map<String, Map<String, CustomFunction>> customFunctionsMap = new HashMap<>();

	public Map<String, Map<String, CustomFunction>> getCustomFunctionsMap() {
		return customFunctionsMap;
	}

	public void setCustomFunctionsMap(Map<String, Map<String, CustomFunction>> customFunctionsMap) {
		this.customFunctionsMap = customFunctionsMap;
	}

	/**
	 * Reloads custom function definitions and then always delegates to the subclass's
	 * processsMessageCommand. Definitions are read from customFiles in the parent of the base
	 * directory, for example base /opt/app/bin gives
	 * /opt/app/customFiles/<projectId>/<frameworkCode>/custom_function_list.json.
	 */
	public ExecutorAction processsMessageCommandInternal(AgentCommand command) throws Exception {

		customFunctionsMap = new HashMap<>();

		try {
			File customFiles = new File(new File(CommonUtility.getBaseDir()).getParentFile(), "customFiles");

			logger.info("Inside processsMessageCommandInternal - Custom Files Path: {}", customFiles);

			// listFiles returns null when the folder is missing, which leaves no project ids
			// rather than failing.
			File[] folders = customFiles.listFiles();

			Set<String> projectIds = new HashSet<>();
			if (null != folders) {
				for (File folder : folders) {
					projectIds.add(folder.getName());
				}
			}
			// Every folder name gets an empty map first, so a project without a definition file
			// still resolves to an empty map instead of null.
			customFunctionsMap.putAll(projectIds.stream().collect(Collectors.toMap(p -> p, p -> new HashMap<>())));

			projectIds.forEach(customProjectId -> {
				File projectFiles = new File(customFiles, customProjectId);
				File customFunctionListJSON;

				// Only projects with a subfolder named after the framework code are read; other
				// projects keep their empty maps.
				if (new File(projectFiles, frameworkCode).exists()) {
					customFunctionListJSON = new File(new File(projectFiles, frameworkCode), "custom_function_list.json");
					if (customFunctionListJSON.exists()) {
						try {
							// A malformed file is logged and leaves that project's map empty,
							// while the other projects still load.
							customFunctionsMap.get(customProjectId).putAll(new ObjectMapper().readValue(
									new String(Files.readAllBytes(Paths.get(customFunctionListJSON.toURI()))),
									new TypeReference<Map<String, CustomFunction>>() {
									}));
						} catch (Exception e1) {
							logger.error("Error Converting {}->{}->custom_function_list.json to Object\n{}",
									customProjectId, frameworkCode, e1);
						}
					} else {
						logger.info("No {}->{}->custom_function_list.json exists.", customProjectId, frameworkCode);
					}
				}
			});
			logger.info("Inside processsMessageCommandInternal - Custom Functions Map: {}", customFunctionsMap);
		} catch (Exception e) {
			// Any wider failure is logged and the command is still passed to the subclass below.
			logger.error("Error Converting custom_function_list.json to Object\n", e);
		}

		return processsMessageCommand(command);
	}

	/**
	 * Resolves the attribute's custom function for the current project, builds its parameter
	 * values from the attribute's associations and runs the loader's execute when the flag is true
	 * or validate when it is false. It returns the function's output text.
	 */
	public String executeCustomFunctionLoader(Attribute attribute, String testData, ValidationModel validationModel,
			ValidationRequestWrapper validationRequestWrapper, boolean flagExecuteOrValidate) throws TACException {

		CustomFunction customFunction = new CustomFunction();

		List<AssociateAttributeDetail> associateAttributeList = new ArrayList<>();
		Map<String, String> parameterValues = new HashMap<>();
		Map<String, Attribute> parametersAttributes = new HashMap<>();
		String customFunctionName = attribute.getCustomFunction();

		try {
			logger.info("Extracting Custom Function Details from Attribute: {} Custom Function name: {}",
					attribute.getName(), customFunctionName);

			// The project id is looked up as a string folder name. An unknown project makes the
			// inner get fail, and that failure surfaces as a TACException from the generic catch.
			customFunction = getCustomFunctionsMap().get(String.valueOf(getProjectId())).get(customFunctionName);
			// The name is cleared while the function runs and restored in the finally block, so
			// the attribute always ends up with its original name, even after a failure.
			attribute.setCustomFunction(null);

			if (null == customFunction) {
				// An unknown function name raises this message, which the first catch rethrows
				// unchanged.
				throw new TACException("Custom Function Mismatch");
			} else {

				String className = customFunction.getClassName();
				boolean isDataEntry = customFunction.isDataEntry();
				boolean isValidation = customFunction.isValidation();
				associateAttributeList.addAll(attribute.getAssociateAttributeDetails());

				// ATTRIBUTE associations resolve either the bound attribute's live value
				// (VALUE_IN_AUT) or the first test data value (TEST_DATA); any other attribute
				// value gives an empty string. Other association types use the literal associated
				// value.
				associateAttributeList.forEach(param -> {
					String value = "";
					String parameterName = param.getParameterName();
					CustomFunctionAssociationType associationType = param.getAssociationType();
					if (CustomFunctionAssociationType.ATTRIBUTE == associationType) {
						CustomFunctionAttributeValue attributeValue = param.getAttributeValue();
						// Uses 0 as the binding id when no associated attribute is set.
						int bindingAttributeId = param.getAssociatedAttribute() != null
								? Integer.valueOf(param.getAssociatedAttribute().getBindingAttributeId()).intValue()
								: 0;

						if (CustomFunctionAttributeValue.VALUE_IN_AUT == attributeValue) {
							try {
								// Finds the bound attribute by id. A missing attribute, a null
								// attribute list or any read error all produce an empty string.
								Attribute attributeDetails = getAttributes().stream()
										.filter(a -> a.getId().intValue() == bindingAttributeId).findAny().orElse(null);
								value = attributeDetails != null ? (String) attributeHandler
										.getData(attributeDetails, SourceType.VALUE, validationModel) : "";

							} catch (Exception e1) {
								value = "";
							}
						}

						if (CustomFunctionAttributeValue.TEST_DATA == attributeValue) {
							List<TestDataValidationInfo> attributeTestData = getCurrentTestStepData().getTestData();
							// Uses only the first test data entry of the current step.
							value = attributeTestData.get(0) != null ? attributeTestData.get(0).getTestDataValue() : "";
						}

					}

					else {
						value = param.getAssociatedValue();

					}
					// A repeated parameter name keeps the value of its last association.
					parameterValues.put(parameterName, value);
				});

				logger.info("Parameters of {}: {}", attribute.getName(), parameterValues);

				// The parameter-to-attribute map passed here is always empty.
				CustomFunctionLoader loader = getCustomFunctionLoader(className, isDataEntry, isValidation,
						parameterValues, parametersAttributes, attribute, testData, validationModel,
						validationRequestWrapper);

				if (null == loader) {
					throw new TACException("Error Loading Custom Function");

				}

				// true selects execute and false selects validate on the same loader.
				String outputFromCustomFunction = flagExecuteOrValidate ? loader.execute() : loader.validate();

				logger.info("Output From Custom Function: {}", outputFromCustomFunction);

				return outputFromCustomFunction;

			}
		} catch (TACException e) {
			// TACException passes through unchanged; every other exception is wrapped so callers
			// handle a single exception type.
			throw e;
		} catch (Exception e) {
			throw new TACException(e);
		} finally {
			// Runs on success and failure alike, restoring the name cleared before the lookup.
			attribute.setCustomFunction(customFunctionName);
		}

	}

}
