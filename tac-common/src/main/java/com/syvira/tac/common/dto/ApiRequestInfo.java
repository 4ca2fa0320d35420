/*
 * Wraps server JSON for API request info, kept and written back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class ApiRequestInfo extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ApiRequestInfo(Object json) {
		super(json);
	}
}
