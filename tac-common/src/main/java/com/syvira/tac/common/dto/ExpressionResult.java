/*
 * Holds the outcome of evaluating an expression: an output string, an optional error message and
 * an invalid-identifier flag. The error flag is derived from the message rather than passed in. A
 * map of identifier attribute values can be attached afterwards through its setter.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpressionResult {
    boolean hasError = false;
    boolean invalidIdentifier = false;
    /**
     * This stays null unless setIdentifierAttributeValues is called, which stores the given map
     * reference.
     */
    private Map<String, String> identifierAttributeValues;
    private String output;
    private String errorMessage;

    public ExpressionResult(String output) {
        // A result built from output alone has no error and a valid identifier.
        this(output, null, false);
    }

    public ExpressionResult(String output, String errorMessage,
                            boolean invalidIdentifier) {
        super();
        this.output = output;
        this.errorMessage = errorMessage;
        // Any non-null message marks the result as an error; null means success.
        this.hasError = errorMessage != null;
        this.invalidIdentifier = invalidIdentifier;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getOutput() {
        return output;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isInvalidIdentifier() {
        return invalidIdentifier;
    }

    public Map<String, String> getIdentifierAttributeValues() {
        return identifierAttributeValues;
    }

    public void setIdentifierAttributeValues(Map<String, String> identifierAttributeValues) {
        this.identifierAttributeValues = identifierAttributeValues;
    }

}
