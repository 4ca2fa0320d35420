/*
 * Implements TriggerHttp by passing HTTP calls to RestUtil and expression evaluation to
 * AgentService. It also exposes the 'variables' entry from the current test run's validation data.
 * parentParameterValue reads that entry for outgoing requests, and resultParameterValue writes
 * into the same map, so a value stored by one call is seen by later readers of that run.
 */
package com.syvira.tac.agent.service;

import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.util.TriggerHttp;

import java.util.HashMap;
import java.util.Map;

import org.jcodec.common.logging.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpTriggerServiceImpl implements TriggerHttp {

    @Autowired
    RestUtil restUtil;

    @Autowired
    AgentService agentService;

    private static final String variablesKey = "variables";

    /**
     * POSTs request to url and returns the toString form of the response object.
     */
    public <T> String performHttpTrigger(String url, Object request, Class<T> responseType, Map<String, Object> pathVariables) {
        T t = restUtil.postData(url, request, responseType, pathVariables);
        return t.toString();
    }

    /**
     * GETs url with pathVariables, which RestUtil fills in, and returns the body as a String.
     */
    public <T> String performHttpTriggers(String url, Class<String> responseType, Map<String, Object> pathVariables) {
        String t = restUtil.getData(url, responseType, pathVariables);
        return t;
    }


    /**
     * Returns a new map holding the variables under the key 'tac-parameters', or an empty map when
     * the run has none.
     */
    public Map<String, Object> parentParameterValue(){
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        Map<String, Object> params = new HashMap<>();

            if (validationData != null && validationData.containsKey(variablesKey) && validationData.get(variablesKey) != null) {
                params.put("tac-parameters",validationData.get(variablesKey));
            }

        return params;
    }

    public Map<String,String> resultParameterValue(String resultParameter,String value){
        Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
        Map<String, String> params = new HashMap<>();

        if (validationData != null && validationData.containsKey(variablesKey) && validationData.get(variablesKey) != null) {
            // Write into the shared variables map itself
            params = (Map<String,String>)validationData.get(variablesKey);
            try {
                params.put(resultParameter, value);
            }catch (Exception e){
                Logger.info("Error in put data in vaiables", e);
            }
        }

        return params;
    }

    /**
     * Returns the wait time after AgentService has resolved any expression in it.
     */
    public String  convertExpressionWaitTime(String waitTime){
        waitTime = agentService.evaluateExpression(waitTime);
        return waitTime;
    }
}
