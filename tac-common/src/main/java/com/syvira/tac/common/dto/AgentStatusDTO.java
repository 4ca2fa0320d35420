/*
 * Holds one agent's runtime status: a live-status string with the time it was last updated, an
 * optional current test-run execution id, the time of the last execution, and a test-run name with
 * an access flag. All fields are plain mutable properties with no validation.
 */
package com.syvira.tac.common.dto;

import java.util.Date;

public class AgentStatusDTO {

	private int agentId;

	private String liveStatus;

	private Date liveStatusUpdatedDttm;

	/**
	 * Boxed, so null is possible and distinct from any id.
	 */
	private Integer currentTestRunExecutionId;

	private Date lastTestRunExecutionDttm;

	private String testRunName;

	/**
	 * Boxed Boolean: null is a third state besides true and false, and unboxing it into a
	 * primitive throws NullPointerException.
	 */
	private Boolean testRunAccess;

	public int getAgentId() {
		return agentId;
	}

	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}

	public String getLiveStatus() {
		return liveStatus;
	}

	public void setLiveStatus(String liveStatus) {
		this.liveStatus = liveStatus;
	}

	public Date getLiveStatusUpdatedDttm() {
		return liveStatusUpdatedDttm;
	}

	public void setLiveStatusUpdatedDttm(Date liveStatusUpdatedDttm) {
		this.liveStatusUpdatedDttm = liveStatusUpdatedDttm;
	}

	public Integer getCurrentTestRunExecutionId() {
		return currentTestRunExecutionId;
	}

	public void setCurrentTestRunExecutionId(Integer currentTestRunExecutionId) {
		this.currentTestRunExecutionId = currentTestRunExecutionId;
	}

	public Date getLastTestRunExecutionDttm() {
		return lastTestRunExecutionDttm;
	}

	public void setLastTestRunExecutionDttm(Date lastTestRunExecutionDttm) {
		this.lastTestRunExecutionDttm = lastTestRunExecutionDttm;
	}

	public String getTestRunName() {
		return testRunName;
	}

	public void setTestRunName(String testRunName) {
		this.testRunName = testRunName;
	}

	public Boolean getTestRunAccess() {
		return testRunAccess;
	}

	public void setTestRunAccess(Boolean testRunAccess) {
		this.testRunAccess = testRunAccess;
	}

	/**
	 * Labels agentId as agentStatusId and leaves out testRunName and testRunAccess, so log lines
	 * do not show them.
	 */
	@Override
	public String toString() {
		return "AgentStatus [agentStatusId=" + agentId + ", liveStatus=" + liveStatus + ", liveStatusUpdatedDttm="
		        + liveStatusUpdatedDttm + ", currentTestRunExecutionId=" + currentTestRunExecutionId
		        + ", lastTestRunExecutionDttm=" + lastTestRunExecutionDttm + "]";
	}

}
