/*
 * Lists the kinds of manual input field and resolves a field type from its name in any letter
 * case.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ManualInputFieldType
{
	DROPDOWN,
	TEXTBOX,
	NO_FIELD,
	PASSWORD,
	RADIO,
	GROUP;
	
	private static Map<String, ManualInputFieldType> cache;
	
	static
	{
		cache = new HashMap<String, ManualInputFieldType>();
		for(ManualInputFieldType type : values())
		{
			cache.put(type.name().toUpperCase(), type);
		}
	}
	
	/**
	 * The key is upper-cased before lookup, so "no_field" yields NO_FIELD. A spaced form such as
	 * "no field" matches neither valueOf nor the cache and gives null.
	 */
	public static ManualInputFieldType get(String key)
	{
		ManualInputFieldType type = null;
		if(key != null)
		{
			key = key.toUpperCase();
			try
			{
				type = valueOf(key);
			}
			catch (Exception e)
			{
				type = cache.get(key);
			}
		}
		return type;
	}
}
