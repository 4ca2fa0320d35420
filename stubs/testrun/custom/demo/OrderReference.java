package demo;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.framework.common.custom.ICustomFunction;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

/**
 * A project's custom data-entry function for the test run of stubs/testrun (run.sh compiles it and
 * hands it out as the project's custom files): types "<prefix> for <sender>" into its field.
 */
public class OrderReference implements ICustomFunction {

	@Autowired
	SeleniumAttributeHandler attributeHandler;

	@Override
	public String execute(Map<String, String> parametersValues, Map<String, Attribute> parametersAttributes,
			Attribute attribute, String testData) {
		String reference = parametersValues.get("prefix") + " for " + parametersValues.get("sender");
		attributeHandler.findWebElement(attribute).sendKeys(reference);
		return reference;
	}

	@Override
	public String validate(Map<String, String> parametersValues, Map<String, Attribute> parametersAttributes,
			Attribute attribute, ValidationModel validationModel, ValidationRequestWrapper validationRequestWrapper) {
		return null;
	}
}
