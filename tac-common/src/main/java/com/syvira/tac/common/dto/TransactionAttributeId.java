package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * An int id as a value class: equal ids are equal keys, and toString gives the plain int that the
 * key deserializer parses back.
 */
@EqualsAndHashCode
public class TransactionAttributeId {
	private final int id;

	public TransactionAttributeId(int id) {
		this.id = id;
	}

	@JsonValue
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
