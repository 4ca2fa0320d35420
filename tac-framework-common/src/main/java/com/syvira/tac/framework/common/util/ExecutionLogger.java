/*
 * Sends messages to a dedicated SLF4J logger named EXECUTION and, optionally, also to a caller's
 * logger. It lets that logger be pointed at a new log file at run time. startLogging first
 * detaches and stops any earlier EXECUTION appender, then builds a file appender in the shared
 * Log4j 2 configuration and attaches it, so each call switches the output file. All state lives in
 * static fields and the global logger context.
 */
package com.syvira.tac.framework.common.util;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionLogger {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionLogger.class);
    /**
     * One name serves as both the appender name and the logger name, so stopLogging and
     * startLogging find both by the same key.
     */
    private static final String appenderName = "EXECUTION";
    private static final Logger executionLogger = LoggerFactory.getLogger(appenderName);

    public ExecutionLogger() {
    }

    public static Logger getExecutionLogger() {
        return executionLogger;
    }

    /**
     * The execution log always gets the message. If gLogger is null, only the execution log is
     * written. warn and error follow the same pattern.
     */
    public static void info(Logger gLogger, String msg, Object... values) {
        executionLogger.info(msg, values);
        if (gLogger != null) {
            gLogger.info(msg, values);
        }

    }

    public static void warn(Logger gLogger, String msg, Object... values) {
        executionLogger.warn(msg, values);
        if (gLogger != null) {
            gLogger.warn(msg, values);
        }

    }

    public static void error(Logger gLogger, String msg, Object... values) {
        executionLogger.error(msg, values);
        if (gLogger != null) {
            gLogger.error(msg, values);
        }

    }

    /**
     * Does nothing when no appender named EXECUTION is registered, as on the first startLogging
     * call.
     */
    private static void stopLogging() {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        logger.info("Stopping logging.");
        final Appender appender = config.getAppender(appenderName);
        if (appender != null) {
            LoggerConfig loggerConfig = config.getLoggerConfig(appenderName);
            if (loggerConfig != null) {
                loggerConfig.removeAppender(appenderName);
            }

            // stop the detached appender after a short delay so pending events are written
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        // An interrupt only shortens the wait, and the appender is still stopped
                        // afterwards.
                        TimeUnit.MILLISECONDS.sleep(500L);
                    } catch (InterruptedException e) {
                    }

                    appender.stop();
                    logger.info("Logging completed");
                }
            };
            // Runs on its own thread, so the caller does not wait the half second.
            Thread t = new Thread(r);
            t.start();
        }

    }

    public static void startLogging(String logFileName) {
        File logFile = new File(logFileName);
        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }
        // The old appender is detached before the new one is built, and it keeps running for about
        // half a second after this returns.
        stopLogging();
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        Layout<?> layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("%d{ISO8601} - %msg%n")
                .withAlwaysWriteExceptions(true).build();
        String fullFileName = logFile.getAbsolutePath();
        // Appends to any existing file and buffers 4096 bytes but flushes after each event. It
        // uses no file locking and does not ignore exceptions.
        FileAppender.Builder<?> builder = ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) ((FileAppender.Builder) FileAppender
                .newBuilder().withAppend(true)
                .setBufferedIo(true))
                        .setBufferSize(4096))
                        .setConfiguration(config))
                        .withFileName(fullFileName))
                        .setIgnoreExceptions(false))
                        .setImmediateFlush(true))
                        .setLayout((Layout) layout))
                        .withLocking(false))
                        .setName(appenderName));
        Appender appender = builder.build();
        appender.start();
        // Removes any old entry under the same name first, so the configuration's appender map
        // points at the new appender.
        config.getAppenders().remove(appenderName);
        config.addAppender(appender);
        // getLoggerConfig returns the closest matching logger configuration. If no EXECUTION
        // logger is configured, the appender is attached to an ancestor such as the root.
        config.getLoggerConfig(appenderName).addAppender(appender, null, null);
        logger.info("Logging to file: {}", fullFileName);
    }
}
