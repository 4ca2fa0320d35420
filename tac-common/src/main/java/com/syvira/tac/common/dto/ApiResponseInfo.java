/*
 * Wraps server JSON for API response info, kept and written back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class ApiResponseInfo extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ApiResponseInfo(Object json) {
		super(json);
	}
}
