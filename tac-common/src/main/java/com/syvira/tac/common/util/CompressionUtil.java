/*
 * Compresses and decompresses files with gzip, choosing what to do from the file name's extension.
 * The extension helpers decide whether a name may be compressed or is already gzipped.
 * getDiskFileForRead resolves a path to the file itself or to its ".gz" sibling. The
 * decompressFile overloads build on it to pick the source, derive the output path and unpack gzip
 * or zip data. The stream helpers copy data through 8 KB buffers, with or without gzip wrapping.
 */
package com.syvira.tac.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressionUtil {

  private static final Logger logger = LoggerFactory.getLogger(CompressionUtil.class);

  /**
   * Lookups are case-sensitive against the text after the last dot, so "clip.MP4" gives "MP4",
   * which is absent here, and canCompress returns true.
   */
  private static List<String> NON_COMPRESSIBLE_EXTS = Arrays.asList("gz","zip","mp4","webm");
  private static List<String> COMPRESSED_EXTS = Arrays.asList("gz");

  /**
   * Every ".gz" occurrence is removed, not only a suffix, so "a.gz.b.gz" becomes "a.b"; a null
   * name throws.
   */
  public static String getActualFileName(String file) {
    if(file.endsWith(".gz")){
      file = file.replace(".gz", "");
    }
    return file;
  }

  public static String getFileExtension(String file){
    if (file == null)
      return null;
    // The last dot wins: "report.tar.gz" yields "gz", a name ending in a dot yields "", and a name
    // without a dot yields null.
    int indx = file.lastIndexOf('.');
    if(indx >= 0)
      return file.substring(indx+1);
    else
      return null;
  }

  public static boolean canCompress(String file){
    String ext = getFileExtension(file);
    if(ext == null){
      return false;
    }
    return !NON_COMPRESSIBLE_EXTS.contains(ext);
  }

  public static boolean isCompressed(String file){
    String ext = getFileExtension(file);
    if(ext == null){
      return false;
    }
    return COMPRESSED_EXTS.contains(ext);
  }

  /**
   * The plain file is preferred when both it and its ".gz" form exist; null means neither is on
   * disk.
   */
  public static File getDiskFileForRead(File input){
    if(input.exists())
      return input;
    File compressed = new File(input.getAbsolutePath() + ".gz");
    if(compressed.exists())
      return compressed;
    return null;
  }

  public static File compressFile(File input){
    if (!input.exists())
      return null;
    if (input.getAbsolutePath().endsWith(".gz"))
      return input;

    File outFile = new File(input.getAbsolutePath() + ".gz");
    // Closing the gzip stream through try-with-resources writes the gzip trailer; the input file
    // is left in place, and an I/O error returns the input instead.
    try(OutputStream os = new GZIPOutputStream(new FileOutputStream(outFile))){
      Files.copy(input.toPath(), os);
    } catch (IOException ex) {
      logger.error("Error compressing file {}", input.getAbsolutePath(), ex);
      return input;
    }
    return outFile;
  }

  public static File decompressFile(File input){
    return decompressFile(input, false);
  }

  public static File decompressFile(File input, boolean isTempFile){
    File outFile = null;
    if(isTempFile) {
      try {
        // The prefix is the full name with dots turned into underscores and the suffix is the
        // extension without ".gz", so "data.csv.gz" gives prefix "data_csv_gz" and suffix ".csv".
        // If creation fails, outFile stays null and the next overload writes beside the source.
        outFile = File.createTempFile(input.getName().replace('.', '_'), "." +
                com.syvira.tac.common.util.CompressionUtil.getFileExtension(input.getName().replace(".gz", "")));
        outFile.deleteOnExit();
      }catch(IOException ex){
        logger.error("Error creating temporary decompressed file", ex);
        isTempFile = false;
      }
    }
    return decompressFile(input,outFile);
  }

  public static File decompressFile(File input, File output){
    File compressedFile = getDiskFileForRead(input);
    if(compressedFile == null)
      return null;

    boolean isGZFile = compressedFile.getAbsolutePath().endsWith(".gz");
    boolean isZipFile = compressedFile.getAbsolutePath().endsWith(".zip");

    if(!compressedFile.exists())
      return null;
    // Only ".gz" and ".zip" paths are unpacked; any other resolved file is returned unchanged.
    if(!isGZFile && !isZipFile)
      return compressedFile;
    File outFile = null;
    if(output == null) {
      // The output path drops every ".gz" or ".zip" in the absolute path, so "/x/a.csv.gz" becomes
      // "/x/a.csv".
      String replacedFilePath = null;
      if(isGZFile) {
        replacedFilePath = compressedFile
                .getAbsolutePath()
                .replace(".gz", "");
      }
      if(isZipFile) {
        replacedFilePath = compressedFile
                .getAbsolutePath()
                .replace(".zip", "");
      }
      outFile = new File(replacedFilePath);
    } else {
      outFile = output;
    }
    if (isGZFile) {
      try (InputStream is = new GZIPInputStream(new FileInputStream(compressedFile))) {
        // An existing output file is overwritten; on error the compressed file is returned.
        Files.copy(is, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ex) {
        logger.error("Error decompressing file {}", compressedFile.getAbsolutePath(), ex);
        return compressedFile;
      }
    } else if (isZipFile) {
      try (FileInputStream fis = new FileInputStream(input)) {
        com.syvira.tac.common.util.FileUnzipUtil.unzip(fis, outFile.getAbsolutePath(),false, false);
      } catch (Exception e) {
        logger.error("Error decompressing file {}", compressedFile.getAbsolutePath(), e);
        return compressedFile;
      }
    }
    return outFile;
  }

  public static long copy(InputStream source, OutputStream sink) throws IOException {
    long nread = 0L;
    byte[] buf = new byte[8192];
    int n;
    // The loop ends when read returns 0 or -1, and the total byte count is returned. Neither
    // stream is closed.
    while ((n = source.read(buf)) > 0) {
      sink.write(buf, 0, n);
      nread += n;
    }
    return nread;
  }

  public static void copyAndCompress(InputStream source, Path target) throws IOException {
    // The target is deleted first because CREATE_NEW fails on an existing file. Closing the
    // returned gzip stream finishes the archive and closes the file stream. Any failure is logged,
    // not rethrown.
    Files.deleteIfExists(target);
    try(OutputStream os = copyAndCompress(source, Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
      if(os != null){
        os.close();
      }
    } catch (Exception ex) {
      logger.error("Error while copying & compressing to target: {}", target, ex);
    }
  }

  public static void decompressAndCopy(Path source, OutputStream target) throws IOException {
    try {
      decompressAndCopy(Files.newInputStream(source, StandardOpenOption.READ), target);
    } catch (Exception ex) {
      logger.error("Error while decompressing & copying from source: {}", source, ex);
    }
  }

  public static OutputStream copyAndCompress(InputStream source, OutputStream sink) throws IOException {
    long nread = 0L;
    byte[] buf = new byte[8192];
    // The caller owns the returned stream and must close it, or finish it, to write the gzip
    // trailer.
    GZIPOutputStream gzOut = new GZIPOutputStream(sink);
    int n;
    while ((n = source.read(buf)) > 0) {
      gzOut.write(buf, 0, n);
      nread += n;
    }
    return gzOut;
  }


  public static void decompressAndCopy(InputStream source, OutputStream sink) throws IOException {
    long nread = 0L;
    byte[] buf = new byte[8192];
    // The loop reads until the end of the decompressed data; the caller closes both source and
    // sink.
    GZIPInputStream in = new GZIPInputStream(source);
    int n;
    while ((n = in.read(buf)) > 0) {
      sink.write(buf, 0, n);
      nread += n;
    }
  }


}
