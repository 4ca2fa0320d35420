/*
 * Lists the properties a value can be read from and looks one up by name regardless of case.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum SourceType
{
	VALUE, LENGTH, COUNT, CLASS, STYLE, ATTRIBUTE, CUSTOM, OPTIONSLABELS, DOMAIN, PATH, MAXAGE, SECURE, STATUSCODE, STATUSTEXT,
	COMMENT, COMMENTURL, DISCARD, NAME, PORTLIST, VERSION, OPTIONSVALUES, HTTPONLY;

	private static Map<String, SourceType> cachedKey;

	static
	{
		cachedKey = new HashMap<>();
		for (SourceType type : values())
		{
			cachedKey.put(type.name().toLowerCase(), type);
		}
	}

	/**
	 * Input is lower-cased to match the map keys, so "statusCode" gives STATUSCODE. Null returns
	 * null.
	 */
	public static SourceType get(String name)
	{
		SourceType type = null;
		if (name != null)
		{
			name = name.toLowerCase();

			type = cachedKey.get(name);
		}
		return type;
	}
}
