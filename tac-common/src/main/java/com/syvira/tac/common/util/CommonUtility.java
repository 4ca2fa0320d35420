/*
 * Static helpers shared across the module: log-friendly exception text, list batching, blank
 * checks, SHA-256 hex digests, OS and working-directory detection, bean-to-map conversion, loose
 * type conversion, skip-upload file filtering, timestamp and log-name building, value masking and
 * rate formatting. The OS name is read once at class load and two DecimalFormat instances are
 * shared between calls, which is why formatVelocity is synchronized. getMatchedFiles takes
 * patterns such as the lines readFile returns and turns each one into a regex through
 * patternToRegex.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.enums.OperatingSystem;
import com.syvira.tac.common.exception.TACException;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.FatalBeanException;
import org.springframework.util.Assert;

/**
 * Common utility methods.
 *
 */
public class CommonUtility {

	private CommonUtility() {
		//Do nothing
	}

	private final static Logger logger = LoggerFactory.getLogger(CommonUtility.class);

	/**
	 * Both folders resolve against the process working directory at class load, so a later change
	 * to user.dir does not move them.
	 */
	public static final File ATTACHMENT_FOLDER = new File(getBaseDir(), "attachments");
	public static final File LOGS_FOLDER = new File(getBaseDir(), "logs");
	public static final String MASKED_VALUE = "****";
	public static final String CANNOT_PRINT_VALUE = "(cannot print value - please refer to agent log for values)";

	/**
	 * With debug enabled, the throwable is passed as the last argument so SLF4J prints the full
	 * stack trace; otherwise only its message fills the {} placeholder, which keeps error logs to
	 * one line.
	 */
	public static void exceptionMessageLogger(String messageHeader,Throwable throwable){
		if(logger.isDebugEnabled()) {
			logger.error(new StringBuilder(messageHeader).append(": ").toString(),throwable);
		} else {
			logger.error(new StringBuilder(messageHeader).append(": {}").toString(),throwable.getMessage());
		}
	}

	/**
	 * Consumes the input: each batch of up to 500 elements is copied out and then cleared from
	 * inList, so the caller's list is empty on return and must be modifiable. Example: 1200
	 * elements give batches of 500, 500 and 200; exactly 500 gives one batch; an empty list gives
	 * an empty result.
	 */
	public static <T> List<List<T>> splitToSubList(List<T> inList){
		int subListSize = 500;
		List<List<T>> outList = new ArrayList<>();
		boolean breakLoop = false;
		while(inList.size()>0) {
			List<T> subList = new ArrayList<>();
			if(inList.size()>subListSize) {
				subList.addAll(inList.subList(0,subListSize));
				inList.subList(0,subListSize).clear();
			}else {
				subList.addAll(inList);
				inList.clear();
				breakLoop = true;
			}
			outList.add(subList);
			if(breakLoop)
				break;
		}
		return outList;
	}

	/**
	 * Check if the collection is empty or null
	 * @param collection the collection to check
	 * @return true if the collection is null or empty
	 */
	public static <T> boolean isEmpty(List<T> collection) {
		return (collection == null || collection.isEmpty());
	}

	/**
	 * Check if the input string is null, empty, blank or the text "null"
	 * @param inputString the string to check
	 * @return true if the string counts as empty
	 */
	public static boolean isEmpty(String inputString) {
		// The literal text "null" also counts as empty, and so does whitespace-only input through
		// the trim check.
		return (inputString == null || inputString.isEmpty() || inputString.equals("null") || inputString.trim().isEmpty());
	}

	/**
	 * Stricter than isEmpty(String): only null or zero-length input throws, so "   " and "null"
	 * both pass.
	 */
	public static void reqNonBlank(String inputString, String message) {
		if(inputString != null && !inputString.isEmpty())
			return;
		throw new TACException(message);
	}

