/*
 * Lists the four choices for which test case parameters to import, numbered 1 to 4. A static map
 * turns a stored number back into its choice, and getDBKey and find adapt the enum to
 * DatabaseEnumType.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ImportParameterSelection implements DatabaseEnumType<ImportParameterSelection, Integer>{

    IMPORT_ONLY_EXISTING_PARAMETERS(1),
    IMPORT_ALL_TESTCASE_PARAMETERS(2),
    IMPORT_ONLY_SPECIFIC_PARAMETERS(3),
    DONOT_IMPORT_PARAMETERS(4);

    private static Map<Integer, ImportParameterSelection> cacheMap = new HashMap<>();

    static {
        for(ImportParameterSelection selection : values()) {
            cacheMap.put(selection.getSelection(), selection);
        }
    }

    private Integer selection;
    private ImportParameterSelection(Integer selection) {
        this.selection = selection;
    }

    public Integer getSelection() {
        return selection;
    }

    /**
     * For example, get(3) returns IMPORT_ONLY_SPECIFIC_PARAMETERS. Null or an unmapped number such
     * as 0 returns null.
     */
    public static ImportParameterSelection get(Integer key) {
        return cacheMap.get(key);
    }

    /**
     * Returns the same number as getSelection.
     */
    @Override
    public Integer getDBKey() {
        return this.selection;
    }

    @Override
    public ImportParameterSelection find(Integer selection) {
        return ImportParameterSelection.get(selection);
    }
}
