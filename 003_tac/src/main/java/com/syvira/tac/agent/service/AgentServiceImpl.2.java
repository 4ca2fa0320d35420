/*
 * Checks validation conditions and validation or action results that a test framework reports,
 * against expected data held for the current run in TestRunExecutionData, and reports the outcomes
 * to a server through RestUtil. evaluateValidationCondition is the pre-phase: it checks that the
 * transaction matches, evaluates conditions that don't mention TAC_ACTUAL_VALUE, and posts the
 * condition message. getValidationStatus is the post-phase: it evaluates the deferred conditions
 * with the actual value bound, then either performs an action (possibly polling for manual input)
 * or runs a validation. Both phases share the evaluateCondition and buildConditionMessage helpers
 * and the executionLogs field, which each entry point points at the entity's own log list.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.actions.Action;
import com.syvira.tac.common.actions.ActionManager;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.AdditionalAttribute;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ManualInputAction;
import com.syvira.tac.common.enums.ManualInputFieldType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.InvalidExpressionException;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean that implements AgentService; its collaborators are field-injected and it keeps no
 * state across calls except executionLogs.
 */
@Component
@Service
public class AgentServiceImpl implements AgentService {

    private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

	/**
	 * Thrown as the message of abortValidation's TACException, and searched for in
	 * getValidationStatus's generic catch, where only exceptions carrying this text are turned
	 * into an ERROR result.
	 */
	private final static String VALIDATION_ERROR_MSG = "Test Error";

	@Autowired
	RestUtil restUtil;

	@Autowired
	ActionManager actionManager;

	@Autowired
	ApplicationContext context;

	/**
	 * Pointed at the entity's list by evaluateCondition and getValidationStatus, appended to while
	 * the call runs, and handed back through setExecutionLogs only when it is not empty.
	 */
	List<String> executionLogs = new ArrayList<>();
	
	/**
	 * Returns a map whose single key conditionData holds a one-element list describing the
	 * evaluated condition, its outcome, its message and its referenced variables; variables must
	 * be a Map or the cast fails.
	 */
	private Map<String, Object> buildConditionMessage(final String condition, final boolean conditionStatus,
			Object variables, String message) {

		Map<String, Object> outerWrapper = new HashMap<>();
		// For example, if the identifiers come back as {a, b}, the variables {a=1, b=2, c=3} are
		// cut to {a=1, b=2} before encryption, so unreferenced variables are never sent.
		Set<String> identifiers = extractIdentifiers(condition);
		// keep only the variables referenced by the condition
		variables = ((Map<?, ?>) variables).entrySet().stream()
				.filter(e -> identifiers.contains(e.getKey()))
				.collect(Collectors
						.toMap(x -> x.getKey(), x -> x.getValue())
				);
		// Encryption is keyed by the current test run execution id and runs after filtering, so
		// only the referenced subset is encrypted.
		variables = EncryptUtil.encryptObject(variables, TestRunExecutionData.getCurrentTestRunExecutionId());

		Map<String, Object> conditionMap = new HashMap<>();
		conditionMap.put("condition", condition);
		conditionMap.put("condition_level", "validation");
		// variables
		conditionMap.put("parameters", variables);

		conditionMap.put("status", conditionStatus);
		conditionMap.put("message", message);

		final String conditionType = "CUSTOM-CONDITION";
		conditionMap.put("conditionExecutionType", conditionType);

		// Wrapped in a list so the server receives the same conditionData array shape used for
		// other condition types.
		outerWrapper.put("conditionData", Arrays.asList(conditionMap));

		return outerWrapper;
	}

	
	/**
	 * Collects the names the condition expression refers to; ExpressionUtil takes a map of named
	 * expressions, so the condition is stored under the single key validationCondition.
	 */
	private Set<String> extractIdentifiers(String condition) {
		Map<String, String> map = new HashMap<>();
		map.put("validationCondition", condition);
		Set<String> identifiers = new HashSet<>();
		// The identifiers set is filled in by this call as an out-parameter; the returned function
		// list is only printed and plays no part in the result.
		List<ExpressionUtil.FunctionInfo> extractFunctionAndIdentifiers = ExpressionUtil.extractFunctionAndIdentifiers(
				map, identifiers,
				null);
		for (ExpressionUtil.FunctionInfo functionInfo : extractFunctionAndIdentifiers) {
			System.out.println(functionInfo);
		}

		System.out.println("Identifiers: " + identifiers);
		return identifiers;
	}

