/*
 * Checks that ExportParameterAction, when records are picked by a condition, writes an evaluated
 * expression into an existing column and rewrites the CSV in the charset named on the model. The
 * expression evaluator is a Mockito mock served from a Spring context that the test puts into
 * AutowireHelperUtil's static applicationContext field. tearDown clears that field after each
 * test.
 */
package com.syvira.tac.common.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.util.AgentCommonUtil;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CsvUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class ExportParameterActionTest {

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		// The field is static and outlives this test, so it is reset to null to keep later tests
		// from resolving beans from this context.
		ReflectionTestUtils.setField(AutowireHelperUtil.class, "applicationContext", null);
	}

	@Test
	void conditionExportRewritesTheFileInItsCharset() throws Exception {
		AgentCommonUtil agent = mock(AgentCommonUtil.class);
		// The value contains a non-ASCII letter, so writing the file in the wrong charset would
		// change its bytes and fail the final comparison.
		when(agent.getEvaluateExpression("${greeting}")).thenReturn("Hallå");
		// The expression is matched exactly and any map is accepted as the variables argument;
		// returning "true" selects the José row.
		when(agent.getEvaluateExpression(eq("${Name == 'José'}"), anyMap())).thenReturn("true");
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(AgentCommonUtil.class, () -> agent);
		context.refresh();
		ReflectionTestUtils.setField(AutowireHelperUtil.class, "applicationContext", context);
		// Written as ISO-8859-1, so "é" is a single byte; reading it as UTF-8 would not give back
		// "José".
		Path csv = Files.write(dir.resolve("orders.csv"), "Name,Greeting\nJosé,\n".getBytes(StandardCharsets.ISO_8859_1));
		ValidationModel export = new ValidationModel();
		export.setFilePath(csv.toString());
		export.setCharSet("ISO-8859-1");
		export.setRecord("Append column to existing record");
		export.setColumn("Override data if column exist");
		export.setSelections("condition");
		export.setRecordSelectionCondition("${Name == 'José'}");
		// The stub above is keyed on "${greeting}", so this bare expression only resolves to
		// "Hallå" if the action wraps it in ${...}.
		export.setOutPutFields(List.of(Map.of("expression", "greeting", "outPutColumnName", "Greeting")));
		ExportParameterAction action = new ExportParameterAction();
		// The action is created with new rather than by Spring, so its csvUtil field is set by
		// reflection to a real CsvUtil.
		ReflectionTestUtils.setField(action, "csvUtil", new CsvUtil());

		assertEquals(ValidationStatus.PASS, action.executeAction(export, new FrameworkValidationEntity(), new HashMap<>()));
		// Every field comes back quoted with "\n" line ends, and Greeting is filled while Name
		// stays as it was.
		assertEquals("\"Name\",\"Greeting\"\n\"José\",\"Hallå\"\n", Files.readString(csv, StandardCharsets.ISO_8859_1));
	}
}
