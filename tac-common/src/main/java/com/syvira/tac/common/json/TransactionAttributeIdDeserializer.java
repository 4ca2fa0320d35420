/*
 * Lets Jackson read map keys as TransactionAttributeId by parsing the key text as an int, so "7"
 * gives new TransactionAttributeId(7); non-numeric keys throw NumberFormatException.
 */
package com.syvira.tac.common.json;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.syvira.tac.common.dto.TransactionAttributeId;

import java.io.IOException;

public class TransactionAttributeIdDeserializer extends KeyDeserializer {
	@Override
	public TransactionAttributeId deserializeKey(String key, DeserializationContext ctxt) throws IOException {
		return new TransactionAttributeId(Integer.parseInt(key));
	}
}
