/*
 * Adds nothing to TACException: both constructors delegate, so a null message is replaced by
 * "FAILED" and construction itself writes the error log.
 */
package com.syvira.tac.common.exception;

/**
 * EmptyParamException.java
 * 
 */
public class EmptyParamException extends TACException {

	private static final long serialVersionUID = -1277466736441459084L;

	/**
	 * @param message
	 * @param cause
	 */
	public EmptyParamException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public EmptyParamException(String message) {
		super(message);
	}
}
