/*
 * Tests the appointment editor and what it leaves behind. The new-appointment shortcut opens
 * EditAppointment on a new row, which is titled and saved by pressing back, then looked for in the
 * calendar. A device-calendar event gets its title through Note_Entry and a hand-delivered result.
 * A repeating row is checked through getRepeatingAppointments and repeats_enddate. A reminder
 * added in the editor must leave a single alarm at the moved start time. shows and find search the
 * view tree for text.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.SideActivities.CreateAppointmentReceiver;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** An appointment made by the new-appointment shortcut and titled in the editor is stored and shown; a title typed for a device-calendar appointment is its title; a reminder's alarm follows the appointment's moved start. */
@RunWith(RobolectricTestRunner.class)
public class EditAppointmentTest {

	/** True once a TextView of the screen shows the text (the calendar loads in the background, on a slow machine for seconds). */
	public static boolean shows(Activity a, String text) throws InterruptedException {
		// Up to 300 rounds, about 15 seconds, before returning false. The idle comes first so
		// posted UI updates land before each search.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (find(a.getWindow().getDecorView(), text)) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Depth-first search for a TextView whose text contains the string, so a title inside a longer
	 * label counts too; EditText, being a TextView, is searched as well.
	 */
	static boolean find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void newAppointmentIsSavedWithItsTitleAndShownInTheCalendar() throws Exception {
		host.Device.install();
		Activity receiver = Robolectric.buildActivity(CreateAppointmentReceiver.class).setup().get();
		// The receiver starts EditAppointment right away; the intent's RowId extra names the
		// created row, read back below.
		Intent open = shadowOf(receiver).getNextStartedActivity();
		assertEquals(EditAppointment.class.getName(), open.getComponent().getClassName());

		Activity editor = Robolectric.buildActivity(EditAppointment.class, open).setup().get();
		((TextView) editor.findViewById(R.id.edittextTask)).setText("Dentist");
		// Pressing back is the path that saves the typed title.
		editor.onBackPressed();

		Cursor c = new EgoTimerDatabase(editor).open().getAppointmentDetails(open.getStringExtra("RowId"));
		assertEquals("Dentist", c.getString(c.getColumnIndex("title")));
		// the times of day stored are those of its start and end (both UTC)
		assertEquals(c.getString(c.getColumnIndex("dateGT")).substring(11, 16), c.getString(c.getColumnIndex("starttime")));
		assertEquals(c.getString(c.getColumnIndex("enddate")).substring(11, 16), c.getString(c.getColumnIndex("endtime")));
		c.close();

		Activity cal = Robolectric.buildActivity(_Calendar.class, new Intent())
				.setup().get();
		// shows waits for the calendar's background load before giving up.
		assertTrue(shows(cal, "Dentist"));
	}

	@Test
	public void aTitleTypedForADeviceAppointmentIsItsTitle() throws Exception {
		// A blank title and no recurrence rule give a plain event; its id is read back below
		// through CalendarContract.Events.
		long id = _CalendarTest.deviceEvent(" ", null);
		Activity editor = Robolectric.buildActivity(EditAppointment.class, new Intent().putExtra("RowId", Long.toString(id)))
				.setup().get();
		// Clicking the title field opens Note_Entry instead of editing in place; the started
		// intent is captured to build that screen.
		editor.findViewById(R.id.edittextTask).performClick();
		Intent note = shadowOf(editor).getNextStartedActivity();
		Activity entry = Robolectric.buildActivity(Note_Entry.class, note).setup().get();
		((TextView) entry.findViewById(R.id.edNoteEntry)).setText("Dentist");
		View ok = entry.findViewById(R.id.btnOK);
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Separately built activities do not pass results to each other, so Note_Entry's result is
		// handed to the editor together with the request intent.
		shadowOf(editor).receiveResult(note, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		// The provider row for the event id is queried directly to see what the editor wrote.
		Cursor c = editor.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
				null, null, null, null);
		c.moveToFirst();
		assertEquals("Dentist", c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)));
		c.close();
	}

	@Test
	public void anAppointmentRepeatedFiveTimesEndsOnItsFifthDay() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		// from is tomorrow at 09:00:00; to keeps its first 11 characters, the date and a space,
		// and appends 10:00:00.
		String from = DateTimeUtils.formatCalendar(c, "yyyy-MM-dd") + " 09:00:00", to = from.substring(0, 11) + "10:00:00";
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String id = Long.toString(db.insertAppointment("Yoga", "", "shared", "", "", from, "09:00", "10:00", to, "", "", "x", "1",
				"false", "false", "false", "false", "false", "false", "false", "", "5", "1", "", from, "1", "#FFFFFF",
				new ArrayList<String>(), true, "", ""));
		Cursor rows = db.getRepeatingAppointments(id);
		// Four rows are expected for a five-times repeat, so the listed rows exclude the original;
		// the last row's dateGT is the fifth day.
		assertEquals(4, rows.getCount());
		rows.moveToLast();
		String last = rows.getString(rows.getColumnIndex("dateGT"));
		rows.close();
		Cursor a = db.getAppointmentDetails(id);
		assertEquals(last, a.getString(a.getColumnIndex("repeats_enddate")));
		a.close();
	}

	@Test
	public void aRemindersAlarmFollowsTheAppointmentsMovedStart() throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		String day = DateTimeUtils.formatCalendar(c, "yyyy-MM-dd"), f = "yyyy-MM-dd HH:mm:ss";
		// The local 09:00 and 10:00 are turned into UTC strings, and their HH:mm parts (characters
		// 11 to 15) are stored as the start and end times.
		String from = DateTimeUtils.reformatDateStringUtc(day + " 09:00:00", f), to = DateTimeUtils.reformatDateStringUtc(day + " 10:00:00", f);
		long id = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open().insertAppointment("Dentist", "", "shared", "", "",
				from, from.substring(11, 16), to.substring(11, 16), to, "", "", "x", "", "false", "false", "false", "false", "false",
				"false", "false", "", "", "", "", from, "1", "#FFFFFF", new ArrayList<String>(), true, "", "");
		Activity editor = Robolectric.buildActivity(EditAppointment.class, new Intent().putExtra("RowId", Long.toString(id)))
				.setup().get();
		// a reminder at the start (the add button, the dialog's OK), then the start moved from 09:00 to 11:00
		ToDoListTest.tap(editor.findViewById(R.id.btnAddReminder));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		ToDoListTest.tap(editor.findViewById(R.id.btnStartTime));
		Dialog picker = ShadowDialog.getLatestDialog();
		// Keys 1, 1, 0, 0 on the time picker enter 11:00.
		for (int key : new int[] {R.id.txt1, R.id.txt1, R.id.txt0, R.id.txt0}) ToDoListTest.tap(picker.findViewById(key));
		picker.findViewById(R.id.btnOK).performClick();
		editor.onBackPressed();

		List<Long> alarms = new ArrayList<>();
		// All scheduled trigger times are collected and compared with a one-element list, so an
		// alarm left at 09:00 would add a second entry and fail.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) editor.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarms.add(alarm.triggerAtTime);
		assertEquals(List.of(DateTimeUtils.parseCalendar(day + " 11:00:00", f, false).getTimeInMillis()), alarms);
	}
}
