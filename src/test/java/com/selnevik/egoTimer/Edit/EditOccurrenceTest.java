/*
 * Deletes single occurrences of repeating appointments through EditOccurrence and checks that the
 * others survive. The first test uses a daily device-calendar event with three occurrences and
 * counts the Standup entries AppointmentListBuilder loads around its start, expecting one fewer
 * after deleteOccurrence. The second turns off the calendar provider and builds a daily series in
 * the app's own tables. It deletes the first two instances one after the other through the delete
 * dialog, then checks that both start dates end up in the parent's EXDATE.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimer.serviceRepeatingInstancesTest;
import com.selnevik.egoTimer.Cloud.CloudAccountTest;
import com.selnevik.egoTimerPlus.R;

import app.ui.AttachmentManagerTest;
import app.util.AppSettings;

import app.model.Task2;
import app.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One occurrence of a repeating appointment is deleted alone. */
@RunWith(RobolectricTestRunner.class)
public class EditOccurrenceTest {

	/** The entries titled Standup that the calendar lists for the days around from. */
	static int shown(long from) {
		// An agenda-type builder over an opened database.
		AppointmentListBuilder b = new AppointmentListBuilder(new EgoTimerDatabase(RuntimeEnvironment.getApplication())
				.open(), RuntimeEnvironment.getApplication(), CalendarItem.PanelViewType.Agenda);
		// The millisecond start becomes a Julian day; the window from day-1 to day+4 covers three
		// daily occurrences beginning on day.
		int day = DateTimeUtils.toJulianDay(from, 0);
		b.loadForDisplay("", day - 1, day + 4, false);
		int n = 0;
		// Entries are counted by title alone.
		for (Task2 t : b.getEntries()) if ("Standup".equals(t.title)) n++;
		return n;
	}

	@Test
	public void deletingOneOccurrenceKeepsTheOthers() throws Exception {
		long id = com.selnevik.egoTimer.Cal._CalendarTest.deviceEvent("Standup", "FREQ=DAILY;COUNT=3");
		// The test takes the first occurrence to be the current time rounded up to the next whole
		// hour. At 10:20, dividing by 3600000 truncates to hour 10, and adding 1 gives 11:00 in
		// milliseconds.
		long start = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
		// The second occurrence is one day, 86,400,000 ms, later.
		long second = start + 86400000L;
		assertEquals(3, shown(start));
		// The extras identify one instance: its start and end as millisecond strings an hour
		// apart, the series row id and its calendar.
		Intent open = new Intent().putExtra("instance_start", Long.toString(second))
				.putExtra("instance_end", Long.toString(second + 3600000L)).putExtra("strTitle", "Standup")
				.putExtra("ALL_DAY", "0").putExtra("appointment_rowid", Long.toString(id))
				.putExtra("calendarID", "1").putExtra("event_timezone", "UTC").putExtra("description", "")
				.putExtra("currDateString", "2010-01-01 00:00:00").putExtra("origin", "Calendar")
				.putExtra("calendar_sheet", "Day");
		EditOccurrence screen = Robolectric.buildActivity(EditOccurrence.class, open).setup().get();
		// deleteOccurrence is called directly, without the delete dialog.
		screen.deleteOccurrence();
		assertEquals(2, shown(start));
	}

	@Test
	public void deletingASecondOccurrenceOfAnOwnSeriesKeepsTheFirstOneExcluded() throws Exception {
		EgoTimerDatabase db = CloudAccountTest.freshDatabase(RuntimeEnvironment.getApplication());
		new AppSettings(RuntimeEnvironment.getApplication()).setUseCalendarProvider(false); // the app's own calendar
		long id = db.insertAppointment("Standup", "", "", "", "", "2027-01-04 09:00:00", "09:00", "09:15",
				"2027-01-04 09:15:00", "1", "", "x", "", "false", "false", "false", "false", "false", "false", "false",
				"", "", "", "1", DateTimeUtils.getCurrentTimestamp(), "", "", null, true, "", "");
		serviceRepeatingInstancesTest.daily(id, "Standup", "2027-01-04 09:00:00", "2027-01-04 09:15:00", 5);
		Cursor c = db.getRepeatingAppointments(Long.toString(id));
		String[] dates = new String[2];
		// Each pass records the instance's dateGT before deleting it, so the final check can look
		// for both dates.
		for (int i = 0; i < 2; i++, c.moveToNext()) { // the first two instances, deleted one after the other
			dates[i] = c.getString(c.getColumnIndex("dateGT"));
			EditOccurrence screen = Robolectric.buildActivity(EditOccurrence.class, new Intent()
					.putExtra("RowId", c.getString(c.getColumnIndex("_id"))).putExtra("origin", "Calendar")).setup().get();
			ToDoListTest.tap(screen.findViewById(R.id.btnDelete));
			// The view showing the DeleteOccurrence text is found inside the dialog's llHolder,
			// and its parent row receives the tap.
			View row = AttachmentManagerTest.find(ShadowDialog.getLatestDialog().findViewById(R.id.llHolder),
					screen.getString(R.string.DeleteOccurrence));
			ToDoListTest.tap((View) row.getParent());
		}
		c.close();
		Cursor parent = db.getAppointmentDetails(Long.toString(id));
		String excluded = parent.getString(parent.getColumnIndex("EXDATE"));
		parent.close();
		// The EXDATE string is the failure message, so a failure shows what was stored. The check
		// fails if deleting the second instance dropped the first date.
		assertTrue(excluded, excluded.contains(dates[0]) && excluded.contains(dates[1]));
	}
}
