/*
 * Exchange envelope: a status, one item or a list of items, and messages.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ExchangeStatus;

import java.util.List;

import lombok.Data;

@Data
public class DataExchange<T> {
	private ExchangeStatus status;
	private DataExchangeItem<T> item;
	private DataExchangeItems<T> items;
	private List<DataExchangeMessage> messages;
}
