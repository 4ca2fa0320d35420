/*
 * Declares the agent's service, which AgentController injects to read framework properties. The
 * shown contract fixes only arguments, results and checked exceptions. Step results, variables and
 * expressions travel as loosely typed maps, so their keys are not checked by the compiler. Apart
 * from updateVariableDetail, each overloaded pair differs by one added argument, such as an
 * existing Process, an addVal, an error message, input variables or an AgentContext. Methods
 * declared with throws Exception force every caller to catch or rethrow.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.agent.util.ScreenVideoUtil;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.ApiResponseDTO;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.AttributeStatusDTOWrapper;
import com.syvira.tac.common.dto.DownloadMonitor;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.ProjectVersionRequestDTO;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.RunDetailStatus;
import com.syvira.tac.common.dto.RunWorkflowDetailStatus;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationStatusResultWrapper;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ReferenceDataUnlockType;
import com.syvira.tac.common.enums.ValidationStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlEngine;
import org.springframework.web.multipart.MultipartFile;

/**
 * The agent's service to its executors, controllers and helpers: test-run commands and step
 * results, validations and actions, variables and expressions, reference data, framework launch
 * and update, files, screenshots and logs. Implemented by AgentServiceImpl.
 */
public interface AgentService {

    /**
     * Answers ScreenVideoUtil's CompressedFileInfo. The caller both asks for blurring and names
     * the framework's own screenshot file.
     */
    ScreenVideoUtil.CompressedFileInfo getScreenshot(Integer testRunExecutionId, String reference, boolean blurImage, String frameworkScreenshotFile);

    /**
     * No checked exception is declared, so any failure that reaches the caller is unchecked; the
     * upload arrives as a Spring MultipartFile.
     */
    int frameworkUpload(MultipartFile file);

    /**
     * The result is a String-to-Object map whose field names go unchecked at compile time, and the
     * broad throws Exception must be caught or rethrown by every caller.
     */
    void saveTestStepResult(Map<String, Object> testStepResult) throws Exception;

    /**
     * The byte count comes in as its own argument beside imageArray, and the step result is
     * addressed by a String id.
     */
    Object saveFailScreenshot(String testStepResultId, byte[] imageArray, long fileSize) throws Exception;

    /**
     * recordOnlyFailed is a boxed Boolean, so null can be passed, unlike the primitive flags of
     * the neighbouring methods.
     */
    Object saveVideo(Integer testRunDetailId, Boolean recordOnlyFailed, File videoFile, long fileSize);

    /**
     * Files to send and to ignore are given as two separate lists of names, next to a
     * partialUpload flag; the result is typed only as Object.
     */
    Object saveLogs(Integer testRunExecutionId, List<String> filesToSend, List<String> filesToIgnore, boolean partialUpload, String agentId);

    /**
     * Both validation calls declare JsonProcessingException, Jackson's checked failure for JSON;
     * this one answers a String, the next a FrameworkValidationEntity.
     */
    String evaluateValidationCondition(FrameworkValidationEntity actualVal) throws JsonProcessingException;

    FrameworkValidationEntity getValidationStatus(FrameworkValidationEntity actualVal, ValidationModel valModel) throws JsonProcessingException;

    /**
     * With no arguments, the overall outcome has to come from state held by the implementation
     * rather than from the caller, and it is an ActionOnValidationFailure, not a ValidationStatus.
     */
    ActionOnValidationFailure getOverAllValidationStatus();

    void resetValidationRetryData();

    /**
     * Only this overload declares throws Exception; the no-argument form above does not.
     */
    void resetValidationRetryData(boolean clearRetryMap) throws Exception;

    void stopAllWatches();

    /**
     * The map form passes many variables at once, the overload below a single name and value; both
     * take the position as a String.
     */
    void updateVariableDetail(Map<String, Object> variableMap, String position);

    void updateVariableDetail(String variableName, Object actualValue, String position);

    String sendSaveRequest(Map<String, Object> saveValidationResult);

    List<String> sendValidationStatusResultRequest(List<ValidationStatusResultWrapper> validationStatusResultList);

