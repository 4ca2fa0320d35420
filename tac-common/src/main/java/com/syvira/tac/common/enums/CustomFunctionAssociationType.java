/*
 * Parses and prints association types in lowercase. The static cache keys each constant by its
 * lowercased name, and toString returns that same lowercase form.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CustomFunctionAssociationType {

        ATTRIBUTE, VALUE;

        static Map<String, CustomFunctionAssociationType> cache;

        static {
            cache = new HashMap<>();
            for(CustomFunctionAssociationType obj : CustomFunctionAssociationType.values()) {
                cache.put(obj.name().toLowerCase(), obj);
            }
        }

        /**
         * The key is lowercased before lookup. So "Value", "VALUE" and "value" all resolve through
         * the catch branch to the cache entry "value" and return VALUE. A null or unknown key
         * returns null.
         */
        public static CustomFunctionAssociationType get(String key) {
            CustomFunctionAssociationType ret = null;
            if(key != null) {
                key = key.toLowerCase();
                try {
                    ret = CustomFunctionAssociationType.valueOf(key);
                }
                catch(Exception e) {
                    ret = cache.get(key);
                }
            }
            return ret;
        }

        /**
         * Printing gives "attribute" or "value", which get accepts back.
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }

}
