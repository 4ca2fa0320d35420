package com.syvira.tac.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Static wrappers around Apache Commons Lang DateUtils. Each call works in a Calendar using the
 * JVM default time zone and returns a new Date, leaving the argument unchanged.
 */
public class CustomExpressionsDateUtilities {

    /**
     * A shared instance of CustomExpressionsDateUtilities.
     */
    public static final CustomExpressionsDateUtilities DEFAULT = new CustomExpressionsDateUtilities();
    private static DateUtils dateUtils = new DateUtils();

    /**
     * Adds a number of days to a date returning a new object.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addDays(Date date, int amount) {
        // Days are added in local calendar terms, so across a daylight-saving change the elapsed
        // time can be 23 or 25 hours.
        return DateUtils.addDays(date, amount);
    }

    /**
     * Adds a number of hours to a date returning a new object.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addHours(Date date, int amount) {
        return DateUtils.addHours(date, amount);
    }

    /**
     * Adds a number of minutes to a date returning a new object.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addMinutes(Date date, int amount) {
        return DateUtils.addMinutes(date, amount);
    }

    /**
     * Adds a number of months to a date returning a new object.
     * The time is retained.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addMonths(Date date, int amount) {
        // The day is clamped to the end of the target month: January 31 plus 1 month gives
        // February 28, or February 29 in a leap year.
        return DateUtils.addMonths(date, amount);
    }

    /**
     * Adds a number of seconds to a date returning a new object.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addSeconds(Date date, int amount) {
        return DateUtils.addSeconds(date, amount);
    }

    /**
     * Adds a number of weeks to a date returning a new object.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addWeeks(Date date, int amount) {
        return DateUtils.addWeeks(date, amount);
    }

    /**
     * Adds a number of years to a date returning a new object.
     * The time is retained.
     *
     * @param date The date, not null
     * @param amount The amount to add, may be negative
     * @return The new Date
     *
     */
    public static Date addYears(Date date, int amount) {
        // February 29 plus 1 year gives February 28.
        return DateUtils.addYears(date, amount);
    }

    /**
     * <p>Checks if two dates are on the same day ignoring time.</p>
     * @param date1 the first date, not altered, not null
     * @param date2 the second date, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * <p>Truncates a date, leaving the field specified as the most
     * significant field.</p>
     * @param date the date to work with, not null
     * @param field the field from <code>Calendar</code>
     *  or <code>SEMI_MONTH</code>
     * @return the different date truncated
     * @throws IllegalArgumentException if the date is <code>null</code>
     * @see java.util.Calendar
     */    
    public static Date truncate(Date date, int field) {
        // With Calendar.HOUR_OF_DAY, 14:35:10 becomes 14:00:00.
        return DateUtils.truncate(date, field);
    }

    /**
     * <p>Rounds a date, leaving the field specified as the most
     * significant field.</p>
     * @param date the date to work with, not null
     * @param field the field from <code>Calendar</code>
     *  or <code>SEMI_MONTH</code>
     * @return the different date rounded
     * @throws IllegalArgumentException if the date is <code>null</code>
     * @see java.util.Calendar
     */    
    public static Date round(Date date, int field) {
        // With Calendar.HOUR_OF_DAY, 14:35:10 becomes 15:00:00, because 35 minutes is at least
        // half an hour; 14:29:59 becomes 14:00:00.
        return DateUtils.round(date, field);
    }

    /**
     * <p>Ceils a date, leaving the field specified as the most
     * significant field.</p>
     * @param date the date to work with, not null
     * @param field the field from <code>Calendar</code>
     * @return the different date ceiled
     * @throws IllegalArgumentException if the date is <code>null</code>
     * @see java.util.Calendar
     */
    public static Date ceiling(Date date, int field) {
        return DateUtils.ceiling(date, field);
    }

}
