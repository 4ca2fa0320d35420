/*
 * Transaction entry modes with integer codes: 0 for normal, 1 for entry, 2 for re-entry.
 */
package com.syvira.tac.common.enums;

public enum TransactionEntryType
{
	NORMAL(0),
	ENTRY(1),
	REENTRY(2);
	
	private Integer entryType;
	
	TransactionEntryType(Integer entryType)
	{
		this.entryType = entryType;
	}
	
	public Integer getEntryType()
	{
		return entryType;
	}
}
