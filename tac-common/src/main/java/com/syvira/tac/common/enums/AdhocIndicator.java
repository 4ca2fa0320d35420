/*
 * Classifies how a run was started by an integer indicator, pairing each with an optional run name
 * and whether it counts as an ad hoc run.
 */
package com.syvira.tac.common.enums;

/**
 * The Enum AdhocIndicator.
 */
public enum AdhocIndicator {
  

  TESTRUN(0, null,false),

  TESTCASE(1, "Adhoc Testcase Run", true),

  TESTDATA(2, "Adhoc Testdata Run", true),

  ADHOC(3, "Adhoc Run", true),

  RUN(4, "Run", false),

  ;

  private int indicator;

  private String testRunName;

  private boolean isAdhocTestRun = false;

  private AdhocIndicator(int indicator, String testRunName, boolean isAdhocTestRun) {
    this.indicator = indicator;
    this.testRunName = testRunName;
    this.isAdhocTestRun = isAdhocTestRun;
  }

  public int getIndicator() {
    return this.indicator;
  }

  public String getTestRunName() {
    return this.testRunName;
  }

  public boolean isAdhocTestRun() {
    return this.isAdhocTestRun;
  }

  /**
   * Scans the constants in declaration order and returns the first one with a matching indicator,
   * so 2 gives TESTDATA and 7 gives null.
   */
  public static AdhocIndicator getAdhocIndicator(int indicatorNumber) {

    for (AdhocIndicator val : AdhocIndicator.values()) {
      if (val.getIndicator() == indicatorNumber) {
        return val;
      }
    }
    return null;
  }

}
