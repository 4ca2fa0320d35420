package com.syvira.tac.common.windows;

import com.syvira.tac.common.util.CommonUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes registry values through Windows' "reg" command. Off Windows, getValue returns
 * null and setValue does nothing.
 */
public class WindowsRegistry {
	private static final Logger logger = LoggerFactory.getLogger(WindowsRegistry.class);

	private WindowsRegistry() {
	}

	/**
	 * Returns the data of value valueName under keyPath, or defaultValue when it is absent.
	 */
	public static String getValue(String keyPath, String valueName, String defaultValue) {
		if (!CommonUtility.isWindows()) {
			return null;
		}
		String output = run("reg", "query", keyPath, "/v", valueName);
		if (output != null) {
			Matcher m = Pattern.compile("^\\s*" + Pattern.quote(valueName) + "\\s+REG_\\w+(?:[ \\t]+(.*))?$",
					Pattern.MULTILINE).matcher(output);
			if (m.find()) {
				return m.group(1) == null ? "" : m.group(1).trim();
			}
		}
		return defaultValue;
	}

	public static void setValue(String keyPath, String valueName, String value) {
		if (CommonUtility.isWindows()) {
			run("reg", "add", keyPath, "/v", valueName, "/t", "REG_SZ", "/d", value, "/f");
		}
	}

	/**
	 * Output of the command, or null when it failed.
	 */
	private static String run(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(out);
			}
			if (process.waitFor() != 0) {
				logger.debug("'{}' ended with exit code {}: {}", String.join(" ", command), process.exitValue(), out);
				return null;
			}
			return out.toString(Charset.defaultCharset());
		} catch (IOException e) {
			logger.warn("Unable to run {}", command[0], e);
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
