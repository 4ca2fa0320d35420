package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;

/**
 * Validations and actions the agent carries out on its own (checkpoint performance, file download,
 * wait, parameters, programs, user input, ...): the framework reads nothing and only reports them.
 */
public class AgentSideValidation extends WebValidation {

	public AgentSideValidation() {
		super(null);
	}

	@Override
	public ValidationRequestWrapper execute(ValidationModel model, Attribute attribute) {
		return new ValidationRequestWrapper();
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return false;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		throw new UnsupportedOperationException("Nothing is read for a validation the agent carries out");
	}
}
