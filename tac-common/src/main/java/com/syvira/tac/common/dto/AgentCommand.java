/*
 * Carries one instruction to an agent as a JSON object: a message type and phase, run and test
 * case ids, tool and browser settings, a free-form data map and iteration details. Several
 * constructors delegate to the twelve-argument one, each filling only the fields its case needs
 * and leaving the rest null or zero. Each instance gets a random correlation id when it is
 * created. Null fields are left out of the JSON, and getDataAsTestStep turns the data map into a
 * TestStep on demand.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.enums.AgentCommandMessage;
import com.syvira.tac.common.enums.AgentTestRunExecutionPhase;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgentCommand {

  /**
   * Jackson builds the object through the no-argument constructor first, so an incoming
   * correlationId overwrites this one. A message without it keeps a fresh random id.
   */
  private String correlationId = UUID.randomUUID().toString();
  private AgentCommandMessage msg;
  private AgentTestRunExecutionPhase phase;
  private int testRunExecutionId;
  /**
   * No constructor sets this field. The workflow constructor stores its id in testRunExecutionId,
   * so runExecutionId stays 0 unless setRunExecutionId is called.
   */
  private int runExecutionId;
  private int testCaseId;
  private String workflowTrid;
  private String tool;
  private Boolean debugModeInd;
  private String browser;
  private String testRunName;
  private String testName;
  private Map<String, Object> data;
  private int testRunIterationTotalCount;
  private int assetIterationTotalCount;
  private Map<String, Object> initialParameters;
  
  TestRunIterationDetailDTO testRunIterationDetail;

  public AgentCommand() {}

  public AgentCommand(AgentCommandMessage msg) {
    this.msg = msg;
  }

  public AgentCommand(AgentCommandMessage msg, Map<String, Object> data) {
    this.msg = msg;
    this.data = data;
  }

  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int testRunExecutionId) {
    // Delegates with testCaseId 0 and every other field null.
    this(msg, phase, testRunExecutionId, 0, null, null, null, null, null, null, null, null);
  }
  
  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int testRunExecutionId, int testCaseId, Map<String, Object> data, String testRunName, String testName) {
    this(msg, phase, testRunExecutionId, testCaseId, null, null, null, null, data, testRunName, testName, null);
  }
  
  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int testRunExecutionId, int testCaseId, String tool, boolean debugModeInd, String browser, 
      String testRunName, String testName, TestRunIterationDetailDTO testRunIterationDetail) {
    // The primitive debugModeInd is boxed on the way through, so commands built here always have a
    // non-null debugModeInd.
    this(msg, phase, testRunExecutionId, testCaseId, null, tool, debugModeInd, browser, null, 
        testRunName, testName, testRunIterationDetail);
  }
  
  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int runExecutionId, String workflowTrid, Map<String, Object> data, String tool) {
    // The runExecutionId argument lands in the testRunExecutionId slot, and testCaseId becomes 0.
    this(msg, phase, runExecutionId, 0, workflowTrid, tool, null, null, data, null, null, null);
  }

  /**
   * Assigns its four fields directly rather than delegating. Every other field keeps its default
   * of null or 0.
   */
  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int testRunExecutionId, Map<String, Object> data) {
    this.msg = msg;
    this.phase = phase;
    this.testRunExecutionId = testRunExecutionId;
    this.data = data;
  }

  /**
   * Does not touch runExecutionId, the two iteration counts or initialParameters. Those are set
   * only through their setters.
   */
  public AgentCommand(AgentCommandMessage msg, AgentTestRunExecutionPhase phase,
      int testRunExecutionId, int testCaseId, String workflowTrid, String tool,
      Boolean debugModeInd, String browser, Map<String, Object> data, String testRunName, String testName, TestRunIterationDetailDTO testRunIterationDetail) {
    this.msg = msg;
    this.phase = phase;
    this.testRunExecutionId = testRunExecutionId;
    this.testCaseId = testCaseId;
    this.workflowTrid = workflowTrid;
    this.tool = tool;
    this.debugModeInd = debugModeInd;
    this.browser = browser;
    this.data = data;
    this.testRunName = testRunName;
    this.testName = testName;
    this.testRunIterationDetail = testRunIterationDetail;
  }

  public AgentCommandMessage getMsg() {
    return msg;
  }

  public void setMsg(AgentCommandMessage msg) {
    this.msg = msg;
  }

  public AgentTestRunExecutionPhase getPhase() {
    return phase;
  }

  public void setPhase(AgentTestRunExecutionPhase phase) {
    this.phase = phase;
  }

  public int getTestRunExecutionId() {
    return testRunExecutionId;
  }

  public void setTestRunExecutionId(int testRunExecutionId) {
    this.testRunExecutionId = testRunExecutionId;
  }

  public int getTestCaseId() {
    return testCaseId;
  }

  public void setTestCaseId(int testCaseId) {
    this.testCaseId = testCaseId;
  }

  public String getTool() {
    return tool;
  }

  public void setTool(String tool) {
    this.tool = tool;
  }

  public Boolean isDebugModeInd() {
    // Maps a null field to false. For example, a command built by the three-argument constructor
    // returns false here, not null.
    return debugModeInd != null && debugModeInd;
  }

  public void setDebugModeInd(Boolean debugModeInd) {
    this.debugModeInd = debugModeInd;
  }

  public String getBrowser() {
    return browser;
  }

  public void setBrowser(String browser) {
    this.browser = browser;
  }

  public Map<String, Object> getData() {
    return data;
  }

  @JsonIgnore
  public TestStep getDataAsTestStep() {
    if (data == null)
      return null;

    // Builds a new mapper on each call. convertValue maps the keys onto TestStep properties and
    // throws IllegalArgumentException if the map cannot be converted.
    ObjectMapper mapper = new ObjectMapper();
    TestStep ret = mapper.convertValue(data, TestStep.class);
    return ret;
  }

  public void setData(Map<String, Object> data) {
    this.data = data;
  }

  public String getTestName() {
    return testName;
  }

  public void setTestName(String testName) {
    this.testName = testName;
  }

  public String getTestRunName() {
    return testRunName;
  }

  public void setTestRunName(String testRunName) {
    this.testRunName = testRunName;
  }

  
  public int getTestRunIterationTotalCount() {
    return testRunIterationTotalCount;
  }

  
  public void setTestRunIterationTotalCount(int testRunIterationTotalCount) {
    this.testRunIterationTotalCount = testRunIterationTotalCount;
  }

  
  public int getAssetIterationTotalCount() {
    return assetIterationTotalCount;
  }

  
  public void setAssetIterationTotalCount(int assetIterationTotalCount) {
    this.assetIterationTotalCount = assetIterationTotalCount;
  }

  
  public Map<String, Object> getInitialParamaters() {
    return initialParameters;
  }

  
  public void setInitialParamaters(Map<String, Object> initialParameters) {
    this.initialParameters = initialParameters;
  }

  
  public TestRunIterationDetailDTO getTestRunIterationDetail() {
    return testRunIterationDetail;
  }

  
  public void setTestRunIterationDetail(TestRunIterationDetailDTO testRunIterationDetail) {
    this.testRunIterationDetail = testRunIterationDetail;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // The output labels the data map as testData. It omits correlationId, workflowTrid,
    // runExecutionId and testName.
    builder.append("AgentCommand [msg=").append(msg).append(", phase=").append(phase)
        .append(", testRunExecutionId=").append(testRunExecutionId).append(", testCaseId=")
        .append(testCaseId).append(", tool=").append(tool).append(", debugModeInd=")
        .append(debugModeInd).append(", browser=").append(browser).append(", testData=")
        .append(data).append(", testRunName=").append(testRunName)
        .append(", testRunIterationTotalCount=").append(testRunIterationTotalCount)
        .append(", assetIterationTotalCount=").append(assetIterationTotalCount)
        .append(", initialParameters=").append(initialParameters).append(", testRunIterationDetail=")
        .append(testRunIterationDetail).append("]");
    return builder.toString();
  }
  
}
