package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

/**
 * An action the framework carries out on the browser. Its status (PASS / FAIL) is the first
 * actual, which the Validator turns into the request's status for the agent's action; a failure
 * gives its reason to the agent and to the step's failure detail. A browser error is not caught:
 * it fails the step, as an error of data entry does.
 */
public abstract class FrameworkAction extends WebValidation {

	protected final SeleniumCommonExecutor executor;

	protected FrameworkAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor) {
		super(attributeHandler);
		this.executor = executor;
	}

	/**
	 * Carries out the action and returns its status; a failure is returned through fail.
	 */
	protected abstract ValidationStatus perform(ValidationModel model, Attribute attribute,
			FrameworkValidationEntity request) throws Exception;

	@Override
	public ValidationRequestWrapper execute(ValidationModel model, Attribute attribute) throws Exception {
		ValidationRequestWrapper wrapper = new ValidationRequestWrapper();
		ValidationStatus status = perform(model, attribute, wrapper.getValidationRequest());
		wrapper.getValidationRequest().setStatus(status);
		wrapper.addActual(status.name());
		return wrapper;
	}

	protected ValidationStatus fail(FrameworkValidationEntity request, String message) {
		request.setFailureMessage(message);
		executor.getFailureDetail().setMessage(message);
		return ValidationStatus.FAIL;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		throw new UnsupportedOperationException("An action reports its status in execute");
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return false;
	}
}
