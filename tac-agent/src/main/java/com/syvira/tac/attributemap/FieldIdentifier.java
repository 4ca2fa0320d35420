package com.syvira.tac.attributemap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One identifier of a spied element, for example type "XPATH" or "TAGNAME" and its value.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldIdentifier {
	private String type;
	private String value;
}
