/*
 * Puts a contact with a birthday event into the contacts provider and hands it to the Birthdays
 * screen as a contact-picker result. The tests then check the screen lists the contact and that
 * the daily calendar shows the birthday. pick is the shared setup. The second test also stores a
 * holiday for today and flips the birthday and holiday settings in turn, so each entry must show
 * only while its own setting is on.
 */
package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SettingsTest;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;

/** A contact picked on the birthdays screen is listed with the birthday the contact holds, and shows in the day. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest {

	/** A contact with the birthday, picked on the birthdays screen as the user does. */
	static Birthdays pick(String name, String birthday) throws Exception {
		host.Device.install();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The contact URI serves twice: its id links the birthday row, and it is the data of the
		// pick result.
		Uri uri = cr.insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues event = new ContentValues();
		event.put(ContactsContract.Data.CONTACT_ID, ContentUris.parseId(uri));
		// The data row is an Event of TYPE_BIRTHDAY whose START_DATE holds the birthday as text,
		// for example 1985-12-10.
		event.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		event.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		event.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
		cr.insert(ContactsContract.Data.CONTENT_URI, event);

		Birthdays screen = Robolectric.buildActivity(Birthdays.class).setup().get();
		// onActivityResult is called directly with request code 1001 and the contact URI, as the
		// picker would answer.
		screen.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(uri));
		return screen;
	}

	@Test
	public void aPickedContactsBirthdayIsListed() throws Exception {
		Birthdays screen = pick("Ada Lovelace", "1985-12-10");
		assertTrue(EditAppointmentTest.shows(screen, "Ada Lovelace"));
		// a phone's screen keeps its full width
		assertEquals(0, ((ViewGroup.MarginLayoutParams) screen.findViewById(R.id.header).getLayoutParams()).leftMargin);
	}

	@Test
	public void birthdaysAndHolidaysEachShowInTheDayUnderTheirOwnSetting() throws Exception {
		Calendar today = Calendar.getInstance();
		// The birthday falls in 1990 on today's month and day, so it lands on the day shown. MONTH
		// is zero-based, hence +1: on March 7 this gives 1990-03-07. Locale.ROOT keeps the digits
		// ASCII.
		pick("Anna Berg", String.format(Locale.ROOT, "1990-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
		// The holiday is dated today, given both as a time in ms and as day, month plus one, and
		// year.
		new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open().insertHoliday("Lantern Day", "XX:lantern",
				today.getTimeInMillis(), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.YEAR), "", "XX", "", "public");
		AppSettings prefs = new AppSettings(RuntimeEnvironment.getApplication());
		// First run shows birthdays and hides holidays, the second run the reverse.
		for (boolean birthdays : new boolean[] { true, false }) {
			prefs.setShowBirthdays(birthdays);
			prefs.setShowHolidays(!birthdays);
			// A fresh daily calendar is built each run so it reads the settings just stored.
			Activity day = Robolectric.buildActivity(_Calendar.class, new Intent().putExtra("calendar_sheet", "daily"))
					.setup().windowFocusChanged(true).get();
			SettingsTest.dayLoaded(day);
			String shown = birthdays ? "Anna Berg" : "Lantern Day";
			String hidden = birthdays ? "Lantern Day" : "Anna Berg";
			assertTrue(shown, EditAppointmentTest.shows(day, shown));
			assertNull(hidden, _CalendarTest.find(day.getWindow().getDecorView(), hidden)); // the day has loaded: no wait for what never shows
		}
	}
}
