/*
 * Connects a test framework process to its controlling agent over REST and sets up the process's
 * logging. A static block reads log folder and level settings from the environment into system
 * properties before the logger exists. start() then loads the agent-info and test-run property
 * files, which set agentUrl and the test run execution id, and hands control to the Executor.
 * Almost every other method builds a URL of the form agentUrl + "tre/<executionId>/..." and
 * exchanges JSON with the agent. All of them therefore depend on init() having run first.
 */
package com.syvira.tac.framework.common.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.common.FrameworkCondition;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.DownloadMonitor;
import com.syvira.tac.common.dto.ErrorValidationsResponse;
import com.syvira.tac.common.dto.ExpressionResult;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.FrameworkStepResponse;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ManualInputDTO;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.RunDetailStatus;
import com.syvira.tac.common.dto.RunWorkflowDetailStatus;
import com.syvira.tac.common.dto.StandardErrorInfo;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.DownloadMonitorStatus;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.JsonUtil;
import com.syvira.tac.common.util.VariableUtils;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.util.ExecutionLogger;
import com.syvira.tac.framework.common.util.WatchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.jasypt.properties.EncryptableProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Loaded only when FrameworkCondition matches, so the static block below runs only in framework
 * processes that load this class.
 */
@Component
@Conditional(FrameworkCondition.class)
public class AgentClient implements IAgentClient {

	/**
	 * Assigned in the static block rather than at declaration, so that prepare() can set the log
	 * folder and level system properties before the logging backend is initialised by this lookup.
	 */
	private static final Logger logger;
	
	@Autowired
	private Executor executor;
	
	@Autowired
	private WatchUtil watchUtil;

	/**
	 * Static settings are shared by every instance and are filled once by prepare() during class
	 * initialisation.
	 */
	private static String logsFolder = null;
	private static String logLevel = null;
	private static String resourceDirectory = null;
	/**
	 * Stays null until restartLoggingAtSwitchingTestRun sets it. From then on that method reuses
	 * the same name for later test runs.
	 */
	private static String minLogFileName = null;
	private static String logName = null;

	/**
	 * Cached lazily by getAgentId() from the "agentId" system property, unless setAgentId supplies
	 * it first.
	 */
	private static String agentId = null;
	/**
	 * Empty until loadPropertiesFile reads the agent-info file. Once set, it always ends with
	 * "agents/<agentId>/", so callers append "tre/..." directly without a separator.
	 */
	private String agentUrl = "";

	/**
	 * jasypt EncryptableProperties decrypt values written as ENC(...) when they are read, using
	 * the encryptor from EncryptUtil. The framework properties fetched from the agent are held
	 * here.
	 */
	private Properties agentProperties =
				new EncryptableProperties(EncryptUtil.stringEncryptor());
	
	/**
	 * Holds the contents of the <executionId>-agent-info.properties file, which supplies
	 * agentUrlForFrameworks.
	 */
	private Properties agentInfoProperties = 
			new EncryptableProperties(EncryptUtil.stringEncryptor());

	/**
	 * Holds the contents of the <executionId>-testrun.properties file. monitorDownload reads
	 * "downloads.folder" from it.
	 */
	private Properties testRunProperties =
						new EncryptableProperties(EncryptUtil.stringEncryptor());

	static {
		//Log folder and level system properties are set before the logger is created
		AgentClient.prepare();

		// This runs after prepare(), so the log4j2 configuration can resolve the tac-fw-log-folder
		// and tac-fw-log-level properties. changeLogLevel(null) then applies the level taken from
		// TAC_LOG_LEVEL.
		logger = LoggerFactory.getLogger(AgentClient.class);
		changeLogLevel(null);

	}

	@Override
	public String getLogsFolder () {
		return logsFolder;
	}

	/**
	 * Looks the bean up through AutowireHelperUtil, so code outside Spring injection gets the
	 * managed instance with executor and watchUtil already wired.
	 */
	public static AgentClient getInstance() throws Exception {
		return (AgentClient) AutowireHelperUtil.getBeanObj(AgentClient.class);
	}

	/**
	 * Sets the root level and all descendant levels, capped by the level loaded in prepare().
	 * log4j2 intLevel grows with verbosity (WARN 300, INFO 400, DEBUG 500). If the configured
	 * value is smaller it wins. Configured INFO with DEBUG requested gives INFO. Configured DEBUG
	 * with WARN requested gives WARN.
	 */
	public static void changeLogLevel(String pLogLevel) {

		org.apache.logging.log4j.Logger rootLogger = org.apache.logging.log4j.LogManager.getRootLogger();

		Level level = Level.INFO;
		// A null argument means "reapply the configured level". prepare() has already replaced
		// invalid names with INFO, so getLevel does not return null here.
		if (pLogLevel == null) {
			//use the default loaded from property
			pLogLevel = logLevel;
			level = Level.getLevel(pLogLevel);
		} else {
			Level level1;

			//get the defined level in property
			level1 = Level.getLevel(logLevel);

			//get the level from sent param
			level = Level.getLevel(pLogLevel);

			// An unknown level name in the argument falls back to INFO before the cap is applied.
			if (level == null)
				level = Level.INFO;

			//if defined level is more stricter (verbose) then use it
			if (level1.intLevel() < level.intLevel()) {
				level = level1;
			}
		}

		// setAllLevels also changes every descendant logger, so it must run before the com.syvira
		// override. In the other order the override would be reset to the root level.
		Configurator.setAllLevels(rootLogger.getName(), level);
		//classes of com.syvira always log at DEBUG level
		Configurator.setLevel("com.syvira", Level.DEBUG);
	}

