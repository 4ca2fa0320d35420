/*
 * Technologies a transaction can use, each with an integer database key and a display label,
 * looked up by key.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TransactionTechnology
{
	WEB(1, "Web"),
	API(2, "API");

	private static Map<Integer, TransactionTechnology> cachedDataMap;
	
	private int dbKey;
	private String label;
	
	static
	{
		cachedDataMap = new HashMap<>();
		for(TransactionTechnology technology : TransactionTechnology.values())
		{
			cachedDataMap.put(technology.getDbKey(), technology);
		}
	}
			
	TransactionTechnology(int  dbKey, String label)
	{
		this.dbKey = dbKey;
		this.label = label;
	}

	public int getDbKey()
	{
		return dbKey;
	}

	public String getLabel()
	{
		return label;
	}
	
	/**
	 * The int is boxed for the map lookup, and any key other than 1 or 2 returns null.
	 */
	public static TransactionTechnology getByDbKey(int dbKey)
	{
		return cachedDataMap.get(dbKey);
	}

	/**
	 * Combines label and key, for example "API (2)".
	 */
	@Override
	public String toString()
	{
		return label + " (" + dbKey + ")";
	}
}
