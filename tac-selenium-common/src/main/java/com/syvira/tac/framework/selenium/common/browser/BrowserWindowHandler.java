package com.syvira.tac.framework.selenium.common.browser;

import com.syvira.tac.common.dto.CurrentActiveTabsDTO;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles all the browser window functioning, its handles and switching. If
 * there is any requirement to handle the mechanism differently it can handled
 * in this class.
 * 
 */
@Component
public class BrowserWindowHandler {

	@Autowired
	private BrowserControls browserControls;

	@Autowired
	private SeleniumCommonExecutor seleniumExecutor;

	public final Logger logger = LoggerFactory.getLogger(BrowserWindowHandler.class);

	/**
	 * Holds the browser/popup window handles, the most recently activated on top
	 **/
	private Stack<String> handles = new Stack<>();

	/** Holds the last main browser/popup window locator **/
	private Stack<String> lastWindowHandles = new Stack<>();

	/** Holds the first browser initiated for the particular run. **/
	private String mainBrowserHandle = "";

	/** Holds the TAC window name and corresponding window handle as mapping. **/
	private Map<String, String> popupHandles = new HashMap<>();
	
	/** Holds the popup names that are opened during the test run status from beginning **/
	private List<String> listofHandle = new ArrayList<>();

	/** Holds the configuration id to differentiate different environments in multi browser execution */
	private Map<Integer, Integer> associateBrowserConfigs = new HashMap<>();

	/* Maps each window handle to the browser it belongs to */
    private Map<String, String> handleBrowserMapping = new HashMap<>();

	/**
	 * Stored lowercase because every lookup name is passed through toLowerCase().trim() first.
	 */
	private final List<String> standardPopups = Arrays.asList("CURRENT_BROWSER".toLowerCase(), "LAST_BROWSER".toLowerCase(), "MAIN_BROWSER".toLowerCase());

	/**
	 * Cleans the window handlers if any order get failed without
	 * closingBrowserWindow order. This method should be called when any such
	 * situation occurs.
	 * 
	 */
	public void clean() {
		handles.clear();
		lastWindowHandles.clear();
		mainBrowserHandle = "";
		popupHandles.clear();
		associateBrowserConfigs.clear();
		handleBrowserMapping.clear();
		listofHandle.clear();
	}

	/**
	 * Set main browser window handle which will be useful to retain and
	 * represent it as MAIN_BROWSER
	 * 
	 * @param handle
	 */
	public void setMainBrowser(String handle, Integer configId) {
		logger.info("Main browser loaded and handle {} stored in handles", handle);
		mainBrowserHandle = handle;
		// addHandle depends on the main handle already being in the stack; without it, addHandle
		// throws.
		handles.push(handle);
		addLastBrowserHandle(handle);
		handleBrowserMapping.put(handle, browserControls.getCurrentBrowser());
	}

	/**
	 * Add handle with corresponding browser name.
	 *
	 * @param handle
	 * @param browser
	 */
	public void setBrowserMapping(String handle, String browser) {
		handleBrowserMapping.put(handle, browser);
	}

	/**
	 * Get main browser window handle
	 * 
	 * @return
	 */
	public String getMainBrowserHandle() {
		return mainBrowserHandle;
	}

	/**
	 * Registers the configuration of an associated environment browser.
	 * 
	 * @param configId
	 * @return false if the configuration was already registered
	 */
	public boolean addAssociateBrowserConfig(Integer configId) {
		if (!associateBrowserConfigs.containsKey(configId)) {
			associateBrowserConfigs.put(configId, configId);
			logger.info("Opened new associated Environment Browser for configuration:{}", configId);
			return true;
		}
		logger.info("[IGNORED] new associate environment since current associate environment has same configuration:{}", configId);
		return false;
	}

