/*
 * Lists the waiting, success and failed states, each with a string value equal to its name.
 */
package com.syvira.tac.common.enums;

public enum AgentApiStatus {

    WAITING("WAITING"), SUCCESS("SUCCESS"),  FAILED("FAILED");

    private String value;

    AgentApiStatus(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
