/*
 * Creates a blank one-hour appointment starting now and immediately opens it in EditAppointment.
 * onCreate opens the database before createAppointment runs, because the local branch inserts
 * through dbHelper. Depending on settings the event goes into the default system calendar or into
 * the app's own appointment table, and the new id is passed to openAppointment, which starts the
 * editor and finishes this activity.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import calendar.CalendarStore;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class CreateAppointmentReceiver extends Activity {

	EgoTimerDatabase dbHelper;
	AppController eventHelper;

	private void createAppointment() {
		// The event spans one hour from now, e.g. a start of 14:20 gives an end of 15:20, both as
		// epoch milliseconds.
		Calendar c = Calendar.getInstance();
		long start = c.getTimeInMillis();
		c.add(Calendar.HOUR, 1);
		long end = c.getTimeInMillis();

		AppSettings settings = new AppSettings(this);
		long id = 0;

		if (settings.isUseCalendarProvider()) {
			String defaultCalendar = settings.getDefaultCalendarId();
			// Without a default calendar id nothing is created and the activity simply closes.
			if (defaultCalendar != null) {
				CalendarStore calendarStore = new CalendarStore(getApplicationContext());
				id = calendarStore.saveGoogleEvent(calendarStore.buildGoogleEvent(
						" ", start, end,
						defaultCalendar, 0), defaultCalendar);
			} else {

				finish();
				return;
			}
		} else {

			// The local table works with formatted strings: the due date is now in this pattern
			// and the end is sixty minutes later, e.g. a due time of 09:30:00 gives 10:30:00.
			String datetimeformat = "yyyy-MM-dd HH:mm:ss";
			String dueDateStr = DateTimeUtils.formatCurrentDate(datetimeformat,
					true);
			String endDateStr = DateTimeUtils.addMinutesToDateString(60,
					dueDateStr, datetimeformat, true);

			// The title is a single space and the remaining positional arguments are fixed
			// defaults; the returned row id is what gets opened.
			id = dbHelper.insertAppointment(" ", "", "shared", "",
					"", dueDateStr, "", "", endDateStr, "", "", "x", "",
					"false", "false", "false", "false", "false", "false",
					"false", "", "", "", "", dueDateStr,
					Integer.toString(DateTimeUtils.getRandomIndex("noAlpha")),
					"#FFFFFF", new ArrayList<String>(), true, "", "");
		}

		openAppointment(String.valueOf(id));

	}

	/**
	 * Hands the id to the editor as the RowId extra with origin "ShareReceiver", then finishes so
	 * backing out of the editor does not return to this screen.
	 */
	public void openAppointment(String eventId) {
		Intent i = new Intent(this, EditAppointment.class);
		Bundle extras = new Bundle();
		extras.putString("RowId", eventId);
		extras.putString("origin", "ShareReceiver");
		i.putExtras(extras);
		startActivity(i);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbHelper = new EgoTimerDatabase(this);
		dbHelper.open();

		eventHelper = new AppController(this);

		createAppointment();

	}

}
