/*
 * Paging request holding page, size, a sort field, filter maps and a sort direction.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PageInfoDTO {
	int page;
	int size;
	String sortBy;
	List<Map<String, String>> filter;
	/**
	 * This is a Boolean, so it can be null, while the int fields default to 0.
	 */
	Boolean ascending;
}
