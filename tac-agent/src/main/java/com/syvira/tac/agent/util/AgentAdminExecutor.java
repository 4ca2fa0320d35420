package com.syvira.tac.agent.util;

import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.exception.TACException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is used to get admin commands from the server and process them accordingly.
 */

public class AgentAdminExecutor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(AgentAdminExecutor.class);

    /**
     * Execution continue flag.
     */
    volatile boolean flag = true;

    /**
     * Spring auto wired object.
     */
    @Autowired
    AgentService agentService;
    /**
     * Rest invoking utility.
     */
    @Autowired
    RestUtil restUtil;

    /**
     * Agent executor.
     */
    AgentExecutor agentExecutor;
    /**
     * Set by run() to the polling thread so stopExecution can wait for it. It stays null until
     * run() starts, and then stopExecution does not join.
     */
    private volatile Thread thread;

    /**
     * Creates the admin executor for the given agent executor.
     *
     * @param agentExecutor Agent executor.
     */
    public AgentAdminExecutor(AgentExecutor agentExecutor) {
        this.agentExecutor = agentExecutor;
    }

    /**
     * This method is used to stop the Agent admin executor.
     */
    public void stopExecution() {
        // The loop checks the volatile flag before each poll, so a command already being processed
        // finishes before the thread exits and join returns.
        flag = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {
                logger.error("Error while joining the admin agent.", e);
            }
        }
        logger.info("Agent admin executor - Stopped.");
    }

    @Override
    public void run() {
        String agentId = agentExecutor.getAgentId();
        // Stored before polling begins, so later reads of the agent id see it, for example the
        // sender id on pause and resume commands.
        LoadConfigFile.setAgentId(agentId);
        thread = Thread.currentThread();
        AgentCommand agentAdminCommand = null;
        try {
            while (flag) {
                // Failures are logged for each iteration and polling continues. Only clearing the
                // flag ends the loop.
                try {
                    agentAdminCommand = agentService.getAdminNextCommand(agentId);
                    // A null command means nothing is pending, and the loop polls again after 5
                    // seconds.
                    if (agentAdminCommand != null) {
                        logger.info("Communicate serverWeb and get next agent admin command.");
                        logger.info("agentAdminCommand: {}", agentAdminCommand);
                        agentExecutor.processAgentCommand(agentId, agentAdminCommand);
                    } else {
                        Thread.sleep(5000);
                    }
                } catch (TACException e) {
                    logger.error("Inside AgentAdminExecutor.run.while.TACException: {}", e.getMessage());
                } catch (Exception e) {
                    logger.error("Inside AgentAdminExecutor.run.while: ", e);
                }
            }
        } catch (Exception e) {
            logger.error("Inside AgentExecutor.run: ", e);
        }
    }

}
