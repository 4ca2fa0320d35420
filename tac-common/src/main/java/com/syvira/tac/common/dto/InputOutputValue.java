/*
 * Holds input or output data of any shape.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class InputOutputValue {
	private Object data;
}