	/**
	 * Add new handle to the window handle stack and all tac handle map
	 * 
	 * @param handle
	 */
	private void addHandle(String handle) {
		// Main handle: if it sits above the bottom, it is moved to the top. If it is only at index
		// 0, a second copy is pushed and the bottom entry stays. If it is absent, this throws.
		if (mainBrowserHandle.equals(handle)) {
			int lastIndex = handles.lastIndexOf(handle);
			if (lastIndex > 0) {
				repush(lastIndex, handle); 
			} else if (lastIndex == 0) {
				handles.push(handle);
			} else {
				throw new TACException("Unable to find handle for main browser.");
			}
		} else {
			// A known popup handle is moved to the top without touching lastWindowHandles. A new
			// handle is pushed onto both stacks.
			int index = handles.indexOf(handle);
			if (index > -1) {
				repush(index, handle);
			}else {
				handles.push(handle);
				addLastBrowserHandle(handle);
			}
		}
		logPopupAndHandles();
	}

	/**
	 * Log the Popup and Window Handles
	 */
	private void logPopupAndHandles() {
		logger.debug("All available tac popups {}.", popupHandles);
		logger.debug("Window handles available in stack : {}.", handles);
		logger.debug("Last open browser stack : {}",lastWindowHandles);
	}


	/**
	 * Change the index of the handle. Removing handle based on its index and add it to the last so the last switch will be updated based on the handle stack. 
	 * @param index
	 * @param handle
	 */
	private void repush(int index, String handle) {
		// Vector.remove(int) drops by position, and push appends at the end, which is the top of
		// the stack.
		handles.remove(index);
		handles.push(handle);
	}
	
	private void addLastBrowserHandle(String handle) {
		lastWindowHandles.push(handle);
	}

	/**
	 * Get the current browser/popup window handle
	 * 
	 * @return
	 */
	public String getCurrentBrowserHandle() {
		// peek throws EmptyStackException when no handle is held.
		return handles.peek();
	}

	/**
	 * Get the All the browsers which are opened currently
	 * 
	 * @return
	 */
	public List<String> getAllCurrentBrowserHandle() {
		// Returns the live stack, ordered bottom to top; changes made by the caller change this
		// handler's state.
		return handles;
	}

    public String getLastBrowserHandle() {
        return lastWindowHandles.peek();
    }

    /**
	 * Close the given handle if it is a valid handle and remove it from the
	 * handle stacks. If the closed handle was the current one, the driver
	 * switches to the last active handle; otherwise it switches back to the
	 * current handle. If the handle is not valid, the driver switches to the
	 * last active handle.
	 * 
	 * @param handle
	 *            : window handle to be closed.
	 * @param closeBrowser
	 *            : This boolean flag tells whether the browser needs to be
	 *            closed completely or need to close only its handler for
	 *            current driver
	 * @return whether the handle was valid
	 */
	public boolean closeHandleAndSwitchBack(String handle, boolean closeBrowser) {
		boolean isValid = isValidHandle(handle);
		if (isValid) {
			// Read before the removals below, which would otherwise change the top.
			boolean isCurrentBrowser = getCurrentBrowserHandle().equals(handle);
			// Stack.remove(Object) drops only the lowest occurrence, so a main handle pushed twice
			// keeps one entry.
			handles.remove(handle);
			lastWindowHandles.remove(handle);

			logger.info("Browser Handle mapping : {}",handleBrowserMapping);

			String browser = handleBrowserMapping.get(handle);

			// The driver must be on this window so that close() below closes it and not another
			// one.
			browserControls.getDriver(browser).switchTo().window(handle);
			// Counted before the mapping entry is removed. A count of 1 means this is the
			// browser's last known handle, so the whole browser is closed instead of one window.
			if(handleBrowserMapping.values().stream().filter(e->e.equals(browser)).count()==1 && closeBrowser){
                browserControls.closeBrowser(browser);
                logger.info("Browser : {} is closed",browser);
			}else if(closeBrowser){
                browserControls.getDriver(browser).close();
            }else{
			    logger.info("Window / popup : {} is not closed, but the handle removed",browser);
            }
			if( closeBrowser){
				handleBrowserMapping.remove(handle);

				// The new main handle is whatever now sits at the bottom of the stack.
				if (mainBrowserHandle.equals(handle) && !handles.isEmpty()) {
					mainBrowserHandle = handles.get(0);
					logger.info(
							"Main browser was closed. Handle of main browser :{} is now replaced with the second opened browser/tab :{}  ",
							handle, mainBrowserHandle);
				}
			}

			logger.info("Browser Handle mapping (after removing - {}) : {}",handle,handleBrowserMapping);

			if (!handles.isEmpty()){
				// If the closed window was current, the driver falls back to the last opened
				// window. Otherwise the driver is restored to the handle still on top.
				if(isCurrentBrowser){
					switchToLastActiveHandle();
				}else{
					String currentBrowser = handleBrowserMapping.get(getCurrentBrowserHandle());

					browserControls.changeCurrentBrowser(currentBrowser,null);
					browserControls.getDriver().switchTo().window(getCurrentBrowserHandle());
				}
			}
			else {
				logger.debug("No browser/tab is open");
			}
		} else {
			switchToLastActiveHandle();
		}
		return isValid;
	}

