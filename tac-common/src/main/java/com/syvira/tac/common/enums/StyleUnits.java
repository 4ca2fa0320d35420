/*
 * CSS length units stored as their suffix text. find and getUnit pick the unit from the end of a
 * value such as "12px".
 */
package com.syvira.tac.common.enums;

public enum StyleUnits implements DatabaseEnumType<StyleUnits, String> {
	PX("px"), PT("pt"), EM("em"), PERCENT("%"), VH("vh"), VW("vw"), REM("rem");
	private String dbKey;

	private StyleUnits(String dbKey) {
		this.dbKey = dbKey;
	}

	@Override
	public String getDBKey() {
		return this.dbKey;
	}

	@Override
	public StyleUnits find(String dbValue) {
		return getUnit(dbValue);
	}

	/**
	 * Value must not be null. "50%" gives PERCENT, "1.5vh" gives VH, and a bare "10" with no unit
	 * suffix returns null.
	 */
	public static StyleUnits getUnit(String value) {
		StyleUnits match = null;
		for (StyleUnits unit : StyleUnits.values()) {
			// prefer the longest matching suffix so that "rem" is not taken for "em"
			if (value.endsWith(unit.dbKey) && (match == null || unit.dbKey.length() > match.dbKey.length())) {
				match = unit;
			}
		}
		return match;
	}
}