	/**
	 * Runs once from the static block, before any logger exists, so it reports through System.out.
	 * It publishes the folder and level as system properties for the log4j2 configuration to read.
	 */
	public static void prepare()  {

		if (System.getenv("TAC_FW_LOG_FOLDER") != null) {
			System.out.println ("'TAC_FW_LOG_FOLDER' is supplied.");
			logsFolder = System.getenv("TAC_FW_LOG_FOLDER");
		} else {
			System.out.println ("'TAC_FW_LOG_FOLDER' is NOT supplied.");
			// Without the environment variable, logs go to a "logs" folder beside the base
			// directory that CommonUtility reports.
			logsFolder = new File(CommonUtility.getBaseDir(), "../logs").getAbsolutePath();
		}
		System.out.println( "'tac-fw-log-folder' is set to " + logsFolder);
		System.setProperty("tac-fw-log-folder", logsFolder);

		logName = System.getenv("TAC_FW_LOG_FILE_NAME");

		// The "tac$noupload$" prefix is prepended to whatever the environment supplies, including
		// when the variable is absent.
		System.setProperty("TAC_FW_LOG_FILE_NAME", "tac$noupload$" + logName);
		System.out.println("env:TAC_FW_LOG_FILE_NAME = " + logName);

		if (System.getenv("TAC_LOG_LEVEL") != null) {
			logLevel = System.getenv("TAC_LOG_LEVEL");
		} else {
			logLevel = Level.INFO.name();
		}

		// An unrecognised TAC_LOG_LEVEL, for example "VERBOSE", is replaced by INFO. Both
		// changeLogLevel and the published property therefore always see a valid level name.
		Level level = Level.getLevel(logLevel);
		if ( level == null) {
			level = Level.INFO;
			logLevel = "INFO";
		}

		System.out.println( "'tac-fw-log-level' is set to " + logLevel);
		System.setProperty("tac-fw-log-level", logLevel);

		// The resource folder defaults to the working directory. The property files are looked up
		// here, and getDriverDir also returns it.
		resourceDirectory = System.getProperty("user.dir");
		
	}

	@Override
	public String getResourceDir() {
		return resourceDirectory;
	}

	@Override
	public void setResourceDir(String pResourceDirectory) {
		resourceDirectory = pResourceDirectory;
	}

	@Override
	public String getAgentUrl () {
		return agentUrl;
	}

	@Override
	public void setAgentUrl(String pAgentUrl) {
		agentUrl = pAgentUrl;
	}

	@Override
	public String getDriverDir () {
		//driver folder is same as resource folder
		return getResourceDir();
	}

	/**
	 * Read from the JVM system property "executionId". init() parses it as an int, so a missing or
	 * non-numeric value ends startup with a NumberFormatException.
	 */
	private String getTestRunExecutionIdFromArgs () {
		return System.getProperty("executionId");
	}

	/**
	 * The first call caches the system property value. A later setAgentId overrides the cache, but
	 * getAgentIdFromArgs still reads the property directly.
	 */
	public static String getAgentId() {
		if (agentId == null)
			agentId = getAgentIdFromProperty();
		return agentId;
	}

	public static void setAgentId(String agentId) {
		AgentClient.agentId = agentId;
	}

	/**
	 * Get agent id from property
	 */
	private static String getAgentIdFromProperty() {
		return CommonUtility.getAsString(System.getProperty("agentId"));
	}

	@Override
	public String getAgentIdFromArgs() {
		return getAgentIdFromProperty();
	}

	public static String getMinLogFileName() {
		return minLogFileName;
	}

	public static void setMinLogFileName(String minLogFileName) {
		AgentClient.minLogFileName = minLogFileName;
	}

	/**
	 * The order matters. Loading agent info sets agentUrl, which the framework-properties request
	 * inside loadAgentInfoProperties needs. The test-run step then gives the executor its
	 * execution id, which every later agent URL embeds.
	 */
	private void init() throws IOException {
		loadAgentInfoProperties();
		String treId = getTestRunExecutionIdFromArgs();
		initTestRunProperties(Integer.parseInt(treId), true);
	}

	@Override
	public void initTestRunProperties (int testRunExecutionId, boolean initLogs) throws IOException {
		// For execution id 42 this reads "42-testrun.properties" from the resource folder.
		String filePath = new File(getResourceDir(), testRunExecutionId + "-" + "testrun.properties").getAbsolutePath();
		loadPropertiesFile(filePath, testRunProperties, false);

		// Stores the id on the shared Executor. getTestRunExecutionId() and every URL built later
		// read it from there.
		executor.setTestRunExecutionId(testRunExecutionId);

		if (initLogs) {
			// Each start of a run gets a separate log file, distinguished by month, day and time
			// down to the second.
			String timestamp = CommonUtility.fetchDateAndTimeByPattern( "MMddHHmmss" );
			String name = CommonUtility.getLogFileName(testRunExecutionId, Executor.getFrameworkCode(), timestamp);
			startMinLoggingInternal(name);
		}
	}

	/**
	 * Start logging to the logFile
	 * @param logFileName
	 */
	private void startMinLoggingInternal (String logFileName) {
		// Plain concatenation with the static logsFolder from prepare(), not the per-run folder
		// that restartLoggingAtSwitchingTestRun creates.
		String loggingFile = logsFolder + File.separator + logFileName;
		ExecutionLogger.startLogging(loggingFile);
	}

	@Override
	public int getTestRunExecutionId () {
		return executor.getTestRunExecutionId();
	}

