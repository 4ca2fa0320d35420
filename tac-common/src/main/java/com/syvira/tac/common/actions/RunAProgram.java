/*
 * Runs an external program as an agent-side test action and turns its outcome into a validation
 * status. executeAction drives the flow: it resolves the executable and the start directory,
 * optionally downloads files, sets environment variables and rewrites matching files (each
 * rewritten file's untouched text is kept aside under an "_original" name), starts the process and
 * feeds stdin. When waiting is requested, it then applies the timeout, exit-code and output-text
 * checks and copies output into out parameters. The fields executionLogs and agentCommonUtil are
 * assigned at the start of executeAction and used by every helper, so the helpers depend on that
 * call having happened first. The kept-aside originals are renamed back at the end of the action
 * and in its exception paths.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.UploadFileExecutionDTO;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ProcessUtil;
import com.syvira.tac.common.util.StreamUtil;
import com.syvira.tac.common.util.VariableUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered with ActionManager in afterPropertiesSet; per-run state lives in instance fields, so
 * each executeAction call rebinds them before any helper runs.
 */
@Component
public class RunAProgram extends GenericActions {

	/**
	 * Both labels serve twice: as log text and as the value compared case-insensitively with
	 * entries of extractContentFrom, where anything other than "StdOUT" selects stderr.
	 */
	private static final String STD_ERR = "StdErr";

	private static final String STD_OUT = "StdOUT";

	private static final Logger logger = LoggerFactory.getLogger(RunAProgram.class);

	private boolean isWaitCompleted = false;

	/**
	 * executeAction rebinds this to the entity's own list, so helper messages land in that
	 * entity's logs; the initial empty list only collects entries when a public helper is called
	 * before any executeAction.
	 */
	List<String> executionLogs = new ArrayList<>();

	/**
	 * Stays null until executeAction fetches the bean, so the public helpers that evaluate
	 * expressions need an executeAction call to have run first.
	 */
	AgentCommonUtil agentCommonUtil = null;

	public boolean isWaitCompleted() {
		return isWaitCompleted;
	}

	public void setWaitCompleted(boolean isWaitCompleted) {
		this.isWaitCompleted = isWaitCompleted;
	}

	/*
	 * This method registers the action type to the framework. The action is handled
	 * internally by the agent.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// The execution location is set before registration so the instance is fully configured by
		// the time ActionManager holds it.
		setExecuteAt(ExecuteAt.AGENT);
		ActionManager.addActionType(ActionTypes.RUNAPROGRAMACTION, this);
	}

	/**
	 * Writes the value to two places, the agent's result-parameter store and actionMap under the
	 * same name, so later actions can read it. The name comes from expectVal.getOutParameter(),
	 * which extractAndUpdateMatches overwrites before each call.
	 */
	private void updateResultParameterValue(ValidationModel expectVal, String resultParameter,
			Map<String, Object> actionMap) {
		String outParameter = expectVal.getOutParameter();
		agentCommonUtil.updateResultParameterValue(outParameter, resultParameter);
		actionMap.put(outParameter, resultParameter);
	}

	@Override
	public boolean waitForServerResponse() {
		// Reports that no server response is needed, which fits the AGENT execution location set
		// during registration.
		return false;
	}

	/**
	 * @param directory          - The directory containing the files.
	 * @param fileNames          - Newline separated wildcard patterns of the files.
	 * @param parameterVariables --This contains variable name and variable value as
	 *                           map.
	 * 
	 *                           This method replace the file content based on the
	 *                           variable value
	 */

	public void replaceFileContent(String directory, String fileNames, List<Map<String, Object>> parameterVariables) {
		// Keys here are "tac:parameter:<name>" without the ${ } wrapper; the private overload
		// builds the placeholder pattern around each key. Values holding a variable are evaluated
		// first, others are stored as the raw object.
		Map<String, Object> parameterMap = new HashMap<>();
		for (Map<String, Object> parameterVariable : parameterVariables) {
			String formatParameterName = ("tac:parameter:" + parameterVariable.get("parameterName")).trim();
			// A missing parameterValue makes toString throw, which aborts the whole call before
			// any file is touched.
			String parameterValue = parameterVariable.get("parameterValue").toString();
			if (Boolean.TRUE.equals(VariableUtils.containsVariable(parameterValue))) {
				String evaluatedParameterValue = agentCommonUtil.getEvaluateExpression(parameterValue);
				logger.info("Evaluated nested parameter :{} in parameter value is :{}", parameterValue,
						evaluatedParameterValue);
				parameterMap.put(formatParameterName, evaluatedParameterValue);
			} else {
				parameterMap.put(formatParameterName, parameterVariable.get("parameterValue"));
			}
		}

		// Each matched path is handled in turn: the original is renamed to a backup, then
		// rewritten from that backup at its own path.
		List<Path> filePaths = findFileMatchingWildCardPatterns(directory, fileNames);
		for (Path path : filePaths) {
			String filePath = path.toString();
			String originalFilePath = filePath;
			String appendedName = "_original";
			File file = new File(filePath);
			String fileName = file.getName();
			int dotIndex = fileName.lastIndexOf('.');
			// Backup name example: "config.yml" becomes "config_original.yml", "run" (no dot)
			// becomes "run_original", and ".env" (dot at index 0) becomes "_original.env".
			String fileNameWithoutExtension = dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
			String fileExtension = dotIndex == -1 ? "" : fileName.substring(dotIndex);

			String backupFileName = fileNameWithoutExtension + appendedName + fileExtension;
			String backupFilePath = file.getParent() + File.separator + backupFileName;
			try {
				File originalFile = new File(originalFilePath);
				File backupFile = new File(backupFilePath);
				int fileIndx = 1;
				// An existing backup is deleted so the rename can reuse the name; if deletion
				// fails, numbered names "config_original_1.yml", "config_original_2.yml" and so on
				// are tried until one is free or deletable. The restore regex "_original(_\d+)?"
				// recognises both forms.
				while (backupFile.exists()) {
					logger.info("Renamed file already exists, deleting it before renaming the original file. {}",
							backupFilePath);
					if (backupFile.delete()) {
						break;
					} else {
						logger.info("Failed to delete the renamed file : {}", backupFilePath);
						backupFileName = fileNameWithoutExtension + appendedName + "_" + fileIndx + fileExtension;
						backupFilePath = file.getParent() + File.separator + backupFileName;
						backupFile = new File(backupFilePath);
						fileIndx++;
					}
				}
				// After a successful rename the backup holds the untouched text and the original
				// path receives the substituted copy; a failed rename only logs and leaves that
				// file unchanged.
				boolean success = originalFile.renameTo(backupFile);
				if (success) {
					replaceFileContent(parameterMap, originalFilePath, backupFilePath, backupFile);
				} else {
					logger.info("Error in renaming file");
				}
			} catch (Exception e) {
				// Any failure, including one during rewriting, is wrapped in TACException and
				// stops processing of the remaining matched files.
				throw new TACException(e);
			}
		}

	}

