/*
 * The phases a framework run can be in, from data entry to spy activity.
 */
package com.syvira.tac.common.enums;

public enum FrameworkPhase {

    DATA_ENTRY, VALIDATION, DATA_VERIFICATION, DEFAULT, SPY_ACTIVITY

}
