/*
 * Static file helpers for a run folder: zipping it into a sibling backup folder, emptying or
 * deleting folders with an optional keep-list, deleting files by extension, listing numbered patch
 * folders, and naming or drawing screenshot images. backup and cleanDirectory take the same
 * extraInfo map that FileZipUtil reads, so one map can steer both. createStandardErrorFile uses
 * getScreenshotFileName, so error images follow the same naming as screenshots.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.exception.TACException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Key in extraInfo whose String or String[] value lists the entry names cleanDirectory must
	 * keep.
	 */
	public static final String KEY_DO_NOT_DELETE = "DO-NOT-DELETE";

	public static void backup(final File destDir) throws Exception {
		backup(destDir, null);
	}

	/**
	 * The zip goes into a backup folder beside destDir, created when missing, so destDir /data/run
	 * yields /data/backup/Backup-run-<timestamp>.zip with a timestamp to the second.
	 */
	public static void backup(File destDir, Map<String, Object> extraInfo) throws Exception {
		File backupFolder = new File(destDir.getParentFile(), "backup");
		if (!backupFolder.exists())
			backupFolder.mkdirs();

		String backupDateTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String backupFileName = "Backup-" + destDir.getName() + "-" + backupDateTime + ".zip";
		FileZipUtil.zipFolder(destDir, new File(backupFolder, backupFileName), extraInfo);
	}

	/**
	 * Keep-names are compared upper-cased, so a keep value of readme.txt preserves README.TXT; an
	 * unkept subfolder is emptied but left in place. A null map, a missing key or a value of
	 * another type falls back to emptying the whole folder.
	 */
	public static void cleanDirectory(File destDir, Map<String, Object> extraInfo) throws IOException {
		boolean fullDelete = true;
		if (extraInfo != null) {
			if (extraInfo.containsKey(KEY_DO_NOT_DELETE)) {
				// "DO-NOT-DELETE" provided as extra parameter.
				Object val = extraInfo.get(KEY_DO_NOT_DELETE);
				if (val instanceof String || val instanceof String[]) {
					// Process list of files to keep
					fullDelete = false;
					List<String> filesToBePreserved = new ArrayList<String>();
					String[] names = val instanceof String ? new String[] { (String) val } : (String[]) val;
					for (String s : names) {
						filesToBePreserved.add(s.toUpperCase());
					}
					// Perform selective delete
					for (File f : destDir.listFiles()) {
						if (!filesToBePreserved.contains(f.getName().toUpperCase())) {
							if (f.isDirectory()) {
								FileUtils.cleanDirectory(f);
							} else {
								f.delete();
							}
						}
					}
				}
			}
		}

		if (fullDelete) {
			FileUtils.cleanDirectory(destDir);
		}
	}

	public static void deleteDirectory(File destDir, Map<String, Object> extraInfo) throws IOException {
		FileUtils.cleanDirectory(destDir);
		destDir.delete();
	}

	/**
	 * The caller owns alreadyCleanedFolders across calls. The folder is created if missing, but it
	 * is emptied only the first time a given rootFolderName is seen, and never when that name is
	 * null or blank. The name is recorded before cleaning, so a failed clean is only logged and
	 * not retried.
	 */
	public static void cleanOrCreateDir(final List<String> alreadyCleanedFolders, final File folder,
			final String rootFolderName, final Map<String, Object> extraInfo) {
		if (!folder.exists()) {
			folder.mkdirs();
		}

		if (rootFolderName == null || rootFolderName.trim().isEmpty() || alreadyCleanedFolders.contains(rootFolderName)) {
			return;
		}

		alreadyCleanedFolders.add(rootFolderName);

		try {
			FileUtils.cleanDirectory(folder);
		} catch (IOException e) {
			// Ignore the error
			logger.warn("Unable to clean folder {}", folder, e);
		}
	}

	/**
	 * Stops at the first file that cannot be deleted; files already removed stay removed. A
	 * directory that does not exist is a no-op.
	 */
	public static void deleteFileWithExtension(String directory, String extension) throws IOException {
		final File dir = new File(directory);
		if (dir.exists()) {
			final File[] filesToDelete = dir.listFiles(new ExtensionFilter(extension));
			for (final File file : filesToDelete) {
				if (!file.delete()) {
					throw new TACException("Cannot delete file: " + file);
				}
			}
		}
	}

	/**
	 * To load all available patches into classPath.
	 * 
	 * @param patchRootDir
	 * @return Patch class paths
	 */
	public static String preparePatchClassPath(final File patchRootDir) {
		// Stays null when the folder is missing or holds no numbered folders.
		String ret = null;
		StringBuilder patchClassPath = new StringBuilder();
		if (patchRootDir.exists()) {
			final File[] files = patchRootDir.listFiles();
			final List<String> patchNumbers = new ArrayList<String>();
			if (files != null && files.length > 0) {
				for (File f : files) {
					// Accepts digits with an optional dot and fraction, e.g. 12, 3.5 or 7., all of
					// which Double.valueOf can parse in the sort below.
					if (f.isDirectory() && f.getName().matches("[0-9]+\\.?[0-9]*")) {
						patchNumbers.add(f.getName());
					}
				}

				// Sort in reverse so the highest patch number comes first
				Collections.sort(patchNumbers, Collections.reverseOrder(Comparator.comparing(Double::valueOf)));
				// The sort uses numeric value rather than text order, so folders 9, 10 and 2.5
				// come out as 10, 9, 2.5.
				boolean first = true;
				for (String name : patchNumbers) {
					if (first) {
						first = false;
					} else {
						patchClassPath.append(",");
					}

					patchClassPath.append(patchRootDir.toString()).append(File.separator).append(name);
				}
				
				if (patchClassPath.length() > 0) {
					ret = patchClassPath.toString();
				} else {
					patchClassPath.append("No Patches available.");
				}
			}
		}

		logger.info("Using patch folders: {}", patchClassPath.toString());
		return ret;
	}

	/**
	 * Temporary captures all get the fixed stamp NOW, so reference login always maps to
	 * Screenshot-login-dtNOW.jpg and each one replaces the last; otherwise a millisecond timestamp
	 * keeps names apart.
	 */
	public static File getScreenshotFileName(File mediaFolder, String reference, boolean isTemporary) {
		String timestamp = "NOW";
		if (!isTemporary) {
			SimpleDateFormat dateFormat;
			dateFormat = dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
			timestamp = dateFormat.format(new Date());
		}
		File imageFile = new File(mediaFolder, "Screenshot-" + reference + "-dt" + timestamp + ".jpg");

		return imageFile;
	}

	/**
	 * Writes a 1000x500 white JPG with the message in bold black at (200,200), named like a
	 * permanent screenshot; a write failure is only logged, so callers get no signal.
	 */
	public static void createStandardErrorFile(File mediaFolder, String reference) {
		String exception = "Exception occured while capturing the screenshot. Please refer to the log.";
		File exceptionFile = getScreenshotFileName(mediaFolder, reference, false);

		int x = 1000, y = 500;
		BufferedImage bufferedImage = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);

		// get Graphic object from the buffered Image
		Graphics graphics = bufferedImage.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, x, y);
		graphics.setColor(Color.BLACK);
		Font font = new Font("Arial", Font.BOLD, 20);
		graphics.setFont(font);
		// draw the message at the given x and y coordinates
		graphics.drawString(exception, 200, 200);
		try {
			ImageIO.write(bufferedImage, "JPG", exceptionFile);
			logger.info("Exception screenshot file is created");
		} catch (IOException ioException) {
			logger.error("Error saving image file.");
		}
	}

}
