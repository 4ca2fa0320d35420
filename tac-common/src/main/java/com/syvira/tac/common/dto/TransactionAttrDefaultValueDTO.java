/*
 * JSON-mapped default value and label for one transaction attribute, plus a standard-value flag,
 * with Lombok-generated equality over all fields.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;

@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
public class TransactionAttrDefaultValueDTO {

    private int transactionAttrDefaultValueId;
    private int transactionAttributeId;
    // Default Value String for transactionAttributeId
    private String defaultValue;
    // Default Label String for transactionAttributeId
    private String defaultLabel;
    /**
     * Kept as 0 or 1 internally but exposed as a boolean. Equality compares this int, so any true
     * value from the setter compares equal.
     */
    private int standardValueInd = 0;

    /**
     * Uses the same test-data string as both value and label, for example "abc" gives defaultValue
     * "abc" and defaultLabel "abc".
     */
    public TransactionAttrDefaultValueDTO(String testdataValue) {
        this.defaultLabel = testdataValue;
        this.defaultValue = testdataValue;
    }
    /**
     * No-arg constructor that Jackson needs to build the object before calling setters.
     */
    public TransactionAttrDefaultValueDTO() {
        
    }
    public String getDefaultLabel() {
        return defaultLabel;
    }
    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }
    public int getTransactionAttrDefaultValueId() {
        return transactionAttrDefaultValueId;
    }
    public void setTransactionAttrDefaultValueId(int transactionAttrDefaultValueId) {
        this.transactionAttrDefaultValueId = transactionAttrDefaultValueId;
    }
    public int getTransactionAttributeId() {
        return transactionAttributeId;
    }
    public void setTransactionAttributeId(int transactionAttributeId) {
        this.transactionAttributeId = transactionAttributeId;
    }
    public String getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    public boolean getStandardValueInd() {
        return standardValueInd == 1;
    }
    /**
     * Null counts as false, so null stores 0 and TRUE stores 1.
     */
    public void setStandardValueInd(Boolean standardValueInd) {
        this.standardValueInd = standardValueInd != null && standardValueInd ? 1 : 0;
    }
}
