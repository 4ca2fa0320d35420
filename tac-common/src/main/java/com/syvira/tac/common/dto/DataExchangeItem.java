/*
 * Holds one exchanged value with its master key, serialised under DQV:KEY, plus optional parent
 * values.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class DataExchangeItem<T> {
	@JsonProperty("DQV:KEY")
	private MasterKey masterKey;
	private T data;
	private List<ParentValueData> parentValues;
}
