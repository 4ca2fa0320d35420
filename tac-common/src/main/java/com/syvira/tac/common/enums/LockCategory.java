/*
 * Categories of lock, each with an uppercase code and two flags, editor and super-editor. get
 * resolves either the code or the constant name in any case through one lowercase-keyed map. find
 * and getLockCategory both delegate to get.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum LockCategory implements DatabaseEnumType<LockCategory, String> {

    TESTRUN("R", false, false),
    SCENARIO("S", false, false),
    TESTCASE("C", false, false),
    TESTDATA("D", false, false),
    VALIDATION("V", false, false),
    SCENARIO_DEFINITION("SD", false, false),
    EDITOR_LOCK_TESTCASE("EC", true, false),
    EDITOR_LOCK_TESTDATA("ED", true, false),
    EDITOR_LOCK_VALIDATION("EV", true, false),
    SUPER_EDITOR_LOCK_TESTCASE("SEC", false, true),
    SUPER_EDITOR_LOCK_TESTDATA("SED", false, true),
    SUPER_EDITOR_LOCK_VALIDATION("SEV", false, true),
    DATA_RUN_EXECUTION("DRE", false, false);

    private String dbKey;
    private boolean isEditor;
    private boolean isSuperEditor;
    private static Map<String, LockCategory> cacheMap = new HashMap<>();

    static {
        // Each constant is stored twice, under its lowercased code and under its lowercased name.
        // No code here equals another constant's name, so no entry overwrites another.
        for(LockCategory lock : values()) {
            cacheMap.put(lock.getDBKey().toLowerCase(), lock);
            cacheMap.put(lock.name().toLowerCase(), lock);
        }
    }

    /**
     * The code is uppercased, so getDBKey always returns uppercase, such as "SEC".
     */
    private LockCategory(String dbKey, boolean isEditor, boolean isSuperEditor) {
        dbKey = dbKey.toUpperCase();
        this.dbKey = dbKey;
        this.isEditor = isEditor;
        this.isSuperEditor = isSuperEditor;
    }

    @Override
    public String getDBKey() {
        return dbKey;
    }

    /**
     * For example, "sd" and "Scenario_Definition" both return SCENARIO_DEFINITION. Null returns
     * null without a lookup, and an unknown value also returns null.
     */
    public static LockCategory get(String value) {
        if(value == null) {
            return null;
        }
        return cacheMap.get(value.toLowerCase());
    }

    /**
     * Prints the constant name, not the stored code.
     */
    @Override
    public String toString() {
        return name();
    }

    @Override
    public LockCategory find(String dbValue) {
        return LockCategory.get(dbValue);
    }

    public static LockCategory getLockCategory(String category) {
        return LockCategory.get(category);
    }

    /**
     * No constant has both flags set. Only the three EDITOR_LOCK_* constants are editor locks, and
     * only the three SUPER_EDITOR_LOCK_* constants are super-editor locks.
     */
    public boolean isEditor() {
        return isEditor;
    }

    public boolean isSuperEditor() {
        return isSuperEditor;
    }
}
