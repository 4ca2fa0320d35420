/*
 * Statuses of a test step, each with its stored text and four flags. The flags mark it as failed,
 * completed, counted as failed when recorded, or still incomplete. get turns stored or typed text
 * back into a constant.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum TestStepStatus
{
	FAIL("FAIL", true, true, true, false),
	PREPARED("PREPARED", false, false, false, true),
	PASS("PASS", false, true, false, false),
	TEST_END("TEST_END", false, true, false, false),
	SKIPPED("SKIPPED", false, true, true, false),
	RUNNING("RUNNING", false, false, false, true),
	ABORTED("ABORTED", true, true, true, false),
	COMPLETED("COMPLETED", false, true, false, false),
	FAILED("FAILED", true, true, true, false),
	ERROR("ERROR", true, true, true, false),
	PASSED("PASSED", false, true, false, false),
	NOT_EXECUTED("NOT EXECUTED", false, true, false, true),
	BLOCKED("BLOCKED", true, true, true, false),
	FAILED2("FAILED2", true, true, true, false),
	YET_TO_RUN("YET TO RUN", false, false, false, true),
	NULL("NULL",false, false, false, true);
	
	
	private static Map<String, TestStepStatus> cachedDBKeys;
	
	private String status;
	/**
	 * True for FAIL, ABORTED, FAILED, ERROR, BLOCKED and FAILED2. treatAsFailedForRecording covers
	 * these six plus SKIPPED.
	 */
	private boolean isFailure;
	/**
	 * False only for PREPARED, RUNNING, YET_TO_RUN and NULL. NOT_EXECUTED is the one status marked
	 * both completed and incomplete.
	 */
	private boolean isCompleted;
	private boolean treatAsFailedForRecording;
	private boolean incompleteStatus;

	static
	{
		cachedDBKeys = new HashMap<String, TestStepStatus>();
		for(TestStepStatus testRunStatus : values())
		{
			cachedDBKeys.put(testRunStatus.getStatus().toUpperCase(), testRunStatus);
		}
	}

	private TestStepStatus(String status, boolean isFailure,
			boolean isCompleted, boolean treatAsFailedForRecording, boolean incompleteStatus)
	{
		this.status = status;
		this.isFailure = isFailure;
		this.isCompleted = isCompleted;
		this.treatAsFailedForRecording = treatAsFailedForRecording;
		this.incompleteStatus = incompleteStatus;
	}

	public String getStatus()
	{
		return status;
	}

	public boolean isFailureStatus()
	{
		return isFailure;
	}
	
	public boolean isCompletedStatus()
	{
		return isCompleted;
	}
	
	public boolean isIncompleteStatus()
	{
		return incompleteStatus;
	}
	
	public boolean treatAsFailedForRecording()
	{
		return treatAsFailedForRecording;
	}
	
	/**
	 * Upper-cases the key first. valueOf covers names such as "not_executed", and the status map
	 * covers spaced forms such as "yet to run". The text "null" gives the NULL constant, but a
	 * null reference returns null.
	 */
	public static TestStepStatus get(String key)
	{
		TestStepStatus ret = null;
		if (key != null)
		{
			key = key.toUpperCase();
			try
			{
				ret = valueOf(key);
			}
			catch (Exception e)
			{
				ret = cachedDBKeys.get(key);
			}
		}
		return ret;
	}
}
