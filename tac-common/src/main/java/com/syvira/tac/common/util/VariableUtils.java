package com.syvira.tac.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for resolving ${...} placeholders in cell data, for building regexes from wildcard masks
 * and for handling tac-prefixed file names.
 */
public class VariableUtils {
	private static final Logger logger = LoggerFactory.getLogger(VariableUtils.class);

	/**
	 * date variable prefix pattern.
	 */
	private static final String DATE_VARIABLE_PATTERN = "${date:";
	/**
	 * random number variable prefix pattern.
	 */
	private static final String RANDOM_VARIABLE_PATTERN = "${random:";
	/**
	 * input variable prefix Pattern.
	 */
	public static final String INPUT_VALUE_PATTERN = "((?i)\\$\\{input_value\\d*\\})";
	/**
	 * tac current attribute id pattern.
	 */
	public static final String TAC_CURRENT_ATTRIBUTE_ID = "tac_current_attribute_id";
	/**
	 * tac current tools pattern.
	 */
	public static final String TAC_CURRENT_TOOL = "tac_current_tool";
	/**
	 * tac current browser pattern.
	 */
	public static final String TAC_CURRENT_BROWSER = "tac_current_browser";
	/**
	 * tac current environment pattern.
	 */
	public static final String TAC_CURRENT_ENVIRONMENT = "tac_current_environment";
	/**
	 * tac current aut version pattern.
	 */
	public static final String TAC_AUT_VERSION = "tac_aut_version";
	/**
	 * tac all aut versions pattern.
	 */
	public static final String TAC_ALL_AUT_VERSIONS = "tac_all_aut_versions";


	/**
	 * tac actual value pattern.
	 */
	public static final String TAC_ACTUAL_VALUE = "TAC_ACTUAL_VALUE";

	/**
	 * Tac File Prefix Pattern
	 */
	public static final String TAC_FILE_PREFIX_PATTERN = "^tac(_\\d*){3}\\$.+";

	/**
	 * tac current agent pattern.
	 */
	public static final String TAC_CURRENT_AGENT = "tac_current_agent";

	/**
	 * tac iteration count pattern.
	 */
	public static final String TAC_ITERATION_COUNT = "tac_iteration_count";

	/**
	 * tac test run index pattern.
	 */
	public static final String TAC_TEST_RUN_INDEX = "tac_test_run_index";

	/**
	 * tac test run asset index pattern.
	 */
	public static final String TAC_TEST_RUN_ASSET_INDEX = "tac_test_run_asset_index";

	/**
	 * tac execution mode parameter pattern.
	 */
	public static final String TAC_EXECUTION_MODE = "tac_execution_mode";
	
	/**
	 * tac execution id parameter pattern.
	 */
	public static final String TAC_EXECUTION_ID = "tac_execution_id";
		
	/**
	 * tac last downloaded file path parameter pattern.
	 */
	public static final String TAC_LAST_DOWNLOADED_FILE_PATH = "tac_last_downloaded_file_path";
		
	private static Random rnd = new Random();

	private VariableUtils() {

	}

	/**
	 * Method to replace standard data variables such as ${date:YYYY-MM-DD} to current date, ${random:12} to xx number of digits.
	 *
	 * @param variable
	 *            the variable to be replaced
	 * @return replaced value
	 */
	public static String replaceStandardVariables(final String variable) {

		// Stays empty when the date format is rejected, so a bad ${date:...} is replaced by an
		// empty string rather than left in place.
		String replacedVariable = "";
		// Only the prefix is compared lower-cased, so ${DATE:...} matches, but the format after it
		// keeps its case. A missing '}' makes substring throw here.
		if (variable.toLowerCase().startsWith(DATE_VARIABLE_PATTERN)) {
			final String dateFormatString = variable.substring(DATE_VARIABLE_PATTERN.length(),
					variable.indexOf('}'));
			try {
				final Date date = Calendar.getInstance().getTime();
				final DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
				replacedVariable = dateFormat.format(date);
			} catch (Exception e) {
				logger.error("Error", e);
			}
		} else if (variable.toLowerCase().startsWith(RANDOM_VARIABLE_PATTERN)) {
			// A non-numeric length throws NumberFormatException, which is not caught.
			final int noOfDigits = Integer.parseInt(
					variable.substring(RANDOM_VARIABLE_PATTERN.length(), variable.indexOf('}')));
			return getRandomNumber(noOfDigits);
		} else {
			return variable;
		}
		return replacedVariable;
	}

