/*
 * Reads and writes data on web page elements for test steps, sending each request either through
 * Selenium WebDriver calls or through JavaScript run in the page, as isSeleniumExecutorInd decides
 * from the attribute. Data entry starts at setData, which finds the element, translates the test
 * data and hands it to performAction. performAction picks a custom function, a JavaScript path or
 * a per-type Selenium action for clicks, text boxes, check boxes, radios, drop-downs and uploads.
 * Reading starts at getData, which dispatches on reserved attribute ids and on source type.
 * Download and upload steps poll the agent client in 250 ms loops.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.CustomFunction;
import com.syvira.tac.common.dto.FileDownloadResponseDTO;
import com.syvira.tac.common.dto.FrameworkUploadFileDTO;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.enums.DownloadMonitorStatus;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.common.handler.IAttributeHandler;
import com.syvira.tac.framework.common.util.ExecutionLogger;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.exception.SeleniumExceptionHandler;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to handle attributes (wrapper around Selenium API, and JS calls)
 */
@Component
public class SeleniumAttributeHandler implements IAttributeHandler {

    /**
     * Resolves attributes to page elements; every find method in this class delegates to it with a
     * framework phase, and getDialogContent asks it whether an alert is open.
     */
    @Autowired
    PageObjectHandler pageObjectHandler;

    /**
     * Supplies the WebDriver, the Actions builder, page-load waits and element highlighting used
     * by both the Selenium and the script paths below.
     */
    @Autowired
    BrowserControls browserControls;

    /**
     * Its isReplayType check, together with the upload flag, decides whether an attribute is
     * handled with Selenium calls or with page JavaScript.
     */
    @Autowired
    SeleniumUtility seleniumUtility;

    /**
     * Holds the per-step state this class reads and writes: current test data and attribute
     * status, transaction and column names, failure details, the current test step data, the
     * project id and the custom function map.
     */
    @Autowired
    SeleniumCommonExecutor seleniumExecutor;

    /**
     * Receives invalid-field and download failures, and every exception caught inside
     * performAction.
     */
    @Autowired
    SeleniumExceptionHandler exceptionHandler;

    /**
     * Used only by setData, to move to the last active window after the current handle turned out
     * to be invalid.
     */
    @Autowired
    BrowserWindowHandler browserWindowHandler;

    /**
     * Agent channel for timing watches, download monitoring and upload file paths; several loops
     * below poll it for as long as it answers RETRY.
     */
    @Autowired
    IAgentClient agentClient;

    /**
     * Runs the JavaScript-side reads; each caller in this class treats a null result as no data.
     */
    @Autowired
    private SeleniumJavascriptExecutor sJavascriptExecutor;

    @Autowired
    Executor executor;

    protected List<Attribute> tacPageTitle;

    /**
     * Field types that setDataUsingSelenium sends to performClickAction. RADIO is listed here, so
     * radio entry goes through the click path and reaches performRadioAction only when the data is
     * not one of the mouse keywords.
     */
    List<BasicFieldType> clickableTypes = Arrays.asList(BasicFieldType.LINK, BasicFieldType.BUTTON,
            BasicFieldType.RADIO,BasicFieldType.LABEL,BasicFieldType.IMAGE);

    /**
     * Field types whose Selenium value read in getValueUsingSelenium comes from the value
     * attribute or the selection rather than the visible text; LINK, BUTTON and LABEL are absent,
     * so they are read with getText.
     */
    List<BasicFieldType> byAttribute = Arrays.asList(BasicFieldType.TEXTBOX, BasicFieldType.RADIO,
            BasicFieldType.CHECKBOX, BasicFieldType.IMAGE, BasicFieldType.DROPDOWN);

    public static final Logger logger = LoggerFactory.getLogger(SeleniumAttributeHandler.class);

    /**
     * Options key naming the CSS property read by getStyleValue.
     */
    public static final String STYLE = "style";
    /**
     * Options key naming the DOM attribute read by getWebAttributeValue;
     * getBrowserContentsUsingSelenium also compares its value with "title".
     */
    public static final String ATTRIBUTE = "attribute";
    /**
     * Options key under which a caller can pass a ready element, so setData skips the lookup.
     */
    public static final String WEB_ELEMENT = "web_element";
    /**
     * Reserved attribute id that getData checks before any source type; such an attribute is read
     * from the open alert instead of being located on the page.
     */
    public static final Integer DIALOG_CONTENT = -2;
    /**
     * Reserved id routing getData to the whole-page reads in getBrowserContents.
     */
    public static final Integer BROWSER = -4;
    /**
     * Reserved id routing getData to the page title value held by the executor.
     */
    public static final Integer TAC_PAGE_TITLE = -5;
    /**
     * Mode strings for selectDropdownOption: LABEL compares option text, VALUE compares the
     * option's value attribute.
     */
    private static final String LABEL = "LABEL";
    /**
     * Upload status from the agent that makes uploadFiles fail the step.
     */
    private static final String ERROR = "ERROR";
    private static final String VALUE = "VALUE";

    /**
     * set data to the element
     */
    @Override
    public void setData(Attribute attribute, Object data, Map<String, Object> options,
            ValidationModel validationModel) {
        // Set only when the window handle was invalid, so the whole call runs again after
        // switching back to the last active window. The retry passes on whatever data holds by
        // then, which is already translated if the failure came after translation.
        boolean backToMain = false;
        // Stored before the lookup, so the executor holds the untranslated data even when finding
        // the element fails.
        seleniumExecutor.setCurrentTestDataValue(data);
        try {
            Optional<WebElement> optionalElement = getWebElementFromOptions(options);
            // An element passed in options under WEB_ELEMENT wins; orElseGet runs the DATA_ENTRY
            // lookup only when none was given.
            WebElement element = optionalElement.orElseGet(() -> findWebElement(attribute));

            // A null element enters nothing, yet the attribute is still marked PASS below.
            if (element != null) {
                // The executor's translation replaces data here, and this translated string is
                // what gets typed or selected; toString requires data to be non-null.
                data = seleniumExecutor.translateTestData(data.toString());
                // Masking serves the log line only; the unmasked translated value goes to
                // performAction.
                Object computedData = EncryptUtil.getMaskedValue(attribute, data);
                logger.info("Data: {} being set to element: {} and attribute: {}", computedData, element, attribute);
				// The watch updates bracket the entry: WAITTIME then ACTION before it, and OTHERS
				// only after both performAction and the page-load wait have returned.
				agentClient.updateWatch(WatchType.WAITTIME);
                agentClient.updateWatch(WatchType.ACTION);

                performAction(element, attribute, (String) data, FrameworkPhase.DATA_ENTRY);
				// Waits for a page load when the attribute's data entry action calls for one,
				// before the status is set.
				verifyPageAfterDataEntry(attribute);

                agentClient.updateWatch(WatchType.OTHERS);
            } else {
                logger.debug("Unable to find Web Element for attribute : {}", attribute.getName());
            }
            seleniumExecutor.setCurrentAttributeStatus(AttributeStatus.PASS, attribute);
        } catch (NoSuchWindowException e) {
            logger.warn("Current window handle was invalid. Switching to last active handle.");
            browserWindowHandler.switchToLastActiveHandle();
            backToMain = true;
        }
        // The retry runs outside the catch block; each further NoSuchWindowException leads to
        // another switch and another call.
        if (backToMain) {
            setData(attribute, data, options, validationModel);
        }
    }

