/*
 * Holds the app's user preferences and one-time flags behind typed getters and setters. Most are
 * backed by a private SharedPreferences file; some are config rows of the app database, reached
 * through dataHelper. Each constructor ends with initPrefs, which opens the file and keeps one
 * Editor that every setter shares: a setter puts its value and commits at once, so the write has
 * finished when it returns. Getters pass the default that applies while a key has never been
 * written. Composite checks such as isSyncDue, isAutoBackupDue and shouldShowLightPromo combine
 * stored values with the current clock, and a few methods query the system calendar provider to
 * choose or describe a calendar.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.BillingHelper;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.billing.Products;
import app.calendar.CalendarProviderHelper;
import app.model.TaskRow;
import app.ui.TaskFilter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance keeps its own editor. Within a process, getSharedPreferences returns the same
 * preferences object for the same file name, and every setter commits immediately, so a value
 * written through one instance is seen by the getters of another. The static fields are shared by
 * all instances.
 */
public class AppSettings {

    public static boolean enabled;
    public static String websiteUrl = "https://planner.example";
    public static String tasksLabel = "Tasks";
    /**
     * Besides serving as a label, this value is the default getStartAppWith returns while
     * startAppWith was never stored, so reassigning it changes that default for every caller.
     */
    public static String calendarLabel = "Calendar";
    public static String focusLabel = "Focus";
    /**
     * Key used by setCloudEmailPermSaved; being public and static, it lets other code read the
     * same preference without repeating the literal.
     */
    public static String emailPermSavedKey = "CLOUD_EMAIL_PERM_SAVED";
    Context context;
    /**
     * Backs the values kept as config rows, such as NumberOfStarts, loginEmail, startWeekWith and
     * dateLastMyDayEnded, through getConfigValue and updateConfigValue. Only the one-argument
     * constructor creates and opens it; the others store the caller's object as given.
     */
    EgoTimerDatabase dataHelper;
    /**
     * Consulted for calendar permission in isUseCalendarProvider, so that setting also depends on
     * the runtime permission state.
     */
    AppUtils dbHelper;
    public SharedPreferences prefs;
    /**
     * Created once in initPrefs and reused by every setter. Puts collect on this one editor until
     * a commit, which is why each setter commits right after its put.
     */
    Editor editor;

    public AppSettings(Context context) {
        this.context = context;
        dataHelper = new EgoTimerDatabase(context);
        // Opened here before any getter can reach the database; callers of the other constructors
        // get no such open call.
        dataHelper.open();
        dbHelper = new AppUtils(this.context);
        // Must run before any getter or setter, since both dereference prefs or editor; every
        // constructor calls it last.
        initPrefs(context);
    }

    public AppSettings(Context context, EgoTimerDatabase dataHelper) {
        this.context = context;
        this.dataHelper = dataHelper;
        dbHelper = new AppUtils(context);
        initPrefs(context);
    }

    public AppSettings(Context context, EgoTimerDatabase dataHelper, DeviceUtils deviceUtils) {
        this.context = context;
        this.dataHelper = dataHelper;
        this.dbHelper = new AppUtils(context);
        initPrefs(context);
    }

    private void initPrefs(Context context) {
        // Every key in this class lives in this one private file, so two methods that use the same
        // key string read and write the same value, as isAutoSyncCloud, setAutoSyncCloud and
        // setSyncEnabled do.
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getMode() {
        // EXTENDED applies until setMode stores another value; any string is accepted and returned
        // unchanged.
        String s = prefs.getString("MODE", "EXTENDED");
        return s;
    }

    public void setMode(String s) {
        Editor ed = editor;
        ed.putString("MODE", s);
        // commit writes synchronously and returns whether it succeeded. The setters in this class
        // all follow this put-then-commit form and do not pass that result on.
        ed.commit();
    }

    public boolean isAlwaysEnabled() {
        return true;
    }

    public boolean isFeatureAvailable() {
        return true;
    }


    public boolean isDisabledFeature() {
        return false;
    }

    public boolean isNeverShown() {
        return false;
    }

    public boolean isTablet() {

        // A stored flag, not measured from the screen. It selects the tablet branch of getFontSize
        // and is also returned by isLargeText, useSideMargins and getDialogHeaderBackground.
        boolean b = prefs.getBoolean("isTablet", false);

        return b;
    }

    public void setTablet(boolean b) {

        Editor ed = editor;
        ed.putBoolean("isTablet", b);
        ed.commit();
    }

    public boolean isUseReviewApi() {

        boolean b = prefs.getBoolean("USE_REVIEW_API", true);

        return b;
    }

    public void setLastGoogleCalendarSync(String s) {

        // Kept in the database config table, unlike the cloud sync stamp, which lives in
        // preferences.
        dataHelper.updateConfigValue("lastGoogleCalendarSync", s);

    }

    public String getLastCloudSync(boolean asUTCDate) {

        // The default is a fixed past date in the same pattern, so a device that never synced
        // looks due in isSyncDue.
        String s = prefs.getString("lastCloudSync", "2010-01-01 00:00:00");
        // The stored text is in UTC. With asUTCDate false it is converted to the local yyyy-MM-dd
        // HH:mm:ss form, which is the form isSyncDue compares with the local current time.
        if (!asUTCDate) {
            s = DateTimeUtils.convertUtcDateToPattern(s,
                    "yyyy-MM-dd HH:mm:ss");
        }
        return s;
    }

    public void setLastCloudSync(String s) {
        Editor ed = editor;
        ed.putString("lastCloudSync", s);
        ed.commit();
    }


    /**
     * Intervals are in milliseconds, because isSyncDue compares them with a millisecond
     * difference. Only the cloud key is read back in this class, through getCloudSyncInterval.
     */
    public void setSyncInterval(String s, long l) {
        DateTimeUtils.logMessage("updateSyncInterval " + s);
        DateTimeUtils.logMessage("updateSyncInterval update " + l);
        // Matching is exact and case-sensitive: a type name other than the three shown is logged
        // and nothing is stored. A null s throws NullPointerException at this call.
        if (s.equals("Calendar")) {
            Editor ed = editor;
            ed.putLong("GoogleCalendarSyncInterval", l);
            ed.commit();
        } else if (s.equals("Tasks")) {
            Editor ed = editor;
            ed.putLong("GoogleTaskSyncInterval", l);
            ed.commit();
        } else if (s.equals("Cloud")) {
            DateTimeUtils.logMessage("updateSyncInterval CLOUD");
            Editor ed = editor;
            ed.putLong("CloudSyncInterval", l);
            ed.commit();
        }


    }

    public boolean isPremiumComputerBild() {
        boolean b = prefs.getBoolean("ISPREMIUM_COMPUTER_BILD", false);
        return b;
    }

    public boolean isComputerBildPromoActive() {
        // Requires the premium flag first; while it is false, the unlock time is not consulted.
        if (!isPremiumComputerBild()) return false;
        // While unset this is -1, so the window ends 8,035,200,000 ms after the epoch and is long
        // over. An unlock stored at time T keeps the promo active until T + 8,035,200,000 ms.
        long lastDatePurchased = getLastDateUnlockedPromoCodeComputerBild();
        // the promo stays active for 93 days after unlocking
        if (System.currentTimeMillis() < lastDatePurchased + 8035200000L) {
            return true;
        }
        return false;
    }

    public boolean isEnableReminders() {

        boolean b = prefs.getBoolean("ENABLE_REMINDERS", true);
        return b;
    }

    public void setEnableReminders(boolean b) {
        Editor ed = editor;
        ed.putBoolean("ENABLE_REMINDERS", b);
        ed.commit();
    }

    public boolean isVibrateReminder() {
        boolean b = prefs.getBoolean("VIBRATE_REMINDER", true);
        return b;
    }

    /**
     * Each hint below pairs an is… getter that defaults to false with a mark… method that stores
     * true. No method in this class writes false to these keys, so once marked, a hint stays
     * marked.
     */
    public boolean isShownHintStartTimer() {
        boolean b = prefs.getBoolean("isShown_Hint_StartTimer", false);
        return b;
    }

    public void markStartTimerHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_StartTimer", true);
        ed.commit();
    }

    public boolean isShownHintStrikeThroughTasks() {
        boolean b = prefs.getBoolean("isShown_Hint_StrikeThroughTasks", false);
        return b;
    }

