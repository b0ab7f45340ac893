/*
 * Handles the broadcast fired when a snoozed or auto-repeated reminder comes due. It acts only
 * when the intent has the snoozeIt extra and reminders are enabled. A reminder list is reopened as
 * a list pop-up, but only in pop-up mode. A single reminder needs a non-empty title and note and
 * is shown as a pop-up or as a notification according to the reminder-mode setting.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppSettings;
import app.util.DateTimeUtils;

import java.util.ArrayList;

public class ReminderAlertSnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppSettings settings = new AppSettings(context);

        if (intent != null && hasSnoozeFlag(intent) && settings.isEnableReminders()) {

            String title = getEventTitle(intent);
            String note = getEventNote(intent);
            long eventId = getEventId(intent);
            ArrayList<SuggestionState> reminderList = getReminderList(intent);
            boolean missedAlarm = hasMissedAlarmExtra(intent);

            // A list in non-pop-up mode is dropped without any notification.
            if (reminderList != null) {
                if (!isSnoozeBlocked() && settings.isReminderModePopUp()) {
                    ReminderAlertReceiver.launchReminderList(reminderList, context, settings, false, false);
                    return;
                }
                intent.removeExtra("snoozeIt");
                return;
            }

            // Both the title and the note must be non-empty; either missing means nothing is
            // shown.
            boolean hasMinimumData = DateTimeUtils.isNotEmpty(title) && DateTimeUtils.isNotEmpty(note);
            if (hasMinimumData && !isSnoozeBlocked()) {
                if (settings.isReminderModePopUp()) {
                    ReminderAlertReceiver.launchReminderAlert(title, note, context, settings, false, false,
                            eventId);
                } else {
                    // Only the notification path passes the missed-alarm flag on; the pop-up path
                    // always passes false.
                    ReminderAlertReceiver.showNotification(title, note, context, settings, false, missedAlarm, eventId);
                }
            }
            intent.removeExtra("snoozeIt");
        }
    }

    /**
     * Checks presence only, not the value, which matches buildSnoozeIntent adding the extra only
     * when it is true.
     */
    private boolean hasMissedAlarmExtra(Intent intent) {
        return intent.hasExtra("missedAlarm");
    }

    private long getEventId(Intent intent) {
        if (intent.hasExtra("eventID")) {
            return intent.getLongExtra("eventID", 0);
        }
        return 0;
    }

    private ArrayList<SuggestionState> getReminderList(Intent intent) {
        ArrayList<SuggestionState> reminderList = null;
        if (intent.hasExtra("REMINDER_LIST")) {
            reminderList = (ArrayList<SuggestionState>) intent.getSerializableExtra("REMINDER_LIST");
        }
        return reminderList;
    }

    private String getEventNote(Intent intent) {
        String note = "";
        if (intent.hasExtra("eventNote")) {
            note = intent.getStringExtra("eventNote");
        }
        return note;
    }

    private String getEventTitle(Intent intent) {
        String title = "";
        if (intent.hasExtra("eventTitle")) {
            title = intent.getStringExtra("eventTitle");
        }
        return title;
    }

    /**
     * Returns false, so the checks that call it never block a snooze.
     */
    private boolean isSnoozeBlocked() {
        return false;
    }

    private boolean hasSnoozeFlag(Intent intent) {
        return intent.hasExtra("snoozeIt");
    }

}
