/*
 * Turns any exception that escapes a Spring MVC controller into an ApiResponseError body with
 * FAILURE status. handleException picks the HTTP status and builds the body from the exception
 * message. handleExceptionInternal then fills in a missing message, decides whether to log, and
 * returns the response.
 */
package com.syvira.tac.common.exception;

import com.syvira.tac.common.dto.ApiResponseError;
import com.syvira.tac.common.enums.ResponseStatus;
import com.syvira.tac.common.messages.MessageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * GlobalExceptionHandler.java
 * 
 */
@ControllerAdvice
public class GlobalExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	@ExceptionHandler(value = { TACException.class, FileNotFoundException.class, IOException.class, Exception.class })
	public final ResponseEntity<ApiResponseError> handleException(Exception ex, WebRequest request) {
		HttpHeaders headers = new HttpHeaders();
		// Only FileNotFoundException maps to 404; every other exception, including TACException,
		// is answered with 500.
		HttpStatus status = ex instanceof FileNotFoundException ? HttpStatus.NOT_FOUND
				: HttpStatus.INTERNAL_SERVER_ERROR;
		return handleExceptionInternal(ex, new ApiResponseError(status, ex.getMessage(), ResponseStatus.FAILURE), headers, status, request);
	}

	protected ResponseEntity<ApiResponseError> handleExceptionInternal(Exception ex, ApiResponseError body,
			HttpHeaders headers, HttpStatus status, WebRequest request) {
		if (body != null && (body.getErrorMessage() == null || body.getErrorMessage().trim().isEmpty())) {
			logger.error("Inside Global Exception Handler", ex);
			body.setErrorMessage(MessageUtils.getMessage(MessageUtils.DEFAULT_ERROR_MESSAGE));
		} else if (!(ex instanceof TACException)) {
			logger.error("Inside Global Exception Handler", ex);
		}
		if (HttpStatus.INTERNAL_SERVER_ERROR.equals(status)) {
			// Stores the exception under the standard servlet error-exception attribute, and does
			// so for 500 responses only.
			request.setAttribute("javax.servlet.error.exception", ex, WebRequest.SCOPE_REQUEST);
		}
		// This runs after the blank-message check, so an upload-size failure always ends up with
		// this fixed text.
		if (body != null && ex instanceof MaxUploadSizeExceededException) {
			body.setErrorMessage("File size is more than the permitted limit");
		}
		return new ResponseEntity<ApiResponseError>(body, headers, status);
	}
}
