/*
 * Runs as a FrameworkAction step: execute calls perform and records its status, which is always
 * PASS unless a driver call throws and fails the step. The steps run in a set order: cookies and
 * storage are cleared first so that the reload starts the page without them, and the wait comes
 * last so the next step looks up elements on a fully loaded page.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * CACHE RESET ACTION: deletes the current browser's cookies and the page's local and session
 * storage, then reloads the page and waits until it is loaded.
 */
public class CacheResetAction extends FrameworkAction {

	/**
	 * Supplies the driver used for every step and the page-load wait.
	 */
	private final BrowserControls browserControls;

	public CacheResetAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor,
			BrowserControls browserControls) {
		super(attributeHandler, executor);
		this.browserControls = browserControls;
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		// The driver must also implement JavascriptExecutor, because the storage-clearing script
		// below is run through that cast.
		WebDriver driver = browserControls.getDriver();
		driver.manage().deleteAllCookies();
		((JavascriptExecutor) driver).executeScript("window.localStorage.clear(); window.sessionStorage.clear();");
		driver.navigate().refresh();
		// Without this wait, the next step could look up elements on a page that is still
		// reloading.
		browserControls.waitPageloadComplete(true);
		return ValidationStatus.PASS;
	}
}
