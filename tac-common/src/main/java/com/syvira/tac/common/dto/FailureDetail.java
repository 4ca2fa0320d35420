package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Why a step failed: the attribute, the message and its code, and the step.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FailureDetail {
	private Integer attributeId;
	private String attributeName;
	private Object message;
	private String messageCode;
	private Integer stepId;

	/**
	 * Replaces all five values; passing nulls clears them.
	 */
	public void updateFailureDetails(Integer attributeId, String attributeName, Object message, String messageCode,
			Integer stepId) {
		this.attributeId = attributeId;
		this.attributeName = attributeName;
		this.message = message;
		this.messageCode = messageCode;
		this.stepId = stepId;
	}
}
