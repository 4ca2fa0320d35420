/*
 * Runs the agent's side of a test run: it keeps the run's variable table in the shared per-run
 * validation data, posts validation results, response data and screenshots to the server through
 * RestUtil, fetches the next agent command and fills it in from the run's cached project and
 * transaction JSON. Variable updates keep three validation-data entries in step: the name-to-value
 * map under "variables", the VariableFormationDto list under "variableDetail" and the
 * name-to-index map under "variableDetailKey". Saving a validation result first records the
 * execution id it carries as the current one, which later screenshot calls read. Framework launch
 * commands are built from configuration properties by replacing placeholder tokens in a fixed
 * order.
 */
package com.syvira.tac.agent.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.ApiResponseDTO;
import com.syvira.tac.common.dto.AttributeStatusDTO;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationStatusResultWrapper;
import com.syvira.tac.common.dto.VariableFormationDto;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.OperatingSystem;
import com.syvira.tac.common.enums.VariableAssignment;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CustomExpressions;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ListUtility;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose only instance field is the injected RestUtil; all other state is read from the
 * static TestRunExecutionData holder, so each method acts on whichever run that holder returns.
 */
@Component
@Service
public class AgentServiceImpl implements AgentService {

  private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);
  @Autowired RestUtil restUtil;

  /**
   * Merges each name/value pair into the run's variable table. A name already in the index map has
   * its existing detail updated in place; a new name gets a new detail appended and its list index
   * recorded. The position is set only when not null, so passing null keeps a previously stored
   * position. "variableDetail" and "variables" must already exist in the validation data, since
   * both are used without a null check; only the index map is created when absent.
   */
  @Override
  public void updateVariableDetail(Map<String, Object> variableMap, String position) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    List<VariableFormationDto> variableDetailList =
        (List<VariableFormationDto>) validationData.get("variableDetail");
    Map<String, Integer> variableDetailKey =
        (HashMap<String, Integer>) validationData.get("variableDetailKey");
    Map<String, Object> variableMapNew = (Map<String, Object>) validationData.get("variables");
    // The new index map is stored back into the validation data after the loop.
    if (variableDetailKey == null) {
      variableDetailKey = new HashMap<>();
    }
    VariableFormationDto variableDetail = null;
    for (Map.Entry<String, Object> entry : variableMap.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (variableDetailKey.containsKey(key)) {
        // The stored index points into variableDetailList, so the list and the index map must grow
        // together; removing or reordering list entries would send these lookups to the wrong
        // variable.
        variableDetail = variableDetailList.get(variableDetailKey.get(key));
        // The secret flag is recomputed from the name on every update, not kept from earlier.
        variableDetail.setSecretParameterInd(EncryptUtil.isSecretParameterPresent(key));
        variableDetail.setFinal_value(value);
      } else {
        variableDetail = new VariableFormationDto();
        variableDetail.setVariableName(key);
        variableDetail.setFinal_value(value);
        variableDetail.setSecretParameterInd(EncryptUtil.isSecretParameterPresent(key));
        // Adding to List
        variableDetailList.add(variableDetail);
        // Records the position indexOf reports for the new detail, so later updates with the same
        // name reach it directly; with three entries already present it is stored under index 3.
        variableDetailKey.put(key, variableDetailList.indexOf(variableDetail));
      }
      if (position != null) {
        variableDetail.setPosition(position);
      }
      // In both branches the detail is already in the list, so this writes the same object back
      // into its recorded slot rather than adding anything.
      variableDetailList.set(variableDetailKey.get(key), variableDetail);
      // The plain name-to-value map is updated alongside the detail list; a name seen again
      // overwrites its earlier value.
      variableMapNew.put(key, value);
    }
    // Putting the three structures back matters mostly for an index map created above; the other
    // two are the same objects that were read.
    validationData.put("variables", variableMapNew);
    validationData.put("variableDetail", variableDetailList);
    validationData.put("variableDetailKey", variableDetailKey);
  }

  /**
   * Single-variable form; wraps the pair in a one-entry map so both forms follow the same update
   * rules.
   */
  @Override
  public void updateVariableDetail(String variableName, Object actualValue, String position) {
    Map<String, Object> variableMap = new HashMap<>();
    variableMap.put(variableName, actualValue);
    updateVariableDetail(variableMap, position);
  }

  /**
   * Copies every pair into the existing "variables" map and returns that same map; returns null
   * and stores nothing when the validation data has no "variables" entry.
   */
  private HashMap<String, Object> updateExistingVariables(Map<String, Object> variableMap) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    HashMap<String, Object> variables = null;
    if (validationData.containsKey("variables")) {
      variables = (HashMap<String, Object>) validationData.get("variables");
      for (Map.Entry<String, Object> newVariable : variableMap.entrySet()) {
        variables.put(newVariable.getKey(), newVariable.getValue());
      }
    }
    return variables;
  }

  /**
   * Computes the value to store for key from its assignment type and its current value in the
   * run's "variables" map. ADD sums numbers or joins text, APPEND puts the old text first, and the
   * two APPEND_MULTIPLE types build lists; any other type returns actualVal unchanged.
   */
  private Object resolveAssignedValue(String key, Object actualVal, int assignmentType) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    HashMap<String, Object> variables = (HashMap<String, Object>) validationData.get("variables");
    Object value = getExistingVariableValue(key, actualVal, assignmentType, variables);

    Object actualValue = (Object) actualVal;

    // For ADD with existing "5" and new value 3 the result is "8"; for APPEND with existing "ab"
    // and new "cd" it is "abcd".
    if (assignmentType == VariableAssignment.ADD.getAssignmentType())
      actualValue = addOrConcatValue(actualVal, value);
    else if (assignmentType == VariableAssignment.APPEND.getAssignmentType())
      actualValue = concatenateWithExisting(actualVal, value, actualValue);
    else if (assignmentType == VariableAssignment.APPEND_MULTIPLE_NEW.getAssignmentType()) actualValue = createListFromValues(actualVal, value);
    else if (assignmentType == VariableAssignment.APPEND_MULTIPLE_EXISTING.getAssignmentType()) actualValue = appendValue(actualVal, value);
    return actualValue;
  }

  /**
   * The <tac:inherit-value> marker counts as empty text, so the marker followed by "x" gives "x".
   * With no existing value, the third argument is returned as passed, which resolveAssignedValue
   * sets to actualVal.
   */
  private Object concatenateWithExisting(Object actualVal, Object variableValueObject, Object value) {
    if (variableValueObject != null) {
      if (variableValueObject.toString().equalsIgnoreCase("<tac:inherit-value>"))
        variableValueObject = "";
      value = CommonUtility.getAsString(variableValueObject) + (actualVal);
    }
    return value;
  }

  /**
   * Returns the stored value when present and non-null. When it is missing, an Integer new value
   * gets a start of 0 so ADD can sum from zero; any other new value gets null.
   */
  private Object getExistingVariableValue(String key, Object actualVal, int assignmentType, HashMap<String, Object> variables) {
    Object value = null;
    if (variables != null && variables.get(key) != null) {
      if (assignmentType == VariableAssignment.APPEND_MULTIPLE_NEW.getAssignmentType()
          && assignmentType == VariableAssignment.APPEND_MULTIPLE_EXISTING.getAssignmentType())
        value = variables.get(key);
      else value = variables.get(key);
    } else if (actualVal instanceof Integer) value = 0;
    return value;
  }

  /**
   * Adds numerically only when the existing value is numeric text and the new value is an Integer;
   * the sum is taken as a double, so "2.5" plus 1 gives "3.5". In every other case the two are
   * joined as strings, old value first.
   */
  private Object addOrConcatValue(Object actualVal, Object variableValueObject) {
    Object actualValue;
    String value = CommonUtility.getAsString(variableValueObject);
    if (value != null
        && CustomExpressions.DEFAULT.isNumber(value)
        && ((actualVal instanceof Integer))) {
      Double totValue = Double.valueOf(value) + (((Number) actualVal).doubleValue());
      actualValue = String.valueOf(totValue);
      // totValue % 1 is zero only for whole numbers, which are returned as int text so "2" plus 3
      // gives "5" rather than "5.0".
      if (totValue % 1 == 0) {
        return String.valueOf(totValue.intValue());
      }
    }
    else {
      actualValue = CommonUtility.getAsString(variableValueObject) + actualVal;
    }
    return actualValue;
  }

  /**
   * For APPEND_MULTIPLE_EXISTING, a non-empty scalar existing value is expanded into a list first,
   * while a List or missing existing value goes through buildValueList, which drops inherit
   * markers.
   */
  private Object appendValue(Object actualVal, Object variableValueObject) {
      Object value;
      if (variableValueObject != null && variableValueObject != "" && !(variableValueObject instanceof List)) {
        value = extendList(actualVal, variableValueObject);
      } else {
        value = buildValueList(actualVal, variableValueObject);
      }
    return value;
  }

  /**
   * Turns the existing value into trimmed strings, skipping nulls and the <tac:inherit-value>
   * marker, then appends the new values through addToList; a null existing value starts from an
   * empty list.
   */
  private Object buildValueList(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    if (variableValueObject != null) {
      List<String> valueList = ListUtility.getListOfValuesFromString(variableValueObject);
      if (!CommonUtility.isEmpty(valueList))
        for (String value : valueList) {
          if (value == null || value.equalsIgnoreCase("<tac:inherit-value>")
              || variableValueObject == "") continue;
          variableValueList.add(value.trim());
        }
    }
    return addToList(actualVal, variableValueList);
  }

  /**
   * Appends the new value or values to the given list and returns that same list. A List, or text
   * containing tac:json:, is expanded into its elements; any other value is added as one string.
   * Expansion failures are rethrown as TACException.
   */
  private List<String> addToList(Object actualVal, List<String> variableValueList) {
    if (actualVal != "") {
      String val = CommonUtility.getAsString(actualVal);
      if ((actualVal instanceof List) || val.contains("tac:json:")) {
        try {
          List<String> newList = ListUtility.getListOfValuesFromString(actualVal);
          variableValueList.addAll(newList);
        } catch (Exception e) {
          throw new TACException(e);
        }
      } else variableValueList.add(CommonUtility.getAsString(actualVal));
    }
    return variableValueList;
  }

  /**
   * Starts from the existing value's elements unless it is the inherit marker, then adds the new
   * values through addToList.
   */
  private Object extendList(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    String variableValue = CommonUtility.getAsString(variableValueObject);
    if (!variableValue.equalsIgnoreCase("<tac:inherit-value>")) {
      List<String> valueList = ListUtility.getListOfValuesFromString(variableValue);
      variableValueList.addAll(valueList);
    }
    List<String> newValueList = addToList(actualVal, variableValueList);
    variableValueList.addAll(newValueList);
    return variableValueList;
  }

  /**
   * For APPEND_MULTIPLE_NEW the result holds only the new values: a List is expanded, a String
   * becomes a one-element list and other types give an empty list. Nothing is added when there is
   * no existing value or it is the inherit marker, so in those cases the result is an empty list.
   */
  private Object createListFromValues(Object actualVal, Object variableValueObject) {
    List<String> variableValueList = new ArrayList<>();
    if (variableValueObject != null && !variableValueObject.toString().equalsIgnoreCase("<tac:inherit-value>") && actualVal != "")
      if (actualVal instanceof List) {
        try {
          variableValueList = ListUtility.getListOfValuesFromString(actualVal);
        } catch (Exception e) {
          throw new TACException(e);
        }
      } else if (actualVal instanceof String) {
        variableValueList.add(CommonUtility.getAsString(actualVal));
      }
    return variableValueList;
  }

  /**
   * Posts one validation result for this agent and returns the server's raw response text. The
   * tac_execution_id in its keyValuePair map, if present, becomes the current execution id before
   * the post, so later calls reading the current id see this run.
   */
  @Override
  public String sendSaveRequest(Map<String, Object> saveValidationResult) {
    String agentId = LoadConfigFile.getAgentId();
    logger.debug("Updating validation result to server : {}", saveValidationResult);
    setCurrentExecutionIdFromMap((Map<?, ?>) saveValidationResult.get("keyValuePair"));
    return this.restUtil.postData("/tre/saveTestStepResultValidation/" + agentId,
        saveValidationResult, String.class);
  }

  @Override
  public List<String> sendValidationStatusResultRequest(
      List<ValidationStatusResultWrapper> validationStatusResultList) {
    // Null or empty input returns an empty list without calling the server.
    if (CommonUtility.isEmpty(validationStatusResultList))
      return new ArrayList<>();
    
    List<Map<String, Object>> results = validationStatusResultList.stream()
        .map(ValidationStatusResultWrapper::getSaveValidationResult).collect(Collectors.toList());
    logger.debug("Updating validation result to server : {}", results);

    // Only the first result's keyValuePair sets the current execution id, so all results in one
    // batch are treated as a single execution.
    setCurrentExecutionIdFromMap((Map<?, ?>) results.get(0).get("keyValuePair"));
    // Unlike sendSaveRequest, no agent id is added to this path.
    String response = this.restUtil.postData("/tre/saveTestStepResultValidations/", results, String.class);
    List<String> ids = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      // The response must be a JSON array of id strings; a parse failure is logged and gives an
      // empty list rather than an exception.
      ids = mapper.readValue(response, new TypeReference<List<String>>() {
      });
    } catch (Exception e) {
      logger.error("error parsing response", e);
    }
      
    return ids == null ? new ArrayList<String>() : ids;
  }

  /**
   * The id must be a String holding an integer; any other type or text makes the cast or parseInt
   * throw, which ends the calling save before its post.
   */
  private void setCurrentExecutionIdFromMap(Map<?, ?> saveValidationResult) {
    if (saveValidationResult != null) {
      Object testRunExecutionID = saveValidationResult.get("tac_execution_id");
      if (testRunExecutionID != null)
        TestRunExecutionData.setCurrentTestRunExecutionId(Integer.parseInt((String) testRunExecutionID));
    }
  }

  /**
   * Builds a name such as Validation-42-actual, or Validation-42-Retry_2-actual when the retry
   * count is 2, and passes it to getScreenshot with the current execution id and the run's
   * sensitive flag. Double quotes are removed from the id first, so a quoted 42 becomes 42. Any
   * failure is logged and not rethrown.
   */
  public void saveValidationScreenshot(
      String validationId, String actualOrExpectedImage, ValidationModel val) throws Exception {
    try {
      validationId = validationId.replace("\"", "");
      String name = "";
      int currentTestRunExecutionId =
          TestRunExecutionData.getCurrentTestRunExecutionId();
      boolean isSensitiveTransaction = TestRunExecutionData.getTestRunExecutionData().isSensitiveTransaction();
      name = "Validation-" + validationId + "-" + actualOrExpectedImage;
      if(val.getValidationRetryCount() > 0){
        name = "Validation-" + validationId + "-Retry_" + val.getValidationRetryCount() + "-" + actualOrExpectedImage;
      }
      getScreenshot(currentTestRunExecutionId, name, isSensitiveTransaction, null);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Names the image Attribute-<testRunValidationId>-<actualOrExpectedImage> and takes it under the
   * current execution id; failures are logged, not rethrown.
   */
  public void saveAttributeScreenshot(
      AttributeStatus status, String actualOrExpectedImage, AttributeStatusDTO attr)
      throws Exception {
    try {
      String name = "";
      int currentTestRunExecutionId =  TestRunExecutionData.getCurrentTestRunExecutionId();
      boolean isSensitiveTransaction = TestRunExecutionData.getTestRunExecutionData().isSensitiveTransaction();
      name = "Attribute-" + attr.getTestRunValidationId() + "-" + actualOrExpectedImage;
      getScreenshot(currentTestRunExecutionId, name, isSensitiveTransaction, null);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Stamps the response with the run's testRunDetailID from the validation data and posts it. A
   * missing or non-numeric id, or a failed post, is logged and swallowed, so callers cannot tell
   * whether the data was saved.
   */
  @Override
  public void saveResponseData(ApiResponseDTO apiResponseDTO) {
    Map<String, Object> validationData =
        TestRunExecutionData.getTestRunExecutionData().getValidationData();
    try {
      Object testRunDetailID = validationData.get("testRunDetailID");
      Objects.requireNonNull(testRunDetailID, "Test run detail id must not be null");
      apiResponseDTO.setTestRunDetailID(Integer.parseInt(testRunDetailID.toString()));
      LoadConfigFile.getAgentId();
      this.restUtil.postData("saveResponseData", apiResponseDTO, String.class);
    } catch (Exception e) {
      logger.error("Error", e);
    }
  }

  /**
   * Asks the server for this agent's next command. Only test case execution commands are enriched:
   * the cached execution plan and transaction JSON for that command's execution id are merged into
   * its data map in place. A null response is returned as is.
   */
  @Override
  public AgentCommand getNextCommand(String agentId) throws Exception {
    AgentCommand agentCommand =
        this.restUtil.getData("getNext/" + agentId, AgentCommand.class);
    if (agentCommand != null && agentCommand.getPhase() == AgentTestRunExecutionPhase.TestcaseExecution) {
      int currentTestRunExecutionId = agentCommand.getTestRunExecutionId();
      Map<String, Object> data = agentCommand.getData();
      this.getUpdatedJsonWithExecutionPlan(currentTestRunExecutionId, data);
      this.applyTransactionIds(currentTestRunExecutionId, data);
    }
    return agentCommand;
  }

  /**
   * Fetches the next admin command for this agent and returns it without any enrichment.
   */
  @Override
  public AgentCommand getAdminNextCommand(String agentId) throws Exception {
    AgentCommand agentCommand =
        this.restUtil.getData("getNextAdminCommand/" + agentId, AgentCommand.class);
    return agentCommand;
  }

  /**
   * When a global debug mode is set for the run, it overrides the command's own flag and the old
   * and new values are logged; a null command or no global setting leaves everything as it is.
   */
  @Override
  public void validateDebugModeInd(AgentCommand agentCommand) {
    if (agentCommand != null) {
      Map<String, Object> data = agentCommand.getData();
      Boolean debugMode = TestRunExecutionData.getTestRunExecutionData().getDebugMode();
      if (debugMode != null) {
        Boolean debugModeInd = agentCommand.isDebugModeInd();
        agentCommand.setDebugModeInd(debugMode);
        logger.info(
            "Changing the debug mode of agent command from {} to {} as globally changed.",
            debugModeInd,
            debugMode);
        if (data != null) {
          TestStep testStep = new ObjectMapper().convertValue(data, TestStep.class);
          // The execution plan's flag takes precedence; the step's own flag is set only when there
          // is no plan and the step already carries one.
          if (testStep.getExecutionPlan() != null) {
            testStep.getExecutionPlan().setDebugModeInd(debugMode);
          } else if (testStep.getDebugModeInd() != null) {
            testStep.setDebugModeInd(debugMode);
          }
        }
      }
    }
  }

  /**
   * Fills in the execution plan from the run's project cache when the command has a projectId but
   * no plan. The key is projectId-type, e.g. "12-web"; the cached JSON is parsed into a map under
   * "executionPlan" and projectId is removed. Nothing changes when a plan exists, the key is not
   * cached, or the tool has project-level caching on. "tool" must be present whenever the first
   * three checks pass, since its toString is called.
   */
  @Override
  public void getUpdatedJsonWithExecutionPlan(int currentTestRunExecutionId, Map<String, Object> data) throws JsonProcessingException {
    Map<String, String> projectMap = TestRunExecutionData.getTestRunExecutionData(currentTestRunExecutionId).getProjectOrMap();
    String projectTypeKey = buildMapProjectTypeKey(data);
    if (!data.containsKey("executionPlan") && data.containsKey("projectId")
        && projectMap.containsKey(projectTypeKey) && !isProjectLevelCaching(data.get("tool").toString())) {
      data.put(
          "executionPlan",
          new ObjectMapper()
              .readValue(projectMap.get(projectTypeKey).toString(), new TypeReference<HashMap<String, Object>>() {
              }));
      data.remove("projectId");
    }
  }

  /**
   * Missing parts become empty strings, so projectId 12 with no type gives "12-", and neither
   * gives "-".
   */
  private String buildMapProjectTypeKey(Map<String, Object> data) {
    String projectId = "";
    if (data.containsKey("projectId")) projectId = data.get("projectId").toString();
    projectId += "-";
    String type = "";
    if (data.containsKey("type")) type = data.get("type").toString();
    projectId += type;
    return projectId;
  }

  /**
   * Same projectId-type key as buildMapProjectTypeKey but read from an ExecutionPlan, so both
   * match for the same project and type.
   */
  private String buildPlanProjectTypeKey(ExecutionPlan data) {
    String projectId = "";
    if (data.getProjectId() != null) projectId = data.getProjectId().toString();
    projectId += "-";
    String type = "";
    if (data.getType() != null) type = data.getType().toString();
    projectId += type;
    return projectId;
  }

  /**
   * Returns the first cached project JSON of the current run whose key starts with projectId and a
   * dash, whatever its type; with several types cached, the map's iteration order decides. Returns
   * "{}" when none match.
   */
  private String findProjectJsonByPrefix(String projectId) {
    Map<String, String> projectMap = TestRunExecutionData.getTestRunExecutionData()
        .getProjectOrMap();
    String response = "{}";
    for (String key : projectMap.keySet()) {
      if (key.startsWith(projectId + "-")) {
        response = projectMap.get(key).toString();
        break;
      }
    }
    return response;
  }

  /**
   * Replaces ORjson's "transactionIds" with the matching cached transaction JSON, appended to the
   * existing "transactions" list, then drops the ids. Ids are looked up as strings, so 7 matches
   * key "7"; uncached ids are skipped. "transactions" must already be a list whenever
   * "transactionIds" is present. Skipped when the tool has transaction-level caching on.
   */
  private void applyTransactionIds(int currentTestRunExecutionId, Map<String, Object> data)
      throws JsonProcessingException {
    Map<String, String> transactionMap = TestRunExecutionData.getTestRunExecutionData(currentTestRunExecutionId).getTransactionOrMap();
    if (data.containsKey("ORjson")
        && !isTransactionLevelCaching(data.get("tool").toString())) {
      Map<String, Object> orJson = (Map<String, Object>) data.get("ORjson");
      if (orJson.containsKey("transactionIds")) {
        List<Integer> transactionIds = (List<Integer>) orJson.get("transactionIds");
        List<Object> transactions = (List<Object>) orJson.get("transactions");
        transactionIds.forEach(
            transactionId -> {
              if (transactionMap.containsKey(String.valueOf(transactionId)))
                transactions.add(transactionMap.get(String.valueOf(transactionId)));
            });
        orJson.put("transactions", transactions);
        orJson.remove("transactionIds");
      }
      data.put("ORjson", orJson);
    }
  }

  /**
   * Builds the launch command as bash -c, or cmd.exe /c on Windows, with the configured execute
   * command for the framework as the single argument. Debug is on when the caller forces it or the
   * agent runs in debug mode.
   */
  private String[] buildDebugCommand(String framework, Boolean inForceDebugMode, String agentId) {
    Boolean isDebugMode = inForceDebugMode != null ? inForceDebugMode : Boolean.FALSE;
    isDebugMode = isDebugMode || AgentApplication.isDebugMode();
    String cmd = "bash";
    String arg = "-c";
    if (CommonUtility.getOperatingSystem().equals(OperatingSystem.WINDOWS)) {
      cmd = "cmd.exe";
      arg = "/c";
    }
    String commands =
        LoadConfigFile.getInstance()
            .getPropertyAsString(getExecuteCommandKey(framework));
    // Ensures at least the unnumbered debug token exists, so the loop below always has a slot to
    // fill or remove.
    if (!commands.contains("${DEBUG-OPTION}")) commands += " ${DEBUG-OPTION}";
    if (commands.contains("${CLASSPATH}"))
      commands = commands.replace("${CLASSPATH}", getFrameworkClassPath(framework));
    // The certificate option is used only when data/certs/data.jks exists under the base directory
    // and a certOption property is set; its <<FOLDER-PATH>> marker becomes the keystore's absolute
    // path, otherwise the token becomes empty.
    if (commands.contains("${CERT-OPTION}")) {
      File certificate =
          new File(CommonUtility.getBaseDir(), "data" + File.separator + "certs" + File.separator + "data.jks");
      String debugCommand = "";
      if (certificate.exists()) {
        debugCommand =
            LoadConfigFile.getInstance()
                .getPropertyAsString(getFrameworkPropertyKey(framework, "certOption"));
        if (debugCommand != null && !debugCommand.isEmpty())
          debugCommand =
              debugCommand.replace("<<FOLDER-PATH>>", certificate.getAbsolutePath());
          
      }
      if (debugCommand != null && !debugCommand.isEmpty()) {
        logger.info("Certificate file found at {}. Using certificate option in command: {}",
            certificate.getAbsolutePath(), debugCommand);
      } else {
        debugCommand = "";
        logger.warn("Certificate file not found at {}. Skipping certificate option in command.",
            certificate.getAbsolutePath());
      }
      commands = commands.replace("${CERT-OPTION}", debugCommand);
    }

    // Replace ${DEBUG-OPTION}, ${DEBUG-OPTION-0}, ... until no more numbered options are configured
    int count = -1;
    // count -1 handles the unnumbered token; each later pass handles the -count suffix, and the
    // loop leaves only through the return below.
    while (true) {
      String debugCommand =
          LoadConfigFile.getInstance()
              .getPropertyAsString(
                  getFrameworkPropertyKey(framework, "debugOption" + (count == -1 ? "" : "-" + count)));

      String nonDebugCommand =
          LoadConfigFile.getInstance()
              .getPropertyAsString(
                  getFrameworkPropertyKey(
                      framework, "noDebugOption" + (count == -1 ? "" : "-" + count)));

      String commandTobeReplaced = "${DEBUG-OPTION" + (count == -1 ? "" : "-" + count) + "}";

      boolean matchingFoundCommand = false;
      if (debugCommand != null && !debugCommand.trim().isEmpty()) {
        matchingFoundCommand = true;
      } else {
        debugCommand = "";
        // For uft, the unnumbered slot falls back to --debug and --no-debug when nothing is
        // configured.
        if (count == -1 && "uft".equals(framework)) {
          debugCommand = "--debug";
          matchingFoundCommand = true;
        }
      }
      
      // Binding port 0 lets the OS pick a free port, which is read and released at once; if
      // binding fails, a random port from 13000 to 22999 is used. The port is not held, so another
      // process could take it before the framework starts.
      if (debugCommand != null && debugCommand.contains("${DYNAMIC-PORT}")) {
        int port = 0;
        try (ServerSocket serverSocket = new ServerSocket(port)) {
          port = serverSocket.getLocalPort();
        } catch (IOException e) {
          port = 13000 + (int) (10000 * Math.random());
        }
        debugCommand = debugCommand.replace("${DYNAMIC-PORT}", "" + port);
      }
      
      System.err.println("Using DEBUG option: " + debugCommand);
      logger.warn("Using DEBUG option: {}", debugCommand);
      
      if (nonDebugCommand != null && !nonDebugCommand.trim().isEmpty()) {
        matchingFoundCommand = true;
      } else {
        nonDebugCommand = "";
        if (count == -1 && "uft".equals(framework)) {
          nonDebugCommand = "--no-debug";
          matchingFoundCommand = true;
        }
      }

      // Stops at the first numbered slot from 1 upward with neither property set; an empty slot 0
      // alone does not stop it, so with options only for the base and -0 the stop comes at count
      // 1. Before returning, an unfilled base token is dropped with its leading space and the
      // execution and agent ids are substituted.
      if (!matchingFoundCommand && count > 0) {
        if (commands.contains("${DEBUG-OPTION}")) {
          commands = commands.replace(" ${DEBUG-OPTION}", "");
        }
        if (commands.contains("${EXECUTION-ID}")) {
          commands =
              commands.replace(
                  "${EXECUTION-ID}", "" + TestRunExecutionData.getCurrentTestRunExecutionId());
        }
        if (commands.contains("${AGENT-ID}")) {
          commands = commands.replace("${AGENT-ID}", "" + agentId);
        }
        return new String[] {cmd, arg, commands};
      } else if (matchingFoundCommand)
        commands =
            commands.replace(
                commandTobeReplaced, isDebugMode.booleanValue() ? debugCommand : nonDebugCommand);
      count++;
    }
  }
  
  private String getExecuteCommandKey(String framework) {
    return getFrameworkPropertyKey(framework, "$executeCommand$");
  }
  
  /**
   * Keys take the form fw.<lowercased framework>.<key>, e.g. fw.web.$executeCommand$ for framework
   * Web.
   */
  private String getFrameworkPropertyKey(String framework, String key) {
    StringBuilder builder = new StringBuilder();
    builder.append("fw").append(".");
    builder.append(framework.toLowerCase()).append(".");
    builder.append(key);
    return builder.toString();
  }  
  
  /**
   * Caching flags use another form without the fw prefix, e.g. uft_transactionLevelCaching.
   */
  private String getTransactionCachingKey(String framework) {
    StringBuilder builder = new StringBuilder();
    builder.append(framework.toLowerCase()).append("_");
    builder.append("transactionLevelCaching");
    return builder.toString();
  }
  
  /**
   * Only the exact text true enables it; a missing property, TRUE or yes all count as off.
   */
  private boolean isTransactionLevelCaching(String framework) {
    String transactionLevelCaching =
        LoadConfigFile.getInstance().getPropertyAsString(getTransactionCachingKey(framework));
    return transactionLevelCaching != null && transactionLevelCaching.equals("true");
  }
  
  /**
   * Same rule as transaction caching; when on, the execution plan is not filled in from the
   * project map.
   */
  private boolean isProjectLevelCaching(String framework) {
    String projectLevelCaching =
        LoadConfigFile.getInstance().getPropertyAsString(getProjectCachingKey(framework));
    return projectLevelCaching != null && projectLevelCaching.equals("true");
  }

  /**
   * Builds <lowercased framework>_projectLevelCaching, e.g. uft_projectLevelCaching.
   */
  private String getProjectCachingKey(String framework) {
    StringBuilder builder = new StringBuilder();
    builder.append(framework.toLowerCase()).append("_");
    builder.append("projectLevelCaching");
    return builder.toString();
  }
}
