/*
 * Lets a running test framework pull its next command and push back step results, validation
 * requests, variable and expression lookups, data results and stats, with almost every handler
 * handing the work to AgentService. The next-step poll drives the run: each poll stops any screen
 * recording, takes the next command queued for the agent, and answers with a Wait command, an
 * abort, a switch or a step. For a step it sets the project code, builds validation JSON and may
 * start a new recording. A recording begun by one poll therefore lasts until the framework's next
 * poll. Step results come back through the step-result handler, which reads and updates the
 * TestRunExecutionData singleton that the other handlers also consult.
 */
package com.syvira.tac.agent.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.agent.util.AgentExecutor;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.ScreenVideoUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.ApiResponseDTO;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.DownloadMonitor;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.FailureDetail;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.FrameworkEnum;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /agent/v1/agents/{agentId}/tre/{testRunExecutionId}. Most handlers catch
 * every exception and answer 500 with the exception text as the body. The handlers that declare
 * throws let Spring's own error handling produce the reply instead. Several handlers read run
 * state from the TestRunExecutionData singleton instead of the testRunExecutionId path variable.
 * Browsers may call them only from the server's pages (agent.serverUrl).
 */
@RestController
@CrossOrigin(origins = "${agent.serverUrl:}")
@RequestMapping("/agent/v1/agents/{agentId}/tre/{testRunExecutionId}")
public class AgentTestRunController {

    private static final Logger logger = LoggerFactory.getLogger(AgentTestRunController.class);
    /**
     * Base directory from CommonUtility, resolved once when the class is loaded and shared by all
     * instances.
     */
    public static final String home = CommonUtility.getBaseDir();

    /**
     * One shared Wait command, sent whenever the queue has nothing for the framework yet; every
     * empty poll serializes this same instance.
     */
    private static AgentCommand waitCommand = new AgentCommand(AgentCommandMessage.Wait);

    /**
     * operations while executing testruns
     */
    @Autowired
    private AgentService agentService;

    /**
     * Stops and starts screen recording around each next-step poll, so the recorder's state
     * outlives a single request.
     */
    @Autowired
    ScreenVideoUtil screenVideoUtil;

    /**
     * This to save screenshot for the given type and reference.
     */
    @GetMapping("/screenshot/{type}/{reference}")
    public ResponseEntity<String> saveScreenshot(@PathVariable("testRunExecutionId") Integer testRunExecutionId,
                                                 @PathVariable("type") String type,
                                                 @PathVariable("reference") String reference) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            boolean sensitiveTransaction = false;
            // The sensitive flag comes from the run singleton, not from the request; the path id
            // only names the execution the screenshot is stored under.
            TestRunExecutionData tre = TestRunExecutionData.getTestRunExecutionData();
            sensitiveTransaction = tre.isSensitiveTransaction();
            // The screenshot name joins type and reference with a hyphen, e.g. type login and
            // reference 3 give login-3; no screenshot file is passed here, unlike the step-failure
            // path.
            agentService.getScreenshot(testRunExecutionId, type + "-" + reference, sensitiveTransaction, null);
            // Serializing the word yields a JSON string literal, so the body is "success" with
            // quotes; handlers that return a plain string send it without them.
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * This to receive Transaction Step result and forward it to the agent
     * service
     */
    @PostMapping(value = "/saveTestStepResult", consumes = "application/json")
    public ResponseEntity<String> saveTransactionStep(@RequestBody Map<String, Object> testStepResult,
                                                      @PathVariable("agentId") String agentId) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // startTime must be a String in Timestamp.valueOf form (yyyy-[m]m-[d]d
            // hh:mm:ss[.f...]); anything else, including a present but null value, throws and the
            // handler answers 500.
            if (testStepResult.containsKey("startTime")) {
                logger.debug("Start Time (String): {}", (String) testStepResult.get("startTime"));
                Timestamp timestamp = Timestamp.valueOf((String) testStepResult.get("startTime"));
                logger.debug("Start Time (Timestamp): {}", timestamp);
                // The map is changed in place so that the service receives a Timestamp rather than
                // the text.
                testStepResult.put("startTime", timestamp);
            }
            if (testStepResult.containsKey("completedTime")) {
                Object completedTime = testStepResult.get("completedTime");
                // Handle null or empty completed time gracefully
                if (completedTime != null && !completedTime.toString().isEmpty()) {
                    logger.debug("Completed Time (String): {}", completedTime);
                    Timestamp timestamp = Timestamp.valueOf(completedTime.toString());
                    logger.debug("Completed Time (Timestamp): {}", timestamp);
                    testStepResult.put("completedTime", timestamp);
                } else {
                    logger.debug("Completed Time is null or empty \u2014 skipping conversion.");
                }
            }

