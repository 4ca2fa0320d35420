package com.syvira.tac.common.util;

import com.syvira.tac.common.exception.TACException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unzip utility class.
 */
public class FileUnzipUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUnzipUtil.class);

    private static final int BUFFER_SIZE = 4096;

    /**
     * Unzip the byte[] into destination directory.
     *
     * @param zipFile - Zip filebyte[]
     * @param destDirectory - Destination directory.
     * @param backup - Whether to backup the destination directory or not.
     * @param clean - Whether to clean the destination directory or not.
     * @throws Exception in case of failure.
     */
    public static void unzip(byte[] zipFile, String destDirectory, boolean backup, boolean clean) throws Exception {
        unzip(new ByteArrayInputStream(zipFile), destDirectory, backup, clean, null);
    }

    public static void unzip(InputStream inputStream, String destDirectory, boolean backup, boolean clean)throws Exception {
        unzip(inputStream, destDirectory, backup, clean, null);
    }

    /**
     * Unzip the input stream into destination directory.
     *
     * @param inputStream - Zip file stream
     * @param destDirectory - Destination directory.
     * @param backup - Whether to backup the destination directory or not.
     * @param clean - Whether to clean the destination directory or not.
     * @param extraInfo - Map of extra details to be saved.
     * @throws Exception in case of failure.
     */
    public static void unzip(InputStream inputStream, String destDirectory, boolean backup, boolean clean, Map<String, Object> extraInfo)throws Exception {
        List<String> alreadyCleanedFolders = new ArrayList<>();

        File destDir = new File(destDirectory);

        // mkdir creates one level only, so the parent of the destination must already exist.
        if (!destDir.exists()) {
            destDir.mkdir();
        } else {
            if (backup) {
                // Backup runs before clean, so the cleaned content is kept.
                FileUtil.backup(destDir, extraInfo);
            }

            if (clean) {
                FileUtil.cleanDirectory(destDir, extraInfo);
            }
        }

        // The destination is recorded as already handled, so cleanOrCreateDir gets it in its list
        // for every entry.
        alreadyCleanedFolders.add(destDir.getAbsolutePath());

        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {

        ZipEntry entry = zipIn.getNextEntry();

        int index;
        String filePath;
        // iterates over entries in the zip file
        while (entry != null) {
            filePath = destDirectory + File.separator + entry.getName();
            // Checked before anything is written for the entry. An entry such as "../x" throws and
            // stops extraction, but entries already written stay.
            ensureInsideDirectory(destDir, filePath);

            String rootFolderName = null;

            // The first path segment: "a/b/c.txt" gives "a". A top-level "c.txt" gives null.
            index = entry.getName().indexOf("/");

            if (index > -1) {
                rootFolderName = entry.getName().substring(0, index);
            }

            if (!entry.isDirectory()) {
                // if the entry is a file, extracts it
                File f = new File(filePath);

                FileUtil.cleanOrCreateDir(alreadyCleanedFolders, f.getParentFile(), rootFolderName, extraInfo);
                extractFile(zipIn, filePath);
            } else {
                // if the entry is a directory, make the directory
                File dir = new File(filePath);
                FileUtil.cleanOrCreateDir(alreadyCleanedFolders, dir, rootFolderName, extraInfo);
            }

            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
            // By now filePath still holds the entry just extracted, not the next one.
            logger.info("File is download and placed in : {} ", filePath);
        }
        }
    }

    /**
     * Verifies that the given path resolves to a location within the destination directory.
     *
     * @param destDir - Destination directory.
     * @param filePath - Path built from the zip entry name.
     * @throws IOException if the path resolves outside the destination directory.
     */
    private static void ensureInsideDirectory(File destDir, String filePath) throws IOException {
        if (!new File(filePath).getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
            throw new IOException("Zip entry is outside of the destination directory: " + filePath);
        }
    }

    /**
     * Extracts a zip entry (file entry)
     *
     * @param zipIn - Which contains zip entry.
     * @param filePath - Actual file path.
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) {
        try {
            File actualFile = new File(filePath);

            // An existing file at this path is overwritten.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;

            // -1 marks the end of the current entry, not of the whole archive.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }

            }
        } catch (IOException e) {
            logger.error("Error", e);

            throw new TACException(e);
        }
    }
}
