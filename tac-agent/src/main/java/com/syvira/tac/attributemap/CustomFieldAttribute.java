package com.syvira.tac.attributemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.dto.SpyAttribute;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.openqa.selenium.WebElement;

/**
 * A spied element as the spy reports it: the saved attribute it matched (null for a new element),
 * its identifiers and the outcome of a highlight, fetch or feed. The WebElement stays in the agent.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldAttribute {
	@JsonIgnore
	private WebElement element;
	private SpyAttribute attribute;
	private List<FieldIdentifier> customElementAttributes;
	private List<String> absXpath;
	private String fieldType;
	private String option;
	private Long uniqueId;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean isFound;
	private String failureReason;
	private int instanceCount;
	private int visibleCount;
	private Object applicationData;
	private boolean dataFeedPerformed;

	public boolean getIsFound() {
		return isFound;
	}

	public void setIsFound(boolean isFound) {
		this.isFound = isFound;
	}
}
