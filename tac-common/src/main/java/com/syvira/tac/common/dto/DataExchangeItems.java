/*
 * Wraps the list of items of a data exchange.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class DataExchangeItems<T> {
	private List<T> data;
}
