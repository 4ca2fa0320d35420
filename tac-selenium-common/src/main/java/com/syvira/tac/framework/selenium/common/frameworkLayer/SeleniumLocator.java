package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.GroupLocator;
import com.syvira.tac.common.dto.HealingIdentification;
import com.syvira.tac.common.dto.TransactionAttributeId;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.Watch;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.Color;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for locating the web element(s) of an attribute.
 * <br>
 * Each locator group of the attribute is tried in order, either natively through Selenium or through JavaScript.
 * <br>
 * If no group matches, the healing identifications of the attribute are tried when allowed.
 * <br>
 * Once a single element is found it also performs the action locators during data entry.
 */
public class SeleniumLocator {

	@Autowired
    SeleniumCommonExecutor seleniumExecutor;

	@Autowired
	Executor executor;

	@Autowired
	SearchContextHandler containerHandler;

	@Autowired
	BrowserControls browserControls;

	@Autowired
	SeleniumUtility seleniumUtility;

	@Autowired
	PageObjectHandler pageObjectHandler;

	@Autowired
	SeleniumJavascriptExecutor sJavascriptExecutor;

	private static final Logger logger = LoggerFactory.getLogger(SeleniumLocator.class);

	/**
	 * This is to make sure that the wait conditions are called only once while wait for attribute.
	 */
	private static boolean isWaitForAttribute = false;

	/**
	 * Holds the Attribute -> WebElement
	 */
	private static Map<TransactionAttributeId, WebElement> webElementCache = new HashMap<TransactionAttributeId, WebElement>();

	/**
	 * Holds the Attribute -> List WebElement
	 */
	private static Map<TransactionAttributeId, List<WebElement>> webElementsCache = new HashMap<TransactionAttributeId, List<WebElement>>();

	/**
	 * Holds the Attribute -> Group Index -> List of By of Regex fields
	 * This is cached and used, so that we need not compute the xpaths for regex locators each time. 
	 */
	private static Map<TransactionAttributeId, Map<Integer, List<By>>> regexSearchBys = new HashMap<TransactionAttributeId, Map<Integer, List<By>>>();

	/**
	 * Regex field identifier types that are searched by an xpath on the matching attribute name.
	 */
	private static List<String> byRegexXpathLocators = Arrays.asList("ID", "NAME", "CLASS");

	/**
	 * Regex field identifier types that are searched by an xpath on the tag name.
	 */
	private static List<String> byRegexTagNameLocators = Arrays.asList("HREF", "URL", "SRC", "TYPE", "TAGNAME", "TEXT");

	private Attribute attribute;

	/**
	 * Stores the By location of this current locator
	 */
	private By by;

	/**
	 * This will hold the webelement identified for the attribute
	 */
	private WebElement webElement;

	/**
	 * This holds all the web elements that matches this locators. 
	 */
	private List<WebElement> webElementsList = new ArrayList<WebElement>();

	/**
	 * Holds all the locator groups of the attribute.
	 */
	private List<List<FieldDetail>> allLocators;

	/**
	 * Holds the locators through which we identified the element.
	 */
	private List<FieldDetail> identifiedLocators;

	//Flag Indicates if it is native or not
	private boolean useNative = false;

	/**
	 * Holds whether this locator is already processed.
	 * Donot process the same locator again and again.
	 */
	private boolean isProcessed = false;

	/**
	 * This holds the framework phase. 
	 * This is set during the initialization of this class.
	 * Based on the phase the subsequent action workflow can be changed.
	 */
	private FrameworkPhase phase = null;

	/** Current group index being processed. Set by findWebElement. **/
	private int currentGroupIndex = 0;

	/** 
	 * This holds the value based types.
	 * Usually for this type of attributes the "value" property of the attribute must be used.
	 */
	List<BasicFieldType> valueBased = Arrays.asList(BasicFieldType.CHECKBOX, BasicFieldType.RADIO);

	/** This holds the Current Transaction Attribute Id. For getting the element from cache. */
	private TransactionAttributeId attributeId;

	/**
	 * Creates a locator for the given attribute using all of its locator groups.
	 * @param attribute - Attribute object which is currently processing.
	 * @param phase - Framework phase
	 */
	public SeleniumLocator(Attribute attribute, FrameworkPhase phase) {
		super();
		this.attribute = attribute;
		this.allLocators = attribute.getLocators();
		this.phase = phase;
		// The cache key is built from the attribute id, so all locators for the same attribute
		// share cache entries.
		attributeId = new TransactionAttributeId(attribute.getId());
	}

	public SeleniumLocator(Attribute attribute, List<FieldDetail> locators, FrameworkPhase phase) {
		this(attribute, phase);
		// Restricts the search to this one group, which then has group index 0.
		allLocators = new ArrayList<List<FieldDetail>>();
		allLocators.add(locators);
	}

	/**
	 * Clears the cached web elements.
	 * Expected Behavior : On every transaction row the cache must be cleared - to avoid memory overflow.
	 */
	public static void clearWebElementCache() {
		logger.info("Clearing the Web element cache. Current cached elements : {}", webElementCache.size());
		webElementCache.clear();
		webElementsCache.clear();
	}

	public static void clearRegexSearchBys() {
		logger.info("Clearing the Regex Search Bys. Current cache size : {}", regexSearchBys.size());
		regexSearchBys.clear();
		// Also clears the element caches.
		clearWebElementCache();
	}

	public boolean isWaitForAttribute() {
		return isWaitForAttribute;
	}

	public static void setWaitForAttribute(boolean waitForAttribute) {
		isWaitForAttribute = waitForAttribute;
	}

	/**
	 * Tries to get the web element from the cache. If webElement is found in the webElementCache, then it is used unless it is stale.
	 * If the webElement is not present in the webElementCache, then the value is not processed.
	 */
	private void tryFromCache() {
		WebElement ret = webElementCache.get(attributeId);
		if(ret != null) {
			this.webElement = ret;
			// A stale cached element leaves isProcessed false, so the search runs again;
			// logTryFromCache then drops the entry from both caches.
			isProcessed = !seleniumUtility.isStale(webElement);
			logTryFromCache();
		}
	}

