/*
 * An element typed by a string, with a value of any shape.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class CustomElement {
	private String type;
	private Object value;
}
