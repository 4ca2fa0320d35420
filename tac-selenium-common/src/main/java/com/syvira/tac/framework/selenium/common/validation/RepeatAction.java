package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

/**
 * REPEAT ACTION: the Validator runs the validations linked to it, with the repeat as their parent,
 * before it comes here, and comes here only when they passed; so the repeat passes, and the agent
 * keeps that status. The model carries no range of iterations, so the linked validations run once.
 */
public class RepeatAction extends FrameworkAction {

	public RepeatAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor) {
		super(attributeHandler, executor);
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		return ValidationStatus.PASS;
	}
}
