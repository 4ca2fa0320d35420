/*
 * Finds the attribute's element in the VALIDATION phase and turns isEditable into one of two
 * strings. ExistenceValidation calls the same isEditable, so a change here alters both checks.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.WebElement;

/**
 * EDITABILITY: "Editable" when the element is enabled and not read-only, else "NonEditable".
 */
public class EditabilityValidation extends WebValidation {

	public EditabilityValidation(SeleniumAttributeHandler attributeHandler) {
		super(attributeHandler);
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		return isEditable(attributeHandler.findWebElement(attribute, FrameworkPhase.VALIDATION)) ? "Editable"
				: "NonEditable";
	}

	/**
	 * Only a null from getAttribute counts as not read-only; a disabled element is non-editable
	 * whatever its readonly attribute is.
	 */
	static boolean isEditable(WebElement element) {
		return element.isEnabled() && element.getAttribute("readonly") == null;
	}
}
