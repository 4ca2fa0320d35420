package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * Server JSON that the agent and the framework carry without reading it: whatever the JSON holds
 * (object, array or value) is kept as read and written back unchanged. Subclasses add the
 * delegating creator, as Jackson does not inherit creators.
 */
@EqualsAndHashCode
public abstract class JsonPassThrough {
	private final Object json;

	protected JsonPassThrough(Object json) {
		this.json = json;
	}

	@JsonValue
	public Object getJson() {
		return json;
	}

	@Override
	public String toString() {
		return String.valueOf(json);
	}
}
