/*
 * Turns an alarm broadcast into a reminder for the user. It reads the title, note, event id and
 * target class from the intent extras, using an empty string or 0 when an extra is absent. It then
 * hands them to ReminderAlertReceiver, which shows a pop-up alert or a notification depending on
 * the reminder mode in AppSettings. The fields are overwritten on every broadcast, so nothing
 * carries over between alarms.
 */
package com.selnevik.egoTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppSettings;

import com.selnevik.egoTimer.SideActivities.ReminderAlertReceiver;

public class AlarmReceiver extends BroadcastReceiver {

	String title;
	String note;
	String targetClass;
	long eventId;

	AppSettings prefs;

	@Override
	public void onReceive(Context context, Intent intent) {

		prefs = new AppSettings(context);

		Bundle bundle = intent.getExtras();
		if (intent.hasExtra("title")) {
			title = bundle.getString("title");
		} else {
			title = "";
		}

		if (intent.hasExtra("note")) {
			note = bundle.getString("note");
		} else {
			note = "";
		}

		if (intent.hasExtra("event_id")) {
			eventId = bundle.getLong("event_id");
		} else {
			eventId = 0;
		}
		if (intent.hasExtra("targetClass")) {
			targetClass = bundle.getString("targetClass");
		} else {
			targetClass = "";
		}

		// Only the presence of the "nosound" extra counts; its value is never read.
		boolean nosound = intent.hasExtra("nosound");

		boolean isDialog = prefs.isReminderModePopUp();

		// Passed as false on both paths below.
		boolean isPlayAlarmSound = false;
		if (isDialog) {
			ReminderAlertReceiver.launchReminderAlert(title, note, context, prefs, nosound,
					isPlayAlarmSound, eventId);
		} else {
			ReminderAlertReceiver.showNotification(title, note, context, prefs, nosound,
					isPlayAlarmSound, eventId);
		}
	}

}
