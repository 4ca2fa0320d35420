package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Classifies data types under a small set of root categories, each with a numeric code. The
 * category is chosen by the code: 0 string, 1 date, 2 number, 3 boolean, 4 stream, 5 object, 6
 * json, 7 list, 99 auto. Derived types pass -1 and a root type, and take the root's code, so they
 * take its category flags too. Each constructor call also registers the constant in a lowercase
 * name map, which find reads for case-insensitive lookup by name.
 */
public enum DataType {

    AUTO(99, null),

    STRING(0, null),
    DATE(1, null),
    NUMBER(2, null),
    BOOLEAN(3, null),
    BIT(-1, NUMBER),
    INTEGER(-1, NUMBER),
    LONG(-1, NUMBER),
    FLOAT(-1, NUMBER),
    DOUBLE(-1, NUMBER),
    TIME(-1, DATE),
    DATETIME(-1, DATE),
    TIME_STAMP(-1, DATE),
    STREAM(4, null),
    BLOB(-1, STREAM),
    CLOB(-1, STREAM),
    OBJECT(5, null),
    JSON(6, null),
    JSONB(-1, JSON),
    LIST(7, null),
    BIG_DECIMAL(-1, NUMBER);

    /**
     * Deliberately has no initializer. Enum constants are built before the other static
     * initializers run, and an initializer here would replace the map the constructors already
     * filled.
     */
    private static Map<String, DataType> mappings;

    static {
        for (DataType type : DataType.values()) {

        }
    }

    /**
     * Category code. After construction it is always one of the root codes, never -1.
     */
    private int i;
    private DataType baseDataType;
    /**
     * Exactly one of these flags is true for each constant, the one that matches its category
     * code.
     */
    public final boolean isAutoDataType;
    public final boolean isStringDataType;
    public final boolean isNumberDataType;
    public final boolean isDateDataType;
    public final boolean isBooleanDataType;
    public final boolean isObjectDataType;
    public final boolean isStreamDataType;
    public final boolean isJsonDataType;
    public final boolean isListDataType;

    DataType(int i, DataType baseDataType) {
        // A root type (null base) records itself as its own base, so getBaseType never returns
        // null.
        this.baseDataType = baseDataType;
        if (this.baseDataType == null) {
            this.baseDataType = this;
        }

        // A derived type copies its base's code. For example, INTEGER(-1, NUMBER) gets i = 2, so
        // isNumberDataType is true. The base must be declared earlier in the list, because a later
        // constant is still null at this point.
        if (i < 0) {
            i = baseDataType.i;
        }
        this.i = i;
        if (i == 0) {
            this.isStringDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isListDataType = false;
        } else if (i == 1) {
            this.isDateDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 2) {
            this.isNumberDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 3) {
            this.isBooleanDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 4) {
            this.isStreamDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 5) {
            this.isObjectDataType = true;
            this.isAutoDataType = false;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 6) {
            this.isJsonDataType = true;
            this.isAutoDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else if (i == 7) {
            this.isListDataType = true;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isAutoDataType = false;
        } else if (i == 99) {
            this.isAutoDataType = true;
            this.isJsonDataType = false;
            this.isStreamDataType = false;
            this.isObjectDataType = false;
            this.isBooleanDataType = false;
            this.isDateDataType = false;
            this.isNumberDataType = false;
            this.isStringDataType = false;
            this.isListDataType = false;
        } else {
            // Any code outside the listed set, such as 8, throws here. That aborts initialization
            // of the whole enum.
            throw new IllegalArgumentException("Invalid identifier: " + i);
        }

        // Registration has to come after the fields are set. It runs once for each constant, in
        // declaration order.
        updateMappings();
    }

    /**
     * Creates the map lazily on the first constant. Reaching a static field through a method is
     * what lets the constructor use it, since Java forbids direct static field access in enum
     * constructors.
     */
    private void updateMappings() {
        if (mappings == null) {
            mappings = new HashMap<>();
        }
        mappings.put(this.name().toLowerCase(), this);
    }

    /**
     * The lookup ignores case, so "Big_Decimal" returns BIG_DECIMAL. A null label or an unknown
     * name returns null.
     */
    public static DataType find(String label) {
        if (label == null) {
            return null;
        }
        return mappings.get(label.toLowerCase());
    }

    /**
     * For example, CLOB returns STREAM, while STRING returns STRING itself.
     */
    public DataType getBaseType() {
        return this.baseDataType;
    }
}
