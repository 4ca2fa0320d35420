/*
 * Holds the data for one step run: variables, test data lists, validations, uploaded files, ids
 * and iteration counters. Lombok generates the accessors, equals, hashCode, toString and no-arg
 * constructor. Jackson leaves out nulls when writing and ignores unknown keys when reading. The
 * one hand-written accessor, for executableAttributes, never returns null.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Null fields are left out of JSON output; the primitive reEntryCode is always written, as 0 when
 * never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class TestStepData {
    private Map<String, Object> variables;
    private int reEntryCode;
    private Map<String, Object> variablePair;
    private Object transvalue;
    private Integer stepId;
    private Integer transactionId;
    private Integer testCaseId;
    private Integer testRunStepId;
    private List<Map<String, Object>> fieldIdentificationAtrr;
    private List<TestDataValidationInfo> testData;
    private List<TestDataValidationInfo> entryTestData;
    private List<TestDataValidationInfo> reentryTestData;
    private List<Map<String, Object>> attributes;
    private Map<Integer, UploadFileExecutionDTO> files;
    private Map<String, List<Integer>> executableAttributes;
    private List<ValidationModel> validations;
    private Integer testRunIteration;
    private Integer testRunAssetIteration;
    private Integer testRunAssetStepNo;
    private Integer testDataGroupId;
    private String testcaseName;
    private String stepStatusParameter;
    private String stepFailureReasonParameter;
    private String config;
    private String location;
    private String generationConfig;

    /**
     * Lazily creates and stores an empty HashMap, so every later caller shares and mutates that
     * same map. Because this never returns null, serialization writes at least {} for this field
     * despite NON_NULL.
     */
    public Map<String, List<Integer>> getExecutableAttributes() {
        if (executableAttributes == null) {
            return executableAttributes = new HashMap<>();
        }
        return executableAttributes;
    }

    /**
     * Accepts null; the next call to the getter then replaces it with a fresh empty map.
     */
    public void setExecutableAttributes(Map<String, List<Integer>> executableAttributes) {
        this.executableAttributes = executableAttributes;
    }


}
