/*
 * A checked exception outside the TACException hierarchy, so it does not log itself.
 */
package com.syvira.tac.common.exception;

public class RetryStepException extends Exception {

	private static final long serialVersionUID = 1L;

	public RetryStepException(String message) {
		super(message);
	}

}
