/*
 * Records a validation outcome per attribute and resolves it case-insensitively from either its db
 * key or its constant name. displayName gives the text to show.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AttributeStatus implements DatabaseEnumType<AttributeStatus, String> {

	FAIL("fail"), PASS("pass"), IGNORED("ignored"),
	
	NOT_APPLICABLE("NOT_APPLICABLE");
	
	private static Map<String, AttributeStatus> cachedDBKeys;
	
	static {
		cachedDBKeys = new HashMap<>();
		
		for (AttributeStatus attributeStatus : AttributeStatus.values()) {
			cachedDBKeys.put(attributeStatus.dbKey.toLowerCase(), attributeStatus);
			
			cachedDBKeys.put(attributeStatus.name().toLowerCase(), attributeStatus);
		}
	}
	
	private String dbKey;
	
	private AttributeStatus(String dbKey) {
		this.dbKey = dbKey;
	}
	
	@Override
	public String getDBKey() {
		return this.dbKey;
	}

    @Override
    public AttributeStatus find(String dbValue) {
        return AttributeStatus.getAttributeStatus(dbValue);
    }
    
    /**
     * Lower-cases the input, so "PASS" and "pass" both give PASS. Null gives null.
     */
    public static AttributeStatus getAttributeStatus(String dbValue) {
        
        AttributeStatus attributeStatus = null;
        
        if (dbValue != null) {
            attributeStatus = cachedDBKeys.get(dbValue.toLowerCase());
        }
        
        return attributeStatus;
    }
    
    public String displayName() {
    	return (this == NOT_APPLICABLE)?dbKey:name();
    }
	
}