	/**
	 * It will log the message if the element is obtained from the cache.
	 * Otherwise the stale entry is removed from the cache and logged to the debug stream.
	 */
	private void logTryFromCache() {
		if(isProcessed) {
			// The new Exception only attaches the current stack trace to the log entry; nothing is
			// thrown.
			logger.error("WebElement for attribute : {} is obtained from cache.", attribute.getName(), new Exception());
		} else { //The cached element is stale, so remove it from the cache
            webElementCache.remove(attributeId);
            webElementsCache.remove(attributeId);
			logger.debug("WebElement for attribute : {} is present in cache but it might be stale. So obtaining again.", attribute.getName());
		}
		logger.debug("Cached attributes : {}", webElementCache.keySet());
	}

	/**
	 * Tries to get all the web elements from the cache. If they are found in the webElementsCache and none is stale, then they are used.
	 * If the web elements are not present in the webElementsCache, then the value is not processed.
	 */
	private void tryAllFromCache() {
		List<WebElement> ret = webElementsCache.get(attributeId);
		if(ret != null) {
			isProcessed = true;
			webElementsList = ret;
			// A single stale element invalidates the whole cached list, not just that entry.
			for(WebElement element: ret) { 
				if(seleniumUtility.isStale(element)) {
					isProcessed = false;
					break;
				}
			}
			logTryFromCache();
		}		
	}

	/**
	 * Process the field. This shall be restricted to attributes handled single.
	 * Try to get it from the cache.
	 * If the value has already been processed, then it returns.
	 */
	private void process() {
		tryFromCache();
		processInternal(true);
	}

	/**
	 * Process the field. This shall be restricted to attributes handled for fetching single and multiple.
	 * Try to get it from the cache.
	 * If the value has already been processed, then it returns.
	 */
	private void processAll() {
		tryAllFromCache();
		processInternal(false);
	}

	/**
	 * Calls the findWebElement if not yet processed. On a stale element the search is retried once.
	 * @param singleElement
	 */
	private void processInternal(boolean singleElement) {
		if(!isProcessed) {
			try {
				findWebElement(allLocators, singleElement);
			} catch(StaleElementReferenceException e) {
				// On a stale element the whole search runs exactly once more; a second
				// StaleElementReferenceException propagates to the caller. The phase checked here
				// comes from the executor, not from this locator.
				if (executor.getPhase().equals(FrameworkPhase.DATA_ENTRY)) {
					attribute.setSuppressSetStatusForSpecificExceptions(false);
				} 
				findWebElement(allLocators, singleElement);
			}
			// The flag is set even when nothing was found while waiting for an attribute, so later
			// getters return null without searching again until reset() clears it.
			isProcessed = true;
		}
	}

	public By getBy() {
		process();
		return by;
	}

	/**
	 * Returns the list of web elements identified.
	 * @return List of Web elements
	 */
	public List<WebElement> getWebElementsList() {
		processAll();
		return webElementsList;
	}

	/**
	 * Returns the Web element identified using this locator.
	 * @return WebElement identified using this locator.
	 */
	public WebElement getWebElement() {
		// Radio attributes go through the list cache and lookup; webElement is still the first
		// element of that list.
		if (BasicFieldType.RADIO != attribute.getTypeEnum()) {
			process();
		} else {
			processAll();
		}
		return webElement;
	}

	public Attribute getCurrentAttribute() {
		return this.attribute;
	}

	/**
	 * The identified element is not added into the cache, so that next time the value is checked dynamically and obtained.
	 */
	private void addWebElementToCache() {
		//Do Not Add the WebElement to cache.
		logger.debug("WebElement for attribute {} is not cached as it has locator contains input value", attribute.getName());
		logger.debug("Cached attributes : {}", webElementCache.keySet());
	}

	private void handleWaitConditions(boolean singleElement) {
		if(!isWaitForAttribute()) {
			waitConditions(attribute, singleElement);
			// Refreshes from the caches after waiting; a stale entry found here sets isProcessed
			// back to false.
			tryFromCache(); //Try to get webElement one more time from cache and proceed further as this might have been found during the wait conditions.
			tryAllFromCache();
			logger.debug("Checking for wait condition completed.");
		}
	}

