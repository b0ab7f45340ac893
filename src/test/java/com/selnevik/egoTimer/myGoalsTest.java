/*
 * Robolectric tests that drive the goal screens through their views and then check the goals table
 * directly. freshData calls freshDatabase before each test. Most tests build each next activity
 * themselves from the intent the previous screen started. They run the main looper by hand and
 * poll with short sleeps wherever rows or saves finish on other threads. The two find helpers walk
 * the view tree depth first, and waitFor repeats that search until the text shows.
 */
package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimerPlus.R;

/** A list added in myGoals, and a goal typed into its new-goal row, in myGoals is stored and shown; EditGoal, opened from it, completes it and takes a parent goal. The goal finder (MyGoalFinder) and the focus step that it opens. */
@RunWith(RobolectricTestRunner.class)
public class myGoalsTest {

	@Before
	public void freshData() {
		freshDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * The predicate casts to TextView, so cls must be TextView or a subclass, or a
	 * ClassCastException is thrown. Matching the end of the text still finds a row that shows
	 * something before the title.
	 */
	static <T extends View> T find(View v, Class<T> cls, String text) {
		return find(v, cls, x -> ((TextView) x).getText().toString().endsWith(text));
	}

	/**
	 * A pre-order depth-first search: the view itself is tested first, then each child in index
	 * order, and the first match wins. Gives null when nothing in the subtree matches.
	 */
	static <T extends View> T find(View v, Class<T> cls, Predicate<View> test) {
		if (cls.isInstance(v) && test.test(v)) return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = find(((ViewGroup) v).getChildAt(i), cls, test);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The rows load in the background: waits until a text view with this text shows. */
	static TextView waitFor(View root, String text) throws InterruptedException {
		// Runs up to 150 rounds of a 20 ms sleep plus a main-looper idle, about three seconds. The
		// sleep lets background work finish, and idle runs what it posts. On timeout this returns
		// null rather than failing, so callers fail at their next use of the view.
		for (int i = 0; i < 150 && find(root, TextView.class, text) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return find(root, TextView.class, text);
	}

	@Test
	public void listAndGoalAddedAreStoredAndEditGoalCompletesTheGoal() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be clicked.
		myGoals a = Robolectric.buildActivity(myGoals.class).setup().get();
		View root = a.getWindow().getDecorView();
		a.findViewById(R.id.imgNewList).performClick();
		Dialog newList = ShadowDialog.getLatestDialog();
		((EditText) newList.findViewById(R.id.editextEnterCategory)).setText("Sport");
		newList.findViewById(R.id.btnOK).performClick();
		((View) waitFor(root, "Sport").getParent()).findViewById(2292).performClick();
		EditText editor = find(root, EditText.class, x -> x.getTag(R.id.viewTagRank) != null);
		editor.setText("Run a marathon");
		// Done on the keyboard submits the typed goal. Idling the looper then runs what the submit
		// posted, before the table is read.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();

		// Reads the goals table through the activity's own database handle, so the check does not
		// depend on what the list displays.
		Cursor c = a.database.database.rawQuery("SELECT _id, category, status FROM goals WHERE title=?",
				new String[] {"Run a marathon"});
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String id = c.getString(0);
		assertEquals("Sport", c.getString(1));
		assertEquals(myGoals.STATUS_NEW, c.getString(2));
		c.close();
		// The list is reloaded so that the stored goal must show as a row; waitFor covers the
		// background load.
		a.refreshGoalList();
		assertNotNull(waitFor(root, "Run a marathon"));

		// openEditGoal only records a started intent here. The test takes it from the shadow and
		// builds EditGoal from it, since Robolectric does not start the next activity by itself.
		a.openEditGoal(id);
		Intent toEdit = shadowOf(a).getNextStartedActivity();
		EditGoal edit = Robolectric.buildActivity(EditGoal.class, toEdit).setup().get();
		ToDoListTest.tap(edit.findViewById(R.id.imgTaskCheckbox));
		// The status is asserted right after Back, so EditGoal must have written the completion by
		// the time onBackPressed returns.
		edit.onBackPressed();
		assertEquals(myGoals.STATUS_COMPLETED, a.database.getGoalStatus(id));
	}

	@Test
	public void editGoalTakesAParentChosenFromTheGoals() throws Exception {
		// A second handle on the same application's database; the goals inserted through it are
		// the ones the activities read and the asserts check.
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// insertGoal gives the row id as a long. It is turned into the string form used by the
		// RowId extra and by getGoalParent.
		String parent = Long.toString(db.insertGoal("Get fit", "", "myGoals", "Sport", 0, 1, 0));
		String child = Long.toString(db.insertGoal("Run a marathon", "", "myGoals", "Sport", 0, 1, 0));
		EditGoal edit = Robolectric.buildActivity(EditGoal.class,
				new Intent(RuntimeEnvironment.getApplication(), EditGoal.class).putExtra("RowId", child)).setup().get();
		// Tapping the category opens a dialog; its first entry in llHolder starts the parent
		// picker for a result.
		ToDoListTest.tap(edit.findViewById(R.id.llCategory));
		ToDoListTest.tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llHolder)).getChildAt(0));
		Intent toPick = shadowOf(edit).getNextStartedActivityForResult().intent;
		myGoals_SelectGoalParent pick = Robolectric.buildActivity(myGoals_SelectGoalParent.class, toPick).setup().get();

