/*
 * Gives the Selenium layer element lookups for an attribute in a given framework phase, each one
 * run through a locator bean fetched for that call. It also checks whether a browser alert is
 * open.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.SpyAttributeElementDTO;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;

import java.util.List;

import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Locates the elements of an attribute through a new seleniumLocator prototype per lookup.
 * SeleniumAspect tracks the attribute of findWebElement(s) for its exception handling.
 */
@Component
public class PageObjectHandler {

	@Autowired
	ApplicationContext context;

	@Autowired
	BrowserControls browserControls;

	/**
	 * With no alert open, switchTo().alert() throws NoAlertPresentException, which maps to false.
	 * A missing driver also gives false.
	 */
	public boolean isAlertPresent() {
		WebDriver driver = browserControls.getDriverAndSuppressError();
		if (driver == null) {
			return false;
		}
		try {
			driver.switchTo().alert();
			return true;
		} catch (NoAlertPresentException e) {
			return false;
		}
	}

	public WebElement findWebElement(Attribute attribute, FrameworkPhase phase) {
		return getLocator(attribute, phase).getWebElement();
	}

	public List<WebElement> findWebElements(Attribute attribute, FrameworkPhase phase) {
		return getLocator(attribute, phase).getWebElementsList();
	}

	/**
	 * Both values come from the same locator, so the element and the attribute it reports belong
	 * to one lookup.
	 */
	public SpyAttributeElementDTO getSpyAttributeElement(Attribute attribute, FrameworkPhase phase) {
		SeleniumLocator locator = getLocator(attribute, phase);
		SpyAttributeElementDTO ret = new SpyAttributeElementDTO();
		ret.setElement(locator.getWebElement());
		ret.setAttribute(locator.getCurrentAttribute());
		return ret;
	}

	/**
	 * Attribute and phase are passed as creation arguments, which Spring uses only when it builds
	 * a new instance of the bean.
	 */
	private SeleniumLocator getLocator(Attribute attribute, FrameworkPhase phase) {
		return (SeleniumLocator) context.getBean("seleniumLocator", attribute, phase);
	}
}
