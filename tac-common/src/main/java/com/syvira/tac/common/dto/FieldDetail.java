/*
 * Describes one field value with its type, flags, tool, browser, score and rank. It also keeps two
 * views derived from the value: the first value ever assigned, with a flag from
 * VariableUtils.containsInputValue, and the value passed through CommonUtility.normalizeSpace.
 * setValue drives both by storing the value and then recording the original once. The normalized
 * copy is computed lazily and cached, so a later setValue refreshes neither view. Null properties
 * are left out when the object is serialized to JSON.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.VariableUtils;

import lombok.EqualsAndHashCode;

/**
 * Equality and the hash code cover every instance field, including the cached normalized value and
 * the derived input-value flag.
 */
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldDetail {
    private String type;
    private String value;
    private boolean translateInd;
    private boolean regexInd;
    private String tool;
    private String browser;
    private boolean systemCreatedInd;
    private double score;
    private Integer rank;
    private String originalValue;
    private boolean containsInputValue;
    /**
     * Null means the normalized value is not yet computed; getNormalizedValue fills it on first
     * use.
     */
    private String normalizedValue = null;

    public String getOriginalValue() {
        return this.originalValue;
    }

    // Only the first value is kept; it also sets the input-value flag and the normalized value
    public void setOriginalValue(String originalValue) {
        // The guard makes later calls no-ops: setValue("a") then setValue("b") leaves
        // originalValue as "a".
        if (this.originalValue == null) {
            this.originalValue = originalValue;
            containsInputValue = originalValue != null && VariableUtils.containsInputValue(originalValue);
            // This is computed from value, not from the argument; when called through setValue the
            // two are the same.
            normalizedValue = getNormalizedValue();
        }
    }

    /**
     * This overwrites unconditionally and leaves containsInputValue and normalizedValue unchanged.
     */
    public void setModifiedOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    /**
     * @return the rank
     */
    public Integer getRank() {
        return rank;
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(Integer rank) {
        this.rank = rank;
    }


    public boolean getTranslateInd() {
        return translateInd;
    }

    public void setTranslateInd(boolean translateInd) {
        this.translateInd = translateInd;
    }

    public boolean getRegexInd() {
        return regexInd;
    }

    public void setRegexInd(Boolean regexInd) {
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this.regexInd = regexInd;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        setOriginalValue(value);
    }

    public String getTool() {
        return tool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    /**
     * @return the browser
     */
    public String getBrowser() {
        return browser;
    }

    /**
     * @param browser the browser to set
     */
    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public boolean isSystemCreatedInd() {
        return systemCreatedInd;
    }

    public void setSystemCreatedInd(boolean systemCreatedInd) {
        this.systemCreatedInd = systemCreatedInd;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public boolean containsInputValue() {
        return containsInputValue;
    }

    public String getNormalizedValue() {
        // Once the cache is non-null it is returned as is, even if value has changed since.
        if (normalizedValue == null) {
            normalizedValue = CommonUtility.normalizeSpace(this.value);
        }
        return normalizedValue;
    }

    @Override
    public String toString() {
        // The text omits rank, originalValue, containsInputValue and normalizedValue.
        return "FieldDetail [type=" + type + ", value=" + value + ", translateInd=" + translateInd + ", regexInd="
                + regexInd + ", tool=" + tool + ", browser=" + browser + ", systemCreatedInd=" + systemCreatedInd
                + ", score=" + score + "]";
    }

}
