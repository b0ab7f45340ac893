package com.selnevik.egoTimer.Cal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.widget.ImageView;

import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default start screen shows the device calendar's appointments. */
@RunWith(RobolectricTestRunner.class)
public class _CalendarTest {

	/** Adds a visible calendar and a one-hour event starting in an hour to the device calendar; returns the event id. */
	public static long deviceEvent(String title, String rrule) throws Exception {
		host.Device.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues cal = new ContentValues();
		cal.put(CalendarContract.Calendars.NAME, "Home");
		cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
		cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
		cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		cal.put(CalendarContract.Calendars.VISIBLE, 1);
		cal.put(CalendarContract.Calendars.IS_PRIMARY, 1);
		long calId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, cal));
		long start = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
		ContentValues ev = new ContentValues();
		ev.put(CalendarContract.Events.CALENDAR_ID, calId);
		ev.put(CalendarContract.Events.TITLE, title);
		ev.put(CalendarContract.Events.DTSTART, start);
		ev.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		if (rrule == null) {
			ev.put(CalendarContract.Events.DTEND, start + 3600000L);
		} else {
			ev.put(CalendarContract.Events.DURATION, "PT1H");
			ev.put(CalendarContract.Events.RRULE, rrule);
		}
		return ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, ev));
	}

	@Test
	public void showsAnAppointmentOfTheDeviceCalendar() throws Exception {
		deviceEvent("Board meeting", null);
		Activity cal = Robolectric.buildActivity(_Calendar.class, new Intent())
				.setup().windowFocusChanged(true).get(); // a device gives the shown window focus
		assertTrue(EditAppointmentTest.shows(cal, "Board meeting"));
		// the top bar's icon-only buttons show their labelled image, not a bare shape
		assertTrue(((ImageView) cal.findViewById(R.id.btnToDoList)).getDrawable() instanceof BitmapDrawable);
	}
}