	/**
	 * Digits are drawn independently, so leading zeros are kept: 3 may yield "042". Zero gives an
	 * empty string, and a negative count throws from the StringBuilder constructor.
	 */
	public static String getRandomNumber(int noOfDigits) {
		StringBuilder sb = new StringBuilder(noOfDigits);
		for (int i = 0; i < noOfDigits; i++) {
			sb.append((char) ('0' + rnd.nextInt(10)));
		}
		return sb.toString();
	}

	/**
	 * Method to get data with standard variables replaced.
	 *
	 * @param variableString
	 *            the variable string
	 * @return replaced string
	 */
	public static String getStringReplacedWithStandardData(final String variableString) {
		if (variableString != null && Boolean.TRUE.equals(containsVariable(variableString))) {
			String localString = variableString;
			final List<String> variables = extractVariables(variableString);
			for (final String variable : variables) {
				// String.replace swaps every occurrence, so a variable repeated in the cell is
				// resolved once. Unknown variables map back to themselves.
				localString = localString.replace(variable.trim(), replaceStandardVariables(variable));
			}
			return localString;
		} else {
			return variableString;
		}
	}

	/**
	 * Method to extract multiple variables associated with one field.
	 *
	 * @param data
	 *            the data - row cell
	 * @return list of variables
	 */
	public static List<String> extractVariables(final String data) {
		final List<String> variables = new ArrayList<>();
		if (Boolean.TRUE.equals(containsVariable(data))) {
			// Example: "a${x}b${date:yyyy}" splits into "a", "{x}b" and "{date:yyyy}". These are
			// cut after the last '}' to "", "{x}" and "{date:yyyy}".
			String[] variableStrings = StringUtils.split(data, '$');
			for (final String varString : variableStrings) {
				final String variable = varString.substring(0, varString.lastIndexOf('}') + 1);

				// isValidVariable returns TRUE for invalid names, so FALSE here keeps the
				// well-formed ones. The leading '$' removed by the split is restored.
				if (Boolean.FALSE.equals(isValidVariable(variable))) {
					variables.add("$" + variable);
				}
			}
		}
		return variables;
	}

	/**
	 * Method to extract the names of multiple variables associated with one field.
	 *
	 * @param data
	 *            the data - row cell
	 * @return list of variable names
	 */
	public static List<String> extractVariableNames(final String data) {
		final List<String> variables = new ArrayList<>();
		if (Boolean.TRUE.equals(containsVariable(data))) {
			// The String overload of StringUtils.split treats the separator as a set of
			// characters, so any '$' or '{' splits. "a${x}b" gives "a" and "x}b", and then "x".
			String[] variableStrings = StringUtils.split(data, "${");
			for (final String varString : variableStrings) {
				int endIndex = varString.lastIndexOf("}");
				// A value of 0 would leave an empty name, as in "}" alone.
				if (endIndex > 0) {
					String variable = varString.substring(0, endIndex);
					if (!variable.trim().isEmpty()) {
						variables.add(variable);
					}
				}
			}
		}
		return variables;
	}

	/**
	 * Method to check valid variable.
	 *
	 * @param variable
	 *            the variable
	 * @return true if the variable is invalid; otherwise false
	 */
	public static Boolean isValidVariable(final String variable) {
		/*
		 * The cell may contain a '$' sign without any variable name, example : 100$,
		 * so an empty variable name is treated as invalid.
		 */
		Boolean invalid = false;
		// The piece must start with '{' and hold a non-blank name before the first '}'. Example:
		// "{}" and "100" are invalid.
		if (variable.indexOf('{') != 0 || variable.indexOf('}') < 0
				|| variable.substring(1, variable.indexOf('}')).trim().equals("")) {
			invalid = true;
		}
		return invalid;
	}

	/**
	 * Gets whether the specified string contains the variable pattern ${ }.
	 *
	 * @param data the string to be checked
	 * @return true if the string contains one or more variables; otherwise false
	 */
	public static Boolean containsVariable(final String data) {
		return data != null && data.contains("${");
	}

