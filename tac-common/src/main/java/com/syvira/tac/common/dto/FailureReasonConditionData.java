/*
 * Keeps the JSON of failure-reason condition data as read and writes it back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class FailureReasonConditionData extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public FailureReasonConditionData(Object json) {
		super(json);
	}
}
