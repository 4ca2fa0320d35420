package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvira.tac.common.enums.AttributeDataType;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.support.IFrameworkExecutorSupport;
import com.syvira.tac.common.util.AutowireHelperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null fields are left out of the JSON, and unknown JSON properties are ignored instead of failing
 * deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
public class Attribute {

	/**
	 * null means the classpath has not been probed yet. true or false is the result of the probe
	 * in getLocators.
	 */
	private static Boolean serverApplication = null;

	private static Boolean agentApplication = null;

	private Integer id;
	private Integer seqNo;
	private Integer waitTime;
	private String name;
	private String Type;
	private String gridType;
	private Integer actionField;
	private String columnName;
	private List<FieldDetail> fieldDetails;
	private List<List<FieldDetail>> locators;
	private Integer parentAttrId;
	private Integer frameAttrId;
	private String windowOrFrame;
	private Integer ignoreCondition;
	/**
	 * The JSON key differs from the field name, so renaming the field does not change the wire
	 * format. Changing the annotation value does.
	 */
	@JsonProperty(value = "Fixedwait")
	private Integer fixedWait;
	/**
	 * -1 is the sentinel for "not yet computed".
	 */
	private long fixedWaitInSeconds = -1;
	@JsonProperty(value = "MaxWait")
	private Integer maxWait;
	/**
	 * -1 is the sentinel for "not yet computed" and is also the result when no maximum is set.
	 */
	private long maxWaitInSeconds = -1;
	@JsonProperty(value = "AttributeWait")
	private String attributeWait;
	@JsonProperty(value = "PageLoadWait")
	private Boolean pageLoadWait;
	private Boolean endTransactionFlag;
	private boolean readOnly;
	private Integer waitAttributeId;
	private String waitAttributeCondition;
	private String waitAttributeText;
	private boolean waitAttributeTranslateInd;
	private boolean enabledInd;
	private boolean clickableInd;
	private boolean postDataDefectInd;
	private boolean localAttributeInd;
	private String customFunction;
	private String additionalAttribute;
	private List<AssociateAttributeDetail> associateAttributeDetails;
	private boolean autLangInd;
	private List<Map<String, Object>> autLangOptions;
	private boolean initiateDownloadInd = false;
	private String downloadFileName;
	private Integer initiateTimeout;
	private Integer downloadTimeout;
	private boolean initiateUploadInd = false;
	private boolean acceptMultipleInd = false;
	/**
	 * Data entry action defaults to 1 when the JSON does not supply one.
	 */
	private Integer dataEntryAction = 1;
	private Integer waitCondition;
	private boolean protectedAttribute = false;
	private boolean waitCurrentDownloadInd = true;
	private boolean waitPreviousDownloadInd = true;
	private List<AttributeFieldLocatorParameter> attributeFieldLocatorParameters;
	private Boolean mandatoryInd;
	private Integer identifiedGroupIndex;
	/**
	 * null means setLocators has not evaluated the locators yet. isCacheable treats null as false.
	 */
	private Boolean cacheable = null; ;
	private Boolean commonInd = false;
	private GroupLocator currentLocators = null;
	/**
	 * An empty Optional means the setter was never called, which callers can tell apart from an
	 * explicit false.
	 */
	private Optional<Boolean> isReplayType = Optional.empty();
	private Optional<Boolean> isDonotWaitFieldType = Optional.empty();
	/**
	 * This maps a lowercased field type to group index to the FieldDetail, and it is built by
	 * setLocators.
	 */
	private Map<String, Map<Integer, FieldDetail>> allLocatorFieldMapping;
	/**
	 * @return the identifiedGroupIndex
	 */
	public Integer getIdentifiedGroupIndex() {
		return identifiedGroupIndex;
	}

	/**
	 * @param identifiedGroupIndex the identifiedGroupIndex to set
	 */
	public void setIdentifiedGroupIndex(Integer identifiedGroupIndex) {
		this.identifiedGroupIndex = identifiedGroupIndex;
	}

	/**
	 * @return the localAttributeInd
	 */
	public boolean isLocalAttributeInd() {
		return localAttributeInd;
	}

	/**
	 * @param localAttributeInd the localAttributeInd to set
	 */
	public void setLocalAttributeInd(boolean localAttributeInd) {
		this.localAttributeInd = localAttributeInd;
	}

