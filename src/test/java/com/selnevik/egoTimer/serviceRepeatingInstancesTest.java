package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import app.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A repeating appointment's instances are written by its service, as EditAppointment sends them. */
@RunWith(RobolectricTestRunner.class)
public class serviceRepeatingInstancesTest {

	@Test
	public void aDailyAppointmentOfFiveOccurrencesGetsFourMoreInstances() {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		long id = db.insertAppointment("Standup", "", "", "", "", "2027-01-04 09:00:00", "09:00", "09:15",
				"2027-01-04 09:15:00", "1", "", "x", "", "false", "false", "false", "false", "false", "false", "false",
				"", "", "", "1", DateTimeUtils.getCurrentTimestamp(), "", "", null, true, "", "");
		Intent work = new Intent().putExtra("daetGTUTC", "2027-01-04 09:00:00").putExtra("strRowId", Long.toString(id))
				.putExtra("strTitle", "Standup").putExtra("enddateUTC", "2027-01-04 09:15:00")
				.putExtra("strRepeatXdays", "1").putExtra("STR_REPEATS_COUNT", "5").putExtra("STR_INTERVAL", "1");
		Robolectric.buildService(serviceRepeatingInstances.class).create().get().onHandleWork(work);
		Cursor c = db.getRepeatingAppointments(Long.toString(id));
		assertEquals(4, c.getCount()); // the appointment itself is the first of the five
		c.close();
	}
}
