/*
 * Gathers commons-lang3 StringUtils and WordUtils helpers as static methods on one class, so that
 * expression code can call them by name. Each method passes its arguments through unchanged and
 * returns the library's result. The helpers tolerate null input, and the class keeps no state
 * between calls. The DEFAULT instance gives callers that need an object a handle on the same
 * static methods.
 */
package com.syvira.tac.common.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class CustomExpressionsStringUtilities {

    /**
     * Shared instance for callers that reach these helpers through an object; every method is
     * static, so any instance behaves the same.
     */
    public final static CustomExpressionsStringUtilities DEFAULT = new CustomExpressionsStringUtilities();

    /**
     * Calls made through this reference are static calls resolved at compile time, so the instance
     * only qualifies the call and holds no state; the same holds for the WordUtils field below.
     */
    private static StringUtils commonStringUtils = new StringUtils();
    private static WordUtils wordUtils = new WordUtils();

    //=======================================================================
    // Adding methods of org.apache.commons.lang3.StringUtils below for expressions.
    //=======================================================================

    public static boolean isEmpty(final CharSequence cs) {
        // Only null and the zero-length string count as empty, so " " is not empty; isBlank also
        // treats whitespace-only text as blank.
        return commonStringUtils.isEmpty(cs);
    }

    public static boolean isNotEmpty(final CharSequence cs) {
        return commonStringUtils.isNotEmpty(cs);
    }

    public static boolean isBlank(final CharSequence cs) {
        return commonStringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return commonStringUtils.isNotBlank(cs);
    }

    public static String trim(final String str) {
        // Removes leading and trailing characters with code 32 or below, so control characters go
        // too, and null stays null; the strip variants remove only Character.isWhitespace
        // characters instead.
        return commonStringUtils.trim(str);
    }

    public static String trimToNull(final String str) {
        // Returns null when trimming leaves nothing, so "  " becomes null; trimToEmpty turns both
        // that input and null into "".
        return commonStringUtils.trimToNull(str);
    }

    public static String trimToEmpty(final String str) {
        return commonStringUtils.trimToEmpty(str);
    }

    public static String strip(final String str) {
        return commonStringUtils.strip(str);
    }

    public static String stripToNull(String str) {
        return commonStringUtils.stripToNull(str);
    }

    public static String stripToEmpty(final String str) {
        return commonStringUtils.stripToEmpty(str);
    }

    public static boolean equals(final CharSequence cs1, final CharSequence cs2) {
        // Null-tolerant comparison: two nulls are equal, and null never equals a non-null value.
        return commonStringUtils.equals(cs1, cs2);
    }

    public static boolean equalsIgnoreCase(final CharSequence str1, final CharSequence str2) {
        return commonStringUtils.equalsIgnoreCase(str1, str2);
    }

    public static int indexOf(final CharSequence seq, final int searchChar) {
        // Returns -1 when seq is null or the character is absent, rather than throwing.
        return commonStringUtils.indexOf(seq, searchChar);
    }

    public static int indexOf(final CharSequence seq, final int searchChar, final int startPos) {
        return commonStringUtils.indexOf(seq, searchChar, startPos);
    }

    public static int indexOf(final CharSequence seq, final CharSequence searchSeq) {
        return commonStringUtils.indexOf(seq, searchSeq);
    }

    public static int indexOf(final CharSequence seq, final CharSequence searchSeq, final int startPos) {
        return commonStringUtils.indexOf(seq, searchSeq, startPos);
    }

    public static int lastIndexOf(final CharSequence seq, final int searchChar) {
        return commonStringUtils.lastIndexOf(seq, searchChar);
    }

    public static int lastIndexOf(final CharSequence seq, final int searchChar, final int startPos) {
        // Searches backwards, starting at startPos.
        return commonStringUtils.lastIndexOf(seq, searchChar, startPos);
    }

    public static int lastIndexOf(final CharSequence seq, final CharSequence searchSeq) {
        return commonStringUtils.lastIndexOf(seq, searchSeq);
    }

    public static int lastIndexOf(final CharSequence seq, final CharSequence searchSeq, final int startPos) {
        return commonStringUtils.lastIndexOf(seq, searchSeq, startPos);
    }

    public static boolean contains(final CharSequence seq, final int searchChar) {
        return commonStringUtils.contains(seq, searchChar);
    }

    public static boolean contains(final CharSequence seq, final CharSequence searchSeq) {
        return commonStringUtils.contains(seq, searchSeq);
    }

    public static boolean containsIgnoreCase(final CharSequence str, final CharSequence searchStr) {
        return commonStringUtils.containsIgnoreCase(str, searchStr);
    }

    public static boolean containsWhitespace(final CharSequence seq) {
        return commonStringUtils.containsWhitespace(seq);
    }

    public static int countMatches(CharSequence str, CharSequence sub) {
        // Counts non-overlapping matches, so counting "aa" in "aaa" gives 1; a null or empty
        // argument gives 0.
        return commonStringUtils.countMatches(str, sub);
    }

    public static boolean isAlpha(final CharSequence cs) {
        return commonStringUtils.isAlpha(cs);
    }

    public static boolean isAlphanumeric(final CharSequence cs) {
        return commonStringUtils.isAlphanumeric(cs);
    }

    public static boolean isNumeric(final CharSequence cs) {
        // Only Unicode digits pass, so "-1", "1.5" and the empty string all give false.
        return commonStringUtils.isNumeric(cs);
    }

    public static boolean isWhitespace(final CharSequence cs) {
        // Unlike isAlpha and isNumeric, an empty sequence counts as whitespace and gives true;
        // null gives false.
        return commonStringUtils.isWhitespace(cs);
    }

    public static String defaultString(final String str) {
        // Maps null to the empty string and returns any other value as is; the two-argument form
        // substitutes defaultStr instead.
        return commonStringUtils.defaultString(str);
    }

    public static String defaultString(final String str, final String defaultStr) {
        return commonStringUtils.defaultString(str, defaultStr);
    }

    public static String reverse(final String str) {
        return commonStringUtils.reverse(str);
    }

    public static String abbreviate(final String str, final int maxWidth) {
        // Cuts the string to maxWidth including a three-dot marker, so "abcdefg" with maxWidth 6
        // gives "abc..."; a maxWidth below 4 throws IllegalArgumentException.
        return commonStringUtils.abbreviate(str, maxWidth);

    }

    public static String abbreviate(final String str, final int offset, final int maxWidth) {
        return commonStringUtils.abbreviate(str, offset, maxWidth);
    }

    public static String repeat(final String str, final int repeat) {
        // A zero or negative count gives an empty string; "ab" repeated 3 times gives "ababab".
        return commonStringUtils.repeat(str, repeat);
    }

    public static String rightPad(final String str, final int size) {
        return commonStringUtils.rightPad(str, size);

    }

    public static String rightPad(final String str, final int size, final char padChar) {
        return commonStringUtils.rightPad(str, size, padChar);

    }

    public static String rightPad(final String str, final int size, String padStr) {
        return commonStringUtils.rightPad(str, size, padStr);
    }

    public static String leftPad(final String str, final int size) {
        return commonStringUtils.leftPad(str, size);
    }

    public static String leftPad(final String str, final int size, final char padChar) {
        // Pads on the left up to size, so "7" with size 3 and '0' gives "007"; input already at
        // size or longer is returned unchanged.
        return commonStringUtils.leftPad(str, size, padChar);
    }

    public static String leftPad(final String str, final int size, String padStr) {
        // An empty padStr is treated as a single space.
        return commonStringUtils.leftPad(str, size, padStr);
    }

    public static String center(final String str, final int size) {
        // Splits the padding between both sides, so "ab" centred to 4 gives " ab ".
        return commonStringUtils.center(str, size);

    }

    public static String center(final String str, final int size, final char padChar) {
        return commonStringUtils.center(str, size, padChar);
    }

    public static String center(final String str, final int size, final String padStr) {
        return commonStringUtils.center(str, size, padStr);
    }

    public static String upperCase(final String str) {
        // Uses the JVM default locale, so results can differ between machines for letters such as
        // i; the Locale overloads fix the case rules.
        return commonStringUtils.upperCase(str);
    }

    public static String upperCase(final String str, final Locale locale) {
        return commonStringUtils.upperCase(str, locale);
    }

    public static String lowerCase(final String str) {
        return commonStringUtils.lowerCase(str);
    }

    public static String lowerCase(final String str, final Locale locale) {
        return commonStringUtils.lowerCase(str, locale);
    }

    public static String capitalize(final String str) {
        // Changes only the first character and leaves the rest of the string as it is.
        return commonStringUtils.capitalize(str);
    }

    public static String swapCase(final String str) {
        return commonStringUtils.swapCase(str);
    }

    public static int length(final CharSequence cs) {
        return commonStringUtils.length(cs);
    }

    //=======================================================================
    // Adding methods of org.apache.commons.lang3.text.WordUtils below for expressions.
    //=======================================================================

    public static String capitalizeFully(final String str) {
        // Title-cases each whitespace-separated word and lowercases its remaining letters, so
        // "hELLO wORLD" gives "Hello World".
        return wordUtils.capitalizeFully(str);
    }

    public static String capitalizeFully(final String str, final char[] delimiters) {
        // The given delimiters replace whitespace as word separators.
        return wordUtils.capitalizeFully(str, delimiters);
    }

    public static String uncapitalize(final String str) {
        return wordUtils.uncapitalize(str);
    }

    public static String uncapitalize(final String str, final char[] delimiters) {
        return wordUtils.uncapitalize(str, delimiters);
    }

    public static String wrap(final String str, final int wrapLength) {
        // Breaks at spaces using the system line separator and leaves words longer than wrapLength
        // unbroken; the four-argument form sets both choices explicitly.
        return wordUtils.wrap(str, wrapLength);
    }

    public static String wrap(final String str, final int wrapLength, final String newLineStr, final boolean wrapLongWords) {
        return wordUtils.wrap(str, wrapLength, newLineStr, wrapLongWords);
    }

    public static String initials(final String str) {
        // Takes the first letter of each whitespace-separated word, so "Ben John Lee" gives "BJL".
        return wordUtils.initials(str);
    }

    public static String initials(final String str, final char[] delimiters) {
        return wordUtils.initials(str, delimiters);
    }

}
