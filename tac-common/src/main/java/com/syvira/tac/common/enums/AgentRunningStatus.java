/*
 * Gives each running state an order number from a static map. BUSY, RESERVED and DO_NOT_DISTURB
 * share rank 2.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AgentRunningStatus {
	
	FREE,

	BUSY,
	
	UNREACHABLE,
	
	OFFLINE,
	
	DISABLED,
	
	DO_NOT_DISTURB,
	
	RESERVED;
	
	private static Map<AgentRunningStatus,Integer> agentOrderMap = new HashMap<AgentRunningStatus, Integer>();
	
	static {
		
		agentOrderMap.put(FREE,1);
		
		agentOrderMap.put(BUSY,2);
		
		agentOrderMap.put(RESERVED,2);
		
		agentOrderMap.put(DO_NOT_DISTURB,2);
		
		agentOrderMap.put(UNREACHABLE,3);
		
		agentOrderMap.put(OFFLINE,4);
		
		agentOrderMap.put(DISABLED,5);
		
	}
	
	public int getAgentOrder() {
		return agentOrderMap.get(this);
	}
	
	/**
	 * Needs the exact constant name: "OFFLINE" gives 4. An unknown name throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public static int getAgentOrder(String status) {
		
		return agentOrderMap.get(AgentRunningStatus.valueOf(status));
	}

}