    void saveResponseData(ApiResponseDTO apiResponseDTO);

    /**
     * Ordinary and admin commands are fetched by two separate calls for the same agent id, and
     * both declare throws Exception.
     */
    AgentCommand getNextCommand(String agentId) throws Exception;

    AgentCommand getAdminNextCommand(String agentId) throws Exception;

    void validateDebugModeInd(AgentCommand agentCommand);

    void getUpdatedJsonWithExecutionPlan(int currentTestRunExecutionId, Map<String, Object> data) throws JsonProcessingException;

    void invokeFramework(Integer currentTestRunExecutionId, String framework, String browserName, Boolean isDebugMode, String agentId);

    /**
     * Same arguments as the overload above plus a framework Process the caller already holds.
     */
    void invokeFramework(Integer currentTestRunExecutionId, String framework, String browserName, Boolean isDebugMode, Process existingFrameworkProcess, String agentId);

    /**
     * Declares InterruptedException, so the call can end through the thread's interrupt; a caller
     * that catches it should restore or pass on that status.
     */
    AgentCommand getNextStepDataFromQueue(String framework, String agentId) throws InterruptedException;

    Object formValidationJson(AgentCommand nextCommand);

    void clearOrMaps();

    void clearTranslation();

    void moveFilesInDownloadFolder();

    Object getLatestVariables(AgentCommand agentCommand);

    void updateAgentProperties(Map<String, Object> updatedAgentProperties, String agentId);

    void sendAgentPropertiesToServer(AgentCommand agentCommand);

    /**
     * The archive arrives as an InputStream with a separate name String, and any failure surfaces
     * as a plain Exception.
     */
    void storeBinaries(InputStream inputStream, String zipFile) throws Exception;

    void sendAgentStartedMessageToServer(String agentIdValue);

    Map<String, String> getExpressionValue(Map<String, String> expressionJson);

    Map<String, Object> getVariableDetailValues();

    String setExpressionValue(Map<String, String> expressionJson, int iterator);

    /**
     * The JexlEngine is passed in, so a caller can use one from either getAgentJexlEngine overload
     * below; variables come as a String-to-Object map.
     */
    String getExpressionOutput(JexlEngine jexlEngine, String expressionInJson, Map<String, Object> parameterValues);

    /**
     * This check takes a framework-update flag and an agent id, while checkAllAgentUpdate further
     * down takes nothing.
     */
    void checkAgentUpdate(boolean fwUpdate, String agentId);

    Map<String, String> getFrameworkVersionMap(boolean isLatestOnly);

    void abortTestRun(String errorMsg, String agentId);

    void resetAndUpdateTACCurrentValues(TestStep stepData);

    void resetProjectVersionOrders();

    /**
     * Declares JsonProcessingException, so a Jackson read or write failure reaches the caller as a
     * checked exception.
     */
    List<String> getAutVersionOrdersFromServer(ProjectVersionRequestDTO projectVersionDTO) throws JsonProcessingException;

    Map<String, String> getTranslatedValues(List<String> translationStrings, String projectId, String transactionId);

    void setCurrentProjectCode(String projectCode);

    JexlEngine getAgentJexlEngine();

    JexlEngine getAgentJexlEngine(AgentContext agentContext);

    FileDownloadResponseDTO monitorDownload(DownloadMonitor option, String frameworkName);

    void resetFileDownloadMointors();

    void terminateAllDownloadMonitors();

    /**
     * AgentController returns this map to a framework as a JSON object for its framework code.
     */
    Map<Object, Object> getFrameworkProperties(String frameworkName);

    FrameworkUploadFileDTO getUploadFilePath(List<Integer> fileIds);

    void resetUploadFileInstance(int testRunExecutionId, TestRunLogger testRunLogger);

    ErrorValidationsResponse performStandardValidations(StandardErrorInfo validationDetails, int transactionAttributeId, boolean isDialog) throws JsonProcessingException;

    /**
     * Numeric reference data answers a Number, not a specific boxed type, so callers should not
     * cast it to Integer or Long unchecked; text values come back as String.
     */
    Number getNextNumericValue(String projectCode, String referenceDataName);

