/*
 * Receives calendar alarm broadcasts and turns them into reminder pop-ups or notifications.
 * onReceive sets up settings, the database and the formatter, checks calendar permission, and then
 * processIntent resolves the alarm time. It looks up provider alerts with exactly that time; with
 * none, it scans upcoming events for reminders whose offset lands on that time. handleAlert drops
 * stale or already-shown reminders, records the shown ones in the database and either posts a
 * notification or starts ReminderAlert. The static launch and notify helpers are shared with
 * ReminderAlert and ReminderAlertSnoozeReceiver.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import app.util.AppSettings;
import app.util.ReminderManager;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import calendar.CalendarStore;
import calendar.EventColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderAlertReceiver extends BroadcastReceiver {

    AppSettings settings;
    CalendarStore appHelper;
    EgoTimerDatabase dataStore;
    /**
     * Bounds of the event search window in millis, set by setTimeWindow before each scan.
     */
    long windowStart;
    long windowEnd;
    AppController reminderFormatter;

    /**
     * Reminders handled during the current broadcast, used by containsEvent to avoid handling the
     * same event twice; recreated in each onReceive.
     */
    List<SuggestionState> pendingItems;

    /**
     * Fallback used when the provider has no alert row for this time. It converts the window from
     * setTimeWindow into Julian day numbers, each end using its own time-zone offset, and queries
     * event instances in that day range. For each event it checks its distinct reminders and
     * handles only the first reminder whose offset matches, then stops the whole scan.
     */
    private void checkMatchingAlerts(Context context, long arrivedAlertTime) {

        setTimeWindow();

        int tzoffset = DateTimeUtils.getTimeZoneOffsetSeconds(windowStart);
        int tzoffset2 = DateTimeUtils.getTimeZoneOffsetSeconds(windowEnd);
        int begin_i = DateTimeUtils.toJulianDay(windowStart, tzoffset);
        int end_i = DateTimeUtils.toJulianDay(windowEnd, tzoffset2);

        Cursor cursor = appHelper.queryEventsInRange(begin_i, end_i, EventColumns.PROJECTION, true, false);
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                long eventId = cursor.getLong(4);
                long eventStartTime = cursor.getLong(5);
                long eventEndTime = cursor.getLong(6);
                String title = cursor.getString(0);
                long dtstart = cursor.getLong(7);

                List<AlertCandidate> reminders = queryEventReminders(eventId);
                for (AlertCandidate alerted : reminders) {
                    int alertState = alerted.alertState;
                    // Only reminders whose state value is 0 or 1 are considered; any other value
                    // is skipped.
                    if (alertState != 1 && alertState != 0) {
                        continue;
                    }

                    if (isReminderDue(arrivedAlertTime, eventStartTime, alerted)) {
                        SuggestionState r = new SuggestionState();
                        r.rowId = eventId;
                        r.createdAt = eventStartTime;
                        r.updatedAt = eventEndTime;
                        r.priority = alerted.minutesBefore;
                        r.title = title;
                        r.lastUsed = dtstart;

                        // Skips instances the app's own database records as deleted, matched by
                        // event id plus start and end time.
                        boolean isDeleted = dataStore.hasDeletedInstance(String.valueOf(eventId),
                                String.valueOf(r.createdAt), String.valueOf(r.updatedAt));
                        if (!isDeleted) {
                            handleAlert(r, context);
                        }

                        // stop after the first matching reminder
                        cursor.close();
                        return;
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Prefers an alarmTime long extra; otherwise parses the last path segment of the intent's data
     * URI. The default of the current time is kept only when no extra exists and that segment is
     * empty.
     */
    private long getAlarmTime(Intent intent) {
        Uri uri = intent.getData();
        long myAlarmTime = new Date().getTime();
        if (intent.hasExtra("alarmTime")) {

            myAlarmTime = intent.getLongExtra("alarmTime", new Date().getTime());

        } else {

            String alarmTime = uri.getLastPathSegment();
            if (DateTimeUtils.isNotEmpty(alarmTime)) {

                myAlarmTime = DateTimeUtils.parseLongOrZero(alarmTime);
            }
        }
        return myAlarmTime;
    }

    /**
     * Queries the system CalendarAlerts table for alerts whose ALARM_TIME equals the arrived time
     * exactly. Each row becomes a SuggestionState: event id, instance begin and end, state stored
     * as text in notes, minutes in priority, title, and DTSTART. Rows the app records as deleted
     * instances are left out.
     */
    private ArrayList<SuggestionState> queryCalendarAlerts(Context context, long arrivedAlertTime) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cur = null;

        String[] proj = new String[]{CalendarContract.CalendarAlerts.EVENT_ID,
                CalendarContract.CalendarAlerts.BEGIN, CalendarContract.CalendarAlerts.END,
                CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.MINUTES,
                CalendarContract.CalendarAlerts.TITLE, CalendarContract.CalendarAlerts.DTSTART};

        String whereClause = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
        String[] selectionArgs = new String[]{String.valueOf(arrivedAlertTime)};

        cur = contentResolver.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, proj, whereClause, selectionArgs, null);

        ArrayList<SuggestionState> reminders = new ArrayList<SuggestionState>();

        if (cur != null) {

            cur.moveToFirst();
            while (!cur.isAfterLast()) {

                SuggestionState r = new SuggestionState();

                r.rowId = cur.getLong(0);
                r.createdAt = cur.getLong(1);
                r.updatedAt = cur.getLong(2);
                r.notes = cur.getString(3);
                r.priority = cur.getInt(4);
                r.title = cur.getString(5);
                r.lastUsed = cur.getLong(6);

                boolean isDeleted = dataStore.hasDeletedInstance(String.valueOf(r.rowId),
                        String.valueOf(r.createdAt), String.valueOf(r.updatedAt));
                if (!isDeleted) {
                    reminders.add(r);
                }

                cur.moveToNext();
            }
            cur.close();
        }

        return reminders;
    }

    /**
     * Reads an event's reminders and treats the method column as the alert state. A reminder with
     * the same state and minutes as one already kept is dropped, so two 15-minute reminders of the
     * same method yield one candidate.
     */
    private List<AlertCandidate> queryEventReminders(long eventId) {

        List<AlertCandidate> reminders = new ArrayList<>();

        Cursor remindersCursor = appHelper.queryRemindersForEvent(eventId);

        if (remindersCursor != null) {
            while (!remindersCursor.isAfterLast()) {
                long id = remindersCursor.getLong(0);
                int method = remindersCursor.getInt(1);
                int minutesBefore = remindersCursor.getInt(2);

                int alertState = method;

                AlertCandidate candidate = new AlertCandidate();
                candidate.alertId = id;
                candidate.alertState = alertState;
                candidate.minutesBefore = minutesBefore;

                if (!isDuplicateReminder(reminders, candidate)) {
                    reminders.add(candidate);
                }
                remindersCursor.moveToNext();
            }
            remindersCursor.close();
        }

        return reminders;
    }

    private void handleAlert(SuggestionState r, Context context) {
        // Ignores reminders whose start is more than ten minutes in the past. An event starting at
        // 9:50 checked at 10:05 gives 10:00, which is no longer in the future, so it is dropped.
        boolean timeValid = DateTimeUtils.isFutureMillis(r.createdAt + 600000L);
        if (!timeValid) {
            return;
        }

        String eventTitle = getEventTitle(r);
        String eventNote = ReminderAlert.formatReminderTime(r, reminderFormatter, settings);
        boolean isNotification = settings.isReminderModeNotification();

        if (isNotification) {
            // The duplicate check keys on event id, title, start time and minutes before.
            // markAlertShown inserts that same key, so one reminder is shown at most once per key
            // in either mode.
            boolean isDuplicate = dataStore.hasReminderDuplicate(r.rowId, eventTitle, r.createdAt, r.priority);

            if (!isDuplicate) {
                markAlertShown(r);
                showNotification(eventTitle, eventNote, context, settings, false, false, r.rowId);
            }

        } else {
            boolean isDuplicate = dataStore.hasReminderDuplicate(r.rowId, eventTitle, r.createdAt, r.priority);

            if (!isDuplicate) {
                markAlertShown(r);
                launchReminderAlert(eventTitle, eventNote, context, settings, false, false,
                        r.rowId);
            }
        }
    }

    private String getEventTitle(SuggestionState r) {
        return r.title;
    }

    /**
     * vibrateOnly only suppresses the sound; vibration still follows the user setting.
     */
    public static void showNotification(String title, String note, Context context,
                                        AppSettings settings, boolean vibrateOnly, boolean isMissedAlarmNotification, long eventId) {

        boolean playSound = settings.isUseSoundForReminder();
        if (vibrateOnly) {
            playSound = false;
        }
        boolean vibrate = settings.isUseVibrationForReminder();
        ReminderManager.showNotification(context, "taskCal", title, note, playSound, vibrate, R.drawable.notify_icon_alarm, true, eventId);
    }

    /**
     * Packs the title, note, event id and missed flag as the separate extras
     * ReminderAlert.readIntentExtras reads.
     */
    public static void launchReminderAlert(String title, String note, Context context,
                                           AppSettings settings, boolean vibrateOnly, boolean isMissedAlarmNotification,
                                           long eventId) {
        Intent notifyIntent = new Intent(context, ReminderAlert.class);
        notifyIntent.putExtra("title", title);
        notifyIntent.putExtra("note", note);
        notifyIntent.putExtra("eventID", eventId);
        notifyIntent.putExtra("missedAlarm", isMissedAlarmNotification);

        startReminderActivity(notifyIntent, context);
    }

    /**
     * Hands the whole list to ReminderAlert under REMINDER_LIST, which it shows as one list.
     */
    public static void launchReminderList(ArrayList<SuggestionState> reminders, Context context,
                                          AppSettings settings, boolean vibrateOnly, boolean isMissedAlarmNotification) {
        Intent notifyIntent = new Intent(context, ReminderAlert.class);
        notifyIntent.putExtra("missedAlarm", isMissedAlarmNotification);

        notifyIntent.putExtra("REMINDER_LIST", reminders);
        startReminderActivity(notifyIntent, context);
    }

    class AlertCandidate {
        long alertId;
        int alertState;
        int minutesBefore;
    }

    private void showPermissionToast(Context context) {

        StringBuffer permissionToast = new StringBuffer();

        String appName = "isoTimer";

        permissionToast.append(appName);
        permissionToast.append(" ");
        permissionToast.append(context.getString(R.string.AppRequiresPermission));

        try {
            Toast toast = Toast.makeText(context, permissionToast.toString(), Toast.LENGTH_SHORT);
            toast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when reminders are disabled. With no provider alerts for this time it falls
     * back to the event scan. In pop-up mode several alerts are shown together as one list;
     * otherwise each alert not yet seen in this broadcast is handled individually.
     */
    private void processIntent(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        if (!settings.isEnableReminders()) {

            return;
        }

        long alarmTime = getAlarmTime(intent);
        ArrayList<SuggestionState> calendarAlerts = queryCalendarAlerts(context, alarmTime);

        int count = 0;
        int maxCount = 5;

        if (calendarAlerts.size() == 0) {
            // For automatic reminder check
            checkMatchingAlerts(context, alarmTime);
            return;
        }

        if (settings.isReminderModePopUp() && calendarAlerts.size() > 1) {
            launchReminderList(calendarAlerts, context, settings, false, false);
            return;
        }

        for (SuggestionState r : calendarAlerts) {
            // count is incremented before the limit check, so the loop handles up to six alerts.
            // With eight, the sixth is handled and then the loop breaks.
            count++;

            boolean contains = containsEvent(r);
            if (!contains) {
                pendingItems.add(r);
                handleAlert(r, context);
            }

            if (count > maxCount) {
                break;
            }
        }
    }

    private boolean containsEvent(SuggestionState r) {
        for (SuggestionState item : pendingItems) {
            if (item.rowId == r.rowId) {
                return true;
            }
        }
        return false;
    }

    /**
     * On missing calendar permission it shows a short toast and returns false, so onReceive stops
     * before any calendar query.
     */
    public boolean checkPermission(Context context) {
        boolean perm = PermissionHelper.hasCalendarPermission(context);
        if (!perm) {

            showPermissionToast(context);

            return false;
        }
        return true;
    }

    /**
     * NEW_TASK is needed to start an activity from a receiver's context. NO_HISTORY keeps the
     * alert out of the back stack once the user leaves it.
     */
    private static void startReminderActivity(Intent notifyIntent, Context context) {
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        context.startActivity(notifyIntent);
    }

    private static boolean isDuplicateReminder(List<AlertCandidate> reminders, AlertCandidate candidate) {
        boolean remindersAreDuplicate;
        for (AlertCandidate r : reminders) {

            remindersAreDuplicate = r.alertState == candidate.alertState
                    && r.minutesBefore == candidate.minutesBefore;
            if (remindersAreDuplicate) {
                return true;
            }
        }
        return false;
    }

    /**
     * The alarm matches only when it equals the start time minus the reminder offset exactly. For
     * a start at T with 15 minutes, it must equal T − 900000 ms.
     */
    private boolean isReminderDue(long arrivedAlertTime, long eventStartTime, AlertCandidate candidate) {
        boolean arrivedAlertTimeMatches = arrivedAlertTime == eventStartTime - candidate.minutesBefore * 60000L;
        return arrivedAlertTimeMatches;
    }

    private void markAlertShown(SuggestionState r) {

        String eventTitle = getEventTitle(r);
        long eventId = r.rowId;
        long startTime = r.createdAt;
        int minutesBefore = r.priority;

        dataStore.insertReminderDuplFixer(eventId, eventTitle, startTime, minutesBefore);
    }

    /**
     * The window runs from ten minutes ago to four weeks after that point, matching the ten-minute
     * grace used in handleAlert.
     */
    private void setTimeWindow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -10);
        windowStart = calendar.getTimeInMillis();

        calendar.add(Calendar.WEEK_OF_YEAR, 4);
        windowEnd = calendar.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns before touching settings or the database while DeviceUtils reports the app as
        // not initialized.
        boolean initialized = DeviceUtils.isInitialized();
        if (!initialized) {

            return;
        }

        settings = new AppSettings(context);
        dataStore = new EgoTimerDatabase(context);
        dataStore.open();
        reminderFormatter = new AppController(context, dataStore, settings);

        boolean hasPermission = checkPermission(context);
        if (!hasPermission) {
            return;
        }

        appHelper = new CalendarStore(context);
        // Must be created before processIntent, because containsEvent and the per-alert loop use
        // it.
        pendingItems = new ArrayList<>();

        processIntent(context, intent);
    }
}