	/**
	 * Records a failed-condition ERROR result in saveValidationResult; expectVal may be null (no
	 * validation was found), in which case the condition is recorded as an empty string.
	 */
	private void handleConditionError(ValidationModel expectVal, Map<String, Object> variables,
			Map<String, Object> saveValidationResult, FrameworkValidationEntity actualVal, String message)
			throws JsonProcessingException {

		// The empty string lets buildConditionMessage run and produce an empty parameter map.
		String errorCondition = expectVal == null ? "" : expectVal.getValidationCondition();
		Map<String, Object> conditionMessage = buildConditionMessage(errorCondition, false,
				variables, message);
		logger.error("Exception occured while evaluting validation condition : {} of validationLinkID #{} : {}",
				errorCondition, actualVal.getValidationLinkId(), message);
		populateValidationResult(saveValidationResult, expectVal, actualVal, conditionMessage,
				ValidationStatus.ERROR);
	}
	
	/**
	 * Posts the condition message to a REST path built from the detail id and link id; the
	 * server's reply is only logged.
	 */
	private void saveConditionMessage(int testRunDetailId, int validationLinkID, Map<String, Object> conditionMessage) {
		String url = "/testRunDetail/"+testRunDetailId+"/validationLinkId/"+validationLinkID+"/saveConditionMessage";
		String response = restUtil.postData(url, conditionMessage, String.class);
		logger.debug("Response of save validation condition message is : {}", response);
	}
	
	/* (non-Javadoc)
	 * @see com.syvira.tac.agent.service.AgentService#evaluateValidationCondition(com.syvira.tac.common.dto.FrameworkValidationEntity)
	 */
	@Override
	public String evaluateValidationCondition(FrameworkValidationEntity actualVal)	throws JsonProcessingException {
		// Returns "error" when lookup or evaluation throws, "SKIP" on a transaction mismatch or a
		// false condition, and "PROCEED" otherwise, including when no validation or no condition
		// is found.
		Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		ValidationModel expectVal = null;
		ValidationModel validData = null;
		Map<String, Object> variables = new HashMap<>();
		Map<String, Object> saveValidationResult = new HashMap<>();
		boolean performValidation = true;

		HashMap<String, Object> conditionMessage = new HashMap<>();

		// The stored transaction id is converted with CommonUtility.getInt before it is compared
		// with the entity's id.
		int requestTransactionId = CommonUtility.getInt(validationData.get("transactionId"));

		if (actualVal.getTransactionId() == requestTransactionId &&
				(validationData.get("validations") != null)) {

			Validations validations = (Validations) validationData.get("validations");

			int errorMsgValidationId;
			try {

				// The validation is looked up by the entity's validation status id; a null result
				// leaves performValidation true, so the caller proceeds.
				validData = validations.getNonErrMsgValidation(
						CommonUtility.getInt(actualVal.getValidationStatusId()));

				if (validData != null) {
					// execute pre-validation
					performValidation = evaluateCondition(validData, actualVal, variables, conditionMessage,
							saveValidationResult, false);
				}
			}
			catch (Exception e) {

				logger.error("Error occurred : ", e);
				// On any failure the ERROR result is recorded and the method stops before posting
				// a condition message.
				errorMsgValidationId = 0;

				String errorMessage = e.getMessage();
				handleConditionError(validData, variables, saveValidationResult, actualVal, errorMessage);

				return "error";
			}
		}
		else {

			// On a mismatch validData is still null, so the recorded error has an empty condition.
			performValidation = false;
			handleConditionError(validData, variables, saveValidationResult, actualVal,
					"Current transaction in agent and transaction validation were mismatched.");
		}
		// A null validData gives a null type, which never equals CHECKPOINTPERFORMANCE, so the
		// message is still posted.
		ValidationType validationType = validData == null ? null
				: ValidationType.getValidationType(validData.getValidationType());
		// The message is posted only when proceeding, and may be an empty map when no condition
		// was evaluated; checkpoint-performance validations never post one here.
		if (performValidation && !ValidationType.CHECKPOINTPERFORMANCE.equals(validationType)) {
			saveConditionMessage(
					CommonUtility.getInt(validationData.get("testRunDetailID")),
					actualVal.getValidationLinkId(),
					conditionMessage);
		}
		return performValidation ? "PROCEED" : "SKIP";
	}

