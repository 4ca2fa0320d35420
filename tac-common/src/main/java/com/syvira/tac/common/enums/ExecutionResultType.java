package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the kinds of execution result output. Each kind has a short string code, used as its
 * database key, and a numeric file id. A static map from code to constant serves both fromCode and
 * find.
 */
public enum ExecutionResultType  implements DatabaseEnumType<ExecutionResultType, String> {

    COMPARATOR("c", 2),
    MISMATCH("m", 1),
    DIFFERENCE_SUMMARY("ds", 3),
    DIFFERENCE_DETAIL("dd", 4),
    VALIDATION_ERROR("ve",5),
    DUPLICATE_RECORD_SET("dc", 6);

    private final String type;
    /**
     * Set separately from the declaration order, so MISMATCH has id 1 even though COMPARATOR is
     * declared first.
     */
    private final int fileId;

    static private Map<String, ExecutionResultType> cachedDataMap = new HashMap<>();

    static {
        for(ExecutionResultType obj : ExecutionResultType.values()) {
            cachedDataMap.put(obj.type, obj);
        }

    }

    private ExecutionResultType(String type, int fileId) {
        this.type = type;
        this.fileId = fileId;
    }

    public String getType() {
        return type;
    }

    public int getFileId() {
        return fileId;
    }

    /**
     * Matches only the lowercase code, not the constant name. For example, "dd" returns
     * DIFFERENCE_DETAIL, and null returns null.
     */
    public static ExecutionResultType fromCode(String name) {
        ExecutionResultType ret = null;
        if(name != null) {
            ret = cachedDataMap.get(name);
        }
        return ret;
    }

    @Override
    public String getDBKey() {
        return type;
    }

    /**
     * Does the same map lookup as fromCode. A null value simply misses the HashMap and returns
     * null.
     */
    @Override
    public ExecutionResultType find(String dbValue) {
        return cachedDataMap.get(dbValue);
    }
}