	/**
	 * @return the customFunction
	 */
	public String getCustomFunction() {
		return customFunction;
	}

	/**
	 * @param customFunction the customFunction to set
	 */
	public void setCustomFunction(String customFunction) {
		this.customFunction = customFunction;
	}

	/**
	 * @return the associateAttributeDetails
	 */
	public List<AssociateAttributeDetail> getAssociateAttributeDetails() {
		return associateAttributeDetails;
	}

	/**
	 * @param associateAttributeDetails the associateAttributeDetails to set
	 */
	public void setAssociateAttributeDetails(List<AssociateAttributeDetail> associateAttributeDetails) {
		this.associateAttributeDetails = associateAttributeDetails;
	}

	/**
	 * @return the postDataDefectInd
	 */
	public boolean getPostDataDefectInd() {
		return postDataDefectInd;
	}

	/**
	 * @param postDataDefectInd the postDataDefectInd to set
	 */
	public void setPostDataDefectInd(boolean postDataDefectInd) {
		this.postDataDefectInd = postDataDefectInd;
	}

	/**
	 * @return the clickableInd
	 */
	public boolean getClickableInd() {
		return clickableInd;
	}

	/**
	 * @param clickableInd the clickableInd to set
	 */
	public void setClickableInd(boolean clickableInd) {
		this.clickableInd = clickableInd;
	}

	/**
	 * @return the enabledInd
	 */
	public boolean getEnabledInd() {
		return enabledInd;
	}

	/**
	 * @param enabledInd the enabledInd to set
	 */
	public void setEnabledInd(boolean enabledInd) {
		this.enabledInd = enabledInd;
	}

	/**
	 * @return the readOnly
	 */
	public boolean getReadOnly() {
		return readOnly;
	}

	/**
	 * @param readOnly the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return the endTransactionFlag
	 */
	public Boolean getEndTransactionFlag() {
		return endTransactionFlag;
	}

	/**
	 * @param endTransactionFlag the endTransactionFlag to set
	 */
	public void setEndTransactionFlag(Boolean endTransactionFlag) {
		this.endTransactionFlag = endTransactionFlag;
	}

	/**
	 * @return the fixedwait
	 */
	public Integer getFixedwait() {
		// An unset fixed wait is read as 0 seconds.
		return fixedWait == null ? 0 : fixedWait;
	}

	/**
	 * @param fixedwait the fixedwait to set
	 */
	public void setFixedwait(Integer fixedwait) {
		this.fixedWait = fixedwait;
		fixedWaitInSeconds = -1;
	}

	/**
	 * @return the fixedWaitInMilliSeconds
	 */
	public long getFixedWaitInMilliSeconds() {
		// -1 marks "not computed". Despite its name, the field holds milliseconds. The value is
		// computed once from the current fixed wait, for example 5 gives 5000 and an unset wait
		// gives 0. It is then reused on later calls.
		if (fixedWaitInSeconds == -1) {
			fixedWaitInSeconds = getFixedwait() * 1000L;
		}
		return fixedWaitInSeconds;
	}

	/**
	 * @return the maxWait
	 */
	public Integer getMaxWait() {
		// An unset maximum wait is read as -1.
		return maxWait == null ? -1 : maxWait;
	}

	/**
	 * @param maxWait the maxWait to set
	 */
	public void setMaxWait(Integer maxWait) {
		this.maxWait = maxWait;
		// Clearing the cached millisecond value makes the next getMaxWaitInMilliSeconds call
		// recompute it from the new value.
		maxWaitInSeconds = -1;
	}

	/**
	 * @return the maxWaitInMilliSeconds
	 */
	public long getMaxWaitInMilliSeconds() {
		// An unset or negative maximum leaves the result at -1, for example -5 gives -1 while 30
		// gives 30000. The 1000L multiplier makes the product a long, so large second counts do
		// not overflow int.
		if (maxWaitInSeconds == -1 && getMaxWait() > -1) {
			maxWaitInSeconds = getMaxWait() * 1000L;
		}
		return maxWaitInSeconds;
	}

	/**
	 * @return the attributeWait
	 */
	public String getAttributeWait() {
		return attributeWait;
	}

	/**
	 * @param attributeWait the attributeWait to set
	 */
	public void setAttributeWait(String attributeWait) {
		this.attributeWait = attributeWait;
	}

	/**
	 * @return the pageLoadWait
	 */
	public Boolean getPageLoadWait() {
		return pageLoadWait;
	}

