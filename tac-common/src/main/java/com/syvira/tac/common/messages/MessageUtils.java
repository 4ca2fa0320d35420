/*
 * Holds message texts loaded once from message.properties on the classpath when the class
 * initializes, and looks them up by key.
 */
package com.syvira.tac.common.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {
    private static final Logger logger = LoggerFactory.getLogger(MessageUtils.class);

    public static final String DEFAULT_ERROR_MESSAGE = "DEFAULT_ERROR_MESSAGE";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    private static Properties messages = new Properties();
    static {
        try (InputStream reader = MessageUtils.class.getClassLoader().getResourceAsStream("message.properties")) {
            // A missing or unreadable file is only logged; the table then stays empty and every
            // lookup falls back to its default.
            if (reader != null) {
                messages.load(reader);
                logger.info("'message.properties' loaded successfully.");
            } else {
                logger.warn("'message.properties' file not available in classpath");
            }
        } catch (final IOException e) {
            logger.error("Unable to load 'message.properties'.");
            logger.error("Error", e);
        }
    }

    public static String getMessage(String key) {
        // With no matching key the result is a placeholder, so getMessage("X") gives "Message 'X'
        // not found" and never null.
        return messages.getProperty(key, "Message '" + key + "' not found");
    }
    
    public static String getMessage(String key, String defaultValue) {
        return messages.getProperty(key, defaultValue);
    }
}
