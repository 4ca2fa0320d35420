/*
 * Routes pause-all and resume-all commands to the master agent executor's matching methods and
 * silently ignores any other command type. On a timeout, the timeout command goes through the same
 * routing, and the original command is then removed from the multicast receiver by its unique
 * reference id.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.common.communication.MulticastCommandReceiver;
import com.syvira.tac.common.communication.commands.BaseCommand;
import com.syvira.tac.common.communication.commands.IProcessCommand;
import com.syvira.tac.common.communication.commands.PauseAllExecutionsCommand;
import com.syvira.tac.common.communication.commands.ResumeAllExecutionsCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentInterProcessCommandImpl implements IProcessCommand {

    @Autowired
    private MasterAgentExecutor masterAgentExecutor;

    @Autowired
    private MulticastCommandReceiver multicastCommandReceiver;

    @Override
    public void process(BaseCommand baseCommand) {
        if (baseCommand instanceof PauseAllExecutionsCommand) {
            masterAgentExecutor.pauseAllAgentExecutors(baseCommand);
        } else if (baseCommand instanceof ResumeAllExecutionsCommand) {
            masterAgentExecutor.resumeAllAgentExecutors(baseCommand);
        }
    }

    @Override
    public void processTimeout(BaseCommand command, BaseCommand timeoutCommand) {
        // Only pause-all or resume-all timeout commands have any effect. Removal still follows
        // either way.
        process(timeoutCommand);
        multicastCommandReceiver.removeCommandByUniqueId(command.getUniqueReferenceId());
    }

}
