/*
 * Carries the API result of one framework step: verification and validation status, the action to
 * take on failure, start and completion times, failure detail, step data, run and step ids, and a
 * map of named Long values. Lombok @Data generates the accessors, equals, hashCode and toString.
 * Jackson skips unknown JSON properties when reading it.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.ValidationStatus;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 
 * @methUse - Step Response for API(framework)
 * 
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FrameworkStepResponse {

	private String verificationStatus;
	private ActionOnValidationFailure actionOnFailure;
	private ValidationStatus status;
	private String completedTime;
	private Integer testRunExecutionId;
	private FailureDetail failureReason;
	private String stepData;
	private String startTime;
	private Integer testRunStepId;
	/**
	 * Starts as an empty HashMap, so callers can put entries without a null check unless a setter
	 * replaces it.
	 */
	private Map<String, Long> watches  = new HashMap<String, Long>();
	private String screenshotFile =null;
	private String stepStatusParameter;
	private String stepFailureReasonParameter;
	private boolean isStepStatusFailed;
	private String endTestFrom;

    /**
     * Lombok does not generate an accessor that already exists, so these hand-written methods
     * stand in for the generated ones.
     */
    public String getStepStatusParameter() {
        return stepStatusParameter;
    }

    public void setStepStatusParameter(String stepStatusParameter) {
        this.stepStatusParameter = stepStatusParameter;
    }

    public String getStepFailureReasonParameter() {
        return stepFailureReasonParameter;
    }

    public void setStepFailureReasonParameter(String stepFailureReasonParameter) {
        this.stepFailureReasonParameter = stepFailureReasonParameter;
    }
}
