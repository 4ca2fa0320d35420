package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Test run kinds, each stored as a one-letter database key.
 */
public enum TestRunType
{
	SIMPLE("S"),
	ADVANCE("A"),
	TEST_RUN_GROUP("R");

	private static Map<String, TestRunType> cachedDBKeys;
	
	private String dbKey;

	static
	{
		cachedDBKeys = new HashMap<String, TestRunType>();
		for(TestRunType testRunType : values())
		{
			cachedDBKeys.put(testRunType.dbKey, testRunType);
		}
	}
	
	TestRunType(String dbKey)
	{
		this.dbKey = dbKey;
	}
	
	/**
	 * Tries the exact constant name, then the key, so "ADVANCE" and "A" both give ADVANCE. Both
	 * checks are case-sensitive, so "a" returns null.
	 */
	public static TestRunType get(String key)
	{
		TestRunType ret = null;
		try
		{
			if(key != null)
			{
				ret = valueOf(key);
			}
		}
		catch(Exception e)
		{
			ret = cachedDBKeys.get(key);
		}
		return ret;
	}
}
