package com.syvira.tac.common.enums;

/**
 * The WatchType ENUM.
 * 
 * 
 */
public enum WatchType {
	/**
	 * No stored keys here; valueOf is case-sensitive and throws for unknown names.
	 */
	ACTION, VALIDATION, WAITTIME, OTHERS, TRANSITION, NETWORK
}
