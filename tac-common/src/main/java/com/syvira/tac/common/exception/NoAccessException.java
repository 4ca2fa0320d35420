package com.syvira.tac.common.exception;

/**
 * The caller may not access the requested resource.
 */
public class NoAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoAccessException(String message) {
		super(message);
	}
}
