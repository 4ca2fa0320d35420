/*
 * Wraps server JSON for an API header, kept and written back as read.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class ApiHeader extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ApiHeader(Object json) {
		super(json);
	}
}
