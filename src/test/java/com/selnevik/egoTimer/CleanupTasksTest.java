package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.selnevik.egoTimerPlus.R;

import app.util.DateTimeUtils;

/** Cleanup from the task list: the tapped task is kept, the chosen action (delete) applies to the rest; the inactive list reactivates. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTasksTest {

	@Test
	public void keepsTheTappedTaskAndDeletesTheRest() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// createTask returns the new row id as a long; it becomes the string key that
		// getTaskStatus takes. Both rows are identical except for the title, so only the row click
		// tells them apart.
		String keep = Long.toString(db.createTask("keep me", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		String drop = Long.toString(db.createTask("drop me", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CleanupTasks.class).putExtra("origin", "ToDoList")
				.putExtra("cleanup_filter", "includeLater").putExtra("cleanup_state", "Today")
				.putExtra("cleanup_category", "").putExtra("cleanup_assGoalId", "");
		CleanupTasks a = Robolectric.buildActivity(CleanupTasks.class, i).setup().get();

		((View) myGoalsTest.find(a.findViewById(R.id.llContainer), TextView.class, "keep me").getParent()).performClick();
		// The clean-up button gets a down-and-up touch pair instead of performClick.
		ToDoListTest.tap(a.findViewById(R.id.btnCleanUp));
		Dialog choices = ShadowDialog.getLatestDialog();
		// The Delete entry is found by its localized string inside the latest dialog's view tree,
		// and its parent row is tapped.
		ToDoListTest.tap((View) myGoalsTest.find(choices.getWindow().getDecorView(), TextView.class, a.getString(R.string.Delete)).getParent());
		Intent next = null;
		// The delete ends asynchronously, so this waits up to 150 rounds of 20 ms, about 3
		// seconds, draining the main looper until a started activity shows up. If none does, next
		// stays null and the first assertion below throws.
		for (int k = 0; k < 150 && next == null; k++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(ToDoList.class.getName(), next.getComponent().getClassName());
		assertEquals("deleted", db.getTaskStatus(drop));
		assertEquals("newTask", db.getTaskStatus(keep));
	}

	@Test
	public void inactiveListReactivatesTheTappedTask() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		String wake = Long.toString(db.createTask("wake me", "", "Dump", "inactive", 1, "unsorted", "", "x", "", "", "", now, false));
		String sleep = Long.toString(db.createTask("sleep on", "", "Dump", "inactive", 1, "unsorted", "", "x", "", "", "", now, false));
		InactiveTasks a = Robolectric.buildActivity(InactiveTasks.class).setup().get();

		((View) myGoalsTest.find(a.findViewById(R.id.llContainer), TextView.class, "wake me").getParent()).performClick();
		ToDoListTest.tap(a.findViewById(R.id.btnCleanUp));
		// Answering with the dialog's cancel button is the path this test expects to still
		// reactivate the clicked task.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		// Here the wait ends on isFinishing, with the same 150 × 20 ms limit. After a timeout the
		// asserts still run on whatever has been written by then.
		for (int k = 0; k < 150 && !a.isFinishing(); k++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the clicked task returns to newTask; the other keeps the inactive status it was
		// created with.
		assertEquals("newTask", db.getTaskStatus(wake));
		assertEquals("inactive", db.getTaskStatus(sleep));
	}
}