	private static String bytesToHex(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// Masking with 0xff turns the signed byte into 0–255, and single-digit results get a
			// leading zero, so byte 0x0A becomes "0a" and each byte yields exactly two characters.
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1){
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
	
	/**
	 * SHA-256 over the UTF-8 bytes always gives 32 bytes, so the result is a 64-character
	 * lowercase hex string, and the same input always gives the same output.
	 */
	public static String digestAsHex(String input) {
		MessageDigest digest;
		try {
			// SHA-256 must be available on every Java platform, so the checked exception is
			// rethrown unchecked instead of being declared.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		byte[] encodedhash = digest.digest(
				input.getBytes(StandardCharsets.UTF_8));
		String hex = bytesToHex(encodedhash);
		return hex;
	}

	public static String getBaseDir() {
		return System.getProperty("user.dir");
	}

	public static String getRelativeToBaseDir(String relativePath) {
		return new File(getBaseDir(), relativePath).getAbsolutePath();
	}

	/**
	 * Read and lowercased once at class load; the is*() checks below search it for substrings, so
	 * "Windows 10" matches "win" and "Linux" matches "nux".
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	public static OperatingSystem getOperatingSystem() {
		return OperatingSystem.getOs(OS);
	}

	public static boolean is64BitOperatingSystem() {
		boolean is64bit = false;
		if (isWindows()) {
			// On Windows the ProgramFiles(x86) variable exists only on 64-bit installs; elsewhere
			// an os.arch containing "64", such as "amd64" or "aarch64", counts as 64-bit.
			is64bit = (System.getenv("ProgramFiles(x86)") != null);
		} else {
			is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
		}
		return is64bit;
	}

	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);
	}

	public static boolean isMac() {
		return (OS.indexOf("mac") >= 0);
	}

	public static boolean isUnix() {
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 );
	}

	/**
	 * Follows getCause() down to the deepest cause and wraps its message so it can be appended to
	 * other text: an exception wrapping one with the message "disk full" gives " (disk full)",
	 * while a null message or null input gives "". The self-cause check ends the loop on a
	 * throwable that reports itself as its own cause.
	 */
	public static String getUnderlyingMessage(Throwable exception) {
		Throwable cause;
		String ret = null;
		while (exception != null) {
			cause = exception.getCause();
			if (cause == null || cause == exception) {
				ret = exception.getMessage();
				break;
			} else {
				exception = cause;
			}
		}
		return (ret == null) ? "" : " (" + ret + ")";
	}

	/**
	 * Never throws: null, unsupported types and unparsable strings all map to 0, and other Number
	 * types are truncated, so 3.9 gives 3 and "12" gives 12 while "3.9" gives 0.
	 */
	public static int getInt(Object input) {
		if (input == null)
			return 0;
		if (input instanceof Integer)
			return (Integer)input;
		if (input instanceof Number)
			return ((Number)input).intValue();
		if (input instanceof String) {
			try {
				return Integer.parseInt((String)input);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Copies each readable bean property that is not ignored into a map keyed by property name.
	 * Only two target types are accepted: String, where values are converted with toString and
	 * null stays null, and Object, where values are stored as they are; any other type is logged
	 * and gives an empty map. A getter that throws aborts the whole copy with a FatalBeanException
	 * naming the property.
	 */
	public static <T> Map<String, T> getPropertiesFromBean(Object source, Class<T> targetType, String... ignoreProperties) {
		Map<String,T> ret= new HashMap<>();
		Assert.notNull(source, "Source must not be null");
		if (!targetType.equals(String.class) && !targetType.equals(Object.class)) {
			logger.error("Target type can be only String or Object. Returning empty map.");
			return ret;
		}
		Class<?> actualEditable = source.getClass();
		PropertyDescriptor[] sourcePds = BeanUtils.getPropertyDescriptors(actualEditable);
		List<String> ignoreList = (ignoreProperties != null ? Arrays.asList(ignoreProperties) : null);

		for (PropertyDescriptor sourcePd : sourcePds) {
			Method readMethod = sourcePd.getReadMethod();
			if (readMethod != null && (ignoreList == null || !ignoreList.contains(sourcePd.getName()))) {
				try {
					// A getter declared on a non-public class cannot be invoked reflectively from
					// here unless it is first made accessible.
					if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
						readMethod.setAccessible(true);
					}
					Object value = readMethod.invoke(source);
					ret.put(sourcePd.getName(), 
							(targetType.equals(String.class) ? 
									((value == null) ? null : (T)value.toString()) : (T)value));
				}
				catch (Throwable ex) {
					throw new FatalBeanException(
							"Could not copy property '" + sourcePd.getName() + "' from source to Map", ex);
				}
			}
		}
		return ret;
	}

	public static String getAsString(Object object) {
		String ret = null;
		if (object != null) {
			if (object instanceof String) {
				ret = (String)object;
			} else {
				ret = String.valueOf(object);
			}
		}
		return ret;
	}

	/**
	 * Works from the trimmed string form, so " 42 " and Long 42 both give 42, while "4.2", values
	 * that overflow an int and blank input give null instead of throwing.
	 */
	public static Integer getAsInteger(Object object) {
		Integer ret = null;
		String strValue = CommonUtility.getAsString(object);
		if (strValue != null && !strValue.trim().isEmpty()) {
			try {
				ret = Integer.valueOf(strValue.trim());
			}
			catch (NumberFormatException nfe) {
				ret = null;
			}
		}
		return ret;
	}

	public static String normalizeSpace(String s) {
		String result = "";
		if (s != null && !s.isEmpty()) {
			// Runs of whitespace and Unicode separator characters, such as the non-breaking space,
			// collapse to a single space before trimming; null or empty input returns "" rather
			// than null.
			result = s.replaceAll("[\\s|\\p{Z}]+"," ").trim();
		}
		return result;
	}

	public static String fetchDateTimeInMMddHHmmssFormat() {
		return new SimpleDateFormat("MMddHHmmss").format(new Date());
	}

	/**
	 * A null or missing file gives an empty list; otherwise each line of the file becomes one
	 * entry, and read failures are rethrown as TACException.
	 */
	public static List<String> readFile(File filePath) {
		List<String> filesneedToSkip = new ArrayList<>();
		try {
			if(filePath!=null && filePath.exists())
				filesneedToSkip = FileUtils.readLines(filePath, StandardCharsets.UTF_8.name());
		} catch (IOException exception) {
			throw new TACException(exception);
		}
		logger.info("Files Need to remove while uploading from agent to server is :{}",filesneedToSkip);
		return filesneedToSkip;
	}
	
	/**
	 * A file is added only once, at its first matching pattern; String.matches requires the whole
	 * file name to fit the pattern.
	 */
	public static List<File> getMatchedFiles(List<File> files ,List<String> patterns) {
		List<File> matchedFiles = new ArrayList<>();
		for(File file : files) {
			for(String pattern : patterns) {
				if(file.getName().matches(patternToRegex(pattern))) {
					matchedFiles.add(file);
					break;
				}
			}
		}
		logger.info("Files removed based on tac-skip-upload file, while uplaoding from agent to server : {}",matchedFiles);
		return matchedFiles;
	}
	
	/**
	 * Escapes dots and widens '*' to turn a glob-like pattern into a regex: "*.log" becomes
	 * ".*\.log", which matches "run.log" but not "run.log.bak".
	 */
	public static String patternToRegex(String pattern) {
	    return pattern.replace(".", "\\.").replace("*", ".*");
	}
	
	/**
	 * Returns null for a blank pattern; SimpleDateFormat rejects an illegal pattern with an
	 * exception, which is rethrown as TACException.
	 */
	private static SimpleDateFormat fetchDateAndTime(String pattern) {
		if(!isEmpty(pattern)) {
			try {
				return new SimpleDateFormat(pattern);
			}catch(Exception exception) {
				throw new TACException("Error occured: Invalid pattern");
			}
		}
		return null;
	}
	
	public static synchronized String fetchDateAndTimeByPattern(String pattern) {
		if(!isEmpty(pattern)) {
			SimpleDateFormat dateTime = fetchDateAndTime(pattern);
			return dateTime.format(new Date());
		}
		return null;
	}
	
	public static String getLogFileName(int treId, String frameworkCode, String timestamp) {
		return getLogFileName(treId, frameworkCode, timestamp, null);	
	}
	
	public static String getLogFileName(int treId, String frameworkCode, String timestamp,String iteration) {
		// A blank iteration defaults to "1", so treId 7, code "abc" and timestamp "T" give
		// "7_abc_1_T.log.txt"; the iteration comes before the timestamp in the name.
		if(isEmpty(iteration)) {
			iteration = "1";
		}
		return String.format("%s_%s_%s_%s.log.txt", treId, frameworkCode, iteration, timestamp);	
	}

	/**
	 * Generates a random UUID.
	 *
	 */
	public static UUID generateUUID() {
		return UUID.randomUUID();
	}

	public static Object getMaskedValue(Attribute attribute, Object data) {
		// A protected attribute always shows the fixed mask "****" in place of its data.
		return attribute.isProtectedAttribute() ? CommonUtility.MASKED_VALUE : data;
	}

	/**
	 * DecimalFormat is not thread-safe, so these shared instances are used only inside the
	 * synchronized formatVelocity.
	 */
	private static final DecimalFormat intFormat = new DecimalFormat("#,##0");
	private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");

	/**
	 * Reports r units over tMillis milliseconds as a per-second rate, with default prefix
	 * "Velocity" and suffix "per second". Example: r 1500 over 2000 ms gives 750.0, a whole
	 * number, so the result is "Velocity: 750 per second"; r 1 over 3000 ms gives 0.333...,
	 * formatted to two decimals as "Velocity: 0.33 per second".
	 */
	public static synchronized String formatVelocity(double r, double tMillis, String prefix, String suffix) {
		if (prefix == null) {
			prefix = "Velocity";
		}
		if (suffix == null) {
			suffix = "per second";
		}
		// A zero duration would divide by zero, so it is reported as infinity instead.
		if (tMillis == 0) {
			return prefix + ": \u221e " + suffix;
		}

		double velocity = r/(tMillis/1000.0);
		String velocityStr;
		if (velocity == Math.floor(velocity)) {
			velocityStr = intFormat.format(velocity);
		} else {
			velocityStr = decimalFormat.format(velocity);
		}
		return prefix + ": " + velocityStr + " " + suffix;
	}

	public static final String SECRET_NOT_CHANGED_VALUE = "#5EC#RET#NOT#CH@NGED#";
}
