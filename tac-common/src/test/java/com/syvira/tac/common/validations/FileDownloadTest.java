/*
 * Checks that FileDownload passes when the file exists and its name, extension included, equals
 * the expected "report.pdf". On a pass it sets no failure message. The actual entity carries an
 * empty log list and the path of a file written to the temp folder.
 */
package com.syvira.tac.common.validations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloadTest {

	@TempDir
	Path dir;

	@Test
	void expectedNameWithItsExtensionPassesWithoutAFailureMessage() throws Exception {
		ValidationModel expected = new ValidationModel();
		expected.setFileExists(true);
		expected.setFileNameChecked(true);
		expected.setFileName("report.pdf");
		FrameworkValidationEntity actual = new FrameworkValidationEntity();
		actual.setExecutionLogs(new ArrayList<>());
		actual.setFilePath(Files.writeString(dir.resolve("report.pdf"), "pdf").toString());

		// The expected model asks for both the existence check and the name check.
		assertEquals(ValidationStatus.PASS, new FileDownload().validate(expected, actual, new HashMap<>(), null));
		// A pass leaves the failure message null rather than empty text.
		assertNull(actual.getFailureMessage());
	}
}
