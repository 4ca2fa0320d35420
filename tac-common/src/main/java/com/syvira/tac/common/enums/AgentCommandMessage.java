/*
 * Plain constants naming the commands exchanged with an agent, from registration and property
 * updates through execution, debugging, upgrade and file browsing.
 */
package com.syvira.tac.common.enums;

public enum AgentCommandMessage {

  UnregisterAgent,

  GetAgentProperties,

  UpdateAgentProperites,

  TestRunExecution,

  FrameworkShutdown,
  
  Wait,
  
  Abort,
  
  SwitchTo,
  
  StartDebug,
  
  StopDebug,
  
  Pause,
  
  Resume,
  
  UpgradeVersion,
  
  WorkflowExecution,

  DQVConnection,
  
  FileBrowseList,
  
  FileBrowsePreview
}
