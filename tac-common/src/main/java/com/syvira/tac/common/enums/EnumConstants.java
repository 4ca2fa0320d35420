/*
 * Mixes string-valued and integer-valued constants in one enum.
 */
package com.syvira.tac.common.enums;

public enum EnumConstants {

    DUPLICATE("DUPLICATE"),
    LANG_ENGLISH("English"),
    SUCCESS("success"),
    TRANSACTION(1),VALIDATION(2),TESTDATA(3),SCENARIO(4),TESTCASE(5),
    BLANK("BLANK");

    private String value;
    private int indicator;

    /**
     * Integer constants keep a null value, and string constants keep an indicator of 0.
     */
    private EnumConstants(int indicator) {
        this.indicator = indicator;
    }

    private EnumConstants(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getIndicator(){
        return indicator;
    }
}
