package com.selnevik.egoTimer.Helpers;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.ToDoListTest;

/** Tasks sharing one sorting place are given one place each by the sort service; a task dragged in the list keeps its new place after the service's walk. */
@RunWith(RobolectricTestRunner.class)
public class SortingString_ServiceTest {

	@Test
	public void clashingSortPlacesAreRewrittenAsAChain() {
		Application ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		for (String t : new String[]{"a", "b", "c"}) {
			// All three tasks get the same fixed date and then the same sort place 5, so every
			// place clashes.
			long id = db.createTask(t, "", "normal", "newTask", 2, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
			db.updateTaskSorting(Long.toString(id), 5);
		}
		// onHandleWork runs synchronously here, so the renumbering is finished before the query
		// below.
		Robolectric.buildService(SortingString_Service.class).create().get()
				.onHandleWork(new Intent().putExtra("preparesortingstrings", "1"));
		Cursor c = db.getTasks("", "includeLater", false, "", "1500", false, "", -1, false,
				new AppSettings(ctx).getCloudUserId());
		// For each row, chain gains the next integer; for 3 rows it becomes {1,2,3}. places is a
		// set, so a duplicate place shrinks it and the comparison fails. A gap or a different
		// start also breaks equality.
		TreeSet<Integer> places = new TreeSet<>(), chain = new TreeSet<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			places.add(c.getInt(c.getColumnIndexOrThrow("sortingString")));
			chain.add(chain.size() + 1);
		}
		c.close();
		assertEquals(chain, places);
		// Guards against a short or empty cursor, where both sets could match without the three
		// created tasks being checked.
		assertTrue(places.size() >= 3);
	}

	/** Open tasks of all lists and days, in the order the lists show them. */
	static List<String> allOpen(EgoTimerDatabase db, Application ctx) {
		List<String> titles = new ArrayList<>();
		// The "opentasks" filter with a null value where the first test passes "1500" covers all
		// lists and days, as the method comment states.
		Cursor c = db.getTasks("", "opentasks", false, "", null, false, "", -1, false, new AppSettings(ctx).getCloudUserId());
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
		c.close();
		return titles;
	}

	/** A long press lifts the row, which is dropped on the other; then the walk the drop queues for this service runs. */
	static void drag(ToDoList a, EgoTimerDatabase db, String title, String onto) {
		List<String> shown = ToDoListTest.shown(a);
		// The index in the visible titles is used as the adapter position for the long-click and
		// for the row id.
		int from = shown.indexOf(title);
		String moved = Long.toString(a.listView.getItemIdAtPosition(from));
		View lifted = ToDoListTest.row(a, title);
		// The listener must return true, meaning it took the long press and started lifting the
		// row.
		assertTrue(a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, lifted, from, Long.parseLong(moved)));
		// One pixel below the target row's top, so the drop lands on that row and not on the one
		// above.
		int y = ToDoListTest.row(a, onto).getTop() + 1;
		long t = SystemClock.uptimeMillis();
		// A MOVE to the target followed by an UP there completes the drop.
		a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 240, y, 0));
		a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, y, 0));
		// The walk that the drop queues is not run by the test environment, so the service is run
		// here with the moved row id and the sort number the drop stored.
		Robolectric.buildService(SortingString_Service.class).create().get().onHandleWork(new Intent()
				.putExtra("task_rowId", moved).putExtra("sortingint", db.getTaskSortingNumber(moved)));
		// Reloads the list from the database, so the next assertions see stored order rather than
		// the drag's on-screen state.
		a.refreshTasks(false, false);
	}

	@Test
	public void aTaskDraggedInTheListKeepsItsPlaceAfterTheWalkAndOtherDaysKeepTheirs() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		String nextWeek = DateTimeUtils.addDaysToDate(7, DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true),
				"yyyy-MM-dd HH:mm:ss");
		// Created before the list opens; it does not appear in today's visible list but does
		// appear first in allOpen, and must keep that place through both drags.
		db.createTask("next week", "", "Dump", "newTask", 1, "Work", "", "x", "", "", "", nextWeek, false);
		ToDoList a = ToDoListTest.open();
		ToDoListTest.addTask(a, "one");
		ToDoListTest.addTask(a, "two");
		ToDoListTest.addTask(a, "three");
		assertEquals(List.of("one", "two", "three"), ToDoListTest.shown(a));

		// Dropping "three" on "one" puts it first: one, two, three becomes three, one, two.
		drag(a, db, "three", "one");
		assertEquals(List.of("three", "one", "two"), ToDoListTest.shown(a));
		assertEquals(List.of("next week", "three", "one", "two"), allOpen(db, ctx));
		// Dropping "three" on "two" now puts it last, giving one, two, three again.
		drag(a, db, "three", "two");
		assertEquals(List.of("one", "two", "three"), ToDoListTest.shown(a));
		assertEquals(List.of("next week", "one", "two", "three"), allOpen(db, ctx));
	}
}
