/*
 * Robolectric tests for the Review1 dashboard. Task counts are read before and after tasks are
 * added, and compared as differences. The inactive list and the completed list are opened from the
 * dashboard, and a completed task is deleted through the completed list's menu. The inactive
 * button and the goals section are checked after the same screen comes back through pause, stop,
 * restart and resume. A weekly report's current week is marked and checked against the week start
 * chosen in Settings.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The review dashboard counts tasks by status, opens the list of the status tapped and shows the progress reports. */
@RunWith(RobolectricTestRunner.class)
public class Review1Test {

	static long task(EgoTimerDatabase db, String title) {
		// Each call adds a "newTask" in the "Unsorted" list with a fixed 2020 date; only the title
		// varies, and the returned row id lets a test change its status.
		return db.createTask(title, "", "", "newTask", 1, "Unsorted", "", "", "", "", "", "2020-01-01 10:00:00", false);
	}

	static String count(Review1 review, int id) {
		return ((TextView) review.findViewById(id)).getText().toString();
	}

	@Test
	public void countsTasksByStatusAndOpensTheInactiveList() {
		Review1 before = Robolectric.buildActivity(Review1.class).setup().get();
		assertEquals("Review", count(before, R.id.txtTitle)); // the screen's name heads it
		// Counts are read first because tasks may already be stored, so the checks compare
		// differences: open goes from n to n + 2.
		int open = Integer.parseInt(count(before, R.id.txtNrTasksOpen));
		int completed = Integer.parseInt(count(before, R.id.txtNrTasksCompleted));
		int inactive = Integer.parseInt(count(before, R.id.txtNrTasksInactive));
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		task(db, "Open one");
		task(db, "Open two");
		// One task is completed and one made inactive, so each counter moves: open by two,
		// completed by one, inactive by one.
		db.completeTask(Long.toString(task(db, "Done")));
		db.updateTaskStatus(Long.toString(task(db, "Later")), "inactive");

		// A fresh screen is built so its counts are taken after the inserts.
		Review1 review = Robolectric.buildActivity(Review1.class).setup().get();
		assertEquals(Integer.toString(open + 2), count(review, R.id.txtNrTasksOpen));
		assertEquals(Integer.toString(completed + 1), count(review, R.id.txtNrTasksCompleted));
		assertEquals(Integer.toString(inactive + 1), count(review, R.id.txtNrTasksInactive));

		review.findViewById(R.id.llInactiveTasks).performClick();
		Intent next = shadowOf(review).getNextStartedActivity();
		assertEquals(InactiveTasks.class.getName(), next.getComponent().getClassName());
	}

	/** The inactive button, hidden while no task is inactive, shows once a task is made inactive and the review is back in front. */
	@Test
	public void theInactiveButtonShowsOnReturnOnceATaskIsInactive() {
		ActivityController<Review1> shown = Robolectric.buildActivity(Review1.class).setup();
		Review1 review = shown.get();
		assertEquals(View.GONE, review.findViewById(R.id.llInactiveTasks).getVisibility());
		shown.pause().stop();
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.updateTaskStatus(Long.toString(task(db, "Later")), "inactive");
		// The same review object is kept and only its lifecycle stepped, so the count of "1" and
		// the visible button must come from the restart, start and resume path.
		shown.restart().start().resume();
		assertEquals("1", count(review, R.id.txtNrTasksInactive));
		assertEquals(View.VISIBLE, review.findViewById(R.id.llInactiveTasks).getVisibility());
	}

