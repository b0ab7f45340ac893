package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.EgoTimerDatabase;

import app.model.Task2;
import app.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One occurrence of a repeating device-calendar appointment is deleted alone. */
@RunWith(RobolectricTestRunner.class)
public class EditOccurrenceTest {

	/** The entries titled Standup that the calendar lists for the days around from. */
	static int shown(long from) {
		AppointmentListBuilder b = new AppointmentListBuilder(new EgoTimerDatabase(RuntimeEnvironment.getApplication())
				.open(), RuntimeEnvironment.getApplication(), CalendarItem.PanelViewType.Agenda);
		int day = DateTimeUtils.toJulianDay(from, 0);
		b.loadForDisplay("", day - 1, day + 4, false);
		int n = 0;
		for (Task2 t : b.getEntries()) if ("Standup".equals(t.title)) n++;
		return n;
	}

	@Test
	public void deletingOneOccurrenceKeepsTheOthers() throws Exception {
		long id = com.selnevik.egoTimer.Cal._CalendarTest.deviceEvent("Standup", "FREQ=DAILY;COUNT=3");
		long start = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
		long second = start + 86400000L;
		assertEquals(3, shown(start));
		Intent open = new Intent().putExtra("instance_start", Long.toString(second))
				.putExtra("instance_end", Long.toString(second + 3600000L)).putExtra("strTitle", "Standup")
				.putExtra("ALL_DAY", "0").putExtra("appointment_rowid", Long.toString(id))
				.putExtra("calendarID", "1").putExtra("event_timezone", "UTC").putExtra("description", "")
				.putExtra("currDateString", "2010-01-01 00:00:00").putExtra("origin", "Calendar")
				.putExtra("calendar_sheet", "Day");
		EditOccurrence screen = Robolectric.buildActivity(EditOccurrence.class, open).setup().get();
		screen.deleteOccurrence();
		assertEquals(2, shown(start));
	}
}
