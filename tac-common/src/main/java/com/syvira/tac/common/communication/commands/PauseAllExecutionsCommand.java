/*
 * A command that asks for all executions to pause. It carries a one-minute default timeout and
 * names ResumeAllExecutions as its timeout command.
 */
package com.syvira.tac.common.communication.commands;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The class PauseAllExecutionsCommand.
 * 
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PauseAllExecutionsCommand extends BaseCommand {



  /**
   * Instantiates a new pause all executions command.
   */
  public PauseAllExecutionsCommand() {}

  @Override
  public String getCommandName() {
    return "PauseAllExecutions";
  }

  @Override
  public long getDefaultTimeoutInMillis() {
    // 60 * 1000 = 60000 milliseconds, one minute.
    return 60 * 1000;
  }
  @Override
  public String getTimeoutCommandName() {
    return "ResumeAllExecutions";
  }

}
