/*
 * Two-valued flag telling whether something includes a standard attribute, with the matching
 * boolean returned by getIndicator.
 */
package com.syvira.tac.common.enums;

public enum StandardAttrIndicator
{	
	CONTAINS_NO_STANDARD_ATTR(false),
	CONTAINS_STANDARD_ATTR(true);

	private boolean indicator;
	
	private StandardAttrIndicator(boolean indicator)
	{
		this.indicator = indicator;
	}

	public boolean getIndicator()
	{
		return this.indicator;
	}

	
}
