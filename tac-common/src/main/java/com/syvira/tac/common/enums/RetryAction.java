package com.syvira.tac.common.enums;

public enum RetryAction
{	
	STEP,
	VALIDATION;
	
	/**
	 * Case-sensitive. Null gives null, but unknown text throws IllegalArgumentException.
	 */
	public static RetryAction get(String key)
	{
		return key == null ? null : valueOf(key);
	}
}
