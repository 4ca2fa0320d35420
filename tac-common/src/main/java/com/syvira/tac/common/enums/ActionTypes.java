/*
 * Enumerates step action kinds, each with a numeric db key, a display label and the technologies
 * it runs on. The static block indexes every constant by lower-cased label and by db key, so the
 * two getActionType overloads can resolve text or numbers back to a constant. The supports method
 * answers whether a technology is in the constant's list.
 */
package com.syvira.tac.common.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Enum ActionTypes.
 */
public enum ActionTypes {

  WAIT(21, "WAIT", new TransactionTechnology[] {TransactionTechnology.WEB}),

  KEYBOARDMOUSE(22, "KEYBOARD / MOUSE ACTIONS", new TransactionTechnology[] {TransactionTechnology.WEB}),

  PROCESSATTRIBUTES(23, "PROCESS ATTRIBUTE", new TransactionTechnology[] {TransactionTechnology.WEB}),

  DIALOGACTIONS(24, "DIALOG ACTIONS", new TransactionTechnology[] {TransactionTechnology.WEB}),

  CACHERESETACTION(25, "CACHE RESET ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  SYNCBROWSERACTION(26, "SYNC BROWSER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  HTTPTRIGGERTESTRUN(27, "HTTP TRIGGER TEST RUN", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  REPEATACTION(28, "REPEAT ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  SETPARAMETERACTION(29, "SET PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  RUNAPROGRAMACTION(30, "RUN A PROGRAM ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  USERINPUTACTION(31, "USER INPUT ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  EXPORTPARAMETERACTION(32, "EXPORT PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
  
  IMPORTPARAMETERACTION(33, "IMPORT PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),

  DQVACTION(4, "DQV ACTION", new TransactionTechnology[]{TransactionTechnology.WEB}),
  
  ENDTESTEXECUTIONACTION(35, "END TEST EXECUTION ACTION", new TransactionTechnology[] {TransactionTechnology.WEB});

  /**
   * Keys must be unique, because a duplicate would replace the earlier constant in cachedDbKeyMap.
   */
  private int dbKey;

  private String actionType;

  private List<TransactionTechnology> technologies;

  private static Map<String, ActionTypes> cachedDataMap = new HashMap<String, ActionTypes>();

  private static Map<Integer, ActionTypes> cachedDbKeyMap = new HashMap<Integer, ActionTypes>();

  static {
    for (ActionTypes obj : ActionTypes.values()) {
      ActionTypes.cachedDataMap.put(obj.actionType.toLowerCase(), obj);
      ActionTypes.cachedDbKeyMap.put(obj.getDbKey(), obj);
    }
  }

  private ActionTypes(int dbKey, String actionType, TransactionTechnology[] technolgies) {
    this.dbKey = dbKey;
    this.actionType = actionType;
    // Arrays.asList wraps the array in a fixed-size list, so callers of getSupportedTechnologies
    // cannot add or remove entries.
    this.technologies = Arrays.asList(technolgies);
  }

  public int getDbKey() {
    return this.dbKey;
  }

  public List<TransactionTechnology> getSupportedTechnologies() {
    return this.technologies;
  }

  public boolean supports(TransactionTechnology tech) {
    return this.technologies.contains(tech);
  }

  public String getActionType() {
    return this.actionType;
  }

  /**
   * Tries the exact constant name first, such as "WAIT". Anything else is lower-cased and matched
   * against labels, so "Keyboard / Mouse Actions" resolves to KEYBOARDMOUSE. Null or unmatched
   * text returns null.
   */
  public static ActionTypes getActionType(String actionType) {
    ActionTypes ret = null;
    if (actionType != null) {
      try {
        ret = ActionTypes.valueOf(actionType);
      } catch (Exception e) {
        ret = ActionTypes.cachedDataMap.get(actionType.toLowerCase());
      }
    }

    return ret;
  }

  /**
   * Looks up by db key only: 35 gives ENDTESTEXECUTIONACTION, and an unknown key gives null.
   */
  public static ActionTypes getActionType(int actionType) {
    return ActionTypes.cachedDbKeyMap.get(actionType);
  }
}
