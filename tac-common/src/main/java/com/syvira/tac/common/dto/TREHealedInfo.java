package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import lombok.Data;

/**
 * This class is using for hold healed information of TestRunExecution
 *
 */
@Data
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TREHealedInfo {

	/**
	 * A primitive, so it reads 0 when absent. NON_NULL never drops it from the JSON.
	 */
	private int testRunExecutionId;
	private HealingIdentification healedIdentification;

	/**
	 * @return the testRunExecutionId
	 */
	public int getTestRunExecutionId() {
		return testRunExecutionId;
	}

	/**
	 * @param testRunExecutionId
	 *            the testRunExecutionId to set
	 */
	public void setTestRunExecutionId(int testRunExecutionId) {
		this.testRunExecutionId = testRunExecutionId;
	}

	/**
	 * @return the healedIdentification
	 */
	public HealingIdentification getHealedIdentification() {
		return healedIdentification;
	}

	/**
	 * @param healedIdentification
	 *            the healedIdentification to set
	 */
	public void setHealedIdentification(HealingIdentification healedIdentification) {
		this.healedIdentification = healedIdentification;
	}

	@Override
	public String toString() {
		return "TREHealedInfo [testRunExecutionId=" + testRunExecutionId + ", healedIdentification="
				+ healedIdentification + "]";
	}
}
