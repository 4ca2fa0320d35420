/*
 * Keeps a table validation condition expression as read JSON, written back unchanged on
 * serialization.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class TabelValidationConditionExpression extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public TabelValidationConditionExpression(Object json) {
		super(json);
	}
}
