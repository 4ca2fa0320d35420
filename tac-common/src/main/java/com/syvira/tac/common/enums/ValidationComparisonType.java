/*
 * Lists the comparison operators a validation can use and resolves operator text
 * case-insensitively through a map keyed by each lowercased name, filled once when the enum loads.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ValidationComparisonType {
    equals, contains, lesserThan, greaterThan, greaterOrEqual, lesserOrEqual, notEqual, none, in, notIn, inBetween, notBetween, blank, nonBlank, noneOf, any, anyOf, allOf, doesNotContain, noErrors;


    private static Map<String, ValidationComparisonType> cachedDataMap = new HashMap<String, ValidationComparisonType>();

    static {
        for (ValidationComparisonType validationComparisonType : values()) {
            cachedDataMap.put(validationComparisonType.name().toLowerCase(), validationComparisonType);
        }
    }

    /**
     * Returns null for an unknown name; "LESSERTHAN" gives lesserThan, and a null argument throws
     * NullPointerException.
     */
    public static ValidationComparisonType compareIgnoringCase(String type) {
        return cachedDataMap.get(type.toLowerCase());
    }

    public static boolean isValid(String name){
        return cachedDataMap.containsKey(name.toLowerCase());
    }

    /**
     * True only for in, notIn, allOf, anyOf and noneOf, matched ignoring case.
     */
    public static boolean isMultipleExpectedValuesPresent(String type){
        if (type.equalsIgnoreCase(in.name()) || type.equalsIgnoreCase(notIn.name()) ||
                type.equalsIgnoreCase(allOf.name()) || type.equalsIgnoreCase(anyOf.name()) ||
                type.equalsIgnoreCase(noneOf.name()))
            return true;
        return false;
    }
}