	/**
	 * Evaluates the validation's condition in one of two phases and returns whether the validation
	 * should go ahead; an empty or null condition, or a condition that belongs to the other phase,
	 * returns true without evaluation.
	 */
	private boolean evaluateCondition(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> variables, Map<String, Object> conditionMessage, Map<String, Object> payload,
			boolean postValidation)
			throws JsonProcessingException {
		executionLogs = actualVal.getExecutionLogs();
		Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		boolean performValidation = true;

		String message = null;

		// The phase is chosen by a case-insensitive search for TAC_ACTUAL_VALUE: a condition such
		// as "tac_actual_value == 'OK'" is skipped in the pre-phase and evaluated in the
		// post-phase, while "x > 1" is evaluated only in the pre-phase.
		if (expectVal.getValidationCondition() != null && !expectVal.getValidationCondition().isEmpty()) {

			// skip pre/post evaluation
			if (postValidation == false && expectVal.getValidationCondition().toLowerCase()
					.contains("TAC_ACTUAL_VALUE".toLowerCase())) {
				logger.debug(
						"{} validation ( validation link id # {}) will evaluate after agent receive actual value as condition contains {}.",
						expectVal.getValidationType(), actualVal.getValidationLinkId(),
						"TAC_ACTUAL_VALUE");

				return performValidation;
			} else if (postValidation && !expectVal.getValidationCondition().toLowerCase()
					.contains("TAC_ACTUAL_VALUE".toLowerCase())) {
				return performValidation;
			}

			logger.debug("{} validation ( validation link id # {}) has condition : {}",
					expectVal.getValidationType(), actualVal.getValidationLinkId(),
					expectVal.getValidationCondition());

			// Run variables are copied into the caller's map, so the caller sees them afterwards;
			// getValidationStatus relies on this to skip its own copy.
			if (validationData.get("variables") != null) {
				variables.putAll((Map<String, Object>) validationData.get("variables"));
			}
			// post validation variables
			if (postValidation) {
				// In the post-phase the actual value is bound as a string under TAC_ACTUAL_VALUE
				// so the condition can refer to it.
				variables.put("TAC_ACTUAL_VALUE", CommonUtility.getAsString(actualVal.getValue()));
			}

			logger.debug("Condition : {} going to use variables {}", expectVal.getValidationCondition(), variables);

			
			// The current sequence id is passed to the expression engine as the seq parameter
			// through the AgentContext.
			Map<String, Object> parameterVariableMap = new HashMap<>();
			parameterVariableMap.put("seq", actualVal.getCurrentSeqId());
			
			AgentContext context = new AgentContext();
			context.setContext("agentJxelContext");
			context.setParameterVariableMap(parameterVariableMap);
			
			// The evaluation result is read as a map with the keys variables, expressionOutput and
			// message.
			Map<String, Object> evaluatedData = evaluateWithJexl(getAgentJexlEngine(context), expectVal.getValidationCondition(), variables);
			Map<String, Object> expressionVariables = (Map<String, Object>) evaluatedData.get("variables");
			Object expressionOutput = evaluatedData.get("expressionOutput");
			
			// Whitespace is removed before Boolean.valueOf, so " TRUE " becomes true while "yes"
			// becomes false; a null or non-String output throws inside the try and counts as
			// false.
			try {
				performValidation = Boolean
						.valueOf(((String) expressionOutput).replaceAll("\\s+", ""));
			} catch (Exception e) {
				performValidation = false;
			}
			message = evaluatedData.get("message") != null ? (String) evaluatedData.get("message") : null;
			executionLogs.add(String.format("Validation contains condition '%s' and evaluated value of the condition is '%s'.", expectVal.getValidationCondition(), expressionOutput));
			logger.debug("Condition : {} evaluated as {}", expectVal.getValidationCondition(), performValidation);

			// build msg
			conditionMessage.putAll(
					buildConditionMessage(expectVal.getValidationCondition(), performValidation, expressionVariables, message));
		} else {

			logger.debug("{} validation ( validation link id # {}) doesn't have condition.",
					expectVal.getValidationType(), actualVal.getValidationLinkId());
		}
		
		// A false condition is recorded in the caller's payload as NOT_EXECUTED rather than as a
		// failure status.
		if (!performValidation) {
			executionLogs.add(String.format("Validation status marked as 'FAIL', due to the given condition '%s' is not satisfied.", expectVal.getValidationCondition()));
			populateValidationResult(payload, expectVal, actualVal, conditionMessage, ValidationStatus.NOT_EXECUTED);
		}

		if (!executionLogs.isEmpty())
			actualVal.setExecutionLogs(executionLogs);
		return performValidation;
	}

