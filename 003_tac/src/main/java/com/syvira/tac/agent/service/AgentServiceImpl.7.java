/*
 * Runs the agent side of a test run: it launches framework processes, hands them queued commands,
 * and prepares per-step data for them in the shared TestRunExecutionData instance. startFramework
 * reads the launch command from LoadConfigFile and runs ExecuteFramework on its own thread, while
 * getFrameworkClassPath builds the loader path from patch, driver, lib and per-execution custom
 * folders. For each test-case step, formValidationJson first records the step and its OR JSON into
 * shared maps and fills validationData; getLatestVariables then asks the server for the step's
 * variables, merges them with test-run parameters, decrypts them and stores them back into
 * validationData. clearOrMaps and clearTranslation empty the shared maps that storeTestStepData
 * only ever adds to. updateAgentProperties compares new agent properties with the loaded ones,
 * writes and reloads them, and always reports the outcome to the server.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.util.ExecuteFramework;
import com.syvira.tac.agent.util.FrameworkQueueDetails;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.OrJson;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.FileUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean, so one instance serves all callers; apart from executionIds, the per-run state it
 * reads and writes lives in TestRunExecutionData and MasterAgentExecutor, reached statically.
 */
@Component
@Service
public class AgentServiceImpl implements AgentService {
    private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);


    /**
     * Each id here adds customFiles/<id>/<framework> entries to the loader path built in
     * getFrameworkClassPath; as a HashSet it holds no duplicates and gives no fixed order for
     * those entries.
     */
    private Set<Integer> executionIds = new HashSet<>();


    /**
     * Used for the two server calls in this class: fetching the latest variable map and
     * acknowledging agent property updates.
     */
    @Autowired
    RestUtil restUtil;

    /**
     * The queue details are fetched before the command lookup so that a missing command, or any
     * failure while preparing the launch, can still abort the run with a message. When a command
     * exists, the process is started on a new thread and this method returns at once.
     */
    private void startFramework(Integer currentTestRunExecutionId, String framework, String browserName,
                                Boolean isDebugMode, Process existingFrameworkProcess, String agentId) {
        String executeCommand = LoadConfigFile.getInstance().getPropertyAsString(getExecuteCommandKey(framework));
        FrameworkQueueDetails frameworkQueueDetails = MasterAgentExecutor.getFrameworkQueueDetails(agentId);
        if (executeCommand == null) {
            logger.error("No execution command found for {} framework. Unable to start the framework.", framework);
            frameworkQueueDetails.abortTestRun(true,
                    MessageUtils.getMessage("ABORT_MESSAGE_NO_EXECUTION_COMMAND_FOUND"));
            return;
        }
        try {
            File dir = new File(CommonUtility.getBaseDir(), framework);
            // A null flag means the caller has no preference, so the debug setting stored for this
            // framework and agent is used instead.
            if (isDebugMode == null) {
                isDebugMode = ExecuteFramework.getFrameworkDebugMode(framework, agentId);
            }

            List<String> commands = Arrays.asList(buildDebugCommand(framework, isDebugMode, agentId));

            ExecuteFramework frameworkExecutor = new ExecuteFramework(currentTestRunExecutionId, frameworkQueueDetails,
                    framework, browserName, dir, commands, isDebugMode, agentId);
            // Passes on a process that is already running; on the shorter invokeFramework overload
            // this is null.
            frameworkExecutor.setPreviousProcess(existingFrameworkProcess);
            // The thread runs detached, so the catch below only sees failures that happen while
            // setting up, not failures inside ExecuteFramework's run.
            new Thread(frameworkExecutor).start();
            logger.info("Framework {} started {}.", framework,
                    (existingFrameworkProcess != null ? " with existing process" : ""));
        } catch (Exception e) {
            logger.error("Error in invoking framework", e);
            frameworkQueueDetails.abortTestRun(true, MessageUtils.getMessage("ABORT_MESSAGE_GENERAL_EXCEPTION"));

        }
    }

    /**
     * Builds a " -Dloader.path=\"...\" " option whose comma-separated entries come in this order:
     * patch class path, drivers folder, lib folder, then the custom folders of each execution id.
     * isFirstPath decides whether a comma is needed before the next entry. Example with only
     * drivers and lib present for framework selenium:
     * -Dloader.path="<base>/selenium/drivers,<base>/selenium/lib". The quotes keep the whole path
     * list together, and the outer spaces separate it from neighbouring arguments when it is
     * joined into a command line.
     */
    private String getFrameworkClassPath(String framework) {
        // Set Path + ClassPath
        StringBuilder customPaths = new StringBuilder();
        customPaths.append(System.getProperty("user.dir"))
                .append(File.separator)
                .append("customFiles")
                .append(File.separator);

        logger.info("Inside getExecutionCommandForAllFrameworks Agent Path: {}", customPaths);

        StringBuilder customClassPaths = new StringBuilder();
        customClassPaths.append(" -Dloader.path=\"");

        boolean isFirstPath = true;

        // Add patch class path of the framework
        File frameworkPath = new File(CommonUtility.getBaseDir(), framework);
        File customPath = new File(new File(CommonUtility.getBaseDir(), "patches"), framework);
        String customPatch = FileUtil.preparePatchClassPath(customPath);
        // A null or empty patch path adds nothing and leaves isFirstPath true, so the next entry
        // gets no leading comma.
        if (customPatch != null && customPatch.length() > 0) {
            isFirstPath = false;
            customClassPaths.append(customPatch);
        }

        // Add drivers directory path
        File driversDir = new File(frameworkPath, "drivers");
        if (driversDir.exists()) {
            if (!isFirstPath) {
                customClassPaths.append(",");
            }
            customClassPaths.append(driversDir.toString());
            isFirstPath = false;
            logger.info("Using {} drivers folder: {}", framework, driversDir.toString());
        }

        // Add lib directory path
        File libDir = new File(frameworkPath, "lib");
        if (libDir.exists()) {
            if (!isFirstPath) {
                customClassPaths.append(",");
            }
            customClassPaths.append(libDir.toString());
            isFirstPath = false;
            logger.info("Using {} lib folder: {}", framework, libDir.toString());
        }

        // Add custom files paths of each id
        for (int executionId : executionIds) {
            if (!isFirstPath) {
                customClassPaths.append(",");

            } else {
                isFirstPath = false;
            }
            customClassPaths.append(customPaths)
                    .append(executionId)
                    .append(File.separator)
                    .append(framework);
            // The api framework gets a second entry per id; for id 7 this adds
            // <user.dir>/customFiles/7/api,<user.dir>/customFiles/7/api/gRPC.
            if ("api".equalsIgnoreCase(framework)) {
                customClassPaths.append(",")
                        .append(customPaths)
                        .append(executionId)
                        .append(File.separator)
                        .append(framework)
                        .append(File.separator)
                        .append("gRPC");
            }

        }
        customClassPaths.append("\" ");

        logger.info("Framework {} Class Paths: {}", framework, customClassPaths);
        return customClassPaths.toString();
    }

    /**
     * Fresh start with no earlier process to hand over.
     */
    @Override
    public void invokeFramework(Integer currentTestRunExecutionId, String framework, String browserName,
                                Boolean isDebugMode, String agentId) {
        invokeFramework(currentTestRunExecutionId, framework, browserName, isDebugMode, null, agentId);

    }

    @Override
    public void invokeFramework(Integer currentTestRunExecutionId, String framework, String browserName,
                                Boolean isDebugMode, Process existingFrameworkProcess, String agentId) {
        startFramework(currentTestRunExecutionId, framework, browserName, isDebugMode, existingFrameworkProcess, agentId);

    }

    /**
     * The queue call declares InterruptedException, so a caller can be held here until a command
     * is pending for this framework and agent.
     */
    @Override
    public AgentCommand getNextStepDataFromQueue(String framework, String agentId) throws InterruptedException {
        return MasterAgentExecutor.getFrameworkQueueDetails(agentId).getPendingDataToFramework(framework, agentId);

    }

    /**
     * Only the TestcaseExecution phase is handled; for other phases the command comes back
     * untouched. Any exception, including the TACException for a missing linked file, is logged
     * and swallowed, and the same command object is returned whether or not validationData was
     * fully filled.
     */
    @Override
    public Object formValidationJson(AgentCommand nextCommand) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> validationData = testRunExecutionData.getValidationData();
        ObjectMapper tObjectMapper = new ObjectMapper();
        try {
            if (nextCommand.getPhase() == AgentTestRunExecutionPhase.TestcaseExecution) {
                TestStep nextCommandJSON = nextCommand.getDataAsTestStep();
                ExecutionPlan executionPlan = nextCommandJSON.getExecutionPlan();
                // Without an execution plan, doNotFailTestCase and the project id come from the
                // project JSON matched by the step's project id prefix; doNotFailTestCase is false
                // when that JSON lacks the key.
                testRunExecutionData.setDoNotFailTestCase(executionPlan != null
                        && executionPlan.isDoNotFailTestCase());
                String orType = executionPlan != null ? executionPlan.getProjectId().toString() : null;
                if (executionPlan == null && nextCommandJSON.getProjectId() != null) {
                    Map<String, Object> projectMap = tObjectMapper.readValue(
                            findProjectJsonByPrefix(nextCommandJSON.getProjectId().toString()),
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    testRunExecutionData.setDoNotFailTestCase(projectMap.containsKey("doNotFailTestCase") ?
                            Boolean.valueOf(projectMap.get("doNotFailTestCase").toString()) : false);
                    orType = projectMap.get("projectId").toString();
                }
                if (executionPlan != null) {
                    testRunExecutionData.setAdhocType(executionPlan.getTestRunType());
                }
                // Records the step as current and stores its transactions, translations and
                // serialized plan in the shared maps before the step data are copied below.
                storeTestStepData(nextCommandJSON);
                TestStepData tStepData = nextCommandJSON.getTeststepData();
                // testData is written even when null, but the keys below are written only when
                // test data exist, so with null test data they keep whatever the previous step
                // stored.
                validationData.put("testData", tStepData.getTestData());
                logger.info("current stop watch for the step id: {} is: {}", tStepData.getTestRunStepId(), testRunExecutionData.getStopWatchesMap());
                if (tStepData.getTestData() != null) {
                    if (!CommonUtility.isEmpty(tStepData.getValidations())) {
                        Validations validations = new Validations();
                        validations.processValidationList(tStepData.getValidations());
                        validationData.put("validations", validations);
                    }
                    // With test data present these ids must be non-null; a null one throws, and
                    // the outer catch then skips the rest of this fill, including upload files.
                    validationData.put("transactionId", tStepData.getTransactionId().toString());
                    validationData.put("testDataGroupId", tStepData.getTestDataGroupId().toString());

                    validationData.put("testRunDetailID", tStepData.getTestRunStepId().toString());
                    validationData.put("projectId", orType);
                    validationData.put("executableAttributes", tStepData.getExecutableAttributes());
                }
                // Local files are recorded by file id, a linkedFileId of 0 means the file is
                // downloaded itself, and any other value must name another entry in the same map.
                // Example: file 5 linked to local file 3 with value /data/a.csv records 3 ->
                // /data/a.csv and nothing under 5. A missing link throws, which ends the loop and
                // leaves later files unhandled.
                if (tStepData.getFiles() != null) {
                    Map<Integer, UploadFileExecutionDTO> uploadFileMap = tStepData.getFiles();
                    testRunExecutionData.setAttributeUploadFiles(uploadFileMap);
                    Map<Integer, String> files = testRunExecutionData.getLocalUploadFiles();
                    logger.info("Upload files for this step :{}", uploadFileMap);
                    for (Map.Entry<Integer, UploadFileExecutionDTO> dto : uploadFileMap.entrySet()) {
                        UploadFileExecutionDTO f = dto.getValue();
                        if (f.isLocal()) {
                            files.put(f.getFileId(), f.getValue());
                        }
                        else if (f.getLinkedFileId() == 0){
                            startRemoteFileDownload(f.getFileId(), f.getValue(), f.isCompressed());
                        } else {
                            if (uploadFileMap.containsKey(f.getLinkedFileId())) {
                                UploadFileExecutionDTO dto2 = uploadFileMap.get(f.getLinkedFileId());
                                if (dto2.isLocal()) {
                                    files.put(dto2.getFileId(), dto2.getValue());
                                } else {
                                    startRemoteFileDownload(dto2.getFileId(), dto2.getValue(), dto2.isCompressed());
                                }
                            } else {
                                throw new TACException(String.format("Linked file defintion : %s of file id : %s was not found in OR JSON",
                                        f.getLinkedFileId(), f.getFileId()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error", e);
        }
        return nextCommand;
    }


    /**
     * Both maps are refilled one step at a time by storeTestStepData, which never removes entries,
     * so this is the only place they are emptied.
     */
    @Override
    public void clearOrMaps() {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        testRunExecutionData.getTransactionOrMap().clear();
        testRunExecutionData.getProjectOrMap().clear();
    }

    /**
     * Throws JsonProcessingException only from serializing the execution plan. Transactions are
     * keyed by their id as a string, so a transaction sent again replaces the earlier entry.
     * Project-level translations are keyed by project id, so the last transaction of a project
     * wins.
     */
    private void storeTestStepData(TestStep nextCommandJSON) throws JsonProcessingException {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> validationData = testRunExecutionData.getValidationData();
        Map<String, Transaction> transactionOrMap = testRunExecutionData.getTransactionOrMap();
        Map<String, String> projectOrMap = testRunExecutionData.getProjectOrMap();
        Map<String, Map<String, String>> transactionLevelTranslations = testRunExecutionData.getTransactionLevelTranslations();
        Map<String, Map<String, String>> projectLevelTranslations = testRunExecutionData.getProjectLevelTranslations();
        testRunExecutionData.setCurrentTestStep(nextCommandJSON);
        ObjectMapper tObjectMapper = new ObjectMapper();
        OrJson orJson = nextCommandJSON.getOrJson();
        if (orJson != null && orJson.getTransactions() != null) {
            List<Transaction> transactions = orJson.getTransactions();
            validationData.put("transactions", transactions);
            transactions.forEach(transaction -> {
                transactionOrMap.put(transaction.getTransactionId().toString(), transaction);
                if (transaction.getTransactionLevelTranslations() != null) {
                    transactionLevelTranslations.put(transaction.getTransactionId().toString(), transaction.getTransactionLevelTranslations());
                }
                if (transaction.getProjectLevelTranslations() != null) {
                    projectLevelTranslations.put(transaction.getProjectId().toString(), transaction.getProjectLevelTranslations());
                }
                // Written once per transaction, so after the loop it holds the last transaction's
                // action time.
                validationData.put("actionTime", transaction.getActionTime());
            });
        }
        if (nextCommandJSON.getExecutionPlan() != null) {
            ExecutionPlan executionPlan = nextCommandJSON.getExecutionPlan();
            projectOrMap.put(buildPlanProjectTypeKey(executionPlan), tObjectMapper.writeValueAsString(executionPlan));
        }

    }

    /**
     * Entries otherwise build up across steps, because storeTestStepData only adds to these maps.
     */
    @Override
    public void clearTranslation() {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Map<String, String>> transactionLevelTranslations = testRunExecutionData.getTransactionLevelTranslations();
        Map<String, Map<String, String>> projectLevelTranslations = testRunExecutionData.getProjectLevelTranslations();
        transactionLevelTranslations.clear();
        projectLevelTranslations.clear();
    }

    /**
     * Moves the top-level files, not subfolders, of this run's download folder into a "Remaining
     * Files" subfolder, replacing same-named files already there. The first pass counts files so
     * that the subfolder is created only when something will move. That subfolder is itself a
     * directory, so later calls leave it in place. A failed move is logged and the loop goes on.
     */
    @Override
    public void moveFilesInDownloadFolder() {
        TestRunLogger testLogger = TestRunLogger.getTestRunLogger(
                TestRunExecutionData.getTestRunExecutionData().getTestRunExecutionId(), LoadConfigFile.getAgentId());
        File downloadsFolder = testLogger.getDownloadsFolder();

        int fileCount = 0;

        File directoryPath = new File(downloadsFolder.toString());
        // List of all files and directories
        File[] filesList = directoryPath.listFiles();
        for(File file : filesList) {
            if (!file.isDirectory()) {
                 fileCount++;
            }
        }
        if (fileCount > 0) {
            File remainingFiles = new File(downloadsFolder.getAbsolutePath(), "Remaining Files");
            if (!remainingFiles.exists()) {
                remainingFiles.mkdirs();
            }

            for (File file : filesList) {
                if (!file.isDirectory()) {
                    try {
                        Path targetPath = remainingFiles.toPath().resolve(file.getName());
                        Files.move(file.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        logger.error("File not moved : {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The execution id comes from the plan or, without one, from the project JSON; step id and
     * case id must both be present or nothing is updated. Exceptions are rethrown as TACException
     * only when their message contains Timeout, reference or Unable; all others are logged, and
     * the same command is always returned.
     */
    @Override
    public Object getLatestVariables(AgentCommand agentCommand) {
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        ObjectMapper tObjectMapper = new ObjectMapper();
        try {
            if (agentCommand.getPhase() == AgentTestRunExecutionPhase.TestcaseExecution) {
                TestStep nextCommandJSON = agentCommand.getDataAsTestStep();
                ExecutionPlan executionPlan = nextCommandJSON.getExecutionPlan();
                TestStepData tStepData = nextCommandJSON.getTeststepData();
                String testRunExecutionIdString = executionPlan != null && executionPlan.getTestRunExecutionId() != null ?
                        executionPlan.getTestRunExecutionId().toString() : null;
                if (executionPlan == null && nextCommandJSON.getProjectId() != null) {
                    Map<String, Object> projectMap = tObjectMapper.readValue(
                            findProjectJsonByPrefix(nextCommandJSON.getProjectId().toString()),
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    testRunExecutionIdString = projectMap.get("testRunExecutionId").toString();
                }
                if (testRunExecutionIdString != null && tStepData.getTestRunStepId() != null && tStepData.getTestCaseId() != null) {
                    Integer testRunExecutionId = Integer.valueOf(testRunExecutionIdString);
                    Integer testCaseId = tStepData.getTestCaseId();
                    Integer testRunStepId = tStepData.getTestRunStepId();
                    Map<String, Object> latestVariableMap = null;

                    int retryCount = 10; // Define the number of retries
                    // The round trip through JSON turns whatever is stored under testRunParameters
                    // into a HashMap; an absent value serializes to null and reads back as null,
                    // which mergeTestRunVariables treats as no parameters.
                    Map<String, Object> testRunParameters = tObjectMapper.readValue(tObjectMapper.writeValueAsString(
                            agentCommand.getData().get("testRunParameters")), new TypeReference<HashMap<String, Object>>() {
                    });
                    // A "Previous Step Running." reply makes the loop ask again at once, up to 10
                    // times. A null reply falls back to the step's own variables. After 10 running
                    // replies neither branch stores anything, so validationData keeps its earlier
                    // variables.
                    for (int i = 0; i < retryCount; i++) {
                        latestVariableMap = fetchLatestVariableMap(testRunExecutionId, testCaseId, testRunStepId, tStepData, agentCommand, nextCommandJSON);
                        if (latestVariableMap != null) {
                            if (latestVariableMap.containsKey("message") &&
                                    "Previous Step Running.".equalsIgnoreCase((String) latestVariableMap.get("message"))) {
                                // Previous step is still running, ask again
                                continue;
                            }
                            break; // Exit the loop if we get a valid response
                        } else {
                            Map<String, Object> variables = tStepData.getVariables();
                            if (variables != null) {
                                Map<String, Object> mergedVariables = mergeTestRunVariables(testRunParameters, variables, tStepData);
                                tStepData.setVariables(mergedVariables);
                                // decryptVariables rewrites entries of the map it is given and
                                // returns that same map, so the variables set on the step above
                                // now hold decrypted values too.
                                validationData.put("variables", decryptVariables(mergedVariables, testRunExecutionId));
                                updateVariableDetails(mergedVariables);
                            }
                            break;
                        }
                    }

                    // The server map is used only if the last reply was a real result and not the
                    // running message.
                    if (latestVariableMap != null && (!latestVariableMap.containsKey("message") ||
                            !"Previous Step Running.".equalsIgnoreCase((String) latestVariableMap.get("message")))) {
                        Map<String, Object> mergedVariables = mergeTestRunVariables(testRunParameters, latestVariableMap, tStepData);
                        tStepData.setVariables(mergedVariables);
                        validationData.put("variables", decryptVariables(mergedVariables, testRunExecutionId));
                        updateVariableDetails(mergedVariables);
                        Map<String, Object> maskedVariableMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(mergedVariables);
                        logger.debug("Latest Variables of step id : {} and variables are {}", testRunStepId, maskedVariableMap);
                    }
                    // Logs whatever variables validationData now holds, which may be an earlier
                    // step's when no branch above stored new ones.
                    Map<String,Object> vars = (Map<String, Object>) validationData.get("variables");
                    logger.info("Latest Variables of step id : {} and variables are {}", testRunStepId, EncryptUtil.getMaskedVariablesMapWithNewCopy(vars));
                }
            }
        } catch (Exception e) {
            logger.error("Inside TestRunServiceImpl.getLatestVariables", e);
            if (e.getMessage() != null && (e.getMessage().contains("Timeout") ||
                    e.getMessage().contains("reference") || e.getMessage().contains("Unable"))) {
                throw new TACException(e.getMessage(), e);
            }
        }

        Map<String, Object> latestVariables = new HashMap<>();
        if (validationData != null && validationData.get("variables") != null) {
            Map<String, Object> variables = (Map<String, Object>) validationData.get("variables");
            Map<String, Object> maskedVariablesMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(variables);
            logger.info("Latest Variables are {}", maskedVariablesMap);
        }
        return agentCommand;
    }

    /**
     * Makes sure the step-status and failure-reason parameter names exist, defaulting to an empty
     * string without overwriting a value that is already there. Example: with status parameter
     * stepStatus absent, the map gains stepStatus -> "". Empty names are skipped.
     */
    private Map<String, Object> addStepStatusVariables(TestStepData tStepData, Map<String, Object> mergedParams) {
        addDefaultParameter(tStepData.getStepStatusParameter(), mergedParams);
        addDefaultParameter(tStepData.getStepFailureReasonParameter(), mergedParams);
        return mergedParams;
    }

    private void addDefaultParameter(String parameter, Map<String, Object> params) {
        if (!CommonUtility.isEmpty(parameter) && !params.containsKey(parameter)) {
            params.put(parameter, "");
        }
    }
    /**
     * Changes the given map in place and fetches the run's encryption key for each encrypted
     * entry. A failure becomes a TACException, which the catch in getLatestVariables rethrows only
     * if its message matches one of the words it checks.
     */
    private Map<String, Object> decryptVariables(Map<String, Object> variables, int executionId) {
        for (Map.Entry<String, Object> entry: variables.entrySet()) {
            Object value = entry.getValue();
            if (EncryptUtil.isEncryptedValuePresentInObject(value))  {
                try {
                    String encryptionKey = EncryptUtil.getTestRunExecutionEncryptionKey(executionId);
                    value = EncryptUtil.decryptTestDataObjectValue(encryptionKey, value);
                    entry.setValue(value);
                } catch (Exception e) {
                    throw new TACException(e.getMessage(), e);
                }
            }
        }
        return variables;
    }


    /**
     * Step variables take priority over test-run parameters because parameters are added with
     * putIfAbsent. Nested references are resolved on the combined map. Then every step key, plus
     * every name used inside a step value's expression, is set to its resolved value. Example: a
     * step value that refers to run parameter env brings env into the step map along with the
     * resolved step value. With parameters present the caller's map is changed in place; without
     * them the resolved map is returned instead.
     */
    private Map<String, Object> mergeTestRunVariables(Map<String, Object> testRunVariables, Map<String, Object> latestVariables, TestStepData teststepData) {
        //this is merging the testrun parameters with the variables of the test step
        Map<String, Object> mergedParameters = new HashMap<String, Object>();
        if (testRunVariables != null && !testRunVariables.isEmpty()) {
            Map<String, Object> mParams = new HashMap<>(latestVariables);
            for (Map.Entry<String, Object> entry : testRunVariables.entrySet()) {
                mParams.putIfAbsent(entry.getKey(), entry.getValue());
            }

            mParams = resolveNestedVariables(mParams);
            List<String> parameterNames = getVariableNamesInExpressions(latestVariables);
            for (String p : parameterNames) {
                latestVariables.put(p, mParams.get(p));
            }
            // Only values of keys that already exist are replaced, so the map's structure does not
            // change while it is being iterated.
            for (Map.Entry<String, Object> e : latestVariables.entrySet()) {
                latestVariables.put(e.getKey(), mParams.get(e.getKey()));
            }
        } else {
            latestVariables = resolveNestedVariables(latestVariables);
        }
        latestVariables = addStepStatusVariables(teststepData, latestVariables);
        return latestVariables;
    }

    /**
     * Uses each value's string form; null values give no names and only log a warning. A name used
     * in several values appears more than once, which does no harm because the caller only puts
     * each name again.
     */
    private List<String> getVariableNamesInExpressions(Map<String, Object> latestVariables) {
        List<String> parameterNames = new ArrayList<>();
        for (Map.Entry<String, Object> entry : latestVariables.entrySet()) {
            if (entry.getValue() != null) {
                parameterNames.addAll(ExpressionUtil.getVariablesUsedInExp(entry.getValue().toString()));
            } else {
                logger.warn("Parameter values is null for the given parameter :{}", entry.getKey());
            }
        }
        return parameterNames;
    }

    /**
     * Current TAC values overwrite variables with the same names. The detail list and key map
     * built from the result replace the previous ones in validationData.
     */
    private void updateVariableDetails(Map<String, Object> latestVariables) throws Exception {
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        Map<String, String> currentTACVariables = getCurrentTACValues();
        if (currentTACVariables != null) {
            for (Map.Entry<String, String> entry : currentTACVariables.entrySet()) {
                latestVariables.put(entry.getKey(), entry.getValue());
            }
        }
        List<Object> variableDetails = new ArrayList<>();
        Map<String, Object> variableDetailKeys = new HashMap<>();
        mergeVariableDetails(latestVariables, variableDetails, variableDetailKeys);
        validationData.put("variableDetail", variableDetails);
        validationData.put("variableDetailKey", variableDetailKeys);
    }

    /**
     * Example request path for execution 12, test case 34, step 56: getLatestVariableMap/12/34/56.
     */
    private Map<String, Object> fetchLatestVariableMap(Integer testRunExecutionId, Integer testCaseId, Integer testRunStepId, TestStepData tStepData, Object nextCommand, TestStep nextCommandJSON) {
        return restUtil.getData("getLatestVariableMap/" + testRunExecutionId + "/" + testCaseId + "/" + testRunStepId, Map.class);
    }

    /**
     * Each value is cast to String, so a non-String value fails the whole update. Changes are
     * worked out against the still-loaded properties before the new file is written, refreshed and
     * the application reloaded. The acknowledgement is sent in every case, reporting either
     * UPDATED_SUCCESSFULLY or FAILED_TO_UPDATE.
     */
    @Override
    public void updateAgentProperties(Map<String, Object> updatedAgentProperties, String agentId) {
        String status = "FAILED_TO_UPDATE";
        try {
            Map<String, String> changedProperties = new HashMap<>();
            updatedAgentProperties.forEach((key, value) -> changedProperties.put(key, (String) value));
            applyAgentProperties(changedProperties);
            LoadConfigFile.writePropertyFile(changedProperties);
            LoadConfigFile.refresh();
            AgentApplication.reload();
            status = "UPDATED_SUCCESSFULLY";
        } catch (Exception e) {
            logger.error("Error while updating the agentProperties", e);
        }
        restUtil.postData("ackUpdateAgentProperties/" + agentId, status, String.class);
    }

    /**
     * Takes a string snapshot of the loaded properties to compare against; both key sets are
     * copied so that the comparison does not alter the live property sets.
     */
    private void applyAgentProperties(Map<String, String> updatedProperties) throws Exception {
        Map<String, String> currentProperties = LoadConfigFile.getInstance().getPropertiesAsMap().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().toString(), entry -> entry.getValue().toString()));
        Set<String> currentKeys = new HashSet<>(currentProperties.keySet());
        Set<String> updatedKeys = new HashSet<>(updatedProperties.keySet());
        Map<String, String> changedVersions = computePropertyChanges(currentProperties, updatedProperties, currentKeys, updatedKeys);
        applyChangedVersions(changedVersions);
    }

    /**
     * Version entries that are new or have a different value are recorded in the result; removed
     * keys are worked out as current keys minus updated keys. updatedProperties is changed here,
     * directly and through updatePortProperties, so the caller writes the changed map to the
     * property file.
     */
    private Map<String, String> computePropertyChanges(Map<String, String> currentProperties, Map<String, String> updatedProperties, Set<String> currentKeys, Set<String> updatedKeys) {
        Map<String, String> changedVersions = new HashMap<>();
        Map<String, String> currentVersionProperties = getVersionProperties(currentProperties);
        Map<String, String> updatedVersionProperties = getVersionProperties(updatedProperties);
        Set<String> oldKey = new HashSet<>(currentKeys);
        Set<String> newKey = new HashSet<>(updatedKeys);

        // Example: current 1.2 and updated 1.3 is recorded, equal values are skipped, and a
        // version only in the update is recorded.
        updatedVersionProperties.entrySet().forEach(updated -> {
            if (currentVersionProperties.containsKey(updated.getKey())) {
                if (!currentVersionProperties.get(updated.getKey()).equals(updated.getValue())) {
                    putFrameworkVersion(changedVersions, updated.getKey(), updated.getValue());
                }
            } else {
                putFrameworkVersion(changedVersions, updated.getKey(), updated.getValue());
            }
        });
        updatePortProperties(currentProperties, updatedProperties);
        oldKey.removeAll(newKey);
        oldKey.forEach(removed -> {
            // A removed framework version key is recorded with a null version, and its framework's
            // properties are dropped from the map that will be written.
            if (removed.startsWith("fw") && removed.endsWith("$version$")) {
                putFrameworkVersion(changedVersions, removed, null);
                removeFrameworkProperties(updatedProperties, removed);
            } else if (removed.indexOf(".") == -1) {
                updatedProperties.remove(removed);
            }
        });
        return changedVersions;
    }

}