	/**
	 * This is the primary method responsible for identifying the WebElement for the given locators.
	 * <br>
	 * <br>
	 * <li>This function loops through all the locator groups. For each group {@link #findWebElements} is called to complete the search
	 * <li>If the find for the current group fails, then it tries with the next group.
	 * <li>If no group matches, the healing identifications are tried when allowed.
	 * <li>At the end if the element is not found, then an exception is thrown.
	 * @param singleElement 
	 * 
	 * @throws NoSuchElementException - If the element is not found for the give locators.
	 */
	private void findWebElement(List<List<FieldDetail>> allLocators, boolean singleElement) {
        // i is the 1-based group number used in the logs; currentGroupIndex is the 0-based index.
        // For the second group i is 2 and currentGroupIndex is 1.
        int i = 1;
        sJavascriptExecutor.printCurrentLocation();
        handleWaitConditions(singleElement);
        // The wait conditions or a cache hit may already have set isProcessed, in which case no
        // locator group is searched.
        if(!isProcessed) {
            // Cleared before the loop so the null check after it reliably means that no group and
            // no healing identification matched.
            webElement = null;
            webElementsList = null;
            attribute.setCurrentLocators(null);
            
            if (!CommonUtility.isEmpty(allLocators)) {
                for (List<FieldDetail> locators : allLocators) {
                    currentGroupIndex = i - 1;
                    GroupLocator groupLocator = new GroupLocator(locators);
                    attribute.setCurrentLocators(groupLocator);
                    webElementsList = findWebElements(attribute, groupLocator, singleElement, currentGroupIndex);
                    if (webElementsList == null || webElementsList.isEmpty()) {
                        logger.debug("Unable to Identify the field for Attribute : {} ( {}) using Group {} ( {})", attribute.getName(), attribute.getId(), i, locators);
                        i++;
                    } else {
                        List<WebElement> tacElements = new ArrayList<>();
                        for (int j = 0; j < webElementsList.size(); j++) {
                            // Each element is wrapped with its position in the list and the
                            // useNative value of the group that matched.
                            tacElements.add(new TACWebElement(this, webElementsList.get(j), j, singleElement, useNative));
                        }
                        webElementsList = tacElements;
                        webElement = webElementsList.get(0);
                        addWebElementToCache();
                        attribute.setIdentifiedGroupIndex(currentGroupIndex);
                        logger.debug("Field Identified for Attribute : {} ( {}) using Group {} ( {})", attribute.getName(), attribute.getId(), i, locators);
                        // The first group that yields any element wins; later groups are never
                        // tried, even if they would match more precisely.
                        break;
                    }
                }
                // Healing runs only when no group matched, the attribute has healing
                // identifications and the execution plan allows healing. It is skipped entirely
                // when the attribute has no locator groups.
                if (webElement == null && (!CommonUtility.isEmpty(attribute.getHealingIdentification()) && seleniumExecutor.getExecutionPlan().isAllowHealIdentifications())) {
                    logger.info("Unable to identify attribute on existing identification. Proceeding with Healing Identification,Name : {}", attribute.getName());
                    identifyUsingHealingIdentifications(attribute.getHealingIdentification());
                }
            }
        }
		//If the element is not found
		if(webElement == null && !isWaitForAttribute()) {
			String failureReason = "Error occured while identifying the WebElement. \""+seleniumExecutor.getTransactionColumnName()+"\" element not found in \""+seleniumExecutor.getTransactionName()+"\" transaction of step id: \""+seleniumExecutor.getTransactionStepId()+"\"";
			// The failure is recorded before throwing so the report holds the step even if the
			// exception is caught higher up.
			seleniumExecutor.getFailureDetail().updateFailureDetails(attribute.getId(), attribute.getName(), (failureReason), "Not found",seleniumExecutor.getTransactionStepId());
			throw new NoSuchElementException(failureReason);
		}
	}

	private void identifyUsingHealingIdentifications(List<HealingIdentification> healIdentifications) {
		List<Map<String, Object>> identifications = seleniumUtility.castToSeleniumIdentifiers(healIdentifications);
		Map<String, Object> result = sJavascriptExecutor.findHealedElements(identifications, null);
		// Elements found by healing are used as returned and are not wrapped in TACWebElement like
		// those found by a locator group.
		webElementsList = (List<WebElement>) result.get("elements");
		if (!CommonUtility.isEmpty(webElementsList)) {
			logger.info("Attribute is identified using healing identification, name :{}", attribute.getName());
			this.webElement = webElementsList.get(0);
			addWebElementToCache();
			attribute.setHealedIdentification(getHealedIdentifiers((List<Map<String, Object>>) result.get("healedIdentifiers")));
		} else {
			logger.info("Unable to identify attribute using healing identification, attribute name : {}", attribute.getName());
		}
		
		
	}
	
	/**
	 * Picks the first healed identifier of type id, name, xpath or cssselector (any case) in list
	 * order; otherwise the first identifier; null when the list is empty.
	 */
	private HealingIdentification getHealedIdentifiers(List<Map<String, Object>> healedIdentification) {
		List<HealingIdentification> convertedIdentifier = seleniumUtility.convertToHealingIdentification(healedIdentification);
		HealingIdentification identifier = null;
		for (HealingIdentification healed: convertedIdentifier) {
			String type = healed.getType().toLowerCase();
			if (type.equals("id") || type.equals("name") || type.equals("xpath") || type.equals("cssselector")) {
				identifier = healed;
				break;
			}
		}
		if (identifier == null && !CommonUtility.isEmpty(convertedIdentifier)) {
			identifier = convertedIdentifier.get(0);
		}
		return identifier;
	}

	/**
	 * This is the function responsible for finding the elements for the given {link GroupLocator}.
	 *
	 * This function does the following,
	 * <li>Calls {@link #findUsingSelenium} if the current locator group is replayed natively 
	 * <li>Or Calls {@link #findUsingJs} otherwise 
	 * <li>Calls {@link #performActionLocators} on the first element if a single element is requested.
	 * 
	 * @return Matching web elements, empty or null if no element is found for this locator.
	 */
	private List<WebElement> findWebElements(Attribute attribute, GroupLocator groupLocator, boolean singleElement, Integer currentGroupIndex) {
		WebElement contextElement = null;
        List<Map<String, Object>> identifiers = seleniumUtility.castToSeleniumIdentifiers(groupLocator.getAllLocators());
		// The search is scoped to a container element when the context is a WebElement; a
		// WebDriver context leaves contextElement null and searches the whole page. Any other
		// context type is rejected.
		if (containerHandler.getSearchContext() instanceof WebElement) {
			contextElement = (WebElement) containerHandler.getSearchContext();
		} else if (!(containerHandler.getSearchContext() instanceof WebDriver)) {
			throw new TACException(String.format("Instance can't be %s", containerHandler.getSearchContext().getClass()));
		}
        List<WebElement> elements = null;
        
		// useNative is decided per group and overwritten on every loop pass, so it reflects the
		// group currently being searched.
		useNative = seleniumUtility.isReplayTypewithGroupIndex(attribute, currentGroupIndex, false);
		if (useNative) {
			useNative = true;
			elements = findUsingSelenium(contextElement, identifiers, attribute.getType(), singleElement);
		} else {
			elements = findUsingJs(contextElement, identifiers, attribute.getType(), singleElement);
		}
		if(elements != null && !elements.isEmpty()) {			
			logger.info("Webelement has been identified. Count {}", elements.size());
			identifiedLocators = groupLocator.getAllLocators();
			if (singleElement) {
				// Action locators run only on the first element and only when a single element is
				// requested.
				performActionLocators(elements.get(0), groupLocator.getActionLocators(), attribute);
			}
		} else {
			logger.info("Unable to identify web elements.");
		}
		return elements;
	}