            TestStepStatus status = TestStepStatus.get((String) testStepResult.get("status"));
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            // The singleton's last step status is updated for every result before any branch runs,
            // so it is set even when a later step of this handler fails.
            testRunExecutionData.setLastStepStatus(status);
            // The execution id for screenshots comes from the singleton, not the path; if it is
            // null, neither branch matches and executionId stays 0.
            Integer runExecutionId = testRunExecutionData.getTestRunExecutionId();
            Integer executionId = 0;
            if ((Object) runExecutionId instanceof String i)
                executionId = Integer.parseInt(i);
            else if ((Object) runExecutionId instanceof Number n) {
                executionId = n.intValue();
            }
            // Read as a string to build the screenshot name, e.g. step 42 gives Step-42.
            String testRunStepId = CommonUtility.getAsString(testStepResult.get("testRunStepId"));
            // Only FAIL captures a screenshot, and the framework may supply its own file through
            // screenshotFile.
            if (TestStepStatus.FAIL.equals(status)) {
                String screenshotFile = (String) testStepResult.get("screenshotFile");
                boolean sensitiveTransaction = testRunExecutionData.isSensitiveTransaction();
                agentService.getScreenshot(executionId, "Step-" + testRunStepId, sensitiveTransaction, screenshotFile);
            } else if (TestStepStatus.ABORTED.equals(status)) {
                Object reason = testStepResult.get("failureReason");
                // failureReason arrives as a generic map, so it is written back to JSON and read
                // as a FailureDetail; a missing reason becomes JSON null, gives a null detail and
                // is handled by the null check on the next line.
                FailureDetail failureDetail = mapper
                        .readValue(mapper.writeValueAsString(reason), new TypeReference<FailureDetail>() {
                        });
                String abortMessage = CommonUtility.getAsString(failureDetail == null ? null : failureDetail.getMessage());
                // Aborting is requested before the result is saved, for the agent named in the
                // path.
                agentService.abortTestRun(abortMessage, agentId);
            } else if (TestStepStatus.PASS.equals(status)) {
                // A passing step is stored with failureReason cleared, even if the framework sent
                // one.
                testStepResult.put("failureReason", null);
            }
            // The result is saved for every status, but only after the branch work; if a
            // screenshot or abort call throws, this save is skipped and the caller gets 500.
            agentService.saveTestStepResult(testStepResult);
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * This to receive data driven result and forward it to the agent service
     */
    @PostMapping(value = "/saveDataResult", consumes = "application/json")
    public ResponseEntity<String> saveDqvResult(@RequestBody List<FrameworkDataResponse> lrecord) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The list is forwarded as received; a failure is logged at info without the
            // exception, and the caller gets the exception text.
            agentService.saveDataResult(lrecord);
            return new ResponseEntity(mapper.writeValueAsString("Success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.info("Exception occurred while sending data to agent");
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Standard Validation for the TestRuns
     */
    @PostMapping(value = "/agentValidation", produces = "application/json")
    public ResponseEntity<String> agentValidation(@RequestBody FrameworkValidationEntity validationDetials) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The second argument is null on this path; the entity the service returns is sent
            // back as JSON.
            FrameworkValidationEntity validationStatus = agentService.getValidationStatus(validationDetials, null);
            return new ResponseEntity(mapper.writeValueAsString(validationStatus), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Runs standard error checks for one transaction attribute. The attribute id must parse as an
     * int, so a non-numeric path segment ends in 500; an absent dialog parameter binds as false.
     */
    @PostMapping(value = "/standardValidations/{attributeId}", produces = "application/json")
    public ResponseEntity<String> performStandardValidations(@RequestBody StandardErrorInfo validationDetails,
                                                             @PathVariable("attributeId") String transactionAttributeId,
                                                             @RequestParam(name = "dialog", required = false) boolean isDialog) {
        try {
            logger.info("Request recieved for standardValidations: {} and dialog flag is :{}", validationDetails,
                    isDialog);
            ObjectMapper mapper = new ObjectMapper();
            ErrorValidationsResponse response = agentService.performStandardValidations(validationDetails,
                    Integer.parseInt(transactionAttributeId), isDialog);
            logger.info("Response for standardValidations call: {}", response);
            return new ResponseEntity(mapper.writeValueAsString(response), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping(value = "/saveResponseData", produces = "application/json")
    public ResponseEntity<String> saveResponseData(@RequestBody ApiResponseDTO responseDTO) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Forwards the API response data unchanged and answers with the quoted "success".
            agentService.saveResponseData(responseDTO);
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Polled by the framework for its next command. Exceptions from the executor lookup or from
     * stopping the recording happen before the try block and reach Spring through the declared
     * throws; those inside the try are answered with 500.
     */
    @SuppressWarnings("unchecked")
    @GetMapping(value = "/nextStep/{frameworkName}", produces = "application/json")
    public ResponseEntity<String> getNextStep(@PathVariable("frameworkName") String frameworkName,
                                              @PathVariable("agentId") String agentId,
                                              @RequestParam(name = "action", required = false) String action) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Filled only when the step carries teststepData, so that the catch block can report this
        // step as ERROR if building the command fails.
        Map<String, Object> teststepDataMap = new HashMap<>();
        AgentExecutor agentExecutor = MasterAgentExecutor.getAgentExecutor(agentId);
        // When an executor is registered for this agent, the poll is queued as a server call named
        // nextStepData; an unknown agent skips this step without error.
        if (agentExecutor != null) {
            agentExecutor.addMessageToServerCallQueue("nextStepData", agentId);
        }
        // Stopping on every poll ends the recording started for the previous step, including when
        // the reply is Wait or completion.
        screenVideoUtil.stopRecording();
        try {
            // Completion is signalled either by a framework name ending in -testRunComplete, e.g.
            // x-testRunComplete, or by action=testRunComplete; either one clears the translations.
            if ((frameworkName != null && frameworkName.endsWith("-testRunComplete"))
                    || (action != null && action.equals("testRunComplete"))) {
                agentService.clearTranslation();
                // Test run is complete; no further command is sent
                return null;
            }

            AgentCommand nextStepDataFromQueue = agentService.getNextStepDataFromQueue(frameworkName, agentId);

            // An empty queue is not an error: the framework receives the shared Wait command
            // instead of a step.
            if (nextStepDataFromQueue == null) {
                AgentCommand waitCommand = AgentTestRunController.waitCommand;
                return new ResponseEntity(mapper.writeValueAsString(waitCommand), HttpStatus.OK);
            }
            // An aborted run also clears translations, and the abort command is returned as it is,
            // without project code, validation or recording work.
            if (nextStepDataFromQueue.getPhase() == AgentTestRunExecutionPhase.TestRunAborted) {
                agentService.clearTranslation();
                return new ResponseEntity(mapper.writeValueAsString(nextStepDataFromQueue), HttpStatus.OK);
            }

            // SwitchTo commands pass through untouched, skipping variables, validation JSON and
            // recording.
            if (AgentCommandMessage.SwitchTo.equals(nextStepDataFromQueue.getMsg())) {
                return new ResponseEntity(mapper.writeValueAsString(nextStepDataFromQueue), HttpStatus.OK);
            }
            // Read before the null check on data; it is only used inside branches that have data.
            TestStep dataAsTestStep = nextStepDataFromQueue.getDataAsTestStep();
            if (nextStepDataFromQueue.getData() != null) {
                if (nextStepDataFromQueue.getData().containsKey("teststepData")) {
                    Object object = nextStepDataFromQueue.getData().get("teststepData");
                    ObjectMapper mapper1 = new ObjectMapper();
                    // teststepData is a generic object, so it is turned into JSON text and parsed
                    // with json-simple to read its fields by name.
                    String s = mapper1.writeValueAsString(object);
                    JSONParser parser = new JSONParser();
                    JSONObject parse = (JSONObject) parser.parse(s);
                    teststepDataMap.put("testDataGroupId", CommonUtility.getAsString(parse.get("testDataGroupId")));
                    teststepDataMap.put("testRunStepId", CommonUtility.getAsString(parse.get("testRunStepId")));
                    // The execution id comes from the singleton, and status is preset to ERROR
                    // because this map is only sent when the command fails.
                    teststepDataMap.put("testRunExecutionId", TestRunExecutionData.getCurrentTestRunExecutionId());
                    teststepDataMap.put("status", TestStepStatus.ERROR.getStatus());
                }
                // With neither a step code nor a plan code, the current project code is left as it
                // was.
                if (dataAsTestStep.getProjectCode() != null) {
                    agentService.setCurrentProjectCode(dataAsTestStep.getProjectCode());
                } else if (dataAsTestStep.getExecutionPlan() != null) {
                    agentService.setCurrentProjectCode(dataAsTestStep.getExecutionPlan().getProjectCode());
                }
            }
            // Variables are refreshed for every step reply that gets this far, including DATA
            // steps and steps without data.
            agentService.getLatestVariables(nextStepDataFromQueue);
            String tool = nextStepDataFromQueue.getTool();
            logger.info("Retrieve data From : {} and  queue: {}", frameworkName, nextStepDataFromQueue);

            // The command's tool picks the framework; an unknown or missing tool gives null here
            // and may be filled from the plan below.
            FrameworkEnum frameworkEnum = FrameworkEnum.getFrameworkEnum(tool);
            // Steps of the DATA framework and steps without data get no validation JSON and never
            // start a recording.
            if (nextStepDataFromQueue.getData() != null && !FrameworkEnum.DATA.equals(frameworkEnum)) {
                agentService.formValidationJson(nextStepDataFromQueue);

                ExecutionPlan executionPlan = dataAsTestStep.getExecutionPlan();

                // This runs after the project-code choice above. The plan's project code wins
                // whenever this block runs, even if the step carried its own code. A step without
                // a plan is sent as it is, without recording.
                if (executionPlan != null) {
                    agentService.setCurrentProjectCode(executionPlan.getProjectCode());
                    if (frameworkEnum == null) {
                        // Falls back to the plan's tool only when the command's own tool did not
                        // resolve.
                        frameworkEnum = FrameworkEnum.getFrameworkEnum(executionPlan.getTool());
                    }
                }
                if (executionPlan != null && frameworkEnum != null && frameworkEnum.isSupportsScreenRecording()) {
                    // The plan's flags and the agent's local properties are both handed to the
                    // recorder in one config.
                    ScreenVideoUtil.ScreenRecorderConfig config = new ScreenVideoUtil.ScreenRecorderConfig();

                    Boolean recordExecution = executionPlan.getRecordExecution();
                    // A missing plan record flag means the run is not recorded.
                    recordExecution = recordExecution == null ? false : recordExecution;
                    Boolean recordFailureOnly = executionPlan.getRecordFailureOnly();
                    // A missing plan flag means failures only.
                    recordFailureOnly = recordFailureOnly == null ? true : recordFailureOnly;
                    // The failure-only flag is stored both as the plan's choice and as the run's
                    // choice.
                    config.setExecutionPlanRecordOnlyFailed(recordFailureOnly);

                    config.setTestRunRecordExecution(recordExecution);
                    config.setTestRunRecordFailureOnly(recordFailureOnly);

                    // With none of these properties set, local recording is off, failure-only is
                    // on, and retain defaults to the value of localRecording.enable, here false.
                    boolean localRecordExecution = LoadConfigFile.getInstance()
                            .getPropertyAsBoolean("localRecording.enable", false);
                    boolean localRecordingFailureOnly = LoadConfigFile.getInstance()
                            .getPropertyAsBoolean("localRecording.failureOnly", true);
                    boolean retainRecording = LoadConfigFile.getInstance().getPropertyAsBoolean("recording.retain",
                            localRecordExecution);

                    config.setLocalRecordExecution(localRecordExecution);
                    config.setLocalRecordFailureOnly(localRecordingFailureOnly);
                    config.setLocalRetainRecording(retainRecording);

                    Integer planType = executionPlan.getType();

                    // Recording needs the config to report record execution as well as a step to
                    // tie the video to.
                    if (config.getRecordExecution() && ((planType != null && planType.intValue() == 1)
                            || (frameworkEnum != null && frameworkEnum.isSupportsScreenRecording()))) {

                        TestStepData teststepData = dataAsTestStep.getTeststepData();

                        // Without a test run step id there is nothing to key the video by, so the
                        // step is sent without recording.
                        if (teststepData != null && teststepData.getTestRunStepId() != null) {

                            config.setTestRunDetailId(teststepData.getTestRunStepId());
                            // The recording is keyed by the step id and the singleton's current
                            // execution id, then started; it runs until the next poll stops it.
                            config.setTestRunExecutionId(TestRunExecutionData.getCurrentTestRunExecutionId());

                            screenVideoUtil.startRecording(config);
                        }
                    }
                }

            }

            // Every reply that reaches here serializes the whole command, including DATA steps and
            // steps without data.
            return new ResponseEntity(mapper.writeValueAsString(nextStepDataFromQueue), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            // Only TACException failures are reported as a step result; the map holds the ERROR
            // status and ids gathered earlier, or none of them if the step had no teststepData,
            // and the message code is a single space.
            if (e instanceof TACException) {
                FailureDetail detail = new FailureDetail();
                detail.setStepId(CommonUtility.getInt(teststepDataMap.get("testRunStepId")));
                detail.setMessage(e.getMessage());
                detail.setMessageCode(" ");
                teststepDataMap.put("failureReason", detail);
                // If this save throws, the exception leaves the handler instead of the 500 reply.
                agentService.saveTestStepResult(teststepDataMap);
            }
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Evaluates expressions through the service; the output is logged only through EncryptUtil's
     * mask, while the reply carries the unmasked map. Serialization errors reach Spring because
     * there is no catch.
     */
    @PostMapping("/expressionValue")
    public ResponseEntity<String> getExpressionValue(@RequestBody Map<String, String> expressionMap)
            throws JsonProcessingException {
        Map<String, String> expressionValue = agentService.getExpressionValue(expressionMap);
        logger.info("Expression Output: {}", EncryptUtil.maskExpressionOutput(expressionValue));
        return new ResponseEntity(new ObjectMapper().writeValueAsString(expressionValue), HttpStatus.OK);
    }

    @GetMapping("/getVariableDetails")
    public ResponseEntity<String> getVariableDetails() throws JsonProcessingException {
        // The service result is cast to a string map without checking its element types.
        Map<String, String> variableDetails = (Map) agentService.getVariableDetailValues();
        if (logger.isInfoEnabled()) {
            // The masked copy is built only when info logging is on; the response still carries
            // the original values.
            Map<String, String> varDetailsMasked = EncryptUtil.getMaskedVariablesMapWithNewCopy(variableDetails);
            logger.info("Variable Details: {}", varDetailsMasked);
        }

        return new ResponseEntity(new ObjectMapper().writeValueAsString(variableDetails), HttpStatus.OK);
    }

    /**
     * The iterator path value goes to the service with the expressions; a non-integer segment
     * fails binding before the method runs.
     */
    @PostMapping("/setExpressionValue/{iterator}")
    public ResponseEntity<String> setExpressionValue(@RequestBody Map<String, String> expressionMap,
                                                     @PathVariable("iterator") int iterator) throws JsonProcessingException {
        String expressionValue = agentService.setExpressionValue(expressionMap, iterator);
        logger.info("Expression Output: {}", expressionValue);
        return new ResponseEntity(new ObjectMapper().writeValueAsString(expressionValue), HttpStatus.OK);
    }

    @GetMapping(value = "/configExpressions/{browserOptionFile}", produces = "application/json")
    public ResponseEntity<String> updateConfigExpressions(@PathVariable String browserOptionFile)
            throws JsonProcessingException {
        // Uses the singleton's current execution id, not the path id, together with the browser
        // option file name.
        String expressionValue = agentService.setConfigExpressions(browserOptionFile,
                TestRunExecutionData.getCurrentTestRunExecutionId());
        return new ResponseEntity(new ObjectMapper().writeValueAsString(expressionValue), HttpStatus.OK);
    }

    @PostMapping("/project/{projectId}/transaction/{transactionId}/translateValues")
    public ResponseEntity<String> getTranslatedValues(@RequestBody List<String> translationRequest,
                                                      @PathVariable("projectId") String projectId, @PathVariable("transactionId") String transactionId)
            throws JsonProcessingException {
        // Translates the listed values for one project and transaction; the output map is logged
        // as returned.
        Map<String, String> translateMap = agentService.getTranslatedValues(translationRequest, projectId,
                transactionId);
        logger.info("Translation Output: {}", translateMap);
        return new ResponseEntity(new ObjectMapper().writeValueAsString(translateMap), HttpStatus.OK);
    }

    @PostMapping("/updateVariableValue")
    public ResponseEntity<String> updateVariableValue(@RequestBody Map<String, String> variable) {
        try {
            // Each entry is updated in turn; if one fails, the entries already handled stay
            // updated and the caller gets 500. An empty map makes no calls and still answers
            // success.
            for (String variableName : variable.keySet()) {
                // Values may be sensitive, so only the name is logged
                logger.info("variable is: {}", variableName);
                // The third argument is null on this path.
                agentService.updateVariableDetail(variableName, variable.get(variableName), null);
            }
            return new ResponseEntity("success", HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/framework/{frameworkName}/waitOnDebug")
    public ResponseEntity<String> waitOnDebug(@PathVariable("frameworkName") String frameworkName,
                                              @PathVariable("agentId") String agentId) {
        try {
            // The request stays open for as long as the service's debug wait takes; the reply is
            // plain success text, not JSON.
            agentService.waitOnDebug(frameworkName, agentId);
            return new ResponseEntity("success", HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/nextActionAfterValidation")
    public ResponseEntity<String> getNextActionAfterValidation() {
        try {
            // Retry data is reset unless the overall result is DO_NOT_FAIL_TESTCASE, in which case
            // it is left in place; failures here are not logged.
            ActionOnValidationFailure nextAction = agentService.getOverAllValidationStatus();
            if (nextAction != ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE)
                agentService.resetValidationRetryData();
            return new ResponseEntity(new ObjectMapper().writeValueAsString(nextAction), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/resetValidationRetryData")
    public ResponseEntity<String> resetValidationRetryData() {
        try {
            // Calls the reset overload with true, unlike the no-argument reset used after a
            // validation outcome.
            agentService.resetValidationRetryData(true);
            return new ResponseEntity(new ObjectMapper().writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/attributeStatus/{testRunDetailId}")
    public ResponseEntity<String> getAttributeStatus(@RequestBody AttributeStatusDTO attribute,
                                                     @PathVariable("testRunDetailId") Integer testRunDetailId) {

        try {
            logger.info("frameworkName : {}", attribute);
            // The detail id from the path is passed with the attribute, and the service's string
            // result is sent as a JSON string.
            String result = agentService.addAttributeStatus(attribute, testRunDetailId);
            return new ResponseEntity(new ObjectMapper().writeValueAsString(result), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/framework/{frameworkName}/monitorDownload")
    public ResponseEntity<FileDownloadResponseDTO> monitorDownload(
            @PathVariable("frameworkName") String frameworkName,
            @RequestBody DownloadMonitor options) {
        try {
            logger.info("monitorDownload request received: {}", options);
            logger.info("frameworkName : {}", frameworkName);
            // Success and failure both answer with the DTO; on failure it carries a fixed message
            // code and the exception text in failureReason.
            FileDownloadResponseDTO result = agentService.monitorDownload(options, frameworkName);
            return new ResponseEntity(result, HttpStatus.OK);
        } catch (Exception e) {
            FileDownloadResponseDTO result = new FileDownloadResponseDTO();
            result.setMessageCode("Error occurred.");
            result.setFailureReason(e.toString());
            return new ResponseEntity(result, HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    @PostMapping(value = "/stats/update", consumes = "application/json")
    public ResponseEntity<String> updateStats(@RequestBody Map<String, StatsDTO> performanceStatsMap) {
        try {
            // Time is measured around the service call only and logged in milliseconds; on failure
            // the body is the exception message, which may be null, rather than toString.
            long requestStartTime = System.currentTimeMillis();
            logger.info("Update stats request : {}", performanceStatsMap);
            String result = agentService.updateStats(performanceStatsMap);
            logger.info("Time taken to update stats : {} ms", System.currentTimeMillis() - requestStartTime);
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }

    @PostMapping("evaluateCondition")
    public ResponseEntity<String> evaluateCondition(@RequestBody FrameworkValidationEntity actualVal)
            throws JsonProcessingException {
        logger.info("Evaluate condition request : {}", actualVal);
        // Declares throws, so errors come from Spring's own handling rather than a 500 with the
        // exception text.
        String response = agentService.evaluateValidationCondition(actualVal);
        return new ResponseEntity(new ObjectMapper().writeValueAsString(response), HttpStatus.OK);
    }


    @PostMapping("remoteFiles")
    public ResponseEntity<FrameworkUploadFileDTO> getRemoteFiles(@RequestBody List<Integer> fileIds) {
        logger.info("Requesting remote files for ids : {}", fileIds);
        // File ids are resolved to upload paths; Spring serializes the DTO itself instead of a
        // hand-made ObjectMapper.
        FrameworkUploadFileDTO response = agentService.getUploadFilePath(fileIds);
        logger.info("Remote file response for ids : {} is {}", fileIds, response);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    @GetMapping("checkIfManualInputRequired")
    public ResponseEntity<ManualInputDTO> checkIfManualInputRequired() {
        logger.debug("Checking if Manual Input required");
        // Any service exception reaches Spring, as this handler has no catch.
        ManualInputDTO manualInputDTO = agentService.checkIfManualInputRequired();
        logger.debug("Response for checking manual input : {}", manualInputDTO);
        return ResponseEntity.ok(manualInputDTO);
    }

    @PostMapping("blockUntilManualInput")
    public ResponseEntity<String> blockUntilManualInput(@RequestBody List<ManualInputField> field) {
        logger.debug("Blocking until manual input with data : {}", field);
        // The request stays open until the service returns a result, which is sent as plain text.
        String result = agentService.blockUntilManualInput(field);
        logger.info("Response for manual input : {}", result);
        return ResponseEntity.ok(result);
    }

    @PostMapping("getTriggerActionStatus")
    public ResponseEntity<String> getTriggerActionStatus(@RequestBody FrameworkValidationEntity validationResponse) {
        logger.debug("Request for trigger action status : {}", validationResponse);
        // The result is sent raw, e.g. success rather than the quoted "success" that other
        // handlers send.
        String result = agentService.getTriggerActionStatus(validationResponse);
        logger.info("Response for trigger action status: {}", result);
        return ResponseEntity.ok(result);
    }

    @PostMapping(value = "/runDetailId/{runDetailId}/type/{type}/saveHeaders", consumes = "application/json")
    public ResponseEntity<String> sendHeaders(@PathVariable("runDetailId") int runDetailId, @PathVariable("type") String type,
                                              @RequestBody List<RunDetailHeadersDTO> headers) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The run detail id and header type come from the path; the list is forwarded
            // unchanged.
            agentService.sendResultHeaders(headers, runDetailId, type);
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);

        } catch (Exception e) {
            logger.error("Error in processing.", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping(value = "/sendSummaryResult", consumes = "application/json")
    public ResponseEntity<String> sendSummaryResult(@RequestBody List<FrameworkDataResponse> dataResult, @PathVariable("testRunExecutionId") Integer runExecutionId) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Unlike the handlers that read the singleton, this one uses the execution id from the
            // path.
            agentService.sendSummaryResult(dataResult, runExecutionId);
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.info("Exception occurred while sending data to agent");
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping(value = "/logs", consumes = "application/json")
    public void receiveLog(@RequestBody Map<String, Object> logEvent) throws JsonProcessingException {
        // Log events go to standard output, not the class logger; the void return gives an empty
        // 200 reply.
        System.out.println("Received log: " + new ObjectMapper().writeValueAsString(logEvent));
    }

    @PostMapping(value = "/saveDataResults", consumes = "application/json")
    public ResponseEntity<String> saveDataResult(@RequestBody Map<String, Object> request) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // data must be a string and runDetailId a JSON number that Jackson binds as Integer; a
            // missing data value makes StringReader throw, and the handler answers 500.
            String data = (String) request.get("data");
            Integer runDetailId = (Integer) request.get("runDetailId");
            // The text is wrapped in a reader so that the service consumes it as a character
            // stream.
            BufferedReader reader = new BufferedReader(new StringReader(data));
            agentService.saveDataResultToServer(reader, runDetailId);
            return new ResponseEntity(mapper.writeValueAsString("success"), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error in processing data", e);
            return new ResponseEntity(e.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
