/*
 * A plain bean that pairs a label with a value object and a local-attribute flag. When Jackson
 * reads it, unknown JSON properties are ignored instead of failing, and the flag stays false when
 * the property is absent.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DetermineLanguageAttribute {

	private String label;

	private DetermineLanguageAttributeValue value;
	
	private boolean localAttr;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public DetermineLanguageAttributeValue getValue() {
		return value;
	}

	public void setValue(DetermineLanguageAttributeValue value) {
		this.value = value;
	}

	public boolean isLocalAttr() {
		return localAttr;
	}

	public void setLocalAttr(boolean localAttr) {
		this.localAttr = localAttr;
	}
}
