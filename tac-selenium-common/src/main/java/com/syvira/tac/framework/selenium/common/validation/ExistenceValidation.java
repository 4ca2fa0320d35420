package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.WebElement;

/**
 * EXISTENCE: decided here, because the agent keeps the status it receives. Expected "doesNotExist"
 * passes when the attribute is absent; otherwise it must exist and match the expected visibility
 * and editability ("any" or absent matches everything). The actual value is "exists" or
 * "doesNotExist".
 */
public class ExistenceValidation extends WebValidation {

	public ExistenceValidation(SeleniumAttributeHandler attributeHandler) {
		super(attributeHandler);
	}

	@Override
	public ValidationRequestWrapper execute(ValidationModel model, Attribute attribute) throws Exception {
		ValidationRequestWrapper wrapper = new ValidationRequestWrapper();
		WebElement element = null;
		if (attribute != null) {
			try {
				element = attributeHandler.findWebElement(attribute, FrameworkPhase.VALIDATION);
			} catch (Exception e) {
				if (!isNotFound(e)) {
					throw e;
				}
			}
		}
		boolean pass;
		if ("doesNotExist".equals(model.getExpectedValue())) {
			pass = element == null;
		} else {
			pass = element != null && matches(model.getVisibility(), element.isDisplayed(), "Visible", "Not-Visible")
					&& matches(model.getEditability(), EditabilityValidation.isEditable(element), "Editable",
							"NonEditable");
		}
		wrapper.getValidationRequest().setStatus(pass ? ValidationStatus.PASS : ValidationStatus.FAIL);
		wrapper.addActual(element != null ? "exists" : "doesNotExist");
		return wrapper;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		throw new UnsupportedOperationException("Existence is decided in execute");
	}

	private static boolean matches(Object expected, boolean actual, String yes, String no) {
		String value = expected == null ? null : String.valueOf(expected);
		if (yes.equalsIgnoreCase(value)) {
			return actual;
		}
		return !no.equalsIgnoreCase(value) || !actual;
	}
}
