/*
 * Flattens attribute definitions into plain string-keyed maps. Each input gets its own HashMap,
 * which one of the two fill methods fills, and the maps come back in input order. Locator data is
 * converted into nested lists of maps by a Jackson write-then-read round trip, and any failure
 * there becomes a TACException.
 */
package com.syvira.tac.attributemap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.SpyAttribute;
import com.syvira.tac.common.exception.TACException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeMapper {

	/**
	 * Mutates and returns the caller's map. "attributeType" is written before the conversion, so a
	 * failed conversion leaves that key in the map while the exception propagates.
	 */
	public static Map<String, Object> fillAttributeMap(Map<String,Object> nameTypeAndLocatorsList,  Attribute attribute) {
		nameTypeAndLocatorsList.put("attributeType", attribute.getType());
		ObjectMapper mapper = new ObjectMapper();
		List<List<Map<String, Object>>> locatorList = new ArrayList<>();
		try {
			// Serialising to JSON and reading it back yields generic Jackson maps and lists
			// holding only JSON types such as strings, numbers and booleans, rather than the
			// locator objects themselves.
			locatorList = mapper.readValue(mapper.writeValueAsString(attribute.getLocators()), new TypeReference<List<List<Map<String, Object>>>>() {} );
		} catch (Exception e) {
			throw new TACException("Unable to cast identifiers");
		}

		nameTypeAndLocatorsList.put("label", attribute.getName());
		nameTypeAndLocatorsList.put("attributeId", attribute.getId());
		nameTypeAndLocatorsList.put("fieldIdentifierList", locatorList);
		
		return nameTypeAndLocatorsList;
	}

	public static Map<String, Object> fillCustomAttributeMap(Map<String,Object> nameTypeAndLocatorsList,  CustomFieldAttribute t) {
		ObjectMapper mapper = new ObjectMapper();
		List<Map<String, Object>> locatorList = new ArrayList<>();
		String fieldType;
		try {
			// Uses the same round trip as fillAttributeMap, one nesting level shallower. Unlike
			// that method, it adds no label, id or type keys, only the identifier list and the
			// field type.
			locatorList = mapper.readValue(mapper.writeValueAsString(t.getCustomElementAttributes()), new TypeReference<List<Map<String, Object>>>() {} );
			fieldType = t.getFieldType();
		} catch (Exception e) {
			throw new TACException("Unable to cast identifiers");
		}

		nameTypeAndLocatorsList.put("fieldIdentifierList", locatorList);
		nameTypeAndLocatorsList.put("fieldType", fieldType);
		return nameTypeAndLocatorsList;
	}

	public static List<Map<String,Object>> toAttributeMaps(List<SpyAttribute> agentData) {
		List<Map<String,Object> > listOfNameTypeAndLocators = new ArrayList<>();
		for (SpyAttribute attribute : agentData) {
			Map<String , Object> nameTypeAndLocatorsList = new HashMap<>();
			fillAttributeMap(nameTypeAndLocatorsList, attribute);
			listOfNameTypeAndLocators.add(nameTypeAndLocatorsList);
		}
		return listOfNameTypeAndLocators;
	}

	public static List<Map<String,Object>> toCustomAttributeMaps(List<CustomFieldAttribute> customAttributesList) {
		List<Map<String,Object>> listOfNameTypeAndFieldDetail = new ArrayList<>();
		for (CustomFieldAttribute t : customAttributesList) {
			Map<String, Object> nameTypeAndLocatorsList = new HashMap<>();
			fillCustomAttributeMap(nameTypeAndLocatorsList, t);
			listOfNameTypeAndFieldDetail.add(nameTypeAndLocatorsList);
		}
		return listOfNameTypeAndFieldDetail;
	}
}
