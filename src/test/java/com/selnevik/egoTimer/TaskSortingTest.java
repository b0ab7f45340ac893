package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.DateTimeUtils;

/** The task list's default order: a started task on top, then by priority, "Later" tasks after the open ones. */
@RunWith(RobolectricTestRunner.class)
public class TaskSortingTest {

	@Test
	public void startedFirstThenByPriorityThenLater() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		AppController tasks = new AppController(RuntimeEnvironment.getApplication());
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		String later = Long.toString(db.createTask("later", "", "Dump", "newTask", 3, "Sorting", "", "x", "", "", "", now, false));
		String low = Long.toString(db.createTask("low", "", "Dump", "newTask", 1, "Sorting", "", "x", "", "", "", now, false));
		String started = Long.toString(db.createTask("started", "", "Dump", "newTask", 1, "Sorting", "", "x", "", "", "", now, false));
		String high = Long.toString(db.createTask("high", "", "Dump", "newTask", 1, "Sorting", "", "x", "", "", "", now, false));
		// As the list's batch bar postpones, its timer starts a task, and EditTask raises one to A.
		db.updateTaskStatus(later, "Later");
		tasks.moveTaskToStatus(later, "Later");
		db.updateTaskStatus(started, "Now");
		tasks.moveTaskToStatus(started, "Now");
		db.updateTaskPriority(high, 3);
		tasks.moveTaskToStatus(high, "newTask");

		Cursor c = db.getTasks("", "includeLater", true, "Sorting", null, false, "", 0, false, -1);
		List<String> order = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) order.add(c.getString(c.getColumnIndex("title")));
		c.close();
		assertEquals(List.of("started", "high", "low", "later"), order);
	}
}
