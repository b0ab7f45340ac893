package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import app.recurrence.RecurrenceExpander;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Cal._CalendarTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A repeating appointment's instances are written by its service, as EditAppointment sends them, or from its stored row. */
@RunWith(RobolectricTestRunner.class)
public class serviceRepeatingInstancesTest {

	/** Runs the job that EditAppointment enqueues for a daily appointment of count occurrences (UTC start and end). */
	public static void daily(long id, String title, String start, String end, int count) {
		Intent work = new Intent().putExtra("daetGTUTC", start).putExtra("strRowId", Long.toString(id))
				.putExtra("strTitle", title).putExtra("enddateUTC", end)
				.putExtra("strRepeatXdays", "1").putExtra("STR_REPEATS_COUNT", Integer.toString(count)).putExtra("STR_INTERVAL", "1");
		Robolectric.buildService(serviceRepeatingInstances.class).create().get().onHandleWork(work);
	}

	@Test
	public void aDailyAppointmentOfFiveOccurrencesGetsFourMoreInstances() {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		long id = db.insertAppointment("Standup", "", "", "", "", "2027-01-04 09:00:00", "09:00", "09:15",
				"2027-01-04 09:15:00", "1", "", "x", "", "false", "false", "false", "false", "false", "false", "false",
				"", "", "", "1", DateTimeUtils.getCurrentTimestamp(), "", "", null, true, "", "");
		daily(id, "Standup", "2027-01-04 09:00:00", "2027-01-04 09:15:00", 5);
		Cursor c = db.getRepeatingAppointments(Long.toString(id));
		assertEquals(4, c.getCount()); // the appointment itself is the first of the five
		c.close();
	}

	@Test
	public void aSeriesExpandedAgainFromItsStoredRowEndsOnItsStoredRepeatEnd() {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		String from = DateTimeUtils.formatMillisUtc(_CalendarTest.at(1, 9, 0), "yyyy-MM-dd HH:mm:ss");
		String to = DateTimeUtils.formatMillisUtc(_CalendarTest.at(1, 9, 15), "yyyy-MM-dd HH:mm:ss");
		String id = Long.toString(db.insertAppointment("Standup", "", "", "", "", from, "09:00", "09:15", to, "1", "", "x", "1",
				"false", "false", "false", "false", "false", "false", "false", // daily, until four days later
				DateTimeUtils.formatMillisUtc(_CalendarTest.at(5, 9, 0), "yyyy-MM-dd HH:mm:ss"), "", "", "1",
				DateTimeUtils.getCurrentTimestamp(), "", "", null, true, "", ""));
		new RecurrenceExpander(true, id, RuntimeEnvironment.getApplication(), "Standup", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", null, true, false); // read back from the row, no repeat end given
		Cursor c = db.getRepeatingAppointments(id);
		assertEquals(4, c.getCount()); // the instances already there, none added past the end
		c.close();
	}
}
