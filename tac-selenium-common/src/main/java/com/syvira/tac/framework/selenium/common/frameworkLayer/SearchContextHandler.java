/*
 * Tracks where a Selenium session is currently looking: a stack of search contexts that element
 * lookups run inside, with a name recorded for each one pushed above the base, and a separate
 * stack of entered iframes that mirrors the driver's frame switching. Callers push a context or
 * switch into a frame, then leave it by name. A context can be left only if its name is the most
 * recently pushed one. Leaving a frame climbs the driver out with parentFrame until the named
 * frame is passed. switchToLastActiveFrame re-enters the whole frame chain from the top document,
 * and clean resets all of it.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchContextHandler {

    public final Logger logger = LoggerFactory.getLogger(SearchContextHandler.class);
    /**
     * Top of this deque is the current search context. The first entry pushed onto an empty deque
     * is the base context; it carries no name, and popSearchContext keeps it.
     */
    private final Deque<SearchContext> searchables = new LinkedList<>();
    /**
     * Maps each pushed name to its context type. Together with lastSearchContext, it covers only
     * contexts above the base.
     */
    private final Map<String, String> searchContextName = new HashMap<>();
    /**
     * Names in push order, with the most recent at the head; removal by name is valid only for the
     * head.
     */
    private Deque<String> lastSearchContext = new LinkedList<>();

    /**
     * Keyed by lower-cased frame name so lookups ignore case. Entries are added on switch but are
     * not removed on switch back.
     */
    private Map<String, IFrame> frameMapping = new HashMap<>();
    /**
     * Frames are appended at the tail, so the head is the outermost frame and the tail is the one
     * the driver is currently in.
     */
    private Deque<IFrame> frameStack = new LinkedList<>();

    @Autowired
    BrowserControls browserControls;

    @Autowired
    SeleniumUtility seleniumUtility;

    @Autowired
    PageObjectHandler pageObjectHandler;

    @Autowired
    private SeleniumJavascriptExecutor sJavascriptExecutor;

    public void clean() {
        removeAllSearchContext();
        searchContextName.clear();
        lastSearchContext.clear();
        frameMapping.clear();
        frameStack.clear();
    }

    public void logContextHandlers() {
        logger.info("All available context : {} ", searchables);
        logger.info("Last Search Context : {}", lastSearchContext);
        logger.info("All available search context name : {}", searchContextName);
        logger.info("All available frames : {} ", frameStack);
    }

    public void addLastSearchContex(String name) {
        lastSearchContext.push(name);
    }

    public SearchContext getSearchContext() {
        logContextHandlers();
        return searchables.peek();
    }

    public void addSearchContextTacPopUpName(String name, String contextType) {
        searchContextName.put(name, contextType);
    }

    /**
     * The name and type are recorded only when a context already exists, so the first push becomes
     * the unnamed base. The locator's element cache is cleared on every push, so its entries do
     * not carry over from before the context changed.
     */
    public void pushSearchContext(SearchContext containerWebElement, String name, String contextType) {
        logger.info("[Inserting] searchables : {} into stack for name : {}", containerWebElement, name);
        if (!searchables.isEmpty()) {
            addSearchContextTacPopUpName(name, contextType);
            addLastSearchContex(name);
        }
        searchables.push(containerWebElement);
        SeleniumLocator.clearWebElementCache();
        logContextHandlers();
    }

    public Map<String, String> getSearchContextName() {
        return searchContextName;
    }

    /**
     * Returns null, not an empty string, when no named context is recorded.
     */
    public String getlasSearchContext() {
        if (!lastSearchContext.isEmpty()) {
            return lastSearchContext.peek();
        }
        return null;
    }

    /**
     * Pops the most recent name whichever name is removed from the map, so callers must pass the
     * head name. switchBackFromSearchContext does this after isValidToRemoveSearchContext.
     */
    public void removeSearchContextName(String name) {
        searchContextName.remove(name);
        lastSearchContext.pop();
    }

    private boolean isFrameAvailable(String name) {
        String lowerName = name.toLowerCase();
        boolean ret = frameMapping.containsKey(lowerName);
        logFrames();
        logger.debug("Is Frame : {} available? : {}", name, ret);
        return ret;
    }

    private void logFrames() {
        logger.info("Mapping : {}", frameMapping);
        logger.info("Frame stack : {}", frameStack);
    }

    /**
     * Precondition: at least one frame is on the stack, since getLast throws
     * NoSuchElementException on an empty deque. It only edits the stack and does not move the
     * driver.
     */
    public void removeLastFrame() {
        logger.debug("Removed Last frame in stack:{}", frameStack.getLast());
        frameStack.removeLast();
    }

    public void switchFrameSearchContext(WebElement containerWebElement, String name, Attribute attribute) {
        Objects.requireNonNull(name, "Frame name cannot be null");
        String lowerName = name.toLowerCase();
        logger.debug("Switching to FRAME : {}", name);
        // The driver switches before the stack is touched, so a failed switch leaves the stack
        // unchanged.
        browserControls.getDriver().switchTo().frame(containerWebElement);

        // getWebElement(false) skips the stale check, which would otherwise switch the driver to
        // the parent frame as a side effect. Re-entering the element already at the tail is logged
        // instead of pushed twice.
        if (!frameStack.isEmpty() && frameStack.getLast().getWebElement(false).equals(containerWebElement)) {
            logger.info("{} is already present in the frame stack : {}", name, frameStack);
        } else {
            IFrame frame = new IFrame(name, containerWebElement, attribute);
            frameMapping.put(lowerName, frame);
            frameStack.add(frame);
        }

        logger.info("Current context is on : {}", sJavascriptExecutor.getCurrentLocation());

    }

    public boolean switchBackFromFrame(String name) {
        boolean ret = false;
        Objects.requireNonNull(name, "Frame name cannot be null");
        // A name never entered returns false without moving the driver.
        if (isFrameAvailable(name)) {
            try {

                // Each removed frame costs one parentFrame call, so the driver climbs out level by
                // level. For example, with [outer, inner] and name "OUTER", inner is removed and
                // the driver goes up, then outer is removed and the driver goes up again. The
                // names match ignoring case, so the loop stops with the driver on the top
                // document.
                while (!frameStack.isEmpty()) {
                    IFrame frame = frameStack.removeLast();
                    logFrames();
                    browserControls.getDriver().switchTo().parentFrame();
                    if (name.equalsIgnoreCase(frame.getName())) {
                        ret = true;
                        break;
                    }
                }

                if (ret) {
                    logger.debug("Successfully switched back from FRAME : {}.", name);
                }

                if (frameStack.isEmpty()) {
                    logger.info("There are no frames available. Control is on BROWSER");
                } else {
                    IFrame frame = frameStack.getLast();
                    logger.info("Control is on {}", frame.getName());
                }

            } catch (Exception e) {
                logger.error("Error occured while switching back from the frame : {}", e.getMessage());
            }
            logger.info("Current context is on : {}", sJavascriptExecutor.getCurrentLocation());

        }

        logFrames();
        return ret;
    }

    /**
     * Pops only while a named context sits above the base, so the context pushed first is never
     * removed here.
     */
    public boolean popSearchContext() {
        if (!searchables.isEmpty() && searchables.size() > 1 && !searchContextName.isEmpty()
                && !lastSearchContext.isEmpty()) {
            Object popedData = searchables.pop();
            logger.info("[Poping] searchables : {}", popedData);
            return true;
        }
        return false;
    }

    public void removeAllSearchContext() {
        searchables.clear();
        logContextHandlers();
    }

    /**
     * Enforces last-in-first-out removal: the name must be recorded and must be the most recently
     * pushed one.
     */
    private boolean isValidToRemoveSearchContext(String name) {
        boolean ret = getSearchContextName().containsKey(name) && !getlasSearchContext().isEmpty()
                && getlasSearchContext().equals(name);
        logger.debug("Is valid to remove search context for name : {} ?: {}", name, ret);
        return ret;
    }

    /**
     * Pops the context first and only then drops its name, so a refused pop leaves the name
     * bookkeeping intact.
     */
    public boolean switchBackFromSearchContext(String name) {
        if (isValidToRemoveSearchContext(name)) {
            if (popSearchContext()) {
                removeSearchContextName(name);
                logContextHandlers();
                logger.debug("Successfully switched back from search context : {}", name);
                return true;
            }
        }
        logger.debug("Unable to switch back from search context : {}", name);
        return false;
    }

    /**
     * Returns the live deque, so changes made by the caller alter this handler's frame state.
     */
    public Deque<IFrame> getFrameHandles() {
        return frameStack;
    }

    /**
     * Rebuilds the driver's position from the top-level document, entering frames from the
     * outermost one, because add appends to the tail and iteration starts at the head. A stale
     * frame element is re-located in the document the driver is already in.
     */
    public boolean switchToLastActiveFrame() {
        boolean ret = false;
        if (!frameStack.isEmpty()) {

            Supplier<String> currentLocation = () -> sJavascriptExecutor.getCurrentLocation();

            logger.info("Before trying Current Location : {}", currentLocation.get());
            browserControls.getDriver().switchTo().defaultContent();
            logger.info("After trying Current Location : {}", currentLocation.get());

            // Iterating head to tail enters each frame inside the previous one. A stale element is
            // replaced on the IFrame itself, so later calls reuse the fresh reference.
            for (IFrame frame : frameStack) {
                if (seleniumUtility.isStale(frame.getWebElement(false))) {
                    frame.element = pageObjectHandler.findWebElement(frame.getAttribute(), FrameworkPhase.DATA_ENTRY);
                }
                browserControls.getDriver().switchTo().frame(frame.getWebElement(false));
                logger.info("{} - {}", frame.getName(), currentLocation.get());
            }
            return true;
        } else {
            logger.debug("There is no frames available to switch.");
        }
        return ret;
    }

    /**
     * A non-static inner class, so getWebElement can use the enclosing handler's driver, utility
     * and locator beans.
     */
    public class IFrame {
        private WebElement element;
        private String name;
        private Attribute attribute;

        public IFrame(String name, WebElement element, Attribute attribute) {
            this.name = name;
            this.element = element;
            this.attribute = attribute;
        }

        public String getName() {
            return name;
        }

        public Attribute getAttribute() {
            return attribute;
        }

        /**
         * With checkForStale true and a stale element, the driver moves to the parent frame and
         * the element is re-located there through its attribute. The driver stays in the parent
         * frame afterwards, so callers must switch into the frame again.
         */
        public WebElement getWebElement(boolean checkForStale) {
            if (checkForStale && seleniumUtility.isStale(element)) {
                logger.debug("before Current location : {}", sJavascriptExecutor.getCurrentLocation());
                browserControls.getDriver().switchTo().parentFrame();
                element = pageObjectHandler.findWebElement(attribute, FrameworkPhase.DATA_ENTRY);
                logger.debug("after Current location : {}", sJavascriptExecutor.getCurrentLocation());

            }
            return element;
        }

        public WebElement getWebElement() {
            return getWebElement(true);
        }

        /**
         * Equality and hash use only the element and the name; the attribute is ignored.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Objects.hash(element, name);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IFrame other = (IFrame) obj;
            return Objects.equals(element, other.element) && Objects.equals(name, other.name);
        }

        @Override
        public String toString() {
            return name;
        }

    }

}
