/*
 * Carries one test step's execution settings as a Jackson-bound bean with no logic of its own.
 * Each field is exposed through a plain getter and setter. The nested step payload lives in
 * teststepData and the object lookup data in OrJson. Two fields take JSON keys that differ from
 * their Java names. equals, hashCode and toString all cover the same eighteen fields.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields from a newer
 * sender don't break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestStep {
	ExecutionPlan executionPlan;
	/**
	 * Binds the JSON key "ORjson" to this field, whose name matches its type OrJson; renaming the
	 * field or dropping the annotation changes which key is read and written.
	 */
	@JsonProperty("ORjson")
	OrJson OrJson;
	TestStepData teststepData;
	String agentName;
	String exit;
	String abort;
	String wait;
	String projectCode;
	String environmentName;
	String browser;
	String versionNo;
	Integer type;
	Integer projectId;
	String tool;
	Boolean debugModeInd;
	/**
	 * Both collections are stored by reference through their setters, so a caller that later
	 * mutates the list or map also changes this object's equals and hashCode results.
	 */
	List<EnvironmentAssociation> environmentAssociations;
	Map<String, Object> scenarioStepConditionData;
	/**
	 * The wire name "tac_execution_mode" differs from the Java name, so JSON producers must use
	 * the annotated key for this value to be bound.
	 */
	@JsonProperty("tac_execution_mode")
	String executionMode;

	public ExecutionPlan getExecutionPlan() {
		return executionPlan;
	}

	public void setExecutionPlan(ExecutionPlan executionPlan) {
		this.executionPlan = executionPlan;
	}

	public OrJson getOrJson() {
		return OrJson;
	}

	/**
	 * Assigns the field directly; a null argument leaves the step with no OrJson, and equals and
	 * toString handle that through Objects.equals and string concatenation.
	 */
	public void setOrJson(OrJson orJson) {
		OrJson = orJson;
	}

	public TestStepData getTeststepData() {
		return teststepData;
	}

	public void setTeststepData(TestStepData teststepData) {
		this.teststepData = teststepData;
	}

	public String getExit() {
		return exit;
	}

	public void setExit(String exit) {
		this.exit = exit;
	}

	public String getAbort() {
		return abort;
	}

	public void setAbort(String abort) {
		this.abort = abort;
	}

	public String getWait() {
		return wait;
	}

	public void setWait(String wait) {
		this.wait = wait;
	}

	public List<EnvironmentAssociation> getEnvironmentAssociations() {
		return environmentAssociations;
	}

	public void setEnvironmentAssociations(List<EnvironmentAssociation> environmentAssociations) {
		this.environmentAssociations = environmentAssociations;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getTool() {
		return tool;
	}

	public void setTool(String tool) {
		this.tool = tool;
	}

	public Boolean getDebugModeInd() {
		return debugModeInd;
	}

	public void setDebugModeInd(Boolean debugModeInd) {
		this.debugModeInd = debugModeInd;
	}

	public Map<String, Object> getScenarioStepConditionData() {
		return scenarioStepConditionData;
	}

	public void setScenarioStepConditionData(Map<String, Object> scenarioStepConditionData) {
		this.scenarioStepConditionData = scenarioStepConditionData;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}

	@Override
	public int hashCode() {
		// Hashes the same eighteen fields that equals compares, keeping the two consistent; a new
		// field must be added to both, or equal objects could hash differently.
		return Objects.hash(OrJson, abort, agentName, browser, debugModeInd, environmentAssociations, environmentName,
				executionPlan, exit, projectCode, projectId, scenarioStepConditionData, teststepData, tool, type,
				versionNo, wait, executionMode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestStep other = (TestStep) obj;
		return Objects.equals(OrJson, other.OrJson) && Objects.equals(abort, other.abort)
				&& Objects.equals(agentName, other.agentName) && Objects.equals(browser, other.browser)
				&& Objects.equals(debugModeInd, other.debugModeInd)
				&& Objects.equals(environmentAssociations, other.environmentAssociations)
				&& Objects.equals(environmentName, other.environmentName)
				&& Objects.equals(executionPlan, other.executionPlan) && Objects.equals(exit, other.exit)
				&& Objects.equals(projectCode, other.projectCode) && Objects.equals(projectId, other.projectId)
				&& Objects.equals(scenarioStepConditionData, other.scenarioStepConditionData)
				&& Objects.equals(teststepData, other.teststepData) && Objects.equals(tool, other.tool)
				&& Objects.equals(type, other.type) && Objects.equals(versionNo, other.versionNo)
				&& Objects.equals(wait, other.wait) && Objects.equals(executionMode, other.executionMode);
	}

	@Override
	public String toString() {
		// Prints every field, including the nested executionPlan, OrJson and teststepData through
		// their own toString, so logging a step can produce long output.
		return "TestStep [executionPlan=" + executionPlan + ", OrJson=" + OrJson + ", teststepData=" + teststepData
				+ ", agentName=" + agentName + ", exit=" + exit + ", abort=" + abort + ", wait=" + wait
				+ ", projectCode=" + projectCode + ", environmentName=" + environmentName + ", browser=" + browser
				+ ", versionNo=" + versionNo + ", type=" + type + ", projectId=" + projectId + ", tool=" + tool
				+ ", debugModeInd=" + debugModeInd + ", environmentAssociations=" + environmentAssociations
				+ ", scenarioStepConditionData=" + scenarioStepConditionData + ", executionMode=" + executionMode + "]";
	}


}
