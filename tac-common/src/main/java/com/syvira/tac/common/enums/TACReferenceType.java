/*
 * Kinds of reference data keyed by an integer stored in the database. find and getTACReferenceType
 * map a key back to its constant.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TACReferenceType implements DatabaseEnumType<TACReferenceType, Integer>
{
	STANDARD_FAILURE_REASONS(1),
	COUNTRIES(2),
	PROJECT_PROPS(3);
	private Integer dbKey;
	private static Map<Integer, TACReferenceType> cachedDBKeys = new HashMap<Integer, TACReferenceType>();
	static
	{
		for (TACReferenceType referenceType : values())
		{
			cachedDBKeys.put(referenceType.getDBKey(), referenceType);
		}
	}

	private TACReferenceType(Integer dbKey)
	{
		this.dbKey = dbKey;
	}

	@Override
	public Integer getDBKey()
	{
		return this.dbKey;
	}

	@Override
	public TACReferenceType find(Integer dbValue)
	{
		return getTACReferenceType(dbValue);
	}

	/**
	 * Null and any key outside 1 to 3 both return null, so callers must check the result before
	 * use.
	 */
	public static TACReferenceType getTACReferenceType(Integer dbValue)
	{
		TACReferenceType referenceType = null;
		if (dbValue != null)
		{
			referenceType = cachedDBKeys.get(dbValue);
		}
		return referenceType;
	}
}