	/**
	 * Load Agent Info Properties and the framework properties from the agent
	 * @throws IOException
	 */
	@Override
	public void loadAgentInfoProperties() throws IOException {
		// Uses the execution id from the system property, not the executor, because this runs
		// before initTestRunProperties stores the id.
		String filePath = new File(getResourceDir(), getTestRunExecutionIdFromArgs() + "-" + "agent-info.properties").getAbsolutePath();
		// Passing true makes loadPropertiesFile derive agentUrl from this file. It throws if the
		// agentUrlForFrameworks key is missing.
		loadPropertiesFile(filePath, agentInfoProperties, true);

		// By this point agentUrl is non-null, because loadPropertiesFile either set it or threw.
		if ( this.agentUrl != null ) {
			String url = this.agentUrl + "framework/" + Executor.getFrameworkCode() + "/properties";
			logger.error ("Accessing properties URL = {}", url);
			String properties = RestClient.getRestClient(url).getData(url, String.class);
			// The agent returns the framework properties as a JSON object. It replaces the
			// previous agentProperties wholesale instead of being merged into them.
			Map<Object, Object> propMap = JsonUtil.parse(properties, Map.class);
			agentProperties.clear();
			agentProperties.putAll(propMap);
		}
	}

	/**
	 * Load the properties file
	 * @param filePath
	 * @param props
	 * @throws IOException
	 */
	@Override
	public void loadPropertiesFile(String filePath, Properties props, boolean isAgentPropertyFile) throws IOException {
		// Used both for the agent-info file, with the flag true, and the test-run file, with the
		// flag false. Only the agent-info file affects agentUrl.
		File propFile = new File(filePath);
		
		logger.info ("Looking for properties file: {}", propFile.getAbsolutePath());
		
		// The stream is opened before props.clear(). A missing file throws FileNotFoundException
		// and leaves the previous contents of props untouched.
		try (InputStream fin = new FileInputStream(propFile);) {
			props.clear();
			
			props.load(fin);
			
			// Only keys are logged, so decrypted or secret values do not reach the log.
			for (Object key : props.keySet()) {
				logger.info ("Loaded property: {}", key);
			}
			
			if ( isAgentPropertyFile ) {
				agentUrl = props.getProperty("agentUrlForFrameworks");
				logger.info( "{} : {}", "agentUrlForFrameworks", agentUrl);
				// The slash is added before the emptiness check. An empty value therefore becomes
				// "/" and passes it, and only an absent key reaches the exception.
				if ( agentUrl != null && !agentUrl.endsWith("/")) {
					agentUrl = agentUrl + "/";
				}
				
				if ( agentUrl == null || agentUrl.trim().length() == 0 ) {
					throw new IllegalArgumentException("Unable to find the property 'agentUrlForFrameworks'. Please check file: " + filePath);
				}
				 
				// For base "x" and agent id 7, agentUrl becomes "x/agents/7/". All later endpoints
				// are resolved under this agent-specific prefix.
				agentUrl = agentUrl + "agents/" + getAgentIdFromArgs() + "/";
			}
		}
	}

	@Override
	public Properties getAgentProperties () {
		return agentProperties;
	}

	@Override
	public Properties getTestRunProperties () {
		return testRunProperties;
	}

	/**
	 * Always throws TACException wrapping the cause. The "return null" lines after the callers'
	 * catch blocks are therefore not reached after a failure.
	 */
	private void handleRESTException (String url, Exception e) {
		logger.error ("Error occurred while obtaining result for {}", url );
		throw new TACException("Test Error", e);
	}

	/**
	 * Get next command to execute from the agent
	 * @throws IOException
	 */
	@Override
	public AgentCommand getNextCommandFromAgent() throws IOException {
		String url = null;

		try {
			// The framework code in the path tells the agent which framework is asking for its
			// next step.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/nextStep/" + Executor.getFrameworkCode();
			String ret = RestClient.getRestClient(url).getData(url, String.class);
			logger.info("##### Command : {}", ret);
			// Only RuntimeExceptions are converted to TACException. A malformed command body
			// raises Jackson's IOException, which propagates through the declared throws clause.
			return new ObjectMapper().readValue(ret, AgentCommand.class);
		} catch (RuntimeException e) {
			handleRESTException(url, e);
		}
		return null;
	}

	@Override
	public String waitOnDebug(String frameworkName) {
		try {
			String url;
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/framework/" + frameworkName + "/waitOnDebug";
			return RestClient.getRestClient(url).getData(url, String.class);
		} catch (RuntimeException ignored) { }
		return null;
	}

	@Override
	public void updateWatch(WatchType mainKey) {

		// Ends every running watch and starts timing the named phase.
		watchUtil.stopAllWatchesAndStart(mainKey.name());

		// On a TRANSITION, the network time RestClient has accumulated is moved into the NETWORK
		// watch. The counter is reset so the same milliseconds are not added twice on the next
		// transition.
		if ( mainKey == WatchType.TRANSITION ) {

			//Add the aggregated network timing to the network watch.
			String url = agentUrl + "tre/" + executor.getTestRunExecutionId();
			RestClient restClient = RestClient.getRestClient(url);
			long networkTime = restClient.getNetworkTiming();
			// A zero reading leaves both the watch and the counter unchanged.
			if (networkTime > 0) {
				watchUtil.addToWatch(WatchType.NETWORK.name(), networkTime);
				//Reset.
				restClient.resetNetworkTiming();
			}
		}
	}

