/*
 * Turns exceptions raised while acting on a test attribute into a status, a failure code and a
 * message recorded on the injected SeleniumCommonExecutor. handleException is the entry point.
 * Unless the attribute's ignore condition is 1, it usually marks the attribute FAIL and dispatches
 * on the exception type to a private handler. That handler writes the code and message through
 * updateFailureDetails; handleException then logs the stored message and throws. All writes go to
 * the executor's shared failure detail, tagged with the current transaction step id.
 * getErrorReason serves spy activity instead: it returns a reason text and then clears that
 * failure detail.
 */
package com.syvira.tac.framework.selenium.common.exception;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.enums.AttributeStatus;
import com.syvira.tac.common.enums.BasicFieldType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonConstants;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.util.ExecutionLogger;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SeleniumExceptionHandler
{
    /**
     * Reason texts that getErrorReason returns for the matching exception types. The
     * stale-reference text is also appended to the failure message by
     * handleStaleElementReferenceException.
     */
    private static final String DIALOG_BOX_PRESENT_EXECEPTION = "Dialog Box Present Exeception";
    private static final String NULL_POINTER_EXCEPTION_OCCURED_DURING_SPY_ACTIVITY = "NullPointerException Occured During Spy Activity";
    private static final String STALE_ELEMENT_REFERENCE_EXCEPTION_OCCURED = "StaleElementReferenceException occured";
    private static final String WINDOW_BROWSER_CLOSED_ALREADY = "Window/Browser Closed Already";
    private static final Logger logger = LoggerFactory.getLogger( SeleniumExceptionHandler.class);

    /**
     * Holds the shared state every handler reads or writes: the failure detail, the transaction
     * name and step id, and the current test data value.
     */
    @Autowired
    private SeleniumCommonExecutor seleniumExecutor;

    /**
     * Same as the three-argument form with no element. An ElementNotInteractableException
     * therefore passes a null element to updateFailureDetailsForInvalidField, which keeps its
     * generic code and message unless the attribute is a non-clickable label or image.
     */
    public void handleException(Attribute attribute, Exception e) {
        handleException(attribute, e, null);
    }

    /**
     * Throws NullPointerException for a null attribute before touching any state. On the ignored
     * path it returns normally after setting IGNORED. Every other path ends in an exception:
     * normally TACException wrapping the original, but also the original
     * StaleElementReferenceException or the ElementClickInterceptedException from
     * updateFailureDetailsForInvalidField.
     */
    public void handleException(Attribute attribute, Exception exception, WebElement element) {
        Objects.requireNonNull(attribute);

        // if ignorecondition is success then ignore it
        if (attribute.getIgnoreCondition() != 1) {
            // Reduces to: set FAIL unless the exception is a StaleElementReferenceException and
            // the attribute suppresses status for specific exceptions. In that one case the status
            // is left as it was.
            if ((!attribute.isSuppressSetStatusForSpecificExceptions() && exception instanceof StaleElementReferenceException)
                    || !(exception instanceof StaleElementReferenceException))
            {
                seleniumExecutor.setCurrentAttributeStatus(AttributeStatus.FAIL, attribute);
            }

            // Element Disabled or click intercepted
            if (exception instanceof ElementClickInterceptedException) {
                handleElementInterceptorException(attribute, exception);
            }
            // element is not interactable
            else if (exception instanceof ElementNotInteractableException) {
                handleElementNotInteractableException(attribute, exception, element);
            }
            else if (exception instanceof TACJavaScriptException) {
                handleTACJavaScriptException(attribute, (TACJavaScriptException) exception);
            }
            else if (exception instanceof UnhandledAlertException) {
                handleUnhandledAlertException(attribute);
            }
            // No Such Element Exception
            else if (exception instanceof NoSuchElementException) {
                handleNoSuchElementException(attribute, exception);
            }
            else if (exception instanceof StaleElementReferenceException) {
                // This handler rethrows the stale exception itself, so the log line and
                // TACException below are never reached for it.
                handleStaleElementReferenceException(exception);
            }
            else if (exception instanceof InvalidArgumentException) {
                handleInvalidArgumentException(attribute);
            }
            else {
                handleOtherExceptions(attribute, exception);
            }
            // Read after the branch above has written it, so the log shows the message recorded
            // for this failure.
            Object failureMessage = seleniumExecutor.getFailureDetail().getMessage();
            ExecutionLogger.info( logger, "Exception occurred: {}", failureMessage);
            throw new TACException("Test Fail", exception);
        } 
        else {
            ExecutionLogger.info(logger, "[FAIL] Attribute \"{}\" is Ignored.", attribute.getName());
            logger.debug("[IGNORED] Exception occurred while identifying the attribute {}.", attribute.getName());
            // Set attribute status to ignored for ignored attribute
            seleniumExecutor.setCurrentAttributeStatus(AttributeStatus.IGNORED, attribute);
        }
    }

    /**
     * Routes by the exception's code. "Invalid Data" goes to the not-interactable message without
     * an element, "Element Disabled" to the interceptor handler and "Element Obstructed" to the
     * obstruction handler. Any other code is stored as the failure code with the exception
     * message, and a null code becomes "Error Occurred".
     */
    private void handleTACJavaScriptException(Attribute attribute, TACJavaScriptException e)
    {
        TACException exception = e;
        String code = exception.getCode();
        final String message = e.getMessage();
        if (code != null)
        {
            if ("Invalid Data".equals(code))
            {
                handleElementNotInteractableException(attribute, e);
            }
            else if ("Element Disabled".equals(code) )
            {
                handleElementInterceptorException(attribute, e);
            } 
            else if ("Element Obstructed".equals(code))
            {
                handleElementObstructedException(attribute, e);
            } 
            else
            {
                updateFailureDetails(attribute, code, message);
            }
        }
        else
        {
            updateFailureDetails(attribute, "Error Occurred", message);
        }
    }

    private void handleNoSuchElementException(Attribute attribute, Exception e)
    {
        String message = "Unable to identify the web element \"" + attribute.getName() + "\".";
        updateFailureDetails(attribute, "Element Not Found", message);
    }

    private void handleStaleElementReferenceException(Exception e)
    {
        // Appends rather than replaces, keeping any earlier failure message; if that message is
        // null, string concatenation puts "null; " before the text. The cast holds because
        // handleException calls this only for a StaleElementReferenceException.
        seleniumExecutor.getFailureDetail().setMessage(seleniumExecutor.getFailureDetail().getMessage() + "; " + STALE_ELEMENT_REFERENCE_EXCEPTION_OCCURED);
        throw (StaleElementReferenceException) e;
    }

    /**
     * Reached only through handleOtherExceptions, when the message mentions a closed window or an
     * invalid session. It reuses the "Element Not Found" code.
     */
    private void handleNoSuchWindowException(Attribute attribute, Exception e)
    {
        // Webdriver is not available, trying to handle the exception
        String message = "Unable to perform the attribute \"" + attribute.getName() + "\" because the target window has already closed.";
        updateFailureDetails(attribute, "Element Not Found", message);
    }

    /**
     * The check uses the code already stored, not this exception. When that code is a
     * file-download code, nothing is overwritten and TACException is thrown at once.
     */
    private void handleOtherExceptions(Attribute attribute, Exception e) throws TACException
    {
        // A pending file download failure is rethrown as is
        if (!CommonConstants.FILE_DOWNLOAD_MESSAGE_CODE_LIST.contains(seleniumExecutor.getFailureDetail().getMessageCode()))
        {
            String message = e.getMessage();
            // These cases are found only by message text, so the order matters: a message
            // containing both a window phrase and "obstructed" is treated as a closed window. A
            // null message skips both checks and gets the generic failure.
            if (message != null && (message.contains("no such window") || message.contains("invalid session id")))
            {
                handleNoSuchWindowException(attribute, e);
            }
            else if (message != null && message.contains("obstructed"))
            {
                handleElementObstructedException(attribute, e);
            }
            else
            {
                handleOtherException(attribute, e);
            }
        }
        else
        {
            throw new TACException("Test Fail", e);
        }
    }

    /**
     * Records the code and message, then always throws ElementClickInterceptedException with that
     * message. A LABEL or IMAGE attribute that is not clickable takes precedence over the disabled
     * check. Otherwise a non-null disabled element gets the disabled message, while a null or
     * enabled element keeps the generic "Given element is Standard Attributes" code.
     */
    public void updateFailureDetailsForInvalidField(WebElement webElement, Attribute attribute)
    {
        String code = "Given element is Standard Attributes";
        String message = "The field is either not clickable or disabled";
        BasicFieldType type =  attribute.getTypeEnum();
        if ((BasicFieldType.LABEL.equals(type) || BasicFieldType.IMAGE.equals(type)) && !attribute.getClickableInd()) {
            code = "Element is Not Clickable";
            ExecutionLogger.info( logger, "[FAIL] Attribute \"{}\" is not Clickable.", attribute.getName());
            message = String.format("Attribute: %s is of type (%s) is not clickable in Transaction: \"%s\" - Test step is failed.", attribute.getName(), type.name(), seleniumExecutor.getTransactionName());
        } 
        else if (webElement != null && !webElement.isEnabled())
        {
            code = "Element is Disabled";
            message = getDisabledElementFailureMessage(attribute);
        }
        updateFailureDetails( attribute, code, message);
        throw new ElementClickInterceptedException(message);
    }

    /**
     * For option-style fields (checkbox, dropdown, radio), the message names the current test data
     * as the disabled option; any other type reports its parent element as disabled. For example,
     * a DROPDOWN with test data "Gold" gives "The given option (Gold) of type (DROPDOWN) is
     * disabled."
     */
    private String getDisabledElementFailureMessage(Attribute attribute)
    {
        BasicFieldType type = attribute.getTypeEnum();
        String testData = CommonUtility.getAsString(seleniumExecutor.getCurrentTestDataValue());
        String message = null;
        if (BasicFieldType.CHECKBOX.equals(type) || BasicFieldType.DROPDOWN.equals(type)
                || BasicFieldType.RADIO.equals(type))
        {
            ExecutionLogger.info( logger, "[FAIL] The given option \"{}\" of type ({}) in attribute \"{}\" is Disabled.", 
                testData, type.name(), attribute.getName());
            message = String.format("The given option (%s) of type (%s) is disabled.", testData, type.name());
        }
        else
        {
            ExecutionLogger.info( logger, "[FAIL] Attribute \"{}\" of type ({}) is Disabled.", attribute.getName(), type);
            message = String.format("Attribute: %s of type %s has error: Parent element is disabled.", attribute.getName(), type.name());
        }
        return message;
    }

    private void handleOtherException(Attribute attribute, Exception e)
    {
        String message = "Error occured while performing attribute \"" + attribute.getName() + "\". ";
        // The same text serves as both the failure code and the message.
        updateFailureDetails(attribute, message, message);
    }

    private void handleElementObstructedException(Attribute attribute, Exception e)
    {
        String obstructMessage = String.format("[FAIL] Unable to perform on attribute \"%s\", due to the current attribute is obstructed.", attribute.getName());
        ExecutionLogger.info( logger, obstructMessage);
        updateFailureDetails(attribute, "Error Occurred", obstructMessage);
    }

    private void handleUnhandledAlertException(Attribute attribute)
    {
        ExecutionLogger.info( logger, "[FAIL] Unexpected dialog displayed while performing the attribute \"{}\".", attribute.getName());
        String message = "Dialog displayed is not expected in Transaction: \"" + seleniumExecutor.getTransactionName() + "\" - Test Step is failed";
        updateFailureDetails( attribute, "Dialog dispalyed not expected", message);
    }

    /**
     * Only the first line of the exception message picks the code. A case-insensitive "disable"
     * there gives "Element Disabled"; anything else, including a null message, gives "Element Not
     * Found". The message itself is then replaced by the disabled-element text, whichever code was
     * chosen. For example, "element click intercepted: Element is disabled\nBuild info" yields
     * "Element Disabled".
     */
    private void handleElementInterceptorException(Attribute attribute, Exception e)
    {
        String message = StringUtils.substringBefore(e.getMessage(), "\n");
        String code = "Element Not Found";
        if (StringUtils.containsIgnoreCase(message, "disable")) {
            code = "Element Disabled";
        }
        message = getDisabledElementFailureMessage(attribute);
        updateFailureDetails( attribute, code, message);
    }

    /**
     * Delegates to updateFailureDetailsForInvalidField, which throws
     * ElementClickInterceptedException after recording. handleException therefore exits through
     * that exception instead of TACException.
     */
    private void handleElementNotInteractableException(Attribute attribute, Exception e, WebElement element)
    {
        updateFailureDetailsForInvalidField(element, attribute);
        handleElementNotInteractableException(attribute, e);
    }

    /**
     * Dropdown and radio fields keep the first line of the Selenium message and only log that the
     * data is missing from the group. Other types get an invalid-test-data message built from the
     * current value. Both cases record the code "Element is Not Interactable".
     */
    private void handleElementNotInteractableException(Attribute attribute, Exception e)
    {
        Object testData = seleniumExecutor.getCurrentTestDataValue();
        BasicFieldType fieldType = attribute.getTypeEnum();
        String message = StringUtils.substringBefore(e.getMessage(), "\n");
        if (BasicFieldType.DROPDOWN.equals(fieldType) || BasicFieldType.RADIO.equals(fieldType))
        {
            String detail = " Data ("+testData+") is not found in the "+fieldType+" group ";
            ExecutionLogger.info( logger, detail);
        }
        else
        {
            message = String.format("Invalid test data %s entered for the attribute '%s'.", testData, attribute.getName());
            ExecutionLogger.info( logger, "[FAIL] Invalid test data '{}' entered for the attribute '{}' of type '{}'.", 
                testData, attribute.getName(), fieldType);
        }
        updateFailureDetails( attribute, "Element is Not Interactable", message);
    }

    /**
     * Records the null-response failure and throws TACException without a cause.
     */
    public void failIfMonitorDownloadNullResponse(Attribute attribute)
    {
        String message = "Error occured while monitoring download. Monitor download response is null.";
        ExecutionLogger.info( logger, message);
        updateFailureDetails( attribute, "Null response recived.", message);
        throw new TACException("Test Fail");
    }

    private void handleInvalidArgumentException(Attribute attribute)
    {
        String message = "Unable to find the webElement of attribute \"" + attribute.getName() + "\" due to invalid argument in locator in Transaction: \"" + seleniumExecutor.getTransactionName() + "\" - Test Step is failed.";
        String messageCode = "Element not found due to Invalid Argument";
        updateFailureDetails(attribute, messageCode, message);
    }

    /**
     * Records the failure against attribute id 0 with no name, for failures not tied to one
     * attribute, then throws TACException carrying the message.
     */
    public void throwException(String message, String messageCode) {
        throwException( 0, null, message, messageCode);
    }

    public void throwException(int attributeId, String attributeName , String message, String errorCode)
    {
        updateFailure(attributeId, attributeName, message, errorCode);
        throw new TACException(message);
    }

    /**
     * Mind the argument order: code then message here, but message then code in updateFailure. A
     * null attribute is logged with a fresh exception for its stack trace and still recorded, with
     * null id and name. Any exception while recording is logged and swallowed, so callers always
     * reach their own throw.
     */
    public void updateFailureDetails(Attribute attribute, String code, String message)
    {
        try 
        {
            if ( attribute == null) {
                logger.error("Updating failure details must have a not-null attribute, but attribute is null.", new Exception());
            }

            updateFailure( attribute == null ? null : attribute.getId(), attribute == null ? null : attribute.getName(), message, code);
        } 
        catch (Exception e) {
            logger.error("Error updating failure details.", e);
        }
    }

    /**
     * Adds the executor's current transaction step id to every record.
     */
    public void updateFailure( Integer attributeId, String attributeName, String message, String errorCode)
    {
        seleniumExecutor.getFailureDetail().updateFailureDetails( attributeId, attributeName, message, errorCode,
                seleniumExecutor.getTransactionStepId());
    }

    /**
     * Maps the exception type to a reason text, then clears the shared failure detail and logs the
     * error. Type order matters as in handleException, and here the "disable" check on the first
     * message line is case-sensitive. A TACException with a cause is resolved from its cause by
     * recursion, which clears and logs once for the cause and again for the wrapper. The fallback
     * reason is the stored failure message, read before the clear, or a text ending in the
     * exception's class when that message is empty.
     */
    public String getErrorReason(Throwable e)
    {
        String reason;
        if (e instanceof ElementClickInterceptedException)
        {
            String d = StringUtils.substringBefore(e.getMessage(), "\n");
            String s = "disable";
            if (d.contains(s)){
                reason = "Element Disabled";
            }
            else{
                reason = "Element Click Intercepted";
            }
        }
        else if (e instanceof ElementNotInteractableException)
        {
            reason = "Element is Not Interactable";
        }
        else if (e instanceof NoSuchWindowException)
        {
            reason = WINDOW_BROWSER_CLOSED_ALREADY;
        }
        else if (e instanceof StaleElementReferenceException)
        {
            reason = STALE_ELEMENT_REFERENCE_EXCEPTION_OCCURED;
        }
        else if (e instanceof NoSuchElementException)
        {
            reason = "Element Not Found";
        }
        else if (e instanceof NullPointerException)
        {
            reason = NULL_POINTER_EXCEPTION_OCCURED_DURING_SPY_ACTIVITY;
        }
        else if (e instanceof UnhandledAlertException)
        {
            reason = DIALOG_BOX_PRESENT_EXECEPTION;
        }
        else if (e instanceof TACException && e.getCause() != null)
        {
            Throwable error = ((TACException) e).getCause();
            reason = getErrorReason(error);
        }
        else
        {
            reason = CommonUtility.getAsString(seleniumExecutor.getFailureDetail().getMessage());
            if (CommonUtility.isEmpty(reason)) {
                reason = "error occured during spyActivity " +e.getClass();
            }
        }
        // added to clear any previous exception values set while spying attribute
        seleniumExecutor.getFailureDetail().updateFailureDetails(null, null, null, null, null);
        logger.error("Error Occured During SpyActivity:", e);
        return reason;
    }

    /**
     * The cast selects the Throwable overload; without it, this method would call itself forever.
     */
    public String getErrorReason(Exception e) {
    	return getErrorReason((Throwable) e);
    }
}
