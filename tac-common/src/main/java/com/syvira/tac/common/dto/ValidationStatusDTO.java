/*
 * Carries the result of one validation against a transaction attribute: expected and actual
 * values, position, status, failure reason and extra properties. The only constructor takes the
 * validation type as text and converts it to the ValidationType enum, while setValidationType
 * takes the enum directly. getAttributeDetail resolves which attribute label to report, preferring
 * the field attribute over the additional attribute.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.AdditionalAttribute;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

public class ValidationStatusDTO {

	private String validationName;

	private ValidationType validationType;

	private String comparisonType;

	private String transactionName;

	private String attributeName;

	private String expectedValue;

	private String actualValue;

	private String position;

	/**
	 * Boxed, so either id may be null.
	 */
	private Integer transactionId;

	private Integer transactionValidationId;

	private ValidationStatus status;

	private TestRunDetailFailureReason message;

	private TestRunValidationPropertiesDTO properties;

	/**
	 * Primitive, so it is false unless set.
	 */
	private boolean actionInd;

	private String fieldAttribute;

	private AdditionalAttribute additionalAttribute;

	/**
	 * No no-argument constructor exists, so every instance needs all sixteen values. actionInd
	 * comes before status here, unlike the field order, so the argument order must be followed
	 * exactly.
	 */
	public ValidationStatusDTO( String validationName ,
			String validationType ,
			String comparisonType ,
			String transactionName ,
			String attributeName ,
			String expectedValue ,
			String actualValue ,
			String position ,
			Integer transactionId ,
			Integer transactionValidationId ,
			boolean actionInd ,
			ValidationStatus status ,
			TestRunDetailFailureReason message ,
			TestRunValidationPropertiesDTO properties ,
			String fieldAttribute,
			AdditionalAttribute addtionalAttribute ) {

		this.validationName = validationName;
		// The text is converted once at construction; any later change goes through the enum
		// setter.
		this.validationType = ValidationType.getValidationType( validationType );
		this.comparisonType = comparisonType;
		this.transactionName = transactionName;
		this.attributeName = attributeName;
		this.expectedValue = expectedValue;
		this.actualValue = actualValue;
		this.position = position;
		this.transactionId = transactionId;
		this.transactionValidationId = transactionValidationId;
		this.actionInd = actionInd;
		this.status = status;
		this.message = message;
		this.properties = properties;
		this.fieldAttribute = fieldAttribute;
		this.additionalAttribute = addtionalAttribute;
	}

	public String getValidationName() {
		return validationName;
	}

	public void setValidationName( String validationName ) {
		this.validationName = validationName;
	}

	public ValidationType getValidationType() {
		return validationType;
	}

	public void setValidationType( ValidationType validationType ) {
		this.validationType = validationType;
	}

	public String getComparisonType() {
		return comparisonType;
	}

	public void setComparisonType( String comparisonType ) {
		this.comparisonType = comparisonType;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName( String transactionName ) {
		this.transactionName = transactionName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName( String attributeName ) {
		this.attributeName = attributeName;
	}

	public String getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue( String expectedValue ) {
		this.expectedValue = expectedValue;
	}

	public String getActualValue() {
		return actualValue;
	}

	public void setActualValue( String actualValue ) {
		this.actualValue = actualValue;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition( String position ) {
		this.position = position;
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId( Integer transactionId ) {
		this.transactionId = transactionId;
	}

	public Integer getTransactionValidationId() {
		return transactionValidationId;
	}

	public void setTransactionValidationId( Integer transactionValidationId ) {
		this.transactionValidationId = transactionValidationId;
	}

	public ValidationStatus getStatus() {
		return status;
	}

	public void setStatus( ValidationStatus status ) {
		this.status = status;
	}

	public String getFieldAttribute() {
		return fieldAttribute;
	}

	public void setFieldAttribute( String fieldAttribute ) {
		this.fieldAttribute = fieldAttribute;
	}

	public AdditionalAttribute getAdditionalAttribute() {
		return additionalAttribute;
	}

	public void setAdditionalAttribute( AdditionalAttribute additionalAttribute ) {
		this.additionalAttribute = additionalAttribute;
	}

	/**
	 * fieldAttribute wins when both are set. For example, with fieldAttribute "amount" and an
	 * additional attribute also present, the result is "amount". With only the additional
	 * attribute, its getDBKey() value is returned. With neither, the result is null.
	 */
	public String getAttributeDetail() {
		if( this.fieldAttribute != null ) {
			return this.fieldAttribute;
		}
		if( this.additionalAttribute != null ) {
			return additionalAttribute.getDBKey();
		}

		return null;
	}

	/**
	 * Named with "get" rather than "is", so bean-style readers see the property as actionInd.
	 */
	public boolean getActionInd() {
		return actionInd;
	}

	public void setActionInd( boolean actionInd ) {
		this.actionInd = actionInd;
	}

	public TestRunDetailFailureReason getMessage() {
		return message;
	}

	public void setMessage( TestRunDetailFailureReason message ) {
		this.message = message;
	}

	public TestRunValidationPropertiesDTO getProperties() {
		return properties;
	}

	public void setProperties( TestRunValidationPropertiesDTO properties ) {
		this.properties = properties;
	}

}
