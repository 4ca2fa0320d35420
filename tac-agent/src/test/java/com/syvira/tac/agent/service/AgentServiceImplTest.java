/*
 * Drives AgentServiceImpl's validation, step-result and expression paths against shared run data
 * prepared in setUp. Each test starts from run 11 with its old data dropped and fresh variables, a
 * transaction id and an empty Validations, and every server post lands in sentToServer, so tests
 * read the status and validation name that would have been sent.
 */
package com.syvira.tac.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.Validations;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.validations.Content;
import com.syvira.tac.common.validations.ValidationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * AgentServiceImpl with the collaborators the agent gives it: the validations registered with the
 * ValidationManager as Spring registers them, and the run's data in TestRunExecutionData. Only
 * the agent's HTTP client is replaced, by one that records what would go to the server.
 */
class AgentServiceImplTest {

    private final AgentServiceImpl agentService = new AgentServiceImpl();
    /**
     * Each map passed to postData in call order, so index 0 is a test's first post.
     */
    private final List<Map<String, Object>> sentToServer = new ArrayList<>();
    private Map<String, Object> variables;

    @BeforeEach
    void setUp() throws Exception {
        // Runs the bean's initialisation hook by hand, the step Spring would perform, before the
        // manager is used.
        new Content().afterPropertiesSet();
        agentService.validationManager = new ValidationManager();
        agentService.restUtil = new RestUtil() {
            @Override
            public <T> T postData(String url, Object reqObj, Class<T> returnType) {
                sentToServer.add((Map<String, Object>) reqObj);
                return returnType.cast("1");
            }
        };
        LoadConfigFile.setAgentId("3f2c1a9e-0000-4000-8000-000000000001");
        // The current run id is static shared state; removing run 11's data right after gives each
        // test empty validation data.
        TestRunExecutionData.setCurrentTestRunExecutionId(11);
        TestRunExecutionData.removeTestRunExecutionData(11);
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        // A mutable map holding the values ${greeting} and ${count + 1} resolve against.
        variables = new HashMap<>(Map.of("greeting", "Welcome", "count", 41));
        validationData.put("variables", variables);
        validationData.put("transactionId", "7");
        validationData.put("validations", new Validations());
    }

    @ParameterizedTest
    @CsvSource({ "Welcome, PASS", "Goodbye, FAIL" })
    void contentValidationPassesOnlyWhenTheValueHolds(String actualValue, ValidationStatus expected) throws Exception {
        // ${greeting} resolves to Welcome, so an actual Welcome gives PASS and Goodbye gives FAIL;
        // the CSV text is converted to the enum.
        ValidationModel content = new ValidationModel();
        content.setValidation(true);
        content.setValidationType("CONTENT");
        content.setTransactionTechnology(TransactionTechnology.WEB);
        content.setSource("value");
        content.setConditionExpression("equals");
        content.setExpectedValue("${greeting}");
        content.setStrictFormatCheck(true);
        FrameworkValidationEntity result = new FrameworkValidationEntity();
        result.setTransactionId(7);
        result.setAttributeFound(true);
        result.setActionOnValidationSuccess("D");
        result.setValue(actualValue);

        agentService.getValidationStatus(result, content);

        assertEquals(expected, result.getStatus());
        // The same status must also be in the first map posted to the server.
        assertEquals(expected, sentToServer.get(0).get("status"));
    }

    @Test
    void orderedAllOfFailsWhenRepeatedValuesComeOutOfOrder() throws Exception {
        ValidationModel content = new ValidationModel();
        content.setValidation(true);
        content.setValidationType("CONTENT");
        content.setTransactionTechnology(TransactionTechnology.WEB);
        content.setSource("optionsLabels");
        content.setConditionExpression("allOf");
        content.setExpectedValue("[{\"source\":\"optionsLabels\",\"expectedValue\":[\"Low\",\"High\"]}]");
        content.setValidateOrderOfActualValue(true);
        content.setStrictFormatCheck(true);
        FrameworkValidationEntity result = new FrameworkValidationEntity();
        result.setTransactionId(7);
        result.setAttributeFound(true);
        result.setActionOnValidationSuccess("D");
        // Low then High is expected in order; both labels are present but High comes first, so the
        // ordered check fails.
        result.setValue(List.of("High", "Low", "Low"));

        agentService.getValidationStatus(result, content);

        assertEquals(ValidationStatus.FAIL, result.getStatus());
    }

    @Test
    void stepWithinItsPerformanceLimitPasses() throws Exception {
        // A limit of 90000 against the 40000 the ACTION watch reports, so the step is within it.
        TestRunExecutionData.getTestRunExecutionData().getValidationData().put("actionTime", 90000);

        agentService.saveTestStepResult(new HashMap<>(Map.of("status", "PASS", "testRunStepId", 5,
                "watches", Map.of("ACTION", 40000))));

        assertEquals("Performance", sentToServer.get(0).get("validationName"));
        assertEquals(ValidationStatus.PASS, sentToServer.get(0).get("status"));
    }

    @Test
    void expressionIsEvaluatedWithTheRunVariables() {
        // count is 41 in setUp, so ${count + 1} gives 42, returned as text.
        Map<String, String> reply = agentService.getExpressionValue(new HashMap<>(Map.of("expression", "${count + 1}")));

        assertEquals("42", reply.get("expressionOutput"));
    }
}
