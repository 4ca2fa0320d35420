package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import java.util.Objects;

/**
 * PROCESS ATTRIBUTE: enters the attribute's test data of the current step (none: an empty value,
 * which clicks a button or link) at the action's position. An attribute that is not in the
 * transaction or not on the page fails the action; the agent reports it as missing.
 */
public class ProcessAttributeAction extends FrameworkAction {

	public ProcessAttributeAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor) {
		super(attributeHandler, executor);
	}

	@Override
	public boolean isAttributeBasedValidation() {
		return true;
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		if (attribute == null) {
			return fail(request, "Attribute is missing");
		}
		Object data = executor.getCurrentTestStepData().getTestData().stream()
				.filter(t -> Objects.equals(t.getAttributeId(), attribute.getId())).findFirst()
				.map(TestDataValidationInfo::getTestDataValue).orElse("");
		try {
			attributeHandler.setData(attribute, data, null, model);
		} catch (RuntimeException e) {
			if (!isNotFound(e)) {
				throw e;
			}
			return fail(request, "Attribute \"" + attribute.getName() + "\" is missing");
		}
		return ValidationStatus.PASS;
	}
}