	/**
	 * Get value from agent after resolving expression, variables & parameters (e.g. $[VAR_1]).
	 * @param request
	 */
	private ExpressionResult getExpressionValueInternal (Map<String, String> request) {
		
		// The request map carries "expression" and may also carry "attributeId" and "seq", as
		// getFieldIdentifierExpressionValue sends. The agent resolves the expression and answers
		// with a flat string map.
		String url = null;
		try {
			String expression = request.get("expression");
			// The expression is only inspected here to raise a warning. It is sent to the agent
			// unchanged.
			if ( expression != null && !expression.isEmpty() && VariableUtils.containsWithinExpression((String)expression,
					ExpressionUtil.GET_NEXT_FUNCTION_NAMES, true)) {
				//GetNext* functions in an expression may change the values every time, so warn here
				logger.warn("GetNext* method is used in the expression. The stack trace is printed.", new Exception("This is DEBUG message for GetNext* usage"));
				ExecutionLogger.warn(null, "GetNext* method is used in the expression. Incorrect use may cause change in" +
						"the values every time. Please validate.");
			}
			
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/expressionValue";
			String restResponse = RestClient.getRestClient(url).postData(url, request, String.class);
			Map<String, String> response = new ObjectMapper().readValue(restResponse, new TypeReference<Map<String, String>>() {});
			// The logging copy is separate so that the output can be masked without changing the
			// map the result is built from.
			Map<String, String> responseLogMap = new HashMap<>(response);
			// When the agent flags the value as secret, the logged output is replaced with "****".
			// The real value is still returned to the caller.
			if (responseLogMap != null && responseLogMap.containsKey("secretValueInd") && Boolean.valueOf(responseLogMap.get("secretValueInd"))) {
					responseLogMap.put("expressionOutput", "****");
			}
			logger.info("Expression response received: {}", responseLogMap);
			// identifierAttributeValues arrives as a JSON string nested inside the response map.
			// It is parsed a second time below when it is present.
			String identifierAttributes = response.get("identifierAttributeValues");
			// A response with "expressionOutput" counts as success, even if error keys are also
			// present.
			if(response.containsKey("expressionOutput")) {
				ExpressionResult expressionResult = new ExpressionResult(response.get("expressionOutput"));
				if(!CommonUtility.isEmpty(identifierAttributes)) {
					Map<String,String> identifierAttributeValues = new ObjectMapper().readValue(identifierAttributes, new TypeReference<Map<String, String>>() {});
					expressionResult.setIdentifierAttributeValues(identifierAttributeValues);
				}
				return expressionResult;
			}
            else if(response.containsKey("error") || response.containsKey("invalidIdentifier")) {
            	// Builds an error result. The invalid-identifier flag is true only when
            	// invalidIdentifier is exactly "INVALID". A map with none of the three keys falls
            	// through and returns null.
            	return new ExpressionResult("error", response.get("error"), "INVALID".equals(response.get("invalidIdentifier")));
            }

		} catch (Exception e) {
            handleRESTException(url, e);
		}
		return null;
	}

	@Override
	public Object getEvaluatedExpressionValue(String expression) {
		ExpressionResult result = getExpressionValue(expression);
		// Null (no recognised keys in the response) and error results are both turned into a
		// TACException, so callers get either a value or an exception.
		if (result != null && !result.hasError()) {
			return result.getOutput();
		} else {
			logger.debug("Expression : {}. Error Message : {}", expression, result != null ? result.getErrorMessage() : null);
			throw new TACException(String.format("Unable to resovle expression : %s", expression));
		}
	}

	@Override
    public ExpressionResult getExpressionValue (String expression) {
		Map<String, String> request = new HashMap<>();
		request.put("expression", expression);
        return getExpressionValueInternal(request);
    }
	
	/**
	 * Set the expression value on the agent for the provided iterator value.
	 * @param expression
	 * @param iterator
	 */
	@Override
	public String setExpressionValue(String expression, int iterator) {
		Map<String, String> request = new HashMap<>();
		request.put("expression", expression);
		
		String url = null;
		try {
			// The iterator value is sent as a path segment, for example
			// ".../setExpressionValue/3". The agent's raw response body is returned without
			// parsing.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/setExpressionValue/" + iterator;
			String restResponse = RestClient.getRestClient(url).postData(url, request, String.class);
			return restResponse;

		} catch (Exception e) {
            handleRESTException(url, e);
		}
		return null;
	}

	@Override
	public ExpressionResult getFieldIdentifierExpressionValue(String expression, int attributeId, String seq){
		Map<String, String> request = new HashMap<>();
		request.put("expression",expression);
		// attributeId goes into the string map as text, because the request map holds only
		// strings.
		request.put("attributeId", String.valueOf(attributeId));
		request.put("seq",seq);

		return getExpressionValueInternal(request);
	}

	/**
	 * Call Agent to perform the standard validations of the error messages.
	 * @param errorMessagesInfo
	 * @param transactionAttributeId
	 * @param isDialog
	 */
	@Override
	public ErrorValidationsResponse validateErrorMessages(StandardErrorInfo errorMessagesInfo, int transactionAttributeId, boolean isDialog) {
		
		String url = null;
		try {
			// isDialog travels as a query parameter, for example "?dialog=true", alongside the
			// transaction attribute id in the path.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/standardValidations/" + transactionAttributeId + "?dialog=" + isDialog;
			String restResponse = RestClient.getRestClient(url).postData(url, errorMessagesInfo, String.class);
			ErrorValidationsResponse response = new ObjectMapper().readValue(restResponse, ErrorValidationsResponse.class);
			logger.info("Response received after performing error message validations: {}", response);
			return response;

		} catch (Exception e) {
            handleRESTException(url, e);
		}
		return null;
	}

	/**
	 * Get translated values of the provided strings
	 * @param translationStrings
	 * @param projectId
	 * @param transactionId
	 */
	@Override
	public Map<String, String> getTranslatedValue (List<String> translationStrings, int projectId, int transactionId) {
		String url = null;
		try {
			// Project and transaction ids select the translation scope. The response maps each
			// requested string to its translation.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/project/" + projectId + "/transaction/" + transactionId + "/translateValues";
			String restResponse = RestClient.getRestClient(url).postData(url, translationStrings, String.class);
			Map<String, String> response = new ObjectMapper().readValue(restResponse, new TypeReference<Map<String, String>>() {});
			logger.info("Translate values response received: {}", response);
			return response;

		} catch (Exception e) {
            handleRESTException(url, e);
		}
		return null;
	}
	
	/**
	 * Start executor.
	 */
	@Override
	public void start() throws Exception {
		
		// Fails fast when the Executor bean was not injected, before any files are read.
		if ( executor == null ) {
			throw new TACException("Framework Executor cannot be null.");
		}
		
		// Properties, agentUrl and the execution id must be in place before executor.run() starts
		// calling back into this client.
		init();

		executor.run();
	}

