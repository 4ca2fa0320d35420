/*
 * Describes one custom function parameter by name, help text and mandatory flag; getters report
 * null as an empty string or false.
 */
package com.syvira.tac.common.dto;

public class CustomParameter {
	
	String name;
	String help;
	Boolean mandatory;
	
	public String getName() {
		return name != null ? name : "";
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHelp() {
		return help != null ? help : "";
	}
	public void setHelp(String help) {
		this.help = help;
	}
	public boolean isMandatory() {
		return mandatory != null && mandatory;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	@Override
	public String toString() {
		// Prints the raw fields, so unset ones show as null rather than the getter defaults.
		return "CustomParameter [name=" + name + ", help=" + help + ", mandatory=" + mandatory + "]";
	}
	
}
