package com.syvira.tac.framework.selenium.common.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import java.util.Collections;

/**
 * DETERMINE LANGUAGE: the attribute's text as a JSON map {attribute name: text}, which the agent
 * matches against the texts of each language it expects.
 */
public class DetermineLanguageValidation extends WebValidation {

	public DetermineLanguageValidation(SeleniumAttributeHandler attributeHandler) {
		super(attributeHandler);
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) throws Exception {
		Object text = attributeHandler.getData(attribute, model);
		return new ObjectMapper().writeValueAsString(Collections.singletonMap(attribute.getName(), text));
	}
}
