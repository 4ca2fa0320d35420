/*
 * Kinds of test data value, each with a lower-case label.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TestDataType
{
    TEXT("text"),
    NUMBER("number"),
    DATE("date"),
    REGEX("regex"),
    REQULAR("regular");

    private static Map<String, TestDataType> cacheMap = new HashMap<>();

    private String value;
    
    static
    {
        for (TestDataType value : values())
        {
        	cacheMap.put(value.name(), value);
        }
    }

    private TestDataType(String value)
    {
    	this.value = value;
	}

	/**
	 * Looks up by the exact constant name, not by the label, so "TEXT" gives TEXT while "text"
	 * returns null.
	 */
	public static TestDataType get(String value)
	{
		if (value == null)
		{
			return null;
		}
		return cacheMap.get(value);
	}
	
	public String getValue()
	{
		return value;
	}

}
