package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;

/**
 * RETURN FROM CONTEXT: leaves the context named by the validation. A frame or a container gives
 * "Returned", or "Not Returned" when the framework is not in it. A browser window is closed when
 * the validation says so ("Closed by TAC") or only left ("Returned"), and the framework goes back
 * to the window used before it; a window that is no longer open gives "Already Closed". The agent
 * compares these with the outcome it expects (failIf).
 */
public class ReturnFromContextValidation extends WebValidation {

	private final BrowserWindowHandler browserWindowHandler;
	private final SearchContextHandler scHandler;

	public ReturnFromContextValidation(SeleniumAttributeHandler attributeHandler,
			BrowserWindowHandler browserWindowHandler, SearchContextHandler scHandler) {
		super(attributeHandler);
		this.browserWindowHandler = browserWindowHandler;
		this.scHandler = scHandler;
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return false;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		String name = model.getName();
		if ("browser".equalsIgnoreCase(model.getContextType())) {
			String handle = browserWindowHandler.getBrowserHandle(name);
			browserWindowHandler.removeBrowserHandle(name);
			if (handle == null || !browserWindowHandler.isValidHandle(handle)) {
				browserWindowHandler.switchToLastActiveHandle();
				return "Already Closed";
			}
			browserWindowHandler.closeHandleAndSwitchBack(handle, model.isCloseBrowser());
			return model.isCloseBrowser() ? "Closed by TAC" : "Returned";
		}
		boolean returned = "frame".equalsIgnoreCase(model.getContextType()) ? scHandler.switchBackFromFrame(name)
				: scHandler.switchBackFromSearchContext(name);
		SeleniumLocator.clearWebElementCache();
		return returned ? "Returned" : "Not Returned";
	}
}