    /**
     * fetch data from the element
     */
    public Object getData(Attribute attribute, SourceType type, Map<String, Object> options,
            ValidationModel validationModel) {
    
        // Dispatch order matters: reserved ids are checked before the source type, so an attribute
        // with id BROWSER and type COUNT returns page contents, not a count.
        Object data = null;
        // A null type is treated as VALUE, so callers that pass none read the element's value.
        type = type == null ? SourceType.VALUE : type;
        // Checked after the type default; a null attribute throws NullPointerException with this
        // message.
        Objects.requireNonNull(attribute, "Attribute must not be null");
        if (Objects.equals(attribute.getId(), DIALOG_CONTENT)) {
            data = getDialogContent();
        } else if (Objects.equals(attribute.getId(), BROWSER)) {

            data = getBrowserContents(attribute, type, options, validationModel);

        } else if (Objects.equals(attribute.getId(), TAC_PAGE_TITLE)) {
            data = getPageTitleActualValue();

        } else if (type.equals(SourceType.COUNT)) {
            // COUNT yields a String such as "3" on the Selenium route, but the raw script result
            // on the JavaScript route.
            data = getAttributeCount(attribute, type, options);

        } else {
            // Every remaining case locates the elements and reads the first one, or all of them
            // for validate-all checks.
            data = getDataBySourceType(attribute, type, options, validationModel);
        }

        logger.info("Data obtained from getData method for attribute '{}' is \"{}\".", attribute.getName(), data);

        return data;
    }

    /**
     * True for replay-type attributes and for attributes that start an upload. The read helpers
     * for values, counts, classes, attributes, styles, options and page contents branch on it, and
     * performAction tests the same two conditions after its custom function check.
     */
    private boolean isSeleniumExecutorInd(Attribute attribute) {
        return seleniumUtility.isReplayType(attribute) || attribute.isInitiateUploadInd();
    }

    /**
     * Chooses the counting route; both routes turn a missing element into the count "0" rather
     * than an exception.
     */
    private Object getAttributeCount(Attribute attribute, SourceType type, Map<String, Object> options) {
        Object data;
        if (isSeleniumExecutorInd(attribute)) {
            data = getAttributeCountUsingSelenium(attribute, type, options);
        } else {
            data = getAttributeCountUsingTACJavaScript(attribute, type, options);
        }
        return data;
    }

    /**
     * Used only for validate-all reads; both routes return a List with one string per element or
     * per select option.
     */
    private Object getElementContents(List<WebElement> elements, Attribute attribute) {
        Object data;
        if (isSeleniumExecutorInd(attribute)) {
            data = getElementContentsUsingSelenium(elements, attribute);
        } else {
            data = getElementContentsUsingTACJavaScript(elements, attribute);
        }
        return data;

    }

    /**
     * A select element contributes one entry per option; any other element contributes at most one
     * entry. Blank results are dropped, so three elements of which one is empty give a list of
     * two.
     */
    private List<String> getElementContentsUsingSelenium(List<WebElement> elements, Attribute attribute) {
        List<String> data = new ArrayList<>();
        String label = "";
        for (WebElement element : elements) {
            if (element.getTagName().equalsIgnoreCase("select")) {
                Select select = new Select(element);

                List<WebElement> listOption = select.getOptions();
                for (WebElement values : listOption) {
                    // innerText is read first; getText is used only when that is null or empty.
                    label = values.getAttribute("innerText");
                    if (CommonUtility.isEmpty(label))
                        label = values.getText();
                    if (label != null && !label.isEmpty()) {
                        label = CommonUtility.normalizeSpace(label);
                        data.add(label);
                    }
                }
            } else {
                // Fallback chain for one element: innerText attribute, then visible text, then
                // innerText read by script, then the value attribute; the first non-empty one is
                // kept.
                label = element.getAttribute("innerText");
                if (label == null || label.isEmpty()) {
                    label = element.getText();
                    if (label == null || label.isEmpty()) {
                        label = getHiddenText(element);
                        if (label == null || label.isEmpty()) {
                            label = element.getAttribute("value");
                        }
                    }
                }
                if (label != null && !label.isEmpty()) {
                    // Whitespace is normalized with CommonUtility before adding, as in the select
                    // branch.
                    label = CommonUtility.normalizeSpace(label);
                    data.add(label);
                }
            }
        }

        return data;
    }

    /**
     * Only a List result is taken; a null result or a non-list leaves the empty list, so this
     * route never returns null.
     */
    private List<String> getElementContentsUsingTACJavaScript(List<WebElement> elements, Attribute attribute) {
        List<String> data = new ArrayList<>();
        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getElementContents(elements,
                attribute);
		if (jsResult != null) {
            logger.info("Element Contents from Js = {}", jsResult);
            if (jsResult.getData() instanceof List<?>) {
				try {
                    // The cast is unchecked, so list entries are taken as the script delivered
                    // them.
                    data = (List<String>) jsResult.getData();
                } catch (Exception e) {
                    throw new TACException(e);
                }
            }
        }
        return data;
    }

    /**
     * Reads innerText through a script call; getDataBySourceType and the content fallback use it
     * when WebDriver's getText yields nothing for the element.
     */
    public String getHiddenText(WebElement element) {
        JavascriptExecutor js = (JavascriptExecutor)browserControls.getDriver();
        return (String) js.executeScript("return arguments[0].innerText;", element);
    }

    /**
     * Called by setData after each entry; only action codes 2 and 3 wait, both passing true, and
     * any other code returns at once.
     */
    public void verifyPageAfterDataEntry(Attribute attribute) {
        // data entry actions 2 and 3 are followed by a page load
		switch (attribute.getDataEntryAction()) {
            case 2: {
            browserControls.waitPageloadComplete(true);
                break;
            }
            case 3: {
            browserControls.waitPageloadComplete(true);
                break;
            }
            default:
                break;
        }

    }

    /**
     * performs the data with {@link SourceType#VALUE}, {@link SourceType#LENGTH},
     * {@link SourceType#STYLE} and {@link SourceType#ATTRIBUTE}
     * <ul>
     * <li>{@link SourceType#LENGTH}</li>
     * <li>{@link SourceType#VALUE}</li>
     * <li>{@link SourceType#CLASS}</li>
     * <li>{@link SourceType#ATTRIBUTE}</li>
     * <li>{@link SourceType#STYLE}</li>
     * <li>{@link SourceType#CUSTOM}</li>
     * <li>{@link SourceType#OPTIONSLABELS}</li>
     * <li>{@link SourceType#OPTIONSVALUES}</li>
     * </ul>
     * 
     * @param element
     * @param attribute
     * @param type
     * @param options
     * @return attribute data
     */
    private Object getDataByType(WebElement element, Attribute attribute, SourceType type,
            Map<String, Object> options, ValidationModel validationModel) {
        // Reads from a single element. LENGTH returns the same raw value as VALUE, not a number,
        // and an unknown type returns null, which getDataBySourceType then replaces with the
        // element's hidden text.
        Object data = null;
        logger.info("source type is: {}", type);
        if (type.equals(SourceType.VALUE) || type.equals(SourceType.LENGTH)) {
            data = getValue(element, attribute);
        } else if (type.equals(SourceType.CLASS)) {
            data = getAttributeClass(element, attribute, options);
        } else if (type.equals(SourceType.ATTRIBUTE)) {
            data = getWebAttributeValue(element, attribute, options);
        } else if (type.equals(SourceType.STYLE) || type.equals(SourceType.CUSTOM)) {
            // CUSTOM shares the style path, so it also needs a style key in options.
            data = getStyleValue(element, attribute, options, validationModel);
        } else if (type.equals(SourceType.OPTIONSLABELS) || type.equals(SourceType.OPTIONSVALUES)) {
            // Both option types go through one helper; the type decides inside it whether labels
            // or values are collected.
            data = getOptionsLabelsAndValues(element, attribute, type);
        } else {
            logger.warn("Unknown source type : {}. Returning null", type);
        }

        return data;
    }

    /**
     * The Selenium route reads the given element; the JavaScript route looks up all elements for
     * the attribute again and passes them to the script.
     */
    public List<String> getOptionsLabelsAndValues(WebElement element, Attribute attribute, SourceType type) {
        List<String> data = null;

        if (isSeleniumExecutorInd(attribute)) {
				data = getOptionsLabelsAndValuesUsingSelenium(element, attribute, type);
        } else {
                List<WebElement> elements = new ArrayList<>();
                elements = findWebElements(attribute);
				data = getOptionsLabelsAndValuesUsingTACJs(elements, attribute, type);

        }
        return data;

    }

