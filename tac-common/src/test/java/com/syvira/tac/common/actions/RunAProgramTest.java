/*
 * Checks that RunAProgram replaces ${tac:parameter:...} placeholders in a named file with the
 * given values, and that renameFileIfValidationIsPassOrFail then restores the original text.
 * Afterwards no extra file is left in the folder.
 */
package com.syvira.tac.common.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunAProgramTest {

	@TempDir
	Path dir;

	@Test
	void fileContentIsReplacedForTheProgramThenPutBack() throws Exception {
		Path conf = Files.writeString(dir.resolve("app.conf"), "host=${tac:parameter:host}\n");
		RunAProgram action = new RunAProgram();

		action.replaceFileContent(dir.toString(), "app.conf",
				List.of(Map.of("parameterName", "host", "parameterValue", "h1")));
		// Trimmed, so the check does not depend on the line end after substitution.
		assertEquals("host=h1", Files.readString(conf).trim());

		action.renameFileIfValidationIsPassOrFail(dir.toString());
		assertEquals("host=${tac:parameter:host}\n", Files.readString(conf));
		try (Stream<Path> files = Files.list(dir)) {
			// A listing holding only app.conf shows that no backup or working copy is left behind.
			assertEquals(List.of(conf), files.collect(Collectors.toList()));
		}
	}
}
