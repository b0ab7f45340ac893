package com.selnevik.egoTimer.Holidays;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;
import com.selnevik.egoTimer.EgoTimerDatabase;

/** The holidays of the chosen country are stored for this year and the next. */
@RunWith(RobolectricTestRunner.class)
public class serviceCreateHolidaysTest {

	@Test
	public void theChosenCountrysHolidaysAreStored() {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		new AppSettings(ctx).setCurrentHolidayIso("DE");
		Robolectric.buildService(serviceCreateHolidays.class).create().get()
				.onHandleWork(new Intent(ctx, serviceCreateHolidays.class));
		EgoTimerDatabase db = new EgoTimerDatabase(ctx);
		db.open();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int y = year; y <= year + 1; y++) {
			Cursor c = db.getHolidaysByYear(y);
			assertTrue("holidays in " + y + ": " + c.getCount(), c.getCount() >= 9);
			c.close();
		}
	}
}
