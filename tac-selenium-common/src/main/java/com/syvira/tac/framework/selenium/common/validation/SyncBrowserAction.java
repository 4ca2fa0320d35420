/*
 * Framework action that waits, through the BrowserControls given at construction, until the
 * browser reports the current page as loaded, and then reports PASS. The attribute handler and
 * executor go to the FrameworkAction superclass.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

/**
 * SYNC BROWSER ACTION: waits until the current page has loaded (fw.web.browser.sync.timeout).
 */
public class SyncBrowserAction extends FrameworkAction {

	/**
	 * Supplies the page-load wait. It is the only state this action adds to its superclass.
	 */
	private final BrowserControls browserControls;

	public SyncBrowserAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor,
			BrowserControls browserControls) {
		super(attributeHandler, executor);
		this.browserControls = browserControls;
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		browserControls.waitPageloadComplete(true);
		// The result is PASS whenever the wait returns, because perform() does not inspect the
		// page itself.
		return ValidationStatus.PASS;
	}
}
