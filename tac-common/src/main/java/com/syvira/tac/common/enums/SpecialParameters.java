/*
 * Defines placeholder tokens that stand for special parameter values, and resolves a constant from
 * either its name or its token text.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum SpecialParameters
{
	SPECIAL_PARAMETER_VARIABLE_NO_DATA("<tac:no-data>"), //Represents no data entered
	SPECIAL_PARAMETER_VARIABLE_TESTRUN_VALUE("<tac:testrun-value>"),
	SPECIAL_PARAMETER_VARIABLE_TESTCASE_VALUE("<tac:testcase-value>"),
	SPECIAL_PARAMETER_VARIABLE_INHERIT_VALUE("<tac:inherit-value>"),
	SPECIAL_PARAMETER_VARIABLE_PARAMETER_SET_VALUE("<tac:parameter-set-value>");

	private static Map<String, SpecialParameters> cachedKeys;
	
	/**
	 * The literal token. The static map is keyed by it exactly as written.
	 */
	private String key;
	
	static
	{
		cachedKeys = new HashMap<String, SpecialParameters>();
		for(SpecialParameters level : values())
		{
			cachedKeys.put(level.getKey(), level);
		}
	}
	
	SpecialParameters(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return this.key;
	}

	/**
	 * Case-sensitive. Both "SPECIAL_PARAMETER_VARIABLE_NO_DATA" and "<tac:no-data>" give the
	 * no-data constant, while "<TAC:NO-DATA>" returns null.
	 */
	public static SpecialParameters get(String value)
	{
		SpecialParameters ret = null;
		if(value != null)
		{
			try
			{
				ret = valueOf(value);
			}
			catch(Exception e)
			{
				ret = cachedKeys.get(value);
			}
		}
		return ret;
	}
}
