/*
 * Checks that an EVENT_REMINDER broadcast shows a notification only for the calendar event whose
 * reminder falls at the alarm time in its data, and only once when the same broadcast arrives
 * twice. The helper writes a local calendar, an event and an alert reminder through the content
 * resolver. The test then builds the alarm intent and calls the receiver directly. Device setup, a
 * fresh database, calendar permissions and notification mode are all put in place before the
 * receiver runs.
 */
package com.selnevik.egoTimer.SideActivities;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import app.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device calendar's EVENT_REMINDER finds the reminder due at its alarm time and shows it once. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlertReceiverTest {

	final Application ctx = RuntimeEnvironment.getApplication();

	/**
	 * Inserts a visible local calendar, then a half-hour event in it starting at start
	 * (milliseconds, UTC zone), then an alert reminder the given minutes before it. Returns the
	 * event id. Each call also adds a new calendar row.
	 */
	long eventWithReminder(String title, long start, int minutes) {
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Calendars.NAME, "c");
		cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "c");
		cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "a");
		cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(CalendarContract.Calendars.VISIBLE, 1);
		cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		Uri cal = ctx.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cv);
		ContentValues e = new ContentValues();
		// The event links to its calendar by the id parsed from the inserted calendar's URI.
		e.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(cal));
		e.put(CalendarContract.Events.TITLE, title);
		e.put(CalendarContract.Events.DTSTART, start);
		e.put(CalendarContract.Events.DTEND, start + 1800000L);
		e.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		long id = ContentUris.parseId(ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, e));
		ContentValues r = new ContentValues();
		r.put(CalendarContract.Reminders.EVENT_ID, id);
		r.put(CalendarContract.Reminders.MINUTES, minutes);
		r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		ctx.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
		return id;
	}

	@Test
	public void theCalendarsReminderBroadcastShowsTheDueEventOnce() throws Exception {
		host.Device.install();
		freshDatabase(ctx);
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		new AppSettings(ctx).setReminderMode(AppSettings.ReminderMode.Notification);
		// Rounds now down to a whole minute and adds 60 minutes, so the reminder times fall on
		// whole minutes. With now at 90,030,000 ms, integer division by 60000 gives 1500, adding
		// 60 gives 1560, and multiplying by 60000 gives 93,600,000.
		long start = (System.currentTimeMillis() / 60000L + 60) * 60000L;
		eventWithReminder("Dentist", start, 10);
		// Same ten-minute offset but an hour later, so its alarm time differs from the broadcast's
		// and it must not be shown.
		eventWithReminder("Later", start + 3600000L, 10);

		// The URI path carries the alarm time: start minus 600000 ms (10 minutes), which matches
		// the Dentist reminder.
		Intent alarm = new Intent(CalendarContract.ACTION_EVENT_REMINDER,
				Uri.parse("content://com.android.calendar/" + (start - 600000L)));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same intent is delivered twice; the single notification asserted below shows that
		// the second delivery adds nothing.
		for (int i = 0; i < 2; i++) {
			new ReminderAlertReceiver().onReceive(ctx, alarm); // as the system delivers it (manifest filter: EVENT_REMINDER, content:)
		}
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Dentist", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
	}
}
