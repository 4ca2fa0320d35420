/*
 * Attaches a per-run Log4j HTTP appender to the root logger so that log events are posted to the
 * agent as compact JSON, one event per line, and detaches it again on request. The constructor
 * builds and registers the appender at once. stopAppender later finds it by the name derived from
 * the run execution id, so if the start failed there is nothing to find and stop does nothing.
 */
package com.syvira.data.appender;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.HttpAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunHttpAppender {

    private static final Logger logger = LoggerFactory.getLogger(TestRunHttpAppender.class);
    /**
     * Concatenated with no separator before "tre/", so it must end with a slash; with run id 42
     * the target becomes agentUrl + "tre/42/logs".
     */
    private String agentUrl;
    private int runExecutionId;
    private int agentId;
    private String appenderName;

    public TestRunHttpAppender(String agentUrl, int runExecutionId,int agentId) {
        this.agentUrl = agentUrl;
        this.agentId = agentId;
        this.runExecutionId = runExecutionId;
        // The name is the only link between start and stop, so two instances with the same run id
        // would share one appender name.
        appenderName = "DQV-TestRun-" + runExecutionId;
        startAppender();
    }

    private void startAppender() {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();

        Layout<?> layout = JsonLayout.newBuilder()
                .setConfiguration(config)
                .setCompact(true)
                .setEventEol(true)
                .build();

        // Log events are posted as JSON
        Property[] headers = {
                Property.createProperty("Content-Type", "application/json")
        };
        // A malformed URL or a builder failure is only logged, so the constructor returns normally
        // and no appender is registered.
        try {

            String modifiedUrl = agentUrl + "tre/" + runExecutionId + "/logs";
            URL url = new URL(modifiedUrl);

            Appender httpAppender = HttpAppender.newBuilder()
                    .setName(appenderName)
                    .setConfiguration(config)
                    .setLayout(layout)
                    .setUrl(url)
                    .setHeaders(headers)
                    .setConnectTimeoutMillis(1000)
                    .setReadTimeoutMillis(5000)
                    .build();

            httpAppender.start();
            config.addAppender(httpAppender);
            // A null level and filter attach it to the root logger config unfiltered, so every
            // event that config accepts is posted.
            config.getLoggerConfig("").addAppender(httpAppender, null, null);
        }catch(Exception e) {
            logger.error("Error while initiating http appender", e);
        }
    }

    public void stopAppender(){
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        logger.info("Stopping logging of the RunExecutionId #{},agentId : {}",runExecutionId,agentId);
        Appender httpAppender = config.getAppender(appenderName);
        // The appender is missing if it could not be started
        if (httpAppender != null) {
            // Detaches and refreshes loggers before stopping, so no logger still holds a reference
            // to an appender that has already stopped.
            config.getLoggerConfig("").removeAppender(appenderName);
            // removeAppender is declared on AbstractConfiguration, not on the Configuration
            // interface.
            if (config instanceof AbstractConfiguration) {
                ((AbstractConfiguration) config).removeAppender(appenderName);
            }
            ctx.updateLoggers();
            httpAppender.stop();
        }
    }

}
