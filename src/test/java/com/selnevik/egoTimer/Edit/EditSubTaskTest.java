/*
 * Robolectric tests open EditSubTask on a sub-task written straight into the database, change it
 * through the screen, and then check what the database or the labels hold. The first test presses
 * the priority button and taps the completion checkbox. It then goes through SelectTaskParent to
 * choose a new parent, and hands the picker's result back to the editor by hand. The second test
 * only checks the labels filled in on open. The tap and rowWithText helpers send real touch
 * sequences and find a list row by its visible text.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SideActivities.SelectTaskParent;
import com.selnevik.egoTimerPlus.R;

import app.util.DateTimeUtils;

/** A sub-task (as the task editor's sub-task list adds it) is edited in EditSubTask and moved under another task. */
@RunWith(RobolectricTestRunner.class)
public class EditSubTaskTest {

	/**
	 * Sends a DOWN and then an UP 50 ms later at (1,1), so the view's own touch handling runs
	 * rather than just performClick. Idling the main looper afterwards runs the click that the
	 * touch-up posts, and anything else it queues, such as a dialog, before the test reads
	 * results.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the parent of the first TextView whose text matches exactly,
	 * so the caller taps the whole row and its listener rather than the bare label. It returns
	 * null when no view matches.
	 */
	static View rowWithText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (View) v.getParent();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = rowWithText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	@Test
	public void subTaskPriorityCompletionAndParentAreStored() {
		Application app = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = new EgoTimerDatabase(app).open();
		// The same pattern is used for every created task's date, so the stored value has a
		// consistent format.
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// createTask returns the new row id as a long. It is kept as a string because the intent
		// extra and the database getters below take strings.
		String parent = Long.toString(db.createTask("Parent task", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		String other = Long.toString(db.createTask("Other parent", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		// The parent's id is passed to insertSubtask, linking "Step one" under "Parent task"; the
		// last assertion expects it to have moved to "other".
		String sub = Long.toString(db.insertSubtask("Step one", "1", parent, "", "", ""));

		// The RowId extra names the sub-task the editor loads. setup() runs the activity through
		// create, start and resume.
		EditSubTask a = Robolectric.buildActivity(EditSubTask.class, new Intent(app, EditSubTask.class).putExtra("RowId", sub))
				.setup().get();
		// The test expects this button to store priority "3".
		a.findViewById(R.id.btnA).performClick();
		tap(a.findViewById(R.id.imgTaskCheckbox));

		// Tapping the parent row must start the picker for a result; the captured request is
		// needed later to deliver the answer.
		tap(a.findViewById(R.id.llParent));
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SelectTaskParent.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is built from the editor's own intent, so it gets whatever extras the editor
		// sent.
		SelectTaskParent picker = Robolectric.buildActivity(SelectTaskParent.class, pick.intent).setup().get();
		tap(rowWithText(picker.findViewById(R.id.llContainer), "Other parent"));
		// Choosing a row raises a dialog, and the choice is only made once its OK is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// Separately built activities don't pass results to each other, so the picker's result
		// code and intent are fed into the editor by hand.
		shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// These are read from the database without leaving the screen, so each change must already
		// be stored while the editor is still open.
		assertEquals("3", db.getSubtaskPriority(sub));
		assertEquals("completed", db.getSubtaskStatus(sub));
		assertEquals(other, db.getSubtaskParent(sub));
	}

	@Test
	public void theCategoryButtonShowsTheParentsCategoryAndTheParentLabelItsTitle() {
		Application app = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = new EgoTimerDatabase(app).open();
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// The parent gets the category "Work", and the test expects the sub-task's category button
		// to show that value.
		String parent = Long.toString(db.createTask("Parent task", "", "Dump", "newTask", 1, "Work", "", "x", "", "", "", now, false));
		String sub = Long.toString(db.insertSubtask("Step one", "1", parent, "", "", ""));

		EditSubTask a = Robolectric.buildActivity(EditSubTask.class, new Intent(app, EditSubTask.class).putExtra("RowId", sub))
				.setup().get();
		assertEquals("Work", ((TextView) a.findViewById(R.id.btnCategory)).getText().toString());
		assertEquals("Parent task", ((TextView) a.findViewById(R.id.txtParent)).getText().toString());
	}
}
