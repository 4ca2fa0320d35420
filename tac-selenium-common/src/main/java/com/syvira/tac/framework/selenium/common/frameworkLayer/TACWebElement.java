/*
 * Wraps a located WebElement so each operation retries after a stale element reference,
 * re-locating the element through the SeleniumLocator that produced it. When useNative is false,
 * most reads and writes go through the JavaScript executor with the field's attribute. Otherwise
 * they go straight to the wrapped element. executeAndReturn is the shared path: each operation
 * hands it a supplier over the element field, so a retry acts on the re-located element.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.exception.TACException;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;
import org.openqa.selenium.WrapsElement;
import org.openqa.selenium.interactions.Coordinates;
import org.openqa.selenium.interactions.Locatable;
import org.openqa.selenium.remote.RemoteWebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TACWebElement implements WebElement, Locatable, TakesScreenshot, WrapsDriver, WrapsElement {

    private static final Logger logger = LoggerFactory.getLogger(TACWebElement.class);
    /**
     * Total attempts, not extra retries: an operation runs at most three times before TACException
     * is thrown.
     */
    private static final int MAX_RETRY = 3;
    private static final int SLEEP_TIME = 250;

    /**
     * Chooses between direct WebDriver calls and the JavaScript executor; the four-argument
     * constructor sets it to false.
     */
    private boolean useNative = false;
    private WebElement element;
    private SeleniumLocator seleniumLocator;
    /**
     * Position of this element in the locator's result list, used only when singleElement is
     * false.
     */
    private int index;
    private boolean singleElement;
    private Attribute attribute;

    private SeleniumJavascriptExecutor sJavascriptExecutor;

    public TACWebElement(SeleniumLocator seleniumLocator, WebElement element, int index, boolean singleElement) {
        this(seleniumLocator, element, index, singleElement, false);
    }

    public TACWebElement(SeleniumLocator seleniumLocator, WebElement element, int index, boolean singleElement,
            boolean useNative) {
        super();
        Objects.requireNonNull(element);
        this.element = element;
        this.useNative = useNative;
        this.index = index;
        this.singleElement = singleElement;
        this.seleniumLocator = seleniumLocator;
        // The attribute is read once here, so a later change of the locator's current attribute
        // does not affect this wrapper.
        this.attribute = seleniumLocator.getCurrentAttribute();
        this.sJavascriptExecutor = seleniumLocator.sJavascriptExecutor;
    }

    public WebElement getWebElement() {
        return element;
    }

    /**
     * Only StaleElementReferenceException triggers a retry; any other exception, including one
     * from findElement, leaves at once. After each stale failure, the thread sleeps 250 ms and
     * re-locates the element. Three stale failures therefore cost about 750 ms plus three lookups
     * before the last exception is wrapped and thrown.
     */
    private <X> X executeAndReturn(Supplier<X> supplier) {
        Exception ex = null;
        for (int i = 0; i < MAX_RETRY; i++) {
            try {
                return supplier.get();
            } catch (StaleElementReferenceException e) {
                ex = e;
                logger.error("[Retrying] {} out of {}. {}.", i + 1, MAX_RETRY, e.getMessage());
                try {
                    TimeUnit.MILLISECONDS.sleep(SLEEP_TIME);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so callers can still see the interruption; the
                    // retry continues without the full pause.
                    Thread.currentThread().interrupt();
                }
                findElement();
            }
        }
        throw new TACException(ex);

    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
        // The supplier reads the element field when invoked, not when created, so after
        // findElement replaces the field the retry acts on the new element.
        Supplier<X> supplier = () -> element.getScreenshotAs(target);
        return executeAndReturn(supplier);
    }

    @Override
    public void click() {
        Supplier<Void> supplier = null;
        if (useNative) {
            supplier = () -> {
                element.click();
                return null;
            };
        } else {
            supplier = () -> {
                // The non-native path sends a fixed action keyword through setData instead of a
                // native click.
                sJavascriptExecutor.setData(element, attribute, "CLICK");
                return null;
            };
        }
        executeAndReturn(supplier);
    }

    @Override
    public void submit() {
        // submit always uses the native call, whatever useNative says; the warning is logged only
        // after the call returns.
        Supplier<Void> supplier = () -> {
            element.submit();
            return null;
        };
        executeAndReturn(supplier);
        if (!useNative) {
            logger.warn("Submit method is not implemented in Non native implementation");
        }
    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {
        Supplier<Void> supplier = null;
        // The attribute's upload indicator forces the native path even when useNative is false.
        // Otherwise, the key sequences are joined into one string for setData.
        if (useNative || attribute.isInitiateUploadInd()) {
            supplier = () -> {
                element.sendKeys(keysToSend);
                return null;
            };
        } else {
            supplier = () -> {
                sJavascriptExecutor.setData(element, attribute, String.join("", keysToSend));
                return null;
            };
        }
        executeAndReturn(supplier);
    }

    @Override
    public void clear() {
        Supplier<Void> supplier = null;
        if (useNative) {
            supplier = () -> {
                element.clear();
                return null;
            };
        } else {
            supplier = () -> {
                // In non-native mode, clearing sends a fixed marker value through setData rather
                // than calling the native clear.
                sJavascriptExecutor.setData(element, attribute, "<tac:clear-data>");
                return null;
            };
        }
        executeAndReturn(supplier);
    }

    @Override
    public String getTagName() {
        Supplier<String> supplier = null;
        if (useNative) {
            supplier = () -> element.getTagName();
        } else {
            // Getters read the executor from the locator on each call rather than using the field
            // captured in the constructor.
            supplier = () -> seleniumLocator.sJavascriptExecutor.getTagNameAsString(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public String getAttribute(String name) {
        Supplier<String> supplier = null;
        if (useNative) {
            supplier = () -> element.getAttribute(name);
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getAttribute(element, name);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public String getDomAttribute(String name) {
        // Delegates to getAttribute, so in non-native mode it also goes through the JavaScript
        // executor.
        return getAttribute(name);
    }

    @Override
    public boolean isSelected() {
        Supplier<Boolean> supplier = null;
        if (useNative) {
            supplier = () -> element.isSelected();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.isSelected(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public boolean isEnabled() {
        logger.warn("Is enabled called");
        Supplier<Boolean> supplier = null;
        if (useNative) {
            supplier = () -> element.isEnabled();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.isEnabled(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public String getText() {
        Supplier<String> supplier = null;
        if (useNative) {
            supplier = () -> element.getText();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getText(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public List<WebElement> findElements(By by) {
        // Child lookups always run natively on the wrapped element, and the returned elements are
        // not wrapped.
        Supplier<List<WebElement>> supplier = () -> element.findElements(by);
        return executeAndReturn(supplier);
    }

    @Override
    public WebElement findElement(By by) {
        Supplier<WebElement> supplier = () -> element.findElement(by);
        return executeAndReturn(supplier);
    }

    @Override
    public boolean isDisplayed() {
        Supplier<Boolean> supplier = null;
        if (useNative) {
            supplier = () -> element.isDisplayed();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.isDisplayed(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public Point getLocation() {
        Supplier<Point> supplier = null;
        if (useNative) {
            supplier = () -> element.getLocation();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getLocation(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public Dimension getSize() {
        Supplier<Dimension> supplier = null;
        if (useNative) {
            supplier = () -> element.getSize();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getSize(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public Rectangle getRect() {
        Supplier<Rectangle> supplier = null;
        if (useNative) {
            supplier = () -> element.getRect();
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getRect(element);
        }
        return executeAndReturn(supplier);
    }

    @Override
    public String getCssValue(String propertyName) {
        Supplier<String> supplier = null;
        if (useNative) {
            supplier = () -> element.getCssValue(propertyName);
        } else {
            supplier = () -> seleniumLocator.sJavascriptExecutor.getCssValue(element, propertyName);
        }
        return executeAndReturn(supplier);
    }

    /**
     * Resets the locator before searching again. For a list result, an index past the end leaves
     * the previous element in place. A null from the single lookup raises
     * java.util.NoSuchElementException, not Selenium's exception of the same name.
     */
    private void findElement() {
        seleniumLocator.reset();
        if (this.singleElement) {
            element = seleniumLocator.getWebElement();
        } else {
            List<WebElement> webElements = seleniumLocator.getWebElementsList();
            if (webElements != null && webElements.size() > index) {
                element = webElements.get(index);
            }
        }
        if (element == null) {
            throw new NoSuchElementException(
                    String.format("Unable to find element for attribute %s", seleniumLocator.getCurrentAttribute().getName()));
        }
    }

    @Override
    public WebDriver getWrappedDriver() {
        // Requires the wrapped element to be a RemoteWebElement; any other implementation causes a
        // ClassCastException.
        return ((RemoteWebElement) element).getWrappedDriver();
    }

    @Override
    public Coordinates getCoordinates() {
        return ((RemoteWebElement) element).getCoordinates();
    }

    @Override
    public WebElement getWrappedElement() {
        // Returns the current inner element, which is whatever findElement last set during a
        // retry.
        return getWebElement();
    }

}
