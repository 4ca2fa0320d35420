/*
 * Turns expected values of varied shapes into flat lists of strings, and marks lists as JSON text
 * with a tac:json: prefix. getListOfValuesFromString is the entry point for flattening: it sends
 * prefixed strings through handleStringValues, handleListString and replaceListPrefix, and lists
 * through handleListOfValues. Both routes call back into getListOfValuesFromString for each
 * element, so nesting of any depth flattens in order. Failures along these paths are rethrown as
 * TACException rather than logged.
 */
package com.syvira.tac.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.exception.TACException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListUtility {

  private static final Logger logger = LoggerFactory.getLogger(CommonUtility.class);

  public static void main(String[] args) {

  }

  /**
   * For example, a list ["a","b"] becomes tac:json:["a","b"].
   */
  public static String getListAsStringWithJsonPrefix(Object list) {
    try {

      ObjectMapper mapper = new ObjectMapper();
      String stringifiedList = CommonUtility.getAsString(list);

      // Null and the empty string return whatever CommonUtility.getAsString produced for them,
      // with no prefix added.
      if (list == null || "".equals(list)) {
        return stringifiedList;
      }

      // Already carries the tac:json prefix
      if (stringifiedList.startsWith("tac:json:")) {
        // Returning already prefixed text unchanged means repeated calls never add a second
        // prefix.
        return stringifiedList;
      }

      return "tac:json:" + mapper.writeValueAsString(list);
    } catch (Exception e) {
      throw new TACException(e);
    }
  }

  public static List<String> getListOfStrings(List<Map<String, Object>> expectedValArr) {
    return getListOfStrings(expectedValArr, false);
  }

  public static List<String> getListOfStrings(List<Map<String, Object>> expectedValArr,
      boolean maskInd) {
    List<String> expectedValues = new ArrayList<>();
    for (Map<String, Object> expectedVal : expectedValArr) {
      // An entry is masked as **** only when maskInd is true and its secretValueInd value is
      // Boolean.TRUE; otherwise its expectedValue is flattened and every resulting string is
      // added, so one map can contribute several elements.
      if (Boolean.TRUE
          .equals(expectedVal.containsKey("secretValueInd") && maskInd)
          && Boolean.TRUE.equals(expectedVal.get("secretValueInd"))) {
        expectedValues.add("****");
      } else {
        expectedValues.addAll(getListOfValuesFromString(expectedVal.get("expectedValue")));
      }
    }
    return expectedValues;
  }

  public static List<String> getListOfValuesFromString(Object expectedValue) {
    try {
      List<String> retList = new ArrayList<>();
      // A null value gives an empty list, so it adds nothing to the caller's result.
      if (expectedValue != null) {
        if (expectedValue instanceof String) {
          retList.addAll(handleStringValues(expectedValue));
        } else if (expectedValue instanceof List) {
          retList.addAll(handleListOfValues(expectedValue));
        } else {
          // Anything that is neither a String nor a List, such as a number or a map, becomes one
          // string via CommonUtility.getAsString.
          retList.add((CommonUtility.getAsString(expectedValue)));
        }
      } else {
        logger.info("The given expected value is null");
      }
      return retList;
    } catch (Exception e) {
      throw new TACException(e);
    }
  }

  public static List<String> getListOfValues(String values) {
    ObjectMapper mapper = new ObjectMapper();
    List<String> retList = null;

    try {
      // Expects a JSON array of strings; any parse failure is rethrown as TACException carrying
      // only the cause's message.
      retList = mapper.readValue(values, new TypeReference<List<String>>() {
      });
    } catch (Exception e) {
      throw new TACException("Exception occured:", e.getMessage());

    }

    return retList;
  }

  private static List<String> handleStringValues(Object expectedValueObj) {
    List<String> expectedValues = new ArrayList<String>();
    String expectedValue = CommonUtility.getAsString(expectedValueObj);
    // check if is it contains tac json format
    if (!expectedValue.startsWith("tac:json:")) {
      expectedValues.add(expectedValue);
    } else {
      expectedValues.addAll(handleListString(expectedValue));
    }
    return expectedValues;
  }

  private static List<String> handleListString(String expectedValue) {
    List<String> expectedValues = new ArrayList<String>();
    List<Object> objList = replaceListPrefix(expectedValue);
    // recursively check all of them in the list and add all
    // values to final list
    for (Object listItem : objList) {
      // For example, tac:json:["a",["b","c"]] yields the items a and [b, c], and the nested list
      // recurses to give a, b, c in that order.
      List<String> lst = getListOfValuesFromString(listItem);
      expectedValues.addAll(lst);
    }
    return expectedValues;
  }

  private static List<Object> replaceListPrefix(String expectedValue) {
    List<Object> objList;
    // replaceFirst strips only the leading prefix; inner ones are left for the pattern below.
    expectedValue = expectedValue.replaceFirst("tac:json:", "");
    // Removes any further unquoted tac:json: prefixes in front of a bracketed list, at any depth.
    // Prefixes that open a quoted string are kept and handled when that string is read.
    String pattern = "(?<!\")tac:json:\\[";
    // For example ["x",tac:json:["y"]] becomes ["x",["y"]], which then parses as JSON, while a
    // prefix right after an opening quote stays inside its string and is expanded when
    // getListOfValuesFromString reaches that string.
    String result = expectedValue.replaceAll(pattern, "[");
    // The remaining text must be a JSON array; anything else fails in convertStringAsObjectList
    // with a TACException.
    objList = convertStringAsObjectList(result);
    return objList;
  }

  private static List<Object> convertStringAsObjectList(String inputString) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(inputString, new TypeReference<List<Object>>() {
      });
    } catch (Exception e) {
      throw new TACException(e);
    }
  }

  private static List<String> handleListOfValues(Object expectedValueObj) {
    List<String> expectedValues = new ArrayList<String>();
    ObjectMapper mapper = new ObjectMapper();
    try {
      // Writing the list to JSON and reading it back turns its elements into plain JSON values, so
      // nested lists come back through this method and other items reach the string or fallback
      // branches of getListOfValuesFromString.
      List<Object> tempList = convertStringAsObjectList(mapper.writeValueAsString(expectedValueObj));
      if (!CommonUtility.isEmpty(tempList)) {
        for (Object listItem : tempList) {
          List<String> lst = getListOfValuesFromString(listItem);
          expectedValues.addAll(lst);
        }
      }
    } catch (Exception e) {
      throw new TACException(e);
    }
    return expectedValues;
  }

}
