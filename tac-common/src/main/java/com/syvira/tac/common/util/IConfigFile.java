/*
 * Contract for reading configuration properties as strings, integers or booleans, with overloads
 * that take a fallback default, plus full and default property maps and an executing agent id.
 */
package com.syvira.tac.common.util;

import java.util.Map;
import java.util.Set;

public interface IConfigFile {
	public String getPropertyAsString(String key);

	public String getPropertyAsString(String key, String def);

	public Integer getPropertyAsIntger(String key);

	public Integer getPropertyAsIntger(String key, Integer def);

	public Boolean getPropertyAsBoolean(String key);

	public Boolean getPropertyAsBoolean(String key, Boolean def);

	public Map<Object, Object> getPropertiesAsMap();

	public Map<Object, Object> getDefaultPropertiesAsMap();

	public Set<String> getPropertyAsSetofInteger(String key);

	public String getExecutingAgentId();

	public void setExecutingAgentId(String executingAgentId);
}
