package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.selnevik.egoTimer.Cloud.CloudAccountTest;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import app.util.DateTimeUtils;

/** The task list: the adder bar stores and lists a task, a tap opens it in EditTask; the batch bar completes, postpones, deletes and inactivates; a timer started on a row stops the one running on a row out of view; an appointment converted to a task is listed; a task dated tomorrow shows Tomorrow in its row. */
@RunWith(RobolectricTestRunner.class)
public class ToDoListTest {

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the view into sight and taps the window where it shows, as a finger does: the touch reaches whatever holds that spot. */
	public static void tapOn(View v) {
		View root = v.getRootView();
		for (int i = 0; i < 2; i++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// as a finger lifts, the screen moves on: a smooth scroll the tap started (250 ms) ends before the next tap,
		// else the next touch only stops it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	public static ToDoList open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ToDoList.class).putExtra("TasksShown", "Today");
		return Robolectric.buildActivity(ToDoList.class, i).setup().get();
	}

	/** The titles the list shows, in order. */
	public static List<String> shown(ToDoList a) {
		List<String> titles = new ArrayList<>();
		Cursor c = a.cursor;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) titles.add(c.getString(a.columns.title));
		return titles;
	}

	static String status(ToDoList a, String id) {
		Cursor c = a.database.getTaskById(id);
		String s = c.getString(c.getColumnIndex("status"));
		c.close();
		return s;
	}

	/** The row view that shows this title (scrolled into view and laid out). */
	public static View row(ToDoList a, String title) {
		int pos = shown(a).indexOf(title);
		a.listView.setSelection(pos);
		a.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		a.listView.layout(0, 0, 480, 2000);
		return a.listView.getChildAt(pos - a.listView.getFirstVisiblePosition());
	}

	/** Types a title into the adder and taps its add button, as a user does; waits for the list to show it. */
	public static String addTask(ToDoList a, String title) throws InterruptedException {
		View add = a.findViewById(R.id.btnAdd);
		if (!a.adder.isOpen) tap(add);
		a.adder.editText.setText(title);
		tap(add);
		for (int i = 0; i < 100 && !shown(a).contains(title); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a.lastTaskRowId;
	}

	@Test
	public void adderStoresAndListsATaskThatOpensOnTapButRefusesAnEmptyTitle() throws Exception {
		ToDoList a = open();
		String id = addTask(a, "Buy oat milk");
		assertEquals("Buy oat milk", a.database.getTaskTitle(id));
		assertTrue(shown(a).contains("Buy oat milk"));
		int count = shown(a).size();
		int pos = shown(a).indexOf("Buy oat milk");
		a.listView.performItemClick(row(a, "Buy oat milk"), pos, a.listView.getItemIdAtPosition(pos));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("RowId"));

		tap(a.findViewById(R.id.btnAdd));
		a.adder.editText.setText("");
		tap(a.findViewById(R.id.btnAdd));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		a.refreshTasks(false, false);
		assertEquals(count, shown(a).size());
	}

	@Test
	public void batchBarCompletesPostponesDeletesAndInactivatesTheSelectedRows() throws Exception {
		ToDoList a = open();
		String[] ids = {addTask(a, "batch one"), addTask(a, "batch two"), addTask(a, "batch three"), addTask(a, "batch four")};
		int[] bar = {R.id.btnSetCompleted, R.id.btnPostpone, R.id.btnDelete, R.id.btnSetInactive};
		String[] expected = {"completed", "Later", "deleted", "inactive"};
		for (int k = 0; k < 4; k++) {
			tap(row(a, new String[] {"batch one", "batch two", "batch three", "batch four"}[k]).findViewById(41));
			assertEquals(View.VISIBLE, a.findViewById(R.id.llActionButtons).getVisibility());
			a.findViewById(bar[k]).performClick();
			assertEquals(expected[k], status(a, ids[k]));
			assertEquals(View.GONE, a.findViewById(R.id.llActionButtons).getVisibility());
		}
		List<String> left = shown(a);
		assertTrue(left.contains("batch two") && !left.contains("batch one") && !left.contains("batch three") && !left.contains("batch four"));
	}

	/** A timer started on one row stops the timer running on another row, also when that row is scrolled out of view: its alarm is cancelled. */
	@Test
	public void startingATimerStopsTheOneRunningOnARowScrolledOutOfView() throws Exception {
		CloudAccountTest.freshDatabase(RuntimeEnvironment.getApplication());
		ToDoList a = open();
		for (int i = 1; i <= 40; i++)
			a.database.createTask("focus " + i, "", "", "Now", 1, "", "", "", "", "", "",
					DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true), false);
		a.refreshTasks(false, false);
		List<String> titles = shown(a);
		String first = titles.get(0), last = titles.get(titles.size() - 1), firstId = Long.toString(a.listView.getItemIdAtPosition(0));

		tap(row(a, first).findViewById(34)); // the status icon opens the timer
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStop).performClick();
		assertEquals("TimerStarted", status(a, firstId));
		tap(row(a, last).findViewById(34));
		assertTrue(a.listView.getFirstVisiblePosition() > 0); // the first row is out of view
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStop).performClick();

		AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals("TimerStopped", status(a, firstId));
	}

	@Test
	public void tappingAListNameInTheListPanelShowsItsTasks() {
		ToDoList a = open();
		a.database.createTask("Buy apples", "", "", "newTask", 1, "Groceries", "", "", "", "", "", "2020-01-01 10:00:00", false);
		a.findViewById(R.id.btnCategory).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View name = app.ui.AttachmentManagerTest.find(a.findViewById(R.id.llListContainer), "Groceries");
		tapOn(name);
		assertEquals("Groceries", a.filter.filterText);
		assertEquals(java.util.Collections.singletonList("Buy apples"), shown(a));
	}

	@Test
	public void anAppointmentConvertedToATaskIsListed() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String instance = Long.toString(db.insertRepeatingAppointment("1", "2025-06-02 09:00:00", "2025-06-02 10:00:00",
				"", "Dentist", "#ff0000", "#ffffff", "2025-06-01 08:00:00"));
		String task = new AppController(RuntimeEnvironment.getApplication()).convertAppointmentToTask(instance, "1");
		ToDoList a = open();
		assertTrue(shown(a).contains("Dentist"));
		assertEquals("Dentist", a.database.getTaskTitle(task));
		assertEquals(0, db.getConvertibleAppointment(instance).getCount());
	}

	@Test
	public void aTaskDatedTomorrowShowsTomorrowInItsRow() {
		Calendar noonTomorrow = Calendar.getInstance();
		noonTomorrow.add(Calendar.DATE, 1);
		noonTomorrow.set(Calendar.HOUR_OF_DAY, 12);
		noonTomorrow.set(Calendar.MINUTE, 0);
		noonTomorrow.set(Calendar.SECOND, 0);
		String utc = DateTimeUtils.reformatDateStringUtc(
				DateTimeUtils.formatCalendar(noonTomorrow, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
		ToDoList a = open();
		a.database.createTask("Call the bank", "", "", "newTask", 1, "Errands", "", "", "", "", "", utc, false);
		a.findViewById(R.id.btnCategory).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tapOn(app.ui.AttachmentManagerTest.find(a.findViewById(R.id.llListContainer), "Errands"));
		TextView label = row(a, "Call the bank").findViewById(33);
		assertEquals(a.getString(R.string.Tomorrow), label.getText().toString());
	}
}
