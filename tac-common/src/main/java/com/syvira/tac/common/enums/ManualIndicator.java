/*
 * Marks a test case as automated, manual, or manual test case, stored as 0, 1 or 2.
 */
package com.syvira.tac.common.enums;

public enum ManualIndicator {

    TESTCASE(0), MANUAL(1), MANUAL_TESTCASE(2);

    private int indicator;
    private ManualIndicator(int indicator) {
        this.indicator = indicator;
    }

    public int getIndicator() {
        return indicator;
    }
}
