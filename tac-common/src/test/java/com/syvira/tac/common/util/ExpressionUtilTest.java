/*
 * Evaluates ${...} expressions with ExpressionUtil against a variables map. The result map carries
 * the text under "expressionOutput" and the run's variables under "variables". The tests cover
 * date, text, generator, list and number functions, several at their edge inputs.
 */
package com.syvira.tac.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionUtilTest {

	/**
	 * Pulls the evaluated text out of the result map.
	 */
	private static String evaluate(String expression, Map<String, Object> variables) {
		return (String) ExpressionUtil.evaluateExpression(expression, variables).get("expressionOutput");
	}

	@Test
	void evaluatesDateStringAndFakerFunctions() {
		Map<String, Object> variables = new HashMap<>();
		variables.put("city", "oslo");

		// 2024 is a leap year, so two days after 28 February pass 29 February and land on 1 March.
		assertEquals("2024-03-01",
				evaluate("${date(dateAdd(parseDate('2024-02-28', 'yyyy-MM-dd'), 2), 'yyyy-MM-dd')}", variables));
		assertEquals("Trip to OSLO", evaluate("Trip to ${text:upperCase(city)}", variables));
		// Generated values are random, so only their shape is checked: five digits, or a non-empty
		// name.
		assertTrue(evaluate("${generate:number().digits(5)}", variables).matches("\\d{5}"));
		assertFalse(evaluate("${generate:genderName().firstName()}", variables).isEmpty());
		// Only the run's own variables come back, none of the built-in constants.
		assertEquals(Map.of("city", "oslo"), ExpressionUtil.evaluateExpression("${city}", variables).get("variables"));
	}

	@Test
	void listNumberAndTextFunctionsHoldOnTheirEdgeInputs() {
		Map<String, Object> variables = new HashMap<>();

		// Two months after 31 January is 31 March, a month that has a 31st day.
		assertEquals("2024-03-31",
				evaluate("${date(dateAdd(parseDate('2024-01-31', 'yyyy-MM-dd'), 2, 'months'), 'yyyy-MM-dd')}", variables));
		// Group 1 of the first match "a1" is "a".
		assertEquals("a", evaluate("${regexExtract('a1 b2', '([a-z])([0-9])', 1)}", variables));
		assertEquals("false", evaluate("${isSorted(list(3, 1, 2), 4)}", variables));
		assertEquals("0.0", evaluate("${pctDiff(0.0, 0.0)}", variables));
		assertEquals("0.0", evaluate("${absPctDiff(0.0, 0.0)}", variables));
		// The '1n' key sorts by capture group 1 as a number, putting 9.75 before 10.5 where text
		// order would not; the list comes back as JSON behind a "tac:json:" prefix.
		assertEquals("tac:json:[\"9.75\",\"10.5\"]", evaluate("${regexSort(list(10.5, 9.75), '([0-9.]+)', '1n')}", variables));
		// Each call is evaluated separately, so two random strings are expected to differ.
		assertEquals("false", evaluate("${randomAlphaNumeric(10) == randomAlphaNumeric(10)}", variables));
	}
}
