/*
 * Holds one test-step validation or action as a plain Lombok data bean. Jackson fills each field
 * from the key of the same name, and the two derived getters turn the stored action codes into
 * ActionOnValidationFailure values on demand. Primitive fields read 0 or false when a key is
 * missing, while boxed ones stay null, so only the boxed ones can tell a missing value from false
 * or zero.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.enums.ActionOnValidationFailure;
import com.syvira.tac.common.enums.AttributeDataType;
import com.syvira.tac.common.enums.ExecuteAt;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One validation or action of a test step, read from the server's JSON (TestStepData.validations).
 * JSON names are the field names; unknown keys are skipped.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationModel {
	/**
	 * Both bounds are boxed, so either can be null when the JSON leaves it out.
	 */
	private Long actionDurationFrom;
	private Long actionDurationTo;
	/**
	 * Kept as the raw code string; the enum getters below convert it, so the JSON round-trips the
	 * text unchanged.
	 */
	private String actionOnFailure;
	private String actionOnSuccess;
	/**
	 * Primitive: a missing or null key gives false.
	 */
	private boolean actionStatus;
	private ValidationType actionValidationType;
	private String actionValue;
	/**
	 * Object fields take whatever Jackson builds from the JSON: a Map, List, String, number,
	 * Boolean or null.
	 */
	private Object applyTranslation;
	private Object attribute;
	private Integer attributeId;
	private boolean captureAttribute;
	private String charSet;
	private String checkpointName;
	private String clickButton;
	private boolean closeBrowser;
	private String column;
	private ValidationComparisonType comparisonType;
	private String conditionExpression;
	private String configJson;
	/**
	 * Primitive int: a missing or null key reads as 0.
	 */
	private int configSelection;
	private String containingText;
	private String content;
	private String contextType;
	private String customFunction;
	private AttributeDataType dataType;
	/**
	 * Boxed Boolean: null when absent, so callers can tell an unset flag from false.
	 */
	private Boolean doNotFailTestCase;
	private List<Map<String, Object>> dqvActionFileDetails;
	private Object editability;
	private Boolean emailWhenActionStartedForRunAProgram;
	private Boolean emailWhenActionStartedForUserInput;
	private boolean entirePage;
	private boolean entireScreen;
	private List<Map<String, Object>> environmentFields;
	private boolean environmentVariables;
	private Double errorRange;
	private String executableParameter;
	private ExecuteAt executeAt;
	private Object expectedValue;
	/**
	 * Range bounds travel as text; this class parses nothing.
	 */
	private String expectedValueFrom;
	private String expectedValueTo;
	private Map<String, Object> expectedValues;
	private List<String> extractContentFrom;
	private Boolean failExecutableNotFound;
	private String failIf;
	private boolean failIfParameterIsNotPresent;
	private boolean failIfRecordIsNotPresent;
	private Boolean failOnContainingText;
	private Boolean failOnExitCodes;
	private Boolean failOnSpecificExitCodes;
	private boolean failScreenshot;
	private boolean fileExists;
	private boolean fileHasHeader;
	private String fileName;
	private boolean fileNameChecked;
	private String fileNames;
	private String filePath;
	private String filePaths;
	private boolean fileSizeChecked;
	private String fileSizeFormat;
	private String fileSizeFrom;
	private String fileSizeTo;
	private boolean fileTypeChecked;
	private List<String> fileTypes;
	private boolean files;
	private String headerNumber;
	private String httpTriggerToken;
	private List<Map<String, String>> importParameterFields;
	private ValidationStatus inputActionStatus;
	/**
	 * Lombok names the getter getIsContainingTextRegEx for a Boolean field, so the JSON key stays
	 * isContainingTextRegEx.
	 */
	private Boolean isContainingTextRegEx;
	private Integer iterator;
	private Map<String, String> labelAndValue;
	private int linkedValidations;
	private String locationJson;
	private int locationSelection;
	private String maxWaitTime;
	private String name;
	private Boolean nonzeroExitcode;
	private String outParameter;
	private List<Map<String, String>> outParameterVariables;
	private List<Object> outPutFields;
	private boolean overrideIfFileExist;
	private List<Map<String, String>> parameterInputFields;
	private List<Map<String, Object>> parameterVariables;
	private Object parameters;
	private boolean passScreenshot;
	private String preProcessActualValue;
	private String promtValue;
	private boolean protectedAttributeInd;
	private String record;
	private String recordNumber;
	private String recordSelectionCondition;
	private String recordSelections;
	private boolean replaceFileContent;
	/**
	 * Retry settings stay a free-form map of JSON keys to values.
	 */
	private Map<String, Object> retry;
	private boolean retryScreenshot;
	private boolean returnSTDOUTasParameterValue;
	private boolean secretValueInd;
	private int selection;
	private String selections;
	private Boolean senddataStdIn;
	private String shouldWait;
	private boolean skipHeader;
	private String skipHeaderNumber;
	private String source;
	private String specificExitCodes;
	private String specificParameters;
	private String startIn;
	private String statusParam;
	private String stdInContent;
	private Boolean strictFormatCheck;
	private String style;
	/**
	 * Each list element is bound as an UploadFileExecutionDTO.
	 */
	private List<UploadFileExecutionDTO> tacFileForDownload;
	private int testRunValidationId;
	private List<String> timeOutActions;
	private boolean timeoutEnabled;
	private TransactionTechnology transactionTechnology;
	private String type;
	private List<Map<String, String>> userInputFields;
	private String userInputMessage;
	private boolean validateAllElementInd;
	private boolean validateOrderOfActualValue;
	private boolean validation;
	private String validationCondition;
	private String validationFailureReasonParam;
	private Integer validationId;
	private int validationRetryCount;
	private String validationType;
	private String variableName;
	private int variableValueAssignType;
	private Object visibility;
	private Boolean waitForCompletion;
	private String waitTime;
	private String waitTimeForAction;

	/**
	 * actionOnFailure as an enum; the db keys ("F", "D", "T", "S") and the names are both accepted.
	 */
	@JsonIgnore
	public ActionOnValidationFailure getActionOnFailureEnum() {
		// Converts on each call; the stored string stays the source, so changing actionOnFailure
		// changes the result.
		return ActionOnValidationFailure.get(actionOnFailure);
	}

	/**
	 * JsonIgnore keeps these derived getters out of written JSON, which would otherwise gain an
	 * actionOnSuccessEnum key.
	 */
	@JsonIgnore
	public ActionOnValidationFailure getActionOnSuccessEnum() {
		return ActionOnValidationFailure.get(actionOnSuccess);
	}
}
