/*
 * Runs a JavaScript helper library inside the browser through Selenium and exposes its functions
 * (element lookup, spy and highlight, data entry, reading text, state and geometry) as Java
 * methods. injectTACJS loads the library text through a TACJavaScriptFile wrapper, which reads
 * from the working directory or else the classpath, and executes it. When a test-run property
 * names a per-project script, that script then runs wrapped so its members land in
 * window.ktac.custom. Most public calls wrap a script call in a Supplier and pass it to the
 * private executeScript, which re-injects the library and retries once when the error shows it or
 * the called function is missing. Map-shaped results are wrapped in JavascriptResult, which turns
 * a type of ERROR into a TACJavaScriptException.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.exception.TACJavaScriptException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.ScriptKey;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class SeleniumJavascriptExecutor {

    public static final Logger logger = LoggerFactory.getLogger(SeleniumJavascriptExecutor.class);

    /**
     * Used both as the file name in the working directory and, through file.getName(), as the
     * classpath resource name when that file is absent or unreadable.
     */
    private static final String TAC_WEB_UTIL_JS = "tac_web_util.js";

    public static final String ATTRIBUTE = "attribute";
    public static final String STYLE = "style";

    /**
     * Source of the driver behind getCurrentJSExecutor and of the null check in
     * clearAllHighlight().
     */
    @Autowired
    private BrowserControls browserControls;

    /**
     * Supplies the current search context; getCurrentContext turns it into the context element
     * passed to the spy scripts.
     */
    @Autowired
    private SearchContextHandler containerHandler;

    /**
     * Converts an attribute's locators into the list of maps that setData sends to the script.
     */
    @Autowired
    private SeleniumUtility seleniumUtility;

    /**
     * Read for the test-run property that names a per-project script.
     */
    @Autowired
    private IAgentClient agentClient;

    /**
     * Holds the execution plan whose project code selects the per-project script property.
     */
    @Autowired
    private Executor executor;

    /**
     * Script wrappers, grouped per executor and keyed by file. Entries are only added or
     * replaced here.
     */
    private Map<JavascriptExecutor, Map<File, TACJavaScriptFile>> javaScriptFileMapper = new HashMap<>();

    /**
     * Compared with the type field of a script result; the nested JavascriptResult reads it
     * because it is declared in the enclosing class.
     */
    private static final String ERROR = "ERROR";

    /**
     * Gets User Defined JS Path via testrun property.
     * 
     * @return JS Path
     */
    private String getProjectTACJsFilePath() {
        // Stays null unless an execution plan exists and its project code is non-empty, and a null
        // here means no project script is injected.
        String projectCode = null;
        // Determine Project Code
        if (executor.getExecutionPlan() != null && !CommonUtility.isEmpty(executor.getExecutionPlan().getProjectCode())) {
            projectCode = executor.getExecutionPlan().getProjectCode();
        }

        if (projectCode == null) {
            return null;
        }

        // The property key is the fixed prefix plus the project code, so project code ABC looks up
        // tac.util.script.ABC.
        return agentClient.getTestRunProperties().getProperty("tac.util.script." + projectCode);
    }
    /**
     * Gets User Defined JS File object {@link #getProjectTACJsFilePath()}
     * @return File Object
     */
    private File getProjectTACJsFile() {
        // The path is wrapped without checking that it exists; TACJavaScriptFile falls back to a
        // classpath resource of the same name when it does not.
        File ret = null;
        String path = getProjectTACJsFilePath();
        if (path != null) {
            ret = new File(path);
        }
        return ret;
    }

    public void injectTACJS() {
        // The driver is fetched on each call, so the library goes into whatever driver is current
        // now.
        injectTACJS(browserControls.getDriver());
    }

    public void injectTACJS(WebDriver webDriver) {
        // The driver must also implement JavascriptExecutor, or this cast throws
        // ClassCastException.
        injectTACJS((JavascriptExecutor) webDriver);
    }

    /**
     * Injects TAC JS File.
     * 
     * @param javaScriptExecutor JavascriptExecutor
     */
    public void injectTACJS(JavascriptExecutor javaScriptExecutor) {
        // The library file is resolved against the JVM working directory given by user.dir.
        injectJSFile(javaScriptExecutor, new File(System.getProperty("user.dir"), TAC_WEB_UTIL_JS));
    }

    public void injectJSFile(JavascriptExecutor javaScriptExecutor, File javaScriptFile) {
        // The inner map is created on the first injection for an executor. Because the
        // default-library wrapper is then reused, its getContent re-reads the file only when its
        // modification time has grown.
        Map<File, TACJavaScriptFile> fileMap = javaScriptFileMapper.computeIfAbsent(javaScriptExecutor,
                k -> new HashMap<>());
        // Inject Default TAC JS
        // No executor is passed, so nothing is pinned: ChromeDriver pins through DevTools, which
        // fails when Selenium has no CDP build for the browser's version.
        TACJavaScriptFile jsFile = fileMap.computeIfAbsent(javaScriptFile, k -> new TACJavaScriptFile(k, false, null));
        // Sends the script text, so it also reaches frames and windows loaded earlier.
        javaScriptExecutor.executeScript(jsFile.getContent());

        // Inject User Defined Script
        File projectFile = getProjectTACJsFile();
        // The project file is looked up again on every injection, so a changed property or
        // execution plan takes effect at the next injection.
        if (projectFile != null) {
            // A new wrapper is built on every call, so the project script is re-read on each
            // injection. It must run after the default library, because the enclosed
            // content assigns window.ktac.custom and needs window.ktac to exist first.
            TACJavaScriptFile projectJsFile = new TACJavaScriptFile(projectFile, true, null);
            // Replaces any earlier wrapper for the same project file in this executor's map.
            fileMap.put(projectFile, projectJsFile);
            javaScriptExecutor.executeScript(projectJsFile.getContent());
        }
    }

    public JavascriptExecutor getCurrentJSExecutor() {
        // Casts the current driver each time rather than caching it, so a replaced driver is
        // picked up by the next script call.
        return (JavascriptExecutor) browserControls.getDriver();
    }

    /**
     * Returns true only after re-injecting. It matches two message shapes: one saying window.ktac
     * is undefined, and a property-read error naming the called function. For methodName getText
     * the second shape is the text (reading 'getText'); an empty methodName matches (reading '').
     */
    private boolean injectJsIfNeeded(String errorMessage, String methodName, JavascriptExecutor javascriptExecutor) {
        boolean ret = false;
        if (errorMessage != null && (errorMessage.contains("window.ktac is undefined")
                || errorMessage.contains(String.format("(reading '%s')", methodName)))) {
            logger.debug("Exception occurred. Re injecting js");
            injectTACJS(javascriptExecutor);
            ret = true;
        }
        return ret;
    }

    /**
     * Runs the supplier once. On a JavascriptException that injectJsIfNeeded recognises, it
     * re-injects and runs the supplier exactly once more, and a second failure propagates. Other
     * JavascriptExceptions are rethrown unchanged, and other exception types are not caught.
     */
    private <T> T executeScript(JavascriptExecutor jse, String method, Supplier<T> script) {
        T ret = null;

        try {
            ret = script.get();
        } catch (JavascriptException e) {
            if (!injectJsIfNeeded(e.getMessage(), method, jse)) {
                throw e;
            }
            ret = script.get();
        }

        return ret;

    }

    /**
     * Executes JS Script in JS Executor interface.
     * 
     * @param jse JavascriptExecutor. Get this by calling {@link #getCurrentJSExecutor()}
     * @param script JS Script
     * @param args Script Arguments
     * @return script result
     */
    private Object nativeExecuteScript(JavascriptExecutor jse, String script, Object... args) {
        // The varargs become the script's arguments array, so the first value is arguments[0]
        // inside the script.
        return jse.executeScript(script, args);
    }

    /**
     * Gets Current ElementBlock/Frame Element for context reference.
     * 
     * @return context element, or null when the context is the driver
     */
    private WebElement getCurrentContext() {
        // Returns the element when the search context is an element, such as a block or frame, and
        // null when it is the driver; any other context type raises TACException.
        WebElement contextElement = null;
        List<Map<String, Object>> identifiers = null;
        if (containerHandler.getSearchContext() instanceof WebElement)
            contextElement = (WebElement) containerHandler.getSearchContext();
        else if (containerHandler.getSearchContext() instanceof WebDriver) {
            // No Op
        } else
            throw new TACException(String.format("Instance can't be %s", containerHandler.getSearchContext().getClass()));
        return contextElement;
    }

    /* JS Utility Methods Starts from Below */
    /**
     * Executes a Script provided as String. This can be an expression or a method. If its intended to return value
     * (or) obtain the value of the expression, prepend "return" to your expression or "return " to a method.
     * 
     * @param methodNameToCheckForFailure Method name which is invoked from your script
     * @param scriptText raw string expression
     * @param arguments script arguments
     * @return Object
     */
    public Object executeScript(String methodNameToCheckForFailure, String scriptText, Object... arguments) {

        // A null or empty script is only logged with a stack trace; the call still goes on to the
        // driver.
        if (scriptText == null || scriptText.isEmpty()) {
            logger.error("Script is passed as null or empty", new Exception("Script is passed as null or empty"));
        }

        // An absent method name becomes an empty string, so the retry check can still build its
        // pattern.
        if (methodNameToCheckForFailure == null || methodNameToCheckForFailure.isEmpty()) {
            methodNameToCheckForFailure = "";
            logger.error("Method name to check for failure is not provided",
                    new Exception("Method name to check for failure is not provided"));
        }

        JavascriptExecutor jse = getCurrentJSExecutor();
        // Only the log label depends on the return prefix; the script is sent unchanged, so
        // callers must write return themselves to get a value back.
        if (scriptText != null && !scriptText.startsWith("return")) {
            logger.info("Script [NO RETURN VALUE]: {}. Arguments: {}", scriptText, arguments);
        } else {
            logger.info("Script: {}. Arguments: {}", scriptText, arguments);
        }

        final String script = scriptText;
        Supplier<Object> script1 = () -> nativeExecuteScript(jse, script, arguments);
        // Goes through the retry wrapper, so the library may be re-injected and the script run a
        // second time.
        return executeScript(jse, methodNameToCheckForFailure, script1);
    }

    public List<String> findXpath(WebElement contextElement, List<Map<String, Object>> identifiers, String type,
            boolean singleElement) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        logger.info("Identifiers : {}", identifiers);
        // Argument order is identifiers, context, type, singleElement; a null context is passed
        // through as is, and the result is cast unchecked to a list of strings.
        Supplier<List<String>> script = () -> (List<String>) nativeExecuteScript(jse,
                "return window.ktac.findXpath( arguments[0], arguments[1], arguments[2], arguments[3] )", identifiers,
                contextElement, type, singleElement);
        return executeScript(jse, "findXpath", script);
    }

    public List<WebElement> findElement(WebElement contextElement, List<Map<String, Object>> identifiers, String type,
            boolean singleElement) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        logger.info("Identifiers : {}", identifiers);
        // Same argument order as findXpath, but the script returns the matched elements, which
        // Selenium hands back as WebElement objects.
        Supplier<List<WebElement>> script = () -> (List<WebElement>) nativeExecuteScript(jse,
                "return window.ktac.findElement( arguments[0], arguments[1], arguments[2], arguments[3] )", identifiers,
                contextElement, type, singleElement);
        return executeScript(jse, "findElement", script);
    }

    public List<Map<String, Object>> performSpyHighlightElement(List<Map<String, Object>> attributeDetailsList,
            boolean returnElements) {
        logger.info("Spy attributeDetailsList :{} ", attributeDetailsList);
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            // Existing highlights are removed first; that call has its own retry, so the library
            // may already be re-injected before the spy script runs.
            clearAllHighlight(jse);
            WebElement context = getCurrentContext();
            // Here the context is the first argument, whereas findHealedElements passes it second.
            Supplier<List<Map<String, Object>>> script = () -> (List<Map<String, Object>>) nativeExecuteScript(jse,
                    "return window.ktac.spyHighlightElements( arguments[0],arguments[1],arguments[2])", context,
                    attributeDetailsList, returnElements);
            return executeScript(jse, "spyHighlightElements", script);
        } catch (Exception e) {
            // The exception is logged and rethrown, so callers still see any failure left after
            // the retry.
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public Map<String, Object> findHealedElements(List<Map<String, Object>> fieldIdentifierList, String attributeType) {
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            clearAllHighlight(jse);
            WebElement context = getCurrentContext();
            // Argument order is the identifier list, then context, then attribute type.
            Supplier<Map<String, Object>> script = () -> (Map<String, Object>) nativeExecuteScript(jse,
                    "return window.ktac.findHealedElements( arguments[0],arguments[1],arguments[2])", fieldIdentifierList, context,
                    attributeType);
            return executeScript(jse, "findHealedElements", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public List<String> performHighlightAndCount(List<Map<String, Object>> spyElementList1,
            List<Map<String, Object>> spyFieldIdentifierList) {
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();

            // Unlike the other spy calls, this one neither clears highlights nor sends a context
            // element.
            Supplier<List<String>> script = () -> (List<String>) nativeExecuteScript(jse,
                    "return window.ktac.spyElementCountandIndex( arguments[0],arguments[1])", spyElementList1,
                    spyFieldIdentifierList);
            return executeScript(jse, "spyElementCountandIndex", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public void performHighlight(WebElement element, String label, int autoClearAfter) {
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            WebElement context = element;
            // The colour is fixed, and the arguments go as element, autoClearAfter, colour, label;
            // the script uses autoClearAfter as given.
            final String color = "red";
            Supplier<Object> script = () -> nativeExecuteScript(jse,
                    "return window.ktac.highlightElement( arguments[0],arguments[1],arguments[2],arguments[3])", element,
                    autoClearAfter, color, label);
            executeScript(jse, "highlightElement", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public Map<String, Object> reconcileElements(List<Map<String, Object>> attributeDetailsList,
            List<Map<String, Object>> spyElementList, List<Map<String, Object>> spyReconcileElementList) {
        logger.info("Spy attributeDetailsList :{} ", attributeDetailsList);
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            // Sends the three lists in the order given, and the returned map comes back cast
            // unchecked.
            Supplier<Map<String, Object>> script = () -> (Map<String, Object>) nativeExecuteScript(jse,
                    "return window.ktac.stopSpyAndReconcile( arguments[0],arguments[1],arguments[2])", attributeDetailsList,
                    spyElementList, spyReconcileElementList);
            return executeScript(jse, "stopSpyAndReconcile", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public Object spyFindAllElements(List<Map<String, Object>> attributeDetailsList, List<String> cssSelectorList,
            boolean filterByCustomCssSelectorListOnly, long spyEndIndex, long spyCountIndex) {
        logger.info("Spy attributeDetailsList :{} ", attributeDetailsList);
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            WebElement context = getCurrentContext();

            // Seven arguments are sent, and the fifth is always true. The declared return type is
            // Object even though the supplier yields a map.
            Supplier<Map<String, Object>> script = () -> (Map<String, Object>) nativeExecuteScript(jse,
                    "return window.ktac.spyFindAllElements( arguments[0],arguments[1],arguments[2],arguments[3],arguments[4], arguments[5], arguments[6])",
                    context, attributeDetailsList, cssSelectorList, filterByCustomCssSelectorListOnly, true, spyEndIndex, spyCountIndex);
            return executeScript(jse, "spyFindAllElements", script);
        } catch (Exception e) {
            logger.error("Exception in spyFindAllElements: {}", e);
            throw e;
        }
    }

    public void startObjectSpy() {
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            // The script has no return, so the result is discarded and only failures matter.
            Supplier<Object> script = () -> nativeExecuteScript(jse, "window.ktac.startSpyElements()");
            executeScript(jse, "startSpyElements", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public Map<String, Object> stopObjectSpy() {
        try {
            JavascriptExecutor jse = getCurrentJSExecutor();
            // Unlike startObjectSpy, this script returns a value, cast unchecked to a map.
            Supplier<Map<String, Object>> script = () -> (Map<String, Object>) nativeExecuteScript(jse,
                    "return window.ktac.stopSpyElements();");
            return executeScript(jse, "stopSpyElements", script);
        } catch (Exception e) {
            logger.error("Exception : {}", e);
            throw e;
        }
    }

    public void clearEvent() {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Uses the current driver and the same retry, so a missing library is re-injected before
        // the second attempt.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "window.ktac.clearEvent()");
        executeScript(jse, "clearEvent", script);

    }

    public void clearAllHighlight(JavascriptExecutor jse) {
        logger.info("Clearing All Highlight of Spy");
        // Always passes true to the script; the caller chooses which executor is used.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "window.ktac.clearHighlight(true)");
        executeScript(jse, "clearHighlight", script);
    }

    public void clearElement() {
        JavascriptExecutor jse = getCurrentJSExecutor();
        logger.info("Clearing All Highlight of Spy");
        // Logs the same message as the highlight clearing but calls a different library function.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "window.ktac.clearElement()");
        executeScript(jse, "clearElement", script);

    }

    public void clearAllHighlight() {

        try {
            // The driver is checked through the error-suppressing getter before
            // getCurrentJSExecutor runs. Any Exception from the check or the script is logged by
            // message and swallowed.
            if (browserControls.getDriverAndSuppressError() != null) {
                logger.info("Clearing All Highligh of Spy");
                JavascriptExecutor jse = getCurrentJSExecutor();
                clearAllHighlight(jse);
            } else {
                logger.info("WebDriver is NULL, Clear All Highlight Is Skipped.");
            }

        } catch (Exception e) {
            logger.error("Error occured during clear highlight: {}", e.getMessage());
        }
    }

    /**
     * Click Element using TAC JS Library
     * 
     * @param attribute TAC Attribute
     * @param element Web Element
     */
    public void clickElement(Attribute attribute, WebElement element) {
        logger.debug("Clicking attribute : {} using TAC JS clickElement", attribute.getName());
        JavascriptExecutor jse = getCurrentJSExecutor();
        // The script has no return, so the result is discarded; a failure surfaces only as a
        // JavascriptException after the retry.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "window.ktac.clickElement( arguments[0])", element);
        executeScript(jse, "clickElement", script);
        logger.debug("Attribute : {} clicked using TAC JS clickElement", attribute.getName());
    }

    /**
     * Get Current Location.
     * <br>
     * Suppresses Any Error.
     * 
     * @return Current Location. In case of error will return "<<Unable to find>>" string
     */
    public String getCurrentLocation() {
        try {
            JavascriptExecutor jsExecutor = getCurrentJSExecutor();
            // Reads the location directly, without the library or the retry, so it works even
            // before injection.
            return (String) jsExecutor.executeScript("return self.location.toString()");
        } catch (Exception e) {
            // Suppress Error
            return "<<Unable to find>>";
        }
    }

    /**
     * Prints Current Location. {@link #getCurrentLocation()}
     */
    public void printCurrentLocation() {
        logger.info("Current url : {}", getCurrentLocation());
    }

    /**
     * Sets data using TAC JS Library.
     * 
     * @param element WebElement
     * @param attribute TAC Attribute
     * @param data Data to be set
     */
    public JavascriptResult setData(WebElement element, Attribute attribute, String data) {
        // The result is not used, but the driver call still runs, so a driver error from it
        // surfaces before any script is sent.
        element.isEnabled();
        boolean protectedAttribute = attribute.isProtectedAttribute();
        // The mask only affects logging; the real data is still sent to the script.
        Object value = protectedAttribute ? "****" : data;
        logger.debug("Setting data : {} to attribute : {}", value, attribute.getName());
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Null locators are rejected before any script runs.
        if (attribute.getCurrentLocators() == null) {
            throw new TACException("Locator is null/empty for attribute : " + attribute.getName());
        } else {
            // The converted locators travel inside the options map under OPTION_IDENTIFIERS, the
            // fifth script argument.
            List<Map<String, Object>> identifiers = seleniumUtility
                    .castToSeleniumIdentifiers(attribute.getCurrentLocators().getAllLocators());
            Map<String, Object> options = new HashMap<>();
            options.put("OPTION_IDENTIFIERS", identifiers);

            // The first argument is always null, followed by element, attribute type, the unmasked
            // data and the options.
            Supplier<Object> script = () -> nativeExecuteScript(jse,
                    "return window.ktac.setData( arguments[0], arguments[1],arguments[2], arguments[3], arguments[4])", null,
                    element, attribute.getType(), data, options);
            Object result = executeScript(jse, "setData", script);
            // A result of type ERROR throws TACJavaScriptException while being wrapped; a null
            // result gives null back; protected data in the result is replaced by the mask.
            JavascriptResult jsResult = getJsResultWithMaskingData(result, protectedAttribute);
            logger.debug("Data : {} has been set to attribute : {}. Result : {}",
                    new Object[] {value, attribute.getName(), jsResult});
            return jsResult;
        }
    }

    /**
     * Gets Count of the Attribute. This is for Grid Elements.
     * 
     * @param attribute TAC Attribute
     * @return JavaScriptResult with {@link JavascriptResult#getData()} holding actual count.
     */
    public JavascriptResult getAttributeCount(List<WebElement> elements, Attribute attribute, SourceType type,
            Map<String, Object> options) {
        logger.debug("Getting Count of attribute : {} of type: {}", attribute.getName(), type);
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Only the elements and the attribute's type string reach the script; the SourceType is
        // used only in the log line.
        Supplier<Object> script = () -> nativeExecuteScript(jse,
                "return window.ktac.getAttributeCount( arguments[0], arguments[1])", elements, attribute.getType());

        Object result = executeScript(jse, "getAttributeCount", script);
        logger.debug("Data has been Get from attribute : {}. Result : {}", attribute.getName(), result);
        return new JavascriptResult(result);
    }

    /**
     * Gets the contents of element.
     * 
     * @param attribute Attribute
     * @return {@link JavascriptResult}. If success will contain valid data object else will throw
     *         <code>TACJavaScriptException</code>
     * @throws TACJavaScriptException when the script reports an error
     */
    public JavascriptResult getElementContents(List<WebElement> elements, Attribute attribute) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // The whole element list goes to the script as one argument, and the wrapped result throws
        // if the script reports an error.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getElementContents( arguments[0])", elements);

        Object result = executeScript(jse, "getElementContents", script);
        return new JavascriptResult(result);
    }

    /**
     * Gets the value of the elements.
     * 
     * @param elements Web Elements
     * @param attribute Attribute
     * @return <code>JavascriptResult</code>
     */
    public JavascriptResult getValue(List<WebElement> elements, Attribute attribute) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Sends the value of the attribute's type enum, where setData and getAttributeCount send
        // getType().
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getValue( arguments[0], arguments[1])",
                elements, attribute.getTypeEnum().getValue());
        Object result = executeScript(jse, "getValue", script);
        return new JavascriptResult(result);
    }

    public JavascriptResult getBrowserContents(Attribute attribute, Map<String, Object> optionMap, SourceType type, 
    		ValidationModel validationModel) {
        JavascriptExecutor jse = getCurrentJSExecutor();

        // Sends the option map, the SourceType's enum name and the expected value taken from the
        // validation model.
        Supplier<Object> script = () -> nativeExecuteScript(jse,
                "return window.ktac.getBrowserContents( arguments[0], arguments[1], arguments[2])", optionMap,
                type.name(),validationModel.getExpectedValue());

        Object result = executeScript(jse, "getBrowserContents", script);
        return new JavascriptResult(result);
    }

    /**
     * Gets Options Labels and Values
     * 
     * @param elements Web Elements
     * @param attribute Attribute
     * @param type Source Type
     * @return <code>JavascriptResult</code>
     */
    public JavascriptResult getOptionsLabelsAndValues(List<WebElement> elements, Attribute attribute, SourceType type) {
        JavascriptExecutor jse = getCurrentJSExecutor();

        // Arguments are the elements, the type enum value and the SourceType name, in that order.
        Supplier<Object> script = () -> nativeExecuteScript(jse,
                "return window.ktac.getOptionsLabelsAndValues( arguments[0], arguments[1], arguments[2])", elements,
                attribute.getTypeEnum().getValue(), type.name());

        Object result = executeScript(jse, "getOptionsLabelsAndValues", script);
        return new JavascriptResult(result);
    }

    /**
     * Gets Attribute(Styles) Classes.
     * 
     * @param element Web Element
     * @param attribute Attribute
     * @return <code>JavascriptResult</code>
     */
    public JavascriptResult getAttributeClass(WebElement element, Attribute attribute) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Returns the wrapped result as is, so callers read the class data from getData().
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getAttributeClass( arguments[0])", element);
        Object result = executeScript(jse, "getAttributeClass", script);
        return new JavascriptResult(result);
    }

    public JavascriptResult getTagName(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getTagName( arguments[0])", element);
        Object result = executeScript(jse, "getTagName", script);
        return new JavascriptResult(result);
    }

    public String getTagNameAsString(WebElement element) {
        JavascriptResult result = getTagName(element);
        // Converts the wrapped data with CommonUtility.getAsString; a script error has already
        // thrown in the constructor.
        return CommonUtility.getAsString(Objects.requireNonNull(result).getData());
    }

    public String getAttribute(WebElement element, String attributeName) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Element and attribute name are sent in that order, and the data is returned as a string.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getAttribute( arguments[0], arguments[1])",
                element, attributeName);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getAttribute", script));
        return CommonUtility.getAsString(Objects.requireNonNull(result).getData());
    }

    public boolean isSelected(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.isSelected( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "isSelected", script));
        // Boolean.parseBoolean gives true only for the text true, in any letter case, so any other
        // string gives false.
        return Boolean.parseBoolean(CommonUtility.getAsString(Objects.requireNonNull(result).getData()));
    }

    public boolean isEnabled(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // The library function is isEnabledJSResult, and that name is also what the retry check
        // looks for.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.isEnabledJSResult( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "isEnabledJSResult", script));
        return Boolean.parseBoolean(CommonUtility.getAsString(Objects.requireNonNull(result).getData()));
    }

    public String getText(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Reads the text through the library rather than WebElement.getText, and converts the data
        // to a string.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getText( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getText", script));
        return CommonUtility.getAsString(Objects.requireNonNull(result).getData());
    }

    public boolean isDisplayed(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        // Parsed like isSelected, so only the text true, in any case, counts as displayed.
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.isDisplayed( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "isDisplayed", script));
        return Boolean.parseBoolean(CommonUtility.getAsString(Objects.requireNonNull(result).getData()));
    }

    public Point getLocation(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getLocation( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getLocation", script));
        @SuppressWarnings("unchecked")
        Map<String, Number> location = (Map<String, Number>) Objects.requireNonNull(result).getData();
        // The data must be a map with numeric x and y, and intValue truncates, so x 10.7 gives 10;
        // a missing key throws NullPointerException.
        return new Point(location.get("x").intValue(), location.get("y").intValue());
    }

    public Rectangle getRect(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getRect( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getRect", script));
        @SuppressWarnings("unchecked")
        Map<String, Number> rect = (Map<String, Number>) Objects.requireNonNull(result).getData();
        // Needs numeric x, y, width and height in the map, each truncated to an int the same way.
        return new Rectangle(rect.get("x").intValue(), rect.get("y").intValue(), rect.get("width").intValue(),
                rect.get("height").intValue());
    }

    public Dimension getSize(WebElement element) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getSize( arguments[0])", element);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getSize", script));
        @SuppressWarnings("unchecked")
        Map<String, Number> size = (Map<String, Number>) Objects.requireNonNull(result).getData();
        // Needs numeric width and height, truncated to ints, so 99.9 gives 99.
        return new Dimension(size.get("width").intValue(), size.get("height").intValue());
    }

    public String getCssValue(WebElement element, String propertyName) {
        JavascriptExecutor jse = getCurrentJSExecutor();
        Supplier<Object> script = () -> nativeExecuteScript(jse, "return window.ktac.getCssValue( arguments[0], arguments[1])",
                element, propertyName);
        JavascriptResult result = new JavascriptResult(executeScript(jse, "getCssValue", script));
        return CommonUtility.getAsString(Objects.requireNonNull(result).getData());
    }

    /**
     * Pojo Representation for Javascript Result.
     *
     */
    public static class JavascriptResult {
        private String type;
        private String message;
        private String code;
        private Object data;

        /**
         * Constructs Wrapper object based on the input type.
         * 
         * @param result raw result
         * @throws TACException In case if input is not as expected
         */
        @SuppressWarnings("unchecked")
        public JavascriptResult(Object result) {
            // A null result leaves every field null without error. A map is unpacked, and any
            // other type raises TACException.
            if (result != null) {
                if (result instanceof Map) {
                    Map<String, Object> ret = (Map<String, Object>) result;
                    this.type = (String) ret.get("type");
                    this.message = (String) ret.get("message");
                    this.data = ret.get("data");
                    this.code = (String) ret.get("code");

                    // The fields are filled before this check, and an ERROR type throws with the
                    // script's code and message.
                    if (ERROR.equals(type)) {
                        throw new TACJavaScriptException(getCode(), getMessage());
                    }
                } else {
                    throw new TACException("Invalid result encountered while processing JavascriptResult Class.");
                }
            }
        }

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;

        }

        public Object getData() {
            return data;
        }

        public String getCode() {
            return code;
        }

        /**
         * The only setter; getJsResultWithMaskingData writes data directly because the enclosing
         * class can reach the private field.
         */
        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "JavascriptResult [type=" + type + ", message=" + message + ", code=" + code + ", data=" + data + "]";
        }

    }

    /**
     * Wrapper Class for JS File
     *
     */
    public static class TACJavaScriptFile {

        private File file = null;
        private JavascriptExecutor executor;
        /**
         * Zero means the text has not been read from disk. A classpath load leaves it zero, so
         * such content is never reloaded, even if the file appears later.
         */
        private long previousLastModified = 0;

        private String content = null;

        /**
         * Used only to format modification times in log messages.
         */
        private DateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
        /**
         * Set only when an executor was given; otherwise the script is never pinned.
         */
        private ScriptKey scriptKey;

        private boolean projectFile = false;

        /**
         * Content is loaded eagerly, so a file missing from both disk and the classpath fails here
         * with TACException.
         */
        public TACJavaScriptFile(File file, boolean projectFile, JavascriptExecutor javaScriptExecutor) {
            Objects.requireNonNull(file, "TAC Java Script file cannot be null");
            this.file = file;
            this.executor = javaScriptExecutor;
            this.projectFile = projectFile;
            getContent();
        }

        public ScriptKey getScriptKey() {
            return this.scriptKey;
        }

        /**
         * Gets Java Script Content.<br>
         * If File is updated on local system load from there.<br>
         * else load as usual
         * 
         * @return JS File Content
         */
        public String getContent() {

            // Check Modified. If Modifed reload again.
            // If the file is found and its lastModified updates than last time load file from user dir
            long currentLastModified = file.lastModified();
            boolean load = false;
            // Reloads only after a disk load and only when the timestamp grew: loaded at 1000,
            // touched to 2000, gives a reload. File.lastModified returns 0 for a deleted file, so
            // deletion keeps the cached text.
            if (previousLastModified > 0 && currentLastModified > previousLastModified) {
                logger.debug("File in User dir got updated. Previous last modified : {} and Current last modified : {}",
                        sdf.format(previousLastModified), sdf.format(currentLastModified));
                load = true;
            }

            if (content == null || load) {
                content = loadContent();
                // Pinning follows every reload, so a pinned copy held by the executor tracks the
                // current content.
                pinScript();
            }
            return content;
        }

        private void pinScript() {
            if (executor != null) {
                // The old key is unpinned before the new pin, so a wrapper holds at most one
                // pinned script.
                if (scriptKey != null)
                    executor.unpin(scriptKey);
                scriptKey = executor.pin(content);
            }
        }

        private String loadContent() {

            String fileContent = null;
            boolean loadFromClassPath = false;

            // Use the file when present, otherwise fall back to the classpath
            if (file.exists()) {
                // The reader uses the platform default charset, since none is given.
                try (InputStreamReader isr = new InputStreamReader(new FileInputStream(file))) {
                    fileContent = loadFromInputStream(isr);
                    // The timestamp is recorded only after a successful read, so a failed read
                    // leaves reload detection unchanged.
                    previousLastModified = file.lastModified();
                    logger.info("{} loaded from {}. Modified time : {}", file.getName(), file.getAbsolutePath(),
                            sdf.format(previousLastModified));
                } catch (Exception e) {
                    // A read failure is logged and falls back to the classpath copy instead of
                    // propagating.
                    loadFromClassPath = true;
                    logger.error("Error occurred while reading {} : {}", file.getAbsolutePath(), e.getMessage());

                }
            } else {
                loadFromClassPath = true;
                logger.warn("{} is not present in {}. Loading from classpath", file.getName(), file.getParent());
            }

            if (loadFromClassPath)
                fileContent = loadContentFromClasspath();

            // Wrapping applies to whichever source supplied the text.
            if (projectFile)
                fileContent = encloseWithCustomMethod(fileContent);
            return fileContent;
        }

        /**
         * Loads Content from Classpath.
         * 
         * @return File Content
         */
        private String loadContentFromClasspath() {
            // Looks up only the bare file name at the classpath root; the file's directory plays
            // no part.
            try (InputStreamReader isr = new InputStreamReader(new ClassPathResource(file.getName()).getInputStream())) {
                return loadFromInputStream(isr);
            } catch (IOException e) {
                // An IOException here becomes TACException, which ends the load.
                throw new TACException("Unable to load TAC js file {}.", file.getName());
            }
        }

        /**
         * Loads JS Content from File/InputStream.
         * 
         * @param isr InputStream
         * @return JS File Content
         */
        private String loadFromInputStream(InputStreamReader isr) {

            StringBuilder inject = new StringBuilder();
            try (Stream<String> stream = new BufferedReader(isr).lines()) {
                stream.forEach(e -> {
                    // Every line, the last included, gets the platform line separator, so line
                    // endings are normalised and a trailing separator is always present.
                    inject.append(e).append(System.lineSeparator());
                });
                logger.debug("JS file '{}' loaded successfully.", file.getName());
            }

            return inject.toString();
        }

        /**
         * Encloses the entire Content inside the function Context. This is needed so that user defined methods
         * will be avaialble inside <code>window.ktac.custom</code>
         * 
         * @param content Java Script File Content
         */
        private String encloseWithCustomMethod(String content) {

            StringBuilder sb = new StringBuilder();
            // The body runs once as a constructor, so members the script assigns to this become
            // properties of window.ktac.custom; window.ktac must already exist.
            sb.append("window.ktac.custom = new function () {").append(System.lineSeparator())
                    .append(content).append(System.lineSeparator())
                    .append("}");
            return sb.toString();
        }

    }

    /**
     * Builds an unpinned wrapper for the library in the working directory and logs its content
     * twice. The second call returns the cached text unless the file's timestamp grew in between.
     */
    public static void main(String[] args) {
        TACJavaScriptFile jsFile = new TACJavaScriptFile(new File(System.getProperty("user.dir"), TAC_WEB_UTIL_JS), false,
                null);
        logger.info(jsFile.getContent());
        logger.info(jsFile.getContent());
    }

    /**
     * Returns JavascriptResult Object with Masked Data
     * 
     * @param result raw result
     * @param secretInd secret indicator
     * @return Javascript Result Object
     */
    private JavascriptResult getJsResultWithMaskingData(Object result, boolean secretInd) {
        // A null result stays null. Otherwise an ERROR result throws while being wrapped, and the
        // data is masked only when it is non-null and secretInd is true; type, message and code
        // are kept.
        if (result != null) {
            JavascriptResult jsResult = new JavascriptResult(result);
            if (jsResult.getData() != null && secretInd)
                jsResult.data = "****";
            return jsResult;
        }
        return null;
    }
}
