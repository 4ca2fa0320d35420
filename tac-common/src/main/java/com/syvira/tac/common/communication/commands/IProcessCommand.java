package com.syvira.tac.common.communication.commands;

/**
 * The Interface IProcessCommand.
 */
public interface IProcessCommand {

  /**
   * Process.
   *
   * @param command the command
   */
  void process(BaseCommand command);

  /**
   * Process timeout.
   *
   * @param timoutCommand the timout command
   * @param command the command
   */
  void processTimeout(BaseCommand timoutCommand, BaseCommand command);
}
