/*
 * Wraps a Context for two calendar checks and offers static helpers, many of which forward
 * straight to DateTimeUtils. The only state is that Context. The other statics read the activity's
 * display and configuration, the ringer mode, the external storage state, the platform API level
 * or one stored preference, and they read it again on every call.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small static helpers, and the calendar checks that need a Context.
 */
public class AppUtils {

    Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    /**
     * Both the read and the write calendar permission must be granted, and either one missing
     * gives false.
     */
    public boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isCalendarProviderAvailable() {
        // Looks up the calendar content provider by its authority. A null result means no
        // installed app serves it.
        return context.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null;
    }

    public static boolean isNotEmpty(String s) {
        return DateTimeUtils.isNotEmpty(s);
    }

    public static boolean hasText(String s) {
        // Same check as isNotEmpty, under another name.
        return DateTimeUtils.isNotEmpty(s);
    }

    public static void logDebug(String msg) {
        DateTimeUtils.logMessage(msg);
    }

    public static void log(String msg) {
        DateTimeUtils.logMessage(msg);
    }

    public static String readStream(InputStream is, String encoding) throws IOException {
        return DateTimeUtils.readStream(is, encoding);
    }

    public static String randomString(int length) {
        return DateTimeUtils.randomString(length);
    }

    public static String currentDate() {
        // The current date and time in a fixed pattern. The true flag asks DateTimeUtils to remove
        // the time zone offset.
        return DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
    }

    public static long toLong(String s) {
        return DateTimeUtils.parseLongOrZero(s);
    }

    public static boolean isEnglishLanguage() {
        return DateTimeUtils.isEnglishLocale();
    }

    public static int getWindowWidth(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills dm in place, and only its widthPixels is read.
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static boolean isTablet(Activity a) {
        // The mask keeps only the size bits of screenLayout. The size constants are ordered, so >=
        // LARGE also counts XLARGE.
        return (a.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the device is in silent mode, where the app gives no vibration feedback. */
    public static boolean isVibrationOff(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service counts as not silent. Vibrate-only mode also gives false,
        // because only RINGER_MODE_SILENT matches.
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public static boolean isHapticsDisabled(Context c) {
        return isVibrationOff(c);
    }

    /** Whether the platform has setFinishOnTouchOutside (API 11). */
    public static boolean isLargeScreen() {
        // Only the API level is checked; the screen plays no part.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isSdCardReady() {
        // Only fully mounted storage counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The file chooser cannot work without mounted storage. */
    public static boolean shouldFinish() {
        return !isSdCardReady();
    }

    public static boolean useFileProvider() {
        // From API 24 (N) a file URI handed to another app is refused by the platform, so files
        // are shared as content URIs instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean useUriAttachments() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isRuntimePermissionApi() {
        // From API 23 (M) dangerous permissions are granted at run time rather than at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isWelcomeSeen(Context c) {
        // Reads the private preferences file MyPrefs. The answer stays false until WELCOME_SEEN
        // has been stored as true.
        SharedPreferences prefs = c.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("WELCOME_SEEN", false);
    }

    /** Nothing is cached statically across screens. */
    public static void clearCaches() {
    }
}
