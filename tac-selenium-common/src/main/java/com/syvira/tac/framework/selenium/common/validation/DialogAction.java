package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;

/**
 * DIALOG ACTIONS: answers the open dialog, typing the prompt value if one is given, with its
 * Cancel button when that is the button to click, else with OK. No open dialog fails the action.
 */
public class DialogAction extends FrameworkAction {

	private final BrowserControls browserControls;

	public DialogAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor,
			BrowserControls browserControls) {
		super(attributeHandler, executor);
		this.browserControls = browserControls;
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		Alert alert;
		try {
			alert = browserControls.getDriver().switchTo().alert();
		} catch (NoAlertPresentException e) {
			return fail(request, "Dialog is not present");
		}
		if (!CommonUtility.isEmpty(model.getPromtValue())) {
			alert.sendKeys(executor.translateTestData(model.getPromtValue()));
		}
		if ("Cancel".equalsIgnoreCase(model.getClickButton())) {
			alert.dismiss();
		} else {
			alert.accept();
		}
		return ValidationStatus.PASS;
	}
}
