/*
 * Runs one validation for a test step and reports its result. It resolves variable expressions in
 * the expected value and gathers actual data such as downloaded files or checkpoint timings. It
 * then hands the comparison to a Validation chosen by the ValidationManager and sends the outcome.
 * Per-run state lives in the TestRunExecutionData singleton, which every method re-fetches:
 * validation variables, download monitors, retry records, retry timing lists and stop watches.
 * Because of this, retry counters carry over between calls for the same validation link id. A
 * failing validation with retry settings is reported as RETRYING until its count reaches the
 * limit; only then is the final status sent and the failure action recorded for
 * getOverAllValidationStatus.
 */
package com.syvira.tac.agent.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.dto.Retry;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationTime;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.RetryAction;
import com.syvira.tac.common.enums.ScreenshotType;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.DownloadFileMonitor;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.validations.GenericValidation;
import com.syvira.tac.common.validations.Validation;
import com.syvira.tac.common.validations.ValidationManager;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class AgentServiceImpl implements AgentService {
	private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);
	

	/**
	 * Looked up with the transaction technology and the final validation type to obtain the
	 * Validation that performs the comparison.
	 */
	@Autowired
	ValidationManager validationManager;

	
	/**
	 * Replaced by the entity's own log list at the start of each runValidation and written back to
	 * the entity afterwards. It therefore holds the list of whichever call ran last, and all calls
	 * on this instance share it.
	 */
	List<String> executionLogs = new ArrayList<>();


	/**
	 * Mutates expectVal in place (comparison type, resolved expected value, secret flag) and fills
	 * saveValidationResult with the actions, message, timings and status before
	 * handleValidationOutcome sends them. A non-null conditionMessage either replaces the failure
	 * detail or is wrapped together with it.
	 */
	private void runValidation(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> saveValidationResult, String defaultLanguage, Map<String, Object> conditionMessage) throws Exception {
		TestRunExecutionData tred = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> variables = tred.getValidationData();
		Map<Integer, DownloadFileMonitor> monitors = tred.getMonitors();
		ObjectMapper mapper = new ObjectMapper();
		Object failureReason = null;
		executionLogs = actualVal.getExecutionLogs();
		String stepId = actualVal.getCurrentSeqId();
		
		ValidationComparisonType comparisionType = GenericValidation.getComparisionType(expectVal);
		expectVal.setComparisonType(comparisionType);
		// The run's variables sit under the "variables" key of the validation data; if that key is
		// absent varData is null and is passed on unchanged.
		Map<String, Object> varData = (Map<String, Object>) variables.get("variables");

		ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());
		// A content validation on attribute id -3 is treated as an error message validation
		if (validationType.equals(ValidationType.CONTENT) && expectVal.getAttributeId() != null && expectVal.getAttributeId() == -3) {
			validationType = ValidationType.ERRORMESSAGE;
		}
		Validation validation = validationManager.getValidation(expectVal.getTransactionTechnology(), validationType);

		// This check runs after setComparisonType and the Validation lookup, so a null type has
		// already been stored on expectVal when the exception is thrown.
		if (null == comparisionType) {
			throw new TACException("Not a valid comparision type.");
		}
		switch (validationType) {
			case CONTENT:
				// For in / notIn the expected value is a JSON array of objects. Each object's
				// "expectedValue" entry is evaluated with the step id, and the array is written
				// back in its original order, so two objects give a two-element array.
				if(comparisionType == ValidationComparisonType.in || comparisionType == ValidationComparisonType.notIn) {
					// There is no fallback here: an expected value that is not a JSON list of
					// objects makes readValue throw out of runValidation.
					List<Map<String, Object>> expectedValues = mapper.readValue((String) expectVal.getExpectedValue(), new TypeReference<List<Map<String,Object>>>() {});
					List<Map<String, Object>> expectedValuList = new ArrayList<>();
					for(Map<String, Object> expectedValue : expectedValues) {
						expectedValue.put("expectedValue", getExpressionOutput(CommonUtility.getAsString(expectedValue.get("expectedValue")), varData, stepId));
						expectedValuList.add(expectedValue);
					}
					expectVal.setExpectedValue(mapper.writeValueAsString(expectedValuList));
				}else {
					// Other comparison types go through resolveExpectedValue, which evaluates
					// expressions without a step id and may set the secret flag.
					String expressionOutput = resolveExpectedValue(varData, expectVal);
					expectVal.setExpectedValue(expressionOutput);
				}
				break;
			case FILEDOWNLOAD:
				// Monitors are keyed by the attribute id of the expected validation.
				DownloadFileMonitor monitor = monitors.get(expectVal.getAttributeId());
				if (monitor != null) {
					// A monitor whose download never started leaves the file path null.
					if (!(monitor.isDownloadInitiated())) {
						actualVal.setFilePath(null);
					} else {
						File initMonitorDir = null;
						// Only a positive test run execution id selects that run's downloads
						// folder; otherwise getDownloadedFile receives null.
						if (monitor.getTestRunExecutionId() != null && monitor.getTestRunExecutionId() > 0) {
							TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(monitor.getTestRunExecutionId(), LoadConfigFile.getAgentId());
							initMonitorDir = testRunLogger.getDownloadsFolder();
						}
						File downloadedFile = monitor.getDownloadedFile(initMonitorDir);
						actualVal.setFilePath(downloadedFile == null ? null : downloadedFile.toString());
					}
					// The monitor's failure reason is copied whether or not the download started.
					actualVal.setFailureReason(monitor.getFailureReason());
				} else {
					// This message takes precedence in getFailureDetail, so it becomes the
					// reported failure detail.
					actualVal.setFailureMessage("No monitors available to monitor the file download.");
					actualVal.setMonitorAvailable(false);
				}
				break;
			case ERRORMESSAGE:
				if(comparisionType == ValidationComparisonType.in || comparisionType == ValidationComparisonType.notIn) {
					List<Map<String, Object>> expectedValues = mapper.readValue((String) expectVal.getExpectedValue(), new TypeReference<List<Map<String,Object>>>() {});
					List<Map<String, Object>> expectedValuList = new ArrayList<>();
					for(Map<String, Object> expectedValue : expectedValues) {
						expectedValue.put("expectedValue", getExpressionOutput(CommonUtility.getAsString(expectedValue.get("expectedValue")), varData, stepId));
						expectedValuList.add(expectedValue);
					}
					expectVal.setExpectedValue(mapper.writeValueAsString(expectedValuList));
				}else {
					String expressionOutput = resolveExpectedValue(varData, expectVal);
					expectVal.setExpectedValue(expressionOutput);
				}
				break;
			// Here the expression to evaluate is the map key, and the value is carried over
			// unchanged. Two keys that evaluate to the same output collapse into one entry, and
			// the later one in iteration order wins.
			case DETERMINELANGUAGE:
				HashMap expectedValues = expectVal.getExpectedValues();
				HashMap evaluatedExpectedValues = new HashMap<String, String>();
				expectedValues.forEach((key, value) -> {
					// A key naming a secret parameter marks both the expected and the actual model
					// as secret.
					if(EncryptUtil.isSecretParameterNamePresent((String) key)) {
						expectVal.setSecretValueInd(true);
						actualVal.setSecretValueInd(true);
					}
					String expressionOutput = getExpressionOutput((String) key, varData, stepId);					
					evaluatedExpectedValues.put(expressionOutput, value);
				});
				expectVal.setExpectedValues(evaluatedExpectedValues);
				break;
			case CHECKPOINTPERFORMANCE:
				// A beginCheckpoint only starts the watch. Any other type stops the watch named
				// "checkpoint_" plus the checkpoint name (e.g. "login" becomes "checkpoint_login")
				// and stores its timings as JSON in the actual value.
				if (expectVal.getType().equals("beginCheckpoint")) {
					toggleCheckpointStopWatch(expectVal.getCheckpointName(), true);
				} else {

					String checkpointName = "checkpoint_" + expectVal.getCheckpointName();
					stopWatch(checkpointName);
					Map watchTimings = getWatchTimings(checkpointName);

					toggleCheckpointStopWatch(expectVal.getCheckpointName(), false);
					String asJson = mapper.writeValueAsString(watchTimings);
					actualVal.setValue(asJson);
				}
				break;
			default:
		}
		logger.info("expectedVal is: {}", expectVal);
		logger.info("actualVal is: {}", actualVal);
		ValidationStatus result = validation.validate(expectVal, actualVal, varData, defaultLanguage);

		recordValidationResult(expectVal, actualVal, saveValidationResult, result);

		actualVal.setExecutionLogs(executionLogs);
		saveValidationResult.put("actionOnFailure", actualVal.getActionOnValidationFailure());
		saveValidationResult.put("actionOnSuccess", actualVal.getActionOnValidationSuccess());
		// getActionOnValidationSuccess must be non-null here. A PASS with action on success set to
		// Fail keeps status PASS but gains a failure message that getFailureDetail then reports.
		if (actualVal.getActionOnValidationSuccess().equals(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey())
				&& ValidationStatus.PASS == result) {
			actualVal.setFailureMessage("The validation is pass, but the step is marked as fail because the 'Action on success' is set to 'Fail'.");
		}
		// Detail precedence is: a non-empty failure message, then the failure reason, then, for a
		// failed existence validation, the actual value.
		failureReason = getFailureDetail(actualVal, validationType, saveValidationResult, result);
		if (conditionMessage != null) {
			// If a message is already present in the result map, the current result map is wrapped
			// together with the condition's conditionData; otherwise the condition message
			// replaces the failure detail entirely.
			if (saveValidationResult.get("message") != null) {
				Map<String, Object> message = new HashMap<>();
				message.put("failureReason", saveValidationResult);
				message.put("conditionData", conditionMessage.get("conditionData"));
				failureReason = message;
			} else {
				failureReason = conditionMessage;
			}
		}

		putFailureReason(expectVal, actualVal, saveValidationResult, failureReason);

		// A null detail leaves any existing "message" entry untouched.
		if (failureReason != null) {
			saveValidationResult.put("message", failureReason);
		}

		actualVal.setStatus(result);

		Timestamp startTime = null;
		
		if (actualVal.getStartTime() != null) {
			String startTimeStr = actualVal.getStartTime();
			logger.debug("Start Time (String): {}", startTimeStr);
			// A string of digits is read as epoch milliseconds, so "1000" is one second after the
			// epoch. Anything else must match the JDBC timestamp escape format, or
			// Timestamp.valueOf throws IllegalArgumentException.
			if(NumberUtils.isDigits(startTimeStr)) {
				 startTime =  new Timestamp(Long.valueOf(startTimeStr));
			}else {

				 startTime =  Timestamp.valueOf(startTimeStr);
			}
			logger.debug("Start Time (Timestamp): {}", startTime);
		} else {
			
			// Without a recorded start, start and end are taken moments apart, giving a near-zero
			// duration.
			startTime =   new java.sql.Timestamp(System.currentTimeMillis());
		} 
		Timestamp endTime = new java.sql.Timestamp(System.currentTimeMillis());
		ValidationTime validationTime = new ValidationTime();
		validationTime.setStartTime(startTime);
		validationTime.setEndTime(endTime);
		
		saveValidationResult.put("validationTimes", validationTime);

		handleValidationOutcome(expectVal, actualVal, result, saveValidationResult);
	}
	
	/**
	 * Returns null when no branch matches, for example a passed validation with no message or
	 * reason.
	 */
	private Object getFailureDetail(FrameworkValidationEntity actualVal, ValidationType validationType, Map<String, Object> saveValidationResult, ValidationStatus validationStatus) {
		Object failureDetail = null;
		if (!CommonUtility.isEmpty(actualVal.getFailureMessage())) {
			failureDetail = actualVal.getFailureMessage();
		}else if (actualVal.getFailureReason() != null) {
			failureDetail = actualVal.getFailureReason();
		} else if(ValidationStatus.FAIL.equals(validationStatus) && ValidationType.EXISTENCE.equals(validationType)) {
			failureDetail = actualVal.getValue();
		}
		return failureDetail;
	}
	
	/**
	 * First tries the expected value as a JSON list of objects and evaluates every "expectedValue"
	 * entry. Any exception, whether from parsing or from a non-string entry, falls back to
	 * evaluating the whole value as one expression. The secret flag only ever moves from false to
	 * true here.
	 */
	private String resolveExpectedValue(Map<String, Object> varData, ValidationModel expectVal) {
		Object expectedValue = expectVal.getExpectedValue();
		ObjectMapper mapper = new ObjectMapper();
		String expressionOutput;
		try {
			
			List<Map<String, Object>> values = mapper.readValue((String)expectedValue, new TypeReference<List<Map<String,Object>>>() {});
			// An empty list skips the loop and is written back as an empty JSON array.
			if(!CommonUtility.isEmpty((values))) {
				for(Map<String,Object> value : values) {
					
					if(value.containsKey("expectedValue")) {
						String value2 = (String)value.get("expectedValue");
						String expressionOutput2 = getExpressionOutput(value2, varData, null);
						value.put("expectedValue", expressionOutput2);
						boolean isSecretParamOrValuePresent = EncryptUtil.isSecretParamOrEncryptedValuePresent(value2, expressionOutput2);
						// The "****" comparison is made against the original expected value
						// object, not against the entry being evaluated.
						if(!expectVal.isSecretValueInd() && isSecretParamOrValuePresent && !"****".equals(expectedValue)) {
							expectVal.setSecretValueInd(isSecretParamOrValuePresent);
						}
					}
				}
			}
			expressionOutput = mapper.writeValueAsString(values);
		}catch(Exception e) {
			// Not a JSON list: evaluate the expected value as a single expression
			expressionOutput = getExpressionOutput((String)expectedValue, varData, null);
			
			boolean isSecretParamOrValuePresent = EncryptUtil.isSecretParamOrEncryptedValuePresent((String)expectedValue, expressionOutput);
			if(!expectVal.isSecretValueInd() && isSecretParamOrValuePresent && !"****".equals(expectedValue)) {
				expectVal.setSecretValueInd(isSecretParamOrValuePresent);
			}
		}
		return expressionOutput;
	}
	
	
	public static void main(String[] args) throws Exception {
		Timestamp timestamp = Timestamp.valueOf("2023-08-14 13:32:43.187");
		System.out.println(String.valueOf(timestamp));
		System.out.println(timestamp);
	}


	/**
	 * Reports the final or retrying status for one validation. An existing retry record for the
	 * link id takes precedence over the retry settings on expectVal, and a new record is built
	 * only when those settings contain an "action".
	 */
	private void handleValidationOutcome(ValidationModel expectVal, FrameworkValidationEntity actualVal, ValidationStatus result,
			Map<String, Object> saveValidationResult) throws Exception {
		TestRunExecutionData tred = TestRunExecutionData.getTestRunExecutionData();
		String validationLinkId = CommonUtility.getAsString(actualVal.getValidationLinkId());
		List<ValidationTime> validationTimes = null; 
		// Retry timings are keyed by the raw validation link id object, while retry records use
		// its string form.
		if(tred.getRetryValidationTime().get(actualVal.getValidationLinkId()) != null){
			validationTimes = (List<ValidationTime>) tred.getRetryValidationTime().get(actualVal.getValidationLinkId());
		}
		// The failure detail is recomputed using the action validation type rather than the type
		// used in runValidation.
		Object failureReason = getFailureDetail(actualVal, expectVal.getActionValidationType(), saveValidationResult, result);
		putFailureReason(expectVal, actualVal, saveValidationResult, failureReason);
		if (result.equals(ValidationStatus.FAIL) ) {
			boolean validationRetryCompleted = true;
			if (getValidationRetryMap().containsKey(validationLinkId)) {
				Retry retry = getValidationRetryMap().get(validationLinkId);
				logger.debug("Retry data available for ValidationLinkId : {}, Retry data : {}.", validationLinkId, retry);
				validationRetryCompleted = applyRetry(retry, validationLinkId, actualVal, expectVal);

			} else if (expectVal.getRetry() != null) {
				if (expectVal.getRetry().get("action") == null) {
					logger.debug("No retry option found for validationLinkId : {}", validationLinkId);
				} else {
					logger.debug("Creating new retry data. ValidationLinkId : {}.", validationLinkId);
					Retry retry = Retry.create(expectVal.getRetry());
					validationRetryCompleted = applyRetry(retry, validationLinkId, actualVal, expectVal);
				}
			}

			// False from applyRetry means another attempt will follow, so the result is sent as
			// RETRYING with this attempt's timing appended.
			if (!validationRetryCompleted) {
				
				// The JSON round trip yields a new ValidationTime, so the list holds its own
				// object rather than the one in the result map.
				ObjectMapper objectMapper = new ObjectMapper();
				String validationTimesResult = objectMapper.writeValueAsString(saveValidationResult.get("validationTimes"));
				ValidationTime validationTime1 = (ValidationTime) objectMapper.readValue(validationTimesResult, new TypeReference<ValidationTime>() {});
				
				
				// A missing or already cleared list is replaced by a new list registered in the
				// run data for this link id.
				if(!CommonUtility.isEmpty(validationTimes)) {
					validationTimes.add(validationTime1);
				}else {
					Map retryValidationTime = tred.getRetryValidationTime();
					validationTimes = new ArrayList<>();
					validationTimes.add(validationTime1);
					retryValidationTime.put(actualVal.getValidationLinkId(), validationTimes);
					tred.setRetryValidationTime(retryValidationTime);
				}
				if(validationTimes != null) {
					// A copy is sent so that clearing the shared list on a later final result does
					// not alter what was reported.
					saveValidationResult.put("validationRetryTime", new ArrayList<>(validationTimes));
				}
				sendValidationStatus(saveValidationResult, ValidationStatus.RETRYING, expectVal);
			} else {
				// Child validations do not record a failure action, so they never affect
				// getOverAllValidationStatus.
				if (!actualVal.isChildValidation()) {
					addActionOnValidation(actualVal.getActionOnValidationFailure());
				}
				if(validationTimes != null) {
					saveValidationResult.put("validationRetryTime", new ArrayList<>(validationTimes));
				}
				sendValidationStatus(saveValidationResult, result, expectVal);
				// Clearing happens after sending, because the copy placed in the result map above
				// must still contain this attempt's timings.
				clearRetryValidationTimes(actualVal, tred);
				
			}

			actualVal.setResponseStatus(CommonUtility.getAsString(saveValidationResult.get("responseStatus")));
		} else {
			// A non-failing result ends any retry sequence for this link id, so a later failure
			// starts counting from zero.
			getValidationRetryMap().remove(validationLinkId);
			actualVal.setRetryValidation(null);
			// A begin-checkpoint result only gets a status; nothing is sent and retry timings are
			// kept.
			if (expectVal.getValidationType().equals("CHECKPOINT PERFORMANCE")
					&& expectVal.getType().equals("beginCheckpoint"))
				saveValidationResult.put("status", result);
			else {
				addActionOnValidation(actualVal.getActionOnValidationSuccess());
				if(validationTimes != null) {
					saveValidationResult.put("validationRetryTime", new ArrayList<>(validationTimes));
				}
				clearRetryValidationTimes(actualVal, tred);
				sendValidationStatus(saveValidationResult, result, expectVal);
			}
			actualVal.setResponseStatus(CommonUtility.getAsString(saveValidationResult.get("responseStatus")));
		}
	}
	
	/**
	 * The list is emptied in place rather than removed, so handleValidationOutcome later finds it
	 * empty and registers a fresh one.
	 */
	private void clearRetryValidationTimes(FrameworkValidationEntity actualVal, TestRunExecutionData tred) {
		if(tred.getRetryValidationTime() != null && tred.getRetryValidationTime().get(actualVal.getValidationLinkId()) != null){
			((List) tred.getRetryValidationTime().get(actualVal.getValidationLinkId())).clear();
		}
	}

	
	/**
	 * Retry records are keyed by the string form of the validation link id and outlive a single
	 * call.
	 */
	private Map<String, Retry> getValidationRetryMap() {
		TestRunExecutionData tred = TestRunExecutionData.getTestRunExecutionData();
		return tred.getValidationRetry();
	}

	/**
	 * Example with times = 3: the first three failures raise currentCount from 0 to 3 and return
	 * false, and the fourth returns true. The current thread sleeps for waitFor seconds before
	 * each retry.
	 */
	private boolean applyRetry(Retry retry, String validationLinkId, FrameworkValidationEntity actualVal, ValidationModel expectVal) throws Exception {
		boolean validationRetryCompleted = true;

		if (retry.getCurrentCount() < retry.getTimes()) {
			if (retry.getWaitFor() > 0) {
				logger.debug("[Wait] Waiting to retry {} for {} seconds. ValidationLinkId - {}", retry.getAction(), retry.getWaitFor(), validationLinkId);
			}

			Thread.sleep(retry.getWaitFor() * 1000);
			
			retry.setCurrentCount(retry.getCurrentCount() + 1);

			// Putting the record back is what keeps a record newly built by Retry.create for the
			// next failure.
			getValidationRetryMap().put(validationLinkId, retry);
			expectVal.setValidationRetryCount(retry.getCurrentCount());
			actualVal.setRetryValidation(retry.getAction().name());
			actualVal.setCurrentValidationRetryCount(retry.getCurrentCount());
			logger.debug("[Retry] Retrying {} for {} out of {} time. ValidationLinkId - {}", retry.getAction(), retry.getCurrentCount(), retry.getTimes(), validationLinkId);
			// The count set here lets callers see which retry attempt this is.
			validationRetryCompleted = false; // Returning false instructs that retry is not completed (retrying).
												// Therefore, retry process will continue. Instead, if it returns true,
												// retry process will end.
		} else {
			actualVal.setRetryValidation(null);
			logger.debug("Retry {} exceeds given time ({}). Retry action will not perform for ValidationLinkId - {}", retry.getAction(), retry.getTimes(), validationLinkId);
		}
		return validationRetryCompleted;
	}

	/**
	 * The first SKIP_TESTCASE, SKIP_STEP or FAIL_TESTCASE in list order wins, not the most severe
	 * one. For example, [SKIP_STEP, SKIP_TESTCASE] yields SKIP_STEP, and an empty list yields
	 * DO_NOT_FAIL_TESTCASE.
	 */
	@Override
	public ActionOnValidationFailure getOverAllValidationStatus() {
		ActionOnValidationFailure validationStatus = ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE;
		List<ActionOnValidationFailure> actions = getValidationStatuses();
		Iterator<ActionOnValidationFailure> iterator = actions.iterator();
		while (iterator.hasNext()) {
			ActionOnValidationFailure actionOnValidationFailure = (ActionOnValidationFailure) iterator.next();
			if (ActionOnValidationFailure.SKIP_TESTCASE.equals(actionOnValidationFailure)) {
				validationStatus = ActionOnValidationFailure.SKIP_TESTCASE;
				break;
			} else if (ActionOnValidationFailure.SKIP_STEP.equals(actionOnValidationFailure)) {
				validationStatus = ActionOnValidationFailure.SKIP_STEP;
				break;
			} else if (ActionOnValidationFailure.FAIL_TESTCASE.equals(actionOnValidationFailure)) {
				validationStatus = ActionOnValidationFailure.FAIL_TESTCASE;
				break;
			}
		}
		if (!actions.isEmpty()) {
			logger.debug("Validation fail / error occurred. Next step for Framework after validation : {}", validationStatus);
		} else {
			logger.debug("Returning default action {} as next action to Framework.", validationStatus);
		}
		return validationStatus;
	}

	/**
	 * Clears every recorded action and every retry record, including those of other retry actions.
	 */
	@Override
	public void resetValidationRetryData() {
		getValidationStatuses().clear();
		getValidationRetryMap().clear();
	}

	/**
	 * Logs both collections before clearing the actions. With clearRetryMap it removes only retry
	 * records whose action maps to RetryAction.VALIDATION and keeps the rest.
	 */
	@Override
	public void resetValidationRetryData(boolean clearRetryMap) throws Exception {
		logger.info(new ObjectMapper().writeValueAsString(getValidationStatuses()));
		logger.info(new ObjectMapper().writeValueAsString(getValidationRetryMap()));
		getValidationStatuses().clear();
		if (clearRetryMap) {
			Map<String, Retry> validationRetry = getValidationRetryMap();
			validationRetry.entrySet().removeIf(entry -> RetryAction.VALIDATION.equals(RetryAction.get(entry.getValue().getAction().name())));
			logger.info("Both Validation Statuses and Validation Retry Map (Validations only) cleared.");
			TestRunExecutionData tred = TestRunExecutionData.getTestRunExecutionData();
			// The map was already modified in place; storing it back keeps the run data pointing
			// at the same map.
			tred.setValidationRetry(validationRetry);
		}

	}

	/**
	 * Without a validation id, the result is saved synchronously and the response should carry the
	 * new id. With an id, the update is queued on the agent's async updater and the response is
	 * the quoted id.
	 */
	private void sendValidationStatus(Map<String, Object> saveValidationResult, ValidationStatus result, ValidationModel expectVal) throws Exception {
		saveValidationResult.put("status", result);
		logger.info("Status of the validation or action is : {}", result);
		Integer testRunValidationId = (Integer) saveValidationResult.get("testRunValidationId");
		String response = null;
		Boolean performValidation = (Boolean) saveValidationResult.get("performValidation");

		if (testRunValidationId == null || testRunValidationId == 0) {
			response = sendSaveRequest(saveValidationResult);
		} else {
			MasterAgentExecutor.getAsyncUpdaterThread(LoadConfigFile.getAgentId())
					.addValidationStatusResult(saveValidationResult);
			response = "\"" + testRunValidationId + "\"";
		}

		saveValidationResult.put("responseStatus", response);
		logger.warn("sendValidationStatusToServer: response value for validationId is '{}'", testRunValidationId);
		logger.info("=====> [{}] Performed validation for validation link id {}.", result, saveValidationResult.get("validationLinkId"));
		boolean isValidationSavedInDb = true;
		if (response != null) {
			if (testRunValidationId == null || testRunValidationId == 0) {
				// A synchronous response containing "abort" or "failure" counts as not saved.
				if (response.contains("abort") || response.contains("failure")) {
					isValidationSavedInDb = false;
				} else {
					// Non-word characters are stripped before parsing, so a response of "\"42\""
					// becomes 42 and counts as saved.
					response = response.replaceAll("\\W+", "").replace("\"", "");
					try {
						Integer.parseInt(response);
						isValidationSavedInDb = true;
					} catch (NumberFormatException e) {
						logger.error("Error parsing validation id", e);
						isValidationSavedInDb = false;
					}
				}
			} else {
				isValidationSavedInDb = true;
			}
		}
		// A screenshot is taken only for an existing positive validation id whose save succeeded,
		// and only for entire-screen validations or when performValidation is false.
		if (isScreenshotRequired(expectVal, result, performValidation) && isValidationSavedInDb && testRunValidationId != null && testRunValidationId > 0 && (expectVal.isEntireScreen() || !performValidation)
				) {
			saveValidationScreenshot(response, ScreenshotType.SCREEN.getTypeName(), expectVal);
		}

	}
	
	/**
	 * Returns false when expectVal is null. A PASS or FAIL result needs its matching screenshot
	 * flag, and a performValidation explicitly set to false also requests one.
	 */
	private boolean isScreenshotRequired(ValidationModel expectVal, ValidationStatus result, Boolean performValidation) {
		boolean screenshotRequired = false;
		if(expectVal != null) {
			screenshotRequired = (ValidationStatus.PASS == result && expectVal.isPassScreenshot())
					|| (ValidationStatus.FAIL == result && expectVal.isFailScreenshot())
					|| (ValidationStatus.RETRYING == result && expectVal.isRetryScreenshot())
					|| (expectVal.isRetryScreenshot() && ValidationStatus.RETRYING != result)
					|| (performValidation != null && !performValidation);
		}
		return screenshotRequired;
	}

	/**
	 * Stops only watches that are running, then clears the map and the old step id, so checkpoint
	 * timing starts fresh afterwards.
	 */
	@Override
	public void stopAllWatches() {
		TestRunExecutionData tred = TestRunExecutionData.getTestRunExecutionData();
		Map<String, StopWatch> stopWatchesMap = tred.getStopWatchesMap();
		for (Map.Entry<String, StopWatch> watch : stopWatchesMap.entrySet()) {
			StopWatch stopWatch = watch.getValue();
			if (stopWatch != null && stopWatch.isStarted()) {
				stopWatch.stop();
			}
		}
		tred.setOldStepId(null);
		stopWatchesMap.clear();
	}

}
