/*
 * Static forwards to DateTimeUtils under the names callers use. No method here adds logic or
 * state, so results, including those for null or unparsable input, are whatever the DateTimeUtils
 * method returns.
 */
package app.util;

/**
 * String helpers; most forward to DateTimeUtils, which holds the shared implementations.
 */
public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return DateTimeUtils.isNotEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return DateTimeUtils.nullToEmpty(s);
    }

    /** null becomes "". */
    public static String normalize(String s) {
        // Identical to nullToEmpty.
        return DateTimeUtils.nullToEmpty(s);
    }

    public static long parseLongOrZero(String s) {
        return DateTimeUtils.parseLongOrZero(s);
    }

    public static long parseId(String s) {
        // Same result as parseLongOrZero for any input.
        return DateTimeUtils.parseLongOrZero(s);
    }

    public static void log(String msg) {
        DateTimeUtils.logMessage(msg);
    }

    public static String formatCurrentDate(String pattern, boolean removeTimeZoneOffset) {
        return DateTimeUtils.formatCurrentDate(pattern, removeTimeZoneOffset);
    }

    public static String formatDate(int year, int month, int day, int hour, int minute, int second,
            int offsetMinutes, String pattern) {
        // Passes every field and the minute offset unchanged to formatWithMinuteOffset, keeping
        // their order.
        return DateTimeUtils.formatWithMinuteOffset(year, month, day, hour, minute, second, offsetMinutes, pattern);
    }

    public static boolean isDateStringNotBefore(String notLaterThan, String notEarlierThan, String pattern) {
        // The argument order is kept: notLaterThan first, then notEarlierThan. Both are read with
        // the same pattern.
        return DateTimeUtils.isDateStringNotBefore(notLaterThan, notEarlierThan, pattern);
    }

    public static String ellipsize(String text, int maxWidth) {
        return DateTimeUtils.ellipsize(text, maxWidth);
    }

    public static String getSpaces(int count) {
        return DateTimeUtils.getSpaces(count);
    }

    public static boolean isDarkColor(int color) {
        return DateTimeUtils.isDarkColor(color);
    }

    public static int validateColor(int color) {
        return DateTimeUtils.validateColor(color);
    }
}
