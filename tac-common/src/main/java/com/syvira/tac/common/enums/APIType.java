/*
 * Maps each API style to the lower-case key stored for it, and resolves user or database strings
 * back to a constant through get, which find delegates to for the DatabaseEnumType contract.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum APIType implements DatabaseEnumType<APIType, String>{
    
	REST("rest"),
    GRPC("grpc");

    private String apiType;

    private static Map<String, APIType> cachedDataMap = new HashMap<String, APIType>();

    static {
        for (APIType obj : APIType.values()) {
            APIType.cachedDataMap.put(obj.apiType, obj);
        }
    }
    
    private APIType(String apiType) {
        this.apiType = apiType;
    }

    public String getApiType() {
        return this.apiType;
    }

    /**
     * Upper-cases the input before valueOf, so "grpc" becomes "GRPC" and returns GRPC. A null
     * input returns null without any lookup.
     */
    public static APIType get(String apiType) {
        APIType ret = null;
        if (apiType != null) {
            try {
                ret = APIType.valueOf(apiType.toUpperCase());
            } catch (Exception e) {
                ret = APIType.cachedDataMap.get(apiType.toUpperCase());
            }
        }

        return ret;
    }

	@Override
	public String getDBKey() {
		return this.apiType;
	}

	@Override
	public APIType find(String dbValue) {
		return APIType.get(dbValue);
	}
    
}
