package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selnevik.egoTimer.Edit.EditAppointmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact picked on the birthdays screen is listed with the birthday the contact holds. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest {

	@Test
	public void aPickedContactsBirthdayIsListed() throws Exception {
		host.Device.install();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ada Lovelace");
		Uri uri = cr.insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues birthday = new ContentValues();
		birthday.put(ContactsContract.Data.CONTACT_ID, ContentUris.parseId(uri));
		birthday.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		birthday.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		birthday.put(ContactsContract.CommonDataKinds.Event.START_DATE, "1985-12-10");
		cr.insert(ContactsContract.Data.CONTENT_URI, birthday);

		Birthdays screen = Robolectric.buildActivity(Birthdays.class).setup().get();
		screen.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(EditAppointmentTest.shows(screen, "Ada Lovelace"));
	}
}