	/**
	 * Notify agent after the script run is complete
	 */
	@Override
	public String endRun () throws Exception {
		String url = null;
		try {
			// Reuses the next-step endpoint with "<frameworkCode>-testRunComplete" as the step
			// name to signal completion.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/nextStep/" + Executor.getFrameworkCode() + "-testRunComplete";
			return RestClient.getRestClient(url).getData(url, String.class);

		} catch (Exception e) {
			handleRESTException(url, e);
		}
		return null;
	}

	/**
	 * Send the step result to @Agent
	 * @param result
	 * @throws JsonProcessingException
	 */
	@Override
	public String sendTestRunStatus(FrameworkStepResponse result) throws JsonProcessingException {
		String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/saveTestStepResult";

		// The watch timelines gathered since the last step are attached to this result. The
		// watches are reset before the post, so a failed post still starts the next step with
		// empty timings.
		result.setWatches(watchUtil.getWatchTimelines());
		watchUtil.reset();

		String testStepResultJson = new ObjectMapper().writeValueAsString(result);
		logger.info("testStepResultJson: {}", testStepResultJson);

		String ret = RestClient.getRestClient(url).postData(url, testStepResultJson, String.class);
		return ret;
	}

	@Override
	public String takeScreenshot(String type, String reference) {

		// Type and reference go unescaped into the path. REST failures propagate to the caller.
		String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/screenshot/" + type + "/" + reference;
		return RestClient.getRestClient(url).getData(url, String.class);
	}

	@Override
	public FrameworkValidationEntity validationActualStatus(ValidationModel currentValidation, FrameworkValidationEntity request) throws JsonProcessingException {
		// currentValidation is only inspected for GetNext* warnings. The request entity is what
		// gets sent to the agent.
		ObjectMapper mapper = new ObjectMapper();
		FrameworkValidationEntity validationEntity = null;
        if (currentValidation != null) {
            List<String> expressions = new ArrayList<String>();
            // Collects the single expected value and every expected value in the map. Null map
            // values become null strings and are skipped by the check below.
            if (currentValidation.getExpectedValue() != null) {
				expressions.add(currentValidation.getExpectedValue().toString());
			}
			if (currentValidation.getExpectedValues() != null) {
				for (Map.Entry<String, Object> e: currentValidation.getExpectedValues().entrySet()) {
					expressions.add(Objects.toString(e.getValue(), null));
				}
			}
            for (String expression: expressions) {
				if (expression != null && !expression.isEmpty() && VariableUtils.containsWithinExpression((String)expression,
						ExpressionUtil.GET_NEXT_FUNCTION_NAMES, true)) {
					//GetNext* functions in an expression may change the values every time, so warn here
					logger.warn("GetNext* method is used in the expression: {}. The stack trace is printed.", expression,
							new Exception("This is DEBUG message for GetNext* usage"));
					ExecutionLogger.warn(null, "GetNext* method is used in the expression. Incorrect use may cause change in" +
							"the values every time. Please validate. Expression is\"{}\"", expression);
				}
            }
        }

		
		// The validation request is serialised to a JSON string here and the agent's answer is
		// parsed back into a new entity. Failures in either direction propagate.
		String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/agentValidation";

		String agentValidationstatus = mapper.writeValueAsString(request);
		logger.info("{} validation request : {}", Executor.getFrameworkCode(), agentValidationstatus);

		String restResponse = RestClient.getRestClient(url).postData(url, agentValidationstatus, String.class);
		
		logger.info("Agent validation response : {}", restResponse);

		validationEntity = mapper.readValue(restResponse, FrameworkValidationEntity.class);
		
		return validationEntity; 
	}
	
	@Override
	public String updateVariableValue(Map<String, String> language) {
		// Failures are only logged, and the caller receives null.
		try {
			String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/updateVariableValue";
			return RestClient.getRestClient(url).postData(url, new ObjectMapper().writeValueAsString(language), String.class);
		} catch (Exception e) {
			logger.error("Error occurred in method updateVariableValue", e);
		}
		return null;
	}

	@Override
	public ActionOnValidationFailure getNextActionAfterValidation() throws IOException {
		String url = null;
		ActionOnValidationFailure action = null;
		try {
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/nextActionAfterValidation";
			String response = RestClient.getRestClient(url).getData(url, String.class);
			// The body is a JSON string literal, so readValue strips the quotes before the enum
			// lookup. A null body leaves the action null.
			if (response != null) {
				action = ActionOnValidationFailure.get(new ObjectMapper().readValue(response, String.class));
			}
		} catch (RuntimeException e) {
			handleRESTException(url, e);
		}
		return action;
	}

	@Override
	public void resetValidationRetryData() {
		String url = null;
		try {
			// A GET with no body. The agent's response is only logged.
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/resetValidationRetryData";
			String response = RestClient.getRestClient(url).getData(url, String.class);
			logger.debug("Response for resetValidationRetryData {}", response);
		} catch (RuntimeException e) {
			handleRESTException(url, e);
		}
	}

	@Override
	public String sendAbortConfirmation(String testRunId) {
		try {
			// Any failure is logged and the caller receives null instead of an exception.
			String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/abortConfirmation/" + testRunId;
			String response = RestClient.getRestClient(url).getData(url, String.class);
			return response;
		} catch (Exception e) {
			logger.error("Error", e);
		}
		return null;
	}

