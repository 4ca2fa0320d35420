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

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.ScreenVideoUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.actions.ActionManager;
import com.syvira.tac.common.actions.HttpTriggerTestRun;
import com.syvira.tac.common.dto.FileResourceDTO;
import com.syvira.tac.common.dto.InputOutputValue;
import com.syvira.tac.common.dto.ValidationStatusResultWrapper;
import com.syvira.tac.common.dto.VariableFormationDto;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompressionUtil;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.FileUnzipUtil;
import com.syvira.tac.common.validations.ValidationManager;
import com.syvira.tac.framework.common.client.IAgentClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

@Component
@Service
public class AgentServiceImpl implements AgentService {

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
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(serverFile));
            stream.write(bytes);
            stream.close();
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
                    double delayTimeSeconds = Double.parseDouble(validationData.get("actionTime").toString())/1000%60;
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
}
