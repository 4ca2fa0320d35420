/*
 * Holds a context name together with a map of parameter variables. The name is read and written
 * through getContext and setContext, not through accessors named after the field.
 */
package com.syvira.tac.common.dto;

import java.util.Map;

public class AgentContext {
  private String contextName;
  private Map<String, Object> parameterVariableMap;

  public String getContext() {
    return contextName;
  }

  public void setContext(String context) {
    this.contextName = context;
  }

  public Map<String, Object> getParameterVariableMap() {
    return parameterVariableMap;
  }

  public void setParameterVariableMap(Map<String, Object> parameterVariableMap) {
    this.parameterVariableMap = parameterVariableMap;
  }

  @Override
  public String toString() {
    // The printed label is not this class's name, so logs show a different class label.
    return "AgentJxelContext [context=" + contextName + ", parameterVariableMap="
        + parameterVariableMap + "]";
  }

}