	@Override
	public FileDownloadResponseDTO monitorDownload(Attribute attribute, DownloadMonitorStatus status) {
		try {
			// The download settings come from the attribute. The download folder comes from the
			// test-run properties and is null when "downloads.folder" is absent.
			DownloadMonitor options = new DownloadMonitor();
			options.setReferenceId(attribute.getId());
			options.setStatus(status);
			options.setDownloadLocation(getTestRunProperties().getProperty("downloads.folder"));
			options.setInitiateTimeout(attribute.getInitiateTimeout());
			options.setDownloadTimeout(attribute.getDownloadTimeout());
			options.setWaitCurrentDownloadInd(attribute.isWaitCurrentDownloadInd());
			options.setWaitPreviousDownloadInd(attribute.isWaitPreviousDownloadInd());

			String url = this.agentUrl + "tre/" + this.executor.getTestRunExecutionId() + "/framework/" + Executor.getFrameworkCode() + "/monitorDownload";

			logger.debug("Monitoring request : {}", options);
			// Unlike most methods here, the response is mapped straight to the DTO by RestClient.
			// Errors yield null.
			FileDownloadResponseDTO response = RestClient.getRestClient(url).postData(url, options, FileDownloadResponseDTO.class);
			logger.debug("Monitoring response : {}", response);
			return response;
		} catch (Exception e) {
			logger.error("Error occurred : ", e);
		}
		return null;
	}

	@Override
	public String evaluateValidationCondition(FrameworkValidationEntity request) {
		String response = null;
		try {
			String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/evaluateCondition";

			logger.info("Evaluate validation condition request : {}", request);
			response = RestClient.getRestClient(url).postData(url, request, String.class);
			// The agent returns a JSON string literal, which is unwrapped here. If unwrapping
			// throws, the raw body already held in response is what gets returned.
			if ( response != null ) {
				response = new ObjectMapper().readValue(response, String.class);
			}
			logger.info("Evaluate validation condition response : {}", response);
		} catch (Exception e) {
			logger.error("Error occurred : ", e);
		}
		return response;
	}

