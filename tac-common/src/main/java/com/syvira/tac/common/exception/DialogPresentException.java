/*
 * A TACException subtype adding no behavior; its constructors delegate, so a null message becomes
 * "FAILED" and the exception logs itself when built.
 */
package com.syvira.tac.common.exception;

/**
 * DialogPresentException.java
 * 
 */
public class DialogPresentException extends TACException {

	private static final long serialVersionUID = 3607032950393742522L;

	/**
	 * @param message
	 * @param cause
	 */
	public DialogPresentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public DialogPresentException(String message) {
		super(message);
	}

}