	/**
	 * switch to a handle if it is valid handle. Dont throw exception if the driver does not have the
	 * handle. ( May be it is already closed)
	 * 
	 * @param handle
	 *            : window handle to be switched to.
	 */
	private void switchToWindowSuppressError(String handle) {
		try {
			String browser = handleBrowserMapping.get(handle);
			browserControls.getDriver(browser).switchTo().window(handle);
		} catch (NoSuchWindowException | NoSuchElementException e) {
			// do nothing
		}
	}

	/**
	 * Checks whether the handle is currently open or not.
	 * @param handle
	 * @return
	 */
	public boolean isValidHandle(String handle) {
		// This probes by switching to the handle and then back to the driver's current window. Any
		// failure, including an unmapped handle, removes the handle from both stacks but leaves
		// handleBrowserMapping as is.
		boolean ret = false;
		try {
			String browser = handleBrowserMapping.get(handle);

			if(browser == null)
				return ret;

			String currentHandle = browserControls.getDriver().getWindowHandle();
			browserControls.getDriver(browser).switchTo().window(handle);
			switchToWindowSuppressError(currentHandle);
			ret = true;
		} catch (NoSuchWindowException | NoSuchElementException e) {
			// do nothing
		}
		if (!ret) {
			logger.debug("Handle : {} was not valid. May be it was already closed.", handle);
			handles.remove(handle);
			lastWindowHandles.remove(handle);
			logPopupAndHandles();
		}
		return ret;
	}

	/**
	 * switch to last active handle.
	 * 
	 */
	public void switchToLastActiveHandle() {
		try {
			String handle = lastWindowHandles.peek();
            logger.debug("Last window handles : {}",handle);
			String browser = handleBrowserMapping.get(handle);
            logger.debug("Last window browser : {}",browser);

            browserControls.getDriver(browser).switchTo().window(handle);
            logger.debug("Switched to last window");
            // The name is used only for logging. The fallbacks are "Main Browser" or null.
            String name = popupHandles.entrySet().stream().filter((entry) -> entry.getValue().equals(handle)).map(Map.Entry::getKey)
                    .findAny().orElseGet(() -> mainBrowserHandle.equals(handle) ? "Main Browser" : null);
			logger.debug("Switched to last active popup : {}", name );

			browserControls.changeCurrentBrowser(browser,null);

		} catch (NoSuchWindowException | NoSuchElementException e) {
			// removeHandles pops the failing handle and calls this method again. This repeats
			// until a switch succeeds or lastWindowHandles is empty, at which point pop throws and
			// removeHandles logs the error.
			removeHandles(true);
		}
	}

