/*
 * Static helpers for an Android app: dp and color conversion, theme-dependent accent colors and
 * background drawables, date and time parsing, formatting and range arithmetic, iCalendar
 * recurrence and date-time text, paragraph and list splitting, and bitmap downsampling. Dates
 * mostly travel as strings in "yyyy-MM-dd HH:mm:ss" or a related pattern. Day, week, month and
 * year boundaries are computed on Calendar objects in the default zone and formatted locally.
 * reformatDateStringUtc then reads that text back as local time and writes it in GMT, while
 * reformatDateStringFromUtc and the UTC time-of-day helpers convert the other way. Most parse
 * failures do not throw: they fall back to the current time or to fixed fallback strings. Many
 * Calendar helpers change and return the Calendar they are given, others copy it first, and the
 * cached display density is the one field written at run time.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.EditText;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * All members are static and the class is used without instances. Methods that take a Calendar
 * often set fields on that same object and return it, so a caller that still needs the original
 * should pass a copy made with copyCalendar.
 */
public class DateTimeUtils {

    /**
     * Density from the first dpToPixels call, with -1 meaning not yet read. It is never refreshed,
     * so a later density change is not seen by dpToPixels.
     */
    private static float cachedDensity = -1.0f;

    /**
     * Multiplies by the cached density and adds 0.5 before truncating, which rounds to the nearest
     * pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated to 26. The activity
     * passed on the first call supplies the density for every later call.
     */
    public static int dpToPixels(Activity activity, int dp) {
        if (cachedDensity == -1.0f) {
            cachedDensity = getDisplayDensity(activity);
        }
        return (int) (dp * cachedDensity + 0.5f);
    }

    /**
     * Reads the default display's density afresh on each call, without caching; dpToPixels uses it
     * only to fill its cache.
     */
    public static float getDisplayDensity(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    /**
     * Uses the same rounding as dpToPixels, but with a density given by the caller: 16 at density
     * 1.5 gives 24 + 0.5 = 24.5, truncated to 24.
     */
    public static int scaleDimension(int base, float density) {
        return (int) (base * density + 0.5f);
    }

    /**
     * Gives the usable window width in pixels. A null activity gives 0.
     */
    public static int getWindowWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // On API 30 and up, the width is the current window bounds minus the left and right
        // system-bar insets. The insets are read while ignoring visibility, so bars that are
        // currently hidden still reduce the width.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        }
        // Older releases use the default display's full pixel width, with no insets subtracted.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * True only when the default locale's language code is exactly "en"; an empty code gives
     * false.
     */
    public static boolean isEnglishLocale() {
        String lang = Locale.getDefault().getLanguage();
        if (isNotEmpty(lang)) {
            return lang.equals("en");
        }
        return false;
    }

    /**
     * Puts str before parentStr, joined by a comma and a space, so ("Home", "Work") gives "Work,
     * Home". A null or empty str returns parentStr as given, which may itself be null.
     */
    public static String joinWithSeparator(String parentStr, String str) {
        if (isNotEmpty(str)) {
            return new StringBuffer().append(str).append(", ").append(parentStr).toString();
        }
        return parentStr;
    }

    /**
     * This is the null-safe emptiness test used throughout the class. Text made only of whitespace
     * counts as not empty.
     */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Replaces every filter already on the field with one length filter, so any input filters set
     * earlier are dropped.
     */
    public static void setMaxLength(EditText et, int len) {
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(len)};
        et.setFilters(filters);
    }

    /**
     * Caps the field at 200 characters through setMaxLength, which also removes other filters.
     */
    public static void applyDefaultLengthFilter(EditText et) {
        setMaxLength(et, 200);
    }

    /**
     * Logs the masked night-mode bits through logMessage on every call, then tests them.
     */
    public static boolean isNightMode(Context context) {
        // 0x30 = UI_MODE_NIGHT_MASK, 32 = UI_MODE_NIGHT_YES
        int currentNightMode = context.getResources().getConfiguration().uiMode & 0x30;
        logMessage("uiMode currentNightMode " + currentNightMode);
        return currentNightMode == 32;
    }