    /**
     * DROPDOWN gives option text or option value attributes depending on type; RADIO gives the
     * value attribute of every radio in the group for either type; any other field type gives an
     * empty list.
     */
    private List<String> getOptionsLabelsAndValuesUsingSelenium(WebElement element, Attribute attribute,
            SourceType type) {


        List<String> data = new ArrayList<>();
        if (attribute.getTypeEnum().equals(BasicFieldType.DROPDOWN)) {
            Select select = new Select(element);
            List<WebElement> listOption = select.getOptions();
            for (int i = 0; i < listOption.size(); i++) {
                if (type.equals(SourceType.OPTIONSLABELS)) {
                    String label = listOption.get(i).getText();
                    // Null text or values are skipped, so the list may be shorter than the option
                    // count.
                    if (label != null) {
                        data.add(label);
                    }
                } else if (type.equals(SourceType.OPTIONSVALUES)) {
                    String value = listOption.get(i).getAttribute("value");
                    if (value != null) {
                        data.add(value);
                    }
                }
            }
        } else if (attribute.getTypeEnum().equals(BasicFieldType.RADIO)) {
            List<WebElement> elements = findWebElements(attribute);
            for (int i = 0; i < elements.size(); i++) {
                String value = elements.get(i).getAttribute("value");
                if (value != null) {
                    data.add(value);
                }
            }
        }
        return data;
    }

    /**
     * Unlike the content read, this returns null rather than an empty list when the script gives
     * no List.
     */
    public List<String> getOptionsLabelsAndValuesUsingTACJs(List<WebElement> elements, Attribute attribute,
            SourceType type) {
        List<String> data = null;
        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getOptionsLabelsAndValues(elements,
                attribute, type);
        if (jsResult != null) {
            logger.info("Result from Options Labels and Values using Js for Attribute {} is {}", attribute.getName(),
                    jsResult);
            if (jsResult.getData() instanceof List<?>) {
                try {
                    data = (List<String>) jsResult.getData();
                } catch (Exception e) {
                    throw new TACException(e);
                }
            }
        }
        return data;
    }

    public Object getAttributeClass(WebElement element, Attribute attribute, Map<String, Object> options) {
        if (isSeleniumExecutorInd(attribute)) {
            return getAttributeClassUsingSelenium(element, options);
        } else {
            return getAttributeClassUsingTACJs(element, attribute, options);
        }

    }

    /**
     * The key "class" is passed to validateOptions before the element's class attribute is read.
     */
    public Object getAttributeClassUsingSelenium(WebElement element, Map<String, Object> options) {
        IAttributeHandler.validateOptions(options, new String[] { "class" });
        return element.getAttribute("class");
    }

    /**
     * Returns the script data as delivered, or null when the script gave no result.
     */
    public Object getAttributeClassUsingTACJs(WebElement element, Attribute attribute, Map<String, Object> options) {
        Object data = null;
        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getAttributeClass(element, attribute);
        logger.info("Result data from GetAttributeClass from Js = {}", jsResult);
        if (jsResult != null) {
            data = jsResult.getData();
        }
        return data;

    }

    /**
     * fetch the value present in the element
     * 
     * @param element
     * @param attribute
     * @return
     */
    public String getValue(WebElement element, Attribute attribute) {
        // The Selenium route reads the given element; the JavaScript route looks up every element
        // for the attribute and passes them all to the script.
        String data = null;

        if (isSeleniumExecutorInd(attribute)) {
            data = getValueUsingSelenium(element, attribute);
        } else {
            List<WebElement> elements = new ArrayList<>();
            elements = findWebElements(attribute);
            data = getValueUsingTACJs(elements, attribute);
        }

        return data;
    }

    /**
     * DROPDOWN gives the text of the first selected option, RADIO the value of a selected radio in
     * the group, TEXTBOX, CHECKBOX and IMAGE the value attribute, and every other type the visible
     * text. A checkbox is therefore read by its value attribute, not its checked state.
     */
    public String getValueUsingSelenium(WebElement element, Attribute attribute) {
        String data = null;
        if (byAttribute.contains(attribute.getTypeEnum())) {
            if (attribute.getTypeEnum().equals(BasicFieldType.DROPDOWN)) {
                Select select = new Select(element);
                // getFirstSelectedOption throws NoSuchElementException when no option is selected.
                WebElement option = select.getFirstSelectedOption();
                data = option.getText();
            } else if (attribute.getTypeEnum().equals(BasicFieldType.RADIO)) {
                List<WebElement> elements = findWebElements(attribute);

                // The loop does not stop at a match, so if several radios report selected the last
                // one's value is returned; none selected gives null.
                for (int i = 0; i < elements.size(); i++) {
                    if (elements.get(i).isSelected()) {
                        data = elements.get(i).getAttribute("value");
                    }
                }

            } else {
                data = element.getAttribute("value");
            }

        } else {
            data = element.getText();
        }

        return data;
    }

    public String getValueUsingTACJs(List<WebElement> elements, Attribute attribute) {
        String data = null;
        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getValue(elements, attribute);
        logger.info("Getting Value from Js = {}", jsResult);
        if (jsResult != null) {
            // The script data is converted with getAsString; no result gives null.
            data = CommonUtility.getAsString(jsResult.getData());
        }
        return data;
    }

    /**
     * The attribute name comes from options under ATTRIBUTE. The Selenium route uses
     * WebElement.getAttribute, which may fall back to a property of that name, while the
     * JavaScript route calls the DOM getAttribute on the markup attribute.
     */
    private Object getWebAttributeValue(WebElement element, Attribute attribute, Map<String, Object> options) {
        IAttributeHandler.validateOptions(options, new String[] { "attribute" });

        Object data = null;
        if (isSeleniumExecutorInd(attribute)) {
            data = element.getAttribute((String) options.get(ATTRIBUTE));
            return data;
        }

        JavascriptExecutor js = (JavascriptExecutor) browserControls.getDriver();
        return (String) js.executeScript("return arguments[0].getAttribute(arguments[1]);", element,
                (String) options.get(ATTRIBUTE));
    }

    /**
     * Selenium reads the computed CSS value of the named property. The JavaScript route calls the
     * page function window.ktac.getElementStyle with the property and the expected value, so
     * validationModel must be non-null there; getBrowserContentsUsingSelenium passes null, but
     * only under the same route test, so that call always takes the Selenium branch.
     */
    private String getStyleValue(WebElement element, Attribute attribute, Map<String, Object> options,
            ValidationModel validationModel) {
        IAttributeHandler.validateOptions(options, new String[] { "style" });
        String data = null;
        if (isSeleniumExecutorInd(attribute)) {
            data = element.getCssValue((String) options.get(STYLE));
            return data;

        }

        JavascriptExecutor js = (JavascriptExecutor) browserControls.getDriver();
        return (String) js.executeScript("return window.ktac.getElementStyle(arguments[0], arguments[1], arguments[2])",
                element, (String) options.get(SeleniumAttributeHandler.STYLE), validationModel.getExpectedValue());
    }

    /**
     * Empty when options is null, lacks the key, or maps it to null; setData then looks the
     * element up itself.
     */
    private Optional<WebElement> getWebElementFromOptions(Map<String, Object> options) {
        if (options != null && options.containsKey(WEB_ELEMENT))
            return Optional.ofNullable((WebElement) options.get(WEB_ELEMENT));
        else
            return Optional.empty();

    }

    /**
     * Highlights a radio with the status "feed" before it is clicked.
     */
    private void radioElementHightlight(WebElement element, String status, Attribute attribute) {
        browserControls.highlightElements(element, status, attribute);
    }

    /**
     * Find a web element based on attribute
     * 
     * @param attribute
     * @return WebElement
     */
    public WebElement findWebElement(Attribute attribute) {
        // The phase is fixed at DATA_ENTRY even when the caller is reading data.
        return pageObjectHandler.findWebElement(attribute, FrameworkPhase.DATA_ENTRY);
    }

    /**
     * Find a web element based on attribute
     * 
     * @param attribute
     * @return
     */
    public WebElement findWebElement(Attribute attribute, FrameworkPhase frameworkPhase) {
        // Lets a caller choose the phase passed to the page object handler.
        return pageObjectHandler.findWebElement(attribute, frameworkPhase);
    }

