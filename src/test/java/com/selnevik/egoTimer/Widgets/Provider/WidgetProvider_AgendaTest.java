package com.selnevik.egoTimer.Widgets.Provider;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
		Uri cal = ctx.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cv);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		ContentValues e = new ContentValues();
		e.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(cal));
		e.put(CalendarContract.Events.TITLE, "Dentist");
		e.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		e.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 1800000L);
		e.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, e);

		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_Agenda.class, R.layout.appwidget_agenda);
		RemoteViewsService service = Robolectric.setupService(RemoteViewService_Agenda.class);
		RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(
				new Intent(ctx, RemoteViewService_Agenda.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		rows.onCreate();
		rows.onDataSetChanged();
		View dentist = null;
		for (int i = 0; i < rows.getCount() && dentist == null; i++) {
			RemoteViews row = rows.getViewAt(i);
			RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2); // applied as a collection row
			View v = row.apply(ctx, new FrameLayout(ctx));
			TextView t = v.findViewById(R.id.title1);
			if (t != null && "Dentist".equals(t.getText().toString())) dentist = v;
		}
		assertNotNull(dentist);
		for (int box : new int[] {R.id.checkboxRed, R.id.checkboxYellow, R.id.checkboxWhite, R.id.checkboxCompleted})
			assertEquals(View.GONE, dentist.findViewById(box).getVisibility()); // an appointment has no priority

		ListView list = shadowOf(awm).getViewFor(id).findViewById(R.id.listView1);
		WidgetProvider_ListTest.showInList(list, dentist);
		list.performItemClick(dentist, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(ctx).getNextStartedActivity();
		assertEquals(preMain.class.getName(), opened.getComponent().getClassName());
		assertEquals("widget_dst_calendar", opened.getStringExtra("fromWidget"));
	}
}
