/*
 * Distinguishes single-value from multi-value execution parameters, stored as "S" or "M". Jackson
 * writes a constant as its code through getDBKey and reads JSON back through get. Because get also
 * accepts constant names, both "M" and "MULTIPLE" deserialize to MULTIPLE.
 */
package com.syvira.tac.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ExecutionParameterType implements DatabaseEnumType<ExecutionParameterType, String> {

    SINGLE("S"),
    MULTIPLE("M");

    private static  Map<String, ExecutionParameterType> cachedDbKeys = new HashMap<>();

    static {
        for(ExecutionParameterType type : ExecutionParameterType.values()) {
            cachedDbKeys.put(type.getDBKey(), type);
        }
    }

    private String dbKey;
    ExecutionParameterType(String key) {
        this.dbKey = key;
    }

    @Override
    @JsonValue
    public String getDBKey() {
        return dbKey;
    }

    /**
     * Tries the constant name first, then the code, and both are case-sensitive. Null or an
     * unknown value returns null.
     */
    @JsonCreator
    public static ExecutionParameterType get(String value) {
        ExecutionParameterType type = null;
        try {
            type = ExecutionParameterType.valueOf(value);
        }
        catch(Exception e) {
            type = cachedDbKeys.get(value);
        }
        return type;
    }

    /**
     * Delegates to get, so names are also accepted here.
     */
    @Override
    public ExecutionParameterType find(String dbValue) {
        return ExecutionParameterType.get(dbValue);
    }
}
