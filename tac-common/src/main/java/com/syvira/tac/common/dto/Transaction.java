/*
 * Plain data holder for one transaction that Jackson reads and writes: ids, API info and headers,
 * attribute lists, translations, page-title matching, timing and flags. Fields left null are left
 * out of JSON output, and unknown JSON properties are ignored on read. Almost every method is a
 * plain get/set; setAttributes is the exception, because it also folds each list it receives into
 * allAttributes. The list fields that start as empty lists are the only ones whose getters return
 * non-null before any setter runs.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.syvira.tac.common.util.CommonUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Because the entry, reEntry and standard-attribute lists start empty rather than null, they are
 * written as empty arrays unless set to null; the primitive booleans are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class Transaction {

	private Integer transactionId;
	private Integer projectId;
	private String transactionName;
	private ApiTransactionInfo apiTransactionInfo;
	private List<ApiHeader> apiHeader;
    private String variablePair;
	private Integer stepId;
	private List<Attribute> attributes;
	/**
	 * Running union of every list passed to setAttributes, with no duplicates under
	 * Attribute.equals and in first-seen order. It is created lazily, is not cleared when
	 * attributes is replaced, and has no getter or setter in this class.
	 */
	private List<Attribute> allAttributes;
	/**
	 * These four lists are pre-filled with empty lists so callers can iterate or add without a
	 * null check, unless a setter has stored null.
	 */
	private List<Attribute> projectLevelStandardAttributes = new ArrayList<>();
	private List<Attribute> transactionLevelStandardAttributes = new ArrayList<>();
	private List<Attribute> entry = new ArrayList<>();
	private List<Attribute> reEntry = new ArrayList<>();
	private Map<String, Map<String, String>> projectLevelTranslations;
	private Map<String, Map<String, String>> transactionLevelTranslations;
	/**
	 * Boxed, but its accessors take and return int and it starts at 0, so through this class it
	 * never holds null.
	 */
	private Integer reEntryCode = 0;
	private String pageTitle;
	private boolean partialTitleInd;
	private Integer actionTime;
	private Integer timeout;
	private boolean sensitiveTransactionInd = false;
	private boolean waitForPageLoad = false;

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	/**
	 * Named get rather than is, so Jackson maps it to the property partialTitleInd.
	 */
	public boolean getPartialTitleInd() {
		return partialTitleInd;
	}

	public void setPartialTitleInd(boolean partialTitleInd) {
		this.partialTitleInd = partialTitleInd;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public ApiTransactionInfo getApiTransactionInfo() {
		return apiTransactionInfo;
	}

	public void setApiTransactionInfo(ApiTransactionInfo apiTransactionInfo) {
		this.apiTransactionInfo = apiTransactionInfo;
	}

	public List<ApiHeader> getApiHeader() {
		return apiHeader;
	}

	public void setApiHeader(List<ApiHeader> apiHeader) {
		this.apiHeader = apiHeader;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
		// Created on first use, so a transaction that never receives attributes keeps
		// allAttributes null.
		if (allAttributes == null)
			allAttributes = new ArrayList<Attribute>();
		// If the new list is empty by CommonUtility.isEmpty, only the attributes field changes and
		// allAttributes keeps what it had.
		if (!CommonUtility.isEmpty(attributes)) {
			for (Attribute attribute : attributes) {
				// Deduplication scans the list with Attribute.equals each time, so the cost grows
				// with both lists. Example: setAttributes([a,b]) then setAttributes([b,c]) leaves
				// attributes [b,c] and allAttributes [a,b,c].
				if (!allAttributes.contains(attribute)) {
					allAttributes.add(attribute);
				}
			}
		}

	}

	public List<Attribute> getEntry() {
		return entry;
	}

	public void setEntry(List<Attribute> entry) {
		this.entry = entry;
	}

	public List<Attribute> getReEntry() {
		return reEntry;
	}

	public void setReEntry(List<Attribute> reEntry) {
		this.reEntry = reEntry;
	}

	public String getVariablePair() {
		return variablePair;
	}

	public void setVariablePair(String variablePair) {
		this.variablePair = variablePair;
	}
	
	public Integer getStepId() {
		return stepId;
	}

	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}
	
	public List<Attribute> getProjectLevelStandardAttributes() {
		return projectLevelStandardAttributes;
	}

	public void setProjectLevelStandardAttributes(List<Attribute> projectLevelStandardAttributes) {
		this.projectLevelStandardAttributes = projectLevelStandardAttributes;
	}

	public List<Attribute> getTransactionLevelStandardAttributes() {
		return transactionLevelStandardAttributes;
	}

	public void setTransactionLevelStandardAttributes(List<Attribute> transactionLevelStandardAttributes) {
		this.transactionLevelStandardAttributes = transactionLevelStandardAttributes;
	}

	public Map<String, Map<String, String>> getProjectLevelTranslations() {
		return projectLevelTranslations;
	}

	public void setProjectLevelTranslations(Map<String, Map<String, String>> projectLevelTranslations) {
		this.projectLevelTranslations = projectLevelTranslations;
	}

	public Map<String, Map<String, String>> getTransactionLevelTranslations() {
		return transactionLevelTranslations;
	}

	public void setTransactionLevelTranslations(Map<String, Map<String, String>> transactionLevelTranslations) {
		this.transactionLevelTranslations = transactionLevelTranslations;
	}
	/**
	 * Unboxes the stored Integer; this is safe because setReEntryCode and the initial value only
	 * ever store an int.
	 */
	public int getReEntryCode() {
		return reEntryCode;
	}

	public void setReEntryCode(int reEntryCode) {
		this.reEntryCode = reEntryCode;
	}

	public Integer getActionTime() {
		return actionTime;
	}

	public void setActionTime(Integer actionTime) {
		this.actionTime = actionTime;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
	public boolean getSensitiveTransactionInd() {
		return sensitiveTransactionInd;
	}

	public void setSensitiveTransactionInd(boolean sensitiveTransactionInd) {
		this.sensitiveTransactionInd = sensitiveTransactionInd;
	}

	public boolean getWaitForPageLoad() {
		return waitForPageLoad;
	}

	public void setWaitForPageLoad(boolean waitForPageLoad) {
		this.waitForPageLoad = waitForPageLoad;
	}
}
