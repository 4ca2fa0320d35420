package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;

import java.util.Objects;

import org.openqa.selenium.WebElement;

/**
 * SWITCH TO CONTEXT: moves the framework into the context named by the validation, "Opened" when
 * it did, else "Not Opened" (the agent expects "Opened"). A frame or a container is the
 * transaction attribute of the validation: the driver enters the frame, a container becomes the
 * search context of the following lookups. A browser is the popup window of that name: one opened
 * before, else a window of the browser that the framework does not hold yet, looked for until the
 * validation's maximum wait (seconds) has passed; it gets the name and becomes the current window.
 */
public class SwitchToContextValidation extends WebValidation {

	static final String OPENED = "Opened";
	static final String NOT_OPENED = "Not Opened";

	private final SeleniumCommonExecutor executor;
	private final BrowserControls browserControls;
	private final BrowserWindowHandler browserWindowHandler;
	private final SearchContextHandler scHandler;

	public SwitchToContextValidation(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor,
			BrowserControls browserControls, BrowserWindowHandler browserWindowHandler, SearchContextHandler scHandler) {
		super(attributeHandler);
		this.executor = executor;
		this.browserControls = browserControls;
		this.browserWindowHandler = browserWindowHandler;
		this.scHandler = scHandler;
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return false;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) throws Exception {
		String name = model.getName();
		if ("browser".equalsIgnoreCase(model.getContextType())) {
			String handle = browserWindowHandler.isTacPopupOpened(name) ? browserWindowHandler.getBrowserHandle(name)
					: waitForNewWindow(model.getMaxWaitTime());
			if (handle == null || !browserWindowHandler.isValidHandle(handle)) {
				return NOT_OPENED;
			}
			browserControls.getDriver().switchTo().window(handle);
			browserWindowHandler.addBrowserHandle(name, handle);
			browserControls.waitPageloadComplete(true);
			return OPENED;
		}
		Attribute context = executor.getCurrentTransaction().getAttributes().stream()
				.filter(a -> Objects.equals(a.getId(), model.getAttributeId())).findFirst().orElse(null);
		if (context == null) {
			return NOT_OPENED;
		}
		WebElement element;
		try {
			element = attributeHandler.findWebElement(context, FrameworkPhase.VALIDATION);
		} catch (Exception e) {
			if (!isNotFound(e)) {
				throw e;
			}
			return NOT_OPENED;
		}
		if ("frame".equalsIgnoreCase(model.getContextType())) {
			scHandler.switchFrameSearchContext(element, name, context);
			SeleniumLocator.clearWebElementCache();
		} else {
			scHandler.pushSearchContext(element, name, model.getContextType());
		}
		return OPENED;
	}

	private String waitForNewWindow(String maxWaitTime) throws InterruptedException {
		long end = System.currentTimeMillis()
				+ (CommonUtility.isEmpty(maxWaitTime) ? 0 : (long) (Double.parseDouble(maxWaitTime) * 1000));
		do {
			String handle = browserControls.getDriver().getWindowHandles().stream()
					.filter(h -> !browserWindowHandler.getAllCurrentBrowserHandle().contains(h)).findFirst().orElse(null);
			if (handle != null) {
				browserWindowHandler.setBrowserMapping(handle, browserControls.getCurrentBrowser());
				return handle;
			}
			Thread.sleep(250);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
