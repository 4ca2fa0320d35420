package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum ActionOnTestRunFailure.
 */
public enum ActionOnTestRunFailure {

  /**
   * Each constant carries a two-letter db key; "fi" or "FI" resolves to FAIL_TEST_RUN_ITERATION.
   */
  FAIL_TEST_RUN_ITERATION("FI"), IGNORE_ASSET_FAILURE("IF"), FAIL_TEST_RUN("FR"),  
  FAIL_TEST_RUN_GROUP("FT");

  private static Map<String, ActionOnTestRunFailure> cache = new HashMap<>();

  private String dbKey;

  static {
    for (ActionOnTestRunFailure value : ActionOnTestRunFailure.values()) {
      cache.put(value.getDbKey().toUpperCase(), value);
    }
  }

  private ActionOnTestRunFailure(String key) {
    this.dbKey = key;
  }

  public String getDbKey() {
    return this.dbKey;
  }

  /**
   * Gets the action for the given name or db key.
   *
   * @param key the key
   * @return the action on test run failure, FAIL_TEST_RUN_ITERATION when the key is null
   */
  public static ActionOnTestRunFailure get(String key) {
    // A null key falls back to this default, but a non-null key that matches nothing yields null.
    ActionOnTestRunFailure ret = ActionOnTestRunFailure.FAIL_TEST_RUN_ITERATION;

    if (key != null) {
      // Cache keys are stored upper-cased, so one upper-cased key serves both the name and the db
      // key lookup.
      key = key.toUpperCase();
      try {
        ret = ActionOnTestRunFailure.valueOf(key);
      } catch (Exception e) {
        ret = cache.get(key);
      }
    }

    return ret;
  }
}
