/*
 * Lists the responses to a failed validation, each with a one-letter db key, and resolves either a
 * constant name or a key back to its constant.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ActionOnValidationFailure {

  FAIL_TESTCASE("F"), DO_NOT_FAIL_TESTCASE("D"), SKIP_TESTCASE("T"), SKIP_STEP("S");

  private static Map<String, ActionOnValidationFailure> cachedKeys = new HashMap<>();

  private String dbKey;

  static {
    for (ActionOnValidationFailure failure : ActionOnValidationFailure.values()) {
      ActionOnValidationFailure.cachedKeys.put(failure.dbKey, failure);
    }
  }

  private ActionOnValidationFailure(String dbKey) {
    this.dbKey = dbKey;
  }

  /**
   * Matching is exact and case-sensitive: "SKIP_STEP" hits valueOf, while "S" makes valueOf throw
   * and the key map returns SKIP_STEP. Null ends as null.
   */
  public static ActionOnValidationFailure get(Object key) {
    ActionOnValidationFailure ret = null;
    try {
      ret = ActionOnValidationFailure.valueOf((String) key);
    } catch (Exception e) {
      ret = ActionOnValidationFailure.cachedKeys.get(key);
    }
    return ret;
  }

  public String getDbKey() {
    return this.dbKey;
  }
}
