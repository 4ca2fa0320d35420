package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

/**
 * This class is used to carry validation errors, system errors and app errors
 *
 */
public class StandardErrorInfo {
	/**
	 * All three fields stay null after the no-args constructor, so readers must null-check each
	 * one.
	 */
	private List<String> applicationErrors;
	private List<String> systemErrors;
	/**
	 * Each string key maps to its own list of ValidationLinkInfo entries.
	 */
	private Map<String, List<ValidationLinkInfo>> validationLinkInfo;

	public StandardErrorInfo() {
		super();
	}

	/**
	 * Stores the given list and map references as they are, so later changes by the caller show up
	 * in this object.
	 */
	public StandardErrorInfo(List<String> applicationErrors, List<String> systemErrors,
			Map<String, List<ValidationLinkInfo>> validationLinkInfo) {
		super();
		this.applicationErrors = applicationErrors;
		this.systemErrors = systemErrors;
		this.validationLinkInfo = validationLinkInfo;
	}

	/**
	 * @return the applicationErrors
	 */
	public List<String> getApplicationErrors() {
		return applicationErrors;
	}

	/**
	 * @param applicationErrors
	 *            the applicationErrors to set
	 */
	public void setApplicationErrors(List<String> applicationErrors) {
		this.applicationErrors = applicationErrors;
	}

	/**
	 * @return the systemErrors
	 */
	public List<String> getSystemErrors() {
		return systemErrors;
	}

	/**
	 * @param systemErrors
	 *            the systemErrors to set
	 */
	public void setSystemErrors(List<String> systemErrors) {
		this.systemErrors = systemErrors;
	}

	

	/**
	 * @return the validationLinkInfo
	 */
	public Map<String, List<ValidationLinkInfo>> getValidationLinkInfo() {
		return validationLinkInfo;
	}

	/**
	 * @param validationLinkInfo the validationLinkInfo to set
	 */
	public void setValidationLinkInfo(Map<String, List<ValidationLinkInfo>> validationLinkInfo) {
		this.validationLinkInfo = validationLinkInfo;
	}

	@Override
	public String toString() {
		return "StandardErrorInfo [applicationErrors=" + applicationErrors + ", systemErrors=" + systemErrors
				+ ", validationLinkInfo=" + validationLinkInfo + "]";
	}

}
