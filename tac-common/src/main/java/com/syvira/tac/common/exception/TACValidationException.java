/*
 * A TACException subtype adding nothing; it delegates both constructors, inheriting the "FAILED"
 * default for null messages and logging on construction.
 */
package com.syvira.tac.common.exception;

public class TACValidationException extends TACException {

	private static final long serialVersionUID = 6606955762811162689L;

	/**
	 * @param message
	 */
	public TACValidationException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TACValidationException(String message,Throwable cause) {
		super(message, cause);
	}

}