	private List<WebElement> findUsingSelenium(WebElement contextElement, List<Map<String, Object>> identifiers, String type,
		boolean singleElement) {
		logger.info("Finding web element using Web");
		List<WebElement> elements = new ArrayList<WebElement>();
		// Each returned xpath is resolved with findElement, so it yields exactly one element and
		// throws NoSuchElementException if the xpath no longer matches.
		List<String> xpaths = sJavascriptExecutor.findXpath(contextElement, identifiers, type, singleElement);
		for(String xpath: xpaths) {
			elements.add(containerHandler.getSearchContext().findElement(By.xpath(xpath)));
		}
		return elements;
	}

	private List<WebElement> findUsingJs(WebElement contextElement, List<Map<String, Object>> identifiers, String type, boolean singleElement) {
		logger.info("Finding web element using Js");
		return sJavascriptExecutor.findElement(contextElement, identifiers, type, singleElement);
	}

	/**
	 * Function which is going to wait based on the conditions mentioned in the Attribute.
	 * It checks if the page load is enabled and waits for page to complete.
	 * @param singleElement 
	 */
	private void waitConditions(Attribute attribute, boolean singleElement) {
		if(Boolean.TRUE.equals(attribute.getPageLoadWait())) {
			browserControls.waitPageloadComplete(true);
		}

		List<WebElement> ret = null;
		Watch watch = new Watch();
		// The watch starts after the page load wait, so that time is not included in what it
		// measures.
		watch.start();
		// Only one of these waits applies, in this priority: fixed wait, attribute wait, then
		// waiting for another attribute.
		if(attribute.getFixedWaitInMilliSeconds() > 0) {
			seleniumUtility.waitForFixedTime(attribute);
		} else if(attribute.getAttributeWait() != null) {
			ret = seleniumUtility.waitForAttribute(attribute, singleElement);
		} else if(attribute.getWaitAttributeCondition() != null  && !FrameworkPhase.SPY_ACTIVITY.equals(phase)) { //Framework shall only wait for other attributes during non-spy phases.
			seleniumUtility.waitForOtherAttribute(attribute);
		}
		watch.stop();

		// The max wait applies only when none of the waits above produced elements.
		if (CommonUtility.isEmpty(ret)) {
			ret = seleniumUtility.attributeMaxWaitTime(attribute, watch.getDifference(seleniumUtility.getMaxWait(attribute)), singleElement);
		}
		// Elements found while waiting mark the locator processed, so findWebElement skips its own
		// search.
		if(ret != null && !ret.isEmpty()){
			logger.info("Webelement is found during the wait condition");
			webElementsList = ret;
			webElement = ret.get(0);
			isProcessed = true;
		}
	}

	/**
	 * Based on the index value, it picks the proper WebElement from the given elements.
	 * If the index is > 0, then the element at that (1 based) position is taken and added to the web elements list.
	 * If the index is <= 0, then all elements are kept and the first one is taken.
	 * @param elements 
	 * 
	 * @return the selected element, or null if none.
	 */
	private WebElement findAppropriateWebElement(Attribute attribute, List<WebElement> elements, int index, GroupLocator groupLocator) {
		WebElement element = null;
		List<WebElement> finalElements = elements;
		logger.info("Dependent webelements are identified. {}", finalElements);
		if (!finalElements.isEmpty()) {
			try {
				// The index is 1-based: index 2 takes the second element, elements.get(1). An
				// out-of-range index is caught and logged, and null is returned.
				if (index > 0) {
					element = finalElements.get(index - 1);				
					webElementsList.add(element);
				} else {
					webElementsList = finalElements;
					element = finalElements.get(0);
				}
			} catch (Exception e) {
				logger.error("No element found on index : {} using locator {}", index, by, e);
			}
		} else {
			webElementsList = new ArrayList<WebElement>();
			webElementsList.add(element);
		}
		return element;		
	}

	/**
	 * This method returns the regex search By values of the current group from the cache. If they are not available earlier it will generate them 
	 * using the field identifiers and store them in the cache for the current attribute.
	 * 
	 * @param regexFieldIdentifiers - List of regex field identifiers from current attribute.
	 * @return List of field identifier By value.
	 */
	private List<By> getRegexSearchBys(List<FieldDetail> regexFieldIdentifiers) {
		List<By> bys = null;
		Map<Integer, List<By>> currentAttributeBys = regexSearchBys.get(attributeId);
		if (currentAttributeBys != null) {
			List<By> currentGroupBys = currentAttributeBys.get(currentGroupIndex);
			if (currentGroupBys != null) {
				bys = currentGroupBys;
			}
		}

		if (bys == null) {
			bys = new ArrayList<By>();
			for (FieldDetail regexfieldIdentifier : regexFieldIdentifiers) {
				String regexType = regexfieldIdentifier.getType();
				By searchValueBy = getRegexSearchByValue(regexType);
				// Types with no regex search xpath are skipped rather than failing the search.
				if (searchValueBy != null) {
					bys.add(searchValueBy);
				}
			}
			// Only the current group's list is kept for the attribute; asking for another group
			// index rebuilds the list and replaces this map.
			Map<Integer, List<By>> groupedBys = new HashMap<Integer, List<By>>();
			groupedBys.put(currentGroupIndex, bys);
			regexSearchBys.put(attributeId, groupedBys);
		}

		return bys;
	}

	/**
	 * This method performs element search using regex. getRegexSearchBys() generates the By's, 
	 * and the found elements are filtered by the regex values.
	 * 
	 * @param regexFieldIdentifiers
	 * @param by
	 * @return webelements found using regex.
	 */
	private List<WebElement> getElementByRegex(List<FieldDetail> regexFieldIdentifiers, List<By> by) {
		List<By> regexBys = getRegexSearchBys(regexFieldIdentifiers);
		by.addAll(regexBys);
		this.by = new ByAllLocators(by);
		List<WebElement> elements = containerHandler.getSearchContext().findElements(this.by);
		return getFinalWebElement(elements, regexFieldIdentifiers);
	}

