/*
 * Keeps a registry of WebDriver instances keyed by a browser key such as "7_CHROME", and tracks
 * which key is current so that most methods can work on getDriver(). openBrowser and
 * changeCurrentBrowser set the current key first, then create and store a driver under it, arrange
 * the window and load the URL through launchUrl, which also injects the TAC script. Other code
 * calls setDriverService to register each driver's DriverService, and closeBrowser and
 * closeAllBrowser later read it back, retrying the quit, stopping the service and dropping both
 * map entries. The rest waits for page loads and frames through the injected window.ktac
 * functions, switches windows, and draws or removes highlight overlays. Element highlights are
 * recorded by id with their creation time so that timed sweeps, some on a background pool, can
 * remove them.
 */
package com.syvira.tac.framework.selenium.common.browser;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.EnvironmentAssociation;
import com.syvira.tac.common.dto.ExpressionResult;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.common.util.Watch;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.PageObjectHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumJavascriptExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumUtility;
import com.syvira.tac.framework.selenium.common.webdrivermanager.DummyDriverService;
import com.syvira.tac.framework.selenium.common.webdrivermanager.WebDriverSetup;

import io.github.bonigarcia.wdm.config.DriverManagerType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Point;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.Logs;
import org.openqa.selenium.remote.service.DriverService;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrowserControls {
    public static final Logger logger = LoggerFactory.getLogger(BrowserControls.class);
    /**
     * Prefix of the ids given to boxes drawn by highlightElements; the next number from
     * highlightElementIdGenerator is appended, so ids come out as tac__element__highlight__0,
     * tac__element__highlight__1 and so on.
     */
    public static final String TAC_ELEMENT_HIGHLIGHT_PREFIX = "tac__element__highlight__";
    /**
     * Spy boxes and their indicators take the same number from the shared generator, so a box and
     * its indicator differ only in this prefix and the one below.
     */
    public static final String TAC_SPY_ELEMENT_HIGHLIGHT_PREFIX = "tac__spy__element__highlight__";
    public static final String TAC_SPY_ELEMENT_HIGHLIGHT_INDICATOR_PREFIX = "tac__spy__element__indicator__";

    @Autowired
    IAgentClient agentClient;
    @Autowired
    BrowserWindowHandler browserWindowHandler;
    @Autowired
    IConfigFile loadConfigFile;
    @Autowired
    SeleniumUtility seleniumUtility;
    @Autowired
    Executor seleniumExecutor;
    @Autowired
    PageObjectHandler pageObjectHandler;
    /**
     * Used only by openBrowser to record the main window handle; waitPageloadComplete goes through
     * browserWindowHandler instead.
     */
    @Autowired
    BrowserWindowHandler browserHandle;
    @Autowired
    WebDriverSetup webDriverSetup;
    @Autowired
    SearchContextHandler scHandler;
    @Autowired
    private SeleniumJavascriptExecutor sJavascriptExecutor;

    /**
     * Maps a browser key (the value setCurrentBrowser builds, e.g. "7_CHROME" or "CHROME") to its
     * open driver; setDriver fills it, and closeBrowser and removeWebDriver empty it.
     */
    Map<String, WebDriver> drivers = new HashMap<>();
    /**
     * Keyed by driver instance and filled only through setDriverService; closeBrowser reads the
     * entry after quitting to stop the service, then removes it.
     */
    Map<WebDriver, DriverService> driverServiceMap = new HashMap<>();
    /**
     * Bound to one driver; rebuilt by changeCurrentBrowser and openBrowser, and null after clean
     * or before any browser is opened, which moveMouse checks for.
     */
    private Actions actions = null;
    private String extention = "";
    /**
     * Shared counter for both normal and spy highlight ids, so every highlight drawn by this
     * instance gets a distinct number.
     */
    private AtomicInteger highlightElementIdGenerator = new AtomicInteger(0);
    /**
     * Highlight id to creation time in milliseconds; concurrent maps because the sweep queued by
     * clearHighlights removes entries on a pool thread while callers add new ones.
     */
    private Map<String, Long> highlightedElements = new ConcurrentHashMap<>();
    private Map<String, Long> highlightedSpyElements = new ConcurrentHashMap<>();
    private Map<String, Long> highlightedElementIndicator = new ConcurrentHashMap<>();
    /**
     * Key of the current browser; currentDriver caches the driver stored under that key and is
     * reset to null whenever the key changes.
     */
    private String currentBrowser;
    private WebDriver currentDriver;
    /**
     * Runs the sweeps queued by clearHighlights off the caller's thread; stop shuts it down.
     */
    private ExecutorService highlightThreadPool = Executors.newCachedThreadPool();

    /**
     * Method to clean resources
     */
    public void clean() {
        // Only forgets references: no driver is quit and no service is stopped here, unlike
        // closeAllBrowser and closeBrowser.
        actions = null;
        drivers.clear();
        driverServiceMap.clear();
        currentBrowser = null;
        currentDriver = null;
    }

    /**
     * Returns the full key, including any configId prefix, not the bare browser name.
     */
    public String getCurrentBrowser() {
        return currentBrowser;
    }

    public void stop() {
        // shutdownNow interrupts running sweeps; after this the pool refuses new tasks, so a later
        // clearHighlights call makes execute throw RejectedExecutionException.
        highlightThreadPool.shutdownNow();
    }

    /**
     * 
     * @param currentBrowser
     * @param configId
     */
    public void setCurrentBrowser(String currentBrowser, Integer configId) {
        // Builds the key from the config id and name: ("CHROME", 7) gives "7_CHROME", ("CHROME",
        // null) gives "CHROME". Clearing currentDriver makes the next getDriver look the key up
        // again in drivers.
        String previousBrowser = this.currentBrowser;
        if (configId != null) {
            this.currentBrowser = configId + "_" + currentBrowser;
        } else {
            this.currentBrowser = currentBrowser;
        }
        currentDriver = null;
        logger.info("Browser is changed from {} to {}", previousBrowser, this.currentBrowser);
    }

    public WebDriver getDriver() {
        // Lazily caches the driver for the current key; the lookup throws if nothing is stored
        // under that key.
        if (currentDriver == null) {
            currentDriver = getDriver(getCurrentBrowser());
        }
        return currentDriver;
    }

    public WebDriver getDriverAndSuppressError() {
        // Same as getDriver but a missing driver yields null; because null is stored back in the
        // cache, the next call looks the key up again.
        if (currentDriver == null) {
            currentDriver = getDriverAndSuppressError(getCurrentBrowser());
        }
        return currentDriver;
    }

    public WebDriver getDriverAndSuppressError(String browser) {
        return getDriver(browser, true);
    }

    /**
     * 
     * @param browser
     * @return
     */
    public WebDriver getDriver(String browser) {
        // Shortcut when the requested key is the current one and a driver is already cached;
        // otherwise the map is consulted without touching the cache.
        if (currentBrowser.equals(browser) && currentDriver != null) {
            return getDriver();
        }
        return getDriver(browser, false);
    }

    private WebDriver getDriver(String browser, boolean suppressError) {
        // When suppressError is false, a missing entry makes requireNonNull throw a
        // NullPointerException naming the browser key; when true the caller gets null.
        WebDriver webDriver = drivers.get(browser);
        if (!suppressError) {
            Objects.requireNonNull(webDriver, String.format("No webdriver found for %s browser.", browser));
        }

        return webDriver;
    }

    /**
     * 
     * @param browser
     * @param url
     * @return
     */
    public boolean changeCurrentBrowser(String browser, String url) {
        return changeCurrentBrowser(browser, url, false, false, null);
    }

    /**
     * 
     * @param browser
     * @param url
     * @return
     */
    public boolean changeCurrentBrowser(String browser, String url, boolean spyWeb) {
        return changeCurrentBrowser(browser, url, spyWeb, false, null);
    }

    /**
     * 
     * @param browser
     * @param url
     * @return
     */
    public boolean changeCurrentBrowser(String browser, String url, boolean spyWeb, boolean associateEnv, Integer configId) {
        // Returns true only when a new driver was opened. The second key it checks mirrors
        // setCurrentBrowser's format, e.g. configId 7 and "CHROME" give "7_CHROME", and a null
        // configId gives "null_CHROME". A new browser is opened when neither key is in drivers, or
        // always when associateEnv is true. Otherwise the existing driver becomes current through
        // setCurrentBrowser.
        boolean isNewDriverOpened = false;
        try {
            logger.info("Available webdrivers : {}", drivers);
            String envBrowser = configId != null ? configId.toString() + "_" + browser : "null" + "_" + browser;
            if ((!drivers.containsKey(browser) && !drivers.containsKey(envBrowser)) || associateEnv) {
                logger.info("No webdriver found for browser : {}. Creating new one.", browser);
                openBrowser(browser, url, spyWeb, false, configId);
                isNewDriverOpened = true;
            } else {
                logger.info("Webdriver found for browser : {}. Setting {} as current browser.", browser, browser);
                setCurrentBrowser(browser, configId);
            }
            // Rebuilds the Actions object for the driver that is now current, and drops cached web
            // elements because the browser has changed.
            actions = new Actions(getDriver());

            SeleniumLocator.clearWebElementCache();

        } catch (Exception e) {
            // Any failure, including an IOException from openBrowser or a missing driver, is
            // rethrown as a TACException that carries only the original message.
            throw new TACException(e.getMessage());
        }
        return isNewDriverOpened;
    }

    /**
     * 
     * @param webDriver
     */
    public void setDriver(WebDriver webDriver) {
        // Stores under the current key, so setCurrentBrowser must have run first; openBrowser
        // relies on this order.
        setDriver(getCurrentBrowser().toString(), webDriver);
    }

    /**
     * 
     * @param browser
     * @param webDriver
     */
    public void setDriver(String browser, WebDriver webDriver) {
        // Replaces any driver already stored under the key without quitting it.
        drivers.put(browser, webDriver);
    }

    /**
     * 
     * @param browser
     */
    public void removeWebDriver(String browser) {
        // Only unregisters the key; the driver itself is neither quit nor removed from
        // driverServiceMap here.
        Object removed = drivers.remove(browser);
        logger.info("Browser : {} removed from webdriver. Available webdrivers : {}. Removed item: {}", browser, drivers, removed);
    }

    /**
     * 
     * @return
     */
    public Actions getActions() {
        return actions;
    }

    /**
     * Method to open browser and navigate to given URL
     *
     * @param browserName
     * @param url
     * @throws IOException
     */
    public void openBrowser(String browserName, String url, boolean spyWeb, boolean isMainBrowser, Integer configId) throws IOException {
        // A URL holding a ${...} expression is sent to the agent, and the whole URL is replaced by
        // the evaluated output.
        if (url.contains("${")) {
            ExpressionResult expRes = agentClient.getExpressionValue(url);
            url = expRes.getOutput();
        }
        // Only the WEB application type opens a browser; for any other type this method returns
        // without doing anything.
        if (seleniumUtility.getApplicationType().equalsIgnoreCase("WEB")) {

            Browser browser = Browser.getBrowser(browserName);

            logger.info("BrowserName : {}", browserName);

            // The current key is set from the enum name before the driver is created, so each
            // setDriver call below stores the new driver under, for example, "7_CHROME".
            setCurrentBrowser(browser.name(), configId);
            agentClient.updateWatch(WatchType.TRANSITION);
            switch (browser) {
                case IE:
                    setDriver(webDriverSetup.getWebDriver(DriverManagerType.IEXPLORER, spyWeb, configId));
                    // For IE, Ctrl+0 on the html element resets the zoom and the window is set to
                    // 1280x1024; when spyWeb is false the maximize further down replaces this
                    // size.
                    getDriver().findElement(By.tagName("html")).sendKeys(Keys.chord(Keys.CONTROL, "0"));
                    getDriver().manage().window().setSize(new Dimension(1280, 1024));
                    break;
                case CHROME:
                    setDriver(webDriverSetup.getWebDriver(DriverManagerType.CHROME, spyWeb, configId));

                    break;
                case EDGE:
                    setDriver(webDriverSetup.getWebDriver(DriverManagerType.EDGE, spyWeb, configId));
                    break;
                case FIREFOX:
                    setDriver(webDriverSetup.getWebDriver(DriverManagerType.FIREFOX, spyWeb, configId));
                    break;
                default:
                    // Custom browsers are opened through the Custom_Attributes class, looked up by reflection
                    try {

                        // A custom browser is opened by reflection: the single String argument
                        // maps to a parameter list of {String.class}, so CustomBrowser(String) is
                        // looked up on a fresh no-argument instance of the class named
                        // Custom_Attributes. Reflection errors are logged, not thrown.
                        Object[] args = new Object[] { browserName };
                        Class<?>[] params = new Class<?>[args.length];
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof Integer)
                                params[i] = int.class;
                            else if (args[i] instanceof String)
                                params[i] = String.class;
                            else if (args[i] instanceof WebElement)
                                params[i] = WebElement.class;
                        }
                        Class<?> customAttributesClass = Class.forName("Custom_Attributes");

                        if (customAttributesClass != null) {
                            logger.info("class added");
                            Object customAttributes = (Object) customAttributesClass.newInstance();
                            Method customBrowserMethod = customAttributesClass.getMethod("CustomBrowser", params);
                            if (customBrowserMethod != null) {
                                logger.info("class added 2");
                                customBrowserMethod.invoke(customAttributes, args);
                            }
                        }
                    }

                    catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalArgumentException | InvocationTargetException exe) {
                        logger.error("Error while opening browser", exe);
                    } catch (Exception e) {
                        logger.error("Error while opening browser", e);
                    }
            }
            // Once a driver is in place, the window is brought to the front and a new Actions
            // object is bound to it before the window is sized and the URL is loaded.
            if (getDriver() != null) {
                bringWindowToFront(getDriver());
                actions = new Actions(getDriver());
                if (!spyWeb) {
                    getDriver().manage().window().maximize();
                } else {
                    // In spy mode the window keeps its current height, is 683 pixels wide and is
                    // placed at x 683, y 0, so it covers the horizontal span from 683 to 1366.
                    getDriver().manage().window().getSize().getWidth();

                    // Get the window height
                    int screenHeight = getDriver().manage().window().getSize().getHeight();
                    int splitWidth = 683;
                    int yPosition = 0;
                    // Place the window to the right of the split
                    Point rightPosition = new Point(splitWidth, yPosition);
                    getDriver().manage().window().setPosition(rightPosition);

                    getDriver().manage().window().setSize(new Dimension(splitWidth, screenHeight));

                }
                // The URL is loaded only after the window has been laid out. When isMainBrowser is
                // set, the resulting window handle is recorded with its configId as the main
                // browser.
                launchUrl(getDriver(), url);
                if (isMainBrowser) {
                    browserHandle.setMainBrowser(getDriver().getWindowHandle(), configId);
                }
            }
        }
    }

    public void launchUrl(WebDriver webDriver, String url) throws IOException {
        // Selenium's get returns once the page has loaded under the driver's page load strategy.
        // The TAC script is injected afterwards because setFocus and waitPageloadComplete call
        // functions under window.ktac in the page.
        webDriver.get(url);
        sJavascriptExecutor.injectTACJS((JavascriptExecutor) webDriver);
    }

    /**
     * 
     * @param driver
     */
    public void bringWindowToFront(WebDriver driver) {
        // Minimizing and restoring the position brings the window to the front
        WebDriver.Window window = driver.manage().window();
        Point position = window.getPosition();
        window.minimize();
        window.setPosition(position);
    }

    public void closeAllBrowser() throws InterruptedException {
        // Iterates over a copy of the keys because closeBrowser removes each key from drivers;
        // iterating the live key set while removing would throw ConcurrentModificationException.
        List<String> browsers = new ArrayList<>(drivers.keySet());
        for (String browser : browsers) {
            logger.info("Closing browser : {}", browser);
            closeBrowser(browser);
            logger.info("Browser : {} closed successfully.", browser);
        }
        // The cached driver and all search contexts are cleared, but currentBrowser keeps its old
        // key.
        currentDriver = null;
        scHandler.removeAllSearchContext();
    }

    private void printDriverLog(WebDriver driver) {
        // Writes one file per available log type into the agent's log folder, named like
        // tac$noupload$web-browser.log for the "browser" type. FileWriter truncates the file, so
        // each call replaces older content. An IOException is logged and ends the loop, so any
        // remaining log types are skipped.
        Logs logs = driver.manage().logs();
        String log = agentClient.getLogsFolder();
        File logFile;
        try {

            for (String logType : logs.getAvailableLogTypes()) {
                logFile = new File(log, String.format("tac$noupload$web-%s.log", logType));

                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                try (FileWriter writer = new FileWriter(logFile);) {
                    LogEntries logEntries = logs.get(logType);
                    for (LogEntry logEntry : logEntries) {
                        writer.write(logEntry.getMessage() + System.lineSeparator());
                    }
                }
            }
            logger.debug("Driver logs are written in {}", log);

        } catch (IOException e) {
            logger.error("Error occurred while writing the webdirver logs.");
        }
    }

    public void closeBrowser(String browserName) {
        // The loop condition tests retry before decrementing it, seeing 3, 2, 1 and 0, so a
        // failing close is attempted up to four times; the retry log after the first failure shows
        // 2.
        int retry = 3;
        // printLog starts false when capture.log.browser is true (the default), so the driver logs
        // are written once; setting the flag afterwards keeps retries from writing them again.
        boolean printLog = !loadConfigFile.getPropertyAsBoolean("capture.log.browser", true);
        while (retry-- >= 0) {
            boolean errors = true;
            try {

                // With suppressed errors an unknown key yields null, which is treated as a
                // successful close and still leads to removeWebDriver below.
                WebDriver driver = getDriverAndSuppressError(browserName);

                logger.info("Driver instance obtained for browser: {}", browserName);

                if (driver != null) {
                    if (!printLog) {
                        printDriverLog(driver);
                        printLog = true;
                    }
                    driver.quit();

                    // The service entry is looked up after quit. A DummyDriverService entry is
                    // only dropped; a real service is stopped if it is still running, and then its
                    // entry is removed as well.
                    DriverService driverService = getDriverService(driver);
                    // Handle DummyDriverService gracefully
                    if (driverService instanceof DummyDriverService) {
                        logger.info("DummyDriverService detected. Removing driver service for browser: {}", browserName);
                        removeDriverService(driver);
                    } else {
                        // quit usually stops the service already; the entry is dropped either way.
                        if (driverService.isRunning()) {
                            driverService.stop();
                            logger.info("Driver service stopped for browser: {}", browserName);
                        }
                        removeDriverService(driver);
                    }
                    logger.info("remove driver service: {}", browserName);
                    errors = false;
                } else {
                    errors = false;
                }
            } catch (WebDriverException wde) {
                // Only a WebDriverException leads to a retry, after a three second pause; an
                // interrupt during that pause restores the flag and exits the loop at once.
                logger.info("Error in closing driver", wde);
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException ie) { // when thread get interrupted while sleeping, keep the flag and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // break if close success without any error.
            if (!errors) {
                logger.info("No errors on browser close.");
                break;
            }
            logger.error("Retrying browser close #{}.", retry);
        }
        // Runs after success, after the retries run out and after an interrupt, so the key always
        // leaves drivers.
        removeWebDriver(browserName);
    }

    /**
     * 
     * @param element
     */
    public void highlightElements(WebElement element, String action, Attribute attribute) {
        // Colours by action: feed or Pass gives blue, Fail red, Table yellow, Verification green.
        // Any other action leaves the colour empty, so the border style is written as "2px solid "
        // with no colour.
        if (getDriver() instanceof JavascriptExecutor) {
            try {
                String color = "";
                if (action.equalsIgnoreCase("feed") || action.equalsIgnoreCase("Pass") ) {
                    color = "blue";
                } else if (action.equalsIgnoreCase("Fail")) {
                    color = "red";
                } else if (action.equalsIgnoreCase("Table")) {
                    color = "yellow";
                } else if (action.equalsIgnoreCase("Verification")) {
                    color = "green";
                }
                // Position and size are read from the element and written as CSS pixel strings,
                // e.g. location (120, 340) and size 80x20 give left 120px, top 340px, width 80px
                // and height 20px for the absolutely placed box.
                Point point = element.getLocation();
                int xCord = point.getX();
                int yCord = point.getY();
                int elementHeight = element.getSize().getHeight();
                int elementWidth = element.getSize().getWidth();

                String x = String.valueOf(xCord) + "px";
                String y = String.valueOf(yCord) + "px";
                String height = String.valueOf(elementHeight) + "px";
                String width = String.valueOf(elementWidth) + "px";

                // The id and its creation time are recorded before the script runs, so a box that
                // fails to draw still has an entry that later sweeps try to remove.
                String nextId = TAC_ELEMENT_HIGHLIGHT_PREFIX + this.highlightElementIdGenerator.getAndIncrement();
                this.highlightedElements.put(nextId, System.currentTimeMillis());

                ((JavascriptExecutor) getDriver()).executeScript("var tac_div_container=document.getElementById('tac__element__highlight___container');"
                                + "if(tac_div_container === null) {    tac_div_container=document.createElement('div');   tac_div_container.id = 'tac__element__highlight___container';   document.body.appendChild(tac_div_container);}"
                                + "var box=document.createElement('div');" + "box.id = '" + nextId + "';"
                                + "box.style.left = '" + x + "';" + "box.style.top = '" + y + "';"
                                + "box.style.height = '" + height + "';" + "box.style.width = '" + width + "';" + "box.style.position = 'absolute';" + "box.style.border= '2px solid "
                                + color + "';" + "box.style['pointer-events']='none';" + "box.style['z-index']='9999';tac_div_container.appendChild(box);");
                logger.debug("[HIGHLIGHT] Attribute : {} - {} highlighted.", attribute.getId(), attribute.getName());
            } catch (Exception e) {
                logger.error("Error occurred while highlighting attribute : {}", attribute.getName(), e);
            }
            // Queues a sweep of highlights at least 3000 ms old; the box drawn just now is newer
            // and stays until a later sweep.
            clearHighlights(3000);
        }
    }

    public void clearAllHighlights() {
        clearHighlights(0);
    }

    public void clearHighlights(int timeout) {
        // Nothing is cleared while an alert is open. Otherwise clearAllHighlight runs at once, and
        // the per-id sweep runs on the pool. The sweep takes a sorted snapshot of the ids and
        // removes those created at or before now minus timeout: with timeout 3000 at time 10000, a
        // box from 6500 goes and one from 8000 stays; timeout 0 removes every recorded box.
        if (!pageObjectHandler.isAlertPresent()) {
            sJavascriptExecutor.clearAllHighlight();
            Runnable clearHighlight = () -> {
                Set<String> elements = new TreeSet<>(highlightedElements.keySet());
                long thresholdTime = System.currentTimeMillis() - timeout;
                for (String elementId : elements) {
                    Long createdTime = this.highlightedElements.get(elementId);
                    if (createdTime != null && createdTime <= thresholdTime) {
                        removeSingleHighlightedElement(elementId);
                    }
                }
            };
            highlightThreadPool.execute(clearHighlight);
        }
    }

    private void removeSingleHighlightedElement(String elementId) {
        // The map entry is removed only after the script succeeds; if the script throws, the id
        // stays recorded and a later sweep tries it again.
        if (getDriver() instanceof JavascriptExecutor) {
            try {
                ((JavascriptExecutor) getDriver()).executeScript(
                                "var box=document.getElementById('" + elementId + "');" + "if( box != null && box.remove) {  box.remove(); }");
                this.highlightedElements.remove(elementId);
                logger.info("Elements are removed successfully");
            } catch (Exception e) {
                logger.error("Error occurred while removing highlighted element ", e);
            }
        }
    }

    /**
     * 
     * @param driver
     * @return
     */
    public Boolean isAlive(WebDriver driver) {
        try {
            // Both calls must succeed; any exception, such as a closed window, makes the driver
            // count as not alive.
            String url = driver.getCurrentUrl();
            ((JavascriptExecutor) driver).executeScript("return document.readyState");
            logger.info("Current webdriver is valid : {}", url);
            return true;
        } catch (Exception ex) {
            logger.info("Execution caused due to  current window handle is not active", ex);
            return false;
        }

    }

    /**
     * @return
     */
    public boolean waitPageloadComplete(boolean doWait) {
        // Returns false on every path. When doWait is false the TAC script is only injected and no
        // waiting is done.
        JavascriptExecutor jse = (JavascriptExecutor) getDriver();
        if (!doWait) {
            // no wait. just try to inject
            sJavascriptExecutor.injectTACJS(jse);
            return false;
        }
        Watch watch = new Watch();
        try {
            watch.start();

            // If an alert found. no wait needed.
            if (pageObjectHandler.isAlertPresent()) {
                // An open alert skips the wait entirely, so no page script runs while it is
                // showing.
                logger.info("Alert Box is Present wait for pageload skipped");
                return false;
            }
            logger.info("Waiting for Pageload to Complete url:{}", sJavascriptExecutor.getCurrentLocation());
            // A dead window throws NoSuchWindowException, which the catch below handles by
            // switching to the last active handle and calling this method again.
            if (!isAlive(getDriver())) {
                throw new NoSuchWindowException("Error occurred while Waiting for Pageload ");
            }
            logger.info("Current webdriver is valid : {}", getDriver());

            // Wait for document readystate -- DOM is ready.
            ExpectedCondition<Boolean> expectation1 = webDriver -> ((JavascriptExecutor) getDriver()).executeScript("return document.readyState").equals("complete");
            // First waits for document.readyState to become "complete", polling every 25 ms for up
            // to one hour; a timeout lands in the generic catch and is only logged.
            Wait<WebDriver> wait1 = new WebDriverWait(getDriver(), Duration.ofHours(1), Duration.ofMillis(25));

            wait1.until(expectation1);
            logger.info("Wait completed for DOM ready state");

            sJavascriptExecutor.injectTACJS(jse);

            // The configured value is in seconds: the default 30 becomes 30000 ms; a setting of 0
            // or less skips the ktac polling.
            long syncBrowserTimeout = loadConfigFile.getPropertyAsIntger("fw.web.browser.sync.timeout", 30) * 1000L;
            if (syncBrowserTimeout < 1) {
                logger.debug("[SKIP] Wait for page load as sync timeout set to 0");
                return false;
            }

            long startTimeForPageLoad = 0;
            long currentTimeForPageLoad = 0;
            boolean syncBrowserSkipAngular = loadConfigFile.getPropertyAsBoolean("fw.web.browser.sync.skipAngular", false);
            // The skipAngular setting picks the ktac function variant; the script returns true
            // while the page still needs waiting.
            String tacScript = syncBrowserSkipAngular ? "return window.ktac.waitForPageLoadSkipAngular()" : "return window.ktac.waitForPageLoad()";
            boolean shouldWaitForPageLoad = false;
            startTimeForPageLoad = System.currentTimeMillis();
            // Polls until the top document and every nested frame report no pending load, or until
            // the elapsed time passes the timeout. The elapsed time is checked right after each
            // script call, and frames are checked only when the top document says it is done. Each
            // round pauses 25 ms.
            do {
                shouldWaitForPageLoad = (Boolean) jse.executeScript(tacScript);
                currentTimeForPageLoad = System.currentTimeMillis() - startTimeForPageLoad;
                if (currentTimeForPageLoad > syncBrowserTimeout) {
                    logger.warn("Page loads exceeds given wait time : {}ms", syncBrowserTimeout);
                    break;
                }
                if (!shouldWaitForPageLoad) {
                    shouldWaitForPageLoad = checkFramesLoaded(1, tacScript);
                }

                Thread.sleep(25);
            } while (shouldWaitForPageLoad);
            logger.info("wait for pageload completed");
        } catch (NoSuchWindowException e) {

            // Each recursion starts again from the top with the handle that browserWindowHandler
            // switches to.
            browserWindowHandler.switchToLastActiveHandle();
            waitPageloadComplete(doWait);

        } catch (UnhandledAlertException e) {
            logger.info("Alert Box is Present, Wait for Pageload Skipped.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.info("Error occured during wait for pageload to complete, error:{}", e.getMessage());
        } finally {
            watch.stop();
            logger.info("Time taken for PAGE Load : {}ms. URL : {}", watch.getElapsedTime(), sJavascriptExecutor.getCurrentLocation());

        }
        // Reached only when the try block does not return, so the alert exit and the zero-timeout
        // exit skip this cache clear.
        SeleniumLocator.clearWebElementCache();
        return false;
    }

    public boolean checkFramesLoaded(int level, String tacScript) throws IOException {
        // Walks frames depth first and returns true at the first frame whose ktac script still
        // reports loading. For a page with frame A holding frame B, A is asked first, then B
        // through the recursive call. The TAC script is injected into each frame before it is
        // asked.
        boolean shouldWait = false;
        List<WebElement> iframes = getDriver().findElements(By.xpath("//iframe|//frame"));
        if (!iframes.isEmpty()) {
            JavascriptExecutor exe = (JavascriptExecutor) getDriver();
            for (WebElement frames : iframes) {
                boolean switched = false;
                try {
                    getDriver().switchTo().frame(frames);
                    switched = true;
                    sJavascriptExecutor.injectTACJS(exe);
                    shouldWait = (Boolean) exe.executeScript(tacScript);
                    if (shouldWait) {
                        return shouldWait;
                    }
                    shouldWait = checkFramesLoaded(level + 1, tacScript);
                    if (shouldWait) {
                        return shouldWait;
                    }
                } finally {
                    // The finally block returns to the parent frame even after an early return or
                    // an exception, so the caller stays in its own frame; the switched flag avoids
                    // stepping up when the switch itself failed.
                    if (switched) {
                        getDriver().switchTo().parentFrame();
                    }
                }
            }
        }
        return shouldWait;
    }

    /**
     * @param by
     */
    public void explicitWaitForObjectFoundBy(By by, Attribute attribute) {
        // Skipped when an attribute wait or a wait condition is configured
        if (attribute.getAttributeWait() == null && attribute.getWaitAttributeCondition() == null) {
            try {
                // Waits only for the element to be present in the DOM, not visible, using the
                // attribute's maximum wait or 10 seconds when that is 0. A timeout is caught by
                // the generic handler and only logged, so the caller carries on.
                long attributeMaxWait = seleniumUtility.getMaxWait(attribute);
                long timeOut = attributeMaxWait == 0 ? 10 : attributeMaxWait;
                WebDriverWait wait = new WebDriverWait(getDriver(), Duration.ofSeconds(timeOut));
                wait.until(ExpectedConditions.presenceOfElementLocated(by));
            } catch (ElementNotInteractableException e) {
                seleniumExecutor.getFailureDetail().setMessage("element not visible");
                seleniumExecutor.getFailureDetail().setMessageCode("Not Found");
            } catch (Exception e) {
                logger.error("Exception occurred : {}", e.getMessage());
            }
        }
    }

    /**
     * @param waitTime
     */
    public boolean isWaitTimeProvided(Integer waitTime) {
    	// Null, zero and negative wait times all count as not provided.
    	return waitTime != null && waitTime > 0;
    }
    
    public void explicitWaitForObjectFound(WebElement element, Attribute attribute) {
        try {

            long timeOut = 0;
            // Waits for visibility using the attribute's maximum wait, or 45 seconds when it is
            // not positive. On a timeout or a not-interactable element the failure detail is
            // filled in and a fresh exception without the original cause is thrown; other
            // exceptions propagate unchanged.
            long attributeMax = seleniumUtility.getMaxWait(attribute);
            if (attributeMax > 0) {
                timeOut = attributeMax;
            } else {
                timeOut = 45;
            }
            WebDriverWait wait = new WebDriverWait(getDriver(), Duration.ofSeconds(timeOut));
            wait.until(ExpectedConditions.visibilityOf(element));
        } catch (TimeoutException e) {
            seleniumExecutor.getFailureDetail().setMessage("wait timeout element not visible");
            seleniumExecutor.getFailureDetail().setMessageCode("Timeout");
            throw new TimeoutException();
        } catch (ElementNotInteractableException e) {
            seleniumExecutor.getFailureDetail().setMessage("element not visible");
            seleniumExecutor.getFailureDetail().setMessageCode("Not Found");
            throw new ElementNotInteractableException("element not visible");
        }
    }

    /**
     * @param windowPos
     */
    public String multipleWindowsHandeling(String windowPos) {
        // The position is 1-based over the iteration order of getWindowHandles: "2" switches to
        // the second handle. An out-of-range number leaves focus where it was, and a non-numeric
        // string throws NumberFormatException. The original handle is returned so the caller can
        // switch back.
        int i = 1;
        int switchWindow = Integer.parseInt(windowPos);
        String parentwinow = getDriver().getWindowHandle();
        Set<String> allWindow = getDriver().getWindowHandles();
        for (String window : allWindow) {
            if (switchWindow == i) {
                getDriver().switchTo().window(window);
                break;
            }
            i++;
        }
        return parentwinow;
    }

    public String windowsHandeling() {
        // Keeps polling every 500 ms while only the parent window exists. Once another handle
        // appears it switches to the first handle that differs from the parent and stops after
        // that round's pause. The parent handle is returned for switching back.
        String parentwinow = getDriver().getWindowHandle();
        Set<String> allWindow = getDriver().getWindowHandles();

        while (!allWindow.isEmpty()) {
            for (String window : allWindow) {
                if (!parentwinow.equalsIgnoreCase(window)) {
                    getDriver().switchTo().window(window);
                    break;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.error("Error", e);
                Thread.currentThread().interrupt();
                break;
            }
            if (allWindow.size() > 1) {
                break;
            }
            allWindow = getDriver().getWindowHandles();
        }
        logger.info("Window size : {}", allWindow.size());
        return parentwinow;
    }

    /**
     * Web Driver can locate the Web Element. This method is used to scroll down the screen until the element is visible.
     *
     * @param element The Web Element
     * @sample browserControls.scrollToElement(webelement);
     */
    public void scrollToElement(WebElement element, Attribute attribute) {
        // A null element is ignored; the element is scrolled to the vertical centre of the
        // viewport, and script errors are logged rather than thrown.
        if (element == null)
            return;
        if (getDriver() instanceof JavascriptExecutor) {
            try {
                ((JavascriptExecutor) getDriver()).executeScript("arguments[0].scrollIntoView({block: 'center'});", element);
                logger.debug("[SCROLL] Scrolled to Attribute : {} - {}", attribute.getId(), attribute.getName());
            } catch (Exception e) {
                logger.error("Error occurred while scroll to attribute : {} ", attribute.getName(), e);
            }
        }

    }

    /**
     * Web Driver can locate the Web Element. This method is used to mouse to such webelement and do the Mouse move action.
     *
     * @param element The Web Element
     * @sample browserControls.moveMouse(webelement);
     */
    public void moveMouse(WebElement element, Attribute attribute) {
        if (element != null) {
            try {
                // Uses the shared Actions object, which belongs to the driver that was current
                // when it was last rebuilt.
                Actions actionProvider = getActions();
                if (actionProvider != null) {
                    actionProvider.moveToElement(element).perform();
                    logger.info("[MOUSE MOVE] Performed mouse move action on attribute: {}", attribute.getName());
                } else {
                    logger.error("Unable to perform mouse move action due to Action obj is null");
                }
            } catch (Exception e) {
                logger.error("Error occurred while Mouse Mouse to attribute : {}. Exception Message: {}", attribute.getName(), e.getMessage());
            }
        }
    }

    /**
     * Web Driver can locate the Web Element. This method is used to enforce the driver to focus on the element through the injected ktac script.
     * 
     * @param element the WebElement passed.
     */
    public void setFocus(WebElement element) {
        if (element != null) {
            // Relies on the injected ktac script being present in the current document; the cast
            // assumes the driver runs JavaScript.
            JavascriptExecutor jse = (JavascriptExecutor) getDriver();
            jse.executeScript("window.ktac.focusElement( arguments[0]);", element);
            logger.info("[FOCUS] Focusing on the webelement.");
        } else {
            logger.error("Unable to focus on element as the element is null");
        }
    }

    /**
     * 
     * @param element : Web Element passed by the caller. This class just sends the TAB key to the given WebElement. User should make sure that, the element is focused before invoking
     *            this method.
     */
    public void blur(WebElement element) {
        try {
            if (element != null) {
                // Sends TAB to move focus off the field and logs its value before, right after and
                // 100 ms later, so value changes made by the page when focus leaves show in the
                // log.
                logger.info("Before value : {}", element.getAttribute("value"));
                element.sendKeys(Keys.TAB);
                logger.info("[BLUR] Blur on the webelement.");
                logger.info("After value : {}", element.getAttribute("value"));
                TimeUnit.MILLISECONDS.sleep(100);
                logger.info("After sleep value : {}", element.getAttribute("value"));
            } else {
                logger.error("Unable to blur on element as the element is null");
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.info("Error occurred while blurring : {}", e.getMessage());
        }
    }

    /**
     * Method to get environment association info by name.
     *
     * @param name
     *            name of the environment associated
     * @return
     */
    public EnvironmentAssociation getAssociatedEnvironment(String name) {
        // Names are compared trimmed and case-insensitively. If several associations match,
        // findAny may return any of them. Null is returned when the list is null, empty or has no
        // match.
        List<EnvironmentAssociation> environmentAssociations = seleniumExecutor.getTestStep().getEnvironmentAssociations();
        if (environmentAssociations != null && !environmentAssociations.isEmpty()) {
            Optional<EnvironmentAssociation> optional = environmentAssociations.stream().filter(e -> e.getName().trim().equalsIgnoreCase(name.trim())).findAny();
            if (optional.isPresent()) {
                EnvironmentAssociation environmentAssociation = optional.get();
                logger.info("TAC popup : {} associated with url : {}", name, environmentAssociation);
                return environmentAssociation;
            }
        }
        logger.error("Unable to find environment association for the popup : {}", name);
        return null;
    }

    public void setDriverService(WebDriver driver, DriverService service) {
        // closeBrowser reads this entry after quitting the driver, so each driver's service
        // belongs here before the browser is closed.
        driverServiceMap.put(driver, service);
    }

    public DriverService getDriverService(WebDriver driver) {
        return driverServiceMap.get(driver);
    }

    private void removeDriverService(WebDriver driver) {
        // A missing entry is logged as an error, not thrown.
        if (driverServiceMap.containsKey(driver)) {
            driverServiceMap.remove(driver);
            logger.info("Successfully removed driver service for: {}", driver);
        } else {
            logger.error("Driver service not found for: {}", driver);
        }
    }

    public void highlightBrowser() {
        try {
            // Execute JavaScript code to inject the highlight overlay onto the body tag
            JavascriptExecutor js = (JavascriptExecutor) getDriver();
            // Draws a fixed-position blue border over the body's bounding box with id
            // browserHighlighter; it stays until removeHighlight or removeBrowserWindowHiglight
            // removes it.
            js.executeScript(
                            "var bodyRect = document.body.getBoundingClientRect();" + "var browserHighlight = document.createElement('div');" + "browserHighlight.id = 'browserHighlighter';"
                                            + "browserHighlight.style.cssText = 'position: fixed; " + "top: ' + bodyRect.top + 'px; " + "left: ' + bodyRect.left + 'px; " + "width: '"
                                            + " + bodyRect.width + 'px; " + "height: ' + bodyRect.height + 'px; " + "z-index: 9999; " + "border: 2px solid blue;';"
                                            + "browserHighlight.style['pointer-events'] = 'none';" + "document.body.appendChild(browserHighlight);");

        } catch (Exception e) {
            logger.error("Error occurred while highlighting browser window:", e);
        }
    }

    public void removeHighlight() {
        try {
            // Execute JavaScript code to remove the highlight
            JavascriptExecutor js = (JavascriptExecutor) getDriver();
            // getElementById returns only the first element with the id, so one overlay goes per
            // call.
            js.executeScript("var highlightToRemove = document.getElementById('browserHighlighter');" + "if (highlightToRemove) highlightToRemove.remove();");
        } catch (Exception e) {
            logger.error("Error occurred while removing highlight:", e);
        }
    }

    /**
     * Method to highlight browser window
     *
     * @param labelText
     */
    public void highlightBrowserWindow(String labelText) {
        // A null or empty label becomes "", which the script takes as no label.
        labelText = CommonUtility.isEmpty(labelText) ? "" : labelText;
        try {
            JavascriptExecutor js = (JavascriptExecutor) getDriver();
            // The label text is passed as a script argument so quotes in it cannot break the script
            js.executeScript(
                            "var bodyRect = document.body.getBoundingClientRect();" + "var browserHighlight = document.createElement('div');" + "browserHighlight.id = 'browserHighlighter';"
                                            + "browserHighlight.style.cssText = 'position: fixed; " + "top: ' + bodyRect.top + 'px; " + "left: ' + bodyRect.left + 'px; " + "width: '"
                                            + " + bodyRect.width + 'px; " + "height: ' + bodyRect.height + 'px; " + "z-index: 9999; " + "border: 5px solid pink; "
                                            + "animation: blink 1s infinite';" + "browserHighlight.style['pointer-events']='none';"
                                            + "document.body.appendChild(browserHighlight);" + "var style = document.createElement('style');"
                                            + "style.innerHTML = '@keyframes blink { 0% { border-color: pink; } 50% { border-color: transparent; } 100% { border-color: pink; } }';"
                                            + "document.head.appendChild(style);" + "browserHighlight.style.animationName = 'blink';" + "if (arguments[0] !== '') {"
                                            + "    var label = document.createElement('div');" + "    label.innerHTML = arguments[0];"
                                            + "    label.style.cssText = 'position: absolute; top: 5px; right: 5px; background-color: red; color:white; padding: 5px; border-radius: 5px;';"
                                            + "    browserHighlight.appendChild(label);" + "}" + "setTimeout(function() { "
                                            + "var labelToRemove = document.getElementById('browserHighlighter'); " + "if (labelToRemove) labelToRemove.remove(); }, 30000);",
                            labelText);

        } catch (Exception e) {
            logger.error("Error occured while highlighting browser window :", e);
        }

    }

    /**
     * Method to remove highlight browser window
     */
    public void removeBrowserWindowHiglight() {
        try {
            JavascriptExecutor js = (JavascriptExecutor) getDriver();
            // removeChild works here because both overlay kinds are appended directly to
            // document.body.
            js.executeScript("var browserHighlightContainer = document.getElementById('browserHighlighter');"
                            + "if(browserHighlightContainer != null){document.body.removeChild(browserHighlightContainer);}");
        } catch (Exception e) {
            logger.error("Error occured while removing highlighted browser window :", e);
        }

    }

    public void performSpyHighlight(WebElement element, Attribute attribute, String action, Integer number) {
        // Elements that are not displayed get no highlight. The colour defaults to blue;
        // Verification gives green and identify gives red.
        if (element.isDisplayed()) {
            Point elementLocation = element.getLocation();
            Dimension elementSize = element.getSize();

            int elementX = elementLocation.getX();
            int elementY = elementLocation.getY();
            int elementWidth = elementSize.getWidth();
            int elementHeight = elementSize.getHeight();

            String color = "blue";
            if (action.equalsIgnoreCase("feed")) {
                color = "blue";
            } else if (action.equalsIgnoreCase("Verification")) {
                color = "green";
            } else if (action.equalsIgnoreCase("identify")) {
                color = "red";
            }

            // Calculate the position for the indicator
            int indicatorX = elementX + elementWidth - 15;
            // Places the badge near the top-right corner: an element at (100, 40) with width 80
            // gets its indicator at (165, 25). For y below 15 the top is kept, e.g. (100, 10)
            // gives (165, 10).
            int indicatorY = elementY < 15 ? elementY : elementY - 15;

            // One number serves both ids; both are recorded with their creation time before
            // drawing, even though the indicator is only drawn when the number is above 0.
            int nextId = this.highlightElementIdGenerator.getAndIncrement();
            String highlightId = TAC_SPY_ELEMENT_HIGHLIGHT_PREFIX + nextId;
            String indicatorId = TAC_SPY_ELEMENT_HIGHLIGHT_INDICATOR_PREFIX + nextId;

            this.highlightedSpyElements.put(highlightId, System.currentTimeMillis());
            this.highlightedElementIndicator.put(indicatorId, System.currentTimeMillis());
            try {
                ((JavascriptExecutor) getDriver())
                                .executeScript("var elementX = arguments[0];\n" + "var elementY = arguments[1];\n" + "var elementWidth = arguments[2];\n" + "var elementHeight = arguments[3];\n"
                                                + "var indicatorX = arguments[4];\n" + "var indicatorY = arguments[5];\n" + "var serial_number = arguments[6];\n\n"
                                                + "var tac_div_container=document.getElementById('tac__element__highlight___container');"
                                                + "if(tac_div_container === null) {    tac_div_container=document.createElement('div');   tac_div_container.id = 'tac__element__highlight___container';   document.body.appendChild(tac_div_container);}"
                                                + "// Create a box element\n" + "var box = document.createElement('div');\n" + "box.style.position = 'absolute';\n"
                                                + "box.style.left = elementX + 'px';\n" + "box.style.top = elementY + 'px';\n" + "box.style.width = elementWidth + 'px';\n"
                                                + "box.style.height = elementHeight + 'px';\n" + "box.style.border = '2px solid " + color + "';\n"
                                                + "box.style.pointerEvents = 'none';\n" + "box.id = '" + highlightId + "';"
                                                + "box.style['z-index']='9999';tac_div_container.appendChild(box);\n\n" + "// Create the serial number indicator\n"
                                                + "if(serial_number>0){var indicator = document.createElement('div');\n" + "indicator.style.position = 'absolute';\n"
                                                + "indicator.style.left = indicatorX + 'px';\n" + "indicator.style.top = indicatorY + 'px';\n"
                                                + "indicator.style.width = '20px';\n" + "indicator.style.height = '20px';\n" + "indicator.style.backgroundColor = '"
                                                + color + "';\n" + "indicator.style.color = 'white';\n" + "indicator.style.borderRadius = '50%';\n"
                                                + "indicator.style.display = 'flex';\n" + "indicator.style.justifyContent = 'center';\n"
                                                + "indicator.style.alignItems = 'center';\n" + "indicator.style.fontSize = '12px';\n"
                                                + "indicator.style.fontWeight = 'bold';\n" + "indicator.id = '" + indicatorId + "';"
                                                + "indicator.style.pointerEvents = 'none';\n" + "indicator.textContent = serial_number;\n"
                                                + "indicator.style['z-index']='99999';tac_div_container.appendChild(indicator);}", elementX, elementY, elementWidth, elementHeight, indicatorX, indicatorY, number);
            } catch (Exception e) {
                logger.error("Error occured while highlighting element {}: ", attribute.getName(), e);
            }

        }
    }

    public void clearAllSpyHighlights() {
        clearSpyHighlights(0);
    }

    public void clearSpyHighlights(int timeout) {
        // Runs on the caller's thread without the alert check that clearHighlights makes. Boxes
        // and indicators at or before now minus timeout are removed, so timeout 0 clears every
        // recorded one.
        Set<String> higlightedelements = new TreeSet<>(highlightedSpyElements.keySet());
        Set<String> higlightedIndicatorElements = new TreeSet<>(highlightedElementIndicator.keySet());
        long thresholdTime = System.currentTimeMillis() - timeout;
        for (String elementId : higlightedelements) {
            Long createdTime = this.highlightedSpyElements.get(elementId);
            if (createdTime != null && createdTime <= thresholdTime) {
                removeSingleHighlightedSpyElement(elementId);
            }
        }
        for (String elementId : higlightedIndicatorElements) {
            Long createdTime = this.highlightedElementIndicator.get(elementId);
            if (createdTime != null && createdTime <= thresholdTime) {
                removeSingleHighlightedSpyElement(elementId);
            }
        }

    }

    private void removeSingleHighlightedSpyElement(String elementId) {
        // The id is removed from both maps because the same method serves boxes and indicators,
        // and the two prefixes keep the ids distinct.
        if (getDriver() instanceof JavascriptExecutor) {
            try {
                ((JavascriptExecutor) getDriver()).executeScript(
                                "var box=document.getElementById('" + elementId + "');" + "if( box != null && box.remove) {  box.remove(); }");
                this.highlightedSpyElements.remove(elementId);
                this.highlightedElementIndicator.remove(elementId);
            } catch (Exception e) {
                logger.error("Error occurred while removing highlighted element ", e);
            }
        }
    }

}
