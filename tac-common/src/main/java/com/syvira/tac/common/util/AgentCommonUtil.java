/*
 * Declares the services an agent uses while it runs. These are HTTP triggers that return response
 * text, reading and updating parameter and variable maps, downloading files for an action and
 * fetching uploaded file ids, evaluating expressions, and sending email for a validation outcome.
 * It also gives access to the test-run execution id, a default directory and a JEXL engine built
 * from an AgentContext.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlEngine;

public interface AgentCommonUtil {

    <T> String performHttpTrigger(String url, Object requestObject, Class<T> responseType, Map<String, Object> parameters);

    <T> String performHttpTriggers(String url, Class<String> responseType, Map<String, Object> parameters);

    Map<String, Object> parentParameterValue();

    Map<String, String> updateResultParameterValue(String name, String actionVal);

    void fileDownloadforAction(List<UploadFileExecutionDTO> dtoList, String hostUrl);

    Map<Integer, Object> getUploadedFilesIdFromTAC(String url, Object requestObject, Class<String> responseType, Map<String, Object> parameters);

    String getEvaluateExpression(String expression);

    public void sendEmailForAction(String valEmailAddressColList, ValidationModel validationModel, int parentReferenceId, ValidationStatus action);

    /**
     * Same as the overload above, with the parent's name passed alongside its reference id.
     */
    public void sendEmailForAction(String valEmailAddressColList, ValidationModel validationModel, int parentReferenceId, ValidationStatus action, String parentName);

    public int getTestrunExecutionId();

    public File getDefaultDirectory();

    void updateLatestVariables(Map<String, Object> parameters);

    public JexlEngine getAgentJexlEngine(AgentContext agentContext);

    Map<String, Object> getVariableDetailValues();

    String getExpressionValueOfExpression(String expression);

    /**
     * Overload of getEvaluateExpression that also receives a map of unique ids.
     */
    String getEvaluateExpression(String expression, Map<String, String> uniqueIds);

}
