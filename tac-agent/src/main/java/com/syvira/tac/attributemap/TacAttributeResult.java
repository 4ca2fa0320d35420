package com.syvira.tac.attributemap;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.openqa.selenium.WebElement;

/**
 * The page script's result for one saved attribute: its groups with their match counts and the
 * elements found.
 */
@Data
public class TacAttributeResult {
	private Integer attributeId;
	private String attributeType;
	private int groupCounts;
	private List<Map<String, Object>> groups;
	private List<WebElement> elements;
	private List<FieldIdentifier> fieldIdentifierFetchedList;
	private List<String> absXpath;
}