	@Override
	public FrameworkUploadFileDTO getUploadFiles(List<Integer> fileIds) {
		FrameworkUploadFileDTO ret = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			logger.info("Requesting upload files for ids : {}", fileIds);
			// agentUrl already ends with "/", so "%stre" needs no separator. The ids are posted as
			// a JSON array.
			String url = String.format("%stre/%d/remoteFiles", this.agentUrl, executor.getTestRunExecutionId());

			String response = RestClient.getRestClient(url).postData(url, fileIds, String.class);
			logger.info("Response of upload files for ids : {} is {}", fileIds, response);
			// Any failure, including a body that is not a valid FrameworkUploadFileDTO, is logged
			// and leaves ret null.
			ret = mapper.readValue(response, FrameworkUploadFileDTO.class);
		} catch (Exception e) {
			logger.error("Error occurred : ", e);
		}
		return ret;
	}

	@Override
	public ManualInputDTO checkIfManualInputRequired() {
		ManualInputDTO ret = null;
		try {
			logger.debug("Checking if manual input required.");
			String url = String.format("%stre/%d/checkIfManualInputRequired", this.agentUrl, executor.getTestRunExecutionId());

			// RestClient maps the body to ManualInputDTO directly. A failure is logged, and null
			// is returned.
			ret = RestClient.getRestClient(url).getData(url, ManualInputDTO.class);
			logger.debug("Response for checking Manual input : {}", ret);
		} catch (Exception e) {
			logger.error("Error occurred while waiting for manual input : ", e);
		}
		return ret;
	}

	@Override
	public String blockUntilManualInput(List<ManualInputField> field) {
		String ret = null;
		try {
			logger.debug("Blocking until the manual input. Data : {}", field);
			String url = String.format("%stre/%d/blockUntilManualInput", this.agentUrl, executor.getTestRunExecutionId());
			// The post is expected to return once the manual input for these fields is available.
			// Failures give null.
			ret = RestClient.getRestClient(url).postData(url, field, String.class);
			logger.info("Response for block until manual input : {}", ret);
		} catch (Exception e) {
			logger.error("Error occurred while blocking for manual input", e);
		}
		return ret;
	}

	@Override
	public String getTriggerActionStatus(FrameworkValidationEntity validationResponse) {
		String ret = null;
		try {
			logger.debug("Requesting trigger action status : {}", validationResponse);
			String url = String.format("%stre/%d/getTriggerActionStatus", this.agentUrl, executor.getTestRunExecutionId());
			// The raw response body is returned. Errors are logged and produce null.
			ret = RestClient.getRestClient(url).postData(url, validationResponse, String.class);
		} catch (Exception e) {
			logger.error("Error occurred while obtaining trigger action status", e);
		}
		return ret;
	}

	@Override
	public String attributeStatus(AttributeStatus status, Attribute attribute, long attributeStartTime, long attributeEndTime,
			Object errorMsg, String seq, String testDataValue, boolean secretInd, int testRunValidationId, Integer parentActionId, int executionId, Integer currentIterator, Map<String, String> fieldIdentifierAttributes) {
		String response = null;
		try {
			AttributeStatusDTO attr = new AttributeStatusDTO();
			
			// The executor's counter gives each reported attribute a sequence number. It is
			// advanced only after a successful post, so a failed report reuses the same number
			// next time. For example, 4 is sent and becomes 5.
			int currentExecutionOrder = executor.getExecutionOrder();
            attr.setExecutionOrder(currentExecutionOrder);
            attr.setAttributeId(attribute.getId());
            attr.setAttributeExecutionStatus(status);
            attr.setTestRunValidationId(testRunValidationId);
            attr.setAttributeName(attribute.getName());
            attr.setParentActionId(parentActionId);
            attr.setCurrentExecutionId(executionId);
            attr.setCurrentIterator(currentIterator);
            attr.setSeq(seq);
            attr.setFieldIdentifierAttributes(fieldIdentifierAttributes);
            // Explicitly secret values and values that EncryptUtil recognises as encrypted are
            // both masked before they leave the process.
            if (secretInd || EncryptUtil
                            .isEncryptedValue(testDataValue)) {
                          testDataValue = EncryptUtil.getMaskedParameterValues(testDataValue);
                      }
            // Expected and actual values are copied only for the "STANDARD VALIDATIONS" type.
            // Other types report the test data value alone.
            if (attribute.getValidationType() != null && attribute.getValidationType().equals("STANDARD VALIDATIONS")) {
            	attr.setValidationType(attribute.getValidationType());
            	attr.setExpectedValue(attribute.getExpectedValue());
            	attr.setActualValue(attribute.getActualValue());

            }
            attr.setTestDataValue(testDataValue);
            // Epoch milliseconds become local-time text. For example, a start of 0 ms is rendered
            // in the JVM's default time zone, down to milliseconds.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = new Date(attributeStartTime);
            String formattedDateTime = formatter.format(date);
            attr.setAttributeStartTime(formattedDateTime);
            Date dat = new Date(attributeEndTime);
            String formatDateTime = formatter.format(dat);
            attr.setAttributeEndTime(formatDateTime);
            attr.setErrorMsg(CommonUtility.getAsString(errorMsg));
            attr.setHealedIdentification(attribute.getHealedIdentification());

            // The current test run step id ties the status to the step being executed.
            String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/attributeStatus/" + executor.getTestRunStepId();

			logger.info("Evaluate validation condition request : {}", attr);
			response = RestClient.getRestClient(url).postData(url, attr, String.class);
			if ( response != null ) {
				// The agent's reply is a JSON string literal that is unwrapped here. Any error is
				// logged, and the counter is not incremented.
				response = new ObjectMapper().readValue(response, String.class);
			}
			executor.setExecutionOrder(currentExecutionOrder + 1);
			logger.info("Evaluate validation condition response : {}", response);
		} catch (Exception e) {
			logger.error("Error occurred : ", e);
		}
		return response;
	}

	@Override
	public String updateConfigExpressions(String configFile) {
		String ret = null;
		try {
			// The config file name is sent as a path segment on a GET request. Failures are logged
			// and give null.
			String url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/configExpressions/" + configFile;
			ret = RestClient.getRestClient(url).getData(url, String.class);
		} catch (Exception e) {
			logger.error("Error occurred while updating the config Expressions", e);
		}
		return ret;
	}

	@Override
	public Map<String, Object> getVariableDetailValues() {		
		String url = null;
		try {
			url = agentUrl + "tre/" + executor.getTestRunExecutionId() + "/getVariableDetails";
			
			String restResponse = RestClient.getRestClient(url).getData(url, String.class);
			Map<String, Object> response = new ObjectMapper().readValue(restResponse, new TypeReference<Map<String, Object>>() {});
			// Only a masked copy of the map is logged. The unmasked map is returned.
			logger.info("Variable Details response received: {}", EncryptUtil.getMaskedVariablesMapWithNewCopy(response));
			return response;

		} catch (Exception e) {
			logger.error("Error occurred while Getting Variable Detail Values", e);
            // handleRESTException rethrows as TACException, so failures reach the caller as an
            // exception.
            handleRESTException(url, e);
		}
		return Collections.emptyMap();
	}
	
	@Override
	public void startMinLogging(String logFileName) {
		startMinLoggingInternal(logFileName);
	}
	

	@Override
	public void  restartLoggingAtSwitchingTestRun(int treId)
	{
		try {
		// Reads the property rather than the static logsFolder, because an earlier switch may
		// already have moved it to a per-run folder.
		String logsFolderFromProperty=System.getProperty("tac-fw-log-folder");
		File oldLogFolder = new File(logsFolderFromProperty);
		// The new folder is a sibling of the current one, named after the execution id. Switching
		// from ".../12" to run 57 gives ".../57".
		File newLogFolder = new File(oldLogFolder.getParent(),String.valueOf(treId));
		if(!newLogFolder.exists())
		{
			newLogFolder.mkdirs();
		}
		String timestamp=CommonUtility.fetchDateAndTimeByPattern( "MMddHHmmss" );
		//Min log file name is set only once
		if(CommonUtility.isEmpty(minLogFileName))
		{
		// The extra "1" argument selects a different file name for the minimal log. Because this
		// is set only on the first switch, later runs keep writing that same file name in their
		// own folders.
		String minLogFileNameWithExtension= CommonUtility.getLogFileName(treId, Executor.getFrameworkCode(), timestamp, "1");
		setMinLogFileName(minLogFileNameWithExtension);
		}
		String seleniumLogFileNameWithExtenstion=CommonUtility.getLogFileName(treId, Executor.getFrameworkCode(), timestamp);
		File frameworkLogFile = new File(newLogFolder, seleniumLogFileNameWithExtenstion);
		// These properties must be updated before reconfigure(), because the log4j2 configuration
		// reads them while it rebuilds its appenders.
		System.setProperty("tac-fw-log-folder",newLogFolder.getPath());
		System.setProperty("tac-fw-log-file-name",frameworkLogFile.toString());
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// reconfigure log4j2 so that the changed log folder is used
		ctx.reconfigure();
		// reconfigure restores the levels from the configuration file, so the TAC_LOG_LEVEL cap
		// and the com.syvira DEBUG level are applied again.
		changeLogLevel(null);
		// The execution log continues under the new run's folder with the fixed minimal log name.
		File logFile = new File(newLogFolder, getMinLogFileName());
		String loggingFile = newLogFolder + File.separator + logFile.getName();
		ExecutionLogger.startLogging(loggingFile);
		}catch(Exception e) {
			// Failures are only logged, and the test run continues on whatever logging was already
			// active.
			logger.error("Exception occurred while restarting logs while switching TestRun. {}", e.getMessage());
		}
	}

    @Override
    public void updateRunDetailStatus(RunDetailStatus runDetailStatus) {
        try {
            // A null argument raises NullPointerException inside the try, which reaches the caller
            // as a TACException.
            Objects.requireNonNull(runDetailStatus, "RunDetailStatus cannot be null");
            int runExecutionId = this.executor.getTestRunExecutionId();
            int runDetailId = runDetailStatus.getRunDetailId();
            // Writes the current execution id into the caller's object before posting it.
            runDetailStatus.setRunExecutionId(runExecutionId);
            String url = String.format("%stre/%d/runDetails/%d/status",this.agentUrl , runExecutionId, runDetailId);
            logger.info("Updating the run detail status to {} for runExecutionId : {} and runDetailId : {}", runDetailStatus, runExecutionId, runDetailId);
            RestClient.getRestClient(url).postData(url, runDetailStatus, String.class);
        }catch (Exception e) {
            throw new TACException("Error while updating run detail status", e);
        }
    }

    @Override
    public void updateRunWorkflowDetailStatus(RunWorkflowDetailStatus runWorkflowDetailStatus) {
        try {
            Objects.requireNonNull(runWorkflowDetailStatus, "RunWorkflowDetailStatus cannot be null");
            int runExecutionId = this.executor.getTestRunExecutionId();
            int runWorkflowDetailId = runWorkflowDetailStatus.getRunWorkflowDetailId();
            // The same pattern as updateRunDetailStatus, with the workflow detail id in the path
            // and the execution id written into the caller's object.
            runWorkflowDetailStatus.setRunExecutionId(runExecutionId);
            String url = String.format("%stre/%d/runWorkFlowDetails/%d/status",this.agentUrl, runExecutionId, runWorkflowDetailId);
            logger.info("Updating the run workflow detail status to {} for runExecutionId : {} and runDetailId : {}", runWorkflowDetailStatus, runExecutionId, runWorkflowDetailId);
            RestClient.getRestClient(url).postData(url, runWorkflowDetailStatus, String.class);
        }catch (Exception e) {
            throw new TACException("Error while updating run detail status", e);
        }
    }

    @Override
    public void sendDataResult(AtomicInteger concurrentRuns, Map<String, Object> payload) throws JsonProcessingException {
        try {
			// A null counter turns off throttling. With a counter, the caller polls every 200 ms
			// while five or more posts are in flight, then claims a slot.
			if (concurrentRuns != null) {
				while (concurrentRuns.get() >= 5) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						logger.error("Error occurred while waiting for concurrent runs to finish", e);
						// Restores the interrupt flag before converting the interruption into
						// TACException, so code further up can still see it.
						Thread.currentThread().interrupt();
						throw new TACException("Interrupted while waiting for concurrent runs to finish", e);
					}
				}
				concurrentRuns.incrementAndGet();
			}

            int runExecutionId = executor.getTestRunExecutionId();
            String url = String.format("%stre/%d/saveDataResults", this.agentUrl, runExecutionId);
            String dataResultJson = new ObjectMapper().writeValueAsString(payload);
            // The post runs on its own thread, so the caller returns without waiting. Post
            // failures surface only on that thread and are not reported back here.
            new Thread(){
                @Override
                public void run() {
					try {
						RestClient.getRestClient(url).postData(url, dataResultJson, String.class);
					} finally {
						// Releasing the slot in finally means a failed post still frees room for
						// waiting callers.
						if (concurrentRuns != null) {
							concurrentRuns.decrementAndGet();
						}
					}
                }
            }.start();

        }catch (Exception e) {
            throw new TACException("Error occurred while data result", e);
        }
    }

    @Override
    public void sendHeaders(int runDetailId, List<RunDetailHeadersDTO> headers, String type) {
        try {
            int runExecutionId = executor.getTestRunExecutionId();
            // The type string is placed unescaped into the path, after the run detail id.
            String url = String.format("%stre/%d/runDetailId/%d/type/%s/saveHeaders", this.agentUrl, runExecutionId, runDetailId, type);
            String dataResultJson = new ObjectMapper().writeValueAsString(headers);
            logger.info("headers: {}", dataResultJson);
            RestClient.getRestClient(url).postData(url, dataResultJson, String.class);
        }catch (Exception e) {
            throw new TACException("Error occurred while sending headers result", e);
        }
    }

	@Override
	public void updateStats(Map<String, StatsDTO> performanceStatsMap) {
		try {
			// Uses a fixed -1 in place of the current test run execution id.
			String url = String.format("%stre/%d/stats/update", this.agentUrl, -1);
			logger.info("statsMap: {}", performanceStatsMap);
			RestClient.getRestClient(url).postData(url, performanceStatsMap, String.class);
		}catch (Exception e) {
			throw new TACException("Error occurred while data result", e);
		}
	}

	@Override
	public void sendExecutionSummaryData(List<FrameworkDataResponse> response) {
		try {
			int runExecutionId = executor.getTestRunExecutionId();
			// The summary list is serialised once, logged, and posted as a JSON array.
			String url = String.format("%stre/%d/sendSummaryResult",this.agentUrl, runExecutionId);
			String dataResultJson = new ObjectMapper().writeValueAsString(response);
			logger.info("dataResultJson: {}", dataResultJson);
			RestClient.getRestClient(url).postData(url,dataResultJson,String.class);
		} catch (Exception e) {
			throw new TACException("Error occurred while data result", e);
		}
	}

	@Override
	public void senData(Map<String, Object> payload) {
		try {
			int runExecutionId = this.executor.getTestRunExecutionId();
			String url = String.format("%stre/%d/saveDataResults", this.agentUrl, runExecutionId);
			String dataResultJson = new ObjectMapper().writeValueAsString(payload);
			logger.info("dataResultJson: {}", dataResultJson);
			RestClient.getRestClient(url).postData(url, dataResultJson, String.class);
		}catch (Exception e) {
			throw new TACException("Error occurred while data result", e);
		}
	}


}
