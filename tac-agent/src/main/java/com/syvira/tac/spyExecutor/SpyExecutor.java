/*
 * Drives a Selenium browser for a spy run and keeps per-run state between calls. initializeBrowser
 * starts the run and pushes the driver as the main search context. handleManualInput answers the
 * user's CONTINUE or RETRY choice by listing visible frames or cycling through browser windows,
 * and switchToFrameOrBrowser then switches to whichever label the user picked. prepareTestData
 * turns each attribute's test data value into id-keyed maps, which findAttributesWithTestData
 * later uses to choose the attributes to feed. Frame labels and test data live in instance fields,
 * so these calls depend on that order, and a later preparation replaces the earlier one.
 */
package com.syvira.tac.spyExecutor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.spy.service.SpyRunServiceImpl;
import com.syvira.tac.attributemap.CustomFieldAttribute;
import com.syvira.tac.attributemap.ManualInputResponse;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeValue;
import com.syvira.tac.common.dto.AttributeValueMap;
import com.syvira.tac.common.dto.FailureDetail;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.ManualInputField;
import com.syvira.tac.common.dto.SpyAttribute;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestStep;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.TransactionAttrDefaultValueDTO;
import com.syvira.tac.common.dto.TransactionAttributeId;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.validation.IValidation;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumJavascriptExecutor;
import com.syvira.tac.framework.selenium.spyImplementation.SpyElementsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpyExecutor extends SeleniumCommonExecutor {

	@Autowired
	SpyElementsHandler spyElementsHandler;
	
	@Autowired
	SeleniumJavascriptExecutor seleniumJavascriptExecutor;
	
	@Autowired
	SpyRunServiceImpl spyRunServiceImpl;
	
	@Autowired
	BrowserWindowHandler browserHandle;
	
	private static final Logger logger = LoggerFactory.getLogger(SpyExecutor.class);
	
	private static final String mainWindowName = "Main Window";
	
	/**
	 * Holds one AttributeValueMap per attribute passed to prepareTestData, in the same order,
	 * including empty maps for attributes that had no value.
	 */
	private List<AttributeValueMap> attributeTestData = new ArrayList<>();
	/**
	 * Maps an attribute id to the text fed for it, either a plain string value or a default label.
	 * prepareTestData fills it and findAttributesWithTestData reads it.
	 */
	private Map<Integer, String> testDataMap = new HashMap<Integer, String>();
	
	
	
	public Map<Integer, String> getTestDataMap() {
		return testDataMap;
	}

	public void setTestDataMap(Map<Integer, String> testDataMap) {
		this.testDataMap = testDataMap;
	}

	public List<AttributeValueMap> getAttributeTestData() {
		return attributeTestData;
	}

	public void setAttributeTestData(List<AttributeValueMap> attributeTestDatas) {
		this.attributeTestData = attributeTestDatas;
	}

	/**
	 * Maps a frame label ("Frame #n") to its element and is rebuilt on each frame listing.
	 * switchToFrameOrBrowser looks the user's choice up here, so a label from an earlier listing
	 * may no longer be present.
	 */
	private Map<String, WebElement> frameElements = new HashMap<>();

	protected Browser currentBrowser;

	/**
	 * Maps a window label to its handle; getWindowSelectionOptions rebuilds it.
	 */
	private Map<String, String> windowHandleLabels = new HashMap<>();

	public Browser getCurrentBrowser() {
		return currentBrowser;
	}

	/**
	 * Only records and logs the old and new value; the driver is not touched here.
	 */
	public void setCurrentBrowser(Browser currentBrowser) {
		Browser existingBrowser = this.currentBrowser;
		this.currentBrowser = currentBrowser;
		logger.info("Browser is changed from {} to {}", existingBrowser, this.currentBrowser);
	}
	
	/**
	 * Returns true or throws, never false. A null map or a missing key throws before the driver is
	 * used, and any failure while switching is wrapped in a TACException.
	 */
	public Boolean switchToFrameOrBrowser(Map<String, String> manualInput) {
		logger.info("manualInput received {}", manualInput);
		Boolean isSwitched = false;
		if (manualInput != null && manualInput.containsKey("selectedFrameOrBrowser")) {
			String selectedFrameOrBrowserName = manualInput.get("selectedFrameOrBrowser");
			WebDriver driver;
			try {
				driver = browserControls.getDriver();

				// "Main Window" is matched ignoring case and returns to the top-level document.
				// Any other value must exactly match a label recorded by the last frame listing.
				if (selectedFrameOrBrowserName.equalsIgnoreCase(mainWindowName)) {
					driver.switchTo().defaultContent();
					logger.info("User Selected Main Browser switch to default content done");
				} else {
					WebElement switchFrameOrBrowser = frameElements.get(selectedFrameOrBrowserName);
					driver.switchTo().frame(switchFrameOrBrowser);
					logger.info("Switched to frame sucessfully");
				}
				isSwitched = true;
			} catch (Exception e) {
				throw new TACException("switch to context couldn't able to perform",e);
			}
		} else {
			throw new TACException("No Manual Input Options Available to Switch");
		}
		return isSwitched;
	}
	
	/**
	 * Returns null in four cases: the option is empty or unrecognised, CONTINUE finds no frames,
	 * or RETRY has no index or no window handles. Null therefore means no further selection is
	 * offered.
	 */
	public ManualInputResponse handleManualInput(ManualInputResponse manualInputResponse) {
		WebDriver driver = browserControls.getDriver();
		String selectedOption = manualInputResponse.getManualInputOption();
		ManualInputResponse baseResponse = new ManualInputResponse();
		ManualInputField manualInputOptions = new ManualInputField();
		Map<String, String> manualInpuInputData = new HashMap<>();
		
		if (!CommonUtility.isEmpty(selectedOption)) {
			if (selectedOption.equalsIgnoreCase("CONTINUE")) {
				// The check searches the current search context, the same one buildFrameSelection
				// then lists. It counts hidden frames too, so the listing may end up holding only
				// Main Window.
				List<WebElement> frames = scHandler.getSearchContext().findElements(By.xpath("//iframe|//frame"));		
				if (!frames.isEmpty()) {
					manualInputOptions.setLabel("Choose the browser or frame to continue testing:");
					// A fresh response is filled and returned, so no fields of the incoming
					// response carry over. The label goes on a new ManualInputField attached to
					// that response.
					manualInputResponse = buildFrameSelection(baseResponse);
					manualInputResponse.setManualInputFieldOptions(manualInputOptions);
					logger.info("manualInputResponse :{}",manualInputResponse);
					return manualInputResponse;
				}else {
					logger.debug("There no IFrames present in the selected browser. Continuing to execute in Main browser");
				}
			}else  if (selectedOption.equalsIgnoreCase("RETRY")) {
				Integer windowHandleIndex = manualInputResponse.getWindowHandleIndex();
				Set<String> handles = browserControls.getDriver().getWindowHandles();
				List<String> handlesList = new ArrayList<>(handles);
				if (windowHandleIndex != null && handlesList.isEmpty() == false) {
					// The index is 1-based and names the window to switch to; the next index is
					// returned. With 3 handles, index 2 switches to the second window and returns
					// 3. Index 4 exceeds the count, so it wraps to the first window and returns 2.
					if (handlesList.size() >= windowHandleIndex) {
						browserControls.getDriver().switchTo().window((String) handlesList.get(windowHandleIndex-1));
						baseResponse.setWindowHandleIndex(windowHandleIndex+1);
						browserControls.highlightBrowserWindow(null);
					} else {
						browserControls.getDriver().switchTo().window((String) handlesList.get(0));
						browserControls.highlightBrowserWindow(null);
						baseResponse.setWindowHandleIndex(2);
					}
					return baseResponse;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads each window's title by visiting it, which moves the driver's focus, and switches back
	 * to the handle that was current on entry. Labels are numbered from 1 in the handle set's
	 * iteration order. For example, two windows where the second has the title "Login" give
	 * "Window 1" and "Window 2|Login".
	 */
	private ManualInputResponse getWindowSelectionOptions() {
		windowHandleLabels.clear();		
	    List<String> framesAndWindowList = new ArrayList<String>();
		logger.info("Getting Window Handles Options >>>");
		ManualInputResponse manualInputResponse = new ManualInputResponse();
		WebDriver driver = browserControls.getDriver();
		Set<String> handles = browserControls.getDriver().getWindowHandles();
		logger.info("window handles available :{}",handles);
	    int i = 1;
	    String currentHandle = driver.getWindowHandle();
	    for(String hand : handles) {
	    	driver.switchTo().window(hand);
	    	String title = driver.getTitle();
	    	String windowLabel = "Window " + i;
	    	if (!CommonUtility.isEmpty(title)) {
	    		windowLabel = windowLabel + "|" + title; 
	    	}
	    	browserControls.highlightBrowserWindow(windowLabel);
	    	windowHandleLabels.put(windowLabel, hand);
	    	framesAndWindowList.add(windowLabel);
	    	i++;
	    }
	    manualInputResponse.setWindowHandleOptions(framesAndWindowList);
	    driver.switchTo().window(currentHandle);
		return manualInputResponse;
	
	}

	/**
	 * Clears the frame labels first, so only labels from this call can be switched to. The options
	 * always start with "Main Window", and only displayed frames get a number, kept consecutive:
	 * frames shown, hidden, shown become "Frame #1" and "Frame #2". A null argument gets a new
	 * response.
	 */
	private ManualInputResponse buildFrameSelection(ManualInputResponse manualInputResponse) {
		logger.info("Getting Frame Selection List >>>");
		frameElements.clear();
		List<String> framesList = new ArrayList<>();
		if (manualInputResponse == null) {
			manualInputResponse = new ManualInputResponse();
		}
		framesList.add(mainWindowName);
		List<WebElement> iframes = scHandler.getSearchContext().findElements(By.xpath("//iframe|//frame"));
		logger.info("Available Frames count: {}", iframes.size());
		int frameCount = 1;
		for (WebElement iFrame : iframes) {
			// A frame that throws is logged and skipped without using up a number, because the
			// counter advances only after the label is stored.
			try {
				if (iFrame.isDisplayed()) {
					String iFrameName = "Frame #" + frameCount;
					seleniumJavascriptExecutor.performHighlight(iFrame, iFrameName, 15000);
					frameElements.put(iFrameName, iFrame);
					framesList.add(iFrameName);
					frameCount++;
				}
			} catch (Exception exception) {
				logger.error("Error while finding iframe : ",exception);
			}
		}
		manualInputResponse.setFrameSelectionOptions(framesList);
		return manualInputResponse;
	}
	
	/**
	 * Works like buildFrameSelection but adds to frameElements without clearing it, and records
	 * each label's position in the original list. For example, hidden, shown, shown gives Frame #1
	 * at 1 and Frame #2 at 2. The counter advances before highlighting, so a frame whose highlight
	 * throws leaves a gap in the numbering.
	 */
	private void collectDisplayedFrames(List<WebElement> iframes, List<String> possibleValues,
			Map<String, Integer> displayedFrames) {
		int frameCount = 0;
		for (int i = 0; i < iframes.size(); i++) {
			WebElement iFrame = iframes.get(i);
			try {
				if (iFrame.isDisplayed()) {
					frameCount++;
					String iFrameName = "Frame #" + frameCount;
					seleniumJavascriptExecutor.performHighlight(iFrame, iFrameName, 15000);
					possibleValues.add(iFrameName);
					frameElements.put(iFrameName, iFrame);
					displayedFrames.put(iFrameName, i);
				}
			} catch (Exception exception) {
				logger.error("Error while finding iframe : ", exception);
			}
		}
		logger.info("List of avaialble Frames : {}", displayedFrames);
	}
	
	/**
	 * Fetches document.body by script and highlights it under an attribute named AUT_DOM_BODY.
	 * Failures are only logged, so a highlight error does not reach the caller.
	 */
	protected void highlightPageBody() {
		try {
			WebElement autDomSections = (WebElement) ((JavascriptExecutor) browserControls.getDriver())
					.executeScript("return document.body;");
			Attribute autSection = new Attribute();
			autSection.setName("AUT_DOM_BODY");
			browserControls.highlightElements(autDomSections, "feed", autSection);
		} catch (Exception e) {
			logger.error("Error occured while higlight page. ", e);
		}
	}
	
	/**
	 * Reads the map built by prepareTestData. Attributes with a null id or with no entry in it are
	 * dropped before feeding, and the whole map is passed along with the rest.
	 */
	public List<CustomFieldAttribute> findAttributesWithTestData(List<SpyAttribute> spyAttributes) {
		Map<Integer, String> testDataMap = getTestDataMap();
        List<SpyAttribute> filteredAttributes = spyAttributes.stream()
                .filter(attr -> attr.getId() != null && testDataMap.containsKey(attr.getId()))
                .collect(Collectors.toList());
    
        return spyElementsHandler.feedSpyData(filteredAttributes, testDataMap);
	}
	
	/**
	 * Both collections are cleared and then replaced by new ones, so a map or list obtained from
	 * the getters before this call ends up empty.
	 */
	public void prepareTestData(List<SpyAttribute> spyAttribute) {
		attributeTestData.clear();
		testDataMap.clear();
		List<AttributeValueMap> attributeTestDatas = new ArrayList<>();
		Map<Integer, String> attributeTestDataMap = new HashMap<>();
		for (SpyAttribute spyAttrData : spyAttribute) {
			AttributeValueMap attributeValueMap  = new AttributeValueMap();
			String defaultLabel = "";
			Object defaultValue = spyAttrData.getTestDataValue();
			if (defaultValue != null) {
				// A non-empty String is used as-is, whitespace included: "  " is stored unchanged,
				// while "" falls to the other branch and becomes a DTO with an empty label. Any
				// other object is converted by Jackson into a TransactionAttrDefaultValueDTO, for
				// example a map holding that DTO's fields.
				if (defaultValue instanceof String && !defaultValue.toString().isEmpty()) {
					String defaultValueString = (String) defaultValue;
					attributeTestDataMap.put(spyAttrData.getId(), defaultValueString);
					AttributeValue attrValueWrapper = createAttributeValue(defaultValueString);
					attributeValueMap.put(new TransactionAttributeId(spyAttrData.getId()), attrValueWrapper);
				} else {
				    TransactionAttrDefaultValueDTO attrData = null;
				    if (defaultValue.toString().trim().isEmpty()) {
				    	attrData = new TransactionAttrDefaultValueDTO("");
					} else {
						attrData = new ObjectMapper().convertValue(defaultValue,new TypeReference<TransactionAttrDefaultValueDTO>() {}
														);
					}
					// The id maps to the DTO's default label, not its default value.
					attributeTestDataMap.put(spyAttrData.getId(),attrData.getDefaultLabel());
					logger.info("transaction input data {}",attrData);
					AttributeValue atrValueWrapper = createAttributeValue(attrData.getDefaultLabel());
					// For a value that is not a standard value, the wrapper also carries the label
					// and value separately, but only when both are non-empty. Otherwise it holds
					// just the label as data.
					if (!attrData.getStandardValueInd()) {
						String label = attrData.getDefaultLabel();
						String valueForLabel = attrData.getDefaultValue();
						if (!CommonUtility.isEmpty(label) && !CommonUtility.isEmpty(valueForLabel)) {
							atrValueWrapper.setLabel(label);
							atrValueWrapper.setValue(valueForLabel);
						}
					}
					attributeValueMap.put(new TransactionAttributeId(spyAttrData.getId()), atrValueWrapper);
				}
			}
			attributeTestDatas.add(attributeValueMap);
		}
		
		this.setTestDataMap(attributeTestDataMap);
		this.setAttributeTestData(attributeTestDatas);
        logger.info("TestDataValidationInfo - {}",attributeTestDatas);
        logger.info("Test data Map prepared - {}",attributeTestDataMap);
	}
	
	/**
	 * Empty input leaves data unset rather than storing an empty string.
	 */
	private AttributeValue createAttributeValue(String attrValueWrapper) {
		AttributeValue attrWrapper  = new AttributeValue();
		if (!CommonUtility.isEmpty(attrValueWrapper)) {
			attrWrapper.setData(attrValueWrapper);
		}
		return attrWrapper;
	}

	/**
	 * Returns a new list keeping only attributes whose locator collection is non-null and
	 * non-empty; the input list is unchanged.
	 */
	public List<SpyAttribute> filterAttributesWithLocators(List<SpyAttribute> attrs) {
	    return attrs.stream()
	            .filter(attr -> attr.getLocators() != null && !attr.getLocators().isEmpty())
	            .collect(Collectors.toList());
	}
	
	/**
	 * The run is initialised and the browser changed before the driver is pushed as
	 * MAIN_SEARCH_CONTEXT, so the search context holds the driver for the newly chosen browser.
	 * Exceptions propagate unchanged.
	 */
	public void initializeBrowser(String browser, String environment) {
		try {
			spyRunServiceImpl.initializeSpyRun();
			seleniumUtility.setApplicationType("web");
				browserControls.changeCurrentBrowser(browser, environment, true);
	            scHandler.pushSearchContext(browserControls.getDriver(), "MAIN_SEARCH_CONTEXT", null);
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public List<List<FieldDetail>> getFieldDetails(List<List<FieldDetail>> fieldDetails, Integer attributeId) {
		return null;
	}

	public void init() {
		
	}

	public Executor.ExecutorAction createExecutorAction(AgentCommand agentCommand) throws Exception {
		return null;
	}

	public void executeTestStep(TestStep testStep) throws Exception {
		
	}

	public void recordValidationStatus(ValidationStatus status, FailureDetail failureDetail) {
		
	}

	public void processStepData(TestStepData testStepData) throws Exception {
		
	}

	public void processTransactionData(Transaction transaction, TestStepData testStepData) throws Exception {
		
	}

	public void scrollToPosition(String position) {
		
	}

	public Map<ValidationType, IValidation> getValidators() {
		return null;
	}

	public boolean validateTestData(TestDataValidationInfo testData) {
		return false;
	}

}
