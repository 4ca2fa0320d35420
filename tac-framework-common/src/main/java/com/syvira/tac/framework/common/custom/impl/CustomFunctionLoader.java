/*
 * Runs a custom function whose class is named by a fully qualified string. The constructor stores
 * every argument, and each execute or validate call then creates a fresh ICustomFunction by
 * reflection, autowires it and passes it the stored values. Callers see every failure as a
 * TACException.
 */
package com.syvira.tac.framework.common.custom.impl;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.framework.common.custom.ICustomFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFunctionLoader {
	String className;
	String methodName;
	boolean isDataEntry;
	boolean isValidation;
	Map<String, String> parametersValues;
	Map<String, Attribute> parametersAttributes;
	Attribute attribute;
	String testData;
	ValidationModel validationModel;
	ValidationRequestWrapper validationRequestWrapper;

	public static final Logger logger = LoggerFactory.getLogger(CustomFunctionLoader.class);

	public CustomFunctionLoader(String className, boolean isDataEntry, boolean isValidation,
			Map<String, String> parametersValues, Map<String, Attribute> parametersAttributes, Attribute attribute,
			String testData, ValidationModel validationModel, ValidationRequestWrapper validationRequestWrapper) {
		this.className = className;
		this.isDataEntry = isDataEntry;
		this.isValidation = isValidation;
		this.parametersValues = parametersValues;
		this.parametersAttributes = parametersAttributes;
		this.attribute = attribute;
		this.testData = testData;
		this.validationModel = validationModel;
		this.validationRequestWrapper = validationRequestWrapper;
		// Logs the whole state through toString at info level, including the parameter maps and
		// test data.
		logger.info(this.toString());
	}

	public String execute() {
		return execute(true);
	}

	public String validate() {
		return execute(false);
	}

	/**
	 * True calls the function's execute with testData, and false calls validate with
	 * validationModel and validationRequestWrapper, so only the fields for the chosen path need
	 * values.
	 */
	public String execute(boolean flagExecuteOrValidate) {
		try {
			// Each call builds a new instance, so no state carries between calls. The class needs
			// a public no-argument constructor, and a class that does not implement
			// ICustomFunction fails this cast and reaches the last catch.
			ICustomFunction custfn = (ICustomFunction) Class.forName(className)
					.getConstructor()
					.newInstance();
			AutowireHelperUtil.autowireObject(custfn);
			if (flagExecuteOrValidate)
				return custfn.execute(parametersValues, parametersAttributes, attribute, testData);
			else
				return custfn.validate(parametersValues, parametersAttributes, attribute, validationModel,
						validationRequestWrapper);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			// Reflection failures become a loading error, including an exception thrown inside the
			// constructor, which arrives as InvocationTargetException.
			throw new TACException("Error Loading Custom Function", e);
		} catch (TACException e) {
			// A TACException raised by the function passes through unchanged instead of being
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Anything else becomes an execution error, such as the ClassCastException from the
			// cast above or a runtime error inside the function.
			throw new TACException("Error Executing Custom Function", e);
		}
	}

	@Override
	public String toString() {
		return "CustomFunctionLoader [className=" + className + ", methodName=" + methodName + ", isDataEntry="
				+ isDataEntry + ", isValidation=" + isValidation + ", parametersValues=" + parametersValues
				+ ", parametersAttributes=" + parametersAttributes + ", attribute=" + attribute + ", testData="
				+ testData + ", validationModel=" + validationModel + ", validationRequestWrapper="
				+ validationRequestWrapper + "]";
	}

}
