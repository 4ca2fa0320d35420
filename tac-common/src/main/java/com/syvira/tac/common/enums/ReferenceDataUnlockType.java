/*
 * Defines when locked reference data is released. Each constant has an integer database key, used
 * for storage and for JSON, a name used for lookup, and a separate order for ranking these points
 * in time. Jackson writes the database key and reads a constant back from it.
 */
package com.syvira.tac.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ReferenceDataUnlockType implements
		DatabaseEnumType<ReferenceDataUnlockType, Integer>
{
	NONE(0, "NONE", 0),
	STEP_END(1, "STEP_END", 1),
	TESTCASE_END(2, "TESTCASE_END", 2),
	TESTRUN_END(3, "TESTRUN_END", 4),
	MANUAL(4, "MANUAL", null),
	TESTRUN_ITERATION_END(5, "TESTRUN_ITERATION_END", 3);

	private static Map<Integer, ReferenceDataUnlockType> cachedDBKeys;
	private static Map<String, ReferenceDataUnlockType> unlockTypeMap;

	private Integer dbKey;
	private String unlockType;
	/**
	 * Rank used by isLowerThanOrEqualTo, and it differs from dbKey. TESTRUN_ITERATION_END has key
	 * 5 but order 3, which ranks it below TESTRUN_END at 4, and MANUAL has no order.
	 */
	private Integer order;

	static
	{
		cachedDBKeys = new HashMap<>();
		unlockTypeMap = new HashMap<>();
		for (ReferenceDataUnlockType type : values())
		{
			cachedDBKeys.put(type.getDBKey(), type);
			unlockTypeMap.put(type.unlockType.toLowerCase(), type);
		}
	}

	ReferenceDataUnlockType(Integer dbKey, String unlockType, Integer order)
	{
		this.dbKey = dbKey;
		this.unlockType = unlockType;
		this.order = order;
	}

	public String getUnlockType()
	{
		return this.unlockType;
	}

	@JsonValue
	@Override
	public Integer getDBKey()
	{
		return this.dbKey;
	}

	/**
	 * Tries the exact constant name first and falls back to a lower-cased map, so "step_end" still
	 * gives STEP_END.
	 */
	public static ReferenceDataUnlockType getUnlockType(String unlockType)
	{
		ReferenceDataUnlockType ret = null;
		if (unlockType != null)
		{
			try
			{
				ret = valueOf(unlockType);
			}
			catch (Exception e)
			{
				ret = unlockTypeMap.get(unlockType.toLowerCase());
			}

		}
		return ret;
	}

	@Override
	public ReferenceDataUnlockType find(Integer dbValue)
	{
		return getUnlockType(dbValue);
	}

	@JsonCreator
	public static ReferenceDataUnlockType getUnlockType(Integer dbValue)
	{
		if (dbValue != null)
		{
			return cachedDBKeys.get(dbValue);
		}
		return null;
	}

	/**
	 * Returns false whenever either side is MANUAL, even when MANUAL is compared with itself. For
	 * example, TESTCASE_END (2) against TESTRUN_ITERATION_END (3) gives true.
	 */
	public boolean isLowerThanOrEqualTo(ReferenceDataUnlockType type)
	{
		if (type.order == null || this.order == null)
		{
			return false;
		}
		if (type.order == null && this.order == null)
		{
			return true;
		}
		if (this.order <= type.order)
		{
			return true;
		}
		return false;
	}
}
