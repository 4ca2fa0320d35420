/*
 * Classifies a comparison outcome, with a display label, a colour index equal to its position 0 to
 * 9, and grouping checks.
 */
package com.syvira.tac.common.enums;

public enum ResultBase
{
	MATCHED("Matched", 0),
	MISMATCHED("Mismatch", 1),
	LEFT_ORPHAN("Source-Only", 2),
	RIGHT_ORPHAN("Target-Only", 3),
	ERROR("Error", 4),
	NO_INFO("No-Info", 5),
	ACCEPTED("Mismatch/Accepted", 6),
	IGNORED("Mismatch/Ignored", 7),
	UNACCEPTABLE("Mismatch/Unacceptable", 8),
	DUPLICATE_RECORD_SET("Duplicate Record Set", 9);

	private String displayName;
	private int colorIndex;

	private ResultBase(String displayName, int colorIndex)
	{
		this.displayName = displayName;
		this.colorIndex = colorIndex;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getColorIndex()
	{
		return colorIndex;
	}

	public boolean isOrphan()
	{
		return this == LEFT_ORPHAN || this == RIGHT_ORPHAN;
	}

	/**
	 * Covers plain mismatches and all three Mismatch/ sub-states. isTrulyMismatch leaves out
	 * ACCEPTED and IGNORED, so an accepted mismatch is a mismatch but not a true one.
	 */
	public boolean isMismatch()
	{
		return this == MISMATCHED || this == ACCEPTED || this == IGNORED
				|| this == UNACCEPTABLE;
	}

	public boolean isTrulyMismatch()
	{
		return this == MISMATCHED || this == UNACCEPTABLE;
	}

}
