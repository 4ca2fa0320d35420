package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

/**
 * Result of the error-message validations: action is an ActionOnValidationFailure db key,
 * validationPosition "entry" or "after".
 */
@Data
public class ErrorValidationsResponse {
	private String action;
	private List<String> errorMessageList;
	private String validationPosition;
}
