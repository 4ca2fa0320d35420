/*
 * Carries the settings of one validation as a mutable bean with no logic beyond its accessors.
 * Most properties are plain fields read and written through matching getters and setters, with
 * nothing checked or derived along the way. Three flags are stored as 0/1 integers but exposed as
 * booleans. Their setters take a nullable Boolean and map null or false to 0, and their getters
 * report true only for 1. Related values held in different forms, such as the type as an id, a
 * name and an enum, are separate fields that no setter keeps in step.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CustomValidationList;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class TransactionValidationDto {

	private int transactionValidationId;
	private int transactionId;
	private Integer transactionAttributeId;
	private String validationName;
	/**
	 * Starts at 0, so getTestDataGroupInd reports false before any setter runs, and the setter
	 * only ever stores 0 or 1.
	 */
	private Integer testDataGroupInd = 0;
	private Integer testCaseId;
	private Integer testcaseStepId;
	/**
	 * One of three independent forms of the validation type, beside validationType and
	 * validationTypeEnum; setting any one leaves the other two unchanged, so code that reads one
	 * form must have set that same form.
	 */
	private Integer validationTypeId;
	private String conditionExpression;
	/**
	 * Kept apart from customValidationList; neither setter fills in the other.
	 */
	private String customValidation;
	private Integer variableId;
	private String variableName;
	/**
	 * Held as 0 or 1 and read back as a boolean by getStandardValidateInd.
	 */
	private int standardValidateInd =0;
	private String responseHeaderType;
	/**
	 * Implicitly 0 until setStrictFormatCheck runs, so the getter returns false by default.
	 */
	private int strictFormatCheck;
	/**
	 * Text form kept separately from addlInfoDto; updating one does not refresh the other.
	 */
	private String additionalInfo;
	private String additionalAttribute;
	private boolean doNotFailTestCase;
	private int variableValueAssignType;
	private Integer createdBy;
	private Date createdDttm;
	private Integer updatedBy;
	private Date updatedDttm;

	private String validationType;
	private String actionOnFailure;
	private String actionOnSuccess;
	private String fieldName;
	private String condition;
	private Object customField;
	private String columnName;
	private List<String> variables;
	private boolean linked;
	private Map<String, Object> retry;
	private String hint;
	private String showLabel;
	private TransactionTechnology transactionTechnology;
	private CustomValidationList customValidationList;
	private boolean actionInd;
	/**
	 * Boxed, so it can be null as well as true or false; unlike the 0/1 flags it is stored and
	 * returned exactly as given.
	 */
	private Boolean disableInd;
	private ValidationType validationTypeEnum;
	private ActionTypes actionTypeEnum;
	private TransactionValidationAdditionalInfoDto addlInfoDto;
	
	

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	/**
	 * Any stored value other than 1 reads as false; for example, after
	 * setStandardValidateInd(null) the field is 0 and this returns false.
	 */
	public boolean getStandardValidateInd() {
		return standardValidateInd == 1 ? true : false;
	}

	/**
	 * Null and false both store 0, so once written, an unset flag cannot be told apart from an
	 * explicit false.
	 */
	public void setStandardValidateInd(Boolean standardValidateInd) {
		this.standardValidateInd = standardValidateInd != null && standardValidateInd.booleanValue() ? 1 : 0;
	}

	/**
	 * The null test guards the boxed field; the initial 0 or a stored 0 gives false, and only a
	 * stored 1 gives true.
	 */
	public boolean getTestDataGroupInd() {
		return testDataGroupInd != null && testDataGroupInd.intValue() == 1 ? true : false;
	}

	/**
	 * Unboxing happens only after the null test, so passing null stores 0 instead of throwing.
	 */
	public void setTestDataGroupInd(Boolean testDataGroupInd) {
		this.testDataGroupInd = testDataGroupInd != null && testDataGroupInd ? 1 : 0;
	}

	public Integer getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(Integer testCaseId) {
		this.testCaseId = testCaseId;
	}

	public Integer getTestcaseStepId() {
		return testcaseStepId;
	}

	public void setTestcaseStepId(Integer testcaseStepId) {
		this.testcaseStepId = testcaseStepId;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getCustomValidation() {
		return customValidation;
	}

	public Integer getVariableId() {
		return variableId;
	}

	public void setVariableId(Integer variableId) {
		this.variableId = variableId;
	}

	public void setCustomValidation(String customValidation) {
		this.customValidation = customValidation;
	}

	public String getConditionExpression() {
		return conditionExpression;
	}

	public void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

	public String getValidationName() {
		return validationName;
	}

	public void setValidationName(String validationName) {
		this.validationName = validationName;
	}

	public int getTransactionValidationId() {
		return transactionValidationId;
	}

	public void setTransactionValidationId(int transactionValidationId) {
		this.transactionValidationId = transactionValidationId;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public Integer getValidationTypeId() {
		return validationTypeId;
	}

	public void setValidationTypeId(Integer validationTypeId) {
		this.validationTypeId = validationTypeId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	

	public Integer getTransactionAttributeId() {
		return transactionAttributeId;
	}

	public void setTransactionAttributeId(Integer transactionAttributeId) {
		this.transactionAttributeId = transactionAttributeId;
	}

	public String getResponseHeaderType() {
		return responseHeaderType;
	}

	public void setResponseHeaderType(String responseHeaderType) {
		this.responseHeaderType = responseHeaderType;
	}

	/**
	 * Same 0/1 mapping as the other integer flags: 1 gives true, anything else gives false.
	 */
	public boolean getStrictFormatCheck() {
		return strictFormatCheck == 1 ? true : false;
	}

	/**
	 * Null or false store 0 and true stores 1; for example, setStrictFormatCheck(Boolean.TRUE)
	 * makes getStrictFormatCheck() return true.
	 */
	public void setStrictFormatCheck(Boolean b) {
		this.strictFormatCheck = b != null && b ? 1 : 0;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getAdditionalAttribute() {
		return additionalAttribute;
	}

	public void setAdditionalAttribute(String additionalAttribute) {
		this.additionalAttribute = additionalAttribute;
	}

	public boolean isDoNotFailTestCase() {
		return doNotFailTestCase;
	}

	public void setDoNotFailTestCase(boolean doNotFailTestCase) {
		this.doNotFailTestCase = doNotFailTestCase;
	}

	public int getVariableValueAssignType() {
		return variableValueAssignType;
	}

	public void setVariableValueAssignType(int variableValueAssignType) {
		this.variableValueAssignType = variableValueAssignType;
	}

	public Integer getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Integer createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDttm() {
		return createdDttm;
	}

	public void setCreatedDttm(Date createdDttm) {
		this.createdDttm = createdDttm;
	}

	public Integer getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(Integer updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdatedDttm() {
		return updatedDttm;
	}

	public void setUpdatedDttm(Date updatedDttm) {
		this.updatedDttm = updatedDttm;
	}

	public String getActionOnFailure() {
		return actionOnFailure;
	}

	public void setActionOnFailure(String actionOnFailure) {
		this.actionOnFailure = actionOnFailure;
	}

	public String getActionOnSuccess() {
		return actionOnSuccess;
	}

	public void setActionOnSuccess(String actionOnSuccess) {
		this.actionOnSuccess = actionOnSuccess;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Object getCustomField() {
		return customField;
	}

	public void setCustomField(Object customField) {
		this.customField = customField;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object.
	 */
	public List<String> getVariables() {
		return variables;
	}

	/**
	 * Keeps the caller's list reference rather than a copy.
	 */
	public void setVariables(List<String> variables) {
		this.variables = variables;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	/**
	 * Returns the stored map itself, so a caller's changes to it are seen here.
	 */
	public Map<String, Object> getRetry() {
		return retry;
	}

	/**
	 * Stores the caller's map reference, so later changes to that map are seen through getRetry.
	 */
	public void setRetry(Map<String, Object> map) {
		this.retry = map;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getShowLabel() {
		return showLabel;
	}

	public void setShowLabel(String showLabel) {
		this.showLabel = showLabel;
	}

	public TransactionTechnology getTransactionTechnology() {
		return transactionTechnology;
	}

	public void setTransactionTechnology(TransactionTechnology transactionTechnology) {
		this.transactionTechnology = transactionTechnology;
	}

	public CustomValidationList getCustomValidationList() {
		return customValidationList;
	}

	public void setCustomValidationList(CustomValidationList customValidationList) {
		this.customValidationList = customValidationList;
	}

	public boolean isActionInd() {
		return actionInd;
	}

	public void setActionInd(boolean actionInd) {
		this.actionInd = actionInd;
	}

	public ValidationType getValidationTypeEnum() {
		return validationTypeEnum;
	}

	public void setValidationTypeEnum(ValidationType validationTypeEnum) {
		this.validationTypeEnum = validationTypeEnum;
	}

	public ActionTypes getActionTypeEnum() {
		return actionTypeEnum;
	}

	public void setActionTypeEnum(ActionTypes actionTypeEnum) {
		this.actionTypeEnum = actionTypeEnum;
	}

	public Boolean getDisableInd() {
		return disableInd;
	}

	public void setDisableInd(Boolean disableInd) {
		this.disableInd = disableInd;
	}

	public TransactionValidationAdditionalInfoDto getAddlInfoDto() {
		return addlInfoDto;
	}

	public void setAddlInfoDto(TransactionValidationAdditionalInfoDto addlInfoDto) {
		this.addlInfoDto = addlInfoDto;
	}
	

	
}
