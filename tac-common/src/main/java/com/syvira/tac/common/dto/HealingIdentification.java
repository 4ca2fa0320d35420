package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * A healing identifier of an attribute (type, value); the other keys of its JSON are kept and
 * written back unchanged.
 */
@Data
public class HealingIdentification {
	private String type;
	private String value;
	@Setter(AccessLevel.NONE)
	private Map<String, Object> properties = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
