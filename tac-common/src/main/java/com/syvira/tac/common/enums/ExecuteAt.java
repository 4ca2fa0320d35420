/*
 * Names where a step runs (framework, server or agent), each with a one-letter code. get resolves
 * a name or a code in any case and falls back to FRAMEWORK when given null.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ExecuteAt {

    FRAMEWORK("F"), SERVER("S"), AGENT("A");

    static private Map<String, ExecuteAt> cachedDbKeyMap;
    static {
        cachedDbKeyMap = new HashMap<>();
        for(ExecuteAt obj : ExecuteAt.values()) {
            cachedDbKeyMap.put(obj.getKey(), obj);
        }

    }

    private String key;
    private ExecuteAt(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key is uppercased first. For example, "server" matches SERVER by name, and "a" becomes
     * "A" and matches AGENT by code. Null returns FRAMEWORK, but an unrecognized key returns null.
     */
    public static ExecuteAt get(String key) {
        ExecuteAt ret = FRAMEWORK;

        if(key != null) {
            key = key.toUpperCase();
            try {
                ret  = ExecuteAt.valueOf(key);
            }
            catch(Exception e) {
                ret = cachedDbKeyMap.get(key);
            }
        }
        return ret;
    }


}
