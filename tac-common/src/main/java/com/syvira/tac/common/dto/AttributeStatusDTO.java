/*
 * Holds the outcome of one attribute's run, such as status, times, error text, test data and
 * expected versus actual values, as a Lombok bean mapped to JSON.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.syvira.tac.common.enums.AttributeStatus;

import java.util.Map;

import lombok.Data;

/**
 * Null reference fields are left out of the JSON and unknown incoming keys are ignored; the int
 * fields are primitives, so they are always written, as 0 when unset.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeStatusDTO {

	private int attributeId;

	private AttributeStatus attributeExecutionStatus;

	private String attributeStartTime;

	private String attributeEndTime;

	private String errorMsg;
	
	private String seq;
	
	private HealingIdentification healedIdentification;
	
	private String testDataValue;

	private int testRunValidationId;

	private Integer parentActionId;

	private String attributeName;

	private int currentExecutionId;

	private int executionOrder;

	private Integer currentIterator;

	private String validationType;

	private String expectedValue;

	private String actualValue;

	private Map<String, String> fieldIdentifierAttributes;
	
	
}
