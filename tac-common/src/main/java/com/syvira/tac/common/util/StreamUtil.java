/*
 * Drains an input stream on a started background thread, either as text lines appended to a
 * StringBuilder or as raw bytes written to an output stream; callers can join the returned thread
 * to wait for the source to end.
 */
package com.syvira.tac.common.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtil {
	private static final Logger logger = LoggerFactory.getLogger(StreamUtil.class);
	
	public static Thread copy(final InputStream src, final StringBuilder output) {
		final String lineSeparator = System.getProperty("line.separator");
		Thread t = new Thread(new Runnable() {
			public void run() {
				Scanner sc = new Scanner(src);
				try {
					while(sc.hasNextLine()) {
						// Each line gets the platform separator, so a final line that had none
						// still ends with one.
						output.append(sc.nextLine()).append(lineSeparator);
					}
				} catch (Exception e) {
					logger.error("Error getting stream data to string", e);
				}
			}
		});
		t.start();
		return t;
	}
	public static Thread copy(final InputStream src, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024 * 64];
				int len = 0;
				try {
					while ((len = src.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} catch (Exception e) {
					logger.error("Error copying streams", e);
				}
			}
		});
		t.start();
		return t;
	}
}