		// the goal's row: the view that takes the picking touch
		View row = waitFor(pick.getWindow().getDecorView(), "Get fit");
		while (shadowOf(row).getOnTouchListener() == null) row = (View) row.getParent();
		// The tap goes to the nearest ancestor of the title text that has a touch listener, found
		// by the loop above.
		ToDoListTest.tap(row);
		// OK in the dialog that the tap on the row opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// the save runs on a worker thread, which then hides the progress bar on the main thread
		View progress = pick.findViewById(R.id.progressBar1);
		for (int i = 0; i < 150 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A progress bar still showing after about three seconds means the save did not finish.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(parent, db.getGoalParent(child));
		assertEquals("2", db.getGoalRank(child));
	}

	static Intent goalFinder(String origin) {
		return new Intent(RuntimeEnvironment.getApplication(), MyGoalFinder.class).putExtra("origin", origin);
	}

	@Test
	public void theFocusStepOpenedFromTheGoalFinderWithNothingToFocusOnReturnsToThatFinder() {
		// no goals and no goal spans: the focus step closes, which shows the goal finder that opened it again
		MyGoalFinder finder = Robolectric.buildActivity(MyGoalFinder.class, goalFinder(MyGoalFinder.MODE_DF)).setup().get();
		// Next on a finder with nothing in it still starts the focus step. Only create() runs on
		// that step, because it is expected to be finishing already.
		ToDoListTest.tap(finder.findViewById(R.id.btnNext));
		Intent toFocus = shadowOf(finder).getNextStartedActivity();
		Step1_myFocus focus = Robolectric.buildActivity(Step1_myFocus.class, toFocus).create().get();
		assertTrue(focus.isFinishing());
		// No further screen is started, so the finder that opened the step is what shows again.
		assertNull(shadowOf(focus).getNextStartedActivity());
	}

	@Test
	public void theGoalFinderMakesOneDraftFromTheTextItIsStartedWith() {
		// The text comes in as an extra at start, so the draft is made from the intent and not
		// from typing.
		ActivityController<MyGoalFinder> c = Robolectric.buildActivity(MyGoalFinder.class,
				goalFinder(MyGoalFinder.MODE_MY_LIFE).putExtra("text", "Learn Spanish")).setup();
		// a second showing of the screen adds no draft
		c.pause().resume();
		// Drafts are rows of goals with goaltype draft1. Exactly one must exist even though the
		// screen was resumed twice.
		Cursor drafts = c.get().database.database.rawQuery("SELECT title FROM goals WHERE goaltype=?", new String[] {"draft1"});
		assertEquals(1, drafts.getCount());
		drafts.moveToFirst();
		assertEquals("Learn Spanish", drafts.getString(0));
		drafts.close();
	}

	@Test
	public void afterEditingTheChoppedGoalItsStepsGoUnderThatGoal() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// another goal comes first, so the goal typed in the finder is not goal 1
		db.insertGoal("Get fit", "", "myGoals", "Sport", 0, 1, 0);
		ActivityController<MyGoalFinder> c = Robolectric.buildActivity(MyGoalFinder.class, goalFinder(MyGoalFinder.MODE_MY_LIFE)).setup();
		MyGoalFinder a = c.get();
		((EditText) a.findViewById(R.id.editTextAddGoal)).setText("Learn Spanish");
		a.findViewById(R.id.btnAddGoalFinder).performClick();
		// the goal chopper shows the new goal; its edit icon opens EditGoal, and Back there returns to the chopper
		ToDoListTest.tap(a.findViewById(R.id.imgEditGoalInChopper));
		Intent toEdit = shadowOf(a).getNextStartedActivityForResult().intent;
		// The finder is paused and stopped while EditGoal covers it, and restarted only after the
		// result is handed back, so its restart path runs with that result.
		c.pause().stop();
		EditGoal edit = Robolectric.buildActivity(EditGoal.class, toEdit).setup().get();
		edit.onBackPressed();
		// Robolectric does not pass results between activities: EditGoal's result code and intent
		// go to the finder's onActivityResult by hand.
		shadowOf(a).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		c.restart().resume();

		((EditText) a.findViewById(R.id.editTextGoalChopper)).setText("Buy a grammar");
		ToDoListTest.tap(a.findViewById(R.id.btnAddGoalChopper));
		// The step's parent column holds a goal id. Its title is looked up to show the step went
		// under Learn Spanish and not under Get fit, which holds the first id.
		Cursor step = db.database.rawQuery("SELECT parent FROM goals WHERE title=?", new String[] {"Buy a grammar"});
		assertEquals(1, step.getCount());
		step.moveToFirst();
		assertEquals("Learn Spanish", db.getGoalTitle(step.getString(0)));
		step.close();
	}
}
