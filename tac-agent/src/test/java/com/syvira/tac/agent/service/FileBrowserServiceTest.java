/*
 * Builds FileBrowserService directly with a mocked FileBrowserConfig and checks that an Excel
 * preview returns one named block per sheet, and that restricted mode limits listing and
 * previewing to the allowed paths.
 */
package com.syvira.tac.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.syvira.tac.agent.config.FileBrowserConfig;
import com.syvira.tac.agent.exceptions.FileAccessNotAllowedException;
import com.syvira.tac.common.dto.PreviewResponseDto;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/** FileBrowseList / FileBrowsePreview rules: Excel previews and the allowed-path limits. */
class FileBrowserServiceTest {

	@TempDir
	Path dir;

	/**
	 * A 10 MB preview limit, upward navigation allowed, and the restricted flag and allowed list
	 * from the caller; setField fills the private config field without Spring.
	 */
	FileBrowserService service(boolean restricted, List<String> allowed) {
		FileBrowserConfig config = mock(FileBrowserConfig.class);
		when(config.getMaxPreviewFileSizeMB()).thenReturn(10L);
		when(config.isAllowUpwardNavigation()).thenReturn(true);
		when(config.isRestrictedMode()).thenReturn(restricted);
		when(config.getAllowedPaths()).thenReturn(allowed);
		FileBrowserService service = new FileBrowserService();
		ReflectionTestUtils.setField(service, "config", config);
		return service;
	}

	@Test
	void xlsxPreviewGivesOneBlockPerSheetWithItsRows() throws Exception {
		Path xlsx = dir.resolve("data.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
			Row row = workbook.createSheet("Users").createRow(0);
			row.createCell(0).setCellValue("alice");
			row.createCell(1).setCellValue(2);
			row.createCell(2).setCellFormula("B1*3");
			// Stores the computed result of B1*3, 2 times 3, in the workbook before it is written.
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
			workbook.write(out);
		}
		PreviewResponseDto preview = service(false, List.of()).previewFile(xlsx.toString(), 5);
		assertTrue(preview.isSuccess());
		assertEquals("Users", preview.getBlocks().get(0).getName());
		// The sheet's row strings joined, so one contains check covers every cell; the number
		// appears as a quoted 6.0.
		String rows = String.join("", preview.getBlocks().get(0).getData());
		assertTrue(rows.contains("alice"));
		// A formula cell shows the value the workbook holds for it.
		assertTrue(rows.contains("\"6.0\""), rows);
	}

	@Test
	void restrictedModeRefusesPathsOutsideTheAllowedOnes() throws Exception {
		Path allowed = Files.createDirectory(dir.resolve("allowed"));
		Path other = Files.writeString(dir.resolve("other.txt"), "secret");
		FileBrowserService service = service(true, List.of(allowed.toString()));
		// The allowed folder is empty, so listing it gives zero items.
		assertEquals(0, service.listFiles(allowed.toString()).getItems().size());
		// Its parent is outside the allowed list: listing throws, while previewing a file there
		// returns a failed result with a message.
		assertThrows(FileAccessNotAllowedException.class, () -> service.listFiles(dir.toString()));
		PreviewResponseDto preview = service.previewFile(other.toString(), 5);
		assertFalse(preview.isSuccess());
		assertEquals("Access not allowed", preview.getError());
	}
}
