/*
 * Declares the operations a caller needs from an agent client. These cover resolving working
 * folders and loading agent and test-run properties. They also cover polling for commands and
 * debug pauses, and evaluating expressions and validations. Finally they report step, attribute
 * and run status and send logs, stats and result data. Only signatures are fixed here, so the
 * result types and declared exceptions are the whole contract. Callers must handle IOException or
 * JsonProcessingException where declared, and any Exception from start and endRun.
 */
package com.syvira.tac.framework.common.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.ExpressionResult;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.FrameworkStepResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.RunDetailStatus;
import com.syvira.tac.common.dto.RunWorkflowDetailStatus;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.DownloadMonitorStatus;
import com.syvira.tac.common.enums.WatchType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NOTE : Any new method added to this interface should be added to {@link DummyAgentClient} as well.
 */
public interface IAgentClient {

    String getLogsFolder();

    String getResourceDir();

    String getDriverDir();

    void setResourceDir(String dir);

    /**
     * Return agent URL
     *
     * @return String
     */
    String getAgentUrl();

    /**
     * set the agent URL
     *
     * @param agentUrl String
     */
    void setAgentUrl(String agentUrl);

    void loadAgentInfoProperties() throws IOException;

    /**
     * Returns nothing, so loaded keys can reach the caller only through the props object it passes
     * in; the boolean tells the implementation which kind of file is being read.
     */
    void loadPropertiesFile(String filePath, Properties props, boolean isAgentPropertyFile) throws IOException;

    Properties getAgentProperties();

    Properties getTestRunProperties();

    AgentCommand getNextCommandFromAgent() throws IOException;

    String waitOnDebug(String frameworkName);

    void updateWatch(WatchType mainKey);

    ExpressionResult getExpressionValue(String expression);

    /**
     * The iterator is a primitive int, so an index must always be given, unlike attributeStatus
     * where currentIterator may be null.
     */
    String setExpressionValue(String expression,int iterator);

    /**
     * attributeId is a primitive int, so a missing attribute cannot be passed as null, while seq
     * may be.
     */
    ExpressionResult getFieldIdentifierExpressionValue(String expression,int attributeId,String seq);

    ErrorValidationsResponse validateErrorMessages(StandardErrorInfo errorMessagesInfo, int transactionAttributeId, boolean isDialog);

    Map<String, String> getTranslatedValue(List<String> translationStrings,int projectId,int transactionId);

    void start() throws Exception;

    String endRun() throws Exception;

    String sendTestRunStatus(FrameworkStepResponse result) throws JsonProcessingException;

    String takeScreenshot(String type,String reference);

    FrameworkValidationEntity validationActualStatus(ValidationModel currentValidation, FrameworkValidationEntity request) throws JsonProcessingException;

    String updateVariableValue(Map<String, String> language);

    /**
     * Declares IOException, so callers must handle a failed lookup of the action to take after a
     * validation failure.
     */
    ActionOnValidationFailure getNextActionAfterValidation() throws IOException;

    void resetValidationRetryData();

    String sendAbortConfirmation(String testRunId);

    FileDownloadResponseDTO monitorDownload(Attribute attribute, DownloadMonitorStatus status);

    String evaluateValidationCondition(FrameworkValidationEntity request);

    FrameworkUploadFileDTO getUploadFiles(List<Integer> fileIds);

    ManualInputDTO checkIfManualInputRequired();

    String blockUntilManualInput(List<ManualInputField> field);

    String getTriggerActionStatus(FrameworkValidationEntity model);

    /**
     * parentActionId and currentIterator are boxed and may be null; executionId and
     * testRunValidationId are primitives and always carry a value; errorMsg is an Object, so any
     * message type can be passed.
     */
    String attributeStatus(AttributeStatus status, Attribute attribute, long attributeStartTime, long attributeEndTime, Object errorMsg, String seq, String testDataValue, boolean secretInd, int testRunValidationId, Integer parentActionId, int executionId, Integer currentIterator, Map<String, String> fieldIdentifierAttributes);

    Object getEvaluatedExpressionValue(String expression);

    String updateConfigExpressions(String browserOptionFile);

    Map<String, Object> getVariableDetailValues();

    void startMinLogging(String logFileName);

    void restartLoggingAtSwitchingTestRun(int treId);

    /**
     * The boolean lets callers choose whether logs are initialised together with the run
     * properties.
     */
    void initTestRunProperties(int testRunExecutionId, boolean initLogs) throws IOException;

    /**
     * The counter is an AtomicInteger, so an implementation can change it atomically from several
     * threads, and the caller who passed it sees the change.
     */
    void sendDataResult(AtomicInteger concurrentRuns, Map<String, Object> payload) throws JsonProcessingException;

    void updateRunDetailStatus(RunDetailStatus status);

    void updateRunWorkflowDetailStatus(RunWorkflowDetailStatus runWorkflowDetailStatus);

    void sendHeaders(int runDetailId, List<RunDetailHeadersDTO> headers, String type);

    void updateStats(Map<String, StatsDTO> statsMap);

    void sendExecutionSummaryData(List<FrameworkDataResponse> response);

    /**
     * A primitive int, so implementations cannot signal absence with null; DummyAgentClient
     * returns 0.
     */
    int getTestRunExecutionId();

    String getAgentIdFromArgs();

    /**
     * Unlike sendDataResult, this takes no concurrency counter and declares no checked exception.
     */
    void senData(Map<String, Object> payload);
}
