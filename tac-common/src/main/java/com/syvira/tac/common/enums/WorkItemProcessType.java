/*
 * Maps each work item kind to an integer database key and resolves a key back to its kind through
 * a map filled when the enum loads.
 */
package com.syvira.tac.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the work item entity types, each with its database key.
 * 
 * 
 */
public enum WorkItemProcessType implements DatabaseEnumType<WorkItemProcessType, Integer> {
	REQUIREMENT(1),
	MANUAL_TESTCASE(2),
	DEFECT(3),
	TESTCASE(4),
	TEST_RUN_EXECUTION_RESULT(5),
	TASK(6);

	private Integer dbKey;

	private static Map<Integer, WorkItemProcessType> cachedDBKeys = new HashMap<Integer, WorkItemProcessType>();

	static {
		for (final WorkItemProcessType processType : values()) {
			cachedDBKeys.put(processType.getDBKey(), processType);
		}
	}

	private WorkItemProcessType(final Integer dbKey) {
		this.dbKey = dbKey;
	}

	@Override
	public Integer getDBKey() {
		return dbKey;
	}

	@Override
	public WorkItemProcessType find(final Integer dbValue) {
		return getWorkItemProcessType(dbValue);
	}

	/**
	 * Null or any key outside 1 to 6 gives null; 4 gives TESTCASE.
	 */
	public static WorkItemProcessType getWorkItemProcessType(final Integer dbValue) {
		WorkItemProcessType processType = null;
		if (dbValue != null) {
			processType = cachedDBKeys.get(dbValue);
		}
		return processType;
	}

}
