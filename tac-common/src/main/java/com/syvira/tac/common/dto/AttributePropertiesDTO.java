/*
 * Groups the nested property objects of a test attribute for JSON exchange. Unknown input
 * properties are ignored, and null fields are left out when it is written. Lombok supplies equals
 * and hashCode, while the hand-written accessors and toString replace its generated ones.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * This DTO class contains the properties info of the test attribute
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributePropertiesDTO {

	private AttributeDocumentationPropertiesDTO documentation;
	private String format;
	/**
	 * Serialization omits this field when it is null.
	 */
	private List<HealingIdentification> healingIdentification;
	/**
	 * A null map is left out of the output, but an empty map is still written.
	 */
	private Map<String, TREHealedInfo> healedData;
	private TestDataProperties testDataProperties;
	/**
	 * This is a primitive, so NON_NULL never drops it, and a value that was never set is written
	 * as false.
	 */
	private boolean secretAttributeInd;

	public AttributeDocumentationPropertiesDTO getDocumentation() {
		return documentation;
	}

	public void setDocumentation(AttributeDocumentationPropertiesDTO documentation) {
		this.documentation = documentation;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<HealingIdentification> getHealingIdentification() {
		return healingIdentification;
	}

	public void setHealingIdentification(List<HealingIdentification> healingIdentification) {
		this.healingIdentification = healingIdentification;
	}

	public Map<String, TREHealedInfo> getHealedData() {
		return healedData;
	}

	public void setHealedData(Map<String, TREHealedInfo> healedData) {
		this.healedData = healedData;
	}
	

	public TestDataProperties getTestDataProperties() {
		return testDataProperties;
	}

	public void setTestDataProperties(TestDataProperties testDataProperties) {
		this.testDataProperties = testDataProperties;
	}

	/**
	 * Leaves out secretAttributeInd, so that flag's value never appears in the text.
	 */
	@Override
	public String toString() {
		return "AttributePropertiesDTO [documentation=" + documentation + ", format=" + format
				+ ", healingIdentification=" + healingIdentification + ", healedData=" + healedData
				+ ", testDataProperties=" + testDataProperties + "]";
	}
	public boolean isSecretAttributeInd() {
		return secretAttributeInd;
	}

	public void setSecretAttributeInd(boolean secretAttributeInd) {
		this.secretAttributeInd = secretAttributeInd;
	}

}
