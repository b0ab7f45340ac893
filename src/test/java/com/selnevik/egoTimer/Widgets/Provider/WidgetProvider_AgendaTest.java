/*
 * Builds calendar data, then checks the agenda widget from two sides: the rows its
 * RemoteViewsFactory builds and the views the widget manager shadow holds after clicks and update
 * broadcasts. The first test inserts a timed event and an all-day event through the calendar
 * provider and applies every factory row to read each title under its weekday header. It then
 * places single rows in the widget's list, where item clicks must start preMain with the row's
 * date. The second test sets a 2x2 widget to agenda through its configure screen, adds an evening
 * event and sends one update. That update reuses a row that held a day's header for an event,
 * which must show its time.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_2x2;
import com.selnevik.egoTimer.Widgets.RemoteViewService_Agenda;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agenda widget lists the user's appointment, and tapping its row opens the calendar. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvider_AgendaTest {

	@Test
	public void theAppointmentIsListedAndItsRowOpensTheCalendar() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		host.Device.install();
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Calendars.NAME, "c");
		cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "c");
		cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "a");
		cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(CalendarContract.Calendars.VISIBLE, 1);
		cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		// The new calendar's id is parsed from the returned uri and used by both events.
		Uri cal = ctx.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cv);
		// Tomorrow at 10:00 local time, so the appointment lies ahead whatever hour the test runs.
		// Seconds and milliseconds are kept from now, and the date extra asserted below includes
		// those seconds.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		ContentValues e = new ContentValues();
		e.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(cal));
		e.put(CalendarContract.Events.TITLE, "Dentist");
		e.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		// 1800000 ms is 30 minutes, so the appointment runs 10:00 to 10:30.
		e.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 1800000L);
		e.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, e);
		Calendar holiday = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")); // an all-day event 8 days after
		// clear() drops the current time so the holiday starts at UTC midnight. A day of month
		// plus 8 past the month's end rolls over in the lenient Calendar, e.g. the 28th plus 8 in
		// a 31-day month gives the 5th of the next month.
		holiday.clear();
		holiday.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH) + 8);
		// The same ContentValues is reused, so CALENDAR_ID carries over and the fields set here
		// overwrite the appointment's.
		e.put(CalendarContract.Events.TITLE, "Holiday");
		e.put(CalendarContract.Events.ALL_DAY, 1);
		e.put(CalendarContract.Events.DTSTART, holiday.getTimeInMillis());
		// 86400000 ms is one day, so the all-day event covers exactly one UTC day, matching its
		// UTC zone.
		e.put(CalendarContract.Events.DTEND, holiday.getTimeInMillis() + 86400000L);
		e.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, e);

		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_Agenda.class, R.layout.appwidget_agenda);
		// The factory is taken straight from the service, not through the widget's list, so each
		// row can be built and inspected alone.
		RemoteViewsService service = Robolectric.setupService(RemoteViewService_Agenda.class);
		RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(
				new Intent(ctx, RemoteViewService_Agenda.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// onCreate then onDataSetChanged loads the rows, in the order a collection host calls
		// them, before getCount is read.
		rows.onCreate();
		rows.onDataSetChanged();
		View dentist = null, holidayRow = null;
		java.util.Map<String, String> dayOf = new java.util.HashMap<>(); // each entry under its own day's header
		String day = null;
		// Rows come in display order, so the last header seen is the day of every title after it.
		// Header rows and event rows are told apart by which of the two ids each contains.
		for (int i = 0; i < rows.getCount(); i++) {
			RemoteViews row = rows.getViewAt(i);
			RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2); // applied as a collection row
			View v = row.apply(ctx, new FrameLayout(ctx));
			TextView t = v.findViewById(R.id.title1), header = v.findViewById(R.id.txtWeekday);
			if (header != null) day = header.getText().toString();
			if (t != null) dayOf.put(t.getText().toString(), day);
			if (t != null && "Dentist".equals(t.getText().toString())) dentist = v;
			if (t != null && "Holiday".equals(t.getText().toString())) holidayRow = v;
		}
		assertNotNull(dentist);
		java.text.SimpleDateFormat weekday = new java.text.SimpleDateFormat("EEEE", java.util.Locale.ENGLISH);
		// Formatted in the default zone, the zone start was built in, so the header must name the
		// appointment's local day.
		assertEquals(weekday.format(start.getTime()), dayOf.get("Dentist"));
		weekday.setTimeZone(holiday.getTimeZone());
		// Formatted in UTC, the zone the holiday's start was set in, so its header must name that
		// UTC day.
		assertEquals(weekday.format(holiday.getTime()), dayOf.get("Holiday"));
		for (int box : new int[] {R.id.checkboxRed, R.id.checkboxYellow, R.id.checkboxWhite, R.id.checkboxCompleted})
			assertEquals(View.GONE, dentist.findViewById(box).getVisibility()); // an appointment has no priority

		// The list is taken from the widget's own view for this id, since item clicks rely on what
		// the provider set on that list.
		ListView list = shadowOf(awm).getViewFor(id).findViewById(R.id.listView1);
		WidgetProvider_ListTest.showInList(list, dentist);
		// Position and id are 0 because showInList's adapter holds just this one row.
		list.performItemClick(dentist, 0, 0);
		// Idling the main looper runs the work the click queued, so the started activity can be
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(ctx).getNextStartedActivity();
		assertEquals(preMain.class.getName(), opened.getComponent().getClassName());
		assertEquals("widget_dst_calendar", opened.getStringExtra("fromWidget"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime()),
				opened.getStringExtra("fromWidget_Date")); // the calendar opens at the row's day
		// The holiday row replaces the appointment row in the same list. getNextStartedActivity
		// then returns the activity this second click started, because the first one was already
		// taken.
		WidgetProvider_ListTest.showInList(list, holidayRow);
		list.performItemClick(holidayRow, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the holiday's UTC zone, with midnight appended, since an all-day row carries no
		// time of day.
		java.text.SimpleDateFormat ymd = new java.text.SimpleDateFormat("yyyy-MM-dd");
		ymd.setTimeZone(holiday.getTimeZone());
		assertEquals(ymd.format(holiday.getTime()) + " 00:00:00", // an all-day row opens its own day too
				shadowOf(ctx).getNextStartedActivity().getStringExtra("fromWidget_Date"));
	}

	/** A 2x2 widget set up as an agenda; an event that takes a row that held a day's header shows its time. */
	@Test
	public void aSizedAgendaRowThatShowedAHeaderShowsItsEventsTime() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		// The first calendar named "Home" gets two events: at(0, 12, 0) is today at 12:00 and
		// at(1, 9, 30) is tomorrow at 9:30.
		long home = _CalendarTest.deviceCalendars("Home")[0];
		_CalendarTest.event(home, "Lunch talk", _CalendarTest.at(0, 12, 0), null);
		_CalendarTest.event(home, "Dentist", _CalendarTest.at(1, 9, 30), null);
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// Created with the 2x2 list layout; the configure screen below switches it to agenda.
		int id = shadowOf(awm).createWidget(WidgetProvider_2x2.class, R.layout.appwidget_2x2_list);
		// This intent carries only the widget id and no action, unlike the configure test's
		// launcher intent.
		Activity configure = Robolectric.buildActivity(WidgetConfigure_2x2.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		configure.findViewById(R.id.rbAgenda).performClick();
		configure.findViewById(R.id.btnOK).performClick();
		// The view is read once and kept; the test relies on the later update reaching this same
		// view object.
		View widget = shadowOf(awm).getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.time3).getVisibility()); // tomorrow's header

		// Today at 20:00 sorts after lunch and before tomorrow's header, so it moves into row 3,
		// where that header was.
		_CalendarTest.event(home, "Evening walk", _CalendarTest.at(0, 20, 0), null);
		// The update goes to the 2x2 provider for this id alone, and the looper is idled so the
		// receiver runs before the rows are read.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, WidgetProvider_2x2.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Evening walk", ((TextView) widget.findViewById(R.id.title3)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.time3).getVisibility());
		assertEquals("20:00", ((TextView) widget.findViewById(R.id.time3)).getText().toString());
	}
}