	/**
	 * @param pageLoadWait the pageLoadWait to set
	 */
	public void setPageLoadWait(Boolean pageLoadWait) {
		this.pageLoadWait = pageLoadWait;
	}

	/**
	 * @return the frameAttrId
	 */
	public Integer getFrameAttrId() {
		return frameAttrId;
	}

	/**
	 * @param frameAttrId the frameAttrId to set
	 */
	public void setFrameAttrId(Integer frameAttrId) {
		this.frameAttrId = frameAttrId;
	}

	/**
	 * @return the parentAttrId
	 */
	public Integer getParentAttrId() {
		return parentAttrId;
	}

	/**
	 * @param parentAttrId the parentAttrId to set
	 */
	public void setParentAttrId(int parentAttrId) {
		// The parameter is a primitive int, so this setter cannot clear the id back to null.
		this.parentAttrId = parentAttrId;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return the actionField
	 */
	public Integer getActionField() {
		return actionField;
	}

	/**
	 * @param actionField the actionField to set
	 */
	public void setActionField(Integer actionField) {
		this.actionField = actionField;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the seqNo
	 */
	public Integer getSeqNo() {
		return seqNo;
	}

	/**
	 * @param seqNo the seqNo to set
	 */
	public void setSeqNo(Integer seqNo) {
		this.seqNo = seqNo;
	}

	/**
	 * @return the waitTime
	 */
	public Integer getWaitTime() {
		return waitTime;
	}

	/**
	 * @param waitTime the waitTime to set
	 */
	public void setWaitTime(Integer waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return Type;
	}

	public BasicFieldType getTypeEnum() {
		return BasicFieldType.getBasicFieldType(Type);
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.Type = type;
	}

	/**
	 * @return the locators
	 */
	public List<List<FieldDetail>> getLocators() {
		// Locators are rewritten only when a type is set and autLangInd is off. The conversion
		// runs only when neither the server nor the agent application class is on the classpath.
		// In that case every call passes the stored list to the executor bean and keeps the result
		// in place of the stored list, so later reads, toString and equals see the converted list.
		// If the bean cannot be obtained or the conversion throws, the error is logged and the
		// list is returned as it was.
		if (Type != null && !isAutLangInd()) {
			// Each probe runs at most once per loaded class. After that the Boolean result is
			// shared by every Attribute instance.
			if (serverApplication == null) {
				try {
					Class.forName("com.syvira.tac.serverweb.ServerwebApplication");
					setServerApplication(true);
				} catch (ClassNotFoundException e) {
					setServerApplication(false);
				}
			}
			if (agentApplication == null) {
				try {
					Class.forName("com.syvira.tac.agent.AgentApplication");
					setAgentApplication(true);
				} catch (ClassNotFoundException e) {
					setAgentApplication(false);
				}
			}
			// Boolean.FALSE.equals is used because both flags are Boolean wrappers; after the
			// probes above neither is null.
			if (Boolean.FALSE.equals(serverApplication) && Boolean.FALSE.equals(agentApplication)) {
				try {
					IFrameworkExecutorSupport executor = AutowireHelperUtil.getBeanObj(IFrameworkExecutorSupport.class);
					locators = executor.convertIndentifierValuefromTestData(locators, id);
				} catch (Exception e) {
					Logger logger = LoggerFactory.getLogger(Attribute.class);
					logger.error("Error getting the executor instance.", e);
				}
			}
		}
		return locators;
	}

	/**
	 * @param isServerapplication the serverapplication to set
	 */
	private static void setServerApplication(boolean isServerapplication) {
		Attribute.serverApplication = isServerapplication;
	}

	/**
	 * @param isAgentApplication the agentapplication to set
	 */
	private static void setAgentApplication(boolean isAgentApplication) {
		Attribute.agentApplication = isAgentApplication;
	}

	/**
	 * @return the fieldDetails
	 */
	public List<FieldDetail> getFieldDetails() {
		return fieldDetails;
	}

	/**
	 * @param fieldDetails the fieldDetails to set
	 */
	public void setFieldDetails(List<FieldDetail> fieldDetails) {
		this.fieldDetails = fieldDetails;
	}

	/**
	 * @param fieldDetails the locators to set
	 */
	public void setLocators(List<List<FieldDetail>> fieldDetails) {
		// The mapping is replaced with an empty map on every call, but it is filled only while
		// cacheable is still null. Filling happens at most once per instance and only for a
		// non-null list. Every group in the list must be non-null, or iterating it throws
		// NullPointerException.
		this.locators = fieldDetails;
		allLocatorFieldMapping = new HashMap<>();
		if(cacheable == null &&  locators != null) {
			for (int index = 0; index < locators.size(); index++) {
				List<FieldDetail> groupLocator = locators.get(index);
				// Entries without a type are skipped. Types are lowercased, so "XPath" and "xpath"
				// share one key. If two entries in one group share a type, the later one replaces
				// the earlier at that group index.
				for (FieldDetail type : groupLocator) {
					if(type.getType() == null) {
						continue;
					}
					allLocatorFieldMapping.computeIfAbsent(type.getType().toLowerCase(),k-> new HashMap<>())
					.put(index, type);
				}
				// Locators holding test data values are resolved on every read, so they are not cacheable.
				if (groupLocator.stream().anyMatch(FieldDetail::containsInputValue)) {
					// The first group that holds a test data value stops the scan. Groups after it
					// are not added to the mapping.
					this.cacheable = false;
					break;
				}
			}
			// Reaching this line with cacheable still null means no group held a test data value,
			// so the result is true. With groups [[xpath], [id]] and no input values this gives
			// true. If group 1 holds an input value, it stays false and only group 0 is mapped.
			this.cacheable  =  cacheable == null;
		}
	}

	/**
	 * @return the windowOrFrame
	 */
	public String getWindowOrFrame() {
		return windowOrFrame;
	}

	/**
	 * @param windowOrFrame the windowOrFrame to set
	 */
	public void setWindowOrFrame(String windowOrFrame) {
		this.windowOrFrame = windowOrFrame;
	}

	/**
	 * @return the gridType
	 */
	public String getGridType() {
		return gridType;
	}

	/**
	 * @param gridType the gridType to set
	 */
	public void setGridType(String gridType) {
		this.gridType = gridType;
	}

	/**
	 * @return the ignoreCondition
	 */
	public int getIgnoreCondition() {
		// An unset condition is read as 0.
		return null == ignoreCondition ? 0 : ignoreCondition;
	}

	/**
	 * @param ignoreCondition the ignoreCondition to set
	 */
	public void setIgnoreCondition(int ignoreCondition) {
		// The parameter is a primitive int, so once set the condition cannot return to the unset
		// state through this setter.
		this.ignoreCondition = ignoreCondition;
	}

	/**
	 * @return the waitAttributeId
	 */
	public Integer getWaitAttributeId() {
		return waitAttributeId;
	}

	/**
	 * @param waitAttributeId the waitAttributeId to set
	 */
	public void setWaitAttributeId(Integer waitAttributeId) {
		this.waitAttributeId = waitAttributeId;
	}

	/**
	 * @return the waitAttributeCondition
	 */
	public String getWaitAttributeCondition() {
		return waitAttributeCondition;
	}

	/**
	 * @param waitAttributeCondition the waitAttributeCondition to set
	 */
	public void setWaitAttributeCondition(String waitAttributeCondition) {
		this.waitAttributeCondition = waitAttributeCondition;
	}

	/**
	 * @return the waitAttributeText
	 */
	public String getWaitAttributeText() {
		return waitAttributeText;
	}

	/**
	 * @param waitAttributeText the waitAttributeText to set
	 */
	public void setWaitAttributeText(String waitAttributeText) {
		this.waitAttributeText = waitAttributeText;
	}

	/**
	 * @return the waitAttributeTranslateInd
	 */
	public boolean getWaitAttributeTranslateInd() {
		return waitAttributeTranslateInd;
	}

	/**
	 * @param waitAttributeTranslateInd the waitAttributeTranslateInd to set
	 */
	public void setWaitAttributeTranslateInd(boolean waitAttributeTranslateInd) {
		this.waitAttributeTranslateInd = waitAttributeTranslateInd;
	}

	/**
	 * @return the autLangOptions
	 */
	public List<Map<String, Object>> getAutLangOptions() {
		return autLangOptions;
	}

	/**
	 * @return the autLangInd
	 */
	public boolean isAutLangInd() {
		return autLangInd;
	}

	/**
	 * @param autLangInd the autLangInd to set
	 */
	public void setAutLangInd(boolean autLangInd) {
		this.autLangInd = autLangInd;
	}

	/**
	 * @param autLangOptions the autLangOptions to set
	 */
	public void setAutLangOptions(List<Map<String, Object>> autLangOptions) {
		this.autLangOptions = autLangOptions;
	}

	/**
	 * @return the initiateDownloadInd
	 */
	public boolean getInitiateDownloadInd() {
		return initiateDownloadInd;
	}

	/**
	 * @param initiateDownloadInd the initiateDownloadInd to set
	 */
	public void setInitiateDownloadInd(Boolean initiateDownloadInd) {
		// A null argument is stored as false, so the primitive field never receives null.
		this.initiateDownloadInd = initiateDownloadInd == null ? false : initiateDownloadInd;
	}

	/**
	 * @return the downloadFileName
	 */
	public String getDownloadFileName() {
		return downloadFileName;
	}

	/**
	 * @param downloadFileName the downloadFileName to set
	 */
	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	/**
	 * @return the initiateTimeout
	 */
	public Integer getInitiateTimeout() {
		return initiateTimeout;
	}

	/**
	 * @param initiateTimeout the initiateTimeout to set
	 */
	public void setInitiateTimeout(Integer initiateTimeout) {
		this.initiateTimeout = initiateTimeout;
	}

	/**
	 * @return the downloadTimeout
	 */
	public Integer getDownloadTimeout() {
		return downloadTimeout;
	}

	/**
	 * @param downloadTimeout the downloadTimeout to set
	 */
	public void setDownloadTimeout(Integer downloadTimeout) {
		this.downloadTimeout = downloadTimeout;
	}

	/**
	 * @return the initiateUploadInd
	 */
	public boolean isInitiateUploadInd() {
		return initiateUploadInd;
	}

	/**
	 * @param initiateUploadInd the initiateUploadInd to set
	 */
	public void setInitiateUploadInd(boolean initiateUploadInd) {
		this.initiateUploadInd = initiateUploadInd;
	}

	/**
	 * @return the acceptMultipleInd
	 */
	public boolean isAcceptMultipleInd() {
		return acceptMultipleInd;
	}

	/**
	 * @param acceptMultipleInd the acceptMultipleInd to set
	 */
	public void setAcceptMultipleInd(boolean acceptMultipleInd) {
		this.acceptMultipleInd = acceptMultipleInd;
	}

	/**
	 * @return the dataEntryAction
	 */
	public Integer getDataEntryAction() {
		return dataEntryAction;
	}

	/**
	 * @param dataEntryAction the dataEntryAction to set
	 */
	public void setDataEntryAction(Integer dataEntryAction) {
		this.dataEntryAction = dataEntryAction;
	}

	/**
	 * @return the waitCondition
	 */
	public Integer getWaitCondition() {
		return waitCondition;
	}

	/**
	 * @param waitCondition the waitCondition to set
	 */
	public void setWaitCondition(Integer waitCondition) {
		this.waitCondition = waitCondition;
	}

	/**
	 * @return the commonInd
	 */
	public Boolean getCommonInd() {
		return commonInd;
	}

	/**
	 * @param commonInd the commonInd to set
	 */
	public void setCommonInd(Boolean commonInd) {
		this.commonInd = commonInd;
	}

	/**
	 * @return the protectedAttribute
	 */
	public boolean isProtectedAttribute() {
		return protectedAttribute;
	}

	/**
	 * @param protectedAttribute the protectedAttribute to set
	 */
	public void setProtectedAttribute(boolean protectedAttribute) {
		this.protectedAttribute = protectedAttribute;
	}

	/**
	 * @return the additionalAttribute
	 */
	public String getAdditionalAttribute() {
		return additionalAttribute;
	}

	/**
	 * @param additionalAttribute the additionalAttribute to set
	 */
	public void setAdditionalAttribute(String additionalAttribute) {
		this.additionalAttribute = additionalAttribute;
	}

	/**
	 * @return the waitCurrentDownloadInd
	 */
	public boolean isWaitCurrentDownloadInd() {
		return waitCurrentDownloadInd;
	}

	/**
	 * @param waitCurrentDownloadInd the waitCurrentDownloadInd to set
	 */
	public void setWaitCurrentDownloadInd(boolean waitCurrentDownloadInd) {
		this.waitCurrentDownloadInd = waitCurrentDownloadInd;
	}

	/**
	 * @return the waitPreviousDownloadInd
	 */
	public boolean isWaitPreviousDownloadInd() {
		return waitPreviousDownloadInd;
	}

	/**
	 * @param waitPreviousDownloadInd the waitPreviousDownloadInd to set
	 */
	public void setWaitPreviousDownloadInd(boolean waitPreviousDownloadInd) {
		this.waitPreviousDownloadInd = waitPreviousDownloadInd;
	}

	/**
	 * @return the attributeFieldLocatorParameters
	 */
	public List<AttributeFieldLocatorParameter> getAttributeFieldLocatorParameters() {
		return attributeFieldLocatorParameters;
	}

	/**
	 * @param attributeFieldLocatorParameters the attributeFieldLocatorParameters to set
	 */
	public void setAttributeFieldLocatorParameters(
			List<AttributeFieldLocatorParameter> attributeFieldLocatorParameters) {
		this.attributeFieldLocatorParameters = attributeFieldLocatorParameters;
	}

	/**
	 * @return the mandatoryInd
	 */
	public Boolean getMandatoryInd() {
		return mandatoryInd;
	}

	/**
	 * @param mandatoryInd the mandatoryInd to set
	 */
	public void setMandatoryInd(Boolean mandatoryInd) {
		this.mandatoryInd = mandatoryInd;
	}

	/**
	 * @return the cacheable
	 */
	public boolean isCacheable() {
		// This is false until setLocators has run with a non-null list. After that it is true only
		// if no group held a test data value.
		return cacheable != null && cacheable;
	}

	/**
	 * @return the currentLocators
	 */
	public GroupLocator getCurrentLocators() {
		return currentLocators;
	}
	/**
	 * @param currentLocators the currentLocators to set
	 */
	public void setCurrentLocators(GroupLocator currentLocators) {
		this.currentLocators = currentLocators;
	}

	/**
	 * @return the isReplayType
	 */
	public Optional<Boolean> isReplayType() {
		return isReplayType;
	}

	/**
	 * @param isReplayType the isReplayType to set
	 */
	public void setReplayType(boolean  isReplayType) {
		// Wrapping the value marks the flag as explicitly set, even when it is false.
		this.isReplayType = Optional.of(isReplayType);
	}

	/**
	 * @return the isDonotWaitFieldType
	 */
	public Optional<Boolean> isDonotWaitFieldType() {
		return isDonotWaitFieldType;
	}

	/**
	 * @param isDonotWaitFieldType the isDonotWaitFieldType to set
	 */
	public void setDonotWaitFieldType(boolean  isDonotWaitFieldType) {
		// Wrapping the value marks the flag as explicitly set, even when it is false.
		this.isDonotWaitFieldType = Optional.of(isDonotWaitFieldType);
	}

	/**
	 * <p>
	 * Gets the value of fieldType based on group id.
	 * </p>
	 * @param fieldType the {@link String} object.
	 * @param groupIndex groupIndex {@link Integer} object.
	 * @return the value of the field by type.
	 */
	public String getValueOfFieldType(String fieldType, Integer groupIndex) {
		// This reads from the mapping built by setLocators, keyed by the lowercased field type and
		// then by group index. It returns null when locators were never set, fieldType is null,
		// the type is absent, or that group has no entry of this type. A null groupIndex finds
		// nothing, because the HashMap holds no null key.
		String ret = null;
		if(allLocatorFieldMapping != null && fieldType != null) {
			Map<Integer, FieldDetail> fieldDetailMap = allLocatorFieldMapping.get(fieldType.toLowerCase());
			if(fieldDetailMap != null) {
				FieldDetail getFieldValue = fieldDetailMap.get(groupIndex);
				if(getFieldValue != null) {
					ret  = 	getFieldValue.getValue();
				}
			}
		}
		return ret;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Attribute [id=").append(id).append(", seqNo=").append(seqNo).append(", waitTime=")
				.append(waitTime).append(", name=").append(name).append(", Type=").append(Type).append(", gridType=")
				.append(gridType).append(", actionField=").append(actionField).append(", columnName=")
				.append(columnName).append(", fieldDetails=").append(fieldDetails).append(", locators=")
				.append(locators).append(", parentAttrId=").append(parentAttrId).append(", frameAttrId=")
				.append(frameAttrId).append(", windowOrFrame=").append(windowOrFrame).append(", ignoreCondition=")
				.append(ignoreCondition).append(", Fixedwait=").append(fixedWait).append(", maxWait=").append(maxWait)
				.append(", AttributeWait=").append(attributeWait).append(", PageLoadWait=").append(pageLoadWait)
				.append(", endTransactionFlag=").append(endTransactionFlag).append(", readOnly=").append(readOnly)
				.append(", waitAttributeId=").append(waitAttributeId).append(", waitAttributeCondition=")
				.append(waitAttributeCondition).append(", waitAttributeText=").append(waitAttributeText)
				.append(", waitAttributeTranslateInd=").append(waitAttributeTranslateInd).append(", enabledInd=")
				.append(enabledInd).append(", clickableInd=").append(clickableInd).append(", postDataDefectInd=")
				.append(postDataDefectInd).append(", localAttributeInd=").append(localAttributeInd)
				.append(", customFunction=").append(customFunction).append(", associateAttributeDetails=")
				.append(associateAttributeDetails).append(", autLangInd=").append(autLangInd).append(", autLangOptions=")
				.append(autLangOptions).append(", initiateDownloadInd=").append(initiateDownloadInd)
				.append(", downloadFileName=").append(downloadFileName).append(", initiateTimeout=")
				.append(initiateTimeout).append(", downloadTimeout=").append(downloadTimeout)
				.append(", initiateUploadInd=").append(initiateUploadInd).append(", acceptMultipleInd=")
				.append(acceptMultipleInd).append(", dataEntryAction=").append(dataEntryAction)
				.append(", waitCondition=").append(waitCondition).append(", protectedAttribute=")
				.append(protectedAttribute).append(", waitCurrentDownloadInd=").append(waitCurrentDownloadInd)
				.append(", attributeFieldLocatorParameters=").append(attributeFieldLocatorParameters)
				.append(", commonInd=").append(commonInd).append(", mandatoryInd=")
				.append(mandatoryInd).append(",format=").append(format).append(", identifiedGroupIndex=").append(identifiedGroupIndex).append("]")
				.append(", healingIdentification=").append(healingIdentification).append("]");
		return builder.toString();
	}

	private int transactionId;

	private AttributeDataType dataType;

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the dataType
	 */
	public AttributeDataType getDataType() {
		return dataType;
	}


	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(AttributeDataType dataType) {
		this.dataType = dataType;
	}
	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Holds the format.
	 */
	private String format;

	/**
	 * @return the healingIdentification
	 */
	public List<HealingIdentification> getHealingIdentification() {
		return healingIdentification;
	}

	/**
	 * @param healingIdentification the healingIdentification to set
	 */
	public void setHealingIdentification(List<HealingIdentification> healingIdentification) {
		this.healingIdentification = healingIdentification;
	}

	private List<HealingIdentification> healingIdentification;

	/**
	 * @return the healedIdentification
	 */
	public HealingIdentification getHealedIdentification() {
		return healedIdentification;
	}

	/**
	 * @param healedIdentification the healedIdentification to set
	 */
	public void setHealedIdentification(HealingIdentification healedIdentification) {
		this.healedIdentification = healedIdentification;
	}

	private HealingIdentification healedIdentification;

	/**
	 * @return the suppressSetStatusForSpecificExceptions
	 */
	public boolean isSuppressSetStatusForSpecificExceptions() {
		return suppressSetStatusForSpecificExceptions;
	}

	/**
	 * @param suppressSetStatusForSpecificExceptions the suppressSetStatusForSpecificExceptions to set
	 */
	public void setSuppressSetStatusForSpecificExceptions(boolean suppressSetStatusForSpecificExceptions) {
		this.suppressSetStatusForSpecificExceptions = suppressSetStatusForSpecificExceptions;
	}

	/**
	 * Holds the information about the suppressSetStatusForSpecificExceptions.
	 */
	private boolean suppressSetStatusForSpecificExceptions;

	private TestDataProperties tdProperties;

	public TestDataProperties getTdProperties() {
		return tdProperties;
	}

	public void setTdProperties(TestDataProperties tdProperties) {
		this.tdProperties = tdProperties;
	}

	private String validationType;

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	private String expectedValue;

	public String getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	private String actualValue;

	public String getActualValue() {
		return actualValue;
	}

	public void setActualValue(String actualValue) {
		this.actualValue = actualValue;
	}
}
