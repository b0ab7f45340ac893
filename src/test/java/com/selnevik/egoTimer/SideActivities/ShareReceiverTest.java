/*
 * Sends text/plain ACTION_SEND intents to ShareReceiver and checks where each one leads. A tap on
 * the note or task button stores the shared text as a note or a task and starts its editor with
 * the new row id. A shared file stream keeps the screen open.
 */
package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text shared into the app becomes a note or a task, opened in its editor. */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiverTest {

	/**
	 * Limits resolution to this app's package and sets the resolved component, so the activity is
	 * built as the manifest filter chooses it. Then taps the given button and returns the activity
	 * it started, or null if none started.
	 */
	static Intent share(String text, int button) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		send.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ShareReceiver r = Robolectric.buildActivity(ShareReceiver.class,
				send.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0)
						.getComponentInfo().getComponentName())).setup().get();
		View v = r.findViewById(button);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		return shadowOf(r).getNextStartedActivity();
	}

	@Test
	public void sharedTextBecomesANoteOrATask() {
		Intent note = share("Buy milk", R.id.btnNote);
		assertEquals(EditNote.class.getName(), note.getComponent().getClassName());
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// The row id arrives as a string extra, and the database is read directly to confirm the
		// stored title.
		assertEquals("Buy milk", db.getNoteTitle(note.getStringExtra("RowId")));

		Intent task = share("Call the plumber", R.id.btnTask);
		assertEquals(EditTask.class.getName(), task.getComponent().getClassName());
		assertEquals("Call the plumber", db.getTaskTitle(task.getStringExtra("RowId")));
	}

	@Test
	public void aSharedTextFileIsNotDropped() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/list.txt"));
		send.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ShareReceiver r = Robolectric.buildActivity(ShareReceiver.class,
				send.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0)
						.getComponentInfo().getComponentName())).setup().get();
		// With only an EXTRA_STREAM and no EXTRA_TEXT, the receiver must not finish at once.
		assertFalse(r.isFinishing());
	}
}
