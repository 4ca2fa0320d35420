/*
 * Names the outcomes of a validation, each with a stored value used as its database key and two
 * log labels, and maps stored or typed text back to a constant.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The ValidationStatus ENUM.
 *
 */
public enum ValidationStatus implements DatabaseEnumType<ValidationStatus, String> {

    /**
     * The second label reads as a verb phrase, such as "is FAILED", while the first is a short
     * label such as "Pass".
     */
    FAIL("FAIL", "FAIL", "is FAILED"), PASS("PASS", "Pass", "is PASSED"), ERROR("ERROR", "ERROR", "has ERROR"), NOT_EXECUTED("NOT_EXECUTED", "Not executed", "is NOT executed"), RETRYING("RETRYING", "Retrying", "is Retrying"), ABORTED("ABORTED", "ABORTED",
            "is ABORTED"), SKIPPED("SKIPPED", "Skipped", "is Skipped"),NOT_APPLICABLE("NOT_APPLICABLE", "NOT_APPLICABLE",  "is NOT applicable");

    private String statusValue;
    private String logLabel;
    private String logLabel2;

    /**
     * Keyed by statusValue, which for every constant equals its name.
     */
    private static Map<String, ValidationStatus> cachedDataMap = new HashMap<String, ValidationStatus>();

    static {
        for (ValidationStatus obj : values()) {
            cachedDataMap.put(obj.statusValue, obj);
        }
    }

    private ValidationStatus(final String statusValue, final String logLabel, final String logLabel2) {
        this.statusValue = statusValue;
        this.logLabel = logLabel;
        this.logLabel2 = logLabel2;
    }

    public String getStatusValue() {
        return this.statusValue;
    }

    public String getLogLabel() {
        return this.logLabel;
    }


    public String getLogLabel2() {
        return logLabel2;
    }

    /**
     * Uppercases the text and tries the constant name first, then the stored value; "pass" gives
     * PASS, while null or unmatched text gives null.
     */
    public static ValidationStatus getValidationStatus(String validationStatus) {
        ValidationStatus ret = null;
        if (validationStatus != null) {
            try {
                ret = valueOf(validationStatus.toUpperCase());
            } catch (Exception e) {
                ret = cachedDataMap.get(validationStatus.toUpperCase());
            }
        }
        return ret;
    }

    /**
     * The database stores statusValue, and find reads it back through getValidationStatus, so
     * lookups ignore case.
     */
    @Override
    public String getDBKey() {
        return statusValue;
    }

    @Override
    public ValidationStatus find(final String dbValue) {
        return getValidationStatus(dbValue);
    }
}
