package com.syvira.tac.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to remember or store the objects in a html similar way. Use
 * setItem, getItem, removeItem methods to get or set or remove value for a
 * given key.
 * 
 * Uses an in-memory storage. Values stored with this might get lost when
 * server restart
 * Do not use this for production or complex applications.
 */

public class LocalStorage {

    private static final Logger logger = LoggerFactory.getLogger(LocalStorage.class);
    
    /**
     * Static and shared by every caller in the JVM. ConcurrentHashMap rejects null keys with
     * NullPointerException.
     */
    private static Map<String, Object> storage = new ConcurrentHashMap<>();

    /**
     * To store a value for the key; a null value removes the key
     * @param key
     * @param value
     */
    public static void setItem(String key, Object value) {
        // ConcurrentHashMap cannot hold null values, so null means removal.
        if(value == null) {
            storage.remove(key);
        } else {
            storage.put(key, value);
        }
    }
    
    /**
     * To get the value for a given key
     * @param <T>
     * @param key
     * @return
     */
    public static <T> T getItem(String key) {
        // Unchecked cast: a type mismatch shows up as ClassCastException at the caller's
        // assignment.
        return (T) storage.get(key);
    }

    /**
     * Get the value stored for a given key and return a default value if not found
     * @param <T>
     * @param key
     * @param defaultValue
     * @return
     */
    public static <T> T getItem(String key, T defaultValue) {
        // Null values are never stored, so the default is returned exactly when the key is unset.
        return (T) storage.getOrDefault(key, defaultValue);
    }

    /**
     * To remove the value stored for a given key.
     * @param key
     */
    public static void removeItem(String key) {
        storage.remove(key);
    }
}
