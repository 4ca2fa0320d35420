/*
 * Shared string constants for the framework: codes, response keys, command strings, message texts,
 * special data tokens, action names and option values. The class only holds constants, and its
 * private constructor prevents instances.
 */
package com.syvira.tac.framework.common.util;

public class FrameworkConstants {
	/**
	 * Framework and technology codes share the same three values, so FRAMEWORK_CODE_SELENIUM and
	 * TECHNOLOGY_CODE_WEB are both web.
	 */
	public static final String FRAMEWORK_CODE_SELENIUM = "web";
	public static final String FRAMEWORK_CODE_API = "api";
	public static final String FRAMEWORK_CODE_DATA = "data";
	public static final String TECHNOLOGY_CODE_WEB = "web";
	public static final String TECHNOLOGY_CODE_API = "api";
	public static final String TECHNOLOGY_CODE_DATA = "data";
	/**
	 * Class and method names for custom attributes and custom validation. The start and completed
	 * method names hold the same strings as RESPONSE_START_TIME and RESPONSE_COMPLETED_TIME.
	 */
	public static final String CLASS_CUSTOM_ATTRIBUTES = "Custom_Attributes";
	public static final String CLASS_CUSTOM_ATTRIBUTES_METHOD_START_TIME = "startTime";
	public static final String CLASS_CUSTOM_ATTRIBUTES_METHOD_COMPLETED_TIME = "completedTime";
	public static final String CLASS_CUSTOM_VALIDATION = "Custom_Validation";
	public static final String CLASS_CUSTOM_VALIDATION_METHOD_CURRENT_PAGE_VALIDATION = "CurrentPageValidation";
	/**
	 * Response key strings in camel case, except RESPONSE_VERIFICATION_STATUS, which is the only
	 * one that starts with a capital letter.
	 */
	public static final String RESPONSE_START_TIME = "startTime";
	public static final String RESPONSE_COMPLETED_TIME = "completedTime";
	public static final String RESPONSE_TEST_RUN_EXECUTION_ID = "testRunExecutionId";
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_FAILURE_REASON = "failureReason";
	public static final String RESPONSE_STEP_DATA = "stepData";
	public static final String RESPONSE_TEST_RUN_STEP_ID = "testRunStepId";
	public static final String RESPONSE_VERIFICATION_STATUS = "VerificationStatus";
	public static final String RESPONSE_ACTION_ON_FAILURE = "actionOnFailure";
	/**
	 * AGENT_URL_FOR_FRAMEWORK holds a property key, and AGENT_PRPOERTIES_FILE holds the file name
	 * agent.properties.
	 */
	public static final String AGENT_URL_FOR_FRAMEWORK = "agentUrlForFrameworks";
	public static final String AGENT_PRPOERTIES_FILE = "agent.properties";
	/**
	 * COMMAND_MESSAGE ends in a colon, so it reads as a prefix. The other three are command names
	 * in camel case.
	 */
	public static final String COMMAND_MESSAGE = "MSG:";
	public static final String COMMAND_TEST_RUN_COMPLETED = "testRunCompleted";
	public static final String COMMAND_TEST_RUN_ABORTED = "testRunAborted";
	public static final String COMMAND_TESTCASE_STARTED = "testcaseStarted";
	public static final String ERROR = "error";
	public static final String EXCEPTION_TEST_FAIL = "Test Fail";
	/**
	 * Container types in lower case, with windowdialog written as one word.
	 */
	public static final String CONTAINER_ELEMENT_FRAME = "frame";
	public static final String CONTAINER_ELEMENT_GRID = "grid";
	public static final String CONTAINER_ELEMENT_WINDOW_DIALOG = "windowdialog";
	public static final String TRANSACTION = "transaction";
	/**
	 * Upper-case keys with a TAC_ prefix, each spelled the same as its constant name.
	 */
	public static final String TAC_PAGE_TITLE = "TAC_PAGE_TITLE";
	public static final String TAC_HAS_APP_ERRORS = "TAC_HAS_APP_ERRORS";
	public static final String TAC_APP_ERROR_MESSAGES = "TAC_APP_ERROR_MESSAGES";
	public static final String TAC_IS_UNHANDLED_ERROR = "TAC_IS_UNHANDLED_ERROR";
	public static final String TAC_UNHANDLED_ERROR_MESSAGES = "TAC_UNHANDLED_ERROR_MESSAGES";
	public static final String DATA_VERICATION = "Verification";
	/**
	 * This Value is capitalised, unlike FieldIdentificationConstants.VALUE, so the two differ
	 * under a case-sensitive comparison.
	 */
	public static final String WEBELEMENT_ATTRIBUTE_VALUE = "Value";
	/**
	 * Message texts, mostly lower case; MESSAGE_ELEMENT_NOT_FOUND is the one that starts with a
	 * capital letter.
	 */
	public static final String MESSAGE_ELEMENT_NOT_VISIBLE = "element not visible";
	public static final String MESSAGE_TIMEOUT_ELEMENT_NOT_VISIBLE = "wait timeout element not visible";
	public static final String MESSAGE_ELEMENT_NOT_FOUND = "Element not found";
	public static final String MESSAGE_ELEMENT_NOT_ENABLED = "element is not enabled";
	public static final String MESSAGE_ELEMENT_FILE_NOT_FOUND = "file(s) is not found";
	public static final String MESSAGE_ELEMENT_FILE_NOT_DOWNLOAD = "file is not downloaded";
	/**
	 * Message codes, each a short capitalised label. Disabled pairs in meaning with element is not
	 * enabled, while Not Clickable has no matching text above.
	 */
	public static final String MESSAGE_CODE_STANDARD = "Standard Attributes";
	public static final String MESSAGE_CODE_VALIDATION = "Validation";
	public static final String MESSAGE_CODE_NOT_FOUND = "Not Found";
	public static final String MESSAGE_CODE_TIMEOUT = "Timeout";
	public static final String MESSAGE_CODE_API_REQUEST = "Api request";
	public static final String MESSAGE_CODE_NOT_ENABLED = "Disabled";
	public static final String MESSAGE_CODE_NOT_CLICKABLE = "Not Clickable";
	/**
	 * Special data tokens in the form <tac:...>; the three option tokens share the <tac:option:
	 * prefix.
	 */
	public static final String TAC_CLEAR_DATA = "<tac:clear-data>";
	public static final String TAC_OPTION_FIRST = "<tac:option:first>";
	public static final String TAC_OPTION_LAST = "<tac:option:last>";
	public static final String TAC_OPTION_RANDOM = "<tac:option:random>";
	/**
	 * Action names in lower case, with a space inside multi-word names such as double click.
	 */
	public static final String ACTION_CLICK = "click";
	public static final String ACTION_DOUBLE_CLICK = "double click";
	public static final String ACTION_RIGHT_CLICK = "right click";
	public static final String ACTION_MOUSE_HOVER = "mouse hover";
	public static final String ACTION_CHECK = "check";
	public static final String ACTION_UNCHECK = "uncheck";
	public static final String ACTION_TOGGLE = "toggle";
	/**
	 * Browser keys in upper case.
	 */
	public static final String SELENIUM_MAIN_BROWSER = "MAIN_BROWSER";
	public static final String SELENIUM_LAST_BROWSER = "LAST_BROWSER";
	public static final String SELENIUM_CURRENT_BROWSER = "CURRENT_BROWSER";
	/**
	 * Comparison method names, each capitalised.
	 */
	public static final String COMPARISION_METHOD_EQUALS = "Equals";
	public static final String COMPARISION_METHOD_IN = "In";
	public static final String COMPARISION_METHOD_CONTAINS = "Contains";
	public static final String RETRY_ACTION = "action";
	/**
	 * API types and content types are upper case, while API_AUTHORIZATION matches the standard
	 * HTTP Authorization header name.
	 */
	public static final String API_TYPE_REST = "REST";
	public static final String API_TYPE_GRPC = "GRPC";
	public static final String API_CONTENT_TYPE_JSON = "JSON";
	public static final String API_CONTENT_TYPE_XML = "XML";
	public static final String API_AUTHORIZATION = "Authorization";
	public static final String CONTINUE = "Continue";
	public static final String BACK = "Back";
	/**
	 * Begins with a space and a dash so it can be appended directly after a name.
	 */
	public static final String EXCEPTION_MSG = " - Attribute Not found or Not applicable for current test";

	private FrameworkConstants() {
	}
}
