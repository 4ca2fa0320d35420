/*
 * Maps attribute data types to short codes that serve as database keys, with a code map built at
 * class load for reverse lookup.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AttributeDataType implements DatabaseEnumType<AttributeDataType, String> {

	FREE_FORM_TEXT(""), BOOLEAN("b"), NUMERIC("n"), DATE("d");

	private final String code;

	private static Map<String, AttributeDataType> cachedDataMap = new HashMap<String, AttributeDataType>();

	static {
		for (AttributeDataType obj : AttributeDataType.values()) {
			AttributeDataType.cachedDataMap.put(obj.code, obj);
		}
	}

	private AttributeDataType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Matches the code exactly and case-sensitively, so "n" gives NUMERIC, while "N" or a constant
	 * name gives null.
	 */
	public static AttributeDataType fromCode(String name) {
		AttributeDataType ret = null;
		if (name != null) {
			ret = AttributeDataType.cachedDataMap.get(name);
		}

		return ret;
	}

    @Override
    public String getDBKey() {
        return this.code;
    }

    /**
     * Uses the same map as fromCode. HashMap returns null for a null key, so an absent value needs
     * no guard.
     */
    @Override
    public AttributeDataType find(String dbValue) {
        return AttributeDataType.cachedDataMap.get(dbValue);
    }
}
