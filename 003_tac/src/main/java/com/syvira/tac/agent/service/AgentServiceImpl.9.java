/*
 * Agent-side service that keeps local framework version properties in step with the server and
 * serves per-run helpers to the frameworks. Framework upkeep reads fw.<name>.$version$ entries
 * through LoadConfigFile, asks the server for versions, installs when needed, then rewrites and
 * reloads the properties file and posts the result back. The run-time methods all read and write
 * the shared TestRunExecutionData singleton: current TAC values, cached project version orders,
 * translation maps, download monitors, stopwatches and upload files. That state outlives a single
 * call, so the reset and terminate methods must run between test runs to clear it. Server calls go
 * through RestUtil, and prototype helpers come from the Spring ApplicationContext.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.util.AgentCustomExpressions;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.MasterAgentExecutor;
import com.syvira.tac.agent.util.RemoteFileDownloader;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.DownloadMonitor;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.ProjectVersionRequestDTO;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.DownloadMonitorStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompareUtility;
import com.syvira.tac.common.util.DownloadFileMonitor;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.ListUtility;
import com.syvira.tac.common.util.VariableUtils;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Holds no run data of its own beyond the two injected beans; everything per run lives in
 * TestRunExecutionData, so one instance can serve every call.
 */
@Component
@Service
public class AgentServiceImpl implements AgentService {

	private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

	/**
	 * Carries every server request here; resource URIs are passed relative, such as
	 * agents/<agentId>/saveFrameworkVersions.
	 */
	@Autowired
	RestUtil restUtil;

	/**
	 * Used only to fetch a new RemoteFileDownloader bean for each remote file in
	 * startRemoteFileDownload.
	 */
	@Autowired
	ApplicationContext context;

	/**
	 * Values take the form LATEST or LATEST$<version>; for example fw.web.$version$=LATEST$2.1
	 * with server latest 2.3 triggers installFramework("web", "LATEST") and the entry becomes
	 * LATEST$2.3, while a bare LATEST has no recorded version to compare and so always installs.
	 * In dev mode nothing is installed, written or posted.
	 */
	private void updateLatestFrameworkBinaries() throws Exception {
		Map<String, String> frameworkVersionMap = getFrameworkVersionMap(true);
		logger.info(
				"Following frameworks are marked for LATEST version. Trying to get the latest binaries. Frameworks: {}",
				frameworkVersionMap);
		if (AgentApplication.isDevMode()) {
			logger.info("Dev Mode: Framework Update is skipped.");
		} else {
			if (frameworkVersionMap.size() > 0) {
				Map<Object, Object> currentProps = LoadConfigFile.getInstance().getPropertiesAsMap();
				Map<String, String> serverFrameworkVersions = new HashMap<>();
				for (Map.Entry<String, String> entry : frameworkVersionMap.entrySet()) {
					String frameworkName = entry.getKey();
					String currentVersion = entry.getValue();
					String latestVersion = fetchLatestFrameworkVersion(frameworkName);
					// The text after the LATEST$ marker is the version last installed, so a match
					// with the server value skips a reinstall.
					if (currentVersion.startsWith("LATEST$")) {
						if (!CompareUtility.simpleStringEquals(currentVersion.substring("LATEST$".length()),
								latestVersion, true)) {
							installFramework(frameworkName, "LATEST");
						}
					} else {
						installFramework(frameworkName, "LATEST");
					}
					// The property is rewritten for every LATEST framework, installed or not, so
					// the file and the server report always carry the value just fetched.
					String frameWorkValue = "LATEST" + "$" + latestVersion;
					String key = "fw." + frameworkName + "." + "$version$";
					currentProps.put(key, frameWorkValue);
					serverFrameworkVersions.put(frameworkName, frameWorkValue);
				}
				// Runs on the same map before the write, so the single write saves both the new
				// versions and the cleared entries.
				removeUnusedFrameworkProperties(frameworkVersionMap, currentProps);
				LoadConfigFile.writePropertyFile(currentProps);
				// Reload after the write so later LoadConfigFile reads see the new values instead
				// of the cached ones.
				LoadConfigFile.refresh();
				// Posted only after the local file is saved, so the server receives the same
				// values the agent now holds.
				saveFrameworkVersions(serverFrameworkVersions);
			}
		}
	}

