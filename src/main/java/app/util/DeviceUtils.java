/*
 * Answers questions about the running device on demand, reading configuration, display metrics,
 * system services, the package manager and the API level on each call rather than caching them.
 * The only shared state is one static application Context, taken from the first non-null Context
 * that reaches remember and kept for the life of the process. Context-less statics and calls given
 * a null Context fall back to it. Many public methods are further names that forward to one check.
 * Until some Context has been seen, the configuration checks answer false or Phone.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Locale;

/**
 * Device, screen, storage, locale and API-level facts. The static methods without a Context use
 * the application context remembered from the last DeviceUtils created or Context passed in.
 */
public class DeviceUtils {

    /** Screen classes by smallest width: tablets of 7 inch (600dp) and 10 inch (720dp). */
    public enum ScreenSize {
        Phone, SevenInch, TenInch
    }

    /**
     * Set once, from the first non-null Context seen, and never cleared or replaced afterwards.
     */
    private static Context appContext;
    private final Context context;

    /**
     * Also records the application context for the static methods if none is known yet.
     */
    public DeviceUtils(Context context) {
        this.context = context;
        remember(context);
    }

    /**
     * Stores the application context rather than c itself, and falls back to c only when
     * getApplicationContext returns null, so a passed activity is not the one held. It returns c
     * when given, else the stored fallback, which may still be null.
     */
    private static Context remember(Context c) {
        if (c != null && appContext == null) {
            Context a = c.getApplicationContext();
            appContext = a != null ? a : c;
        }
        return c != null ? c : appContext;
    }

    public static boolean isInitialized() {
        // True once any non-null Context has passed through remember, whether by the constructor
        // or by a static call.
        return appContext != null;
    }

    // ---- screen ----

    private static Configuration config(Context c) {
        c = remember(c);
        return c == null ? null : c.getResources().getConfiguration();
    }

    /**
     * Gives 0 when no Context is known. The >= 600 and >= 720 tests then fail, and isSmallScreen
     * leaves 0 out through its sw > 0 test.
     */
    private static int smallestWidthDp(Context c) {
        Configuration conf = config(c);
        return conf == null ? 0 : conf.smallestScreenWidthDp;
    }

    public static boolean isTablet(Context c) {
        // Smallest width does not change with rotation, so a tablet stays a tablet in either
        // orientation. For example, 600dp gives true and 599dp gives false.
        return smallestWidthDp(c) >= 600;
    }

    public static boolean isTablet() {
        return isTablet(appContext);
    }

    public static boolean isTabletDevice(Context c) {
        return isTablet(c);
    }

    public static boolean isTabletDevice() {
        return isTablet(appContext);
    }

    public static boolean isTabletLayout(Context c) {
        return isTablet(c);
    }

    public static boolean isTabletSize(Context c) {
        return isTablet(c);
    }

    public boolean isLargeTablet() {
        // Needs a smallest width of at least 720dp, the ten-inch class of ScreenSize.
        return smallestWidthDp(context) >= 720;
    }

    public boolean isWideScreen() {
        Configuration conf = config(context);
        // screenWidthDp is the current width and changes with rotation. A 600x960dp screen is wide
        // only in landscape, where 960 >= 720.
        return conf != null && conf.screenWidthDp >= 720;
    }

    public static boolean isWideLayout(Context c) {
        Configuration conf = config(c);
        return conf != null && conf.screenWidthDp >= 600;
    }

    public static ScreenSize getScreenSize(Context c) {
        int sw = smallestWidthDp(c);
        // For example, sw 800 gives TenInch, 650 gives SevenInch and 400 gives Phone. The 720 test
        // must come first, because 800 also passes the 600 test.
        return sw >= 720 ? ScreenSize.TenInch : sw >= 600 ? ScreenSize.SevenInch : ScreenSize.Phone;
    }

