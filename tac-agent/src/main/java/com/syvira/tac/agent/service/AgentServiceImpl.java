/*
 * Runs the agent side of a test run's exchange with the server: it stores uploaded framework
 * files, forwards each step result with encrypted variables, timing fields and a derived
 * performance validation, and uploads screenshots, videos and log folders. Step handling reads and
 * updates the shared TestRunExecutionData, so the previous step id and the validation data carry
 * from one saveTestStepResult call to the next. Log upload walks the log folder recursively,
 * compresses and renames files, and packs them into multipart batches capped in total size. Each
 * batch is posted separately, and temporary compressed files are deleted once every batch has been
 * sent.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.util.AgentCustomExpressions;
import com.syvira.tac.agent.util.BuildVersion;
import com.syvira.tac.agent.util.ExecuteFramework;
import com.syvira.tac.agent.util.FrameworkQueueDetails;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RemoteFileDownloader;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.ScreenVideoUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.actions.Action;
import com.syvira.tac.common.actions.ActionManager;
import com.syvira.tac.common.actions.HttpTriggerTestRun;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.AgentDTO;
import com.syvira.tac.common.dto.AgentStartedResponseDTO;
import com.syvira.tac.common.dto.ApiResponseDTO;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeFieldLocator;
import com.syvira.tac.common.dto.AttributeFieldLocatorParameter;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.AttributeStatusDTOWrapper;
import com.syvira.tac.common.dto.BrowserOption;
import com.syvira.tac.common.dto.CustomFilesDTO;
import com.syvira.tac.common.dto.DownloadMonitor;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FileResourceDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.GrpcFilesDTO;
import com.syvira.tac.common.dto.InputOutputValue;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.NameValuePair;
import com.syvira.tac.common.dto.OrJson;
import com.syvira.tac.common.dto.ProjectVersionRequestDTO;
import com.syvira.tac.common.dto.Retry;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.RunDetailStatus;
import com.syvira.tac.common.dto.RunWorkflowDetailStatus;
import com.syvira.tac.common.dto.ScriptFilesDTO;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationLinkInfo;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationStatusResultWrapper;
import com.syvira.tac.common.dto.ValidationTime;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.dto.VariableFormationDto;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.AdditionalAttribute;
import com.syvira.tac.common.enums.AdhocIndicator;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.ContentValidationSource;
import com.syvira.tac.common.enums.DownloadMonitorStatus;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.LocaleLanguages;
import com.syvira.tac.common.enums.ManualInputAction;
import com.syvira.tac.common.enums.ManualInputFieldType;
import com.syvira.tac.common.enums.OperatingSystem;
import com.syvira.tac.common.enums.ReferenceDataUnlockType;
import com.syvira.tac.common.enums.RetryAction;
import com.syvira.tac.common.enums.ScreenshotType;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.enums.VariableAssignment;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.InvalidExpressionException;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompareUtility;
import com.syvira.tac.common.util.CompressionUtil;
import com.syvira.tac.common.util.CustomExpressions;
import com.syvira.tac.common.util.DownloadFileMonitor;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.FileUnzipUtil;
import com.syvira.tac.common.util.FileUtil;
import com.syvira.tac.common.util.GenerateTestData;
import com.syvira.tac.common.util.JsonUtil;
import com.syvira.tac.common.util.ListUtility;
import com.syvira.tac.common.util.TriggerHttp;
import com.syvira.tac.common.util.VariableUtils;
import com.syvira.tac.common.validations.CheckpointPerformance;
import com.syvira.tac.common.validations.GenericValidation;
import com.syvira.tac.common.validations.Validation;
import com.syvira.tac.common.validations.ValidationManager;
import com.syvira.tac.framework.common.client.IAgentClient;
import io.github.g00fy2.versioncompare.Version;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

@Component
@Service
public class AgentServiceImpl implements AgentService, AgentCommonUtil {

    private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);
    private static final long singleFileSizeLimit = 10L*1024*1024; //10 MB.
    /**
     * Upper bound of 262,144,000 bytes, used both as the largest single file sent as is and as the
     * most bytes one multipart batch may hold.
     */
    private static final long maxUploadBatchSize = 250*1024*1024;

    private static final String autLanguageKey = "tac_aut_language";
    private static final String previousStepRunningMessage = "Previous Step Running.";
    private static final String valueKey = "value";
    private static final String optionsLabelsKey = "optionsLabels";
    private static final String optionsValuesKey = "optionsValues";
    private static final String responseStatusKey = "responseStatus";
    private static final String statusKey = "status";
    private static final String actualValueKey = "actualValue";
    private static final String expectValueKey = "expectValue";
    private static final String validationRetryTimeKey = "validationRetryTime";
    /**
     * Constants above are string keys and tags for result maps; only statusKey is read in the
     * methods shown here.
     */
    private static final String inheritValueTag = "<tac:inherit-value>";

    /**
     * Project ids collected by the custom, script and gRPC file updates; a new empty set replaces
     * it at the start of each updateCustomFiles call, and the other update methods only add to it.
     * Each id here adds customFiles/<id>/<framework> entries to the loader path built in
     * getFrameworkClassPath; as a HashSet it holds no duplicates and gives no fixed order for
     * those entries.
     */
    private Set<Integer>  executionIds = new HashSet<>();

    @Autowired
    RestUtil restUtil;
    @Autowired
    ValidationManager validationManager;
    @Autowired
    ActionManager actionManager;
    @Autowired
    ScreenVideoUtil screenVideoUtil;
    @Autowired
    ApplicationContext context;
    @Autowired
    HttpTriggerTestRun httptrigger;
    @Autowired
    IAgentClient agentClient;

    List<String> executionLogs = new ArrayList<>();

    @Override
    public ScreenVideoUtil.CompressedFileInfo getScreenshot(Integer testRunExecutionId, String reference, boolean blurImage, String frameworkScreenshotFile) {
        return screenVideoUtil.getScreenshot(testRunExecutionId, reference, blurImage, frameworkScreenshotFile);
    }

    /**
     * Writes the multipart file under CommonUtility.getBaseDir() using the client's original
     * filename, and returns 1 on success or 0 on any IOException, which is logged rather than
     * rethrown.
     */
    @Override
    public int frameworkUpload(MultipartFile file) {
        int result = 0;
        try {
            byte[] bytes = file.getBytes();
            String homePath =CommonUtility.getBaseDir();
            File baseDir = new File(homePath+"/");
            File serverFile = new File(homePath+"/"+file.getOriginalFilename());
            // Comparing canonical paths rejects a name such as "../x" or an absolute path that
            // would land outside the base directory, so the write never leaves that folder.
            if (!serverFile.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath())) {
                throw new IOException("File name resolves outside the base directory: " + file.getOriginalFilename());
            }
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(serverFile))) {
                stream.write(bytes);
            }
            result = 1;
        } catch (IOException e) {
            logger.error("Error", e);
            result = 0;
        }
        return result;
    }

    /**
     * Creates the folder and any missing parents; an existing folder is left as is, and the mkdirs
     * result is not checked.
     */
    private void ensureDirectory(String customFilePath){
        File file = new  File(customFilePath);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    /**
     * Dispatches an archive by its case-insensitive name: "identifier" and "function" are unzipped
     * into matching subfolders, while for "validation" the subfolder is created but the archive is
     * unzipped into customFilesPath itself; any other name, or a null file, extracts nothing.
     */
    private void extractCategorizedCustomFiles(FileResourceDTO customFiles, String customFilesPath) throws Exception {
        if(customFiles.getFile()!=null && customFiles.getName().equalsIgnoreCase("identifier")) {
            String identifierPath = customFilesPath+"/identifier/";
            ensureDirectory(identifierPath);
            FileUnzipUtil.unzip(customFiles.getFile(), identifierPath, true, true);
        }
        if(customFiles.getFile()!=null && customFiles.getName().equalsIgnoreCase("validation")) {
            ensureDirectory(customFilesPath+"/validation/");
            FileUnzipUtil.unzip(customFiles.getFile(), customFilesPath, true, true);
        }
        if(customFiles.getFile()!=null && customFiles.getName().equalsIgnoreCase("function")) {
            String functionPath = customFilesPath+"/function/";
            ensureDirectory(functionPath);
            FileUnzipUtil.unzip(customFiles.getFile(), functionPath, true,true);
        }
    }
    /**
     * Unzips the whole archive straight into customFilesPath, creating the folder first; does
     * nothing when the DTO carries no file.
     */
    private void extractCustomFiles(FileResourceDTO customFiles, String customFilesPath) throws Exception {
        if(customFiles.getFile()!=null) {
            ensureDirectory(customFilesPath);
            logger.info("Inside extractCustomFilesIntoFolders Creating Directory for Custom Files: {}", customFilesPath);
            FileUnzipUtil.unzip(customFiles.getFile(), customFilesPath, true,true);
        }
    }

    @Override
    public void saveTestStepResult(Map<String, Object> testStepResult) throws Exception {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map validationData = testRunExecutionData.getValidationData();
        boolean doNotFailTestCase = testRunExecutionData.isDoNotFailTestCase();
        Map stopWatchesMap = testRunExecutionData.getStopWatchesMap();
        String oldStepId = testRunExecutionData.getOldStepId();
        ObjectMapper objectMapper = new ObjectMapper();

        try{
            logger.info("Test step result recieved from framework: {}", testStepResult);
            // For a failure status the step id comes from the result's testRunStepId, falling back
            // to the stored old step id, and is passed to ScreenVideoUtil so screenshot and video
            // handling knows the step failed.
            TestStepStatus status = TestStepStatus.get((String)testStepResult.get(statusKey));
            if (status != null && status.isFailureStatus()) {
                String testRunStepId = CommonUtility.getAsString(testStepResult.get("testRunStepId"));
                String currentOldStepId = testRunExecutionData.getOldStepId();
                String stepID = (testRunStepId != null) ? testRunStepId : currentOldStepId;
                if (stepID != null) {
                    ScreenVideoUtil.setStepStatus(Integer.parseInt(stepID), status);
                }
            }
            // Replaces the result's variables with their encrypted form before anything is posted.
            encryptVariablesBeforeSendToServer(testStepResult, testRunExecutionData, validationData, validationData.get("variables"));

            testStepResult.put("doNotFailTestCase",doNotFailTestCase);
            String agentId = LoadConfigFile.getAgentId();

            // update the step times from the framework watches
            if (testStepResult.get(statusKey) != null  && !testStepResult.get(statusKey).equals(TestStepStatus.RUNNING.toString())) {
                testStepResult.put("testDataGroupId", validationData.get("testDataGroupId"));
                updateTestStepResultWithTime(testStepResult);
                logger.info("current stop watch for the step id after step completion: {} is: {}",
                        testStepResult.get("testRunStepId"), stopWatchesMap);
                testStepResult.put("previousStepTestRunDetailsId", oldStepId);
                // Records this step as the new old step id, so the next finished step reports it
                // as previousStepTestRunDetailsId.
                testRunExecutionData.setOldStepId((CommonUtility.getAsString(testStepResult.get("testRunStepId"))));


                //  adding performance validation
                if(validationData.containsKey("actionTime") && validationData.get("actionTime")!=null){
                    double delayTimeSeconds = Double.parseDouble(validationData.get("actionTime").toString())/1000;
                    // Sums whichever of the four timing fields updateTestStepResultWithTime filled
                    // in, in milliseconds; missing fields count as zero. For example 1200 action +
                    // 300 transition + 500 other gives 2000 ms, which is 2.0 seconds.
                    double totalDurationMs = 0;
                    if (testStepResult.containsKey("actionTime")){
                        totalDurationMs += Double.valueOf(testStepResult.get("actionTime").toString());
                    }
                    if (testStepResult.containsKey("transitionTime")){
                        totalDurationMs += Double.valueOf(testStepResult.get("transitionTime").toString());
                    }
                    if (testStepResult.containsKey("waitTime")){
                        totalDurationMs += Double.valueOf(testStepResult.get("waitTime").toString());
                    }
                    if (testStepResult.containsKey("otherTime")){
                        totalDurationMs += Double.valueOf(testStepResult.get("otherTime").toString());
                    }
                    double totalDurationSeconds = totalDurationMs/1000;
                    logger.info("total time taken by the step: {} seconds",totalDurationSeconds);
                    ValidationStatus validationStatus = ValidationStatus.FAIL;
                    // Equal to the limit counts as a pass, so 2.0 seconds against a 2.0 second
                    // limit is PASS.
                    if(totalDurationSeconds<=delayTimeSeconds){
                        validationStatus = ValidationStatus.PASS;
                    }
                    Map validationResultDto = new HashMap<>();
                    String actualValue = "Duration is "+totalDurationSeconds+" seconds.";
                    String expectedValue = "Duration should be less than or equal to "+delayTimeSeconds+" seconds.";
                    InputOutputValue expectedInput = new InputOutputValue();
                    InputOutputValue actualOutput = new InputOutputValue();
                    expectedInput.setData(expectedValue);
                    actualOutput.setData(actualValue);
                    validationResultDto.put("actualValue", actualValue);
                    validationResultDto.put("status", validationStatus);
                    validationResultDto.put("expectValue", expectedValue);
                    validationResultDto.put("outputValue", actualOutput);
                    validationResultDto.put("inputValue", expectedInput);
                    validationResultDto.put("transactionValidationId", 0);
                    validationResultDto.put("position", "End Of Attribute");
                    validationResultDto.put("validationName", "Performance");
                    validationResultDto.put("implicitValidation",true);
                    validationResultDto.put("validationLinkId",0);
                    validationResultDto.put("testRunDetailID", testStepResult.get("testRunStepId"));
                    validationResultDto.put("attributeName","");
                    validationResultDto.put("validationTime",new Date());
                    validationResultDto.put("message",(validationStatus == ValidationStatus.FAIL) ? "Actual value is not less than or equal to the expected value. " : null);
                    sendValidationStatus(validationResultDto, validationStatus, null);
                }
            }
            // To ensure the previous step result validationstatusresultwrapper is saved before the next step result saved.
            MasterAgentExecutor.getAsyncUpdaterThread(agentId).waitForPendingItems(ValidationStatusResultWrapper.class);

            logger.info("Sending step result to server : {}, agentId : {}",testStepResult,agentId);
            // Publishes this execution's id as the current one just before the post.
            TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionData.getTestRunExecutionId());
            restUtil.postData("/tre/saveTestStepResult/"+agentId, testStepResult, String.class);

            // Clear the validation data once the step is no longer running.
            if (testStepResult.get(statusKey) != null  && !testStepResult.get(statusKey).equals(TestStepStatus.RUNNING.toString())) {
                testRunExecutionData.setValidationData(new HashMap());
                testRunExecutionData.setValidationDataPairs(new HashMap());
            }
        } catch (Exception e) {
            // Every failure, from parsing to the post itself, is only logged, so the caller never
            // learns that a step result was not saved.
            logger.error("Error", e);
        }
    }

    /**
     * Mutates and returns the same map: "variables" is always overwritten with the encrypted form
     * keyed to the execution id, and "variable_detail" is added only when the validation data has
     * a variableDetail entry.
     */
    public Map<String, Object> encryptVariablesBeforeSendToServer(Map<String, Object> testStepResult, TestRunExecutionData tred, Map<String, Object> validationData, Object variables) {
        ObjectMapper objectMapper = new ObjectMapper();
        int testRunExecutionId = tred.getTestRunExecutionId();
        testStepResult.put("variables", EncryptUtil.encryptObject(variables, testRunExecutionId));

        if (validationData.containsKey("variableDetail")) {

            // Wrapping the detail under a "variables" key lets Jackson convert the untyped list
            // into Map<String, List<VariableFormationDto>>, the shape
            // EncryptUtil.encryptVariableFormationObject takes.
            Map map1 = new HashMap();
            map1.put("variables", validationData.get("variableDetail"));
            Map<String, List<VariableFormationDto>> data = objectMapper.convertValue(
                    map1, new TypeReference<Map<String, List<VariableFormationDto>>>() {
                    }
            );
            testStepResult.put("variable_detail", EncryptUtil.encryptVariableFormationObject(data, testRunExecutionId));
        }
        return testStepResult;
    }

    /**
     * Copies each framework watch into a flat timing field in milliseconds; a null or empty
     * watches map adds nothing.
     */
    public void updateTestStepResultWithTime(Map<String, Object> testStepResult) {

        Map<String,Object> watches=(Map)testStepResult.get("watches");
        if(watches!=null && watches.size()>0){
            for (Map.Entry<String, Object> entry : watches.entrySet()) {
                // Values are read through their string form, so numbers and numeric strings both
                // work, but a non-numeric value throws NumberFormatException, which
                // saveTestStepResult catches before the result is posted.
                long timeInvolved=Long.parseLong(String.valueOf(entry.getValue()));
                logger.info("Watches processed from Framework. Time involved in {} is: {}", entry.getKey(), timeInvolved);
                if(entry.getKey().equals(WatchType.WAITTIME.toString())){
                    testStepResult.put("waitTime",timeInvolved);
                }
                else if(entry.getKey().equals(WatchType.OTHERS.toString())){
                    testStepResult.put("otherTime",timeInvolved);
                } else {
                    String key = entry.getKey().toLowerCase()+"Time";
                    testStepResult.put(key, timeInvolved);
                }
            }
        }
    }

    @Override
    public Object saveFailScreenshot(String testStepResultId, byte[] imageArray, long fileSize) throws Exception {
        if (imageArray == null) {
            logger.warn("Cannot send screenshot to server for testStepResultId {}", testStepResultId);
            return null;
        }

        File file = createTempScreenshotFile("s" + testStepResultId, imageArray);
        try {
            HttpHeaders headers = restUtil.getStandardHeaders(null);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("testStepResultId", testStepResultId);
            data.add("compressedInd", true);
            data.add("fileSize", fileSize);
            data.add("file", new FileSystemResource(file));
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(data, headers);
            // The temp file is deleted only after a successful post; when the post throws it stays
            // until JVM exit, through the deleteOnExit set when it was created.
            restUtil.postData("saveFailScreenshot", requestEntity, String.class);
            file.delete();
        } catch (Exception e) {
            logger.error("Error saving validation screenshot to server", e);
        }
        // The temp file's path is returned whether or not the upload worked, and by then the file
        // may already be deleted.
        return file.toString();
    }

    @Override
    public Object saveVideo(Integer testRunDetailId, Boolean recordOnlyFailed, File videoFile, long fileSize) {
        try {
            HttpHeaders headers = restUtil.getStandardHeaders(null);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            MultiValueMap<String, Object> dataMap = new LinkedMultiValueMap<>();
            dataMap.add("testRunDetailId", testRunDetailId);
            dataMap.add("recordOnlyFailed", recordOnlyFailed);
            dataMap.add("compressedInd", videoFile.getName().endsWith(".gz"));
            dataMap.add("filename", videoFile.getName());
            dataMap.add("fileSize", fileSize);
            dataMap.add("file", new FileSystemResource(videoFile));
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(dataMap, headers);
            restUtil.postData("saveVideo", requestEntity, String.class);
        } catch (Exception e) {
            logger.error("Error sending video to server", e);
        }
        return videoFile.toString();
    }

    /**
     * Writes a text note next to the file, named "<name>-readme.txt", saying it exceeded the given
     * size and giving its absolute path on the agent; returns null only when the note could not be
     * created.
     */
    private File createOversizedFileReadme(File file, long size) {
        File file1 = new File(file.getParentFile(), file.getName() + "-readme.txt");
        try (FileOutputStream fos = new FileOutputStream(file1)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The file size is greater than ").append(size).append(" bytes.").append(System.lineSeparator());
            sb.append("Therefore, the file is not uploaded to TAC server.").append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("In order to view the file, please visit the following folder in the agent's machine.").append(System.lineSeparator());
            sb.append(file.getAbsolutePath()).append(System.lineSeparator());
            sb.append(System.lineSeparator());
            fos.write(sb.toString().getBytes());
        } catch (IOException e) {
            logger.warn("Can't create dummy download file.", e);
        }
        if (!file1.exists()) {
            file1 = null;
        }
        return file1;
    }

    /**
     * Recursively fills dataList with upload batches: dataList and filesToIgnoreList grow in step,
     * one ignore list per batch, and totalSize is a one-element array so the running size of the
     * last batch is shared across recursive calls.
     */
    private void collectFilesForUpload(String filePrefix, File folder, List<File> filesToDelete, List<MultiValueMap<String, Object>> dataList, long[] totalSize,
                                       List<String> filesToUpload, List<List<String>> filesToIgnoreList) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }

        MultiValueMap<String, Object> dataMap = null;
        List<String> filesToIgnore = null;
        // Only the first call finds dataList empty and opens the first batch; recursive calls keep
        // adding to the newest batch.
        if (dataList.size() == 0) {
            dataMap = new LinkedMultiValueMap<>();
            dataList.add(dataMap);
            if (filesToIgnoreList != null) {
                filesToIgnore = new ArrayList();
                filesToIgnoreList.add(filesToIgnore);
            }
        } else {
            dataMap = dataList.get(dataList.size() - 1);
            filesToIgnore = filesToIgnoreList.get(filesToIgnoreList.size() - 1);
        }
        // The size check covers only files under the top-level downloads folder, whose prefix
        // starts with "downloads$$", including its nested folders.
        boolean validateFileSize = (filePrefix != null && filePrefix.startsWith("downloads$$")) ? true : false;
        File[] files = folder.listFiles();
        if (files != null) {
            List<File> filesList = new ArrayList<>(Arrays.asList(files));
            // A "tac-skip-upload.txt" file in a folder lists patterns, and files in that same
            // folder matching any of them are dropped before anything is collected.
            File skipFile = filesList.stream()
                    .filter(file -> file.getName().equalsIgnoreCase("tac-skip-upload.txt"))
                    .findFirst()
                    .orElse(null);
            List<String> patterns = CommonUtility.readFile(skipFile);
            if (!patterns.isEmpty()) {
                List<File> filesToRemove = new ArrayList<>();
                List<File> patternMatchedFiles = CommonUtility.getMatchedFiles(filesList, patterns);
                filesToRemove.addAll(patternMatchedFiles);
                logger.info("File remove based on pattern is :{}", filesToRemove);
                filesList.removeAll(filesToRemove);
            } else {
                logger.debug("There is no file to remove while uploading from agent to server");
            }
            files = (File[]) filesList.toArray(new File[0]);
            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                String fileName = currentFile.getName();
                if (currentFile.isDirectory()) {
                    // Subfolder names build up the prefix, so logs/downloads/a.txt is collected
                    // with prefix "downloads$$".
                    collectFilesForUpload((filePrefix != null ? filePrefix : "") + fileName + "$$", currentFile, filesToDelete, dataList, totalSize, filesToUpload, filesToIgnoreList);
                } else {
                    File fileToUpload = currentFile;
                    String filePath = fileToUpload.getAbsolutePath();
                    // Skips any path already recorded in an ignore list, both the caller's earlier
                    // list and those of batches built in this run.
                    if (filesToIgnoreList != null) {
                        boolean ignoreFile = false;
                        for (List<String> filesToIgnore2: filesToIgnoreList) {
                            if (filesToIgnore2.contains(filePath)) {
                                ignoreFile = true;
                                break;
                            }
                        }
                        if (ignoreFile) {
                            continue;
                        }
                    }
                    // When the caller names specific files, only those absolute paths are
                    // uploaded; a null list uploads everything.
                    if (filesToUpload != null && !filesToUpload.contains(filePath)) {
                        continue;
                    }
                    boolean uploadFile = true;
                    if (fileName.startsWith("tac$noupload$")) {
                        uploadFile = false;
                    } else if (validateFileSize && fileToUpload.length() >= singleFileSizeLimit) {
                        fileToUpload = createOversizedFileReadme(fileToUpload, singleFileSizeLimit);
                        if (fileToUpload == null) {
                            uploadFile = false;
                        }
                    }

                    if (!uploadFile) {
                        continue;
                    }

                    boolean tempFileCreated = false;
                    File originalFile = fileToUpload;
                    // Compression is tried only for names CompressionUtil accepts; a null or
                    // unchanged result falls back to the original file, and only a new compressed
                    // file counts as temporary.
                    if (CompressionUtil.canCompress(fileName)) {
                        fileToUpload = CompressionUtil.compressFile(fileToUpload);
                    }
                    logger.info("Compression: {} to {}", originalFile, fileToUpload);
                    if (fileToUpload != null && originalFile != fileToUpload) {
                        tempFileCreated = true;
                    }
                    if (!tempFileCreated) {
                        fileToUpload = originalFile;
                    }

                    if (filePrefix != null) {
                        // Renames the file on disk to prefix + "$$tac$$" + name, for example
                        // "downloads$$$$tac$$a.txt", so the server can rebuild the folder path; if
                        // the rename fails the old name is kept.
                        File newFileToUpload = new File(fileToUpload.getParentFile(), filePrefix + "$$tac$$" + fileToUpload.getName());
                        if (fileToUpload.renameTo(newFileToUpload)) {
                            fileToUpload = newFileToUpload;
                        }
                    }

                    if (tempFileCreated) {
                        // Only compressed copies are queued for deletion; originals, even renamed
                        // ones, stay on disk.
                        filesToDelete.add(fileToUpload);
                    }
                    long fileSize = fileToUpload.length();

                    // A file still above the batch limit after compression is swapped for a readme
                    // note, so no single part can exceed the limit.
                    if (fileSize > maxUploadBatchSize) {
                        logger.error("File {} is more than {} bytes. Therefore not sent to server. Readme file is sent instead.", fileToUpload.getAbsolutePath(), fileToUpload.length());
                        fileToUpload = createOversizedFileReadme(fileToUpload, maxUploadBatchSize);
                        fileSize = fileToUpload.length();
                    }
                    // Start a new upload batch when this file would exceed the batch limit.
                    if (totalSize[0] + fileSize > maxUploadBatchSize) {
                        dataMap = new LinkedMultiValueMap<>();
                        dataList.add(dataMap);
                        totalSize[0] = 0L;
                        filesToIgnore = new ArrayList<>();
                        filesToIgnoreList.add(filesToIgnore);
                    }
                    totalSize[0] += fileSize;
                    dataMap.add("files", new FileSystemResource(fileToUpload));
                    // Both the uploaded path and the original path are recorded, so a later call
                    // given this list skips the file even after its rename.
                    filesToIgnore.add(fileToUpload.getAbsolutePath());
                    filesToIgnore.add(filePath);
                }
            }
        }
    }

    @Override
    public Object saveLogs(Integer testRunExecutionId, List<String> filesToSend, List<String> filesToIgnore, boolean partialUpload, String agentId) {
        String responseStatus = null;
        restUtil.authenticateIfNecessary();
        HttpHeaders headers = restUtil.getStandardHeaders(null);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        List<MultiValueMap<String, Object>> dataList = new ArrayList<>();
        try {
            // Assumes the agent's logger map holds this execution; the folder comes from its
            // TestRunLogger.
            Map<Integer, TestRunLogger> testRunLoggerMap = MasterAgentExecutor.getTestRunLoggerMap(agentId);
            TestRunLogger testRunLogger = testRunLoggerMap.get(testRunExecutionId);
            File folder = testRunLogger.getLogFolder();
            List<File> filesToDelete = new ArrayList<>();
            if (folder.exists()) {
                if (!partialUpload) {
                    // A full upload first waits for the video threads of this execution to finish,
                    // so videos are collected complete; a partial upload does not wait.
                    ScreenVideoUtil.waitForVideoThreadsToComplete(testRunExecutionId);
                }

                long[] totalSize = { 0L };
                List<List<String>> filesToIgnoreList = new ArrayList<>();
                // When the caller passes paths to ignore, their list takes slot 0 and batch n's
                // list sits at slot n+1, so index starts at 0; otherwise batch n's list sits at
                // slot n and index starts at -1.
                int index = -1;
                if (filesToIgnore != null && !filesToIgnore.isEmpty()) {
                    filesToIgnoreList.add(filesToIgnore);
                    index = 0;
                }
                collectFilesForUpload(null, folder, filesToDelete, dataList, totalSize, filesToSend, filesToIgnoreList);

                // Send all the files to the server.
                for (MultiValueMap<String, Object> dataMap : dataList) {
                    index ++;
                    dataMap.add("testRunExecutionId", testRunExecutionId);
                    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(dataMap, headers);
                    try {
                        // Each batch is posted on its own, and a failing batch is only logged;
                        // responseStatus keeps the last status received, so an earlier failure can
                        // be hidden by a later success.
                        responseStatus = restUtil.postData("saveLogs/"+agentId, requestEntity, String.class);
                        if (filesToIgnore != null && responseStatus != null &&
                                responseStatus.contains("success")) {
                            // After a successful batch its paths join the caller's list, so a
                            // retry skips files already on the server.
                            filesToIgnore.addAll(filesToIgnoreList.get(index));
                      }
                    } catch (Exception ex) {
                        logger.error("Error sending files to server", ex);
                    }
                }

                // Delete the temporary files after sending.
                for (File file : filesToDelete) {
                    if (file != null && file.exists() && file.isFile()) {
                        if (!file.delete()) {
                            // A file that cannot be deleted now is marked for deletion when the
                            // JVM exits.
                            file.deleteOnExit();
                        }
                    }
                }
            } else {
                // A missing log folder is treated as success, so the lock file is still released.
                responseStatus = "success";
            }
            // On success the lock file is removed, and after a full upload the execution's logger
            // is dropped from the map, so this method must not be called again for that execution
            // after a full upload.
            if (responseStatus != null && responseStatus.contains("success")) {
                testRunLogger.deleteLockFile();
                if (! partialUpload) {
                    testRunLoggerMap.remove(testRunExecutionId);
                }
            }
        } catch (Exception e) {
            logger.error("Error sending logs to server", e);
        }
        return responseStatus;
    }

    /**
     * Strips every non-alphanumeric character from the id before it becomes part of the temp file
     * name, so "s12-34" gives a file named like "screenshot-s1234…jpg".
     */
    private static File createTempScreenshotFile(String id, byte[] imageArray) throws IOException {
        String screenshotKey = "";
        if (id != null) {
            screenshotKey = id.replaceAll("[^A-Za-z0-9]", "");
        }
        Path path = java.nio.file.Files.createTempFile("screenshot-" + screenshotKey, ".jpg");
        java.nio.file.Files.write(path, imageArray);
        File file = path.toFile();
        // The file is also removed at JVM exit in case the caller never deletes it.
        file.deleteOnExit();
        return file;
    }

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
	/**
	 * Thrown as the message of abortValidation's TACException, and searched for in
	 * getValidationStatus's generic catch, where only exceptions carrying this text are turned
	 * into an ERROR result.
	 */
	private final static String VALIDATION_ERROR_MSG = "Test Error";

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
		populateValidationResult(saveValidationResult, expectVal == null ? new ValidationModel() : expectVal, actualVal, conditionMessage,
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
					populateValidationResult(payload, expectVal, actualVal, null, actualVal.getStatus());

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
										boolean mandatoryInd=Boolean.parseBoolean(fieldsMap.get("mandatoryInd"));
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
										Map<String, Object> prevActionData = new HashMap<>();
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
								// Restores the interrupt flag and ends the wait.
								Thread.currentThread().interrupt();
								throw new TACException("Interrupted while waiting for manual input");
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

    /*
     * Prepares validation inputs and reports validation outcomes for a test run. Actual values can be
     * rewritten through a pre-process expression, missing attributes get a default or are marked as
     * failed, and expected values can be translated into the run's language or fixed for
     * context-switch validations. Results are gathered into a map, sent on, and may queue a follow-up
     * action. Run-wide state comes from the object returned by
     * TestRunExecutionData.getTestRunExecutionData(): variables, translations, stopwatches and queued
     * actions. The only state held here is the executionLogs list, which is replaced by each entity's
     * own list.
     */
	/**
	 * Runs only when the validation defines a non-empty pre-process expression; otherwise the
	 * actual value and logs are left untouched.
	 */
	private void preprocessActualValue(FrameworkValidationEntity actualVal, Map<String, Object> validationData,
			ValidationModel expectVal, Map<String, Object> saveValidationResult) throws JsonProcessingException {
		executionLogs = actualVal.getExecutionLogs();
		if (expectVal != null && expectVal.getPreProcessActualValue() != null
				&& expectVal.getPreProcessActualValue().length() > 0) {
			
			// A secret value is replaced by "****" before it is logged or written to the execution
			// log, so the real value is never recorded.
			Object actualValue = actualVal.getSecretValueInd() ? "****": actualVal.getValue();
			try {
				logger.info("Before Preprocess Actual value, the actual value is \"{}\" ", actualValue);
				// Copies the run variables into a new map so that adding TAC_ACTUAL_VALUE does not
				// change the shared variables map.
				Map<String, Object> variableMap = new HashMap<String, Object>();
				if (validationData.get("variables") != null) {
					variableMap.putAll((Map<String, String>) validationData.get("variables"));
				}
				if (actualVal.getValue() != null) {
					variableMap.put("TAC_ACTUAL_VALUE", actualVal.getValue());
				}
				// The expression sees the run variables plus TAC_ACTUAL_VALUE, and is evaluated
				// against the entity's current sequence id.
				String actualValueExp = getExpressionOutput(expectVal.getPreProcessActualValue(), variableMap, actualVal.getCurrentSeqId());
				executionLogs.add(String.format("After performing Pre-process actual value %s, the actual value is '%s'.",actualValue, actualVal.getSecretValueInd() ? "****"
						: actualValueExp));
				if(!CommonUtility.isEmpty(executionLogs))
					actualVal.setExecutionLogs(executionLogs);
				// If the result parses as a JSON array it is stored as a List, otherwise as the
				// plain string. For example "[1,2]" becomes a two-element list and "abc" stays the
				// string "abc".
				try {
					actualVal.setValue((new ObjectMapper().readValue(actualValueExp,
							new TypeReference<List<Object>>() {
							})));
				} catch (Exception e) {
					actualVal.setValue(actualValueExp);
				}
				logger.info("After Preprocess Actual value, the actual value is \"{}\" ", actualValue);
			} catch (InvalidExpressionException e) {
				// An invalid expression is recorded in the entity's log and then rethrown, so the
				// caller decides how the validation ends.
				executionLogs.add(String.format("Invalid expression given in Pre-process actual value '%s'.",actualValue));
				actualVal.setExecutionLogs(executionLogs);			
				throw e;
			}
		}
	}

	private void handleFileDownloadValidation(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult) throws JsonProcessingException {
		// File download validations are saved with monitor available set to false.
		ValidationType enumValidationType = ValidationType.getValidationType(expectVal.getValidationType());
		// Only file download validations are affected. They are marked with monitor available set
		// to false before their result is written.
		if (ValidationType.FILEDOWNLOAD.equals(enumValidationType)) {
			actualVal.setMonitorAvailable(false);
			putFileDownloadResult(expectVal, actualVal, saveValidationResult);
	}
}

	/**
	 * Keys are stored as "checkpoint_" plus the checkpoint name in the run-wide stopwatch map. A
	 * start always installs a fresh StopWatch and stops any running one under the same key. A stop
	 * only stops a watch that is running, so stopping an unknown or idle checkpoint does nothing.
	 */
	private void toggleCheckpointStopWatch(String checkpointName, boolean isStart) {
		Map<String, StopWatch> lookup = TestRunExecutionData.getTestRunExecutionData().getStopWatchesMap();
		String key = "checkpoint_" + checkpointName;
		if (isStart) {
			if (lookup.containsKey(key)) {
				StopWatch oldSw = (StopWatch) lookup.get(key);
				if (oldSw.isStarted()) {
					oldSw.stop();
				}
			}
			// Replacing the entry discards earlier timing, so each start measures from zero.
			lookup.put(key, new StopWatch());
		}
		if (lookup.containsKey(key)) {
			StopWatch sw = (StopWatch) lookup.get(key);
			if (isStart) {
				sw.start();
			} else {
				if (sw.isStarted()) {
					sw.stop();
				}
			}
		}
	}

	/**
	 * Checks if the actual value doesn't have attribute value and if the validation
	 * is of type Attribute based Validation. If the validation doesn't handle the
	 * attribute not found error, the actual value is marked as missing and false
	 * is returned. Otherwise the actual value is set to the validation's default
	 * value.
	 * 
	 * @param expectedVal
	 * @param actualVal
	 * @return False, if the attribute is missing and not handled by the validation.
	 */
	private boolean handleMissingAttribute(ValidationModel expectedVal, FrameworkValidationEntity actualVal) {
		boolean isAttributeFound = actualVal.isAttributeFound();
		// The validation implementation is chosen by the validation's transaction technology and
		// type. It decides whether the check depends on an attribute and how a missing attribute
		// is treated.
		Validation validationObj = validationManager.getValidation(expectedVal.getTransactionTechnology(),
				ValidationType.getValidationType(expectedVal.getValidationType()));
		if (!isAttributeFound && validationObj.isAttributeBasedValidation(expectedVal)) {
			logger.debug("Attribute associated to Validation Link id : {} ( {} validation) was not found.",
					actualVal.getValidationLinkId(), expectedVal.getValidationType());
			if (!validationObj.handleAttributeNotFoundError()) {
				logger.debug(
						"{} validation doesn't handle the attribute not found error. Retry will perform if provided, otherwise validation marked as failed.",
						expectedVal.getValidationType());
				// The placeholder text becomes the actual value that is reported when the
				// validation fails.
				actualVal.setValue("Attribute is missing");
				return false;
			} else {
				String defaultValue = validationObj.getAttributeNotFoundDefaultValue();
				logger.debug("{} validation handle the attribute not found error. Changing actual value to default value {}", expectedVal.getValidationType(), defaultValue);
				actualVal.setValue(defaultValue);
			}
		}

		// Also returned when the attribute was found or the validation does not depend on an
		// attribute.
		return true;
	}

	/**
	 * Populate the validation results and send them
	 * 
	 * @param saveValidationResult
	 * @param expectVal
	 * @param actualVal
	 * @param actualvalue
	 * @throws JsonProcessingException
	 */
	private void populateValidationResult(Map<String, Object> saveValidationResult, ValidationModel expectVal,
			FrameworkValidationEntity actualVal, Object actualvalue, ValidationStatus validationPassIndFlag)
			throws JsonProcessingException {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		final Map<String, Object> validationData = ted.getValidationData();
		ObjectMapper objectMapper = new ObjectMapper();

		// The status is stored on the entity before the result map is built, so the entity
		// reflects the outcome even if sending fails later.
		actualVal.setStatus(validationPassIndFlag);
		Map<String, Object> propertyMap = new HashMap<>();
		propertyMap.put("executionOrder", actualVal.getExecutionOrder());
		saveValidationResult.put("properties", propertyMap);
		// A failure message, when present, takes the place of the actual value as the reported
		// message.
		if (actualVal.getFailureMessage() != null) {
			saveValidationResult.put("message", actualVal.getFailureMessage());
		} else {
			saveValidationResult.put("message", actualvalue);
		}
		saveValidationResult.put("position", actualVal.getValidationPosition());
		saveValidationResult.put("attributeName", actualVal.getPositionAttributeName());
		saveValidationResult.put("transactionValidationId", expectVal.getValidationId());
		saveValidationResult.put("testRunDetailID", validationData.get("testRunDetailID"));
		saveValidationResult.put("testRunValidationId", actualVal.getTestRunValidationId());
		saveValidationResult.put("validationLinkId", actualVal.getValidationLinkId());
		String actionOnFailureValMessage = (actualVal.getActionOnValidationFailure());
		String actionOnSuccessValMessage = (actualVal.getActionOnValidationSuccess());
		saveValidationResult.put("actionOnFailure", actionOnFailureValMessage);
		saveValidationResult.put("actionOnSuccess", actionOnSuccessValMessage);
		saveValidationResult.put("validationTime", new Date());
		saveValidationResult.put("parentActionId", actualVal.getParentActionId());

		if (actualVal.getCurrentIterator() != null) {
			saveValidationResult.put("currentIterator", actualVal.getCurrentIterator());
		}
		// The expected value is only reported for FAIL, NOT_EXECUTED and ERROR. For PASS it stays
		// an empty string.
		Object expectedValue = "";
		if (validationPassIndFlag.equals(ValidationStatus.FAIL)
				|| validationPassIndFlag.equals(ValidationStatus.NOT_EXECUTED)
				|| validationPassIndFlag.equals(ValidationStatus.ERROR))

			expectedValue = expectVal.getExpectedValue();

		saveValidationResult.put("expectValue", expectedValue);
		// The actual value is only reported for ERROR, after being reduced by source. For a
		// "length" source and the string "abcd" this gives 4. Every other status reports an empty
		// string.
		Object actual_value = "";
		if (validationPassIndFlag.equals(ValidationStatus.ERROR)) {
			if (actualVal.getValue() != null) {
				logger.info("Actual_value = {}" , actualVal.getValue());
				actual_value = getActualValueBySource(expectVal.getSource(), actualVal.getValue());
			}
		}
		saveValidationResult.put("actualValue", actual_value);
	
		// When the validation assigns a variable, the reported actual value is wrapped as output
		// data and the assigned value and status are added. Otherwise the current run variables
		// are attached as key/value pairs.
		if (expectVal.getVariableName() != null) {
			InputOutputValue outputValue = new InputOutputValue();
			InputOutputValue inputValue = new InputOutputValue();
			outputValue.setData(saveValidationResult.get("actualValue"));
			inputValue.setData("");
			saveValidationResult.put("outputValue", outputValue);
			saveValidationResult.put("inputValue", inputValue);
			Object assignedValue=null;
			// Language detection validations always assign "English" to their variable, whatever
			// the actual value is.
			if(ValidationType.getValidationType(expectVal.getValidationType())==ValidationType.DETERMINELANGUAGE) {
				assignedValue=resolveAssignedValue(expectVal.getVariableName(), "English",expectVal.getVariableValueAssignType());
			}
			else {
				assignedValue=resolveAssignedValue(expectVal.getVariableName(), actual_value,expectVal.getVariableValueAssignType());
			}
			putVariableValue(expectVal, actualVal, saveValidationResult, assignedValue);
			putStatus(expectVal, actualVal, saveValidationResult, validationPassIndFlag);
		} else {
			saveValidationResult.put("keyValuePair", validationData.get("variables"));
		}
		// A failure while sending is logged and swallowed, so the entity's response status and
		// queued actions below are still processed.
		try {
			sendValidationStatus(saveValidationResult, validationPassIndFlag, expectVal);
		} catch (Exception e) {
			logger.error("Error", e);
		}
		actualVal.setResponseStatus(CommonUtility.getAsString(saveValidationResult.get("responseStatus")));
		// Follow-up actions are queued only for top-level validations. Child validations never add
		// failure or success actions.
		if (ValidationStatus.FAIL.equals(validationPassIndFlag) && !actualVal.isChildValidation()) {
			addActionOnValidation(actionOnFailureValMessage);
		}
		if (ValidationStatus.PASS.equals(validationPassIndFlag) && !actualVal.isChildValidation()) {
			addActionOnValidation(actionOnSuccessValMessage);
		}
	}
	
	/**
	 * When the source is "length" (matched ignoring case), the value is reduced to a count. A List
	 * is turned into a string and parsed back as a JSON string array, and its size is returned.
	 * Anything else is turned into a string and its character count is returned. Any other source,
	 * or a null source, returns the value unchanged.
	 */
	public Object getActualValueBySource(String contentCountType, Object actualValue) {
		Object actualVal;
		ObjectMapper objectMapper = new ObjectMapper();
		if (contentCountType != null && ContentValidationSource.length.name().equalsIgnoreCase(contentCountType)) {
			if (actualValue instanceof List) {
				List<String> actData = new ArrayList<>();
				try {
					actData = objectMapper.readValue(CommonUtility.getAsString(actualValue),
							new TypeReference<List<String>>() {
							});
					actualVal = actData.size();
				} catch (Exception e) {
					// A list whose string form is not a valid JSON string array ends the
					// validation with a TACException.
					throw new TACException(e);
				}
			} else {
				actualVal = CommonUtility.getAsString(actualValue).length();
			}
		} else {
			actualVal = actualValue;
		}

		return actualVal;
	}

	/**
	 * Returns the shared run-wide list of queued validation actions, not a copy made here.
	 */
	private List<ActionOnValidationFailure> getValidationStatuses() {
		return TestRunExecutionData.getTestRunExecutionData().getValidationStatuses();

	}

	/*** APPLY TRANSLATION START***/
	private void applyTranslations(ValidationModel expectVal, FrameworkValidationEntity actualVal, String projectId,
			String language) {
		// Translation is skipped entirely for comparison types in the run's ignore list. Otherwise
		// it happens when the validation asks for it, and always for in and notIn comparisons.
		// Those comparisons carry a flag on each entry instead.
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		ValidationComparisonType[] ignoreTranslationComparisionTypes = ted.getIgnoreTranslationComparisionTypes();
		Map<String, Map<String, Map<String, String>>> transactionLevelTranslations = (Map) ted.getTransactionLevelTranslations();
		Map<String, Map<String, Map<String, String>>> projectLevelTranslations = (Map) ted.getProjectLevelTranslations();
		ValidationComparisonType comparisonType = GenericValidation.getComparisionType(expectVal);
		Map<String, Map<String, String>> finalTransactionLevelTranslations = null;
		Map<String, Map<String, String>> finalProjectLevelTranslations = null;
		if (!Arrays.asList(ignoreTranslationComparisionTypes).contains(comparisonType)) {
			if (Boolean.TRUE.equals(expectVal.getApplyTranslation()) || comparisonType == ValidationComparisonType.in
					|| comparisonType == ValidationComparisonType.notIn) {
				// Transaction-level translations are keyed by transaction id and project-level
				// ones by project id. Either may be missing, which leaves that level null for
				// translateExpectedValues.
				if (transactionLevelTranslations.containsKey(String.valueOf(actualVal.getTransactionId()))) {
					finalTransactionLevelTranslations = transactionLevelTranslations.get(String.valueOf(actualVal.getTransactionId()));
				}
				if (projectId != null && projectLevelTranslations.containsKey(projectId)) {
					finalProjectLevelTranslations = projectLevelTranslations.get(projectId);
				}
				translateExpectedValues(finalTransactionLevelTranslations, finalProjectLevelTranslations, expectVal,
						language, comparisonType);
			}
		}
	}

	private void translateExpectedValues(Map<String, Map<String, String>> txnLevelTranslations,
			Map<String, Map<String, String>> projectLevelTranslations, ValidationModel expectVal, String language,
			ValidationComparisonType comparisonType) {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = ted.getValidationData();
		final Object variableObj = validationData.get("variables");
		@SuppressWarnings("unchecked")
		Map<String, Object> variables = (Map<String, Object>) variableObj;
		// For in and notIn, the expected value is a JSON array of objects, each with an
		// expectedValue and an optional applyTranslation flag. Each entry's expression is
		// evaluated and translated, but it is written back only when a translation was found and
		// its own flag is true.
		if (comparisonType == ValidationComparisonType.in || comparisonType == ValidationComparisonType.notIn) {
			ObjectMapper mapper = new ObjectMapper();
			List<Map<String, Object>> expectedMap;
			try {
				expectedMap = mapper.readValue((String) expectVal.getExpectedValue(),
						new TypeReference<List<Map<String, Object>>>() {
						});
				for (int i = 0; i < expectedMap.size(); i++) {
					Map<String, Object> map = expectedMap.get(i);
					String expectedValue = getExpressionOutput(((String) map.get("expectedValue")), variables, null);
					expectedValue = translateText(expectedValue, txnLevelTranslations, projectLevelTranslations,
							language);
					if (expectedValue != null && map.containsKey("applyTranslation")) {
						Boolean applyTranslation = (Boolean) map.get("applyTranslation");
						if (Boolean.TRUE.equals(applyTranslation)) {
							((Map<String, Object>) expectedMap.get(i)).put("expectedValue", expectedValue);
						}
					}

				}

				// The whole array is written back as JSON, so entries that were not translated
				// keep their original text.
				expectVal.setExpectedValue(mapper.writeValueAsString(expectedMap));
			} catch (JsonProcessingException e) {
				logger.error("Error translating values", e);
				// A malformed expected-value array stops the validation with a TACException
				// carrying the parser message, or "FAILED" if there is none.
				throw new TACException(e.getMessage() == null ? "FAILED" : e.getMessage());
			}
		} else {
			// For other comparisons, a single expected value takes priority. A from/to range is
			// only translated when there is no single expected value and both bounds are present.
			if (expectVal.getExpectedValue() != null) {
				String expectedValue = null;
				if (expectVal.getExpectedValue() != null) {
					expectedValue = getExpressionOutput(expectVal.getExpectedValue().toString(), variables, null);
					expectedValue = translateText(expectedValue, txnLevelTranslations, projectLevelTranslations,
							language);
				}
				// A null result means no translation was found, so the original expected value is
				// kept, including its unevaluated expression.
				if (expectedValue != null) {
					expectVal.setExpectedValue(expectedValue);
				}
			} else if (expectVal.getExpectedValueFrom() != null && expectVal.getExpectedValueTo() != null) {
				String expectedValueFrom = getExpressionOutput(expectVal.getExpectedValueFrom(), variables, null);
				expectedValueFrom = translateText(expectedValueFrom, txnLevelTranslations, projectLevelTranslations,
						language);

				String expectedValueTo = getExpressionOutput(expectVal.getExpectedValueTo(), variables, null);
				expectedValueTo = translateText(expectedValueTo, txnLevelTranslations, projectLevelTranslations,
						language);

				if (expectedValueFrom != null) {
					expectVal.setExpectedValueFrom(expectedValueFrom);
				}
				if (expectedValueTo != null) {
					expectVal.setExpectedValueTo(expectedValueTo);
				}
			}

		}
	}

	/**
	 * Returns null when the value is null or no translation matches, and callers treat null as
	 * "keep the original". The trimmed text is the lookup key. The transaction-level map for the
	 * language is tried first and the project-level map only if that gave nothing. The "tac:re:"
	 * marker is stripped before lookup and added back to a match.
	 */
	private String translateText(String value, Map<String, Map<String, String>> txnLevelTranslations,
			Map<String, Map<String, String>> projectLevelTranslations, String language) {
		String translateto = null;
		if (value != null) {
			boolean isRegexEnabled = false;
			if (value.startsWith("tac:re:")) {
				isRegexEnabled = true;
				value = value.substring("tac:re:".length());
			}
			String key = value.trim();
			if (txnLevelTranslations != null && txnLevelTranslations.containsKey(language)
					&& txnLevelTranslations.get(language) != null) {
				Map<String, String> langKeyWiseMap = txnLevelTranslations.get(language);
				if (!langKeyWiseMap.isEmpty() && langKeyWiseMap.containsKey(key)) {
					// Replacing only the key keeps surrounding spaces. With "tac:re: Save " and
					// Save mapped to Guardar, the key is "Save" and the result is "tac:re: Guardar
					// ".
					translateto = value.replace(key, langKeyWiseMap.get(key));
				}
			}
			if (translateto == null && projectLevelTranslations != null && projectLevelTranslations.containsKey(language)
					&& projectLevelTranslations.get(language) != null) {
				Map<String, String> langKeyWiseMap = projectLevelTranslations.get(language);
				if (!projectLevelTranslations.isEmpty() && langKeyWiseMap.containsKey(key)) {
					translateto = value.replace(key, langKeyWiseMap.get(key));
				}
			}
			if (isRegexEnabled && translateto != null) {
				translateto = "tac:re:" + translateto;
			}
		}
		return translateto;
	}

	/**
	 * The language comes from the run variable TAC_AUT_LANGUAGE, with the name matched ignoring
	 * case and the first match used. A missing, null or blank value falls back to ENGLISH.
	 */
	private String getDefaultLanguage() {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = ted.getValidationData();
		String language = null;
		if (validationData.containsKey("variables")) {
			@SuppressWarnings("unchecked")
			Map<String, String> variables = (Map<String, String>) validationData.get("variables");
			if (variables != null) {
				for (Map.Entry<String, String> entry : variables.entrySet()) {
					if ("TAC_AUT_LANGUAGE".equalsIgnoreCase((entry.getKey()))) {
						language = entry.getValue();
						break;
					}
				}
			}
		}
		if (language == null || language.trim().isEmpty()) {
			language = LocaleLanguages.ENGLISH.toString();
		}
		return language;
	}
	/**
	 * This method will set the expected value as expected for certain validations
	 * 
	 * @param expectVal
	 */
	private void setExpectedValForValidations(ValidationModel expectVal) {
		ValidationType valType = ValidationType.getValidationType(expectVal.getValidationType());
		// Context validations have no user-entered expected value, so a fixed status text is set
		// here for comparison.
		if (valType.equals(ValidationType.SWITCHTOCONTEXT)) {
			expectVal.setExpectedValue("Opened");
		} else if (valType.equals(ValidationType.RETURNFROMCONTEXT)) {
			expectVal.setExpectedValue("Closed");
			String failIf = expectVal.getFailIf();
			// When the browser is closed, failIf "1", "2" and "0" choose "Closed by TAC", "Already
			// Closed" and "Closed". Any other value keeps "Closed".
			if (expectVal.isCloseBrowser()) {
				if ("1".equals(failIf)) {
					expectVal.setExpectedValue("Closed by TAC");
				} else if ("2".equals(failIf)) {
					expectVal.setExpectedValue("Already Closed");
				} else if ("0".equals(failIf)) {
					expectVal.setExpectedValue("Closed");
				}
			} else {
				// Without closing the browser, "1" and "0" both expect "Returned" and "2" expects
				// "Already Closed". Any other value keeps "Closed".
				if ("1".equals(failIf) || "0".equals(failIf)) {
					expectVal.setExpectedValue("Returned");
				} else if ("2".equals(failIf)) {
					expectVal.setExpectedValue("Already Closed");
				}

			}
		} else if (valType.equals(ValidationType.FILEDOWNLOAD)) {
			expectVal.setExpectedValue("");
		}

	}

	/**
	 * Matches stopwatch keys exactly against the given name. A watch stored by
	 * toggleCheckpointStopWatch for checkpoint "login" is found only by passing
	 * "checkpoint_login". The result holds at most one ACTION entry, in milliseconds from
	 * StopWatch.getTime(), and is empty when nothing matches.
	 */
	public Map<WatchType, Long> getWatchTimings(String checkpointName) {
		TestRunExecutionData ted = TestRunExecutionData.getTestRunExecutionData();
		Map<String, StopWatch> lookup = ted.getStopWatchesMap();
		Map<WatchType, Long> checkpointWatches = new HashMap<>();
		for (Map.Entry<String, StopWatch> entry : lookup.entrySet()) {
			String key = entry.getKey();
			if (key.equals(checkpointName)) {
				StopWatch value = (StopWatch) entry.getValue();
				logger.info("Time {} for checkpoint {} ", value.getTime(), checkpointName);
				checkpointWatches.put(WatchType.ACTION, value.getTime());
			}
		}
		return checkpointWatches;
	}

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
				Map expectedValues = expectVal.getExpectedValues();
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
		if (isScreenshotRequired(expectVal, result, performValidation) && isValidationSavedInDb && testRunValidationId != null && testRunValidationId > 0 && (expectVal.isEntireScreen() || Boolean.FALSE.equals(performValidation))
				) {
			saveValidationScreenshot(response, ScreenshotType.SCREEN.getTypeName(), expectVal);
		}

	}
	
	/**
	 * Returns false when expectVal is null. A PASS or FAIL result needs its matching screenshot
	 * flag (a FAIL also takes the retry flag), and a performValidation explicitly set to false
	 * also requests one.
	 */
	private boolean isScreenshotRequired(ValidationModel expectVal, ValidationStatus result, Boolean performValidation) {
		boolean screenshotRequired = false;
		if(expectVal != null) {
			screenshotRequired = (ValidationStatus.PASS == result && expectVal.isPassScreenshot())
					|| (ValidationStatus.FAIL == result && (expectVal.isFailScreenshot() || expectVal.isRetryScreenshot()))
					|| (ValidationStatus.RETRYING == result && expectVal.isRetryScreenshot())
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

    /*
     * Turns an expected validation definition (ValidationModel) and the value captured at run time
     * (FrameworkValidationEntity) into maps that describe one validation outcome.
     * buildValidationPayload assembles the base payload from ids, the attribute name, the resolved
     * expected value and the source-adjusted actual value, reading test-run data from the shared
     * TestRunExecutionData singleton. recordValidationResult then fills a caller-supplied result map
     * with display forms of the expected and actual values, chosen by validation type. Variable,
     * status and failure-reason values all pass through putKeyValuePair, which sets the result's
     * keyValuePair entry and records the value against the validation position. File-download results
     * are built as two parallel string lists serialised to JSON, and mergeVariableDetails folds local
     * variable values into the server's variable list.
     */
	/**
	 * Holds the execution log list of the entity being recorded; recordValidationResult replaces
	 * it at the start and hands the same list back to the entity at the end.
	 */
	List<String> validationExecutionLogs = new ArrayList<>();

	/**
	 * Fills saveValidationResult with expectValue and actualValue and, depending on the branch,
	 * inputValue/outputValue wrappers, sourceCondition and keyValuePair; status is stored only
	 * when the model names a status parameter. The branch is picked first by validation type, then
	 * by whether a variable or status parameter is configured.
	 */
	private void recordValidationResult(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, ValidationStatus status) throws Exception {
		// Raw map of the current test run; only its variables entry is read here, in the branch
		// that has neither a variable nor a status parameter.
		Map TestRunExecutionDataMap = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		validationExecutionLogs = actualVal.getExecutionLogs();
		ObjectMapper om = new ObjectMapper();
		List actualValue = null;
		List outputData = null;
		InputOutputValue output = new InputOutputValue();
		InputOutputValue input = new InputOutputValue();
		String source = expectVal.getSource();
		// Multi-valued sources (option values, option labels, or value when every matched element
		// is checked) get the actual value as a list: a List is converted through ListUtility, a
		// string tagged tac:json: is expanded, and any other value becomes a one-element list. An
		// empty string leaves actualValue null.
		if (source != null) {
			if ("optionsValues".equals(source) || "optionsLabels".equals(source) ||
				("value".equals(source) && expectVal.isValidateAllElementInd())) {
				Object actualValObject = actualVal.getValue();
				if (!"".equals(actualValObject)) {
					if (actualValObject instanceof List) {
						actualValue = ListUtility.getListOfValuesFromString(actualValObject);
					} else {
						actualValue = new ArrayList();
						String actualValueStr = CommonUtility.getAsString(actualValObject);
						if (actualValueStr.startsWith("tac:json:")) {
							actualValue.addAll(ListUtility.getListOfValuesFromString(actualValueStr));
						} else {
							actualValue.add(actualValueStr);
						}
					}
				}
			}
		}
		// Display form of the actual value; for the length source it becomes a character count or
		// a list size, e.g. a captured "abcd" gives "4" and a three-item list gives "3".
		Object actualValueOfList = null;
		if (actualVal.getValue() != null) {
			if (actualVal.getValue() instanceof List) {
				List<String> value = new ArrayList<>();
				if (actualVal.getValue() != null) {
					List valueDet = ListUtility.getListOfValuesFromString(actualVal.getValue());
					String valueSize = String.valueOf((valueDet.size()));
					actualValueOfList = (outputData == null) ? actualVal.getValue()
							: outputData;
					actualValueOfList =
						(source != null && ContentValidationSource.length.name().equalsIgnoreCase(source))
								? valueSize : actualValueOfList;
				}

			} else {
				String actualValueStr = (outputData == null) ? CommonUtility.getAsString(actualVal.getValue())
						: outputData.toString();
				actualValueOfList =
					source != null && ContentValidationSource.length.name().equalsIgnoreCase(source)
							? String.valueOf(actualVal.getValue().toString().length()) : actualValueStr;
			}

		}

		// A list built for a multi-valued source overrides the display form computed above.
		if (actualValue != null) {
			if (actualValue instanceof List) {
				actualValueOfList = ListUtility.getListOfValuesFromString(actualValue);
			} else {
				actualValueOfList = String.join(",", actualValue);
			}
		}

		ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());
		AdditionalAttribute additionalAttribute =
			AdditionalAttribute.getAdditionalAttribute(expectVal.getAttributeId());
		// A CONTENT validation on the ERROR_MESSAGE attribute is reclassified, so the checks below
		// see ERRORMESSAGE rather than CONTENT.
		if (ValidationType.CONTENT.equals(validationType)
				&& AdditionalAttribute.ERROR_MESSAGE.equals(additionalAttribute)) {
			validationType = ValidationType.ERRORMESSAGE;
		}
		// File download results carry no variable value (null is passed, so createVariableMap adds
		// no entry) but still record the status parameter.
		if (ValidationType.FILEDOWNLOAD.equals(validationType)) {
			putFileDownloadResult(expectVal, actualVal, saveValidationResult);
			putVariableValue(expectVal, actualVal, saveValidationResult, null);
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}

		else if (ValidationType.CHECKPOINTPERFORMANCE.equals(validationType)) {
			// Only an endCheckpoint produces output; other checkpoint performance types leave the
			// result map untouched.
			if (expectVal.getType().equals("endCheckpoint")) {
				StringBuilder expectValue = new StringBuilder();
				// The expected text is formed from the configured action duration range under the
				// label Action; an empty builder means no range text, and expectValue stays empty.
				StringBuilder toExpectedValue =
					CheckpointPerformance.formExpectedValue("Action", expectVal.getActionDurationFrom(),
						expectVal.getActionDurationTo());
				if (toExpectedValue.length() > 0) {
					expectValue.append(toExpectedValue);
				}

			saveValidationResult.put("expectValue", expectValue);
			output.setData(actualVal.getValue());
			input.setData(expectValue);
				saveValidationResult.put("outputValue", output);
				saveValidationResult.put("inputValue", input);
				Map<WatchType, Long> durationMap = null;
				Long totalDuration = null;
				// The actual value is JSON mapping each WatchType to a duration; ACTION,
				// TRANSITION, WAITTIME and OTHERS are summed, with missing entries counted as
				// zero.
				if (actualVal.getValue() != null) {
					durationMap = om.readValue(CommonUtility.getAsString(actualVal.getValue()),
						new TypeReference<Map<WatchType, Long>>() {
						});

				}
				if (durationMap != null) {
					totalDuration = durationMap.getOrDefault(WatchType.ACTION, 0l)
							+ durationMap.getOrDefault(WatchType.TRANSITION, 0l)
							+ durationMap.getOrDefault(WatchType.WAITTIME, 0l)
							+ durationMap.getOrDefault(WatchType.OTHERS, 0l);
				}
				// Durations are divided by 1000 to show seconds, so they are read as milliseconds;
				// e.g. ACTION 1500 and WAITTIME 500 give "Duration is 2.0 seconds.".
				saveValidationResult.put("actualValue", "Duration is " + (totalDuration) / 1000.0F + " seconds.");
				putVariableValue(expectVal, actualVal, saveValidationResult, null);
				putStatus(expectVal, actualVal, saveValidationResult, status);
			}
		} else if (expectVal.getVariableName() == null && expectVal.getStatusParam() == null) {

			// With neither a variable nor a status parameter, only the plain expected/actual pair,
			// the run's variables and, for CONTENT and STATUS CODE types, the source condition
			// text are stored; putKeyValuePair is not called and no status is written.
			String actualData = null;
			if (expectVal.getValidationType().equals("CONTENT")
					|| "STATUS CODE".equalsIgnoreCase(expectVal.getValidationType())) {
				actualData = GenericValidation.changeExpectedValue(expectVal);
			}

		saveValidationResult.put("expectValue", expectVal.getExpectedValue());
			saveValidationResult.put("actualValue", actualValueOfList);
			saveValidationResult.put("keyValuePair", TestRunExecutionDataMap.get("variables"));
			saveValidationResult.put("sourceCondition", actualData);
		}

		else if (validationType == ValidationType.DETERMINELANGUAGE) {
			// Reached only when a variable or status parameter is set, since the branch above
			// catches the case with neither. Language detection shows the list of expected values
			// and renders the actual JSON probability map as "key: value" pairs joined with
			// commas.
			output.setData(actualValueOfList);
			input.setData(expectVal.getExpectedValues());
		saveValidationResult.put("expectValue", expectVal.getExpectedValues());
			saveValidationResult.put("outputValue", output);
			saveValidationResult.put("inputValue", input);
			String valueLang = null;
			if (actualVal.getValue() != null) {
				Map<String, Object> langProbability =
					om.readValue(CommonUtility.getAsString(actualVal.getValue()),
						new TypeReference<Map<String, Object>>() {
						});
				if (!langProbability.isEmpty()) {
					valueLang = langProbability.entrySet().stream().map(i -> {
						String fieldName = i.getKey();
						Object fieldValue = i.getValue();
						// Keys that EncryptUtil reports as secret parameters have their values
						// masked before display.
						if (EncryptUtil.isSecretParameterPresent(fieldName)) {
							fieldValue = "****";
						}
						return String.format("%s: %s", fieldName, fieldValue);
					}).collect(Collectors.joining(", "));

				}
			}
			saveValidationResult.put("actualValue", valueLang);
			logger.debug("expectVal: {}", expectVal);
			logger.debug("actualVal: {}", actualVal);
			// The variable receives the entity's detected language rather than the probability map
			// shown as actualValue.
			putVariableValue(expectVal, actualVal, saveValidationResult,
				resolveAssignedValue(expectVal.getVariableName(), actualVal.getLanguage(),
					expectVal.getVariableValueAssignType()));
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}
		else {

		// Default branch, used when a variable or status parameter is set for any type other than
		// file download, checkpoint performance and language detection.
		saveValidationResult.put("expectValue", expectVal.getExpectedValue());
			saveValidationResult.put("actualValue", actualValueOfList);
			output.setData(actualValueOfList);
			input.setData(expectVal.getExpectedValue());
			saveValidationResult.put("inputValue", input);
			saveValidationResult.put("outputValue", output);

			String actualData = null;
			if ("CONTENT".equals(expectVal.getValidationType())) {
				actualData = GenericValidation.changeExpectedValue(expectVal);
			}
			saveValidationResult.put("sourceCondition", actualData);
			// For a CONTENT validation on the length source with condition none, the variable
			// stores the character count of the actual value instead of the value itself, e.g.
			// "hello" stores "5".
			Object valueToSave = actualVal.getValue();
			if (actualVal.getValue() != null && expectVal.getValidationType() != null
					&& expectVal.getValidationType().equals("CONTENT") && expectVal.getSource() != null
					&& expectVal.getSource().equals(ContentValidationSource.length.name())
					&& expectVal.getConditionExpression() != null
					&& expectVal.getConditionExpression().equals("none")) {
				valueToSave = String.valueOf(CommonUtility.getAsString(actualVal.getValue()).length());
			}

			putVariableValue(expectVal, actualVal, saveValidationResult,
				resolveAssignedValue(expectVal.getVariableName(), valueToSave, expectVal.getVariableValueAssignType()));
			putStatus(expectVal, actualVal, saveValidationResult, status);
		}
		// Writes the log list captured at the start back onto the entity.
		actualVal.setExecutionLogs(validationExecutionLogs);
	}

	/**
	 * Every variable, status and reason write passes through here: the single-entry map (or an
	 * empty one when the name is empty or the value null) is passed to updateExistingVariables,
	 * whose result is stored as keyValuePair, and it is also handed to updateVariableDetail with
	 * the validation position. Each call overwrites keyValuePair, so when both a variable and a
	 * status are put, the map holds the later call's result.
	 */
	private void putKeyValuePair(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, String variableName, Object variableValue) {
		Map<String, Object> keyValuePairVariablePayload = createVariableMap(variableName, variableValue);
		saveValidationResult.put("keyValuePair", updateExistingVariables(keyValuePairVariablePayload));
		updateVariableDetail(keyValuePairVariablePayload, actualVal.getValidationPosition());
	}

	/**
	 * Returns an empty map rather than null when the name is empty or the value is null, so
	 * callers can always pass the result on.
	 */
	private Map<String, Object> createVariableMap(String variableName, Object variableValue) {
		Map<String, Object> variableMap = new HashMap<>();
		if (!CommonUtility.isEmpty(variableName) && variableValue != null) {
			variableMap.put(variableName, variableValue);
		}
		return variableMap;
	}

	/**
	 * correctedVal is the value to assign, not the raw actual value; callers pass null when
	 * nothing should be assigned.
	 */
	private void putVariableValue(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, Object correctedVal) {
		String variableName = expectVal.getVariableName();
		putKeyValuePair(expectVal, actualVal, saveValidationResult, variableName, correctedVal);
	}

	/**
	 * Stores the status under the name given by the model's status parameter; nothing is written
	 * when that parameter is absent.
	 */
	private void putStatus(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, ValidationStatus status) {
		String statusParam = expectVal.getStatusParam();
		if (statusParam != null) {
			putNamedParameter(expectVal, actualVal, saveValidationResult, statusParam, status);
		}
	}

	/**
	 * Same pattern as putStatus, keyed by the model's failure-reason parameter.
	 */
	private void putFailureReason(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, Object reason) {
		String statusReasonParam = expectVal.getValidationFailureReasonParam();
		if (statusReasonParam != null) {
			putNamedParameter(expectVal, actualVal, saveValidationResult, statusReasonParam, reason);
		}
	}

	private void putNamedParameter(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult, String parameterName, Object parameterValue) {
		if (parameterName != null) {
			putKeyValuePair(expectVal, actualVal, saveValidationResult, parameterName, parameterValue);
		}
	}

	/**
	 * Builds parallel lists of expected and actual descriptions and stores both as JSON array
	 * strings.
	 */
	private void putFileDownloadResult(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> saveValidationResult) throws JsonProcessingException {
		ObjectMapper om = new ObjectMapper();

		Boolean maybeMonitorAvailable = actualVal.isMonitorAvailable();
		// A missing monitor flag counts as available, so actual values are reported unless the
		// entity sets the flag to false.
		boolean monitorAvailable = maybeMonitorAvailable != null ? maybeMonitorAvailable : true;
		logger.debug("Monitor is {} avaiable for the File download validation.", monitorAvailable ? "" : "not ");

		List<String> expectedValues = new ArrayList<>();
		List<String> actualValues = new ArrayList<>();

		// When the model does not expect the file to exist, only its absence is checked; otherwise
		// the selected name, size and type checks are listed.
		if (!expectVal.isFileExists()) {
			collectFileExistence(true, expectedValues, actualVal, actualValues, monitorAvailable);
		} else {
			collectFileChecks(expectVal, actualVal, monitorAvailable, expectedValues, actualValues);
		}

		saveValidationResult.put("expectValue", om.writeValueAsString(expectedValues));
		saveValidationResult.put("actualValue", om.writeValueAsString(actualValues));
	}

	/**
	 * When no name, size or type check is selected, it falls back to a plain existence check that
	 * expects the file to exist.
	 */
	private void collectFileChecks(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		boolean fileCheckInd = expectVal.isFileNameChecked();
		boolean fileSizeInd = expectVal.isFileSizeChecked();
		boolean fileTypeInd = expectVal.isFileTypeChecked();
		if (fileCheckInd || fileSizeInd || fileTypeInd) {
			if (fileCheckInd) {
				collectFileNameCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}

			if (fileSizeInd) {
				collectFileSizeCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}
			if (fileTypeInd) {
				collectFileTypeCheck(expectVal, actualVal, monitorAvailable, expectedValue, actualValue);
			}
		} else {
			collectFileExistence(false, expectedValue, actualVal, actualValue, monitorAvailable);
		}
	}

	/**
	 * expectedInd true means the file is expected to be absent. The actual text comes from the
	 * entity's yes/no flag, and any other flag value counts as present when absence is expected
	 * and as absent otherwise; e.g. a null flag reports "File exists" in the first case and "File
	 * does not exist" in the second.
	 */
	private void collectFileExistence(boolean expectedInd, List<String> expectedValue,
			FrameworkValidationEntity actualVal, List<String> actualValue, Boolean monitorAvailable) {
		String expectedVexists = "File exists";
		String expectedNotExists = "File does not exist";
		String actualVals = "";
		expectedValue.add(expectedInd ? expectedNotExists : expectedVexists);
		if (expectedInd) {
			actualVals = "no".equals(actualVal.getFileExists()) ? expectedNotExists : expectedVexists;
		} else {
			actualVals = "yes".equals(actualVal.getFileExists()) ? expectedVexists : expectedNotExists;

		}
		addActualValue(monitorAvailable, actualValue, actualVals);
	}

	private void collectFileNameCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		String fileName = "File name = '%s'";
		String actualFileName = actualVal.getActualFileName();
		expectedValue.add(String.format(fileName, expectVal.getFileName()));
		addActualValue(monitorAvailable, actualValue, String.format(fileName, actualFileName));
	}

	private void collectFileSizeCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		StringBuilder expectedValues = new StringBuilder("File size :");
		boolean rangeInd = false;
		String sizeFrom = expectVal.getFileSizeFrom();
		String sizeTo = expectVal.getFileSizeTo();
		// Each bound is an expression that is resolved and then converted to int by
		// CommonUtility.getInt; a negative value leaves that bound out of the text. For from 10,
		// to 50 and unit kb the text is "File size : >= 10 KB and  <= 50 KB".
		int sizeFromVal = CommonUtility.getInt(getExpressionValueOfExpression(sizeFrom));
		int sizeToVal = CommonUtility.getInt(getExpressionValueOfExpression(sizeTo));
		String unit = expectVal.getFileSizeFormat().toUpperCase();
		if (sizeFromVal >= 0) {
			rangeInd = true;
			expectedValues.append(" >= ").append(sizeFromVal).append(" ").append(unit);
		}
		if (sizeToVal >= 0) {
			if (rangeInd) {
				expectedValues.append(" and ");
			}
			expectedValues.append(" <= ").append(sizeToVal).append(" ").append(unit);
		}
		expectedValue.add(expectedValues.toString());
		String actualFileSize = String.format("File size : %s", actualVal.getActualFileSize());
		addActualValue(monitorAvailable, actualValue, actualFileSize);
	}

	private void collectFileTypeCheck(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Boolean monitorAvailable, List<String> expectedValue, List<String> actualValue) {
		String fileType = "File type = %s";
		List<String> expectedFileTypes = expectVal.getFileTypes();
		String actualFileType = actualVal.getActualFileType();
		// A single type is shown on its own and several as "one of:" followed by a comma-separated
		// list; e.g. pdf and csv give "File type = one of: pdf, csv".
		if (expectedFileTypes.size() == 1) {
			expectedValue.add(String.format(fileType, expectedFileTypes.get(0)));
		} else {
			expectedValue.add(String.format(fileType, "one of: " + String.join(", ", expectedFileTypes)));
		}
		addActualValue(monitorAvailable, actualValue, String.format(fileType, actualFileType));
	}

	/**
	 * Without a monitor, the actual checks are replaced by one note that is added only once
	 * however many checks run, so the actual list can be shorter than the expected list.
	 */
	private void addActualValue(boolean monitorAvailable, List<String> actualValue, String actualValues) {
		if (monitorAvailable) {
			actualValue.add(actualValues);
		} else {
			if (actualValue.isEmpty()) {
				actualValue.add("This attribute did not trigger the download.");
			}
		}
	}

	/**
	 * Returns the base payload for one validation. Non-validation entries return early with the
	 * raw expected value, the actual value (an empty string when null) and doNotFailTestCase;
	 * validations have their expected value resolved against the run's variables and their actual
	 * value reshaped by source.
	 */
	private HashMap<String, Object> buildValidationPayload(ValidationModel expectVal, FrameworkValidationEntity actualVal)
			throws Exception {
		Map TestRunExecutionDataMap = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		ObjectMapper om = new ObjectMapper();
		HashMap payload = new HashMap();
		payload.put("position", actualVal.getValidationPosition());
		String attributePosition = actualVal.getPositionAttributeName();
		payload.put("attributeName", attributePosition);
		if (!CommonUtility.isEmpty(actualVal.getAssociateAttributeName())) {
			payload.put("associateAttributeName", actualVal.getAssociateAttributeName());
		}
		payload.put("transactionValidationId", expectVal.getValidationId());
		payload.put("testRunDetailID", TestRunExecutionDataMap.get("testRunDetailID"));
		Map<String, Object> properties = new HashMap<>();
		String attribute = null;
		// An attribute id of -1 marks a linked attribute, whose name is the entity's position
		// attribute name; any other id must match a known attribute or a TACException is thrown,
		// and a null id leaves attributeName null.
		if (Objects.equals(expectVal.getAttributeId(), Integer.valueOf(-1))) {
			attribute = attributePosition;
			properties.put("linkedAttribute", true);
		} else if (expectVal.getAttributeId() != null) {
			Attribute attributeDetail = findAttributeById(expectVal.getAttributeId().intValue());
			if (attributeDetail == null) {
				throw new TACException(String.format("Attribute for Id : %d is null or empty", expectVal.getAttributeId()));
			}
			attribute = attributeDetail.getName();
		}
		properties.put("attributeName", attribute);
		properties.put("executionOrder", actualVal.getExecutionOrder());
		payload.put("properties", properties);
		payload.put("testRunValidationId", actualVal.getTestRunValidationId());
		payload.put("validationLinkId", actualVal.getValidationLinkId());
		// Stamped when the payload is built, not when the value was captured.
		payload.put("validationTime", new Date());
		payload.put("actionOnFailure", actualVal.getActionOnValidationFailure());
		payload.put("parentActionId", actualVal.getParentActionId());
		payload.put("runAProgramActionFailureDetail", actualVal.getFailureMessage());
		if (actualVal.getCurrentIterator() != null) {
			payload.put("currentIterator", actualVal.getCurrentIterator());
		}
		if (!expectVal.isValidation()) {
			Object actual = "";
			payload.put("expectValue", expectVal.getExpectedValue());
			if (actualVal.getValue() != null) {
				actual = actualVal.getValue();
			}
			payload.put("actualValue", actual);
			payload.put("doNotFailTestCase", expectVal.getDoNotFailTestCase());
			return payload;
		}
		Map<String, Object> variables =
			(Map) TestRunExecutionDataMap.get("variables");
		// Called before getExpectedValue is read, so the value it leaves on the model is the one
		// used below.
		setExpectedValForValidations(expectVal);
		if (expectVal.getExpectedValue() != null) {
			ValidationType validationType = ValidationType.getValidationType(expectVal.getValidationType());
			// ERRORMESSAGE with allOf, anyOf or noneOf stores the expected value as a JSON array
			// of objects; each object's expectedValue is resolved through getExpressionOutput with
			// the current sequence id, and the payload gets the resulting list of strings.
			if (validationType == ValidationType.ERRORMESSAGE &&
					(expectVal.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.allOf.name())
							|| expectVal.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.anyOf.name())
							|| expectVal.getConditionExpression()
							.equalsIgnoreCase(ValidationComparisonType.noneOf.name()))) {
				List<Map<String, String>> expectedValues = om.readValue((String) expectVal.getExpectedValue(),
					new TypeReference<List<Map<String, String>>>() {
					});
				List<String> errorMessage = new ArrayList<>();
				for (Map<String, String> expected : expectedValues) {
					errorMessage.add(getExpressionOutput(expected.get("expectedValue"), variables,
						actualVal.getCurrentSeqId()));
				}
				payload.put("expectValue", errorMessage);
			} else {
				// Expected values for in and notIn, and for language detection, are kept as given;
				// other conditions replace the model's expected value with the resolved one, which
				// later steps then read from the model.
				if (validationType != ValidationType.DETERMINELANGUAGE &&
						expectVal.getConditionExpression() != null &&
						!expectVal.getConditionExpression()
								.equalsIgnoreCase(ValidationComparisonType.in.name()) &&
						!expectVal.getConditionExpression()
								.equalsIgnoreCase(ValidationComparisonType.notIn.name()))
				{
					expectVal.setExpectedValue(resolveExpectedValue(variables, expectVal));
				}
				payload.put("expectValue", expectVal.getExpectedValue());
			}
		} else {
			// With no single expected value, the between conditions resolve both bounds in place
			// on the model and show them as "From: x To:y"; e.g. bounds 5 and 9 give "From: 5
			// To:9". Other conditions leave expectValue out of the payload.
			if (expectVal.getConditionExpression() != null && (expectVal
					.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.inBetween.name()) || expectVal
							.getConditionExpression().equalsIgnoreCase(ValidationComparisonType.notBetween.name()))) {
				expectVal.setExpectedValueFrom(getExpressionOutput(expectVal.getExpectedValueFrom(), variables,
					actualVal.getCurrentSeqId()));
				expectVal.setExpectedValueTo(getExpressionOutput(expectVal.getExpectedValueTo(), variables,
					actualVal.getCurrentSeqId()));
				Object expectedValue = "From: " + expectVal.getExpectedValueFrom() + " To:" + expectVal.getExpectedValueTo();
				payload.put("expectValue", expectedValue);
			}

		}
		if (actualVal.getValue() != null) {
			// A list result from source extraction is stored as a string with the tac:json:
			// prefix, the same marker that recordValidationResult checks for when rebuilding a
			// list.
			Object actualval = getActualValueBySource(expectVal.getSource(), actualVal.getValue());
			String prefixtoEmbed = null;
			if (actualval instanceof List)
			{
				prefixtoEmbed = "tac:json:" + actualval;
			}

			actualval = (prefixtoEmbed != null) ? prefixtoEmbed : actualval;
			payload.put("actualValue", actualval);
		}
		if (expectVal.getDoNotFailTestCase() != null) {
			payload.put("doNotFailTestCase", expectVal.getDoNotFailTestCase());
		}
		return payload;
	}

	/**
	 * Wraps the run's variableDetail entry under the key variables; the map is empty when the run
	 * holds no such entry.
	 */
	private Map<String, Object> getVariableDetails() throws Exception {
		Map TestRunExecutionDataMap =
			TestRunExecutionData.getTestRunExecutionData().getValidationData();
		Map<String, Object> payloadMap = new HashMap();
		if (TestRunExecutionDataMap.containsKey("variableDetail")) {
			payloadMap.put("variables", TestRunExecutionDataMap.get("variableDetail"));
		}
		return payloadMap;
	}

	/**
	 * For each local variable, the first server entry with the same name gets the value as both
	 * its initial and final value and has its secret flag refreshed; names not found are appended
	 * as new entries. variableDetailKey maps each name to the index of its entry in the server
	 * list.
	 */
	private void mergeVariableDetails(Map<String, Object> localVariables, List<VariableFormationDto> servervariabledetail,
			Map<String, Integer> variableDetailKey) throws Exception {
		ObjectMapper om = new ObjectMapper();
		for (Map.Entry m : localVariables.entrySet()) {
			boolean bool = false;
			for (int i = 0; i < servervariabledetail.size(); i++) {
				if (servervariabledetail.get(i).getVariableName().equals(m.getKey())) {
					servervariabledetail.get(i).setInitial_value(m.getValue());
					servervariabledetail.get(i).setFinal_value(m.getValue());
					servervariabledetail.get(i).setSecretParameterInd(EncryptUtil.isSecretParameterPresent((String) m.getKey()));
					variableDetailKey.put((String) m.getKey(), i);
					bool = true;
					break;
				}
			}
			if (!bool) {
				VariableFormationDto variableFormationDto = new VariableFormationDto();
				variableFormationDto.setInitial_value(m.getValue());
				variableFormationDto.setFinal_value(m.getValue());
				variableFormationDto.setVariableName((String) m.getKey());
				variableFormationDto.setSecretParameterInd(EncryptUtil.isSecretParameterPresent((String) m.getKey()));

				servervariabledetail.add(variableFormationDto);
				variableDetailKey.put((String) m.getKey(), servervariabledetail.indexOf(variableFormationDto));
			}
		}
	}

    /*
     * Runs the agent's side of a test run: it keeps the run's variable table in the shared per-run
     * validation data, posts validation results, response data and screenshots to the server through
     * RestUtil, fetches the next agent command and fills it in from the run's cached project and
     * transaction JSON. Variable updates keep three validation-data entries in step: the name-to-value
     * map under "variables", the VariableFormationDto list under "variableDetail" and the
     * name-to-index map under "variableDetailKey". Saving a validation result first records the
     * execution id it carries as the current one, which later screenshot calls read. Framework launch
     * commands are built from configuration properties by replacing placeholder tokens in a fixed
     * order.
     */
  /**
   * Merges each name/value pair into the run's variable table. A name already in the index map has
   * its existing detail updated in place; a new name gets a new detail appended and its list index
   * recorded. The position is set only when not null, so passing null keeps a previously stored
   * position. "variableDetail" and "variables" must already exist in the validation data, since
   * both are used without a null check; only the index map is created when absent.
   */
  @Override
  public void updateVariableDetail(Map<String, Object> variableMap, String position) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    List<VariableFormationDto> variableDetailList =
        (List<VariableFormationDto>) validationData.get("variableDetail");
    Map<String, Integer> variableDetailKey =
        (HashMap<String, Integer>) validationData.get("variableDetailKey");
    Map<String, Object> variableMapNew = (Map<String, Object>) validationData.get("variables");
    // The new index map is stored back into the validation data after the loop.
    if (variableDetailKey == null) {
      variableDetailKey = new HashMap<>();
    }
    VariableFormationDto variableDetail = null;
    for (Map.Entry<String, Object> entry : variableMap.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (variableDetailKey.containsKey(key)) {
        // The stored index points into variableDetailList, so the list and the index map must grow
        // together; removing or reordering list entries would send these lookups to the wrong
        // variable.
        variableDetail = variableDetailList.get(variableDetailKey.get(key));
        // The secret flag is recomputed from the name on every update, not kept from earlier.
        variableDetail.setSecretParameterInd(EncryptUtil.isSecretParameterPresent(key));
        variableDetail.setFinal_value(value);
      } else {
        variableDetail = new VariableFormationDto();
        variableDetail.setVariableName(key);
        variableDetail.setFinal_value(value);
        variableDetail.setSecretParameterInd(EncryptUtil.isSecretParameterPresent(key));
        // Adding to List
        variableDetailList.add(variableDetail);
        // Records the position indexOf reports for the new detail, so later updates with the same
        // name reach it directly; with three entries already present it is stored under index 3.
        variableDetailKey.put(key, variableDetailList.indexOf(variableDetail));
      }
      if (position != null) {
        variableDetail.setPosition(position);
      }
      // In both branches the detail is already in the list, so this writes the same object back
      // into its recorded slot rather than adding anything.
      variableDetailList.set(variableDetailKey.get(key), variableDetail);
      // The plain name-to-value map is updated alongside the detail list; a name seen again
      // overwrites its earlier value.
      variableMapNew.put(key, value);
    }
    // Putting the three structures back matters mostly for an index map created above; the other
    // two are the same objects that were read.
    validationData.put("variables", variableMapNew);
    validationData.put("variableDetail", variableDetailList);
    validationData.put("variableDetailKey", variableDetailKey);
  }

  /**
   * Single-variable form; wraps the pair in a one-entry map so both forms follow the same update
   * rules.
   */
  @Override
  public void updateVariableDetail(String variableName, Object actualValue, String position) {
    Map<String, Object> variableMap = new HashMap<>();
    variableMap.put(variableName, actualValue);
    updateVariableDetail(variableMap, position);
  }

  /**
   * Copies every pair into the existing "variables" map and returns that same map; returns null
   * and stores nothing when the validation data has no "variables" entry.
   */
  private HashMap<String, Object> updateExistingVariables(Map<String, Object> variableMap) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    HashMap<String, Object> variables = null;
    if (validationData.containsKey("variables")) {
      variables = (HashMap<String, Object>) validationData.get("variables");
      for (Map.Entry<String, Object> newVariable : variableMap.entrySet()) {
        variables.put(newVariable.getKey(), newVariable.getValue());
      }
    }
    return variables;
  }

  /**
   * Computes the value to store for key from its assignment type and its current value in the
   * run's "variables" map. ADD sums numbers or joins text, APPEND puts the old text first, and the
   * two APPEND_MULTIPLE types build lists; any other type returns actualVal unchanged.
   */
  private Object resolveAssignedValue(String key, Object actualVal, int assignmentType) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    HashMap<String, Object> variables = (HashMap<String, Object>) validationData.get("variables");
    Object value = getExistingVariableValue(key, actualVal, assignmentType, variables);

    Object actualValue = (Object) actualVal;

    // For ADD with existing "5" and new value 3 the result is "8"; for APPEND with existing "ab"
    // and new "cd" it is "abcd".
    if (assignmentType == VariableAssignment.ADD.getAssignmentType())
      actualValue = addOrConcatValue(actualVal, value);
    else if (assignmentType == VariableAssignment.APPEND.getAssignmentType())
      actualValue = concatenateWithExisting(actualVal, value, actualValue);
    else if (assignmentType == VariableAssignment.APPEND_MULTIPLE_NEW.getAssignmentType()) actualValue = createListFromValues(actualVal, value);
    else if (assignmentType == VariableAssignment.APPEND_MULTIPLE_EXISTING.getAssignmentType()) actualValue = appendValue(actualVal, value);
    return actualValue;
  }

  /**
   * The <tac:inherit-value> marker counts as empty text, so the marker followed by "x" gives "x".
   * With no existing value, the third argument is returned as passed, which resolveAssignedValue
   * sets to actualVal.
   */
  private Object concatenateWithExisting(Object actualVal, Object variableValueObject, Object value) {
    if (variableValueObject != null) {
      if (variableValueObject.toString().equalsIgnoreCase("<tac:inherit-value>"))
        variableValueObject = "";
      value = CommonUtility.getAsString(variableValueObject) + (actualVal);
    }
    return value;
  }

  /**
   * Returns the stored value when present and non-null. When it is missing, an Integer new value
   * gets a start of 0 so ADD can sum from zero; any other new value gets null.
   */
  private Object getExistingVariableValue(String key, Object actualVal, int assignmentType, HashMap<String, Object> variables) {
    Object value = null;
    if (variables != null && variables.get(key) != null) {
      if (assignmentType == VariableAssignment.APPEND_MULTIPLE_NEW.getAssignmentType()
          && assignmentType == VariableAssignment.APPEND_MULTIPLE_EXISTING.getAssignmentType())
        value = variables.get(key);
      else value = variables.get(key);
    } else if (actualVal instanceof Integer) value = 0;
    return value;
  }

  /**
   * Adds numerically only when the existing value is numeric text and the new value is an Integer;
   * the sum is taken as a double, so "2.5" plus 1 gives "3.5". In every other case the two are
   * joined as strings, old value first.
   */
  private Object addOrConcatValue(Object actualVal, Object variableValueObject) {
    Object actualValue;
    String value = CommonUtility.getAsString(variableValueObject);
    if (value != null
        && CustomExpressions.DEFAULT.isNumber(value)
        && ((actualVal instanceof Integer))) {
      Double totValue = Double.valueOf(value) + (((Number) actualVal).doubleValue());
      actualValue = String.valueOf(totValue);
      // totValue % 1 is zero only for whole numbers, which are returned as int text so "2" plus 3
      // gives "5" rather than "5.0".
      if (totValue % 1 == 0) {
        return String.valueOf(totValue.intValue());
      }
    }
    else {
      actualValue = CommonUtility.getAsString(variableValueObject) + actualVal;
    }
    return actualValue;
  }

  /**
   * For APPEND_MULTIPLE_EXISTING, a non-empty scalar existing value is expanded into a list first,
   * while a List or missing existing value goes through buildValueList, which drops inherit
   * markers.
   */
  private Object appendValue(Object actualVal, Object variableValueObject) {
      Object value;
      if (variableValueObject != null && !"".equals(variableValueObject) && !(variableValueObject instanceof List)) {
        value = extendList(actualVal, variableValueObject);
      } else {
        value = buildValueList(actualVal, variableValueObject);
      }
    return value;
  }

  /**
   * Turns the existing value into trimmed strings, skipping nulls and the <tac:inherit-value>
   * marker, then appends the new values through addToList; a null existing value starts from an
   * empty list.
   */
  private Object buildValueList(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    if (variableValueObject != null) {
      List<String> valueList = ListUtility.getListOfValuesFromString(variableValueObject);
      if (!CommonUtility.isEmpty(valueList))
        for (String value : valueList) {
          if (value == null || value.equalsIgnoreCase("<tac:inherit-value>")
              || "".equals(variableValueObject)) continue;
          variableValueList.add(value.trim());
        }
    }
    return addToList(actualVal, variableValueList);
  }

  /**
   * Appends the new value or values to the given list and returns that same list. A List, or text
   * containing tac:json:, is expanded into its elements; any other value is added as one string.
   * Expansion failures are rethrown as TACException.
   */
  private List<String> addToList(Object actualVal, List<String> variableValueList) {
    if (!"".equals(actualVal)) {
      String val = CommonUtility.getAsString(actualVal);
      if ((actualVal instanceof List) || val.contains("tac:json:")) {
        try {
          List<String> newList = ListUtility.getListOfValuesFromString(actualVal);
          variableValueList.addAll(newList);
        } catch (Exception e) {
          throw new TACException(e);
        }
      } else variableValueList.add(CommonUtility.getAsString(actualVal));
    }
    return variableValueList;
  }

  /**
   * Starts from the existing value's elements unless it is the inherit marker, then adds the new
   * values through addToList.
   */
  private Object extendList(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    String variableValue = CommonUtility.getAsString(variableValueObject);
    if (!variableValue.equalsIgnoreCase("<tac:inherit-value>")) {
      List<String> valueList = ListUtility.getListOfValuesFromString(variableValue);
      variableValueList.addAll(valueList);
    }
    addToList(actualVal, variableValueList);
    return variableValueList;
  }

  /**
   * For APPEND_MULTIPLE_NEW the result holds only the new values: a List is expanded, a String
   * becomes a one-element list and other types give an empty list. Nothing is added when there is
   * no existing value or it is the inherit marker, so in those cases the result is an empty list.
   */
  private Object createListFromValues(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    if (variableValueObject != null && !variableValueObject.toString().equalsIgnoreCase("<tac:inherit-value>") && !"".equals(actualVal))
      if (actualVal instanceof List) {
        try {
          variableValueList = ListUtility.getListOfValuesFromString(actualVal);
        } catch (Exception e) {
          throw new TACException(e);
        }
      } else if (actualVal instanceof String) {
        variableValueList.add(CommonUtility.getAsString(actualVal));
      }
    return variableValueList;
  }

  /**
   * Posts one validation result for this agent and returns the server's raw response text. The
   * tac_execution_id in its keyValuePair map, if present, becomes the current execution id before
   * the post, so later calls reading the current id see this run.
   */
  @Override
  public String sendSaveRequest(Map<String, Object> saveValidationResult) {
    String agentId = LoadConfigFile.getAgentId();
    logger.debug("Updating validation result to server : {}", saveValidationResult);
    setCurrentExecutionIdFromMap((Map<?, ?>) saveValidationResult.get("keyValuePair"));
    return this.restUtil.postData("/tre/saveTestStepResultValidation/" + agentId,
        saveValidationResult, String.class);
  }

  @Override
  public List<String> sendValidationStatusResultRequest(
      List<ValidationStatusResultWrapper> validationStatusResultList) {
    // Null or empty input returns an empty list without calling the server.
    if (CommonUtility.isEmpty(validationStatusResultList))
      return new ArrayList<>();
    
    List<Map<String, Object>> results = validationStatusResultList.stream()
        .map(ValidationStatusResultWrapper::getSaveValidationResult).collect(Collectors.toList());
    logger.debug("Updating validation result to server : {}", results);

    // Only the first result's keyValuePair sets the current execution id, so all results in one
    // batch are treated as a single execution.
    setCurrentExecutionIdFromMap((Map<?, ?>) results.get(0).get("keyValuePair"));
    // Unlike sendSaveRequest, no agent id is added to this path.
    String response = this.restUtil.postData("/tre/saveTestStepResultValidations/", results, String.class);
    List<String> ids = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      // The response must be a JSON array of id strings; a parse failure is logged and gives an
      // empty list rather than an exception.
      ids = mapper.readValue(response, new TypeReference<List<String>>() {
      });
    } catch (Exception e) {
      logger.error("error parsing response", e);
    }
      
    return ids == null ? new ArrayList<String>() : ids;
  }

  /**
   * The id must be a String holding an integer; any other type or text makes the cast or parseInt
   * throw, which ends the calling save before its post.
   */
  private void setCurrentExecutionIdFromMap(Map<?, ?> saveValidationResult) {
    if (saveValidationResult != null) {
      Object testRunExecutionID = saveValidationResult.get("tac_execution_id");
      if (testRunExecutionID != null)
        TestRunExecutionData.setCurrentTestRunExecutionId(Integer.parseInt((String) testRunExecutionID));
    }
  }

  /**
   * Builds a name such as Validation-42-actual, or Validation-42-Retry_2-actual when the retry
   * count is 2, and passes it to getScreenshot with the current execution id and the run's
   * sensitive flag. Double quotes are removed from the id first, so a quoted 42 becomes 42. Any
   * failure is logged and not rethrown.
   */
  public void saveValidationScreenshot(
      String validationId, String actualOrExpectedImage, ValidationModel val) throws Exception {
    try {
      validationId = validationId.replace("\"", "");
      String name = "";
      int currentTestRunExecutionId =
          TestRunExecutionData.getCurrentTestRunExecutionId();
      boolean isSensitiveTransaction = TestRunExecutionData.getTestRunExecutionData().isSensitiveTransaction();
      name = "Validation-" + validationId + "-" + actualOrExpectedImage;
      if(val.getValidationRetryCount() > 0){
        name = "Validation-" + validationId + "-Retry_" + val.getValidationRetryCount() + "-" + actualOrExpectedImage;
      }
      getScreenshot(currentTestRunExecutionId, name, isSensitiveTransaction, null);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Names the image Attribute-<testRunValidationId>-<actualOrExpectedImage> and takes it under the
   * current execution id; failures are logged, not rethrown.
   */
  public void saveAttributeScreenshot(
      AttributeStatus status, String actualOrExpectedImage, AttributeStatusDTO attr)
      throws Exception {
    try {
      String name = "";
      int currentTestRunExecutionId =  TestRunExecutionData.getCurrentTestRunExecutionId();
      boolean isSensitiveTransaction = TestRunExecutionData.getTestRunExecutionData().isSensitiveTransaction();
      name = "Attribute-" + attr.getTestRunValidationId() + "-" + actualOrExpectedImage;
      getScreenshot(currentTestRunExecutionId, name, isSensitiveTransaction, null);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Stamps the response with the run's testRunDetailID from the validation data and posts it. A
   * missing or non-numeric id, or a failed post, is logged and swallowed, so callers cannot tell
   * whether the data was saved.
   */
  @Override
  public void saveResponseData(ApiResponseDTO apiResponseDTO) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    try {
      Object testRunDetailID = validationData.get("testRunDetailID");
      Objects.requireNonNull(testRunDetailID, "Test run detail id must not be null");
      apiResponseDTO.setTestRunDetailID(Integer.parseInt(testRunDetailID.toString()));
      LoadConfigFile.getAgentId();
      this.restUtil.postData("saveResponseData", apiResponseDTO, String.class);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Asks the server for this agent's next command. Only test case execution commands are enriched:
   * the cached execution plan and transaction JSON for that command's execution id are merged into
   * its data map in place. A null response is returned as is.
   */
  @Override
  public AgentCommand getNextCommand(String agentId) throws Exception {
    AgentCommand agentCommand =
        this.restUtil.getData("getNext/" + agentId, AgentCommand.class);
    if (agentCommand != null && agentCommand.getPhase() == AgentTestRunExecutionPhase.TestcaseExecution) {
      int currentTestRunExecutionId = agentCommand.getTestRunExecutionId();
      Map<String, Object> data = agentCommand.getData();
      this.getUpdatedJsonWithExecutionPlan(currentTestRunExecutionId, data);
      this.applyTransactionIds(currentTestRunExecutionId, data);
    }
    return agentCommand;
  }

  /**
   * Fetches the next admin command for this agent and returns it without any enrichment.
   */
  @Override
  public AgentCommand getAdminNextCommand(String agentId) throws Exception {
    AgentCommand agentCommand =
        this.restUtil.getData("getNextAdminCommand/" + agentId, AgentCommand.class);
    return agentCommand;
  }

  /**
   * When a global debug mode is set for the run, it overrides the command's own flag and the old
   * and new values are logged; a null command or no global setting leaves everything as it is.
   */
  @Override
  public void validateDebugModeInd(AgentCommand agentCommand) {
    if (agentCommand != null) {
      Map<String, Object> data = agentCommand.getData();
      Boolean debugMode = TestRunExecutionData.getTestRunExecutionData().getDebugMode();
      if (debugMode != null) {
        Boolean debugModeInd = agentCommand.isDebugModeInd();
        agentCommand.setDebugModeInd(debugMode);
        logger.info(
            "Changing the debug mode of agent command from {} to {} as globally changed.",
            debugModeInd,
            debugMode);
        if (data != null) {
          TestStep testStep = new ObjectMapper().convertValue(data, TestStep.class);
          // The execution plan's flag takes precedence; the step's own flag is set only when there
          // is no plan and the step already carries one.
          if (testStep.getExecutionPlan() != null) {
            ((Map<String, Object>) data.get("executionPlan")).put("debugModeInd", debugMode);
          } else if (testStep.getDebugModeInd() != null) {
            data.put("debugModeInd", debugMode);
          }
        }
      }
    }
  }

  /**
   * Fills in the execution plan from the run's project cache when the command has a projectId but
   * no plan. The key is projectId-type, e.g. "12-web"; the cached JSON is parsed into a map under
   * "executionPlan" and projectId is removed. Nothing changes when a plan exists, the key is not
   * cached, or the tool has project-level caching on. "tool" must be present whenever the first
   * three checks pass, since its toString is called.
   */
  @Override
  public void getUpdatedJsonWithExecutionPlan(int currentTestRunExecutionId, Map<String, Object> data) throws JsonProcessingException {
    Map<String, Object> projectMap = TestRunExecutionData.getTestRunExecutionData(currentTestRunExecutionId).getProjectOrMap();
    String projectTypeKey = buildMapProjectTypeKey(data);
    if (!data.containsKey("executionPlan") && data.containsKey("projectId")
        && projectMap.containsKey(projectTypeKey) && !isProjectLevelCaching(data.get("tool").toString())) {
      data.put(
          "executionPlan",
          new ObjectMapper()
              .readValue(projectMap.get(projectTypeKey).toString(), new TypeReference<HashMap<String, Object>>() {
              }));
      data.remove("projectId");
    }
  }

  /**
   * Missing parts become empty strings, so projectId 12 with no type gives "12-", and neither
   * gives "-".
   */
  private String buildMapProjectTypeKey(Map<String, Object> data) {
    String projectId = "";
    if (data.containsKey("projectId")) projectId = data.get("projectId").toString();
    projectId += "-";
    String type = "";
    if (data.containsKey("type")) type = data.get("type").toString();
    projectId += type;
    return projectId;
  }

  /**
   * Same projectId-type key as buildMapProjectTypeKey but read from an ExecutionPlan, so both
   * match for the same project and type.
   */
  private String buildPlanProjectTypeKey(ExecutionPlan data) {
    String projectId = "";
    if (data.getProjectId() != null) projectId = data.getProjectId().toString();
    projectId += "-";
    String type = "";
    if (data.getType() != null) type = data.getType().toString();
    projectId += type;
    return projectId;
  }

  /**
   * Returns the first cached project JSON of the current run whose key starts with projectId and a
   * dash, whatever its type; with several types cached, the map's iteration order decides. Returns
   * "{}" when none match.
   */
  private String findProjectJsonByPrefix(String projectId) {
    Map<String, Object> projectMap = TestRunExecutionData.getTestRunExecutionData()
        .getProjectOrMap();
    String response = "{}";
    for (String key : projectMap.keySet()) {
      if (key.startsWith(projectId + "-")) {
        response = projectMap.get(key).toString();
        break;
      }
    }
    return response;
  }

  /**
   * Replaces ORjson's "transactionIds" with the matching cached transaction JSON, appended to the
   * existing "transactions" list, then drops the ids. Ids are looked up as strings, so 7 matches
   * key "7"; uncached ids are skipped. "transactions" must already be a list whenever
   * "transactionIds" is present. Skipped when the tool has transaction-level caching on.
   */
  private void applyTransactionIds(int currentTestRunExecutionId, Map<String, Object> data)
      throws JsonProcessingException {
    Map<String, Object> transactionMap = TestRunExecutionData.getTestRunExecutionData(currentTestRunExecutionId).getTransactionOrMap();
    if (data.containsKey("ORjson")
        && !isTransactionLevelCaching(data.get("tool").toString())) {
      Map<String, Object> orJson = (Map<String, Object>) data.get("ORjson");
      if (orJson.containsKey("transactionIds")) {
        List<Integer> transactionIds = (List<Integer>) orJson.get("transactionIds");
        List<Object> transactions = (List<Object>) orJson.get("transactions");
        transactionIds.forEach(
            transactionId -> {
              if (transactionMap.containsKey(String.valueOf(transactionId)))
                transactions.add(transactionMap.get(String.valueOf(transactionId)));
            });
        orJson.put("transactions", transactions);
        orJson.remove("transactionIds");
      }
      data.put("ORjson", orJson);
    }
  }

  /**
   * Builds the launch command as bash -c, or cmd.exe /c on Windows, with the configured execute
   * command for the framework as the single argument. Debug is on when the caller forces it or the
   * agent runs in debug mode.
   */
  private String[] buildDebugCommand(String framework, Boolean inForceDebugMode, String agentId) {
    Boolean isDebugMode = inForceDebugMode != null ? inForceDebugMode : Boolean.FALSE;
    isDebugMode = isDebugMode || AgentApplication.isDebugMode();
    String cmd = "bash";
    String arg = "-c";
    if (CommonUtility.getOperatingSystem().equals(OperatingSystem.WINDOWS)) {
      cmd = "cmd.exe";
      arg = "/c";
    }
    String commands =
        LoadConfigFile.getInstance()
            .getPropertyAsString(getExecuteCommandKey(framework));
    // Ensures at least the unnumbered debug token exists, so the loop below always has a slot to
    // fill or remove.
    if (!commands.contains("${DEBUG-OPTION}")) commands += " ${DEBUG-OPTION}";
    if (commands.contains("${CLASSPATH}"))
      commands = commands.replace("${CLASSPATH}", getFrameworkClassPath(framework));
    // The certificate option is used only when data/certs/data.jks exists under the base directory
    // and a certOption property is set; its <<FOLDER-PATH>> marker becomes the keystore's absolute
    // path, otherwise the token becomes empty.
    if (commands.contains("${CERT-OPTION}")) {
      File certificate =
          new File(CommonUtility.getBaseDir(), "data" + File.separator + "certs" + File.separator + "data.jks");
      String debugCommand = "";
      if (certificate.exists()) {
        debugCommand =
            LoadConfigFile.getInstance()
                .getPropertyAsString(getFrameworkPropertyKey(framework, "certOption"));
        if (debugCommand != null && !debugCommand.isEmpty())
          debugCommand =
              debugCommand.replace("<<FOLDER-PATH>>", certificate.getAbsolutePath());
          
      }
      if (debugCommand != null && !debugCommand.isEmpty()) {
        logger.info("Certificate file found at {}. Using certificate option in command: {}",
            certificate.getAbsolutePath(), debugCommand);
      } else {
        debugCommand = "";
        logger.warn("Certificate file not found at {}. Skipping certificate option in command.",
            certificate.getAbsolutePath());
      }
      commands = commands.replace("${CERT-OPTION}", debugCommand);
    }

    // Replace ${DEBUG-OPTION}, ${DEBUG-OPTION-0}, ... until no more numbered options are configured
    int count = -1;
    // count -1 handles the unnumbered token; each later pass handles the -count suffix, and the
    // loop leaves only through the return below.
    while (true) {
      String debugCommand =
          LoadConfigFile.getInstance()
              .getPropertyAsString(
                  getFrameworkPropertyKey(framework, "debugOption" + (count == -1 ? "" : "-" + count)));

      String nonDebugCommand =
          LoadConfigFile.getInstance()
              .getPropertyAsString(
                  getFrameworkPropertyKey(
                      framework, "noDebugOption" + (count == -1 ? "" : "-" + count)));

      String commandTobeReplaced = "${DEBUG-OPTION" + (count == -1 ? "" : "-" + count) + "}";

      boolean matchingFoundCommand = false;
      if (debugCommand != null && !debugCommand.trim().isEmpty()) {
        matchingFoundCommand = true;
      } else {
        debugCommand = "";
        // For uft, the unnumbered slot falls back to --debug and --no-debug when nothing is
        // configured.
        if (count == -1 && "uft".equals(framework)) {
          debugCommand = "--debug";
          matchingFoundCommand = true;
        }
      }
      
      // Binding port 0 lets the OS pick a free port, which is read and released at once; if
      // binding fails, a random port from 13000 to 22999 is used. The port is not held, so another
      // process could take it before the framework starts.
      if (debugCommand != null && debugCommand.contains("${DYNAMIC-PORT}")) {
        int port = 0;
        try (ServerSocket serverSocket = new ServerSocket(port)) {
          port = serverSocket.getLocalPort();
        } catch (IOException e) {
          port = 13000 + (int) (10000 * Math.random());
        }
        debugCommand = debugCommand.replace("${DYNAMIC-PORT}", "" + port);
      }
      
      System.err.println("Using DEBUG option: " + debugCommand);
      logger.warn("Using DEBUG option: {}", debugCommand);
      
      if (nonDebugCommand != null && !nonDebugCommand.trim().isEmpty()) {
        matchingFoundCommand = true;
      } else {
        nonDebugCommand = "";
        if (count == -1 && "uft".equals(framework)) {
          nonDebugCommand = "--no-debug";
          matchingFoundCommand = true;
        }
      }

      // Stops at the first numbered slot from 1 upward with neither property set; an empty slot 0
      // alone does not stop it, so with options only for the base and -0 the stop comes at count
      // 1. Before returning, an unfilled base token is dropped with its leading space and the
      // execution and agent ids are substituted.
      if (!matchingFoundCommand && count > 0) {
        if (commands.contains("${DEBUG-OPTION}")) {
          commands = commands.replace(" ${DEBUG-OPTION}", "");
        }
        if (commands.contains("${EXECUTION-ID}")) {
          commands =
              commands.replace(
                  "${EXECUTION-ID}", "" + TestRunExecutionData.getCurrentTestRunExecutionId());
        }
        if (commands.contains("${AGENT-ID}")) {
          commands = commands.replace("${AGENT-ID}", "" + agentId);
        }
        return new String[] {cmd, arg, commands};
      } else if (matchingFoundCommand)
        commands =
            commands.replace(
                commandTobeReplaced, isDebugMode.booleanValue() ? debugCommand : nonDebugCommand);
      count++;
    }
  }
  
  private String getExecuteCommandKey(String framework) {
    return getFrameworkPropertyKey(framework, "$executeCommand$");
  }
  
  /**
   * Keys take the form fw.<lowercased framework>.<key>, e.g. fw.web.$executeCommand$ for framework
   * Web.
   */
  private String getFrameworkPropertyKey(String framework, String key) {
    StringBuilder builder = new StringBuilder();
    builder.append("fw").append(".");
    builder.append(framework.toLowerCase()).append(".");
    builder.append(key);
    return builder.toString();
  }  
  
  /**
   * Caching flags use another form without the fw prefix, e.g. uft_transactionLevelCaching.
   */
  private String getTransactionCachingKey(String framework) {
    StringBuilder builder = new StringBuilder();
    builder.append(framework.toLowerCase()).append("_");
    builder.append("transactionLevelCaching");
    return builder.toString();
  }
  
  /**
   * Only the exact text true enables it; a missing property, TRUE or yes all count as off.
   */
  private boolean isTransactionLevelCaching(String framework) {
    String transactionLevelCaching =
        LoadConfigFile.getInstance().getPropertyAsString(getTransactionCachingKey(framework));
    return transactionLevelCaching != null && transactionLevelCaching.equals("true");
  }
  
  /**
   * Same rule as transaction caching; when on, the execution plan is not filled in from the
   * project map.
   */
  private boolean isProjectLevelCaching(String framework) {
    String projectLevelCaching =
        LoadConfigFile.getInstance().getPropertyAsString(getProjectCachingKey(framework));
    return projectLevelCaching != null && projectLevelCaching.equals("true");
  }

  /**
   * Builds <lowercased framework>_projectLevelCaching, e.g. uft_projectLevelCaching.
   */
  private String getProjectCachingKey(String framework) {
    StringBuilder builder = new StringBuilder();
    builder.append(framework.toLowerCase()).append("_");
    builder.append("projectLevelCaching");
    return builder.toString();
  }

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
        Map<String, Object> transactionOrMap = testRunExecutionData.getTransactionOrMap();
        Map<String, Object> projectOrMap = testRunExecutionData.getProjectOrMap();
        Map<String, Map<String, Map<String, String>>> transactionLevelTranslations = (Map) testRunExecutionData.getTransactionLevelTranslations();
        Map<String, Map<String, Map<String, String>>> projectLevelTranslations = (Map) testRunExecutionData.getProjectLevelTranslations();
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
        Map<String, Map<String, Map<String, String>>> transactionLevelTranslations = (Map) testRunExecutionData.getTransactionLevelTranslations();
        Map<String, Map<String, Map<String, String>>> projectLevelTranslations = (Map) testRunExecutionData.getProjectLevelTranslations();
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
        List<VariableFormationDto> variableDetails = new ArrayList<>();
        Map<String, Integer> variableDetailKeys = new HashMap<>();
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

    private static final Logger log = LoggerFactory.getLogger(AgentServiceImpl.class);

    private void updatePortProperties(Map<String, String> localProperties, Map<String, String> updatedConfig) {
        if (updatedConfig != null && updatedConfig.containsKey("server.port")) {
            String newPort = updatedConfig.get("server.port");
            if (newPort != null && localProperties != null && localProperties.containsKey("server.port")) {
                String oldPort = localProperties.get("server.port");
                if (oldPort == null || oldPort.equalsIgnoreCase(newPort.trim())) {
                    return;
                }
                updateAgentUrlPorts(oldPort, newPort, updatedConfig);
            }
        }
    }

    private void updateAgentUrlPorts(String oldPort, String port, Map<String, String> updatedConfig) {
        if (updatedConfig != null) {
            try {
                int oldPortInt = Integer.parseInt(oldPort);
                int newPortInt = Integer.parseInt(port);
                // agentUrlForFrameworks uses the port right after the server port
                int oldFrameworksPort = oldPortInt + 1;
                replaceUrlPort(oldPort, newPortInt, "agent.agentUrl", updatedConfig);
                int newFrameworksPort = newPortInt + 1;
                replaceUrlPort(String.valueOf(oldFrameworksPort), newFrameworksPort, "agentUrlForFrameworks", updatedConfig);
            } catch (Exception e) {
                log.error("Error while parsing new port : {} ", port, e);
            }
        }
    }

    private void replaceUrlPort(String oldPort, int newPort, String key, Map<String, String> updatedConfig) {
        if (updatedConfig.containsKey(key)) {
            String oldValue = updatedConfig.get(key);
            if (oldValue != null) {
                oldValue = oldValue.replace(":".concat(oldPort), ":".concat(String.valueOf(newPort)));
                updatedConfig.put(key, oldValue);
            }
        }
    }

    private void removeFrameworkProperties(Map<String, String> updatedConfig, String frameworkDisplayName) {
        Set<String> keys = new HashSet<>();
        String frameworkPrefix = "fw".concat(".").concat(getFrameworkKey(frameworkDisplayName));
        for (Map.Entry entry : updatedConfig.entrySet()) {
            if (entry.getKey() != null && ((String) entry.getKey()).startsWith(frameworkPrefix))
                keys.add((String) entry.getKey());
        }
        for (String key : keys)
            updatedConfig.remove(key);
    }

    private Map<String, String> getVersionProperties(Map<String, String> updatedConfig) {
        String frameworkCurrentVersionProperty = "$version$";
        return updatedConfig.entrySet().stream().filter(e -> (e.getKey()).matches(".*\\." + frameworkCurrentVersionProperty.replace("$", "\\$"))).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
    }

    private void applyChangedVersions(Map<String, String> changedFrameworks) throws Exception {
        if (changedFrameworks != null) {
            for (Map.Entry<String, String> entry : changedFrameworks.entrySet()) {
                String framework = entry.getKey();
                String version = entry.getValue();
                if ("N/A".equals(version)) {
                    backupAndDeleteFramework(framework, version);
                } else {
                    installFramework(framework, version);
                }
            }
            saveFrameworkVersions(changedFrameworks);
        }
    }

    private void installFramework(String frameworkJobDisplayName, String version) throws Exception {
        if (version == null || "N/A".equals(version))
            return;
        downloadFrameworkBinaries(frameworkJobDisplayName, version);
    }

    private String getFrameworkKey(String frameworkDetail) {
        if (frameworkDetail.matches("fw\\..*")) {
            frameworkDetail = frameworkDetail.substring("fw".length() + 1);
        }
        return frameworkDetail.substring(0, frameworkDetail.indexOf("."));
    }

    private void putFrameworkVersion(Map<String, String> updatedConfig, String frameworkProperty, String frameworkVersion) {
        String frameworkKey = getFrameworkKey(frameworkProperty);
        updatedConfig.put(frameworkKey, frameworkVersion);
    }

    @Override
    public void sendAgentPropertiesToServer(AgentCommand agentCommand) {
        LoadConfigFile instance = LoadConfigFile.getInstance();
        Map<Object, Object> propertiesMap = instance.getPropertiesAsMap();
        addMissingSslKeys(propertiesMap);
        log.info("Sending Agent properties to server: {}", propertiesMap != null ? propertiesMap.keySet() : null);
        restUtil.postData("getAgentProperties/" + LoadConfigFile.getAgentId() + "/" + agentCommand.getCorrelationId(), propertiesMap, String.class);
        log.info("Agent properties sent to server.");

    }

    private void addMissingSslKeys(Map<Object, Object> propertiesMap) {
        if (propertiesMap != null) {
            List<String> keys = Arrays.asList("server.ssl.enabled", "server.ssl.key-alias", "server.ssl.key-store-type",
                    "server.ssl.key-password", "server.ssl.key-store"
            );
            List<String> missingKeys = new ArrayList<>();
            for (String key : keys) {
                if (!propertiesMap.keySet().contains(key.trim().toLowerCase())) {
                    missingKeys.add(key);
                }
            }
            for (String key : missingKeys) {
                propertiesMap.put(key, null);
            }
        }
    }

    private void backupAndDeleteFramework(String frameworkName, String version) throws Exception {
        File installedFrameworkDir = new File(getFrameworkDir(frameworkName, version));
        if (installedFrameworkDir.exists()) {
            FileUtil.backup(installedFrameworkDir);
            FileUtil.deleteDirectory(installedFrameworkDir, null);
        }
    }

    private void downloadFrameworkBinaries(String frameworkName, String version) throws Exception {
        try {
            Map<String, String> variables = new HashMap<>();
            variables.put("framework", frameworkName);
            variables.put("version", version);
            String frameworkUrl = "getFrameworkBinaries/" + LoadConfigFile.getAgentId();
            String frameworkDir = getFrameworkDir(frameworkName, version);
            String tempBaseDir = getTempDir(frameworkName, version);
            Path zipFile = Paths.get(tempBaseDir + "/" + frameworkName + ".zip");
            File file = zipFile.toFile();
            if (file.exists()) {
                file.delete();
            }
            File frameworkFile = restUtil.download(frameworkUrl, HttpMethod.POST, zipFile, null, variables);
            if (frameworkFile != null && frameworkFile.exists()) {
                Map<String, Object> options = new HashMap<>();
                options.put("framework", frameworkName);
                options.put("newVersion", version);
                options.put("DO-NOT-DELETE", new String[]{"drivers"});
                try (InputStream frameworkDirInputStream = new FileInputStream(frameworkFile)) {
                    FileUnzipUtil.unzip(frameworkDirInputStream, frameworkDir, true, true, options);
                }
                log.info("Binaries for framework {} has been successfully changed to version {} ", frameworkName, version);
            }
            getSupportFiles(frameworkName, tempBaseDir, frameworkDir);
        } catch (Exception exception) {
            log.error("Error while storing the binaries in agent", exception);
            throw exception;
        }
    }

    public void getSupportFiles(String frameworkName, String tempBaseDir, String frameworkDir) {
        // the agent id is captured here and set again inside the new thread
        String agentId = LoadConfigFile.getAgentId();
        if (frameworkName.equalsIgnoreCase("data")) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    LoadConfigFile.setAgentId(agentId);
                    try {
                        String frameworkUrl = "agent/" + agentId + "/framework/" + frameworkName + "/supportFiles";
                        Path zipFile = Paths.get(tempBaseDir + "/" + frameworkName + "_SupportFiles.zip");
                        File frameworkFile = restUtil.download(frameworkUrl, HttpMethod.POST, zipFile, null, null);
                        if (frameworkFile != null && frameworkFile.exists()) {
                            try (InputStream frameworkDirInputStream = new FileInputStream(frameworkFile)) {
                                FileUnzipUtil.unzip(frameworkDirInputStream, frameworkDir, false, false, new HashMap<>());
                            }
                        }
                    } catch (Exception exception) {
                        log.error("error while setting up drivers", exception);
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void storeBinaries(InputStream inputStream, String zipFile) throws Exception {
        File file = new File(zipFile);
        try (InputStream source = inputStream; OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024 * 64];
            int read;
            while ((read = source.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    private String getFrameworkDir(String frameworkName, String version) {
        StringBuilder frameworkDirectory = new StringBuilder();
        frameworkDirectory.append(CommonUtility.getBaseDir()).append(File.separator).append(frameworkName);
        File file = new File(frameworkDirectory.toString());
        if (!file.exists()) {
            if (frameworkName.equalsIgnoreCase("web")) {
                renameFileOrMakeDirs("selenium", file);
            } else {
                file.mkdirs();
            }
        }
        return frameworkDirectory.toString();
    }

    private void renameFileOrMakeDirs(String source, File target) {
        String sourcePath = target.getParent().concat(File.separator).concat(source);
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            Path sourcePathPath = Paths.get(sourceFile.getPath());
            Path targetPath = Paths.get(target.getAbsolutePath());
            try {
                Files.move(sourcePathPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Error while renaming file. Source : {}, target : {}", source, target.getName());
                throw new TACException("Error while renaming file");
            }
        } else {
            target.mkdirs();
        }
    }

    private String getTempDir(String frameworkName, String version) {
        StringBuilder frameworkDirectory = new StringBuilder();
        frameworkDirectory.append(CommonUtility.getBaseDir()).append(File.separator).append("temp");
        File file = new File(frameworkDirectory.toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        return frameworkDirectory.toString();
    }

    @Override
    public void sendAgentStartedMessageToServer(String agentIdValue) {
        String url = "agentStarted/" + agentIdValue;
        AgentDTO agentDTO = new AgentDTO();
        LoadConfigFile instance = LoadConfigFile.getInstance();
        String agentUrl = instance.getPropertyAsString("agent.agentUrl");
        if (agentUrl != null) agentDTO.setAgentUrl(agentUrl);
        String responseString = restUtil.postData(url, agentDTO, String.class);
        if ("Failed".equals(responseString)) {
            log.error("Agent started with server response : {} ", responseString);
        } else {
            log.error("Agent started with server response (active frameworks and versions): {}", responseString);
            AgentStartedResponseDTO startedResponse = JsonUtil.parse(responseString, AgentStartedResponseDTO.class);
            disableInactiveFrameworks(startedResponse.getFrameworkVersion());
        }
    }

    @Override
    public Map<String, String> getExpressionValue(Map<String, String> expressionJson) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> executionData = testRunExecutionData.getValidationData();
        String expressionInJson = expressionJson.get("expression");
        String seq = CommonUtility.getAsString(expressionJson.get("seq"));
        log.info("Expression: {}", expressionInJson);
        String expressionOutput;
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            Map<String, Object> referenceMap = (Map<String, Object>) executionData.get("variables");
            Map<String, Object> localReferenceMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(referenceMap);
            log.info("Variables used in expression evaluation: {}", localReferenceMap);
            try {
                final String attributeId = expressionJson.get("attributeId");
                if (attributeId != null) {
                    int id = CommonUtility.getInt(attributeId);
                    referenceMap.put("tac_current_attribute_id", id);
                    if (VariableUtils.containsInputValue(expressionInJson)) {
                        AttributeFieldLocator attributeFieldLocator = getAttributeFieldLocator(id, seq);
                        expressionJson.put("identifierAttributeValues", new ObjectMapper().writeValueAsString(attributeFieldLocator.getIdentifierAttributes()));
                        List<String> expressionList = ExpressionUtil.getExpressionParts(expressionInJson);
                        if (!CommonUtility.isEmpty(expressionList)) {
                            for (String exp : expressionList) {
                                if (!attributeFieldLocator.getParameterValues().containsKey(exp.toLowerCase())) {
                                    expressionJson.put("invalidIdentifier", "INVALID");
                                    return expressionJson;
                                }
                            }
                        }
                        referenceMap.putAll(attributeFieldLocator.getParameterValues());
                    }
                }
                expressionOutput = getExpressionOutput(expressionInJson, referenceMap, seq);
                if (EncryptUtil.isSecretParameterPresent(expressionInJson))
                    expressionJson.put("secretValueInd", "true");
                expressionJson.put("expressionOutput", expressionOutput);
            } catch (Exception exception) {
                if (null != exception.getMessage() && exception.getMessage().contains("Timeout")) {
                    expressionJson.put("error", "Timeout exceeded - Unable to get the reference data" + expressionInJson);
                } else if (exception.getMessage() != null && exception.getMessage().contains("Error reading nextTextValue")) {
                    expressionJson.put("error", "Error when reading the expression " + expressionInJson);
                } else if (exception.getMessage() != null && (exception.getMessage().contains("Unable") || exception.getMessage().contains("reference"))) {
                    expressionJson.put("error", "Unable to get the reference data " + expressionInJson);
                } else {
                    expressionJson.put("error", "Error in evaluating the expression " + expressionInJson);
                }
            }
        } else {
            String errorMessage = "Error in evaluating the expression " + expressionInJson + " as parameter's list is empty.";
            expressionJson.put("error", errorMessage);
        }
        return expressionJson;
    }

    @Override
    public Map<String, Object> getVariableDetailValues() {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> variablesList = null;
        Map<String, Object> executionData = testRunExecutionData.getValidationData();
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            variablesList = (Map<String, Object>) executionData.get("variables");
        } else {
            log.error("No Variable Details found");
        }
        return variablesList;
    }


    @Override
    public String setExpressionValue(Map<String, String> expressionJson, int iterator) {
        String expressionOutput = "failure";
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> executionData = testRunExecutionData.getValidationData();
        String expressionInJson = expressionJson.get("expression");
        log.info("Expression: {}", expressionInJson);
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            Map<String, Object> variablesList = (Map<String, Object>) executionData.get("variables");
            log.info("Variables used in expression evaluation: {}", EncryptUtil.getMaskedVariablesMapWithNewCopy(variablesList));
            try {
                variablesList.put(expressionInJson, Integer.toString(iterator));
                log.info("Expression value updated for variable : {} = {} ", expressionInJson, iterator);
                expressionOutput = "success";
            } catch (Exception exception) {
                String errorMessage = "Error in Setting value for the expression " + expressionInJson;
                expressionJson.put("error", errorMessage);
            }
        } else {
            String errorMessage = "Error in evaluating the expression " + expressionInJson + " as parameter's list is empty.";
            expressionJson.put("error", errorMessage);

        }
        return expressionOutput;
    }

    private AttributeFieldLocator getAttributeFieldLocator(final int attributeId, String seq) {
        AttributeFieldLocator attributeFieldLocator = new AttributeFieldLocator();
        Map<String, String> parameterVals = new HashMap<>();
        Map<String, String> resolvedValuesMap = new HashMap<>();
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> executionData = testRunExecutionData.getValidationData();
        if (executionData != null && executionData.get("transactions") != null) {
            Attribute currentAttribute = getCurrentTransaction().getAttributes().stream().filter(attr -> attr.getId() == attributeId).findAny().orElseThrow(() -> new TACException(String.format("No attribute found for id :%d", attributeId)));
            List<AttributeFieldLocatorParameter> attributeFieldLocatorParameters;
            if (currentAttribute.getAttributeFieldLocatorParameters() != null) {
                attributeFieldLocatorParameters = currentAttribute.getAttributeFieldLocatorParameters();
                if (attributeFieldLocatorParameters == null || attributeFieldLocatorParameters.isEmpty()) {
                    throw new TACException(String.format("No locator paramters were found for id : %d", attributeId));
                }

                for (AttributeFieldLocatorParameter attributeFieldLocatorParameter : attributeFieldLocatorParameters) {
                    String value = resolveTestDataValue(attributeFieldLocatorParameter.getValueAttributeId(),
                            seq, resolvedValuesMap, attributeFieldLocator, null, null,
                            null, true);
                    if (value != null) {
                        log.info("Field Identifier parameter : {} value is {}", attributeFieldLocatorParameter.getParameter(), value);
                        parameterVals.put(attributeFieldLocatorParameter.getParameter(), value);
                        attributeFieldLocator.setParameterValues(parameterVals);
                    }
                }
            }
        } else
            throw new TACException("No transction found to resolve the expression");


        return attributeFieldLocator;
    }

    public String getExpressionOutput(String expressionInJson, Map<String, Object> parameterValues, String seq) {
        Map<String, Object> parameterVariableMap = new HashMap<>();
        if (!CommonUtility.isEmpty(seq))
            parameterVariableMap.put("seq", seq);
        AgentContext agentContext = new AgentContext();
        agentContext.setContext("agentJxelContext");
        agentContext.setParameterVariableMap(parameterVariableMap);
        JexlEngine jexlEngine = getAgentJexlEngine(agentContext);
        return getExpressionOutput(jexlEngine, expressionInJson, parameterValues);
    }


    @Override
    public String getExpressionOutput(JexlEngine jexlEngine, String expressionInJson, Map<String, Object> parameterValues) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> executionData = testRunExecutionData.getValidationData();
        if (expressionInJson == null) {
            return expressionInJson;
        }

        if (VariableUtils.containsWithinExpression(expressionInJson, ExpressionUtil.GET_NEXT_FUNCTION_NAMES, true)) {
            log.warn("GetNext* method is used in the expression. The stack trace is printed.", new Exception("This is DEBUG message for GetNext* usage"));
        }
        Map<String, Object> resultMap = evaluateWithJexl(jexlEngine, expressionInJson, parameterValues);
        Map<String, Object> variablesList = (Map<String, Object>) resultMap.get("variables");
        if (variablesList != null) {
            variablesList.forEach((key, value) -> {
                if (parameterValues.containsKey(key) && value != null && (parameterValues.get(key) == null || !parameterValues.get(key).equals(value))) {
                    parameterValues.put(key, value.toString());
                    updateVariableDetail(key, value, null);
                }
            });
        }
        executionData.put("variables", parameterValues);
        return resultMap.get("expressionOutput").toString();
    }

    private Map<String, Object> resolveNestedVariables(Map<String, Object> variablesList) {
        boolean resolvedAny = false;
        for (Map.Entry<String, Object> entrySet : variablesList.entrySet()) {
            if (entrySet.getValue() != null && entrySet.getValue().toString().contains("${")) {
                Set<String> expressionSet = ExpressionUtil.getVariablesUsedInExp(entrySet.getValue().toString());
                boolean hasExpParm = false;
                for (String key : expressionSet) {
                    if (variablesList.containsKey(key) && variablesList.get(key) != null && variablesList.get(key) instanceof String && variablesList.get(key).toString().contains("${")) {
                        hasExpParm = true;
                    }
                }
                if (!hasExpParm) {
                    resolvedAny = true;
                    Map<String, Object> parameterValues = new HashMap<>();
                    parameterValues.putAll(variablesList);
                    parameterValues.putAll(getCurrentTACValues());
                    JexlEngine jexlEngine = getAgentJexlEngine();
                    Map<String, Object> output = evaluateWithJexl(jexlEngine, entrySet.getValue().toString(), parameterValues);
                    updateVariables((Map) output.get("variables"), variablesList);
                    entrySet.setValue(output.get("expressionOutput").toString());
                }
            }
        }
        return !resolvedAny || variablesList.values().stream().filter(obj -> obj != null && obj.toString().contains("${")).collect(Collectors.toList()).isEmpty() ? variablesList : resolveNestedVariables(variablesList);
    }

    public void updateVariables(Map<String, Object> subMap, Map<String, Object> variablesList) {
        if (subMap != null) {
            for (Map.Entry<String, Object> variableEntry : subMap.entrySet()) {
                String key = variableEntry.getKey();
                String value = variableEntry.getValue() != null ? variableEntry.getValue().toString() : null;
                if (value != null && variablesList != null && variablesList.containsKey(key) && !value.equals(variablesList.get(key))) {
                    variablesList.put(key, value);
                }
            }
        }
    }

    private static boolean logUpdateStatus = true;

    @Override
    public void checkAgentUpdate(boolean fwUpdate, String agentId) {
        try {
            if (logUpdateStatus) {
                log.info("Getting the latest agent binary version from server: AgentId = {}", agentId);
            }
            Properties properties = restUtil.getData("update/agent/" + agentId, Properties.class);
            if (properties == null) {
                if (logUpdateStatus) {
                    log.error("Unable to get the agent version information from server.");
                    logUpdateStatus = false;
                }
                return;
            }
            logUpdateStatus = true;
            String serverVersion = properties.getProperty("VERSION");
            String agentVersion = BuildVersion.getBuildVersion();
            log.info("Current Agent version = {}. Server version is = {}", agentVersion, serverVersion);
            if (serverVersion != null) {
                boolean doAgentUpdate = false;
                if (agentVersion == null) {
                    doAgentUpdate = true;
                } else {
                    Version currentVersion = new Version(agentVersion);
                    Version newVersion = new Version(serverVersion);
                    if (currentVersion.isLowerThan(newVersion)) {
                        log.warn("Agent version is lower than server version.");
                        doAgentUpdate = true;
                    } else {
                        log.warn("Agent version is {} server version. Skipping update from server.", (currentVersion.isEqual(newVersion) ? "same as" : "higher than"));
                    }
                }
                if (AgentApplication.isDevMode()) {
                    log.info("Dev Mode: Agent Update is skipped.");
                    doAgentUpdate = false;
                }
                if (doAgentUpdate) {
                    log.info("Downloading new agent version {} from server.", serverVersion);
                    String agentUpdateUrl = "downloadAgentBinary/" + agentId;
                    Path agentBinary = Paths.get(CommonUtility.getBaseDir()).resolve("tac-agent.zip-update");
                    File agentBinaryFile = agentBinary.toFile();
                    agentBinaryFile.delete();
                    File agentZip = restUtil.download(agentUpdateUrl, HttpMethod.GET, agentBinary, null, null);
                    if (agentZip != null && agentZip.exists()) {
                        AgentApplication.setRestartAgentForUpdate(true);
                    }
                }
                if (fwUpdate)
                    updateLatestFrameworkBinaries();
            } else {
                log.error("Server did not return the Agent's version available with the server.");
            }
        } catch (Exception exception) {
            log.error("Error checking for agent update", exception);
        }
    }

    /*
     * Agent-side service that keeps local framework version properties in step with the server and
     * serves per-run helpers to the frameworks. Framework upkeep reads fw.<name>.$version$ entries
     * through LoadConfigFile, asks the server for versions, installs when needed, then rewrites and
     * reloads the properties file and posts the result back. The run-time methods all read and write
     * the shared TestRunExecutionData singleton: current TAC values, cached project version orders,
     * translation maps, download monitors, stopwatches and upload files. That state outlives a single
     * call, so the reset and terminate methods must run between test runs to clear it. Server calls go
     * through RestUtil, and prototype helpers come from the Spring ApplicationContext.
     */
	/**
	 * Values take the form LATEST or LATEST$<version>; for example fw.web.$version$=LATEST$2.1
	 * with server latest 2.3 triggers installFramework("web", "LATEST") and the entry becomes
	 * LATEST$2.3, while a bare LATEST has no recorded version to compare and so always installs.
	 * In dev mode nothing is installed, written or posted.
	 */
	private void updateLatestFrameworkBinaries() throws Exception {
		Map<String, String> frameworkVersionMap = getFrameworkVersionMap(true);
		logger.info(
				"Following frameworks are marked for LATEST version. Trying to get the latest binaries. Frameworks: {}",
				frameworkVersionMap);
		if (AgentApplication.isDevMode()) {
			logger.info("Dev Mode: Framework Update is skipped.");
		} else {
			if (frameworkVersionMap.size() > 0) {
				Map<Object, Object> currentProps = LoadConfigFile.getInstance().getPropertiesAsMap();
				Map<String, String> serverFrameworkVersions = new HashMap<>();
				for (Map.Entry<String, String> entry : frameworkVersionMap.entrySet()) {
					String frameworkName = entry.getKey();
					String currentVersion = entry.getValue();
					String latestVersion = fetchLatestFrameworkVersion(frameworkName);
					// The text after the LATEST$ marker is the version last installed, so a match
					// with the server value skips a reinstall.
					if (currentVersion.startsWith("LATEST$")) {
						if (!CompareUtility.simpleStringEquals(currentVersion.substring("LATEST$".length()),
								latestVersion, true)) {
							installFramework(frameworkName, "LATEST");
						}
					} else {
						installFramework(frameworkName, "LATEST");
					}
					// The property is rewritten for every LATEST framework, installed or not, so
					// the file and the server report always carry the value just fetched.
					String frameWorkValue = "LATEST" + "$" + latestVersion;
					String key = "fw." + frameworkName + "." + "$version$";
					currentProps.put(key, frameWorkValue);
					serverFrameworkVersions.put(frameworkName, frameWorkValue);
				}
				// Runs on the same map before the write, so the single write saves both the new
				// versions and the cleared entries.
				removeUnusedFrameworkProperties(getFrameworkVersionMap(false), currentProps);
				LoadConfigFile.writePropertyFile(currentProps);
				// Reload after the write so later LoadConfigFile reads see the new values instead
				// of the cached ones.
				LoadConfigFile.refresh();
				// Posted only after the local file is saved, so the server receives the same
				// values the agent now holds.
				saveFrameworkVersions(serverFrameworkVersions);
			}
		}
	}

	/**
	 * Removes unused framework properties. This method iterates through all the current
	 * properties and checks if the property key starts with "fw." (the prefix for framework
	 * properties). If it does, it extracts the framework name from the key and checks if it is
	 * present in the provided frameworkVersionMap. If the framework name is not found in the
	 * frameworkVersionMap, the property value is set to null, indicating removal. Nothing is
	 * done when frameworkVersionMap is null or empty.
	 * 
	 * @param frameworkVersionMap A map containing the framework names
	 *        (map keys) and their corresponding version values.
	 * @param currentProps The current properties where unused framework properties
	 *        are to be removed.
	 */
	private void removeUnusedFrameworkProperties(Map<String, String> frameworkVersionMap, Map<Object, Object> currentProps) {
        if (frameworkVersionMap == null || frameworkVersionMap.isEmpty()) {
            return;
        }

        try {
            String fwPropertyPrefix = "fw.";
            int prefixLength = fwPropertyPrefix.length();			

            // Entries are changed in place through setValue rather than removed, which avoids a
            // ConcurrentModificationException from removing keys while iterating; every
            // fw.<name>.* key of a missing framework is affected, not only its version key.
            for (Map.Entry<Object, Object> entry : currentProps.entrySet()) {
                // Keys are cast to String; a non-String key throws, is caught below and stops the
                // loop, leaving entries already visited changed.
                String key = (String) entry.getKey();
                if (key.startsWith(fwPropertyPrefix)) {
                    String frameworkName = extractFrameworkName(key,prefixLength); 
                    if (frameworkName != null && !frameworkVersionMap.containsKey(frameworkName)) {
			entry.setValue(null);// Mark for removal
                        logger.debug("Removing key : {}", key);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller still writes whatever the map holds.
            logger.error("Error removing unused framework properties", e);
        }
    }

	/**
	 * Returns the text between the prefix and the next dot: "fw.web.$version$" with prefixLength 3
	 * finds the dot at index 6 and gives "web". "fw..x" gives index 3, which is not past the
	 * prefix, and "fw.web" has no later dot, so both give null.
	 */
	private String extractFrameworkName(String key, int prefixLength) {
        int dotIndex = key.indexOf('.', prefixLength);
        if (dotIndex > prefixLength) {
            return key.substring(prefixLength, dotIndex);
        }
        return null;
    }

	/**
	 * Gets the framework version info from the local properties file and returns as a map.
	 * 
	 * @param isLatestOnly Indicates whether to get frameworks for only latest version.
	 */
	@Override
	public Map<String, String> getFrameworkVersionMap(boolean isLatestOnly) {
		Map<Object, Object> localPropertiesMap = LoadConfigFile.getInstance().getPropertiesAsMap();
		Map<String, String> frameworkVersions = new HashMap<>();
		for (Iterator<Object> iterator = localPropertiesMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			// Both the prefix and the ".$version$" suffix are required, so other fw.* settings of
			// a framework are not read as versions.
			if (key.startsWith("fw.") && key.endsWith(".$version$")) {
				// The name runs up to the first ".$version$"; "fw.web.$version$" gives "web".
				String frameworkName = key.substring("fw.".length(),
						key.indexOf(".$version$"));
				String version = (String) localPropertiesMap.get(key);
				if (isLatestOnly) {
					// Keeps LATEST and LATEST$x entries, so pinned values such as 1.4 or N/A are
					// left out when isLatestOnly is true.
					if (version.equals("LATEST") || version.startsWith("LATEST$")) {// GET THE LATEST VERSION FRAMEWORKS
						frameworkVersions.put(frameworkName, version);
					}
				} else {
					frameworkVersions.put(frameworkName, version);
				}
			}
		}
		return frameworkVersions;
	}

	/**
	 * Posts the information about current framework versions to the server.
	 */
	private void saveFrameworkVersions(Map<String, String> frameworkVersions) {
		String agentName = LoadConfigFile.getAgentId();
		String resourceUri = "agents/" + agentName + "/saveFrameworkVersions";
		// The server reply is only logged; a failed post does not undo the local write already
		// made.
		String response = restUtil.postData(resourceUri, frameworkVersions, String.class);
		logger.debug("Response of save framework versions request is : {}", response);
	}

	/**
	 * Removes information about frameworks which are disabled in the server.
	 * 
	 * compares the properties file information and disables the not in active framework and updates the
	 * property file with N/A
	 * 
	 * @param activeFrameworkAndVersionMap It is a map which contains active framework versions
	 */
	private void disableInactiveFrameworks(Map<String, List<String>> activeFrameworkAndVersionMap) {
		Map<Object, Object> propertiesAsMap = LoadConfigFile.getInstance().getPropertiesAsMap();
		List<String> toDisable = new ArrayList<>();
		for (Iterator<Object> iterator = propertiesAsMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (key.startsWith("fw.") && key.endsWith(".$version$")) {
				String frameworkName = key.substring("fw.".length(),
						key.indexOf(".$version$"));
				// A framework the server does not list at all is queued here and may be queued
				// again below; duplicates are harmless because each just puts N/A on the same key.
				if (!activeFrameworkAndVersionMap.containsKey(frameworkName)) {
					toDisable.add(frameworkName);
				}
				List<String> frameworks = activeFrameworkAndVersionMap.get(frameworkName);
				String localFrameworkVersion = (String) propertiesAsMap.get(key);
				// Already disabled frameworks need no further checks, though one missing from the
				// server was still queued above.
				if ("N/A".equals(localFrameworkVersion)) {
					continue;
				}
				// A LATEST framework is disabled only when the server lists no versions for it at
				// all.
				if (localFrameworkVersion.equals("LATEST") || localFrameworkVersion.startsWith("LATEST$")) {
					if (frameworks == null || frameworks.isEmpty()) {
						toDisable.add(frameworkName);
					}
				} else if (frameworks != null && !frameworks.contains(localFrameworkVersion)) {
					toDisable.add(frameworkName);
				}
			}
		}
		logger.info("Following frameworks are DISABLED in server. Frameworks: {}", toDisable);
		// The properties file is rewritten only when at least one framework changes to N/A.
		if (toDisable.size() > 0) {
			Map<Object, Object> currentProps = LoadConfigFile.getInstance().getPropertiesAsMap();
			for (String string : toDisable) {
				String key = "fw." + string + "." + "$version$";
				currentProps.put(key, "N/A");
			}
			// Write errors are logged and swallowed, so the in-memory map can hold N/A values the
			// file lacks.
			try {
				LoadConfigFile.writePropertyFile(currentProps);
				LoadConfigFile.refresh();

			} catch (Exception e) {
				logger.error("Error writing properties file", e);
			}
		}
	}

	/**
	 * Fetch the latest version info of a framework from server.
	 * 
	 * @return Version number, null if not found in server
	 */
	private String fetchLatestFrameworkVersion(String framework) {

		// Stays null when the server answers with an error status.
		String latestVersion = null;
		String latestVersionServiceUrl = "/frameworks/%s/version/latest";
		String formattedServiceUrl = String.format(latestVersionServiceUrl, framework);
		ResponseEntity<String> resposneEntity = restUtil.getDataResponseEntity(formattedServiceUrl, String.class);

		if (!resposneEntity.getStatusCode().isError()) {
			latestVersion = resposneEntity.getBody();
			// Strips the JSON string quotes from the body: "\"2.3\"" becomes "2.3".
			if (latestVersion.startsWith("\"") && latestVersion.endsWith("\"")) {
				latestVersion = latestVersion.substring(1, latestVersion.length() - 1);
			}
		}
		logger.info("Latest {} framework version is: {}", framework, latestVersion);
		return latestVersion;
	}

	/**
	 * Saves the agent binary to agent directory.
	 * 
	 * @param resource NON_NULL SOURCE RESOURCE
	 * @param targetFileName NON_NULL DESTINATION FILE NAME
	 * @throws Exception if the binary cannot be read or stored
	 */
	private void storeAgentBinary(Resource resource, String targetFileName) throws Exception {

		// The existing file at the target path is deleted before storeBinaries writes the stream,
		// and any failure is logged and rethrown so the caller sees it.
		try {
			InputStream inputStream = resource.getInputStream();
			// The target name is resolved against CommonUtility.getBaseDir(), so it is relative to
			// the agent base directory.
			Path destinationPath = Paths.get(CommonUtility.getBaseDir()).resolve(targetFileName);
			destinationPath.toFile().delete();
			storeBinaries(inputStream, destinationPath.toString());
			logger.info("Agent binary has been successfully saved to {} ", destinationPath);
		} catch (Exception e) {
			logger.error("Error while storing the binaries in agent", e);
			throw e;
		}
	}

	@Override
	public void abortTestRun(String errorMsg, String agentId) {
		// Looks up the queue for this agent id and passes the message with a true flag to its
		// abortTestRun.
		MasterAgentExecutor.getFrameworkQueueDetails(agentId).abortTestRun(true, errorMsg);
	}

	/**
	 * Shared map read by buildExpressionInputVariables and by monitorDownload for the current
	 * browser.
	 */
	private Map<String, String> getCurrentTACValues() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		return testRunExecutionData.getCurrentTACValues();
	}
	
	/**
	 * This method resets and updates current tac values
	 */
	@Override
	public void resetAndUpdateTACCurrentValues(TestStep stepData) {
		// Cleared first so no value from the previous step lingers when the new step leaves a
		// field out; with a null step the map stays empty.
		TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().clear();
		if(stepData != null) {
			updateCurrentTACValues(stepData);
		} else {
			logger.warn(
					"Unable to extract current TAC values, because of step data null");
		}
		
	}
	
	private void updateCurrentTACValues(TestStep stepData) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<String, String> currentTACValues = testRunExecutionData.getCurrentTACValues();
		TestStepData testStepData = stepData.getTeststepData();
		String projectCode = stepData.getProjectCode();
		String versionNo = stepData.getVersionNo();
		currentTACValues.put("tac_current_tool", stepData.getTool());
		currentTACValues.put("tac_current_agent", stepData.getAgentName());
		currentTACValues.put("tac_current_browser", stepData.getBrowser());
		currentTACValues.put("tac_current_environment", stepData.getEnvironmentName());
		// tac_aut_version combines the step's project code and version number through
		// VariableUtils.
		String autVersion = VariableUtils.buildAutVersionValue(projectCode, versionNo);
		currentTACValues.put("tac_aut_version", autVersion);
		currentTACValues.put("tac_execution_mode", stepData.getExecutionMode());
		// String.valueOf keeps the execution id as text, matching the other String entries.
		currentTACValues.put("tac_execution_id", String.valueOf(testRunExecutionData.getTestRunExecutionId()));
		// The two iteration indexes are added only when present; since the map was just cleared,
		// an absent one leaves its key missing rather than stale.
		if (testStepData != null) { 
			if (testStepData.getTestRunAssetIteration() != null) {
				currentTACValues.put("tac_test_run_asset_index", testStepData.getTestRunAssetIteration().toString());
			} else {
				logger.warn("test run asset iteration getting null while updating TAC current values");
			}
			if (testStepData.getTestRunIteration() != null) {
				currentTACValues.put("tac_test_run_index", testStepData.getTestRunIteration().toString());
			} else {
				logger.warn("test run iteration getting null while updating TAC current values");
			}
		}
	}

	/**
	 * Gathers and organizes input variables to prepare them as expression context.
	 * <p>
	 * Upon receiving a map of input variables, this method performs the following steps:
	 * <ul>
	 * <li>Incorporates current TAC values into the input variables.</li>
	 * <li>Constructs a new map, translating each key-value pair. Values of type List are
	 * converted to a different format, while other values are directly carried over.</li>
	 * <li>Logs a masked copy of the final map at 'INFO' level.</li>
	 * </ul>
	 * 
	 * @param inputVariables A map of input variables to be processed.
	 * @return A new map containing the processed input variables, ready to be used as
	 *         expression context.
	 * @throws TACException If an error occurs during the transformation of List values.
	 */
	private Map<String, Object> buildExpressionInputVariables(Map<String, Object> inputVariables) {

		if (inputVariables == null) {
			inputVariables = new HashMap<>();
		}
		// putAll writes into the caller's own map, so TAC values replace same-named input keys and
		// the caller sees them too.
		inputVariables.putAll(getCurrentTACValues());
		Map<String, Object> inputVariableMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : inputVariables.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List<?>) {
				try {
					// List values are rebuilt through ListUtility, and any failure stops the whole
					// build with a TACException.
					List<?> list = ListUtility.getListOfValuesFromString(value);
					inputVariableMap.put(key, list);
				} catch (Exception e) {
					throw new TACException(e);
				}
			} else {
				inputVariableMap.put(key, value);
			}
		}
		// The masked copy is only for logging; the returned map keeps the real values.
		logger.info("inputvariableMap from getExpressionInputVariable method : {}",
				EncryptUtil.getMaskedVariablesMapWithNewCopy(inputVariableMap));
		return inputVariableMap;
	}

	@Override
	public void resetProjectVersionOrders() {
		// Clears the cache so the next getAutVersionOrdersFromServer call asks the server again.
		TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders().clear();
	}

	private String buildProjectVersionKey(ProjectVersionRequestDTO versionDto) {
		// Cache key is type, a dash, then key: type T with key 12 gives "T-12", so one type and
		// key pair maps to one cached list.
		return versionDto.getType().concat("-").concat(String.valueOf(versionDto.getKey()));
	}

	private void storeProjectVersionOrders(ProjectVersionRequestDTO versionDto, List<String> versionOrders) {
		TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders()
				.put(buildProjectVersionKey(versionDto), versionOrders);
	}

	private List<String> getStoredProjectVersionOrders(ProjectVersionRequestDTO dto) {
		return TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders()
				.get(buildProjectVersionKey(dto));
	}

	@Override
	public List<String> getAutVersionOrdersFromServer(ProjectVersionRequestDTO projectVersionDTO)
			throws JsonProcessingException {

		// Cached lists are returned as they are, so the server is asked at most once per key until
		// resetProjectVersionOrders runs.
		List<String> versions = getStoredProjectVersionOrders(projectVersionDTO);
		if (versions == null) {
			String agentId = LoadConfigFile.getAgentId();
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("agents");
			urlBuilder.append("/");
			urlBuilder.append(agentId);
			urlBuilder.append("/");
			urlBuilder.append("projectVersions");
			// Posts the request DTO to agents/<agentId>/projectVersions and expects a JSON array
			// of strings back.
			String response = restUtil.postData(urlBuilder.toString(), projectVersionDTO, String.class);
			logger.debug("Agent requested for projectVersions of request : {}. Response : {}", projectVersionDTO,
					response);
			ObjectMapper mapper = new ObjectMapper();			
            // Jackson returns null for a literal null body, which is why the next check exists.
            versions = mapper.readValue(response, new TypeReference<List<String>>() {});
			if (versions == null) {
				versions = new ArrayList<>();
			}
			// Even an empty list is cached, so an empty answer is not requested again in the same
			// run.
			storeProjectVersionOrders(projectVersionDTO, versions);
		}
		return versions;
	}
	
	@Override
	public Map<String, String> getTranslatedValues(List<String> translationStrings, String projectId, String transactionId) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = testRunExecutionData.getValidationData();
		Map<String, Map<String, Map<String, String>>> transactionLevelTranslations = (Map) testRunExecutionData.getTransactionLevelTranslations();
		Map<String, Map<String, Map<String, String>>> projectLevelTranslations = (Map) testRunExecutionData.getProjectLevelTranslations();
		// Variables come from the "variables" entry of the validation data; without validation
		// data an empty map is used.
		Map<String, Object> variables = validationData != null
				? (Map<String, Object>) validationData.get("variables")
				: new HashMap<String,Object>();
		logger.info("Recieving variable values for translation: {}",EncryptUtil.getMaskedVariablesMapWithNewCopy(variables));
		String language;
		// The language comes from tac_aut_language and falls back to English when the key is
		// absent or null.
		if(variables != null && variables.containsKey("tac_aut_language") && variables.get("tac_aut_language") != null){
			 language = (String) variables.get("tac_aut_language");
		}else {
			 language = "English";
		}
		Map<String, String> translatedKeyValues = new HashMap<String,String>();
		// Either lookup can be null when no translations exist for that transaction or project;
		// both are handed to translateText as they are.
		Map<String, Map<String, String>> tranLevellocalizationMap = transactionLevelTranslations.get(transactionId);
		Map<String, Map<String, String>> projectLevelocalizationMap = projectLevelTranslations.get(projectId);
		
		for (String key : translationStrings) {
			String value =null;
			String modifiedKey = key;
			String translatedValue = translateText(modifiedKey,tranLevellocalizationMap,projectLevelocalizationMap,language);
			// Strings with no translation map to themselves, and repeated input strings collapse
			// into one map entry.
			if(translatedValue!=null) {
			value =translatedValue;
			}else {
			value = key;
			}
			translatedKeyValues.put(key,value);
		}
		return translatedKeyValues;
	}
	
	
	@Override
	public void setCurrentProjectCode(String projectCode) {
		// This code is what both getAgentJexlEngine variants read when building their custom
		// expressions.
		TestRunExecutionData.getTestRunExecutionData().setCurrentProjectCode(projectCode);
	}
	
	@Override
	public JexlEngine getAgentJexlEngine() {
		// Builds a new engine on every call, with AgentCustomExpressions bound to the current
		// project code.
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		String projectCode = testRunExecutionData.getCurrentProjectCode();
		return ExpressionUtil.getJexlEngine(new AgentCustomExpressions(true, projectCode));
	}

	@Override
	public JexlEngine getAgentJexlEngine(AgentContext agentContext) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		String projectCode = testRunExecutionData.getCurrentProjectCode();
		return ExpressionUtil.getJexlEngine(new AgentCustomExpressions(true, projectCode, agentContext));
	}
	
	/**
	 * A MONITOR status or an id with no monitor starts a new DownloadFileMonitor, once an awaited
	 * previous download has finished (until then the reply is RETRY); any other status checks the
	 * existing one. Check results are reported in the response as RETRY, PROCEED or a
	 * failure reason and message code.
	 */
	@Override
	public FileDownloadResponseDTO monitorDownload(DownloadMonitor option, String frameworkName) {

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<Integer, DownloadFileMonitor> monitors = testRunExecutionData.getMonitors();
		DownloadFileMonitor previousFileMonitor = testRunExecutionData.getPreviousFile();
		FileDownloadResponseDTO downloadResponse = new FileDownloadResponseDTO();
		String refKey = null;
		int id = option.getReferenceId();
		// The browser comes from the current TAC values, so resetAndUpdateTACCurrentValues must
		// have run for this step first.
		Browser browser = Browser.getBrowser((String) getCurrentTACValues().get("tac_current_browser"));
		if (DownloadMonitorStatus.MONITOR.equals(option.getStatus()) || !monitors.containsKey(id)) {
			/* Option 3 : Previous file download finish check */
			if (frameworkName.equalsIgnoreCase("web") && (option.getWaitPreviousDownloadInd()) && previousFileMonitor != null) {
				// A finished previous download is moved into this run's downloads folder before
				// the new monitor starts.
				if (previousFileMonitor.isDownloadCompleted()) {
					logger.info("Previous file download is completed : {}", previousFileMonitor.getTestRunExecutionId());
					previousFileMonitor.getDownloadedFile(TestRunLogger.getTestRunLogger(testRunExecutionData.getTestRunExecutionId(),
							LoadConfigFile.getAgentId()).getDownloadsFolder());
				} else {
					logger.info("Previous file download is not completed : {}", previousFileMonitor.getTestRunExecutionId());
					downloadResponse.setStatus("RETRY");
					return downloadResponse;
				}
			}

			/* Starting New File Download Monitor */
			logger.debug("Creating new Download file monitor with options : {}", option);
			// The reference key is returned to the caller as the response status and is also
			// passed to the monitor.
			refKey = buildDownloadReferenceKey(id);
			downloadResponse.setStatus(refKey);
			DownloadFileMonitor fm = new DownloadFileMonitor(option.getDownloadLocation(), option.getDownloadFileName(),
					browser, TestRunExecutionData.getCurrentTestRunExecutionId(),refKey, frameworkName);
			// Both timeouts are set before start so the monitor runs with them from the beginning.
			fm.setDownloadTimeout(option.getDownloadTimeout()).setInitiateTimeout(option.getInitiateTimeout()).start();
			// Putting under the same id replaces an older monitor without shutting it down.
			monitors.put(id, fm);
			// Recorded as the previous file so the next wait-previous check looks at this
			// download.
			testRunExecutionData.setPreviousFile(fm);
		} else {/* Either Download initiation check or download file completion check */

			DownloadFileMonitor currentFileMonitor = monitors.get(id);
			// The caller's current status is passed on to the monitor before its state is read.
			currentFileMonitor.setDownloadMonitorStatus(option.getStatus());

			// Only the web framework gets these checks; other frameworks receive a response with
			// no status set.
			if (frameworkName.equalsIgnoreCase("web") && option.getWaitCurrentDownloadInd()) {
				/* Option 1: iniate file check */
				if (currentFileMonitor.isDownloadInitiated() && currentFileMonitor.getFailureReason() == null) {
					/* Option 2: Current file download complete check */
					if (currentFileMonitor.isDownloadCompleted() && currentFileMonitor.getFailureReason() == null) {
						logger.info("Current file download is completed : {}", id);
						downloadResponse.setStatus("PROCEED");
						currentFileMonitor.getDownloadedFile(
								TestRunLogger.getTestRunLogger(currentFileMonitor.getTestRunExecutionId(),
										LoadConfigFile.getAgentId()).getDownloadsFolder());
					} else {
						/*Verify failure in current file download*/
						if (currentFileMonitor.getFailureReason() != null) {
							downloadResponse.setMessageCode(currentFileMonitor.getMessageCode());
							downloadResponse.setFailureReason(currentFileMonitor.getFailureReason());
						} else {
							downloadResponse.setStatus("RETRY");
						}
					}
				} else {
						// A failure reason before initiation means the initiate timeout passed, so
						// the reason and message code go back to the caller.
						if (currentFileMonitor.getFailureReason() != null) {// download failed at initiate timeout
							downloadResponse.setMessageCode(currentFileMonitor.getMessageCode());
							downloadResponse.setFailureReason(currentFileMonitor.getFailureReason());
						} else {// file download is not initiated
							downloadResponse.setStatus("RETRY");
						}
					}
			} else if(frameworkName.equalsIgnoreCase("web")  && !option.getWaitCurrentDownloadInd()) {
				// Without a wait request the web caller proceeds at once, whatever the monitor's
				// state.
				downloadResponse.setStatus("PROCEED");
			}

		}
		logger.debug("Response for monitor download is {}", refKey);
		return downloadResponse;
	}

	/**
	 * Key is tac_<testRunDetailID>_<attributeId>_ plus VariableUtils.getRandomNumber(4); with
	 * detail id 57 and attribute 3 it starts "tac_57_3_", and the random suffix keeps repeated
	 * monitors for one attribute apart.
	 */
	private String buildDownloadReferenceKey(int attributeId) {
		Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		StringBuilder key = new StringBuilder();
		key.append("tac_");
		key.append(validationData.get("testRunDetailID"));
		key.append("_").append(attributeId);
		key.append("_").append(VariableUtils.getRandomNumber(4));
		return key.toString();
	}

	@Override
	public void resetFileDownloadMointors() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		testRunExecutionData.getMonitors().clear();
	}

	@Override
	public void terminateAllDownloadMonitors() {
		Map<Integer, DownloadFileMonitor> downloadMonitors =
				TestRunExecutionData.getTestRunExecutionData().getMonitors();
		if (downloadMonitors != null && !downloadMonitors.isEmpty()) {
			logger.info("Terminating all alive download monitors.");
			// Every monitor in the map is shut down, including ones already finished.
			downloadMonitors.entrySet().forEach(entry -> {
				DownloadFileMonitor monitor = entry.getValue();
				monitor.shutdown();
			});
		} else {
			logger.debug("No download monitors found to terminate.");
		}	
		/*
		 * At the end of the test run the downloaded files are moved to a new location.
		 */
		moveFilesInDownloadFolder();
		resetFileDownloadMointors();
	}

	/**
	 * Unknown keys are ignored, and a watch is stopped only if started, since StopWatch.stop
	 * throws IllegalStateException when it is not running.
	 */
	public void stopWatch(String key) {
		Map<String,StopWatch> testRunStopWatches = TestRunExecutionData.getTestRunExecutionData().getStopWatchesMap();
		if(testRunStopWatches != null && testRunStopWatches.containsKey(key)) {
			StopWatch stopWatch = testRunStopWatches.get(key);
			if(stopWatch.isStarted()) {
				stopWatch.stop();
			}
		}
	}
	
	 @Override
	 public Map<Object, Object> getFrameworkProperties(String frameworkName) {
		 // Returns the whole properties map for any frameworkName, including other frameworks'
		 // fw.* keys and agent settings.
		 return LoadConfigFile.getInstance().getPropertiesAsMap();
	 }

	private void startRemoteFileDownload(int fileId, String fileName,boolean compressed) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		// computeIfAbsent gives one downloader per file id; if getBean fails the lambda returns
		// null, no entry is stored, and a later call tries again.
		testRunExecutionData.getRemoteFileMonitors().computeIfAbsent(fileId, fId -> {
			RemoteFileDownloader downloader = null;
			try {
				downloader = context.getBean(RemoteFileDownloader.class);
				downloader.setFileId(fileId);
				downloader.setFileName(fileName);
				downloader.setCompressed(compressed);
				downloader.setTestRunExecutionId(testRunExecutionData.getTestRunExecutionId());
				downloader.setAgentId(LoadConfigFile.getAgentId());
				// Every setter runs before start so the downloader begins with its file, run and
				// agent settings.
				downloader.start();
			} catch (Exception e) {
				logger.error("Unable to get upload file monitor bean.", e);
			}
			logger.debug("New Upload File monitor for file Id : {}, name : {}", fileId, fileName);
			return downloader;
		});

	}
	
	@Override
	public FrameworkUploadFileDTO getUploadFilePath(List<Integer> fileIds) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<Integer, UploadFileExecutionDTO> testRunUploadFileData =
				testRunExecutionData.getAttributeUploadFiles();
		
		boolean retryResponse = false;
		FrameworkUploadFileDTO responseDTO = new FrameworkUploadFileDTO();
		List<UploadFileExecutionDTO> uploadFiles = new ArrayList<>();
		try {
			logger.info("Available upload files are : {}", testRunUploadFileData);
			// With no upload data for the run, the loop is skipped and the response says PROCEED
			// with no files.
			if (testRunUploadFileData != null) {
				// Every requested id must have an upload definition; one missing id fails the
				// whole request through the catch below.
				for (int fileId : fileIds) {
					if (testRunUploadFileData.containsKey(fileId)) {
						UploadFileExecutionDTO uploadFile = testRunUploadFileData.get(fileId);
						uploadFiles.add(uploadFile);
					} else {
						throw new TACException(String.format("File definition is not found for id %d", fileId));
					}
				}
				if (uploadFiles != null && !uploadFiles.isEmpty()) {
					// A true result from processUploadFiles turns the response into RETRY.
					retryResponse = processUploadFiles(responseDTO, uploadFiles);
				}
			}
			if (retryResponse) {
				responseDTO.setStatus("RETRY");
			} else {
				responseDTO.setStatus("PROCEED");
			}
		} catch (Exception exe) {
			// A message already set on the response is kept; only when none exists is the generic
			// one used, and the status becomes "error".
			if (responseDTO.getErrorMessage() == null) {
				responseDTO.setErrorMessage("Error occurred while obtaining upload files path.");
			}
			logger.error("Error occurred on obtaining file paths.", exe);
			responseDTO.setStatus("error");
		}
		return responseDTO;

	}

    /*
     * Resolves the files the automation framework must upload and judges the error messages captured
     * during a transaction against the run's configured standard validations. It also fetches
     * reference-data values from the server. Upload entries go through processUploadFiles, which sends
     * each one to local, remote-download or linked-attribute handling; the linked case loops back
     * through processUploadFiles. performStandardValidations reads the shared per-run
     * TestRunExecutionData singleton, finds the next attribute with getNextAttributeIdAndType and
     * hands each validation position to validateErrorMessageValidations. The upload maps live in that
     * singleton, so resetUploadFileInstance must run between executions to clear them.
     */
    /**
     * Adds one absolute path to the DTO's file paths for each entry, in list order. It returns
     * true as soon as a remote download is unfinished and stops there, so the framework can call
     * again. Any other failure sets the DTO's error message and throws TACException. Example: for
     * entries [local, remote still downloading, local], the first path is added, retry becomes
     * true and the third entry is never read.
     */
    private boolean processUploadFiles(FrameworkUploadFileDTO frameworkUploadFileDTO, List<UploadFileExecutionDTO> fileExecutionDTOs) {
        boolean retry =  false;
        for(UploadFileExecutionDTO fileExecutionDTO : fileExecutionDTOs) {
            // Local entries never ask for a retry; they either add a path or throw.
            if(fileExecutionDTO.isLocal()) {
                addLocalUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            } else if(fileExecutionDTO.getLinkedFileId() == 0) {
                retry =  addRemoteUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            } else {
                retry =  addAttributeUploadFile(frameworkUploadFileDTO, fileExecutionDTO);
            }

            // Paths already added for earlier entries stay in the DTO when the loop stops early.
            if(retry) {
                break;
            }
        }

        return retry;
    }

    /**
     * Returns the absolute path of an existing file and allows a pattern only in the last name
     * component. The name is passed to String.matches, so it is a Java regular expression, not a
     * shell glob. Example: "report_.*" selects the first file in the folder whose whole name
     * matches. The order comes from listFiles, which the platform does not sort.
     */
    private String resolveFilePath(FrameworkUploadFileDTO frameworkUploadFileDTO, String filePath) {

        File file = new File(filePath);
        String fileName = file.getName();
        String folderPath = file.getParent();
        if(folderPath.contains("*")) {
            throw new TACException(String.format("Folder path contains wildcard, file path is : %s", filePath));
        }

        if(fileName.contains("*")) {
            File[] allFiles = file.getParentFile().listFiles();
            for(File fileInFolder : allFiles) {
                if(fileInFolder.getName().matches(fileName)) {
                    file = fileInFolder;
                    break;
                }
            }
        }

        // When nothing matched, file still refers to the pattern name itself, which does not
        // exist, so the not-found error is raised here.
        if(!file.exists()) {
            // The message goes on the DTO before the throw so the framework gets the reason along
            // with the failure.
            frameworkUploadFileDTO.setErrorMessage(String.format("File \"%s\" is not found.", filePath));
            logger.error("File : \"{}\" not available in agent.", filePath);
            throw new TACException(String.format("File \"%s\" is not found.", filePath));
        }

        return file.getAbsolutePath();
    }

    /**
     * Looks up the entry's file id in the run's local-upload map. Paths that hold variable
     * placeholders are replaced by the result of evaluateExpression before the file on disk is
     * located. An id missing from the map sets the DTO error and throws.
     */
    private void addLocalUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {
        Map<Integer, String> localUploadFiles = TestRunExecutionData.getTestRunExecutionData().getLocalUploadFiles();

        if(localUploadFiles.containsKey(fileExecutionDTO.getFileId())) {
            String filePath = localUploadFiles.get(fileExecutionDTO.getFileId());

            // If filePath contains parameter, then the parameter value need to be replaced
            if(VariableUtils.containsVariable(filePath)) {
                filePath = evaluateExpression(filePath);
                logger.info("file path contains parameter, updated file path is :{}", filePath);
            }

            filePath = resolveFilePath(frameworkUploadFileDTO, filePath);
            frameworkUploadFileDTO.getFilePaths().add(filePath);
        } else {
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Local File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. File id : {}", fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }

    }

    /**
     * Returns true only when a downloader is registered for the file id but has not completed; in
     * that case nothing is added to the DTO. A finished download adds its path, and an
     * unregistered id throws.
     */
    private boolean addRemoteUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {

        Map<Integer, RemoteFileDownloader> remoteFileMonitors = TestRunExecutionData.getTestRunExecutionData().getRemoteFileMonitors();
        boolean retry = false;
        int fileId = fileExecutionDTO.getFileId();
        if (remoteFileMonitors.containsKey(fileId)) {
            RemoteFileDownloader remoteFileDownloader = remoteFileMonitors.get(fileId);
            if(remoteFileDownloader.isCompleted()) {
                String filePath = remoteFileDownloader.getFilePath();
                filePath = resolveFilePath(frameworkUploadFileDTO, filePath);
                frameworkUploadFileDTO.getFilePaths().add(filePath);
            } else {
                logger.warn("Remote file {} is still downloading from server. So asking framework to retry once.", fileId);
                retry = true;
            }
        } else {
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Remote File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. File id : {}", fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }

        return  retry;
    }

    /**
     * The entry's linked file id selects another upload entry from the attribute-upload map. That
     * entry goes back through processUploadFiles as a one-item list, so it can be local, remote or
     * linked again, and its retry flag passes straight to the caller.
     */
    private boolean addAttributeUploadFile(FrameworkUploadFileDTO frameworkUploadFileDTO, UploadFileExecutionDTO fileExecutionDTO) {
        Map<Integer, UploadFileExecutionDTO> attributeUploadFiles = TestRunExecutionData.getTestRunExecutionData().getAttributeUploadFiles();
        Integer attributeId = fileExecutionDTO.getLinkedFileId();

        if(attributeUploadFiles.containsKey(attributeId)) {
            // add this to upload files again
            UploadFileExecutionDTO newFileExecutionDTO = attributeUploadFiles.get(attributeId);
            return processUploadFiles(frameworkUploadFileDTO, Arrays.asList(newFileExecutionDTO));
        } else {
            // The DTO message reports the entry's own file id, although the failed lookup used the
            // linked id; the log line carries both.
            frameworkUploadFileDTO.setErrorMessage(String.format("Given Linked File is not found for file id '%d' in OR Json", fileExecutionDTO.getFileId()));
            logger.error("Upload file was not provided in OR json. Linked File id : {} and File id : {}", fileExecutionDTO.getLinkedFileId(), fileExecutionDTO.getFileId());
            throw new TACException("Upload file was not provided in OR json.");
        }
    }

    /**
     * Empties the three upload maps in the shared run data and deletes the logger's upload folder
     * with its contents. A failed delete is only logged, so this method never throws for I/O
     * problems.
     */
    @Override
    public void resetUploadFileInstance(int testRunExecutionId, TestRunLogger testRunLogger) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

        testRunExecutionData.getAttributeUploadFiles().clear();
        testRunExecutionData.getLocalUploadFiles().clear();
        testRunExecutionData.getRemoteFileMonitors().clear();
        File uploadFolder = testRunLogger.getUploadFolder();
        if(uploadFolder.exists()) {
            try {
                FileUtils.deleteDirectory(uploadFolder);
                logger.info("Upload folder : {} was deleted successfully.", uploadFolder);
            } catch (IOException e) {
                logger.error("Unable to delete the upload folder : {}.", uploadFolder, e);
            }
        }
    }

    /**
     * Keeps CONTENT-type validations bound to the dialog or error-message marker attribute; a null
     * list gives an empty list. Example: with isDialog true, only models whose attribute id is -2
     * remain.
     */
    private List<ValidationModel> filterContentValidations(List<ValidationModel> contentValidations,boolean isDialog){
        // -2 marks dialog message content, -3 marks error message content
        int attributeId = isDialog ? -2 : -3;
        // The null check on getAttributeId is needed because comparing the Integer with an int
        // unboxes it, which throws on null.
        if(contentValidations != null)
            return contentValidations.stream().filter(model -> model.getValidationType().equals(ValidationType.CONTENT.name()) && model.getAttributeId() != null && model.getAttributeId() == attributeId).collect(Collectors.toList());

        return new ArrayList<>();
    }

    /**
     * Keeps only models whose validation type string equals the DIALOGACTIONS enum name; a null
     * list gives an empty list.
     */
    private List<ValidationModel> filterDialogActionValidations(List<ValidationModel> validations) {
        if(validations != null)
            return validations.stream().filter(model -> model.getValidationType().equals(ActionTypes.DIALOGACTIONS.name())).collect(Collectors.toList());

        return new ArrayList<>();
    }

    /**
     * Returns the attribute that follows attributeId among the first transaction's attributes that
     * the run visits. Visited means: it has non-empty test data, is read-only, is a non-clickable
     * label or is a grid. Example with visited ids [5, 8, 12]: "0" gives id 5 with its type, "8"
     * gives 12, "12" gives id "0" with a null type, and "7" gives null. "0" also gives null when
     * no attribute qualifies.
     */
    public  Map<String,String> getNextAttributeIdAndType(String attributeId,List<Transaction> transactions, List<TestDataValidationInfo> attributeTestdata) {
        Map<String, String> attributeInfo = new HashMap<>();
        attributeInfo.put("id", "0");
        attributeInfo.put("type", null);
        List<Attribute> attributeList = transactions.get(0).getAttributes();

        // removeIf changes the list passed in; performStandardValidations passes the run's
        // "testData" list, so entries with null or empty values are dropped from it for later
        // calls too.
        attributeTestdata.removeIf(v -> v.getTestDataValue() == null || v.getTestDataValue().isEmpty());
        Set<Integer> testdataSet = attributeTestdata.stream().map(TestDataValidationInfo::getAttributeId).collect(Collectors.toSet());
        // The filter keeps the transaction's attribute order, so "next" means the next qualifying
        // attribute in declaration order.
        List<Attribute> attributes = attributeList.stream()
                .filter(attribute -> testdataSet.contains(attribute.getId())
                        || attribute.getReadOnly()
                        || ("label".equalsIgnoreCase(attribute.getType()) && !attribute.getClickableInd())
                        || "grid".equalsIgnoreCase(attribute.getType()))
                .collect(Collectors.toList());

        // attributeId must be numeric, otherwise parseInt throws; the only caller passes
        // String.valueOf of an int.
        if (Integer.parseInt(attributeId) == 0 && !attributes.isEmpty()) {
            attributeInfo.put("id", String.valueOf(attributes.get(0).getId()));
            attributeInfo.put("type", attributes.get(0).getType());
            return attributeInfo;
        }


        for (int i = 0; i < attributes.size(); i++) {
            if (String.valueOf(attributes.get(i).getId()).equals(attributeId)) {
                if (i + 1 < attributes.size()) {
                    attributeInfo.put("id", String.valueOf(attributes.get(i + 1).getId()));
                    attributeInfo.put("type", attributes.get(i + 1).getType());
                    return attributeInfo;
                } else {
                    // Id "0" with a null type tells the caller the current attribute was the last
                    // one, which performStandardValidations treats as the "exit" position.
                    return attributeInfo;
                }
            }
        }

        // Null means the current id is not among the visited attributes; the caller then skips the
        // validation block.
        return null;
    }

    /**
     * Starts from a do-not-fail response and returns at the first decision. Application errors
     * with no "validations" entry give action "F", except for a dialog whose next attribute is an
     * alert. With validations and a known next attribute, the current position is "entry" for
     * attribute 0 and "after" otherwise. The position for the next attribute is "before" when its
     * id is positive and "exit" when it is 0. Each position's content validations then run, and
     * the first failing result is returned.
     */
    @Override
    /**
     *Logic For Standard value Validations
     *
     * This API will receive a StandardErrorInfo object which contains
     * error messages captured by the framework.
     *
     *  It means, the entry_error_message, before_error_message, after_error_messsage and
     *  exit_error_message will be received in applicationError and systemError lists.
     *
     *  If the system error list is non empty, then the testcase should be marked as failure.
     *
     *
     */
    public ErrorValidationsResponse performStandardValidations
            (StandardErrorInfo validationDetails, int transactionAttributeId, boolean isDialog) throws JsonProcessingException {
        // The shared validation map supplies the keys "variables", "transactions", "testData" and
        // "validations" read here.
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> testRunData = testRunExecutionData.getValidationData();
        Map<String, Object> filteredTestRunData=new HashMap<>();
        Map<String,String> nextAttribute=null;
        Integer nextAttributeId=null;
        String nextAttributeType = null;

        ObjectMapper objectMapper = new ObjectMapper();
        ErrorValidationsResponse errorValidationsResponse = new ErrorValidationsResponse();
        errorValidationsResponse.setAction(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey());
        List<String> systemErrors = validationDetails.getSystemErrors();
        List<String> appErrors = validationDetails.getApplicationErrors();

        // The variables are written to JSON and read back into a new map before EncryptUtil
        // processes them, so the map handed to EncryptUtil is separate from the one in
        // testRunData.
        Map<String, Object> variables = EncryptUtil.getMaskedVariablesMapWithNewCopy(
                objectMapper.readValue(objectMapper.writeValueAsString(testRunData.get("variables")),
                        new TypeReference<Map<String, Object>>() {
                        }));

        // filteredTestRunData is only read by the log line below, so the log shows the EncryptUtil
        // variables and not the raw ones.
        filteredTestRunData.putAll(testRunData);
        filteredTestRunData.put("variables",variables);

        logger.info("validation data recieved: {}, application errors :{}",filteredTestRunData,appErrors.size());

        // System errors win over everything else, and their messages become the response's error
        // list.
        if(!systemErrors.isEmpty()){
            errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());
            errorValidationsResponse.setErrorMessageList(systemErrors);

            logger.info("Response returned from agent for standard error validations [A]: {}",errorValidationsResponse);
            return errorValidationsResponse;
        }

        // A negative attribute id skips the lookup and leaves nextAttribute null, which also keeps
        // the validation block below from running.
        if(testRunData !=null && transactionAttributeId>=0)
        {
             nextAttribute=getNextAttributeIdAndType(String.valueOf(transactionAttributeId),(List<Transaction>) testRunData.get("transactions"),(List<TestDataValidationInfo>) testRunData.get("testData"));
           logger.info("next attribute map is: {} for current attribute id {}",nextAttribute,transactionAttributeId);
            if(nextAttribute!=null)
            {
                // An id of "0" becomes 0 here, meaning no next attribute exists.
                nextAttributeId=Integer.valueOf((String) nextAttribute.get("id"));
                nextAttributeType = (String) nextAttribute.get("type");
                logger.info("Next attribute id is: {}, and type is : {}",nextAttributeId,nextAttributeType);
            }
        }



        // Example: a dialog with application errors, no configured validations and an "alert" next
        // attribute is not failed here. It also misses the validation block, so it ends with the
        // default do-not-fail action.
        if((!appErrors.isEmpty() && (testRunData != null && testRunData.get("validations") == null))  &&
           (!isDialog || (nextAttributeType ==null || !nextAttributeType.equalsIgnoreCase("alert")))){
            errorValidationsResponse.setAction("F");
            errorValidationsResponse.setErrorMessageList(appErrors);

            logger.info("Response returned from agent for standard error validations [B]: {}",errorValidationsResponse);
            return errorValidationsResponse;
        }

           // Runs only when validations are configured and the next-attribute lookup found the
           // current attribute.
           if((testRunData != null && testRunData.get("validations") != null) && (transactionAttributeId>=0 && nextAttribute!=null))
           {
               Validations valData = (Validations)testRunData.get("validations");
               logger.info("Validations received for performing standardValidation {} ",valData);
               // Link lists are keyed by the position names "entry", "after", "before" and "exit".
               Map<String, List<ValidationLinkInfo>> valLinks = validationDetails.getValidationLinkInfo();

               List<ValidationLinkInfo> currentContentValidations = new ArrayList<>();
               List<ValidationLinkInfo> previousAttributeContentValidations = new ArrayList<>();

               List<ValidationModel> currentActions = new ArrayList<>();

               // Attribute id 0 stands for the transaction's entry point, so entry links apply;
               // any other id uses the links placed after that attribute.
               if(transactionAttributeId==0) {
                   currentContentValidations = valLinks.get("entry");
                   if (isDialog) {
                       // Dialog actions configured at the current position count as handling the
                       // dialog when no content validation exists.
                       currentActions.addAll(valData.getDialogueAction(valLinks.get("entry")));
                   }
               }
               else
               {
                   currentContentValidations = valLinks.get("after");
                   if (isDialog) {
                       currentActions.addAll(valData.getDialogueAction(valLinks.get("after")));
                   }
               }

               // nextAttributeId is non-null here because nextAttribute was non-null; 0 means the
               // current attribute was last, so exit links apply.
               if(nextAttributeId>0) {
                   previousAttributeContentValidations = valLinks.get("before");
               }
               else {
                   previousAttributeContentValidations = valLinks.get("exit");
               }

               //If App has any validation, if yes, then will not fail the transaction
               // and if no content validations for those positions, then check if action check has been performed, if not showing error
               if(!appErrors.isEmpty())
               {
                   if(CommonUtility.isEmpty(currentContentValidations) && CommonUtility.isEmpty(previousAttributeContentValidations))
                   {

                   if ((isDialog && ((nextAttributeType != null && nextAttributeType.equalsIgnoreCase("alert")) || !currentActions.isEmpty()))){

                   }
                   else
                   {
                       errorValidationsResponse.setAction("F");
                       errorValidationsResponse.setErrorMessageList(appErrors);

                   }
                   logger.info("Response returned from agent for standard error validations [C]: {}",errorValidationsResponse);
                   return errorValidationsResponse;
               }
                   else
                   {   if(isDialog){
                       // A dialog whose positions do have content validations returns do-not-fail
                       // without evaluating them. Only non-dialog flows, or flows without
                       // application errors, reach the evaluation below.
                       logger.info("Response returned from agent for standard error validations [D]: {}",errorValidationsResponse);
                       return errorValidationsResponse;
                   }
               }
               }
               // The current position is checked first; a failing result returns at once, so the
               // other position is not evaluated.
               if(!CommonUtility.isEmpty(currentContentValidations))
               {
                   // The response is replaced, so a passing result here is itself replaced when
                   // the other position also has validations.
                   errorValidationsResponse=validateErrorMessageValidations(currentContentValidations, validationDetails, transactionAttributeId == 0 ? "entry" : "after",isDialog, valData);
                   errorValidationsResponse.setValidationPosition(transactionAttributeId==0?"entry":"after");
                   if(errorValidationsResponse.getAction() !=null && errorValidationsResponse.getAction().equals("F"))
                    return errorValidationsResponse;
               }

               if(!CommonUtility.isEmpty(previousAttributeContentValidations))
               {
                   // Uses the same rule as the earlier choice between the before and exit links,
                   // so the reported position matches the links being checked.
                   String positionPrevious = ((nextAttributeId == 0) ? "exit" : "before");

                   errorValidationsResponse = validateErrorMessageValidations(previousAttributeContentValidations,
                           validationDetails, positionPrevious, isDialog, valData);
                   errorValidationsResponse.setValidationPosition(positionPrevious );

                   if(errorValidationsResponse.getAction() !=null && errorValidationsResponse.getAction().equals("F")){

                       return errorValidationsResponse;

                   }

               }

           }
        // Reached only when no check failed; the action may still be the initial do-not-fail
        // value.
        logger.info("Standard validation response being sent to framework : {}",errorValidationsResponse);

        return errorValidationsResponse;
    }



    /**
     * For each link whose model exists in valData, it builds a FrameworkValidationEntity that
     * carries all captured application errors as its value, and getValidationStatus evaluates it.
     * The dialog or error-message content set is chosen by isDialog. The result fails when a model
     * whose action on failure is fail-testcase reports FAIL. It also fails when failure reasons
     * were collected and application errors remain after those reasons are removed.
     */
    public ErrorValidationsResponse validateErrorMessageValidations(List<ValidationLinkInfo> valLinks,
                                               StandardErrorInfo valDetails, String valPosition, boolean isDialog, Validations valData) throws JsonProcessingException {


        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> testRunData = testRunExecutionData.getValidationData();
        ObjectMapper objectMapper = new ObjectMapper();
        ErrorValidationsResponse errorValidationsResponse = new ErrorValidationsResponse();
        errorValidationsResponse.setAction(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey());

        List<String> failureReasons = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        for (ValidationLinkInfo contVal : valLinks) {
            ValidationModel m = isDialog ? valData.getErrMsgDialogContentValidation(contVal.getValidationId())
                    : valData.getErrMsgContentValidation(contVal.getValidationId());
            // A link whose validation id has no model in the chosen set is skipped without any
            // message.
            if (m == null) continue;
            FrameworkValidationEntity e = new FrameworkValidationEntity();

            e.setTestRunValidationId(contVal.getTestRunValidationId());
            e.setValue(valDetails.getApplicationErrors());
            e.setValidationLinkId(contVal.getValidationLinkId());
            e.setValidationPosition(valPosition);
            e.setActualValue(null);
            e.setColumnHeading(null);
            e.setValidationStatusId(contVal.getValidationId());
            // The transaction id comes from the shared validation data, not from the link.
            e.setTransactionId(CommonUtility.getInt(testRunData.get("transactionId")));
            e.setAttributeFound(true);
            e.setActColumnData(null);
            e.setFailureReason(null);
            // The start time is epoch milliseconds written as a string.
            e.setStartTime(String.valueOf(System.currentTimeMillis()));
            e.setComparisonType(m.getComparisonType());
            e.setTacAUTLanguage(null);

            //  Get the result of the single STD validation and check if it's a fail
            FrameworkValidationEntity result = getValidationStatus(e, m);
            // A FAIL on a model whose action is not fail-testcase does not set the action here,
            // but its failure reasons still feed the check below.
            if (result != null && result.getStatus() != null && result.getStatus() == ValidationStatus.FAIL &&
                    (m.getActionOnFailure().equals(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey()))) {

                errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());

                String errorMessage = String.format("The actual Value is \"%s\".", result.getValue());

                if (valLinks.size() == 1) {
                    errorMsgList.add(errorMessage);

                } else {
                    errorMsgList.add(errorMessage);
                }


            }
            // The failure reason is read as a JSON array of strings and added to the collected
            // reasons.
            if (result != null && result.getFailureReason() != null) {

                failureReasons.addAll(objectMapper.readValue(CommonUtility.getAsString(result.getFailureReason()), new TypeReference<ArrayList<String>>() {
                }));

            }


        }

        if (errorMsgList != null && !errorMsgList.isEmpty()) {
            errorValidationsResponse.setErrorMessageList(errorMsgList);
        }
        // Example: reasons ["Bad date"] and application errors ["Bad date", "Required"] leave
        // ["Required"], so the response fails and reports "Required". Errors of only ["Bad date"]
        // leave an empty list, and this clause does not fail.
        List<String> updatedErrorList=removeResidualErrors(failureReasons, valDetails.getApplicationErrors());
        // The second clause keeps any action other than do-not-fail, which only a counted FAIL
        // above can set.
        if ((!failureReasons.isEmpty() && !updatedErrorList.isEmpty())||
            (errorValidationsResponse.getAction() !=null && !errorValidationsResponse.getAction().equals(ActionOnValidationFailure.DO_NOT_FAIL_TESTCASE.getDbKey()))) {
            errorValidationsResponse.setAction(ActionOnValidationFailure.FAIL_TESTCASE.getDbKey());
           errorMsgList = new ArrayList<>();
            errorMsgList.add("Validation failure");
            // When no application errors are left, the response keeps any per-validation messages
            // set above.
            if (!updatedErrorList.isEmpty()) {
                errorValidationsResponse.setErrorMessageList(updatedErrorList);
            }


        }

        return errorValidationsResponse;
    }

    /**
     * At its only call, the first argument holds failure reasons. No reasons give an empty list,
     * so the caller's first fail clause is false. Otherwise every occurrence of each reason is
     * removed, in place, from the list passed as appErrors, and that same list is returned.
     */
    private List<String> removeResidualErrors(List<String> systemErrors, List<String> appErrors) {
        if(systemErrors.isEmpty()) return new ArrayList<>();
        appErrors.removeAll(systemErrors);
        return appErrors;
    }

    /**
     * A null project code falls back to the current run's project. The response body is parsed by
     * Jackson as a plain JSON number. Every error is logged and swallowed, so null means either no
     * response or a failure.
     */
    @Override
    public Number getNextNumericValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        Number value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/nextNumericValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for nextNumericValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = new ObjectMapper().readValue(response, Number.class);
            }
        } catch (Exception e) {
            logger.error("Error reading nextNumbericValue for {}", referenceDataName,e );
        }

        return value;
    }

    /**
     * Same flow and null-on-error rule as getNextNumericValue, against the currentNumericValue
     * path.
     */
    @Override
    public Number getCurrentNumericValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        Number value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/currentNumericValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for currentNumericValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = new ObjectMapper().readValue(response, Number.class);
            }
        } catch (Exception e) {
            logger.error("Error reading currentNumbericValue for {}", referenceDataName,e );
        }

        return value;
    }

    /**
     * The response body is returned as raw text without JSON parsing. Unlike the numeric lookups,
     * failures are rethrown.
     */
    @Override
    public String getCurrentTextValue(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        String value = null;
        try {
            String baseUrl = String.format("/tre/projects/%s/currentTextValue/%s", projectCode, referenceDataName);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for currentTextValue of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading currentTextValue for {}", referenceDataName,e );
            // When the exception has a message, only the message is kept and the cause is not
            // attached; otherwise the cause is wrapped.
            if(e.getMessage() != null) throw  new TACException(e.getMessage());
            throw new TACException("Error reading currentTextValue for: '" + referenceDataName + "'", e);
        }

        return value;
    }

    /**
     * The path includes the current test run execution id. A null response gives null, and errors
     * are rethrown as in getCurrentTextValue.
     */
    @Override
    public String lockStatus(String projectCode, String referenceDataName) {
        if(projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String value = null;
        try {
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String baseUrl = String.format("/tre/projects/%s/lockStatus/%s/testRunExecutionId/%d", projectCode, referenceDataName,testRunExecutionId);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for lockStatus of : {}. Response : {}", referenceDataName, response);
            if(response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading lockStatus for {}", referenceDataName,e );
            if(e.getMessage() != null) throw  new TACException(e.getMessage());
            throw new TACException("Error reading lockStatus for: '" + referenceDataName + "'", e);
        }

        return value;
    }

    /**
     * Same as the two-argument lockStatus, with the reference text value added as a further path
     * segment, inserted as-is by String.format.
     */
    @Override
    public String lockStatus(String projectCode, String referenceDataName, String referenceDataTextValue) {
        if (projectCode == null) {
            projectCode = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String value = null;
        try {
            int testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String baseUrl = String.format("/tre/projects/%s/lockStatus/%s/testRunExecutionId/%d/referenceDataTextValue/%s",
                    projectCode, referenceDataName, testRunExecutionId, referenceDataTextValue);
            String response = restUtil.getData(baseUrl, String.class);
            logger.debug("Agent requested for lockStatus of : {}. Response : {}", referenceDataName, response);
            if (response != null) {
                value = response;
            }
        } catch (Exception e) {
            logger.error("Error reading lockStatus for {}", referenceDataName, e);
            if (e.getMessage() != null) throw new TACException(e.getMessage());
            throw new TACException("Error reading lockStatus for: '" + referenceDataName + "'", e);
        }
        return value;

    }

    /*
     * Carries out agent-side service calls for a running test execution. Reference-data lookups,
     * manual-input and continue requests, and notification mail go to the server through RestUtil,
     * while test data values, expressions and trigger status are resolved locally. Nearly every method
     * reads the current run from TestRunExecutionData, whose validation data map supplies the project
     * id, transactions, test data and the shared "variables" map. Test data lookup flows from
     * getTestDataForAttribute through getCurrentTransaction to resolveTestDataValue, which hands
     * ${...} values to JEXL through evaluateWithJexl. Because setExpressionValues and
     * evaluateExpression read and write the same variables map, a value set by one is visible to later
     * evaluations in the run.
     */
    /**
     * Asks the server for the next text value of a reference data set, passing the current run
     * execution id and the unlock rule in the request path.
     */
    @Override
    public String getNextTextValue(String projectCode, String referenceDataName, ReferenceDataUnlockType unlockOn, String referenceDataTextValue) {
        String projectCodeVal = projectCode;
        int testRunExecutionId = 0;
        // A null project code means the current run's project; the execution id is read from the
        // run again inside the try, so it comes from the run whatever the project code.
        if (projectCode == null) {
            projectCodeVal = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String data = null;
        try {
            testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String url = String.format("/tre/projects/%s/nextTextValue/%s/testRunExecutionId/%d/unlockOn/%s/referenceDataTextValue/%s", projectCodeVal, referenceDataName, testRunExecutionId, unlockOn, referenceDataTextValue);
            data = restUtil.getData(url, String.class);
            log.debug("Agent requested for nextTextValue of : {}. Response : {}", referenceDataName, data);
        } catch (Exception ex) {
            // Failures always propagate as TACException: when the exception has a message, that
            // text is kept but the cause is dropped; without one, the cause is wrapped with a
            // name-specific message.
            if (ex.getMessage() != null) {
                throw new TACException(ex.getMessage());
            } else {
                throw new TACException("Error reading nextTextValue for: '" + referenceDataName + "'", ex);
            }
        }
        return data;
    }

    /**
     * Releases a reference text value for this run, using the same project-code fallback as
     * getNextTextValue; unlike it, failures are only logged and the method returns null.
     */
    @Override
    public String unlockReferenceTextFromProject(String projectCode, String referenceDataName, String referenceDataTextValue) {
        String projectCodeVal = projectCode;
        int testRunExecutionId = 0;
        if (projectCode == null) {
            projectCodeVal = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
            testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
        }
        String data = null;
        try {
            testRunExecutionId = TestRunExecutionData.getCurrentTestRunExecutionId();
            String url = String.format("/tre/projects/%s/referenceDataName/%s/testRunExecutionId/%d/referenceDataTextValue/%s", projectCodeVal, referenceDataName, testRunExecutionId, referenceDataTextValue);
            data = restUtil.getData(url, String.class);
            log.debug("Agent requested for unlockReferenceText of : {}. Response : {}", referenceDataName, data);
        } catch (Exception ex) {
            log.error("Error reading unlockReferenceText for {}", referenceDataName, ex);
        }
        return data;
    }

    @Override
    public String getLookupValue(String projectCode, String referenceDataName, Object value) {
        return getLookupValue(projectCode, referenceDataName, value, null);
    }

    /**
     * Posts the value, and the optional additional value, to the project's lookupValue endpoint
     * for the named reference data; a null addVal leaves the ADDITIONAL_VALUE key out of the body
     * entirely. Errors are logged and yield null.
     */
    @Override
    public String getLookupValue(String projectCode, String referenceDataName, Object value, String addVal) {
        String projectCodeVal = projectCode;
        if (projectCode == null) {
            projectCodeVal = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        String data = null;
        try {
            String url = String.format("/tre/projects/%s/lookupValue/%s", projectCodeVal, referenceDataName);
            Map inputParams = new HashMap();
            inputParams.put("VALUE", value);
            if (addVal != null) {
                inputParams.put("ADDITIONAL_VALUE", addVal);
            }
            data = restUtil.postData(url, inputParams, String.class);
            log.debug("Agent requested for lookupValue of : {}. Response : {}", referenceDataName, data);
        } catch (Exception ex) {
            log.error("Error reading lookupValue for {}", referenceDataName, ex);
        }
        return data;
    }

    @Override
    public String getMatrixLookupValue(String projectCode, String referenceDataName, Object rowValue, Object colValue) {
        return getMatrixLookupValue(projectCode, referenceDataName, rowValue, colValue, null);
    }

    /**
     * Uses the same lookupValue endpoint as the single-key lookup and differs only in sending
     * ROW_VALUE and COL_VALUE instead of VALUE.
     */
    @Override
    public String getMatrixLookupValue(String projectCode, String referenceDataName, Object rowValue, Object colValue, String addVal) {
        String projectCodeVal = projectCode;
        if (projectCode == null) {
            projectCodeVal = TestRunExecutionData.getTestRunExecutionData().getCurrentProjectCode();
        }
        String data = null;
        try {
            String url = String.format("/tre/projects/%s/lookupValue/%s", projectCodeVal, referenceDataName);
            Map inputParams = new HashMap();
            inputParams.put("ROW_VALUE", rowValue);
            inputParams.put("COL_VALUE", colValue);
            if (addVal != null) {
                inputParams.put("ADDITIONAL_VALUE", addVal);
            }
            data = restUtil.postData(url, inputParams, String.class);
            log.debug("Agent requested for lookupValue of : {}. Response : {}", referenceDataName, data);
        } catch (Exception ex) {
            log.error("Error reading lookupValue for {}", referenceDataName, ex);
        }
        return data;
    }

    /**
     * Returns the current transaction's test data for an attribute. With seq given, the name is
     * matched among attributes that have test data under seq's parent; without seq, the name must
     * match a transaction attribute or TACException is thrown. Returns "" for cleared data or data
     * not matched by seq, and null when no test data exists.
     */
    @Override
    public String getTestDataForAttribute(String attributeName, String seq) throws Exception {
        Transaction transaction = getCurrentTransaction();
        List<Attribute> attributes = transaction.getAttributes();
        Map<String, String> identifierAttributes = new HashMap<>();
        AttributeFieldLocator attributeFieldLocator = new AttributeFieldLocator();
        if (attributes != null && !attributes.isEmpty()) {
            // The seq path passes 0 as the id because resolveTestDataValue replaces it with the id
            // found by name among the filtered attributes.
            if (seq != null) {
                return resolveTestDataValue(0, seq, identifierAttributes, attributeFieldLocator, attributes, attributeName, transaction, false);
            }
            int attributeId = attributes
                .stream()
                .filter(e -> attributeName.equalsIgnoreCase(e.getName()))
                .findAny()
                .orElseThrow(() -> new TACException(String.format("Unable to find attribute with name : %s", attributeName)))
                .getId();
            return resolveTestDataValue(attributeId, null, identifierAttributes, attributeFieldLocator, null, null, null, false);
        } else {
            // An empty or missing attribute list is an error on both the seq and the name path,
            // before any test data is consulted.
            throw new TACException(String.format("Attribute of transction : %d is null or empty", transaction.getTransactionId()));
        }
    }

    /**
     * Same lookup as by name but keyed on id, with the same TACException for a missing attribute
     * or an empty list.
     */
    private Attribute findAttributeById(int attributeId) {
        Transaction transaction = getCurrentTransaction();
        List<Attribute> attributes = transaction.getAttributes();
        if (attributes != null && !attributes.isEmpty()) {
            Attribute matchingAttribute = attributes
                .stream()
                .filter(e -> attributeId == e.getId())
                .findAny()
                .orElseThrow(() -> new TACException(String.format("Unable to find attribute with Id : %s", attributeId)));
            return matchingAttribute;
        } else {
            throw new TACException(String.format("Attribute of transction : %d is null or empty", transaction.getTransactionId()));
        }
    }

    /**
     * Finds the active transaction by matching the "transactionId" entry of validation data
     * against the "transactions" list. A missing list raises NullPointerException from
     * requireNonNull, and an unmatched id raises TACException.
     */
    private Transaction getCurrentTransaction() {
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        int transactionId = CommonUtility.getInt(validationData.get("transactionId"));
        List<Transaction> transactions = (List<Transaction>) validationData.get("transactions");
        Objects.requireNonNull(transactions, "Transtions must be not null");
        Transaction transaction = transactions
            .stream()
            .filter(e -> e.getTransactionId() == transactionId)
            .findAny()
            .orElseThrow(() -> new TACException(String.format("Unable to find transaction : %d", transactionId)));
        return transaction;
    }

    /**
     * Picks one test data entry and returns its value, evaluating ${...} expressions and mapping
     * the clear and no-data markers to "". When seq is non-null and isAttributeFieldIden is false,
     * the attributeId argument is ignored and replaced by matching attributeName among attributes
     * that have entries in the seq-filtered list; attributes, attributeName and transaction are
     * only read on that path.
     */
    private String resolveTestDataValue(
        int attributeId,
        String seq,
        Map<String, String> identifierAttributes,
        AttributeFieldLocator attributeFieldLocator,
        List<Attribute> attributes,
        String attributeName,
        Transaction transaction,
        boolean isAttributeFieldIden
    ) {
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        List<TestDataValidationInfo> testDataList = (List<TestDataValidationInfo>) validationData.get("testData");
        // Keep only the test data under the parent sequence
        if (seq != null && seq.contains(".")) {
            seq = seq.substring(0, seq.lastIndexOf("."));
            testDataList = filterTestDataBySeq(testDataList, seq);
        }
        String testDataItemValue = null;
        TestDataValidationInfo testDataValidationInfo = null;
        if (!CommonUtility.isEmpty(testDataList)) {
            if (seq != null && !isAttributeFieldIden) {
                // Narrows the transaction's attributes to those with test data in scope, so the
                // name match below can only pick an attribute that has an entry there.
                List<Integer> attributeIds = testDataList
                    .stream()
                    .map(TestDataValidationInfo::getAttributeId)
                    .collect(Collectors.toList());
                List<Attribute> filteredAttributes = attributes
                    .stream()
                    .filter(e -> attributeIds.contains(e.getId()))
                    .collect(Collectors.toList());
                if (filteredAttributes == null || filteredAttributes.isEmpty()) {
                    throw new TACException(String.format("Attribute of transaction : %d is null or empty", transaction.getTransactionId()));
                }
                int attribId = filteredAttributes
                    .stream()
                    .filter(e -> attributeName.equalsIgnoreCase(e.getName()))
                    .map(Attribute::getId)
                    .findAny()
                    .orElse(0);
                // An attribute name not found in scope is not an error here; the caller receives
                // "" as if the data were empty.
                if (attribId == 0) {
                    return "";
                } else {
                    attributeId = attribId;
                }
            }
            // Copies into an effectively final local so the lambda can capture it, since
            // attributeId may have been reassigned above.
            int _attributeId = attributeId;
            Optional<TestDataValidationInfo> optTestDataInfo = testDataList
                .stream()
                .filter(f -> f.getAttributeId() == _attributeId)
                .findFirst();
            if (optTestDataInfo.isPresent()) {
                testDataValidationInfo = optTestDataInfo.get();
                testDataItemValue = testDataValidationInfo.getTestDataValue();
                // Only values containing a ${...} placeholder go through JEXL. The "variables" map
                // of validation data, or an empty map if it is absent, supplies the names, and the
                // result is read from the "expressionOutput" key.
                if (testDataValidationInfo.getTestDataValue() != null && testDataValidationInfo.getTestDataValue().matches(".*\\$\\{.*\\}.*")) {
                    Map<String, Object> inputVariables = (Map) validationData.getOrDefault("variables", new HashMap<>());
                    Map<String, Object> map = evaluateWithJexl(getAgentJexlEngine(), testDataValidationInfo.getTestDataValue(), inputVariables);
                    testDataItemValue = CommonUtility.getAsString(map.get("expressionOutput"));
                }
                // Records the evaluated value under the entry's seq before marker substitution, so
                // the identifier map holds the raw marker text rather than "".
                identifierAttributes.put(testDataValidationInfo.getSeq(), testDataItemValue);
                attributeFieldLocator.setIdentifierAttributes(identifierAttributes);
                // Both markers mean no input for the field, so callers get an empty string instead
                // of the marker.
                if ("<tac:clear-data>".equals(testDataItemValue) || "<tac:no-data>".equals(testDataItemValue)) {
                    testDataItemValue = "";
                }
            } else {
                // Falls through to return null, which distinguishes missing test data from the
                // empty-string cases.
                log.info("TestData is not found for attributeId : {}", attributeId);
            }
        } else {
            log.info("TestData is not found for attributeId : {}", attributeId);
        }
        return testDataItemValue;
    }

    /**
     * Prefix match on seq; entries with a null seq are dropped.
     */
    private List<TestDataValidationInfo> filterTestDataBySeq(List<TestDataValidationInfo> testDataList, String seq) {
        testDataList = testDataList
            .stream()
            .filter(t -> t.getSeq() != null && t.getSeq().startsWith(seq))
            .collect(Collectors.toList());
        return testDataList;
    }

    /**
     * Asks the server whether this agent's current execution needs manual input; any failure is
     * logged and yields null, so callers must treat null as no answer.
     */
    @Override
    public ManualInputDTO checkIfManualInputRequired() {
        ManualInputDTO data = null;
        try {
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            String agentId = LoadConfigFile.getAgentId();
            String url = String.format("/agents/%s/tre/%d/checkIfManualInputRequired", agentId, testRunExecutionData.getTestRunExecutionId());
            data = restUtil.getData(url, ManualInputDTO.class);
        } catch (Exception e) {
            log.error("Error occurred while waiting for manual input", e);
        }

        return data;
    }

    /**
     * Sends the manual input field definitions for this agent's current execution and returns the
     * server's string response, or null if the call fails.
     */
    @Override
    public String blockUntilManualInput(List<ManualInputField> fields) {
        String data = null;
        try {
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            String agentId = LoadConfigFile.getAgentId();
            String url = String.format("/agents/%s/tre/%d/blockUntilManualInput", agentId, testRunExecutionData.getTestRunExecutionId());
            data = restUtil.postData(url, fields, String.class);
        } catch (Exception e) {
            log.error("Error occurred while blocking until manual input ", e);
        }
        return data;
    }

    /**
     * Decides what to do with a framework that finished while waiting on debug. It is shut down
     * only when the run is no longer running, is not an adhoc TESTDATA run and its last step
     * passed. Otherwise it is marked WAIT_ON_DEBUG under the given agentId and queued as
     * completed. The queue details are looked up by the configured agent id, not by the agentId
     * argument.
     */
    @Override
    public void waitOnDebug(String fwName, String agentId) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        FrameworkQueueDetails queueDetails = MasterAgentExecutor.getFrameworkQueueDetails(LoadConfigFile.getAgentId());
        if (!testRunExecutionData.isTestrunRunning() && !AdhocIndicator.TESTDATA.equals(testRunExecutionData.getAdhocType()) && TestStepStatus.PASS.equals(testRunExecutionData.getLastStepStatus())) {
            log.info("Completing the framework : {} even though its waiting on debug as the test was completed and it is passed", fwName);
            queueDetails.sendShutdownFrameworkMessage(fwName, true);
        } else {
            log.info("Framework : {} completed and waiting on debug. ", fwName);
            ExecuteFramework.setFrameworkStatus(fwName, "WAIT_ON_DEBUG", agentId);
            queueDetails.addCompletedFramework(fwName);
        }
    }

    /**
     * Maps an HTTP trigger worker's state to a retry decision. No worker registered for the
     * validation link id means PROCEED, a finished wait means FAIL or PROCEED depending on the
     * worker's failure flag, and an unfinished wait means RETRY.
     */
    @Override
    public String getTriggerActionStatus(FrameworkValidationEntity model) {

        HttpTriggerTestRun.TriggerTestRunWorker worker = null;
        worker = HttpTriggerTestRun.TriggerTestRunWorker.getTriggerTestRunWorker(model.getValidationLinkId());
        String res = null;
        if (worker == null) {
            log.info("There is no worker for valiation link id : {}. Returning as PROCEED.", model.getValidationLinkId());
            res = "PROCEED";
        } else if (worker.isWaitCompleted()) {
            // Once the wait has completed, cleanup runs before the failure flag is read, on both
            // the FAIL and the PROCEED path.
            worker.cleanup();
            if (worker.isFailed()) {
                log.info("Http trigger status has failed : {}. Returning as FAIL", model.getValidationLinkId());
                res = "FAIL";
            } else {
                log.info("Wait time given for Http trigger is completed : {}. Returning as PROCEED", model.getValidationLinkId());
                res = "PROCEED";
            }
        } else {
            log.info("Wait time given for http trigger is not completed : {}. Returning as RETRY", model.getValidationLinkId());
            res = "RETRY";
        }

        return res;
    }

    /**
     * Posts the input map to continue the current execution. projectId must be stored as a String
     * in validation data, since any other type fails the cast inside the try and the method then
     * returns null.
     */
    @Override
    public String continueExecution(Map<String, String> inputMap) {
        String data = null;
        try {
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            int testRunExecutionId = testRunExecutionData.getTestRunExecutionId();
            int projectId = Integer.valueOf((String) testRunExecutionData.getValidationData().get("projectId"));
            String url = String.format("/tre/projects/%d/testRunExecutions/%d/continueExecution", projectId, testRunExecutionId);
            data = restUtil.postData(url, inputMap, String.class);

        } catch (Exception e) {

            log.error("Couldn't able click continue Execution", e);
        }

        return data;
    }

    /**
     * Follows the same call pattern as continueExecution but posts to the manual input data
     * endpoint; it also shares that method's failure log message.
     */
    @Override
    public String manualInputData(Map<String, String> inputMap) {
        String data = null;
        try {
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            int testRunExecutionId = testRunExecutionData.getTestRunExecutionId();
            int projectId = Integer.valueOf((String) testRunExecutionData.getValidationData().get("projectId"));
            String url = String.format("/tre/projects/%d/testRunExecutions/%d/mannualInputData", projectId, testRunExecutionId);
            data = restUtil.postData(url, inputMap, String.class);

        } catch (Exception e) {

            log.error("Couldn't able click continue Execution", e);
        }

        return data;
    }

    /**
     * Builds and posts a notification mail for an action or a validation, treating the model as an
     * action when ActionTypes recognises its validation type. An "ActionCompleted" flag, or a flag
     * containing "Timeout Exceeded", produces a completion mail without the request for inputs;
     * any other flag, including null, produces an "is started" mail.
     */
    @Override
    public String emailActionStarted(String actionFlag, ValidationModel model, int testRunExecutionId, ValidationStatus status, String errorMsg) {
        String data = null;
        try {
            String url = null;
            String str = null;
            Map<String, Object> inputMap = new HashMap<>();
            TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
            Object projectIdValue = testRunExecutionData.getValidationData().get("projectId");
            int projectId = Integer.parseInt(projectIdValue.toString());
            String type = model.getValidationType();
            boolean isAction = ActionTypes.getActionType(type) != null;
            log.info("type is :{}", type);
            boolean toInclude = true;
            String status1 = null;
            if (actionFlag != null && (actionFlag.equalsIgnoreCase("ActionCompleted") || actionFlag.contains("Timeout Exceeded"))) {
                // Example: flag "ActionCompleted" with a null status gives "completed"; exactly
                // "Timeout Exceeded" uses the flag text itself; a longer flag that merely contains
                // it uses the status label, or "completed" when status is null.
                status1 = (status == null) ? "completed" : status.getLogLabel2();
                if (actionFlag.equalsIgnoreCase("Timeout Exceeded")) status1 = actionFlag;
                toInclude = false;
            } else {
                status1 = "is started";
            }
            String execType = testRunExecutionData.getAdhocType().toString().toLowerCase();
            String subject = String.format("%s %s: %s (%s)", isAction ? "Action" : "Validation", status1, model.getName(), WordUtils.capitalizeFully(type));
            // The {URL} token is left as literal text in the summary, and errorMsg is inserted
            // between the sentence and the visit line.
            String message = String.format("%s \"%s\" (%s) %s for the %s #%d. %s Visit the execution details at {URL} " + (toInclude ? "and provide inputs, or perform necessary activities, if necessary." : "."), isAction ? "Action" : "Validation", model.getName(), type, status1, execType, testRunExecutionId, errorMsg);
            inputMap.put("summary", message);
            inputMap.put("subject", subject);
            inputMap.put("testRunExecutionId", testRunExecutionId);
            // projectId was parsed from its string form, so here it may be stored as a number or
            // as a String, unlike in continueExecution.
            url = String.format("projectId/%d/sendMail", projectId);
            data = restUtil.postData(url, inputMap, String.class);
            log.info("res is : {}", data);
        } catch (Exception ex) {
            log.error("Error while send mail while executing User Input Action", ex);
        }
        return data;
    }

    @Override
    public String emailActionStarted(String actionFlag, ValidationModel model, int testRunExecutionId, ValidationStatus status) {
        return emailActionStarted(actionFlag, model, testRunExecutionId, status, null);
    }

    /**
     * Stores output in the run's "variables" map with the expression text as the key, so a later
     * evaluateExpression can read it; secret or encrypted values are logged as "****". Returns
     * "success" or "failure", and failure details are written back into inputMap under "error".
     */
    @Override
    @SuppressWarnings("unchecked")
    public String setExpressionValues(Map<String, String> inputMap, String output) {
        String status = "failure";
        Map<String, Object> inputVariables = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        String expression = inputMap.get("expression");
        String loggedValue = EncryptUtil.isSecretParameterOrEncryptedValue(expression, output) ? "****" : output;
        log.info("Expression: {}", expression);
        if (inputVariables != null && inputVariables.containsKey("variables") && inputVariables.get("variables") != null) {
            Map<String, Object> variables = (Map<String, Object>) inputVariables.get("variables");
            log.info("Variables used in expression evaluation: {}", EncryptUtil.getMaskedVariablesMapWithNewCopy(variables));
            try {
                // Mutates the map held in validation data directly, so the value is visible to
                // every later lookup in the same run.
                variables.put(expression, output);
                log.info("Expression value '{}' is updated for variable '{}'.", loggedValue, expression);
                executionLogs.add(String.format("Setting value '%s' for expression '%s'.", loggedValue, expression));
                status = "success";
            } catch (Exception e) {
                executionLogs.add(String.format("Exception occurred while setting value for the expression '%s'.", expression));
                inputMap.put("error", "Error in Setting value for the expression " + expression);
            }
        } else {
            executionLogs.add(String.format("Unable to set value to expression '%s'. Because, Parameter list is empty.", expression));
            inputMap.put("error", "Error in evaluating the expression " + expression + " as parameter's list is empty.");
        }
        return status;
    }

    @Override
    public String evaluateExpression(String value) {
        return evaluateExpression(value, null);
    }

    /**
     * getOrDefault returns null when the key exists with a null value, hence the extra check; when
     * "variables" is absent or null, the returned map is a new one that is not stored back.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getVariableMap(Map<String, Object> testRunMap) {
        Map<String, Object> variableMap = (Map<String, Object>) testRunMap.getOrDefault("variables", new HashMap<String, Object>());
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        return variableMap;
    }

    /**
     * buildExpressionInputVariables prepares the variables before ExpressionUtil evaluates, and
     * callers read the result under "expressionOutput".
     */
    private Map<String, Object> evaluateWithJexl(JexlEngine jexlEngine, String expression, Map<String, Object> variableMap) {
        Map<String, Object> inputVariables = buildExpressionInputVariables(variableMap);
        return ExpressionUtil.evaluateExpression(jexlEngine, expression, inputVariables);
    }

    /**
     * Evaluates only values containing a ${...} placeholder; other values come back unchanged
     * apart from getAsString, and null stays null. Entries of inputVariables are first copied into
     * the run's variable map, overwriting run variables of the same name, and they persist when
     * that map is the one stored in validation data.
     */
    @Override
    public String evaluateExpression(String value, Map<String, String> inputVariables) {
        Map<String, Object> testRunMap = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        if (value != null && value.matches(".*\\$\\{.*\\}.*")) {
            Map<String, Object> variableMap = getVariableMap(testRunMap);
            if (inputVariables == null) {
                inputVariables = new HashMap<>();
            }
            inputVariables.forEach((k, v) -> variableMap.put(k, v));
            value = (String) evaluateWithJexl(getAgentJexlEngine(), value, variableMap).get("expressionOutput");
        }
        return value != null ? CommonUtility.getAsString(value) : null;
    }

    /**
     * Queues the status on this agent's async updater thread, then records the last downloaded
     * parameter value. For a FAIL status a screenshot is saved, with any error only logged, and
     * the method always returns "success".
     */
    @Override
    public String addAttributeStatus(AttributeStatusDTO status, Integer testRunDetailId) throws InterruptedException {
        // Queue the status for the asynchronous updater
        MasterAgentExecutor.getAsyncUpdaterThread(LoadConfigFile.getAgentId()).addAttributeStatus(status, testRunDetailId);
        setLastDownloadedParameterValue(status);
        if (status.getAttributeExecutionStatus() == AttributeStatus.FAIL) {
            try {
                saveAttributeScreenshot(AttributeStatus.FAIL, ScreenshotType.SCREEN.getTypeName(), status);
            } catch (Exception e) {
                log.info("Error occurred while saving attribute failure screenshot", e);
            }
        }
        return "success";
    }

    /*
     * Relays test-run results and statuses from the agent to the server through RestUtil, and prepares
     * per-project files on the agent's disk before a run. getCustomFiles drives the file setup: it
     * fetches one JSON document and hands its customFiles, scriptFiles, configFiles and
     * grpcJaveFilesPath sections to the update methods in that order, so an exception from the custom
     * or script step skips the steps after it. The browser config JSON written into the run's log
     * folder is later rewritten in place by setConfigExpressions, which replaces variable expressions
     * using the run's variables. The executionIds set is shared state: updateCustomFiles replaces it
     * and the script and gRPC steps add to it, so the customFiles step must run first for the set to
     * cover one fetch. Every path built from server-supplied names goes through resolveWithin so
     * writes stay under the intended directory.
     */
	@Override
	public void setLastDownloadedParameterValue(AttributeStatusDTO attributeStatusDTO) {
		// Monitors are keyed by attribute id; with no monitor for this attribute the variable is
		// left untouched.
		DownloadFileMonitor downloadMonitor = TestRunExecutionData.getTestRunExecutionData().getMonitors().get(attributeStatusDTO.getAttributeId());
		if (downloadMonitor != null) {
			if (!downloadMonitor.isDownloadInitiated()) {
				// A monitor that never saw a download sets tac_last_downloaded_file_path to null
				// rather than keeping an older path.
				updateVariableDetail("tac_last_downloaded_file_path", null, null);
			} else {
				
				File downloadFolder = null;
				// Only a positive execution id selects a run-specific downloads folder; otherwise
				// getDownloadedFile receives null.
				if (downloadMonitor.getTestRunExecutionId() != null && downloadMonitor.getTestRunExecutionId() > 0) {
					TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(downloadMonitor.getTestRunExecutionId(), LoadConfigFile.getAgentId());
					downloadFolder = testRunLogger.getDownloadsFolder();
				}
				
				File downloadedFile = downloadMonitor.getDownloadedFile(downloadFolder);
				// Stores the found file's path, or null when no file was found.
				updateVariableDetail("tac_last_downloaded_file_path", (downloadedFile != null) ? downloadedFile.toString() : null, null);
			}
		}
	}
	
	@Override
	public String sendAttributeStatus(List<AttributeStatusDTOWrapper> attributeStatusList) {
		// Groups statuses by test run detail id so each detail gets one POST; e.g. wrappers for
		// details 5, 5 and 7 yield two requests, one carrying two statuses.
		Map<Integer, List<AttributeStatusDTO>> groupedMap = new HashMap<>();
		for (AttributeStatusDTOWrapper statusWrapper : attributeStatusList) {
			groupedMap.computeIfAbsent(statusWrapper.getTestRunDetailId(), k -> new ArrayList<>()).add(statusWrapper.getData());
		}
		// Stays "failed" when no group has a positive id and a non-empty list.
		String response = "failed";
		for (Map.Entry<Integer, List<AttributeStatusDTO>> entry : groupedMap.entrySet()) {
			if (entry.getKey() != null && entry.getKey() > 0 && entry.getValue() != null && entry.getValue().size() > 0) { 
				// The current execution id is taken from the first status of the group and set
				// before that group is posted.
				TestRunExecutionData.setCurrentTestRunExecutionId(entry.getValue().get(0).getCurrentExecutionId());
				// Each post overwrites response, so the method returns the reply of whichever
				// group comes last in the HashMap's iteration order.
				response = restUtil.postData("/tre/attributeStatus/"+ entry.getKey(), entry.getValue(), String.class);
			}
		}
		return response;
	}
	
	/**
	 * Writes one script file under customFilePath; a file with a null name is skipped. The name
	 * project.properties, in any case, is read as JSON and turned into a Java properties file;
	 * every other file is written as raw bytes, replacing any existing content. IO errors are
	 * logged and not rethrown.
	 */
	private void saveCustomFile(FileResourceDTO file, String customFilePath, String framework){

		if(file.getName()!= null){
			ensureDirectory(customFilePath);
			try {
				// resolveWithin rejects names such as ../x that would land outside customFilePath,
				// throwing an IOException that the outer catch logs.
				Path path = resolveWithin(Paths.get(customFilePath), file.getName());
				String filePath = path.toString();
				if(file.getName().equalsIgnoreCase("project.properties")) {
					
					
		        	// The bytes are decoded with the platform default charset.
		        	String yamlFile = new String(file.getFile());
		  
		        	Map<String, Object> yamlMap = new HashMap<String,Object>();
		        	ObjectMapper objectMapper = new ObjectMapper();
		        	yamlMap = objectMapper.readValue(yamlFile,new TypeReference<Map<String,Object>>(){});

		        	Map<String,Object> projectDetails = new HashMap<String,Object>();
		        	// projectCode, projectName and timeout are required keys; fileName is copied
		        	// only when present.
		        	projectDetails.put("projectCode", yamlMap.get("projectCode").toString());
					projectDetails.put("projectName", yamlMap.get("projectName").toString());
					projectDetails.put("timeout", yamlMap.get("timeout").toString());

					if(yamlMap.get("fileName") != null)
						projectDetails.put("fileName", yamlMap.get("fileName").toString());
					
					// The language value is round-tripped through JSON to read it as a string map;
					// its Angular, Jquery, Pega, Other and None keys become the web.framework.*
					// properties.
					Map<String,String> map = objectMapper.readValue(objectMapper.writeValueAsString(yamlMap.get("language")), new TypeReference<Map<String,String>>(){});
					
					projectDetails.put("web.framework.angular", map.get("Angular"));
					projectDetails.put("web.framework.jquery", map.get("Jquery"));
					projectDetails.put("web.framework.pega", map.get("Pega"));
					projectDetails.put("web.framework.other", map.get("Other"));
					projectDetails.put("web.framework.none", map.get("None"));
					
					try (OutputStream output = new FileOutputStream(filePath)) {
						Properties properties = new Properties();
				        for (Map.Entry<String, Object> entry : projectDetails.entrySet()) {
				            properties.setProperty(entry.getKey(), (String)entry.getValue());
				        }
				        // With a null comment, store writes only a timestamp header line followed
				        // by key=value lines.
				        properties.store(output, null);
				        
					} catch (IOException io) {
						logger.info("Error caused due to",io);
					}
				}else {
				
				Files.write(path, file.getFile());
				}
			} catch (IOException e) {
				logger.info("Error caused due to",e);
			}
		
		}		
	}
	
	@Override
	public List<Integer> getListOfProjectIds(Integer testRunExecutionId) {		
		// E.g. execution 42 requests /getProjectIds/framework/42 and expects a JSON array of
		// integers.
		String requestPath = "/getProjectIds/framework/" + testRunExecutionId;
		String webFramework = restUtil.getData(requestPath, String.class);
		ObjectMapper objectMapper = new ObjectMapper();
		List<Integer> frameworkObjects =new ArrayList<Integer>();
		try {
			frameworkObjects = objectMapper.readValue(webFramework,new TypeReference<List<Integer>>(){});
		} catch (JsonMappingException e) {
			logger.info("Error caused due to",e);
		} catch (JsonProcessingException e) {
			logger.info("Error caused due to",e);
		}
		// An empty list is returned when the response cannot be parsed.
		return frameworkObjects;
		
	}
	
	/**
	 * Any exception is logged and swallowed, so this method never throws; an exception from
	 * updateCustomFiles or updateScriptFiles stops the steps after it.
	 */
	@Override
	public void getCustomFiles(int testRunExecutionId, String frameworkName, TestRunLogger testRunLogger) {
		try {
	        ObjectMapper objectMapper = new ObjectMapper();
	        logger.info("Inside getCustomFiles - Test Run Execution Id: {}\tFramework Name: {}",testRunExecutionId,frameworkName);
			String requestPath = "/getCustomFiles/framework/" + frameworkName + "/" + testRunExecutionId;
			
			// Read JSON data into a JsonNode
			JsonNode jsonNode = objectMapper.readTree(restUtil.getData(requestPath, String.class));
			
			// The custom, script and gRPC sections are re-serialised to JSON strings because those
			// methods parse text themselves; configFiles is passed as a node instead.
			updateCustomFiles(objectMapper.writeValueAsString(jsonNode.get("customFiles")), 
					frameworkName);

			updateScriptFiles(objectMapper.writeValueAsString(jsonNode.get("scriptFiles")), frameworkName, testRunExecutionId);
						
			updateConfigFiles(jsonNode.get("configFiles"), frameworkName, testRunExecutionId, testRunLogger);

			updateGrpcFiles(objectMapper.writeValueAsString(jsonNode.get("grpcJaveFilesPath")), frameworkName);
						
		} catch (Exception e) {
			logger.error("Error Retrieving CustomFiles - getCustomFiles\n{}",e);
		}
	}
	
	/**
	 * Copies the local gRPC files listed per project into
	 * user.dir/customFiles/<projectId>/<framework>/gRPC, keeping each file's path relative to its
	 * source directory. A null input string does nothing; an IOException stops the copying and is
	 * logged.
	 */
	public void updateGrpcFiles(String grpcFilesPath, String frameworkName) {
		List<GrpcFilesDTO> grpcFiles = new ArrayList<>();
		try {
			
			if(grpcFilesPath != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				grpcFiles.addAll(objectMapper.readValue(grpcFilesPath,new TypeReference<List<GrpcFilesDTO>>(){}));
				int projectId=0;
				
				for(GrpcFilesDTO grpcFile : grpcFiles) {
					projectId = grpcFile.getProjectId();
					StringBuilder customFilePathBulder = new StringBuilder();
					customFilePathBulder.append(System.getProperty("user.dir")).append(File.separator).append("customFiles").append(File.separator);
					customFilePathBulder.append(projectId).append(File.separator).append(frameworkName).append(File.separator).append("gRPC");				
					Path targetPath = Paths.get(customFilePathBulder.toString());
					// Adds to the set built by updateCustomFiles rather than replacing it.
					executionIds.add(projectId);
					copyFiles(grpcFile.getGrpcFilesPath(), grpcFile.getSourceDirectory(), targetPath);
				}
			}
		} catch (IOException e) {
			logger.error("Error while updating grpcFiles - updateGrpcFiles\n{}",e);
		}
		
	}
	
	/**
	 * Mirrors each listed path from sourceDirectory into targetDirectory: e.g. source /src/proto
	 * and file /src/proto/a/b.proto give a/b.proto, copied to targetDirectory/a/b.proto.
	 * Directories in the list are created, files overwrite any existing target, and the first
	 * failure aborts the rest with IOException. A file outside sourceDirectory may relativize to a
	 * path starting with .., which resolveWithin rejects.
	 */
	public static void copyFiles(List<Path> files, Path sourceDirectory, Path targetDirectory) throws IOException {
        for (Path sourceFile : files) {
            // Compute the relative path
            Path relativePath = sourceDirectory.relativize(sourceFile);
            // Determine the target path
            Path targetFile = resolveWithin(targetDirectory, relativePath.toString());

            if (Files.isDirectory(sourceFile)) {
                // Create directory if it doesn't exist
                Files.createDirectories(targetFile);
            } else {
                // Create parent directories if they don't exist
                Files.createDirectories(targetFile.getParent());
                // Copy the file, overwriting if it exists
                Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
}
	
	/**
	 * Resolves name against the normalized absolute base and throws IOException unless the result
	 * stays inside it: base /work and name a/../b give /work/b, which is accepted, while ../etc
	 * gives /etc, which is rejected. An absolute name replaces the base on resolve, so it passes
	 * only if it already points into the base.
	 */
	private static Path resolveWithin(Path baseDirectory, String name) throws IOException {
		Path base = baseDirectory.toAbsolutePath().normalize();
		Path resolved = base.resolve(name).normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("Path is outside of directory " + base + ": " + name);
		}
		return resolved;
	}
	
	/**
	 * Parses the customFiles JSON list and extracts each project's file content into
	 * user.dir/customFiles/<projectId>/<framework>. Any failure, in parsing or extraction, is
	 * logged and rethrown as TACException.
	 */
	public void updateCustomFiles(String customFilesPath, String frameworkName) {
		List<CustomFilesDTO> customFiles = new ArrayList<>();
		try {
			if(customFilesPath != null){

				
				ObjectMapper objectMapper = new ObjectMapper();
				customFiles.addAll(objectMapper.readValue(customFilesPath,new TypeReference<List<CustomFilesDTO>>(){}));
			}
				
			int projectId=0;
			String languages = null;
			
			// The reset happens even when the input is null, so a run with no custom files starts
			// with an empty set.
			executionIds = new HashSet<>();
			
			for(CustomFilesDTO cust : customFiles) {
				projectId = cust.getProjectId();
				executionIds.add(projectId);
				String customFilePath =new StringBuilder().append(System.getProperty("user.dir")).append("/customFiles/").append(projectId)
						.append("/").append(frameworkName).toString();
				
				logger.info("Inside getCustomFiles - Custom Files Path: {}",customFilePath);
				
				// Both extraction calls get the same content and folder, the categorized one
				// first.
				extractCategorizedCustomFiles(cust.getCustomFile(), customFilePath);
				extractCustomFiles(cust.getCustomFile(), customFilePath);
				
			} 
		}catch (Exception e) {
			logger.info("Error while updating CustomFiles",e);
			throw new TACException(e);
		}
	}
	
	/**
	 * Parses the scriptFiles JSON list and saves each file through saveCustomFile into the same
	 * per-project folder used for custom files. Parse and other failures are logged and rethrown
	 * as TACException.
	 */
	public void updateScriptFiles(String scriptFiles, String frameworkName, int testRunExecutionId) {
        ObjectMapper objectMapper = new ObjectMapper();
		List<ScriptFilesDTO> scriptFilesList = new ArrayList<>();
		try {
			logger.info("Inside getScriptFiles - Test Run Execution Id: {}\tFramework Name: {}",testRunExecutionId,frameworkName);
			scriptFilesList.addAll(objectMapper.readValue(scriptFiles,new TypeReference<List<ScriptFilesDTO>>(){}));
			
			if(!scriptFilesList.isEmpty()) {
				
				String scriptFilePath = null;
				int projectId;				
				for(ScriptFilesDTO script : scriptFilesList) {
						projectId = script.getProjectId();
						executionIds.add(projectId);
						scriptFilePath =new StringBuilder().append(System.getProperty("user.dir")).append("/customFiles/").append(projectId)
								.append("/").append(frameworkName).toString();
						
						logger.info("Inside getScriptFiles - Script Files Path: {}",scriptFilePath);
						
						// saveCustomFile logs its own IO errors, so one bad file does not stop the
						// rest.
						for(FileResourceDTO scriptFile: script.getScriptFile()) {
							saveCustomFile(scriptFile, scriptFilePath, frameworkName);
						}
				}	

			}				
		} catch(Exception e) {
			logger.info("Error occured while updating scriptFiles",e);
			throw new TACException(e);
		}
	}
			
	/**
	 * Turns each configFiles node into a map, then writes each map's configDetails as JSON into
	 * the run's log folder. A node with environment yields <environment>_config.json; otherwise
	 * tool and browser are required, e.g. tool selenium and browser chrome yield
	 * selenium_chrome_config.json. Errors are logged, not rethrown.
	 */
	public void updateConfigFiles(JsonNode configFiles,String frameworkName, int testRunExecutionId, TestRunLogger testRunLogger) {
        ObjectMapper objectMapper = new ObjectMapper();
		List<Map<String, Object>> configFileList = new ArrayList<>();
		try {
			// All nodes are parsed before any file is written, so one malformed node means no
			// config file is written at all.
			Iterator<JsonNode> iterator = configFiles.iterator();
			while(iterator.hasNext()) {
				 JsonNode node = iterator.next(); 
				 
				 Map<String, Object> configMap = new HashMap<>();
				 configMap.put("configDetails",objectMapper.readValue(objectMapper.writeValueAsString(node.get("configDetails")),
						 new TypeReference<Map<String, Object>>() {}));
				 
				 if(!node.has("environment")) {
					 configMap.put("tool",node.get("tool").asText());
					 configMap.put("browser",node.get("browser").asText()); 
				 } else {
					 configMap.put("environment",node.get("environment").asText());
				 }
				    
				 configFileList.add(configMap);
			 }
			
			if(!configFileList.isEmpty()) {
				
				String configFilePath = null;
				File file = null;
				
				for(Map<String,Object> configMap : configFileList) {
					file = testRunLogger.getLogFolder();
					String toolType = null;
					
					if(!configMap.containsKey("environment")) {
						toolType = configMap.get("tool").toString() + "_" + configMap.get("browser").toString() + "_config.json";
					} else {
						toolType = configMap.get("environment") + "_" + "config.json";
					}
					
					// A file of the same name is overwritten; setConfigExpressions reads its files
					// from this same log folder.
					configFilePath = resolveWithin(file.toPath(), toolType).toString();
					
					objectMapper.writeValue(new File(configFilePath),configMap.get("configDetails"));
				}
			}
			
		} catch(Exception e) {
			logger.info("Error Occured while updating configFiles",e);
		}
	}
	
	
	
	/**
	 * Rewrites a BrowserOption JSON file in the run's log folder in place, replacing variable
	 * expressions in arguments, capabilities, experimental options and preferences with their
	 * evaluated values. The result is always "success"; exceptions only have their stack trace
	 * printed, and any thrown before the final write leave the file unchanged.
	 */
	@Override
	public String setConfigExpressions(String configFile, int testRunExecutionId) {
		
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(testRunExecutionId, LoadConfigFile.getAgentId());
			File file = testRunLogger.getLogFolder();
			File modifyFile = resolveWithin(file.toPath(), configFile).toFile();
			BrowserOption browerOption = objectMapper.readValue(modifyFile, BrowserOption.class);
			
			// One engine instance is shared by all four evaluations.
			JexlEngine jexlEngine = getAgentJexlEngine();
			evaluateBrowserArguments(browerOption, jexlEngine);
			evaluateNameValuePairs(browerOption.getCapabilities(), jexlEngine);
			evaluateNameValuePairs(browerOption.getExperimentalOptions(), jexlEngine);
			evaluateNameValuePairs(browerOption.getPreferences(), jexlEngine);
			
			objectMapper.writeValue(modifyFile, browerOption);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "success";
	}
	
	/**
	 * Builds a fresh argument list in the same order, evaluating entries that contain a variable
	 * against the run's variables map and copying the others, nulls included, as they are. A null
	 * argument list is left null.
	 */
	private void evaluateBrowserArguments(BrowserOption browerOption, JexlEngine jexlEngine) throws InterruptedException {
		List<String> list = new ArrayList<>();
		if (browerOption.getArguments() != null) {
			for (String argument : browerOption.getArguments()) {
				if (argument != null && VariableUtils.containsVariable(argument)) {
					list.add(getExpressionOutput(jexlEngine, argument, (Map<String, Object>) TestRunExecutionData.getTestRunExecutionData().getValidationData().get("variables")));				
				} else {
					list.add(argument);
				}
			}
			browerOption.setArguments(list);
		}
	}
	
	/**
	 * Evaluates each pair's value in place; a null list is ignored.
	 */
	private void evaluateNameValuePairs(List<NameValuePair<String, Object>> nameValuePair, JexlEngine jexlEngine) {
		if (nameValuePair != null) {
			for (NameValuePair<String, Object> item : nameValuePair) {
				item.setValue(evaluateValue(item.getValue(), jexlEngine));
			}
		}
	}
	
	/**
	 * Only String and Map values are evaluated. A String is replaced by the expression output; a
	 * Map is updated entry by entry, recursively, and the same map is returned. Other types, and
	 * values whose text shows no variable, come back unchanged. The Map check uses the map's
	 * toString, so a map is walked only if some nested value shows variable text.
	 */
	private Object evaluateValue(Object value, JexlEngine jexlEngine) {
		if (value != null && VariableUtils.containsVariable(value.toString())) {
			Object output = value;
			if (value instanceof String) {
				Map<String, Object> variables = (Map) TestRunExecutionData.getTestRunExecutionData().getValidationData().get("variables");
				output = getExpressionOutput(jexlEngine, value.toString(), variables);
			} else if (value instanceof Map) {
				Map<String, Object> nestedObject = (Map) value;
				Iterator<Map.Entry<String, Object>> it = nestedObject.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> nestedEntry = it.next();
					nestedEntry.setValue(evaluateValue(nestedEntry.getValue(), jexlEngine));
				}
			}
			return output;
		} else {
			return value;
		}
	}
	
	@Override
	public void checkAllAgentUpdate() {
		// Looks up the agent id from properties and checks for an update only when one is set;
		// otherwise it just logs.
		Optional<String> agentId = LoadConfigFile.getInstance().getAgentIdFromProperty();
		if(agentId.isPresent())
			checkAgentUpdate(false,agentId.get());
		else
			logger.info("Agent id id not found for update");
	}
	
	@Override
	public String generateTestDataForAttribute(int attributeId) throws Exception {
		// Ids below 1 are rejected before the attribute list is searched.
		if (attributeId < 1) {
			throw new TACException(String.format("Attribute not found for Id %d", attributeId));
		}
		// Matches by id in the current transaction's attributes; no match throws TACException.
		Attribute attribute = getCurrentTransaction().getAttributes().stream().filter(b -> b.getId() == attributeId).findAny().orElseThrow(() -> new TACException(String.format("No attribute found for id :%d", attributeId)));
		return GenerateTestData.DEFAULT.generateTestData(attribute.getTdProperties());
	}
	
	@Override
	public String getExpressionValueOfExpression(String value) {
		// Input that CommonUtility treats as empty yields null.
		if(CommonUtility.isEmpty(value))
			return null;
		if(Boolean.TRUE.equals(VariableUtils.containsVariable(value))) {
			String unevaluatedValue = value;
			String evaluatedValue = evaluateExpression(value);
			// Secret or encrypted values are masked as **** in the log, but the real evaluated
			// value is still returned.
			boolean containsSecretParameter = EncryptUtil.isSecretParameterOrEncryptedValue(unevaluatedValue, evaluatedValue);
			logger.info("Evaluated value for parameter is: '{}' ({})", containsSecretParameter ? "****" : evaluatedValue ,unevaluatedValue);
			return evaluatedValue;
		}
		return value;
	}
	
	@Override
	public String updateRunDetailStatus(String agentId, int testRunExecution,int runDetailId, RunDetailStatus runDetailStatus) {
		try {
			// E.g. execution 12 and run detail 34 post to /re/12/runDetails/34/status; any failure
			// is wrapped as TACException for the caller.
			String path = String.format("/re/%d/runDetails/%d/status", testRunExecution,runDetailId);
			return restUtil.postData(path, runDetailStatus, String.class);

		} catch (Exception e) {
			throw new TACException(e);
		}
	}
	
	@Override
	public String updateRunWorkflowDetailStatus(String agentId, int testRunExecutionId, int runWorkflowDetailId,
			RunWorkflowDetailStatus runWorkflowDetailStatus) {
		try {
			String path = String.format("/re/%d/runWorkflowDetails/%d/status", testRunExecutionId, runWorkflowDetailId);
			return restUtil.postData(path, runWorkflowDetailStatus, String.class);
		} catch (Exception e) {
			throw new TACException(e);
		}
	}
	
	@Override
	public void saveDataResult(List<FrameworkDataResponse> dataResult) {
		try {
			restUtil.postData("/tre/saveDataResult/", dataResult, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending the result to server", e);
		}
	}
	
	@Override
	public void sendResultHeaders(List<RunDetailHeadersDTO> headers, int runDetailId, String type) {
		
		try {
			logger.info("Data header recieved from framework: {}", headers);
			// E.g. run detail 7 and type input give /runDetailId/7/type/input/saveHeaders.
			String uri = String.format("/runDetailId/%d/type/%s/saveHeaders",runDetailId, type);
			restUtil.postData(uri, headers, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending header to server", e);
		}
	}

	/**
	 * Unlike the other posts, exceptions from restUtil are not wrapped here.
	 */
	@Override
	public String updateStats(Map<String, StatsDTO> statsMap) {
		String endpoint = String.format("/stats/update");
		return restUtil.postData(endpoint, statsMap, String.class);
	}

	@Override
	public void sendSummaryResult(List<FrameworkDataResponse> dataResult, Integer runExecutionId) {
		try {
			logger.info("Data result recieved from framework: {}", dataResult);
			// A null runExecutionId is formatted as null in the path.
			String uri = String.format("/tre/runExecutionId/%d/sendSummaryResult",runExecutionId);
			restUtil.postData(uri, dataResult, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending the result to server", e);
		}
	}

	/**
	 * Reads the whole reader into memory, ending every line with \n, and posts it with the run
	 * detail id and agent id as one map. The reader is consumed to the end but not closed here.
	 */
	@Override
	public void saveDataResultToServer(BufferedReader streamReader, Integer runDetailId) {
		try {
			String agentId = LoadConfigFile.getAgentId();
			logger.info("Stream reader received from framework, runDetailId: {}", runDetailId);
			
			StringBuilder streamContent = new StringBuilder();
			String line;
			while ((line = streamReader.readLine()) != null) {
				streamContent.append(line).append("\n");
			}
			
			Map<String, Object> streamData = new HashMap<>();
			streamData.put("streamData", streamContent.toString());
			streamData.put("runDetailId", runDetailId);
			streamData.put("agentId", agentId);
			
			String uri = String.format("/tre/saveDataResults");
			restUtil.postData(uri, streamData, String.class);
			
			logger.info("Stream data sent to server successfully");
		} catch (Exception e) {
			logger.error("Error saving stream data to server", e);
			throw new TACException("Error while sending stream data to server", e);
		}
	}

    /*
     * AgentCommonUtil, which the common actions and validations fetch by type: expression
     * evaluation, variables, e-mail and the Jexl engine are the members above; HTTP triggers and
     * result parameters are HttpTriggerServiceImpl's, looked up when called because that bean
     * depends on this one.
     */
    @Override
    public <T> String performHttpTrigger(String url, Object requestObject, Class<T> responseType, Map<String, Object> parameters) {
        return context.getBean(TriggerHttp.class).performHttpTrigger(url, requestObject, responseType, parameters);
    }

    @Override
    public <T> String performHttpTriggers(String url, Class<String> responseType, Map<String, Object> parameters) {
        return context.getBean(TriggerHttp.class).performHttpTriggers(url, responseType, parameters);
    }

    @Override
    public Map<String, String> updateResultParameterValue(String name, String actionVal) {
        return context.getBean(TriggerHttp.class).resultParameterValue(name, actionVal);
    }

    /**
     * A copy of the run's variables: callers add names to it freely and push known ones back
     * through updateLatestVariables.
     */
    @Override
    public Map<String, Object> parentParameterValue() {
        Map<String, Object> variables = (Map<String, Object>) TestRunExecutionData.getTestRunExecutionData().getValidationData().get("variables");
        return variables != null ? new HashMap<>(variables) : new HashMap<>();
    }

    @Override
    public void updateLatestVariables(Map<String, Object> parameters) {
        updateVariableDetail(parameters, null);
    }

    @Override
    public String getEvaluateExpression(String expression) {
        return evaluateExpression(expression);
    }

    @Override
    public String getEvaluateExpression(String expression, Map<String, String> uniqueIds) {
        return evaluateExpression(expression, uniqueIds);
    }

    @Override
    public void sendEmailForAction(String valEmailAddressColList, ValidationModel validationModel, int parentReferenceId, ValidationStatus action) {
        emailActionStarted(valEmailAddressColList, validationModel, parentReferenceId, action);
    }

    @Override
    public void sendEmailForAction(String valEmailAddressColList, ValidationModel validationModel, int parentReferenceId, ValidationStatus action, String parentName) {
        emailActionStarted(valEmailAddressColList, validationModel, parentReferenceId, action, parentName);
    }

    @Override
    public int getTestrunExecutionId() {
        return TestRunExecutionData.getCurrentTestRunExecutionId();
    }

    /**
     * The agent's base folder, used by actions whose start-in folder is not set.
     */
    @Override
    public File getDefaultDirectory() {
        return new File(CommonUtility.getBaseDir());
    }

    /**
     * Downloads the server files of an action into the given folder, on the caller's thread.
     */
    @Override
    public void fileDownloadforAction(List<UploadFileExecutionDTO> dtoList, String hostUrl) {
        RemoteFileDownloader downloader = context.getBean(RemoteFileDownloader.class);
        downloader.setTestRunExecutionId(TestRunExecutionData.getCurrentTestRunExecutionId());
        downloader.setAgentId(LoadConfigFile.getAgentId());
        downloader.filedownLoad(dtoList, hostUrl);
    }

    /**
     * Posts the request and reads the JSON reply as a map keyed by file id.
     */
    @Override
    public Map<Integer, Object> getUploadedFilesIdFromTAC(String url, Object requestObject, Class<String> responseType, Map<String, Object> parameters) {
        try {
            return new ObjectMapper().readValue(restUtil.postData(url, requestObject, responseType, parameters), new TypeReference<Map<Integer, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new TACException(e);
        }
    }
}
