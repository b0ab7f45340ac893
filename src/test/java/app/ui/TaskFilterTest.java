/*
 * Creates tasks in the list "Filter" with due dates a number of days from now and with given
 * statuses. It then builds a TaskFilter from a mode name, lets it set its sorting key and list
 * type, queries the database with them, and returns the titles in cursor order. JUnit makes a new
 * instance for each test, so each test opens its own database through the field initialisers.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimer.EgoTimerDatabase;

import app.util.AppSettings;
import app.util.DateTimeUtils;

/** The task list's "Today" shows open tasks due today or before; "Postponed" those due later. */
@RunWith(RobolectricTestRunner.class)
public class TaskFilterTest {

	Context ctx = RuntimeEnvironment.getApplication();
	EgoTimerDatabase db = new EgoTimerDatabase(ctx).open();

	String task(String title, int inDays, String status) {
		// The due date is now plus inDays, in the same format, so a task with offset 0 is due at
		// the current time.
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		return Long.toString(db.createTask(title, "", "Dump", status, 1, "Filter", "", "x", "", "", "",
				DateTimeUtils.addDaysToDate(inDays, now, "yyyy-MM-dd HH:mm:ss"), false));
	}

	List<String> shown(String mode) {
		TaskFilter filter = new TaskFilter(new AppSettings(ctx), null);
		// The query reads filter.sortingKey and filter.listType only after both calls have run.
		filter.setModeByName(mode);
		filter.updateListType();
		// "Filter" matches the list name the task helper gives every task.
		Cursor c = db.getTasks(filter.sortingKey, filter.listType, true, "Filter", null, false, "", 0, false, -1);
		List<String> titles = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
		c.close();
		return titles;
	}

	@Test
	public void todayHoldsOpenTasksDueUpToTodayAndPostponedTheLaterOnes() {
		task("overdue", -2, "newTask");
		task("today", 0, "newTask");
		task("tomorrow", 1, "newTask");
		task("done today", 0, "completed");
		task("inactive today", 0, "inactive");
		// The completed and inactive tasks due today are left out. The overdue task comes before
		// today's.
		assertEquals(List.of("overdue", "today"), shown("Today"));
		assertEquals(List.of("tomorrow"), shown("Postponed"));
	}
}
