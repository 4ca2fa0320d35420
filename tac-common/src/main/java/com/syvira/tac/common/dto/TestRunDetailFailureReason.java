/*
 * Holds why a test run detail failed: a failure detail, a list of condition data and a free-text
 * string, serialized by Jackson with nulls omitted. The hand-written accessors and toString take
 * the place of the ones @Data would generate.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class TestRunDetailFailureReason{
	public List<FailureReasonConditionData> getConditionData() {
		return conditionData;
	}
	public void setConditionData(List<FailureReasonConditionData> conditionData) {
		this.conditionData = conditionData;
	}
	public FailureDetail getFailureReason() {
		return failureReason;
	}
	public void setFailureReason(FailureDetail failureReason) {
		this.failureReason = failureReason;
	}
	/**
	 * Creates the list on first add, so a reason with no conditions keeps it null and leaves it
	 * out of the JSON.
	 */
	public void addConditionData(FailureReasonConditionData conditionData) {
		if(this.conditionData ==null) {
			this.conditionData=new ArrayList<>();
		}
		this.conditionData.add(conditionData);
	}
	public String getData() {
		return Data;
	}
	public void setData(String data) {
		Data = data;
	}
	@Override
	public String toString() {
		return "TestRunDetailFailureReason [conditionData=" + conditionData + ", failureReason=" + failureReason
				+ ", Data=" + Data + "]";
	}
	private List<FailureReasonConditionData> conditionData;
	private FailureDetail failureReason;
	private String Data;

}
