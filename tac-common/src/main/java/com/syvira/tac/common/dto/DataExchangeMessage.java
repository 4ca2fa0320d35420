/*
 * A message of a data exchange, tied to a field and typed.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.DataExchangeMessageStatus;

import lombok.Data;

@Data
public class DataExchangeMessage {
	private String field;
	private String message;
	private DataExchangeMessageStatus type;
}
