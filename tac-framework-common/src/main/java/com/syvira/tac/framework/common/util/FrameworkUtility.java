/*
 * Static helpers for time and version output: formatting the current time, computing a run
 * duration from two time strings, and printing a version file to the console and the log.
 */
package com.syvira.tac.framework.common.util;

import com.syvira.tac.common.util.CommonUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FrameworkUtility {

	private static final Logger logger = LoggerFactory.getLogger(FrameworkUtility.class);

	/**
	 * Both inputs must match HH:mm:ss.SSS. From 10:00:05.000 to 11:02:09.500 the difference is
	 * 3724500 ms, which gives 04 seconds, 02 minutes and 01 hour, so the result is 01:02:04. Hours
	 * wrap at 24, and single digits get a leading zero.
	 */
	public static String getRunDuration(String startTime, String endTime) {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		Date date1 = null, date2 = null;
		long diff = 0;
		String diffSeconds = "", diffMinutes = "", diffHours = "";
		try {
			date1 = dateFormat.parse(startTime);

			date2 = dateFormat.parse(endTime);

			diff = date2.getTime() - date1.getTime();

			diffSeconds = String.valueOf((diff / 1000) % 60);
			diffMinutes = String.valueOf((diff / (60 * 1000)) % 60);
			diffHours = String.valueOf((diff / (60 * 60 * 1000)) % 24);

			if (diffSeconds != null && diffSeconds.length() < 2) {
				diffSeconds = "0" + diffSeconds;
			}

			if (diffMinutes != null && diffMinutes.length() < 2) {
				diffMinutes = "0" + diffMinutes;
			}

			if (diffHours != null && diffHours.length() < 2) {
				diffHours = "0" + diffHours;
			}

		} catch (Exception e) {
			// On a parse error the three strings stay empty, so the result is just the two colons.
			logger.error("Error", e);
		}
		logger.info("Actual time taken to execute transaction: {} : {} : {}", diffHours, diffMinutes, diffSeconds);
		return diffHours + ":" + diffMinutes + ":" + diffSeconds;
	}

	private static String getCurrentTime() {
		Date date = new Date();
		// Uses the default time zone, with millisecond precision.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String currentTime = formatter.format(date);
		return currentTime;
	}

	/**
	 * startTime and completedTime return the same thing; the name only tells which moment the
	 * caller is recording.
	 */
	public static String startTime() {
		return getCurrentTime();
	}

	public static String completedTime() {
		return getCurrentTime();
	}

 
	/**
	 * Looks up the file under CommonUtility.getBaseDir. The text is built in memory first, so the
	 * banners and content go out as one block to standard output and as one warn-level log entry.
	 * A missing or unreadable file still produces both banners.
	 */
	public static void printVersionFile(String filename) {
		File f = new File(CommonUtility.getBaseDir(), filename);
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(baos)) {
			ps.println("============= TAC FRAMEWORK VERSION ================");
			if (f.exists() == true) {
				try {
					Files.copy(f.toPath(), ps);
				} catch (IOException e) {
					logger.error("Can't display {}", filename, e);
				}
			} else
				ps.println("File not found: " + filename);
			ps.println("====================================================");
			ps.flush();
			String msg = baos.toString();
			System.out.println(msg);
			logger.warn(msg);
		} catch (Exception e) {
			logger.error("Can't print version: {}", filename, e);
		}
	}
}