    /**
     * Splits the packed color into its red, green and blue channels and ignores alpha, so a fully
     * transparent black still counts as dark.
     */
    public static boolean isDarkColor(int color) {
        return isDarkRgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Computes a weighted brightness whose weights sum to 1000, so the result stays on the 0..255
     * scale; anything below 180 counts as dark. Mid grey (128,128,128) gives 128, which is dark.
     * Pure yellow (255,255,0) gives (76245 + 149685) / 1000 = 225, which is light.
     */
    public static boolean isDarkRgb(int r, int g, int b) {
        return ((r * 299) + (g * 587) + (b * 114)) / 1000 < 180;
    }

    /**
     * The scaling itself is done by MonthAppCallback, built from the color.
     */
    public static int scaleColorBrightness(int color, float intensity) {
        return new MonthAppCallback(color).scale(intensity);
    }

    /**
     * Reads a decimal color number that has no alpha byte and subtracts 16777216 (2^24). In two's
     * complement this sets the top byte to 0xFF, so 255 gives -16776961, which is 0xFF0000FF.
     * Empty input or a non-number gives Color.BLUE.
     */
    public static int parseColorWithoutAlpha(String rgb) {
        int color = Color.BLUE;
        if (isNotEmpty(rgb)) {
            try {
                int colorNum = Integer.parseInt(rgb);
                return colorNum - 16777216;
            } catch (Exception e) {
                e.printStackTrace();
                return color;
            }
        }
        return color;
    }

    /**
     * Multiplies the HSV value component by intensity, so 0.8 darkens by a fifth and 1.0 keeps the
     * brightness. Hue and saturation are kept, and HSVToColor returns an opaque color, so the
     * input alpha is lost.
     */
    public static int darkenColor(int color, float intensity) {
        float rgb[] = new float[3];
        Color.colorToHSV(color, rgb);
        rgb[2] = rgb[2] * intensity;
        return Color.HSVToColor(rgb);
    }

    /**
     * Asks MonthAppCallback for the current brightness and scales to min only when it is below
     * min. Colors that are already bright enough come back unchanged.
     */
    public static int ensureMinimumBrightness(int color, float min) {
        MonthAppCallback mac = new MonthAppCallback(color);
        float current = mac.getBrightness();
        return current < min ? mac.scale(min) : color;
    }

    /**
     * Tries Color.parseColor first, for strings such as "#RRGGBB" or a color name, then a plain
     * decimal integer, and finally falls back to Color.BLUE. Unlike parseColorWithoutAlpha, the
     * decimal value is used as a full ARGB number, so its alpha byte must already be set.
     */
    public static int parseColorOrDefault(String rgb) {
        int color = Color.BLUE;
        try {
            return Color.parseColor(rgb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int colorNum = Integer.parseInt(rgb);
            return colorNum;

        } catch (Exception e) {
            e.printStackTrace();
            return color;
        }

    }

    /**
     * Masks off alpha and writes six upper-case hex digits, so 0xFF00A0FF gives "#00A0FF".
     */
    public static String colorToHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Returns twelve color resource ids in a fixed order, as a new array on each call.
     */
    public static int[] getColorPalette() {
        return new int[]{
                R.color.cp_color_blue,
                R.color.cp_color_yellow,
                R.color.cp_color_purple,
                R.color.cp_color_red,
                R.color.cp_color_orange,
                R.color.cp_color_green,
                R.color.cp_color_lightblue,
                R.color.cp_color_turq,
                R.color.cp_color_grey,
                R.color.cp_color_lightgreen,
                R.color.cp_color_pink,
                R.color.cp_color_greenyellow
        };
    }

    /**
     * Maps indices 0..7 to fixed accent colors; any other index, negatives included, gives white.
     * When Settings.isNewLightTheme() is true, the alternate table is used instead.
     */
    public static int getAccentColor(int index) {
        if (Settings.isNewLightTheme()) {
            return getAlternateAccentColor(index);
        }
        switch (index) {
            case 0:
                return Color.rgb(0, 109, 138);
            case 1:
                return Color.rgb(181, 192, 17);
            case 2:
                return Color.rgb(160, 41, 255);
            case 3:
                return Color.rgb(180, 0, 38);
            case 4:
                return Color.rgb(212, 158, 0);
            case 5:
                return Color.rgb(5, 133, 25);
            case 6:
                return Color.rgb(0, 143, 174);
            case 7:
                return Color.rgb(102, 102, 126);
            default:
                return Color.WHITE;
        }
    }

    /**
     * Uses the same 0..7 index scheme as getAccentColor with a second set of colors; an index
     * outside that range gives white.
     */
    public static int getAlternateAccentColor(int i) {
        switch (i) {
            case 0:
                return Color.rgb(25, 142, 173);
            case 1:
                return Color.rgb(243, 172, 53);
            case 2:
                return Color.rgb(217, 106, 195);
            case 3:
                return Color.rgb(238, 41, 41);
            case 4:
                return Color.rgb(255, 191, 3);
            case 5:
                return Color.rgb(6, 173, 32);
            case 6:
                return Color.rgb(0, 165, 201);
            case 7:
                return Color.rgb(205, 205, 205);
            default:
                return Color.WHITE;
        }
    }

    /**
     * Keeps col when MonthAppCallback.isValidColor accepts its channels with a leading argument of
     * 1, and otherwise falls back to Color.BLUE. Alpha plays no part in the check.
     */
    public static int validateColor(int col) {
        int red = Color.red(col);
        int green = Color.green(col);
        int blue = Color.blue(col);
        if (MonthAppCallback.isValidColor(1, red, green, blue)) {
            return col;
        }
        return Color.BLUE;
    }

    /**
     * Returns a drawable id for index i. An index above 12 picks a random slot 0..7, and 0..7 map
     * to the matching entry. Indices 8..12 and negatives use entry 0. A true transparent flag
     * overrides all of this with the alpha shape.
     */
    public static int getBackgroundDrawable(int i, boolean transparent) {
        int index = i;
        if (index > 12) {
            index = randomInt("noAlpha");
        }
        // The list depends on the current theme, so the same index gives a different drawable in
        // each theme.
        int[] list = getBackgroundDrawables();
        int tempDrawable = R.drawable.bg_shape_app_blue;
        switch (index) {
            case 0:
                tempDrawable = list[0];
                break;
            case 1:
                tempDrawable = list[1];
                break;
            case 2:
                tempDrawable = list[2];
                break;
            case 3:
                tempDrawable = list[3];
                break;
            case 4:
                tempDrawable = list[4];
                break;
            case 5:
                tempDrawable = list[5];
                break;
            case 6:
                tempDrawable = list[6];
                break;
            case 7:
                tempDrawable = list[7];
                break;
            default:
                tempDrawable = list[0];
                break;
        }
        if (transparent) {
            tempDrawable = R.drawable.bg_shape_app_alpha;
        }
        return tempDrawable;
    }

    /**
     * Returns eight drawable ids indexed 0..7, as getBackgroundDrawable expects. Under the new
     * light theme it returns that theme's own eight.
     */
    public static int[] getBackgroundDrawables() {
        if (Settings.isNewLightTheme()) {
            return getNewLightBackgroundDrawables();
        } else {
            return new int[]{
                    R.drawable.bg_shape_app_blue,    // 0
                    R.drawable.bg_shape_app_yellow,  // 1
                    R.drawable.bg_shape_app_purple,  // 2
                    R.drawable.bg_shape_app_red,     // 3
                    R.drawable.bg_shape_app_brown,   // 4
                    R.drawable.bg_shape_app_green,   // 5
                    R.drawable.bg_shape_app_turkish,      // 6
                    R.drawable.bg_shape_app_grey         // 7
            };
        }
    }

    /**
     * Theme variant of the same eight slots, in the same order.
     */
    private static int[] getNewLightBackgroundDrawables() {
        return new int[]{
                R.drawable.bg_shape_app_blue_newlight,    // 0
                R.drawable.bg_shape_app_yellow_newlight,  // 1
                R.drawable.bg_shape_app_purple_newlight,  // 2
                R.drawable.bg_shape_app_red_newlight,     // 3
                R.drawable.bg_shape_app_brown_newlight,   // 4
                R.drawable.bg_shape_app_green_newlight,   // 5
                R.drawable.bg_shape_app_turkish_newlight,      // 6
                R.drawable.bg_shape_app_grey_newlight         // 7
        };
    }

    /**
     * Sends the message to ErrorReporter.logMessage; logMessageError ends up here as well.
     */
    public static void logMessage(String msg) {
        ErrorReporter.logMessage(msg);
    }

    /**
     * Gives signed milliseconds from the reference to hourTime, with both parsed in the default
     * zone using the same pattern; the literal "today" means now. The result is positive when
     * hourTime is later. Unparsable text becomes the current time, so a bad hourTime measured from
     * "today" gives about 0.
     */
    public static long millisBetween(String referenceDate, String hourTime, String pattern) {
        Calendar cal = parseCalendar(hourTime, pattern, false);
        long start;
        if (referenceDate.equals("today")) {
            start = Calendar.getInstance().getTimeInMillis();
        } else {
            start = parseCalendar(referenceDate, pattern, false).getTimeInMillis();
        }
        return cal.getTimeInMillis() - start;
    }

    /**
     * Counts whole calendar days between the two dates, unsigned, through
     * getDaysDifferenceCalendars, which first moves both to midnight. The literal "today" means
     * the current day.
     */
    public static int getDaysBetween(String referenceDate, String endDate, String pattern) {
        Calendar endCal = parseCalendar(endDate, pattern, false);
        Calendar startCal;
        if (referenceDate.equals("today")) {
            startCal = Calendar.getInstance();
        } else {
            startCal = parseCalendar(referenceDate, pattern, false);
        }
        return getDaysDifferenceCalendars(endCal, startCal);
    }

    /**
     * Parses in the default zone. Empty input or a parse failure gives the current time instead of
     * throwing.
     */
    public static long parseMillis(String dateTime, String pattern) {
        return parseCalendar(dateTime, pattern, false).getTimeInMillis();
    }

    /**
     * Reads the text as GMT, so "00:00" read this way is 02:00 local time in a UTC+2 zone.
     * Failures give now.
     */
    public static long parseMillisUtc(String dateTime, String pattern) {
        return parseCalendar(dateTime, pattern, true).getTimeInMillis();
    }

    /**
     * monthIndex is zero-based, and minutesToAdd is applied only when positive.
     */
    public static long toMillis(int year, int monthIndex, int day, int hourOfDay, int minute, int second, int minutesToAdd) {
        return buildCalendar(year, monthIndex, day, hourOfDay, minute, second, minutesToAdd).getTimeInMillis();
    }

    /**
     * Adds to a date string and writes it back in its own pattern. Exactly 365 adds one calendar
     * year. Any multiple of 30 adds that many months through addMonthsClamped: 60 gives 2, -30
     * gives -1, and 0 adds none. Any other count adds plain days. An unparsable string starts from
     * now.
     */
    public static String addDaysToDate(int daysToAdd, String dateStringDB, String sourcePattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(sourcePattern);
        Date yesterday = new Date();
        try {
            yesterday = formatter.parse(dateStringDB);
        } catch (ParseException e) {
            yesterday = new Date();
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(yesterday);
        if (daysToAdd == 365) {
            cal.add(Calendar.YEAR, 1);
        } else if ((daysToAdd % 30) == 0) {
            int m = daysToAdd / 30;
            cal = addMonthsClamped(cal, m);
        } else {
            cal.add(Calendar.DAY_OF_YEAR, daysToAdd);

        }
        String newDate = formatter.format(cal.getTime());
        return newDate;
    }

    /**
     * Shifts by months while keeping the day of the month where the target month has it. For days
     * 28 and above, the day is parked on 1 during the shift, then put back and capped at the
     * target month's length. Day 31 moved into a 30-day month becomes day 30, and day 29 moved
     * into a 31-day month stays 29. The method changes cal and returns it.
     */
    public static Calendar addMonthsClamped(Calendar cal, int monthCount) {
        int dom = cal.get(Calendar.DAY_OF_MONTH);
        if (dom >= 28) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, monthCount);
            int maxDom = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (dom > maxDom) {
                cal.set(Calendar.DAY_OF_MONTH, maxDom);
            } else {
                cal.set(Calendar.DAY_OF_MONTH, dom);
            }
        } else {
            cal.add(Calendar.MONTH, monthCount);
        }
        return cal;
    }

    /**
     * Gives the default zone's UTC offset in seconds at that instant, so daylight saving is
     * included: a UTC+1 zone during its summer hour gives 7200.
     */
    public static int getTimeZoneOffsetSeconds(long millisUtc) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisUtc);
        TimeZone t = cal.getTimeZone();
        return t.getOffset(new Date(millisUtc).getTime()) / 1000;
    }

    /**
     * Does the same with cal's own zone at cal's instant, not the default zone.
     */
    public static int getCalendarOffsetSeconds(Calendar cal) {

        TimeZone t = cal.getTimeZone();
        return t.getOffset(new Date(cal.getTimeInMillis()).getTime()) / 1000;
    }

    /**
     * Adds fixed 86,400,000 ms blocks rather than calendar days. Across a daylight-saving change
     * the local clock time of the result therefore moves by an hour.
     */
    public static long addDaysMillis(long dayStartUtc, long dayCount) {
        long inc = 24 * 3600 * 1000 * dayCount;

        return (long) (dayStartUtc + inc);
    }

    /**
     * Shifts millis into local time by the offset, then counts whole days from the epoch. Millis 0
     * with an offset of 3600 gives 3,600,000 local ms, day 0, and a result of 2440588. Millis -1
     * with offset 0 lies before the epoch, so the day becomes -1 and the result 2440587.
     */
    public static int getJulianDay(long millis, long gmtOffsetSeconds) {
        long localMillis = millis + gmtOffsetSeconds * 1000L;
        long days = localMillis / 86400000L;
        if (localMillis < 0L && localMillis % 86400000L != 0L) {
            days = days - 1L; // round towards negative infinity
        }
        return (int) (days + 2440588L); // Julian day of 1970-01-01
    }

    /**
     * Builds exactly maxLength characters, each drawn uniformly from the 62-character ALPHABET. A
     * length of zero or less gives an empty string.
     */
    public static String randomString(int maxLength) {
        int alphabetLength = ALPHABET.length();
        String randomString = new String();
        Random rand = new Random();

        for (int i = 0; i < maxLength; i++)
            randomString += ALPHABET.charAt(rand.nextInt(alphabetLength));

        return randomString;
    }

    /**
     * Ignores its argument and returns a value from 0..7, the range of background drawable slots.
     */
    public static int randomInt(String isocode) {
        return randomIntInRange(8);
    }

    /**
     * Makes a new Random on each call and returns a value from 0..maxRange-1. Random.nextInt
     * throws when maxRange is 0 or less.
     */
    public static int randomIntInRange(int maxRange) {
        Random r = new Random();
        int randomNumber = 0;
        randomNumber = r.nextInt(maxRange);
        return randomNumber;
    }

    /**
     * Returns a string of count spaces; 0 gives an empty string.
     */
    public static String getSpaces(int count) {
        StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Splits a comma-joined list and trims each entry. Input shorter than minLength gives an empty
     * list, and input exactly minLength long comes back as one entry without splitting. Entries
     * before a comma are kept at any length, but the final piece is kept only when its length
     * equals minLength. With minLength 1, "a, b ,c" gives [a, b, c], while "a,bc" gives only [a]
     * because the last piece has length 2.
     */
    public static List<String> splitCommaList(String commaStr, int minLength) {
        List<String> res = new ArrayList<String>();
        if (commaStr == null) return res;

        if (commaStr.length() == minLength) {
            res.add(commaStr);
            return res;
        } else {
            if (commaStr.length() > minLength) {
                // Nothing to do here
            } else {
                return res; // str is shorter than minimum length
            }
        }
        boolean done = false;
        int m = 0;
        while (!done) {
            m++;
            if (m > 10000) break; // safety limit

            // Remove whitespace from beginning and end of string
            commaStr = commaStr.trim();

            // Each pass takes the text up to the first comma, then drops that part and the comma
            // and trims. The loop therefore always works on a shorter tail.
            String str = commaStr;
            int commaIndex = str.indexOf(",");
            // With no comma left, the tail is the last entry, and it is kept only when its length
            // matches minLength exactly.
            if (commaIndex == -1) {
                if (str.length() == minLength) {
                    res.add(str);
                    return res;
                } else {
                    return res; // no more commas to split on, no legit string
                }
            }

            res.add(str.substring(0, commaIndex).trim()); // retrieve

            // Remove first part and the comma
            str = str.substring(commaIndex, str.length()).trim();

            // remove the leading comma
            str = str.replaceAll("^,", "");

            commaStr = str;
        }

        return res;
    }

    /**
     * Uses an exact, case-sensitive match. Null entries are skipped, so a null str is never found.
     */
    public static boolean listContains(String str, List<String> list) {
        for (String s : list) {
            if (s != null) if (s.equals(str)) return true;
        }
        return false;

    }

    /**
     * Joins the entries with bare commas and no spaces, so [a, b] gives "a,b"; a null or empty
     * list gives "". StringBuffer writes a null entry as the text "null".
     */
    public static String joinCommaList(List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("");
        for (String s : list) {
            sb.append(s);
            sb.append(",");
        }
        String res = sb.toString();
        // Removes the single trailing comma that the loop adds after the last entry.
        if (res.substring(res.length() - 1).equals(",")) {
            return res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Writes the span as whole seconds in the "PnS" duration form, rounded to the nearest second:
     * 90,500 ms gives "P91S". A zero or negative span gives "P3600S", which is one hour.
     */
    public static String getDurationString(long startMillis, long endMillis) {
        if (endMillis > startMillis) {
            long seconds = Math.round((endMillis - startMillis) / 1000.0);
            return new StringBuffer().append("P").append(Long.toString(seconds)).append("S").toString();
        }
        return "P3600S";
    }

    /**
     * Reads both strings as GMT in the given pattern before taking the span; unparsable text
     * becomes now.
     */
    public static String getDurationString(String start, String end, String pattern) {
        return getDurationString(parseMillisUtc(start, pattern), parseMillisUtc(end, pattern));
    }

    /**
     * Reads the digits between "P" and "S" as seconds, so "P91S" gives 91,000 ms. With no "P",
     * indexOf gives -1 and the digits are read from the start, so "91S" also works. Null, empty
     * input, a missing "S" or a non-number gives 3,600,000 ms.
     */
    public static long parseDurationMillis(String durationSeconds) {
        if (durationSeconds != null && durationSeconds.length() > 0) {
            long multiplication = 1000; // convert seconds to millis
            int index = durationSeconds.indexOf("S");
            if (index != -1) {
                try {
                    int m = durationSeconds.indexOf("P") + 1;
                    String num = durationSeconds.substring(m, index);
                    long n = Long.parseLong(num);
                    return n * multiplication;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 3600 * 1000; // 1h
    }

    /**
     * Formats the instant in GMT. A bad pattern makes the SimpleDateFormat constructor throw, and
     * the fixed fallback date-time string is returned instead.
     */
    public static String formatMillisUtc(long milliSec, String pattern) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = formatter.format(new Date(milliSec));
            return dateString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "2010-01-01 00:00:00";
    }

    /**
     * Reads one Calendar field of the current time, in GMT when removeTimeZone is true. At 01:30
     * local time in UTC+2, HOUR_OF_DAY gives 1 locally and 23 in GMT.
     */
    public static int getCalendarField(int field, boolean removeTimeZone) {
        Calendar c = Calendar.getInstance();
        if (removeTimeZone) c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        return c.get(field);
    }

    /**
     * Works like formatMillisUtc but formats in the default zone.
     */
    public static String formatMillis(long milliSec, String pattern) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            String dateString = formatter.format(new Date(milliSec));
            return dateString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "2010-01-01 00:00:00";
    }

    /**
     * Parses the text as epoch millis and formats it in the default zone. A non-number or a bad
     * pattern gives the fixed fallback string.
     */
    public static String formatMillisString(String millis, String pattern) {
        try {
            SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            long milliSec = Long.parseLong(millis);
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            return formatter.format(new Date(milliSec));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "2010-01-01 00:00:00";
    }

    /**
     * GMT version of formatMillisString. On failure, a 10-character pattern (date only) gets a
     * date-only fallback, and any other pattern gets the date-time fallback.
     */
    public static String formatMillisStringUtc(String millis, String pattern) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            long milliSec = Long.parseLong(millis);
            return formatter.format(new Date(milliSec));
        } catch (Exception e) {
            e.printStackTrace();
            if (pattern.length() == 10) {
                return "2011-01-01";
            }
        }
        return "2010-01-01 00:00:00";
    }

    /**
     * Re-reads oldDate from one pattern into another, both in the default zone, and empty input
     * gives the date-time fallback. When parsing fails, the three known target patterns return
     * fixed fallbacks, with "07:00" for "HH:mm". Any other target pattern formats the current
     * time, because dateTmp keeps its initial value.
     */
    public static String reformatDate(String oldDate, String datePatternOld, String datePatternNew) {
        if (oldDate == null || oldDate.length() == 0) {
            return "2010-01-01 00:00:00";
        }
        SimpleDateFormat formatterTmp;
        Date dateTmp = new Date();
        formatterTmp = new SimpleDateFormat(datePatternOld);
        try {
            dateTmp = (Date) formatterTmp.parse(oldDate);
        } catch (ParseException e) {
            if (datePatternNew.equals("yyyy-MM-dd HH:mm:ss")) {
                return "2010-01-01 00:00:00";

            } else if (datePatternNew.equals("yyyy-MM-dd")) {
                return "2011-01-01";

            } else if (datePatternNew.equals("HH:mm")) {
                return "07:00";

            } else {
                e.printStackTrace();
            }
        }

        formatterTmp = new SimpleDateFormat(datePatternNew);
        String dateNewString = formatterTmp.format(dateTmp);
        return dateNewString;
    }

    /**
     * Returns the end of today in local time, written without conversion to GMT, unlike most of
     * the boundary getters below.
     */
    public static String getEndOfDayString() {
        return formatCalendar(setEndOfDay(Calendar.getInstance()), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Computes the start of this year locally and returns it as a GMT string. In a UTC-5 zone,
     * local midnight reads as 05:00:00 on the same date.
     */
    public static String getStartOfYearString() {
        return reformatDateStringUtc(formatCalendar(getStartOfYear(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns the end of this year as a GMT string. In UTC+2 it reads 21:59:59 on the year's last
     * day, and the pattern drops the milliseconds.
     */
    public static String getEndOfYearString() {
        return reformatDateStringUtc(formatCalendar(getEndOfYear(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Epoch millis of local midnight on the first day of this year.
     */
    public static long getStartOfYearMillis() {
        return getStartOfYear().getTimeInMillis();
    }

    public static long getEndOfYearMillis() {
        return getEndOfYear().getTimeInMillis();
    }

    /**
     * Writes the local start of today in GMT; in UTC-5 the result reads 05:00:00 on the same date.
     */
    public static String getStartOfTodayString() {
        return (reformatDateStringUtc(formatCalendar(setStartOfDay(Calendar.getInstance()), "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Gives the end of this week, which is Sunday or Saturday depending on mondayWeekStart (see
     * moveToWeekEnd), written in GMT.
     */
    public static String getEndOfWeekString(boolean mondayWeekStart) {
        return reformatDateStringUtc(formatCalendar(getEndOfWeek(mondayWeekStart), "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Epoch millis of local midnight on the first day of the current week.
     */
    public static long getStartOfWeekMillis(boolean mondayWeekStart) {
        return getWeekStart(mondayWeekStart).getTimeInMillis();
    }

    public static long getEndOfWeekMillis(boolean mondayWeekStart) {
        return getEndOfWeek(mondayWeekStart).getTimeInMillis();
    }

    public static String getStartOfWeekString(boolean mondayWeekStart) {
        return reformatDateStringUtc(formatCalendar(getWeekStart(mondayWeekStart), "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns the zero-based month of the current local date, 0..11.
     */
    public static int getCurrentMonth() {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.MONTH));
    }

    public static int getCurrentYear() {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.YEAR));
    }

    /**
     * First day of this month at local midnight, as a GMT string.
     */
    public static String getStartOfMonthString() {
        return reformatDateStringUtc(formatCalendar(getStartOfMonth(), "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Last day of this month at 23:59:59 local time, as a GMT string.
     */
    public static String getEndOfMonthString() {
        return reformatDateStringUtc(formatCalendar(getEndOfMonth(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
    }

    public static long getStartOfMonthMillis() {
        return getStartOfMonth().getTimeInMillis();
    }

    public static long getEndOfMonthMillis() {
        return getEndOfMonth().getTimeInMillis();
    }

    /**
     * Sets day 1 before stepping back a month, so the step never starts from a day the previous
     * month lacks and the result lands on the first of that month. Local midnight of that day is
     * then written in GMT.
     */
    public static String getPreviousMonthStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);

        c.add(Calendar.MONTH, -1);
        String startMonth = formatCalendar(setStartOfDay(c), "yyyy-MM-dd HH:mm:ss");
        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Goes to the first of this month, steps back one month, then takes that month's last day from
     * getActualMaximum, which accounts for month length and leap years. The end of that day is
     * written in GMT.
     */
    public static String getPreviousMonthEndString() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        String startMonth = formatCalendar(setEndOfDay(c), "yyyy-MM-dd HH:mm:ss");

        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Goes back seven days, then forward to that week's end at 23:59:59, and writes the result in
     * GMT.
     */
    public static String getPreviousWeekEnd(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, -1);
        String startMonth = formatCalendar(setEndOfDay(moveToWeekEnd(c, mondayWeekStart)), "yyyy-MM-dd HH:mm:ss");

        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Goes back seven days, then back to that week's first day at midnight, and writes the result
     * in GMT.
     */
    public static String getPreviousWeekStart(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, -1);
        String startMonth = formatCalendar(setStartOfDay(moveToWeekStart(c, mondayWeekStart)), "yyyy-MM-dd HH:mm:ss");

        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Moves the current time back to the week's first day, Monday or Sunday, at local midnight.
     */
    public static Calendar getWeekStart(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        return setStartOfDay(moveToWeekStart(c, mondayWeekStart));
    }

    /**
     * Moves the current time forward to the week's last day at 23:59:59.999 local time.
     */
    public static Calendar getEndOfWeek(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        return setEndOfDay(moveToWeekEnd(c, mondayWeekStart));
    }

    /**
     * Goes a week ahead, then back to that week's first day at midnight, and writes the result in
     * GMT.
     */
    public static String getNextWeekStart(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        String startMonth = formatCalendar(setStartOfDay(moveToWeekStart(c, mondayWeekStart)), "yyyy-MM-dd HH:mm:ss");

        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Goes a week ahead, then forward to that week's last day at 23:59:59, and writes the result
     * in GMT.
     */
    public static String getNextWeekEnd(boolean mondayWeekStart) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        Calendar tmp = setEndOfDay(moveToWeekEnd(c, mondayWeekStart));
        String startMonth = formatCalendar(tmp, "yyyy-MM-dd HH:mm:ss");

        return reformatDateStringUtc(startMonth, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Gives local midnight of tomorrow, written locally with no GMT conversion.
     */
    public static String getTomorrowString() {
        Calendar c = getTomorrowStart();
        return formatCalendar(c, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Adding to DAY_OF_MONTH rolls the month and year over, so the last day of a month leads to
     * the first day of the next.
     */
    public static Calendar getTomorrowStart() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1); // => tomorrow
        return setStartOfDay(c);
    }

    /**
     * Gives the same value as getStartOfTodayString: local midnight written in GMT.
     */
    public static String getTodayStartString() {
        Calendar c = Calendar.getInstance();
        return reformatDateStringUtc(formatCalendar(setStartOfDay(c), "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Epoch millis of today's local midnight.
     */
    public static long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();
        c = setStartOfDay(c);
        return c.getTimeInMillis();
    }

    /**
     * Returns the current time in GMT as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
    }

    /**
     * Returns today's 23:59:59 local time written in GMT; getEndOfTodayString computes the same
     * text.
     */
    public static String getTodayEnd() {
        Calendar c = Calendar.getInstance();
        String end = formatCalendar(setEndOfDay(c), "yyyy-MM-dd HH:mm:ss");
        return reformatDateStringUtc(end, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getEndOfTodayString() {
        Calendar c = Calendar.getInstance();
        String end = formatCalendar(setEndOfDay(c), "yyyy-MM-dd HH:mm:ss");
        return reformatDateStringUtc(end, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Sets cal itself to 23:59:59.999, so the caller's calendar is changed, and then writes that
     * moment in GMT.
     */
    public static String getEndOfDayUtcString(Calendar cal) {
        String end = formatCalendar(setEndOfDay(cal), "yyyy-MM-dd HH:mm:ss");
        return reformatDateStringUtc(end, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Compares the month first and then the day, ignoring years: (day 5, month 3) is after (day
     * 20, month 2), and the same month and day is not after.
     */
    public static boolean isAfterMonthDay(int day, int month, int baseDay, int baseMonth) {

        if (month > baseMonth) {
            return true;
        } else if (month == baseMonth) {

            if (day > baseDay) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Strict mirror of isAfterMonthDay, so an equal month and day gives false.
     */
    public static boolean isBeforeMonthDay(int day, int month, int baseDay, int baseMonth) {

        if (month < baseMonth) {
            return true;
        } else if (month == baseMonth) {

            if (day < baseDay) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Works like isBeforeMonthDay, except that an equal month and day gives true.
     */
    public static boolean isBeforeOrEqualMonthDay(int day, int month, int baseDay, int baseMonth) {

        if (month < baseMonth) {
            return true;
        } else if (month == baseMonth) {

            if (day <= baseDay) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Breaks a day count into approximate years of 365 days, months of 30.5, weeks and days,
     * returned as [days, weeks, months, years]. For 45, months is 1 with 14.5 left and weeks is 2
     * with 0.5 left, giving [0, 2, 1, 0]. For 10, the result is [3, 1, 0, 0].
     */
    public static Integer[] splitDuration(int days) {
        Integer[] res = new Integer[4];
        double rest = days;
        int years = 0;
        // The tests are strict, so exactly 365 days is not counted as a year here. It becomes 11
        // months with 29.5 left, then 4 weeks and 1 day, which the rollovers below turn into 1
        // year and 1 day.
        if (rest > 365.0) {
            years = (int) Math.floor(rest / 365.0);
            rest = rest % 365.0;
        }
        int months = 0;
        if (rest > 30.5) {
            months = (int) Math.floor(rest / 30.5);
            rest = rest % 30.5;
        }
        int weeks = 0;
        if (rest > 7.0) {
            weeks = (int) Math.floor(rest / 7.0);
            rest = rest % 7.0;
        }
        int restDays = 0;
        // A fractional remainder is floored, and a remainder of 1.0 or less counts as no days.
        if (rest > 1.0) {
            restDays = (int) Math.floor(rest);
        }
        // Weeks roll into months before months roll into years, so 11 months plus 4 weeks end up
        // as one year.
        if (weeks == 4) {
            months++;
            weeks = 0;
        }
        if (months == 12) {
            years++;
            months = 0;
        }
        // A remainder of exactly 7.0 fails the strict week test above and arrives here as 7 days,
        // which becomes 1 week: 7 days gives [0, 1, 0, 0].
        if (restDays == 7) {
            weeks++;
            restDays = 0;
        }
        // With two or more weeks, the leftover days are not reported.
        res[0] = weeks > 1 ? 0 : restDays;
        res[1] = weeks;
        res[2] = months;
        res[3] = years;
        return res;
    }

    /**
     * Builds words for at most the two largest non-zero units, joined with " and ", using the
     * singular or plural string resource for each. Years are shown with months but not weeks, and
     * months with weeks but not days. For 45 days the result is one month and two weeks. Certain
     * round counts are replaced afterwards by getDurationLabel.
     */
    public static String getFormattedDuration(Context context, int days) {

        Integer[] split = splitDuration(days);
        int restDays = split[0];
        int weeks = split[1];
        int months = split[2];
        int years = split[3];
        String tmpTxt = "";
        if (years != 0) {
            String sYears = Integer.toString(years);

            if (years == 1) {
                sYears = sYears + " " + context.getString(R.string.year);
            } else {
                sYears = sYears + " " + context.getString(R.string.years);
            }
            tmpTxt = sYears;

            if (months != 0) // 1 year and 6 months
            {
                String sMonths = Integer.toString(months);
                if (months == 1) {
                    sMonths = sMonths + " " + context.getString(R.string.month);
                } else {
                    sMonths = sMonths + " " + context.getString(R.string.months);
                }
                tmpTxt = tmpTxt + " and " + sMonths;
            }
        } else if (months != 0) {
            String sMonths = Integer.toString(months);
            if (months == 1) {
                sMonths = sMonths + " " + context.getString(R.string.month);
            } else {
                sMonths = sMonths + " " + context.getString(R.string.months);
            }
            tmpTxt = sMonths;

            if (weeks != 0) // 1 month and 2 weeks
            {

                String sWeeks = Integer.toString(weeks);
                if (weeks != 1) {
                    sWeeks = sWeeks + " " + context.getString(R.string.weeks);
                    tmpTxt = tmpTxt + " and " + sWeeks;
                } else {
                    sWeeks = sWeeks + " " + context.getString(R.string.week);
                    tmpTxt = tmpTxt + " and " + sWeeks;
                }
            }
        } else if (weeks != 0) {

            String sWeeks = Integer.toString(weeks);
            if (weeks != 1) {
                sWeeks = sWeeks + " " + context.getString(R.string.weeks);
            } else {
                sWeeks = sWeeks + " " + context.getString(R.string.week);
            }
            tmpTxt = sWeeks;

            if (restDays != 0) // 1 week and 2 days
            {
                String sDays = Integer.toString(restDays);
                if (restDays != 1) {
                    sDays = sDays + " " + context.getString(R.string.days);
                    tmpTxt = tmpTxt + " and " + sDays;
                } else {
                    sDays = sDays + " " + context.getString(R.string.day);
                    tmpTxt = tmpTxt + " and " + sDays;
                }
            }
        } else {
            // Nothing is left at all, which covers any count of 1 day or less, including zero and
            // negatives. The past-deadline string is returned instead of a count.
            if (restDays == 0) {
                return context.getString(R.string.PastTheDeadline);
            }
            String sDays = Integer.toString(restDays);
            if (restDays != 1) {
                sDays = sDays + " " + context.getString(R.string.days);
            } else {
                sDays = sDays + " " + context.getString(R.string.day);
            }
            tmpTxt = sDays;
        }

        // These exact counts are replaced by the fixed labels from getDurationLabel, whatever text
        // was built above.
        if (days == 7 || days == 14 || days == 21 || days == 28 || days == 62
                || days == 93 || days == 186 || days == 365 || days == 730
                || days == 1095 || days == 1825 || days == 3650) {
            tmpTxt = getDurationLabel(context, days);
        }
        return tmpTxt;
    }

    /**
     * Fixed labels for preset counts: 28 days reads as one month, and 62, 93 and 186 as two, three
     * and six months. Counts not listed give an empty string.
     */
    public static String getDurationLabel(Context c, int days) {
        String sDuration = "";
        int id = R.string.month;
        switch (days) {
            case 7:
                sDuration = "1 " + c.getString(R.string.week);
                break;
            case 14:
                sDuration = "2 " + c.getString(R.string.weeks);
                break;
            case 21:
                sDuration = "3 " + c.getString(R.string.weeks);
                break;
            case 28:
                sDuration = "1 " + c.getString(id);
                break;
            case 62:
                sDuration = "2 " + c.getString(R.string.months);
                break;
            case 93:
                sDuration = "3 " + c.getString(R.string.months);
                break;
            case 186:
                sDuration = "6 " + c.getString(R.string.months);
                break;
            case 365:
                sDuration = "1 " + c.getString(R.string.year);
                break;
            case 730:
                sDuration = "2 " + c.getString(R.string.years);
                break;
            case 1095:
                sDuration = "3 " + c.getString(R.string.years);
                break;
            case 1825:
                sDuration = "5 " + c.getString(R.string.years);
                break;
            case 3650:
                sDuration = "10 " + c.getString(R.string.years);
                break;
        }
        return sDuration;
    }

    /**
     * A null string gives false. A string that fails to parse is replaced by the current time and
     * so reports true.
     */
    public static boolean isDateStringToday(String dateTimeStr, String orgDatePattern) {

        if (dateTimeStr == null)
            return false;
        SimpleDateFormat dateQuickReminderFormatter = new SimpleDateFormat(orgDatePattern);
        Date dateQuickReminderVal = new Date();
        try {
            dateQuickReminderVal = (Date) dateQuickReminderFormatter.parse(dateTimeStr);
        } catch (ParseException e) {
            dateQuickReminderVal = new Date();
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(dateQuickReminderVal);

        return isCalendarToday(c);
    }

    /**
     * True when the second argument's instant is at or after the first's, both parsed with
     * datePattern in the default zone. A side that fails to parse stays at the current time, so
     * one bad argument compares the other against now.
     */
    public static boolean isDateStringNotBefore(String dateToBeNoLaterThan,
                                                String dateToBeNoEarlierThan, String datePattern) {
        SimpleDateFormat dateQuickReminderFormatter;
        Date dateQuickReminderVal;
        Date dateNow;
        dateNow = new Date();
        dateQuickReminderVal = new Date();
        dateQuickReminderFormatter = new SimpleDateFormat(datePattern);

        try {
            dateQuickReminderVal = (Date) dateQuickReminderFormatter
                    .parse(dateToBeNoEarlierThan);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            dateNow = (Date) dateQuickReminderFormatter
                    .parse(dateToBeNoLaterThan);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateQuickReminderVal.getTime() >= dateNow.getTime())
            return true;
        return false;
    }

    /**
     * True when SimpleDateFormat accepts the text. Its parse is lenient and reads only a leading
     * match, so trailing text and out-of-range fields such as month 13 still pass. A bad pattern
     * or null gives false.
     */
    public static boolean isParsableDate(String dateTime, String pattern) {
        try {
            new SimpleDateFormat(pattern).parse(dateTime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the exact lower-case "true" passes; "True" and null give false.
     */
    public static boolean isTrueString(String b) {
        if (b != null && b.equals("true"))
            return true;
        else
            return false;
    }

    /**
     * Android's Patterns.EMAIL_ADDRESS must match the whole string; null or empty input fails
     * before that check.
     */
    public static boolean isValidEmail(String email) {
        if (!isNotEmpty(email))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String nullToEmpty(String val) {
        if (val == null)
            return "";
        return val;
    }

    /**
     * Returns "1" for true and "0" for false.
     */
    public static String booleanToFlag(boolean b) {
        if (b)
            return "1";

        return "0";
    }

    /**
     * Reads an iCalendar RRULE string into a 12-entry list. The entries are: the interval in days
     * from FREQ (365, 30, 7 or 1, empty if none); seven "true"/"false" flags for Monday to Sunday
     * from BYDAY; the COUNT text; the UNTIL value converted by parseIcsDateTime; the INTERVAL
     * text; and "true" when BYMONTHDAY=-1 appears. "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5" gives 7, true
     * only for Monday and Wednesday, then "5", "", "", "false". Null or empty input gives the
     * defaults.
     */
    public static List<String> parseRecurrenceRule(String input) {
        String inputRule = input;
        String interval = "";
        String sMon = "false";
        String sTue = "false";
        String sWed = "false";
        String sThu = "false";
        String sFri = "false";
        String sSat = "false";
        String sSun = "false";
        String sEnds = "";
        String sRepetitions = "";
        String sEndDate = "";
        String dayOfMonth = "false";
        if (inputRule != null && inputRule.length() > 0) {
            String key = "FREQ=YEARLY";
            int indexFreqYearly = inputRule.indexOf(key);
            key = "FREQ=MONTHLY";
            int indexFreqMonthly = inputRule.indexOf(key);
            key = "FREQ=WEEKLY";
            int indexFreqWeekly = inputRule.indexOf(key);
            key = "FREQ=DAILY";
            int indexFreqDaily = inputRule.indexOf(key);
            key = "BYDAY";
            int indexByDay = inputRule.indexOf(key);
            key = "COUNT";
            int indexCount = inputRule.indexOf(key);
            key = "UNTIL";
            int indexUntil = inputRule.indexOf(key);
            key = "RDATE";
            int indexRDate = inputRule.indexOf(key);

            key = "INTERVAL";
            int indexInterval = inputRule.indexOf(key);

            key = "BYMONTHDAY=-1";
            int indexByMonthDay = inputRule.indexOf(key); // last day of month
            if (indexByMonthDay != -1)
                dayOfMonth = "true";

            // Text from RDATE onward is cut off before the values are read out.
            if (indexRDate != -1) {
                inputRule = inputRule.substring(0, indexRDate);
            }

            // The first FREQ found in this order wins, regardless of where it appears in the
            // string.
            if (indexFreqYearly != -1) {
                interval = "365";
            } else if (indexFreqMonthly != -1) {
                interval = "30";
            } else if (indexFreqWeekly != -1) {
                interval = "7";
            } else if (indexFreqDaily != -1) {
                interval = "1";
            }
            String sUntil = "";
            // From UNTIL, the code skips to the "=" and takes the text up to the next ";" or the
            // end. The first character sliced off is the "=" itself.
            if (indexUntil != -1) {
                sUntil = inputRule.substring(indexUntil, inputRule.length());

                int tmp = sUntil.indexOf("=");
                if (tmp != -1)
                    sUntil = sUntil.substring(tmp, sUntil.length());
                tmp = sUntil.indexOf(";");

                if (tmp != -1)
                    sEndDate = sUntil.substring(1, tmp);
                else
                    sEndDate = sUntil.substring(1, sUntil.length());

                sEndDate = parseIcsDateTime(sEndDate);
            }
            // COUNT and INTERVAL are cut out the same way, as raw text with no number check.
            if (indexCount != -1) {
                sUntil = inputRule.substring(indexCount, inputRule.length());
                sUntil = sUntil.substring(sUntil.indexOf("="), sUntil.length());
                int tmp = sUntil.indexOf(";");
                if (tmp != -1)
                    sRepetitions = sUntil.substring(1, tmp);
                else
                    sRepetitions = sUntil.substring(1, sUntil.length());
            }

            if (indexInterval != -1) {
                sUntil = inputRule.substring(indexInterval, inputRule.length());

                sUntil = sUntil.substring(sUntil.indexOf("="), sUntil.length());
                int tmp = sUntil.indexOf(";");
                if (tmp != -1)
                    sEnds = sUntil.substring(1, tmp);
                else
                    sEnds = sUntil.substring(1, sUntil.length());
            }

            // Day codes are searched for anywhere from BYDAY to the end of the rule, not only
            // inside the BYDAY value.
            if (indexByDay != -1) {
                sUntil = inputRule.substring(indexByDay, inputRule.length());
                int index = sUntil.indexOf("MO");
                if (index != -1)
                    sMon = "true";

                index = sUntil.indexOf("TU");
                if (index != -1)
                    sTue = "true";

                index = sUntil.indexOf("WE");
                if (index != -1)
                    sWed = "true";

                index = sUntil.indexOf("TH");
                if (index != -1)
                    sThu = "true";

                index = sUntil.indexOf("FR");
                if (index != -1)
                    sFri = "true";

                index = sUntil.indexOf("SA");
                if (index != -1)
                    sSat = "true";

                index = sUntil.indexOf("SU");
                if (index != -1)
                    sSun = "true";
            }
        }

        // The order of these adds fixes each value's position in the list.
        List<String> res = new ArrayList<String>();
        res.add(interval);
        res.add(sMon);
        res.add(sTue);
        res.add(sWed);
        res.add(sThu);
        res.add(sFri);
        res.add(sSat);
        res.add(sSun);
        res.add(sRepetitions);
        res.add(sEndDate);
        res.add(sEnds);
        res.add(dayOfMonth);

        return res;
    }

    /**
     * Holds 62 characters, digits first, then upper-case and then lower-case letters; randomString
     * indexes into it.
     */
    static private String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Adds minutes and writes the result back in the same pattern, in the default zone; unparsable
     * input starts from now. With "HH:mm" the date is lost, so "23:30" plus 45 gives "00:15".
     */
    public static String addMinutes(int mins, String dateTime, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date currentDate = new Date();
        try {
            currentDate = formatter.parse(dateTime);
        } catch (ParseException e) {
            currentDate = new Date();
            e.printStackTrace();
        }

        Calendar tmp = Calendar.getInstance();
        tmp.setTime(currentDate);
        tmp.add(Calendar.MINUTE, mins);
        String finalDate = formatter.format(tmp.getTime());
        return finalDate;
    }

    /**
     * Parses in the given pattern, as GMT when isUTC, but always writes "yyyy-MM-dd HH:mm:ss" in
     * the default zone. A GMT input therefore comes back shifted by the local offset, whereas
     * addMinutesToDateString keeps both the pattern and the zone.
     */
    public static String addMinutesToDateTime(int mins, String dateTime, String pattern, boolean isUTC) {
        Calendar cal = parseCalendar(dateTime, pattern, isUTC);
        cal.add(Calendar.MINUTE, mins);
        return formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Rejoins paragraphs split on blank lines, putting the splitting text in place of the
     * paragraph at index maxParags and keeping the paragraphs after it. With maxParags 1 and
     * splitting "X", "A\n\nB\n\nCcc" gives "A\n\nX\n\nCcc". When maxParags is never reached, or
     * the text has no blank line, splitting is added as the last paragraph, so "A" with maxParags
     * 1 gives "A\n\nX".
     */
    public static String joinParagraphsUpTo(String text, int maxParags, String splitting) {
        List<String> res = new ArrayList<String>();

        int m = -1;
        int index = 0;
        boolean styleRemainder = false;
        if (text != null) {
            if (text.indexOf("\n\n", index) != -1) {
                try {
                    while (true) {
                        m++;

                        int pos = text.indexOf("\n\n", index);

                        if (m == maxParags) {
                            styleRemainder = true;
                            if (splitting.length() > 0) {
                                res.add(splitting);
                            }
                            if (pos == 0) break;
                            else if (pos == -1) break;

                        } else {
                            // A final paragraph of two characters or fewer is dropped, and
                            // remaining text that starts with a blank line is kept whole.
                            if (pos == 0 || pos == -1) {
                                if (text.length() > 2)
                                    res.add(text);
                                break;
                            }
                            res.add(text.substring(index, pos));

                        }

                        // Skips past the separator. The loop then goes on with the rest of the
                        // text, which is why index stays at 0.
                        pos += "\n\n".length();
                        if (pos >= text.length()) break;
                        if (text.indexOf("\n\n", index) != -1) {
                            text = text.substring(pos);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (maxParags > 0) res.add(text);
                styleRemainder = false;

            }
        }
        // splitting is added even when it is empty, which leaves a trailing blank-line separator:
        // "A" with an empty splitting gives "A\n\n".
        if (styleRemainder == false) {
            res.add(splitting);
        }
        int kMax = res.size();
        StringBuffer sbText = new StringBuffer();
        for (int k = 0; k < kMax; k++) {
            String str = res.get(k);
            sbText.append(str);
            if (k < kMax - 1) {
                sbText.append("\n\n");

            }

        }
        return sbText.toString();
    }

    /**
     * Text without a blank line gives a single entry. Otherwise the text is cut at each "\n\n".
     * When the remaining text starts with the separator, as after a run of blank lines, that rest
     * is kept whole. A final piece of two characters or fewer is dropped. So "One\n\n\n\nTwo"
     * gives ["One", "\n\nTwo"], and "One\n\nTw" gives ["One"].
     */
    public static List<String> splitParagraphs(String text) {
        List<String> res = new ArrayList<String>();
        if (text == null)
            return res;

        if (text.indexOf("\n\n", 0) == -1) {
            res.add(text);
            return res;
        }

        try {
            while (true) {
                int pos = text.indexOf("\n\n", 0);
                if (pos == 0 || pos == -1) {
                    if (text.length() > 2)
                        res.add(text);
                    break;
                }

                String tmp = text.substring(0, pos);
                if (tmp.length() > 0)
                    res.add(tmp);

                pos += "\n\n".length();

                if (pos >= text.length())
                    break;
                text = text.substring(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Shortens text to fit maxWidth visual units and appends "...". It starts from the last space
     * at or before maxWidth - 3 and moves on word by word while the prefix up to the next space,
     * plus "...", stays under maxWidth, then cuts at the last accepted space. "hello world again"
     * with maxWidth 12 gives "hello...", because "hello world..." measures 14. With no space in
     * range it cuts hard at maxWidth - 3 characters.
     */
    public static String ellipsize(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (getVisualLength(text) <= maxWidth) {
            return text;
        }
        int cut = maxWidth - 3;
        int lastSpace = text.lastIndexOf(' ', cut);
        String shortened;
        if (lastSpace != -1) {
            while (true) {
                int nextSpace = text.indexOf(' ', lastSpace + 1);
                if (nextSpace == -1) {
                    nextSpace = text.length();
                }
                if (getVisualLength(text.substring(0, nextSpace) + "...") >= maxWidth) {
                    shortened = text.substring(0, lastSpace);
                    break;
                }
                lastSpace = nextSpace;
            }
        } else {
            shortened = text.substring(0, cut);
        }
        return new StringBuilder().append(shortened).append("...").toString();
    }

    // narrow characters count as half a character
    private static int getVisualLength(String text) {
        // The count of narrow characters is halved with integer division before it is subtracted,
        // so "ill" has 3 narrow characters and measures 3 - 1 = 2.
        return text.length() - text.replaceAll("[^iIl1\\.,']", "").length() / 2;
    }

    /**
     * Works only on "HH:mm" strings: true when compareTime is strictly earlier in the day than
     * time. "22:00" against "06:00" gives true, and equal times give false. Any other length gives
     * false, and non-numeric parts read as 0.
     */
    public static boolean isTimeAfter(String time, String compareTime) {
        if (time.length() == 5 && compareTime.length() == 5) {
            int hour = parseIntOrZero(time.substring(0, 2));
            int compareHour = parseIntOrZero(compareTime.substring(0, 2));
            if (compareHour < hour) {
                return true;
            }
            if (compareHour == hour) {
                int minute = parseIntOrZero(time.substring(3));
                if (parseIntOrZero(compareTime.substring(3)) < minute) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts every character that Character.isWhitespace accepts, tabs and newlines included; null
     * gives 0.
     */
    public static int countWhitespace(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * A day outside 1..31 becomes 1. Month lengths are not checked, so 31 passes for any month.
     */
    public static int validateDayOfMonth(int day) {
        if (day >= 1 && day <= 31) {
            return day;
        }
        return 1;
    }

    /**
     * Accepts zero-based months 0..11; anything else becomes 1.
     */
    public static int validateMonth(int month) {
        if (month >= 0 && month <= 11) {
            return month;
        }
        return 1;
    }

    /**
     * Years from 1 to 99999 pass; any other value gets the fixed fallback year.
     */
    public static int validateYear(int year) {
        if (year > 0 && year < 100000) {
            return year;
        }
        return 2000;
    }

    /**
     * Keeps everything from index 10 of dateTime, that is the time with its leading space such as
     * " 08:30:00", after the first 10 characters of newDate. A dateTime of 10 characters or fewer
     * gives just the new date.
     */
    public static String replaceDatePart(String dateTime, String newDate) {
        String timePart = dateTime.length() > 10 ? dateTime.substring(10) : "";
        return newDate.substring(0, 10) + timePart;
    }

    /**
     * Changes c itself to midnight before reading its millis.
     */
    public static long getStartOfDayMillis(Calendar c) {
        c = setStartOfDay(c);
        return c.getTimeInMillis();
    }

    /**
     * Converts "HH:mm" to US 12-hour text: "17:05" gives "5:05 PM" and "00:30" gives "12:30 AM".
     * Unparsable input gives "".
     */
    public static String getFormattedTime12Hour(String time24Format) {
        String timeFormatted = "";
        try {
            Locale locale = Locale.US;
            SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm", locale);
            SimpleDateFormat format2 = new SimpleDateFormat("h:mm a", locale);
            Date dateParsed = new Date();
            dateParsed = parseFormat.parse(time24Format);
            timeFormatted = format2.format(dateParsed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeFormatted == null ? "" : timeFormatted;
    }

    /**
     * Formats cal's instant in the default zone rather than cal's own zone, because the formatter
     * keeps the default zone.
     */
    public static String get12HourClockFormat(Calendar cal) {
        Date d = new Date();
        d.setTime(cal.getTimeInMillis());
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        return nullToEmpty(format.format(d));
    }

    /**
     * Picks the pattern by length: exactly 10 characters means date only. Everything else,
     * including null read as "", gets the date-time pattern.
     */
    public static String getDatePattern(String dateTime) {

        dateTime = (nullToEmpty(dateTime));
        if (dateTime.length() == 10)
            return "yyyy-MM-dd";
        else
            return "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * Null or non-numeric text, including surrounding spaces or a decimal point, gives 0.
     */
    public static int parseIntOrZero(String str) {
        int res = 0;
        if (str == null)
            return 0;
        try {
            res = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * A failure gives -1, so a parsed 0 stays distinct from a failure.
     */
    public static long parseLongOrMinusOne(String str) {
        try {
            long l = Long.parseLong(str);
            return l;
        } catch (Exception e) {
        }
        return -1;
    }

    public static long parseLongOrZero(String str) {
        try {
            long l = Long.parseLong(str);
            return l;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static double parseDoubleOrZero(String str) {
        try {
            double d = Double.parseDouble(str);
            return d;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * Moves c forward to the last day of its week and returns it, leaving the time of day as it
     * is. With mondayStart the week ends on Sunday: Monday moves 6 days and Saturday 1, while
     * Sunday stays. Otherwise the week ends on Saturday: Sunday moves 6 days and Friday 1, while
     * Saturday stays.
     */
    public static Calendar moveToWeekEnd(Calendar c, boolean mondayStart) {
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (!mondayStart) {
            if (mondayStart) {

            } else {
                if (dayOfWeek == Calendar.SUNDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 6);
                } else if (dayOfWeek == Calendar.MONDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 5);

                } else if (dayOfWeek == Calendar.TUESDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 4);

                } else if (dayOfWeek == Calendar.WEDNESDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 3);

                } else if (dayOfWeek == Calendar.THURSDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 2);

                } else if (dayOfWeek == Calendar.FRIDAY) {
                    c.add(Calendar.DAY_OF_MONTH, 1);

                }
            }
        } else {
            if (dayOfWeek == Calendar.SUNDAY) {
            } else if (dayOfWeek == Calendar.MONDAY) {
                c.add(Calendar.DAY_OF_MONTH, 6);

            } else if (dayOfWeek == Calendar.TUESDAY) {
                c.add(Calendar.DAY_OF_MONTH, 5);

            } else if (dayOfWeek == Calendar.WEDNESDAY) {
                c.add(Calendar.DAY_OF_MONTH, 4);

            } else if (dayOfWeek == Calendar.THURSDAY) {
                c.add(Calendar.DAY_OF_MONTH, 3);

            } else if (dayOfWeek == Calendar.FRIDAY) {
                c.add(Calendar.DAY_OF_MONTH, 2);

            } else if (dayOfWeek == Calendar.SATURDAY) {
                c.add(Calendar.DAY_OF_MONTH, 1);

            }
        }

        return c;
    }

    /**
     * Moves c back to the first day of its week, leaving the time of day as it is. The first day
     * is Monday when mondayStart is set, so Sunday goes back 6 days; otherwise it is Sunday, so
     * Saturday goes back 6. A day already at the start stays put.
     */
    public static Calendar moveToWeekStart(Calendar c, boolean mondayStart) {
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        if (mondayStart) {
            if (dayOfWeek == Calendar.SUNDAY) {
                c.add(Calendar.DAY_OF_MONTH, -6);
            } else if (dayOfWeek == Calendar.MONDAY) {

            } else if (dayOfWeek == Calendar.TUESDAY) {
                c.add(Calendar.DAY_OF_MONTH, -1);

            } else if (dayOfWeek == Calendar.WEDNESDAY) {
                c.add(Calendar.DAY_OF_MONTH, -2);

            } else if (dayOfWeek == Calendar.THURSDAY) {
                c.add(Calendar.DAY_OF_MONTH, -3);

            } else if (dayOfWeek == Calendar.FRIDAY) {
                c.add(Calendar.DAY_OF_MONTH, -4);

            } else if (dayOfWeek == Calendar.SATURDAY) {
                c.add(Calendar.DAY_OF_MONTH, -5);

            }

        } else {

            if (dayOfWeek == Calendar.SUNDAY) {
            } else if (dayOfWeek == Calendar.MONDAY) {
                c.add(Calendar.DAY_OF_MONTH, -1);

            } else if (dayOfWeek == Calendar.TUESDAY) {
                c.add(Calendar.DAY_OF_MONTH, -2);

            } else if (dayOfWeek == Calendar.WEDNESDAY) {
                c.add(Calendar.DAY_OF_MONTH, -3);

            } else if (dayOfWeek == Calendar.THURSDAY) {
                c.add(Calendar.DAY_OF_MONTH, -4);

            } else if (dayOfWeek == Calendar.FRIDAY) {
                c.add(Calendar.DAY_OF_MONTH, -5);

            } else if (dayOfWeek == Calendar.SATURDAY) {
                c.add(Calendar.DAY_OF_MONTH, -6);

            }
        }

        return c;
    }

    /**
     * Sets c to local midnight in place and returns the same object.
     */
    public static Calendar setStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Calendar setFirstDayOfMonth(Calendar c) {

        c.set(Calendar.DAY_OF_MONTH, 1);

        return setStartOfDay(c);
    }

    public static Calendar getStartOfMonth() {

        return setFirstDayOfMonth(Calendar.getInstance());
    }

    public static Calendar getEndOfMonth() {

        return setLastDayOfMonth(Calendar.getInstance());
    }

    /**
     * getActualMaximum gives 28, 29, 30 or 31 for the calendar's own month and year, so leap years
     * are handled.
     */
    public static Calendar setLastDayOfMonth(Calendar cal) {

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return setEndOfDay(cal);
    }

    /**
     * Sets c to the last millisecond of its day in place; patterns without milliseconds show
     * 23:59:59.
     */
    public static Calendar setEndOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }

    /**
     * Returns day 1 of the current year at local midnight.
     */
    public static Calendar getStartOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return setStartOfDay(cal);
    }

    public static Calendar getEndOfYear() {
        Calendar cal = Calendar.getInstance();
        return setToYearEnd(cal);
    }

    /**
     * Finds the last day of the year through getActualMaximum (365 or 366), then sets
     * 23:59:59.999; it gives the same result as setLastDayOfYear.
     */
    public static Calendar setToYearEnd(Calendar cal) {

        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        cal = setEndOfDay(cal);
        return cal;
    }

    public static Calendar setLastDayOfYear(Calendar cal) {

        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        return setEndOfDay(cal);
    }

    public static Calendar setStartOfYear(Calendar cal) {

        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal = setStartOfDay(cal);
        return cal;
    }

    /**
     * Counts whole days in the absolute gap, rounded down: 36 hours gives 1 and 47 hours gives 1,
     * whatever the order of the arguments. The division is already integer division, so Math.floor
     * receives a whole number.
     */
    public static int getDaysDifference(long start, long end) {
        long dif = 0;
        if (start > end)
            dif = start - end;
        else
            dif = end - start;

        long dayLength = 86400000;

        long sum = (long) Math.floor(dif / dayLength);
        return (int) sum;
    }

    /**
     * Number of whole days between the start of the days of two calendar objects
     */
    public static int getDaysDifferenceCalendars(Calendar start, Calendar end) {
        // Works on copies so the callers' calendars keep their times; the copies take the default
        // zone.
        Calendar calStart = copyCalendar(start);
        Calendar calEnd = copyCalendar(end);

        calStart = setStartOfDay(calStart);
        calEnd = setStartOfDay(calEnd);

        long startMillis = calStart.getTimeInMillis();
        long endMillis = calEnd.getTimeInMillis();

        // 23:00 on one day and 01:00 on the next are two hours apart but on different calendar
        // days, so the result is 1.
        return getDaysDifference(startMillis, endMillis);
    }

    /**
     * Parses with the given pattern and compares the year and day of year with today's. Null or
     * empty input is replaced by the fixed fallback date-time, which parses only with a pattern
     * that accepts it. A parse failure becomes now and so reports true.
     */
    public static boolean isSameDayAsString(String dateTimeStr,
                                            String orgDatePattern) {
        Calendar c = Calendar.getInstance();

        SimpleDateFormat dateQuickReminderFormatter = new SimpleDateFormat(orgDatePattern);
        Date dateQuickReminderVal = new Date();
        try {
            if (dateTimeStr == null || dateTimeStr.length() <= 0)
                dateTimeStr = "2010-01-01 00:00:00";
            dateQuickReminderVal = (Date) dateQuickReminderFormatter.parse(dateTimeStr);
        } catch (ParseException e) {
            dateQuickReminderVal = new Date();
            e.printStackTrace();
        }

        Calendar comparison = Calendar.getInstance();
        comparison.setTime(dateQuickReminderVal);

        int currentDayOfMonth = c.get(Calendar.DAY_OF_YEAR);
        int currentYear = c.get(Calendar.YEAR);

        int comparedDay = comparison.get(Calendar.DAY_OF_YEAR);
        int comparedYear = comparison.get(Calendar.YEAR);
        if (currentYear == comparedYear && currentDayOfMonth == comparedDay)
            return true;
        else
            return false;
    }

    /**
     * Tests whether two strings in the same pattern fall on the same day. Each null, empty or
     * unparsable side is handled as in isSameDayAsString, so two unparsable strings both become
     * now and compare as equal.
     */
    public static boolean isSameDayStrings(String str1, String str2,
                                           String pattern) {
        SimpleDateFormat dateQuickReminderFormatter = new SimpleDateFormat(pattern);
        Date dateQuickReminderVal1 = new Date();
        Date dateQuickReminderVal2 = new Date();

        try {
            if (str1 == null || str1.length() <= 0)
                str1 = "2010-01-01 00:00:00";
            dateQuickReminderVal1 = (Date) dateQuickReminderFormatter.parse(str1);
        } catch (ParseException e) {
            dateQuickReminderVal1 = new Date();
            e.printStackTrace();
        }

        try {
            if (str2 == null || str2.length() <= 0)
                str2 = "2010-01-01 00:00:00";
            dateQuickReminderVal2 = (Date) dateQuickReminderFormatter.parse(str2);
        } catch (ParseException e) {
            dateQuickReminderVal2 = new Date();
            e.printStackTrace();
        }

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(dateQuickReminderVal1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(dateQuickReminderVal2);

        int comparison1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int comparison2 = calendar2.get(Calendar.DAY_OF_YEAR);

        int comparedYear1 = calendar1.get(Calendar.YEAR);
        int comparedYear2 = calendar2.get(Calendar.YEAR);
        return (comparedYear1 == comparedYear2 && comparison1 == comparison2);
    }

    /**
     * Checks an inclusive range from local midnight to 23:59:59.999 today.
     */
    public static boolean isTodayMillis(long time) {

        Calendar cal = Calendar.getInstance();
        cal = setStartOfDay(cal);
        long startOfDay = cal.getTimeInMillis();
        cal = setEndOfDay(cal);
        long endOfDay = cal.getTimeInMillis();

        return (time >= startOfDay && time <= endOfDay);
    }

    /**
     * Checks an inclusive range over the current local year.
     */
    public static boolean isThisYearMillis(long time) {

        Calendar cal = setStartOfYear(Calendar.getInstance());
        long startOfYear = cal.getTimeInMillis();
        // startOfYear is read before setLastDayOfYear moves the same calendar, which is why the
        // two bounds differ.
        long endOfYear = setLastDayOfYear(cal).getTimeInMillis();

        return (time >= startOfYear && time <= endOfYear);
    }

    /**
     * True only when the instant is strictly after the current time.
     */
    public static boolean isInFuture(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return Calendar.getInstance().before(cal);
    }

    /**
     * Matches today's year and day of year in the default zone.
     */
    public static boolean isToday(int year, int dayOfYear) {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        return year == currentYear && dayOfYear == currentDayOfYear;
    }

    public static boolean isCalendarToday(Calendar comparison) {
        Calendar c = Calendar.getInstance();
        int currentDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int currentYear = c.get(Calendar.YEAR);

        int comparedDay = comparison.get(Calendar.DAY_OF_YEAR);
        int comparedYear = comparison.get(Calendar.YEAR);
        return (currentYear == comparedYear && currentDayOfYear == comparedDay);

    }

    /**
     * Fixed-pattern version of isDateStringToday. A string that does not parse becomes now and
     * reports true.
     */
    public static boolean isDateStringToday(String dateTimeStr) {
        String orgDatePattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateQuickReminderFormatter = new SimpleDateFormat(orgDatePattern);
        Date dateQuickReminderVal = new Date();
        try {
            dateQuickReminderVal = (Date) dateQuickReminderFormatter.parse(dateTimeStr);
        } catch (ParseException e) {
            dateQuickReminderVal = new Date();
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(dateQuickReminderVal);

        return isCalendarToday(c);
    }

    /**
     * Sets the year and day of year on today's calendar, then passes the end of that day to
     * isFutureDay, with the flag given as its deliverFalseIfEqual.
     */
    public static boolean isDayOfYearUpcoming(int yearDB, int dayOfYearDB,
                                              boolean addTodayToFuture) {
        Calendar dbDate = Calendar.getInstance();
        dbDate.set(Calendar.YEAR, yearDB);
        dbDate.set(Calendar.DAY_OF_YEAR, dayOfYearDB);
        dbDate = setEndOfDay(dbDate);
        return isFutureDay(dbDate, addTodayToFuture);
    }

    /**
     * month is zero-based; the time fields are then moved to the end of that day.
     */
    public static boolean isDateUpcoming(int year, int month, int dayOfMonth,
                                         boolean addTodayToFuture) {
        Calendar dbDate = Calendar.getInstance();
        dbDate.set(year, month, dayOfMonth);
        dbDate = setEndOfDay(dbDate);
        return isFutureDay(dbDate, addTodayToFuture);
    }

    /**
     * Works on a copy, so the argument is not changed. The day counts as in the future when its
     * last millisecond is not before now, which includes today. When deliverFalseIfEqual is true,
     * today itself gives false.
     */
    public static boolean isFutureDay(Calendar dbDateSubmit,
                                      boolean deliverFalseIfEqual) {
        Calendar dbDate = copyCalendar(dbDateSubmit);
        dbDate = setEndOfDay(dbDate);
        int yearDB = dbDate.get(Calendar.YEAR);
        int dayOfYearDB = dbDate.get(Calendar.DAY_OF_YEAR);

        Calendar cal = Calendar.getInstance();
        int index = cal.get(Calendar.DAY_OF_YEAR);
        int yearNow = cal.get(Calendar.YEAR);

        boolean future = dbDate.before(cal) == false;
        if (deliverFalseIfEqual) {
            future = future && !(dayOfYearDB == index && yearDB == yearNow);
        }

        return future;

    }

    /**
     * Turns iCalendar date or date-time text into "yyyy-MM-dd HH:mm:ss", splitting on "T". One
     * part is a date at 00:00:00, and two parts are a date and a time. More than two parts leave
     * both empty, so the result is a single space. An 8-digit date gets dashes added. A
     * 7-character time such as "170000Z" becomes "17:00:00", keeping the hour and minute and
     * setting seconds to 00. Other time lengths pass through unchanged, and null or empty input
     * gives "".
     */
    public static String parseIcsDateTime(String inputCal) {

        String datePart;
        String timePart;
        String orgLine;
        if (inputCal != null && inputCal.length() != 0) {
            String[] lineParts = inputCal.split("T");
            if (lineParts.length == 1) {
                datePart = lineParts[0];
                timePart = "00:00:00";
            } else if (lineParts.length == 2) {
                datePart = lineParts[0];
                timePart = lineParts[1];
            } else {
                datePart = "";
                timePart = "";
            }

            try {
                // An 8-digit date becomes 10 characters here, so the 10-character branch below
                // also runs and handles the 13- and 18-character time forms for compact dates too.
                if (datePart.length() == 8) {
                    String year1 = datePart.substring(0, 4);
                    String month1 = datePart.substring(4, 6);
                    String day1 = datePart.substring(6, 8);
                    StringBuffer sbDate = new StringBuffer();
                    sbDate.append(year1);
                    sbDate.append("-");
                    sbDate.append(month1);
                    sbDate.append("-");
                    sbDate.append(day1);
                    datePart = sbDate.toString();

                    if (timePart.length() == 7) {
                        String t = timePart.substring(0, 4); // 1700 Z
                        String hour1 = t.substring(0, 2);
                        String minute1 = t.substring(2, 4);
                        StringBuffer sbTime = new StringBuffer();
                        sbTime.append(hour1);
                        sbTime.append(":");
                        sbTime.append(minute1);
                        sbTime.append(":00");
                        timePart = sbTime.toString();
                    }
                }
                if (datePart.length() == 10) {
                    // yyyy-MM-dd

                    if (timePart.length() == 7) {
                        String t = timePart.substring(0, 4); // 1700 Z
                        String hour1 = t.substring(0, 2);
                        String minute1 = t.substring(2, 4);
                        StringBuffer sbTime = new StringBuffer();
                        sbTime.append(hour1);
                        sbTime.append(":");
                        sbTime.append(minute1);
                        sbTime.append(":00");
                        timePart = sbTime.toString();

                    } else if (timePart.length() == 13) { // 09:15:00.000Z
                        // Keeps "HH:mm:ss" and drops the fraction and the trailing Z.
                        timePart = timePart.substring(0, 8);
                    } else if (timePart.length() == 18) {

                        // An 18-character time carries a numeric offset after the fraction, as in
                        // "09:15:00.000+02:00". Only the two hour digits of the offset are used,
                        // and its minutes are ignored. applyTimeZoneOffset subtracts a "+" offset
                        // and adds a "-" offset, so +02:00 turns 09:15:00 into 07:15:00.
                        String[] plusSplit = timePart.split("\\+");
                        timePart = timePart.substring(0, 8);
                        if (plusSplit.length == 2) {
                            // has '+'
                            String offsetStr = plusSplit[1];
                            try {
                                int offset = Integer.parseInt(offsetStr.substring(0, 2));
                                String s = applyTimeZoneOffset(datePart, timePart, offset, true);
                                return s;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // has '-'
                            String[] minusSplit = plusSplit[0].split("-");
                            // Splitting on "-" finds the offset because the time text itself
                            // contains no dashes.
                            if (minusSplit.length == 2) {
                                String offsetStr = minusSplit[1];
                                try {
                                    int offset = Integer.parseInt(offsetStr.substring(0, 2));
                                    String s = applyTimeZoneOffset(datePart, timePart, offset, false);
                                    return s;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Forms not handled above are joined as they stand. Slicing past the end of a part
                // that is too short falls back to the fixed date-time string.
                StringBuffer sbDateTime = new StringBuffer();
                sbDateTime.append(datePart);
                sbDateTime.append(" ");
                sbDateTime.append(timePart);
                orgLine = sbDateTime.toString();

            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                orgLine = "2010-01-01 00:00:00";
            }
            return orgLine;
        } else {
            return "";
        }
    }

    /**
     * Only an exact 10-character date with an 8-character time is shifted; anything else is joined
     * unchanged. Parsing and formatting both use the default zone, so the shift is exactly offset
     * clock hours and carries over midnight: 01:00:00 plus 2 becomes 23:00:00 on the previous day.
     */
    private static String applyTimeZoneOffset(String datePart, String timePart,
                                              int offset, boolean plus) {
        if (datePart != null && timePart != null && datePart.length() == 10
                && timePart.length() == 8) {
            String tmpSource = datePart + " " + timePart;
            Calendar sourceDate = parseCalendar(tmpSource, "yyyy-MM-dd HH:mm:ss", false);
            int hours = offset;
            try {
                if (plus) {
                    sourceDate.add(Calendar.HOUR_OF_DAY, hours * -1);
                } else {
                    sourceDate.add(Calendar.HOUR_OF_DAY, hours);
                }
                String datetimeFinal = formatCalendar(sourceDate, "yyyy-MM-dd HH:mm:ss");

                return datetimeFinal;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return datePart + " " + timePart;
    }

    /**
     * Adds to a decimal number held as text, so "41" plus 1 gives "42"; text that does not parse
     * comes back unchanged.
     */
    public static String addToNumericString(String input, long nAdd) {
        String tmp = input;
        try {
            tmp = Long.toString((Long.parseLong(input) + nAdd));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * The returned calendar uses the default zone even when the text was read as GMT; only the
     * instant carries over.
     */
    public static Calendar parseCalendar(String date, String pattern, boolean isUTC) {
        Date d = parseDate(date, pattern, isUTC);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Null or empty input and parse failures give the current time instead of an error.
     */
    public static Date parseDate(String date, String pattern, boolean isUTC) {
        if (date == null || date.length() == 0) {
            return new Date();
        }

        SimpleDateFormat df = new SimpleDateFormat(pattern);
        Date d = new Date();
        if (isUTC) {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        try {
            d = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Gives the absolute gap in milliseconds between two local "yyyy-MM-dd HH:mm:ss" strings; a
     * side that fails to parse becomes now.
     */
    public static long dateDiffMillis(String datetime1, String datetime2) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat df1 = new SimpleDateFormat(pattern);
        Date d1 = new Date();
        try {
            d1 = df1.parse(datetime1);
        } catch (ParseException e) {
            d1 = new Date();
            e.printStackTrace();
        }

        Date d2 = new Date();
        try {
            d2 = df1.parse(datetime2);
        } catch (ParseException e) {
            d2 = new Date();
            e.printStackTrace();
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);

        long time1 = cal1.getTimeInMillis();
        long time2 = cal2.getTimeInMillis();
        long dif = 0;
        if (time1 > time2) {
            dif = time1 - time2;
        } else {
            dif = time2 - time1;
        }

        return dif;
    }

    /**
     * Formats in the default zone, whatever zone cal carries; formatCalendarPattern does the same.
     */
    public static String formatCalendar(Calendar cal, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(cal.getTime());
    }

    public static String formatCalendarPattern(Calendar cal, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(cal.getTime());
    }

    /**
     * Formats the current time in GMT when removeTimeZoneOffset is true, otherwise in the default
     * zone.
     */
    public static String formatCurrentDate(String datePattern, boolean removeTimeZoneOffset) {

        SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
        if (removeTimeZoneOffset)
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date d = new Date();
        return formatter.format(d);
    }

    /**
     * Sets cal to local midnight in place, then writes that moment in GMT, logging the text before
     * and after the conversion.
     */
    public static String getUTCDateBeginningOfDay(Calendar cal) {
        String s = formatCalendar(setStartOfDay(cal), "yyyy-MM-dd HH:mm:ss");
        logMessage("getUTCDateBeginningOfDay " + s);
        s = reformatDateStringUtc(s, "yyyy-MM-dd HH:mm:ss");
        logMessage("getUTCDateBeginningOfDay " + s);
        return s;

    }

    /**
     * Follows the same rules as splitParagraphs with any separator. Text with no separator comes
     * back as one entry, and a rest that begins with the separator is kept whole. A final piece of
     * two characters or fewer is dropped: "a;b;ccc" split on ";" gives [a, b, ccc], while "a;b;cc"
     * gives [a, b].
     */
    public static List<String> splitString(String content, String separator) {
        List<String> res = new ArrayList<String>();
        if (content == null)
            return res;

        int sepLen = separator.length();

        int iSep = content.indexOf(separator, 0);
        if (iSep == -1) {
            res.add(content); // no separator found
            return res;
        }

        try {
            while (true) {
                iSep = content.indexOf(separator, 0);
                if (iSep == 0 || iSep == -1) {
                    if (content.length() > 2)
                        res.add(content);
                    break;
                }

                String tmp = content.substring(0, iSep);
                if (tmp.length() > 0)
                    res.add(tmp);

                iSep += sepLen;

                if (iSep >= content.length())
                    break;
                content = content.substring(iSep);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Numbers the week using the chosen first weekday. minimalDaysInFirstWeek stays as the locale
     * sets it, so which week counts as week 1 follows the locale's rule.
     */
    public static int getWeekOfYear(Calendar cal, boolean startWeekOnMonday) {
        Calendar c = copyCalendar(cal);

        if (startWeekOnMonday) {
            c.setFirstDayOfWeek(Calendar.MONDAY);
        } else {

            c.setFirstDayOfWeek(Calendar.SUNDAY);
        }
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Copies only the instant; the new calendar has the default zone and locale settings, not
     * cal's.
     */
    public static Calendar copyCalendar(Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(cal.getTimeInMillis());
        return c;
    }

    /**
     * Parses date, shifts it by whole days and returns one field. The month is zero-based, and the
     * weekday runs from 1 for Sunday to 7 for Saturday. An unknown resultType gives 0.
     */
    public static int getShiftedDatePart(String date, String resultType,
                                         String pattern, int daysShift) {

        Calendar cal = parseCalendar(date, pattern, false);
        cal.add(Calendar.DAY_OF_MONTH, daysShift);
        if (resultType.equals("year")) {
            return cal.get(Calendar.YEAR);
        } else if (resultType.equals("month")) {
            return cal.get(Calendar.MONTH);
        } else if (resultType.equals("day")) {
            return cal.get(Calendar.DAY_OF_MONTH);
        } else if (resultType.equals("weekday")) {
            return cal.get(Calendar.DAY_OF_WEEK);
        }

        return 0;
    }

    /**
     * With isUTC, fields such as hour and day are read in GMT; the instant is the same either way.
     */
    public static Calendar calendarFromMillis(long timeInMillis, boolean isUTC) {
        Calendar cal = Calendar.getInstance();
        if (isUTC) {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        cal.setTimeInMillis(timeInMillis);
        return cal;
    }

    /**
     * Collects day-of-week numbers from start onward, one per day, while the current day is still
     * before end, up to seven entries. A start of Monday 10:00 and an end of Wednesday 09:00 give
     * [2, 3, 4]: Wednesday 10:00 is added before the loop sees that it is past end. A start at or
     * after end gives only its own weekday.
     */
    public static List<Integer> getWeekdaysBetween(Calendar start,
                                                   Calendar end) {
        List<Integer> res = new ArrayList<Integer>();
        Calendar tmp = copyCalendar(start);

        while (true) {
            int dayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
            res.add(dayOfWeek);

            if (tmp.before(end) && res.size() < 7) {
                tmp.add(Calendar.DAY_OF_WEEK, 1);
            } else
                break;
        }
        return res;
    }

    /**
     * Builds an OR of column tests, one per weekday number: [MONDAY, FRIDAY] gives
     * "isRoutineMo='true'  OR isRoutineFr='true' ". A number that is not a weekday adds an empty
     * term between the ORs, and an empty list gives "".
     */
    public static String buildRoutineDayClause(List<Integer> listDaysOfWeek) {
        StringBuffer sb = new StringBuffer();
        int count = listDaysOfWeek.size();
        for (int k = 0; k < count; k++) {
            int nDay = listDaysOfWeek.get(k);
            String tmp = "";
            if (nDay == Calendar.MONDAY) {
                tmp = "isRoutineMo='true' ";
            } else if (nDay == Calendar.TUESDAY) {
                tmp = "isRoutineTu='true' ";
            } else if (nDay == Calendar.WEDNESDAY) {
                tmp = "isRoutineWe='true' ";
            } else if (nDay == Calendar.THURSDAY) {
                tmp = "isRoutineTh='true' ";
            } else if (nDay == Calendar.FRIDAY) {
                tmp = "isRoutineFr='true' ";
            } else if (nDay == Calendar.SATURDAY) {
                tmp = "isRoutineSa='true' ";
            } else if (nDay == Calendar.SUNDAY) {
                tmp = "isRoutineSu='true' ";
            }

            sb.append(tmp);
            if (k < count - 1) {
                tmp = " OR ";
                sb.append(tmp);
            }

        }
        return sb.toString();
    }

    /**
     * Starts from the current time and sets every date and time field here. Milliseconds are
     * zeroed after the addition. Out-of-range values roll over because Calendar is lenient by
     * default, so minute 75 becomes 15 minutes past the next hour.
     */
    public static Calendar buildCalendar(int year, int month, int dayOfMonth,
                                         int hourOfDay, int minute, int seconds, int minutesToAdd) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);

        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, seconds);
        if (minutesToAdd > 0)
            c.add(Calendar.MINUTE, minutesToAdd);

        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills in the image size; the
     * second decodes the pixels at the chosen sample size. If the flag were not reset, the second
     * call would also return no bitmap.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Takes the sample factor from the smaller side's ratio: a 4000x3000 image with a 1000x1000
     * request uses round(3000 / 1000) = 3. Images within the request keep 1. A very narrow image
     * can round to 0, which BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public static boolean isValueOne(int actual) {
        return actual == 1;
    }

    /**
     * Non-numbers count as 0 and so give false.
     */
    public static boolean isParsedValueOne(String actual) {
        int parsed = 0;
        try {
            parsed = Integer.parseInt(actual);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValueOne(parsed);
    }

    /**
     * Converts a local "HH:mm" to GMT "HH:mm" by attaching today's GMT date and reading the result
     * as local time, so "09:30" in UTC+2 gives "07:30". Empty input gives the date-time fallback,
     * and a parse failure gives "07:00".
     */
    public static String formatTimeOfDay(String hourMinute) {

        if (hourMinute.length() == 0)
            return "2010-01-01 00:00:00";
        Date d = new Date();
        String currentDayDate = formatCurrentDate("yyyy-MM-dd", true);

        StringBuffer sbFake = new StringBuffer();
        sbFake.append(currentDayDate);
        sbFake.append(" ");
        sbFake.append(hourMinute);
        sbFake.append(":00");
        String fake = sbFake.toString();

        SimpleDateFormat formatterTmp;
        Date dateTmp = new Date();
        formatterTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateTmp = (Date) formatterTmp.parse(fake);
        } catch (ParseException e) {
            e.printStackTrace();
            return "07:00";
        }
        formatterTmp = new SimpleDateFormat("HH:mm");
        formatterTmp.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateNewString = formatterTmp.format(dateTmp);

        return dateNewString;

    }

    /**
     * Reverses formatTimeOfDay: a GMT "HH:mm" on today's GMT date is written in local time, so
     * "07:30" gives "09:30" in UTC+2. Null gives the date-time fallback and empty input gives
     * "07:00". A parse failure formats the current local time.
     */
    public static String formatTimeOfDayUtc(String hourMinute) {

        if (hourMinute == null)
            return "2010-01-01 00:00:00";
        if (hourMinute.length() == 0)
            return "07:00";
        Date d = new Date();
        String currentDayDate = formatCurrentDate("yyyy-MM-dd", true);

        StringBuffer sbFake = new StringBuffer();
        sbFake.setLength(0);
        sbFake.append(currentDayDate);
        sbFake.append(" ");
        sbFake.append(hourMinute);
        sbFake.append(":00");
        String fake = sbFake.toString();

        SimpleDateFormat formatterTmp;
        Date dateTmp = new Date();
        formatterTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatterTmp.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            dateTmp = (Date) formatterTmp.parse(fake);
        } catch (ParseException e) {
            e.printStackTrace();
            dateTmp = new Date();
        }
        formatterTmp = new SimpleDateFormat("HH:mm");

        String dateNewString = formatterTmp.format(dateTmp);
        return dateNewString;

    }

    /**
     * Sets both the parsed date and today to noon, so only the day counts: true when dateTime
     * falls today or later, false for earlier days. With excludeToday, today gives false.
     * Unparsable text becomes today.
     */
    public static boolean isDateAtOrAfterNoon(String dateTime, String pattern, boolean excludeToday) {
        if (dateTime == null)
            return false;
        Date d = new Date();
        SimpleDateFormat dateHeaderFormatter = new SimpleDateFormat(pattern);
        Date dateHeaderValue = d;
        try {
            dateHeaderValue = (Date) dateHeaderFormatter.parse(dateTime);
        } catch (ParseException e) {
            dateHeaderValue = new Date();
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(dateHeaderValue);

        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Calendar cNoon = Calendar.getInstance();
        cNoon.set(Calendar.HOUR_OF_DAY, 12);
        cNoon.set(Calendar.MINUTE, 0);
        cNoon.set(Calendar.SECOND, 0);
        cNoon.set(Calendar.MILLISECOND, 0);

        if (c.before(cNoon)) {
            return false;
        } else {
            if (!excludeToday) {
                return true;
            } else {
                if (c.equals(cNoon)) {
                    return false;
                } else {
                    return true;
                }
            }
        }

    }

    /**
     * Builds today at hours:minutes:00 and compares it with now, formatted to the second, with
     * both sides local; the result is true when that time is now or later. At 10:00:30, a time of
     * 10:00 gives false.
     */
    public static boolean isTimeTodayUpcoming(int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.HOUR_OF_DAY, hours);
        String sbTmp = formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
        String tmpTomorrow = formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);

        boolean ret = DateTimeUtils.isDateStringNotBefore(tmpTomorrow, sbTmp, "yyyy-MM-dd HH:mm:ss");
        return ret;
    }

    /**
     * Sets the local fields, with month zero-based, then subtracts the offset in minutes: 10:00
     * with 120 gives 08:00, and with -60 gives 11:00. Formatting uses the default zone.
     */
    public static String formatWithMinuteOffset(int year, int month, int day,
                                                int hour, int minute, int second, int timeZoneOffsetInMinutes, String patternResult) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, second);

        cal.add(Calendar.MINUTE, timeZoneOffsetInMinutes * -1);

        SimpleDateFormat format = new SimpleDateFormat(patternResult);
        return format.format(cal.getTime());
    }

    /**
     * Formats the given local fields in patternResult; month is zero-based.
     */
    public static String formatCalendarFields(int year, int month, int day,
                                              int hour, int minute, int second, String patternResult) {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month, day, hour, minute, second);
        SimpleDateFormat format = new SimpleDateFormat(patternResult);
        return format.format(cal.getTime());
    }

    /**
     * Reads oldDate as local "yyyy-MM-dd HH:mm:ss" and writes it in GMT using datePattern. In
     * UTC+2, local 00:00 comes out as 22:00 of the previous day. Empty input gives the date-time
     * fallback. A local "HH:mm" asked as "HH:mm" is converted by formatTimeOfDay; other parse
     * failures return a fixed fallback for the known patterns, and format the current time for
     * any other pattern.
     */
    public static String reformatDateStringUtc(String oldDate,
                                               String datePattern) {
        if (!isNotEmpty(oldDate)) {
            return "2010-01-01 00:00:00";
        }
        SimpleDateFormat formatterTmp;
        Date dateTmp = new Date();
        formatterTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateTmp = (Date) formatterTmp.parse(oldDate);
        } catch (ParseException e) {
            if (datePattern.equals("yyyy-MM-dd HH:mm:ss")) {
                return "2010-01-01 00:00:00";
            } else if (datePattern.equals("yyyy-MM-dd")) {
                return "2011-01-01";

            } else if (datePattern.equals("HH:mm")) {
                return formatTimeOfDay(oldDate);
            } else {
                e.printStackTrace();
            }
        }

        formatterTmp = new SimpleDateFormat(datePattern);
        formatterTmp.setTimeZone(TimeZone.getTimeZone("GMT"));

        String dateNewString = formatterTmp.format(dateTmp);
        return dateNewString;
    }

    /**
     * Null gives the date-time fallback. Empty input gives the date-time fallback for that pattern
     * and the date-only fallback for any other. The text is read as GMT and written locally, so
     * "22:00:00" GMT reads as 00:00:00 on the next day in UTC+2. Unparsable text becomes now.
     */
    public static String reformatDateStringFromUtc(String utcDate,
                                                   String datePattern) {
        if (utcDate == null) {
            return "2010-01-01 00:00:00";
        }
        if (utcDate.length() == 0) {
            if (datePattern.equals("yyyy-MM-dd HH:mm:ss")) {
                return "2010-01-01 00:00:00";
            }
            return "2011-01-01";
        }
        SimpleDateFormat formatterTmp;
        Date dateTmp = new Date();
        formatterTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatterTmp.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            dateTmp = (Date) formatterTmp.parse(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
            dateTmp = new Date();
        }

        formatterTmp = new SimpleDateFormat(datePattern);
        return formatterTmp.format(dateTmp);
    }

    /**
     * Parses both strings as local "yyyy-MM-dd HH:mm:ss" and sets them to noon, so only the days
     * are compared. The result is true when laterDate's day is not before earlierDate's, and with
     * dateNotEqual the same day gives false. Empty or unparsable text becomes today.
     */
    public static boolean isDateOnOrAfter(String earlierDate, String laterDate,
                                          String pattern, boolean dateNotEqual) {

        Calendar c1 = parseCalendar(laterDate, "yyyy-MM-dd HH:mm:ss", false);
        c1.set(Calendar.HOUR_OF_DAY, 12);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);

        Calendar c2 = parseCalendar(earlierDate, "yyyy-MM-dd HH:mm:ss", false);
        c2.set(Calendar.HOUR_OF_DAY, 12);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        if (c1.before(c2)) {
            return false;
        } else {
            if (!dateNotEqual) {
                return true;
            } else if (!c1.equals(c2)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Each call starts a new plain thread; a null Runnable is ignored, and nothing keeps track of
     * the thread.
     */
    public static void runInBackground(Runnable r) {
        if (r == null)
            return;
        new Thread(r).start();
    }

    /**
     * Writes a local date or date-time as compact iCalendar text: yyyyMMdd, then "T", hour and
     * minute, "00" for seconds, and a closing "Z". The fields are read in the default zone with no
     * conversion. Exactly 10 characters means date only and gives "T000000Z". Any other length is
     * parsed as a date-time, and a failure uses now.
     */
    public static String formatIcalDateTime(String dateTimeSource) {
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        String pattern = "yyyy-MM-dd";
        if (dateTimeSource.length() != 10) {
            pattern = pattern + " HH:mm:ss";
        }
        Calendar c = parseCalendar(dateTimeSource, pattern, false);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        String monthStr = Integer.toString(month + 1); // +1 because January has index '0'
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        String dayStr = Integer.toString(day);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        String hourStr = Integer.toString(hour);
        if (hourStr.length() == 1) {
            hourStr = "0" + hourStr;
        }
        String minuteStr = Integer.toString(minute);
        if (minuteStr.length() == 1) {
            minuteStr = "0" + minuteStr;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(year));
        sb.append(monthStr);
        sb.append(dayStr);
        sb.append("T");
        sb.append(hourStr);
        sb.append(minuteStr);
        sb.append("00");
        sb.append("Z");
        return sb.toString();
    }

    /**
     * Concatenates the lines with their line breaks removed, so "a\nb" reads as "ab".
     */
    public static String readStream(InputStream is, String encoding)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                encoding));
        StringBuilder builder = new StringBuilder();

        while (true) {
            String line = reader.readLine();
            if (line == null) // end of stream
                break;

            builder.append(line);

        }
        return builder.toString();
    }

    /**
     * An hour above 18 means 19:00 or later, so 18:59 on a weekday gives false. Saturday and
     * Sunday give true at any hour.
     */
    public static boolean isWeekendOrEvening() {
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.HOUR_OF_DAY) > 18)
            return true;
        else {
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SUNDAY
                    || dayOfWeek == Calendar.SATURDAY)
                return true;
        }
        return false;
    }

    /**
     * Values 1..31 pass. Anything out of range, or non-numeric text read as 0, gives -1;
     * parseDayOfMonth behaves the same way.
     */
    public static int getDayIndex(String remDay) {
        int day = parseIntOrZero(remDay);
        if (day > 0 && day < 32) {
            return day;
        }
        return -1;
    }

    public static int parseDayOfMonth(String remDay) {
        int day = parseIntOrZero(remDay);
        if (day > 0 && day < 32) {
            return day;
        }
        return -1;
    }

    /**
     * Years from 1901 to 9998 pass; anything else, including non-numbers, gives -1.
     */
    public static int getYear(String remYear) {
        int year = parseIntOrZero(remYear);
        if (year > 1900 && year < 9999) {
            return year;
        }
        return -1;
    }

    // ---- names the callers use for the members above ----

    /** A UTC "yyyy-MM-dd HH:mm:ss" string in local time, written with pattern. */
    public static String convertUtcDateToPattern(String utcDate, String pattern) {
        return reformatDateStringFromUtc(utcDate, pattern);
    }

    /**
     * Gives the same result as convertUtcDateToPattern.
     */
    public static String utcToLocal(String utcDate, String pattern) {
        return reformatDateStringFromUtc(utcDate, pattern);
    }

    /**
     * The int offset is widened to long for getJulianDay.
     */
    public static int toJulianDay(long millis, int gmtOffsetSeconds) {
        return getJulianDay(millis, gmtOffsetSeconds);
    }

    public static String formatTime12Hour(String time24Format) {
        return getFormattedTime12Hour(time24Format);
    }

    public static String convertToAmPm(String time24Format) {
        return getFormattedTime12Hour(time24Format);
    }

    public static String format12HourTime(Calendar cal) {
        return get12HourClockFormat(cal);
    }

    /**
     * Formats in the default zone; formatEpochStringUtc is the GMT version.
     */
    public static String formatEpochString(String millis, String pattern) {
        return formatMillisString(millis, pattern);
    }

    public static String formatEpochStringUtc(String millis, String pattern) {
        return formatMillisStringUtc(millis, pattern);
    }

    public static String createSpaces(int count) {
        return getSpaces(count);
    }

    /**
     * Adds minutes and writes the result in the same pattern, both sides in UTC when isUTC, so
     * "HH:mm" input gives "HH:mm" output.
     */
    public static String addMinutesToDateString(int mins, String dateTime, String pattern, boolean isUTC) {
        Calendar cal = parseCalendar(dateTime, pattern, isUTC);
        cal.add(Calendar.MINUTE, mins);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        if (isUTC) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return formatter.format(cal.getTime());
    }

    /** The argument is ignored: one of the 8 background drawables, 0..7. */
    public static int getRandomIndex(String isocode) {
        return randomInt(isocode);
    }

    /** 0..maxRange-1. */
    public static int randomInt(int maxRange) {
        return randomIntInRange(maxRange);
    }

    /** Null becomes "", so the value can be stored. */
    public static String sanitize(String val) {
        return nullToEmpty(val);
    }

    public static String orEmpty(String val) {
        return nullToEmpty(val);
    }

    /**
     * Only null changes; the date text itself is neither checked nor reformatted.
     */
    public static String normalizeDate(String val) {
        return nullToEmpty(val);
    }

    /** A stored row id: a positive number. */
    public static boolean isValidId(String id) {
        // Zero, negative numbers and non-numbers fail, because parseLongOrZero turns parse
        // failures into 0.
        return isNotEmpty(id) && parseLongOrZero(id) > 0;
    }

    /**
     * Non-numbers give 0.
     */
    public static int parseInt(String str) {
        return parseIntOrZero(str);
    }

    /**
     * Gives -1 outside 1901..9998.
     */
    public static int parseYear(String str) {
        return getYear(str);
    }

    public static int parseDayIndex(String str) {
        return getDayIndex(str);
    }

    public static int validYear(int year) {
        return validateYear(year);
    }

    public static int validMonth(int month) {
        return validateMonth(month);
    }

    public static int validDayOfMonth(int day) {
        return validateDayOfMonth(day);
    }

    /** The last millisecond of cal's month. */
    public static Calendar setEndOfMonth(Calendar cal) {
        return setLastDayOfMonth(cal);
    }

    /**
     * Moves cal itself to the last day of its year at 23:59:59.999.
     */
    public static Calendar setEndOfYearCalendar(Calendar cal) {
        return setLastDayOfYear(cal);
    }

    /**
     * Sets cal itself to midnight and returns it.
     */
    public static Calendar getStartOfDay(Calendar cal) {
        return setStartOfDay(cal);
    }

    /**
     * See addMonthsClamped for how the day is capped.
     */
    public static Calendar addMonths(Calendar cal, int monthCount) {
        return addMonthsClamped(cal, monthCount);
    }

    /**
     * A null activity gives 0.
     */
    public static int getScreenWidth(Activity activity) {
        return getWindowWidth(activity);
    }

    public static String formatCurrentTime(String pattern, boolean removeTimeZoneOffset) {
        return formatCurrentDate(pattern, removeTimeZoneOffset);
    }

    public static String formatNow(String pattern, boolean removeTimeZoneOffset) {
        return formatCurrentDate(pattern, removeTimeZoneOffset);
    }

    public static String getCurrentDateTime(String pattern, boolean removeTimeZoneOffset) {
        return formatCurrentDate(pattern, removeTimeZoneOffset);
    }

    /** The current time in UTC, "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTimestamp() {
        return getCurrentDateTime();
    }

    public static String currentDateString() {
        return getCurrentDateTime();
    }

    /** Start of this week in UTC; the week starts on the locale's first day. */
    public static String getStartOfWeekString() {
        return getStartOfWeekString(Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY);
    }

    public static String getWeekStartString(boolean mondayWeekStart) {
        return getStartOfWeekString(mondayWeekStart);
    }

    public static String getUtcBeginningOfDay(Calendar cal) {
        return getUTCDateBeginningOfDay(cal);
    }

    /** End of cal's day as a UTC string. */
    public static String formatEndOfDay(Calendar cal) {
        return getEndOfDayUtcString(cal);
    }

    /** Today's span in UTC: assigned times are shown for today. */
    public static String getAssignedTimesFrom() {
        return getTodayStartString();
    }

    /**
     * Returns the end of today, 23:59:59 local time, as a GMT string.
     */
    public static String getAssignedTimesTo() {
        return getEndOfTodayString();
    }

    /** The local date-time is on the day after today. */
    public static boolean isTomorrow(String dateTime) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Compares only the first 10 characters with tomorrow's local date. Null or shorter text
        // is compared with "", which no formatted date equals.
        return formatCalendar(tomorrow, "yyyy-MM-dd").equals(dateTime == null || dateTime.length() < 10 ? "" : dateTime.substring(0, 10));
    }

    public static boolean isFutureMillis(long time) {
        return isInFuture(time);
    }

    public static boolean isInCurrentYear(long time) {
        return isThisYearMillis(time);
    }

    /** "HH:mm" endTime lies earlier in the day than startTime (the span crosses midnight). */
    public static boolean isEarlierTimeOfDay(String startTime, String endTime) {
        return isTimeAfter(startTime, endTime);
    }

    /** month is zero-based; minutesToAdd is applied when positive. */
    public static String buildCalendarString(int year, int month, int day, int hour, int minute, int second,
                                             int minutesToAdd, String pattern) {
        return formatCalendar(buildCalendar(year, month, day, hour, minute, second, minutesToAdd), pattern);
    }

    /**
     * Parse failures are handled as in reformatDate.
     */
    public static String convertDateFormat(String date, String patternOld, String patternNew) {
        return reformatDate(date, patternOld, patternNew);
    }

    /** A UTC "HH:mm" time of day in local time. */
    public static String convertUtcTimeOfDay(String hourMinute) {
        return formatTimeOfDayUtc(hourMinute);
    }

    /**
     * Uses the same lenient parse as isParsableDate.
     */
    public static boolean isValidDate(String date, String pattern) {
        return isParsableDate(date, pattern);
    }

    /** The EXDATE list from its comma-joined form (entries of minLength characters). */
    public static List<String> normalizeExDates(String commaStr, int minLength) {
        return splitCommaList(commaStr, minLength);
    }

    public static String joinCommaSeparated(List<String> list) {
        return joinCommaList(list);
    }

    public static String toHexColorString(int color) {
        return colorToHexString(color);
    }

    public static String formatDurationText(Context context, int days) {
        return getFormattedDuration(context, days);
    }

    /**
     * Gives the span as "PnS", or one hour when the span is not positive.
     */
    public static String formatDurationString(long startMillis, long endMillis) {
        return getDurationString(startMillis, endMillis);
    }

    /**
     * Both strings are read as GMT.
     */
    public static String getDurationBetween(String start, String end, String pattern) {
        return getDurationString(start, end, pattern);
    }

    /** dateTime's time with the date of newDate. */
    public static String mergeDateTime(String dateTime, String newDate) {
        return replaceDatePart(dateTime, newDate);
    }

    /**
     * Sends the message to the same logger as logMessage, with no separate error level.
     */
    public static void logMessageError(String msg) {
        logMessage(msg);
    }
}
