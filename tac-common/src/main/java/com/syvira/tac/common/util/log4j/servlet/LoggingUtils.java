package com.syvira.tac.common.util.log4j.servlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Logging utility class used for log4j. Looks up appenders and loggers of the current log4j configuration.
 */
abstract class LoggingUtils {
    /**
     * Get a list of file appenders available in the current log4j configuration.

     * @return List of file appenders.
     */
    public static synchronized List getFileAppenders(){
        // Raw list of Appender objects, in the iteration order of the configuration's appender
        // map. It is empty when no file-based appender is configured.
        List appenders = new ArrayList();
        // The cast assumes log4j-core is the active implementation. Any other LoggerContext type
        // throws ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Collection<Appender> values = loggerContext.getConfiguration().getAppenders().values();
        for(Appender appender : values){
            // Each type is tested on its own because the two rolling appenders are not
            // FileAppender subclasses. A FileAppender check alone would miss them.
            if (appender instanceof FileAppender || appender instanceof RollingFileAppender
                    || appender instanceof RollingRandomAccessFileAppender) {
                appenders.add(appender);
            }
        }
        return appenders;
    }

    /**
     * Get a file appender available in the current log4j configuration by appenderName.

     * @param appenderName
     *            - Name of the file appender
     * @return the matching file appender, or null if none is found.
     */
    public static synchronized FileAppender getFileAppender(String appenderName){
        // This lookup matches only plain FileAppender. Rolling appenders need the two lookups
        // below, even when they have the same name.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Collection<Appender> values = loggerContext.getConfiguration().getAppenders().values();
        for(Appender appender : values){
            // A null appenderName never matches, so the method returns null. The first appender
            // with the name wins.
            if (appender instanceof FileAppender && appender.getName().equals(appenderName)) {
                return (FileAppender)appender;
            }
        }
        return null;
    }

    /**
     * Get a RollingFileAppender available in the current log4j configuration by appenderName.

     * @param appenderName
     *            - Name of the file appender
     * @return the matching rolling file appender, or null if none is found.
     */
    public static synchronized RollingFileAppender getRollingFileAppender(String appenderName){
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Collection<Appender> values = loggerContext.getConfiguration().getAppenders().values();
        for(Appender appender : values){
            if (appender instanceof RollingFileAppender && appender.getName().equals(appenderName)) {
                return (RollingFileAppender)appender;
            }
        }
        return null;
    }

    /**
     * Get a RollingRandomAccessFileAppender available in the current log4j configuration by appenderName.

     * @param appenderName
     *            - Name of the file appender
     * @return the matching rolling random access file appender, or null if none is found.
     */
    public static synchronized RollingRandomAccessFileAppender getRollingRandomFileAppender(String appenderName){
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Collection<Appender> values = loggerContext.getConfiguration().getAppenders().values();
        for(Appender appender : values){
            if (appender instanceof RollingRandomAccessFileAppender
                    && appender.getName().equals(appenderName)) {
                return (RollingRandomAccessFileAppender)appender;
            }
        }
        return null;
    }

    /**
     * Check if the loggerName is available in the given list of loggers.

     * @param loggers
     *            - List of Loggers
     * @param loggerName
     *            - Name of the logger
     * @return true if the loggerName is available in the list, false
     *         if the loggerName is not available.
     */
    public static boolean contains(List loggers, String loggerName) {
        // Every element must be a LoggerConfig, as getLoggers returns; any other element type
        // throws ClassCastException. The name match is exact and case-sensitive.
        for (int i = 0; i < loggers.size(); i++) {
            if (((LoggerConfig) loggers.get(i)).getName().equals(loggerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of loggers defined in the current log4j configuration.

     * @return List of loggers sorted by name.
     */
    public static List getLoggers(){
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Collection<LoggerConfig> values = loggerContext.getConfiguration().getLoggers().values();
        // The configuration's loggers are copied into a new list, so sorting does not reorder the
        // configuration's own map.
        List loggersList = new LinkedList();
        for(LoggerConfig lc: values){
            loggersList.add(lc);
        }
        
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(loggersList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                LoggerConfig log0 = (LoggerConfig) o1;
                LoggerConfig log1 = (LoggerConfig) o2;
                return log0.getName().compareTo(log1.getName());
            }
        });

        return loggersList;
    }

}
