package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.framework.common.validation.IValidation;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import org.openqa.selenium.NoSuchElementException;

/**
 * A validation whose actual value the framework reads from the page; the agent compares it with
 * the expected value (/agentValidation). An attribute that cannot be found is reported as such,
 * not as an error of the step.
 */
public abstract class WebValidation implements IValidation {

	protected final SeleniumAttributeHandler attributeHandler;

	protected WebValidation(SeleniumAttributeHandler attributeHandler) {
		this.attributeHandler = attributeHandler;
	}

	/**
	 * The actual value of the validation, read from the page.
	 */
	protected abstract Object readActual(ValidationModel model, Attribute attribute) throws Exception;

	@Override
	public ValidationRequestWrapper execute(ValidationModel model, Attribute attribute) throws Exception {
		ValidationRequestWrapper wrapper = new ValidationRequestWrapper();
		// Negative ids name the pseudo-attributes (dialog content, browser, page title) that
		// SeleniumAttributeHandler serves without a transaction attribute.
		if (attribute == null && model.getAttributeId() != null && model.getAttributeId() < 0) {
			attribute = new Attribute();
			attribute.setId(model.getAttributeId());
		}
		if (attribute == null && isAttributeBasedValidation()) {
			wrapper.getValidationRequest().setAttributeFound(false);
			return wrapper;
		}
		try {
			wrapper.addActual(readActual(model, attribute));
		} catch (Exception e) {
			if (!isNotFound(e)) {
				throw e;
			}
			wrapper.getValidationRequest().setAttributeFound(false);
		}
		return wrapper;
	}

	/**
	 * The element may be missing as a NoSuchElementException itself or wrapped by the exception
	 * handler.
	 */
	protected static boolean isNotFound(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof NoSuchElementException) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return true;
	}

	@Override
	public boolean isImplicitValidation() {
		return false;
	}

	@Override
	public boolean hasMultipleActualValue() {
		return false;
	}

	@Override
	public void postValidation(ValidationModel attr, Attribute val, FrameworkValidationEntity vr) {
		// The agent has compared and recorded the result; nothing is left to do here.
	}

	@Override
	public String getValidationLog(ValidationRequestWrapper wrapper, ValidationModel attr) {
		FrameworkValidationEntity entity = wrapper.getValidationRequest();
		Object actual = attr.isSecretValueInd() ? "****" : entity.getValue();
		return String.format("[%s] %s \"%s\" - actual value : %s", entity.getStatus(), attr.getValidationType(),
				attr.getName(), actual);
	}
}
