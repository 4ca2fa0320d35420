/*
 * Keeps the framework data answer as read JSON and writes it back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class FrameworkDataResponse extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public FrameworkDataResponse(Object json) {
		super(json);
	}
}