    /**
     * Find multiple web elements based on attribute
     * 
     * @param attribute
     * @return
     */
    public List<WebElement> findWebElements(Attribute attribute) {
        // Also fixed at DATA_ENTRY; most read helpers in this class come through here.
        return pageObjectHandler.findWebElements(attribute, FrameworkPhase.DATA_ENTRY);
    }

    /**
     * A null flag counts as false. With suppression on, a missing element yields an empty list
     * instead of NoSuchElementException; other exceptions pass through either way.
     */
    public List<WebElement> findWebElements(Attribute attribute, Boolean suppressException) {
        if (suppressException == null) {
            suppressException = false;
        }
        List<WebElement> webElements = new ArrayList<>();
        try {
            webElements = findWebElements(attribute);
        } catch (NoSuchElementException e) {
            if (!suppressException)
                throw e;
            else {
                logger.info("Suppressing the NoSuchElementException" + e.getMessage());
            }
        }
        return webElements;
    }

    /**
     * Performs the action of click, double click,right click,mouse hover,
     * dropdown,clear dropdown,checkbox,uncheck and clear checkbox,select radio

     * @param attribute
     * @param testData
     */
    public void performAction(WebElement webElement, Attribute attribute, String testData, FrameworkPhase phase) {
        // Normal data entry with isProcess false, so drop-down entry may use the label and value
        // stored in the step's test data.
        performAction(webElement, attribute, testData, false, phase);
    }

    /**
     * Checks that the field can be acted on, then picks exactly one entry route: a custom
     * function, page JavaScript or type-specific Selenium actions. Exceptions from the route go to
     * the exception handler, and the success line is logged only when the route returned normally.
     */
    public void performAction(WebElement webElement, Attribute attribute, String testData, boolean isProcess, FrameworkPhase phase) {
        BasicFieldType fieldType = attribute.getTypeEnum();
        logger.debug("Performing action on attribute.");
        Objects.requireNonNull(fieldType, "Attribute " + attribute.getId() + " field type must not be null");

        // This failure is thrown before the try block, so it reaches the caller directly instead
        // of the exception handler; updateFailureDetailsForInvalidField is called first.
        if (!isValidFieldToPerformAction(webElement, attribute)) {
            exceptionHandler.updateFailureDetailsForInvalidField(webElement, attribute);
            logger.info("Not valid to perform an action to the element: {}", attribute.getName());
            throw new ElementClickInterceptedException("Attribute: \"" + attribute.getName() + "\" of type "
                    + attribute.getType() + " is disabled in Transaction: " + "\"" + seleniumExecutor.getTransactionName()
                    + "\" - Test Step is failed");
        }

        // Masked copy for the success log only; the route receives the clear test data.
        String computedValue = (String) EncryptUtil.getMaskedValue(attribute, testData);
        try {

            // A custom function applies only when it is named, differs from "Not Applicable"
            // ignoring case, and its definition is marked as data entry; otherwise routing falls
            // to the same two conditions as isSeleniumExecutorInd.
            if (null != attribute.getCustomFunction() && !attribute.getCustomFunction().isEmpty()
                    && !"Not Applicable".equalsIgnoreCase(attribute.getCustomFunction())
                    && isDataEntryNeededForAttribute(attribute)) {
                seleniumExecutor.executeCustomFunctionLoader(attribute, testData, null, null, Boolean.TRUE);
            } else if (!seleniumUtility.isReplayType(attribute) && !attribute.isInitiateUploadInd()) {
                setDataUsingTACJavaScript(webElement, attribute, testData);
            } else {
                setDataUsingSelenium(webElement, attribute, testData, fieldType, isProcess, phase);
            }

            ExecutionLogger.info(logger,
                    "* Test data '{}' has been successfully entered/performed for the attribute: {}", computedValue,
                    attribute.getName());
        } catch (Exception e) {
            // Catches every exception from the route, including the
            // ElementNotInteractableException raised for unknown click or radio data and the
            // TACException from download and upload checks.
            exceptionHandler.handleException(attribute, e, webElement);
        }

    }

    /**
     * Types the data with sendKeys, wrapped by the same download monitoring calls as the click
     * path when the attribute initiates a download.
     */
    private void setDataUsingTACJavaScript(WebElement webElement, Attribute attribute, String testData) {
        logger.info("Performing action using TAC Javascript");
        preProcessDownloadAttribute(attribute);

        webElement.sendKeys(testData);
        postProcessDownloadAttribute(attribute);
    }

    /**
     * Dispatch order follows the checks: clickable types first, so RADIO goes to
     * performClickAction, and any type not listed falls to the reflective custom action.
     */
    private void setDataUsingSelenium(WebElement webElement, Attribute attribute, String testData,
            BasicFieldType fieldType, boolean isProcess, FrameworkPhase phase) {
        logger.info("Performing action using web");
        if (clickableTypes.contains(fieldType)) {
            performClickAction(webElement, attribute, testData);
        } else if (BasicFieldType.TEXTBOX.equals(fieldType)) {
            setTestDataToTextBox(webElement, attribute, testData);
        } else if (BasicFieldType.CHECKBOX.equals(fieldType)) {
                performCheckBoxAction(webElement, attribute, testData);
        } else if (BasicFieldType.DROPDOWN.equals(fieldType)) {
            performDropDownAction(webElement, attribute, testData, isProcess, phase);
        } else {
                performCustomAction(webElement, attribute, testData);
            }
        }

    /**
     * LABEL and IMAGE need the clickable flag; every other type except RADIO must be enabled, and
     * a clickable but disabled LABEL or IMAGE fails too. Radios skip the enabled check here;
     * performRadioAction checks enabled only for an option matched by value.
     */
    private boolean isValidFieldToPerformAction(WebElement webElement, Attribute attribute) {
        boolean ret = true;
        Integer attributeId = attribute.getId();
        BasicFieldType typeEnum = attribute.getTypeEnum();
        if ((typeEnum.equals(BasicFieldType.LABEL) || typeEnum.equals(BasicFieldType.IMAGE))
                && !attribute.getClickableInd()) {
            logger.warn("Unable to perform action for attribute : {} field type : {} as it is not clickable.",
                    attributeId, typeEnum);
            ret = false;
        } else if (!BasicFieldType.RADIO.equals(typeEnum) && !webElement.isEnabled()) {
            logger.warn("Unable to perform action for attribute : {} field type : {} as it is not enabled",
                    attributeId, typeEnum);
            ret = false;
        } else {
            logger.debug("Attribute : {} with type : {} is valid to Perform action.", attribute.getName(), typeEnum);
        }

        return ret;
    }

    /**
     * perform the click action
     * 
     * @param element
     * @param attribute
     * @param testData
     */
    private void performClickAction(WebElement element, Attribute attribute, String testData) {

        // The download pre-step runs before the upload check, and an upload returns early without
        // the post-step. Test data is matched case-insensitively against four mouse keywords, so
        // "Double Click" double-clicks. A radio whose data is none of them goes to
        // performRadioAction; any other type with other data raises
        // ElementNotInteractableException, which also skips the post-step.
        logger.debug("Performing click on attribute.");
        preProcessDownloadAttribute(attribute);

        if (attribute.isInitiateUploadInd()) {
            uploadFiles(element, attribute);
            return;
        }
        try {
            logger.info("Performing Action using web");
            Integer attributeId = attribute.getId();
            String attributeName = attribute.getName();
            if ("click".equalsIgnoreCase(testData)) {
                element.click();
                logger.info("[ACTION] - Click action performed on attribute with id: {}, and name: {}", attributeId,
                        attributeName);
            } else if ("double click".equalsIgnoreCase(testData)) {
                browserControls.getActions().doubleClick(element).perform();
                logger.info("[ACTION] - Double click action performed on attribute with id: {}, and name: {}",
                        attributeId, attributeName);
            } else if ("right click".equalsIgnoreCase(testData)) {
                browserControls.getActions().contextClick(element).perform();
                logger.info("[ACTION] - Right click action performed on attribute with id: {}, and name: {}",
                        attributeId, attributeName);
            } else if ("mouse hover".equalsIgnoreCase(testData)) {
                    browserControls.getActions().moveToElement(element).perform();
                    logger.info("[ACTION] - Mouse hover action performed on attribute with id: {}, and name: {}",
                            attributeId, attributeName);
            } else if (attribute.getTypeEnum().equals(BasicFieldType.RADIO)) {
                        performRadioAction(element, attribute, testData);
                    } else {
                throw new ElementNotInteractableException("\"" + seleniumExecutor.getTransactionColumnName()
                        + "\" of type (" + attribute.getType() + ") is not clicked due to invalid test data. " + "\""
                        + seleniumExecutor.getTransactionName() + "\"- Test Step is failed");
            }

        } catch (ElementClickInterceptedException e) {
            // An intercepted click is passed to updateFailureDetailsForInvalidField and not
            // rethrown, so the download post-step still runs.
            exceptionHandler.updateFailureDetailsForInvalidField(element, attribute);
        }
        postProcessDownloadAttribute(attribute);
    }

