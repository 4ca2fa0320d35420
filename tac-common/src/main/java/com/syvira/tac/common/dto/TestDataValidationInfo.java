/*
 * Carries one test data attribute's value, label and linked validation lists as JSON, dropping
 * null fields on write and ignoring unknown input fields.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class TestDataValidationInfo {
	private Integer attributeId;
	private String testDataValue;
	private List<Integer> files;
	private String label;
	private String value;
	/**
	 * Bean naming would expose this flag as "local", so these annotations pin the JSON name to
	 * "isLocal" for both reading and writing.
	 */
	@JsonGetter("isLocal")
	public boolean isLocal() {
	    return isLocal;
	}
	@JsonSetter("isLocal")
	public void setLocal(boolean local) {
	    isLocal = local;
	}
	private boolean isLocal;
	private String seq;
	private List<ValidationLinkInfo> entry;
	private List<ValidationLinkInfo> before;
	private List<ValidationLinkInfo> after;
	private List<ValidationLinkInfo> exit;
	private ValidationLinkInfo attributeDetails;
	/**
	 * Being primitive, NON_NULL never omits it, so it is written as false when unset.
	 */
	private boolean secretValueInd;
}
