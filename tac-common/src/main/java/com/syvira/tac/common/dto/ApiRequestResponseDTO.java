/*
 * Holds an API request-response JSON value as read, so it serializes back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class ApiRequestResponseDTO extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ApiRequestResponseDTO(Object json) {
		super(json);
	}
}
