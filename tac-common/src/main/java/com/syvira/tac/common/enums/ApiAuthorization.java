/*
 * Lists API authorization schemes and resolves a name case-insensitively through a map of
 * lower-cased names.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ApiAuthorization {

	NOAUTH, BASIC, BEARER;

	private static Map<String, ApiAuthorization> cachedKeys = new HashMap<>();

	static {
		for (ApiAuthorization apiAuthorization : ApiAuthorization.values()) {
			ApiAuthorization.cachedKeys.put(apiAuthorization.name().toLowerCase(), apiAuthorization);
		}
	}

	/**
	 * The key is lower-cased before valueOf, so resolution comes from cachedKeys: "Bearer" becomes
	 * "bearer" and yields BEARER. Null gives null.
	 */
	public static ApiAuthorization get(String key) {
		ApiAuthorization ret = null;
		if (key != null) {
			key = key.toLowerCase();
			try {
				ret = ApiAuthorization.valueOf(key);
			} catch (Exception e) {
				ret = ApiAuthorization.cachedKeys.get(key);
			}
		}
		return ret;
	}

}
