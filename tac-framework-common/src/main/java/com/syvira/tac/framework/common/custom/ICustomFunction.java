/*
 * Contract for pluggable functions that CustomFunctionLoader creates by class name. execute
 * receives parameter values, their attributes, the target attribute and test data; validate takes
 * a validation model and request wrapper in place of test data.
 */
package com.syvira.tac.framework.common.custom;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.exception.TACException;

import java.util.Map;

public interface ICustomFunction {
	public String execute(Map<String, String> parametersValues,
			Map<String, Attribute> parametersAttributes, Attribute attribute, String testData)
			throws TACException;

	public String validate(Map<String, String> parametersValues,
			Map<String, Attribute> parametersAttributes, Attribute attribute, ValidationModel validationModel,
			ValidationRequestWrapper ValidationRequestWrapper) throws TACException;
}
