/*
 * Levels at which an asset is linked to a test run. Each is stored as a lower-case key and found
 * regardless of case through get, getAssetLinkedLevel or find.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TestRunAssetLinkLevel implements DatabaseEnumType<TestRunAssetLinkLevel, String>
{
	TESTASSET("testasset"),
	IMPACT("impact");

	private static Map<String, TestRunAssetLinkLevel> cachedDBKeys;
	
	private String dbKey;
	
	static
	{
		cachedDBKeys = new HashMap<String, TestRunAssetLinkLevel>();
		// Each constant's key and lower-cased name are the same text, so the second put replaces
		// the first with the same constant and the map ends with two entries.
		for(TestRunAssetLinkLevel sourceLevel : values())
		{
			cachedDBKeys.put(sourceLevel.dbKey.toLowerCase(), sourceLevel);
			cachedDBKeys.put(sourceLevel.name().toLowerCase(), sourceLevel);
		}
	}
	
	TestRunAssetLinkLevel(String dbKey)
	{
		this.dbKey = dbKey;
	}
	
	@Override
	public String getDBKey()
	{
		return this.dbKey;
	}
	
	/**
	 * Lower-cases the key, so "TestAsset" or "IMPACT" resolve. Null and unknown text give null.
	 */
	public static TestRunAssetLinkLevel get(String key)
	{
		TestRunAssetLinkLevel ret = null;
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
	public TestRunAssetLinkLevel find(String dbValue)
	{
		return getAssetLinkedLevel(dbValue);
	}
	
	public static TestRunAssetLinkLevel getAssetLinkedLevel(String assetLevel)
	{
		if(assetLevel == null)
		{
			return null;
		}
		TestRunAssetLinkLevel level = get(assetLevel);
		if (level==null)
		{
			return null;
		}
		return level;
	}
}
