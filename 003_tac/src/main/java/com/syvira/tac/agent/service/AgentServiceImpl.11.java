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
package com.syvira.tac.agent.service;
import com.syvira.tac.agent.util.ExecuteFramework;
import com.syvira.tac.agent.util.FrameworkQueueDetails;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.actions.HttpTriggerTestRun;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeFieldLocator;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.AdhocIndicator;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.ReferenceDataUnlockType;
import com.syvira.tac.common.enums.ScreenshotType;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; in the default singleton scope its executionLogs list is shared by every
 * caller of this instance.
 */
@Service
@Component
public class AgentServiceImpl implements AgentService {

    private static final Logger log = LoggerFactory.getLogger(AgentServiceImpl.class);

    /**
     * Sends every request built below; the paths are passed without a host.
     */
    @Autowired
    RestUtil restUtil;

    /**
     * Collects readable messages from setExpressionValues; nothing in this class reads or clears
     * it, so entries accumulate across calls on the bean.
     */
    List<String> executionLogs = new ArrayList<>();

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
            log.info("Variables used in expression evaluation: {}", variables);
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

}