    /**
     * Before the action, calls monitorDownload with MONITOR and repeats every 250 ms while the
     * status is RETRY. The sleep follows every call, so even an immediate answer adds 250 ms. A
     * null response goes to the exception handler; if that returns, the previous status decides
     * whether to loop.
     */
    private void preProcessDownloadAttribute(Attribute attribute) {
        if (attribute.getInitiateDownloadInd()) {
            FileDownloadResponseDTO response = null;
            String status = null;
            do {
                response = agentClient.monitorDownload(attribute, DownloadMonitorStatus.MONITOR);
                if (response != null) {
                    status = response.getStatus();
                } else {
                    exceptionHandler.failIfMonitorDownloadNullResponse(attribute);
                }

				try {
                    TimeUnit.MILLISECONDS.sleep(250);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes later sleeps throw at once, so polling
                    // continues without the delay.
                    Thread.currentThread().interrupt();
                }

            } while ("RETRY".equalsIgnoreCase(status));
        }

    }

    /**
     * After the action, polls with AGENT_TO_DECIDE, sleeping 250 ms before each call, until the
     * status is PROCEED. RETRY keeps polling; any other status records the agent's failure reason
     * and message code in the executor's failure details and throws TACException.
     */
    private void postProcessDownloadAttribute(Attribute attribute) {
        if (attribute.getInitiateDownloadInd()) {
            FileDownloadResponseDTO response = null;
            String status = null;
            do {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                response = agentClient.monitorDownload(attribute, DownloadMonitorStatus.AGENT_TO_DECIDE);
                if (response != null) {
                    status = response.getStatus();
                    if (!"PROCEED".equalsIgnoreCase(status) && !"RETRY".equalsIgnoreCase(status)) {
                        logger.error("Error occured while downloading a file : {}", status);
                        String messageCode = response.getMessageCode();
                        String message = response.getFailureReason();
                        ExecutionLogger.info(logger, message);
                        seleniumExecutor.getFailureDetail().updateFailureDetails(attribute.getId(), attribute.getName(),
                                message, messageCode, seleniumExecutor.getTransactionStepId());
                        throw new TACException("Test Fail");
                    }
                } else {
                    // If the handler returns, status keeps its last value, which cannot be PROCEED
                    // at this point, so polling continues.
                    exceptionHandler.failIfMonitorDownloadNullResponse(attribute);
                }

            } while (!"PROCEED".equalsIgnoreCase(status));
        }

    }

