/*
 * Adds to the inherited Attribute fields the data needed when spying on a transaction field. This
 * covers default values, display group, test data, transaction name, group identifiers and
 * attribute properties. Lombok @Data supplies equals and hashCode. Hand-written accessors give
 * plain get and set access, and Jackson reads and writes the object.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpyAttribute extends Attribute {

	@Getter
	private List<TransactionAttrDefaultValueDTO> transactionAttrDefaultValue;

	@Getter
	private Integer displayGroupId;

	/**
	 * Typed as Object, so it holds whatever value Jackson maps from the JSON: a string, number,
	 * list or map.
	 */
	@Getter
	private Object testDataValue;

	@Getter
	private String transactionName;

	@Getter
	private List<GroupAndFieldIdentifiers> group;

	@Getter
	private AttributePropertiesDTO attrProperties;

	/**
	 * 
	 * @return the transactionAttrDefaultValue
	 */
	public List<TransactionAttrDefaultValueDTO> getTransactionAttrDefaultValue() {
		return transactionAttrDefaultValue;
	}

	/**
	 * @param transactionAttrDefaultValue
	 *            the transactionAttrDefaultValue to set
	 */
	public void setTransactionAttrDefaultValue(List<TransactionAttrDefaultValueDTO> transactionAttrDefaultValue) {
		this.transactionAttrDefaultValue = transactionAttrDefaultValue;
	}

	/**
	 * @return the displayGroupId
	 */
	public Integer getDisplayGroupId() {
		return displayGroupId;
	}

	/**
	 * @param displayGroupId
	 *            the displayGroupId to set
	 */
	public void setDisplayGroupId(Integer displayGroupId) {
		this.displayGroupId = displayGroupId;
	}

	/**
	 * 
	 * @return the testDataValue
	 */
	public Object getTestDataValue() {
		return testDataValue;
	}

	/**
	 * @param testDataValue
	 *            the testDataValue to set
	 */
	public void setTestDataValue(Object testDataValue) {
		this.testDataValue = testDataValue;
	}

	public List<GroupAndFieldIdentifiers> getGroup() {
		return group;
	}

	public void setGroup(List<GroupAndFieldIdentifiers> group) {
		this.group = group;
	}

	/**
	 * @return the transactionName
	 */

	public String getTransactionName() {
		return transactionName;
	}

	/**
	 * @param transactionName
	 *            the transactionName to set
	 */
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public AttributePropertiesDTO getAttrProperties() {
		return attrProperties;
	}

	public void setAttrProperties(AttributePropertiesDTO attrProperties) {
		this.attrProperties = attrProperties;
	}

	/**
	 * Only the six subclass fields are printed; inherited Attribute fields do not appear.
	 */
	@Override
	public String toString() {
		return "SpyAttribute [transactionAttrDefaultValue=" + transactionAttrDefaultValue + ", displayGroupId="
				+ displayGroupId + ", testDataValue=" + testDataValue + ", transactionName=" + transactionName
				+ ", group=" + group + ", attrProperties=" + attrProperties + "]";
	}

}