    private static int screenLayoutSize(Context c) {
        Configuration conf = config(c);
        // SCREENLAYOUT_SIZE_UNDEFINED is 0, below every real size, so an unknown configuration is
        // never large.
        return conf == null ? Configuration.SCREENLAYOUT_SIZE_UNDEFINED
                : conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isLargeScreen(Context c) {
        return screenLayoutSize(c) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeScreen() {
        return isLargeScreen(appContext);
    }

    /** Small phones: under 360dp smallest width. */
    public static boolean isSmallScreen(Context c) {
        int sw = smallestWidthDp(c);
        // The sw > 0 test keeps an unknown configuration (0) from counting as small. 320dp gives
        // true and 360dp gives false.
        return sw > 0 && sw < 360;
    }

    public static boolean isShortScreen(Context c) {
        Configuration conf = config(c);
        // screenHeightDp is the current height and changes with rotation. 0, meaning undefined, is
        // not counted as short.
        return conf != null && conf.screenHeightDp > 0 && conf.screenHeightDp < 600;
    }

    public static boolean isCompactLayout(Context c) {
        return isSmallScreen(c);
    }

    public boolean isCompactLayout() {
        return isSmallScreen(context);
    }

    public static boolean needsSimplifiedLayout(Context c) {
        return isSmallScreen(c);
    }

    public static boolean isLandscape(Context c) {
        Configuration conf = config(c);
        return conf != null && conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLandscape() {
        return isLandscape(context);
    }

    public static boolean isPortrait(Context c) {
        Configuration conf = config(c);
        return conf != null && conf.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static DisplayMetrics metrics(Context c) {
        // Requires a Context: either c or a remembered one must exist, because the result of
        // remember is used here without a null check.
        return remember(c).getResources().getDisplayMetrics();
    }

    public static float getScreenDensity(Context c) {
        return metrics(c).density;
    }

    public static int getDisplayWidth(Context c) {
        return metrics(c).widthPixels;
    }

    public static int getDialogWidth(Context c) {
        // The same value as getDisplayWidth, the full display width in pixels.
        return metrics(c).widthPixels;
    }

    /** On a tablet an activity shown as a dialog gets 80% of the screen width. */
    public void applyTabletLayout() {
        // Only an Activity has a window to resize, and the height wraps the content. For example,
        // a 1600px display gives a 1280px wide window.
        if (context instanceof Activity && isTablet(context)) {
            ((Activity) context).getWindow().setLayout((int) (getDisplayWidth(context) * 0.8f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Height of the status bar above the screen's content, in pixels. */
    public int getHeaderHeight() {
        // Looks up the platform's own dimension resource by name. getIdentifier returns 0 when the
        // resource is not found, and the result is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isTouchCapable() {
        Configuration conf = config(appContext);
        // Uses only the remembered Context, so it answers false until one is known.
        return conf != null && conf.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }

    // ---- sound and vibration ----

    private static int ringerMode(Context c) {
        AudioManager am = (AudioManager) remember(c).getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service the ringer counts as normal, so isSilentMode and isDeviceQuiet
        // both give false.
        return am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
    }

    /** Silent or vibrate-only ringer. */
    public static boolean isSilentMode(Context c) {
        return ringerMode(c) != AudioManager.RINGER_MODE_NORMAL;
    }

    /** Ringer fully silent (no vibration either). */
    public static boolean isDeviceQuiet(Context c) {
        return ringerMode(c) == AudioManager.RINGER_MODE_SILENT;
    }

    public static boolean isVibrateSupported(Context c) {
        Vibrator v = (Vibrator) remember(c).getSystemService(Context.VIBRATOR_SERVICE);
        // Both the vibrator service and actual vibrator hardware are needed.
        return v != null && v.hasVibrator();
    }

    public static boolean isVibrationDisabled(Context c) {
        // True when there is no vibrator or the ringer is fully silent. Vibrate-only mode leaves
        // vibration on.
        return !isVibrateSupported(c) || isDeviceQuiet(c);
    }

    public static boolean excludesCustomSound() {
        // Same answer as isScopedStorage, true from API 29.
        return isScopedStorage();
    }

    // ---- storage and API levels ----

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageMounted() {
        String s = Environment.getExternalStorageState();
        // Unlike isExternalStorageAvailable, storage mounted read-only also counts.
        return Environment.MEDIA_MOUNTED.equals(s) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(s);
    }

    public static boolean useExternalStorage() {
        return isExternalStorageAvailable();
    }

    public static boolean isScopedStorage() {
        // API 29 is the level from which scoped storage applies to apps.
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isFileProviderSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean useFileProvider() {
        return isFileProviderSupported();
    }

    public static boolean shouldUseFileProvider() {
        return isFileProviderSupported();
    }

    public static boolean isDocumentPickerSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean hasRuntimePermissions() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isBelowKitkat() {
        return Build.VERSION.SDK_INT < 19;
    }

    public static boolean isApi19OrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isMarshmallowOrNewer() {
        return isMarshmallowOrLater();
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean supportsMaterialPickers() {
        return isLollipopOrLater();
    }

    public static boolean isMaterialPickerUnavailable(Context c) {
        return !supportsMaterialPickers();
    }

    /** RemoteViews.setTextViewTextSize exists from API 16. */
    public static boolean supportsWidgetFontSize() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isFeatureAvailable() {
        return supportsWidgetFontSize();
    }

    public static boolean isDisplaySizeSupported() {
        return Build.VERSION.SDK_INT >= 13;
    }

    public static boolean supportsFinishOnTouchOutside() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isCalendarProviderSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isAccountChooserAllowed() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /** Since API 26 getAccounts() returns only the accounts visible to the app. */
    public static boolean canReadAllAccounts() {
        return Build.VERSION.SDK_INT < 26;
    }

    /** Since API 29 activities can't be started from the background: remind by notification. */
    public static boolean prefersNotificationReminders() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean shouldUseSystemColors() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isExactAlarmAllowed() {
        // Before API 31 exact alarms need no special grant, so the answer is true. With no
        // remembered Context the AlarmManager can't be reached, and the answer is also true.
        if (Build.VERSION.SDK_INT < 31 || appContext == null) {
            return true;
        }
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // On API 31 and later, a missing alarm service gives false.
        return am != null && am.canScheduleExactAlarms();
    }

    public static boolean isSonyXperia() {
        // Case-insensitive compare against Build.MANUFACTURER. equalsIgnoreCase is called on the
        // literal, so a null manufacturer gives false.
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The default local calendar can't be created on some Sony Xperia devices. */
    public boolean blocksDefaultCalendar() {
        return isSonyXperia();
    }

    public static boolean shouldShowDescription() {
        // Uses only the remembered Context. With none, isSmallScreen is false, so the description
        // is shown.
        return !isSmallScreen(appContext);
    }

    /** Nothing to prepare: View.setBackground exists on every supported API level. */
    public static void prepareBackground() {
    }

    /** The billing client is set up by the billing helper when the upgrade screen asks for it. */
    public static void initBilling() {
    }

    // ---- network ----

    public static boolean isOnline(Context c) {
        // Falls back to the remembered Context. With neither Context, the device counts as
        // offline.
        c = remember(c);
        if (c == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network; otherwise isConnected
        // decides.
        return info != null && info.isConnected();
    }

    public boolean isOnline() {
        return isOnline(context);
    }

    public static boolean isNetworkAvailable(Context c) {
        return isOnline(c);
    }

    public boolean isNetworkAvailable() {
        return isOnline(context);
    }

    public boolean isInternetAvailable() {
        return isOnline(context);
    }

    public boolean canRegisterProducts() {
        return isOnline(context);
    }

    public static boolean isCloudAllowed() {
        // Uses only the remembered Context, so it stays false until some Context has been passed
        // in.
        return isOnline(appContext);
    }

    // ---- installed apps, permissions, widgets ----

    private static boolean isPackageInstalled(Context c, String pkg) {
        try {
            // Only whether the package exists matters. NameNotFoundException means it is not
            // installed.
            remember(c).getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMapsInstalled(Context c) {
        return isPackageInstalled(c, "com.google.android.apps.maps");
    }

    public static boolean isNavigationInstalled(Context c) {
        // Asks the package manager whether any activity can handle a view intent for this
        // navigation URI; nothing is started.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=0,0"));
        return i.resolveActivity(remember(c).getPackageManager()) != null;
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so they count as held.
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBirthdaysSupported() {
        return hasPermission(Manifest.permission.READ_CONTACTS);
    }

    public boolean isCalendarProviderAvailable() {
        // Both calendar permissions are needed.
        return hasPermission(Manifest.permission.READ_CALENDAR)
                && hasPermission(Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Prefix of the widget provider class names. hasWidget appends a suffix to form each full
     * class name.
     */
    private static final String PROVIDERS = "com.selnevik.egoTimer.Widgets.Provider.WidgetProvider";

    private static boolean hasWidget(Context c, String... suffixes) {
        c = remember(c);
        AppWidgetManager awm = AppWidgetManager.getInstance(c);
        if (awm == null) {
            return false;
        }
        for (String s : suffixes) {
            // Each suffix names one provider class in this package, and the first one with any
            // placed widget ends the search. For example, "_Month" checks the provider class whose
            // name ends in _Month.
            int[] ids = awm.getAppWidgetIds(new ComponentName(c.getPackageName(), PROVIDERS + s));
            if (ids != null && ids.length > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMonthWidget(Context c) {
        return hasWidget(c, "_Month");
    }

    public static boolean hasWeekWidget(Context c) {
        return hasWidget(c, "_Week");
    }

    public static boolean hasAgendaWidget(Context c) {
        return hasWidget(c, "_Agenda");
    }

    public static boolean hasListWidget(Context c) {
        return hasWidget(c, "_List");
    }

    public static boolean hasWidgets(Context c) {
        // The empty suffix checks the provider named by the bare prefix.
        return hasWidget(c, "", "_2x2", "_2x3", "_2x4", "_3x2", "_3x3", "_4x1", "_4x2", "_4x3",
                "_Agenda", "_Day", "_List", "_Month", "_Week");
    }

    // ---- locale and identity ----

    private static boolean isLanguage(String lang) {
        // Compares with the default locale's language code only, so "en" matches English in any
        // region.
        return lang.equals(Locale.getDefault().getLanguage());
    }

    public static boolean isEnglish() {
        return isLanguage("en");
    }

    public static boolean isGerman() {
        return isLanguage("de");
    }

    public static boolean isFrench() {
        return isLanguage("fr");
    }

    public boolean usesAmPm() {
        // Follows the user's 12/24-hour system setting as seen through this Context.
        return !DateFormat.is24HourFormat(context);
    }

    /** "Mo" where the locale's week starts on Monday, else "Su" (the stored config values). */
    public String getDefaultStartWeekWith() {
        // The locale's first day of the week decides. Any start other than Monday, Saturday
        // included, yields "Su".
        return Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek() == Calendar.MONDAY ? "Mo" : "Su";
    }

    /**
     * The language id that the stored bullets, bullet entries and suggestions carry: the device's
     * three-letter language, "eng" when it has none.
     */
    public String getDeviceId() {
        try {
            // getISO3Language throws MissingResourceException when no three-letter code exists,
            // and it can return an empty string. Both cases fall back to "eng".
            String lang = Locale.getDefault().getISO3Language();
            if (lang.length() > 0) {
                return lang;
            }
        } catch (java.util.MissingResourceException e) {
            // no three-letter code for this locale
        }
        return "eng";
    }

    public String getUserKey() {
        // Same value as getDeviceId, a language code rather than a value tied to a device or a
        // user.
        return getDeviceId();
    }
}
