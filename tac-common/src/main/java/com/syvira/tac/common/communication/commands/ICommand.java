package com.syvira.tac.common.communication.commands;

/**
 * The Interface ICommand.
 */
public interface ICommand {

  /**
   * Gets the command name.
   *
   * @return the command name
   */
  String getCommandName();

  /**
   * Gets the default timeout in millis.
   *
   * @return the default timeout in millis
   */
  long getDefaultTimeoutInMillis();
  /**
   * Name of the command tied to this one's timeout; null means there is none.
   */
  public String getTimeoutCommandName();
}
