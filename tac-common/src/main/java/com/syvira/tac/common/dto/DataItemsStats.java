/*
 * Holds paging counts: the total, the number of pages and the current page.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class DataItemsStats{

	private int totalCount;

	private int pageCount;
	
	private int currentPage;
}
