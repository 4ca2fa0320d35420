/*
 * Error answer of an API call: its HTTP status, a message, and a SUCCESS or FAILURE outcome.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ResponseStatus;

import org.springframework.http.HttpStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponseError {
	private HttpStatus status;
	private String errorMessage;
	private ResponseStatus responseStatus;
}
