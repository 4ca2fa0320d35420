/*
 * Lists the supported test frameworks. Each has an integer id, a lowercase name and a
 * screen-recording flag. Two static maps, built once from values(), translate id to name and name
 * to id. The getFrameworkEnum overloads instead scan values() to return the constant itself.
 * toString prints the lowercase name, which get(String) and getFrameworkEnum(String) accept back.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum FrameworkEnum {

    SELENIUM(1, "web", true),
    UFT(2, "uft", true),
    API(3, "api", true),
    DATA(4, "data", false);

    static private Map<Integer, String> cachedFrameworks;
    static private Map<String, Integer> cachedFrameworkIds;

    static  {
        // Both maps are filled only here, so they reflect exactly the declared constants.
        cachedFrameworks = new HashMap<>();
        cachedFrameworkIds = new HashMap<>();
        for(FrameworkEnum framework : values()) {
            cachedFrameworks.put(framework.getFrameworkId(), framework.getFrameworkName());
        }

        for(FrameworkEnum framework : values()) {
            cachedFrameworkIds.put(framework.getFrameworkName(), framework.getFrameworkId());
        }

    }

    private Integer frameworkId;
    private String frameworkName;
    private boolean supportsScreenRecording;

    private FrameworkEnum(Integer frameworkId, String frameworkName, boolean supportsScreenRecording) {
        this.frameworkId = frameworkId;
        this.frameworkName = frameworkName;
        this.supportsScreenRecording = supportsScreenRecording;
    }

    public Integer getFrameworkId() {
        return frameworkId;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public boolean isSupportsScreenRecording() {
        return supportsScreenRecording;
    }

    /**
     * Lowercases the input before the lookup. For example, "Web" returns 1. Null, an empty string
     * or an unknown name returns 0, so 0 means no framework.
     */
    public static int get(String frameworkName) {
        Integer ret = 0;
        if(null != frameworkName && !frameworkName.isEmpty()) {
            ret = cachedFrameworkIds.get(frameworkName.toLowerCase());
            ret = null == ret ? 0 : ret;
        }
        return ret;
    }

    /**
     * For example, 3 returns "api". Null or an unknown id returns an empty string rather than
     * null.
     */
    public static String get(Integer frameworkId) {
        String ret = "";
        if(null != frameworkId) {
            ret = cachedFrameworks.get(frameworkId);
            ret = null == ret ? "" : ret;
        }
        return ret;
    }

    /**
     * Scans for a case-insensitive name match. Null, empty input or no match returns null.
     */
    public static FrameworkEnum getFrameworkEnum(String frameworkName) {
        FrameworkEnum ret = null;
        if(null != frameworkName && !frameworkName.isEmpty()) {
            for(FrameworkEnum framework : values()) {
                if(framework.getFrameworkName().equalsIgnoreCase(frameworkName)) {
                    ret = framework;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Compares ids with equals, so any Integer with value 2 finds UFT, whatever its identity. Null
     * or no match returns null.
     */
    public static FrameworkEnum getFrameworkEnum(Integer frameworkId) {
        FrameworkEnum ret = null;
        if(null != frameworkId) {
            for(FrameworkEnum framework : values()) {
                if(framework.getFrameworkId().equals(frameworkId)) {
                    ret = framework;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the lowercase name, such as "uft", not the constant name.
     */
    public String toString() {
        return this.frameworkName;
    }
}
