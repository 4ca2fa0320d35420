/*
 * Runs the Selenium "spy" features by passing spy attribute descriptions to page scripts through
 * SeleniumJavascriptExecutor and turning the returned maps into TacAttributeResult and
 * NewSpyAttribute objects. Those results are merged into CustomFieldAttribute records that say
 * which attribute groups were identified and which page elements are new. Two polling loops, spy
 * and reconcile, each run on their own thread, are gated by a volatile stop flag and a 30-minute
 * limit, and push batches through WebSocketService. Starting either loop first stops and joins the
 * previous thread, and the caller then blocks until the new thread ends. Other entry points read
 * values from found elements, feed test data into them, and highlight or count elements for one
 * locator.
 */
package com.syvira.tac.framework.selenium.spyImplementation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.spy.service.SpyRunServiceImpl;
import com.syvira.tac.agent.spyController.WebSocketService;
import com.syvira.tac.agent.util.SpyConstants;
import com.syvira.tac.attributemap.AttributeMapper;
import com.syvira.tac.attributemap.CustomFieldAttribute;
import com.syvira.tac.attributemap.FieldIdentifier;
import com.syvira.tac.attributemap.NewSpyAttribute;
import com.syvira.tac.attributemap.ObjectSpyResult;
import com.syvira.tac.attributemap.ReconcileAttributes;
import com.syvira.tac.attributemap.ReconcileResult;
import com.syvira.tac.attributemap.SpyGetElementsRequest;
import com.syvira.tac.attributemap.TacAttributeResult;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.CustomElement;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.SpyAttribute;
import com.syvira.tac.common.dto.SpyAttributeElementDTO;
import com.syvira.tac.common.dto.TransactionAttrDefaultValueDTO;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.exception.SeleniumExceptionHandler;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.PageObjectHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SelectorGenerator;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumJavascriptExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumUtility;
import com.syvira.tac.spyExecutor.SpyExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component with no scope given, so it is a singleton by default and every caller shares
 * the thread fields and stop flags below.
 */
@Component
public class SpyElementsHandler {

	@Autowired
	SelectorGenerator xPathGenerator;

	@Autowired
	SeleniumAttributeHandler seleniumAttributeHandler;

	@Autowired
	SeleniumUtility seleniumUtility;

	@Autowired
	BrowserControls browserControls;

	@Autowired
	SpyExecutor spyExecutor;
	
	@Autowired
	SeleniumJavascriptExecutor seleniumJavascriptExecutor;

	@Autowired
	SeleniumCommonExecutor seleniumCommonExecutor;

	@Autowired
	SeleniumExceptionHandler seleniumExceptionHandler;

	@Autowired
	PageObjectHandler pageObjectHandler;

	@Autowired
	SpyRunServiceImpl spyRunServiceImpl;

	@Autowired
	SpyConstants spyConstants;

