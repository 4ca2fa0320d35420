package com.syvira.tac.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: Utility methods to redirect the input stream to log or file
 * @Usage: 
 * 1. Simply redirect process's inputstream to logger
 * LoggerUtil.inheritIO("Process1ERR", true, p.getErrorStream(), logger);
 * LoggerUtil.inheritIO("Process1OUT", false, p.getInputStream(), logger);
 *   
 * 2. Redirect process's inputstream to file
 * LoggerUtil.inheritIO("Process1", false, p.getInputStream(), logFile); 
 */
public class LoggerUtil {
    private static final Logger logger = LoggerFactory.getLogger(LoggerUtil.class);

	/**
	 * Same as the five-argument form without a callback.
	 */
	public static void inheritIO(final String prefix, final boolean isError, final InputStream src, final File destFile) {
		inheritIO(prefix, isError, src, destFile, null);
	}

    /**
     * Assign the streams of error or output to destFile file
     * @param prefix
     * @param isError
     * @param src
     * @param destFile
     * @param preCallBack run on the reader thread before reading starts
     */
    public static void inheritIO(final String prefix, final boolean isError, final InputStream src, final File destFile, final Runnable preCallBack) {
        // Computed once on the calling thread and reused for every line written.
        final byte[] lineSeparator = System.getProperty("line.separator").getBytes();
        // The thread is not returned, so callers cannot join it. It ends when src reaches end of
        // stream.
        new Thread(new Runnable() {
            public void run() {
                if(preCallBack != null) {
                    preCallBack.run();
                }
                Scanner sc = new Scanner(src);
                // Opened in append mode, so earlier contents of destFile are kept.
                try(FileOutputStream dest = new FileOutputStream(destFile, true)){
                    while (sc.hasNextLine()) {
                        StringBuilder target = new StringBuilder()
                                .append("[")
                                .append(prefix)
                                .append("] ")
                                .append(sc.nextLine());
                        String destStr = target.toString();
                        // getBytes uses the platform default charset, as does the Scanner reading
                        // src.
                        dest.write(destStr.getBytes());
                        dest.write(lineSeparator);
                        // Flushed after every line so the file stays current while the process
                        // runs.
                        dest.flush();
                        if(isError) {
                            logger.error(destStr);
                        } else {
                            logger.info(destStr);
                        }
                    }
                } catch (IOException e) {
                    logger.error("Error redirecting the process out/err streams", e);
                    while (sc.hasNextLine()) {
                        sc.nextLine();
                    }
                }
            }
        }).start();
    }

    /**
     * Assign the streams of error or output to destLogger
     * @param prefix
     * @param isError
     * @param src
     * @param destLogger
     * @return the started reader thread
     */
    public static Thread inheritIO(final String prefix, final boolean isError, final InputStream src, final Logger destLogger) {
        System.getProperty("line.separator").getBytes();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // A null logger falls back to this class's logger.
                Logger destLoggerFinal = ((destLogger == null) ? logger : destLogger);
                Scanner sc = new Scanner(src);
                try {
                    while (sc.hasNextLine()) {
                        StringBuilder target = new StringBuilder()
                                .append("[")
                                .append(prefix)
                                .append("] ")
                                .append(sc.nextLine());
                        String destStr = target.toString();
                        if(isError) {
                            destLoggerFinal.error(destStr);
                        } else {
                            destLoggerFinal.info(destStr);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error logging the process out/err streams", e);
                }
            }
        });
        // Joining the returned thread waits until src is fully drained, for example after a
        // process exits.
        t.start();
        return t;
    }
}
