/*
 * Jackson map-key deserializer: parses the key as a decimal int, so "42" becomes new
 * ProjectId(42); a non-numeric key throws NumberFormatException.
 */
package com.syvira.tac.common.json;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.syvira.tac.common.dto.ProjectId;

import java.io.IOException;

public class ProjectIdDeserializer extends KeyDeserializer {
	@Override
	public ProjectId deserializeKey(String key, DeserializationContext ctxt) throws IOException {
		return new ProjectId(Integer.parseInt(key));
	}
}
