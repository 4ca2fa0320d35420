/*
 * Names the scope an execution parameter belongs to: test case, test run or test run asset. A
 * static map resolves each one-letter code back to its level.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ExecutionParameterLevel {

    TESTCASE("C"),
    TESTRUN("R"),
    TESTRUN_ASSET("A");

    private static  Map<String, ExecutionParameterLevel> cachedKeys = new HashMap<>();

    static {
        for(ExecutionParameterLevel level : values()) {
            cachedKeys.put(level.getKey(), level);
        }
    }

    private String key;
    ExecutionParameterLevel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Accepts either the constant name or the code, and both are case-sensitive. For example, "R"
     * returns TESTRUN. Null or an unknown value returns null, because the map lookup in the catch
     * branch finds nothing.
     */
    public static ExecutionParameterLevel get(String level) {
        ExecutionParameterLevel ret = null;
        try {
            ret = ExecutionParameterLevel.valueOf(level);
        }
        catch(Exception e) {
            ret = cachedKeys.get(level);
        }
        return ret;
    }



}
