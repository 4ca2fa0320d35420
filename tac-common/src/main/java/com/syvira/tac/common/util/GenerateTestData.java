/*
 * Produces one random test value from TestDataProperties, choosing the generator by comparing the
 * type string with each TestDataType value and delegating to the shared CustomExpressionsFaker; a
 * type matching none yields null.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.TestDataProperties;
import com.syvira.tac.common.enums.TestDataType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenerateTestData {
	public static final GenerateTestData DEFAULT = new GenerateTestData();

	public String generateTestData(TestDataProperties props) throws Exception {
		CustomExpressionsFaker cef = CustomExpressionsFaker.DEFAULT;
		String testDataValue = null;
		if (props.getType().equals(TestDataType.REGEX.getValue())) {
			testDataValue = cef.regexify(props.getPattern());
		} else if (props.getType().equals(TestDataType.REQULAR.getValue())) {
			testDataValue = cef.bothify(props.getPattern(), true);
		} else if (props.getType().equals(TestDataType.TEXT.getValue())) {
			// Missing bounds default to 0 and 100 characters.
			int minLength = props.getMinLength() != null ? props.getMinLength().intValue() : 0;
			int maxLength = props.getMaxLength() != null ? props.getMaxLength().intValue() : 100;
			testDataValue = cef.lorem().characters(minLength, maxLength, true, false);
		} else if (props.getType().equals(TestDataType.DATE.getValue())) {
			Date res = null;
			// Range dates are epoch milliseconds and are used only when exactly two are given;
			// otherwise the current time is used.
			if (props.getRangeDates() != null && props.getRangeDates().length == 2) {
				Date from = new Date(props.getRangeDates()[0].longValue());
				Date to = new Date(props.getRangeDates()[1].longValue());
				res = cef.date().between(from, to);
			} else {
				res = new Date();
			}
			// A format is a SimpleDateFormat pattern; without one, Date.toString is used.
			if (props.getFormat() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(props.getFormat());
				testDataValue = sdf.format(res);
			} else {
				testDataValue = res.toString();
			}
		} else if (props.getType().equals(TestDataType.NUMBER.getValue())) {
			// Bounds default to 0 and 100. Without a format the double is truncated, so 42.87
			// becomes 42, while a DecimalFormat pattern such as 0.00 gives 42.87.
			int minValue = props.getMinValue() != null ? props.getMinValue().intValue() : 0;
			int maxValue = props.getMaxValue() != null ? props.getMaxValue().intValue() : 100;
			Double value = cef.number().randomDouble(10, minValue, maxValue);
			if (props.getFormat() != null) {
				DecimalFormat df = new DecimalFormat(props.getFormat());
				testDataValue = df.format(value);
			}else {
				testDataValue = Integer.toString(value.intValue()); 
			}
		}
		return testDataValue;
	}
}
