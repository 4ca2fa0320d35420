/*
 * Controls how widely an item is exposed: inherited, exposed, or current test case only. Each
 * level is stored as a one-letter code and resolved through a static map.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ExposeIndicator {

    INHERIT("I"), EXPOSE("E"), CURRENT_TESTCASE_ONLY("N");

    private static Map<String, ExposeIndicator> cacheDBKeys = new HashMap<>();

    static {
        for(ExposeIndicator indicator : values()) {
            cacheDBKeys.put(indicator.getDbKey(), indicator);
        }
    }

    private String dbKey;
    ExposeIndicator(String dbKey) {
        this.dbKey = dbKey;
    }
    public String getDbKey() {
        return dbKey;
    }

    /**
     * Accepts the constant name or the code, case-sensitively. For example, "N" returns
     * CURRENT_TESTCASE_ONLY. Null or an unknown value returns null through the catch branch.
     */
    public static ExposeIndicator getExposeIndicator(String indicator) {
        ExposeIndicator ret = null;
        try {
            ret = ExposeIndicator.valueOf(indicator);
        }
        catch(Exception e) {
            ret = cacheDBKeys.get(indicator);
        }
        return ret;
    }
}
