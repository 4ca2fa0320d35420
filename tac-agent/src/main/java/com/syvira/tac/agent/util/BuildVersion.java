/*
 * Loads the tac-agent-version.properties classpath resource into a map once, then serves the
 * VERSION and BUILD_DATE entries from that cached map.
 */
package com.syvira.tac.agent.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildVersion {
    private static final Logger logger = LoggerFactory.getLogger(BuildVersion.class);
    
     static Map<String, String> settings = null;

    /**
     * This will populate the tac agent version and build date information
     */
    public static synchronized Map<String, String> getSettings() {
        // The method is synchronized and loads lazily, so the first caller builds the map and
        // every later caller gets the same instance.
        if (settings == null) {
            Properties properties = new Properties();
            try (InputStream in = BuildVersion.class.getClassLoader().getResourceAsStream("tac-agent-version.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                logger.error("Error reading tac-agent-version.properties file", e);
            }
            // The map is created even when the resource is missing or fails to load. In that case
            // it stays empty and the load is never retried.
            settings = new HashMap<>();
            properties.forEach((k, v) -> {
                settings.put((String) k, (String) v);
            });
        }
        return settings;
    }
    
    public static String getBuildVersion() {
        // Returns an empty string when the key is absent.
        return getSettings().getOrDefault("VERSION", "");
    }
    
    public static String getBuildDate() {
        return getSettings().getOrDefault("BUILD_DATE", "");
    }
}