	/**
	 * This method perform the following,
	 * <br>
	 * find the matching element by compare the regex value for RegexFieldIdentifiers field type value and webelement based on current type.
	 * 
	 * @param elements
	 * @param regexFieldIdentifiers
	 * @return
	 */
	private List<WebElement> getFinalWebElement(List<WebElement> elements, List<FieldDetail> regexFieldIdentifiers) {
		List<WebElement> finalWebElements = new ArrayList<WebElement>();
		if (!elements.isEmpty()) {
			for (WebElement element : elements) {
				String elementValue = "";
				boolean flag = false;
				// An element is kept only if every regex identifier matches (logical AND); the
				// first mismatch rejects it. With no regex identifiers flag stays false and
				// nothing is kept.
				for (FieldDetail regexfieldIdentifier : regexFieldIdentifiers) {
					// URL is read from the href attribute; TAGNAME and TEXT use the tag name and
					// visible text, anything else the DOM attribute of that name.
					String regexType = regexfieldIdentifier.getType().equalsIgnoreCase("URL") ? "HREF" : regexfieldIdentifier.getType();
					String regexValue = regexfieldIdentifier.getValue();
					if (regexType.equalsIgnoreCase("TAGNAME")) {
						elementValue = element.getTagName();
					} else if (regexType.equalsIgnoreCase("TEXT")) {
						elementValue = element.getText();
					} else {
						elementValue = element.getDomAttribute(regexType);
					}

					// A null or empty value never matches, and String.matches needs the whole
					// value to match the regex.
					if (elementValue != null && !elementValue.isEmpty() && elementValue.matches(regexValue)) {
						flag = true;
						continue;
					} else {
						flag = false;
						break;
					}
				}
				if (flag) {
					finalWebElements.add(element);
				}
			}
		}
		return finalWebElements;
	}

	/**
	 * Generate the By value for regex element field identifier
	 * 
	 * @param regexType
	 * @return
	 */
	private By getRegexSearchByValue(String regexType) {
		String searchTagName = "";
		By searchValueBy = null;
		if (byRegexXpathLocators.contains(regexType.toUpperCase())) {
			searchValueBy = By.xpath("//*[@" + regexType + "]");
		} else if (byRegexTagNameLocators.contains(regexType.toUpperCase())) {
			switch (regexType.toUpperCase()) {
			case "HREF":
			case "URL":
				searchTagName = "//a";
				break;
			case "SRC":
				searchTagName = "//img";
				break;
			case "TYPE":
				// TYPE candidates include both input and button elements.
				searchTagName = "//input | //button";
				break;
			case "TAGNAME":
			case "TEXT":
				searchTagName = "//*";
				break;
			}
			searchValueBy = By.xpath(searchTagName);
		} else {
			return null;
		}
		return searchValueBy;
	}

	/**
	 * This method generates By value for given field identifier.
	 * @param attribute 
	 * @param fieldIdentifier
	 * @param valueFromRegex 
	 * 
	 * @return
	 */
	private By getLocatorByIdentifier(Attribute attribute, FieldDetail fieldIdentifier, String valueFromRegex) {
		// A value resolved from a regex takes precedence over the identifier's own value, and
		// translation is applied to whichever is used.
		String value = valueFromRegex != null ? valueFromRegex : fieldIdentifier.getValue();
		if(fieldIdentifier.getTranslateInd()) {
			value = seleniumExecutor.translateTestData(value);
		}
		By valueBy = null;
		// A missing type or value, or an unknown type, gives a null By.
		if(fieldIdentifier.getType() != null && value != null) {
			switch(fieldIdentifier.getType().toUpperCase()) {
			case "ID":
				valueBy = By.id(value);
				break;
			case "CSSSELECTOR":
				valueBy = By.cssSelector(value);
				break;
			case "XPATH":
				valueBy = By.xpath(value);
				break;
			case "NAME":
				valueBy = By.name(value);
				break;
			case "CLASS":
				// Compares the whole class attribute, so "btn" does not match class="btn primary".
				valueBy = By.xpath("//*[@class='"+value+"']");
				break;
			case "TEXT":
				// Matches an element whose direct text node equals the value exactly.
				valueBy = By.xpath("//*[text()='"+value+"']");
				break;
			case "TAGNAME":
				valueBy = By.tagName(value);
				break;
			case "HREF":
			case "URL":
				valueBy = By.cssSelector("a[href='"+value+"']");
				break;
			case "SRC":
				valueBy = By.cssSelector("img[src='"+value+"']");
				break;
			case "TYPE":
				valueBy = By.xpath(getTypeXPathValue(value));
				break;
			case "BROWSER":
				// BROWSER always resolves to the body element, whatever the value.
				valueBy = By.tagName("body");
				break;
			case "CONTENT":
				valueBy = getContentValueBy(attribute, value);
				break;
			default:
				logger.error("Unable to perform action for Field Identifier : {}", fieldIdentifier);
			}
		}
		return valueBy;
	}

	/**
	 * Based on the passed attribute type a specific xpath is generated for that attribute.
	 * For buttons and links the words of the value are matched case-insensitively by "contains".
	 * @param attribute - Attribute whose type is considered to generate the xpath.
	 * @return Xpath that is generated for attribute.
	 */
	private By getContentValueBy(Attribute attribute, String value) {
		// The value is split on single spaces; for buttons and links an element matches if it
		// contains any one of the words.
		List<String> expectedArray = Arrays.asList(value.split(" "));
		if(BasicFieldType.BUTTON.equals(attribute.getTypeEnum())) {
			String textFiller = generateContainsXpath(expectedArray, false);
			String valueFiller = generateContainsXpath(expectedArray, true);
			return By.xpath("//button["+textFiller+"]|//input[(@type='submit' or @type='reset' or @type='button') and (" + valueFiller + ")]");
		} else if(BasicFieldType.LINK.equals(attribute.getTypeEnum())) {
			String textFiller = generateContainsXpath(expectedArray, false);
			return By.xpath("//a["+textFiller+"]");
		} else if(BasicFieldType.IMAGE.equals(attribute.getTypeEnum())) {
			// Image, textbox, checkbox, radio and dropdown searches do not use the value; they
			// only narrow by tag and input type.
			return By.xpath("//img");
		} else if(BasicFieldType.TEXTBOX.equals(attribute.getTypeEnum())) {
			return By.xpath("//textarea|//input[@type='text' or @type='password' or @type='email' or @type='number' or @type='search' or @type='date' or @type='url']");
		} else if(valueBased.contains(attribute.getTypeEnum())) {
			String tagPrefixName = generateValueBasedTagName(attribute);
			return By.xpath("//input["+tagPrefixName+"]");
		} else if(BasicFieldType.DROPDOWN.equals(attribute.getTypeEnum())) {
			return By.xpath("//select");
		} else {
			return By.xpath("//*");
		}
	}

