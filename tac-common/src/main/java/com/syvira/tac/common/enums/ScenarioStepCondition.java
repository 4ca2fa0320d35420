/*
 * Conditions for a scenario step, each stored as a one-letter database key and flagged as part of
 * the clean group.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ScenarioStepCondition
{
	CLEAN("C", true),
	CLEAN_AND_EXIT("E", true);

	private String dbKey;
	private boolean isCleanGroup;
	private static Map<String, ScenarioStepCondition> cachedDbKeys;

	static
	{
		cachedDbKeys = new HashMap<>();
		for (ScenarioStepCondition type : values())
		{
			cachedDbKeys.put(type.dbKey, type);
		}
	}

	ScenarioStepCondition(String dbKey, boolean isCleanGroup)
	{
		this.dbKey = dbKey;
		this.isCleanGroup = isCleanGroup;
	}

	public String getDbKey()
	{
		return dbKey;
	}

	public boolean isCleanGroup()
	{
		return isCleanGroup;
	}
	
	/**
	 * Tries the exact constant name, then the database key, so "CLEAN_AND_EXIT" and "E" both give
	 * CLEAN_AND_EXIT. Lower-case input such as "e" returns null.
	 */
	public static ScenarioStepCondition get(String type)
	{
		ScenarioStepCondition ret = null;
		if (type != null)
		{
			try
			{
				ret = valueOf(type);
			}
			catch (Exception e)
			{
				ret = cachedDbKeys.get(type);
			}
		}
		return ret;
	}
}
