package com.syvira.tac.agent.exceptions;

/**
 * Thrown by the file browser when a path lies outside what its settings allow.
 */
public class FileAccessNotAllowedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FileAccessNotAllowedException(String message) {
		super(message);
	}
}
