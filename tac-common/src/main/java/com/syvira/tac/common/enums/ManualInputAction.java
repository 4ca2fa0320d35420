/*
 * Maps a string to one of three action constants regardless of letter case, returning null for
 * null or unrecognised input.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ManualInputAction
{
	RETRY,
	PROCEED,
	ABORT;
	
	private static Map<String, ManualInputAction> cache;
	
	static
	{
		cache = new HashMap<String, ManualInputAction>();
		for(ManualInputAction action : values())
		{
			cache.put(action.name().toUpperCase(), action);
		}
	}
	
	/**
	 * The key is upper-cased first, so "retry" gives RETRY. For unknown text valueOf throws, and
	 * the cache lookup that follows also finds nothing and returns null.
	 */
	public static ManualInputAction get(String key)
	{
		ManualInputAction ret = null;
		if(key != null)
		{
			key = key.toUpperCase();
			try
			{
				ret = valueOf(key);
			}
			catch (Exception e)
			{
				ret = cache.get(key);
			}
		}
		return ret;
	}
}
