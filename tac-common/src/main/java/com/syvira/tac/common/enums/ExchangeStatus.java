/*
 * Two-state outcome for a data exchange: success or failure.
 */
package com.syvira.tac.common.enums;

public enum ExchangeStatus {

    SUCCESS, FAILURE,

}
