/*
 * Start and end timestamps of a validation.
 */
package com.syvira.tac.common.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ValidationTime {
	private Timestamp startTime;
	private Timestamp endTime;
}