    Number getCurrentNumericValue(String projectCode, String referenceDataName);

    String getCurrentTextValue(String projectCode, String referenceDataName);

    String lockStatus(String projectCode, String referenceDataName);

    String lockStatus(String projectCode, String referenceDataName, String referenceDataTextValue);

    String getNextTextValue(String projectCode, String referenceDataName, ReferenceDataUnlockType unlockOn, String referenceDataTextValue);

    String unlockReferenceTextFromProject(String projectCode, String referenceDataName, String referenceDataTextValue);

    /**
     * Both lookup kinds have an overload with an extra addVal String; the keys are plain Objects,
     * one for a lookup and a row and column pair for a matrix lookup.
     */
    String getLookupValue(String projectCode, String referenceDataName, Object value);

    String getLookupValue(String projectCode, String referenceDataName, Object value, String addVal);

    String getMatrixLookupValue(String projectCode, String referenceDataName, Object rowValue, Object colValue);

    String getMatrixLookupValue(String projectCode, String referenceDataName, Object rowValue, Object colValue, String addVal);

    /**
     * Test data is reached two ways: by attribute name with seq as a String here, or by numeric
     * attribute id in generateTestDataForAttribute; both declare throws Exception.
     */
    String getTestDataForAttribute(String attributeName, String seq) throws Exception;

    ManualInputDTO checkIfManualInputRequired();

    String blockUntilManualInput(List<ManualInputField> fields);

    void waitOnDebug(String fwName, String agentId);

    String getTriggerActionStatus(FrameworkValidationEntity model);

    String continueExecution(Map<String, String> inputMap);

    String manualInputData(Map<String, String> inputMap);

    /**
     * The shorter overload below leaves out errorMsg; testRunExecutionId is a primitive int here,
     * so it cannot be null.
     */
    String emailActionStarted(String actionFlag, ValidationModel model, int testRunExecutionId, ValidationStatus status, String errorMsg);

    String emailActionStarted(String actionFlag, ValidationModel model, int testRunExecutionId, ValidationStatus status);

    String setExpressionValues(Map<String, String> inputMap, String output);

    String evaluateExpression(String value);

    /**
     * This overload adds input variables as a String-to-String map, unlike the String-to-Object
     * map of getExpressionOutput.
     */
    String evaluateExpression(String value, Map<String, String> inputVariables);

    /**
     * testRunDetailId is a boxed Integer and may be null, and the call declares
     * InterruptedException.
     */
    String addAttributeStatus(AttributeStatusDTO status, Integer testRunDetailId) throws InterruptedException;

    void setLastDownloadedParameterValue(AttributeStatusDTO attributeStatusDTO);

    String sendAttributeStatus(List<AttributeStatusDTOWrapper> attributeStatusList);

    List<Integer> getListOfProjectIds(Integer testRunExecutionId);

    void getCustomFiles(int testRunExecutionId, String frameworkName, TestRunLogger testRunLogger);

    String setConfigExpressions(String configFile, int testRunExecutionId);

    void checkAllAgentUpdate();

    String generateTestDataForAttribute(int attributeId) throws Exception;

    String getExpressionValueOfExpression(String value);

    /**
     * Both status updates take primitive int ids, so null cannot be passed; the agent id comes
     * first as a String.
     */
    String updateRunDetailStatus(String agentId, int testRunExecution, int runDetailId, RunDetailStatus runDetailStatus);

    String updateRunWorkflowDetailStatus(String agentId, int testRunExecutionId, int runWorkflowDetailId, RunWorkflowDetailStatus runWorkflowDetailStatus);

    void saveDataResult(List<FrameworkDataResponse> dataResult);

    void sendResultHeaders(List<RunDetailHeadersDTO> headers, int runDetailId, String type);

    String updateStats(Map<String, StatsDTO> statsMap);

    void sendSummaryResult(List<FrameworkDataResponse> dataResult, Integer runExecutionId);

    /**
     * Takes a BufferedReader instead of a list, so result data is read from a stream; runDetailId
     * is a boxed Integer.
     */
    void saveDataResultToServer(BufferedReader streamReader, Integer runDetailId);
}