	private void replaceFileContent(Map<String, Object> parameterMap, String targetFilePath, String sourceFilePath,
			File sourceFile) {
		// Reads from the backup (sourceFilePath) and writes to the original location
		// (targetFilePath); FileWriter truncates the target first.
		try (BufferedReader reader = new BufferedReader(new FileReader(sourceFilePath));
				BufferedWriter writer = new BufferedWriter(new FileWriter(targetFilePath))) {
			String line;
			StringBuilder content = new StringBuilder();
			// readLine drops line terminators and each line is re-joined with
			// System.lineSeparator(), so output uses platform endings and always ends with one;
			// for example "a\r\nb" becomes "a\nb\n" on Linux.
			while ((line = reader.readLine()) != null) {
				content.append(line).append(System.lineSeparator());
			}
			String lineContent = content.toString();
			for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
				// For key "tac:parameter:port" this matches both "${tac:parameter:port}" and "${
				// tac:parameter:port }". The key is inserted unescaped, so regex characters in a
				// parameter name act as regex syntax.
				String key = "\\$\\{\\s*" + entry.getKey() + "\\s*\\}";
				String value = entry.getValue().toString();
				try {
					// quoteReplacement keeps "$" and "\" in the value literal. Entries are applied
					// in HashMap order, so whether a placeholder inside a substituted value is
					// itself replaced depends on that order.
					lineContent = lineContent.replaceAll(key, Matcher.quoteReplacement(value));
				} catch (Exception e) {
					logger.error(
							"Error in replacing parameter value in file content for key: '{}' and value: '{}'.\r\nFull content: {}",
							key, value, lineContent, e);
				}
			}
			writer.write(lineContent);
			logger.info("File content is sucessfully replaced");
			reader.close();
			writer.close();
		} catch (final Exception e) {
			throw new TACException(e);
		}
	}

	/**
	 * This method is used to find the files which match the Wild card patterns
	 * like * and ?
	 * 
	 * @param directoryPath
	 * @param wildcardPattern
	 * @return paths of the matching files
	 */

	public List<Path> findFileMatchingWildCardPatterns(String directoryPath, String wildcardPattern) {
		List<Path> filePaths = new ArrayList<>();
		// Lines are split on "\n" only, and each line is used as one glob (supporting *, ? and
		// {a,b}). The search is not recursive, and a path matched by two lines appears twice in
		// the result.
		List<String> fileNamePatterns = Arrays.asList(wildcardPattern.split("\n"));
		Path directory = Paths.get(directoryPath);
		// Iterate over each wildcard pattern
		for (String fileNamePattern : fileNamePatterns) {
			// Only lines for which containsInputValue holds are evaluated before use as a glob.
			if (VariableUtils.containsInputValue(fileNamePattern)) {
				fileNamePattern = agentCommonUtil.getEvaluateExpression(fileNamePattern);
			}
			// The glob filter matches any directory entry, so subdirectories with matching names
			// are returned too. An invalid glob raises PatternSyntaxException, which is not an
			// IOException and so is not wrapped.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, fileNamePattern)) {
				for (Path file : stream) {
					filePaths.add(file);
				}
			} catch (IOException e) {
				throw new TACException(e);
			}
		}

		executionLogs.add(String.format("Files which matches the given wildcard pattern is : %s for Run a program action", filePaths));
		logger.info("Files which matches the given wildcard pattern is  :{}", filePaths);
		return filePaths;
	}

	/**
	 * This method used to rename the original file to actual file name if the
	 * validation is pass or fail.
	 * 
	 * @param directoryPath
	 */
	/**
	 * Puts the originals back when the action ends early, once the start directory is known.
	 */
	private void restoreOriginalFiles(String directoryPath) {
		// Guards the early-exit paths, where startIn may still be unset or unresolved, against
		// listing something that is not a directory.
		if (directoryPath != null && new File(directoryPath).isDirectory()) {
			renameFileIfValidationIsPassOrFail(directoryPath);
		}
	}

	/**
	 * Works by file name alone: every regular file in the directory whose name contains
	 * "_original" is renamed after removing the marker and any "_<digits>" suffix, for example
	 * "config_original_2.yml" to "config.yml". The substituted copy at the target name is deleted
	 * first. If two backups map to the same name, the one processed last wins, in listFiles order.
	 */
	public void renameFileIfValidationIsPassOrFail(String directoryPath) {
		File directory = new File(directoryPath);
		logger.info("Run a Program is executed successfully and rename file to origanal name for directory :{}", directoryPath);
		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				String fileName = file.getName();
				if (fileName.contains("_original")) {
					String newFileName = fileName;
					// Strip the backup marker from the file name
					newFileName = newFileName.replaceAll("_original(_\\d+)?", "");
					File newFile = new File(directoryPath, newFileName);
					if (newFile.exists()) {
						newFile.delete();
					}
					File rFile = new File(directoryPath, newFileName);
					file.renameTo(rFile);
					logger.info("File is :{} is rename to : {}", fileName, newFileName);
				}
			}

		}
	}

	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> actionMap) {

		// Starts as PASS; the helpers only ever move it to FAIL, and the final return collapses
		// everything else to PASS.
		ValidationStatus status = ValidationStatus.PASS;
		// Rebinding to the entity's list makes every helper's log entries part of this step's
		// result.
		executionLogs = actualVal.getExecutionLogs();

		logger.info("Action started for run a program action");

		try {
			// The utility bean is looked up from the application context on every run; a lookup
			// failure is only logged here.
			agentCommonUtil = AutowireHelperUtil.getBeanObj(AgentCommonUtil.class);
		} catch (Exception e) {
			logger.info("Error caused due to", e);
		}

		sendActionStartedMail(expectVal, agentCommonUtil.getTestrunExecutionId());

		// With no executable configured, no process starts and control drops to the final restore
		// and a PASS result.
		if (expectVal.getExecutableParameter() != null) {

			String executable = agentCommonUtil.getEvaluateExpression(expectVal.getExecutableParameter());
			String executableLogValue = executable;
			// The evaluated command is masked as "****" in both logs when it contains an encrypted
			// value.
			boolean secretInd = EncryptUtil.isEncryptedValuePresentInObject(executable);
			if (secretInd) {
				executableLogValue = "****";
			}
			executionLogs.add(String.format("Executable is '%s'.", executableLogValue));
			logger.info("executable for given action is : {}", executableLogValue);

			// Argument parsing and any rewriting are delegated to ProcessUtil. ProcessBuilder runs
			// the list directly without a shell, so shell syntax in the executable string is not
			// interpreted.
			List<String> command = ProcessUtil.getCommandLineArguments(executable);
			command = ProcessUtil.useSystemJavaIfAvailable(command);
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command(command);
			try {
				String startInPath = evaluateStartInPath(expectVal);
				// The evaluated path is written back so that file downloads, the failure restores
				// and the final rename all use the resolved directory instead of the expression.
				expectVal.setStartIn(startInPath);
				logger.info("Action start from the directory is : {}", startInPath);
				File startupDirectory = new File(startInPath);

				// Returns before any download or rewrite has happened, so there are no backups to
				// restore on this path.
				status = failOnExecutableNotFound(expectVal, actualVal, startupDirectory, status);
				if (ValidationStatus.FAIL.equals(status)) {
					return status;
				}
				processBuilder.directory(startupDirectory);
				// Order matters: files are downloaded into the start directory before file content
				// is rewritten, and both finish before the process starts, so the program sees the
				// final files.
				processFiles(expectVal);
				processEnvironmentVariablesAndReplaceFileContent(expectVal, processBuilder, startInPath);
				logger.info("process start for a run a program action");
				Process process = processBuilder.start();
				logger.info("Process is still Alive : {}", process.isAlive());
				String stdInContent = expectVal.getStdInContent();

				processSendDataStdIn(expectVal, process, stdInContent);

				// Without waitForCompletion this returns the incoming status at once, while the
				// process keeps running and its output threads keep copying.
				status = waitForCompletion(expectVal, actualVal, actionMap, status, process);

			} catch (NumberFormatException nfe) {
				executionLogs.add(nfe.getMessage());
				actualVal.setFailureMessage("RUN A PROGRAM ACTION has failed. Because, : %s" + nfe.getMessage()
						+ "(validation at " + actualVal.getValidationPosition() + ") - Test Step is failed.");
				actualVal.setExecutionLogs(executionLogs);
				restoreOriginalFiles(expectVal.getStartIn());
				return ValidationStatus.FAIL;
			} catch (Exception e) {
				String exceptionMessage = e.getMessage();
				actualVal.setFailureMessage("RUN A PROGRAM ACTION has failed because error occured in process builder due to : \""
						+ exceptionMessage + "\". " + "(validation at " + actualVal.getValidationPosition()
						+ ") - Test Step is failed.");
				// Only a message containing the ZLIB end-of-input text maps to ERROR rather than
				// FAIL; both branches restore the backups before returning.
				if (exceptionMessage != null && exceptionMessage.contains("Unexpected end of ZLIB input stream")) {
					logger.info(exceptionMessage);
					executionLogs.add(String.format("Error occured While extracting ZIP file. '%s'.", exceptionMessage));
					actualVal.setExecutionLogs(executionLogs);
					restoreOriginalFiles(expectVal.getStartIn());
					return ValidationStatus.ERROR;
				} else {
					logger.error("Error occured in process builder due to ", e);
					executionLogs
							.add(String.format("Error occured in process builder due to '%s'.", exceptionMessage));
					actualVal.setExecutionLogs(executionLogs);
					restoreOriginalFiles(expectVal.getStartIn());
					return ValidationStatus.FAIL;
				}
			}
		}

		actualVal.setExecutionLogs(executionLogs);

		// Normal completion restores backups here; when waiting is off, this runs right after the
		// process has started.
		renameFileIfValidationIsPassOrFail(expectVal.getStartIn());

		return (ValidationStatus.FAIL.equals(status)) ? ValidationStatus.FAIL : ValidationStatus.PASS;
	}

	private void sendActionStartedMail(ValidationModel expectVal, int executionId) {
		Boolean emailWhenActionStarted = expectVal.getEmailWhenActionStartedForRunAProgram();
		// A null flag counts as false; this mail goes out before the executable is even resolved.
		if (emailWhenActionStarted != null && emailWhenActionStarted) {
			executionLogs.add(String.format("Action started Email triggered for execution : %s.", executionId));
			sendEmail("ActionStarted", expectVal, executionId, null);
		}
	}

	private void sendActionCompletedMail(ValidationModel expectVal, int executionId, ValidationStatus status) {
		Boolean emailWhenActionCompleted = expectVal.getEmailWhenActionStartedForRunAProgram();
		// Called only from waitForCompletion after every check has run, so the mail carries the
		// final status.
		if (emailWhenActionCompleted != null && emailWhenActionCompleted) {
			executionLogs.add(String.format("Action Completed Email triggered for execution : %s.", executionId));
			sendEmail("ActionCompleted", expectVal, executionId, status);
		}
	}

	private void sendEmailOnTimeout(ValidationModel expectVal, int executionId, ValidationStatus status) {
		String message = String.format(
				"Run A Program Action is not completed within the given Timeout Exceeded for execution : %s.",
				executionId);
		executionLogs.add(message);
		// Uses the overload with a message, so the timeout text is both logged and passed to the
		// mail.
		sendEmail("Timeout Exceeded", expectVal, executionId, status, message);
	}

	private void sendEmail(String actionStatus, ValidationModel expectVal, int executionId, ValidationStatus status) {
		agentCommonUtil.sendEmailForAction(actionStatus, expectVal, executionId, status);
	}

	private void sendEmail(String actionStatus, ValidationModel expectVal, int executionId, ValidationStatus status,
			String message) {
		agentCommonUtil.sendEmailForAction(actionStatus, expectVal, executionId, status, message);
	}

	private ValidationStatus failOnExecutableNotFound(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			File startupDirectory, ValidationStatus status) {
		// Despite the name, it checks whether the start directory exists, and only when
		// failExecutableNotFound is true; a null flag skips the check.
		if (expectVal.getFailExecutableNotFound() != null && expectVal.getFailExecutableNotFound()
				&& !startupDirectory.exists()) {
			executionLogs.add(String.format("File '%s' is not found.", startupDirectory.getName()));
			logger.info("Given file is not found in directory : {}", startupDirectory);
			actualVal.setExecutionLogs(executionLogs);
			status = ValidationStatus.FAIL;
		}
		return status;
	}

	private void processSendDataStdIn(ValidationModel expectVal, Process process, String stdInContent)
			throws IOException {
		// Sends only when the flag is true and the content is non-empty; the content is evaluated
		// first.
		if (expectVal.getSenddataStdIn() != null && expectVal.getSenddataStdIn() && stdInContent != null
				&& !stdInContent.isEmpty()) {
			String input = agentCommonUtil.getEvaluateExpression(stdInContent);
			OutputStream outputStream = process.getOutputStream();
			// getBytes() uses the platform default charset; closing the stream gives the child
			// end-of-input, so a program that reads stdin to the end can finish.
			outputStream.write(input.getBytes());
			outputStream.flush();
			outputStream.close();
		}
	}

	private void processFiles(ValidationModel expectVal) {
		if (expectVal.isFiles()) {
			List<UploadFileExecutionDTO> tacFileForDownload = expectVal.getTacFileForDownload();
			// Downloads into expectVal.getStartIn(), which by this point holds the evaluated path
			// set by executeAction.
			agentCommonUtil.fileDownloadforAction(tacFileForDownload, expectVal.getStartIn());
			executionLogs.add(String.format("Files downloaded %s from startIn path : %s for run a program action.", tacFileForDownload, expectVal.getStartIn()));
			logger.info("Files downloaded for run a program action : {} and startIn path is : {}", tacFileForDownload,
					expectVal.getStartIn());
		}
	}

	private String evaluateStartInPath(ValidationModel expectVal) {
		// An empty start directory falls back to the agent's default directory, and that value is
		// written into the model.
		if (expectVal.getStartIn() == null || CommonUtility.isEmpty(expectVal.getStartIn())) {
			expectVal.setStartIn(agentCommonUtil.getDefaultDirectory().toString());
		}

		String startInPath = expectVal.getStartIn();
		String startInPathLogValue = startInPath;
		// Only paths containing a variable are evaluated; the log then pairs the evaluated value
		// (masked if encrypted) with the raw expression.
		if (Boolean.TRUE.equals(VariableUtils.containsVariable(expectVal.getStartIn()))) {
			startInPath = agentCommonUtil.getEvaluateExpression(expectVal.getStartIn());
			boolean secretInd = EncryptUtil.isEncryptedValuePresentInObject(startInPath);
			if (secretInd) {
				startInPathLogValue = "****";
			}
			executionLogs.add(String.format("Evaluated StartIn directory is : '%s' (%s).", startInPathLogValue, expectVal.getStartIn()));
		} else {
			executionLogs.add(String.format("Action Starts from the directory is : '%s'.", startInPathLogValue));
		}
		return startInPath;
	}

	private ValidationStatus waitForCompletion(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			Map<String, Object> actionMap, ValidationStatus status, Process process) throws InterruptedException {
		StringBuilder stdOut = new StringBuilder();
		StringBuilder stdErr = new StringBuilder();
		// Both streams are drained on their own threads from the start, so a program that writes a
		// lot of output does not block on a full pipe while we wait.
		Thread stdOutThread = StreamUtil.copy(process.getInputStream(), stdOut);
		Thread stdErrThread = StreamUtil.copy(process.getErrorStream(), stdErr);
		Boolean waitForCompletion = expectVal.getWaitForCompletion();
		if (waitForCompletion != null && waitForCompletion) {
			// timeoutActions polls up to the timeout, but waitFor still blocks until the process
			// ends; only terminateOnTimeout shortens that wait.
			status = timeoutActions(expectVal, actualVal, status, process);
			int exitCode = process.waitFor();
			executionLogs.add(String.format("Exit code for process builder is : %s", exitCode));
			logger.info("Exit code for process builder is: {}", exitCode);
			// Joining after waitFor ensures all output has been copied before the checks read it;
			// the builders are cleared once their text has been taken.
			stdOutThread.join();
			String stdOutContent = stdOut.toString();
			stdOut.setLength(0); // Reset the StringBuilder
			stdErrThread.join();
			String stdErrContent = stdErr.toString();
			stdErr.setLength(0); // Reset the StringBuilder
			logger.info("stdout is : {}", stdOutContent);
			logger.info("stderr is : {}", stdErrContent);
			// Checks run in a fixed order: exit codes, then output text (skipped once FAIL), then
			// out-parameter extraction, then the completion mail with the resulting status.
			status = failOnExitCodes(expectVal, actualVal, status, process, exitCode);
			status = failOnContainsText(expectVal, actualVal, status, stdOutContent, stdErrContent);
			returnSTDOutAsParameter(expectVal, actionMap, stdOutContent, stdErrContent);
			sendActionCompletedMail(expectVal, agentCommonUtil.getTestrunExecutionId(), status);
		}
		return status;
	}

	private ValidationStatus timeoutActions(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			ValidationStatus status, Process process) {
		// Runs only when the timeout is enabled and the incoming status is not already FAIL.
		if (expectVal.isTimeoutEnabled() && status != ValidationStatus.FAIL) {
			String waitTimeForAction = expectVal.getWaitTimeForAction();
			// The raw expression is kept so the log can show it beside the evaluated wait time.
			String expression = expectVal.getWaitTimeForAction();
			if (Boolean.TRUE.equals(VariableUtils.containsVariable(waitTimeForAction))) {
				waitTimeForAction = agentCommonUtil.getEvaluateExpression(waitTimeForAction);
				expectVal.setWaitTimeForAction(waitTimeForAction);
				String logMessage = String.format("Evaluated value for the given Wait Time is :%s (%s)",
						waitTimeForAction, expression);
				executionLogs.add(logMessage);
				logger.info(logMessage);
			}
			waitTimeForAction(expectVal, actualVal, process, waitTimeForAction);
			List<String> timeOutActions = expectVal.getTimeOutActions();
			boolean processAliveStatus = process.isAlive();
			logger.info("Process is still avlive : {}", processAliveStatus);
			// The three options are independent and checked in order, fail then terminate then
			// email, so the email reports FAIL when failOnTimeout also applies.
			if (processAliveStatus) {
				if (timeOutActions.contains("failOnTimeout")) {
					String message = String.format(
							"Fail on Timeout is enabled. Failing the process due to exceeding the given timeout '%s'.",
							waitTimeForAction);
					executionLogs.add(message);
					waitTimeForAction = EncryptUtil.isSecretParameterPresent(expectVal.getWaitTimeForAction()) ? "****"
							: waitTimeForAction;
					logger.info(
							"Failing Run A Program Action. Since the given process is not completed within the given time `{}`.",
							waitTimeForAction);
					actualVal.setFailureMessage(String.format(
							"Failing Run A Program Action. Since the given process is not completed within the given time `%s`. (validation at %s) - Test Step is failed.",
							waitTimeForAction, actualVal.getValidationPosition()));
					status = ValidationStatus.FAIL;
				}
				if (timeOutActions.contains("terminateOnTimeout")) {
					String message = String.format(
							"Terminate on timeout is enabled. Terminating the Process due to exceeding the given timeout '%s'.",
							waitTimeForAction);
					executionLogs.add(message);
					logger.info(
							"Terminating the process. Since the given process is not completed within the given time.");
					// destroy ends the process, which lets the following waitFor in
					// waitForCompletion return.
					process.destroy();
				}
				if (timeOutActions.contains("emailOnTimeout")) {
					sendEmailOnTimeout(expectVal, agentCommonUtil.getTestrunExecutionId(), status);
				}
			}
		}
		return status;
	}

	/**
	 * Description:- Waits for a step to execute based on the timeout value defined
	 * in the step data.
	 * 
	 * @param expectVal         - The expected test step data.
	 * @param actualVal         - The actual test step data.
	 * @param process           - The process to be executed.
	 * @param waitTimeForAction - The timeout value for waiting for a step (in
	 *                          seconds).
	 * @throws TACException if the given Wait Time value is not a valid numeric
	 *                      value.
	 */
	private void waitTimeForAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Process process,
			String waitTimeForAction) {
		// A null wait time means no waiting happens here at all.
		if (waitTimeForAction != null) {
			try {
				int waitTime = Integer.parseInt(waitTimeForAction);
				executionLogs.add(String.format("Timeout is enabled and wait time given for action : '%s'.", waitTime));
				// Example: "30" sets the deadline 30000 ms ahead; the loop checks once per second,
				// so it stops within about a second of the process exiting or of the deadline.
				// Zero or negative values skip the loop.
				long targetTime = System.currentTimeMillis() + waitTime * 1000;
				while (process.isAlive() && System.currentTimeMillis() < targetTime) {
					TimeUnit.SECONDS.sleep(1);
				}
			} catch (Exception e) {
				// A non-numeric value throws TACException with the value masked if secret; it
				// reaches executeAction's general catch, which fails the step. Any other
				// exception, such as an interrupt during sleep, only ends the wait early.
				if (e instanceof NumberFormatException) {
					waitTimeForAction = EncryptUtil.isSecretParameterPresent(expectVal.getWaitTimeForAction()) ? "****"
							: waitTimeForAction;
					String logMessage = String.format(
							"The given Wait time '%s' is not a valid numeric value. Cannot proceed with parsing.",
							waitTimeForAction);
					executionLogs.add(logMessage);
					actualVal.setFailureMessage(logMessage);
					throw new TACException(logMessage, e);
				} else {
					logger.info("Error ocurred while waiting for the process", e);
				}
			}
		}
	}

	/**
	 * Description:- Checks whether a process has failed based on the exit code
	 * returned.
	 * 
	 * @param expectVal - The expected test step data.
	 * @param actualVal - The actual test step data.
	 * @param status    - The status of the test step.
	 * @param process   - The process to be executed.
	 * @param exitCode  - The exit code returned by the process.
	 * @return The status of the test step.
	 */
	private ValidationStatus failOnExitCodes(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			ValidationStatus status, Process process, int exitCode) {
		// Only active when failOnExitCodes is set; the nonzero rule takes precedence, and the
		// specific-code list is consulted only when that rule is off.
		if (expectVal.getFailOnExitCodes() != null && expectVal.getFailOnExitCodes()) {
			logger.info("Process is still Alive : {}", process.isAlive());
			if (Boolean.TRUE.equals(expectVal.getNonzeroExitcode())) {
				if (exitCode != 0) {
					executionLogs.add(String.format("Exit code is other than zero not as expected code : '%s'.", exitCode));
					logger.info("Action is fail because exit code is other than Zero");
					actualVal.setFailureMessage(
							"RUN A PROGRAM ACTION validation has failed because exit code " + exitCode
									+ " is other than Zero. (validation at " + actualVal.getValidationPosition()
									+ ")-Test Step is failed.");
					status = ValidationStatus.FAIL;
				}
			} else {
				Boolean failOnSpecificExitCodes = expectVal.getFailOnSpecificExitCodes();
				if (failOnSpecificExitCodes != null && failOnSpecificExitCodes) {
					status = processFailOnSpecificExitCodes(expectVal, actualVal, status, exitCode);
				}
			}
		}
		return status;
	}

	private ValidationStatus processFailOnSpecificExitCodes(ValidationModel expectVal,
			FrameworkValidationEntity actualVal, ValidationStatus status, int exitCode) {
		String specificExitCodes = expectVal.getSpecificExitCodes();
		if (specificExitCodes != null) {
			executionLogs
					.add(String.format("Fail on Specific Exit Codes option is enabled. Exit codes : %s", specificExitCodes));
			// Every token is checked and the last failure message wins. Example: "1, 3,x" with
			// exit code 3 gives no match on "1", FAIL on "3", then FAIL again on "x" because it is
			// not a number; "1,,2" also fails on the empty token.
			for (String code : specificExitCodes.split(",")) {
				if (code != null) {
					code = code.trim();
				}
				try {
					int codeNum = Integer.parseInt(code);
					if (codeNum == exitCode) {
						String failureMessage = String.format(
								"RUN A PROGRAM ACTION has failed. Exit code - %d matches the given exit codes: %s (validation at %s) - Test Step is failed.",
								exitCode, specificExitCodes, actualVal.getValidationPosition());
						executionLogs.add(String.format(
								"Action failed. Because exit code '%s' matches with the given exit codes : '%s'.",
								exitCode, specificExitCodes));
						actualVal.setFailureMessage(failureMessage);
						logger.info("Action has failed because exit code matches the given exit code");
						status = ValidationStatus.FAIL;
					}
				} catch (NumberFormatException nfe) {
					logger.info("Action has failed. Because the Given Exit code is not a valid Number. {}", code);
					String failureMessage = String.format(
							"Run A Program Action failed. Because the expected exit code '%s' is not a valid number. Given Exit Codes : %s",
							code, specificExitCodes);
					executionLogs.add(failureMessage);
					actualVal.setFailureMessage(failureMessage);
					status = ValidationStatus.FAIL;
				}
			}
		}
		return status;
	}

	/**
	 * This method is used to handle the fail on containing text and regular
	 * expression related failures.
	 * 
	 * @param expectVal
	 * @param actualVal
	 * @param status
	 * @param stdOutContent
	 * @param stdErrContent
	 * @return status
	 */
	private ValidationStatus failOnContainsText(ValidationModel expectVal, FrameworkValidationEntity actualVal,
			ValidationStatus status, String stdOutContent, String stdErrContent) {
		Boolean failOnContainingText = expectVal.getFailOnContainingText();
		String containingText = expectVal.getContainingText();
		// Skipped when the status is already FAIL, so an earlier exit-code failure message is
		// kept.
		if (failOnContainingText != null && failOnContainingText && !ValidationStatus.FAIL.equals(status)) {
			if (containingText != null) {
				Boolean isContainingTextRegEx = expectVal.getIsContainingTextRegEx();
				if (isContainingTextRegEx != null && isContainingTextRegEx) {
					status = processContentContainsRegEx(actualVal, status, stdOutContent, stdErrContent,
							containingText);
				} else if (stdOutContent.contains(containingText) || stdErrContent.contains(containingText)) {
					status = logFullContentOrRegExMatchesStdOutContent(actualVal, "stdOutContent or stdErrContent", false);
				}
			}
		}
		return status;
	}

	/**
	 * This method is used to check if the Standard Output or Standard Error matches
	 * the provided Regular Expression and fail the Validation
	 * 
	 * @param actualVal
	 * @param status
	 * @param stdOutContent
	 * @param stdErrContent
	 * @param containingText
	 * @return status
	 */
	private ValidationStatus processContentContainsRegEx(FrameworkValidationEntity actualVal, ValidationStatus status,
			String stdOutContent, String stdErrContent, String containingText) {
		// matches() needs the pattern to cover the whole output, not a part: "ERROR" does not
		// match "ERROR: x\n", while "(?s).*ERROR.*" does. Stdout is checked first and empty
		// streams are skipped.
		Pattern pattern = Pattern.compile(containingText);
		if (!CommonUtility.isEmpty(stdOutContent)) {
			Matcher matcher = pattern.matcher(stdOutContent);
			if (matcher.matches()) {
				return logFullContentOrRegExMatchesStdOutContent(actualVal, "stdOutContent", true);
			}
		}
		if (!CommonUtility.isEmpty(stdErrContent)) {
			Matcher matcher = pattern.matcher(stdErrContent);
			if (matcher.matches()) {
				return logFullContentOrRegExMatchesStdOutContent(actualVal, "stdErrContent", true);
			}
		}
		return status;
	}

	private ValidationStatus logFullContentOrRegExMatchesStdOutContent(FrameworkValidationEntity actualVal,
			String stdOutContent, boolean regExFlag) {
		// The second argument is a label naming the stream, such as "stdOutContent", not the
		// output itself.
		String content = regExFlag ? "regular expression" : "content";
		executionLogs.add(String.format(
				"Fail on containing Text is enabled. Action failed due to %s matched with the given %s.", stdOutContent,
				content));
		logger.info("RUN A PROGRAM ACTION has failed because {} matched with given regular expression.", stdOutContent);
		actualVal
				.setFailureMessage(String.format("RUN A PROGRAM ACTION has failed because %s matched with given %s. "
						+ "(validation at %s)-Test Step is failed.", stdOutContent, content, actualVal.getValidationPosition()));
		return ValidationStatus.FAIL;
	}

	/**
	 * This method is used to extract data from the standard out and standard error
	 * using the Full Output and regular expressions
	 * 
	 * @param expectVal     - Validation model from which the step detail can be
	 *                      taken.
	 * @param actionMap     - Map of data obtained from the previous action
	 * @param stdOutContent - The standard output content
	 * @param stdErrContent - The Standard error content
	 */
	private void returnSTDOutAsParameter(ValidationModel expectVal, Map<String, Object> actionMap,
			String stdOutContent, String stdErrContent) {
		Boolean returnSTDOUTasParameterValue = expectVal.isReturnSTDOUTasParameterValue();
		if (returnSTDOUTasParameterValue != null && returnSTDOUTasParameterValue) {
			// "Full Output" copies a whole stream into the out parameter; any other content value
			// runs the configured regular expressions.
			if ("Full Output".equalsIgnoreCase(expectVal.getContent())) {
				extractFullOutput(expectVal, actionMap, stdOutContent, stdErrContent);
			} else {
				// Every listed source runs all regex out parameters, so with both streams listed a
				// parameter can be set twice and the later source's match wins.
				for (String extractFrom : expectVal.getExtractContentFrom()) {
					boolean isStdOut = STD_OUT.equalsIgnoreCase(extractFrom);
					String type = isStdOut ? STD_OUT : STD_ERR;
					String content = isStdOut ? stdOutContent : stdErrContent;
					extractOutParametersFromStdOutOrStdErr(expectVal, content, actionMap, type);
				}
			}
		}
	}

	private void extractFullOutput(ValidationModel expectVal, Map<String, Object> actionMap, String stdOutContent,
			String stdErrContent) {
		// Only the first entry of extractContentFrom is used, so the list must not be empty.
		boolean isStdOut = STD_OUT.equalsIgnoreCase(expectVal.getExtractContentFrom().get(0));
		String resultParam = isStdOut ? stdOutContent : stdErrContent;
		String type = isStdOut ? STD_OUT : STD_ERR;
		logStdContentFullOutput(resultParam, type);
		updateResultParameterValue(expectVal, resultParam, actionMap);
	}

	private void logStdContentFullOutput(String resultParameter, String type) {
		// The full stream text goes into the execution logs as well as the parameter.
		executionLogs.add(String.format(
				"Returns stdOut as a parameter value option is enabled. Assigning %s value in outParameter : '%s'",
				type, resultParameter));
		logger.info("{} is stored in outParameter is :{}", type, resultParameter);
	}

	/**
	 * This method is used to extract the data from the provided content, here the
	 * content can be stdout content or the stderr
	 * 
	 * @param expectVal - Validation model of the data
	 * @param content   - The content from which data has to be extracted
	 * @param actionMap - The Map of data that was extracted from the previous
	 *                  actions
	 * @param type      - The type of the content source, this can be used for
	 *                  logging and proper referencing
	 */
	private void extractOutParametersFromStdOutOrStdErr(ValidationModel expectVal, String content,
			Map<String, Object> actionMap, String type) {
		List<Map<String, String>> outParamVariables = expectVal.getOutParameterVariables();
		for (Map<String, String> regexOutParam : outParamVariables) {
			extractAndUpdateMatches(expectVal, content, actionMap, type, regexOutParam);
		}
	}

	private void extractAndUpdateMatches(ValidationModel expectVal, String content, Map<String, Object> actionMap,
			String type, Map<String, String> regexOutParam) {
		String regExValue = regexOutParam.get("regularExpression");
		String outParamValue = regexOutParam.get("outParameterValue");
		// Example: regex "version (\d+)\.(\d+)" on "version 4.12" gives "12" for position 2 and
		// "version 4.12" for 0 or any negative value; position 3 exceeds groupCount and throws.
		int matchPosition = CommonUtility.getInt(regexOutParam.get("matchPosition"));
		// The name is set on the model before matching so updateResultParameterValue stores under
		// it; the model keeps the last name after the loop.
		expectVal.setOutParameter(outParamValue);
		Pattern pattern = Pattern.compile(regExValue);
		executionLogs
				.add(String.format("The %s regex pattern '%s' is stored in outParameter : '%s'.", type, regExValue, outParamValue));
		logger.info("The given regex pattern for {} {} and stored outParameter is : {}", type, regExValue, outParamValue);
		if (regExValue != null && !regExValue.isEmpty()) {
			// Store the whole match, or the group at matchPosition, in the out parameter
			Matcher matcher = pattern.matcher(content);
			// find() takes the first match anywhere, unlike the whole-output match used by the
			// fail check; with no match, the out parameter keeps its previous value.
			if (matcher.find()) {
				String resultParameter = null;
				if (matchPosition >= 0) {
					if (matchPosition > matcher.groupCount()) {
						throw new IndexOutOfBoundsException(
								"Invalid group number: " + matchPosition + ", given for Validation Id: "
										+ expectVal.getValidationId());
					}
					resultParameter = matcher.group(matchPosition);
				} else {
					resultParameter = matcher.group();
				}
				updateResultParameterValue(expectVal, resultParameter, actionMap);
			} else {
				logger.info("No match found for the provided regular expression: {} | OutParameter: {}", regExValue,
						outParamValue);
			}
		} else {
			throw new IllegalArgumentException(
					"Regular expression for Validation Id " + expectVal.getValidationId() + " can't be Null or Empty.");
		}
	}

	/**
	 * Sets environment variables and replaces content in files for the given
	 * validation model and process builder.
	 *
	 * @param expectVal   The validation model containing environment variables and
	 *                    file content parameters.
	 * @param builder     The process builder that will set the environment
	 *                    variables.
	 * @param startInPath The directory containing the files whose content is
	 *                    replaced.
	 */
	private void processEnvironmentVariablesAndReplaceFileContent(ValidationModel expectVal,
			ProcessBuilder builder, String startInPath) {
		// Set environment variables if specified
		if (expectVal.isEnvironmentVariables()) {
			// Entries are added on top of the environment ProcessBuilder inherits from the agent
			// process; values holding a variable are evaluated first.
			List<Map<String, Object>> environmentFields = expectVal.getEnvironmentFields();
			if (!CommonUtility.isEmpty(environmentFields)) {
				for (Map<String, Object> environmentMap : environmentFields) {
					String key = "environmentName";
					String envName = (String) environmentMap.get(key);
					key = "environmentValue";
					String value = (String) environmentMap.get(key);
					String envValue = Boolean.TRUE.equals(VariableUtils.containsVariable(value))
							? agentCommonUtil.getEvaluateExpression(value)
							: value;
					builder.environment().put(envName, envValue);
					logger.info("Environment Variable Set: {}", envName);
				}
			}
		}
		if (expectVal.isReplaceFileContent()) {
			List<Map<String, Object>> parameterVariables = expectVal.getParameterVariables();
			// The start directory falls back to the base directory only when none is given.
			if (startInPath == null) {
				startInPath = CommonUtility.getBaseDir();
			}
			// Runs after the downloads, so downloaded files can also be rewritten.
			replaceFileContent(startInPath, expectVal.getFileNames(), parameterVariables);
			String logMessage = String.format("File content is replaced and stored in path: %s for run a program action", startInPath);
			executionLogs.add(logMessage);
			logger.info(logMessage);
		}
	}

	/**
	 * This method is used to replace nested parameters in the parameterVariables.
	 * 
	 * @param parameterVariables
	 * @return parameterMap
	 */

	public Map<String, Object> replaceFileContentContainsParameters(List<Map<String, Object>> parameterVariables) {
		Map<String, Object> parameterMap = new HashMap<>();
		for (Map<String, Object> parameterVariable : parameterVariables) {
			// Unlike the map built in replaceFileContent, keys here are full placeholders
			// "${tac:parameter:<name>}" with no inner spaces, meant for literal lookup rather than
			// regex matching.
			String formatParameterName = "${tac:parameter:" + parameterVariable.get("parameterName") + "}";
			String parameterValue = parameterVariable.get("parameterValue").toString();
			
			// Values holding a variable are stored evaluated and the rest as raw objects, the same
			// rule that replaceFileContent applies.
			if (VariableUtils.containsVariable(parameterValue)) {
				String evaluatedParameterValue = agentCommonUtil.getEvaluateExpression(parameterValue);
				logger.info("Evaluated nested parameter :{} in parameter value is :{}", parameterValue,
						evaluatedParameterValue);
				parameterMap.put(formatParameterName, evaluatedParameterValue);
			} else {
				parameterMap.put(formatParameterName, parameterVariable.get("parameterValue"));
			}
		}
		return parameterMap;
	}
}
