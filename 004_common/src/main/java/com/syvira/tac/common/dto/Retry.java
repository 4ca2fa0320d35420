package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.RetryAction;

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
}
