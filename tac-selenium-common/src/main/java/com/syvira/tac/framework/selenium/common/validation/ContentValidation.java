/*
 * Reads the actual value for a content check: readActual builds an options map from the model and
 * hands it to the attribute handler's getData with the model's source type. The result is returned
 * unchanged as the actual.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * CONTENT: the attribute's data of the validation's source type (value, style, attribute, ...).
 */
public class ContentValidation extends WebValidation {

	public ContentValidation(SeleniumAttributeHandler attributeHandler) {
		super(attributeHandler);
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		Map<String, Object> options = new HashMap<>();
		if (model.getStyle() != null) {
			options.put(SeleniumAttributeHandler.STYLE, model.getStyle());
		}
		if (model.getAttribute() != null) {
			options.put(SeleniumAttributeHandler.ATTRIBUTE, model.getAttribute());
		}
		// Only a non-null style or attribute name is put in the map, so with neither set, getData
		// receives an empty map.
		return attributeHandler.getData(attribute, SourceType.get(model.getSource()), options, model);
	}
}
