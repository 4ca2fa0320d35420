/*
 * Runs a data-quality check by calling a validator class reflectively, loaded through a dedicated
 * class loader, with a config JSON and a location JSON. executeAction first fixes the working
 * directory, optionally downloads files into it, and picks each JSON from a downloaded file or
 * from the inline content. It substitutes parameters into the JSON, then invokes the validator and
 * maps its exitCode to PASS or FAIL. On exit code 0 it can copy output values into result
 * parameters. The helpers all append to the instance field executionLogs, which executeAction
 * points at the entity's list at the start of each run and writes back in finally.
 */
package com.syvira.tac.common.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.ClassPathUtil;
import com.syvira.tac.common.util.CommonUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DQV Action is used to directly invoke the DQV library (DataQualityValidator)
 * with the config and location json content.
 *
 */
@Component
public class DQVAction extends RunAProgram {

	private static final Logger logger = LoggerFactory.getLogger(DQVAction.class);

	/**
	 * Filled lazily by getDqvClassLoader and reused for every later invocation.
	 */
	private static ClassLoader dqvClassLoader = null;
	List<String> executionLogs = new ArrayList<>();

	static {
		// Asks ClassPathUtil for the class loader on a background thread when the class loads; the
		// result is not stored here, and an IllegalArgumentException is only logged.
		new Thread() {
			public void run() {
				try {
					ClassPathUtil.getDQVClassLoader();
				} catch (IllegalArgumentException e) {
					logger.error(e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Synchronized, so concurrent first calls build and store only one loader; later calls return
	 * the cached one.
	 */
	public static synchronized ClassLoader getDqvClassLoader() {
		if (dqvClassLoader == null)
			dqvClassLoader = ClassPathUtil.getDQVClassLoader();
		return dqvClassLoader;
	}

	public static void setDqvClassLoader(ClassLoader dqvClassLoader) {
	}

	@Override
	public ValidationStatus executeAction(final ValidationModel expectVal, final FrameworkValidationEntity actualVal,
										  final Map<String, Object> actionMap) {

		// Rebinds the shared log list to this entity's list, so messages from every helper below
		// land on the entity.
		executionLogs = actualVal.getExecutionLogs();
		// original class loader, restored once the action is done
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			AgentCommonUtil agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
			Map<String, Object> dqvOutPutValues = new HashMap<>();
			logger.info("Action started for DQV Action");
			agentCommonUtil.sendEmailForAction("ActionStarted", expectVal, agentCommonUtil.getTestrunExecutionId(),
					null);
			String jsonConfigContent = "";
			String jsonLocationContent = "";
			String downloadFilePath = "";

			// A missing StartIn is replaced on the model itself by the agent's default directory,
			// and this path is used for downloads and written JSON files.
			if (expectVal.getStartIn() == null || CommonUtility.isEmpty(expectVal.getStartIn())) {
				String defaultPath = agentCommonUtil.getDefaultDirectory().toString();
				logger.info("StartIn is null or empty, so default path :{} is taken", defaultPath);
				expectVal.setStartIn(defaultPath);
			}
			actionMap.put("Start-in", expectVal.getStartIn());
			// Without files to download, downloadFilePath stays "", so a file-based selection
			// would resolve file names against the process's current directory.
			if (expectVal.getTacFileForDownload() != null && !expectVal.getTacFileForDownload().isEmpty()) {
				downloadFilePath = fileDownLoadForAction(expectVal, agentCommonUtil);
			} else {
				logger.warn("There is no file available for this action");
			}
			// Config is resolved before location; each call returns the content it chose and can
			// write it under StartIn as a side effect.
			jsonConfigContent = getConfigJsonContent(expectVal, jsonConfigContent, downloadFilePath);
			jsonLocationContent = getLocationJsonContent(expectVal, jsonLocationContent, downloadFilePath);
			// Each parameter name is replaced literally in both JSON strings, and the pair is also
			// recorded in the action map. For example, name "${env}" with value "dev" turns
			// "${env}/in" into "dev/in".
			if (expectVal.isReplaceFileContent()) {
				Map<String, Object> parameterMap = replaceFileContentContainsParameters(
						expectVal.getParameterVariables());
				for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
					String parameterName = entry.getKey();
					String parameterValue = entry.getValue().toString();
					actionMap.put(entry.getKey(), entry.getValue());
					jsonConfigContent = jsonConfigContent.replace(parameterName, parameterValue);
					jsonLocationContent = jsonLocationContent.replace(parameterName, parameterValue);
					logger.info("Given parameter : {} replaced with parameter values as :{}", parameterName,
							parameterValue);

				}
			}
			// invoking DQV
			return invokeDataQualityValidator(jsonConfigContent, jsonLocationContent, expectVal, actionMap,
					dqvOutPutValues, agentCommonUtil);
		} catch (Exception e) {
			logger.info("Error occured in DQV Action due to ", e);
			executionLogs.add(String.format("Error occured in DQV Action due to '%s'.", e.getMessage()));
			// Builds a message such as: DQV ACTION validation has failed due to : "msg"(validation
			// at 3)-Test Step is failed.
			actualVal.setFailureMessage("DQV ACTION validation has failed due to : " + '"' + e.getMessage()
					+ "\"(validation at " + actualVal.getValidationPosition() + ")-Test Step is failed.");
			actualVal.setExecutionLogs(executionLogs);
			return ValidationStatus.FAIL;
		} finally {
			// Restores the thread's context class loader and hands the accumulated logs back to
			// the entity, whether the run passed, failed or threw.
			Thread.currentThread().setContextClassLoader(originalClassLoader);
			actualVal.setExecutionLogs(executionLogs);
		}
	}

	private String getLocationJsonContent(ValidationModel expectVal, String jsonLocationContent,
										  String downloadFilePath) throws IOException {
		String message;
		// A selection of 1 takes the content from a downloaded file; any other value uses the
		// inline location JSON.
		if (expectVal.getLocationSelection() == 1) {
			message = "Action executed using TAC location file";
			generateLogs(message, "");
			for (UploadFileExecutionDTO uploadedFile : expectVal.getTacFileForDownload()) {
				// Pairs each downloaded file with detail entries whose "configFile" is
				// "locationFile" and whose "fileId" matches. If several match, the last file read
				// wins, and that content is also stored back as the model's location JSON.
				for (Map<String, Object> file : expectVal.getDqvActionFileDetails()) {
					if (file.get("configFile").equals("locationFile")
							&& file.get("fileId").equals(uploadedFile.getFileId())) {
						jsonLocationContent = new String(
								Files.readAllBytes(Paths.get(downloadFilePath).resolve(uploadedFile.getFileName())));
						expectVal.setLocationJson(jsonLocationContent);
					}
				}
			}
		} else {
			// Inline content is also saved as <validationId>-location.json under StartIn.
			jsonLocationContent = expectVal.getLocationJson();
			writeJsonContentIntoFile(expectVal, expectVal.getValidationId() + "-location.json", jsonLocationContent);
			message = "Action executed using location json content";
			generateLogs(message, "");
		}
		return jsonLocationContent;
	}

	private String getConfigJsonContent(ValidationModel expectVal, String jsonConfigContent, String downloadFilePath)
			throws IOException {
		String message;
		// A selection of 1 reads a downloaded file; any other value uses the inline config JSON,
		// which is also saved as <validationId>-config.json.
		if (expectVal.getConfigSelection() == 1) {
			message = "Action executed using TAC config file";
			generateLogs(message, "");
			for (UploadFileExecutionDTO uploadedFile : expectVal.getTacFileForDownload()) {
				for (Map<String, Object> file : expectVal.getDqvActionFileDetails()) {
					// A detail entry matches when its "configFile" is "configFile" and its "fileId"
					// equals the uploaded file's id.
					if (file.get("configFile").equals("configFile")
							&& file.get("fileId").equals(uploadedFile.getFileId())) {
						jsonConfigContent = new String(
								Files.readAllBytes(Paths.get(downloadFilePath).resolve(uploadedFile.getFileName())));
					}
				}
			}
		} else {
			jsonConfigContent = expectVal.getConfigJson();
			writeJsonContentIntoFile(expectVal, expectVal.getValidationId() + "-config.json", jsonConfigContent);
			message = "Action executed using config json content";
			generateLogs(message, "");
		}
		return jsonConfigContent;
	}

	/**
	 * Write failures are only logged, so the action goes on with the in-memory content.
	 */
	private void writeJsonContentIntoFile(ValidationModel expectVal, String filename, String content) {
		String filePath = expectVal.getStartIn() + File.separator + filename;
		try (FileWriter file = new FileWriter(filePath)) {
			file.write(content);
			logger.info("JSON file created successfully in :{} path.", filePath);
		} catch (IOException e) {
			logger.info("Error while writing json content into file");
		}
	}

	/**
	 * Files are downloaded into StartIn, and that same directory is returned as the base path for
	 * reading them back.
	 */
	private String fileDownLoadForAction(final ValidationModel expectVal, AgentCommonUtil agentCommonUtil) {
		String downloadFilePath;
		downloadFilePath = expectVal.getStartIn();
		agentCommonUtil.fileDownloadforAction(expectVal.getTacFileForDownload(), expectVal.getStartIn());
		executionLogs.add(String.format("Files downloaded file path : %s for DQV action.", downloadFilePath));
		logger.info("Files downloaded for DQV action : {} and file path is : {}", expectVal.getTacFileForDownload(),
				downloadFilePath);
		return downloadFilePath;
	}

	private ValidationStatus invokeDataQualityValidator(final String config, final String location,
													   final ValidationModel expectVal, Map<String, Object> actionMap, Map<String, Object> dqvOutPutValues,
													   final AgentCommonUtil agentCommonUtil) {
		try {
			String messgae;
			ObjectMapper obj = new ObjectMapper();
			// Both JSON strings must be non-null and non-empty; otherwise the validator is not
			// called and the result is FAIL.
			if (config != null && !config.isEmpty() && location != null && !location.isEmpty()) {
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
				Object returnValue = null;
				try {
					ClassLoader dqvClassLoader = getDqvClassLoader();
					// The validator class is loaded and run with its own loader as the thread's
					// context loader. The inner finally switches the context loader back even when
					// the call throws.
					Thread.currentThread().setContextClassLoader(dqvClassLoader);
					Class<?> dqv = Class.forName("com.syvira.data.comparison.DataQualityValidator", true,
							dqvClassLoader);
					Method executeMethod = dqv.getMethod("execute", String.class, String.class, String.class);
					// Calls the static execute(String, String, String) method with mode "ALL"
					// first, followed by the config and location content.
					returnValue = executeMethod.invoke(null, "ALL", config, location);
				} finally {
					Thread.currentThread().setContextClassLoader(oldClassLoader);
				}

				// Converts whatever object the validator returned into a plain Map by serializing
				// it to JSON bytes and reading them back. The reassignment replaces the parameter
				// locally, so the caller's map stays empty.
				dqvOutPutValues = obj.readValue(obj.writeValueAsBytes(returnValue),
						new TypeReference<Map<String, Object>>() {
						});
				if (dqvOutPutValues != null && !dqvOutPutValues.isEmpty()) {
					// A result without an exitCode key defaults to 1 and so fails.
					int exitCode = (int) dqvOutPutValues.getOrDefault("exitCode", 1);
					return returnValidationStatusBasedOnExitCode(expectVal, exitCode, actionMap, dqvOutPutValues,
							agentCommonUtil);
				}
				messgae = "Result from DQV is null or empty, so DQV action get failed";
				generateLogs(messgae, "");
				return ValidationStatus.FAIL;
			}
			messgae = "Action failed due to either config or location is null or empty";
			generateLogs(messgae, "");
			return ValidationStatus.FAIL;
		} catch (Exception e) {
			logger.info("Execption caused due to ", e);
			executionLogs.add(String.format("Execption caused due to '%s'.", e.getMessage()));

			return ValidationStatus.FAIL;
		}
	}

	private ValidationStatus returnValidationStatusBasedOnExitCode(final ValidationModel expectVal, int exitCode,
																   Map<String, Object> actionMap, Map<String, Object> dqvOutPutValues,
																   final AgentCommonUtil agentCommonUtil) throws Exception {
		String messgae;
		if (exitCode == 0) {
			messgae = "Action completed for DQV Action with exit code 0";
			generateLogs(messgae, exitCode);
			// Out-parameters are copied only on success and only when the model asks for output to
			// be returned as parameter values.
			if (expectVal.isReturnSTDOUTasParameterValue()) {
				storeOutParameter(dqvOutPutValues, expectVal, actionMap, agentCommonUtil);
			} else {
				logger.debug("There is no parameter ");
			}
			return ValidationStatus.PASS;
		} else {
			messgae = "Exit code is other than zero, so DQV action get failed with exit code :{}";
			generateLogs(messgae, exitCode);
			return ValidationStatus.FAIL;
		}
	}

	/**
	 * Sends the same message to the logger, where a {} placeholder is filled with the second
	 * argument, and to the execution log list through String.format.
	 */
	private void generateLogs(String message, Object exitCode) {
		logger.info(message, exitCode);
		executionLogs.add(String.format(message, exitCode));
	}

	/**
	 * Each out-parameter entry is a map with "tacParameter" and "outParameter" keys. For example,
	 * {tacParameter: "rowCount", outParameter: "count"} with validator output {"count": 42} sets
	 * result parameter rowCount to "42".
	 */
	private void storeOutParameter(Map<String, Object> dqvOutPutValues, final ValidationModel expectVal,
								   Map<String, Object> actionMap, final AgentCommonUtil agentCommonUtil) throws Exception {
		if (expectVal.getOutParameterVariables() == null || expectVal.getOutParameterVariables().isEmpty()) {
			logger.debug("There is no outParameter available for this action");
		} else {
			for (int j = 0; j < expectVal.getOutParameterVariables().size(); j++) {
				for (Map.Entry<String, Object> entrySet : dqvOutPutValues.entrySet()) {
					Map<String, String> outParameterMap = (Map<String, String>) expectVal.getOutParameterVariables()
							.get(j);
					String tacParameter = outParameterMap.get("tacParameter");
					String outParameter = outParameterMap.get("outParameter");
					// Records the TAC parameter name against the output name, not against the
					// value, once for every output entry examined.
					actionMap.put(tacParameter, outParameter);
					// Output keys are matched ignoring case, so "COUNT" also matches an
					// outParameter of "count".
					if (entrySet.getKey().equalsIgnoreCase(outParameter)) {
						logger.info("Updating parameter value {} for parameter is : {}", tacParameter,
								entrySet.getValue());
						executionLogs.add(String.format("Setting value '%s' for parameter '%s'.", tacParameter,
								entrySet.getValue()));
						agentCommonUtil.updateResultParameterValue(tacParameter, entrySet.getValue().toString());
						continue;
					}
					logger.debug("Given out parameter:{} is not matached any of the outParameter from dqv results",
							outParameter);
				}
			}
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Marks the action to execute on the agent and be performed from there, then registers it
		// for every technology DQVACTION supports.
		setExecuteAt(ExecuteAt.AGENT);
		setPerformActionFromAgent(true);
		ActionManager.addActionType(ActionTypes.DQVACTION, this);
	}

	@Override
	public boolean waitForServerResponse() {
		return false;
	}

}
