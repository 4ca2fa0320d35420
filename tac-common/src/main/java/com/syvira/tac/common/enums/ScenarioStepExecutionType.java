/*
 * Marks a scenario step as run once or many times, with an integer code.
 */
package com.syvira.tac.common.enums;

public enum ScenarioStepExecutionType
{
	SINGLE(0),
	MULTIPLE(1);
	
	private int type;
	
	private ScenarioStepExecutionType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
