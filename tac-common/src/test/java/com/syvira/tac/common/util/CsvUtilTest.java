/*
 * Writes rows with CsvUtil and reads one back by record number. The header's first cell starts
 * with a byte order mark that must not end up in the key "name", and a value with quotes and a
 * comma survives the quoting.
 */
package com.syvira.tac.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvUtilTest {

	@TempDir
	File dir;

	@Test
	void exportedRecordsImportByRecordNumber() {
		CsvUtil csvUtil = new CsvUtil();
		String path = new File(dir, "params.csv").getAbsolutePath();
		List<List<String>> lines = Arrays.asList(Arrays.asList("\ufeffname", "note"),
				Arrays.asList("Ann", "says \"hi\", twice"), Arrays.asList("Bob", "x"));

		csvUtil.writeFile(path, lines, "UTF-8");
		// Record number 1 yields the Ann row, the first row after the header.
		Map<String, String> record = csvUtil.getSelectedRowValue(path, 1, true, true, 0, "UTF-8");

		assertEquals("Ann", record.get("name"));
		assertEquals("says \"hi\", twice", record.get("note"));
		// With the same true and 0 arguments the count is 2, the two data rows without the header.
		assertEquals(2, csvUtil.getCsvRecordCount(path, true, 0));
	}
}
