/*
 * A nested message of a request tree: its name, path and fields.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class LineItemMap {
	private String name;
	private String path;
	private List<LineItem> lineItems;
}
