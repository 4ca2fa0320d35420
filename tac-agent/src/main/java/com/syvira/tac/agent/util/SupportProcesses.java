/*
 * Starts helper processes whose command lines come from agent properties named "process." plus a
 * process name. Each command is wrapped in "bash -c", or "cmd.exe /c" on Windows, passed through
 * ProcessUtil so a local Java can be used, and started in AgentController.home. Its output and
 * error streams are logged under the name plus ".STDOUT" or ".STDERR". A failure to start is
 * logged and yields a null Process.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.agent.controller.AgentController;
import com.syvira.tac.common.enums.OperatingSystem;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.LoggerUtil;
import com.syvira.tac.common.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportProcesses {
    private static final Logger logger = LoggerFactory.getLogger(SupportProcesses.class);

    private static Process runProcess(String process) {
        List<String> commands = new ArrayList<>();
        String command = LoadConfigFile.getInstance().getPropertyAsString("process." + process);
        String shellPath = "bash", shellArg = "-c";
        if (CommonUtility.getOperatingSystem().equals(OperatingSystem.WINDOWS)) {
            shellPath = "cmd.exe";
            shellArg = "/c";
        }
        commands = ProcessUtil.useLocalJavaIfAvailable(ProcessUtil.getCommandLineArguments(shellPath, shellArg, command));
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        processBuilder.directory(new File(AgentController.home));
        Process p = null;
        try {
            p = processBuilder.start();
            LoggerUtil.inheritIO(process + ".STDOUT", false, p.getInputStream(), logger);
            LoggerUtil.inheritIO(process + ".STDERR", true, p.getErrorStream(), logger);
        } catch(IOException e) {
            logger.error("Error starting process for {}", process, e);
        }
        return p;
    }

    /**
     * Returns true whether or not the process started, and the Process handle is not kept.
     */
    static boolean startProcess(String name) {
        runProcess(name);
        return true;
    }
    
    public static boolean startPreventLockProcess() {
        return startProcess("preventlock");
    }
    public static boolean startRdcDisconnectProcess() {
        return startProcess("rdc-disconnect");
    }
    
}
