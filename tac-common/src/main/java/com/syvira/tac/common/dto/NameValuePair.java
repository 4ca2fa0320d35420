/*
 * A generic pair whose name and value types are chosen by the user.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class NameValuePair<K, V> {
	private K name;
	private V value;
}
