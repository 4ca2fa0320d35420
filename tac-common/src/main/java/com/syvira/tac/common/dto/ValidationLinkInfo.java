/*
 * Jackson-mapped link between a validation and the test-run, transaction and attribute it applies
 * to, with its test data value, execution order and force flag. Null fields are left out of JSON
 * output and unknown JSON properties are ignored on input. Lombok generates toString, equals and
 * hashCode over all fields and the getters marked on each field.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@EqualsAndHashCode
public class ValidationLinkInfo {

	@Getter
	private int testRunValidationId;

	@Getter
	private int transactionId;
	
	@Getter@Setter
	private int validationLinkId;

	@Getter@Setter
	private int validationId;

	/**
	 * Has no Lombok accessor. The annotated isForce/setForce pair below fixes its JSON name to
	 * "isForce"; Jackson's default naming for an isForce() getter would give "force".
	 */
	private boolean isForce;

	@Getter
	private boolean performInd;

	@Getter@Setter
	private String attributeName;

	@Getter
	private String testDataValue;

	/**
	 * Boxed so it can be absent; with NON_NULL a null order is left out of the JSON entirely.
	 */
	@Getter
	private Integer executionOrder;

	@Getter
	private int attributeId;

	@Getter
	private String validationType;

	public ValidationLinkInfo() {
	  super();
  }
	
	/**
	 * Sets only the link id, validation id and force flag; every other field keeps its default of
	 * 0, false or null.
	 */
	public ValidationLinkInfo(int validationLinkId, int validationId, boolean isForce) {
	  super();
	  this.validationLinkId = validationLinkId;
	  this.validationId = validationId;
	  this.isForce = isForce;
  }

	@JsonGetter("isForce")
	public boolean isForce() {
		return isForce;
	}

	@JsonSetter("isForce")
	public void setForce(Boolean isForce) {
	  // Takes a Boolean so a JSON null can arrive; Boolean.TRUE.equals maps null to false instead
	  // of failing on unboxing.
	  this.isForce = Boolean.TRUE.equals(isForce);
  }

	public void setTestRunValidationId(int testRunValidationId) {
		this.testRunValidationId = testRunValidationId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public void setValidationId(int validationId) {
		this.validationId = validationId;
	}

	public void setPerformInd(boolean performInd) {
		this.performInd = performInd;
	}

	public void setTestDataValue(String testDataValue) {
		this.testDataValue = testDataValue;
	}

	public void setExecutionOrder(Integer executionOrder) {
		this.executionOrder = executionOrder;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}
}
