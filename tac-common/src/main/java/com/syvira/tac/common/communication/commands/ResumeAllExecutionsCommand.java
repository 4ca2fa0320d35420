/*
 * A command that asks for all executions to resume. It reports a zero default timeout and no
 * timeout command name.
 */
package com.syvira.tac.common.communication.commands;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The class ResumeAllExecutionsCommand.
 * 
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ResumeAllExecutionsCommand extends BaseCommand {



  /**
   * Instantiates a new resume all executions command.
   */
  public ResumeAllExecutionsCommand() {}

  @Override
  public String getCommandName() {
    return "ResumeAllExecutions";
  }

  @Override
  public long getDefaultTimeoutInMillis() {
    return 0;
  }
  @Override
  public String getTimeoutCommandName() {
    // Returns null, whereas PauseAllExecutionsCommand returns this command's name as its timeout
    // command.
    return null;
  }

}
