/*
 * Carries the data of one validation as a mutable bean that Jackson binds from and to JSON. Inputs
 * such as value, comparisonType, validationPosition and the column fields are read from it, and
 * results such as status, actualValue, failureReason and executionLogs are written back through
 * the setters. Several fields use JSON keys that differ from their Java names. Nearly every
 * accessor reads or writes its field unchanged; getActionData and getSecretValueInd are the
 * exceptions, because reading them can change state, so even toString can alter secretValueInd.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.util.EncryptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ignoreUnknown makes Jackson skip JSON keys with no matching property instead of throwing, so
 * payloads with extra fields still bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FrameworkValidationEntity{

	/**
	 * Boxed, so it stays null when the key is absent, while primitive fields such as
	 * validationLinkId and testRunValidationId read as 0 instead.
	 */
	private Integer transactionId;

	private int validationLinkId;

	private Integer validationStatusId;

	private ValidationComparisonType comparisonType;
	
	/**
	 * May stay null until the first getActionData call creates it.
	 */
	private Map<String, Object> actionData;


	private String actionOnValidationFailure;

	private String actionOnValidationSuccess;

	private String validationPosition;

	@JsonProperty("TAC_AUT_LANGUAGE")
	private String tacAUTLanguage;

	/**
	 * Typed as Object, so any JSON value (string, number, list or map) binds here as Jackson's
	 * default type; actualValue, failureReason and language work the same way.
	 */
	private Object value;

	@JsonProperty("column_heading")
	private String columnHeading;

	private String actColumnData;

	private String responseStatus;

	private ValidationStatus status;

	/**
	 * Despite the Java name, Jackson reads and writes this field under the JSON key action.
	 */
	@JsonProperty(value = "action")
	private String retryValidation;//Retry

	private Object failureReason;

	private Object actualValue;

	/**
	 * Starts true, so JSON that omits this key leaves the attribute counted as found; only an
	 * explicit false or setAttributeFound(false) clears it.
	 */
	private boolean isAttributeFound = true;

	private Integer parentActionId;

	private Integer currentIterator;

	private String startTime;

	private boolean childValidation;

	/**
	 * Boxed Boolean, so it has three states: null when never set, true or false.
	 */
	private Boolean isMonitorAvailable;

	private String filePath;

	private String failureMessage;

	private Object language;

	private String fileExists;

	private String actualFileName;

	private String actualFileType;

	private String actualFileSize;

	private Integer positionAttributeId;

	private String positionAttributeName;

	private int testRunValidationId;

	private String name;

	/**
	 * Starts as an empty list so callers can append at once, but setExecutionLogs can replace it
	 * with any list, including null.
	 */
	private List<String> executionLogs = new ArrayList<>();

	/**
	 * Reached through isForce and setForce, so bean tools see the property as force.
	 */
	private boolean isForce;

	private String associateAttributeName;
	
	private boolean protectedAttributeInd;
	
	/**
	 * Besides its setter, getSecretValueInd can also set this flag to true.
	 */
	private boolean secretValueInd;
	
	private String currentSeqId;
	
	/**
	 * Starts at 0, and nothing in this class increments it, so callers must set each new count.
	 */
	private int currentValidationRetryCount;

	public String getStartTime() {
		return startTime;
	}

	private int executionOrder;



	public int getExecutionOrder() {
		return executionOrder;
	}

	public void setExecutionOrder(int executionOrder) {
		this.executionOrder = executionOrder;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}

	public int getValidationLinkId() {
		return validationLinkId;
	}

	public void setValidationLinkId(int validationLinkId) {
		this.validationLinkId = validationLinkId;
	}

	public Integer getValidationStatusId() {
		return validationStatusId;
	}

	public void setValidationStatusId(Integer validationStatusId) {
		this.validationStatusId = validationStatusId;
	}

	public ValidationComparisonType getComparisonType() {
		return comparisonType;
	}

	public void setComparisonType(ValidationComparisonType comparisonType) {
		this.comparisonType = comparisonType;
	}

	public String getActionOnValidationFailure() {
		return actionOnValidationFailure;
	}

	public void setActionOnValidationFailure(String actionOnValidationFailure) {
		this.actionOnValidationFailure = actionOnValidationFailure;
	}

	public String getActionOnValidationSuccess() {
		return actionOnValidationSuccess;
	}

	public void setActionOnValidationSuccess(String actionOnValidationSuccess) {
		this.actionOnValidationSuccess = actionOnValidationSuccess;
	}


	public String getValidationPosition() {
		return validationPosition;
	}

	public void setValidationPosition(String validationPosition) {
		this.validationPosition = validationPosition;
	}

	public String getTacAUTLanguage() {
		return tacAUTLanguage;
	}

	public void setTacAUTLanguage(String tacAUTLanguage) {
		this.tacAUTLanguage = tacAUTLanguage;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getColumnHeading() {
		return columnHeading;
	}

	public void setColumnHeading(String columnHeading) {
		this.columnHeading = columnHeading;
	}

	public String getActColumnData() {
		return actColumnData;
	}

	public void setActColumnData(String actColumnData) {
		this.actColumnData = actColumnData;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public ValidationStatus getStatus() {
		return status;
	}

	public void setStatus(ValidationStatus status) {
		this.status = status;
	}

	public String getRetryValidation() {
		return retryValidation;
	}

	public void setRetryValidation(String retryValidation) {
		this.retryValidation = retryValidation;
	}

	public Object getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(Object failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * Without this name Jackson would derive attributeFound from the is-prefixed getter; the
	 * annotation keeps the JSON key isAttributeFound.
	 */
	@JsonProperty("isAttributeFound")
	public boolean isAttributeFound() {
		return isAttributeFound;
	}

	public void setAttributeFound(boolean isAttributeFound) {
		this.isAttributeFound = isAttributeFound;
	}

	public Object getActualValue() {
		return actualValue;
	}

	public void setActualValue(Object actualValue) {
		this.actualValue = actualValue;
	}

	public Integer getParentActionId() {
		return parentActionId;
	}

	public void setParentActionId(Integer parentActionId) {
		this.parentActionId = parentActionId;
	}

	public Integer getCurrentIterator() {
		return currentIterator;
	}

	public void setCurrentIterator(Integer currentIterator) {
		this.currentIterator = currentIterator;
	}

	public boolean isChildValidation() {
		return childValidation;
	}

	public void setChildValidation(boolean isChildValidation) {
		this.childValidation = isChildValidation;
	}

	public Boolean isMonitorAvailable() {
		return isMonitorAvailable;
	}

	public void setMonitorAvailable(Boolean isMonitorAvailable) {
		this.isMonitorAvailable = isMonitorAvailable;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public Object getLanguage() {
		return language;
	}

	public void setLanguage(Object language) {
		this.language = language;
	}

	public String getFileExists() {
		return fileExists;
	}

	public void setFileExists(String fileExists) {
		this.fileExists = fileExists;
	}

	public String getActualFileName() {
		return actualFileName;
	}

	public void setActualFileName(String actualFileName) {
		this.actualFileName = actualFileName;
	}

	public String getActualFileType() {
		return actualFileType;
	}

	public void setActualFileType(String actualFileType) {
		this.actualFileType = actualFileType;
	}

	public String getActualFileSize() {
		return actualFileSize;
	}

	public void setActualFileSize(String actualFileSize) {
		this.actualFileSize = actualFileSize;
	}

	public Integer getPositionAttributeId() {
		return positionAttributeId;
	}

	public void setPositionAttributeId(Integer positionAttributeId) {
		this.positionAttributeId = positionAttributeId;
	}

	public String getPositionAttributeName() {
		return positionAttributeName;
	}

	public void setPositionAttributeName(String positionAttributeName) {
		this.positionAttributeName = positionAttributeName;
	}

	public int getTestRunValidationId() {
		return testRunValidationId;
	}

	public void setTestRunValidationId(int testRunValidationId) {
		this.testRunValidationId = testRunValidationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored list itself, not a copy, so a log line added by the caller changes this
	 * entity.
	 */
	public List<String> getExecutionLogs() {
		return executionLogs;
	}

	public void setExecutionLogs(List<String> executionLogs) {
		this.executionLogs = executionLogs;
	}

	public boolean isForce() {
		return isForce;
	}

	public void setForce(boolean isForce) {
		this.isForce = isForce;
	}

	public String getAssociateAttributeName() {
		return associateAttributeName;
	}

	public void setAssociateAttributeName(String associateAttributeName) {
		this.associateAttributeName = associateAttributeName;
	}

	/**
	 * Creates and stores an empty HashMap when the field is null, so callers never receive null
	 * and can put entries directly, and later reads return the same map. A null passed to
	 * setActionData is replaced again on the next read, and serialization through this getter
	 * writes an empty object rather than null.
	 */
	public Map<String, Object> getActionData() {
		if(actionData == null) {
			actionData = new HashMap<>();
		}
		return actionData;
	}

	public void setActionData(Map<String, Object> actionData) {
		this.actionData = actionData;
	}

	/**
	 * Uses a get prefix on a primitive boolean, which bean tools such as Jackson accept, so the
	 * property name is protectedAttributeInd.
	 */
	public boolean getProtectedAttributeInd() {
		return protectedAttributeInd;
	}

	public void setProtectedAttributeInd(boolean protectedAttributeInd) {
		this.protectedAttributeInd = protectedAttributeInd;
	}
	
	/**
	 * Returns true when the stored flag is already true, or when associateAttributeName is
	 * non-null and EncryptUtil.isSecretName accepts it. In that second case the flag is also
	 * stored, so it stays true. For example, after setSecretValueInd(false) on an entity whose
	 * name is reported as secret, the next call still returns true and sets the field back to
	 * true.
	 */
	public boolean getSecretValueInd() {
		// The null check comes first, so EncryptUtil.isSecretName is only ever called with a
		// non-null name.
		if(associateAttributeName != null && EncryptUtil.isSecretName(associateAttributeName)) {
			this.secretValueInd = true;
		}
		return secretValueInd;
	}
	
	public void setSecretValueInd(boolean secretValueInd) {
		this.secretValueInd = secretValueInd;
	}

	public String getCurrentSeqId() {
		return currentSeqId;
	}

	public void setCurrentSeqId(String currentSeqId) {
		this.currentSeqId = currentSeqId;
	}

	public int getCurrentValidationRetryCount() {
		return currentValidationRetryCount;
	}

	public void setCurrentValidationRetryCount(int currentValidationRetryCount) {
		this.currentValidationRetryCount = currentValidationRetryCount;
	}

	/**
	 * Prints most fields twice, once directly and once through the getter. actionData,
	 * executionLogs, isForce and executionOrder are left out, and currentSeqId appears only
	 * through its getter. The labels linkedValidation and isLinkedValidation() report
	 * childValidation.
	 */
	@Override
	public String toString() {
		// The raw secretValueInd is appended before getSecretValueInd() runs, and that getter may
		// set the flag. One string can therefore show secretValueInd=false next to
		// getSecretValueInd()=true, and printing the entity changes it. getActionData is not
		// called here, so toString never creates the action map.
		return "FrameworkValidationEntity [transactionId=" + transactionId + ", validationLinkId=" + validationLinkId
				+ ", validationStatusId=" + validationStatusId + ", comparisonType=" + comparisonType
				+ ", actionOnValidationFailure=" + actionOnValidationFailure + ", actionOnValidationSuccess="
				+ actionOnValidationSuccess + ", validationPosition=" + validationPosition + ", tacAUTLanguage="
				+ tacAUTLanguage + ", value=" + value + ", columnHeading=" + columnHeading + ", actColumnData="
				+ actColumnData + ", responseStatus=" + responseStatus + ", status=" + status + ", retryValidation="
				+ retryValidation + ", failureReason=" + failureReason + ", actualValue=" + actualValue
				+ ", isAttributeFound=" + isAttributeFound + ", parentActionId=" + parentActionId + ", currentIterator="
				+ currentIterator + ", startTime=" + startTime + ", linkedValidation="
				+ childValidation + ", isMonitorAvailable=" + isMonitorAvailable + ", filePath=" + filePath
				+ ", failureMessage=" + failureMessage + ", language=" + language + ", fileExists=" + fileExists
				+ ", actualFileName=" + actualFileName + ", actualFileType=" + actualFileType + ", actualFileSize="
				+ actualFileSize + ", positionAttributeId=" + positionAttributeId + ", positionAttributeName="
				+ positionAttributeName + ", testRunValidationId=" + testRunValidationId + ", name=" + name
				+ ", associateAttributeName=" + associateAttributeName + ", secretValueInd=" + secretValueInd + ", protectedAttributeInd="
				+ protectedAttributeInd + ", currentValidationRetryCount =" + currentValidationRetryCount + ", getStartTime()=" + getStartTime()
				+ ", getTransactionId()=" + getTransactionId() + ", getValidationLinkId()=" + getValidationLinkId()
				+ ", getValidationStatusId()=" + getValidationStatusId() + ", getComparisonType()=" + getComparisonType()
				+ ", getActionOnValidationFailure()=" + getActionOnValidationFailure()
				+ ", getActionOnValidationSuccess()=" + getActionOnValidationSuccess() + ", getValidationPosition()="
				+ getValidationPosition() + ", getTacAUTLanguage()=" + getTacAUTLanguage() + ", getValue()=" + getValue()
				+ ", getColumnHeading()=" + getColumnHeading() + ", getActColumnData()=" + getActColumnData()
				+ ", getResponseStatus()=" + getResponseStatus() + ", getStatus()=" + getStatus()
				+ ", getRetryValidation()=" + getRetryValidation() + ", getFailureReason()=" + getFailureReason()
				+ ", isAttributeFound()=" + isAttributeFound() + ", getActualValue()=" + getActualValue()
				+ ", getParentActionId()=" + getParentActionId() + ", getCurrentIterator()=" + getCurrentIterator()
				+ ", isLinkedValidation()=" + isChildValidation() + ", isMonitorAvailable()="
				+ isMonitorAvailable() + ", getFilePath()=" + getFilePath() + ", getFailureMessage()="
				+ getFailureMessage() + ", getLanguage()=" + getLanguage() + ", getFileExists()=" + getFileExists()
				+ ", getActualFileName()=" + getActualFileName() + ", getActualFileType()=" + getActualFileType()
				+ ", getActualFileSize()=" + getActualFileSize() + ", getPositionAttributeId()="
				+ getPositionAttributeId() + ", getPositionAttributeName()=" + getPositionAttributeName()
				+ ", getTestRunValidationId()=" + getTestRunValidationId() + ", getName() =" + getName()
				+ ", getAssociateAttributeName() =" + getAssociateAttributeName() + ", getSecretValueInd()="
				+ getSecretValueInd()  + ", getProtectedAttributeInd()=" + getProtectedAttributeInd() 
				+ ", getCurrentSeqId()= " + getCurrentSeqId() + ", getCurrentValidationRetryCount()=" + getCurrentValidationRetryCount() + "]";
	}

}
