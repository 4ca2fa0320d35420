/*
 * Exception for expressions that fail to evaluate; either constructor may carry the cause.
 */
package com.syvira.tac.common.exception;

/**
 * An expression that cannot be evaluated.
 */
public class InvalidExpressionException extends TACException {

	private static final long serialVersionUID = 1L;

	public InvalidExpressionException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidExpressionException(String message) {
		super(message);
	}
}