	@Autowired
	WebSocketService webSocketService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SpyElementsHandler.class);

	/**
	 * Copied into TAG_NAME_LIST by the static initializer below.
	 */
	static final String[] TAG_NAMES = { "input", "button", "a", "select", "textarea", "img", "iframe", "frame" };
	static final List<String> TAG_NAME_LIST = new ArrayList<>();

	/**
	 * Set by runSpyThread and read by stopSpyThread, which joins it before a new spy loop replaces
	 * it.
	 */
	private Thread spyThread;
	/**
	 * Set by startReconcileThread and read by stopReconcileThread in the same way as spyThread.
	 */
	private Thread reconcileThread;

	/**
	 * A value of true means no loop should run. Each loop checks its flag before every poll, so
	 * setting it ends the loop after the current poll, and after the 5-second sleep for the
	 * reconcile loop. The flags are volatile so that a write from another thread is seen by the
	 * worker thread.
	 */
	private volatile boolean stopSpyFlag = true;
	private volatile boolean stopReconcileFlag = true;

	/**
	 * 30 minutes, or 1,800,000 ms, measured from when a loop started.
	 */
	private static final long SPY_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(30);

	/**
	 * These are compared with upper-cased type values in setFieldTypeByInputType, so every entry
	 * must be upper case.
	 */
	List<String> TEXTBOX_TYPES = Arrays.asList("PASSWORD", "EMAIL", "SEARCH", "NUMBER", "DATE", "URL", "TEXT");
	List<String> BUTTON_TYPES = Arrays.asList("BUTTON", "SUBMIT", "RESET");

	static {
		TAG_NAME_LIST.addAll(Arrays.asList(TAG_NAMES));
	}


	/**
	 * Highlights spy attributes in the browser and maps the results back into
	 * spy elements.
	 *
	 * @param spyAttributesDTOs   The list of spy attributes to highlight.
	 * @param finalConditionIndex Not used.
	 * @param isSpyConfig         Whether the script should return the matched
	 *                            elements.
	 * @return A list of highlighted elements as CustomFieldAttribute objects.
	 */
	public List<CustomFieldAttribute> highlightSpyAttributes(List<SpyAttribute> spyAttributesDTOs,
			Integer finalConditionIndex, boolean isSpyConfig) {
		// This list is filled and returned by mapAttributeResults. Attributes that have no script
		// result with a matching id are left out.
		List<CustomFieldAttribute> spyElementList = new ArrayList<>();
		List<Map<String, Object>> inputMapList = AttributeMapper.toAttributeMaps(spyAttributesDTOs);
		LOGGER.info(">>>>>> Generated NameTypeAndLocatorsMapsList : {}", inputMapList);

		// The script highlights the matches and returns one map per attribute with its id, group
		// counts, elements and fetched identifiers.
		List<Map<String, Object>> jsonResult = seleniumJavascriptExecutor.performSpyHighlightElement(inputMapList, isSpyConfig);
		List<TacAttributeResult> spyTacAttributeResultDTOList = toTacAttributeResults(jsonResult);
		LOGGER.info(">>>>>> Result received from js :{} , after Mapping :{}", jsonResult, spyTacAttributeResultDTOList);

		spyElementList = mapAttributeResults(spyAttributesDTOs, spyTacAttributeResultDTOList, spyElementList);

		return spyElementList;
	}

	/**
	 * Builds one CustomFieldAttribute for each attribute whose id appears in the results, in
	 * attribute order. A group is marked identified only when its list position equals its
	 * groupNum and its elementsCount is positive. For example, groups [{groupNum:0,
	 * elementsCount:2}, {groupNum:1, elementsCount:0}] mark only group 0 and set isFound. An
	 * attribute with no matching result adds nothing. The given list is appended to and returned.
	 */
	private List<CustomFieldAttribute> mapAttributeResults(List<SpyAttribute> spyAttributesDTOs,
			List<TacAttributeResult> spyTacAttributeResultDTOList, List<CustomFieldAttribute> spyElementList) {
		for (SpyAttribute spyAttributeDTO : spyAttributesDTOs) {
			CustomFieldAttribute spyElement = new CustomFieldAttribute();
			try {
				Optional<TacAttributeResult> tacAttributeResult = findResultById(spyTacAttributeResultDTOList,
						spyAttributeDTO.getId());
				LOGGER.info(">>>>>> fetched SpyTACAttributeDTOById  for SpyAttribute ID {} : {}",
						spyAttributeDTO.getId(), tacAttributeResult);
				if (tacAttributeResult.isPresent()) {
					TacAttributeResult spyTacAttributeResultDTO = tacAttributeResult.get();
					// The element and the custom identifiers are copied only when the script
					// reported groups. The absolute XPaths and the attribute itself are set for
					// every matched result.
					if (spyTacAttributeResultDTO.getGroupCounts() > 0) {
						List<Map<String, Object>> groups = spyTacAttributeResultDTO.getGroups();
						for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
							Map<String, Object> groupMap = groups.get(groupIndex);
							int elementGroupIndex = CommonUtility
									.getInt(groupMap.getOrDefault("groupNum", 0));
							if (elementGroupIndex == groupIndex) {
								int elementCount = CommonUtility.getInt(groupMap.getOrDefault("elementsCount", 0));
								if (elementCount > 0) {

									// This indexes the attribute's own group list by the result's
									// group position, so the attribute needs a group at every
									// index the script reports. The caller's SpyAttribute is
									// changed in place.
									spyAttributeDTO.getGroup().get(groupIndex).setIdentified(true);
									if (!spyElement.getIsFound()) {
										spyElement.setIsFound(true);
									}
								}
							}
						}
						if (spyTacAttributeResultDTO.getElements().size() > 0) {
							spyElement.setElement(spyTacAttributeResultDTO.getElements().get(0));
						}
						if (!CommonUtility.isEmpty(spyTacAttributeResultDTO.getFieldIdentifierFetchedList())) {
							spyElement.setCustomElementAttributes(spyTacAttributeResultDTO.getFieldIdentifierFetchedList());
						}
					}
					spyElement.setAbsXpath(spyTacAttributeResultDTO.getAbsXpath());
					spyElement.setAttribute(spyAttributeDTO);
					spyElementList.add(spyElement);
				}
			} catch (Exception e) {
				// Only the cause is checked. A NoSuchElementException thrown directly, rather than
				// as a cause, goes to the rethrow branch.
				Object errorCheck = e.getCause();
				if (errorCheck instanceof NoSuchElementException) {
					LOGGER.info("Attribute Not Found:{} ", spyAttributeDTO.getName(), e);
					spyElement.setIsFound(false);
				} else {
					throw e;
				}
			}
		}
		return spyElementList;
	}

	/**
	 * Reconciles web elements based on the provided criteria, comparing the
	 * current page elements with the previously fetched ones. It identifies new
	 * additions, removals, and existing elements.
	 *
	 * @param spyAttributesDTOs          The list of spy attributes to be
	 *                                   reconciled.
	 * @param spyGetElementsDTO          The DTO containing parameters for
	 *                                   fetching elements.
	 * @param previousFetchedObjectMap   The list of previously fetched spy
	 *                                   elements for comparison.
	 * @param fetchedCustomAttributeList The spy elements to reconcile against.
	 * @throws Exception If cloning the added elements fails.
	 */
	public Map<String, Object> reconcileSpyElements(List<SpyAttribute> spyAttributesDTOs,
			SpyGetElementsRequest spyGetElementsDTO, List<CustomFieldAttribute> previousFetchedObjectMap,
			List<CustomFieldAttribute> fetchedCustomAttributeList) throws Exception {
		List<CustomFieldAttribute> spyElementList = new ArrayList<>();

		spyGetElementsDTO.getParameterCondtion();

		String parameterValue = spyGetElementsDTO.getParameterValue();

		List<String> tagList = new ArrayList<>();
		List<String> propertyList = new ArrayList<>();

		// Splits the comma-separated filter into plain tag names and "*[...]" property entries,
		// using the same rules as startSpy.
		splitParameterValues(tagList, propertyList, parameterValue);

		List<Map<String, Object>> nameTypeAndLocatorsMapList = AttributeMapper.toAttributeMaps(spyAttributesDTOs);
		LOGGER.info(">>>>>> Generated NameTypeAndLocatorsMapsList : {}", nameTypeAndLocatorsMapList);
		// assignFieldTypes sets field types in place on both input lists before they are turned
		// into maps, so the caller's objects come back with types set.
		List<Map<String, Object>> previousFetchedObjectMapList = AttributeMapper
				.toCustomAttributeMaps(assignFieldTypes(previousFetchedObjectMap));
		List<Map<String, Object>> fetchedCustomAttributeMapList = AttributeMapper
				.toCustomAttributeMaps(assignFieldTypes(fetchedCustomAttributeList));
		// The script compares the configured attributes, the previous snapshot and the current
		// one, and returns existingAttributes, added and removed.
		Map<String, Object> reconcileJsonMapResult = seleniumJavascriptExecutor.reconcileElements(nameTypeAndLocatorsMapList,
				previousFetchedObjectMapList, fetchedCustomAttributeMapList);
		ReconcileResult reconcileResult = toReconcileResult(reconcileJsonMapResult);
		List<TacAttributeResult> spyTacAttributeResultDTOList = toTacAttributeResults(
				reconcileResult.getExistingAttributes());
		spyElementList = mapAttributeResults(spyAttributesDTOs, spyTacAttributeResultDTOList, spyElementList);
		Map<String, Object> allObjectFetchedMap = new HashMap<>();

		List<CustomFieldAttribute> newElementsCustomAttributeDTOs = toSpyElements(
				toNewAttributes(reconcileResult.getAdded()));
		// Removed entries are taken straight from the script's raw map, without the conversion
		// that the added and existing entries get.
		List<CustomFieldAttribute> removedElementsCustomAttributeDTOs = (List<CustomFieldAttribute>) reconcileJsonMapResult
				.get("removed");

		List<CustomFieldAttribute> clonedNewElements;
		try {
			// The Jackson round trip makes the returned added elements separate objects from the
			// ones built just above.
			clonedNewElements = cloneSpyElements(newElementsCustomAttributeDTOs);
		} catch (Exception e) {

			throw e;
		}

		// The returned map has exactly three keys: added (cloned and typed), existing (matched
		// attributes) and removed.
		allObjectFetchedMap.put("added", assignFieldTypes(clonedNewElements));
		allObjectFetchedMap.put("existing", spyElementList);
		allObjectFetchedMap.put("removed", removedElementsCustomAttributeDTOs);
		return allObjectFetchedMap;
	}


	/**
	 * Deep-copies the list by writing it to JSON and reading it back with Jackson. Only properties
	 * that Jackson both writes and reads survive the copy. A failure is logged and rethrown, and
	 * the copy gets field types assigned before it is returned.
	 */
	public List<CustomFieldAttribute> cloneSpyElements(List<CustomFieldAttribute> customSpyAttributeDTO) throws Exception {
		List<CustomFieldAttribute> clonedSpyAttributeDTO = new ArrayList<>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(customSpyAttributeDTO);
			clonedSpyAttributeDTO = mapper.readValue(json, new TypeReference<List<CustomFieldAttribute>>() {
			});
		} catch (Exception e) {
			LOGGER.error("Error occured while JsonParsing: ", e);
			throw e;
		}
		return assignFieldTypes(clonedSpyAttributeDTO);
	}

	/**
	 * Sets fieldType on each element in place and returns the same list. Identifiers of type
	 * TAGNAME map by tag and those of type TYPE map by input type, and a later match overwrites an
	 * earlier one. For example, [tagname=input, type=checkbox] gives CHECKBOX, [tagname=a] gives
	 * LINK and [tagname=div] gives LABEL. Elements whose identifier list is null or empty are left
	 * untouched.
	 */
	public List<CustomFieldAttribute> assignFieldTypes(List<CustomFieldAttribute> spyElementList) {
		for (int spyElementIndex = 0; spyElementIndex < spyElementList.size(); spyElementIndex++) {
			List<FieldIdentifier> customElements = spyElementList.get(spyElementIndex).getCustomElementAttributes();
			if (customElements != null) {
				for (int i = 0; i < customElements.size(); i++) {
					final CustomFieldAttribute spyElement = spyElementList.get(spyElementIndex);
					spyElement.getCustomElementAttributes().forEach(attribute -> {
						String attributeType = attribute.getType().toUpperCase();
						String attributeValue = attribute.getValue().toUpperCase();
						if (attributeType.equals("TAGNAME")) {
							setFieldTypeByTagName(spyElement, attributeValue);
						} else if (attributeType.equals("TYPE")) {
							setFieldTypeByInputType(spyElement, attributeValue);
						}
					});
					// The LABEL fallback applies only when no earlier pass or mapping set a type.
					// A type that is already set is kept.
					if (spyElement.getFieldType() == null) {
						spyElement.setFieldType("LABEL");
					}
				}
			}
		}
		return spyElementList;
	}

	/**
	 * Receives an upper-cased value. Unlisted types such as FILE leave the field type as it was.
	 */
	private void setFieldTypeByInputType(final CustomFieldAttribute spyElement, String attributeValue) {
		if (TEXTBOX_TYPES.contains(attributeValue)) {
			spyElement.setFieldType("TEXTBOX");
		} else if (BUTTON_TYPES.contains(attributeValue)) {
			spyElement.setFieldType("BUTTON");
		} else if (attributeValue.equals("RADIO")) {
			spyElement.setFieldType("RADIO");
		} else if (attributeValue.equals("CHECKBOX")) {
			spyElement.setFieldType("CHECKBOX");
		}
	}

	/**
	 * INPUT has no mapping here, so an input element gets its type only from a TYPE identifier,
	 * handled by setFieldTypeByInputType.
	 */
	private void setFieldTypeByTagName(final CustomFieldAttribute spyElement, String attributeValueUpperCase) {
		if (attributeValueUpperCase.equals("A")) {
			spyElement.setFieldType("LINK");
		} else if (attributeValueUpperCase.equals("BUTTON")) {
			spyElement.setFieldType("BUTTON");
		} else if (attributeValueUpperCase.equals("IMG")) {
			spyElement.setFieldType("IMAGE");
		} else if (attributeValueUpperCase.equals("SELECT")) {
			spyElement.setFieldType("DROPDOWN");
		} else if (attributeValueUpperCase.equals("TEXT") || attributeValueUpperCase.equals("TEXTAREA")) {
			spyElement.setFieldType("TEXTBOX");
		}
	}

	/**
	 * Marks both loops as stopped. A running loop exits at its next flag check, and startSpy calls
	 * this before it builds a new run.
	 */
	public void resetSpyFlags() {
		stopReconcileFlag = true;
		stopSpyFlag = true;
	}

	/**
	 * Starts the spy thread that finds the page elements and sends them over
	 * the web socket.
	 *
	 * @param spyAttributesDTOs        The list of spy attributes to look for.
	 * @param spyGetElementsDTO        The DTO containing parameters for fetching
	 *                                 elements.
	 */
	public void startSpy(List<SpyAttribute> spyAttributesDTOs, SpyGetElementsRequest spyGetElementsDTO) {
		// Any exception, including one from the blocking runSpyThread call, is logged here and not
		// passed to the caller.
		try {
			resetSpyFlags();
			String parameterCondtion = spyGetElementsDTO.getParameterCondtion();
			String parameterValue = spyGetElementsDTO.getParameterValue();
			List<String> tagList = new ArrayList<>();
			List<String> propertyList = new ArrayList<>();
			// Filter-only mode needs both a non-empty parameter value and a condition equal to
			// "filterBy", ignoring case.
			boolean filterOnly = !CommonUtility.isEmpty(parameterValue)
					&& parameterCondtion.equalsIgnoreCase("filterBy");
			splitParameterValues(tagList, propertyList, parameterValue);
			// Tags come first and then properties. For example, "input,[title]" becomes ["input",
			// "*[title]"].
			List<String> reconcileConfigurationList = Stream.concat(tagList.stream(), propertyList.stream())
					.collect(Collectors.toList());
			List<Map<String, Object>> nameTypeAndLocatorsMapList = AttributeMapper
					.toAttributeMaps(spyAttributesDTOs);
			LOGGER.info(">>>>>> Generated NameTypeAndLocatorsMapsList : {}", nameTypeAndLocatorsMapList);
			runSpyThread(nameTypeAndLocatorsMapList, reconcileConfigurationList, filterOnly, spyAttributesDTOs);
		} catch (Exception e) {
			LOGGER.error("Error in thread processing: ", e);
		}
	}

	/**
	 * Sets the stop flag and waits for the running spy thread to finish. If no thread is alive,
	 * nothing is done. An interrupt while waiting restores the thread's interrupt status.
	 */
	public void stopSpyThread() {
		if (spyThread != null && spyThread.isAlive()) {
			LOGGER.info("Stopping existing spyThread.");
			stopSpyFlag = true;
			try {
				spyThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Replaces any running spy loop with a new one and then joins it, so the caller blocks until
	 * the loop finishes, is stopped from another thread through stopSpyThread, times out or fails.
	 * Each poll passes the previous batch's endIndex and spyCountIndex back to the script, so the
	 * scan goes on from where the last batch ended.
	 */
	public void runSpyThread(List<Map<String, Object>> nameTypeAndLocatorsMapList,
			List<String> reconcileConfigurationList, boolean filterOnly, List<SpyAttribute> spyAttributesDTOs) {
		final Object lock = new Object();
		stopSpyThread();
		stopSpyFlag = false;
		spyThread = new Thread(() -> {
			try {
				long startTime = System.currentTimeMillis();
				boolean spyFindAllInProgress = true;
				long spyLastFoundElementsSize = 0;
				long endIndex = 0;
				long spyCountIndex = 0;

				// Fetch the page elements batch by batch until the search ends, is stopped or times out
				while ((spyFindAllInProgress || spyLastFoundElementsSize >= 0) && !stopSpyFlag) {
					// The timeout is measured from the start of this loop, and it returns without
					// logging.
					if (System.currentTimeMillis() - startTime > SPY_TIMEOUT_MILLIS) {
						return;
					}

					Map<String, Object> allObjectFetchedMap = (Map<String, Object>) seleniumJavascriptExecutor.spyFindAllElements(
							nameTypeAndLocatorsMapList, reconcileConfigurationList, filterOnly, endIndex, spyCountIndex);
					List<CustomFieldAttribute> mappedResults = mapSpyResults(spyAttributesDTOs, allObjectFetchedMap);

					// Every batch is pushed to the web socket, including a batch with no matches,
					// before the completion test runs.
					webSocketService.sendSpyElements(mappedResults);
					synchronized (lock) {
						// These casts need the script to return a Boolean and Long values. Any
						// other numeric type throws ClassCastException, which the catch below
						// logs, and the loop ends.
						spyFindAllInProgress = (boolean) allObjectFetchedMap.get("spyFindAllInProgress");
						spyLastFoundElementsSize = (long) allObjectFetchedMap.get("spyLastFoundElementsSize");
						endIndex = (long) allObjectFetchedMap.get("endIndex");
						spyCountIndex = (long) allObjectFetchedMap.get("spyCountIndex");
						// For example, with progress false and lastFound 120, an endIndex of 120
						// exits, while an endIndex of 100 runs one more poll.
						if (!spyFindAllInProgress && endIndex >= spyLastFoundElementsSize) {
							LOGGER.info("Exit from spyThread - stopped.");
							return;
						}
					}
					// There is a 50 ms pause between polls of the page script.
					Thread.sleep(50);
				}
			} catch (Exception e) {
				LOGGER.error("Error during thread execution: ", e);
			}
		});
		spyThread.start();
		try {
			spyThread.join();
		} catch (InterruptedException e) {
			LOGGER.error("Thread interrupted: ", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the matched attributes first, in attribute order, followed by the newly found
	 * elements in the order the script returned them. Field types are not assigned here.
	 */
	public List<CustomFieldAttribute> mapSpyResults(List<SpyAttribute> spyAttributesDTOs, Map<String, Object> spyTacAttributeResultDTOList) {
		ReconcileResult reconcileResult = toReconcileResult(spyTacAttributeResultDTOList);
		List<CustomFieldAttribute> spyElementList = new ArrayList<>();
		List<TacAttributeResult> existingResults = toTacAttributeResults(reconcileResult.getExistingAttributes());
		spyElementList = mapAttributeResults(spyAttributesDTOs, existingResults, spyElementList);
		List<NewSpyAttribute> addedSpyNewAttributeDTO = toNewAttributes(reconcileResult.getAdded());
		List<CustomFieldAttribute> addedCustomSpyAttributeDTO = toSpyElements(addedSpyNewAttributeDTO);

		spyElementList.addAll(addedCustomSpyAttributeDTO);
		return spyElementList;
	}

	/**
	 * New elements carry no SpyAttribute, are marked found and have the option "newAttribute",
	 * which sets them apart from the records built by mapAttributeResults. Their uniqueId comes
	 * from the script, with 0 used when it is missing.
	 */
	public List<CustomFieldAttribute> toSpyElements(List<NewSpyAttribute> spyNewAttributeDTOs) {
		List<CustomFieldAttribute> spyElementList = new ArrayList<>();
		for (NewSpyAttribute newSpyAttributeDTO : spyNewAttributeDTOs) {
			CustomFieldAttribute spyElement = new CustomFieldAttribute();

			spyElement.setAttribute(null);

			spyElement.setIsFound(true);
			spyElement.setElement(newSpyAttributeDTO.getElement());
			spyElement.setOption("newAttribute");
			spyElement.setCustomElementAttributes(newSpyAttributeDTO.getFieldIdentifierFetchedList());
			spyElement.setAbsXpath(newSpyAttributeDTO.getAbsXpath());

			spyElement.setUniqueId(newSpyAttributeDTO.getUniqueId());
			spyElementList.add(spyElement);
		}
		return spyElementList;
	}

	public void clearEvents() {
		seleniumJavascriptExecutor.clearEvent();
	}

	public void clearElements() {
		seleniumJavascriptExecutor.clearElement();
	}

	/**
	 * Works the same way as stopSpyThread, but for the reconcile loop and its flag.
	 */
	public void stopReconcileThread() {
		if (reconcileThread != null && reconcileThread.isAlive()) {
			LOGGER.info("Stopping existing spyThread.");
			stopReconcileFlag = true;
			try {
				reconcileThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Replaces any running reconcile loop and blocks the caller until it ends. Each poll collects
	 * the elements captured by the object spy, rebuilds them as new-element records, copies and
	 * types them, and reconciles them through SpyRunServiceImpl. The loop ends on the stop flag,
	 * the 30-minute limit, an interrupt or a JsonProcessingException. Other runtime exceptions are
	 * not caught by this lambda.
	 */
	public void startReconcileThread(ReconcileAttributes spyReconcileAttributes) {
		stopReconcileThread();
		stopReconcileFlag = false;

		reconcileThread = new Thread(() -> {
			try {
				long startTime = System.currentTimeMillis();
				Map<String, Object> allObjectFetchedMap = null;

				while (!stopReconcileFlag) {
					if ((stopReconcileFlag && allObjectFetchedMap != null)
							|| System.currentTimeMillis() - startTime > SPY_TIMEOUT_MILLIS) {
						LOGGER.info("Thread interrupted, stopping WebDriver calls.");
						return;
					}
					
					// Fetch the elements captured by the object spy
					ObjectSpyResult objectSpyResult = toObjectSpyResult(seleniumJavascriptExecutor.stopObjectSpy());
					
					List<Map<String, Object>> allNewAttributeList = objectSpyResult.getElements();
					// Only the captured elements are used from the object spy result.
					List<CustomFieldAttribute> spyElementList = toSpyElements(toNewAttributes(allNewAttributeList));

					// The JSON round trip keeps only the properties Jackson both writes and reads.
					ObjectMapper mapper = new ObjectMapper();
					String json = mapper.writeValueAsString(spyElementList);
					List<CustomFieldAttribute> fetchedCustomAttributeDTO = mapper.readValue(json,
							new TypeReference<List<CustomFieldAttribute>>() {
							});
					// runReconcile returns null when the service call fails, and no result is
					// sent for that poll.
					allObjectFetchedMap = runReconcile(assignFieldTypes(fetchedCustomAttributeDTO), spyReconcileAttributes);
					if (allObjectFetchedMap != null) {
						webSocketService.sendReconcileResult(allObjectFetchedMap);
					}
					// Polls are 5 seconds apart, and a stop request is seen only after this sleep.
					Thread.sleep(5000);
				}				
			} catch (InterruptedException e) {
				LOGGER.info("Spy thread interrupted, stopping execution.");
				Thread.currentThread().interrupt();
			} catch (JsonProcessingException e) {
				LOGGER.error("Exception in spy thread: ", e);
			}
		});
		reconcileThread.start();
		try {
			reconcileThread.join();
		} catch (InterruptedException e) {
			LOGGER.error("Thread interrupted: ", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The service receives a Jackson copy, so it cannot change the caller's list. JSON errors
	 * propagate, while service errors are logged and give null.
	 */
	public Map<String, Object> runReconcile(List<CustomFieldAttribute> res, ReconcileAttributes spyReconcileAttributes)
			throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> resultMap = null;
		String json = mapper.writeValueAsString(res);
		List<CustomFieldAttribute> item = mapper.readValue(json, new TypeReference<List<CustomFieldAttribute>>() {
		});

		try {
			// The options and the spy element are passed on unchanged from the ReconcileAttributes
			// given when the thread started.
			resultMap = spyRunServiceImpl.reconcileElements(spyReconcileAttributes.getreconcileElementsOptions(),
					 item, spyReconcileAttributes.getSpyElement());
		} catch (Exception e) {
			LOGGER.error("Error occured while reconciling elements: ", e);
		}
		return resultMap;
	}

	/**
	 * Keys each element by its list position, so three elements give item0, item1 and item2, and
	 * an empty list gives an empty map. Because this is a HashMap, iterating the keys does not
	 * follow list order.
	 */
	public Map<String, Object> toItemMap(List<CustomFieldAttribute> customSpyAttributeDTO) {
	    Map<String, Object> resultMap = new HashMap<>();
	    for (int i = 0; i < customSpyAttributeDTO.size(); i++) {
	        resultMap.put("item" + i, customSpyAttributeDTO.get(i));
	    }
	    return resultMap;
	}
		
	/**
	 * Highlights with isSpyConfig set to true so the script returns the matched elements, then
	 * reads the current value of each found element. A read error is stored as that element's
	 * failure reason and the loop goes on. Elements that are not found, or whose value is empty,
	 * get no application data.
	 */
	public List<CustomFieldAttribute> fetchSpyElements(List<SpyAttribute> spyAttributesDTOs,
			Integer finalConditionIndex) {
		List<CustomFieldAttribute> spyElementList = new ArrayList<>();

		List<CustomFieldAttribute> highlightedSpyAttributeDTOList = highlightSpyAttributes(spyAttributesDTOs,
				finalConditionIndex, true);
		for (CustomFieldAttribute spyAttributeDTO : highlightedSpyAttributeDTOList) {
			if (spyAttributeDTO.getIsFound()) {
				try {
					String applicationData = readElementValue(spyAttributeDTO.getElement(), spyAttributeDTO.getAttribute());
					if (!CommonUtility.isEmpty(applicationData)) {
						Object data = resolveApplicationData(spyAttributeDTO.getAttribute(), applicationData);
						spyAttributeDTO.setApplicationData(data);
					}
				} catch (Exception e) {
					spyAttributeDTO.setFailureReason(seleniumExceptionHandler.getErrorReason(e));
				}
			}
		}
		spyElementList.addAll(highlightedSpyAttributeDTOList);

		return spyElementList;
	}

	/**
	 * Textbox values are returned as plain strings. For other types, the first default value whose
	 * label equals the read text, ignoring case, is returned. If there is none, a new default with
	 * the read text as both label and value is created, marked standard, and appended to the
	 * attribute's own list. For example, reading "Maybe" against the defaults [Yes, No] adds a
	 * third entry, and a later read of "maybe" matches it.
	 */
	private Object resolveApplicationData(SpyAttribute spyAttributeDTO, String applicationData) {
		if (BasicFieldType.TEXTBOX.equals(spyAttributeDTO.getTypeEnum())) {
			return applicationData;
		}
		List<TransactionAttrDefaultValueDTO> defaultValues = spyAttributeDTO.getTransactionAttrDefaultValue();

		for (TransactionAttrDefaultValueDTO defaultValueDTO : defaultValues) {
			if (defaultValueDTO.getDefaultLabel() != null
					&& defaultValueDTO.getDefaultLabel().equalsIgnoreCase(applicationData)) {
				return defaultValueDTO;
			}
		}

		TransactionAttrDefaultValueDTO newDefaultValueDTO = new TransactionAttrDefaultValueDTO();
		newDefaultValueDTO.setDefaultLabel(applicationData);
		newDefaultValueDTO.setDefaultValue(applicationData);
		newDefaultValueDTO.setStandardValueInd(true);

		defaultValues.add(newDefaultValueDTO);
		spyAttributeDTO.setTransactionAttrDefaultValue(defaultValues);
		return newDefaultValueDTO;
	}

	/**
	 * Produces one result per attribute in input order, and an error on one attribute does not
	 * stop the others. Each element is resolved through PageObjectHandler in the SPY_ACTIVITY
	 * phase, highlighted as "feed" and then given the data keyed by the attribute id. A missing
	 * map entry passes null data. A feed counts as performed only when no failure reason was
	 * recorded.
	 */
	public List<CustomFieldAttribute> feedSpyData(List<SpyAttribute> spyAttributeDTOs,
			Map<Integer, String> spyTestDatMap) {
		List<CustomFieldAttribute> dataFeedResultDTOs = new ArrayList<>();
		// All highlights are cleared first, so only the fields fed in this run stay highlighted.
		seleniumJavascriptExecutor.clearAllHighlight();
		for (SpyAttribute spyAttributeDTO : spyAttributeDTOs) {
			String reason = null;
			CustomFieldAttribute dataFeedResultDTO = new CustomFieldAttribute();
			try {
				SpyAttributeElementDTO spyAttributeElementDTO = pageObjectHandler.getSpyAttributeElement(spyAttributeDTO,
						FrameworkPhase.SPY_ACTIVITY);
				Attribute attribute = spyAttributeElementDTO.getAttribute();
				String data = spyTestDatMap.get(spyAttributeDTO.getId());

				if (spyAttributeElementDTO.getElement() == null) {
					reason = "Attribute Not Found";
				} else {
					dataFeedResultDTO.setIsFound(true);

					if (attribute != null) {
						// Marks the group that the page object lookup identified, which changes
						// the caller's SpyAttribute.
						spyAttributeDTO.getGroup().get(attribute.getIdentifiedGroupIndex()).setIdentified(true);
					}
					browserControls.highlightElements(spyAttributeElementDTO.getElement(), "feed", spyAttributeDTO);
					seleniumAttributeHandler.performAction(spyAttributeElementDTO.getElement(), spyAttributeDTO, data,
							FrameworkPhase.SPY_ACTIVITY);
				}
			} catch (Exception e) {
				reason = seleniumExceptionHandler.getErrorReason(e);
			}
			if (!CommonUtility.isEmpty(reason)) {
				dataFeedResultDTO.setDataFeedPerformed(false);
				dataFeedResultDTO.setFailureReason(reason);
			} else {
				dataFeedResultDTO.setDataFeedPerformed(true);
			}
			dataFeedResultDTO.setAttribute(spyAttributeDTO);
			dataFeedResultDTOs.add(dataFeedResultDTO);
		}
		LOGGER.info("DataFeed results: {}", dataFeedResultDTOs);
		return dataFeedResultDTOs;
	}

	/**
	 * Only TEXTBOX, RADIO, CHECKBOX and DROPDOWN fields produce a value, and other types return
	 * null. A dropdown gives the text of its first selected option. A checkbox gives "check" or an
	 * empty string. A textbox gives its value attribute.
	 */
	private String readElementValue(WebElement element, SpyAttribute spyAttributeDTO) {
		String applicationData = null;
		if (Arrays.asList(BasicFieldType.TEXTBOX, BasicFieldType.RADIO, BasicFieldType.CHECKBOX,
				BasicFieldType.DROPDOWN).contains(spyAttributeDTO.getTypeEnum())) {
			if (spyAttributeDTO.getTypeEnum().equals(BasicFieldType.DROPDOWN)) {
				applicationData = new Select(element).getFirstSelectedOption().getText();
			} else if (spyAttributeDTO.getTypeEnum().equals(BasicFieldType.RADIO)) {
				// A radio group is looked up again by the attribute's locators rather than read
				// from the single element. The loop does not stop at a match, so the last selected
				// option's value wins.
				List<WebElement> elementList = seleniumAttributeHandler.findWebElements(spyAttributeDTO);
				for (int index = 0; index < elementList.size(); index++) {
					if (elementList.get(index).isSelected()) {
						applicationData = elementList.get(index).getAttribute("value");
					}
				}
			} else if (spyAttributeDTO.getTypeEnum().equals(BasicFieldType.CHECKBOX)) {
				applicationData = element.isSelected() ? "check" : "";
			} else {
				if (element != null) {
					applicationData = element.getAttribute("value");
				}
			}
		}
		return applicationData;
	}

	/**
	 * Wraps the single locator as one locator set on a temporary attribute with id 0, and sends it
	 * with the given spy element (after types are assigned) to the highlight-and-count script. The
	 * script's string results are returned, or an empty list on error, which is only logged.
	 */
	public List<String> highlightAndCount(CustomFieldAttribute spyElement, List<FieldDetail> spyLocator, String option) {

		List<List<FieldDetail>> locators = new ArrayList<>();
		locators.add(spyLocator);

		SpyAttribute spyAttributeDTO = new SpyAttribute();
		spyAttributeDTO.setId(0);
		spyAttributeDTO.setLocators(locators);

		List<SpyAttribute> spyAttributeDto = new ArrayList<>();
		spyAttributeDto.add(spyAttributeDTO);

		CustomFieldAttribute dataFeedResultDTO = new CustomFieldAttribute();

		List<String> highlightResults = new ArrayList<>();
		try {
			List<CustomFieldAttribute> highlightedSpyLocator = new ArrayList<>();
			highlightedSpyLocator.add(spyElement);

			List<Map<String, Object>> nameTypeAndLocatorsMapList = AttributeMapper
					.toCustomAttributeMaps(assignFieldTypes(highlightedSpyLocator));
			List<Map<String, Object>> inputMapList = AttributeMapper.toAttributeMaps(spyAttributeDto);

			highlightResults = seleniumJavascriptExecutor.performHighlightAndCount(nameTypeAndLocatorsMapList, inputMapList);
		} catch (Exception e) {
			LOGGER.error("Error occured while performing individual highlight: ", e);
			String reason = seleniumExceptionHandler.getErrorReason(e);
			dataFeedResultDTO.setIsFound(false);
			dataFeedResultDTO.setFailureReason(reason);
		}
		return highlightResults;
	}
	
	/**
	 * The option "clear" removes all spy highlights, and any other option finds and highlights the
	 * matches. prepareHighlight runs first for every option. If no element is found, the result is
	 * marked not found. Only "count" records the instance count.
	 */
	public CustomFieldAttribute highlightSpyLocators(List<FieldDetail> spyLocator, String option) {

		List<List<FieldDetail>> locators = new ArrayList<>();
		locators.add(spyLocator);

		SpyAttribute spyAttributeDTO = new SpyAttribute();
		spyAttributeDTO.setId(0);
		spyAttributeDTO.setLocators(locators);

		CustomFieldAttribute dataFeedResultDTO = new CustomFieldAttribute();
		try {
			spyRunServiceImpl.prepareHighlight();
			if (option.equalsIgnoreCase("clear")) {
				browserControls.clearAllSpyHighlights();
			} else {
				List<WebElement> elementList = seleniumAttributeHandler.findWebElements(spyAttributeDTO);
				if (elementList == null || elementList.isEmpty()) {
					dataFeedResultDTO.setIsFound(false);
					dataFeedResultDTO.setFailureReason("Element Not Found");
				} else {
					dataFeedResultDTO.setIsFound(true);
					if (option.equalsIgnoreCase("count")) {
						dataFeedResultDTO.setInstanceCount(elementList.size());
					}
					int visibleCount = 0;
					// Only visible elements are highlighted, and each is numbered by its position
					// in the full match list. For example, 3 matches with the second one hidden
					// give highlights 1 and 3, a visibleCount of 2 and the reason "Element Not
					// Visible", while isFound stays true.
					for (int i = 0; i < elementList.size(); i++) {
						if (elementList.get(i).isDisplayed()) {
							visibleCount++;
							browserControls.performSpyHighlight(elementList.get(i), spyAttributeDTO, "identify", i + 1);
						} else {
							dataFeedResultDTO.setFailureReason("Element Not Visible");
						}

					}
					dataFeedResultDTO.setVisibleCount(visibleCount);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error occured while performing individual highlight: ", e);
			String reason = seleniumExceptionHandler.getErrorReason(e);
			dataFeedResultDTO.setIsFound(false);
			dataFeedResultDTO.setFailureReason(reason);
		}
		return dataFeedResultDTO;
	}

	/**
	 * Builds type and value pairs for a fixed set of properties, skipping any whose value is null
	 * or prints as empty. The visible and enabled entries are booleans, so they are always kept.
	 * The xpath entry comes from the relative XPath generator and the content entry from
	 * getElementContent.
	 */
	private List<CustomElement> buildCustomElements(WebElement webElement) {
		String[] attributes = { "id", "name", "href", "visible", "enabled", "tagname", "type", "xpath",
				"class", "content" };
		List<CustomElement> customElements = new ArrayList<>();

		for (String attribute : attributes) {
			CustomElement customElement = new CustomElement();
			Object value = null;

			if (attribute.equalsIgnoreCase("tagname")) {
				value = webElement.getTagName(); 
			} else if (attribute.equalsIgnoreCase("visible")) {
				value = webElement.isDisplayed(); 
			} else if (attribute.equalsIgnoreCase("enabled")) {
				value = webElement.isEnabled();
			} else if (attribute.equalsIgnoreCase("xpath")) {
				value = xPathGenerator.generateRelativeXPath(webElement);
			} else if (attribute.equalsIgnoreCase("content")) {
				value = getElementContent(webElement);
			} else {
				value = getElementAttribute(webElement, attribute);
			}
			if (value != null && !value.toString().isEmpty()) {
				customElement.setType(attribute);
				customElement.setValue(value);
				customElements.add(customElement);
			}
		}
		return customElements;
	}

	/**
	 * Turns an empty attribute value into null, so the caller drops the entry.
	 */
	private String getElementAttribute(WebElement webElement, String attribute) {
		String attributeValue = webElement.getAttribute(attribute);
		return (attributeValue != null && !attributeValue.isEmpty()) ? attributeValue : null;
	}

	/**
	 * Splits on commas without trimming. Any item that contains a bracketed word goes to the
	 * property list as "*" plus only its first bracket group, and all other items go to the tag
	 * list. For example, "a,input[type]" gives the tag "a" and the property "*[type]". Because \w
	 * does not match a hyphen, "[data-id]" is treated as a tag. A null value leaves both lists
	 * unchanged.
	 */
	private void splitParameterValues(List<String> tagList, List<String> propertyList, String parameterValue) {
		List<String> parameterValueList = (parameterValue != null) ? Arrays.asList(parameterValue.split(","))
				: new ArrayList<>();
		LOGGER.info("parameterValueList :{}", parameterValueList);

		Pattern pattern = Pattern.compile("(\\[\\w+\\])");

		for (String item : parameterValueList) {
			Matcher matcher = pattern.matcher(item);
			if (matcher.find()) {
				String attribute = matcher.group(1).trim();
				propertyList.add("*" + attribute);
			} else {
				tagList.add(item);
			}
		}
	}

	/**
	 * Tries innerText first, then the rendered text, then the value attribute, so the first
	 * non-empty source is used.
	 */
	private String getElementText(WebElement webElement) {
		String innerText = null;
		innerText = webElement.getAttribute("innerText");
		if (innerText == null || innerText.isEmpty()) {
			innerText = webElement.getText();
		}
		if (CommonUtility.isEmpty(innerText)) {
			innerText = webElement.getAttribute("value");
		}
		return innerText;
	}

	/**
	 * Picks the content source from the DOM type attribute and falls back to the tag name when
	 * there is no type. Buttons give their text, images their src, and text fields their value,
	 * and everything else gives null. The type match is case-sensitive, so type="TEXT" gives null.
	 */
	private String getElementContent(WebElement webElement) {
		String type = webElement.getDomAttribute("type");
		if (type == null) {
			String tagName = webElement.getTagName().toLowerCase();
			return switch (tagName) {
			case "button" -> getElementText(webElement);
			case "img" -> webElement.getDomAttribute("src");
			case "textarea" -> webElement.getAttribute("value");
			default -> null;
			};
		}
		return switch (type) {
		case "text", "textarea" -> webElement.getAttribute("value");
		case "button", "submit", "reset" -> getElementText(webElement);
		default -> null;
		};
	}

	/**
	 * Missing keys become 0, null or empty lists. The list casts are unchecked, so element types
	 * are not verified here. The absolute XPaths are taken from the fetched identifiers.
	 */
	private List<TacAttributeResult> toTacAttributeResults(List<Map<String, Object>> inputMapList) {
		List<TacAttributeResult> spyTacAttributeResultDTOList = new ArrayList<>();

		for (Map<String, Object> map : inputMapList) {
			TacAttributeResult result = new TacAttributeResult();
			result.setAttributeId(CommonUtility.getInt(map.getOrDefault("attributeId", 0)));
			result.setAttributeType(CommonUtility.getAsString(map.getOrDefault("attributeType", null)));
			result.setGroupCounts(CommonUtility.getInt(map.getOrDefault("groupsCount", 0)));
			result.setGroups((List<Map<String, Object>>) map.getOrDefault("groups", new ArrayList<>()));
			result.setElements((List<WebElement>) map.getOrDefault("elements", new ArrayList<>()));
			result.setFieldIdentifierFetchedList(
					(List<FieldIdentifier>) map.getOrDefault("fieldIdentifierFetchedList", new ArrayList<>()));
			result.setAbsXpath(extractXpaths(result.getFieldIdentifierFetchedList()));
			spyTacAttributeResultDTOList.add(result);

		}

		return spyTacAttributeResultDTOList;
	}

	/**
	 * The identifier list can hold script maps at runtime, so only Map items are examined. Each
	 * item whose type equals "xpath", ignoring case, adds its value, in list order.
	 */
	private List<String> extractXpaths(List<FieldIdentifier> fieldIdentifierFetchedList) {
		List<String> xpaths = new ArrayList<>();
		for (Object item : fieldIdentifierFetchedList) {
			if (item instanceof Map) {
				Map<?, ?> mapItem = (Map<?, ?>) item;
				if (((String) mapItem.get("type")).equalsIgnoreCase("XPATH")) {
					xpaths.add((String) mapItem.get("value"));
				}
			}
		}
		return xpaths;
	}

	private List<NewSpyAttribute> toNewAttributes(List<Map<String, Object>> inputMapList) {
		List<NewSpyAttribute> spyNewAttributeDTOList = new ArrayList<>();

		for (Map<String, Object> map : inputMapList) {
			NewSpyAttribute newAttribute = new NewSpyAttribute();
			newAttribute.setElement((WebElement) map.getOrDefault("element", null));
			newAttribute.setFieldIdentifierFetchedList(
					(List<FieldIdentifier>) map.getOrDefault("fieldIdentifierFetchedList", new ArrayList<>()));
			newAttribute.setAbsXpath((List<String>) map.getOrDefault("absXpath", new ArrayList<>()));
			// uniqueId must arrive as a Long, and 0L is used when it is missing.
			newAttribute.setUniqueId((Long) map.getOrDefault("uniqueId", 0L));
			spyNewAttributeDTOList.add(newAttribute);
		}
		return spyNewAttributeDTOList;
	}

	/**
	 * Missing keys become empty lists, so later mapping sees no existing or added entries rather
	 * than null.
	 */
	private ReconcileResult toReconcileResult(Map<String, Object> allAttributeResultMap) {
		ReconcileResult allAttributeResult = new ReconcileResult();
		allAttributeResult.setExistingAttributes(
				(List<Map<String, Object>>) allAttributeResultMap.getOrDefault("existingAttributes", new ArrayList<>()));
		allAttributeResult
				.setAdded((List<Map<String, Object>>) allAttributeResultMap.getOrDefault("added", new ArrayList<>()));
		return allAttributeResult;
	}

	private ObjectSpyResult toObjectSpyResult(Map<String, Object> objectSpyModelResultMap) {
		ObjectSpyResult objectSpyResult = new ObjectSpyResult();
		objectSpyResult.setActions(
				(List<Map<String, Object>>) objectSpyModelResultMap.getOrDefault("actions", new ArrayList<>()));
		objectSpyResult.setElements(
				(List<Map<String, Object>>) objectSpyModelResultMap.getOrDefault("elements", new ArrayList<>()));
		return objectSpyResult;
	}

	/**
	 * Returns the first result whose attributeId equals the given id, compared by value through
	 * Integer.equals. With duplicate ids the first one wins, and with no match the result is
	 * empty.
	 */
	private Optional<TacAttributeResult> findResultById(List<TacAttributeResult> spyTacAttributeResultDTOList,
			Integer currentAttributeId) {
		return spyTacAttributeResultDTOList.stream()
				.filter(r -> r.getAttributeId().equals(currentAttributeId))
				.findFirst();

	}
}