	/* (non-Javadoc)
	 * @see com.syvira.tac.agent.service.AgentService#getValidationStatus(com.syvira.tac.common.dto.FrameworkValidationEntity, com.syvira.tac.common.dto.ValidationModel)
	 */
	@Override
	public FrameworkValidationEntity getValidationStatus(FrameworkValidationEntity actualVal, ValidationModel valModel)
			throws JsonProcessingException{
		// Takes a validation or action result from the framework, re-checks its post-phase
		// condition, then either performs the action (optionally polling for manual input) or runs
		// the validation, and returns the same entity with its status and logs updated.
		Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		ValidationModel expectVal = null;
		// Starts as an empty model so that, when no lookup happens, the deep copy further down
		// never sees a null reference.
		ValidationModel validData = new ValidationModel();
        ValidationModel payloadExpectedVal = null;
		executionLogs = actualVal.getExecutionLogs();
		List<String> availableFields = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();
		try {

			logger.info("======> Performing validation for validation link id : {}",
					actualVal.getValidationLinkId());

			logger.info("validation request received from framework {}", actualVal);

			String requestTransactionId = null;

			// When the ids don't match, nothing below runs and the entity is returned with only
			// the log write-back.
			if (actualVal.getTransactionId() != null)
				requestTransactionId = String.valueOf(actualVal.getTransactionId());

			// verify current transaction in context with validation transaction
			if (requestTransactionId.equals(validationData.get("transactionId"))) {

			// With no stored validations the entity is marked FAIL without any server call.
			if (validationData.get("validations") == null) {

				// SKIP AND MOVE
				executionLogs.add("Validation Data doesn't exists.");
				actualVal.setStatus(ValidationStatus.FAIL);
				logger.info("Validation Data doesn't exist");

			} else {

				Validations validations = (Validations) validationData.get("validations");
				// An explicitly supplied model takes priority over a lookup by validation status
				// id.
				validData = valModel != null ?  valModel :
					validations.getNonErrMsgValidation(
						CommonUtility.getInt(actualVal.getValidationStatusId()));

				expectVal = validData;

				// SKIP AND MOVE
				if (ValidationStatus.ERROR.equals(actualVal.getStatus())
						|| ValidationStatus.NOT_EXECUTED.equals(actualVal.getStatus())) {

					// Results that the framework or the pre-phase already marked ERROR or
					// NOT_EXECUTED are reported unchanged, and no condition or action is run.
					populateResultMessage(expectVal, actualVal, payload, null);

					putStatus(expectVal, actualVal, payload, actualVal.getStatus());
					return actualVal;
				}

				ObjectMapper mapper = new ObjectMapper();
				// A JSON round trip gives a detached copy, so later changes such as
				// setInputActionStatus or translations affect only this copy and not the model
				// cached in Validations.
				payloadExpectedVal = mapper.readValue(mapper.writeValueAsString(expectVal), ValidationModel.class);

				expectVal = payloadExpectedVal;

				/*
				 * evaluate post-condition at this level only.
				 */
				logger.trace("validData={}", validData);
				
				logger.trace("actualVal={}", actualVal);
				
				logger.trace("expectVal={}", expectVal);
				
				Map<String, Object> variables = new HashMap<>();
				Map<String, Object> conditionMessage = new HashMap<>();

				// Post-phase evaluation: only conditions that mention TAC_ACTUAL_VALUE are
				// evaluated here.
				boolean performValidation = evaluateCondition(expectVal, actualVal, variables, conditionMessage, payload, true);

				// An empty message becomes null, so the later message fallbacks treat it as
				// absent.
				if (conditionMessage != null && conditionMessage.isEmpty())
					conditionMessage = null;

				// A false condition has already been written to payload as NOT_EXECUTED by
				// evaluateCondition.
				if (performValidation == false) {
					// SKIP AND MOVE
					return actualVal;
				}	

				// Is Action?
				if (expectVal.isValidation() == false) {

					// Models that are not validations are actions, resolved by their validation
					// type string.
					ActionTypes actionType = ActionTypes.getActionType(expectVal.getValidationType());

					logger.info("Action status recieved from framework is: {}, ActionType={}", actualVal.getStatus(),
							actionType);

					// The action implementation is chosen by transaction technology and action
					// type.
					Action action = actionManager.getAction(expectVal.getTransactionTechnology(), actionType);
					// Agent-side actions that the agent does not perform itself need a user's
					// reply, but that reply is gathered only when the action waits for a server
					// response.
					if(action.getExecuteAt() == ExecuteAt.AGENT && !action.isPerformActionFromAgent()) {
						List<ManualInputField> inputFields = new ArrayList<>();
						if(action.waitForServerResponse() == true) {
							
							// The status field always comes first, so the reply's first value is
							// the status and the remaining values follow the order of
							// availableFields.
							ManualInputField statusField = new ManualInputField();
							
							statusField.setLabel(expectVal.getUserInputMessage());
							if(expectVal.isActionStatus()) {
								statusField.setType(ManualInputFieldType.RADIO);
							}
							inputFields.add(statusField);
							
							if(expectVal!=null) {
								if (expectVal.getUserInputFields() != null) {
									expectVal.getUserInputFields().forEach((fieldsMap) -> {
										// Output parameter names are collected in field order;
										// reply values are later matched to them by index.
										availableFields.add(fieldsMap.get("outputParameter"));
										ManualInputField manualInputField = new ManualInputField();
										String label = fieldsMap.get("label");
										String type = fieldsMap.get("fieldType");
										String possibleValue = fieldsMap.get("possibleValues");
										// The mandatory flag and the options are applied only when
										// possibleValues is present.
										boolean mandatoryInd=(boolean) fieldsMap.get("mandatoryInd");
										if (possibleValue != null) {
											// Options are separated by newlines, so "A\nB" gives
											// the two choices A and B.
											String[] items = possibleValue.split("\n");
											manualInputField.setPossibleValues(new ArrayList<>(Arrays.asList(items)));
											manualInputField.setMandatoryInd(mandatoryInd);

										}
										// Field types are matched without regard to case; any
										// other type leaves the field's type unset.
										if (type.equalsIgnoreCase("Text Box")) {
											manualInputField.setType(ManualInputFieldType.TEXTBOX);
										} else if (type.equalsIgnoreCase("Dropdown")) {
											manualInputField.setType(ManualInputFieldType.DROPDOWN);
										}
										manualInputField.setLabel(label);
										inputFields.add(manualInputField);
									});
								}
							}
						

						// Submits the fields for manual input; a null reply aborts the action with
						// a TACException.
						String manualInputResponse = blockUntilManualInput(inputFields);
						if (manualInputResponse == null) {
							throw new TACException("Error occurred while blocking for manual input");
						}

						if (expectVal.getValidationType() != null && expectVal.getValidationType()
								.equals(ActionTypes.USERINPUTACTION.getActionType())) {
							AgentCommonUtil agentCommonUtil = null;
							try {
								agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
							} catch (Exception ex) {
								logger.info("Error caused due to {}", ex.getMessage(), ex);
							}
							// For user-input actions, a start email goes out only when the model's
							// flag is set.
							if (expectVal.getEmailWhenActionStartedForUserInput()) {
								executionLogs.add(String.format("User Input Action started Email triggered for execution : %s.", agentCommonUtil.getTestrunExecutionId()));
								agentCommonUtil.sendEmailForAction("ActionStarted", expectVal,
										agentCommonUtil.getTestrunExecutionId(), null);
							}
						}
						// Polls once a second until the server answers PROCEED with data; a null
						// poll result aborts the action, and any other answer keeps the loop
						// waiting.
						while (true) {
							ManualInputDTO manualInputStatus = checkIfManualInputRequired();
							if (manualInputStatus == null) {
								executionLogs.add("Error occurred while waiting for manual input");
								throw new TACException("Error occurred while waiting for manual input");
							}
							if (ManualInputAction.PROCEED.equals(manualInputStatus.getAction())) {
								List<String> values = manualInputStatus.getData();
								if (values != null && !values.isEmpty()) {
									String status = values.get(0);
									// The status value is removed so the remaining values line up
									// index by index with availableFields.
									values.remove(0);
									/* used to set expression values */
									Map<String, String> valuesMap = new HashMap<>();

									// Status-driven actions pass only when the status parses to
									// PASS; actions without a status always pass. For example,
									// with fields [out1, out2] and data ["PASS", "a", "b"], out1
									// is set to "a" and out2 to "b".
									if ((expectVal.isActionStatus()
											&& ValidationStatus.PASS == ValidationStatus.getValidationStatus(status))
											|| !expectVal.isActionStatus()) {
										executionLogs.add("Setting / updating parameter Values using User Input Action.");
										Map<String, String> prevActionData = new HashMap<>();
										for (int i = 0; i < availableFields.size(); i++) {
											// setExpressionValues receives the output parameter
											// under the key expression together with the matching
											// reply value.
											valuesMap.put("expression", availableFields.get(i));
											setExpressionValues(valuesMap, values.get(i));
											prevActionData.put(availableFields.get(i), values.get(i));
											logger.info("Mannual input data is :{}", valuesMap);
										}
										actualVal.setActionData(prevActionData);
										executionLogs.add("Setting Input Action Status as 'Pass'.");
										expectVal.setInputActionStatus(ValidationStatus.PASS);
									} else {
										executionLogs.add("Setting Input Action Status as 'FAIL'.");
										expectVal.setInputActionStatus(ValidationStatus.FAIL);
									}

									break;
								}

							}
							try {
								TimeUnit.SECONDS.sleep(1);
							} catch (InterruptedException ex) {
								// Restores the interrupt flag instead of ending the loop.
								Thread.currentThread().interrupt();
							}
						}
						}
					}

					// Perform action
					ValidationStatus modifiedActualValidationStatus = action.performAction(expectVal, actualVal);

					// A null status from the action is turned into ERROR so that the payload
					// always carries a status.
					if (modifiedActualValidationStatus == null) {
						executionLogs.add("Validation Status returned as null while performing action");
						modifiedActualValidationStatus = ValidationStatus.ERROR;
					}

					actualVal.setStatus(modifiedActualValidationStatus);

					payload = buildValidationPayload(expectVal, actualVal);

					payload.put("testRunDetailID", validationData.get("testRunDetailID"));
					payload.put("keyValuePair", validationData.get("variables"));
					// Action data is sent as a masked copy, so the entity keeps its own values.
					payload.put("actionData", EncryptUtil.getMaskedVariablesMapWithNewCopy(actualVal.getActionData()));
					ValidationStatus status = actualVal.getStatus();
					actualVal.setResponseStatus(CommonUtility.getAsString(payload.get("responseStatus")));
					// Only passing top-level actions queue their on-success action; child
					// validations never do.
					if (status != null && status.equals(ValidationStatus.PASS) && !actualVal.isChildValidation()) {
						addActionOnValidation(actualVal.getActionOnValidationSuccess());
					}
					if (!CommonUtility.isEmpty(actualVal.getFailureMessage())) {
						payload.put("message", actualVal.getFailureMessage());
					}

					logger.info("Action status being sent to framework: {}", actualVal);

					putStatus(expectVal, actualVal, payload, actualVal.getStatus());
					// A failed action goes to handleValidationOutcome and is not sent through
					// sendValidationStatus; every other status is sent.
					if(status != null && status.equals(ValidationStatus.FAIL)) {
						handleValidationOutcome(expectVal, actualVal, ValidationStatus.FAIL, payload);
						return actualVal;
					}
					
					sendValidationStatus(payload, status, expectVal);

					return actualVal;
				}
				
				// A missing attribute fails the validation; the message prefers the entity's
				// failure message and falls back to the condition message.
				if (!handleMissingAttribute(expectVal, actualVal)) {
					payload = buildValidationPayload(expectVal,actualVal);
					actualVal.setStatus(ValidationStatus.FAIL);
				if (!CommonUtility.isEmpty(actualVal.getFailureMessage())) {
					payload.put("message", actualVal.getFailureMessage());
				} else if (conditionMessage != null) {
					payload.put("message", conditionMessage);
				}
				payload.put("performValidation", false);
				handleFileDownloadValidation(expectVal, actualVal, payload);
				handleValidationOutcome(expectVal, actualVal, ValidationStatus.FAIL, payload);
					putStatus(expectVal, actualVal, payload, actualVal.getStatus());
					return actualVal;
				}
				ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());

				// A null actual value fails the validation, except for checkpoint-performance and
				// file-download types and for models whose attribute is NONE.
				if (actualVal.getValue() == null && expectVal != null && expectVal.getValidationType() != null && !ValidationType.CHECKPOINTPERFORMANCE.equals(validationType)
						&& !ValidationType.FILEDOWNLOAD.equals(validationType) ) {

						if (AdditionalAttribute
							.getAdditionalAttribute(expectVal.getAttributeId()) != AdditionalAttribute.NONE) {
						logger.debug("Failing {} validation as value is null in actual value.",
								expectVal.getValidationType());

						populateValidationResult(payload, expectVal, actualVal,
								conditionMessage != null ? conditionMessage : null, ValidationStatus.FAIL);

						return actualVal;
					}
				}

				preprocessActualValue(actualVal, validationData, expectVal, payload);

				if (expectVal != null) {

					// The variables map is empty when no post-phase condition was evaluated, so
					// the run variables are loaded here instead.
					if (variables.isEmpty() && validationData.get("variables") != null) {
						variables.putAll((Map<String, Object>) validationData.get("variables"));
					}

					String language = "English";
					if (variables.containsKey("tac_aut_language")
							&& variables.get("tac_aut_language") != null) {
						language = (String) variables.get("tac_aut_language");
					}

					// Translation is applied only to CONTENT validations when the language from
					// tac_aut_language is not English.
					if (!language.equalsIgnoreCase("english") && validationType == ValidationType.CONTENT) {
						applyTranslations(expectVal, actualVal, (String)validationData.get("projectId"), language);
					}

					// The payload is rebuilt after preprocessing and translation so that it
					// reflects the final expected and actual values.
					payload = buildValidationPayload(expectVal, actualVal);
					payload.put("secretValueInd", actualVal.getSecretValueInd());
					runValidation(expectVal, actualVal, payload, getDefaultLanguage(),
								conditionMessage);

				}

				else {
					logger.info("Validation Object is null, response from framework doesn't contain validationLinkId.");
				}
			}
			}
		}

