/*
 * Two outcomes of a response, used by ApiResponseError: SUCCESS or FAILURE.
 */
package com.syvira.tac.common.enums;

public enum ResponseStatus {
	SUCCESS, FAILURE
}
