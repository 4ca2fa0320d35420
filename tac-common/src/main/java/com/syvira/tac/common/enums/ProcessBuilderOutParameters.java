/*
 * Names the two process output choices and resolves them from either their stored label or their
 * constant name, ignoring case. find lets generic database mapping use the same lookup.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ProcessBuilderOutParameters implements
		DatabaseEnumType<ProcessBuilderOutParameters, String>
{
	FULL_OUTPUT("Full Output"),
	STD_OUT("StdOut");

	private String dbKey;
	/**
	 * Holds two lower-cased keys per constant, so "Full Output", "full_output" and "STDOUT" all
	 * resolve.
	 */
	private static Map<String, ProcessBuilderOutParameters> cacheMap = new HashMap<>();
	static
	{
		for (ProcessBuilderOutParameters lock : values())
		{
			cacheMap.put(lock.getDBKey().toLowerCase(), lock);
			cacheMap.put(lock.name().toLowerCase(), lock);
		}
	}

	ProcessBuilderOutParameters(String dbKey)
	{
		this.dbKey = dbKey;
	}

	/**
	 * Null or any unlisted text returns null rather than throwing.
	 */
	public static ProcessBuilderOutParameters get(String value)
	{
		if (value == null)
		{
			return null;
		}
		return cacheMap.get(value.toLowerCase());
	}

	public static ProcessBuilderOutParameters getProcessBuilderOutParameters(
			String category)
	{
		return get(category);
	}

	@Override
	public String getDBKey()
	{
		return this.dbKey;
	}

	@Override
	public ProcessBuilderOutParameters find(String dbValue)
	{
		return get(dbValue);
	}
}
