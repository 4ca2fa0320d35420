/*
 * Kinds of asset a test run can include. Each is stored as a one-letter database key and resolved
 * by key or name in any letter case.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TestRunAssetType implements DatabaseEnumType<TestRunAssetType, String>
{
	TESTCASE("C"),
	TAG("T"),
	SCENARIO("S"),
	TESTRUN("R");

	private static Map<String, TestRunAssetType> cachedDBKeys;
	
	private String dbKey;
	
	 static
	{
		cachedDBKeys = new HashMap<String, TestRunAssetType>();
		// Puts two keys per constant, for example "c" and "testcase" for TESTCASE, so the map ends
		// with eight entries.
		for(TestRunAssetType testRunAssetType : values())
		{
			cachedDBKeys.put(testRunAssetType.dbKey.toLowerCase(), testRunAssetType);
			cachedDBKeys.put(testRunAssetType.name().toLowerCase(), testRunAssetType);
		}
	}
	
	TestRunAssetType(String dbKey)
	{
		this.dbKey = dbKey;
	}
	
	@Override
	public String getDBKey()
	{
		return this.dbKey;
	}
	
	/**
	 * Lower-cases the input, so "R", "r" and "TestRun" all give TESTRUN. Null or unknown text
	 * gives null.
	 */
	public static TestRunAssetType get(String key)
	{
		TestRunAssetType ret = null;
		try
		{
			if(key != null)
			{
				ret = cachedDBKeys.get(key.toLowerCase());
			}
		}
		catch(Exception e)
		{
			ret = cachedDBKeys.get(key);
		}
		return ret;
	}

	@Override
	public TestRunAssetType find(String dbValue)
	{
		return getAssetType(dbValue);
	}
	
	public static TestRunAssetType getAssetType(String assetType)
	{
		if(assetType == null)
		{
			return null;
		}
		TestRunAssetType level = get(assetType);
		if (level==null)
		{
			return null;
		}
		return level;
	}
}
