package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The review dashboard counts tasks by status and opens the list of the status tapped. */
@RunWith(RobolectricTestRunner.class)
public class Review1Test {

	static long task(EgoTimerDatabase db, String title) {
		return db.createTask(title, "", "", "newTask", 1, "Unsorted", "", "", "", "", "", "2020-01-01 10:00:00", false);
	}

	static String count(Review1 review, int id) {
		return ((TextView) review.findViewById(id)).getText().toString();
	}

	@Test
	public void countsTasksByStatusAndOpensTheInactiveList() {
		Review1 before = Robolectric.buildActivity(Review1.class).setup().get();
		assertEquals("Review", count(before, R.id.txtTitle)); // the screen's name heads it
		int open = Integer.parseInt(count(before, R.id.txtNrTasksOpen));
		int completed = Integer.parseInt(count(before, R.id.txtNrTasksCompleted));
		int inactive = Integer.parseInt(count(before, R.id.txtNrTasksInactive));
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		task(db, "Open one");
		task(db, "Open two");
		db.completeTask(Long.toString(task(db, "Done")));
		db.updateTaskStatus(Long.toString(task(db, "Later")), "inactive");

		Review1 review = Robolectric.buildActivity(Review1.class).setup().get();
		assertEquals(Integer.toString(open + 2), count(review, R.id.txtNrTasksOpen));
		assertEquals(Integer.toString(completed + 1), count(review, R.id.txtNrTasksCompleted));
		assertEquals(Integer.toString(inactive + 1), count(review, R.id.txtNrTasksInactive));

		review.findViewById(R.id.llInactiveTasks).performClick();
		Intent next = shadowOf(review).getNextStartedActivity();
		assertEquals(InactiveTasks.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void completedListsMenuDeletesAllCompletedTasks() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		String done = Long.toString(task(db, "Finished report"));
		db.completeTask(done);

		Review1 review = Robolectric.buildActivity(Review1.class).setup().get();
		ToDoListTest.tapOn(review.findViewById(R.id.txtTasksCompleted));
		Intent next = shadowOf(review).getNextStartedActivity();
		assertEquals(Review1List.class.getName(), next.getComponent().getClassName());
		Review1List list = Robolectric.buildActivity(Review1List.class, next).setup().get();
		ToDoListTest.tap(list.findViewById(R.id.imgMainMenu));
		ToDoListTest.tapOn(list.findViewById(R.id.txtDeleteCompleted));
		ToDoListTest.tapOn(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
		Cursor c = db.getTaskById(done);
		assertEquals("deleted_forever", c.getString(c.getColumnIndex("status")));
		c.close();
	}
}
