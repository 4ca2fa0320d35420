/*
 * Holds one attribute's association settings for a custom function parameter and carries them to
 * and from JSON. The two enum fields are kept as enums in Java but travel as strings in JSON. The
 * annotated String getters write the enum's toString text, and the annotated String setters turn
 * incoming text back into an enum through the enum's get lookup. Java callers can still set and
 * read the enums directly through the other overloads. Lombok supplies the accessors for name,
 * help and mandatory and the equals and hashCode methods, while the hand-written accessors and
 * toString take the place of its generated ones.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.syvira.tac.common.enums.CustomFunctionAssociationType;
import com.syvira.tac.common.enums.CustomFunctionAttributeValue;

import lombok.Data;

@Data
public class AssociateAttributeDetail {
	private String name;
	private String help;
	private boolean mandatory;
	private String parameterName;
	private CustomFunctionAssociationType associationType;
	private CustomFunctionAttributeValue attributeValue;
	private AssociatedAttribute associatedAttribute;
	private String associatedValue; /*if associationType == Value, then associatedValue will have value*/ 
	
	
	public String getParameterName() {
		return parameterName;
	}


	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}


	public CustomFunctionAssociationType getAssociationType() {
		return associationType;
	}
	
	
	@JsonGetter("associationType")
	public String getAssociationTypeAsString() {
		// Returns null rather than text when no association type is set, so the JSON property is
		// written as null.
		return (null != associationType) ? associationType.toString() : null;
	}


	@JsonSetter("associationType")
	public void setAssociationType(String associationType) {
		this.associationType = CustomFunctionAssociationType.get(associationType);
	}


	public void setAssociationType(CustomFunctionAssociationType associationType) {
		this.associationType = associationType;
	}

	
	public CustomFunctionAttributeValue getAttributeValue() {
		return attributeValue;
	}


	@JsonGetter("attributeValue")
	public String getAttributeValueAsString() {
		// Returns null when no attribute value is set, in the same way as the association type
		// string getter.
		return (null != attributeValue) ? attributeValue.toString() : null;
	}


	@JsonSetter("attributeValue")
	public void setAttributeValue(String attributeValue) {
		this.attributeValue = CustomFunctionAttributeValue.get(attributeValue);
	}

	
	public void setAttributeValue(CustomFunctionAttributeValue attributeValue) {
		this.attributeValue = attributeValue;
	}


	public AssociatedAttribute getAssociatedAttribute() {
		return associatedAttribute;
	}


	public void setAssociatedAttribute(AssociatedAttribute associatedAttribute) {
		this.associatedAttribute = associatedAttribute;
	}


	public String getAssociatedValue() {
		return associatedValue;
	}


	public void setAssociatedValue(String associatedValue) {
		this.associatedValue = associatedValue;
	}

	


	@Override
	public String toString() {
		// Lists only these five fields, so name, help and mandatory do not appear in the text.
		return "AssociateAttributeDetail [parameterName=" + parameterName + ", associationType=" + associationType
				+ ", attributeValue=" + attributeValue + ", associatedAttribute=" + associatedAttribute
				+ ", associatedValue=" + associatedValue+ "]";
	}


	
	
}
