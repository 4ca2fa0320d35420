/*
 * Holds the settings of one custom validation or action as a flat bean that Jackson maps to and
 * from JSON, with field groups serving different kinds of step as the inline comments mark. Lombok
 * generates the no-argument constructor, getters, setters, equals, hashCode and toString, so
 * callers create an empty instance and set only the fields their step uses. Unknown JSON
 * properties are skipped on reading, and null fields are left out on writing.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.syvira.tac.common.enums.ValidationType;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Boxed fields such as Boolean and Integer stay null until set, so the NON_NULL rule drops them
 * from output, while primitive boolean and int fields default to false or 0 and are always
 * written; for example, a fresh instance serializes validateAllElementInd as false but has no
 * applyTranslation key.
 */
@NoArgsConstructor
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomValidationDTO
{

	private String source;
	// generic
	private Boolean applyTranslation;
	// table value condition
	private boolean validateAllElementInd;
	private String expectedValue;
	private Integer rowNumber;
	private String uniqueRowData;
	private String contentInRow;
	private String columnHeading;
	
	private TabelValidationConditionExpression conditionExpression;

	// context switch
	private String name;
	private String contextType;
	private Boolean associateEnvironment;
	private String timeout;
	private Boolean switchToInd;
	private String browserTitle;
	private Boolean partialTitleInd;

	// custom screenshot 
	private String type;
	private String checkpointName;
	private Integer actionDurationFrom;
	private Integer actionDurationTo;

	// file upload & download validation
	private Boolean fileExists;
	private Boolean fileNameChecked;
	private Boolean fileSizeChecked;
	private String fileName;
	private Boolean fileTypeChecked;
	/**
	 * Lombok's generated equals and hashCode treat this array by its elements rather than by
	 * reference.
	 */
	private String[] fileTypes;
	/**
	 * Sizes and their format are kept as text, so binding does no numeric check on them.
	 */
	private String fileSizeFrom;
	private String fileSizeTo;
	private String fileSizeFormat;

	private String waitTime;

	// Table Action
	private String actionValue;

	// Handle Dialog
	private String clickButton;
	private String dialogType;
	private Boolean failInd;
	private String promtValue;

	// Reload Browser
	private String reloadBrowser;
	private Boolean clearBrowserCache;
	private Boolean clearcookies;

	private Retry retry;
	private String language;
	private DetermineLanguageAttribute attribute;
	private Integer attributeId;
	private String linkedValidations;
	private String from;
	private String to;

	private String indexParameterName;
	private List<Integer> items;
	private boolean captureData;
	/**
	 * Each map holds free-form key-value data, so Jackson binds nested JSON objects here without a
	 * fixed schema.
	 */
	private List<Map<String, Object>> userInputFields;
	private boolean mandatoryInd;
	private String parameterValue;
	
	
	private List<Map<String, Object>> parameterInputFields;

	private List<Map<String, Object>> environmentFields;

	private List<Map<String, String>> parameters;
	private List<Map<String, Object>> outPutFields;
	private List<Map<String, String>> outParameterVariables;
	private String visibility;
	private String editability;

	// Replace File Content
	private boolean replaceFileContent;
	private String fileNames;
	private List<Map<String, Object>> parameterVariables;
	private String filePaths;


	/**
	 * Because this is a primitive int, JSON without this key yields 0, and 0 is written back out.
	 */
	private int selection;
	private String recordNumber;
	private String recordSelections;
	private String recordSelectionCondition;
	private String specificParameters;
	private String dontImportParameters;
	private boolean failIfParameterIsNotPresent;
	private List<Map<String, String>> importParameterFields;
	private boolean standard;
	private boolean fileHasHeader;
	private boolean failIfRecordIsNotPresent;
	private String httpTriggerToken;
	private boolean standardSync;
	private boolean customSync;
	private String functionName;
	private String failIf;
	
	//Close & Bring Browser To Foreground
	private boolean closeBrowser;
	private boolean bringBrowserToForeground;

	private String configJson;
	private String configLocationJson;

	// Call Action
	private ValidationType actionValidationType;
	private String statusParam;

	private boolean failScreenshot;
	private boolean passScreenshot;
	private boolean retryScreenshot;
	private boolean entirePage;
	private boolean captureAttribute;
	private boolean entireScreen;
	private boolean onFailSave;
	private boolean onRetrySave;
	private String failureReasonParameter;
	
	/**
	 * Stays null, and so absent from JSON, unless a caller sets it.
	 */
	private String endTestFrom;
}
