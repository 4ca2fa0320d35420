package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Case-insensitive lookup by name; a null key or a name matching no constant yields null instead
 * of an exception.
 */
public enum UploadType {
	REMOTE,
	LOCAL,
	LINKED;
	
	private static Map<String,UploadType> cache = new HashMap<String,UploadType>();
    static {
    	for(UploadType type :values()){
    		cache.put(type.name().toUpperCase(), type);
    	}
    }
	
	/**
     * Gets the enumerated value which has the given key. <tt>key</tt> is
     * internally converted to upper case and then matched against the names of
     * the enum values.
     * 
     * @param key Enum value name in upper or lower case.
     * 
     * @return The matching enum value.
     */
    public static UploadType get(String key) {
        UploadType type = null;
        if (key != null) {
            key = key.toUpperCase();
            try {
                type = valueOf(key);
            } catch (Exception e) {
                type = cache.get(key);
            }
        }
        return type;
    }
}
