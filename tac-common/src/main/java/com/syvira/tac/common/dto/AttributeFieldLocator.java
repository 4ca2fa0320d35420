package com.syvira.tac.common.dto;

import java.util.Map;

import lombok.Data;

@Data
/**
 * <B> Responsible for Locating the Attribute value</b>
 */
public class AttributeFieldLocator {

	/**
	 * key : parameter type 
	 * Value : parameter Name
	 */
	private Map<String, String> parameterValues;
	/**
	 * AttributeXId : identifier value
	 * value : transaction attribute id
	 */
	private Map<String, String> identifierAttributes;

}
