/*
 * Runs an agent-side action that asks the server to start a test run through an HTTP trigger
 * token, and can optionally watch that run in the background. executeAction reads the server URL
 * from agent.properties and builds a JSON body holding the type plus any parent-inherited
 * parameters. It posts the body and returns PASS only when the response text contains "success".
 * When the model says to wait, it also starts a TriggerTestRunWorker that polls the trigger status
 * endpoint until the run leaves RUNNING or the max wait time runs out. Workers sit in a static map
 * keyed by validation link id, so callers can find one, read isWaitCompleted and isFailed, and
 * remove it with cleanup.
 */
package com.syvira.tac.common.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.TestStepStatus;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.common.util.TriggerHttp;
import com.syvira.tac.common.util.URLUtil;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class HttpTriggerTestRun extends GenericActions {
    private static final Logger logger = LoggerFactory.getLogger(HttpTriggerTestRun.class);
    /**
     * Shared by every worker; isTriggerRunCompleted replaces it on each poll, so it holds only the
     * messages from the latest status check. executeAction uses its own local list of the same
     * name instead.
     */
    static List<String> executionLogs = new ArrayList<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        // The action is marked to execute on the agent and is registered with ActionManager under
        // HTTPTRIGGERTESTRUN, so lookups by that action type reach this bean.
        setExecuteAt(ExecuteAt.AGENT);
        ActionManager.addActionType(ActionTypes.HTTPTRIGGERTESTRUN, this);
    }

    /**
     * A background thread that polls the server for a triggered run's status and records whether
     * the run finished in time.
     */
    public static class TriggerTestRunWorker extends Thread {
        private static final Logger logger = LoggerFactory.getLogger(TriggerTestRunWorker.class);
        /**
         * A worker enters the map only once its run() begins, and leaves it only through cleanup.
         * A second worker with the same validation link id replaces the first entry.
         */
        private static Map<Integer, TriggerTestRunWorker> workers = new ConcurrentHashMap<>();
        private ValidationModel model;

        /**
         * Returns null, after logging a warning, when no worker has registered under the id.
         */
        public static TriggerTestRunWorker getTriggerTestRunWorker(int validationLinkId) {
            if (!workers.containsKey(validationLinkId))
                logger.warn("No trigger test run worker found for : {}", validationLinkId);
            return workers.get(validationLinkId);
        }

        /**
         * isWaitCompleted turns true only in run's finally block, and isFailed holds the final
         * outcome only after that point.
         */
        private boolean isWaitCompleted = false;
        private boolean isFailed = false;
        private String serverURL, agentId;
        private int validationLinkId;
        /**
         * This may be null, in which case run() does not pass it on.
         */
        private Integer testRunExecutionId;

        public TriggerTestRunWorker(int validationLinkId, String serverURL, ValidationModel model, String agentId, Integer testRunExecutionId) {
            this.testRunExecutionId = testRunExecutionId;
            this.validationLinkId = validationLinkId;
            this.serverURL = serverURL;
            this.model = model;
            this.agentId = agentId;
        }

        public boolean isWaitCompleted() {
            return isWaitCompleted;
        }

        public boolean isFailed() {
            return isFailed;
        }

        public void cleanup() {
            workers.remove(validationLinkId);
        }

        @Override
        public void run() {
            Thread.currentThread().setName(String.format("TriggerTestRunWorker - Monitor Thread. ValidationLinkId; %s, AgentId: %s, TestRunExecutionId: %s", validationLinkId, agentId, testRunExecutionId));
            // Registration happens here rather than in the constructor, so a lookup made between
            // start() and this line returns null.
            workers.put(validationLinkId, this);
            if (testRunExecutionId != null) {
                // The execution id captured by executeAction on the calling thread is set here on
                // the worker thread.
                Action.setCurrentTestRunExecutionId(testRunExecutionId);
            }
            IConfigFile configFile = null;
            try {
                // If the bean lookup fails, the failure is only logged and polling still goes
                // ahead.
                configFile = AutowireHelperUtil.getBeanObj(IConfigFile.class);
                configFile.setExecutingAgentId(agentId);
            } catch (Exception e) {
                logger.error("Unable to open IConfigFile bean", e);
            }
            try {
                // A fixed 10-second delay comes before the first status check.
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
            }
            // An empty max wait time gives -1, meaning no limit. A value such as "90" is read as
            // seconds, so targetTime becomes startTime + 90000 ms.
            double maxWaitTime = -1d;
            if (!CommonUtility.isEmpty(model.getMaxWaitTime()))
                maxWaitTime = Double.parseDouble(model.getMaxWaitTime());
            long startTime = System.currentTimeMillis();
            // With -1 this gives startTime - 1000, but the loop condition short-circuits on
            // maxWaitTime == -1 and never compares against it.
            long targetTime = startTime + (long) (maxWaitTime * 1000);
            logger.info("Max wait time is :{}", maxWaitTime);

            // The flag starts as true, so both a timeout and an exception end as failed; only a
            // finished status clears it.
            isFailed = true;
            try {
                // A max wait time of -1 means polling continues until the trigger run completes
                while (maxWaitTime == -1 || System.currentTimeMillis() < targetTime) {
                    if (isTriggerRunCompleted()) {
                        isFailed = false;
                        // Returning here still runs the finally block, so isWaitCompleted is set.
                        return;
                    }
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                    }
                    if (maxWaitTime == -1)
                        logger.info("Waiting for Trigger test run to complete without any max timeout. Consumed time : {}s", (System.currentTimeMillis() - startTime) / 1000d);
                    else
                        logger.info("Waiting for Trigger test run to complete upto max of {}s. Remaining time : {}s", maxWaitTime, (targetTime - System.currentTimeMillis()) / 1000d);
                }
            } catch (Exception e) {
                // A TACException for a missing key or bad JSON, or a ClassCastException, ends
                // polling at once as a failure.
                logger.error("Error waiting for HTTP Trigger status", e);
                isFailed = true;
            } finally {
                isWaitCompleted = true;
            }
        }

        private boolean isTriggerRunCompleted() {
            // The token goes in as the {token} path variable of the status URL on the same server
            // that received the trigger.
            String statusTriggerUrl = URLUtil.concatURLs(serverURL, "v1/triggerStatus/{token}");
            Map<String, Object> pathVariables = new HashMap<>();
            executionLogs = new ArrayList<>();
            pathVariables.put("token", model.getHttpTriggerToken());
            TriggerHttp triggerHttp = null;
            try {
                triggerHttp= AutowireHelperUtil.getBeanObj(TriggerHttp.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String result = triggerHttp.performHttpTriggers( statusTriggerUrl, String.class, pathVariables);
            try {
                // The response is expected in the form {"data":{"status":...}}; missing keys raise
                // a TACException, which run() catches.
                Map<String, Object> response = new ObjectMapper().readValue(result, new TypeReference<Map<String, Object>>() {
                });
                if (!response.containsKey("data")) {
                    String message = String.format("No data key found in trigger status response. Result : %s", result);
                    executionLogs.add(message);
                    throw new TACException(message);
                }
                // This cast assumes "data" is a JSON object; anything else throws
                // ClassCastException into run's catch.
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                if (!data.containsKey("status")) {
                    String message = String.format("No status key found in trigger status response. Response : %s", result);
                    executionLogs.add(message);
                    throw new TACException(message);
                }
                String status = CommonUtility.getAsString(data.get("status"));
                executionLogs.add(String.format("Trigger completed with status '%s'.", status));
                logger.info("Http trigger status : {}", status);
                // Any status that TestStepStatus.get does not map to RUNNING counts as finished,
                // so a passed run and a failed run both stop polling with isFailed false.
                return !TestStepStatus.RUNNING.equals(TestStepStatus.get(status));
            } catch (JsonProcessingException e) {
                executionLogs.add("Exception occurred while parsing Trigger status Response");
                logger.error("Unable to parse Trigger status response. Response : {}", result);
                // The parse error is wrapped in a TACException, which run() treats as a failure.
                throw new TACException(e);
            }
        }
    }

    @Override
    public boolean waitForServerResponse() {
        return false;
    }

    @Override
    public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> actionMap) {
        String token = expectVal.getHttpTriggerToken();
        Map<String, Object> pathVariables = new HashMap<>();
        List<String> executionLogs = actualVal.getExecutionLogs();
        // FAIL is the default; only a response containing "success" changes it to PASS.
        ValidationStatus ret = ValidationStatus.FAIL;
        try {
            if (token != null) {
                IConfigFile configFile = AutowireHelperUtil.getBeanObj(IConfigFile.class);
                Properties p = new Properties();
                // The path is relative, so it resolves against the process working directory. A
                // read failure falls through to the outer catch.
                try (FileReader reader = new FileReader("agent.properties")) {
                    p.load(reader);
                }
                String serverurl = p.getProperty("agent.serverUrl");
                String url = URLUtil.concatURLs(serverurl, "v1/triggerTestRun/{token}");
                try {
                    TriggerHttp  triggerHttp=AutowireHelperUtil.getBeanObj(TriggerHttp.class);
                    final HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_JSON);
                    pathVariables.put("token", token);
                    String res = null;
                    String json = null;
                    Map<String, Object> tacUpdatedParameters = new HashMap<>();

                    // Logic for parent parameter
                    if (!expectVal.getParameterInputFields().isEmpty()) {
                        Map<String, Object> updatedVariables = new HashMap<>();
                        expectVal.getParameterInputFields().forEach(item -> {
                            String parameterName = item.get("parameterName");
                            String parameterValue = item.get("parameterPossibleValues");
                            // Every parameter's raw value goes into actionMap, including the
                            // literal inherit marker.
                            actionMap.put(parameterName, parameterValue);
                            if (parameterValue.equalsIgnoreCase("<tac:inherit-parent>")) {
                              Map<String, Object> variables = new HashMap<>();
                              // The parent values are fetched again for each inheriting parameter.
                              variables=triggerHttp.parentParameterValue();
                                Map<String, Object> tacParameters = (Map<String, Object>) variables.get("tac-parameters");
                                  if (tacParameters.containsKey(parameterName)) {
                                    updatedVariables.put(parameterName, tacParameters.get(parameterName));
                                }
                                tacUpdatedParameters.put("tac-parameters", updatedVariables);
                            }
                        });
                    }
                    // When no parameter inherits from the parent, the body is just
                    // {"type":"TRIGGER_ACTION"}.
                    tacUpdatedParameters.put("type", "TRIGGER_ACTION");
                    json = new ObjectMapper().writeValueAsString(tacUpdatedParameters);
                    logger.info("Parameters from Parent testcase : {}", tacUpdatedParameters);
                    final HttpEntity<String> request = new HttpEntity<String>(json, headers);
                    res = triggerHttp.performHttpTrigger(url, request,String.class, pathVariables);
                    executionLogs.add(String.format("Triggered for the URL '%s'.", url));
                    logger.info("Trigger Response : {} ", res);
                    // The check is a case-insensitive substring match anywhere in the response
                    // body.
                    if (res != null && res.toLowerCase().contains("success")) {
                        // In both branches the action returns PASS straight away. When the value
                        // is "Yes", the run's outcome is tracked only through the worker's
                        // isWaitCompleted and isFailed.
                        if ("Yes".equalsIgnoreCase(expectVal.getShouldWait())) {

                            logger.info("Test run should wait after Triggering");
                            // This is read on the calling thread and handed to the worker, which
                            // sets it on its own thread.
                            Integer testRunExecutionId = getCurrentTestRunExecutionId();
                            TriggerTestRunWorker worker = new TriggerTestRunWorker(actualVal.getValidationLinkId(), serverurl, expectVal, configFile.getExecutingAgentId(), testRunExecutionId);
                            logger.info("Trigger TestRun Worker started");
                            worker.start();
                            ret = ValidationStatus.PASS;
                        } else
                            ret = ValidationStatus.PASS;
                    } else {
                        executionLogs.add(String.format("Trigger response is not success: '%s'.", res));
                        logger.error("Couldn't Trigger TestRun Properly ");
                    }
                } catch (Exception e) {
                    // This inner catch covers failures in building the request and sending the
                    // trigger. The outer catch covers the bean lookup and reading the properties
                    // file.
                    executionLogs.add(String.format("Error occurred while triggerring. '%s'.", e.getMessage()));
                    logger.error("Couldn't Trigger TestRun Properly ", e);
                }
            }
        } catch (Exception e) {
            executionLogs.add(String.format("Error occurred while triggerring. '%s'.", e.getMessage()));
            logger.error("Http Trigger Testrun", e);
        }
        // The list, now holding the new entries, is stored back on actualVal for every outcome,
        // including FAIL.
        actualVal.setExecutionLogs(executionLogs);
        return ret;
    }
}