	/**
	 * If more than one window is opened by test page actions there is no way
	 * for driver to get the handles. Hence collect it manually from driver
	 * window handles and update the handle list as pop-up.
	 */
	public void collectAllBrowserHandles() {
		// Only windows of the current driver are scanned. Unnamed handles are registered with the
		// handle itself as the name.
		for( String browserHandle  : browserControls.getDriver().getWindowHandles()) {
			if (!popupHandles.containsValue(browserHandle)) {
				addBrowserHandle(browserHandle, browserHandle);
			}
		}
	}

	/**
	 * Adds new browser window handle to the all Tac handle map window locators
	 * stack
	 * 
	 * @param name
	 *            : window name
	 * @param browserWindowHandle
	 *            : locator
	 */
	public void addBrowserHandle(String name, String browserWindowHandle) {
		// put replaces any earlier handle under the same name. listofHandle keeps every name ever
		// added, duplicates included; removeBrowserHandle does not prune it, which is why
		// isPreviouslyOpened reports history.
		name = name.toLowerCase().trim();
		String previousHandle = popupHandles.put(name, browserWindowHandle);
		listofHandle.add(name);
		addHandle(browserWindowHandle);
		// The handle is mapped to whichever browser is current, so this must be called while the
		// window's own browser is current.
		handleBrowserMapping.put(browserWindowHandle, browserControls.getCurrentBrowser());

		logger.info("Browser Handle mapping ( after adding - {}) : {}",browserWindowHandle,handleBrowserMapping);

		if (previousHandle == null) {
			logger.debug("New Name : {} was ( opened) added to popupHandles.", name);
		} else {
			logger.debug("Name {} - handle changed from {} to {}", name, previousHandle, browserWindowHandle);
		}
	}

	/**
	 * In case of window is closed the corresponding TAC window name handle has
	 * to be removed.
	 * 
	 * @param name
	 */
	public void removeBrowserHandle(String name) {
		name = name.toLowerCase().trim();
		// Only the name mapping is dropped; the stacks and handleBrowserMapping keep the handle.
		popupHandles.remove(name);
		logger.debug(" {} - TAC popup ( closed) removed from the popupHandles.", name);
		logPopupAndHandles();
	}

	/**
	 * TAC popups are maintained by this class. This method helps to check for
	 * given popup is already opened or not. Returns true for standard popups
	 * and for popups currently registered by name; otherwise returns false.
	 * No switching is done.
	 * 
	 * @param name
	 * @return was TAC popup opened already
	 */
	public boolean isTacPopupOpened(String name) {
		name = name.toLowerCase().trim();
		// MAIN_BROWSER, LAST_BROWSER and CURRENT_BROWSER always count as opened.
		boolean ret = standardPopups.contains(name) || popupHandles.containsKey(name);
		logger.debug("TAC popup : {} was {} opened", name, ret ? "" : "not");
		return ret;
	}

	/**
	 * Return the window handler from the popup handles based on the name. The
	 * return handle is not tested for close/open status. It will be in this
	 * class's hand.
	 * 
	 * @param name
	 * @return
	 */
	public String getBrowserHandle(String name) {
		String handle = null;
		name = name.toLowerCase().trim();
		if (standardPopups.contains(name))
			handle = getBrowserHandleByName(name);
		else
			handle = popupHandles.get(name);
		logger.debug("Returning {} as window handle for tac popup name : {}", handle, name);
		return handle;
	}
	
	/**
	 * Get the handle from the defined popup name for future Browser switching.
	 * 
	 * @param name
	 * @return
	 */
	public String getBrowserHandleByName(String name) {
		String handle = null;

		if (name.equalsIgnoreCase("MAIN_BROWSER")) {
			handle = getMainBrowserHandle();
		} else if (name.equalsIgnoreCase("LAST_BROWSER")) {
			handle = getLastBrowserHandle();
		} else if (name.equalsIgnoreCase("CURRENT_BROWSER")) {
			handle = getCurrentBrowserHandle();
		} else {
			logger.error("Unhandled standard popup : {}.", name);
		}
		return handle;
	}