    /**
     * Collects file ids from the step's test data, then asks the agent for their paths, repeating
     * every 250 ms while the status is RETRY. ERROR always fails the step, with failure details
     * recorded only when the agent gave a message; any other status ends the loop. Missing or
     * empty paths also fail before any file is sent.
     */
    private void uploadFiles(WebElement webElement, Attribute attribute) {
        List<Integer> fileIds = getAttributeUploadFiles(attribute);
        FrameworkUploadFileDTO uploadFileDTO;

        while (true) {
            uploadFileDTO = agentClient.getUploadFiles(fileIds);
            if (ERROR.equalsIgnoreCase(uploadFileDTO.getStatus())) {
                logger.error("Error occurred in agent while obtaining file paths for file ids : {}", fileIds);

                if (!CommonUtility.isEmpty(uploadFileDTO.getErrorMessage())) {
                    String message = uploadFileDTO.getErrorMessage();
                    logger.error(message);

                    seleniumExecutor.getFailureDetail().updateFailureDetails(attribute.getId(), attribute.getName(),
                            message, "Error Occured.", seleniumExecutor.getTransactionStepId());
                }

                throw new TACException("Test Fail");
            } else if (!"RETRY".equalsIgnoreCase(uploadFileDTO.getStatus())) {
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A null or empty path list fails the step, so sentFiles never receives null from here.
        if (uploadFileDTO.getFilePaths() == null || uploadFileDTO.getFilePaths().isEmpty()) {
            String message = "File path is Null or Empty.";
            logger.error(message);

            seleniumExecutor.getFailureDetail().updateFailureDetails(attribute.getId(), attribute.getName(), message,
                    "file(s) is not found", seleniumExecutor.getTransactionStepId());

            throw new TACException("Test Fail");
        }

        sentFiles(webElement, attribute, uploadFileDTO.getFilePaths(), attribute.isAcceptMultipleInd());
    }

    /**
     * Each path is sent with its own sendKeys. Without multiple selection only the first path is
     * sent: for the paths a and b, just a reaches the element.
     */
    private void sentFiles(WebElement uploadElement, Attribute attribute, List<String> files, boolean sendMultiple) {
        Integer attributeId = attribute.getId();
        if (files != null) {
            for (String path : files) {
                uploadElement.sendKeys(path);
                if (!sendMultiple) {
                    logger.info("Single file uploaded : {} to attribute : {}", path, attributeId);
                    break;
                }
            }

            if (sendMultiple) {
                logger.info("Multiple files uploaded : {} to attribute : {}", files, attributeId);
            }
        } else {
            logger.warn("No files uploaded to attribute : {}", attributeId);
        }

    }

    /**
     * Reads file ids from the current test step. A child of a container (non-null, non-zero parent
     * id) or missing step data gives an empty list, which uploadFiles still sends to the agent.
     */
    private List<Integer> getAttributeUploadFiles(Attribute attribute) {
        List<Integer> ret = new ArrayList<>();
        TestStepData testStepData = seleniumExecutor.getTestStep().getTeststepData();

        if (testStepData != null) {
            List<TestDataValidationInfo> attributeTestData = testStepData.getTestData();
            if (attributeTestData != null) {
                if (attribute.getParentAttrId() != null && attribute.getParentAttrId() != 0) {
                    logger.error("File handling on container element is not implemented. Attribute id : {}",
                            attribute.getId());
                } else {
                    ret = getNonContainerAttributeFiles(attribute, attributeTestData);
                }
            } else {
                logger.error("TestDataValidationInfo of current transaction is null");
            }

        } else {
            logger.error("Test step data of current transaction is null");
        }

        return ret;
    }

    /**
     * Takes the first test data entry whose attribute id equals this attribute's, compared with
     * Objects.equals so null ids do not throw, and returns that entry's own file id list.
     */
    private List<Integer> getNonContainerAttributeFiles(Attribute attribute,
            List<TestDataValidationInfo> attributeTestData) {
        List<Integer> ret = new ArrayList<>();
        Integer attributeId = attribute.getId();

        Optional<TestDataValidationInfo> hasTestData = attributeTestData.stream()
                .filter(e -> Objects.equals(e.getAttributeId(), attributeId)).findFirst();

        if (hasTestData.isPresent()) {
            TestDataValidationInfo attributeValueMap = hasTestData.get();
            if (attributeValueMap != null && attributeValueMap.getFiles() != null) {
                ret = attributeValueMap.getFiles();
            } else {
                logger.error("Attribute value or associated files are null for attribute id : {}", attributeId);
            }
        } else {
            logger.error("Attribute Test Data for attribute id : {} is null", attributeId);
        }

        return ret;
    }

    /**
     * set the data to the textbox
     * 
     * @param webElement
     * @param attribute
     * @param testData
     */
    private void setTestDataToTextBox(WebElement webElement, Attribute attribute, String testData) {
        // Clearing first makes the new data replace any existing text; the clear-data token,
        // matched case-insensitively, leaves the box empty.
        webElement.clear();
        String encryptedValue = (String) CommonUtility.getMaskedValue(attribute, testData);
        if (!"<tac:clear-data>".equalsIgnoreCase(testData)) {
            webElement.sendKeys(testData);
            logger.debug("[ACTION] - Value : {} entered to the text box of the attribute : {}", encryptedValue,
                    attribute.getId());
        } else {

            logger.debug("[ACTION] - Text box of attribute : {}, value cleared as test data is : {}", attribute.getId(),
                    encryptedValue);
        }

    }

    /**
     * check and uncheck click only when the state differs, so repeating them changes nothing; the
     * clear-data token behaves like uncheck; click and toggle always flip the box. Unknown data is
     * only logged and raises no exception, so performAction logs the entry as successful.
     */
    private void performCheckBoxAction(WebElement webElement, Attribute attribute, String testData) {
        try {
            Integer attributeId = attribute.getId();
            if (testData.equalsIgnoreCase("check")) {
                if (!webElement.isSelected()) {
                    webElement.click();
                    logger.debug("[ACTION] - Checkbox of attribute : {} selected.", attributeId);
                } else {
                    logger.debug("Checkbox of attribute : {} was already selected.", attributeId);
                }
            } else if (testData.equalsIgnoreCase("uncheck") || testData.equalsIgnoreCase("<tac:clear-data>")) {
                if (webElement.isSelected()) {
                    webElement.click();
                    logger.debug("[ACTION] - Checkbox of attribute : {} {}", attributeId,
                            testData.equalsIgnoreCase("<tac:clear-data>") ? "cleared." : "unchecked.");
                } else {
                    logger.debug("Checkbox of attribute : {} was already unselected / cleared.", attributeId);
                }
            } else if ("click".equalsIgnoreCase(testData) || "toggle".equalsIgnoreCase(testData)) {
                webElement.click();
                logger.debug("[ACTION] - Checkbox of attribute : {} {}", attributeId, testData);
            } else {
                logger.error("No action performed on check box of attribute : {}. Because of unknown action : {}",
                        attributeId, testData);
            }
        } catch (ElementClickInterceptedException e) {
            // An intercepted click is passed to updateFailureDetailsForInvalidField instead of
            // propagating.
            exceptionHandler.updateFailureDetailsForInvalidField(webElement, attribute);
        }

    }

    /**
     * performs the action on the radios
     * 
     * @param webElement
     * @param attribute
     * @param testData
     */
    private void performRadioAction(WebElement webElement, Attribute attribute, String testData) {
        // Blank data does nothing. Otherwise each radio in the group is tested in turn: a value
        // equal to the data, ignoring case, wins; failing that, data starting with "<tac" that
        // contains digits picks an option by 1-based position, and data starting with "<tac"
        // without digits goes to the keyword switch. If nothing was clicked,
        // ElementNotInteractableException is raised.
        if (!testData.trim().isEmpty()) {
            boolean actionPerformed = false;

            // Keeps digits and dots only: "<tac:option:2>" becomes "2", the second radio, while
            // "<tac:option:1.5>" keeps the dot, so parseInt fails and the catch below applies.
            String index = testData.replaceAll("[^\\d.]", "");
            List<WebElement> elements = findWebElements(attribute);
            logger.debug("{} elements are found with the radio identification", elements.size());
			WebElement tacOption = null;
            Integer attributeId = attribute.getId();
            try {
                for (int j = 0; j < elements.size(); j++) {
                    WebElement element = elements.get(j);
                    String value = element.getAttribute("value");
                    logger.debug("Value of radio {} is {}", j, value);

                    if (value != null && value.equalsIgnoreCase(testData)) {
						radioElementHightlight(element, "feed", attribute);
                        // A disabled option matched by value is passed to
                        // updateFailureDetailsForInvalidField and then clicked anyway.
                        if (!element.isEnabled()) {
							exceptionHandler.updateFailureDetailsForInvalidField(element, attribute);
                        }
						// Options matched by value are clicked through Actions after moving to
						// them, while positional and keyword options use a plain click.
						Actions actions = new Actions(browserControls.getDriver());
						tacOption = element;
						actions.moveToElement(tacOption).click().build().perform();
                        logger.debug("[ACTION] - Radio button action performed on the attribute : {}", attributeId);
						actionPerformed = true;
                        break;
					} else if (!index.isEmpty() && testData.startsWith("<tac")) {
						Integer s = Integer.parseInt(index);
						tacOption = elements.get(s - 1);
						radioElementHightlight(tacOption, "feed", attribute);
						tacOption.click();
						actionPerformed = true;
                        break;
					} else if (elements != null && !elements.isEmpty() && testData.startsWith("<tac")) {
                        switch (testData) {
                        case "<tac:clear-data>":
							tacOption = elements.get(0);
							radioElementHightlight(tacOption, "feed", attribute);

							tacOption.click();
                            logger.debug(
                                    "[ACTION] - Radio of attribute : {} value cleared and assigned 1st option as its test data is {}",
                                    attributeId, testData);
								actionPerformed = true;
                            break;
                        case "<tac:option:first>":
							tacOption = elements.get(0);
							radioElementHightlight(tacOption, "feed", attribute);

							tacOption.click();
                            logger.debug(
                                    "[ACTION] - Radio of attribute : {} first option is selected test data is {}",
                                    attributeId, testData);
								actionPerformed = true;
                            break;
                        case "<tac:option:last>":
							tacOption = elements.get(elements.size() - 1);
							radioElementHightlight(tacOption, "feed", attribute);

							tacOption.click();
                            logger.debug(
                                    "[ACTION] - Radio of attribute : {} last option is selected test data is {}",
                                    attributeId, testData);
								actionPerformed = true;
                            break;
                        case "<tac:option:random>":
                            Random r = new Random();
							tacOption = elements.get(r.nextInt(elements.size()));
							radioElementHightlight(tacOption, "feed", attribute);

							tacOption.click();
                            logger.debug(
                                    "[ACTION] - Radio of attribute : {} random option is selected test data is {}",
                                    attributeId, testData);
								actionPerformed = true;
                            break;
                        default:
                                logger.debug(
                                        "Action not performed on the radio of the attribute : {} as radio options were null or empty",
                                        attributeId);
                            break;
                        }
                    }
                }
            } catch (TACException e) {
                throw e;
            } catch (Exception e) {
                // Any non-TAC exception, such as an out-of-range position like "<tac:option:9>" in
                // a group of three, is logged and followed by one 100 ms sleep; there is no second
                // pass, so the error below is raised.
                logger.warn("Radio button of attribute : {} is not loaded. Sleeping for 100ms.", attributeId);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            }

            if (!actionPerformed) {

                throw new ElementNotInteractableException(
                        seleniumExecutor.getTransactionColumnName() + " - RADIO has error : Data (" + testData
                                + ") " + "is not found in the radio group. " + seleniumExecutor.getTransactionName()
                                + " - Test Step is failed.");
            }

        }

    }

    /**
     * performs the action on the dropdowns
     * 
     * @param webElement
     * @param attribute
     * @param testData
     */
    private void performDropDownAction(WebElement webElement, Attribute attribute, String testData, Boolean isProcess, FrameworkPhase phase) {
        // Blank data does nothing. The body runs up to 200 times, but every completed path breaks
        // out, so only a non-TAC exception, for example options not loaded yet, leads to another
        // try after 100 ms; 200 such failures add up to at least 20 seconds of sleep.
        if (!testData.trim().isEmpty()) {
            boolean actionPerformed = false;
            for (int i = 1; i <= 200; i++) {
				WebElement tacOption = null;
                Integer attributeId = attribute.getId();
                try {
                    // A non-select element supports only the mouse keywords handled by
                    // performClickAction and is counted as done.
                    String tagName = webElement.getTagName();
                    if (tagName.equalsIgnoreCase("select")) {
                        Select dropdown = new Select(webElement);
                        List<WebElement> dropdownElements = dropdown.getOptions();

                        // "click" just clicks the select element itself.
                        if (testData.equalsIgnoreCase("click")) {
                            webElement.click();
							actionPerformed = true;
                            break;
                        } else if (dropdownElements != null && !dropdownElements.isEmpty()) {
                            // Only data starting with "<tac" uses these digits: "<tac:option:3>"
                            // selects the third option, while plain data like "Item 3" is matched
                            // as a label or value.
                            String index = testData.replaceAll("[^\\d.]", "");

                            String label = "";
                            String value = "";
                            // Unknown "<tac" keywords only log; the break after the switch ends
                            // the attempts and the step fails.
                            if (index.isEmpty() && testData.startsWith("<tac")) {
                                switch (testData) {
                                case "<tac:clear-data>":
									tacOption = dropdownElements.get(0);
									tacOption.click();
                                    logger.debug(
                                            "[ACTION] - Dropdown of attribute : {} value cleared and assigned 1st option as its test data is {}",
                                            attributeId, testData);
										actionPerformed = true;
                                    break;
                                case "<tac:option:first>":
									tacOption = dropdownElements.get(0);
									tacOption.click();
                                    logger.debug(
                                            "[ACTION] - Dropdown of attribute : {} 1st option is selected test data is {}",
                                            attributeId, testData);
										actionPerformed = true;
                                    break;
                                case "<tac:option:last>":
									tacOption = dropdownElements.get(dropdownElements.size() - 1);
									tacOption.click();
                                    logger.debug(
                                            "[ACTION] - Dropdown of attribute : {} last option is selected test data is {}",
                                            attributeId, testData);
										actionPerformed = true;
                                    break;
                                case "<tac:option:random>":
                                    Random r = new Random();
									tacOption = dropdownElements.get(r.nextInt(dropdownElements.size()));
                                    logger.debug(
                                            "[ACTION] - Dropdown of attribute : {} random option is selected test data is {}",
                                            attributeId, testData);
									tacOption.click();
										actionPerformed = true;
                                    break;
                                default:
                                    logger.debug(
                                            "Action not performed on the dropdown of the attribute : {} as dropdown options were null or empty",
                                            attributeId);
                                    break;
                                }
								break;
							} else if (!index.isEmpty() && testData.startsWith("<tac")) {
								Integer s = Integer.parseInt(index);
								tacOption = dropdownElements.get(s - 1);
								tacOption.click();
									actionPerformed = true;
								break;
                            } else {
                                // In normal data entry, outside spy activity, the first test data
                                // entry of the step supplies label and value when its attribute id
                                // is this one. With both present, the label is tried, then the
                                // value, and the attempts end whatever the result.
                                if (Boolean.TRUE.equals(!isProcess) && !FrameworkPhase.SPY_ACTIVITY.equals(phase)) {
                                    List<TestDataValidationInfo> attrTestData = seleniumExecutor
                                            .getCurrentTestStepData().getTestData();

                                    TestDataValidationInfo attrTestdataValue = attrTestData.get(0);

                                    if (Objects.equals(attrTestdataValue.getAttributeId(), attributeId)) {

                                        label = attrTestdataValue.getLabel() != null ? attrTestdataValue.getLabel()
                                                : label;
                                        value = attrTestdataValue.getValue() != null ? attrTestdataValue.getValue()
                                                : value;
                                    }

                                    if (!label.isEmpty() && !value.isEmpty()) {
                                        actionPerformed = selectDropdownOption(attribute, dropdownElements, label, LABEL)
                                                || selectDropdownOption(attribute, dropdownElements, value, VALUE);
                                        break;
                                    }

                                }

                                // Otherwise the stored label, or the test data when no label was
                                // found, is matched against option text, then the test data
                                // against option values. For data "US" with an option showing
                                // "United States" and value "US", the label match fails and the
                                // value match selects it.
                                String labelOrData = !label.isEmpty() ? label : testData;
                                actionPerformed = selectDropdownOption(attribute, dropdownElements, labelOrData,
                                        LABEL) || selectDropdownOption(attribute, dropdownElements, testData, VALUE);

                                if (actionPerformed) {
                                        logger.debug(
                                                "[ACTION] - Dropdown action performed on the attribute : {}", attributeId);
                                }

                            }

                        }
                        // Ends the attempts after any matching on a select, so a non-matching
                        // value is not retried.
                        break;
                    } else {
                        logger.info("The element IS NOT PURE HTML SELECT tag. Only mouse actions are supported.");
                        performClickAction(webElement, attribute, testData);
						actionPerformed = true;
                        break;
                    }
                } catch (TACException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("Drop down of attribute : {} is not loaded. Sleeping for 100ms.", attributeId);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }
                }

            }

            // Reached when no path set the flag, including a label or value that no enabled option
            // matched.
            if (!actionPerformed) {
                throw new ElementNotInteractableException("Attribute: " + seleniumExecutor.getTransactionColumnName()
                        + " - DROPDOWN has error : Provided data (" + testData + ") " + "is not found in the "
                        + "dropdown group in Transaction: " + "\"" + seleniumExecutor.getTransactionName() + "\""
                        + " - Test Step is failed.");
            }

        }

    }

    /**
     * To select an dropdown option using data or label
     * 
     * @param attribute
     * @param options
     * @param data
     * @param mode      (LABEL/VALUE)
     * @return
     */
    private boolean selectDropdownOption(Attribute attribute, List<WebElement> options, String data, String mode) {
        // An option matches when its text or value equals the data exactly, after trimming, or
        // after whitespace normalization; the first enabled match is clicked and ends the search.
        // A disabled match goes to updateFailureDetails unless the ignore condition is 1, and
        // later options are still checked. A mode other than LABEL or VALUE matches nothing.
        boolean actionPerformed;
        actionPerformed = false;
        for (WebElement option : options) {
            if (LABEL.equals(mode) || VALUE.equals(mode)) {
                String optionValue = mode.equalsIgnoreCase(LABEL) ? option.getText()
                        : option.getAttribute("value");

                if (optionValue.equals(data) || optionValue.trim().equals(data.trim())
                        || CommonUtility.normalizeSpace(optionValue).equals(CommonUtility.normalizeSpace(data))) {
                    if (option.isEnabled()) {

                        option.click();
                            actionPerformed = true;
                        break;
                    } else {
                        if (attribute.getIgnoreCondition() != 1) {
                            String message = String.format(
                                    "The given option (%s) of type (%s) is disabled in Transaction: \"%s\" - Test step is failed",
                                    data, attribute.getType(), seleniumExecutor.getTransactionName());
                            String messageCode = "Element is Disabled";
                            exceptionHandler.updateFailureDetails(attribute, messageCode, message);
                        }
                    }

                }

            }

        }
        return actionPerformed;
    }
    

    /**
     * calls the custom method of the user if custom method available
     * 
     * @param webElement
     * @param attribute
     * @param testData
     */
    private void performCustomAction(WebElement webElement, Attribute attribute, String testData) {
        // Looks up a class named Custom_Attributes on the classpath, creates it with its
        // no-argument constructor and calls Custom_fieldAction with the field type, data and
        // element. The listed reflection failures, a missing class among them, are logged only, so
        // performAction still logs the entry as successful.
        try {
            // Parameter types are taken from the runtime class of each argument. Only Integer,
            // String, WebElement and BasicFieldType get a type.
            Object[] obj = { attribute.getTypeEnum(), testData, webElement };
            Class<?>[] params = new Class[obj.length];
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof Integer)
                    params[i] = Integer.TYPE;
                else if (obj[i] instanceof String)
                    params[i] = String.class;
                else if (obj[i] instanceof WebElement)
                    params[i] = WebElement.class;
                else if (obj[i] instanceof BasicFieldType)
                    params[i] = BasicFieldType.class;
            }
            Class<?> fa = Class.forName("Custom_Attributes");

            if (fa != null) {
                Object objfa = fa.newInstance();
                // getMethod needs a public method whose parameter types match the array built
                // above exactly.
                Method fam = fa.getMethod("Custom_fieldAction", params);
                if (fam != null) {
                    logger.info("Custom_fieldAction- Start TOGGLE");
                    fam.invoke(objfa, obj);
                }
            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | ClassNotFoundException | IllegalArgumentException | InvocationTargetException e) {
            logger.error("Error while performing custom action for attribute : {}", attribute.getId(), e);
        }
    }

