/*
 * Central helper that ties one Context, one EgoTimerDatabase and one AppSettings together for
 * screens and services. It opens activities, builds localized date, weekday and duration strings,
 * and reorders tasks by writing sorting numbers. It also rolls repeating tasks forward, moves or
 * copies notes, attachments, locations and contacts between items, and queues background work for
 * sorting, data sync, cloud pushes and widget refreshes. Every constructor ends in
 * initPreferences, so prefs, extras and the last-started dates are ready before any other method
 * runs. All text formatters clear and reuse the one textBuffer, so calls on one instance must not
 * overlap.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import calendar.CalendarStore;
import app.cloud.sync.AccountHelper;
import app.cloud.sync.SyncScheduler;
import app.dialog.PasswordDialog;
import app.dialog.PosNegDialog;
import app.feature.FeatureFlag;
import app.calendar.HolidayCreator;
import listener.ChoiceListener;
import progress.ProgressItem;
import app.purchase.ProductPurchase;
import app.model.AppointmentType;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;
import app.util.NoteConstants;
import app.util.ReminderManager;

import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.CloudCalendarSync;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.Cloud.pushCloudUpdate;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Helpers.SortingString_Service;
import com.selnevik.egoTimer.Holidays.HolidayViewerActivity;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimer.SideActivities.Diary;
import com.selnevik.egoTimer.SideActivities.RecentChanges;
import com.selnevik.egoTimer.Sync.mSyncService_Data;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Agenda;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_List;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Week;
import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Instance methods read the context, store and prefs fields set up by a constructor. The static
 * diary helpers work only from the Activity and settings passed to them, so they can be called
 * without an instance.
 */
public class AppController {

    /**
     * Last-start timestamps of five areas. loadLastStartedDates replaces these initial literals
     * from the config table during construction and converts them to the yyyy-MM-dd HH:mm:ss
     * pattern.
     */
    String dateBulletsStarted = "2010-01-01 00:00:00";
    String dateGoalFinderStarted = "2010-01-01 00:00:00";
    String dateProjectsStarted = "2010-01-01 00:00:00";
    String dateSpareTimeStarted = "2010-01-01 00:00:00";
    String dateFocusStarted = "2010-01-01 00:00:00";

    ArrayList<String> stringList = new ArrayList<String>();

    /**
     * Public results of openMyFocus: the activity class to start and the bundle to start it with.
     * extras is created in initPreferences and is cleared and refilled on each openMyFocus call.
     */
    public Class<?> nextActivity;
    public Bundle extras;

    public String pendingFlag = "no";

    int syncIntervalSeconds = 60;

    /**
     * Scratch buffer shared by the breadcrumb, duration, date and weekday formatters. Each of them
     * resets its length to 0 first and returns toString(), so a returned string stays valid after
     * a later call reuses the buffer.
     */
    StringBuffer textBuffer = new StringBuffer();

    /**
     * Database this instance reads and writes. Only the one-argument constructor opens it; the
     * other constructors use the instance passed in as it is.
     */
    EgoTimerDatabase store;
    Context context;
    /**
     * Most recent cursor opened by the copy and duplicate loops. It is kept so that
     * closeConnections can close it if a loop stopped before reaching its own close call.
     */
    Cursor currentCursor;
    int counter = 0;

    /**
     * Settings used by nearly every method. initPreferences always builds a new AppSettings over
     * this context and store.
     */
    AppSettings prefs;

    /**
     * Creates and opens its own database connection, so the store reached through this instance is
     * open from the start.
     */
    public AppController(Context context) {
        this.context = context;
        store = new EgoTimerDatabase(context);
        store.open();

        initPreferences();
    }

    /**
     * Uses a store that the caller already owns. Nothing in this constructor opens or closes that
     * store.
     */
    public AppController(Context context, EgoTimerDatabase store) {
        this.context = context;
        this.store = store;

        initPreferences();
    }

    /**
     * The prefs argument is stored first, but initPreferences then replaces it with a fresh
     * AppSettings built over the same context and store.
     */
    public AppController(Context context, EgoTimerDatabase store, AppSettings prefs) {
        this.context = context;
        this.store = store;
        this.prefs = prefs;

        initPreferences();

    }

    /**
     * Shows a password dialog and, on a match, opens either the diary editor or the diary viewer,
     * depending on edit. A wrong password shows a toast, closes this dialog and calls this method
     * again, so the user is asked again with a new dialog. An empty answer does nothing and leaves
     * the dialog open.
     */
    private static void askPasswordThenOpen(final AppSettings settings, final Activity a, final int day,
            final int year, final boolean edit) {
        final PasswordDialog pwdDialog = new PasswordDialog(a);
        pwdDialog.showDialog(a.getString(R.string.PleaseEnterDiaryPassword), null, new ChoiceListener() {
            @Override
            public void onChoice(Object answer) {
                // The dialog delivers its inputs as a String array; the first entry holds the
                // typed password.
                String pwd = ((String[]) answer)[0];
                if (DateTimeUtils.isNotEmpty(pwd)) {
                    if (settings.isDiaryPasswordMatch(pwd)) {
                        pwdDialog.closeDialog();
                        if (edit)
                            openEditDiary(a, day, year);
                        else
                            openDiary(a, day, year);
                    } else {
                        Toast.makeText(a, a.getString(R.string.WrongPassword), Toast.LENGTH_SHORT).show();
                        pwdDialog.closeDialog();
                        askPasswordThenOpen(settings, a, day, year, edit);
                    }
                }
            }
        }, null);
        // Not cancelable, so the back key or a touch outside the dialog does not dismiss it; only
        // the answer path above closes it.
        pwdDialog.setCancelable(false);
        pwdDialog.show();
    }

    /**
     * Maps the stored priority text to a share-text prefix. "3" gives "-A: ", "2" gives "-B: " and
     * "1" gives "-C: ". Any other value keeps the initial "C". shareItem calls this only after
     * checking that the priority is not empty, so equals is never called on a null here.
     */
    private String weekPriorityPrefix(String priority) {
        String prefix = "C";

        if (priority.equals("3"))
            prefix = "-A: ";
        else if (priority.equals("2"))
            prefix = "-B: ";
        else if (priority.equals("1"))
            prefix = "-C: ";

        return prefix;
    }

    /**
     * Queues a SortingString_Service job that carries the task row id and its new sorting number.
     * setTaskSorting calls this only after the database row has been updated.
     */
    private void startSortingForTask(String task_rowId, int sorting_int) {
        Intent sortingIntent = new Intent(context, SortingString_Service.class);
        sortingIntent.putExtra("sortingint", sorting_int);
        sortingIntent.putExtra("task_rowId", task_rowId);

        SortingString_Service.enqueueSortingWork(context, sortingIntent);
    }

    /**
     * Reads the newest stored date of five tables and hands all five to mSyncService_Data as
     * string extras of one bundle. The keys are strDateBullets, strDateBulletEntries,
     * strDateSuggestions, strDateInfo and strDateLanguages.
     */
    private void startDataSync() {
        String strDateBullets = store.getMaxDate("bullets");
        String strDateBulletEntries = store.getMaxDate("bulletentries");
        String strDateSuggestions = store.getMaxDate("suggestions");
        String strDateInfo = store.getMaxDate("info");
        String strDateLanguages = store.getMaxDate("languages");

        Intent dataInitService = new Intent(context, mSyncService_Data.class);

        Bundle bdl = new Bundle();
        bdl.putString("strDateBullets", strDateBullets);
        bdl.putString("strDateBulletEntries", strDateBulletEntries);
        bdl.putString("strDateSuggestions", strDateSuggestions);
        bdl.putString("strDateInfo", strDateInfo);
        bdl.putString("strDateLanguages", strDateLanguages);
        dataInitService.putExtras(bdl);

        mSyncService_Data.enqueueSync(context, dataInitService);
    }

    /**
     * Opens the diary viewer directly when no diary password is set. Otherwise it goes through
     * askPasswordThenOpen with edit set to false.
     */
    public static void openDiaryGuarded(final Activity activity, final AppSettings settings, final int day, final int year) {
        if (DateTimeUtils.isNotEmpty(settings.getPasswordDiary()))
            askPasswordThenOpen(settings, activity, day, year, false);
        else
            openDiary(activity, day, year);
    }

    /**
     * A day of -1 means no specific day: the intent then carries neither the day-of-year extra nor
     * the year extra.
     */
    public static void openDiary(final Context context, final int day, final int year) {
        final Intent intent = new Intent(context, Diary.class);
        if (day != -1) {
            intent.putExtra("EXTRA_DAY_OF_YEAR", day);
            intent.putExtra("EXTRA_YEAR", year);
        }
        context.startActivity(intent);
    }

