/*
 * Holds browser launch settings in four lists: capabilities, experimental options and preferences
 * as name-value pairs with Object values, and arguments as plain strings.
 */
package com.syvira.tac.common.dto;

import java.util.List;

public class BrowserOption {
	
	/**
	 * All four lists start null and each getter returns the stored reference itself, so callers
	 * must handle null, and changing a returned list changes this object.
	 */
	private List<NameValuePair<String,Object>> capabilities;
	private List<String> arguments;
	private List<NameValuePair<String,Object>> experimentalOptions;
	private List<NameValuePair<String,Object>> preferences;
	public List<NameValuePair<String,Object>> getCapabilities() {
		return capabilities;
	}
	public void setCapabilities(List<NameValuePair<String,Object>> capabilities) {
		this.capabilities = capabilities;
	}
	public List<String> getArguments() {
		return arguments;
	}
	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}
	public List<NameValuePair<String,Object>> getExperimentalOptions() {
		return experimentalOptions;
	}
	public void setExperimentalOptions(List<NameValuePair<String,Object>> experimentalOptions) {
		this.experimentalOptions = experimentalOptions;
	}
	public List<NameValuePair<String,Object>> getPreferences() {
		return preferences;
	}
	public void setPreferences(List<NameValuePair<String,Object>> preferences) {
		this.preferences = preferences;
	}
	@Override
	public String toString() {
		// Each list prints through its own toString, and unset lists show as null.
		return "BrowserOption [capabilities=" + capabilities + ", arguments=" + arguments + ", experimentalOptions="
				+ experimentalOptions + ", preferences=" + preferences + "]";
	}
	
	

}
