/*
 * Pairs each attribute value kind with a camel-case code. The static cache holds the lowercased
 * codes so that get can match them without regard to case.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CustomFunctionAttributeValue {

    VALUE_IN_AUT("valueInAut"), TEST_DATA("testData");

    static Map<String, CustomFunctionAttributeValue> cache;

    static {
        cache = new HashMap<>();
        for (CustomFunctionAttributeValue obj : CustomFunctionAttributeValue.values()) {
            cache.put(obj.getDBKey().toLowerCase(), obj);
        }
    }

    private String dbKey;

    CustomFunctionAttributeValue(String key) {
        this.dbKey = key;
    }

    public String getDBKey() {
        return dbKey;
    }

    /**
     * The lowercased key is matched against the cache. For example, "TESTDATA" becomes "testdata",
     * which matches TEST_DATA's code "testData". A null or unknown key gives null.
     */
    public static CustomFunctionAttributeValue get(String key) {
        CustomFunctionAttributeValue ret = null;

        if (key != null) {
            key = key.toLowerCase();
            try {
                ret = CustomFunctionAttributeValue.valueOf(key);
            } catch (Exception e) {
                ret = cache.get(key);
            }
        }
        return ret;
    }

    /**
     * Prints the camel-case code, such as "valueInAut", rather than the constant name.
     */
    @Override
    public String toString() {
        return getDBKey();
    }

}
