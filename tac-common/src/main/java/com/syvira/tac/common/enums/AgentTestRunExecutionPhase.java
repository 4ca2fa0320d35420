/*
 * Plain constants naming the testcase and test run phases an agent reports.
 */
package com.syvira.tac.common.enums;

/**
 * The Enum AgentTestRunExecutionPhase.
 */
public enum AgentTestRunExecutionPhase {

  TestcaseStarted,

  TestcaseExecution,

  TestcaseEnd,

  TestRunStarted,

  TestRunCompleted,
  
  TestRunAborted
}
