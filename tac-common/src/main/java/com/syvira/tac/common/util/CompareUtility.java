/*
 * Compares actual values against expected ones for validation checks in four ways: as strings with
 * equals, notEqual, contains or doesNotContain semantics and optional "tac:re:" regular
 * expressions; as dates tried against several fixed formats; as locale-aware integers; and as
 * Number objects of mixed types. Date and number parsing pick a locale from a language name
 * resolved through LocaleLanguages, with English as the fallback. compareString accepts either a
 * single value or a list of values, and for lists the checks test element membership rather than
 * substrings.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.enums.LocaleLanguages;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.exception.TACException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareUtility {

	private CompareUtility() {
		throw new IllegalStateException("Utility class");
	}


	private static final Logger logger = LoggerFactory.getLogger(CompareUtility.class);
	
	/**
	 * Marks the rest of an expected value as a regular expression for compareString, when the
	 * caller allows regexes.
	 */
	public static final String TAC_RE_PREFIX="tac:re:";
	public static final String TAC_JSON_PREFIX="tac:json:";
	/**
	 * Tried in this order for each locale, and the first format that parses wins, so the order
	 * decides how ambiguous input is read.
	 */
	static String gDateFormatStrings[] = { "E MMM dd HH:mm:ss Z yyyy",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "MMM-dd-yyyy", "dd-MMM-yyyy",
			"M-d-y", "M/d/y"};

	/**
	 * Builds the locale list from the language mapped from defaultLanguage, then adds English
	 * unless the name is "english"; an unrecognised name is logged and skipped. With a null
	 * language only English is tried. Returns null when no combination of locale and format parses
	 * the text.
	 */
	private static Date tryParseDate(String dateString, String defaultLanguage) {
		List<Locale> localeList = new ArrayList<>();
		String langcode = null;
		if (defaultLanguage != null) {
			try {
				langcode = LocaleLanguages.valueOf(defaultLanguage.toUpperCase()).getLanguage();
				localeList.add(new Locale(langcode));
			} catch (IllegalArgumentException e) {
				logger.info("Exception getting language",e);
			}
			if (!defaultLanguage.equalsIgnoreCase("ENGLISH")) {
				localeList.add(Locale.ENGLISH);
			}
		} else {
			localeList.add(Locale.ENGLISH);
		}

		for (Locale i: localeList) {
			for (String formatString : gDateFormatStrings) {
				try {
					return new SimpleDateFormat(formatString, i).parse(dateString);
				} catch (ParseException e) {
					// Continue with the next format
				}
			}
		}
		logger.info("Error parsing the date '{}'", dateString);
		return null;
	}

	/**
	 * The language name selects the NumberFormat locale, falling back to English when the name is
	 * null or unknown. The parsed value is truncated to an int, so under English "1,234" gives
	 * 1234, "12.7" gives 12 and "12abc" gives 12. Unparsable text is logged and returns null.
	 */
	private static Integer parseNumber(String numString,
			String defaultLanguage) {
		String langcode = null;
		NumberFormat localeFormat = null;
		if (defaultLanguage != null) {
			try {
				langcode = LocaleLanguages.valueOf(defaultLanguage.toUpperCase()).getLanguage();
			} catch (IllegalArgumentException e) {
				logger.info("Exception getting language",e);
			}
		}
		if (langcode != null) {
			localeFormat = NumberFormat.getInstance(new Locale(langcode));
		} else {
			localeFormat = NumberFormat.getInstance(Locale.ENGLISH);
		}
		try {
			return localeFormat.parse(numString).intValue();
		} catch (ParseException e) {
			logger.info("Exception parsing number",e);
		}
		return null;
	}

	/**
	 * True only when both strings parse and denote the same instant; if either side fails to
	 * parse, the result is false.
	 */
	public static boolean compareDate(String actualValue, String expectedValue, String defaultLanguage) {
		Date actualDate = tryParseDate(actualValue, defaultLanguage), expectedDate = tryParseDate(
				expectedValue, defaultLanguage);
		if (actualDate != null && expectedDate != null) {
			if (expectedDate.compareTo(actualDate)==0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both values go through parseNumber, so equality is checked on truncated ints: "12.7" and
	 * "12.2" compare equal, and an unparsable side gives false.
	 */
	public static boolean compareNumber(String actualValue, String expectedValue,
			String defaultLanguage) {
		try { 
			Integer actualNumber = parseNumber(actualValue, defaultLanguage), expectedNumber = parseNumber(
					expectedValue, defaultLanguage);
			if (actualNumber != null && expectedNumber != null) {
				if (actualNumber.equals(expectedNumber)){
					return true;
				}
			}
		}catch (NumberFormatException n) {
			logger.info("Exception comparing numbers",n);
		}
		return false;
	}

	/**
	 * When regexes are not allowed, the prefix is dropped so that the remainder is used as literal
	 * text.
	 */
	public static String fixTacRegExPrefix(String value, boolean isRegExAllowed) {
		if (value!=null && value.startsWith(TAC_RE_PREFIX) && !isRegExAllowed) {
			value = value.substring(TAC_RE_PREFIX.length());
		}
		return value;
	}

	/**
	 * Compares the actual value with the expected value using the given comparison type.
	 *
	 */
	public static boolean compareString(Object actualValue, String expectedValue, boolean ignoreCase, boolean isRegExAllowed,
			ValidationComparisonType validationComparisonType) {
		// Stays null for non-list input; the list branches below use it only when actualValue is a
		// List, and in that case it has been filled.
		List<String> actualValueList = null;

		// Each list element is whitespace-normalized the same way as a single value, so list and
		// scalar comparisons see equivalent text.
		if(actualValue instanceof List) {
		try {
			actualValueList = ListUtility.getListOfValuesFromString(actualValue);
		}catch(Exception exception) {
			logger.info("Error occured while getting actualValueList :{}",exception.getMessage(),exception);
			throw new TACException(exception);
		}
		List<String> resultList = new ArrayList<>();
		for(int i = 0; i < actualValueList.size(); i++) {
			resultList.add(CommonUtility.normalizeSpace(actualValueList.get(i)));
		}
		actualValueList = resultList;
		actualValue = resultList;
		}else {
			// A null actual value becomes "" here, because normalizeSpace maps null to an empty
			// string.
			String normalizedValue = CommonUtility.normalizeSpace(CommonUtility.getAsString(actualValue));
			actualValue = normalizedValue;
		}
		
		logger.debug("compareString: actualValue={}, expectedValue={}, ignoreCase={}, isRegExAllowed={}, valdiationComparisonType={}", actualValue, expectedValue, ignoreCase, isRegExAllowed, validationComparisonType);
		// Any other comparison type, including null, is treated as equals.
		if (validationComparisonType != ValidationComparisonType.equals 
				&& validationComparisonType != ValidationComparisonType.notEqual 
				&& validationComparisonType != ValidationComparisonType.contains
				&& validationComparisonType != ValidationComparisonType.doesNotContain) {
			logger.warn("ValidationComparisonType is not 'equals', 'notEqual', 'contains' or 'doesNotContain'. It is changed to 'equals'. Given value {}",validationComparisonType);
			validationComparisonType = ValidationComparisonType.equals;
		}

		boolean ret = false;
		if (actualValue==null && expectedValue==null) {
			ret = true;
		} else if (actualValue==null || expectedValue==null) {
			ret = false;
		} else {
			boolean isRegEx = false;
			// The prefix is always stripped, but the remainder is used as a regex only when
			// isRegExAllowed is true; otherwise it is compared literally and, unlike unprefixed
			// values, without whitespace normalization.
			if (expectedValue.startsWith(TAC_RE_PREFIX)) {
				isRegEx = isRegExAllowed;
				expectedValue = expectedValue.substring(TAC_RE_PREFIX.length());
			} else {
				expectedValue = CommonUtility.normalizeSpace(expectedValue);
			}
			logger.debug("compareString: expectedValue={}, isRegEx={}", expectedValue, isRegEx);
			if (isRegEx) {
				// A list is matched through its toString form, such as "[a, b]". equals needs the
				// whole text to match, while contains needs any match, so "tac:re:ab" with
				// contains succeeds on "xaby" where equals fails.
				Matcher m = Pattern.compile(expectedValue, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(actualValue.toString());
				if (validationComparisonType == ValidationComparisonType.equals) ret = m.matches();
				else if (validationComparisonType == ValidationComparisonType.notEqual) ret = !m.matches();
				else if (validationComparisonType == ValidationComparisonType.contains) ret = m.find();
				else if (validationComparisonType == ValidationComparisonType.doesNotContain) ret = !m.find();
			} else {
				// Case is ignored by lowercasing both sides before the literal checks, element by
				// element for lists.
				if (ignoreCase) {
					if(actualValue instanceof List) {
						List<String> resultList = new ArrayList<>();
                    	for(int i = 0; i < actualValueList.size(); i++) {
                    		resultList.add(actualValueList.get(i).toLowerCase());
                    	}
                    	actualValueList = resultList;
                    	actualValue = resultList;
					}else {
						actualValue = CommonUtility.getAsString(actualValue).toLowerCase();
					}
					expectedValue=expectedValue.toLowerCase();
				}
				// For lists, equals and contains both test exact membership of the expected value:
				// ["save", "cancel"] equals "save" is true but contains "sav" is false, whereas a
				// single string "save" does contain "sav".
				if (validationComparisonType == ValidationComparisonType.equals) {
					if(actualValue instanceof List) {
						ret = actualValueList.contains(expectedValue);
					}else {
						ret=actualValue.equals(expectedValue);
					}
				} else if (validationComparisonType == ValidationComparisonType.notEqual) {
					if(actualValue instanceof List) {
						ret = !(actualValueList.contains(expectedValue));
					}else {
						ret=!(actualValue.equals(expectedValue));
					}
				} else if (validationComparisonType == ValidationComparisonType.contains) {
					if(actualValue instanceof List) {
                    	List<String> resultList = new ArrayList<>();
                    	for(int i = 0; i < actualValueList.size(); i++) {
                    		resultList.add(actualValueList.get(i));
                    	}
                    	ret = resultList.contains(expectedValue);
                    } else {
                    	ret=(CommonUtility.getAsString(actualValue)).contains(expectedValue);
                    }
					if (!ret){
						logger.warn("actual value : {} does not contain expected value : {}", actualValue, expectedValue);
					}
					if (ret){
						logger.info("actual value : {} contains expected value : {}", actualValue, expectedValue);
					}
				} else if (validationComparisonType == ValidationComparisonType.doesNotContain) {
					if(actualValue instanceof List) {
						List<String> resultList = new ArrayList<>();
                    	for(int i = 0; i < actualValueList.size(); i++) {
                    		resultList.add(actualValueList.get(i));
                    	}
                    	ret = !(resultList.contains(expectedValue));
                    } else {
                    	ret=!((CommonUtility.getAsString(actualValue)).contains(expectedValue));
                    }
					if (ret){
						logger.info("actual value : {} does not contain expected value : {}", actualValue, expectedValue);
					}
					if (!ret){
						logger.warn("actual value : {} contains expected value : {}", actualValue, expectedValue);
					}
				}
			}
			logger.debug("compareString: ret={}", ret);
		}
		return ret;
	}

	/**
	 * Simple comparison of 2 strings
	 * @param value1
	 * @param value2
	 * @return true if both are null or both are equal
	 */
	public static boolean simpleStringEquals(String value1, String value2) {
		return simpleStringEquals(value1, value2, false);
	}

	/**
	 * Two nulls are equal and a single null is unequal; otherwise plain or case-insensitive String
	 * equality decides.
	 */
	public static boolean simpleStringEquals(String value1, String value2, boolean ignoreCase) {
		boolean ret = false;
		if (value1==null && value2==null) {
			ret = true;
		} else if (value1==null || value2==null) {
			ret = false;
		} else if (ignoreCase) {
			ret = value1.equalsIgnoreCase(value2);
	} else {
			ret = value1.equals(value2);
		}
		return ret;
	}


	/**
	 * Compares 2 Number objects using the appropriate method for underlying Number type.
	 * @param x - 1st Number
	 * @param y - 2nd Number
	 * @return negative, zero or positive as x is less than, equal to or greater than y
	 */
	public static int compareNumberObjects(Number x, Number y) {
		// NaN or infinite Float and Double values cannot become a BigDecimal, so any such operand
		// falls back to Double.compare, which orders NaN above positive infinity and treats NaN as
		// equal to itself.
		if (isSpecial(x) || isSpecial(y)) {
			return Double.compare(x.doubleValue(), y.doubleValue());
		}
		// BigDecimal.compareTo ignores scale, so Integer 2 and Double 2.0 compare as equal.
		return toBigDecimal(x).compareTo(toBigDecimal(y));
	}

	/**
	 * @param x
	 * @return true if the number's value is NaN or Infinite
	 */	
	private static boolean isSpecial(Number x) {
		// Only Double and Float are checked here; other Number types go straight to toBigDecimal.
		boolean specialDouble = x instanceof Double
				&& (Double.isNaN((Double) x) || Double.isInfinite((Double) x));
		boolean specialFloat = x instanceof Float
				&& (Float.isNaN((Float) x) || Float.isInfinite((Float) x));
		return specialDouble || specialFloat;
	}

	/**
	 * Convert Number to BigDecimal type. Used for number comparison.
	 * 
	 * @param number the number to convert
	 * @return the number as BigDecimal
	 */
	private static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		if (number instanceof Byte || number instanceof Short
				|| number instanceof Integer || number instanceof Long) {
			return new BigDecimal(number.longValue());
		}
		if (number instanceof Float || number instanceof Double) {
			// The double constructor keeps the exact binary value, so Float 0.1f and Double 0.1
			// become different BigDecimals and do not compare as equal.
			return new BigDecimal(number.doubleValue());
		}

		// Any other Number subclass needs a toString that BigDecimal can parse; otherwise a
		// RuntimeException naming the value and its class is thrown.
		try {
			return new BigDecimal(number.toString());
		} catch (final NumberFormatException e) {
			throw new RuntimeException(
					"The given number (\"" + number + "\" of class " + number.getClass().getName()
							+ ") does not have a parsable string representation", e);
		}
	}
	
}