	/** Goals are hidden while Settings hold the simple mode and show again once they hold the normal mode, each on return to the review. */
	@Test
	public void theGoalsShowAgainOnReturnFromSettingsOutOfSimpleMode() {
		ActivityController<Review1> shown = Robolectric.buildActivity(Review1.class).setup();
		Review1 review = shown.get();
		// Simple mode comes first and normal second, so the second pass checks that the goals come
		// back, not just that they hide.
		for (int mode : new int[] { R.id.radioModeSimple, R.id.radioModeNormal }) {
			shadowOf(review).clickMenuItem(R.id.Settings);
			Intent open = shadowOf(review).getNextStartedActivity();
			// The review is stopped while Settings runs, and then restarted after Settings
			// finishes, which reaches its return path.
			shown.pause().stop();
			Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
			// The General section is opened first so that the mode radio buttons can be tapped.
			ToDoListTest.tapOn(settings.findViewById(R.id.llGeneral));
			ToDoListTest.tapOn(settings.findViewById(mode));
			settings.finish();
			shown.restart().start().resume();
			assertEquals(mode == R.id.radioModeSimple ? View.GONE : View.VISIBLE, review.findViewById(R.id.llGoals).getVisibility());
		}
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
		// OK in the confirm dialog carries out the deletion; the task row is kept with status
		// deleted_forever, as the read below shows.
		ToDoListTest.tapOn(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
		Cursor c = db.getTaskById(done);
		assertEquals("deleted_forever", c.getString(c.getColumnIndex("status")));
		c.close();
	}

	/** Tapping this week of a weekly progress report in the review marks the week that starts on the day chosen in Settings. */
	@Test
	public void aWeeklyProgressReportMarksTheWeekThatStartsOnTheDayChosenInSettings() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ToDoListTest.tapOn(settings.findViewById(R.id.llPlanning));
		ToDoListTest.tapOn(settings.findViewById(R.id.chkEnableProgressReports));
		ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
		// Two rounds: one with the week start as the button first shows it, and one with the other
		// day after the toggle at the loop's end.
		for (int i = 0; i < 2; i++) {
			TextView startDay = settings.findViewById(R.id.btnCalendarStartWeek);
			// The week's first day comes from the button label: Monday if it reads the Monday
			// string, Sunday otherwise.
			int first = startDay.getText().equals(settings.getString(R.string.Monday)) ? Calendar.MONDAY : Calendar.SUNDAY;
			String goal = Long.toString(db.insertGoal("Read", "", "goal", "", 1, 1, 0));
			ProgressReport pr = ProgressReport.create(goal, "goals");
			pr.actionInterval = ProgressReport.INTERVAL_WEEK;
			pr.startDate = "2020-01-01 00:00:00"; // all four weeks shown are open to marks
			String report = Long.toString(db.insertProgressReport(pr));
			Review1 review = Robolectric.buildActivity(Review1.class).setup().get();
			// Waits up to about five seconds for the review's report loader to finish before
			// reading the report views.
			for (int w = 0; w < 250 && review.reportLoader.getStatus() != AsyncTask.Status.FINISHED; w++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
			ViewGroup shown = review.findViewById(R.id.llProgressReports);
			ViewGroup weeks = (ViewGroup) shown.getChildAt(shown.getChildCount() - 2); // card, weeks, divider
			ToDoListTest.tapOn(weeks.getChildAt(weeks.getChildCount() - 1)); // this week
			Calendar weekStart = Calendar.getInstance();
			// Trace on a Wednesday (4): with Monday (2) first, (4 - 2 + 7) % 7 = 2 days back; with
			// Sunday (1) first, (4 - 1 + 7) % 7 = 3 days back; on the first day itself, 0.
			weekStart.add(Calendar.DATE, -((weekStart.get(Calendar.DAY_OF_WEEK) - first + 7) % 7));
			String day = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US).format(weekStart.getTime());
			// The mark is looked up as a progress item of this report on exactly the week's start
			// date at midnight, and exactly one must exist.
			assertEquals(startDay.getText() + " " + day, 1, db.getProgressItemsInRange(report, day, day).getCount());
			db.updateGoalStatus2(goal, "completed"); // its report leaves the review; the other week start gets a fresh one
			ToDoListTest.tapOn(startDay); // Monday <-> Sunday
		}
	}
}