    public void markStrikeThroughHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_StrikeThroughTasks", true);
        ed.commit();
    }

    public void markTaskViewHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_TaskView", true);
        ed.commit();
    }

    public boolean isShownHintTaskView() {
        boolean b = prefs.getBoolean("isShown_Hint_TaskView", false);
        return b;
    }

    public boolean isShownHintLongClickOnApp() {
        boolean b = prefs.getBoolean("isShown_Hint_LongClickOnApp", false);
        return b;
    }

    public void markLongClickOnAppHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_LongClickOnApp", true);
        ed.commit();
    }

    public boolean isShownHintLongClickAddApp() {
        boolean b = prefs.getBoolean("isShown_Hint_LongClickAddApp", false);
        return b;
    }

    public void markLongClickAddAppHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_LongClickAddApp", true);
        ed.commit();
    }

    public boolean isShownHintMoveResizeApp() {
        boolean b = prefs.getBoolean("isShown_Hint_MoveResizeApp", false);
        return b;
    }

    public void markMoveResizeHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_MoveResizeApp", true);
        ed.commit();
    }

    public boolean isShownHintSortByDrag() {
        boolean b = prefs.getBoolean("isShown_Hint_Sort_ByDrag", false);
        return b;
    }

    public void markSortByDragHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_Sort_ByDrag", true);
        ed.commit();
    }

    public boolean isShownHintNotes() {
        boolean b = prefs.getBoolean("isShown_Hint_Notes", false);
        return b;
    }

    public void markNotesHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_Notes", true);
        ed.commit();
    }

    public boolean isShownHintMapMarker() {
        boolean b = prefs.getBoolean("isShown_Hint_LongClickOnMapToSetMarker", false);
        return b;
    }

    public boolean isShownHintMapMarkerSelect() {
        // Uses its own key, distinct from isShownHintMapMarker, so marking one of the two map
        // hints leaves the other unmarked.
        boolean b = prefs.getBoolean(
                "isShown_Hint_LongClickOnMapToSetMarker_Select", false);
        return b;
    }

    public void markMapMarkerHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_LongClickOnMapToSetMarker", true);
        ed.commit();
    }

    public void markMapMarkerSelectHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_LongClickOnMapToSetMarker_Select", true);
        ed.commit();
    }

    public boolean isShownHintCalendarScroll() {
        boolean b = prefs.getBoolean("isShown_Hint_CalendarScroll", false);
        return b;
    }

    public void markCalendarScrollHintShown() {
        Editor ed = editor;
        ed.putBoolean("isShown_Hint_CalendarScroll", true);
        ed.commit();
    }

    public boolean isShownHintInactiveTasksInReview() {
        boolean b = prefs.getBoolean("isShown_Hint_InactiveTasksInReview",
                false);
        return b;
    }

    public boolean isLongClickDailyTasks() {
        boolean b = prefs.getBoolean("LongClickDailyTasks", false);
        return b;
    }

    public void markLongClickDailyTasks() {
        Editor ed = editor;
        ed.putBoolean("LongClickDailyTasks", true);
        ed.commit();
    }

    public boolean isStartMyDayClosedToday() {

        // 0 while the key is unset; 0 never exceeds today's start, so that case reads as not
        // closed.
        long closeTime = getStartMyDayCloseTime();
        long today = DateTimeUtils
                .setStartOfDay(Calendar.getInstance()).getTimeInMillis();
        // Only a time strictly later than the start of today counts. If setStartOfDay yields
        // today's midnight, a close at 09:00 today returns true, while one at 23:00 the previous
        // evening returns false.
        if (closeTime > today) {

            return true;
        }

        return false;
    }

    public long getStartMyDayCloseTime() {
        long l = prefs.getLong("START_MY_DAY_CLOSE_TIME", 0);
        return l;
    }

    public void setStartMyDayCloseTime(long l) {

        Editor ed = editor;
        ed.putLong("START_MY_DAY_CLOSE_TIME", l);
        ed.commit();
    }

    public void markStartMyDayCloseTime() {

        // Epoch milliseconds of now, the same unit getStartMyDayCloseTime returns and
        // isStartMyDayClosedToday compares.
        Date d = new Date();
        long fl = d.getTime();

        Editor ed = editor;
        ed.putLong("START_MY_DAY_CLOSE_TIME", fl);
        ed.commit();
    }

    public void setDisplayFocusPage(boolean b) {

        Editor ed = editor;
        ed.putBoolean("display_focus_page", b);
        ed.commit();

    }

    public boolean isDisplayFocusPage() {
        boolean b = prefs.getBoolean("display_focus_page", true);
        return b;
    }

    public void markFeelingsShown() {
        Editor ed = editor;
        ed.putBoolean("wasShownFeelingsAboutApp", true);
        ed.commit();
    }

    public boolean isWasShownFeelingsAboutApp() {

        boolean b = prefs.getBoolean("wasShownFeelingsAboutApp", false);
        return b;
    }

    public void markLastDateFeelingsShown() {
        long now = Calendar.getInstance().getTimeInMillis();
        Editor ed = editor;
        ed.putLong("lastDateFeelingsShown", now);
        ed.commit();
    }

    public void setShowHolidays(boolean b) {
        Editor ed = editor;
        ed.putBoolean("showHolidays", b);
        ed.commit();
    }

    public boolean isShowHolidays() {

        boolean b = prefs.getBoolean("showHolidays", false);
        return b;
    }

    public boolean isReminderModePopUp() {

        String s = getReminderMode();
        // Compares with the enum constant's name, the same form setReminderMode stores. Since
        // getReminderMode defaults to PopUp, this is true while no mode was stored.
        if (s.equals(ReminderMode.PopUp.toString())) {
            return true;
        }

        return false;
    }

    public boolean isReminderModeNotification() {

        String s = getReminderMode();
        // Exact, case-sensitive match; a stored string that names neither constant makes both this
        // and isReminderModePopUp false.
        if (s.equals(ReminderMode.Notification.toString())) {
            return true;
        }

        return false;
    }

    public void setShowFocusMainInSettings(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_FOCUS_MAIN_IN_SETTINGS", b);
        ed.commit();
    }

    public boolean isShowMicrophoneForAdder() {
        boolean b = prefs.getBoolean("SHOW_MICROPHONE_FORADDER", true);
        return b;
    }

    public void setShowMicrophoneForAdder(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_MICROPHONE_FORADDER", b);
        ed.commit();
    }

    // Entries are separated by "-D-zzzyzzz-L-I-", title and id inside an entry by "-IzzNzz-zLzz--"
    public boolean containsGoalEntry(TaskRow rT) {

        // Scans every entry and does not stop at the first match; the result is true if any entry
        // matches.
        boolean doContain = false;

        String gtTitle = rT.title;
        // Compared with the id half of each entry; an entry written without an id half compares as
        // an empty id.
        String gtId = rT.goalIdIfGoal();

        String s = getCollapsedTaskCategories();
        // String.split takes a regular expression, but both separators consist only of letters and
        // hyphens, so they match literally. A string built by addCollapsedTaskCategory starts with
        // the separator, which makes the first piece empty.
        String[] sOP = s.split("-D-zzzyzzz-L-I-");

        for (String s1 : sOP) {
            // Skips empty pieces: the leading one left by the separator that every add writes
            // first, and any produced by consecutive separators.
            if (DateTimeUtils.isNotEmpty(s1)) {
                String[] sP = s1.split("-IzzNzz-zLzz--");
                if (sP != null) {
                    String dbTitle = sP[0];
                    String dbId = "";
                    // An entry with no title/id separator yields one piece, so its id stays empty.
                    // Example: a row titled Work with id 7 is stored as the entry separator, Work,
                    // the title/id separator, 7. Splitting gives an empty piece and then the Work
                    // piece, which splits into Work and 7 and matches.
                    if (sP.length > 1) {
                        dbId = sP[1];
                    }
                    // Both title and id must match, so two categories with the same title but
                    // different ids are distinct entries.
                    if (dbTitle != null && dbTitle.equals(gtTitle)
                            && dbId != null && dbId.equals(gtId)) {
                        doContain = true;
                    }
                }
            }
        }

        return doContain;
    }

    /**
     * Same parsing and matching rules as containsGoalEntry, applied to the expanded inactive-tasks
     * string instead of the collapsed one.
     */
    public boolean containsInactiveTaskEntry(TaskRow rT) {

        boolean doContain = false;

        String gtTitle = rT.title;
        String gtId = rT.goalIdIfGoal();

        String s = getExpandedInactiveTasksCategories();
        String[] sOP = s.split("-D-zzzyzzz-L-I-");

        for (String s1 : sOP) {
            if (DateTimeUtils.isNotEmpty(s1)) {
                String[] sP = s1.split("-IzzNzz-zLzz--");
                if (sP != null) {
                    String dbTitle = sP[0];
                    String dbId = "";
                    if (sP.length > 1) {
                        dbId = sP[1];
                    }
                    if (dbTitle != null && dbTitle.equals(gtTitle)
                            && dbId != null && dbId.equals(gtId)) {
                        doContain = true;
                    }
                }
            }
        }

        return doContain;
    }

    /**
     * Appends without first checking containsGoalEntry, so adding the same row twice stores two
     * entries; removeCollapsedTaskEntry then drops only one of them.
     */
    public void addCollapsedTaskCategory(TaskRow rT) {

        String s = getCollapsedTaskCategories();

        StringBuffer sbC = new StringBuffer(s);
        final String EOTString = "-D-zzzyzzz-L-I-";
        // The entry separator goes before each entry, never after, so a string built from an empty
        // start begins with a separator and has no trailing one.
        sbC.append(EOTString).append(rT.title).append("-IzzNzz-zLzz--")
                .append(rT.goalIdIfGoal());
        String newString = sbC.toString();

        setCollapsedTaskCategories(newString);

    }

    /**
     * Appends to the inactive-tasks string exactly as addCollapsedTaskCategory appends to the
     * collapsed one, including the duplicate behaviour.
     */
    public void addInactiveTaskEntry(TaskRow rT) {

        String s = getExpandedInactiveTasksCategories();

        StringBuffer sbC = new StringBuffer(s);
        final String EOTString = "-D-zzzyzzz-L-I-";
        sbC.append(EOTString).append(rT.title).append("-IzzNzz-zLzz--")
                .append(rT.goalIdIfGoal());
        String newString = sbC.toString();

        setExpandedInactiveTasksCategories(newString);

    }

    /**
     * Makes two passes over the same split array: the first finds the position of a matching
     * entry, and the second rebuilds the string from every other piece. Nothing is written when no
     * entry matches.
     */
    public void removeCollapsedTaskEntry(TaskRow catRow) {

        String dbTitle = "";
        String dbId = "";

        String toFindTitle = catRow.title;
        String toFindId = catRow.goalIdIfGoal();
        int indexOfEntryToRemove = -1;

        String s = getCollapsedTaskCategories();
        String EOT = "-D-zzzyzzz-L-I-";
        String[] sOP = s.split(EOT);

        // Counts every piece, empty ones included, so the recorded index lines up with positions
        // in sOP for the rebuild loop.
        int counter = 0;
        for (String s1 : sOP) {

            if (DateTimeUtils.isNotEmpty(s1)) {

                String[] sP = s1.split("-IzzNzz-zLzz--");

                if (sP != null) {

                    dbTitle = sP[0];
                    dbId = "";
                    if (sP.length > 1) {
                        dbId = sP[1];
                    }
                    if (dbTitle != null && dbTitle.equals(toFindTitle)
                            && dbId != null && dbId.equals(toFindId)) {
                        // Overwritten on each later match, so with duplicates the last matching
                        // entry is the one removed.
                        indexOfEntryToRemove = counter;
                    }
                }
            }
            counter++;
        }

        if (indexOfEntryToRemove != -1) {

            StringBuffer sbJoin = new StringBuffer();
            int counterOverall = 0;
            for (String sNew : sOP) {
                if (counterOverall != indexOfEntryToRemove) {

                    // Rebuilds with the separator after each kept piece, so the leading empty
                    // piece is kept and a trailing separator is added. For example, pieces empty,
                    // A and B with B removed give the separator, A, the separator. String.split
                    // drops trailing empty strings, so readers still see just A.
                    sbJoin.append(sNew).append("-D-zzzyzzz-L-I-");

                }
                counterOverall++;

            }
            String joinedItems = sbJoin.toString();
            // Replaces the whole stored string; add and contains still work on the rebuilt form
            // because they skip empty pieces.
            setCollapsedTaskCategories(joinedItems);

        }

    }

    /**
     * Same two-pass removal as removeCollapsedTaskEntry, applied to the inactive-tasks string.
     */
    public void removeInactiveTaskEntry(TaskRow catRow) {

        String dbTitle = "";
        String dbId = "";

        String toFindTitle = catRow.title;
        String toFindId = catRow.goalIdIfGoal();
        int indexOfEntryToRemove = -1;

        String s = getExpandedInactiveTasksCategories();
        String EOT = "-D-zzzyzzz-L-I-";
        String[] sOP = s.split(EOT);

        int counter = 0;
        for (String s1 : sOP) {

            if (DateTimeUtils.isNotEmpty(s1)) {

                String[] sP = s1.split("-IzzNzz-zLzz--");

                if (sP != null) {

                    dbTitle = sP[0];
                    dbId = "";
                    if (sP.length > 1) {
                        dbId = sP[1];
                    }
                    if (dbTitle != null && dbTitle.equals(toFindTitle)
                            && dbId != null && dbId.equals(toFindId)) {
                        indexOfEntryToRemove = counter;
                    }
                }
            }
            counter++;
        }

        if (indexOfEntryToRemove != -1) {

            StringBuffer sbJoin = new StringBuffer();
            int counterOverall = 0;
            for (String sNew : sOP) {
                if (counterOverall != indexOfEntryToRemove) {

                    sbJoin.append(sNew).append("-D-zzzyzzz-L-I-");

                }
                counterOverall++;

            }
            String joinedItems = sbJoin.toString();
            setExpandedInactiveTasksCategories(joinedItems);

        }

    }

    public void setReminderTimeForStartMyDay(String t) {

        // Stored as a database config row, as read by the matching getter.
        dataHelper.updateConfigValue("ReminderTimeForStartMyDay", t);
    }

    public String getReminderTimeForStartMyDay() {

        String s = dataHelper.getConfigValue("ReminderTimeForStartMyDay");

        // A missing or empty row falls back to 07:00, so the caller receives a time string even
        // before any reminder time is saved.
        if (s == null || s.length() == 0) {
            s = "07:00";
        }

        return s;
    }

    public void setShowStartMyDayReminder(boolean b) {
        Editor ed = editor;
        ed.putBoolean("showStartMyDayReminder", b);
        ed.commit();
    }

    public boolean isShowStartMyDayReminder() {
        boolean b = prefs.getBoolean("showStartMyDayReminder", false);
        return b;
    }

    public void setLastStartMyDayReminderWeekOfTheYear(int i) {
        Editor ed = editor;
        ed.putInt("lastStartMyDayReminderWeekOfTheYear", i);
        ed.commit();
    }

    public int getLastStartMyDayReminderWeekOfTheYear() {
        // 1 while unset; any int the caller stores is returned unchanged.
        return prefs.getInt("lastStartMyDayReminderWeekOfTheYear", 1);
    }

    public void setShowStartMyDayOn(boolean b) {
        Editor ed = editor;
        ed.putBoolean("isShowStartMyDay_ON", b);
        ed.commit();
    }

    public boolean isShowStartMyDayOn() {
        boolean b = prefs.getBoolean("isShowStartMyDay_ON", false);
        return b;
    }

    /**
     * The seven per-day flags all default to false, so with nothing stored,
     * isStartMyDayEnabledToday and isStartMyDayEnabledForDay are false on every day.
     */
    public boolean isShowStartMyDaySu() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Su", false);
        return b;
    }

    public boolean isShowStartMyDayMo() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Mo", false);
        return b;
    }

    public boolean isShowStartMyDayTu() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Tu", false);
        return b;
    }

    public boolean isShowStartMyDayWe() {
        boolean b = prefs.getBoolean("ShowStartMyDay_We", false);
        return b;
    }

    public boolean isShowStartMyDayTh() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Th", false);
        return b;
    }

    public boolean isShowStartMyDayFr() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Fr", false);
        return b;
    }

    public boolean isShowStartMyDaySa() {
        boolean b = prefs.getBoolean("ShowStartMyDay_Sa", false);
        return b;
    }

    public boolean isStartMyDayFreemiumShown() {
        long l = prefs.getLong("LAST_TIME_START_MY_DAY_FREEMIUM_SHOWN", 0);
        // True only when the stored millis fall on the current day according to isTodayMillis. The
        // 0 default is not today, so nothing stored reads as not shown.
        return DateTimeUtils.isTodayMillis(l);
    }

    public void markStartMyDayFreemiumShown() {
        long l = Calendar.getInstance().getTimeInMillis();
        Editor ed = editor;
        ed.putLong("LAST_TIME_START_MY_DAY_FREEMIUM_SHOWN", l);
        ed.commit();
    }

    public boolean isStartMyDayEnabledToday() {

        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) in the default time zone, and each
        // value maps to its own flag.
        int dayofWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if (dayofWeek == Calendar.SUNDAY) {
            return isShowStartMyDaySu();
        } else if (dayofWeek == Calendar.MONDAY) {
            return isShowStartMyDayMo();

        } else if (dayofWeek == Calendar.TUESDAY) {
            return isShowStartMyDayTu();
        } else if (dayofWeek == Calendar.WEDNESDAY) {
            return isShowStartMyDayWe();
        } else if (dayofWeek == Calendar.THURSDAY) {
            return isShowStartMyDayTh();
        } else if (dayofWeek == Calendar.FRIDAY) {
            return isShowStartMyDayFr();

        } else if (dayofWeek == Calendar.SATURDAY) {
            return isShowStartMyDaySa();
        }

        return true;
    }

    public boolean isStartMyDayEnabledForDay(int day) {

        // Expects a Calendar.DAY_OF_WEEK value, so Calendar.MONDAY (2) reads the Mo flag. Any
        // other int, such as 0 or 8, falls through to false, whereas the fallback in
        // isStartMyDayEnabledToday is true.
        if (day == Calendar.SUNDAY) {
            return isShowStartMyDaySu();
        } else if (day == Calendar.MONDAY) {
            return isShowStartMyDayMo();

        } else if (day == Calendar.TUESDAY) {
            return isShowStartMyDayTu();
        } else if (day == Calendar.WEDNESDAY) {
            return isShowStartMyDayWe();
        } else if (day == Calendar.THURSDAY) {
            return isShowStartMyDayTh();
        } else if (day == Calendar.FRIDAY) {
            return isShowStartMyDayFr();

        } else if (day == Calendar.SATURDAY) {
            return isShowStartMyDaySa();
        }

        return false;

    }

    public void setLastActivityStartMyDay(String s) {

        dataHelper.updateConfigValue("LastActivityStartMyDay", s);
    }

    /**
     * isAutoBackupDue reads this text back through convertUtcDateToPattern, so it is expected in
     * UTC yyyy-MM-dd HH:mm:ss form.
     */
    public void setLastAutoBackup(String s) {
        Editor ed = editor;
        ed.putString("lastAutoBackup", s);
        ed.commit();
    }

    public String getAppPassword() {
        String s = prefs.getString("xxApp_Passwordxx", "");
        return s;
    }

    public boolean isAppPasswordMatch(String sTest) {

        String s = getAppPassword();
        // sTest must not be null, as equals is called on it.
        if (sTest.equals(s)) {
            return true;
        }
        return false;
    }

    public void setAppPassword(String s) {
        Editor ed = editor;
        ed.putString("xxApp_Passwordxx", s);
        ed.commit();
    }

    public String getSortDragDropModeTasks() {
        // sort_longclick applies until another mode is stored.
        String s = prefs.getString("SortDragDropModeTasks", "sort_longclick");
        return s;
    }

    public void setSortDragDropModeTasks(String s) {
        Editor ed = editor;
        ed.putString("SortDragDropModeTasks", s);
        ed.commit();
    }

    public String getTimerSoundCustomFilePath() {
        String s = prefs.getString("timerSoundCustomFilePath", "");
        return s;
    }

    public void setTimerSoundCustomFilePath(String s) {
        Editor ed = editor;
        ed.putString("timerSoundCustomFilePath", s);
        ed.commit();
    }

    public String getReminderSoundCustomFilePath() {
        String s = prefs.getString("reminderSoundCustomFilePath", "");
        return s;
    }

    public void setReminderSoundCustomFilePath(String s) {
        Editor ed = editor;
        ed.putString("reminderSoundCustomFilePath", s);
        ed.commit();
    }

    // GTTASKS_AUTO_POSTPONE

    public boolean isGtTasksAutoPostpone() {
        boolean b = prefs.getBoolean("GTTASKS_AUTO_POSTPONE", true);
        return b;
    }

    public void setGtTasksAutoPostpone(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GTTASKS_AUTO_POSTPONE", b);
        ed.commit();
    }

    // GTTASKS_CHOOSE_PRIORITY

    public boolean isGtTasksChoosePriority() {
        boolean b = prefs.getBoolean("GTTASKS_CHOOSE_PRIORITY", false);
        return b;
    }

    public void setGtTasksChoosePriority(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GTTASKS_CHOOSE_PRIORITY", b);
        ed.commit();
    }

    // GTTASKS_ANIMATE

    public boolean isGtTasksAnimate() {
        boolean b = prefs.getBoolean("GTTASKS_ANIMATE", true);
        return b;
    }

    public void setGtTasksAnimate(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GTTASKS_ANIMATE", b);
        ed.commit();
    }

    // GTTASKS_SHOWDIALOG_REMOVE

    public boolean isGtTasksShowDialogRemove() {
        boolean b = prefs.getBoolean("GTTASKS_SHOWDIALOG_REMOVE", false);
        return b;
    }

    public void setGtTasksShowDialogRemove(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GTTASKS_SHOWDIALOG_REMOVE", b);
        ed.commit();
    }

    public void setPointsForGoalsShown(boolean b) {
        Editor ed = editor;
        ed.putBoolean("doShowPointsForGoals", b);
        ed.commit();
    }

    public boolean isPointsForGoalsShown() {
        boolean b = prefs.getBoolean("doShowPointsForGoals", false);
        return b;
    }

    public String getGcmTokenForDevice() {
        String s = prefs.getString("GCM_TOKEN_FOR_DEVICE", "");
        return s;
    }

    public void setGcmTokenSentToServer(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GCM_TOKEN_SENT_TO_SERVER", b);
        ed.commit();
    }

    public boolean isGcmTokenSentToServer() {
        boolean b = prefs.getBoolean("GCM_TOKEN_SENT_TO_SERVER", false);
        return b;
    }

    // CURR_NOTES_CATEGORY

    public String getCurrNotesCategory() {
        String s = prefs.getString("CURR_NOTES_CATEGORY", "");
        return s;
    }

    public void setCurrNotesCategory(String s) {
        Editor ed = editor;
        ed.putString("CURR_NOTES_CATEGORY", s);
        ed.commit();
    }

    public void setProblematicSonyXperiaDevice(boolean b) {
        Editor ed = editor;
        ed.putBoolean("IS_PROBLEMATIC_SONY_EXPERIA_DEVICE", b);
        ed.commit();
    }

    public boolean isProblematicSonyXperiaDevice() {
        boolean b = prefs.getBoolean("IS_PROBLEMATIC_SONY_EXPERIA_DEVICE", false);
        return b;
    }

    // UPGRADED_DB_CONTACTS_ID / UPGRADED_DB_LISTS_SORTING

    public boolean isContactsIdUpgraded() {
        boolean b = prefs.getBoolean("UPGRADED_DB_CONTACTS_ID", false);
        return b;
    }

    public void markContactsIdUpgraded() {
        Editor ed = editor;
        ed.putBoolean("UPGRADED_DB_CONTACTS_ID", true);
        ed.commit();
    }

    public boolean isListsSortingUpgraded() {
        boolean b = prefs.getBoolean("UPGRADED_DB_LISTS_SORTING", false);
        return b;
    }

    public void markListsSortingUpgraded() {
        Editor ed = editor;
        ed.putBoolean("UPGRADED_DB_LISTS_SORTING", true);
        ed.commit();
    }

    public void markGoogleTasksDuplicateFixed() {
        Editor ed = editor;
        ed.putBoolean("FIX_GOOGLE_TASKS_DUPLICATE_LISTS", true);
        ed.commit();
    }

    public boolean wasShownToastExpShowByDate() {
        boolean b = prefs.getBoolean("WASSHOWN_TOASTEXPSHOWBYDATE", false);
        return b;
    }

    public void markToastExpShownByDate() {
        Editor ed = editor;
        ed.putBoolean("WASSHOWN_TOASTEXPSHOWBYDATE", true);
        ed.commit();
    }

    public boolean wasShownToastExpShowByList() {
        boolean b = prefs.getBoolean("WASSHOWN_TOASTEXPSHOWBYLIST", false);
        return b;
    }

    public void markToastExpShownByList() {
        Editor ed = editor;
        ed.putBoolean("WASSHOWN_TOASTEXPSHOWBYLIST", true);
        ed.commit();
    }

    public void setTimeSinceLastWidgetUpdate(long l) {
        Editor ed = editor;
        ed.putLong("TimeSinceLastWidgetUpdate", l);
        ed.commit();
    }

    public long getTimeSinceLastWidgetUpdate() {
        long l = prefs.getLong("TimeSinceLastWidgetUpdate", 0);
        return l;
    }

    public boolean isShowExpView() {
        boolean b = prefs.getBoolean("showExpView", false);
        return b;
    }

    public void setShowExpView(boolean b) {
        Editor ed = editor;
        ed.putBoolean("showExpView", b);
        ed.commit();
    }

    public boolean isTasksView() {

        ExpViewMode m = getExpViewMode();
        // ExpViewMode has exactly these two constants and getExpViewMode never returns null, so
        // this is true for every stored value. A constant added to the enum would be the first to
        // make it false.
        return (m == ExpViewMode.Tasks_ByDate || m == ExpViewMode.Tasks_ByList);
    }

    public ExpViewMode getExpViewMode() {
        // Parsed by name, so the stored text must equal a constant's name exactly.
        String sText = prefs.getString("expViewMode",
                ExpViewMode.Tasks_ByDate.toString());
        try {
            // valueOf throws IllegalArgumentException for a name that is not a constant, including
            // a case mismatch. The catch logs it, and control reaches the Tasks_ByDate fallback.
            ExpViewMode t = ExpViewMode.valueOf(sText);
            if (t != null) {
                return t;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ExpViewMode.Tasks_ByDate;
    }

    public void setExpViewMode(ExpViewMode m) {
        Editor ed = editor;
        // Stores the constant's name, which getExpViewMode parses with valueOf; renaming a
        // constant turns values stored under the old name into the Tasks_ByDate fallback.
        ed.putString("expViewMode", m.toString());
        ed.commit();
    }

    // SWITCH_APP_NAME_ISOTIMER_FOLDERS

    public void markSwitchAppNameIsotimerFolders() {
        Editor ed = editor;
        ed.putBoolean("SWITCH_APP_NAME_ISOTIMER_FOLDERS", true);
        ed.commit();
    }

    public boolean isLightPromoEligible() {
        // Starts must exceed this threshold: 50 recorded starts still give false, while 51 can
        // give true.
        int minNumbStarted = 50;

        if (shouldShowLightPromo(minNumbStarted)) {
            return true;
        }

        return false;
    }

    public boolean shouldShowLightPromo(int minNumbStarted) {

        // An active promo-code window suppresses the light promo before any other condition is
        // checked.
        if (isComputerBildPromoActive()) {
            return false;
        }

        // All three must hold: the is_light string resource equals true ignoring case, the
        // database reports no goals purchase, and the start count exceeds the threshold.
        // getNumberOfStarts parses the count, so a non-numeric stored count throws
        // NumberFormatException here.
        if (context.getString(R.string.is_light).equalsIgnoreCase("true")
                && !dataHelper.hasPurchasedGoals()
                && getNumberOfStarts() > minNumbStarted) {
            return true;
        }

        return false;
    }

    public boolean isInviteUserFeatureAllowed(BillingHelper billingHelper) {
        // True for anyone without the PREMIUM purchase. With it, true only while the invite count
        // is 0 to 3, so once incrementInviteUserFeatureUsed has run four times, it turns false.
        return !billingHelper.isPurchased(Products.PREMIUM)
                || getNumberTimesInviteUserFeatureUsed() <= 3;
    }

    public void setAutoSyncCloud(boolean b) {
        Editor ed = editor;
        ed.putBoolean("isAutoSyncCloud", b);
        ed.commit();

        // Turning sync off also blanks the login email and password rows and resets the cloud user
        // id to 0, so isLoginEmailValid then returns false. Turning it on leaves those values as
        // they were. setSyncEnabled writes the same flag without this clearing.
        if (!b) {
            dataHelper.updateConfigValue("loginEmail", "");
            dataHelper.updateConfigValue("loginPassword", "");
            setCloudUserId(0L);
        }

    }

    public boolean saveLoginEmail(String s) {

        Editor ed = editor;
        // Flushes any puts still pending on the shared editor before the email goes to the
        // database; the email itself is not stored in preferences.
        ed.commit();

        // Returns whatever updateConfigValue reports for the write.
        return dataHelper.updateConfigValue("loginEmail", s);

    }

    public void setCloudEmailPermSaved(String s) {
        Editor ed = editor;
        ed.putString(emailPermSavedKey, s);
        ed.commit();
    }

    public String getStartWeekWith() {
        String s = "Su";
        // The Su default is used only when no database is set; with a database, the config value
        // is returned as read.
        if (dataHelper != null) {
            s = dataHelper.getConfigValue("startWeekWith");
        }

        return s;
    }

    public boolean isStartWeekMonday() {

        String s = getStartWeekWith();
        // Only the exact code Mo counts. The result is also returned by isHighlightEnabled and
        // isProgressReportExpanded.
        if (s.equals("Mo")) {
            return true;
        }

        return false;
    }

    public String getLoginEmail() {

        // A missing row passes through nullToEmpty, so isLoginEmailValid can test for emptiness
        // without a null check.
        return DateTimeUtils.nullToEmpty(dataHelper
                .getConfigValue("loginEmail"));
    }

    public boolean isLoginEmailValid() {
        String s = getLoginEmail();
        return DateTimeUtils.isNotEmpty(s);
    }

    public void setAutoBackupInterval(int i) {
        Editor ed = editor;
        ed.putInt("AutoBackupInterval", i);
        ed.commit();
    }

    public int getAutoBackupInterval() {

        // An interval in days, since isAutoBackupDue compares it with a day count; 0, the default,
        // turns automatic backups off there.
        return prefs.getInt("AutoBackupInterval", 0);
    }

    public void setUseCalendarProvider(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useCalendarProvider", b);
        ed.commit();
    }

    public boolean isUseCalendarProvider() {

        // Both the stored choice, true by default, and the calendar permission from AppUtils must
        // hold, so a missing permission reads as off without changing the stored flag. getWeekMode
        // and getUseCalendarInstances return this same value.
        boolean b = prefs.getBoolean("useCalendarProvider", true)
                && dbHelper.hasCalendarPermission();
        return b;
    }

    public void setDefaultCalendarId(String s) {
        Editor ed = editor;
        ed.putString("DefaultCalendarID_AndroidCalendarProvider", s);
        ed.commit();
    }

    public String getDefaultCalendarId() {
        String s = prefs.getString("DefaultCalendarID_AndroidCalendarProvider", "");
        // With nothing stored, the lookup runs and, on success, stores its result, so later calls
        // return the stored id without querying the provider. An unsuccessful lookup returns an
        // empty string and is repeated on the next call.
        if (s == null || s.length() == 0) {
            s = findDefaultCalendarId();
        }
        DateTimeUtils.logMessage("DEFAULT CALENDAR " + s);
        return s;
    }

    // Takes the primary calendar if there is one, else the first visible calendar, and stores its id
    public String findDefaultCalendarId() {
        CalendarProviderHelper calendarHelper = new CalendarProviderHelper(context);
        // First choice: the primary calendar's cursor, used only when it has at least one row.
        Cursor cursor = calendarHelper.getPrimaryCalendarCursor();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                setDefaultCalendarId(id);
                cursor.close();
                return id;
            }
            // Closed on the no-rows branch as well, before falling back to the full calendar list.
            cursor.close();
        }
        // Second choice: the full list, walked from the first row until a calendar is visible
        // (visible equals 1) and has a non-empty id. That id is stored and the loop ends.
        Cursor calendars = calendarHelper.getCalendarsCursor(false);
        String id = "";
        if (calendars != null) {
            if (calendars.getCount() > 0) {
                calendars.moveToFirst();
                while (!calendars.isAfterLast()) {
                    id = calendars.getString(calendars.getColumnIndex("_id"));
                    DateTimeUtils.logMessage("CALNAME: "
                            + calendars.getString(calendars.getColumnIndex("name")));
                    if (calendars.getInt(calendars.getColumnIndex("visible")) == 1
                            && DateTimeUtils.isNotEmpty(id)) {
                        setDefaultCalendarId(id);
                        break;
                    }
                    calendars.moveToNext();
                }
                // A break leaves the cursor on the found row. Running off the end leaves it after
                // the last row; the id of the last calendar read, which did not qualify, is then
                // cleared, so the method returns empty.
                if (calendars.isAfterLast()) {
                    id = "";
                }
            }
            // Closed on both paths; an empty or null list leaves the id empty.
            calendars.close();
        }
        return id;
    }

    public long getLastCloudSyncServiceStarted() {

        long l = prefs.getLong("LAST_TIME_CLOUD_SYNC_SERVICE_STARTED", 0);
        return l;
    }

    public boolean isCloudSyncServiceStale() {

        long l = getLastCloudSyncServiceStarted();

        long now = new Date().getTime();
        long diff = now - l;

        // Stale once more than 60,000 ms (one minute) have passed since
        // markCloudSyncServiceStarted: a start at 10:00:00 is stale from 10:01:00.001. The 0
        // default makes it stale before any start is recorded.
        if (diff > 60000L) {
            return true;
        }
        return false;
    }

    public void markCloudSyncServiceStarted() {
        long l = new Date().getTime();
        Editor ed = editor;
        ed.putLong("LAST_TIME_CLOUD_SYNC_SERVICE_STARTED", l);
        ed.commit();
    }

    public boolean isSyncDue(SyncType t, long overridePeriodIfNotInSettings) {
        boolean doSync = false;

        // Only SyncType.Cloud is evaluated; for any other type, doSync keeps its initial false.
        if (t == SyncType.Cloud) {

            // With auto sync off, the check ends before the interval or times are read.
            if (!isAutoSyncCloud()) {
                return false;
            }

            long syncInterval = overridePeriodIfNotInSettings;
            // -1 asks for the stored interval, 900,000 ms (15 minutes) by default; any other value
            // is used as given, in milliseconds.
            if (overridePeriodIfNotInSettings == -1) {
                syncInterval = getCloudSyncInterval();
            }

            String lastSync = getLastCloudSync(false);

            // Covers an empty result from the conversion; the fallback is the same past date the
            // getter uses as its default.
            if (lastSync == null || lastSync.length() == 0) {
                lastSync = "2010-01-01 00:00:00";
            }

            doSync = true;
            // A last sync on an earlier day always triggers a sync, whatever the interval; on the
            // same day, the elapsed time decides.
            if (DateTimeUtils.isSameDayAsString(lastSync,
                    "yyyy-MM-dd HH:mm:ss")) {
                // same day
                String s = DateTimeUtils.formatCurrentDate(
                        "yyyy-MM-dd HH:mm:ss", false);

                long dateDiff = DateTimeUtils.dateDiffMillis(s, lastSync);
                // Example with the 15-minute default: last sync 09:00 and now 09:10 gives 600,000
                // ms, less than 900,000, so no sync. At 09:20 the difference is 1,200,000 ms, so
                // it syncs. An exact 900,000 ms difference also syncs.
                if (dateDiff < syncInterval) {
                    doSync = false;
                } else {
                    doSync = true;
                }
            } else {
                doSync = true;
            }

        }

        return doSync;
    }

    /**
     * isSyncDue and setSyncEnabled act only on Cloud; All is accepted but stores and triggers
     * nothing.
     */
    public enum SyncType {
        Cloud, All
    }

    public int getFontSize(Settings.ItemType t) {

        // Phone and tablet branches read the same keys and differ only in defaults, e.g. Task is
        // 16 on a phone and 20 on a tablet; a stored value wins on both.
        if (!isTablet()) {
            if (t == Settings.ItemType.Task) {
                int i = prefs.getInt("FontSize_Task", 16);
                return i;
            } else if (t == Settings.ItemType.TaskCategory) {
                int i = prefs.getInt("FontSize_TaskCategory", 10);
                return i;

            } else if (t == Settings.ItemType.Daily) {
                // On phones only, the Daily default also depends on the small-phone flag: 12 when
                // it is set, 14 otherwise.
                if (isSmallPhone()) {
                    int i = prefs.getInt("FontSize_Daily", 12);
                    return i;
                } else {
                    int i = prefs.getInt("FontSize_Daily", 14);
                    return i;
                }

            } else if (t == Settings.ItemType.Weekly) {
                int i = prefs.getInt("FontSize_Weekly", 13);
                return i;
            } else if (t == Settings.ItemType.Weekly_Horiz) {
                int i = prefs.getInt("FontSize_WeeklyHoriz", 12);
                return i;
            } else if (t == Settings.ItemType.Monthly) {
                int i = prefs.getInt("FontSize_Monthly", 12);
                return i;
            } else if (t == Settings.ItemType.Notes) {
                int i = prefs.getInt("FontSize_Notes", 14);
                return i;
            }
        } else {
            if (t == Settings.ItemType.Task) {
                int i = prefs.getInt("FontSize_Task", 20);
                return i;
            } else if (t == Settings.ItemType.TaskCategory) {
                int i = prefs.getInt("FontSize_TaskCategory", 12);
                return i;

            } else if (t == Settings.ItemType.Daily) {
                int i = prefs.getInt("FontSize_Daily", 18);
                return i;
            } else if (t == Settings.ItemType.Weekly) {
                int i = prefs.getInt("FontSize_Weekly", 18);
                return i;
            } else if (t == Settings.ItemType.Weekly_Horiz) {
                int i = prefs.getInt("FontSize_WeeklyHoriz", 16);
                return i;
            } else if (t == Settings.ItemType.Monthly) {
                int i = prefs.getInt("FontSize_Monthly", 15);
                return i;
            } else if (t == Settings.ItemType.Notes) {
                int i = prefs.getInt("FontSize_Notes", 18);
                return i;
            }
        }

        // Reached only for a type not listed in the branch taken.
        return 10;
    }

    public String getColorHex(String colName) {
        return "#FFFFFF";
    }

    public int getTimerSound() {
        // Stored as an enum ordinal, so reordering Settings.SoundType changes which sound a stored
        // number selects; String is the default.
        int timerSoundType = prefs.getInt("Timer_Sound",
                Settings.SoundType.String.ordinal());
        return timerSoundType;

    }

    public int getReminderSoundAppointments() {
        int soundType = prefs.getInt("Reminder_Sound_Appointments",
                Settings.SoundType.Success.ordinal());

        return soundType;

    }

    public int getIntTheme() {
        // A theme stored as an int code, 1 while unset; getOldThemeBeforeNightMode uses the same
        // default.
        int i = prefs.getInt("intTheme", 1);

        return i;

    }

    public int getIntEditTheme() {
        int i = prefs.getInt("intEditTheme", 11);

        return i;

    }

    public int getDailyHoursStart() {
        // Hour values, 7 and 24 by default; getStartMinute returns the end value unchanged.
        return prefs.getInt("DailyHoursStart", 7);
    }

    public int getDailyHoursEnd() {
        return prefs.getInt("DailyHoursEnd", 24);
    }

    public boolean isWasCalendarPermissionDeclined() {
        return prefs.getBoolean("WAS_CALENDAR_PERMISSION_DECLINED", false);
    }

    public void setWasCalendarPermissionDeclined(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WAS_CALENDAR_PERMISSION_DECLINED", b);
        ed.commit();
    }

    public void setWasShownDialogInfoCalPermission(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WAS_SHOWNDIALOG_INFO_CAL_PERMISSION", b);
        ed.commit();
    }

    public boolean isWasShownDialogInfoCalPermission() {
        boolean b = prefs.getBoolean("WAS_SHOWNDIALOG_INFO_CAL_PERMISSION",
                false);
        return b;
    }

    public void setWasAskedPermissionCalendarOnStart(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WAS_ASKEDPERMISSIONCALENDAR_ONSTART", b);
        ed.commit();
    }

    public boolean isWasAskedPermissionCalendarOnStart() {
        boolean b = prefs.getBoolean("WAS_ASKEDPERMISSIONCALENDAR_ONSTART", false);
        return b;
    }

    public void setWasAcceptedDialogInfoUserData(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WAS_ACCEPTED_DIALOG_INFOUSERDATA", b);
        ed.commit();
    }

    public boolean isWasAcceptedDialogInfoUserData() {
        boolean b = prefs.getBoolean("WAS_ACCEPTED_DIALOG_INFOUSERDATA", false);
        return b;
    }

    public void setIsotimerCalendarExistsChecked(boolean b) {
        Editor ed = editor;
        ed.putBoolean("ISOTIMER_CALENDAR_EXISTS_CHECKED", b);
        ed.commit();
    }

    public boolean isIsotimerCalendarExistsChecked() {
        boolean b = prefs.getBoolean("ISOTIMER_CALENDAR_EXISTS_CHECKED", false);
        return b;
    }

    public void setInitUseAdmobAds(boolean b) {
        Editor ed = editor;
        ed.putBoolean("INIT_USE_ADMOB_ADS", b);
        ed.commit();
    }

    public void setWidgetFontSizeAgendaDates(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_AGENDA_DATES", f);
        ed.commit();
    }

    public void setWidgetFontSizeAgendaAppointments(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_AGENDA_APPOINTMENTS", f);
        ed.commit();
    }

    public void setWidgetFontSizeList(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_LIST", f);
        ed.commit();
    }

    public void setWidgetFontSizeMonthAppointments(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_MONTH_APPOINTMENTS", f);
        ed.commit();
    }

    public void setWidgetFontSizeMonthDates(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_MONTH_DATES", f);
        ed.commit();
    }

    public void setWidgetFontSizeMonthHeader(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_MONTH_HEADER", f);
        ed.commit();
    }

    public void setWidgetFontSizeWeekDates(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_WEEK_DATES", f);
        ed.commit();
    }

    public void setWidgetFontSizeWeekAppointments(float f) {
        Editor ed = editor;
        ed.putFloat("WIDGET_FONTSIZE_WEEK_APPOINTMENTS", f);
        ed.commit();
    }

    public boolean isHolidayCreationFailure() {
        boolean b = prefs.getBoolean("HOLIDAY_CREATION_FAILURE", false);
        return b;
    }

    public void setHolidayCreationFailure(boolean b) {
        Editor ed = editor;
        ed.putBoolean("HOLIDAY_CREATION_FAILURE", b);
        ed.commit();
    }

    public boolean isShowQuickAdder() {
        boolean b = prefs.getBoolean("SHOW_QUICK_ADDER", false);
        return b;
    }

    public void setShowQuickAdder(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_QUICK_ADDER", b);
        ed.commit();
    }

    public float getWidgetFontSizeAgendaDates() {
        // The widget font sizes have a default per view type and are stored as floats by the
        // setters above.
        float f = prefs.getFloat("WIDGET_FONTSIZE_AGENDA_DATES", 16);
        return f;
    }

    public float getWidgetFontSizeAgendaAppointments() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_AGENDA_APPOINTMENTS", 12);
        return f;
    }

    public float getWidgetFontSizeMonthDates() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_MONTH_DATES", 12);

        return f;
    }

    public float getWidgetFontSizeMonthHeader() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_MONTH_HEADER", 12);
        return f;
    }

    public float getWidgetFontSizeMonthAppointments() {

        float f = prefs.getFloat("WIDGET_FONTSIZE_MONTH_APPOINTMENTS", 10);
        return f;
    }

    public float getWidgetFontSizeWeekDates() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_WEEK_DATES", 16);
        return f;
    }

    public float getWidgetFontSizeWeekAppointments() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_WEEK_APPOINTMENTS", 12);
        return f;
    }

    public float getWidgetFontSizeList() {
        float f = prefs.getFloat("WIDGET_FONTSIZE_LIST", 12);
        return f;
    }

    public int getWidgetTranspAgenda() {
        // Each widget type's transparency defaults to 50 and is stored as given, with no range
        // check here.
        int i = prefs.getInt("WIDGET_TRANSP_AGENDA", 50);
        return i;
    }

    public void setWidgetTranspAgenda(int i) {
        Editor ed = editor;
        ed.putInt("WIDGET_TRANSP_AGENDA", i);
        ed.commit();
    }

    public int getWidgetTranspList() {
        int i = prefs.getInt("WIDGET_TRANSP_LIST", 50);
        return i;
    }

    public void setWidgetTranspList(int i) {
        Editor ed = editor;
        ed.putInt("WIDGET_TRANSP_LIST", i);
        ed.commit();
    }

    public int getWidgetTranspMonth() {
        int i = prefs.getInt("WIDGET_TRANSP_MONTH", 50);
        return i;
    }

    public void setWidgetTranspMonth(int i) {
        Editor ed = editor;
        ed.putInt("WIDGET_TRANSP_MONTH", i);
        ed.commit();
    }

    public int getWidgetTranspWeek() {
        int i = prefs.getInt("WIDGET_TRANSP_WEEK", 50);
        return i;
    }

    public void setWidgetTranspWeek(int i) {
        Editor ed = editor;
        ed.putInt("WIDGET_TRANSP_WEEK", i);
        ed.commit();
    }

    public void setIntTheme(int i) {
        Editor ed = editor;
        ed.putInt("intTheme", i);
        ed.commit();

    }

    public void setIntEditTheme(int i) {
        Editor ed = editor;
        ed.putInt("intEditTheme", i);
        ed.commit();

    }

    public String getOrientation() {
        String s = prefs.getString("Orientation", "Auto");
        return s;
    }

    public int getOrientationCode() {
        String s = getOrientation();
        // Starts at -1, which equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, and stays so for
        // any name other than the three exact, case-sensitive matches below.
        int orient = -1;
        if (s.equals("Auto")) {
            // Auto, which is also the default from getOrientation, maps to the sensor-driven
            // orientation.
            orient = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if (s.equals("Landscape")) {
            orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (s.equals("Portrait")) {
            orient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        return orient;

    }

    public void setOrientation(String s) {
        Editor ed = editor;
        ed.putString("Orientation", s);
        ed.commit();

    }

    public String getReminderMode() {
        // PopUp while unset. setReminderMode writes the constant's name, which isReminderModePopUp
        // and isReminderModeNotification compare against.
        String s = prefs.getString("REMINDER_MODE",
                ReminderMode.PopUp.toString());
        return s;
    }

    public void setReminderMode(ReminderMode r) {
        Editor ed = editor;
        ed.putString("REMINDER_MODE", r.toString());
        ed.commit();
    }

    public String getCleanupMode() {
        // Stored as a CleanupMode name, LetMeChoose by default, and returned as text without being
        // parsed.
        String s = prefs.getString("CLEANUP_MODE",
                CleanupMode.LetMeChoose.toString());
        return s;
    }

    public void setCleanupMode(CleanupMode r) {
        Editor ed = editor;
        ed.putString("CLEANUP_MODE", r.toString());
        ed.commit();
    }

    public boolean isAmPm() {
        boolean amPm = prefs.getBoolean("isAMPM", false);
        return amPm;
    }

    public void setAmPm(boolean amPm) {
        Editor ed = editor;
        ed.putBoolean("isAMPM", amPm);
        ed.commit();
    }

    public String getCurrentHolidayIso() {

        String s = prefs.getString("CURRENT_HOLIDAY_ISO", "");

        return s;
    }

    public String getCurrentHolidayIsoSub() {

        String s = prefs.getString("CURRENT_HOLIDAY_ISO_SUB", "");

        return s;
    }

    public void setCurrentHolidayIso(String s) {

        // Upper-cased with the default locale before storing, so an input of xy is stored as XY;
        // the sub-code setter below stores its value unchanged. A null argument throws
        // NullPointerException here.
        s = s.toUpperCase();

        Editor ed = editor;
        ed.putString("CURRENT_HOLIDAY_ISO", s);
        ed.commit();
    }

    public void setCurrentHolidayIsoSub(String s) {

        Editor ed = editor;
        ed.putString("CURRENT_HOLIDAY_ISO_SUB", s);
        ed.commit();
    }

    public void setHolidayXml(String xmlString) {

        Editor ed = editor;
        ed.putString("HOLIDAY_XML", xmlString);
        ed.commit();
    }

    public String getHolidayXml() {

        String s = prefs.getString("HOLIDAY_XML", "");
        return s;
    }

    public void markDbColumnStatusAdded() {
        Editor ed = editor;
        ed.putBoolean("isDBColumnStatusAddedIII", true);
        ed.commit();
    }

    public boolean isDbColumnStatusAdded() {

        boolean b = prefs.getBoolean("isDBColumnStatusAddedIII", false);
        return b;
    }

    public void incrementSettingsStarted() {

        // Each increment method reads the current count (0 when unset), adds one and commits the
        // result, so the first call stores 1.
        int i = getNrTimesSettingsStarted();
        i++;

        Editor ed = editor;
        ed.putInt("nrTimesSettingsStarted", i);
        ed.commit();
    }

    public int getNrTimesSettingsStarted() {
        return prefs.getInt("nrTimesSettingsStarted", 0);
    }

    public void incrementAssNotesDrawingStarted() {

        int i = getNrTimesAssNotesDrawingStarted();
        i++;

        Editor ed = editor;
        ed.putInt("nrTimesAssNotesDrawingStarted", i);
        ed.commit();
    }

    public int getNrTimesAssNotesDrawingStarted() {
        return prefs.getInt("nrTimesAssNotesDrawingStarted", 0);
    }

    public void incrementPlanFutureStarted() {

        int i = getNrTimesPlanFutureStarted();
        i++;

        Editor ed = editor;
        ed.putInt("nrTimesPlanFutureStarted", i);
        ed.commit();
    }

    public int getNrTimesPlanFutureStarted() {
        return prefs.getInt("nrTimesPlanFutureStarted", 0);
    }

    public void incrementAddLocationStarted() {

        int i = getNrTimesAddLocationStarted();
        i++;

        Editor ed = editor;
        ed.putInt("nrTimesAddLocationStarted", i);
        ed.commit();
    }

    public int getNrTimesAddLocationStarted() {
        return prefs.getInt("nrTimesAddLocationStarted", 0);
    }

    public void incrementFocusStarted() {

        int i = getNrTimesFocusStarted();
        i++;

        Editor ed = editor;
        ed.putInt("nr_times_focus_started", i);
        ed.commit();
    }

    public int getNrTimesFocusStarted() {
        return prefs.getInt("nr_times_focus_started", 0);
    }

    public void incrementHintFocusShown() {

        int i = getNrTimesShownHintFocus();
        i++;

        Editor ed = editor;
        ed.putInt("nrTimesShownHintFocus", i);
        ed.commit();
    }

    public int getNrTimesShownHintFocus() {
        return prefs.getInt("nrTimesShownHintFocus", 0);
    }

    public void incrementCleanupStarted() {

        int i = getNrTimeCleanupStarted();
        i++;

        Editor ed = editor;
        ed.putInt("NR_TIME_CLEANUP_STARTED", i);
        ed.commit();
    }

    public int getNrTimeCleanupStarted() {
        return prefs.getInt("NR_TIME_CLEANUP_STARTED", 0);
    }

    public void incrementInviteUserFeatureUsed() {

        // This count gates isInviteUserFeatureAllowed and shouldShowInviteUser, which both compare
        // it with 3.
        int i = getNumberTimesInviteUserFeatureUsed();
        i++;

        Editor ed = editor;
        ed.putInt("NUMBER_TIMES_INVITE_USER_FEATURE_USED", i);
        ed.commit();
    }

    public int getNumberTimesInviteUserFeatureUsed() {
        return prefs.getInt("NUMBER_TIMES_INVITE_USER_FEATURE_USED", 0);
    }

    public void incrementWasSetFocusForGetStarted() {

        int i = getWasSetFocusForGetStarted();
        i++;

        Editor ed = editor;
        ed.putInt("wasSetFocusForGetStarted", i);
        ed.commit();
    }

    public int getWasSetFocusForGetStarted() {
        return prefs.getInt("wasSetFocusForGetStarted", 0);
    }

    public void setWasShownGetStarted(boolean b) {
        Editor ed = editor;
        ed.putBoolean("wasShownGetStarted", b);
        ed.commit();
    }

    public boolean isWasShownGetStarted() {
        boolean b = prefs.getBoolean("wasShownGetStarted", false);
        return b;
    }

    // AfterAddTaskAddAnother
    public boolean isAddAnotherAfterAddTask() {

        boolean b = prefs.getBoolean("AfterAddTaskAddAnother", false);
        return b;
    }

    public void setAfterAddTaskAddAnother(boolean b) {

        Editor ed = editor;
        ed.putBoolean("AfterAddTaskAddAnother", b);
        ed.commit();
    }

    public String getPasswordDiary() {
        String s = prefs.getString("PASSWORDDIARY", "");
        return s;
    }

    public boolean isPasswordDiarySet() {
        String s = getPasswordDiary();
        // Set means non-empty; storing an empty string through setPasswordDiary makes this false
        // again.
        return DateTimeUtils.isNotEmpty(s);
    }

    public void setPasswordDiary(String s) {
        Editor ed = editor;
        ed.putString("PASSWORDDIARY", s);
        ed.commit();
    }

    public boolean isDiaryPasswordMatch(String sTest) {
        String s = getPasswordDiary();
        // sTest must not be null, as equals is called on it; the comparison is exact and
        // case-sensitive.
        if (sTest.equals(s)) {
            return true;
        }
        return false;
    }

    public void setUseDiary(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useDiary", b);
        ed.commit();
    }

    public boolean isUseDiary() {
        boolean b = prefs.getBoolean("useDiary", false);
        return b;
    }

    public void setUseDiaryEncryption(boolean b) {

        Editor ed = editor;
        ed.putBoolean("USE_DIARY_ENCRYPTION", b);
        ed.commit();
    }

    public boolean isUseDiaryEncryption() {
        boolean b = prefs.getBoolean("USE_DIARY_ENCRYPTION", false);
        return b;
    }

    public void setShowAdvancedDropdownUponTaskClick(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowAdvancedDropdownUponTaskClick", b);
        ed.commit();
    }

    public boolean isShowAdvancedDropdownUponTaskClick() {
        boolean b = prefs.getBoolean("ShowAdvancedDropdownUponTaskClick",
                false);

        return b;
    }

    public void setUseAndroidWear(boolean b) {

        Editor ed = editor;
        ed.putBoolean("USE_ANDROID_WEAR", b);
        ed.commit();
    }

    public boolean isUseAndroidWear() {
        boolean b = prefs.getBoolean("USE_ANDROID_WEAR", false);
        return b;
    }

    public void setUseColorForMonthly(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useColorForMonthly", b);
        ed.commit();
    }

    public boolean isUseColorForMonthly() {
        boolean b = prefs.getBoolean("useColorForMonthly", true);
        return b;
    }

    public void setUseColorForWeekly(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useColorForWeekly", b);
        ed.commit();
    }

    public boolean isUseColorForWeekly() {
        boolean b = prefs.getBoolean("useColorForWeekly", false);
        return b;
    }

    public void setChooseFilesFromSdCard(boolean b) {
        Editor ed = editor;
        ed.putBoolean("chooseFilesFromSDCard", b);
        ed.commit();
    }

    public boolean isChooseFilesFromSdCard() {
        boolean b = prefs.getBoolean("chooseFilesFromSDCard", true);
        return b;
    }

    public boolean isSmallPhone() {
        // Read by getFontSize to choose the smaller phone default for the Daily view.
        boolean b = prefs.getBoolean("isSmallPhone", false);
        return b;
    }

    public void setWasBlackThemeEnabled(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WASBLACKTHEMEENABLED", b);
        ed.commit();
    }

    public boolean isWasBlackThemeEnabled() {
        boolean b = prefs.getBoolean("WASBLACKTHEMEENABLED", false);
        return b;
    }

    public void setWasBlackThemeDisabled(boolean b) {
        Editor ed = editor;
        ed.putBoolean("WASBLACKTHEMEDISABLED", b);
        ed.commit();
    }

    public boolean isWasBlackThemeDisabled() {
        boolean b = prefs.getBoolean("WASBLACKTHEMEDISABLED", false);
        return b;
    }

    public void setOldThemeBeforeNightMode(int theme) {
        Editor ed = editor;
        ed.putInt("OLD_THEME_BEFORENIGHTMODE", theme);
        ed.commit();
    }

    public int getOldThemeBeforeNightMode() {
        int i = prefs.getInt("OLD_THEME_BEFORENIGHTMODE", 1);

        return i;

    }

    // IS_UPGRADED_OLDVERSION_STICKERS2

    public boolean isOldVersionStickers2Upgraded() {

        boolean bUpgraded = prefs.getBoolean(
                "IS_UPGRADED_OLDVERSION_STICKERS2", false);
        return bUpgraded;
    }

    public void markOldVersionStickers2Upgraded() {
        Editor ed = editor;
        ed.putBoolean("IS_UPGRADED_OLDVERSION_STICKERS2", true);
        ed.commit();
    }

    // IS_UPGRADED_OLDVERSION_SHARING

    public boolean isSharingUpgraded() {

        boolean bUpgraded = prefs.getBoolean("IS_UPGRADED_OLDVERSION_SHARING",
                false);
        return bUpgraded;
    }

    public void markOldVersionSharingUpgraded() {
        Editor ed = editor;
        ed.putBoolean("IS_UPGRADED_OLDVERSION_SHARING", true);
        ed.commit();
    }

    // LINK_APPOINTMENTS_TO_GOALS

    public void setLinkAppointmentsToGoals(boolean b) {
        Editor ed = editor;
        ed.putBoolean("linkAppointmentsToGoals", b);
        ed.commit();
    }

    public boolean isLinkAppointmentsToGoals() {
        boolean b = prefs.getBoolean("linkAppointmentsToGoals", false);
        return b;
    }

    // HIDE_REPEATING_APPOINTMENTS

    public void setHideRepeatingAppointments(Boolean b) {
        Editor ed = editor;
        // The Boolean argument is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        ed.putBoolean("HideRepeatingAppointments", b);
        ed.commit();
    }

    public boolean isHideRepeatingAppointments() {
        boolean b = prefs.getBoolean("HideRepeatingAppointments", false);
        return b;
    }

    // INCLUDE_ASSIGN_TIME

    public void setIncludeAssignTime(boolean b) {
        Editor ed = editor;
        ed.putBoolean("isIncludeAssignTime", b);
        ed.commit();
    }

    public boolean isIncludeAssignTime() {
        boolean b = prefs.getBoolean("isIncludeAssignTime", false);
        return b;
    }

    // INCLUDE_ELIMINATE

    public void setIncludeEliminate(boolean b) {
        Editor ed = editor;
        ed.putBoolean("isIncludeEliminate", b);
        ed.commit();
    }

    public boolean isIncludeEliminate() {
        boolean b = prefs.getBoolean("isIncludeEliminate", true);
        return b;
    }

    public void setTasklistStrFiltering(String coded) {
        Editor ed = editor;
        ed.putString("TASKLIST_STR_FILTERING", coded);
        ed.commit();
    }

    public String getTasklistStrFiltering() {
        // includeLater while unset; the stored coded string is returned unchanged for the caller
        // to interpret.
        String s = prefs.getString("TASKLIST_STR_FILTERING", "includeLater");
        return s;
    }

    public void setTasklistState(String coded) {
        Editor ed = editor;
        ed.putString("TASKLIST_STATE", coded);
        ed.commit();

    }

    public String getTasklistState() {
        // The default is the name of TaskFilter.ListMode.Today.
        String s = prefs.getString("TASKLIST_STATE",
                TaskFilter.ListMode.Today.toString());
        return s;
    }

    public void setTasklistFilterAssgoalId(String s) {
        Editor ed = editor;
        ed.putString("TASKLIST_STR_FILTER_ASSGOALID", s);
        ed.commit();

    }

    public String getTasklistFilterAssgoalId() {
        String s = prefs.getString("TASKLIST_STR_FILTER_ASSGOALID", "");
        return s;
    }

    public void setTasklistFilterCategory(String s) {
        Editor ed = editor;
        ed.putString("TASKLIST_STR_FILTER_CATEGORY", s);
        ed.commit();

    }

    public String getTasklistFilterCategory() {
        String s = prefs.getString("TASKLIST_STR_FILTER_CATEGORY", "");
        return s;
    }

    public void setTasklistFilterCategoryOn(boolean b) {
        Editor ed = editor;
        ed.putBoolean("TASKLIST_FILTER_CATEGORY_ON", b);
        ed.commit();
    }

    public boolean isTasklistFilterCategoryOn() {
        boolean b = prefs.getBoolean("TASKLIST_FILTER_CATEGORY_ON", false);
        return b;
    }

    public int getDefaultReminderMinutes() {

        int i = prefs.getInt("default_reminder_minutes", 5);

        return i;

    }

    public void setDefaultReminderMinutes(int i) {

        Editor ed = editor;
        ed.putInt("default_reminder_minutes", i);
        ed.commit();
    }

    public boolean isShowDefaultReminder() {
        boolean b = prefs.getBoolean("show_default_reminder", false);
        return b;
    }

    public void setShowDefaultReminder(boolean b) {

        Editor ed = editor;
        ed.putBoolean("show_default_reminder", b);
        ed.commit();
    }

    public void setStartAppWith(String coded) {
        Editor ed = editor;
        ed.putString("startAppWith", coded);
        ed.commit();
    }

    public String getStartAppWith() {
        // calendarLabel is read on each call, so the default follows any reassignment of that
        // static field.
        String s = prefs.getString("startAppWith", calendarLabel);
        return s;
    }

    public String getStartCalendarWithView() {
        String s = prefs.getString("startCalendarWithView", "weekly");
        return s;
    }

    public void setStartCalendarWithView(String s) {
        Editor ed = editor;
        ed.putString("startCalendarWithView", s);
        ed.commit();
    }

    public void setSortTasksBy(String coded) {
        Editor ed = editor;
        ed.putString("SortTasksBy", coded);
        ed.commit();
    }

    public String getSortTasksBy() {
        String s = prefs.getString("SortTasksBy", "");
        return s;
    }

    public void setSortGoalsBy(String coded) {
        Editor ed = editor;
        ed.putString("SortGoalsBy", coded);
        ed.commit();
    }

    public String getSortGoalsBy() {
        String s = prefs.getString("SortGoalsBy", "Category");
        return s;
    }

    public boolean isGoalsDragAndDropOn() {
        boolean b = prefs.getBoolean("goals_dragAndDrop_On", false);
        return b;
    }

    public void setCollapsedGoalCategory(String category,
                                         boolean addOrRemove) {

        // The preferences' own set must not be changed in place, so this copy is edited and then
        // written back.
        Set<String> catSet = getCollapsedGoalCategories();
        HashSet<String> _set = new HashSet<String>(catSet);

        DateTimeUtils.logMessage("lwhile category " + category);

        boolean bWasFound = false;

        // Removing through the iterator is what allows deleting while iterating. A HashSet holds
        // each category at most once, so at most one entry is removed.
        for (Iterator<String> iterator = _set.iterator(); iterator.hasNext(); ) {
            String dbCat = iterator.next();

            DateTimeUtils.logMessage("lwhile (iterator.hasNext " + dbCat);
            if (dbCat.equals(category)) {
                bWasFound = true;
                if (!addOrRemove) {
                    iterator.remove();
                }

            }
        }

        // Adds only when absent; adding an existing category or removing a missing one writes the
        // set back unchanged.
        if (addOrRemove) {
            if (!bWasFound) {

                _set.add(category);
            }
        }

        Editor ed = editor;
        // Writes a fresh HashSet rather than the set obtained from preferences, so the change is
        // recognised and committed.
        ed.putStringSet("COLLAPSED_GOAL_CATEGORIES", _set);
        ed.commit();

    }

    private Set<String> getCollapsedGoalCategories() {

        HashSet<String> _set = new HashSet<>();

        // Returns the stored set, or the empty set passed as the default when the key is absent.
        // Callers only read it, since setCollapsedGoalCategory edits a copy.
        Set<String> strSet = prefs.getStringSet("COLLAPSED_GOAL_CATEGORIES", _set);

        return strSet;

    }

    public boolean isCollapsedGoalCategory(String cat) {
        Set<String> _set = getCollapsedGoalCategories();

        // A linear scan with equals; it gives the same answer as contains on the set, and false
        // for an empty set.
        for (Iterator<String> iterator = _set.iterator(); iterator.hasNext(); ) {
            String dbCat = iterator.next();

            if (dbCat.equals(cat)) {
                return true;

            }
        }

        return false;

    }

    public void setCollapsedTaskCategories(String s) {
        Editor ed = editor;
        // Overwrites the whole separator-joined string; the add and remove methods above produce
        // the value stored here.
        ed.putString("COLLAPSED_TASKCATEGORIES", s);
        ed.commit();

    }

    public String getCollapsedTaskCategories() {
        String s = prefs.getString("COLLAPSED_TASKCATEGORIES", "");
        return s;
    }

    public void setExpandedInactiveTasksCategories(String s) {
        Editor ed = editor;
        ed.putString("EXPANDED_INACTIVETASKS_TASKCATEGORIES", s);
        ed.commit();

    }

    public String getExpandedInactiveTasksCategories() {
        String s = prefs.getString("EXPANDED_INACTIVETASKS_TASKCATEGORIES",
                "");
        return s;
    }

    public String getContactsDateChangedIdToLookupKey() {
        // The default is a fixed date in the future, written in the yyyy-MM-dd HH:mm:ss pattern.
        String s = prefs.getString("contactsDateChangedIdToLookupKey", "2500-01-01 00:00:00");
        return s;
    }

    public void setDbIndecesCreated(boolean b) {
        Editor ed = editor;
        ed.putBoolean("DB_INDECES_CREATED", b);
        ed.commit();

    }

    public boolean isDbIndecesCreated() {
        boolean b = prefs.getBoolean("DB_INDECES_CREATED", false);
        return b;
    }

    public boolean isDbIndexesCreatedTasks() {
        boolean b = prefs.getBoolean("is_DB_Indexes_created_Tasks", false);
        return b;
    }

    public boolean isMyDayEnded() {
        // True when the last end stamp falls on the current day. markMyDayEnded stores the stamp
        // with true as the second argument to formatCurrentDate, and getDateLastMyDayEnded
        // converts it with convertUtcDateToPattern before this comparison.
        return DateTimeUtils.isSameDayAsString(getDateLastMyDayEnded(),
                "yyyy-MM-dd HH:mm:ss");
    }

    public String getDateLastMyDayEnded() {
        String dateLastMyDayEnded = dataHelper
                .getConfigValue("dateLastMyDayEnded");
        dateLastMyDayEnded = DateTimeUtils.convertUtcDateToPattern(
                dateLastMyDayEnded, "yyyy-MM-dd HH:mm:ss");
        return dateLastMyDayEnded;
    }

    public void markMyDayEnded() {

        String s = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss",
                true);

        // Stored in the database config table rather than in preferences, like the start stamp
        // below.
        dataHelper.updateConfigValue("dateLastMyDayEnded", s);
    }

    public void markMyDayStarted() {

        String s = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss",
                true);

        dataHelper.updateConfigValue("dateLastMyDayStarted", s);

    }

    // TIMEPICKERTYPE / DATEPICKERTYPE

    public void setTimePickerType(TimePickerType t) {

        Editor ed = editor;
        // The ordinal is the stored format, so the order of TimePickerType constants must stay
        // fixed: inserting a constant before Classic would change what a stored 2 means.
        ed.putInt("TIMEPICKERTYPE", t.ordinal());
        ed.commit();

    }

    public TimePickerType getTimePickerType() {

        int iTimePickerType = prefs.getInt("TIMEPICKERTYPE",
                TimePickerType.Digits.ordinal());

        // Indexing values() needs the stored int to lie between 0 and values().length - 1; any
        // other number throws ArrayIndexOutOfBoundsException. Digits (0) applies while unset.
        return TimePickerType.values()[iTimePickerType];

    }

    public void setDatePickerType(DatePickerType t) {

        Editor ed = editor;
        ed.putInt("DATEPICKERTYPE", t.ordinal());
        ed.commit();

    }

    public DatePickerType getDatePickerType() {

        int iDatePickerType = prefs.getInt("DATEPICKERTYPE",
                DatePickerType.Digits.ordinal());

        // Same ordinal scheme and range rule as getTimePickerType.
        return DatePickerType.values()[iDatePickerType];

    }

    /**
     * The picker-type setters persist the ordinals (Digits 0, Material 1, Classic 2), so constants
     * may be appended but not reordered.
     */
    public enum TimePickerType {

        Digits, Material, Classic
    }

    public enum DatePickerType {
        Digits, Material, Classic
    }

    public enum CleanupMode {
        SelectMostImportant, GoThrough, LetMeChoose
    }

    public enum ReminderMode {
        Notification, PopUp
    }

    /**
     * Persisted by name through setExpViewMode, so constant names are part of the stored format.
     */
    public enum ExpViewMode {
        Tasks_ByDate, Tasks_ByList,
    }

    // Cloud

    public void setCloudUserId(long id) {
        Editor ed = editor;
        // 0 is the value setAutoSyncCloud writes when sync is turned off, and also the default
        // while unset.
        ed.putLong("CLOUD_USERID", id);
        ed.commit();
    }

    public long getCloudUserId() {
        long id = prefs.getLong("CLOUD_USERID", 0);
        return id;
    }

    public boolean isCloudUserId(long id) {
        long userId = getCloudUserId();
        // With nothing stored the id is 0, so an argument of 0 matches.
        if (userId == id)
            return true;
        return false;
    }

    public void setCloudToken(String s) {
        Editor ed = editor;
        ed.putString("cloudToken", s);
        ed.commit();
    }

    public String getCloudToken() {
        String s = prefs.getString("cloudToken", "");
        return s;
    }

    public void setCloudRefreshToken(String s) {
        Editor ed = editor;
        ed.putString("cloudRefreshToken", s);
        ed.commit();
    }

    public String getCloudRefreshToken() {
        String s = prefs.getString("cloudRefreshToken", "");
        return s;
    }

    public void setProblemWrongTokenCloudSync(boolean b) {
        Editor ed = editor;
        ed.putBoolean("PROBLEM_WRONG_TOKEN_ISOTIMER_CLOUD_SYNC", b);
        ed.commit();
    }

    public boolean isProblemWrongTokenCloudSync() {
        boolean b = prefs.getBoolean(
                "PROBLEM_WRONG_TOKEN_ISOTIMER_CLOUD_SYNC", false);
        return b;
    }

    public void setRepeatReminderIfUnnoticed(boolean b) {
        Editor ed = editor;
        ed.putBoolean("REPEAT_REMINDER_IF_UNNOTICED", b);
        ed.commit();
    }

    public boolean isRepeatReminderIfUnnoticed() {
        boolean b = prefs.getBoolean("REPEAT_REMINDER_IF_UNNOTICED", false);
        return b;
    }

    public long getMillisSnoozeRepeatReminder() {
        // 300,000 ms (five minutes), used while the key is unset.
        final long DEFAULT = 300000L;
        long l = prefs.getLong("MILLIS_SNOOZE_REPEAT_REMINDER_IF_UNNOTICED",
                DEFAULT);
        return l;
    }

    public void setUseSoundForReminder(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useSoundForReminder", b);
        ed.commit();
    }

    public boolean isUseSoundForReminder() {
        boolean b = prefs.getBoolean("useSoundForReminder", true);
        return b;
    }

    public void setUseVibrationForReminder(boolean b) {
        Editor ed = editor;
        ed.putBoolean("useVibrationForReminder", b);
        ed.commit();
    }

    public boolean isUseVibrationForReminder() {
        boolean b = prefs.getBoolean("useVibrationForReminder", true);
        return b;
    }

    public void incrementNumberOfStarts() {

        // Kept in the database as a decimal string: the current count is parsed and count + 1
        // written back, so 41 becomes 42 and a missing row gives 1.
        String sInt = Integer.toString(getNumberOfStarts() + 1);
        dataHelper.updateConfigValue("NumberOfStarts", sInt);

    }

    public boolean isCalendarProviderToastDue() {

        // Until markCalendarProviderToastShown runs, this constant default is returned and its
        // difference from the current time exceeds a day, so the first check is due.
        long lastToast = prefs.getLong("lastToastMillis_CalendarProviderNotInit", 1262340610L);
        long now = Calendar.getInstance().getTimeInMillis();
        long diff = now - lastToast;
        // 86,400,000 ms is 24 hours: after a toast at 08:00, the next one is due only after 08:00
        // the following day.
        if (diff > 86400000L) {
            return true;
        }

        return false;

    }

    public void markCalendarProviderToastShown() {
        long now = Calendar.getInstance().getTimeInMillis();
        Editor ed = editor;
        ed.putLong("lastToastMillis_CalendarProviderNotInit", now);
        ed.commit();
    }

    public boolean isTaskRepeatsUpdateDue() {
        long l = prefs.getLong("lastTaskRepeatsUpdated", 1262340610L);
        // Due whenever the last mark is not on the current day according to isTodayMillis; after a
        // mark, it stays false until the date changes.
        return !DateTimeUtils.isTodayMillis(l);
    }

    public void markTaskRepeatsUpdated() {
        Editor ed = editor;
        long now = Calendar.getInstance().getTimeInMillis();
        ed.putLong("lastTaskRepeatsUpdated", now);
        ed.commit();
    }

    public int getNumberOfStarts() {
        String s = dataHelper.getConfigValue("NumberOfStarts");
        // Only a missing row becomes 0; an empty or non-numeric stored value makes
        // Integer.parseInt throw NumberFormatException.
        if (s == null)
            s = "0";
        return Integer.parseInt(s);
    }

    public boolean isAutoBackupDue() {

        int daysInterval = getAutoBackupInterval();
        // 0, the default interval, turns the check off before any dates are read.
        if (daysInterval == 0)
            return false;

        // The stored stamp is converted from UTC to the local pattern, so both strings compared
        // below are local. With nothing stored, a fixed past date is used and the day count comes
        // out large.
        String sLast = DateTimeUtils.convertUtcDateToPattern(
                prefs.getString("lastAutoBackup", "2010-01-01 00:00:00"),
                "yyyy-MM-dd HH:mm:ss");
        String sToday = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", false);

        int daysN = DateTimeUtils.getDaysBetween(sToday, sLast,
                "yyyy-MM-dd HH:mm:ss");

        // Strictly greater: with a 7-day interval, a backup 7 days ago is not yet due, while one 8
        // days ago is.
        if (daysN > daysInterval) {
            return true;
        }

        return false;
    }

    public boolean isSharingsLogDue() {

        long lastCheck = prefs.getLong("SharingsLogCheck", 1262340610L);
        long now = Calendar.getInstance().getTimeInMillis();

        long diff = now - lastCheck;

        // 300,000 ms is five minutes; the constant default lies far enough before now that the
        // first check is due.
        if (diff > 300000L) {

            return true;

        }

        return false;

    }

    public void markSharingsLogCheck() {
        Editor ed = editor;
        long now = Calendar.getInstance().getTimeInMillis();
        ed.putLong("SharingsLogCheck", now);
        ed.commit();
    }

    public long getCloudSyncInterval() {
        // 15 minutes in milliseconds while unset; written by setSyncInterval with the type Cloud.
        long interval = prefs.getLong("CloudSyncInterval", 900000L);
        return interval;
    }

    public long getLastDateUnlockedPromoCodeComputerBild() {
        long l = prefs.getLong("LAST_DATE_UNLOCKED_PROMO_CODE_COMPUTER_BILD",
                -1);
        return l;
    }

    public boolean isSevenInchTablet() {
        boolean b = prefs.getBoolean("isSevenInchTablet", false);
        return b;
    }

    public boolean isYearlyGoalsShown(int targetYear) {
        // One key per year: the decimal year is appended to the prefix, so each year starts as not
        // shown, and setYearlyGoalsShown with the same year is read back here.
        String key = "WAS_YEARLYGOALS_SHOWN" + Integer.toString(targetYear);
        boolean b = prefs.getBoolean(key, false);

        return b;
    }

    public void setYearlyGoalsShown(int targetYear, boolean b) {
        String key = "WAS_YEARLYGOALS_SHOWN" + Integer.toString(targetYear);

        Editor ed = editor;
        ed.putBoolean(key, b);
        ed.commit();
    }

    public boolean isUpgradeSharingTables() {

        boolean b = prefs.getBoolean("UPGRADE_SHARING_TABLES", false);
        return b;
    }

    public void setUpgradeSharingTables(boolean b) {

        Editor ed = editor;
        ed.putBoolean("UPGRADE_SHARING_TABLES", b);
        ed.commit();
    }

    public boolean isUpgradeProgressReportTables() {

        boolean b = prefs.getBoolean("UPGRADE_PROGRESS_REPORT_TABLES", false);
        return b;
    }

    public void setUpgradeProgressReportTables(boolean b) {

        Editor ed = editor;
        ed.putBoolean("UPGRADE_PROGRESS_REPORT_TABLES", b);
        ed.commit();
    }

    // Runs the database upgrade once and remembers a successful run
    public void upgradeProgressReportTablesIfNeeded() {
        // A stored true skips the database call entirely.
        if (isUpgradeProgressReportTables()) {
            return;
        }
        // The flag is set only on a reported success, so a failed upgrade is tried again on the
        // next call.
        if (dataHelper.upgradeProgressReportTables()) {
            setUpgradeProgressReportTables(true);
        }
    }

    // Returns true once the sharing tables are upgraded
    public boolean upgradeSharingTablesIfNeeded() {
        if (isUpgradeSharingTables()) {
            return true;
        }
        // Returns true both when the flag already says done and when this call succeeds; a failure
        // leaves the flag unset, so the next call retries.
        if (dataHelper.upgradeSharingTables()) {
            setUpgradeSharingTables(true);
            return true;
        }
        return false;
    }

    public void setUseProgressReports(boolean b) {

        Editor ed = editor;
        ed.putBoolean("USE_PROGRESS_REPORTS", b);
        ed.commit();
    }

    public boolean isUseProgressReports() {
        boolean b = prefs.getBoolean("USE_PROGRESS_REPORTS", false);
        return b;
    }

    public void markRecentChangesShownProgressReports() {
        Editor ed = editor;
        ed.putBoolean("RECENT_CHANGES_SHOWN_PROGRESSREPORTS", true);
        ed.commit();
    }

    public boolean isRecentChangesShownProgressReports() {
        boolean b = prefs.getBoolean("RECENT_CHANGES_SHOWN_PROGRESSREPORTS", false);
        return b;
    }

    public void incrementProgressReportsUsed() {

        int i = getNumberOfTimesProgressReportsUsed();
        i++;

        Editor ed = editor;
        ed.putInt("NumberOfTimesProgressReportsUsed", i);
        ed.commit();
    }

    public int getNumberOfTimesProgressReportsUsed() {
        return prefs.getInt("NumberOfTimesProgressReportsUsed", 0);
    }

    public boolean isLoginCheckDue() {

        long lastCheck = prefs.getLong("lastCheckedLoginAfterPaid", 1262340610L);

        // Due whenever the last check lies outside the current calendar year according to
        // isInCurrentYear. After markLoginCheckedAfterPaid it stays false until the year changes;
        // the constant default is not in the current year, so it starts due.
        if (!DateTimeUtils.isInCurrentYear(lastCheck)) {
            return true;
        }

        return false;
    }

    public void markLoginCheckedAfterPaid() {
        Editor ed = editor;
        long now = Calendar.getInstance().getTimeInMillis();
        ed.putLong("lastCheckedLoginAfterPaid", now);
        ed.commit();
    }

    public void setSyncEnabled(SyncType t, boolean b) {

        // Writes the same isAutoSyncCloud key as setAutoSyncCloud but leaves login data and the
        // cloud user id untouched; other SyncType values are ignored.
        if (t == SyncType.Cloud) {

            Editor ed = editor;
            ed.putBoolean("isAutoSyncCloud", b);
            ed.commit();
        }

    }

    public boolean isAutoSyncCloud() {

        boolean b = prefs.getBoolean("isAutoSyncCloud", false);
        return b;
    }

    public boolean isCloudBetaShown() {

        boolean b = prefs.getBoolean("doShowCloudBeta", false);
        return b;
    }

    public void markCloudBetaShown() {
        Editor ed = editor;
        ed.putBoolean("doShowCloudBeta", true);
        ed.commit();
    }

    public String getNoAlphaValue(String vivyName) {
        return Integer.toString(DateTimeUtils.getRandomIndex("noAlpha"));
    }

    public boolean isShowRoundedAppointments() {
        boolean b = prefs.getBoolean("showRoundedAppointments", false);
        return b;
    }

    public void setShowRoundedAppointments(boolean b) {
        Editor ed = editor;
        ed.putBoolean("showRoundedAppointments", b);
        ed.commit();
    }

    public boolean isShowCompletedTasksListWidget() {

        boolean b = prefs.getBoolean("SHOW_COMPLETED_TASKS_LISTWIDGET", true);
        return b;
    }

    public void setShowCompletedTasksListWidget(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_COMPLETED_TASKS_LISTWIDGET", b);
        ed.commit();
    }

    public boolean isShowCheckboxesListWidget() {

        boolean b = prefs.getBoolean("SHOW_CHECKBOXES_LISTWIDGET", true);
        return b;
    }

    public void setShowCheckboxesListWidget(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_CHECKBOXES_LISTWIDGET", b);
        ed.commit();
    }

    public boolean isShowCompletedTasksTaskView() {
        boolean b = prefs.getBoolean("SHOW_COMPLETED_TASKS_TASKVIEW", false);
        return b;
    }

    public void setShowCompletedTasksTaskView(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_COMPLETED_TASKS_TASKVIEW", b);
        ed.commit();
    }

    public boolean isShowBirthdays() {
        boolean b = prefs.getBoolean("showBirthdays", true);
        return b;
    }

    public void setShowBirthdays(boolean b) {
        Editor ed = editor;
        ed.putBoolean("showBirthdays", b);
        ed.commit();
    }

    public boolean isAgendaExcludeEmptyDayHeaders() {
        boolean b = prefs.getBoolean("Agenda_exludeEmptyDayHeaders", true);
        return b;
    }

    public void setShowCalendarViewAgenda(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowCalendarViewAgenda", b);
        ed.commit();
    }

    public boolean isShowCalendarViewAgenda() {
        boolean b = prefs.getBoolean("ShowCalendarViewAgenda", false);
        return b;
    }

    public void setShowCalendarViewDay(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowCalendarViewDay", b);
        ed.commit();
    }

    public boolean isShowCalendarViewDay() {
        boolean b = prefs.getBoolean("ShowCalendarViewDay", true);
        return b;
    }

    public void setShowCalendarViewWeek(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowCalendarViewWeek", b);
        ed.commit();
    }

    public boolean isShowCalendarViewWeek() {
        boolean b = prefs.getBoolean("ShowCalendarViewWeek", true);
        return b;
    }

    public void setShowCalendarViewMonth(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowCalendarViewMonth", b);
        ed.commit();
    }

    public boolean isShowCalendarViewMonth() {
        boolean b = prefs.getBoolean("ShowCalendarViewMonth", true);
        return b;
    }

    public void setShowCalendarViewWeekHoriz(boolean b) {

        Editor ed = editor;
        ed.putBoolean("ShowCalendarViewWeekHoriz", b);
        ed.commit();
    }

    public boolean isShowCalendarViewWeekHoriz() {
        boolean b = prefs.getBoolean("ShowCalendarViewWeekHoriz", false);
        return b;
    }

    public boolean isShowCalendarViewYear() {
        boolean b = prefs.getBoolean("ShowCalendarViewYear", false);
        return b;
    }

    public boolean isShowPostponeForSliderDialog() {
        boolean b = prefs.getBoolean("SHOW_POSTPONE_FOR_SLIDER_DIALOG", true);
        return b;
    }

    public void setShowPostponeForSliderDialog(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_POSTPONE_FOR_SLIDER_DIALOG", b);
        ed.commit();
    }

    // True if the appointment goals were last updated more than a week ago
    public boolean isAppointmentGoalsStale() {

        // 604,800,000 ms is seven days. Until markAppointmentGoalsUpdated runs, the constant
        // default lies far enough back for the first check to be stale.
        long lastCheck = prefs.getLong("lastAppointmentGoalsUpdated", 1262340610L);

        return Calendar.getInstance().getTimeInMillis() - lastCheck > 604800000L;
    }

    public void markAppointmentGoalsUpdated() {
        Editor ed = editor;
        long now = Calendar.getInstance().getTimeInMillis();
        ed.putLong("lastAppointmentGoalsUpdated", now);
        ed.commit();
    }

    // True if the task sorting strings were last prepared more than two days ago
    public boolean isLastSortingStale() {

        long lastUpdate = getLastTaskSortingPrepared();

        long now = Calendar.getInstance().getTimeInMillis();

        // 172,800,000 ms is two days, and the 0 default makes a never-prepared state stale. The
        // stamp comes from setLastDatePreparedTaskSortingStrings, in whatever millis the caller
        // passes.
        return now - lastUpdate > 172800000L;
    }

    public long getLastTaskSortingPrepared() {
        long l = prefs.getLong("last_date_preparedTaskSortingStrings", 0);
        return l;
    }

    public void setLastDatePreparedTaskSortingStrings(long l) {
        Editor ed = editor;
        ed.putLong("last_date_preparedTaskSortingStrings", l);
        ed.commit();
    }

    // DATABASE MAINTENANCE

    public boolean isDatabaseCheckEnabled() {
        return prefs.getBoolean("DATABASE_CHECK_ENABLED", true);
    }

    public boolean isDatabaseCleanedUp() {
        return prefs.getBoolean("DATABASE_CLEANED_UP", false);
    }

    public void markDatabaseCleanedUp() {
        Editor ed = editor;
        ed.putBoolean("DATABASE_CLEANED_UP", true);
        ed.commit();
    }

    public boolean isDatabaseVerified() {
        return prefs.getBoolean("DATABASE_VERIFIED", false);
    }

    public void markDatabaseVerified() {
        Editor ed = editor;
        ed.putBoolean("DATABASE_VERIFIED", true);
        ed.commit();
    }

    public boolean isDeleteLinkedRows() {
        return prefs.getBoolean("DELETE_LINKED_ROWS", true);
    }

    // TEXT SIZES AND ROW SPACING

    public boolean isLargeText() {
        // Follows the tablet flag; there is no separate key for large text.
        return isTablet();
    }

    public void setTextSizeTasks(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_Tasks", v);
        ed.commit();
    }

    public void setTextSizeNotes(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_Notes", v);
        ed.commit();
    }

    public void setTextSizeGoals(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_Goals", v);
        ed.commit();
    }

    public void setTextSizeAppointments(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_Appointments", v);
        ed.commit();
    }

    public void setTextSizeTaskTitles(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_TaskTitles", v);
        ed.commit();
    }

    public void setTextSizeNoteTitles(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_NoteTitles", v);
        ed.commit();
    }

    public void setTextSizeDiary(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_Diary", v);
        ed.commit();
    }

    public void setTextSizeGoalTitles(float v) {
        Editor ed = editor;
        ed.putFloat("TextSize_GoalTitles", v);
        ed.commit();
    }

    public void setRowSpacingTasks(int v) {
        Editor ed = editor;
        ed.putInt("RowSpacing_Tasks", v);
        ed.commit();
    }

    public void setRowSpacingNotes(int v) {
        Editor ed = editor;
        ed.putInt("RowSpacing_Notes", v);
        ed.commit();
    }

    public void setRowSpacingGoals(int v) {
        Editor ed = editor;
        ed.putInt("RowSpacing_Goals", v);
        ed.commit();
    }

    public void setRowSpacingAppointments(int v) {
        Editor ed = editor;
        ed.putInt("RowSpacing_Appointments", v);
        ed.commit();
    }

    // CLOUD ACCOUNT

    public String getAccountType() {
        return "com.selnevik.egoTimer.account";
    }

    /** The Google account last checked for Google Tasks. */
    public void setSelectedAccount(String name) {
        Editor ed = editor;
        ed.putString("SELECTED_ACCOUNT", name);
        ed.commit();
    }

    public void setLoggedIn(boolean b) {
        Editor ed = editor;
        ed.putBoolean("IS_LOGGED_IN", b);
        ed.commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IS_LOGGED_IN", false);
    }

    public boolean shouldShowLogin() {
        // True until clearShowLogin stores false; nothing in this class sets it back to true.
        return prefs.getBoolean("SHOW_LOGIN", true);
    }

    public void clearShowLogin() {
        Editor ed = editor;
        ed.putBoolean("SHOW_LOGIN", false);
        ed.commit();
    }

    // Free users may invite three times; afterwards the collaborate feature is gated.
    public boolean shouldShowInviteUser(AppController controller) {
        // Going by the code, this is always true when feature 0 is not enabled on the controller;
        // when it is enabled, it is true only while the invite count is 0 to 3.
        return !controller.isFeatureEnabled(0) || getNumberTimesInviteUserFeatureUsed() <= 3;
    }

    // CALENDAR OF AN APPOINTMENT

    public String getDefaultColor(String calendarId) {
        // Reads the CALENDAR_COLOR column for this calendar id. The result stays empty when
        // queryCalendar returns null (for example, without permission) or when the cursor has no
        // row.
        Cursor c = queryCalendar(calendarId, CalendarContract.Calendars.CALENDAR_COLOR);
        String color = "";
        if (c != null) {
            if (c.moveToFirst()) {
                // colorToHexString turns the color int from the first row into hex text; only the
                // first row is used.
                color = DateTimeUtils.colorToHexString(c.getInt(0));
            }
            // Closed whether or not a row was found.
            c.close();
        }
        return color;
    }

    public String getCalendarAccountName(String calendarId) {
        // Same query path as getDefaultColor, reading ACCOUNT_NAME instead; a null column value
        // becomes empty through nullToEmpty.
        Cursor c = queryCalendar(calendarId, CalendarContract.Calendars.ACCOUNT_NAME);
        String name = "";
        if (c != null) {
            if (c.moveToFirst()) {
                name = DateTimeUtils.nullToEmpty(c.getString(0));
            }
            c.close();
        }
        return name;
    }

    private Cursor queryCalendar(String calendarId, String column) {
        try {
            // Selects by _ID with a bound selection argument, so the id is passed as a value
            // rather than spliced into the selection text, and a null id is sent as an empty
            // string. The projection is the single requested column, which is why callers read
            // index 0.
            return context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { column },
                    CalendarContract.Calendars._ID + "=?", new String[] { DateTimeUtils.nullToEmpty(calendarId) }, null);
        } catch (SecurityException e) {
            // A SecurityException, which the provider throws when calendar read permission is
            // missing, becomes null; both callers treat that as no data.
            return null;
        }
    }

    // DISPLAY

    public void setShowTips(boolean b) {
        Editor ed = editor;
        ed.putBoolean("SHOW_TIPS", b);
        ed.commit();
    }

    /**
     * Several display options below return another setting unchanged instead of a key of their
     * own, so changing the tablet flag, for example, also changes side margins and the dialog
     * header background.
     */
    public boolean useSideMargins() {
        return isTablet();
    }

    public boolean useVerticalDayTitles() {
        return isShowExpView();
    }

    public boolean isDiaryButtonHighlighted() {
        return getExpViewMode() == ExpViewMode.Tasks_ByDate;
    }

    public boolean isLandscapeLayout() {
        // Read from the current resource configuration at call time rather than from a stored
        // value, so it follows the device's present orientation.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean getWeekMode() {
        return isUseCalendarProvider();
    }

    public boolean isHighlightEnabled() {
        return isStartWeekMonday();
    }

    public int getStartMinute() {
        return getDailyHoursEnd();
    }

    public String getLabelMode() {
        return getStartCalendarWithView();
    }

    public boolean getDialogHeaderBackground() {
        return isTablet();
    }

    public boolean getDiaryBorder() {
        return isProblematicSonyXperiaDevice();
    }

    public boolean getThemeDailyTodayBackground() {
        return prefs.getBoolean("THEME_DAILY_TODAY_BACKGROUND", false);
    }

    public boolean getUseCalendarInstances() {
        return isUseCalendarProvider();
    }

    public boolean isProgressReportExpanded() {
        return isStartWeekMonday();
    }

    public boolean showEmptyInactiveTasks() {
        return prefs.getBoolean("SHOW_EMPTY_INACTIVE_TASKS", false);
    }

    // GUIDES

    public int getSubgoalsGuideCount() {
        return prefs.getInt("SUBGOALS_GUIDE_COUNT", 0);
    }

    public void incrementSubgoalsGuideCount() {
        Editor ed = editor;
        // Reads the count (0 when unset) and commits one more.
        ed.putInt("SUBGOALS_GUIDE_COUNT", getSubgoalsGuideCount() + 1);
        ed.commit();
    }

    public void setGoalFinderVisited(boolean b) {
        Editor ed = editor;
        ed.putBoolean("GOAL_FINDER_VISITED", b);
        ed.commit();
    }

    public void setAssignTimeShown() {
        Editor ed = editor;
        ed.putBoolean("ASSIGN_TIME_SHOWN", true);
        ed.commit();
    }

    public void resetPendingId() {
        Editor ed = editor;
        // remove deletes the key, so later reads return their default rather than an old value.
        ed.remove("PENDING_ID");
        ed.commit();
    }

    public void logScreenView(String screen) {
        DateTimeUtils.logMessage("SCREEN " + screen);
    }

    // SETTINGS SCREEN

    // Stores the primary calendar as default when the provider is used and none is stored yet.
    public void initDefaults() {
        // Tests the raw stored string rather than calling getDefaultCalendarId, so nothing is
        // looked up or logged when an id exists. findDefaultCalendarId stores what it finds, so
        // its return value is not needed here.
        if (isUseCalendarProvider() && prefs.getString("DefaultCalendarID_AndroidCalendarProvider", "").length() == 0) {
            findDefaultCalendarId();
        }
    }

    public boolean isOptionEnabled() {
        return prefs.getBoolean("OPTION_ENABLED", false);
    }

    public void setOptionEnabled(boolean b) {
        Editor ed = editor;
        ed.putBoolean("OPTION_ENABLED", b);
        ed.commit();
    }

    public void setMyDayStartTime(long l) {
        Editor ed = editor;
        ed.putLong("MY_DAY_START_TIME", l);
        ed.commit();
    }

    public void setMyDayRunning(String s) {
        Editor ed = editor;
        ed.putString("MY_DAY_RUNNING", s);
        ed.commit();
    }
}