    /**
     * Same extras rule as openDiary: with a day of -1, no day or year is passed to EditDiary.
     */
    public static void openEditDiary(final Activity activity, final int day, final int year) {
        final Intent intent = new Intent(activity, EditDiary.class);
        if (day != -1) {
            intent.putExtra("EXTRA_DAY_OF_YEAR", day);
            intent.putExtra("EXTRA_YEAR", year);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the diary editor directly when no diary password is set. Otherwise it goes through
     * askPasswordThenOpen with edit set to true.
     */
    public static void openEditDiaryGuarded(final Activity activity, final AppSettings settings, final int day, final int year) {
        if (DateTimeUtils.isNotEmpty(settings.getPasswordDiary()))
            askPasswordThenOpen(settings, activity, day, year, true);
        else
            openEditDiary(activity, day, year);
    }

    /**
     * Maps a sound type to its bundled raw resource. Custom and Default return -1, which
     * getAlarmSoundUri reads as "no bundled sound". Any type the chain does not list keeps the
     * R.raw.tin starting value.
     */
    public static int getRingtoneResId(Settings.SoundType soundType) {
        if (soundType == Settings.SoundType.Custom)
            return -1;
        if (soundType == Settings.SoundType.Default)
            return -1;
        int res_ring = R.raw.tin; // default
        if (soundType == Settings.SoundType.Bell)
            res_ring = R.raw.bell;
        else if (soundType == Settings.SoundType.Bird)
            res_ring = R.raw.bird;
        else if (soundType == Settings.SoundType.Blob)
            res_ring = R.raw.blob;
        else if (soundType == Settings.SoundType.Boring)
            res_ring = R.raw.boring;
        else if (soundType == Settings.SoundType.Clog)
            res_ring = R.raw.clog;
        else if (soundType == Settings.SoundType.Fish)
            res_ring = R.raw.fish;
        else if (soundType == Settings.SoundType.Forte)
            res_ring = R.raw.forte;
        else if (soundType == Settings.SoundType.Fuzz)
            res_ring = R.raw.fuzz;
        else if (soundType == Settings.SoundType.Gorge)
            res_ring = R.raw.gorge;
        else if (soundType == Settings.SoundType.Metronome)
            res_ring = R.raw.metronome;
        else if (soundType == Settings.SoundType.Midgets)
            res_ring = R.raw.midgets;
        else if (soundType == Settings.SoundType.Misty)
            res_ring = R.raw.misty;
        else if (soundType == Settings.SoundType.Phaser)
            res_ring = R.raw.phaser;
        else if (soundType == Settings.SoundType.Shark)
            res_ring = R.raw.shark;
        else if (soundType == Settings.SoundType.String)
            res_ring = R.raw.string;
        else if (soundType == Settings.SoundType.Success)
            res_ring = R.raw.success;
        else if (soundType == Settings.SoundType.Tin)
            res_ring = R.raw.tin;
        else if (soundType == Settings.SoundType.Underwater)
            res_ring = R.raw.underwater;

        return res_ring;
    }

    /**
     * Rolls a repeating task's date forward by its interval until
     * DateTimeUtils.isDateAtOrAfterNoon accepts the date, and saves every step with
     * refreshTaskDates. Afterwards it may reopen the task if it was completed. An empty stored
     * date skips all of this, so neither the date nor the status changes.
     */
    private void processRepeatTask(final String rowId, final String repXdays, final String DateLT_org,
            final String status, final String dateCompleted) {

        if (DateLT_org.length() > 0) {
            // Brings the stored UTC string into the yyyy-MM-dd HH:mm:ss pattern that the loop
            // below compares and advances.
            String DateLT = DateTimeUtils.convertUtcDateToPattern(DateLT_org, "yyyy-MM-dd HH:mm:ss");

            int repeatDays = DateTimeUtils.parseIntOrZero(repXdays);
            // An interval of 0 or less could not move the date, so the loop would reach the step
            // cap without progress. Returning here leaves both the date and the status untouched.
            if (repeatDays <= 0)
                return;

            int i = 0;

            // move the task forward by its repeat interval until it is no longer in the past
            while (!DateTimeUtils.isDateAtOrAfterNoon(DateLT, "yyyy-MM-dd HH:mm:ss", false)) {
                // Adds the interval and reformats the result. The row is written on every step,
                // not only at the end, so a task ten intervals behind causes ten database updates.
                DateLT = DateTimeUtils.reformatDateStringUtc(
                        DateTimeUtils.addDaysToDate(repeatDays, DateLT, "yyyy-MM-dd HH:mm:ss"),
                        "yyyy-MM-dd HH:mm:ss");
                store.refreshTaskDates(rowId, DateLT);
                i++;

                // The counter stops the loop after 1001 steps. With a one-day interval, that moves
                // a date at most 1001 days, about 2.7 years, forward in one call.
                if (i > 1000) {
                    break;
                }

            }

            // A completed repeating task goes back to newTask unless isSameDayAsString reports its
            // completion date as today. A task finished today therefore stays completed until a
            // later run.
            if (status.equals("completed")
                    && !DateTimeUtils.isSameDayAsString(dateCompleted, "yyyy-MM-dd HH:mm:ss")) {

                store.updateTaskStatus(rowId, "newTask");
            }
        }
    }

    /**
     * Runs at the end of every constructor. It builds AppSettings from context and store, creates
     * the extras bundle and loads the last-started dates. Because that loading reads the config
     * table, store must be assigned before this runs.
     */
    private void initPreferences() {
        DeviceUtils deviceUtils = new DeviceUtils(context);
        prefs = new AppSettings(context, store, deviceUtils);
        extras = new Bundle();
        loadLastStartedDates();
    }

    /**
     * Due when the start-my-day reminder is enabled and the current WEEK_OF_YEAR differs from the
     * week stored for the last reminder. This limits the reminder to one run per calendar week
     * number.
     */
    private boolean isNewWeekReportDue() {
        return prefs.isShowStartMyDayReminder()
                && Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) != prefs.getLastStartMyDayReminderWeekOfTheYear();
    }

    /**
     * Runs every table, column, index, trigger and default check, then finishVerification,
     * whatever the earlier checks returned. The result starts from isDatabaseCheckEnabled, so with
     * that setting off the method returns false even when every check passes.
     */
    private boolean verifyDatabase() {
        // every check runs, the result is only true if all of them pass
        boolean isValid = prefs.isDatabaseCheckEnabled();
        if (!store.verifyTable("tasks"))
            isValid = false;
        if (!store.verifyTable("notes"))
            isValid = false;
        if (!store.verifyTable("goals"))
            isValid = false;
        if (!store.verifyTable("categories"))
            isValid = false;
        if (!store.verifyTable("assignedtime"))
            isValid = false;
        if (!store.verifyTable("goal_spans"))
            isValid = false;
        if (!store.verifyTable("ass_notes"))
            isValid = false;
        if (!store.verifyTable("ass_attachments"))
            isValid = false;
        if (!store.verifyTable("ass_contacts"))
            isValid = false;
        if (!store.verifyTable("ass_location"))
            isValid = false;
        if (!store.verifyTable("subtasks"))
            isValid = false;
        if (!store.verifyColumns())
            isValid = false;
        if (!store.verifyIndexes())
            isValid = false;
        if (!store.verifyTriggers())
            isValid = false;
        if (!store.verifyDefaults())
            isValid = false;
        // Called after all checks, including when some of them failed.
        store.finishVerification();
        return isValid;
    }

    /**
     * Renumbers the cursor's rows in cursor order with consecutive values from startSorting: rows
     * A, B, C with startSorting 1 get 1, 2 and 3. It moves to the first row itself. It returns
     * false only for a null cursor; an empty cursor counts as done. The caller still has to close
     * the cursor.
     */
    private boolean applySorting(Cursor cur, int startSorting) {
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                while (!cur.isAfterLast()) {
                    String rowId = cur.getString(cur.getColumnIndexOrThrow("_id"));
                    store.updateTaskSorting(rowId, startSorting);
                    startSorting++;
                    cur.moveToNext();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prepares navigation instead of starting it: the chosen class and bundle are left in the
     * public fields for the caller. extras is cleared first so keys from an earlier call do not
     * carry over, and origin "DF" is the only key set.
     */
    public void openMyFocus() {

        nextActivity = null;
        extras.clear();
        extras.putString("origin", "DF");

        isDailyCheckDue();
        nextActivity = Step1_myFocus.class;
    }

    /**
     * Builds one plain-text message from an item and what hangs off it, then hands it to
     * shareText. Sections appear in this order, each only when its query returned rows: title, the
     * note argument, prioritized subtasks (tasks only), locations, contacts, typed notes, and for
     * notes the stored body last.
     */
    public void shareItem(String rowId, String title, String note, String parent) {
        StringBuffer allSubtasks = new StringBuffer();
        StringBuffer allNotes = new StringBuffer();
        StringBuffer allContacts = new StringBuffer();
        StringBuffer allLocations = new StringBuffer();

        // Only for parent "notes" is the item's own stored body fetched; it is appended as the
        // last section.
        String taskNote = null;
        if (parent.equals("notes")) {
            taskNote = store.getNoteBody(rowId);
        }

        int count_subtasks = 0;
        if (parent.equals("tasks")) {
            // Subtask rows that lack a title or a priority are skipped. The others become lines
            // such as "-A: Call back" for priority 3.
            Cursor cur_subtasks = store.getSubtasks(rowId);
            if (cur_subtasks != null) {
                count_subtasks = cur_subtasks.getCount();
                while (!cur_subtasks.isAfterLast()) {
                    int columnIndx = cur_subtasks.getColumnIndexOrThrow("title");
                    int columnIndxPrio = cur_subtasks.getColumnIndexOrThrow("priority");

                    String subtask_title = cur_subtasks.getString(columnIndx);
                    String subtask_prio = cur_subtasks.getString(columnIndxPrio);

                    if (DateTimeUtils.isNotEmpty(subtask_title) && DateTimeUtils.isNotEmpty(subtask_prio)) {
                        String prio_prefix = weekPriorityPrefix(subtask_prio);

                        allSubtasks.append(prio_prefix);
                        allSubtasks.append(subtask_title);
                        allSubtasks.append("\n");
                    }
                    cur_subtasks.moveToNext();
                }
                cur_subtasks.close();
            }
        }
        Cursor cur_notes = store.getNotes(rowId, parent);
        if (cur_notes != null)
            cur_notes.close();

        int count_notes = 0;
        // Only attached notes of type NoteConstants.noteTypeKey are shared. A note with a title
        // adds its title line, then its body plus a blank line when it has one, then one more
        // blank line.
        Cursor curNewNotes = store.getAssNotes(rowId, parent, NoteConstants.noteTypeKey);
        if (curNewNotes != null) {

            // The section is added whenever the query has rows. If every row lacks a title, it
            // adds nothing but its separator.
            count_notes = curNewNotes.getCount();
            while (!curNewNotes.isAfterLast()) {
                int columnIndx = curNewNotes.getColumnIndexOrThrow("title");
                int columnIndxBody = curNewNotes.getColumnIndexOrThrow("body");

                String fld_title = curNewNotes.getString(columnIndx);
                String fld_body = curNewNotes.getString(columnIndxBody);
                if (DateTimeUtils.isNotEmpty(fld_title)) {
                    allNotes.append(fld_title);
                    allNotes.append("\n");
                    if (DateTimeUtils.isNotEmpty(fld_body)) {
                        allNotes.append(fld_body);
                        allNotes.append("\n\n");
                    }
                    allNotes.append("\n");
                }
                curNewNotes.moveToNext();
            }
            curNewNotes.close();
        }

        int count_contacts = 0;
        // Each contact with a title becomes "title, email", or just "title" when the email is
        // empty. Rows without a title are skipped.
        Cursor cur_contacts = store.getContacts(rowId, parent);
        if (cur_contacts != null) {
            count_contacts = cur_contacts.getCount();
            while (!cur_contacts.isAfterLast()) {
                int columnIndx = cur_contacts.getColumnIndexOrThrow("title");
                int columnIndxEmail = cur_contacts.getColumnIndexOrThrow("email_address");

                String res_title = cur_contacts.getString(columnIndx);
                String res_email_address = cur_contacts.getString(columnIndxEmail);
                if (DateTimeUtils.isNotEmpty(res_title)) {

                    allContacts.append(res_title);

                    if (DateTimeUtils.isNotEmpty(res_email_address)) {
                        allContacts.append(", ");
                        allContacts.append(res_email_address);
                    }

                    allContacts.append("\n");
                }

                cur_contacts.moveToNext();
            }
            cur_contacts.close();
        }

        int count_locations = 0;
        // Each location with a title becomes its title, a colon and a map link carrying
        // ll=latitude,longitude, followed by a blank line. Rows without a title are skipped even
        // if they have coordinates.
        Cursor cur_locations = store.getLocations(rowId, parent);
        if (cur_locations != null) {
            count_locations = cur_locations.getCount();
            while (!cur_locations.isAfterLast()) {
                int columnIndx = cur_locations.getColumnIndexOrThrow("title");
                int columnIndxLat = cur_locations.getColumnIndexOrThrow("latitude");
                String lat = cur_locations.getString(columnIndxLat);
                int columnIndxLon = cur_locations.getColumnIndexOrThrow("longitude");
                String lon = cur_locations.getString(columnIndxLon);

                String res_title = cur_locations.getString(columnIndx);
                if (DateTimeUtils.isNotEmpty(res_title)) {

                    allLocations.append(res_title);
                    allLocations.append(": ");
                    allLocations.append("http://maps.google.com/maps?ll=");
                    allLocations.append(lat);
                    allLocations.append(",");
                    allLocations.append(lon);
                    allLocations.append("\n\n");
                }

                cur_locations.moveToNext();
            }
            cur_locations.close();
        }

        // Final assembly. The title is appended without a check, so StringBuffer would write a
        // null title as the text "null".
        StringBuffer allNews = new StringBuffer();
        allNews.append(title);
        allNews.append("\n\n");
        if (DateTimeUtils.isNotEmpty(note)) {
            allNews.append(note);
            allNews.append("\n\n");
        }
        if (count_subtasks > 0) {
            allNews.append(allSubtasks);
            allNews.append("\n\n");
        }

        if (count_locations > 0) {
            allNews.append(allLocations);
            allNews.append("\n\n");
        }

        if (count_contacts > 0) {
            allNews.append(allContacts);
            allNews.append("\n\n");
        }

        if (count_notes > 0) {
            allNews.append(allNotes);
            allNews.append("\n\n");
        }

        if (DateTimeUtils.isNotEmpty(taskNote)) {
            allNews.append(taskNote);
            allNews.append("\n\n");
        }

        // An empty subject makes shareText leave EXTRA_SUBJECT out of the intent.
        shareText("", allNews.toString());

    }

    /**
     * Returns a French weekday name for a Calendar.DAY_OF_WEEK value, where 1 is Sunday and 7 is
     * Saturday. 2, and any value the chain does not list, keep the initial "Lundi". With
     * capitalize false, only the first letter is lowered, so 3 gives "mardi".
     * getOrdinalWeekdayString uses the lower-case form.
     */
    public String getDayName(int day_value, boolean capitalize) {
        String dayName = "Lundi";

        if (day_value == 3) {
            dayName = "Mardi";
        } else if (day_value == 4) {
            dayName = "Mercredi";
        } else if (day_value == 5) {
            dayName = "Jeudi";
        } else if (day_value == 6) {
            dayName = "Vendredi";
        } else if (day_value == 7) {
            dayName = "Samedi";
        } else if (day_value == 1) {
            dayName = "Dimanche";
        }

        if (capitalize) {
            return dayName;
        } else {
            String lString = dayName.substring(0, 1).toLowerCase();
            String allAfter = dayName.substring(1);

            String res = lString;
            res += allAfter;

            return res;
        }
    }

    /**
     * Opens the system chooser for an ACTION_SEND intent of type text/plain. The subject is
     * attached only when it is not empty; the text is attached in every case.
     */
    public void shareText(String subject_EMPTY_IsOper, String news) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        if (DateTimeUtils.isNotEmpty(subject_EMPTY_IsOper)) {
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_EMPTY_IsOper);
        }
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, news);

        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Share)));
    }

    /**
     * Builds the ancestor path of a goal as titles joined by " > ", from the top goal down, and
     * adds this goal's own title when include_this_goal is set. Rank 1 is a top-level goal.
     * Example: a rank-3 goal with parent P and grandparent G gives "G > P", or "G > P > Goal" with
     * the flag set.
     */
    public String getBreadcrumb(String goal_rowId, boolean include_this_goal) {
        String retVal = "";

        if (goal_rowId == null || goal_rowId.length() == 0)
            return retVal;

        textBuffer.setLength(0);

        String goal_level = store.getGoalRank(goal_rowId);
        String goal_parent = store.getGoalParent(goal_rowId);

        ArrayList<String> allbreadcrumb = new ArrayList<String>();

        int currLevel = DateTimeUtils.parseIntOrZero(goal_level);

        int i = 0;
        // Each pass with a rank of 2 or more records the current parent's title and steps up to
        // that parent's parent. A rank of 0 or text that is not a number matches neither branch,
        // so the loop only counts down and no ancestors are recorded.
        while (i < 12) {// at most 12 levels
            i++;
            if (currLevel >= 2) {
                allbreadcrumb.add(store.getGoalTitle(goal_parent));

                goal_parent = store.getGoalParent(goal_parent);
            } else if (currLevel == 1) {
                break;
            }

            currLevel--;
        }

        int ctr = allbreadcrumb.size();
        // The list holds the nearest parent first, so it is read backwards to print the top goal
        // first.
        for (int j = ctr - 1; j >= 0; j--) {
            String gTitle = allbreadcrumb.get(j);

            textBuffer.append(gTitle);

            if (j > 0) {
                textBuffer.append(" > ");
            }
        }

        if (include_this_goal) {

            // The separator before this goal is added only when ancestors were printed, so a
            // top-level goal yields just its own title.
            if (ctr > 0) {
                textBuffer.append(" > ");
            }

            textBuffer.append(store.getGoalTitle(goal_rowId));
        }

        retVal = textBuffer.toString();
        return retVal;
    }

    /**
     * Counts the rows that getGoalsSorted returns for status "newGoal" with arguments "1" and "".
     * The cursor is closed before the count is returned.
     */
    public int countNewGoals() {
        Cursor cur = store.getGoalsSorted("newGoal", "1", "");

        int ctr = cur.getCount();
        cur.close();
        return ctr;
    }

    /**
     * Asks the user to enter goals for the given year. Confirming and cancelling both open the
     * goal finder, and openGoalFinder marks the year from getYearForGoals as shown, not the year
     * argument.
     */
    public void showYearlyGoalsDialog(final Activity act, final int year) {
        Log.e("", "showDialogYearlyGoals " + year);
        final PosNegDialog dialog = new PosNegDialog(act, DeviceUtils.getDialogWidth(act));
        String question = act.getString(R.string.EnterYourGoals) + " " + year;
        ChoiceListener listener = new ChoiceListener() {

            @Override
            public void onChoice(Object answer) {
                openGoalFinder();

                dialog.dismiss();
            }
        };
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                openGoalFinder();
            }
        });
        dialog.create(question, "", listener, null);

        dialog.show();
    }

    /**
     * Formats milliseconds as whole minutes below one hour, otherwise as whole hours with the
     * remaining minutes dropped. 5,400,000 ms (90 min) gives "1 h", 2,700,000 ms gives "45 min",
     * and 59,999 ms gives "0 min" because integer division truncates.
     */
    public String formatDuration(long duration_ms) {
        String res = "";
        long duration_seconds = duration_ms / 1000;
        long mins = duration_seconds / 60;

        int hours = (int) (mins / 60);

        textBuffer.setLength(0);

        if (hours == 0) {

            textBuffer.append((int) mins);
            textBuffer.append(" min");

        } else {

            textBuffer.append(hours);
            textBuffer.append(" h");
        }

        res = textBuffer.toString();

        return res;
    }

    public void openRecentChanges() {
        Intent recent_changes_intent = new Intent(context, RecentChanges.class);
        context.startActivity(recent_changes_intent);
    }

    /**
     * Reads five config values and runs each through convertUtcDateToPattern into yyyy-MM-dd
     * HH:mm:ss. initPreferences calls it during construction; calling it again picks up values
     * written since. isDailyCheckDue compares against dateFocusStarted.
     */
    public void loadLastStartedDates() {
        dateBulletsStarted = store.getConfigValue("BulletsDateLastStarted");
        dateBulletsStarted = DateTimeUtils.convertUtcDateToPattern(dateBulletsStarted, "yyyy-MM-dd HH:mm:ss");

        dateGoalFinderStarted = store.getConfigValue("GoalFinderDateLastStarted");
        dateGoalFinderStarted = DateTimeUtils.convertUtcDateToPattern(dateGoalFinderStarted, "yyyy-MM-dd HH:mm:ss");

        dateProjectsStarted = store.getConfigValue("myProjectsDateLastStarted");
        dateProjectsStarted = DateTimeUtils.convertUtcDateToPattern(dateProjectsStarted, "yyyy-MM-dd HH:mm:ss");

        dateSpareTimeStarted = store.getConfigValue("mySpareTimeDateLastStarted");
        dateSpareTimeStarted = DateTimeUtils.convertUtcDateToPattern(dateSpareTimeStarted, "yyyy-MM-dd HH:mm:ss");

        dateFocusStarted = store.getConfigValue("myFocusDateLastStarted");
        dateFocusStarted = DateTimeUtils.convertUtcDateToPattern(dateFocusStarted, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Shows the dialog only inside the year-change window that isTimeForYearlyGoals decides, and
     * for the year getYearForGoals reports.
     */
    public void showYearlyGoalsIfDue(Activity activity) {
        if (isTimeForYearlyGoals()) {
            showYearlyGoalsDialog(activity, getYearForGoals());
        }
    }

    /**
     * With permission to read every account, returns all accounts. Otherwise it joins the accounts
     * of type "com.google" and those of the app's own account type into one array, the
     * "com.google" accounts first. Example: two such accounts and one app account give an array of
     * three, with the app account at index 2.
     */
    public Account[] getAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts;
        if (DeviceUtils.canReadAllAccounts()) {
            accounts = accountManager.getAccounts();
        } else {
            accounts = accountManager.getAccountsByType("com.google");
            Account[] sys_accs = accountManager.getAccountsByType("com.selnevik.egoTimer.account");

            int getLength = accounts.length;
            int getLength2 = sys_accs.length;
            Account[] accounts2 = new Account[getLength + getLength2];
            System.arraycopy(accounts, 0, accounts2, 0, getLength);
            System.arraycopy(sys_accs, 0, accounts2, getLength, getLength2);
            accounts = accounts2;
        }

        return accounts;
    }

    /**
     * finish only schedules the activity's end, so calling it before startActivity still starts
     * the login chooser from this activity.
     */
    public void openLoginChooser(Activity a, boolean finishCurrent) {
        Intent logChooser = new Intent(a, LoginChooser.class);
        if (finishCurrent)
            a.finish();

        a.startActivity(logChooser);
    }

    /**
     * Describes a date as the ordinal weekday of its month, such as "Second Tuesday", taking the
     * ordinal from getWeekOfMonth. French builds its text from getDayName in lower case. German
     * and English spell out the ordinals 1 to 5. Higher numbers, and every other language, use the
     * form "N. Weekday".
     */
    public String getOrdinalWeekdayString(Calendar cal) {

        int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
        String weekday_literal = getWeekdayLabel(day_of_week, true);
        int week_of_month = getWeekOfMonth(cal, day_of_week);

        if (DeviceUtils.isFrench()) {
            if (week_of_month == 1) {
                return "1er " + getDayName(day_of_week, false);
            }

            String day_number = Integer.toString(week_of_month);
            return day_number + "\u00e8me " + getDayName(day_of_week, false);
        } else if (DeviceUtils.isGerman()) {

            if (week_of_month == 1) {
                return "Erster " + weekday_literal;
            } else if (week_of_month == 2) {
                return "Zweiter " + weekday_literal;
            } else if (week_of_month == 3) {
                return "Dritter " + weekday_literal;
            } else if (week_of_month == 4) {
                return "Vierter " + weekday_literal;
            }

            else if (week_of_month == 5) {
                return "F\u00fcnfter " + weekday_literal;
            }

            else {
                String arr = Integer.toString(week_of_month);
                arr += ". ";
                arr += weekday_literal;

                return arr;
            }

        } else if (DeviceUtils.isEnglish()) {

            if (week_of_month == 1) {
                return "First " + weekday_literal;
            } else if (week_of_month == 2) {
                return "Second " + weekday_literal;
            } else if (week_of_month == 3) {
                return "Third " + weekday_literal;
            } else if (week_of_month == 4) {
                return "Fourth " + weekday_literal;
            } else if (week_of_month == 5) {
                return "Fifth " + weekday_literal;
            } else {
                String arr = Integer.toString(week_of_month);
                arr += ". ";
                arr += weekday_literal;

                return arr;
            }

        } else {
            // Any language without its own branch uses the numeric "N. " form with the full
            // weekday label.
            textBuffer.setLength(0);
            textBuffer.append(week_of_month);
            textBuffer.append(". ");
            textBuffer.append(weekday_literal);

            return textBuffer.toString();

        }

    }

    /**
     * Sends the user to the launcher with the standard MAIN intent and HOME category. NEW_TASK
     * lets a context that is not an activity start it.
     */
    public void goHome() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

    /**
     * Starts a background cloud sync only when prefs report the sync service as stale, and returns
     * whether it did. Callers such as onLoginSuccess and startSyncsIfTime therefore start no sync
     * when the service is not stale.
     */
    public boolean triggerCloudSync() {
        boolean retVal = false;

        if (prefs.isCloudSyncServiceStale()) {
            retVal = true;
            startBackgroundSync();
        }

        return retVal;
    }

    /**
     * Parses date_org with the given pattern, converting from UTC when asked, and formats the
     * result with formatDate. Seconds are not shown, because false is passed for them.
     */
    public String formatDateString(String date_org, String format, boolean convertFromUtc, boolean includeTime) {

        Calendar cal = DateTimeUtils.parseCalendar(date_org, format, convertFromUtc);

        return formatDate(cal, includeTime, false);
    }

    /**
     * Produces the short month name, the day, a comma with two spaces and the year, plus three
     * spaces and HH:mm when includeTime is set. Hours and minutes below 10 get a leading zero, so
     * hour 9 and minute 5 print as 09:05.
     */
    public String formatDate(Calendar cal, boolean includeTime, boolean includeSeconds) {

        String dayOfMonth = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        String monthOfYear = getMonthName(cal.get(Calendar.MONTH), false);
        String year = Integer.toString(cal.get(Calendar.YEAR));
        String hours = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        String mins = Integer.toString(cal.get(Calendar.MINUTE));

        textBuffer.setLength(0);

        textBuffer.append(monthOfYear);
        textBuffer.append(" ");
        textBuffer.append(dayOfMonth);
        textBuffer.append(",  ");
        textBuffer.append(year);

        if (includeTime) {
            textBuffer.append("   ");
            if (hours.length() == 1)
                textBuffer.append("0");
            textBuffer.append(hours);

            textBuffer.append(":");

            if (mins.length() == 1)
                textBuffer.append("0");
            textBuffer.append(mins);

            if (includeSeconds) {
                String secs = Integer.toString(cal.get(Calendar.SECOND));
                textBuffer.append(":");
                textBuffer.append(secs);
            }
        }

        return textBuffer.toString();
    }

    /**
     * Same parsing as formatDateString, then formatted by formatDayDate, which puts the weekday
     * first; seconds are not shown.
     */
    public String formatDayDateString(String date_org, String format, boolean convertFromUtc, boolean includeTime) {

        Calendar cal = DateTimeUtils.parseCalendar(date_org, format, convertFromUtc);

        return formatDayDate(cal, includeTime, false);
    }

    /**
     * Like formatDate, but it starts with the short weekday label and a comma, and uses a single
     * space after the day's comma.
     */
    public String formatDayDate(Calendar cal, boolean includeTime, boolean includeSeconds) {

        String dayOfMonth = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        String monthOfYear = getMonthName(cal.get(Calendar.MONTH), false);
        String year = Integer.toString(cal.get(Calendar.YEAR));
        String hours = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        String mins = Integer.toString(cal.get(Calendar.MINUTE));
        String day_of_week_string = getWeekdayLabel(cal.get(Calendar.DAY_OF_WEEK), false);

        textBuffer.setLength(0);

        textBuffer.append(day_of_week_string);
        textBuffer.append(", ");
        textBuffer.append(monthOfYear);
        textBuffer.append(" ");
        textBuffer.append(dayOfMonth);
        textBuffer.append(", ");
        textBuffer.append(year);

        if (includeTime) {
            textBuffer.append("   ");
            if (hours.length() == 1)
                textBuffer.append("0");
            textBuffer.append(hours);

            textBuffer.append(":");

            if (mins.length() == 1)
                textBuffer.append("0");
            textBuffer.append(mins);

            if (includeSeconds) {
                String secs = Integer.toString(cal.get(Calendar.SECOND));
                textBuffer.append(":");
                textBuffer.append(secs);
            }
        }

        return textBuffer.toString();
    }

    /**
     * Parses date_org with the given pattern, converting from UTC when asked, and returns the
     * short weekday label with the day number.
     */
    public String formatDayOfMonthString(String date_org, String format, boolean convertFromUtc) {
        Calendar cal = DateTimeUtils.parseCalendar(date_org, format, convertFromUtc);

        return formatDayOfMonth(cal);
    }

    /**
     * Opens the contacts app's insert-or-edit screen for a new contact. Any exception, such as no
     * app handling the intent, goes to ErrorReporter and is not rethrown.
     */
    public void openNewContact() {
        try {
            Intent contactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");

            contactIntent.setType("vnd.android.cursor.item/contact");
            context.startActivity(contactIntent);

        } catch (Exception ex) {
            ErrorReporter.sendErrorReport(context, ex, "noemail", "");
        }
    }

    /**
     * Short weekday label, one space, then the day number of the month without padding.
     */
    public String formatDayOfMonth(Calendar cal) {

        String dayOfMonth = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        String day_of_week_string = getWeekdayLabel(cal.get(Calendar.DAY_OF_WEEK), false);

        textBuffer.setLength(0);

        textBuffer.append(day_of_week_string);
        textBuffer.append(" ");
        textBuffer.append(dayOfMonth);

        return textBuffer.toString();
    }

    /**
     * For today, prints the Today string; otherwise the weekday, month, day and year. Then follow
     * a comma with three spaces and the time, either from format12HourTime or as 24-hour HH:mm
     * with zero padding.
     */
    public String formatDateOrToday(Calendar cal, boolean isToday, boolean use12HourFormat) {

        String dayOfMonth = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        String monthOfYear = getMonthName(cal.get(Calendar.MONTH), false);
        String year = Integer.toString(cal.get(Calendar.YEAR));
        String hours = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        String mins = Integer.toString(cal.get(Calendar.MINUTE));

        textBuffer.setLength(0);
        if (!isToday) {

            String day_of_week_string = getWeekdayLabel(cal.get(Calendar.DAY_OF_WEEK), false);

            textBuffer.append(day_of_week_string);
            textBuffer.append(", ");
            textBuffer.append(monthOfYear);
            textBuffer.append(" ");
            textBuffer.append(dayOfMonth);
            textBuffer.append(", ");
            textBuffer.append(year);
        } else {
            textBuffer.append(context.getString(R.string.Today));
        }
        textBuffer.append(",   ");
        if (use12HourFormat) {
            textBuffer.append(DateTimeUtils.format12HourTime(cal));
        } else {
            if (hours.length() == 1)
                textBuffer.append("0");
            textBuffer.append(hours);

            textBuffer.append(":");

            if (mins.length() == 1)
                textBuffer.append("0");
            textBuffer.append(mins);
        }

        return textBuffer.toString();
    }

    /**
     * Full month name, a space and the day number. monthOfYear is zero-based as in Calendar.MONTH,
     * so 0 is January; a value outside 0–11 gives an empty name and a leading space.
     */
    public String formatMonthDay(int dayOfMonth, int monthOfYear) {

        String month_string = getMonthName(monthOfYear, true);

        textBuffer.setLength(0);

        textBuffer.append(month_string);
        textBuffer.append(" ");
        textBuffer.append(Integer.toString(dayOfMonth));

        return textBuffer.toString();
    }

    /**
     * Passes the note's row id to EditNote under the key "RowId".
     */
    public void openEditNote(String rowId) {
        Intent editNewIntent = new Intent(context, EditNote.class);
        Bundle bdl = new Bundle();
        bdl.putString("RowId", rowId);
        editNewIntent.putExtras(bdl);
        context.startActivity(editNewIntent);
    }

    /**
     * Reads the zero-based month and the day from the Calendar and formats them with the int
     * overload.
     */
    public String formatMonthDay(Calendar cal) {

        int monthOfYear = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        return formatMonthDay(dayOfMonth, monthOfYear);
    }

    public void openHolidays() {
        Intent launchWebsite_intent = new Intent(context, HolidayViewerActivity.class);
        context.startActivity(launchWebsite_intent);
    }

    public void openFreemium() {
        Intent launchWebsite_intent = new Intent(context, Freemium.class);
        context.startActivity(launchWebsite_intent);
    }

    /**
     * True only when the stored preference is exactly "Mo". setWeekStartsOnMonday writes "Mo" or
     * "Su" under startWeekWith in the config table.
     */
    public boolean isMondayWeekStart() {
        String dW = prefs.getStartWeekWith();

        if (dW.equals("Mo"))
            return true;
        else
            return false;
    }

    /**
     * A value of -1 opens the freemium screen. Any other value is read as the string resource of
     * the pro feature and shown in a dialog.
     */
    public void showMessageOrFreemium(Activity a, int FEATURE_RESID_OR_MINUS_ONE) {
        if (FEATURE_RESID_OR_MINUS_ONE != -1) {
            ViewUtils.showProFeatureDialog(a, a.getString(FEATURE_RESID_OR_MINUS_ONE), true);
        } else {
            openFreemium();
        }
    }

    /**
     * Follows subtask parents upward. Each step loads the parent value; while that value has the
     * subtask row-id form, its prefix is stripped and the method recurses. The first value without
     * that form is returned, so sub → sub → task returns the task's parent value. Empty input, or
     * an empty parent at any level, gives "".
     */
    public String resolveSubTaskName(String parent) {
        if (!DateTimeUtils.isNotEmpty(parent))
            return "";

        parent = store.getSubtaskParent(parent);

        if (!DateTimeUtils.isNotEmpty(parent))
            return "";

        if (EditSubTask.isSubTaskRowId(parent))
            return resolveSubTaskName(EditSubTask.stripSubPrefix(parent));
        else
            return parent;

    }

    /**
     * With showPremium false, -1 is passed on, so the freemium screen opens; with true, the
     * feature resource is shown in a dialog.
     */
    public void showMessageIf(Activity activity, boolean showPremium, int FEATURE_RESID_OR_PRO) {
        int resId = -1;
        if (showPremium) {
            resId = FEATURE_RESID_OR_PRO;
        }
        showMessageOrFreemium(activity, resId);
    }

    public int getDayOfWeek(Calendar cal) {
        int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
        return day_of_week;
    }

    /**
     * Queues the sorting service with the preparesortingstrings flag and no task id, unlike
     * startSortingForTask, which names one task and its number.
     */
    public void prepareSortingStrings() {
        Intent sortingStringService = new Intent(context, SortingString_Service.class);
        sortingStringService.putExtra("preparesortingstrings", true);

        SortingString_Service.enqueueSortingWork(context, sortingStringService);
    }

    /**
     * Returns the full weekday name when capital is set, the short one otherwise. The initial
     * short Monday string remains only for a DAY_OF_WEEK outside the seven cases.
     */
    public String getWeekdayName(Calendar cal, boolean capital) {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String day = context.getString(R.string.Mo);
        if (capital) {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    day = context.getString(R.string.Sunday);
                    break;
                case Calendar.MONDAY:
                    day = context.getString(R.string.Monday);
                    break;
                case Calendar.TUESDAY:
                    day = context.getString(R.string.Tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    day = context.getString(R.string.Wednesday);
                    break;
                case Calendar.THURSDAY:
                    day = context.getString(R.string.Thursday);
                    break;
                case Calendar.FRIDAY:
                    day = context.getString(R.string.Friday);
                    break;
                case Calendar.SATURDAY:
                    day = context.getString(R.string.Saturday);
                    break;
            }

        } else {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    day = context.getString(R.string.Su);
                    break;
                case Calendar.MONDAY:
                    day = context.getString(R.string.Mo);
                    break;
                case Calendar.TUESDAY:
                    day = context.getString(R.string.Tu);
                    break;
                case Calendar.WEDNESDAY:
                    day = context.getString(R.string.We);
                    break;
                case Calendar.THURSDAY:
                    day = context.getString(R.string.Th);
                    break;
                case Calendar.FRIDAY:
                    day = context.getString(R.string.Fr);
                    break;
                case Calendar.SATURDAY:
                    day = context.getString(R.string.Sa);
                    break;
            }
        }

        return day;

    }

    /**
     * Requests a calendar sync for the logged-in email when there is one, then calls prepareSync.
     * Any sync type other than All sets the static AppSettings.enabled to false, which every
     * AppSettings reader in the process then sees. For All or Cloud with auto-sync on, it goes
     * through triggerCloudSync and its staleness check.
     */
    public void startSyncFromPicker(AppSettings.SyncType sync_type) {

        DateTimeUtils.logMessage("START SYNC (PICKER)");

        String getLoginEmail = prefs.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(getLoginEmail)) {
            CloudCalendarSync.requestCalendarSync(context, getLoginEmail);
        }

        prepareSync();

        if (sync_type != AppSettings.SyncType.All) {
            AppSettings.enabled = false;
        }

        if ((sync_type == AppSettings.SyncType.All || sync_type == AppSettings.SyncType.Cloud)
                && prefs.isAutoSyncCloud()) {
            triggerCloudSync();
        }
    }

    /**
     * Counts how often a copy of the date can step back one week while staying in its month; the
     * count is the weekday's ordinal in the month. Example: the 15th stays in its month at the
     * 15th, 8th and 1st, then leaves it, so the result is 3, a third weekday. Copying first leaves
     * the caller's Calendar unchanged.
     */
    public int getWeekOfMonth(Calendar cal, int day_of_week) {
        Calendar c = DateTimeUtils.copyCalendar(cal);

        int curr_month = c.get(Calendar.MONTH);// zero-based

        int ctr = 0;

        while (c.get(Calendar.MONTH) == curr_month) {
            ctr++;
            c.add(Calendar.WEEK_OF_MONTH, -1);
        }

        return ctr;
    }

    /**
     * Asks prefs whether a cloud sync is due, passing -1L, and if so goes through
     * triggerCloudSync, which adds its own staleness check.
     */
    public void startSyncsIfTime(Activity a) {

        if (prefs.isSyncDue(AppSettings.SyncType.Cloud, -1L)) {
            DateTimeUtils.logMessage("startSyncsIfIsTime");
            triggerCloudSync();

        }
    }

    /**
     * December (MONTH 11) already counts as the next year, so goals entered around the year change
     * belong to the year being entered. Every other month gives the current year.
     */
    public int getYearForGoals() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        if (month == 11) {
            year++;
        }
        return year;
    }

    /**
     * Records the goal year as shown and get-started as seen before opening MyGoalFinder in
     * yearly-goals mode. After this, isTimeForYearlyGoals returns false for that year.
     */
    public void openGoalFinder() {

        int year = getYearForGoals();

        prefs.setYearlyGoalsShown(year, true);
        prefs.setWasShownGetStarted(true);

        Intent goalfinderIntent = new Intent(context, MyGoalFinder.class);
        Bundle bdl = new Bundle();
        bdl.putString("origin", MyGoalFinder.MODE_YEARLY_GOALS);
        goalfinderIntent.putExtras(bdl);
        context.startActivity(goalfinderIntent);
    }

    /**
     * Compares running services by class name, so a second data sync is not queued while
     * mSyncService_Data is running.
     */
    public void startSyncServiceIfIdle() {
        if (!isServiceRunning(mSyncService_Data.class.getName())) {
            startDataSync();
        }
    }

    /**
     * True only for the exact config text "true"; clearDataInitNaiveState writes "false" under the
     * same key.
     */
    public boolean isDataInitNaive() {
        String dataInitNaiveState = store.getConfigValue("DataInitNaiveState");
        return dataInitNaiveState.equals("true");
    }

    public void clearDataInitNaiveState() {
        store.updateConfigValue("DataInitNaiveState", "false");
    }

    /**
     * Refreshes widgets first, which is subject to the 20-second throttle, then starts preMain
     * with quittohomescreen set to "true".
     */
    public void exitToHomeScreen() {
        DateTimeUtils.logMessage("Exit_to_Home_Screen");
        refreshWidgets();

        Intent intent = new Intent(context, preMain.class);
        intent.putExtra("quittohomescreen", "true");
        context.startActivity(intent);
    }

    /**
     * Passes the feature id to shouldShowLightPromo. shouldMonetize combines this result with the
     * flag's premium bit.
     */
    public boolean isFeatureEnabled(int feature) {
        return prefs.shouldShowLightPromo(feature);
    }

    /**
     * Compares the current time with dateFocusStarted as last loaded by loadLastStartedDates. It
     * is true only when getDaysBetween returns more than 1, so a gap of exactly one day is not
     * due.
     */
    public boolean isDailyCheckDue() {
        int daysBetween = DateTimeUtils.getDaysBetween(
                DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false), dateFocusStarted,
                "yyyy-MM-dd HH:mm:ss");

        return daysBetween > 1;
    }

    /**
     * Runs the repeat roll-forward over the repeating tasks fetched for the cloud user id.
     * processRepeatCursor closes the cursor itself; the close here is only for the case where it
     * did not.
     */
    public void processRepeatsForUser() {
        Cursor cRepTskMain = store.fetchRepeatingTasks(prefs.getCloudUserId());
        processRepeatCursor(cRepTskMain);
        if (cRepTskMain != null)
            cRepTskMain.close();
    }

    /**
     * With utc set, the weekday is taken in GMT, which can differ from the local weekday near
     * midnight.
     */
    public int getDayOfWeekValue(boolean utc) {
        Calendar nowCal = Calendar.getInstance();

        if (utc) {
            nowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }

        return nowCal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Checks full class names against the platform's running-services list. On newer Android
     * versions that list holds only the caller's own services, which is all this class asks about.
     */
    public boolean isServiceRunning(String service_name) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service_name.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Same roll-forward as processRepeatsForUser, but only for the repeating rows that
     * getRepeatingTasks returns for one task.
     */
    public void processRepeatsFor(String taskRowId) {
        Cursor cRepTskMain = store.getRepeatingTasks(taskRowId);
        processRepeatCursor(cRepTskMain);
        if (cRepTskMain != null)
            cRepTskMain.close();
    }

    /**
     * Takes the current time, in GMT when utc is set, and returns its weekday name in the style
     * that capital selects.
     */
    public String getWeekdayNameNow(boolean capital, boolean utc) {
        Calendar now = Calendar.getInstance();

        if (utc) {
            now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }

        return getWeekdayName(now, capital);
    }

    /**
     * Not due when the dialog for the goal year was already shown. Inside the window, a first
     * start (getNumberOfStarts of 1 or less) is due at once; later starts are due only when
     * isWeekendOrEvening holds. Since getYearForGoals counts December as the next year, the
     * late-December days and the early-January days check the same year's flag.
     */
    public boolean isTimeForYearlyGoals() {
        int year = getYearForGoals();

        Log.e("", "isTimeForYearlyGoals " + year);
        Log.e("", "wasYearlyGoalsShown " + prefs.isYearlyGoalsShown(year));

        if (prefs.isYearlyGoalsShown(year))
            return false;

        // only between December 29th and January 4th
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // MONTH is zero-based, so 11 is December and 0 is January. day > 28 covers the 29th to the
        // 31st, and day < 5 covers the 1st to the 4th.
        if (month == 11) {
            if (day > 28) {
                if (prefs.getNumberOfStarts() <= 1)
                    return true;
                return DateTimeUtils.isWeekendOrEvening();
            }
        } else if (month == 0) {
            if (day < 5) {
                if (prefs.getNumberOfStarts() <= 1)
                    return true;
                return DateTimeUtils.isWeekendOrEvening();
            }
        }

        return false;
    }

    /**
     * Moves the task to the date from getMinDateGT and sets its status to newTask. It shows a
     * toast when isDateAtOrAfterNoon accepts the new date with the true flag. The sorting number
     * is not changed here, unlike in postponeIfDateChanged.
     */
    public void postponeTask(String taskRowId) {

        String newDate = store.getMinDateGT(taskRowId);
        store.refreshTaskDates(taskRowId, newDate);
        if (DateTimeUtils.isDateAtOrAfterNoon(newDate, "yyyy-MM-dd HH:mm:ss", true))
            Toast.makeText(context, context.getString(R.string.TaskPostponed), Toast.LENGTH_SHORT).show();

        store.updateTaskStatus(taskRowId, "newTask");
    }

    /**
     * Queues a cloud push of one appointment row. Nothing is queued when auto-sync is off or the
     * id is null.
     */
    public void pushAppointmentUpdate(String appRowId) {

        pushCloudChange(appRowId, CloudSync.SyncTable.APPOINTMENTS);
    }

    /**
     * If the task has linked events, their minDateGT replaces newDate. Only the first 10
     * characters (yyyy-MM-dd) are compared, so a change of time alone does nothing. On a change of
     * day, the dates are rewritten, the status goes back to newTask, and the task is re-sorted
     * into the postponed group (ppp) or its priority group. An old date shorter than 10 characters
     * skips all of this; newDate must have at least 10 characters.
     */
    public void postponeIfDateChanged(String taskRowId, String newDate) {

        Cursor cEvents = store.findTaskEvents(taskRowId);
        if (cEvents.getCount() > 0) {
            newDate = cEvents.getString(cEvents.getColumnIndexOrThrow("minDateGT"));
        }
        cEvents.close();

        String oldDate = store.getTaskDateGT(taskRowId);
        if (DateTimeUtils.isNotEmpty(oldDate) && oldDate.length() > 9) {

            if (!oldDate.substring(0, 10).equals(newDate.substring(0, 10))) {

                store.refreshTaskDates(taskRowId, newDate);
                store.updateTaskStatus(taskRowId, "newTask");
                if (DateTimeUtils.isDateAtOrAfterNoon(newDate, "yyyy-MM-dd HH:mm:ss", true)) {
                    Toast.makeText(context, context.getString(R.string.TaskPostponed), Toast.LENGTH_SHORT).show();

                    moveTaskToStatus(taskRowId, "ppp");
                } else {

                    moveTaskToStatus(taskRowId, "newTask");
                }
            }
        }

    }

    /**
     * Same push as pushAppointmentUpdate: one appointment row, queued only with auto-sync on and a
     * non-null id.
     */
    public void pushAppointmentSync(String app_rowId) {
        pushCloudChange(app_rowId, CloudSync.SyncTable.APPOINTMENTS);
    }

    public void saveSetting(String rowId, String currentValue) {
        store.setDeletedInstanceParent(rowId, currentValue);
    }

    /**
     * For each row, reads the interval, id, date, status and completion date, and passes rows with
     * a non-empty interval to processRepeatTask. Rows with an empty interval are skipped
     * unchanged. The cursor is closed here once the rows are read.
     */
    public void processRepeatCursor(Cursor cRepTsk) {

        ArrayList<Long> bufferRepTaskRowIds = new ArrayList<Long>();
        if (cRepTsk != null) {

            if (cRepTsk.getCount() > 0) {
                while (!cRepTsk.isAfterLast()) {

                    int columnIndx_repXsDays = cRepTsk.getColumnIndexOrThrow("repeatXdays");
                    int columnIndx_id = cRepTsk.getColumnIndexOrThrow("_id");
                    int columnIndx_DateLT = cRepTsk.getColumnIndexOrThrow("dateGT");
                    int columnIndx_status = cRepTsk.getColumnIndexOrThrow("status");
                    int columnIndx_date_completed = cRepTsk.getColumnIndexOrThrow("date_completed");

                    String repXsDays = cRepTsk.getString(columnIndx_repXsDays);
                    String taskRowId = cRepTsk.getString(columnIndx_id);
                    String DateLT = cRepTsk.getString(columnIndx_DateLT);
                    String status = cRepTsk.getString(columnIndx_status);
                    String date_completed = cRepTsk.getString(columnIndx_date_completed);
                    if (DateTimeUtils.isNotEmpty(repXsDays)) {

                        processRepeatTask(taskRowId, repXsDays, DateLT, status, date_completed);
                    }
                    cRepTsk.moveToNext();
                }
            }

            cRepTsk.close();
        }
    }

    /**
     * Tells only the list widgets to reload their listView1 data. It does nothing when none are
     * placed, and it does not go through the 20-second throttle of refreshWidgets.
     */
    public void refreshWidgetList() {
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
                WidgetProvider_List.class));
        if (appWidgetIds.length > 0) {
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView1);
        }
    }

    /**
     * When a login email is stored, queues a cloud push with the product id. Then, with or without
     * login, it sets the local ProductPurchase to not purchased and calls create. Exceptions are
     * printed and swallowed, so a failure leaves whatever state was reached before it.
     */
    public void pushCloudProduct(String productId, Activity act) {
        try {
            String email = DateTimeUtils.nullToEmpty(store.getConfigValue("loginEmail"));
            if (DateTimeUtils.isNotEmpty(email)) {
                Intent pushCloudIntent = new Intent(context, pushCloudUpdate.class);
                pushCloudIntent.putExtra("email", email);
                pushCloudIntent.putExtra("productID", productId);
                pushCloudIntent.putExtra("check_isPurchased", "");

                pushCloudUpdate.enqueueWork(context, pushCloudIntent);
            }

            ProductPurchase prodPurchase = ProductPurchase.getInstance(act);
            prodPurchase.setPurchased(Boolean.FALSE);
            prodPurchase.create(act.getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Monetizes only when the flag is premium and isFeatureEnabled holds for its feature; both
     * outcomes are logged.
     */
    public boolean shouldMonetize(FeatureFlag fc) {
        if (fc.isPremium && isFeatureEnabled(fc.feature)) {
            DateTimeUtils.logMessage("DO MONETIZE ");
            return true;
        }

        DateTimeUtils.logMessage("DO NOT MONETIZE ");
        return false;
    }

    /**
     * Switches to theme 3 when the system is in night mode, and back to the remembered theme when
     * it is not. Entering night mode first saves the current theme. Leaving it restores that theme
     * and picks edit theme 11 for old themes 6 and 1, 12 for the others. Each switch sets the four
     * recreate flags. It returns early when already in the target theme or when the matching user
     * flag is set.
     */
    public void updateMonetizationSettings() {
        int tmpTheme = prefs.getIntTheme();
        boolean nightMode = DateTimeUtils.isNightMode(context);
        int editTheme = 12;
        if (nightMode) {
            if (tmpTheme == 3 || prefs.isWasBlackThemeDisabled())
                return;
            prefs.setOldThemeBeforeNightMode(tmpTheme);
            prefs.setIntTheme(3);
            Settings.recreateMain = true;
            Settings.recreateLists = true;
            Settings.recreateCalendar = true;
            Settings.recreateEdit = true;
            prefs.setIntEditTheme(12);
            Settings.theme = 3;
        } else {
            if (tmpTheme != 3 || prefs.isWasBlackThemeEnabled())
                return;
            int oldTheme = prefs.getOldThemeBeforeNightMode();

            prefs.setIntTheme(oldTheme);

            Settings.recreateMain = true;
            Settings.recreateLists = true;
            Settings.recreateCalendar = true;
            Settings.recreateEdit = true;

            if (oldTheme == 6 || oldTheme == 1) {
                editTheme = 11;
            }

            prefs.setIntEditTheme(editTheme);
            Settings.theme = oldTheme;
        }
        Settings.fontSize = editTheme;
    }

    /**
     * Only marks the cloud beta notice as shown; nothing else in prefs is touched.
     */
    public void resetPrefsCache() {
        prefs.markCloudBetaShown();
    }

    /**
     * Looks at the tasks that hold the given sorting value, except the excluded row. An active
     * task (not inactive, deleted or completed) is moved up to sorting + 1; a finished one is
     * parked at Integer.MAX_VALUE. With several rows, the last non-excluded row read decides the
     * result, so null means there was no such row or that row was finished.
     */
    public String findNextActiveTask(int sortingtoFill, String MUST_NOT_BE_ROWID) {
        Cursor cur_nextTask = store.getTasksBySortingString(sortingtoFill);
        String nextRowId = null;

        if (cur_nextTask != null) {
            nextRowId = null;
            while (!cur_nextTask.isAfterLast()) {

                int columnIndxRowId = cur_nextTask.getColumnIndexOrThrow("_id");
                String rowId = cur_nextTask.getString(columnIndxRowId);

                if (!rowId.equals(MUST_NOT_BE_ROWID)) {

                    int columnIndx = cur_nextTask.getColumnIndexOrThrow("status");
                    String status = cur_nextTask.getString(columnIndx);

                    if (!status.equals("inactive") && !status.equals("deleted") && !status.equals("completed")) {
                        store.updateTaskSorting(rowId, sortingtoFill + 1);
                        nextRowId = rowId;
                    } else {
                        store.updateTaskSorting(rowId, Integer.MAX_VALUE);
                        nextRowId = null;
                    }
                }

                cur_nextTask.moveToNext();
            }

            cur_nextTask.close();
        }

        return nextRowId;
    }

    /**
     * Stores "Mo" for a Monday start and "Su" otherwise under startWeekWith in the config table;
     * isMondayWeekStart reads the setting back.
     */
    public void setWeekStartsOnMonday(boolean monday) {
        String tmpDayPref = "Su";
        if (monday)
            tmpDayPref = "Mo";

        store.updateConfigValue("startWeekWith", tmpDayPref);
    }

    /**
     * Moves what is attached to a source item onto a target item. Notes from a calendar-provider
     * event become new notes, one per paragraph. Other notes are re-parented, or, when the target
     * is a provider event, their titles are collected. Attachments, locations and contacts are
     * re-parented in every case. Collected titles finally become the target event's description.
     */
    @SuppressLint("InlinedApi")
    public void copyDataToTarget(String rowIdSource, String parentSource, String rowIdTarget, String parentTarget, boolean noDuplication) {
        // Both flags also need the calendar-provider setting; without it, a parent named
        // CALENDAR_PROVIDER_TYPE is handled like an ordinary database parent.
        boolean googleToAny = parentSource.equals(EditAppointment.CALENDAR_PROVIDER_TYPE)
                && prefs.isUseCalendarProvider();
        boolean nativeToGoogle = parentTarget.equals(EditAppointment.CALENDAR_PROVIDER_TYPE)
                && prefs.isUseCalendarProvider();

        List<String> descriptions = new ArrayList<String>();

        if (googleToAny && !noDuplication) {

            // turn each paragraph of the calendar event description into a note
            CalendarStore s = new CalendarStore(context);
            String description = null;
            Cursor curCalEv = s.getEvent(rowIdSource);
            if (curCalEv != null) {
                if (curCalEv.getCount() > 0) {
                    int columnIndx = curCalEv.getColumnIndexOrThrow("description");
                    description = curCalEv.getString(columnIndx);
                }
                curCalEv.close();
            }

            if (DateTimeUtils.isNotEmpty(description)) {
                // Empty paragraphs are skipped. Each remaining one becomes a note of type
                // noteTypeKey under the target.
                List<String> description_lines = DateTimeUtils.splitParagraphs(description);
                int lines_len = description_lines.size();
                for (int i = 0; i < lines_len; i++) {
                    String descline = description_lines.get(i);
                    if (descline != null && descline.length() > 0) {
                        store.insertNote(descline, "", rowIdTarget, parentTarget, "", NoteConstants.noteTypeKey, "",
                                true);
                    }
                }
            }

        } else if (!googleToAny || !noDuplication) {
            // Reached when the source is not a provider event, or when duplication is allowed. A
            // provider source with noDuplication set leaves notes untouched.
            Cursor cur_notes = store.getNotes(rowIdSource, parentSource);
            if (cur_notes != null) {
                if (cur_notes.getCount() > 0) {
                    while (!cur_notes.isAfterLast()) {

                        if (!nativeToGoogle) {
                            int columnIndxNote = cur_notes.getColumnIndexOrThrow("_id");
                            String selectedNoteId = cur_notes.getString(columnIndxNote);

                            store.updateNoteParent(selectedNoteId, rowIdTarget, parentTarget);
                        } else {
                            // collected and written into the calendar event description below
                            int columnIndx = cur_notes.getColumnIndexOrThrow("title");
                            String noteTitle = cur_notes.getString(columnIndx);

                            descriptions.add(noteTitle);
                        }

                        cur_notes.moveToNext();
                    }
                }

                cur_notes.close();
            }
        }

        Cursor cur_attachments = store.getAttachments(rowIdSource, parentSource);
        // currentCursor tracks the open cursor so that closeConnections can close it if the loop
        // throws before its close call.
        currentCursor = cur_attachments;
        if (cur_attachments != null) {
            if (cur_attachments.getCount() > 0) {
                while (!cur_attachments.isAfterLast()) {

                    int columnIndxNote = cur_attachments.getColumnIndexOrThrow("_id");
                    String selectedNoteId = cur_attachments.getString(columnIndxNote);
                    store.updateAttachment(selectedNoteId, rowIdTarget, parentTarget);

                    cur_attachments.moveToNext();
                }
            }

            cur_attachments.close();
        }

        Cursor cur_locations = store.getLocations(rowIdSource, parentSource);
        currentCursor = cur_locations;
        if (cur_locations != null) {
            if (cur_locations.getCount() > 0) {
                while (!cur_locations.isAfterLast()) {

                    int columnIndxNote = cur_locations.getColumnIndexOrThrow("_id");
                    String selectedNoteId = cur_locations.getString(columnIndxNote);
                    store.updateLocationParent(selectedNoteId, rowIdTarget, parentTarget);

                    cur_locations.moveToNext();
                }
            }

            cur_locations.close();
        }

        Cursor cur_contacts = store.getContactsByParent(rowIdSource, parentSource);
        currentCursor = cur_contacts;
        if (cur_contacts != null) {
            if (cur_contacts.getCount() > 0) {
                while (!cur_contacts.isAfterLast()) {

                    int columnIndxNote = cur_contacts.getColumnIndexOrThrow("_id");
                    String contactId = cur_contacts.getString(columnIndxNote);
                    store.updateContact(contactId, rowIdTarget, parentTarget);

                    cur_contacts.moveToNext();
                }
            }

            cur_contacts.close();
        }

        // Subtasks move only from a task, and only when the target is not itself a subtask. For a
        // provider-event target, only their titles are collected for the description.
        if (parentSource.equals("tasks") && !parentTarget.equals("subtasks")) {

            Cursor curSubtasks = store.getSubtasks(rowIdSource);
            if (curSubtasks != null) {
                if (curSubtasks.getCount() > 0) {
                    while (!curSubtasks.isAfterLast()) {

                        if (nativeToGoogle) {

                            int columnIndxNote = curSubtasks.getColumnIndexOrThrow("title");
                            String subtaskTitle = curSubtasks.getString(columnIndxNote);
                            descriptions.add(subtaskTitle);
                        } else {
                            int columnIndxNote = curSubtasks.getColumnIndexOrThrow("_id");
                            String selectedNoteId = curSubtasks.getString(columnIndxNote);

                            store.updateNoteParent(selectedNoteId, rowIdTarget, parentTarget);
                        }

                        curSubtasks.moveToNext();
                    }
                }

                curSubtasks.close();
            }

        }

        // Joins the collected titles with one blank line between entries and none after the last:
        // ["Buy", "Call"] gives "Buy\n\nCall". The result is written as the description of the
        // event whose id is rowIdTarget. With noDuplication set, the collected titles are not
        // written.
        if (nativeToGoogle && !noDuplication) {
            textBuffer.setLength(0);

            String newpara = "\n\n";
            int desc_len = descriptions.size();
            for (int i = 0; i < desc_len; i++) {
                String description = descriptions.get(i);

                textBuffer.append(description);

                if (i < desc_len - 1) {
                    textBuffer.append(newpara);
                }

            }

            CalendarStore calstore = new CalendarStore(context);
            calstore.updateCalendarEntryDescription(DateTimeUtils.parseLongOrZero(rowIdTarget),
                    calstore.buildDescriptionValues(textBuffer.toString()));
        }

    }

    /**
     * The email and account are stored before broadcasting, so login receivers see the
     * logged-in state. The password is not kept: later calls use the server's tokens, so its
     * column is cleared. The closing sync runs only if the cloud service is stale.
     */
    public void onLoginSuccess(String email, String password) {
        Toast.makeText(context, context.getString(R.string.LoginSuccessful), Toast.LENGTH_SHORT).show();
        store.updateConfigValue("loginEmail", email);
        store.updateConfigValue("loginPassword", "");
        prefs.setLoggedIn(true);
        prefs.saveLoginEmail(email);
        // Reads the cloud token from prefs at this point, so the token has to be stored before
        // this method runs.
        new AccountHelper(context).addOrUpdateAccount(email, prefs.getCloudToken(), false);
        sendLoginBroadcast();
        triggerCloudSync();
    }

    /**
     * When due, rolls repeating tasks forward, reopens routine tasks due today, and then records
     * the run, so further calls skip the work until prefs report it due again.
     */
    public void updateTaskRepeatsIfDue() {
        if (prefs.isTaskRepeatsUpdateDue()) {
            DateTimeUtils.logMessage("isTimeForTaskRepeatsUpdate");
            processRepeatsForUser();
            updateCompletedRoutines();
            prefs.markTaskRepeatsUpdated();
        }
    }

    /**
     * Copies by inserting new rows, while copyDataToTarget re-parents existing ones. Copies are
     * filed under parentSource. A provider event's description is copied to the target event
     * whatever the provider setting says. Notes are copied only for "appointments". Copied
     * contacts get an empty account name.
     */
    public void duplicateAttachedItems(String rowIdSource, String parentSource, String rowIdTarget) {
        if (parentSource.equals(EditAppointment.CALENDAR_PROVIDER_TYPE)) {
            CalendarStore calstore = new CalendarStore(context);
            Cursor curCalEv = calstore.getEvent(rowIdSource);
            String description = null;
            if (curCalEv != null) {
                if (curCalEv.getCount() > 0) {
                    description = curCalEv.getString(curCalEv.getColumnIndexOrThrow("description"));
                }
                curCalEv.close();
            }
            if (DateTimeUtils.isNotEmpty(description)) {
                calstore.updateCalendarEntryDescription(DateTimeUtils.parseLongOrZero(rowIdTarget),
                        calstore.buildDescriptionValues(description));
            }
        } else if (parentSource.equals("appointments")) {
            Cursor cur_notes = store.getNotes(rowIdSource, parentSource);
            if (cur_notes != null) {
                if (cur_notes.getCount() > 0) {
                    while (!cur_notes.isAfterLast()) {
                        String title = cur_notes.getString(cur_notes.getColumnIndexOrThrow("title"));
                        String body = cur_notes.getString(cur_notes.getColumnIndexOrThrow("body"));
                        String noteType = cur_notes.getString(cur_notes.getColumnIndexOrThrow("notetype"));
                        store.insertNote(title, body, rowIdTarget, parentSource, "", noteType, "", true);
                        cur_notes.moveToNext();
                    }
                }
                cur_notes.close();
            }
        }

        Cursor cur_attachments = store.getAttachments(rowIdSource, parentSource);
        currentCursor = cur_attachments;
        if (cur_attachments != null) {
            if (cur_attachments.getCount() > 0) {
                while (!cur_attachments.isAfterLast()) {
                    String title = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("title"));
                    String body = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("body"));
                    String path = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("path"));
                    String attachmentType = cur_attachments
                            .getString(cur_attachments.getColumnIndexOrThrow("attachment_type"));
                    store.insertAttachment(title, body, path, rowIdTarget, parentSource, attachmentType);
                    cur_attachments.moveToNext();
                }
            }
            cur_attachments.close();
        }

        Cursor cur_locations = store.getLocations(rowIdSource, parentSource);
        currentCursor = cur_locations;
        if (cur_locations != null) {
            if (cur_locations.getCount() > 0) {
                while (!cur_locations.isAfterLast()) {
                    String title = cur_locations.getString(cur_locations.getColumnIndexOrThrow("title"));
                    String body = cur_locations.getString(cur_locations.getColumnIndexOrThrow("body"));
                    String lat = cur_locations.getString(cur_locations.getColumnIndexOrThrow("latitude"));
                    String lon = cur_locations.getString(cur_locations.getColumnIndexOrThrow("longitude"));
                    store.insertLocation(title, body, rowIdTarget, parentSource, lat, lon);
                    cur_locations.moveToNext();
                }
            }
            cur_locations.close();
        }

        Cursor cur_contacts = store.getContacts(rowIdSource, parentSource);
        currentCursor = cur_contacts;
        if (cur_contacts != null) {
            if (cur_contacts.getCount() > 0) {
                while (!cur_contacts.isAfterLast()) {
                    String title = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("title"));
                    String contactId = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("contact_id"));
                    Long contactCpId = cur_contacts.getLong(cur_contacts.getColumnIndexOrThrow("contact_cp_id"));
                    String email = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("email_address"));
                    String phone = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("phone_number"));
                    store.insertContact(title, contactId, contactCpId, email, phone, rowIdTarget, parentSource, "");
                    cur_contacts.moveToNext();
                }
            }
            cur_contacts.close();
        }
    }

    /**
     * For a repeating task, logs a successful progress item dated now for each interval-type
     * report on that task whose action interval equals the task's repeat days. For example, a
     * report with interval "7" on a task that repeats every 7 days gets one item. A task without
     * repeat days returns at once.
     */
    public void addProgressForTask(String taskRowId) {
        String interval = store.getTaskRepeatDays(taskRowId);
        if (!DateTimeUtils.isNotEmpty(interval)) {
            return;
        }
        Cursor cur = store.getProgressReportsByParent(taskRowId, "tasks");
        if (cur != null && cur.getCount() != 0) {
            while (!cur.isAfterLast()) {
                ProgressReport report = new ProgressReport();
                report.id = cur.getString(cur.getColumnIndexOrThrow("_id"));
                report.type = cur.getString(cur.getColumnIndexOrThrow("type"));
                report.body = cur.getString(cur.getColumnIndexOrThrow("body"));
                report.parent = cur.getString(cur.getColumnIndexOrThrow("parent"));
                report.actionType = cur.getString(cur.getColumnIndexOrThrow("action_type"));
                report.actionInterval = cur.getString(cur.getColumnIndexOrThrow("action_interval"));
                report.actionLimit = cur.getString(cur.getColumnIndexOrThrow("action_limit"));
                report.startDate = cur.getString(cur.getColumnIndexOrThrow("start_date"));
                if (report.type.equals(ProgressReport.TYPE_INTERVAL) && report.actionInterval.equals(interval)) {
                    ProgressItem item = ProgressItem.fromReport(report);
                    item.dateGT = DateTimeUtils.currentDateString();
                    item.success = "true";
                    item.id = Long.toString(store.insertProgressItem(item));
                }
                cur.moveToNext();
            }
        }
        if (cur != null)
            cur.close();
    }

    /**
     * Writes the sorting number to the row first, then queues the service job that handles that
     * task.
     */
    public void setTaskSorting(String taskRowId, int sorting) {
        store.updateTaskSorting(taskRowId, sorting);
        startSortingForTask(taskRowId, sorting);
    }

    /**
     * Inserts a provider event from the title, the start and end milliseconds given as strings,
     * the calendar and the source event id. It copies the source event's description and location
     * onto the new event, copies the stored reminders from reminderSource/reminderParent, and adds
     * each provider reminder of the source event. Returns the new event's id.
     */
    public long createCalendarEvent(String title, String start, String end, String calendarId, String location,
            String sourceEventId, String color, String reminderSource, String reminderParent) {
        CalendarStore calstore = new CalendarStore(context);
        long eventId = calstore.insertEvent(calstore.buildEventValues(title, DateTimeUtils.parseLongOrZero(start),
                DateTimeUtils.parseLongOrZero(end), calendarId, sourceEventId), calendarId);
        String[] descriptionAndLocation = calstore.getDescriptionAndLocation(sourceEventId);
        String description = descriptionAndLocation[0];
        String eventLocation = descriptionAndLocation[1];
        if (DateTimeUtils.isNotEmpty(description)) {
            calstore.updateCalendarEntryDescription(eventId, calstore.buildEventDescription(description));
        }
        if (DateTimeUtils.isNotEmpty(eventLocation)) {
            calstore.updateCalendarEntryDescription(eventId, calstore.buildEventLocation(eventLocation));
        }
        copyReminders(reminderSource, reminderParent, Long.toString(eventId));
        Cursor cur = calstore.getReminders(DateTimeUtils.parseLongOrZero(sourceEventId));
        if (cur != null) {
            while (!cur.isAfterLast()) {
                calstore.addReminder(eventId, cur.getInt(2));
                cur.moveToNext();
            }
            cur.close();
        }
        return eventId;
    }

    /**
     * Queues a push of one row, with the table named by the SyncTable value; skipped when rowId is
     * null or auto-sync is off.
     */
    public void pushCloudChange(String rowId, CloudSync.SyncTable table) {
        if (rowId != null && prefs.isAutoSyncCloud()) {
            Intent pushCloudIntent = new Intent(context, pushCloudUpdate.class);
            pushCloudIntent.putExtra("_id", rowId);
            pushCloudIntent.putExtra("SyncType", table.toString());
            pushCloudUpdate.enqueueWork(context, pushCloudIntent);
        }
    }

    /**
     * Picks a sorting number from the group the status belongs to and applies it through
     * setTaskSorting. For newTask, priority 3 is high, 2 medium and anything else low. Finished
     * statuses (completed, inactive, deleted) get Integer.MAX_VALUE, the same parking value that
     * findNextActiveTask uses. Every other status, including A, B and C, gets 555.
     */
    public void moveTaskToStatus(String taskRowId, String status) {
        int sorting;
        if (status.equals("Later")) {
            sorting = store.getSortingLater(taskRowId);
        } else if (status.equals("ppp")) {
            sorting = store.getSortingPostponed(taskRowId, -1L);
        } else if (status.equals("Now") || status.equals("TimerStarted") || status.equals("TimerStopped")) {
            sorting = store.getSortingNow();
        } else if (status.equals("newTask")) {
            int priority = store.getTaskPriority(taskRowId);
            if (priority == 2) {
                sorting = store.getSortingMediumPriority(taskRowId);
            } else if (priority == 3) {
                sorting = store.getSortingHighPriority(taskRowId);
            } else {
                sorting = store.getSortingLowPriority(taskRowId);
            }
        } else {
            sorting = !status.equals("A") && !status.equals("B") && !status.equals("C")
                    && (status.equals("completed") || status.equals("inactive") || status.equals("deleted"))
                            ? Integer.MAX_VALUE
                            : 555;
        }
        setTaskSorting(taskRowId, sorting);
    }

    /**
     * Creates a task from a convertible appointment with its title, start and end times, its color
     * (or the calendar's default when that is null) and the calendar's account name. It copies the
     * appointment's notification reminders, then deletes the row with deleteRepeatingAppointment.
     * Returns the new task id, or "" when no row matched.
     */
    public String convertAppointmentToTask(String appRowId, String calendarId) {
        Cursor cur = store.getConvertibleAppointment(appRowId);
        String taskRowId = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                String appointmentId = cur.getString(cur.getColumnIndexOrThrow("appointment_id"));
                String title = cur.getString(cur.getColumnIndexOrThrow("title"));
                String dateGT = cur.getString(cur.getColumnIndexOrThrow("dateGT"));
                String startTime = DateTimeUtils.convertDateFormat(dateGT, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                String endDate = cur.getString(cur.getColumnIndexOrThrow("enddate"));
                String endTime = DateTimeUtils.convertDateFormat(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                String storedColor = cur.getString(cur.getColumnIndexOrThrow("color"));
                String color = storedColor == null ? prefs.getDefaultColor(calendarId) : storedColor;
                String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
                taskRowId = Long.toString(store.insertTask(title, "", "converted", "unsorted", "", dateGT, startTime,
                        endTime, endDate, "", "", "x", "", "false", "false", "false", "false", "false", "false",
                        "false", "", "", "", calendarId, now, color, prefs.getCalendarAccountName(calendarId), null,
                        true, "", ""));
                // A date of exactly 19 characters carries a time (yyyy-MM-dd HH:mm:ss); any other
                // length is read as a date alone.
                String dateFormat;
                if (dateGT.length() == 19) {
                    dateFormat = "yyyy-MM-dd HH:mm:ss";
                } else {
                    dateFormat = "yyyy-MM-dd";
                }
                // carry the appointment's reminders over to the new task
                ReminderManager reminderManager = new ReminderManager(context, this, prefs, store);
                for (AppointmentType reminder : reminderManager.loadReminders(appointmentId, "appointments",
                        AppointmentType.TYPE_NOTIFICATION)) {
                    // Each reminder's time comes from computeEarlyTime on the start date with
                    // offset 0; the reminder's own minutes value is passed separately to
                    // insertReminder.
                    long reminderTime = reminderManager.computeEarlyTime(
                            DateTimeUtils.reformatDateStringUtc(dateGT, dateFormat), 0, dateFormat);
                    reminderManager.insertReminder(taskRowId, title, reminder.minutes, "tasks", reminderTime,
                            AppointmentType.TYPE_NOTIFICATION, AppointmentType.ADDED, true, -1L);
                }
                store.deleteRepeatingAppointment(appRowId);
            }
            cur.close();
        }
        return DateTimeUtils.nullToEmpty(taskRowId);
    }

    /**
     * Queues a push of a whole table without a row id. A null table returns at once, and nothing
     * is queued with auto-sync off.
     */
    public void pushCloudTable(CloudSync.SyncTable table) {
        if (table == null) {
            return;
        }
        if (prefs.isAutoSyncCloud()) {
            Intent pushCloudIntent = new Intent(context, pushCloudUpdate.class);
            pushCloudIntent.putExtra("SyncType", table.toString());
            pushCloudUpdate.enqueueWork(context, pushCloudIntent);
        }
    }

    public void refreshWidgets() {
        // refresh at most once every 20 seconds
        long lastUpdate = prefs.getTimeSinceLastWidgetUpdate();
        long currentTimeMillis = System.currentTimeMillis();
        // Example: with the last refresh at time t, a call at t + 15 s returns here, while a call
        // at t + 25 s continues. A stored 0 means no refresh has been recorded yet, so the call
        // continues. The new time is stored before any broadcast is sent.
        if (lastUpdate != 0L && lastUpdate > currentTimeMillis - 20000L) {
            return;
        }
        prefs.setTimeSinceLastWidgetUpdate(System.currentTimeMillis());
        AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        List<Class<?>> providers = new ArrayList<Class<?>>();
        providers.add(WidgetProvider_Month.class);
        providers.add(WidgetProvider_Week.class);
        // Month and week providers get an APPWIDGET_UPDATE broadcast carrying their widget ids; a
        // provider with no placed widgets gets none.
        for (Class<?> provider : providers) {
            Intent intent = new Intent(context, provider);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getApplicationContext(), provider));
            if (appWidgetIds.length > 0) {
                intent.putExtra("appWidgetIds", appWidgetIds);
                context.sendBroadcast(intent);
            }
        }
        // List and agenda widgets are collection widgets, so only their listView1 data is marked
        // changed instead of being sent a broadcast.
        int[] listWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
                WidgetProvider_List.class));
        if (listWidgetIds.length > 0) {
            mgr.notifyAppWidgetViewDataChanged(listWidgetIds, R.id.listView1);
        }
        int[] agendaWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
                WidgetProvider_Agenda.class));
        if (agendaWidgetIds.length > 0) {
            mgr.notifyAppWidgetViewDataChanged(agendaWidgetIds, R.id.listView1);
        }
    }

    /**
     * Shifts a chain of tasks. Each step finds the next active task at the current sorting value,
     * other than the one just handled, and pushes it up one; the loop then continues with that
     * task at the next value. Example: with A and B both at 5, B moves to 6, then a task at 6
     * other than B moves to 7, until no active task is found. The bound 2147483646 keeps sorting +
     * 1 below Integer.MAX_VALUE.
     */
    public void fillSortingGaps(String rowId, int sorting) {
        for (; rowId != null && sorting < 2147483646; rowId = findNextActiveTask(sorting, rowId), sorting++) {
        }
    }

    public void prepareSync() {
    }

    /**
     * One-time cleanup guarded by a prefs flag. The flag is set only after both removals return,
     * so an exception in them leaves it unset for the next call.
     */
    public void cleanupDatabaseIfNeeded() {
        if (!prefs.isDatabaseCleanedUp()) {
            store.removeOrphanedNotes();
            store.removeOrphanedAttachments();
            prefs.markDatabaseCleanedUp();
        }
    }

    /**
     * Copies by inserting new rows; source and target share the same parent type. An empty source,
     * target or parent returns without doing anything. For provider events with the setting on,
     * the description and location are copied to the target event; otherwise notes are copied with
     * their path, type and account name.
     */
    public void copyAttachedItems(String rowIdSource, String rowIdTarget, String parent) {
        if (!DateTimeUtils.isNotEmpty(rowIdSource)) {
            return;
        }
        if (!DateTimeUtils.isNotEmpty(rowIdTarget)) {
            return;
        }
        if (!DateTimeUtils.isNotEmpty(parent)) {
            return;
        }
        if (parent.equals(EditAppointment.CALENDAR_PROVIDER_TYPE) && prefs.isUseCalendarProvider()) {
            CalendarStore calstore = new CalendarStore(context);
            Cursor curCalEv = calstore.getEvent(rowIdSource);
            String description = null;
            String eventLocation;
            if (curCalEv != null) {
                if (curCalEv.getCount() > 0) {
                    description = curCalEv.getString(curCalEv.getColumnIndexOrThrow("description"));
                    eventLocation = curCalEv.getString(curCalEv.getColumnIndexOrThrow("eventLocation"));
                } else {
                    eventLocation = null;
                }
                curCalEv.close();
            } else {
                eventLocation = null;
            }
            if (DateTimeUtils.isNotEmpty(description)) {
                calstore.updateCalendarEntryDescription(DateTimeUtils.parseLongOrZero(rowIdTarget),
                        calstore.buildDescriptionValues(description));
            }
            if (DateTimeUtils.isNotEmpty(eventLocation)) {
                calstore.updateCalendarEntryDescription(DateTimeUtils.parseLongOrZero(rowIdTarget),
                        calstore.buildLocationValues(eventLocation));
            }
        } else {
            Cursor cur_notes = store.getNotes(rowIdSource, parent);
            if (cur_notes != null) {
                if (cur_notes.getCount() > 0) {
                    while (!cur_notes.isAfterLast()) {
                        String title = cur_notes.getString(cur_notes.getColumnIndexOrThrow("title"));
                        String body = cur_notes.getString(cur_notes.getColumnIndexOrThrow("body"));
                        String path = cur_notes.getString(cur_notes.getColumnIndexOrThrow("path"));
                        String noteType = cur_notes.getString(cur_notes.getColumnIndexOrThrow("notetype"));
                        String accountName = cur_notes
                                .getString(cur_notes.getColumnIndexOrThrow("account_name_for_calendar_provider"));
                        store.insertNote(title, body, rowIdTarget, parent, path, noteType, accountName, false);
                        cur_notes.moveToNext();
                    }
                }
                cur_notes.close();
            }
        }

        Cursor cur_attachments = store.getAttachments(rowIdSource, parent);
        currentCursor = cur_attachments;
        if (cur_attachments != null) {
            if (cur_attachments.getCount() > 0) {
                while (!cur_attachments.isAfterLast()) {
                    String title = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("title"));
                    String body = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("body"));
                    String path = cur_attachments.getString(cur_attachments.getColumnIndexOrThrow("path"));
                    String attachmentType = cur_attachments
                            .getString(cur_attachments.getColumnIndexOrThrow("attachment_type"));
                    store.insertAttachment(title, body, path, rowIdTarget, parent, attachmentType);
                    cur_attachments.moveToNext();
                }
            }
            cur_attachments.close();
        }

        Cursor cur_locations = store.getLocations(rowIdSource, parent);
        currentCursor = cur_locations;
        if (cur_locations != null) {
            if (cur_locations.getCount() > 0) {
                while (!cur_locations.isAfterLast()) {
                    String title = cur_locations.getString(cur_locations.getColumnIndexOrThrow("title"));
                    String body = cur_locations.getString(cur_locations.getColumnIndexOrThrow("body"));
                    String lat = cur_locations.getString(cur_locations.getColumnIndexOrThrow("latitude"));
                    String lon = cur_locations.getString(cur_locations.getColumnIndexOrThrow("longitude"));
                    store.insertLocation(title, body, rowIdTarget, parent, lat, lon);
                    cur_locations.moveToNext();
                }
            }
            cur_locations.close();
        }

        Cursor cur_contacts = store.getContactsByParent(rowIdSource, parent);
        currentCursor = cur_contacts;
        if (cur_contacts != null) {
            if (cur_contacts.getCount() > 0) {
                while (!cur_contacts.isAfterLast()) {
                    String title = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("title"));
                    String contactId = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("contact_id"));
                    Long contactCpId = cur_contacts.getLong(cur_contacts.getColumnIndexOrThrow("contact_cp_id"));
                    String email = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("email_address"));
                    String phone = cur_contacts.getString(cur_contacts.getColumnIndexOrThrow("phone_number"));
                    String accountName = cur_contacts
                            .getString(cur_contacts.getColumnIndexOrThrow("account_name_for_calendar_provider"));
                    store.insertContact(title, contactId, contactCpId, email, phone, rowIdTarget, parent,
                            accountName);
                    cur_contacts.moveToNext();
                }
            }
            cur_contacts.close();
        }
    }

    /**
     * Reopens completed routine tasks whose flag for today's weekday is set, unless they were
     * completed today. When the completion date is empty, the date column is used instead.
     * Example: on a Wednesday, a task with isRoutineWe equal to 1 that was completed on Monday
     * becomes newTask.
     */
    public void updateCompletedRoutines() {
        String taskStatus = "completed";
        Cursor cCompl = store.getRoutineTasks(taskStatus);
        if (cCompl != null) {
            if (cCompl.getCount() > 0) {
                while (!cCompl.isAfterLast()) {

                    int columnIndx_rowId = cCompl.getColumnIndexOrThrow("_id");
                    String taskRowid = cCompl.getString(columnIndx_rowId);

                    int columnIndx_date = cCompl.getColumnIndexOrThrow("dateCompleted");
                    String compl_date = cCompl.getString(columnIndx_date);

                    if (compl_date == null || compl_date.length() == 0) {
                        columnIndx_date = cCompl.getColumnIndexOrThrow("date");
                        compl_date = cCompl.getString(columnIndx_date);
                    }

                    compl_date = DateTimeUtils.convertUtcDateToPattern(compl_date, "yyyy-MM-dd HH:mm:ss");

                    // The weekday is read inside the loop for each row; it only differs between
                    // rows if the run crosses midnight.
                    int curr_day_value = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                    String field_routine = null;

                    if (curr_day_value == Calendar.MONDAY) {
                        field_routine = "isRoutineMo";
                    } else if (curr_day_value == Calendar.TUESDAY) {
                        field_routine = "isRoutineTu";
                    } else if (curr_day_value == Calendar.WEDNESDAY) {
                        field_routine = "isRoutineWe";
                    } else if (curr_day_value == Calendar.THURSDAY) {
                        field_routine = "isRoutineTh";
                    } else if (curr_day_value == Calendar.FRIDAY) {
                        field_routine = "isRoutineFr";
                    } else if (curr_day_value == Calendar.SATURDAY) {
                        field_routine = "isRoutineSa";
                    } else if (curr_day_value == Calendar.SUNDAY) {
                        field_routine = "isRoutineSu";
                    }

                    String isWeekday = null;
                    if (field_routine != null) {
                        int columnIndx = cCompl.getColumnIndexOrThrow(field_routine);

                        isWeekday = cCompl.getString(columnIndx);
                    }
                    // isParsedValueOne decides whether today's routine flag is set; a missing flag
                    // leaves isWeekday null, and the task keeps its status.
                    if (DateTimeUtils.isParsedValueOne(isWeekday)
                            && !DateTimeUtils.isSameDayAsString(compl_date, "yyyy-MM-dd HH:mm:ss")) {
                        store.updateTaskStatus(taskRowid, "newTask");
                    }

                    cCompl.moveToNext();
                }
            }
            cCompl.close();
        }

    }

    /**
     * One-time contact-id upgrade. The prefs flag is set after the upgrade returns, so later calls
     * skip it.
     */
    public void initDatabaseIfNeeded() {
        if (!prefs.isContactsIdUpgraded()) {
            store.upgradeContactIds();
            prefs.markContactsIdUpgraded();
        }
    }

    /**
     * Inserts an event with fixed title and times into the default calendar and returns its id as
     * text.
     */
    public String createTestEvent() {
        String calendarId = prefs.getDefaultCalendarId();
        CalendarStore calstore = new CalendarStore(context);
        return Long.toString(calstore.insertEvent(
                calstore.buildNewEventValues("oooo", 32819240610L, 32822840610L, calendarId, 0), calendarId));
    }

    /**
     * Large text uses 16 for body text and 18 for titles, otherwise 12 and 14. The row spacing of
     * the four lists is set to 50 in both cases.
     */
    public void setDefaultTextSizes() {
        float textSize;
        float titleSize;
        if (prefs.isLargeText()) {
            textSize = 16;
            titleSize = 18;
        } else {
            textSize = 12;
            titleSize = 14;
        }
        prefs.setTextSizeTasks(textSize);
        prefs.setTextSizeNotes(textSize);
        prefs.setTextSizeGoals(textSize);
        prefs.setTextSizeAppointments(textSize);
        prefs.setTextSizeTaskTitles(titleSize);
        prefs.setTextSizeNoteTitles(titleSize);
        prefs.setTextSizeDiary(textSize);
        prefs.setTextSizeGoalTitles(titleSize);
        prefs.setRowSpacingTasks(50);
        prefs.setRowSpacingNotes(50);
        prefs.setRowSpacingGoals(50);
        prefs.setRowSpacingAppointments(50);
    }

    /**
     * Runs the checks once. The verified flag is set whether they pass or not, so later calls
     * return at once.
     */
    public void verifyDatabaseIfNeeded() {
        if (prefs.isDatabaseVerified()) {
            return;
        }
        verifyDatabase();
        prefs.markDatabaseVerified();
    }

    public void updateHolidays() {
        HolidayCreator.updateHolidays(context);
    }

    /**
     * The month index is zero-based as in Calendar.MONTH. full selects the long resource names,
     * otherwise the short ones; a value outside 0–11 returns "".
     */
    public String getMonthName(int month, boolean full) {
        String monthName = "";
        if (full) {
            switch (month) {
                case Calendar.JANUARY:
                    monthName = context.getString(R.string.January);
                    break;
                case Calendar.FEBRUARY:
                    monthName = context.getString(R.string.February);
                    break;
                case Calendar.MARCH:
                    monthName = context.getString(R.string.March);
                    break;
                case Calendar.APRIL:
                    monthName = context.getString(R.string.April);
                    break;
                case Calendar.MAY:
                    monthName = context.getString(R.string.May);
                    break;
                case Calendar.JUNE:
                    monthName = context.getString(R.string.June);
                    break;
                case Calendar.JULY:
                    monthName = context.getString(R.string.July);
                    break;
                case Calendar.AUGUST:
                    monthName = context.getString(R.string.August);
                    break;
                case Calendar.SEPTEMBER:
                    monthName = context.getString(R.string.September);
                    break;
                case Calendar.OCTOBER:
                    monthName = context.getString(R.string.October);
                    break;
                case Calendar.NOVEMBER:
                    monthName = context.getString(R.string.November);
                    break;
                case Calendar.DECEMBER:
                    monthName = context.getString(R.string.December);
                    break;
            }
        } else {
            switch (month) {
                case Calendar.JANUARY:
                    monthName = context.getString(R.string.Jan);
                    break;
                case Calendar.FEBRUARY:
                    monthName = context.getString(R.string.Feb);
                    break;
                case Calendar.MARCH:
                    monthName = context.getString(R.string.Mar);
                    break;
                case Calendar.APRIL:
                    monthName = context.getString(R.string.Apr);
                    break;
                case Calendar.MAY:
                    monthName = context.getString(R.string.May_short);
                    break;
                case Calendar.JUNE:
                    monthName = context.getString(R.string.Jun);
                    break;
                case Calendar.JULY:
                    monthName = context.getString(R.string.Jul);
                    break;
                case Calendar.AUGUST:
                    monthName = context.getString(R.string.Aug);
                    break;
                case Calendar.SEPTEMBER:
                    monthName = context.getString(R.string.Sep);
                    break;
                case Calendar.OCTOBER:
                    monthName = context.getString(R.string.Oct);
                    break;
                case Calendar.NOVEMBER:
                    monthName = context.getString(R.string.Nov);
                    break;
                case Calendar.DECEMBER:
                    monthName = context.getString(R.string.Dec);
                    break;
            }
        }
        return monthName;
    }

    /**
     * Needs calendar-provider support and a stored login email, which becomes the new calendar's
     * account. Creation errors are printed and not rethrown.
     */
    public void createCalendarForAccount(String calendarName, int color) {
        if (!DeviceUtils.isCalendarProviderSupported()) {
            return;
        }
        String loginEmail = prefs.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(loginEmail)) {
            CalendarStore calstore = new CalendarStore(context);
            try {
                calstore.createCalendar(calendarName, loginEmail, color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike getWeekdayName, a value outside the seven days returns dashes, "----" for full names
     * and "--" for short ones, instead of a default day.
     */
    public String getWeekdayLabel(int dayOfWeek, boolean full) {
        if (full) {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.Sunday);
                case Calendar.MONDAY:
                    return context.getString(R.string.Monday);
                case Calendar.TUESDAY:
                    return context.getString(R.string.Tuesday);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.Wednesday);
                case Calendar.THURSDAY:
                    return context.getString(R.string.Thursday);
                case Calendar.FRIDAY:
                    return context.getString(R.string.Friday);
                case Calendar.SATURDAY:
                    return context.getString(R.string.Saturday);
                default:
                    return "----";
            }
        } else {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.Su);
                case Calendar.MONDAY:
                    return context.getString(R.string.Mo);
                case Calendar.TUESDAY:
                    return context.getString(R.string.Tu);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.We);
                case Calendar.THURSDAY:
                    return context.getString(R.string.Th);
                case Calendar.FRIDAY:
                    return context.getString(R.string.Fr);
                case Calendar.SATURDAY:
                    return context.getString(R.string.Sa);
                default:
                    return "--";
            }
        }
    }

    /**
     * With the provider setting on, deletes each linked provider event by its ass_rowid and, when
     * isDeleteLinkedRows holds, the link row as well. Otherwise it deletes the appointments tied
     * to the task. A null cursor returns early.
     */
    public void deleteLinkedAppointments(String rowId) {
        Cursor cur;
        if (prefs.isUseCalendarProvider()) {
            cur = store.getTaskEventsForParent(rowId);
            if (cur == null) {
                return;
            }
            while (!cur.isAfterLast()) {
                String assRowId = cur.getString(cur.getColumnIndexOrThrow("ass_rowid"));
                new CalendarStore(context).deleteEvent(DateTimeUtils.parseLongOrZero(assRowId));
                if (prefs.isDeleteLinkedRows()) {
                    store.deleteEventLink(assRowId);
                }
                cur.moveToNext();
            }
        } else {
            cur = store.getAppointmentsByTask(rowId);
            if (cur == null) {
                return;
            }
            while (!cur.isAfterLast()) {
                String appRowId = cur.getString(cur.getColumnIndexOrThrow("_id"));
                store.deleteAppointment(appRowId);
                cur.moveToNext();
            }
        }
        cur.close();
    }

    /**
     * Renumbers the matching goals with consecutive values from 5555 in query order, so three
     * goals get 5555, 5556 and 5557. The arguments go to getGoalsByParentAndCategory as table
     * first, then first, second and fourth.
     */
    public void resortItems(String first, String second, String table, String fourth) {
        Cursor cur = store.getGoalsByParentAndCategory(table, first, second, fourth);
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                int sorting = 5555;
                while (!cur.isAfterLast()) {
                    String rowId = cur.getString(cur.getColumnIndexOrThrow("_id"));
                    store.updateGoalSortingString(rowId, sorting);
                    sorting++;
                    cur.moveToNext();
                }
            }
            cur.close();
        }
    }

    public void copyReminders(String source, String parent, String target) {
        store.copyReminders(source, parent, target);
    }

    /**
     * Active and later tasks are renumbered from 1 only when their sorting values are not unique.
     * Postponed tasks are renumbered from 10000000 on every call, which places them after the
     * active ones. Returns true when both passes had a cursor to work on.
     */
    public boolean repairTaskSorting() {
        long userId = prefs.getCloudUserId();
        Cursor cur = store.getTasks("", "includeLater", false, "", "1500", false, "", -1, false, userId);
        // hasUniqueSorting leaves the cursor past its end; applySorting moves it back to the first
        // row before renumbering.
        boolean activeSorted = !hasUniqueSorting(cur) ? applySorting(cur, 1) : true;
        cur.close();
        Cursor curPostponed = store.getTasks("DateGT_sortingString", "Postponed", false, "", "1500", false, "", -1,
                false, userId);
        boolean postponedSorted = applySorting(curPostponed, 10000000);
        curPostponed.close();
        return activeSorted && postponedSorted;
    }

    /**
     * Runs the repeat update when it is due, then re-queues the sorting strings when prefs report
     * the last sorting run as stale.
     */
    public void runPeriodicTasks(long now) {
        updateTaskRepeatsIfDue();
        if (prefs.isLastSortingStale()) {
            prepareSortingStrings();
        }
    }

    /**
     * Queues BackgroundSyncService with "what" set to "SYNC_CLOUD"; triggerCloudSync calls this
     * once it finds the service stale.
     */
    public void startBackgroundSync() {
        Intent syncIntent = new Intent(context, BackgroundSyncService.class);
        syncIntent.putExtra("what", "SYNC_CLOUD");
        BackgroundSyncService.enqueueWork(context, syncIntent);
    }

    /**
     * Renumbers tasks from 1 in the order of the "Priority" query. Returns false only when that
     * query gives no cursor.
     */
    public boolean sortTasksByPriority() {
        long userId = prefs.getCloudUserId();
        Cursor cur = store.getTasks("Priority", "includeLater", false, "", "1500", false, "", -1, false, userId);
        boolean sorted = applySorting(cur, 1);
        cur.close();
        return sorted;
    }

    /**
     * soundIndex indexes SoundType.values(). Default gives the system notification sound. Custom
     * with an existing file gives that file's URI; a missing file falls through to
     * getRingtoneResId's -1 and ends at the system default. Other types give an android.resource
     * URI of their raw sound. An index out of range falls back to R.raw.fuzz.
     */
    public Uri getAlarmSoundUri(int soundIndex, String filePath) {
        Settings.SoundType[] soundTypes = Settings.SoundType.values();
        boolean inRange = soundIndex >= 0 && soundIndex < soundTypes.length;
        if (inRange && soundTypes[soundIndex] == Settings.SoundType.Default) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (inRange && soundTypes[soundIndex] == Settings.SoundType.Custom && DateTimeUtils.isNotEmpty(filePath)) {
            DateTimeUtils.logMessage("getAlarmSoundUri filepath: " + filePath);
            File file = new File(filePath);
            if (file.exists()) {
                if (DeviceUtils.isNougatOrLater()) {
                    return FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider", file);
                }
                return Uri.fromFile(file);
            }
            DateTimeUtils.logMessage("hhhhhh ALARM FILE NOT EXISTS");
        }
        int res_ring;
        if (soundIndex >= 0 && soundIndex < soundTypes.length) {
            res_ring = getRingtoneResId(soundTypes[soundIndex]);
        } else {
            res_ring = R.raw.fuzz;
        }
        if (res_ring != -1) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + res_ring);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Collects the sortingString values and reports false once any value repeats, though it still
     * reads to the end. A null or empty cursor counts as unique. It leaves the cursor past its
     * last row.
     */
    public boolean hasUniqueSorting(Cursor cur) {
        List<Integer> seen = new ArrayList<Integer>();
        boolean unique = true;
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                int sorting = cur.getInt(cur.getColumnIndexOrThrow("sortingString"));
                if (seen.contains(sorting)) {
                    unique = false;
                }
                seen.add(Integer.valueOf(sorting));
                cur.moveToNext();
            }
        }
        return unique;
    }

    /**
     * With the provider setting on, the start comes from the provider event. Otherwise a
     * 10-character date is read as yyyy-MM-dd and any other as yyyy-MM-dd HH:mm:ss, both converted
     * from UTC.
     */
    public long getEventStartMillis(String rowId) {
        if (prefs.isUseCalendarProvider()) {
            return new CalendarStore(context).getEventStartMillis(rowId);
        }
        String date = store.getAppointmentDate(rowId);
        return DateTimeUtils.parseCalendar(date, date.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", true)
                .getTimeInMillis();
    }

    /**
     * Broadcast action "OnCloudLogin" with the extra OnLogin set to "true", sent through the
     * application context.
     */
    public void sendLoginBroadcast() {
        Intent intent = new Intent("OnCloudLogin");
        Bundle bdl = new Bundle();
        bdl.putString("OnLogin", "true");
        intent.putExtras(bdl);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * An empty id gives "". Otherwise the title comes from the provider event when the provider
     * setting is on, and from the appointments table when it is not.
     */
    public String getEventTitle(String rowId) {
        if (!DateTimeUtils.isNotEmpty(rowId)) {
            return "";
        }
        if (prefs.isUseCalendarProvider()) {
            return new CalendarStore(context).getEventTitle(rowId);
        }
        return store.getAppointmentTitle(rowId);
    }

    /**
     * When isNewWeekReportDue holds, schedules the start-my-day reminder through a new
     * ReminderManager.
     */
    public void sendNewWeekReport() {

        if (isNewWeekReportDue()) {
            new ReminderManager(context).scheduleStartMyDay();
        }
    }

    /**
     * Builds a rounded color swatch. The hex color is read without alpha and raised to a minimum
     * brightness of 65 by ensureMinimumBrightness. Corners of 4 and a border of 1 are scaled by
     * the display density, and the border uses the color darkened by a factor of 0.8.
     */
    public Drawable createColorDrawable(String strColor_hex_rgb) {

        int color = DateTimeUtils.parseColorWithoutAlpha(strColor_hex_rgb);

        float minBrightness = 65;
        color = DateTimeUtils.ensureMinimumBrightness(color, minBrightness);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        float density = context.getResources().getDisplayMetrics().density;

        int d_corner = DateTimeUtils.scaleDimension(4, density);
        int d_stroke = DateTimeUtils.scaleDimension(1, density);
        gd.setCornerRadius(d_corner);
        gd.setStroke(d_stroke, DateTimeUtils.darkenColor(color, 0.8f));

        return gd;
    }

    /**
     * Keeps the cloud sync alarm in step with the auto-sync setting: scheduled with the configured
     * interval when it is on, cancelled when it is off.
     */
    public void syncCloudStatus() {
        SyncScheduler mSyncScheduler = new SyncScheduler(context);
        if (prefs.isAutoSyncCloud()) {
            mSyncScheduler.scheduleSyncAlarm("SYNC_CLOUD", prefs.getCloudSyncInterval());
        } else
            mSyncScheduler.cancelSyncAlarm("SYNC_CLOUD");
    }

    /**
     * True while the app was started at most n times.
     */
    public boolean isFirstRun(int n) {
        return prefs.getNumberOfStarts() <= n;
    }

    /**
     * Closes the cursor of the last copy or move, if one is still open.
     */
    public void closeConnections() {
        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.close();
        }
    }

    /**
     * Turns one occurrence of a repeating appointment into a standalone appointment in the given
     * calendar, with the occurrence's title, times and color, and deletes the occurrence row.
     * Returns the new row id, or "" when the occurrence is not found.
     */
    public String convertRepeatingAppointment(String repRowId, String calendarId) {
        Cursor cur = store.getRepeatingAppointment(repRowId);
        String rowId = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                String title = cur.getString(cur.getColumnIndexOrThrow("title"));
                String dateGT = cur.getString(cur.getColumnIndexOrThrow("dateGT"));
                String endDate = cur.getString(cur.getColumnIndexOrThrow("enddate"));
                String color = cur.getString(cur.getColumnIndexOrThrow("color"));
                // The start and end times are cut to HH:mm from full yyyy-MM-dd HH:mm:ss values;
                // the full dates are also stored.
                String startTime = DateTimeUtils.convertDateFormat(dateGT, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                String endTime = DateTimeUtils.convertDateFormat(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
                // The Monday-start setting from isMondayWeekStart is passed into the insert next
                // to the blank and "false" fields.
                rowId = Long.toString(store.insertAppointment(title, "", "Appointment", "", "", dateGT, startTime,
                        endTime, endDate, "", "", "x", "", "false", "false", "false", "false", "false", "false",
                        "false", "", "", "", calendarId, now, color, "", null, isMondayWeekStart(), "", ""));
                store.deleteRepeatingAppointment(repRowId);
            }
            cur.close();
        }
        return rowId;
    }

}
