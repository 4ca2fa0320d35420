/*
 * Maps TransactionAttributeId to AttributeValue; when read from JSON, each object key is turned
 * into an id by TransactionAttributeIdDeserializer.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.syvira.tac.common.json.TransactionAttributeIdDeserializer;

import java.util.HashMap;

@JsonDeserialize(keyUsing=TransactionAttributeIdDeserializer.class)
public class AttributeValueMap extends HashMap<TransactionAttributeId, AttributeValue> {

	private static final long serialVersionUID = 1L;
	

}
