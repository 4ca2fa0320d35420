/*
 * Holds one retry policy and its progress: create fills the action, limit and wait from a settings
 * map, and the two flags and the attempt count are set afterwards through the setters. No field is
 * validated or checked against another.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.RetryAction;
import com.syvira.tac.common.util.CommonUtility;

import java.util.Map;

/**
 * Plain bean with hand-written accessors. Until set, both flags are false, action is null, and
 * waitFor and times are 0.
 */
public class Retry {
    private boolean retryStep;
    private boolean retryValidation;
    private RetryAction action;
    private int waitFor;
    private int times;
    /**
     * Attempts made so far; nothing in this class compares it with times, so enforcing the limit
     * falls to whoever reads both.
     */
    private int currentCount;

    /**
     * Builds a record from a validation's retry settings ("action", "times", "waitFor"); the
     * count starts at 0.
     */
    public static Retry create(Map<String, Object> retry) {
        // The map must be non-null, because the first retry.get call would throw a
        // NullPointerException on null.
        Retry ret = new Retry();
        ret.setAction(RetryAction.get(CommonUtility.getAsString(retry.get("action"))));
        ret.setTimes(CommonUtility.getInt(retry.get("times")));
        ret.setWaitFor(CommonUtility.getInt(retry.get("waitFor")));
        return ret;
    }

    public boolean isRetryStep() {
        return retryStep;
    }

    public void setRetryStep(boolean retryStep) {
        this.retryStep = retryStep;
    }

    public boolean isRetryValidation() {
        return retryValidation;
    }

    public void setRetryValidation(boolean retryValidation) {
        this.retryValidation = retryValidation;
    }

    public RetryAction getAction() {
        return action;
    }

    public void setAction(RetryAction action) {
        this.action = action;
    }

    public int getWaitFor() {
        return waitFor;
    }

    public void setWaitFor(int waitFor) {
        this.waitFor = waitFor;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    /**
     * Any int is accepted here, including values below zero or above times.
     */
    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }
}
