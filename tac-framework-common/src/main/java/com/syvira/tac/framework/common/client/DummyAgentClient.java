/*
 * Implements every IAgentClient method without any agent communication. Each method that returns a
 * value gives null, except getTestRunExecutionId, which gives 0, and the directory getters, which
 * give real paths. Those paths all come from the JVM working directory, read once when the class
 * loads. Spring registers the bean only when AgentCondition matches and logs a warning once its
 * properties are set. Callers therefore need to tolerate null from any query or send method other
 * than the directory getters.
 */
package com.syvira.tac.framework.common.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.syvira.tac.common.common.AgentCondition;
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

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(AgentCondition.class)
public class DummyAgentClient implements IAgentClient, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(DummyAgentClient.class);

    /**
     * Static and shared by all instances; it is set once from the user.dir system property at
     * class load and never changes afterwards, because setResourceDir ignores its argument.
     */
    private static String resourceDirectory = null;

    static {
        resourceDirectory = System.getProperty("user.dir");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring has set properties; it only logs, so creating the bean has no other
        // side effects.
        logger.warn("Initializing DummyAgentClient class (used only in the Agent application).");
    }

    @Override
    public String getLogsFolder() {
        // Logs and resources share one folder: both resolve to the working directory.
        return getResourceDir();
    }

    @Override
    public String getResourceDir() {
        return resourceDirectory;
    }

    @Override
    public String getDriverDir() {
        // With a working directory D this yields D, then the platform separator, then web; on
        // Unix-like systems that is D/web.
        return getResourceDir() + File.separator + "web";
    }

    /**
     * Discards dir, so getResourceDir, getLogsFolder and getDriverDir keep returning paths under
     * the working directory.
     */
    @Override
    public void setResourceDir(String dir) {

    }

    @Override
    public String getAgentUrl() {
        // Always null, because setAgentUrl stores nothing.
        return null;
    }

    @Override
    public void setAgentUrl(String agentUrl) {

    }

    /**
     * Loads nothing, so getAgentProperties and getTestRunProperties stay null.
     */
    @Override
    public void loadAgentInfoProperties() throws IOException {

    }

    @Override
    public void loadPropertiesFile(String filePath, Properties props, boolean isAgentPropertyFile) throws IOException {

    }

    @Override
    public Properties getAgentProperties() {
        return null;
    }

    @Override
    public Properties getTestRunProperties() {
        return null;
    }

    /**
     * Returns null instead of a command and never throws IOException, so a caller polling for
     * commands receives none.
     */
    @Override
    public AgentCommand getNextCommandFromAgent() throws IOException {
        return null;
    }

    @Override
    public String waitOnDebug(String frameworkName) {
        return null;
    }

    @Override
    public void updateWatch(WatchType mainKey) {

    }

    @Override
    public ExpressionResult getExpressionValue(String expression) {
        return null;
    }

    @Override
    public String setExpressionValue(String expression, int iterator) {
        return null;
    }

    @Override
    public ExpressionResult getFieldIdentifierExpressionValue(String expression, int attributeId, String seq) {
        return null;
    }

    @Override
    public ErrorValidationsResponse validateErrorMessages(StandardErrorInfo errorMessagesInfo, int transactionAttributeId, boolean isDialog) {
        return null;
    }

    @Override
    public Map<String, String> getTranslatedValue(List<String> translationStrings, int projectId, int transactionId) {
        return null;
    }

    /**
     * Starts nothing and never throws, despite the declared Exception.
     */
    @Override
    public void start() throws Exception {

    }

    /**
     * Returns null as the end-of-run response.
     */
    @Override
    public String endRun() throws Exception {
        return null;
    }

    @Override
    public String sendTestRunStatus(FrameworkStepResponse result) throws JsonProcessingException {
        return null;
    }

    @Override
    public String takeScreenshot(String type, String reference) {
        return null;
    }

    @Override
    public FrameworkValidationEntity validationActualStatus(ValidationModel currentValidation, FrameworkValidationEntity request) throws JsonProcessingException {
        return null;
    }

    @Override
    public String updateVariableValue(Map<String, String> language) {
        return null;
    }

    @Override
    public ActionOnValidationFailure getNextActionAfterValidation() throws IOException {
        return null;
    }

    @Override
    public String sendAbortConfirmation(String testRunId) {
        return null;
    }

    @Override
    public FileDownloadResponseDTO monitorDownload(Attribute attribute, DownloadMonitorStatus status) {
        return null;
    }

    @Override
    public String evaluateValidationCondition(FrameworkValidationEntity request) {
        return null;
    }

    @Override
    public FrameworkUploadFileDTO getUploadFiles(List<Integer> fileIds) {
        return null;
    }

    @Override
    public ManualInputDTO checkIfManualInputRequired() {
        return null;
    }

    @Override
    public String blockUntilManualInput(List<ManualInputField> field) {
        return null;
    }

    @Override
    public String getTriggerActionStatus(FrameworkValidationEntity model) {
        return null;
    }

    @Override
    public String attributeStatus(AttributeStatus status, Attribute attribute, long attributeStartTime, long attributeEndTime, Object errorMsg, String seq, String testDataValue, boolean secretInd, int testRunValidationId, Integer parentActionId, int executionId, Integer currentIterator, Map<String, String> fieldIdentifierAttributes) {
        return null;
    }

    @Override
    public Object getEvaluatedExpressionValue(String expression) {
        return null;
    }

    @Override
    public String updateConfigExpressions(String browserOptionFile) {
        return null;
    }

    @Override
    public Map<String, Object> getVariableDetailValues() {
        return null;
    }

    /**
     * This method and restartLoggingAtSwitchingTestRun open no log file and do not switch logging
     * to another run.
     */
    @Override
    public void startMinLogging(String logFileName) {

    }

    @Override
    public void restartLoggingAtSwitchingTestRun(int treId) {

    }

    /**
     * Reads no properties whatever initLogs is, so getTestRunProperties still returns null
     * afterwards.
     */
    @Override
    public void initTestRunProperties(int testRunExecutionId, boolean initLogs) throws IOException {

    }

    @Override
    public void resetValidationRetryData() {

    }

    /**
     * Neither reads nor changes concurrentRuns, and the payload is dropped.
     */
    @Override
    public void sendDataResult(AtomicInteger concurrentRuns, Map<String, Object> payload) throws JsonProcessingException {

    }

    @Override
    public void updateRunDetailStatus(RunDetailStatus status) {

    }

    @Override
    public void updateRunWorkflowDetailStatus(RunWorkflowDetailStatus runWorkflowDetailStatus) {

    }

    @Override
    public void sendHeaders(int runDetailId, List<RunDetailHeadersDTO> headers, String type) {

    }

    @Override
    public void updateStats(Map<String, StatsDTO> statsMap) {

    }

    @Override
    public void sendExecutionSummaryData(List<FrameworkDataResponse> response) {

    }

    /**
     * Returns 0 as the run execution id, since no test run is initialised here.
     */
    @Override
    public int getTestRunExecutionId() {
        return 0;
    }

    @Override
    public String getAgentIdFromArgs() {
        return null;
    }

    /**
     * Drops the payload without sending it.
     */
    @Override
    public void senData(Map<String, Object> payload) {

    }
}
