package com.syvira.tac.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * KeyboardMouseActionUtil is an utility class to parse the action value string
 * into a list of actions. Actions are represented as snippets between '<' and
 * '>' symbols inside the action string; parameters follow the action code,
 * separated by ':'. Text outside the brackets is kept as plain data.
 * 
 * For eg, data = "A<CTRL>A<DEL><F5>"
 * 
 * Here, 
 * 'A' is data keyboard input
 * <CTRL>, <DEL> and <F5> are action codes
 *
 */
public class KeyboardMouseActionUtil {

  /**
   * Code given to plain text segments that are not bracketed actions.
   */
  private static final String STRING_TYPE_OF_ACTION = "DATA";

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ActionData {
    public String code;
    public String data;
    public List<String> parameters = null;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ActionData [code=").append(code).append(", data=").append(data)
          .append(", parameters=").append(parameters).append("]");
      return builder.toString();
    }

  }

  private static ActionData parseToActionData(String actionText) {

    if (actionText == null) {
      return null;
    }
    ActionData ret = new ActionData();
    // Bracketed text starting with "<tac:" is kept as DATA with its brackets, like any unbracketed
    // text.
    if (!(actionText.startsWith("<") && actionText.endsWith(">"))
        || actionText.startsWith("<tac:")) {
      ret.code = STRING_TYPE_OF_ACTION;
      ret.data = actionText;
    } else {
      actionText = actionText.substring(1, actionText.length() - 1);
      // "<CLICK:10:20>" gives code CLICK and parameters [10, 20]. Without a ':' the parameters
      // stay null and are left out of JSON by NON_NULL.
      String[] parts = actionText.split(":");
      ret.code = parts[0];
      if (parts.length > 1) {
        ret.parameters = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
          ret.parameters.add(parts[i]);
        }
      }
    }
    return ret;
  }

  public static List<ActionData> parseActionString(String actionString) {

    List<ActionData> ret = new ArrayList<>();
    // actionString must not be null.
    char[] charArray = actionString.toCharArray();

    // StringBuilder to accumulate either string data or action as
    // <someActions>
    StringBuilder sb = new StringBuilder();
    boolean started = false;
    for (int i = 0; i < charArray.length; i++) {
      char c = charArray[i];

      // A '<' inside an open action is kept as part of that action's text; actions do not nest.
      if (!started && c == '<') {
        if (sb.length() > 0) {
          String action = sb.toString();
          ret.add(parseToActionData(action));
        }

        started = true;
        sb.setLength(0);
      }

      sb.append(c);

      // check for ends of action command break
      if (started && c == '>') {
        started = false;

        String action = sb.toString();

        ActionData lastActionData = parseToActionData(action);
        ret.add(lastActionData);
        sb.setLength(0);

        // Handle unique characters if they are required along with the
        // action codes
        if ("<SHIFT>".equals(action) || "<CTRL>".equals(action) || "<ALT>".equals(action)) {
          // The character right after SHIFT, CTRL or ALT is consumed as that action's data, e.g.
          // "<CTRL>A" gives one action with data "A". At the end of the input the data stays null.
          if (i < charArray.length - 1) {
            c = charArray[++i];
            lastActionData.data = Character.toString(c);
          }
        }
      }
    }

    // check for remaining accumulated data
    if (sb.length() > 0) {
      String action = sb.toString();
      ret.add(parseToActionData(action));
    }

    return ret;
  }

}
