/*
 * Relays test-run results and statuses from the agent to the server through RestUtil, and prepares
 * per-project files on the agent's disk before a run. getCustomFiles drives the file setup: it
 * fetches one JSON document and hands its customFiles, scriptFiles, configFiles and
 * grpcJaveFilesPath sections to the update methods in that order, so an exception from the custom
 * or script step skips the steps after it. The browser config JSON written into the run's log
 * folder is later rewritten in place by setConfigExpressions, which replaces variable expressions
 * using the run's variables. The executionIds set is shared state: updateCustomFiles replaces it
 * and the script and gRPC steps add to it, so the customFiles step must run first for the set to
 * cover one fetch. Every path built from server-supplied names goes through resolveWithin so
 * writes stay under the intended directory.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.agent.util.TestRunLogger;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.AttributeStatusDTOWrapper;
import com.syvira.tac.common.dto.BrowserOption;
import com.syvira.tac.common.dto.CustomFilesDTO;
import com.syvira.tac.common.dto.FileResourceDTO;
import com.syvira.tac.common.dto.FrameworkDataResponse;
import com.syvira.tac.common.dto.GrpcFilesDTO;
import com.syvira.tac.common.dto.NameValuePair;
import com.syvira.tac.common.dto.RunDetailHeadersDTO;
import com.syvira.tac.common.dto.RunDetailStatus;
import com.syvira.tac.common.dto.RunWorkflowDetailStatus;
import com.syvira.tac.common.dto.ScriptFilesDTO;
import com.syvira.tac.common.dto.StatsDTO;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.DownloadFileMonitor;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.GenerateTestData;
import com.syvira.tac.common.util.VariableUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.jexl3.JexlEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class AgentServiceImpl implements AgentService{

	private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);
	
	/**
	 * Project ids collected by the custom, script and gRPC file updates; a new empty set replaces
	 * it at the start of each updateCustomFiles call, and the other update methods only add to it.
	 */
	private Set<Integer> executionIds = new HashSet<>();
	
	@Autowired
	RestUtil restUtil;
	
	@Override
	public void setLastDownloadedParameterValue(AttributeStatusDTO attributeStatusDTO) {
		// Monitors are keyed by attribute id; with no monitor for this attribute the variable is
		// left untouched.
		DownloadFileMonitor downloadMonitor = TestRunExecutionData.getTestRunExecutionData().getMonitors().get(attributeStatusDTO.getAttributeId());
		if (downloadMonitor != null) {
			if (!downloadMonitor.isDownloadInitiated()) {
				// A monitor that never saw a download sets tac_last_downloaded_file_path to null
				// rather than keeping an older path.
				updateVariableDetail(createVariableMap("tac_last_downloaded_file_path", null), null);
			} else {
				
				File downloadFolder = null;
				// Only a positive execution id selects a run-specific downloads folder; otherwise
				// getDownloadedFile receives null.
				if (downloadMonitor.getTestRunExecutionId() != null && downloadMonitor.getTestRunExecutionId() > 0) {
					TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(downloadMonitor.getTestRunExecutionId(), LoadConfigFile.getAgentId());
					downloadFolder = testRunLogger.getDownloadsFolder();
				}
				
				File downloadedFile = downloadMonitor.getDownloadedFile(downloadFolder);
				// Stores the found file's path, or null when no file was found.
				updateVariableDetail(createVariableMap("tac_last_downloaded_file_path", (downloadedFile != null) ? downloadedFile.toString() : null), null);
			}
		}
	}
	
	@Override
	public String sendAttributeStatus(List<AttributeStatusDTOWrapper> attributeStatusList) {
		// Groups statuses by test run detail id so each detail gets one POST; e.g. wrappers for
		// details 5, 5 and 7 yield two requests, one carrying two statuses.
		Map<Integer, List<AttributeStatusDTO>> groupedMap = new HashMap<>();
		for (AttributeStatusDTOWrapper statusWrapper : attributeStatusList) {
			groupedMap.computeIfAbsent(statusWrapper.getTestRunDetailId(), k -> new ArrayList<>()).add(statusWrapper.getData());
		}
		// Stays "failed" when no group has a positive id and a non-empty list.
		String response = "failed";
		for (Map.Entry<Integer, List<AttributeStatusDTO>> entry : groupedMap.entrySet()) {
			if (entry.getKey() != null && entry.getKey() > 0 && entry.getValue() != null && entry.getValue().size() > 0) { 
				// The current execution id is taken from the first status of the group and set
				// before that group is posted.
				TestRunExecutionData.setCurrentTestRunExecutionId(entry.getValue().get(0).getCurrentExecutionId());
				// Each post overwrites response, so the method returns the reply of whichever
				// group comes last in the HashMap's iteration order.
				response = restUtil.postData("/tre/attributeStatus/"+ entry.getKey(), entry.getValue(), String.class);
			}
		}
		return response;
	}
	
	/**
	 * Writes one script file under customFilePath; a file with a null name is skipped. The name
	 * project.properties, in any case, is read as JSON and turned into a Java properties file;
	 * every other file is written as raw bytes, replacing any existing content. IO errors are
	 * logged and not rethrown.
	 */
	private void saveCustomFile(FileResourceDTO file, String customFilePath, String framework){

		if(file.getName()!= null){
			ensureDirectory(customFilePath);
			try {
				// resolveWithin rejects names such as ../x that would land outside customFilePath,
				// throwing an IOException that the outer catch logs.
				Path path = resolveWithin(Paths.get(customFilePath), file.getName());
				String filePath = path.toString();
				if(file.getName().equalsIgnoreCase("project.properties")) {
					
					
		        	// The bytes are decoded with the platform default charset.
		        	String yamlFile = new String(file.getFile());
		  
		        	Map<String, Object> yamlMap = new HashMap<String,Object>();
		        	ObjectMapper objectMapper = new ObjectMapper();
		        	yamlMap = objectMapper.readValue(yamlFile,new TypeReference<Map<String,Object>>(){});

		        	Map<String,Object> projectDetails = new HashMap<String,Object>();
		        	// projectCode, projectName and timeout are required keys; fileName is copied
		        	// only when present.
		        	projectDetails.put("projectCode", yamlMap.get("projectCode").toString());
					projectDetails.put("projectName", yamlMap.get("projectName").toString());
					projectDetails.put("timeout", yamlMap.get("timeout").toString());

					if(yamlMap.get("fileName") != null)
						projectDetails.put("fileName", yamlMap.get("fileName").toString());
					
					// The language value is round-tripped through JSON to read it as a string map;
					// its Angular, Jquery, Pega, Other and None keys become the web.framework.*
					// properties.
					Map<String,String> map = objectMapper.readValue(objectMapper.writeValueAsString(yamlMap.get("language")), new TypeReference<Map<String,String>>(){});
					
					projectDetails.put("web.framework.angular", map.get("Angular"));
					projectDetails.put("web.framework.jquery", map.get("Jquery"));
					projectDetails.put("web.framework.pega", map.get("Pega"));
					projectDetails.put("web.framework.other", map.get("Other"));
					projectDetails.put("web.framework.none", map.get("None"));
					
					try (OutputStream output = new FileOutputStream(filePath)) {
						Properties properties = new Properties();
				        for (Map.Entry<String, Object> entry : projectDetails.entrySet()) {
				            properties.setProperty(entry.getKey(), (String)entry.getValue());
				        }
				        // With a null comment, store writes only a timestamp header line followed
				        // by key=value lines.
				        properties.store(output, null);
				        
					} catch (IOException io) {
						logger.info("Error caused due to",io);
					}
				}else {
				
				Files.write(path, file.getFile());
				}
			} catch (IOException e) {
				logger.info("Error caused due to",e);
			}
		
		}		
	}
	
	@Override
	public List<Integer> getListOfProjectIds(Integer testRunExecutionId) {		
		// E.g. execution 42 requests /getProjectIds/framework/42 and expects a JSON array of
		// integers.
		String requestPath = "/getProjectIds/framework/" + testRunExecutionId;
		String webFramework = restUtil.getData(requestPath, String.class);
		ObjectMapper objectMapper = new ObjectMapper();
		List<Integer> frameworkObjects =new ArrayList<Integer>();
		try {
			frameworkObjects = objectMapper.readValue(webFramework,new TypeReference<List<Integer>>(){});
		} catch (JsonMappingException e) {
			logger.info("Error caused due to",e);
		} catch (JsonProcessingException e) {
			logger.info("Error caused due to",e);
		}
		// An empty list is returned when the response cannot be parsed.
		return frameworkObjects;
		
	}
	
	/**
	 * Any exception is logged and swallowed, so this method never throws; an exception from
	 * updateCustomFiles or updateScriptFiles stops the steps after it.
	 */
	@Override
	public void getCustomFiles(int testRunExecutionId, String frameworkName, TestRunLogger testRunLogger) {
		try {
	        ObjectMapper objectMapper = new ObjectMapper();
	        logger.info("Inside getCustomFiles - Test Run Execution Id: {}\tFramework Name: {}",testRunExecutionId,frameworkName);
			String requestPath = "/getCustomFiles/framework/" + frameworkName + "/" + testRunExecutionId;
			
			// Read JSON data into a JsonNode
			JsonNode jsonNode = objectMapper.readTree(restUtil.getData(requestPath, String.class));
			
			// The custom, script and gRPC sections are re-serialised to JSON strings because those
			// methods parse text themselves; configFiles is passed as a node instead.
			updateCustomFiles(objectMapper.writeValueAsString(jsonNode.get("customFiles")), 
					frameworkName);

			updateScriptFiles(objectMapper.writeValueAsString(jsonNode.get("scriptFiles")), frameworkName, testRunExecutionId);
						
			updateConfigFiles(jsonNode.get("configFiles"), frameworkName, testRunExecutionId, testRunLogger);

			updateGrpcFiles(objectMapper.writeValueAsString(jsonNode.get("grpcJaveFilesPath")), frameworkName);
						
		} catch (Exception e) {
			logger.error("Error Retrieving CustomFiles - getCustomFiles\n{}",e);
		}
	}
	
	/**
	 * Copies the local gRPC files listed per project into
	 * user.dir/customFiles/<projectId>/<framework>/gRPC, keeping each file's path relative to its
	 * source directory. A null input string does nothing; an IOException stops the copying and is
	 * logged.
	 */
	public void updateGrpcFiles(String grpcFilesPath, String frameworkName) {
		List<GrpcFilesDTO> grpcFiles = new ArrayList<>();
		try {
			
			if(grpcFilesPath != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				grpcFiles.addAll(objectMapper.readValue(grpcFilesPath,new TypeReference<List<GrpcFilesDTO>>(){}));
				int projectId=0;
				
				for(GrpcFilesDTO grpcFile : grpcFiles) {
					projectId = grpcFile.getProjectId();
					StringBuilder customFilePathBulder = new StringBuilder();
					customFilePathBulder.append(System.getProperty("user.dir")).append(File.separator).append("customFiles").append(File.separator);
					customFilePathBulder.append(projectId).append(File.separator).append(frameworkName).append(File.separator).append("gRPC");				
					Path targetPath = Paths.get(customFilePathBulder.toString());
					// Adds to the set built by updateCustomFiles rather than replacing it.
					executionIds.add(projectId);
					copyFiles(grpcFile.getGrpcFilesPath(), grpcFile.getSourceDirectory(), targetPath);
				}
			}
		} catch (IOException e) {
			logger.error("Error while updating grpcFiles - updateGrpcFiles\n{}",e);
		}
		
	}
	
	/**
	 * Mirrors each listed path from sourceDirectory into targetDirectory: e.g. source /src/proto
	 * and file /src/proto/a/b.proto give a/b.proto, copied to targetDirectory/a/b.proto.
	 * Directories in the list are created, files overwrite any existing target, and the first
	 * failure aborts the rest with IOException. A file outside sourceDirectory may relativize to a
	 * path starting with .., which resolveWithin rejects.
	 */
	public static void copyFiles(List<Path> files, Path sourceDirectory, Path targetDirectory) throws IOException {
        for (Path sourceFile : files) {
            // Compute the relative path
            Path relativePath = sourceDirectory.relativize(sourceFile);
            // Determine the target path
            Path targetFile = resolveWithin(targetDirectory, relativePath.toString());

            if (Files.isDirectory(sourceFile)) {
                // Create directory if it doesn't exist
                Files.createDirectories(targetFile);
            } else {
                // Create parent directories if they don't exist
                Files.createDirectories(targetFile.getParent());
                // Copy the file, overwriting if it exists
                Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
}
	
	/**
	 * Resolves name against the normalized absolute base and throws IOException unless the result
	 * stays inside it: base /work and name a/../b give /work/b, which is accepted, while ../etc
	 * gives /etc, which is rejected. An absolute name replaces the base on resolve, so it passes
	 * only if it already points into the base.
	 */
	private static Path resolveWithin(Path baseDirectory, String name) throws IOException {
		Path base = baseDirectory.toAbsolutePath().normalize();
		Path resolved = base.resolve(name).normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("Path is outside of directory " + base + ": " + name);
		}
		return resolved;
	}
	
	/**
	 * Parses the customFiles JSON list and extracts each project's file content into
	 * user.dir/CustomFiles/<projectId>/<framework>. Any failure, in parsing or extraction, is
	 * logged and rethrown as TACException.
	 */
	public void updateCustomFiles(String customFilesPath, String frameworkName) {
		List<CustomFilesDTO> customFiles = new ArrayList<>();
		try {
			if(customFilesPath != null){

				
				ObjectMapper objectMapper = new ObjectMapper();
				customFiles.addAll(objectMapper.readValue(customFilesPath,new TypeReference<List<CustomFilesDTO>>(){}));
			}
				
			int projectId=0;
			String languages = null;
			
			// The reset happens even when the input is null, so a run with no custom files starts
			// with an empty set.
			executionIds = new HashSet<>();
			
			for(CustomFilesDTO cust : customFiles) {
				projectId = cust.getProjectId();
				executionIds.add(projectId);
				String customFilePath =new StringBuilder().append(System.getProperty("user.dir")).append("/CustomFiles/").append(projectId)
						.append("/").append(frameworkName).toString();
				
				logger.info("Inside getCustomFiles - Custom Files Path: {}",customFilePath);
				
				// Both extraction calls get the same content and folder, the categorized one
				// first.
				extractCategorizedCustomFiles(cust.getCustomFile(), customFilePath);
				extractCustomFiles(cust.getCustomFile(), customFilePath);
				
			} 
		}catch (Exception e) {
			logger.info("Error while updating CustomFiles",e);
			throw new TACException(e);
		}
	}
	
	/**
	 * Parses the scriptFiles JSON list and saves each file through saveCustomFile into the same
	 * per-project folder used for custom files. Parse and other failures are logged and rethrown
	 * as TACException.
	 */
	public void updateScriptFiles(String scriptFiles, String frameworkName, int testRunExecutionId) {
        ObjectMapper objectMapper = new ObjectMapper();
		List<ScriptFilesDTO> scriptFilesList = new ArrayList<>();
		try {
			logger.info("Inside getScriptFiles - Test Run Execution Id: {}\tFramework Name: {}",testRunExecutionId,frameworkName);
			scriptFilesList.addAll(objectMapper.readValue(scriptFiles,new TypeReference<List<ScriptFilesDTO>>(){}));
			
			if(!scriptFilesList.isEmpty()) {
				
				String scriptFilePath = null;
				int projectId;				
				for(ScriptFilesDTO script : scriptFilesList) {
						projectId = script.getProjectId();
						executionIds.add(projectId);
						scriptFilePath =new StringBuilder().append(System.getProperty("user.dir")).append("/CustomFiles/").append(projectId)
								.append("/").append(frameworkName).toString();
						
						logger.info("Inside getScriptFiles - Script Files Path: {}",scriptFilePath);
						
						// saveCustomFile logs its own IO errors, so one bad file does not stop the
						// rest.
						for(FileResourceDTO scriptFile: script.getScriptFile()) {
							saveCustomFile(scriptFile, scriptFilePath, frameworkName);
						}
				}	

			}				
		} catch(Exception e) {
			logger.info("Error occured while updating scriptFiles",e);
			throw new TACException(e);
		}
	}
			
	/**
	 * Turns each configFiles node into a map, then writes each map's configDetails as JSON into
	 * the run's log folder. A node with environment yields <environment>_config.json; otherwise
	 * tool and browser are required, e.g. tool selenium and browser chrome yield
	 * selenium_chrome_config.json. Errors are logged, not rethrown.
	 */
	public void updateConfigFiles(JsonNode configFiles,String frameworkName, int testRunExecutionId, TestRunLogger testRunLogger) {
        ObjectMapper objectMapper = new ObjectMapper();
		List<Map<String, Object>> configFileList = new ArrayList<>();
		try {
			// All nodes are parsed before any file is written, so one malformed node means no
			// config file is written at all.
			Iterator<JsonNode> iterator = configFiles.iterator();
			while(iterator.hasNext()) {
				 JsonNode node = iterator.next(); 
				 
				 Map<String, Object> configMap = new HashMap<>();
				 configMap.put("configDetails",objectMapper.readValue(objectMapper.writeValueAsString(node.get("configDetails")),
						 new TypeReference<Map<String, Object>>() {}));
				 
				 if(!node.has("environment")) {
					 configMap.put("tool",node.get("tool").asText());
					 configMap.put("browser",node.get("browser").asText()); 
				 } else {
					 configMap.put("environment",node.get("environment").asText());
				 }
				    
				 configFileList.add(configMap);
			 }
			
			if(!configFileList.isEmpty()) {
				
				String configFilePath = null;
				File file = null;
				
				for(Map<String,Object> configMap : configFileList) {
					file = testRunLogger.getLogFolder();
					String toolType = null;
					
					if(!configMap.containsKey("environment")) {
						toolType = configMap.get("tool").toString() + "_" + configMap.get("browser").toString() + "_config.json";
					} else {
						toolType = configMap.get("environment") + "_" + "config.json";
					}
					
					// A file of the same name is overwritten; setConfigExpressions reads its files
					// from this same log folder.
					configFilePath = resolveWithin(file.toPath(), toolType).toString();
					
					objectMapper.writeValue(new File(configFilePath),configMap.get("configDetails"));
				}
			}
			
		} catch(Exception e) {
			logger.info("Error Occured while updating configFiles",e);
		}
	}
	
	
	
	/**
	 * Rewrites a BrowserOption JSON file in the run's log folder in place, replacing variable
	 * expressions in arguments, capabilities, experimental options and preferences with their
	 * evaluated values. The result is always "success"; exceptions only have their stack trace
	 * printed, and any thrown before the final write leave the file unchanged.
	 */
	@Override
	public String setConfigExpressions(String configFile, int testRunExecutionId) {
		
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			TestRunLogger testRunLogger = TestRunLogger.getTestRunLogger(testRunExecutionId, LoadConfigFile.getAgentId());
			File file = testRunLogger.getLogFolder();
			File modifyFile = resolveWithin(file.toPath(), configFile).toFile();
			BrowserOption browerOption = objectMapper.readValue(modifyFile, BrowserOption.class);
			
			// One engine instance is shared by all four evaluations.
			JexlEngine jexlEngine = getAgentJexlEngine();
			evaluateBrowserArguments(browerOption, jexlEngine);
			evaluateNameValuePairs(browerOption.getCapabilities(), jexlEngine);
			evaluateNameValuePairs(browerOption.getExperimentalOptions(), jexlEngine);
			evaluateNameValuePairs(browerOption.getPreferences(), jexlEngine);
			
			objectMapper.writeValue(modifyFile, browerOption);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "success";
	}
	
	/**
	 * Builds a fresh argument list in the same order, evaluating entries that contain a variable
	 * against the run's variables map and copying the others, nulls included, as they are. A null
	 * argument list is left null.
	 */
	private void evaluateBrowserArguments(BrowserOption browerOption, JexlEngine jexlEngine) throws InterruptedException {
		List<String> list = new ArrayList<>();
		if (browerOption.getArguments() != null) {
			for (String argument : browerOption.getArguments()) {
				if (argument != null && VariableUtils.containsVariable(argument)) {
					list.add(getExpressionOutput(jexlEngine, argument, (Map<String, Object>) TestRunExecutionData.getTestRunExecutionData().getValidationData().get("variables")));				
				} else {
					list.add(argument);
				}
			}
			browerOption.setArguments(list);
		}
	}
	
	/**
	 * Evaluates each pair's value in place; a null list is ignored.
	 */
	private void evaluateNameValuePairs(List<NameValuePair<String, Object>> nameValuePair, JexlEngine jexlEngine) {
		if (nameValuePair != null) {
			for (NameValuePair<String, Object> item : nameValuePair) {
				item.setValue(evaluateValue(item.getValue(), jexlEngine));
			}
		}
	}
	
	/**
	 * Only String and Map values are evaluated. A String is replaced by the expression output; a
	 * Map is updated entry by entry, recursively, and the same map is returned. Other types, and
	 * values whose text shows no variable, come back unchanged. The Map check uses the map's
	 * toString, so a map is walked only if some nested value shows variable text.
	 */
	private Object evaluateValue(Object value, JexlEngine jexlEngine) {
		if (value != null && VariableUtils.containsVariable(value.toString())) {
			Object output = value;
			if (value instanceof String) {
				Map<String, Object> variables = (Map) TestRunExecutionData.getTestRunExecutionData().getValidationData().get("variables");
				output = getExpressionOutput(jexlEngine, value.toString(), variables);
			} else if (value instanceof Map) {
				Map<String, Object> nestedObject = (Map) value;
				Iterator<Map.Entry<String, Object>> it = nestedObject.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> nestedEntry = it.next();
					nestedEntry.setValue(evaluateValue(nestedEntry.getValue(), jexlEngine));
				}
			}
			return output;
		} else {
			return value;
		}
	}
	
	@Override
	public void checkAllAgentUpdate() {
		// Looks up the agent id from properties and checks for an update only when one is set;
		// otherwise it just logs.
		Optional<String> agentId = LoadConfigFile.getInstance().getAgentIdFromProperty();
		if(agentId.isPresent())
			checkAgentUpdate(false,agentId.get());
		else
			logger.info("Agent id id not found for update");
	}
	
	@Override
	public String generateTestDataForAttribute(int attributeId) throws Exception {
		// Ids below 1 are rejected before the attribute list is searched.
		if (attributeId < 1) {
			throw new TACException(String.format("Attribute not found for Id %d", attributeId));
		}
		// Matches by id in the current transaction's attributes; no match throws TACException.
		Attribute attribute = getCurrentTransaction().getAttributes().stream().filter(b -> b.getId() == attributeId).findAny().orElseThrow(() -> new TACException(String.format("No attribute found for id :%d", attributeId)));
		return GenerateTestData.DEFAULT.generateTestData(attribute.getTdProperties());
	}
	
	@Override
	public String getExpressionValueOfExpression(String value) {
		// Input that CommonUtility treats as empty yields null.
		if(CommonUtility.isEmpty(value))
			return null;
		if(Boolean.TRUE.equals(VariableUtils.containsVariable(value))) {
			String unevaluatedValue = value;
			String evaluatedValue = evaluateExpression(value);
			// Secret or encrypted values are masked as **** in the log, but the real evaluated
			// value is still returned.
			boolean containsSecretParameter = EncryptUtil.isSecretParameterOrEncryptedValue(unevaluatedValue, evaluatedValue);
			logger.info("Evaluated value for parameter is: '{}' ({})", containsSecretParameter ? "****" : evaluatedValue ,unevaluatedValue);
			return evaluatedValue;
		}
		return value;
	}
	
	@Override
	public String updateRunDetailStatus(String agentId, int testRunExecution,int runDetailId, RunDetailStatus runDetailStatus) {
		try {
			// E.g. execution 12 and run detail 34 post to /re/12/runDetails/34/status; any failure
			// is wrapped as TACException for the caller.
			String path = String.format("/re/%d/runDetails/%d/status", testRunExecution,runDetailId);
			return restUtil.postData(path, runDetailStatus, String.class);

		} catch (Exception e) {
			throw new TACException(e);
		}
	}
	
	@Override
	public String updateRunWorkflowDetailStatus(String agentId, int testRunExecutionId, int runWorkflowDetailId,
			RunWorkflowDetailStatus runWorkflowDetailStatus) {
		try {
			String path = String.format("/re/%d/runWorkflowDetails/%d/status", testRunExecutionId, runWorkflowDetailId);
			return restUtil.postData(path, runWorkflowDetailStatus, String.class);
		} catch (Exception e) {
			throw new TACException(e);
		}
	}
	
	@Override
	public void saveDataResult(List<FrameworkDataResponse> dataResult) {
		try {
			restUtil.postData("/tre/saveDataResult/", dataResult, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending the result to server", e);
		}
	}
	
	@Override
	public void sendResultHeaders(List<RunDetailHeadersDTO> headers, int runDetailId, String type) {
		
		try {
			logger.info("Data header recieved from framework: {}", headers);
			// E.g. run detail 7 and type input give /runDetailId/7/type/input/saveHeaders.
			String uri = String.format("/runDetailId/%d/type/%s/saveHeaders",runDetailId, type);
			restUtil.postData(uri, headers, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending header to server", e);
		}
	}

	/**
	 * Unlike the other posts, exceptions from restUtil are not wrapped here.
	 */
	@Override
	public String updateStats(Map<String, StatsDTO> statsMap) {
		String endpoint = String.format("/stats/update");
		return restUtil.postData(endpoint, statsMap, String.class);
	}

	@Override
	public void sendSummaryResult(List<FrameworkDataResponse> dataResult, Integer runExecutionId) {
		try {
			logger.info("Data result recieved from framework: {}", dataResult);
			// A null runExecutionId is formatted as null in the path.
			String uri = String.format("/tre/runExecutionId/%d/sendSummaryResult",runExecutionId);
			restUtil.postData(uri, dataResult, String.class);
		} catch (Exception e) {
			throw new TACException("Error while sending the result to server", e);
		}
	}

	/**
	 * Reads the whole reader into memory, ending every line with \n, and posts it with the run
	 * detail id and agent id as one map. The reader is consumed to the end but not closed here.
	 */
	@Override
	public void saveDataResultToServer(BufferedReader streamReader, Integer runDetailId) {
		try {
			String agentId = LoadConfigFile.getAgentId();
			logger.info("Stream reader received from framework, runDetailId: {}", runDetailId);
			
			StringBuilder streamContent = new StringBuilder();
			String line;
			while ((line = streamReader.readLine()) != null) {
				streamContent.append(line).append("\n");
			}
			
			Map<String, Object> streamData = new HashMap<>();
			streamData.put("streamData", streamContent.toString());
			streamData.put("runDetailId", runDetailId);
			streamData.put("agentId", agentId);
			
			String uri = String.format("/tre/saveDataResults");
			restUtil.postData(uri, streamData, String.class);
			
			logger.info("Stream data sent to server successfully");
		} catch (Exception e) {
			logger.error("Error saving stream data to server", e);
			throw new TACException("Error while sending stream data to server", e);
		}
	}
}
