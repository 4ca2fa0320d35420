/*
 * Lists one browser's open tabs, each as a free-form map of property names to values.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CurrentActiveTabsDTO {
	
	private String browserName;
	private List<Map<String,Object>> tabDetails;
}
