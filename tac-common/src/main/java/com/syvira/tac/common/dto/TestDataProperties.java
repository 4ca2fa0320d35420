package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * How to generate test data for an attribute; type is a TestDataType value, rangeDates two epoch
 * milliseconds.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestDataProperties {
	private String type;
	private String pattern;
	private String format;
	private Integer minLength;
	private Integer maxLength;
	private Integer minValue;
	private Integer maxValue;
	private Long[] rangeDates;
}
