/*
 * Maps the four kinds of comment source to integer database codes 0 to 3. A static map built from
 * values() resolves a stored code back to its constant, and find delegates to that map to satisfy
 * DatabaseEnumType.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CommentSourceType implements DatabaseEnumType<CommentSourceType, Integer>{

    REQUIREMENT(0),
    MANUAL_TESTCASE(1),
    DEFECT(2),
    TASK(3);

    private Integer dbKey;
    private CommentSourceType(Integer key) {
        this.dbKey = key;
    }

    public Integer getDBKey() {
        return dbKey;
    }

    private static Map<Integer,CommentSourceType> cachedDBKeys = new HashMap<>();

    static {
        for(CommentSourceType commentType : CommentSourceType.values()) {
            cachedDBKeys.put(commentType.getDBKey(), commentType);
        }
    }

    /**
     * A key not in the map, including null, yields null; for example get(2) returns DEFECT and
     * get(9) returns null.
     */
    public static CommentSourceType get(Integer key) {
        return cachedDBKeys.get(key);
    }

    @Override
    public CommentSourceType find(Integer dbValue) {
        return CommentSourceType.get(dbValue);
    }
}