	private String generateValueBasedTagName(Attribute attribute) {
		if(BasicFieldType.CHECKBOX.equals(attribute.getTypeEnum())) {
			return "@type ='checkbox'";
		} else if(BasicFieldType.RADIO.equals(attribute.getTypeEnum())) {
			return "@type='radio'";
		} else {
			return "";
		}
	}

	private String generateContainsXpath(List<String> expectedArray, boolean byValue) {
		StringJoiner sj = new StringJoiner(" or ", "", "");
		String content = byValue ? "@value" : ".";
		for(String expectedValue : expectedArray)
			sj.add("contains(translate("+content+",'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'),'" + expectedValue.toLowerCase()+"')");
		return sj.toString();
	}

	private String getTypeXPathValue(String value) {
		if(value != null && "submit".equalsIgnoreCase(value)) {
			// "submit" also matches button elements with type submit; any other value matches
			// input elements only.
			return "//input[@type='submit'] | //button[@type='submit']";
		} else {
			return "//input[@type='"+value+"']";
		}
	}

	/**
	 * It verifies (validate) the WebElement values for given lists of field identifiers.
	 * All the information present in the field identifier shall match, this is verified in this method.
	 * @param attribute 
	 * 
	 * @param webElement         - WebElement matched for the given locator.
	 * @param locators           - List of locators whose values are compared with the web element.
	 * @return Returns the WebElement that exactly matched for the given string dependents. Otherwise null.
	 * 
	 */
	private WebElement findWebElementByDependentLocators(Attribute attribute, WebElement webElement, List<FieldDetail> locators) {
		boolean isMatched = true;
		for(FieldDetail locator: locators) {
			// Checks stop at the first failing locator; all locators must match. An empty list
			// returns the element unchanged.
			if(!isMatched) {
				break;
			}
			switch (locator.getType().toUpperCase()) {
			case "VALUE" :
				isMatched = isValueMatched(webElement, locator);
				break;
			case "BACKGROUNDCOLOR" :
				isMatched = isBackgroundColorMatched(webElement, locator);
				break;
			case "COLOR" :
				isMatched = isTextColorMatched(webElement, locator);
				break;
			case "ENABLED" :
				isMatched = isEnabled(webElement, locator.getValue());
				break;
			case "VISIBLE" :
				isMatched = isVisible(webElement, locator.getValue());
				break;
			case "WIDTH" :
				isMatched = isWidthMatched(webElement, locator);
				break;
			case "HEIGHT" :
				isMatched = isHeightMatched(webElement, locator);
				break;
			case "INNERTEXT":
				isMatched = isInnerText(webElement, locator);
				break;
			case "X":
				isMatched = isXMatched(webElement, locator);
				break;
			case "Y":
				isMatched = isYMatched(webElement, locator);
				break;
			case "INDEX":
				// INDEX never filters here.
				isMatched = true;
				break;
			case "CONTENT":
				isMatched = getContentResult(attribute, webElement, locator);
				break;
			// An unknown check type rejects the element.
			default:
				logger.debug("No such type : {} handled to find locator.", locator.getType());
				isMatched = false;
			}
		}
		if(isMatched) {
			return webElement;
		}
		return null;
	}

	private boolean getContentResult(Attribute attribute, WebElement webElement, FieldDetail locator) {
		if(BasicFieldType.LINK.equals(attribute.getTypeEnum())) {
			return isInnerText(webElement, locator);
		} else if(BasicFieldType.BUTTON.equals(attribute.getTypeEnum())) {
			// A button matches on either its inner text or its value.
			return isInnerText(webElement, locator)|| isValueMatched(webElement, locator);
		} else if(BasicFieldType.IMAGE.equals(attribute.getTypeEnum())) {
			return isSourceMatched(webElement, locator);
		} else if(BasicFieldType.DROPDOWN.equals(attribute.getTypeEnum())) {
			return isOptionMatched(webElement, locator);
		} else if(valueBased.contains(attribute.getTypeEnum()) || BasicFieldType.TEXTBOX.equals(attribute.getTypeEnum())) {
			return isValueMatched(webElement, locator);
		} else if(BasicFieldType.LABEL.equals(attribute.getTypeEnum())) {
			return getValidElementBasedOnType(webElement, locator);
		} else { //Other attribute types are matched based on innerText.
			return isInnerText(webElement, locator);
		}
	}

	/**
	 * For basic types we will fetch the type value for retrieving the content using attribute value or inner test.
	 * Used for Label type.
	 * @param webElement
	 * @param locator
	 */
	private boolean getValidElementBasedOnType(WebElement webElement, FieldDetail locator) {
		// The type attribute takes precedence over the tag name, so <input type="text"> is
		// compared by value. The switch is case-sensitive, so "Submit" falls to the inner text
		// check.
		String elementType = webElement.getDomAttribute("type");
		if(elementType == null) {
			String tagName = webElement.getTagName().toLowerCase();
			if(tagName.equals("button")) {
				return isInnerText(webElement, locator)|| isValueMatched(webElement, locator);
			} else if(tagName.equals("img")) {
				return isSourceMatched(webElement, locator);
			} else if(tagName.equals("textarea")) {
				return isValueMatched(webElement, locator);
			} else if(tagName.equals("select")) {
				return isOptionMatched(webElement, locator);
			} else {
				return isInnerText(webElement, locator);
			}
		} else {
			switch (elementType) {
			case "submit":
			case "reset":
			case "button":
				return isInnerText(webElement, locator)|| isValueMatched(webElement, locator);
			case "text":
			case "textarea":
			case "checkbox":
			case "radio":
				return isValueMatched(webElement, locator);
			default:
				return isInnerText(webElement, locator);
			}
		}
	}

