package app.util;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Short names for the helpers of DateTimeUtils (inherited, e.g. isNotEmpty, randomString) plus the
 * few line and list helpers of the attachment screens.
 */
public class Utils extends DateTimeUtils {

    public static void log(Object msg) {
        logMessage(String.valueOf(msg));
    }

    public static long toLong(String s) {
        return parseLongOrZero(s);
    }

    public static double parseDouble(String s) {
        return parseDoubleOrZero(s);
    }

    public static String now(String pattern, boolean removeTimeZoneOffset) {
        return formatCurrentDate(pattern, removeTimeZoneOffset);
    }

    /** month is zero-based. */
    public static String formatDate(int year, int month, int day, int hour, int minute, int second, String pattern) {
        return formatCalendarFields(year, month, day, hour, minute, second, pattern);
    }

    public static String addMinutes(int mins, String dateTime, String pattern, boolean isUTC) {
        return addMinutesToDateString(mins, dateTime, pattern, isUTC);
    }

    /** A local date-time (or "HH:mm" time of day) in the UTC form it is stored in. */
    public static String toStorageFormat(String local, String pattern) {
        return "HH:mm".equals(pattern) ? formatTimeOfDay(local) : reformatDateStringUtc(local, pattern);
    }

    /** The day of date lies after today. */
    public static boolean isFutureDate(String date, String pattern, boolean isUTC) {
        Calendar cal = parseCalendar(date, pattern, isUTC);
        return isFutureDay(cal, true);
    }

    public static Bitmap decodeBitmap(File file, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(file, reqWidth, reqHeight);
    }

    public static boolean containsString(String str, List<String> list) {
        return listContains(str, list);
    }

    public static String[] split(String text, String separator) {
        return text.split(Pattern.quote(separator));
    }

    /** Every line, empty ones included, so positions stay stable. */
    public static List<String> splitLines(String text) {
        return new ArrayList<String>(Arrays.asList(text.split("\n", -1)));
    }

    public static String replaceListItem(String text, int pos, String item) {
        List<String> lines = splitLines(text);
        if (pos >= 0 && pos < lines.size()) {
            lines.set(pos, item);
        }
        return String.join("\n", lines);
    }

    public static String truncate(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }
}
