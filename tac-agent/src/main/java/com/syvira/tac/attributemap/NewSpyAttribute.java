package com.syvira.tac.attributemap;

import java.util.List;

import lombok.Data;

import org.openqa.selenium.WebElement;

/**
 * An element the page script found that matches no saved attribute.
 */
@Data
public class NewSpyAttribute {
	private WebElement element;
	private List<FieldIdentifier> fieldIdentifierFetchedList;
	private List<String> absXpath;
	private Long uniqueId;
}