	/**
	 * Variable trim.
	 *
	 * @param variableName the variable name
	 * @return the string
	 */
	public static String variableTrim(final String variableName) {
		// Removes every "${" and "}", not only the outer ones.
		return variableName.replaceAll("\\$\\{", "").replaceAll("\\}", "");

	}

	/**
	 * Contains input value true if the string has input value.
	 *
	 * @param data the data
	 * @return true if the string has input value.
	 */
	public static boolean containsInputValue(final String data) {
		return Pattern.compile(INPUT_VALUE_PATTERN).matcher(data).find();
	}

	public static String replaceInputValue(final String data1, final String data) {
		// the value is inserted literally, '$' and '\' are not treated as group references
		return Pattern.compile(INPUT_VALUE_PATTERN).matcher(data1)
				.replaceAll(data == null ? null : Matcher.quoteReplacement(data));
	}

	/**
	 * Build aut version value.
	 *
	 * @param projectCode the project code
	 * @param version     the version
	 * @return build string with project code and version if project code is given
	 */
	public static String buildAutVersionValue(String projectCode, String version) {
		String autVersions = "";
		if (version != null) {
			final StringBuilder versionBuilder = new StringBuilder(version);
			if (projectCode != null) {
				versionBuilder.append("(").append(projectCode).append(")");
			}
			autVersions = versionBuilder.toString();
		}
		return autVersions;
	}

	/**
	 * Method to wildcard mask to regex.
	 *
	 * @param wildcard       the wildcard
	 * @param appendRePrefix the append re prefix
	 * @return regex string
	 */
	public static String toRegex(String wildcard, boolean appendRePrefix) {
		// Example: "*.log" gives "^.*\.log$", or "tac:re:^.*\.log$" with the prefix.
		StringBuilder sb = new StringBuilder(wildcard.length());
		if (appendRePrefix) {
			sb.append("tac:re:");
		}
		sb.append('^');
		char c;
		for (int i = 0, is = wildcard.length(); i < is; ++i) {
			c = wildcard.charAt(i);
			switch (c) {
			case '*':
				sb.append(".*");
				break;
			case '?':
				sb.append(".");
				break;
			case '.':
			case '+':
			case '(':
			case ')':
			case '|':
			case '^':
			case '$':
			case '[':
			case '{':
			case '}':
			case ']':
			case '\\':
				sb.append('\\').append(c);
				break;
			default:
				sb.append(c);
			}
		}
		sb.append('$');
		return sb.toString();
	}

	public static String removeTacFilePrefix(String fileName) {
		// Example: "tac_1_2_3$report.pdf" gives "report.pdf". Any name holding a '$' is cut after
		// its first '$', whether or not the prefix is present.
		int index = fileName.indexOf("$");
		if (index > -1)
			return fileName.substring(index + 1);
		return fileName;
	}

	public static boolean isParmeterPresentInValue(String value) {
		if (CommonUtility.isEmpty(value)) {
			return false;
		}
		// Pattern.matches must cover the whole value, and '.' does not match line breaks. A value
		// containing a newline therefore never matches.
		String pattern = ".*\\$\\{.*\\}.*";
		return Pattern.matches(pattern, value);
	}

	/**
	 * Returns true when any ${...} expression in the value calls one of the expected names, e.g.
	 * "len" matches "${len (x)}" but not "${strlen(x)}".
	 */
	public static boolean containsWithinExpression(String value, List<String> expected, boolean caseSensitive) {
		if (CommonUtility.isEmpty(value)) {
			return false;
		}
		String pattern = ".*" + "\\$\\{" + ".*" + "\\}" + ".*";
		if (Pattern.matches(pattern, value)) {
			String[] variableStrings = StringUtils.split(value, "${");
			for (final String varString : variableStrings) {
				int endPos = varString.lastIndexOf('}');
				if (endPos >= 0) {
					String expr = varString.substring(0, endPos);
					if (expr != null && !expr.isEmpty()) {
						if (!caseSensitive) {
							expr = expr.toLowerCase();
						}
						for (String exp : expected) {
							// Each expected entry is used as regex text, not quoted. The word
							// boundary stops matches inside longer names.
							Pattern p = Pattern.compile("\\b" + exp + "\\s*\\(", caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
						    Matcher m = p.matcher(expr);
							if (m.find()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