    /**
     * Looks the custom function up by project id and then by name; no map or no matching function
     * gives false, so the attribute does not take the custom function route.
     */
    private boolean isDataEntryNeededForAttribute(Attribute attribute) {
        if (seleniumExecutor.getCustomFunctionsMap() != null) {
            CustomFunction customFunction = seleniumExecutor.getCustomFunctionsMap()
                    .get(String.valueOf(seleniumExecutor.getProjectId())).get(attribute.getCustomFunction());
            if (null == customFunction)
                return false;
            return customFunction.isDataEntry();
        }
        return false;
    }

    /**
     * Get the dialog content
     *
     * @return
     */
    public String getDialogContent() {
        // Returns null when no alert is open; reading the text leaves the alert open.
        String data = null;
        if (pageObjectHandler.isAlertPresent()) {
            data = browserControls.getDriver().switchTo().alert().getText();
        }
        return data;
    }

    /**
     * Get the browser contents
     *
     * @param attribute
     * @param type
     * @param options
     * @return
     */
    public String getBrowserContents(Attribute attribute, SourceType type, Map<String, Object> options,
            ValidationModel validationModel) {
        // Whole-page read for the BROWSER id, routed by the same Selenium or JavaScript test as
        // the element reads.
        String data = null;
        if (isSeleniumExecutorInd(attribute)) {
            data = getBrowserContentsUsingSelenium(attribute, type, options);
        } else {
            data = getBrowserContentsUsingTACJs(attribute, type, options, validationModel);
        }
        return data;
    }

