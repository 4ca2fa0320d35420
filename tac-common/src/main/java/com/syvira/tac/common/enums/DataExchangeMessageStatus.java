/*
 * Severity levels for data exchange messages, from success to info.
 */
package com.syvira.tac.common.enums;

public enum DataExchangeMessageStatus {

    SUCCESS, WARN, ERROR, INFO;

}