	private boolean isOptionMatched(WebElement webElement, FieldDetail locator) {
		if(webElement.getTagName().equalsIgnoreCase("select")) {
			Select select = new Select(webElement);
			List<WebElement> listOption = select.getOptions();
			// True as soon as any option's text matches; a non-select element never matches.
			for(WebElement element : listOption) {
				String data = element.getText();
				if(data != null && isInnerText(element, locator))
					return true;
			}
		}
		return false;
	}

	private boolean isSourceMatched(WebElement webElement, FieldDetail locator) {
		String expectedValue = locator.getValue() == null ? "" : locator.getValue();
		// getDomAttribute gives src as written in the markup. A regex must match the whole value
		// and is case-sensitive; otherwise equality is exact.
		String actualValue = webElement.getDomAttribute("src");
		if(actualValue == null) { return false;}
		boolean ret = false;
		if(locator.getRegexInd()) {
			ret = actualValue.matches(expectedValue);
		} else {
			ret = actualValue.equals(expectedValue);
		}
		if(!ret) {
			logMismatch("src", expectedValue, actualValue);
		}
		return ret;
	}

	private boolean isValueMatched(WebElement webElement, FieldDetail locator) {
		String expectedValue = locator.getValue() == null ? "" : locator.getValue();
		String actualValue = webElement.getAttribute("value");
		if(actualValue == null) { return false;}
		boolean ret = false;
		// A raw comparison is tried first, then one with whitespace normalized on both sides. Both
		// ignore case.
		ret = matchContentValue(expectedValue, actualValue, locator.getRegexInd());
		if(!ret) {
			actualValue = CommonUtility.normalizeSpace(actualValue);
			expectedValue = locator.getNormalizedValue();
			ret = matchContentValue(expectedValue, actualValue, locator.getRegexInd());
		}
		if(!ret) {
			logMismatch("value", expectedValue, actualValue);
		}
		return ret;
	}

	private boolean isBackgroundColorMatched(WebElement webElement, FieldDetail locator) {
		return isColorMatched(webElement, "background-color", locator);
	}

	private boolean isTextColorMatched(WebElement webElement, FieldDetail locator) {
		return isColorMatched(webElement, "color", locator);
	}

	/**
	 * Compare the locator color value with the current web element color.
	 *
	 * @param webElement - webelement for which the color property is compared.
	 * @param locator 
	 * @param property - color property (like background-color and color)
	 * @return true if the color matched, otherwise false.
	 */
	private boolean isColorMatched(WebElement webElement, String property, FieldDetail locator) {
		String expectedValue = locator.getValue() == null ? "" : locator.getValue(); //To Avoid Null Pointer
		String actualValue = webElement.getCssValue(property); 
		if(actualValue == null && (expectedValue == null || expectedValue.trim().isEmpty())) {
			return false;
		}
		boolean ret = false;
		if(locator.getRegexInd()) {
			// A regex is matched against the raw CSS value as the browser reports it.
			ret = actualValue.matches((expectedValue));
		} else {
			// Both sides are compared as RGBA, so "#ff0000" equals "rgb(255, 0, 0)".
			// Color.fromString throws IllegalArgumentException for text it cannot parse, including
			// an empty expected value.
			ret = Color.fromString(actualValue).asRgba().equals(Color.fromString(expectedValue).asRgba());			
		}
		if(!ret) {
			logMismatch(property, expectedValue, actualValue);
		}
		return ret;
	}

	private boolean isEnabled(WebElement webElement, String expectedValue) {
		if(expectedValue == null || expectedValue.trim().isEmpty()) {
			logger.warn("Returning isEnabled as false while identifing web element as the expected value is either null or empty. Expected value : {}", expectedValue);
			return false;
		}
		// Only "true" or "false", ignoring case and surrounding spaces, is accepted; anything else
		// makes the check fail.
		Boolean expected = getBooleanValue(expectedValue);
		if(expected == null) {
			logger.warn("Returning isEnabled as false while identifing web element as the expected value is not boolean value. Expected value : {}", expectedValue);
			return false;
		}
		boolean ret = webElement.isEnabled() == expected;
		if(!ret) {
			logMismatch("enable", expectedValue, String.valueOf(webElement.isEnabled()));
		}
		return ret;
	}

	private boolean isVisible(WebElement webElement, String expectedValue) {
		if(expectedValue == null || expectedValue.trim().isEmpty()) {
			logger.warn("Returning isVisible as false while identifing web element as the expected value is either null or empty. Expected value : {}", expectedValue);
			return false;
		}
		Boolean expected = getBooleanValue(expectedValue);
		if(expected == null) {
			logger.warn("Returning isVisible as false while identifing web element as the expected value is not boolean value. Expected value : {}", expectedValue);
			return false;
		}

		// Visibility is tested with isDisplayed.
		boolean ret = webElement.isDisplayed() == expected;
		if(!ret) {
			logMismatch("visible", expectedValue, String.valueOf(webElement.isDisplayed()));
		}
		return ret;
	}

	/**
	 * Returns null for any value other than true or false; the value must not be null.
	 */
	private Boolean getBooleanValue(String value) {
		Boolean ret =  null;
		if(value.trim().equalsIgnoreCase("true")) {
			ret = true;
		}
		if(value.trim().equalsIgnoreCase("false")) {
			ret = false;
		}
		return ret;
	}

	private boolean isWidthMatched(WebElement webElement, FieldDetail locator) {
		return compareWidthOrHeightValue(webElement, "width", locator);
	}