		catch (InvalidExpressionException ie) {
			// abortValidation always throws, so this path leaves the method by exception and skips
			// the log write-back below; without an expected model the exception is silently
			// dropped.
			if (expectVal != null) {
                executionLogs.add("\'ERROR\' : Invalid Expression Exception occured.");
                abortValidation(payload, expectVal, actualVal, ie.getMessage());
			}

		} catch (Exception e) {
			logger.error("Exception in getting validation status", e);
			// Only exceptions carrying VALIDATION_ERROR_MSG are escalated; any other exception is
			// logged and the entity is returned as it is.
			if (e.getMessage() != null && e.getMessage().contains(VALIDATION_ERROR_MSG)) {
				abortValidation(payload, expectVal, actualVal, e.getMessage());
			}

		}

		if (!executionLogs.isEmpty())
			actualVal.setExecutionLogs(executionLogs);
		logger.info("Validation status response being sent to framework {}", actualVal);
		return actualVal;
	}

	/**
	 * Records an ERROR result and its status, then throws a TACException carrying
	 * VALIDATION_ERROR_MSG so callers can recognise the abort.
	 */
	private void abortValidation(Map<String, Object> payload, ValidationModel expectVal,
			FrameworkValidationEntity actualVal, Object message) throws JsonProcessingException {
		
		populateValidationResult(payload, expectVal, actualVal, message, ValidationStatus.ERROR);
		
		putStatus(expectVal, actualVal, payload, actualVal.getStatus());
		throw new TACException(VALIDATION_ERROR_MSG);
	}

	/**
	 * Maps the action name to an ActionOnValidationFailure and adds it to getValidationStatuses();
	 * an unknown name throws a TACException, while a null name is only logged.
	 */
	private void addActionOnValidation(String actionOnValidation) {
		if (actionOnValidation != null) {
            ActionOnValidationFailure actionOnValidationFailure = ActionOnValidationFailure.get(actionOnValidation);
			if (actionOnValidationFailure != null) {
				getValidationStatuses().add(actionOnValidationFailure);
			} else {
				throw new TACException(
						"Unable to add action on validation status. Because the provided Action on Validation is invalid : "
								+ actionOnValidation);
			}
		} else {
			logger.info("Unable to add action on validation status. Because the provided Action On Validation is null.");
		}
	}
}