	/**
	 * Removes unused framework properties. This method iterates through all the current
	 * properties and checks if the property key starts with "fw." (the prefix for framework
	 * properties). If it does, it extracts the framework name from the key and checks if it is
	 * present in the provided frameworkVersionMap. If the framework name is not found in the
	 * frameworkVersionMap, the property value is set to null, indicating removal. Nothing is
	 * done when frameworkVersionMap is null or empty.
	 * 
	 * @param frameworkVersionMap A map containing the framework names
	 *        (map keys) and their corresponding version values.
	 * @param currentProps The current properties where unused framework properties
	 *        are to be removed.
	 */
	private void removeUnusedFrameworkProperties(Map<String, String> frameworkVersionMap, Map<Object, Object> currentProps) {
        if (frameworkVersionMap == null || frameworkVersionMap.isEmpty()) {
            return;
        }

        try {
            String fwPropertyPrefix = "fw.";
            int prefixLength = fwPropertyPrefix.length();			

            // Entries are changed in place through setValue rather than removed, which avoids a
            // ConcurrentModificationException from removing keys while iterating; every
            // fw.<name>.* key of a missing framework is affected, not only its version key.
            for (Map.Entry<Object, Object> entry : currentProps.entrySet()) {
                // Keys are cast to String; a non-String key throws, is caught below and stops the
                // loop, leaving entries already visited changed.
                String key = (String) entry.getKey();
                if (key.startsWith(fwPropertyPrefix)) {
                    String frameworkName = extractFrameworkName(key,prefixLength); 
                    if (frameworkName != null && !frameworkVersionMap.containsKey(frameworkName)) {
			entry.setValue(null);// Mark for removal
                        logger.debug("Removing key : {}", key);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller still writes whatever the map holds.
            logger.error("Error removing unused framework properties", e);
        }
    }

	/**
	 * Returns the text between the prefix and the next dot: "fw.web.$version$" with prefixLength 3
	 * finds the dot at index 6 and gives "web". "fw..x" gives index 3, which is not past the
	 * prefix, and "fw.web" has no later dot, so both give null.
	 */
	private String extractFrameworkName(String key, int prefixLength) {
        int dotIndex = key.indexOf('.', prefixLength);
        if (dotIndex > prefixLength) {
            return key.substring(prefixLength, dotIndex);
        }
        return null;
    }

	/**
	 * Gets the framework version info from the local properties file and returns as a map.
	 * 
	 * @param isLatestOnly Indicates whether to get frameworks for only latest version.
	 */
	@Override
	public Map<String, String> getFrameworkVersionMap(boolean isLatestOnly) {
		Map<Object, Object> localPropertiesMap = LoadConfigFile.getInstance().getPropertiesAsMap();
		Map<String, String> frameworkVersions = new HashMap<>();
		for (Iterator<Object> iterator = localPropertiesMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			// Both the prefix and the ".$version$" suffix are required, so other fw.* settings of
			// a framework are not read as versions.
			if (key.startsWith("fw.") && key.endsWith(".$version$")) {
				// The name runs up to the first ".$version$"; "fw.web.$version$" gives "web".
				String frameworkName = key.substring("fw.".length(),
						key.indexOf(".$version$"));
				String version = (String) localPropertiesMap.get(key);
				if (isLatestOnly) {
					// Keeps LATEST and LATEST$x entries, so pinned values such as 1.4 or N/A are
					// left out when isLatestOnly is true.
					if (version.equals("LATEST") || version.startsWith("LATEST$")) {// GET THE LATEST VERSION FRAMEWORKS
						frameworkVersions.put(frameworkName, version);
					}
				} else {
					frameworkVersions.put(frameworkName, version);
				}
			}
		}
		return frameworkVersions;
	}

	/**
	 * Posts the information about current framework versions to the server.
	 */
	private void saveFrameworkVersions(Map<String, String> frameworkVersions) {
		String agentName = LoadConfigFile.getAgentId();
		String resourceUri = "agents/" + agentName + "/saveFrameworkVersions";
		// The server reply is only logged; a failed post does not undo the local write already
		// made.
		String response = restUtil.postData(resourceUri, frameworkVersions, String.class);
		logger.debug("Response of save framework versions request is : {}", response);
	}

	/**
	 * Removes information about frameworks which are disabled in the server.
	 * 
	 * compares the properties file information and disables the not in active framework and updates the
	 * property file with N/A
	 * 
	 * @param activeFrameworkAndVersionMap It is a map which contains active framework versions
	 */
	private void disableInactiveFrameworks(Map<String, List<String>> activeFrameworkAndVersionMap) {
		Map<Object, Object> propertiesAsMap = LoadConfigFile.getInstance().getPropertiesAsMap();
		List<String> toDisable = new ArrayList<>();
		for (Iterator<Object> iterator = propertiesAsMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (key.startsWith("fw.") && key.endsWith(".$version$")) {
				String frameworkName = key.substring("fw.".length(),
						key.indexOf(".$version$"));
				// A framework the server does not list at all is queued here and may be queued
				// again below; duplicates are harmless because each just puts N/A on the same key.
				if (!activeFrameworkAndVersionMap.containsKey(frameworkName)) {
					toDisable.add(frameworkName);
				}
				List<String> frameworks = activeFrameworkAndVersionMap.get(frameworkName);
				String localFrameworkVersion = (String) propertiesAsMap.get(key);
				// Already disabled frameworks need no further checks, though one missing from the
				// server was still queued above.
				if ("N/A".equals(localFrameworkVersion)) {
					continue;
				}
				// A LATEST framework is disabled only when the server lists no versions for it at
				// all.
				if (localFrameworkVersion.equals("LATEST") || localFrameworkVersion.startsWith("LATEST$")) {
					if (frameworks == null || frameworks.isEmpty()) {
						toDisable.add(frameworkName);
					}
				} else if (frameworks != null && !frameworks.contains(localFrameworkVersion)) {
					toDisable.add(frameworkName);
				}
			}
		}
		logger.info("Following frameworks are DISABLED in server. Frameworks: {}", toDisable);
		// The properties file is rewritten only when at least one framework changes to N/A.
		if (toDisable.size() > 0) {
			Map<Object, Object> currentProps = LoadConfigFile.getInstance().getPropertiesAsMap();
			for (String string : toDisable) {
				String key = "fw." + string + "." + "$version$";
				currentProps.put(key, "N/A");
			}
			// Write errors are logged and swallowed, so the in-memory map can hold N/A values the
			// file lacks.
			try {
				LoadConfigFile.writePropertyFile(currentProps);
				LoadConfigFile.refresh();

			} catch (Exception e) {
				logger.error("Error writing properties file", e);
			}
		}
	}

	/**
	 * Fetch the latest version info of a framework from server.
	 * 
	 * @return Version number, null if not found in server
	 */
	private String fetchLatestFrameworkVersion(String framework) {

		// Stays null when the server answers with an error status.
		String latestVersion = null;
		String latestVersionServiceUrl = "/frameworks/%s/version/latest";
		String formattedServiceUrl = String.format(latestVersionServiceUrl, framework);
		ResponseEntity<String> resposneEntity = restUtil.getDataResponseEntity(formattedServiceUrl, String.class);

		if (!resposneEntity.getStatusCode().isError()) {
			latestVersion = resposneEntity.getBody();
			// Strips the JSON string quotes from the body: "\"2.3\"" becomes "2.3".
			if (latestVersion.startsWith("\"") && latestVersion.endsWith("\"")) {
				latestVersion = latestVersion.substring(1, latestVersion.length() - 1);
			}
		}
		logger.info("Latest {} framework version is: {}", framework, latestVersion);
		return latestVersion;
	}

	/**
	 * Saves the agent binary to agent directory.
	 * 
	 * @param resource NON_NULL SOURCE RESOURCE
	 * @param targetFileName NON_NULL DESTINATION FILE NAME
	 * @throws Exception if the binary cannot be read or stored
	 */
	private void storeAgentBinary(Resource resource, String targetFileName) throws Exception {

		// The existing file at the target path is deleted before storeBinaries writes the stream,
		// and any failure is logged and rethrown so the caller sees it.
		try {
			InputStream inputStream = resource.getInputStream();
			// The target name is resolved against CommonUtility.getBaseDir(), so it is relative to
			// the agent base directory.
			Path destinationPath = Paths.get(CommonUtility.getBaseDir()).resolve(targetFileName);
			destinationPath.toFile().delete();
			storeBinaries(inputStream, destinationPath.toString());
			logger.info("Agent binary has been successfully saved to {} ", destinationPath);
		} catch (Exception e) {
			logger.error("Error while storing the binaries in agent", e);
			throw e;
		}
	}

	@Override
	public void abortTestRun(String errorMsg, String agentId) {
		// Looks up the queue for this agent id and passes the message with a true flag to its
		// abortTestRun.
		MasterAgentExecutor.getFrameworkQueueDetails(agentId).abortTestRun(true, errorMsg);
	}

	/**
	 * Shared map read by buildExpressionInputVariables and by monitorDownload for the current
	 * browser.
	 */
	private Map<String, String> getCurrentTACValues() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		return testRunExecutionData.getCurrentTACValues();
	}
	
	/**
	 * This method resets and updates current tac values
	 */
	@Override
	public void resetAndUpdateTACCurrentValues(TestStep stepData) {
		// Cleared first so no value from the previous step lingers when the new step leaves a
		// field out; with a null step the map stays empty.
		TestRunExecutionData.getTestRunExecutionData().getCurrentTACValues().clear();
		if(stepData != null) {
			updateCurrentTACValues(stepData);
		} else {
			logger.warn(
					"Unable to extract current TAC values, because of step data null");
		}
		
	}
	
	private void updateCurrentTACValues(TestStep stepData) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<String, String> currentTACValues = testRunExecutionData.getCurrentTACValues();
		TestStepData testStepData = stepData.getTeststepData();
		String projectCode = stepData.getProjectCode();
		String versionNo = stepData.getVersionNo();
		currentTACValues.put("tac_current_tool", stepData.getTool());
		currentTACValues.put("tac_current_agent", stepData.getAgentName());
		currentTACValues.put("tac_current_browser", stepData.getBrowser());
		currentTACValues.put("tac_current_environment", stepData.getEnvironmentName());
		// tac_aut_version combines the step's project code and version number through
		// VariableUtils.
		String autVersion = VariableUtils.buildAutVersionValue(projectCode, versionNo);
		currentTACValues.put("tac_aut_version", autVersion);
		currentTACValues.put("tac_execution_mode", stepData.getExecutionMode());
		// String.valueOf keeps the execution id as text, matching the other String entries.
		currentTACValues.put("tac_execution_id", String.valueOf(testRunExecutionData.getTestRunExecutionId()));
		// The two iteration indexes are added only when present; since the map was just cleared,
		// an absent one leaves its key missing rather than stale.
		if (testStepData != null) { 
			if (testStepData.getTestRunAssetIteration() != null) {
				currentTACValues.put("tac_test_run_asset_index", testStepData.getTestRunAssetIteration().toString());
			} else {
				logger.warn("test run asset iteration getting null while updating TAC current values");
			}
			if (testStepData.getTestRunIteration() != null) {
				currentTACValues.put("tac_test_run_index", testStepData.getTestRunIteration().toString());
			} else {
				logger.warn("test run iteration getting null while updating TAC current values");
			}
		}
	}

	/**
	 * Gathers and organizes input variables to prepare them as expression context.
	 * <p>
	 * Upon receiving a map of input variables, this method performs the following steps:
	 * <ul>
	 * <li>Incorporates current TAC values into the input variables.</li>
	 * <li>Constructs a new map, translating each key-value pair. Values of type List are
	 * converted to a different format, while other values are directly carried over.</li>
	 * <li>Logs a masked copy of the final map at 'INFO' level.</li>
	 * </ul>
	 * 
	 * @param inputVariables A map of input variables to be processed.
	 * @return A new map containing the processed input variables, ready to be used as
	 *         expression context.
	 * @throws TACException If an error occurs during the transformation of List values.
	 */
	private Map<String, Object> buildExpressionInputVariables(Map<String, Object> inputVariables) {

		if (inputVariables == null) {
			inputVariables = new HashMap<>();
		}
		// putAll writes into the caller's own map, so TAC values replace same-named input keys and
		// the caller sees them too.
		inputVariables.putAll(getCurrentTACValues());
		Map<String, Object> inputVariableMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : inputVariables.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List<?>) {
				try {
					// List values are rebuilt through ListUtility, and any failure stops the whole
					// build with a TACException.
					List<?> list = ListUtility.getListOfValuesFromString(value);
					inputVariableMap.put(key, list);
				} catch (Exception e) {
					throw new TACException(e);
				}
			} else {
				inputVariableMap.put(key, value);
			}
		}
		// The masked copy is only for logging; the returned map keeps the real values.
		logger.info("inputvariableMap from getExpressionInputVariable method : {}",
				EncryptUtil.getMaskedVariablesMapWithNewCopy(inputVariableMap));
		return inputVariableMap;
	}

	@Override
	public void resetProjectVersionOrders() {
		// Clears the cache so the next getAutVersionOrdersFromServer call asks the server again.
		TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders().clear();
	}

	private String buildProjectVersionKey(ProjectVersionRequestDTO versionDto) {
		// Cache key is type, a dash, then key: type T with key 12 gives "T-12", so one type and
		// key pair maps to one cached list.
		return versionDto.getType().concat("-").concat(String.valueOf(versionDto.getKey()));
	}

	private void storeProjectVersionOrders(ProjectVersionRequestDTO versionDto, List<String> versionOrders) {
		TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders()
				.put(buildProjectVersionKey(versionDto), versionOrders);
	}

	private List<String> getStoredProjectVersionOrders(ProjectVersionRequestDTO dto) {
		return TestRunExecutionData.getTestRunExecutionData().getProjectVersionOrders()
				.get(buildProjectVersionKey(dto));
	}

	@Override
	public List<String> getAutVersionOrdersFromServer(ProjectVersionRequestDTO projectVersionDTO)
			throws JsonProcessingException {

		// Cached lists are returned as they are, so the server is asked at most once per key until
		// resetProjectVersionOrders runs.
		List<String> versions = getStoredProjectVersionOrders(projectVersionDTO);
		if (versions == null) {
			String agentId = LoadConfigFile.getAgentId();
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("agents");
			urlBuilder.append("/");
			urlBuilder.append(agentId);
			urlBuilder.append("/");
			urlBuilder.append("projectVersions");
			// Posts the request DTO to agents/<agentId>/projectVersions and expects a JSON array
			// of strings back.
			String response = restUtil.postData(urlBuilder.toString(), projectVersionDTO, String.class);
			logger.debug("Agent requested for projectVersions of request : {}. Response : {}", projectVersionDTO,
					response);
			ObjectMapper mapper = new ObjectMapper();			
            // Jackson returns null for a literal null body, which is why the next check exists.
            versions = mapper.readValue(response, new TypeReference<List<String>>() {});
			if (versions == null) {
				versions = new ArrayList<>();
			}
			// Even an empty list is cached, so an empty answer is not requested again in the same
			// run.
			storeProjectVersionOrders(projectVersionDTO, versions);
		}
		return versions;
	}
	
	@Override
	public Map<String, String> getTranslatedValues(List<String> translationStrings, String projectId, String transactionId) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<String, Object> validationData = testRunExecutionData.getValidationData();
		Map<String, Map<String, String>> transactionLevelTranslations = testRunExecutionData.getTransactionLevelTranslations();
		Map<String, Map<String, String>> projectLevelTranslations = testRunExecutionData.getProjectLevelTranslations();
		// Variables come from the "variables" entry of the validation data; without validation
		// data an empty map is used.
		Map<String, Object> variables = validationData != null
				? (Map<String, Object>) validationData.get("variables")
				: new HashMap<String,Object>();
		logger.info("Recieving variable values for translation: {}",EncryptUtil.getMaskedVariablesMapWithNewCopy(variables));
		String language;
		// The language comes from tac_aut_language and falls back to English when the key is
		// absent or null.
		if(variables != null && variables.containsKey("tac_aut_language") && variables.get("tac_aut_language") != null){
			 language = (String) variables.get("tac_aut_language");
		}else {
			 language = "English";
		}
		Map<String, String> translatedKeyValues = new HashMap<String,String>();
		// Either lookup can be null when no translations exist for that transaction or project;
		// both are handed to translateText as they are.
		Map<String, String> tranLevellocalizationMap = transactionLevelTranslations.get(transactionId);
		Map<String, String> projectLevelocalizationMap = projectLevelTranslations.get(projectId);
		
		for (String key : translationStrings) {
			String value =null;
			String modifiedKey = key;
			String translatedValue = translateText(modifiedKey,tranLevellocalizationMap,projectLevelocalizationMap,language);
			// Strings with no translation map to themselves, and repeated input strings collapse
			// into one map entry.
			if(translatedValue!=null) {
			value =translatedValue;
			}else {
			value = key;
			}
			translatedKeyValues.put(key,value);
		}
		return translatedKeyValues;
	}
	
	
	@Override
	public void setCurrentProjectCode(String projectCode) {
		// This code is what both getAgentJexlEngine variants read when building their custom
		// expressions.
		TestRunExecutionData.getTestRunExecutionData().setCurrentProjectCode(projectCode);
	}
	
	@Override
	public JexlEngine getAgentJexlEngine() {
		// Builds a new engine on every call, with AgentCustomExpressions bound to the current
		// project code.
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		String projectCode = testRunExecutionData.getCurrentProjectCode();
		return ExpressionUtil.getJexlEngine(new AgentCustomExpressions(true, projectCode));
	}

	@Override
	public JexlEngine getAgentJexlEngine(AgentContext agentContext) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		String projectCode = testRunExecutionData.getCurrentProjectCode();
		return ExpressionUtil.getJexlEngine(new AgentCustomExpressions(true, projectCode, agentContext));
	}
	
	/**
	 * A MONITOR status or an id with no monitor starts a new DownloadFileMonitor; any other status
	 * checks the existing one. Check results are reported in the response as RETRY, PROCEED or a
	 * failure reason and message code.
	 */
	@Override
	public FileDownloadResponseDTO monitorDownload(DownloadMonitor option, String frameworkName) {

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<Integer, DownloadFileMonitor> monitors = testRunExecutionData.getMonitors();
		DownloadFileMonitor previousFileMonitor = testRunExecutionData.getPreviousFile();
		FileDownloadResponseDTO downloadResponse = new FileDownloadResponseDTO();
		String refKey = null;
		int id = option.getReferenceId();
		// The browser comes from the current TAC values, so resetAndUpdateTACCurrentValues must
		// have run for this step first.
		Browser browser = Browser.getBrowser((String) getCurrentTACValues().get("tac_current_browser"));
		if (DownloadMonitorStatus.MONITOR.equals(option.getStatus()) || !monitors.containsKey(id)) {
			/* Option 3 : Previous file download finish check */
			if (frameworkName.equalsIgnoreCase("web") && (option.getWaitPreviousDownloadInd()) && previousFileMonitor != null) {
				// A finished previous download is moved into this run's downloads folder before
				// the new monitor starts.
				if (previousFileMonitor.isDownloadCompleted()) {
					logger.info("Previous file download is completed : {}", previousFileMonitor.getTestRunExecutionId());
					previousFileMonitor.getDownloadedFile(TestRunLogger.getTestRunLogger(testRunExecutionData.getTestRunExecutionId(),
							LoadConfigFile.getAgentId()).getDownloadsFolder());
				} else {
					logger.info("Previous file download is not completed : {}", previousFileMonitor.getTestRunExecutionId());
					downloadResponse.setStatus("RETRY");
				}
			}

			/* Starting New File Download Monitor */
			logger.debug("Creating new Download file monitor with options : {}", option);
			// The reference key is returned to the caller as the response status and is also
			// passed to the monitor.
			refKey = buildDownloadReferenceKey(id);
			downloadResponse.setStatus(refKey);
			DownloadFileMonitor fm = new DownloadFileMonitor(option.getDownloadLocation(), option.getDownloadFileName(),
					browser, TestRunExecutionData.getCurrentTestRunExecutionId(),refKey, frameworkName);
			// Both timeouts are set before start so the monitor runs with them from the beginning.
			fm.setDownloadTimeout(option.getDownloadTimeout()).setInitiateTimeout(option.getInitiateTimeout()).start();
			// Putting under the same id replaces an older monitor without shutting it down.
			monitors.put(id, fm);
			// Recorded as the previous file so the next wait-previous check looks at this
			// download.
			testRunExecutionData.setPreviousFile(fm);
		} else {/* Either Download initiation check or download file completion check */

			DownloadFileMonitor currentFileMonitor = monitors.get(id);
			// The caller's current status is passed on to the monitor before its state is read.
			currentFileMonitor.setDownloadMonitorStatus(option.getStatus());

			// Only the web framework gets these checks; other frameworks receive a response with
			// no status set.
			if (frameworkName.equalsIgnoreCase("web") && option.getWaitCurrentDownloadInd()) {
				/* Option 1: iniate file check */
				if (currentFileMonitor.isDownloadInitiated() && currentFileMonitor.getFailureReason() == null) {
					/* Option 2: Current file download complete check */
					if (currentFileMonitor.isDownloadCompleted() && currentFileMonitor.getFailureReason() == null) {
						logger.info("Current file download is completed : {}", id);
						downloadResponse.setStatus("PROCEED");
						currentFileMonitor.getDownloadedFile(
								TestRunLogger.getTestRunLogger(currentFileMonitor.getTestRunExecutionId(),
										LoadConfigFile.getAgentId()).getDownloadsFolder());
					} else {
						/*Verify failure in current file download*/
						if (currentFileMonitor.getFailureReason() != null) {
							downloadResponse.setMessageCode(currentFileMonitor.getMessageCode());
							// Here refKey holds the failure reason, which shows only in the debug
							// log below.
							refKey = currentFileMonitor.getFailureReason();
						} else {
							downloadResponse.setStatus("RETRY");
						}
					}
				} else {
						// A failure reason before initiation means the initiate timeout passed, so
						// the reason and message code go back to the caller.
						if (currentFileMonitor.getFailureReason() != null) {// download failed at initiate timeout
							downloadResponse.setMessageCode(currentFileMonitor.getMessageCode());
							downloadResponse.setFailureReason(currentFileMonitor.getFailureReason());
						} else {// file download is not initiated
							downloadResponse.setStatus("RETRY");
						}
					}
			} else if(frameworkName.equalsIgnoreCase("web")  && !option.getWaitCurrentDownloadInd()) {
				// Without a wait request the web caller proceeds at once, whatever the monitor's
				// state.
				downloadResponse.setStatus("PROCEED");
			}

		}
		logger.debug("Response for monitor download is {}", refKey);
		return downloadResponse;
	}

	/**
	 * Key is tac_<testRunDetailID>_<attributeId>_ plus VariableUtils.getRandomNumber(4); with
	 * detail id 57 and attribute 3 it starts "tac_57_3_", and the random suffix keeps repeated
	 * monitors for one attribute apart.
	 */
	private String buildDownloadReferenceKey(int attributeId) {
		Map<String, Object> validationData = TestRunExecutionData.getTestRunExecutionData().getValidationData();
		StringBuilder key = new StringBuilder();
		key.append("tac_");
		key.append(validationData.get("testRunDetailID"));
		key.append("_").append(attributeId);
		key.append("_").append(VariableUtils.getRandomNumber(4));
		return key.toString();
	}

	@Override
	public void resetFileDownloadMointors() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		testRunExecutionData.getMonitors().clear();
	}

	@Override
	public void terminateAllDownloadMonitors() {
		Map<Integer, DownloadFileMonitor> downloadMonitors =
				TestRunExecutionData.getTestRunExecutionData().getMonitors();
		if (downloadMonitors != null && !downloadMonitors.isEmpty()) {
			logger.info("Terminating all alive download monitors.");
			// Every monitor in the map is shut down, including ones already finished.
			downloadMonitors.entrySet().forEach(entry -> {
				DownloadFileMonitor monitor = entry.getValue();
				monitor.shutdown();
			});
		} else {
			logger.debug("No download monitors found to terminate.");
		}	
		/*
		 * At the end of the test run the downloaded files are moved to a new location.
		 */
		moveFilesInDownloadFolder();
		resetFileDownloadMointors();
	}

	/**
	 * Unknown keys are ignored, and a watch is stopped only if started, since StopWatch.stop
	 * throws IllegalStateException when it is not running.
	 */
	public void stopWatch(String key) {
		Map<String,StopWatch> testRunStopWatches = TestRunExecutionData.getTestRunExecutionData().getStopWatchesMap();
		if(testRunStopWatches != null && testRunStopWatches.containsKey(key)) {
			StopWatch stopWatch = testRunStopWatches.get(key);
			if(stopWatch.isStarted()) {
				stopWatch.stop();
			}
		}
	}
	
	 @Override
	 public Map<Object, Object> getFrameworkProperties(String frameworkName) {
		 // Returns the whole properties map for any frameworkName, including other frameworks'
		 // fw.* keys and agent settings.
		 return LoadConfigFile.getInstance().getPropertiesAsMap();
	 }

	private void startRemoteFileDownload(int fileId, String fileName,boolean compressed) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		// computeIfAbsent gives one downloader per file id; if getBean fails the lambda returns
		// null, no entry is stored, and a later call tries again.
		testRunExecutionData.getRemoteFileMonitors().computeIfAbsent(fileId, fId -> {
			RemoteFileDownloader downloader = null;
			try {
				downloader = context.getBean(RemoteFileDownloader.class);
				downloader.setFileId(fileId);
				downloader.setFileName(fileName);
				downloader.setCompressed(compressed);
				downloader.setTestRunExecutionId(testRunExecutionData.getTestRunExecutionId());
				downloader.setAgentId(LoadConfigFile.getAgentId());
				// Every setter runs before start so the downloader begins with its file, run and
				// agent settings.
				downloader.start();
			} catch (Exception e) {
				logger.error("Unable to get upload file monitor bean.", e);
			}
			logger.debug("New Upload File monitor for file Id : {}, name : {}", fileId, fileName);
			return downloader;
		});

	}
	
	@Override
	public FrameworkUploadFileDTO getUploadFilePath(List<Integer> fileIds) {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		Map<Integer, UploadFileExecutionDTO> testRunUploadFileData =
				testRunExecutionData.getAttributeUploadFiles();
		
		boolean retryResponse = false;
		FrameworkUploadFileDTO responseDTO = new FrameworkUploadFileDTO();
		List<UploadFileExecutionDTO> uploadFiles = new ArrayList<>();
		try {
			logger.info("Available upload files are : {}", testRunUploadFileData);
			// With no upload data for the run, the loop is skipped and the response says PROCEED
			// with no files.
			if (testRunUploadFileData != null) {
				// Every requested id must have an upload definition; one missing id fails the
				// whole request through the catch below.
				for (int fileId : fileIds) {
					if (testRunUploadFileData.containsKey(fileId)) {
						UploadFileExecutionDTO uploadFile = testRunUploadFileData.get(fileId);
						uploadFiles.add(uploadFile);
					} else {
						throw new TACException(String.format("File definition is not found for id %d", fileId));
					}
				}
				if (uploadFiles != null && !uploadFiles.isEmpty()) {
					// A true result from processUploadFiles turns the response into RETRY.
					retryResponse = processUploadFiles(responseDTO, uploadFiles);
				}
			}
			if (retryResponse) {
				responseDTO.setStatus("RETRY");
			} else {
				responseDTO.setStatus("PROCEED");
			}
		} catch (Exception exe) {
			// A message already set on the response is kept; only when none exists is the generic
			// one used, and the status becomes "error".
			if (responseDTO.getErrorMessage() == null) {
				responseDTO.setErrorMessage("Error occurred while obtaining upload files path.");
			}
			logger.error("Error occurred on obtaining file paths.", exe);
			responseDTO.setStatus("error");
		}
		return responseDTO;

	}

}
