/*
 * Carries a test attribute's documentation flags through JSON and ignores unknown input
 * properties. A missing conditionalAttribute leaves the primitive at false, and a missing
 * conditionalDescription leaves it null.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * This DTO class contains the Documentation properties info of the test
 * attribute
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeDocumentationPropertiesDTO {

	private boolean conditionalAttribute;
	private String conditionalDescription;

	public boolean isConditionalAttribute() {
		return conditionalAttribute;
	}

	public void setConditionalAttribute(boolean conditionalAttribute) {
		this.conditionalAttribute = conditionalAttribute;
	}

	public String getConditionalDescription() {
		return conditionalDescription;
	}

	public void setConditionalDescription(String conditionalDescription) {
		this.conditionalDescription = conditionalDescription;
	}
}
