/*
 * Drives Settings to turn holidays on and pick Germany and then Bayern from the dialogs that
 * follow. It checks that the region code is stored and that the holiday job was scheduled. The
 * job's onHandleWork is then run by hand, because the test environment does not run scheduled
 * jobs. The test expects at least 13 holidays stored for this year and for the next, and expects
 * the daily calendar on day 6 of next year to show "Heilige Drei Könige".
 */
package com.selnevik.egoTimer.Holidays;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SettingsTest;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimerPlus.R;

/** Holidays ticked in Settings with a country and region: their holidays are stored for this year and the next and the calendar shows them. */
@RunWith(RobolectricTestRunner.class)
public class serviceCreateHolidaysTest {

	/**
	 * Looks in the latest dialog each time, so consecutive calls act on whichever list is open:
	 * countries first, then regions.
	 */
	static void tapRow(String text) {
		ToDoListTest.tapOn(_CalendarTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	@Test
	public void theChosenCountrysAndRegionsHolidaysAreStoredAndShown() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
		// Ticking the check box opens the country list that tapRow answers next.
		ToDoListTest.tapOn(settings.findViewById(R.id.chkShowHolidays));
		tapRow("Germany");
		tapRow("Bayern");
		assertEquals("BY", new AppSettings(ctx).getCurrentHolidayIsoSub());
		// the system runs the job that the choice enqueued
		assertNotNull(shadowOf(ctx.getSystemService(JobScheduler.class)).getPendingJob(serviceCreateHolidays.JOB_ID));
		// Runs the job body directly; without this call nothing would fill the holiday table.
		Robolectric.buildService(serviceCreateHolidays.class).create().get()
				.onHandleWork(new Intent(ctx, serviceCreateHolidays.class));
		EgoTimerDatabase db = new EgoTimerDatabase(ctx);
		db.open();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Covers both years the job creates, this year and next.
		for (int y = year; y <= year + 1; y++) {
			Cursor c = db.getHolidaysByYear(y);
			assertTrue("holidays in " + y + ": " + c.getCount(), c.getCount() >= 13);
			c.close();
		}
		// Opens next year's daily sheet on day of year 6, so the check depends on the next year's
		// holidays having been stored too.
		Activity cal = Robolectric.buildActivity(_Calendar.class, new Intent().putExtra("calendar_sheet", "daily")
				.putExtra("year", year + 1).putExtra("dayOfYear", 6)).setup().windowFocusChanged(true).get();
		// Waits until the day has finished loading its entries before searching for the holiday's
		// text.
		SettingsTest.dayLoaded(cal);
		assertTrue(EditAppointmentTest.shows(cal, "Heilige Drei Könige"));
	}
}
