/*
 * Writes a folder tree into a zip file with entry names relative to the source folder. zipFolder
 * opens the streams, and addFolderToZip and addFileToZip recurse into each other, one call per
 * directory and per file. Directories get no entries of their own, so empty folders are left out.
 */
package com.syvira.tac.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipUtil {

	public static void zipFolder(File srcFolder, File destZipFile) throws Exception {
		zipFolder(srcFolder, destZipFile, null);
	}

	public static void zipFolder(File srcFolder, File destZipFile, Map<String, Object> extraInfo) throws Exception {
		try (FileOutputStream fileWriter = new FileOutputStream(destZipFile);
				ZipOutputStream zip = new ZipOutputStream(fileWriter);) {
			addFolderToZip(srcFolder, srcFolder, zip, extraInfo);
		}
	}

	private static void addFileToZip(File rootPath, File srcFile, ZipOutputStream zip, Map<String, Object> extraInfo)
			throws Exception {
		if (srcFile.isDirectory()) {
			addFolderToZip(rootPath, srcFile, zip, extraInfo);
		} else {
			byte[] buf = new byte[64 * 1024];
			int len;
			try (FileInputStream in = new FileInputStream(srcFile);) {
				String name = srcFile.getPath();
				// Strips the root prefix: root /a/b and file /a/b/c/d.txt give entry c/d.txt.
				name = name.replace(rootPath.getPath() + File.separator, "");
				System.out.println("Zip " + srcFile + "\n to " + name);
				zip.putNextEntry(new ZipEntry(name));
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			}
		}
	}

	private static void addFolderToZip(File rootPath, File srcFolder, ZipOutputStream zip,
			Map<String, Object> extraInfo) throws Exception {
		boolean checkUftExclusion = false;
		boolean checkLogExclusion = false;

		// Exclusions apply only when extraInfo holds a non-null String under framework. Since the
		// name is relative, only a logs or Latest folder directly under the root matches,
		// case-insensitively.
		if (extraInfo != null) {
			// Check if the folder is logs folder, in which we can skip zipping easily.
			String framework = (String) extraInfo.get("framework");
			if (framework != null) {
				String name = srcFolder.getPath();
				name = name.replace(rootPath.getPath() + File.separator, "");

				if ("logs".equalsIgnoreCase(name)) {
					checkLogExclusion = true;
				}

				if ("Latest".equalsIgnoreCase(name)) {
					checkUftExclusion = true;
				}
			}
		}

		if (checkLogExclusion) {
			return;
		}

		for (File fileName : srcFolder.listFiles()) {
			// Inside Latest, children named Res followed by digits, such as Res12, are left out.
			if (checkUftExclusion && fileName.getName().matches("^Res[0-9]+$")) {
				// Skip this folder
			} else {
				addFileToZip(rootPath, fileName, zip, extraInfo);
			}
		}
	}
}
