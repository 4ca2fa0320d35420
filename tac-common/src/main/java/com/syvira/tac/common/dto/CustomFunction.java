/*
 * Describes a custom function: its data entry and validation flags, its class name and its
 * parameters; getters report unset fields as false, an empty string or an empty list.
 */
package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

public class CustomFunction {
	
	/**
	 * The fields are boxed and can be null, which only toString shows; the getters turn null into
	 * false or empty.
	 */
	Boolean dataEntry;
	Boolean validation;
	String className;
	List<CustomParameter> parameters;
	
	public boolean isDataEntry() {
		return dataEntry != null && dataEntry;
	}
	public void setDataEntry(boolean dataEntry) {
		this.dataEntry = dataEntry;
	}
	public boolean isValidation() {
		return validation != null && validation;
	}
	public void setValidation(boolean validation) {
		this.validation = validation;
	}
	public String getClassName() {
		return className != null ? className : "";
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public List<CustomParameter> getParameters() {
		// A null list gives a new ArrayList on every call, so items added to it are lost; once
		// set, the same list is returned.
		return parameters != null ? parameters : new ArrayList<CustomParameter>();
	}
	public void setParameters(List<CustomParameter> parameters) {
		this.parameters = parameters;
	}
	@Override
	public String toString() {
		return "CustomFunction [dataEntry=" + dataEntry + ", validation=" + validation + ", className=" + className
				+ ", parameters=" + parameters + "]";
	}
	
	

}
