/*
 * Defines the built-in attributes, each with a value equal to its constant name and two flags for
 * export and test data visibility. Lookups compare the exact name against a map built once when
 * the class loads.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * StandardAttribute is enum for standard attributes of TAC.
 * cachedDataMap holds the attributes by name so that they can be looked up and validated.
 */
public enum StandardAttribute
{
    TAC_PAGE_TITLE("TAC_PAGE_TITLE", false, false),
    TAC_HAS_APP_ERRORS("TAC_HAS_APP_ERRORS", false, false),
    TAC_APP_ERROR_MESSAGES("TAC_APP_ERROR_MESSAGES", false, false),
    TAC_IS_UNHANDLED_ERROR("TAC_IS_UNHANDLED_ERROR", false, false),
    TAC_UNHANDLED_ERROR_MESSAGES("TAC_UNHANDLED_ERROR_MESSAGES", false, false),
    TAC_AUT_LANGUAGE("TAC_AUT_LANGUAGE", true, true);

    private String value;
    
    /**
     * Only TAC_AUT_LANGUAGE sets this flag and isVisibleInTestData; every other attribute keeps
     * both false.
     */
    private boolean isExportable; 
    
    private boolean isVisibleInTestData;

    private static Map<String, StandardAttribute> cachedDataMap;

    static
    {
        cachedDataMap = new HashMap<>();
        for (StandardAttribute standardAttribute : StandardAttribute.values())
        {
            cachedDataMap.put(standardAttribute.name(), standardAttribute);
        }
    }
            
	StandardAttribute(String value, boolean isExportable, boolean isVisibleInTestData)
	{
		this.value = value;
		this.isExportable = isExportable;
		this.isVisibleInTestData = isVisibleInTestData;
	}

	public boolean isExportable()
	{
		return this.isExportable;
	}
	
	public boolean isVisibleInTestData()
    {
        return this.isVisibleInTestData;
    }
	
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Matching is case-sensitive, so "tac_page_title" gives null. A null name also gives null,
	 * since HashMap accepts a null key in a lookup.
	 */
	public static StandardAttribute getByName(String name)
	{
		return cachedDataMap.get(name);
	}

	/**
	 * True exactly when getByName would return a constant, so "TAC_HAS_APP_ERRORS" passes but
	 * "TAC_HAS_APP_ERROR" does not.
	 */
	public static boolean isValid(String attrName)
	{
		return cachedDataMap.containsKey(attrName);
	}
}