    /**
     * Uses the body element. VALUE strips tags from the page source with a regex, so "<p>Hi</p>"
     * becomes "Hi" while script and style text stay. ATTRIBUTE "title" returns the document title;
     * any other name is read from body and, if null, from the html element. CLASS returns the body
     * class; other types give null. ATTRIBUTE needs options with a non-null ATTRIBUTE entry.
     */
    public String getBrowserContentsUsingSelenium(Attribute attribute, SourceType type, Map<String, Object> options) {
        WebElement element = browserControls.getDriver().findElement(By.tagName("body"));
        String data = null;
        if (element != null) {
            if (type.equals(SourceType.VALUE)) {
                String d = browserControls.getDriver().getPageSource();
                data = d.replaceAll("<[^>]*>", "");
            } else if (type.equals(SourceType.STYLE)) {
                Object res = getStyleValue(element, attribute, options, null);
                if (res != null)
                    data = CommonUtility.getAsString(res);
            } else if (type.equals(SourceType.ATTRIBUTE)) {
                WebElement attrElement = browserControls.getDriver().findElement(By.tagName("html"));
                if (options.get(ATTRIBUTE).equals("title")) {
                    data = browserControls.getDriver().getTitle();
                } else {
                    Object res = getWebAttributeValue(element, attribute, options);
                    if (res != null)
                        data = CommonUtility.getAsString(res);
                }
                if (data == null) {
                    Object res = getWebAttributeValue(attrElement, attribute, options);
                    if (res != null)
                        data = CommonUtility.getAsString(res);
                }
            } else if (type.equals(SourceType.CLASS)) {
                data = element.getAttribute("class");
            }
        } else
            logger.info("No matching elements are found ");

        return data;
    }

    /**
     * Passes type, options and model to the script and converts its data with getAsString; no
     * result gives null.
     */
    public String getBrowserContentsUsingTACJs(Attribute attribute, SourceType type, Map<String, Object> options,
            ValidationModel validationModel) {
        String data = null;

        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getBrowserContents(attribute,
                options, type, validationModel);
        logger.info("jsResult = {}", jsResult);
        if (jsResult != null) {
            data = CommonUtility.getAsString(jsResult.getData());
        }
        return data;
    }

    /**
     * The title comes from the executor rather than the page; a missing value fails with a
     * TACException whose message is "TAC_PAGE_TITLE".
     */
    public String getPageTitleActualValue() {
        String data = seleniumExecutor.getPagetTitleActualValue();
        if (data == null)
            throw new TACException("TAC_PAGE_TITLE");
        return data;
    }

    /**
     * Any exception from the content read is logged and rethrown wrapped in TACException, so
     * callers see one exception type.
     */
    public Object getValidateAllElements(List<WebElement> elements, Attribute attribute, SourceType type,
            Map<String, Object> options) {
        try {

            return getElementContents(elements, attribute);

        } catch (Exception e) {
            logger.error("Error occured - {}", e.getMessage(), e);
            throw new TACException(e);
        }

    }

    /**
     * Counts elements with suppression on and returns the count as a string: three matches give
     * "3", none gives "0". A TACException caused by NoSuchElementException also gives "0"; any
     * other TACException is wrapped again.
     */
    public String getAttributeCountUsingSelenium(Attribute attribute, SourceType type, Map<String, Object> options) {

        List<WebElement> elements = new ArrayList<WebElement>();
        try {
            elements = findWebElements(attribute, true);
            if (!CommonUtility.isEmpty(elements)) {
                return String.valueOf(elements.size());
            } else {
                elements = new ArrayList<>();
                return String.valueOf(elements.size());
            }
        } catch (TACException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof NoSuchElementException) {
                logger.error("NoSuchElement occured during get data");
                return String.valueOf(elements.size());
            } else
                throw new TACException(ex);
        }

    }

    /**
     * Any exception while looking up elements returns "0"; otherwise the found elements, possibly
     * none, go to the script, whose data is returned as delivered and need not be a String.
     */
    public Object getAttributeCountUsingTACJavaScript(Attribute attribute, SourceType type,
            Map<String, Object> options) {
        Object data = null;
        logger.info("Getting Attribute count using TAC Javascript");

        List<WebElement> elements = new ArrayList<WebElement>();
        try {
            elements = findWebElements(attribute, true);
        } catch (Exception e) {

            return String.valueOf(elements.size());
        }

        SeleniumJavascriptExecutor.JavascriptResult jsResult = sJavascriptExecutor.getAttributeCount(elements,
                attribute, type, options);
        logger.info("Attribute Count from Js = {}", jsResult);
        if (jsResult != null) {
            data = jsResult.getData();
        }

        return data;
    }

    /**
     * Validate-all checks with VALUE read every element into a list; otherwise the first element
     * is read by type, with hidden text as the fallback for null. No elements with ignore
     * condition 1 gives a placeholder text, no elements otherwise gives null. The lookup does not
     * suppress NoSuchElementException, so that exception reaches the caller.
     */
    public Object getDataBySourceType(Attribute attribute, SourceType type, Map<String, Object> options,
            ValidationModel validationModel) {
        List<WebElement> elements = new ArrayList<WebElement>();
        Object data = null;
        try {
            elements = findWebElements(attribute);

            if (validationModel != null && validationModel.isValidateAllElementInd() && (type.equals(SourceType.VALUE))) {
                data = getValidateAllElements(elements, attribute, type, options);

            } else {
                if (!CommonUtility.isEmpty(elements)) {
                    data = getDataByType(elements.get(0), attribute, type, options, validationModel);
                    logger.debug("[DATA] - {} value obtain from attribute : {} using source type : {}", data,
                            attribute.getId(), type);
                    if (data == null) {
                        data = getHiddenText(elements.get(0));
                        logger.info("hidden text: {}", data);
                    }
                } else if (attribute.getIgnoreCondition() == 1) {
                    data = getDataWhenAttributeIgnored(attribute, type, options);
        }
            }

        } catch (TACException e) {
            throw e;
        }
        return data;
    }

    /**
     * Returns the fixed text "Element not found", so a read of an ignorable missing element yields
     * that text instead of null.
     */
    public String getDataWhenAttributeIgnored(Attribute attribute, SourceType type, Map<String, Object> options) {
        String data = null;
            try {
                data = "Element not found";
                logger.warn(
                        "Unable to find the element for attribute : {} and attribute marked as ignorable so returning as {}",
                        attribute.getId(), data);
            } catch (TACException e) {
                throw e;
            }

        return data;
    }

}