	public String getBrowserForHandle(String handle){
		return handleBrowserMapping.get(handle);
	}
	/**
	 * TAC popups are maintained by this class. This method helps to check for
	 * given popup is already opened or not. If the popup was opened in earlier
	 * order then it will return true but this will not revert the driver to use
	 * the window/ popup. So the caller has to take care of the driver intact.
	 * In other case it will return false without taking any other actions.
	 * 
	 * @param name
	 * @return was TAC popup opened already
	 */
	public boolean isPreviouslyOpened(String name) {
		name = name.toLowerCase().trim();
		boolean ret = listofHandle.contains(name);
		logger.debug("TAC popup : {} was previously {} opened", name, ret ? "" : "not");
		return ret;
	}

	public List<CurrentActiveTabsDTO> getActiveTabs() {
		List<CurrentActiveTabsDTO> listOfTabs = new ArrayList<>();
		WebDriver driver = browserControls.getDriver();
		List<String> allBrowserWindowHandles = new ArrayList<>(getAllCurrentBrowserHandle());
		List<String> browsersList = new ArrayList<>();
		for (String c : allBrowserWindowHandles) {
			CurrentActiveTabsDTO tabsDTO = new CurrentActiveTabsDTO();

			String currentBrowser = getBrowserForHandle(c);
			browsersList.add(currentBrowser);

			// each browser is listed only once, at its first handle
			if(Collections.frequency(browsersList, currentBrowser) == 1) {
				browserControls.changeCurrentBrowser(currentBrowser, null);
				// Re-fetched after changeCurrentBrowser so that the title and URL are read from
				// that browser's driver.
				driver = browserControls.getDriver();
				tabsDTO.setBrowserName(currentBrowser);
				List<Map<String, Object>> tabsList = new ArrayList<Map<String, Object>>();
				for (String browserHandle : driver.getWindowHandles()) {
					try {
						Map<String, Object> tabInfo = new HashMap<String, Object>();
						browserControls.getDriver(currentBrowser).switchTo().window(browserHandle);
						tabInfo.put("handle", browserHandle);
						tabInfo.put("title", driver.getTitle());
						tabInfo.put("url", driver.getCurrentUrl());
						for (Map.Entry<String, String> entry : popupHandles.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							// This is a substring test. If several names match, the last one in
							// map iteration order wins.
							if (value.contains(browserHandle)) {
								tabInfo.put("name", key);
							}
						}
						tabsList.add(tabInfo);
					} catch (NoSuchWindowException e) {
						// removeHandles drops the top of lastWindowHandles, which need not be
						// browserHandle.
						removeHandles(true);
					}
				}
				tabsDTO.setTabDetails(tabsList);
				listOfTabs.add(tabsDTO);
			}
		}
		return listOfTabs;
	}
	public void removeHandles(boolean suppressed){
		try {
			logger.info("Error occurred while switching to window");
			// pop throws EmptyStackException when the stack is empty; the catch below handles it.
			String handle = lastWindowHandles.pop();
			logger.debug("Handle popped: {}",handle);
			handles.remove(handle);
			logger.debug("{} - Handle popup removed from the handles: {}.", handle,handles);
			handleBrowserMapping.remove(handle);
			logger.debug("{} - Handle removed from the browser Mapping: {}.", handle,handleBrowserMapping);
			switchToLastActiveHandle();

		}catch (Exception e){
			// With suppressed true the error is only logged; otherwise it is rethrown wrapped in a
			// TACException.
			if(!suppressed)
				throw new TACException("Error ocurred while removing handles", e);
			else
				logger.info("Error occurred while removing handles", e);
		}
	}

	public boolean isStandardPopups(String name) {
		name = name.toLowerCase().trim();
		boolean ret = standardPopups.contains(name);
		logger.debug("TAC popup : {} was {} opened", name, ret ? "" : "not");
		return ret;
	}
}
