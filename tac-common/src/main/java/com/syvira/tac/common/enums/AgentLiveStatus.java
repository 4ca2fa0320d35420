/*
 * Describes an agent's availability with a one-letter db key and a display status, and resolves
 * either form back to a constant.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AgentLiveStatus {

	/**
	 * Agent is active and available
	 */
	ACTIVE("A","ACTIVE"),

	/**
	 * Agent is unreachable.
	 */
	UNREACHABLE("U","UNREACHABLE"),

	/**
	 * Agent is inactive.
	 */
	OFFLINE("O","OFFLINE"),

	/**
	 * Agent disabled.
	 */
	DISABLED("D","DISABLED"),
	
	DO_NOT_DISTURB("N","DO_NOT_DISTURB");
	
	private static Map<String, AgentLiveStatus> cachedDBKeys = new HashMap<String, AgentLiveStatus>();

    static {
        for (AgentLiveStatus agentLiveStatus : AgentLiveStatus.values()) {
        	cachedDBKeys.put(agentLiveStatus.getDbKey(), agentLiveStatus);
        }
    }
    
	private String dbKey;
	
	private String status;

	private AgentLiveStatus(String dbKey, String status) {
		this.dbKey = dbKey;
		this.status =status;
	}
	
	public String getDbKey() {
	    return this.dbKey;
	}
	
	public String getStatus() {
        return this.status;
    }
    
	/**
	 * Upper-cases the key, then tries the constant name and falls back to the one-letter key.
	 * "active" gives ACTIVE, and "n" becomes "N" and gives DO_NOT_DISTURB. Null or unknown input
	 * gives null.
	 */
	public static AgentLiveStatus get(String key) {
		AgentLiveStatus ret = null;
		if (key != null) {
		    key = key.toUpperCase();
		    try {
		        ret = AgentLiveStatus.valueOf(key);
		    } catch (Exception e) {
		        ret = AgentLiveStatus.cachedDBKeys.get(key);
		    }
		}
		
		return ret;
    }
	
	/**
	 * Returns the status text, which for each constant equals its name.
	 */
	@Override
    public String toString() {
	    return this.status;
    }
}
