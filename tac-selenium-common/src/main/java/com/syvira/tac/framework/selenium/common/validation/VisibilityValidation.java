/*
 * Validation whose actual value is the text "Visible" or "Not-Visible", read from the elements
 * that the attribute handler finds for the attribute.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.WebElement;

/**
 * VISIBILITY: "Visible" when any element of the attribute is displayed, else "Not-Visible".
 */
public class VisibilityValidation extends WebValidation {

	public VisibilityValidation(SeleniumAttributeHandler attributeHandler) {
		super(attributeHandler);
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		// An empty element list gives "Not-Visible", since anyMatch on an empty stream is false.
		// One displayed element among several is enough for "Visible".
		boolean visible = attributeHandler.findWebElements(attribute).stream().anyMatch(WebElement::isDisplayed);
		return visible ? "Visible" : "Not-Visible";
	}
}
