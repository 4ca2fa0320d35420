/*
 * Two-state flag telling whether an item is a data variable, stored as 0 or 1.
 */
package com.syvira.tac.common.enums;

public enum  DataVariableIndicator {

	NOT_A_DATAVARIABLE(0), DATAVARIABLE(1);

	private int indicator;
	DataVariableIndicator(int i) {
		this.indicator = i;
	}

	public int getIndicator() {
		return indicator;
	}
}
