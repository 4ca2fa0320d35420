/*
 * A label and value pair, with extra data as text.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class AttributeValue {
	private String label;
	private String value;
	private String data;
}
