/*
 * Gathers the shared string and int constants that other code uses as property keys, request and
 * response field names, status and error codes, user-facing messages and reserved tokens. Nearly
 * every value is a literal compile-time constant, which the compiler copies into each class that
 * reads it, so changing a value means recompiling those callers. The two lists and the five gender
 * values are the exceptions, because they are built when the class initializes. The class holds no
 * other state and has only a private constructor.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.enums.SpecialParameters;

import java.util.Arrays;
import java.util.List;

public class CommonConstants {

    // Commonly used constants
    public static final String VERSION_KEY = "$version$";
    /**
     * Distinct from NOT_APPLICABLE further down: this one is N/A and that one is NOT_APPLICABLE,
     * so an equality check against one never matches the other.
     */
    public static final String VERSION_NOT_APPLICABLE = "N/A";
    public static final String VERSION_LATEST = "LATEST";
    public static final String AGENT_PREFIX = "agent";
    public static final String FRAMEWORK_PREFIX = "fw";
    public static final String SERVER_PERFIX = "server";
    /**
     * Like VERSION_KEY, this value is wrapped in dollar signs, which sets it apart from plain
     * camel-case keys such as debugOption just below.
     */
    public static final String FRAMEWORK_EXECUTE_COMMAND = "$executeCommand$";
    public static final String FRAMEWORK_EXECUTE_COMMAND_DEBUG_OPTION = "debugOption";
    public static final String FRAMEWORK_EXECUTE_COMMAND_NODEBUG_OPTION = "noDebugOption";
    public static final String TRANSACTION_CACHING_PREFIX = "transactionLevelCaching";
    public static final String PROJECT_CACHING_PREFIX = "projectLevelCaching";
    public static final String LOCAL_RECORDING_ENABLE = "localRecording.enable";
    public static final String LOCAL_RECORDING_FAILURE_ONLY = "localRecording.failureOnly";
    /**
     * Unlike the two keys above, this one starts with recording. rather than localRecording., so a
     * prefix match on localRecording. leaves it out.
     */
    public static final String LOCAL_RECORDING_RETAIN = "recording.retain";
    public static final String PROPERTY_AGENT_TRUST_STORE = "agent.trust-store";
    public static final String PROPERTY_AGENT_TRUST_STORE_PASSWORD = "agent.trust-store-password";

    /**
     * These four values contain spaces and capitals, so a String.equals comparison against them is
     * sensitive to both case and spacing.
     */
    public static final String JSON_PATH_REQUEST = "Request JsonPath";
    public static final String JSON_PATH_RESPONSE = "Response JsonPath";
    public static final String XPATH_REQUEST = "Request XPath";
    public static final String XPATH_RESPONSE = "Response XPath";


    /**
     * EXECUTION_PLAN_BROWSER holds the same text as CONTEXT_TYPE_BROWSER, and
     * EXECUTION_PLAN_PROJECT_TYPE the same text as TYPE, so the values alone cannot tell those
     * pairs apart.
     */
    public static final String EXECUTION_PLAN_TOOL = "tool";
    public static final String EXECUTION_PLAN_BROWSER = "browser";
    public static final String EXECUTION_PLAN_ENVIRONMENT_NAME = "environmentName";
    public static final String EXECUTION_PLAN_VERSION_NO = "versionNo";
    public static final String EXECUTION_PLAN_DEBUG_IND = "debugModeInd";
    public static final String EXECUTION_PLAN_PROJECT_CODE = "projectCode";
    public static final String EXECUTION_PLAN_PROJECT_ID = "projectId";
    public static final String EXECUTION_PLAN_PROJECT_TYPE = "type";

    // Server error codes
    public static final String USER_SESSION_EXPIRED_SERVER_CODE = "User.Session.Expired";
    public static final String TENANT_ID_MISSING_SERVER_CODE = "Tenant.Id.Missing";
    public static final String TENANT_ID_INVALID_SERVER_CODE = "Tenant.Id.Invalid";
    public static final String SERVER_NOT_READY = "Server.Not.Ready";

    /**
     * The browser key adds a browser. segment in front of the testrun key's text, so a lookup on
     * downloads.folder never returns the browser entry.
     */
    public static final String TESTRUN_PROPERTIES_FILE_BROWSER_DOWNLOAD_PATH = "browser.downloads.folder";
    public static final String TESTRUN_PROPERTIES_FILE_TESTRUN_DOWNLOAD_PATH = "downloads.folder";

    public static final String FILE_DOWNLOAD_VALIDATION_FILE_PATH = "filePath";
    public static final String FILE_DOWNLOAD_VALIDATION_FAILURE_MESSAGE = "failureMessage";
    public static final String FILE_DOWNLOAD_VALIDATION_FILE_EXISTS = "fileExists";
    public static final String FILE_DOWNLOAD_VALIDATION_ACTUAL_FILE_NAME = "actualFileName";
    public static final String FILE_DOWNLOAD_VALIDATION_ACTUAL_FILE_SIZE = "actualFileSize";
    public static final String FILE_DOWNLOAD_VALIDATION_ACTUAL_FILE_TYPE = "actualFileType";
    /**
     * Lowercase yes and no strings rather than booleans, so an equals check against Yes would not
     * match.
     */
    public static final String FILE_DOWNLOAD_VALIDATION_FILE_EXISTS_YES = "yes";
    public static final String FILE_DOWNLOAD_VALIDATION_FILE_EXISTS_NO = "no";
    public static final String FILE_DOWNLOAD_VALIDATION_MONITOR_AVAILABLE = "monitorAvailable";

    // Commonly used constants across the framework
    public static final String AGENT_INFO_PROPERTIES_FILEPATH = "agent-info.properties";
    public static final String TESTRUN_PROPERTIES_FILEPATH = "testrun.properties";
    public static final String WEB_CONFIG_FILE_PREFIX = "web_";
    public static final String WEB_CONFIG_FILE_SUFFIX = "_config.json";
    /**
     * Each of these four names is a constant expression folded to one literal. For example, web_
     * plus CHROME plus _config.json gives web_CHROME_config.json, and the Firefox entry uses FF,
     * giving web_FF_config.json.
     */
    public static final String WEB_CHROME_CONFIG_FILE = WEB_CONFIG_FILE_PREFIX + "CHROME" + WEB_CONFIG_FILE_SUFFIX;
    public static final String WEB_EDGE_CONFIG_FILE = WEB_CONFIG_FILE_PREFIX + "EDGE" + WEB_CONFIG_FILE_SUFFIX;
    public static final String WEB_FIREFOX_CONFIG_FILE = WEB_CONFIG_FILE_PREFIX + "FF" + WEB_CONFIG_FILE_SUFFIX;
    public static final String WEB_IE_CONFIG_FILE = WEB_CONFIG_FILE_PREFIX + "IE" + WEB_CONFIG_FILE_SUFFIX;
    public static final String AGENT_URL_FOR_FRAMEWORKS = "agentUrlForFrameworks";
    public static final String CUSTOMFILE = "CustomFiles";
    public static final String PROJECT_PROPERTIES = "project.properties";
    public static final String SYNC_TIMEOUT = "sync.timeout";
    public static final String SCRIPT_FILE_LOCATION = "tac.util.script";
    public static final String DOWNLOAD_LOCATION = "Downloads";

    public static final String FRAMEWORK_WEB = "web";
    public static final String FRAMEWORK_UFT = "uft";
    public static final String FRAMEWORK_API = "api";
    public static final String FRAMEWORK_DATA = "data";
    public static final String TESTRUN_EXECUTION_START_NEW_DEBUG_SESSION = "startNewDebugSession";
    public static final String AGENT_REQUEST_EXPRESSION = "expression";
    public static final String AGENT_REQUEST_ATTRIBUTE_ID = "attributeId";
    public static final String EXPRESSION_OUTPUT = "expressionOutput";
    public static final String AGENT_RESPONSE_IDENTIFIER_ATTRIBUTES_VALUE = "identifierAttributeValues";
    public static final String AGENT_RESPONSE_EXPRESSION_INVALID_IDENTIFIER = "invalidIdentifier";

    public static final String VALIDATION_POSITION_ENTRY = "entry";
    public static final String VALIDATION_POSITION_BEFORE = "before";
    public static final String VALIDATION_POSITION_BEFORE_FORCE = "beforeForce";
    public static final String VALIDATION_POSITION_AFTER = "after";
    public static final String VALIDATION_POSITION_AFTER_FORCE = "afterForce";
    public static final String VALIDATION_POSITION_EXIT = "exit";
    public static final String VALIDATION_POSITION_EXIT_FORCE = "exitForce";
    /**
     * The only position value that contains a space.
     */
    public static final String VALIDATION_POSITION_AFTER_REENTRY = "after reentry";


    public static final String CONTEXT_TYPE_FRAME = "frame";
    public static final String CONTEXT_TYPE_CONTAINER = "container";
    public static final String CONTEXT_TYPE_BROWSER = "browser";

    public static final String ACTION_PROCEED = "PROCEED";
    public static final String ACTION_RETRY = "RETRY";

    public static final String RECORD_NUMBER = "Record Number";
    public static final String RECORD_SELECTION_BASED_ON_CONDITION = "Record Selection Based On Condition";
    /**
     * These three codes are digit strings rather than ints, so they are compared with equals
     * against 0, 1 and 2, not numerically.
     */
    public static final String DO_NOT_FAIL = "0";
    public static final String BROWSER_CLOSED_ALREADY = "1";
    public static final String BROWSER_IS_NOT_CLOSED = "2";

    public static final String VALIDATION_TYPE = "PROCESS ATTRIBUTE";
    /**
     * Same text as RFC_RETURNED below, so the two constants are interchangeable by value.
     */
    public static final String RETURN_VALIDATION = "Returned";

    /**
     * Built during class initialization from the name() of five enum constants, so renaming any of
     * those constants changes the string stored here. Arrays.asList returns a fixed-size list, so
     * add or remove throws UnsupportedOperationException, while set would alter the shared
     * contents. Order follows the arguments, with the inherit-value name first and the
     * parameter-set-value name last.
     */
    public static final List<String> SPECIAL_PARAMETERS = Arrays.asList(SpecialParameters.SPECIAL_PARAMETER_VARIABLE_INHERIT_VALUE.name(),
            SpecialParameters.SPECIAL_PARAMETER_VARIABLE_NO_DATA.name(), SpecialParameters.SPECIAL_PARAMETER_VARIABLE_TESTCASE_VALUE.name(),
            SpecialParameters.SPECIAL_PARAMETER_VARIABLE_TESTRUN_VALUE.name(), SpecialParameters.SPECIAL_PARAMETER_VARIABLE_PARAMETER_SET_VALUE.name());

    // RFC DEFAULT STATUS CODES
    public static final String RFC_CLOSED = "Closed";
    public static final String RFC_CLOSED_BY_TAC = "Closed by TAC";
    public static final String RFC_ALREADY_CLOSED = "Already Closed";
    public static final String RFC_RETURNED = "Returned";
    public static final String RFC_NOT_DEFINED = "Not defined";
    public static final String RFC_OPENED = "Opened";

    public static final String AGENT_NAME = "agentName";
    public static final String ERROR = "error";
    public static final String FAIL = "fail";
    public static final String PASS = "pass";
    public static final String TESTCASE_ID = "testcaseId";
    public static final String TESTCASE_STEP_ID = "testcaseStepId";
    public static final String TEST_RUN_ASSET_ID = "testRunAssetId";
    public static final String TESTCASE_IMPACT_IN = "TESTCASE";
    /**
     * Single-letter codes, unlike TESTCASE_IMPACT_IN just above, whose value is the full word
     * TESTCASE.
     */
    public static final String TESTRUN_IMPACT_IN = "R";
    public static final String TESTASSEST_IN = "A";
    public static final String PARAMETERSET_IN = "P";
    public static final String ORIGINAL = "_original";

    /**
     * This list reads three message constants declared further down. Qualifying them with the
     * class name avoids Java's illegal forward reference error, and because they are literal
     * constants their text is inlined, so the list holds the real messages rather than null. If
     * one of them became a non-constant expression, it would still be null when this line runs
     * during class initialization. Like SPECIAL_PARAMETERS, the list is fixed-size.
     */
    public static final List<String> FILE_DOWNLOAD_MESSAGE_CODE_LIST = Arrays.asList(CommonConstants.MESSAGE_ELEMENT_FILE_DOWNLOAD_NOT_COMPLETED_WITHIN_TIMEOUT,
            CommonConstants.MESSAGE_ELEMENT_FILE_NOT_DOWNLOAD_WIITHIN_INITIATION_TIMEOUT, CommonConstants.MESSAGE_FILE_NOT_FOUND);

    public static final String STATUS = "status";
    /**
     * Short content-type names, as opposed to the full MIME types application/json and
     * application/xml two lines down.
     */
    public static final String CONTENT_TYPE_JSON = "json";
    public static final String CONTENT_TYPE_XML = "xml";
    public static final String CONTENT_APPLICATION_JSON = "application/json";
    public static final String CONTENT_APPLICATION_XML = "application/xml";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";

    public static final String ADD = "add";
    public static final String REMOVE = "remove";

    // Response header keys
    public static final String RESPONSE_HEADER = "<Response Header>";
    public static final String RESPONSE_STATUS = "<Response Status>";
    public static final String RESPONSE_COOKIE = "<Response Cookie>";
    public static final String RESPONSE_CONTENT = "<Response Content>";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String ARRAY = "array";
    public static final String AGENT_JEXEL_CONTEXT = "agentJxelContext";
    public static final String NOT_APPLICABLE = "NOT_APPLICABLE";

    /**
     * TAC_IF and TAC_CONTAINER are bare colon-separated names, while TAC_NO_DATA is wrapped in
     * angle brackets, so a bracketed lookup never matches the first two.
     */
    public static final String TAC_IF = "tac:if";
    public static final String TAC_CONTAINER = "tac:container";
    public static final String TAC_NO_DATA = "<tac:no-data>";

    public static final String TEST_RUN_PARAMETERS = "testRunParameters";

    public static final String TACPARAMETER = "tacParameter";
    public static final String OUTPARAMETER = "outParameter";
    /**
     * PARAMETERNAME here and PARAMETER_NAME further down both hold parameterName, so either can be
     * used with the same result.
     */
    public static final String PARAMETERVALUE = "parameterValue";
    public static final String PARAMETERNAME = "parameterName";
    public static final String LOCATIONFILE = "locationFile";
    public static final String CONFIGFILE = "configFile";
    public static final String FILENAME = "fileName";
    public static final String FILEID = "fileId";
    public static final String EXECUTE = "execute";
    public static final String ALL = "ALL";
    public static final String START_IN = "Start-in";
    public static final String SECRET_VALUE_IND = "secretValueInd";
    public static final String EXPECTED_VALUE = "expectedValue";
    public static final String COLUMN = "column";

    // RESERVED TAC values
    public static final String TAC_DEFAULT_GROUP = "$tac-default-group";

    // RESERVED Script Type
    public static final String DETERMINE_LANGUAGE = "DETERMINE LANGUAGE";
    public static final String CONTENT = "CONTENT";
    public static final String STATUS_CODE = "STATUS CODE";
    public static final String EXISTENCE = "EXISTENCE";

    /**
     * A prefix only: four characters ending in an open parenthesis. A startsWith check against it
     * succeeds for any value that begins this way, whatever follows.
     */
    public static final String ENC_PREFIX = "ENC(";

    // messages code
    public static final String ACTION_STARTED = "ActionStarted";
    public static final String ACTION_COMPLETED = "ActionCompleted";

    public static final String COMPLETED = "completed";
    /**
     * The name says initiated but the value is started, so text matching has to use started.
     */
    public static final String INITIATED = "started";

    public static final String TIMEOUT_EXCEEDED = "Timeout Exceeded";

    public static final String TEST_CASE_NAME = "testcaseName";
    public static final String TEST_DATA_NAME = "testdataName";
    public static final String TEST_RUN_NAME = "testrunName";

    public static final String MAIL_SUMMARY = "summary";
    public static final String MAIL_SUBJECT = "subject";

    public static final String TESTRUN_EXECUTION_ID = "testRunExecutionId";
    public static final String TESTRUN_DETAIL_ID = "testRunDetailId";

    public static final String TAC_INHERIT_PARENT = "<tac:inherit-parent>";

    public static final String TAC_PARAMETERS = "tac-parameters";
    /**
     * Ends with a colon, as do USER_TAC_REC_TOKEN and LOGIN_ID at the bottom, so appending a name
     * such as x gives tac:parameter:x with no extra separator.
     */
    public static final String TAC_PARAMETER = "tac:parameter:";
    public static final String PARAMETER_NAME = "parameterName";
    public static final String PARAMETER_VALUES = "parameterPossibleValues";
    public static final String TYPE = "type";

    // File name patterns for naming the files generated by TAC Framework
    public static final String SELENIUM_LOGFILE_NAME_FORMAT = "%s_%s_%s_%s.log.txt";

    // File download messages
    public static final String MESSAGE_ELEMENT_FILE_NOT_DOWNLOAD_WIITHIN_INITIATION_TIMEOUT = "File download is not initiated within timeout setting.";
    public static final String MESSAGE_ELEMENT_FILE_DOWNLOAD_NOT_COMPLETED_WITHIN_TIMEOUT = "File download is not completed within timeout setting.";
    public static final String MESSAGE_FILE_NOT_FOUND = "File not found.";

    /**
     * Converts seconds to milliseconds; for example, 30 times 1000 gives 30000. As an int product
     * it overflows for more than 2147483 seconds unless one operand is widened to long first.
     */
    public static final int MILLISECONDS_MULTIPLIER = 1000;

    public static final String UNABLE_TO_RETRY_STEP_NOT_FOUND = "Unable to re-try since current step not found in testcase.";

    /**
     * The code is an upper-case underscore string, while UNABLE_TO_RETRY_STEP_NOT_FOUND above
     * holds the readable sentence, so callers pick one depending on whether they need a code or a
     * message.
     */
    public static final String RETRY_ERROR_CODE = "UNABLE_TO_RETRY_STEP_NOT_FOUND";

    public static final String INVALID_DATA = "Invalid Data";
    public static final String UNKNOWN_ATTRIBUTE_TYPE = "Unknown Attribute Type";

    public static final String NULL_OR_EMPTY = "NullOrEmpty";

    public static final String EXCEPTION_TEST_ERROR = "Test Error";
    public static final String SERVER_CONFIG = "server-config";
    public static final String TAC_RECORD_ID = "tac-record-id";

    public static final String VERIFICATION_LINK = "verificationLink";
    public static final String NAME = "name";
    public static final String CONTACT_EMAIL = "contactEmail";
    public static final String SCHEMA_URL = "schemaUrl";
    public static final String DATA_MAP = "dataMap";
    public static final String TAC_TEAM = "TAC-TEAM";
    public static final String TAC_TESTING = "TAC-TESTING";
    public static final String NO_REPLY = "NO-REPLY";
    /**
     * Capitalized Failed, distinct from the lowercase fail and failure values earlier.
     */
    public static final String FAILED = "Failed";
    public static final String FRAMEWORKS = "frameworks";
    public static final String INVALID_ELEMENT = "Invalid Element";
    public static final String ELEMENT_DISABLED = "Element Disabled";
    public static final String ELEMENT_NOT_VISIBLE = "Element Not Visible";
    public static final String COORDINATE_NOT_IN_BOUNDARY = "Co-ordinate Not in Boundary";
    public static final String ELEMENT_OBSTRUCTED = "Element Obstructed";
    public static final String ELEMENT_NOT_FOUND = "Element Not Found";
    public static final String DIALOG_DISPLAYED_NOT_EXPECTED = "Dialog dispalyed not expected";
    public static final String ELEMENT_NOT_INTERACTABLE = "Element is Not Interactable";
    public static final String ELEMENT_CLICK_INTERCEPTED = "Element Click Intercepted";
    /**
     * Upper-case underscore codes, unlike the title-case element messages just above them.
     */
    public static final String AGENT_UNAVAILABLE_FOR_EXECUTION = "AGENT_UNAVAILABLE_FOR_EXECUTION";
    public static final String TAC_RECORD_ID_NOT_PROVIDED = "TAC_RECORD_ID_NOT_PROVIDED";
    public static final String NULL_RESPONSE_RECIVED = "Null response recived.";

    public static final String GET_ALL_FIELDS = "getAllFields";
    public static final String CONNECT = "connect";
    public static final String CONTAINER_VALUES = "getContainerValues";
    public static final String VALIDATE_ITEM = "validateItem";

    public static final String ERROR_OCCURRED = "Error Occurred";
    public static final String EXTRACT_FILE_PROPERTIES = "extractFileProperties";

    public static final String WEB = "Web";
    public static final String API = "Api";
    public static final String EXECUTE_QUERY = "executeQuery";

    public static final String TAC_OPTION_FIRST = "<tac:first>";
    public static final String TAC_OPTION_LAST = "<tac:last>";
    public static final String TAC_UPLOAD_SKIP = "tac-skip-upload.txt";
    /**
     * Wrapped in dollar signs in the same style as VERSION_KEY, and the spacing around the equals
     * sign in this declaration has no effect.
     */
    public static final String  FW_DQV_RUN_EXECUTION_ID= "$dqv$-run-execution-id";
    public static final String SOURCE1 = "s1";
    public static final String SOURCE2 = "s2";
    public static final String  FILE_TYPE= "fileType";
    public static final String IMPACT = "Impact";
    public static final String QA_T_DATASOURCE = "QA_T_DATASOURCE";
    public static final String QA_T_DATASPEC = "QA_T_DATASPEC";
    public static final String LOCATION = "location";
    public static final String SHEET_NAME = "sheetName";
    public static final String FIELDS = "fields";
    public static final String POPULATE_FIELDS = "populateFields";
    public static final String EXTRACT_DATABASE_PROPERTIES = "extractDatabaseProperties";
    public static final String NEW_FILE = "newFile";
    public static final String PASSWORD = "password";
    public static final String TEST_RUN_HAS_NO_ASSETS = "test run has no assets";
    public static final String VARIABLES = "variables";

    // gender
    public static final String GENDER_MALE = "m".intern();
    public static final String GENDER_FEMALE = "f".intern();
    public static final String GENDER_MOSTLY_MALE = "?m".intern();
    public static final String GENDER_MOSTLY_FEMALE = "?f".intern();
    public static final String GENDER_NEUTRAL = "?".intern();
    public static final String USER_TAC_REC_TOKEN = "token:";
    /**
     * The value agent: begins with the text of AGENT_PREFIX, so a startsWith check on agent also
     * matches strings that start with this login prefix.
     */
    public static final String LOGIN_ID = "agent:";
    
    /**
     * Other classes cannot create instances, so every use goes through the static fields.
     */
    private CommonConstants() {
        // Disable public instantiation
    }
}
