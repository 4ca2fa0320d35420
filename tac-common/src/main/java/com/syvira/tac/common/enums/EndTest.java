/*
 * Names the points at which a test can be ended. Each point has a camel-case key, cached in a map
 * for reverse lookup.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum EndTest {

    TESTCASE_END("testCaseEnd"),
    TESTRUN_END("testRunEnd"),
    TESTRUN_ITERATION("testRunIteration"),
    TESTASSET_ITERATION("testAssetIteration");

    private static Map<String, EndTest> cachedKeys = new HashMap<>();

    static {
        for(EndTest failure : values()) {
            cachedKeys.put(failure.dbKey, failure);
        }
    }

    private String dbKey;
    EndTest(String dbKey) {
        this.dbKey = dbKey;
    }

    /**
     * Tries the exact constant name first, for example "TESTRUN_END", then the camel-case key, for
     * example "testRunEnd". Both matches are case-sensitive. A non-String key fails the cast and
     * falls through to the map, which returns null, and a null key also ends in null.
     */
    public static EndTest get(Object key) {
        EndTest ret = null;
        try {
            ret = EndTest.valueOf((String)key);
        }
        catch(Exception e) {
            ret = cachedKeys.get(key);
        }
        return ret;
    }

    public String getDbKey() {
        return dbKey;
    }

}
