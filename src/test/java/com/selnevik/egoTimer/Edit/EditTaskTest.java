/*
 * Robolectric tests open EditTask the way the task list does, edit a task through the screen,
 * press back and then read the database or the device calendar. A new title goes through
 * Note_Entry, whose result is handed back to the editor by hand. Back is pressed straight after,
 * so the stored title can't depend on the screen reloading first. The second test links a device
 * calendar event to the task and checks that the event's title follows the rename while its
 * calendar stays the same. until, taken from CloudAccountTest, waits for the screen to show the
 * stored title before anything is edited.
 */
package com.selnevik.egoTimer.Edit;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimerPlus.R;

import app.util.DateTimeUtils;

/** EditTask, opened as the task list opens it: a new title (through Note_Entry), priority A and completion are stored; a calendar event scheduled for the task takes the new title. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {

	/**
	 * Sends a DOWN and then an UP 50 ms apart at (1,1), then idles the main looper so the click
	 * the touch-up posts, and any work it queues, runs before the next step.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editedTitlePriorityAndStatusAreStored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = new EgoTimerDatabase(app).open();
		String id = Long.toString(db.createTask("Old title", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "",
				DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true), false));
		Intent open = new Intent(app, EditTask.class).putExtra("RowId", id).putExtra("origin", "ToDoList");
		EditTask a = Robolectric.buildActivity(EditTask.class, open).setup().get();
		TextView shown = a.findViewById(R.id.txtTask);
		// The title is filled in after setup returns, so the test waits for it. Clicking earlier
		// could open the entry screen with an empty title.
		until(() -> "Old title".contentEquals(shown.getText()));

		// Priority A; the test expects it to be stored as 3.
		a.findViewById(R.id.btnA).performClick();
		tap(a.findViewById(R.id.imgTaskCheckbox));

		// the new title, then the screen is left at once, before its reload has shown the title
		shown.performClick();
		// Clicking the title starts Note_Entry. getNextStartedActivity removes that intent from
		// the queue, and the same intent is reused for receiveResult.
		Intent toEntry = shadowOf(a).getNextStartedActivity();
		assertEquals(Note_Entry.class.getName(), toEntry.getComponent().getClassName());
		Note_Entry entry = Robolectric.buildActivity(Note_Entry.class, toEntry).setup().get();
		((EditText) entry.findViewById(R.id.edNoteEntry)).setText("New title");
		tap(entry.findViewById(R.id.btnOK));
		// Delivers Note_Entry's result code and intent to the editor's result handling, since
		// Robolectric doesn't link the two activities.
		shadowOf(a).receiveResult(toEntry, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		a.onBackPressed();
		// Confirms that back closed the screen rather than being swallowed by a prompt.
		assertTrue(a.isFinishing());

		// The columns are read without moveToFirst, so the test relies on getTaskById returning a
		// cursor that is already on its row.
		Cursor c = db.getTaskById(id);
		assertEquals("New title", c.getString(c.getColumnIndex("title")));
		assertEquals(3, c.getInt(c.getColumnIndex("priority")));
		assertEquals("completed", c.getString(c.getColumnIndex("status")));
		c.close();
	}

	/** A device calendar event scheduled for the task takes the task's new title and stays in its calendar. */
	@Test
	public void aScheduledEventTakesTheNewTitle() throws Exception {
		// Creates two device calendars and keeps the id of the second, "Work". If the event were
		// moved into the first calendar, the final assertion would fail.
		long work = _CalendarTest.deviceCalendars("Home", "Work")[1];
		// The event starts one hour (3600000 ms) from now.
		long event = _CalendarTest.event(work, "Old title", System.currentTimeMillis() + 3600000L, null);
		Application app = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = new EgoTimerDatabase(app).open();
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		String id = Long.toString(db.createTask("Old title", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		// Links the calendar event id to the task under EditAppointment.RESULT_CODE, as the inline
		// comment says the picker does.
		db.insertTaskEvent(Long.toString(event), "", id, EditAppointment.RESULT_CODE, now, now); // as the calendar picker links it
		Intent open = new Intent(app, EditTask.class).putExtra("RowId", id).putExtra("origin", "ToDoList");
		EditTask a = Robolectric.buildActivity(EditTask.class, open).setup().get();
		TextView shown = a.findViewById(R.id.txtTask);
		until(() -> "Old title".contentEquals(shown.getText()));

		shown.performClick();
		Intent toEntry = shadowOf(a).getNextStartedActivity();
		Note_Entry entry = Robolectric.buildActivity(Note_Entry.class, toEntry).setup().get();
		((EditText) entry.findViewById(R.id.edNoteEntry)).setText("New title");
		tap(entry.findViewById(R.id.btnOK));
		shadowOf(a).receiveResult(toEntry, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		a.onBackPressed();

		// Reads the event back by id through the calendar provider, independent of the app's own
		// tables.
		Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("New title", c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)));
		assertEquals(work, c.getLong(c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
		c.close();
	}
}