	private boolean isHeightMatched(WebElement webElement, FieldDetail locator) {
		return compareWidthOrHeightValue(webElement, "height", locator);
	}

	private boolean compareWidthOrHeightValue(WebElement webElement, String property, FieldDetail locator) {
		String expectedValue = locator.getValue() == null ? "" : locator.getValue(); //To Avoid Null Pointer;
		String actualValue = null;
		if("width".equals(property)) {
			actualValue = String.valueOf(webElement.getSize().getWidth());
		} else if("height".equals(property)) {
			actualValue = String.valueOf(webElement.getSize().getHeight());
		}
		boolean ret = false;
		if(locator.getRegexInd() && actualValue != null) {
			ret = actualValue.matches(expectedValue);
		} else {
			// Sizes are compared as integer strings, so "100px" does not match a width of 100. A
			// regex such as "1[0-9]{2}" matches 100 to 199.
			ret = expectedValue.equals(actualValue);
		}
		if(!ret) {
			logMismatch(property, expectedValue, actualValue);
		}
		return ret;
	}

	private boolean isInnerText(WebElement webElement, FieldDetail locator) {
		// Every ".*" becomes "(?s).*" so, used as a regex, it spans line breaks: "Total.*" then
		// matches "Total\n42".
		String expectedValue = locator.getValue() == null ? "" : locator.getValue().replace(".*", "(?s).*"); //To Avoid Null Pointer;
		String actualValue = webElement.getAttribute("innerText");
		// Falls back to getText when innerText is null or empty.
		if(actualValue == null || actualValue.isEmpty()) {
			actualValue = webElement.getText();
		}
		boolean ret = false;
		ret = matchContentValue(expectedValue, actualValue, locator.getRegexInd());
		if(!ret) {
			actualValue = CommonUtility.normalizeSpace(actualValue);
			expectedValue = locator.getNormalizedValue();
			ret = matchContentValue(expectedValue, actualValue, locator.getRegexInd());
		}
		if(!ret) {
			logMismatch("inner text", expectedValue, actualValue);
		}
		return ret;
	}

	private boolean matchContentValue(String expectedValue, String actualValue, boolean regexInd) {
		boolean ret = false;
		if(regexInd) {
			// Regex matches are case-insensitive and must cover the whole value.
			Pattern regexPattern = Pattern.compile(expectedValue, Pattern.CASE_INSENSITIVE);
			Matcher stringMathcher = regexPattern.matcher(actualValue);
			ret = stringMathcher.matches();
		} else {
			ret = expectedValue.equalsIgnoreCase(actualValue);
		}
		return ret;
	}

	private boolean isXMatched(WebElement webElement, FieldDetail locator) {
		logger.info("{}", webElement.getLocation().getX());
		return comparePosition("X", locator, String.valueOf(webElement.getLocation().getX()));
	}

	private boolean isYMatched(WebElement webElement, FieldDetail locator) {
		logger.info("{}", webElement.getLocation().getY());
		return comparePosition("Y", locator, String.valueOf(webElement.getLocation().getY()));
	}

	private boolean comparePosition(String property, FieldDetail locator, String actual) {
		String expectedValue = locator.getValue() == null ? "" : locator.getValue(); //To Avoid Null Pointer		
		boolean ret = false;
		if(locator.getRegexInd()) {
			ret = actual.matches(expectedValue);
		} else {
			// Positions are compared as integer pixel strings.
			ret = actual.equals(expectedValue);
		}
		if(!ret) {
			logMismatch(property, expectedValue, actual);
		}
		return ret;
	}

	private void focusElement(WebElement webElement, String expectedValue, Attribute attribute) {
		// A blank value means focus; any text other than "true" in any case disables it.
		boolean focus = expectedValue != null && !expectedValue.trim().isEmpty() ? Boolean.parseBoolean(expectedValue) : true;
		if(focus) {
			browserControls.setFocus(webElement);
		} else {
			logger.info("Disabled focus for the Attribute {}. ", attribute);
		}
	}

	private void disableMouse(WebElement webElement, String expectedValue, Attribute attribute) {
		// A blank value keeps mouse movement; only "true" in any case disables it.
		boolean disableMouse = expectedValue != null && !expectedValue.trim().isEmpty() ? Boolean.parseBoolean(expectedValue) : false;
		if(!disableMouse) {
			browserControls.moveMouse(webElement, attribute);
		} else {
			logger.info("Disabled mouse movement for the attribute. {}", attribute);
		}
	}

	private void replayType(WebElement element, String expectedValue) {
		boolean replayType = expectedValue != null && !expectedValue.trim().isEmpty() ? Boolean.parseBoolean(expectedValue) : true;
		logger.warn("tac:replay was not implemented.");
	}

	private void logMismatch(String property, Object expectedValue, Object actualValue) {
		logger.debug("There is a mismatch in comparing \"{}\" to identify web element. Expected : {} , Actual : {}", property, expectedValue, actualValue);
	}

	/**
	 * Perform the action locators for the matching attribute. 
	 * @param locators
	 * @param attribute 
	 */
	private void performActionLocators(WebElement webElement, List<FieldDetail> locators, Attribute attribute) {
		if (locators != null && webElement != null) {
			// Action locators run only during data entry; focus is set before the mouse is moved.
			if (FrameworkPhase.DATA_ENTRY.equals(phase)) {
				logger.debug("Performing Action field identifiers:");
				focusElement(webElement, seleniumUtility.getFieldIdentifierValue(locators, "tac:focus"), attribute);
				disableMouse(webElement, seleniumUtility.getFieldIdentifierValue(locators, "tac:disablemouse"), attribute);
			} else {
				logger.debug("As framework phase is {}, skipping the action locators : {}", phase, locators);
			}
		}
	}

	public void reset() {
		isProcessed = false;
		webElement = null;
		webElementsList = new ArrayList<WebElement>();
		// The wait flag is static, so clearing it here affects every locator.
		setWaitForAttribute(false);
	}

}
