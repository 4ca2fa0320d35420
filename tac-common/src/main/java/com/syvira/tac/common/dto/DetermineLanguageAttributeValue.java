/*
 * Keeps the JSON for a determine-language attribute value as read and writes it back unchanged.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Carried through unread; see JsonPassThrough.
 */
public class DetermineLanguageAttributeValue extends JsonPassThrough {

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public DetermineLanguageAttributeValue(Object json) {
		super(json);
	}
}
