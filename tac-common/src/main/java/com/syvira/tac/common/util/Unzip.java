/*
 * Extracts zip streams into a folder, or reads or saves one named entry from them. unzip resolves
 * each entry through newFile, which rejects paths that leave the target folder. It can also delete
 * files already on disk that the archive lacks, comparing them by the relative names that
 * gatherFileNames collects.
 */
package com.syvira.tac.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unzip {
	private static final Logger logger = LoggerFactory.getLogger(Unzip.class);
	
	public static boolean unzip(InputStream zipSource, String targetFolder, boolean overwrite, boolean deleteOrphan) throws IOException {
		boolean filesExist = false;
		List<String> existingFiles = new ArrayList<>();
		
		File destDir = new File(targetFolder);
		// Orphan deletion is turned off when the target folder does not exist yet, because there
		// is nothing to list.
		if(deleteOrphan) {
			if(!destDir.exists()) deleteOrphan = false;
		}
		
		if(deleteOrphan) {
			gatherFileNames(destDir, "", existingFiles);
		}
		try (ZipInputStream zis = new ZipInputStream(zipSource)) {
			byte[] buffer = new byte[1024 * 64];
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				File newFile = newFile(destDir, zipEntry);
				
				if(deleteOrphan) {
					String zipFileName = zipEntry.getName();
					// Zip entry names use forward slashes, the same format gatherFileNames builds,
					// so any listed file that the archive also holds drops off the orphan list.
					existingFiles.remove(zipFileName);
				}
				
				// Without overwrite, an existing target is left untouched and only reported
				// through a true return value; the next getNextEntry skips that entry's bytes.
				if(!overwrite && newFile.exists()) {
					filesExist = true;
				} else {
					if (zipEntry.isDirectory()) {
						Files.createDirectories(newFile.toPath());
					} else {
						// write file content
						try (FileOutputStream fos = new FileOutputStream(newFile)) {
							int len;
							// read on the ZipInputStream stops at the end of the current entry, so
							// this loop copies only that entry.
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
					}
				}
				
				zipEntry = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			
			if(deleteOrphan) {
				logger.warn("DB Scripts - Deleting the orphan files: {}", existingFiles);
				if (existingFiles.size() > 0) {
					for (String f : existingFiles) {
						File delFile = new File(destDir, f);
						if (delFile.exists()) {
							logger.warn("DB Scripts - Deleting: {}", delFile.getAbsolutePath());
							// A file that cannot be deleted now is scheduled for deletion when the
							// JVM exits.
							if (!delFile.delete()) {
								delFile.deleteOnExit();
							}
						}
					}
				}
			}
			
			return filesExist;
		}
	}

	/**
	 * Recursively lists files below folder as slash-separated paths relative to the first folder;
	 * the top call passes an empty prefix, so names carry no leading slash.
	 */
	private static void gatherFileNames(File folder, String prefix, List<String> filesList) {
		if(prefix != null && !prefix.isEmpty()) {
			prefix = prefix + "/";
		} else {
			prefix = "";
		}
		for(File f: folder.listFiles()) {
			if(f.isFile()) {
				filesList.add(prefix + f.getName());
			} else if(f.isDirectory()) {
				gatherFileNames(f, prefix + f.getName(), filesList);
			}
		}
	}

	public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
	    File destFile = new File(destinationDir, zipEntry.getName());

	    String destDirPath = destinationDir.getCanonicalPath();
	    String destFilePath = destFile.getCanonicalPath();

	    // Comparing canonical paths with the separator appended stops entries such as "../x", or a
	    // sibling folder whose name starts with the same text, from resolving outside the
	    // destination.
	    if (!destFilePath.startsWith(destDirPath + File.separator)) {
	        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
	    }

	    return destFile;
	}
	
	public static String getContentsOf(String fileName, InputStream zipSource) throws IOException {
		String version = null;
		try {
		ZipInputStream zis = new ZipInputStream(zipSource);
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			// Only the first entry whose name matches exactly is read; the result is null when no
			// entry matches.
			if(fileName.equals(zipEntry.getName())) {
				version = extractFileContent(zis);
				break;
			}
			
			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
		} catch (Throwable e) {
			throw e;
		}
		
		return version;
	}

	public static String extractFileContent(InputStream is) throws IOException {
		String content = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 64];
		int len;
		while ((len = is.read(buffer)) > 0) {
			baos.write(buffer, 0, len);
		}
		baos.close();
		content = baos.toString();
		return content;
	}
	
	public static void saveContentsOf(String fileName, InputStream zipSource, File targetFile) throws IOException {
		ZipInputStream zis = new ZipInputStream(zipSource);
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			if(fileName.equals(zipEntry.getName())) {
				saveExtractedFileContent(zis, targetFile);
				break;
			}
			
			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}
	
	public static void saveExtractedFileContent(InputStream is, File targetFile) throws IOException {
		String content = null;
		try (FileOutputStream fos = new FileOutputStream(targetFile)) {
			byte[] buffer = new byte[1024 * 64];
			int len;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		}
	}
}
