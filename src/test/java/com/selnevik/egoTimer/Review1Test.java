package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The review dashboard counts tasks by status, opens the list of the status tapped and shows the progress reports. */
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

	/** A weekly progress report, switched on in Settings, shows this week in the review whichever day the week starts on. */
	@Test
	public void aWeeklyProgressReportShowsThisWeekWhicheverDayTheWeekStartsOn() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // weeks counted from Monday
		try {
			EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
			db.open();
			ProgressReport pr = ProgressReport.create(Long.toString(db.insertGoal("Read", "", "goal", "", 1, 1, 0)), "goals");
			pr.actionInterval = ProgressReport.INTERVAL_WEEK;
			db.insertProgressReport(pr);
			Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
			ToDoListTest.tapOn(settings.findViewById(R.id.llPlanning));
			ToDoListTest.tapOn(settings.findViewById(R.id.chkEnableProgressReports));
			ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
			String week = "|W" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + "|";
			for (int i = 0; i < 2; i++) {
				Review1 review = Robolectric.buildActivity(Review1.class).setup().get();
				for (int w = 0; w < 40; w++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();
				String shown = SettingsTest.texts(review.findViewById(R.id.llProgressReports));
				assertTrue(shown, shown.contains("Read" + week));
				ToDoListTest.tapOn(settings.findViewById(R.id.btnCalendarStartWeek)); // Monday <-> Sunday
			}
		} finally {
			Locale.setDefault(locale);
		}
	}
}
