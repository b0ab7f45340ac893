/*
 * Robolectric tests for progress reports. A report made through CreateProgressReport is found by
 * its goal and opened in ProgressOverview. For each interval, the report's start is set through
 * the overview's date picker, and its first cell is marked and must stay marked after reopening.
 * Reports begun in mid-June of last year must end at the current week or month, and isActive must
 * follow the goal's status. The overview builds its periods in a background task, so each check
 * after opening waits in settle. firstCell and lastCell find cells, taken as view groups of a
 * label and a checkbox image.
 */
package com.selnevik.egoTimer.ProgressReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudAccountTest;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** A progress report created for a goal is stored and shown in the progress overview. */
@RunWith(RobolectricTestRunner.class)
public class ProgressReportTest {

	/** Waits until the overview's background load has finished (it shows its periods as they are built). */
	static void settle(Activity overview) throws InterruptedException {
		// The task is read once; the loop then polls its status, idling the looper so its
		// callbacks run, for up to 250 rounds of 20 ms (about five seconds), and ends without
		// failing if it never finishes.
		ProgressOverview.LoadReportTask load = ((ProgressOverview) overview).loadTask;
		for (int i = 0; i < 250 && load.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs whatever the task posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aReportCreatedForAGoalShowsInTheOverview() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		String goal = Long.toString(db.insertGoal("Run more", "", "goal", "", 1, 1, 0));

		Intent create = new Intent().putExtra(CreateProgressReport.PARENT_TABLE_TYPE, "goals")
				.putExtra(CreateProgressReport.PARENT_ROWID, goal);
		Activity c = Robolectric.buildActivity(CreateProgressReport.class, create).setup().get();
		((EditText) c.findViewById(R.id.editTextDescription)).setText("Run three times");
		((EditText) c.findViewById(R.id.editTextNumber)).setText("3");
		View submit = c.findViewById(R.id.btnSubmit);
		// A down and up pair is dispatched instead of performClick, so the button's touch handling
		// is what submits the report.
		submit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		submit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		// The report is found by the same goal row id and "goals" parent type that were passed in
		// the intent extras.
		Cursor reports = db.getProgressReportsByParent(goal, "goals");
		assertEquals(1, reports.getCount());
		reports.moveToFirst();
		// The report's _id is the key ProgressOverview takes through EXTRA_REPORT_ROWID.
		String id = reports.getString(reports.getColumnIndex("_id"));

		Intent open = new Intent().putExtra(ProgressOverview.EXTRA_REPORT_ROWID, id);
		Activity overview = Robolectric.buildActivity(ProgressOverview.class, open).setup().get();
		settle(overview);
		assertEquals("Run more", ((TextView) overview.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(((ViewGroup) overview.findViewById(R.id.llContainer)).getChildCount() > 0);
	}

	@Test
	public void everyIntervalShowsItsPeriods() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		String goal = Long.toString(db.insertGoal("Read", "", "goal", "", 1, 1, 0));
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -2); // the first months of a report that starts two months back keep their marks
		for (String interval : new String[] {ProgressReport.INTERVAL_DAY, ProgressReport.INTERVAL_WEEK,
				ProgressReport.INTERVAL_MONTH, ProgressReport.INTERVAL_YEAR}) {
			ProgressReport pr = ProgressReport.create(goal, "goals");
			pr.actionInterval = interval;
			long id = db.insertProgressReport(pr);
			Intent open = new Intent().putExtra(ProgressOverview.EXTRA_REPORT_ROWID, Long.toString(id));
			Activity overview = Robolectric.buildActivity(ProgressOverview.class, open).setup().get();
			// The start date is changed through the overview's own picker; the overview is then
			// built again so it loads the stored date rather than the one it opened with.
			CloudAccountTest.tap(overview.findViewById(R.id.txtStartDate));
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			overview = Robolectric.buildActivity(ProgressOverview.class, open).setup().get();
			settle(overview);
			assertTrue(interval, ((ViewGroup) overview.findViewById(R.id.llContainer)).getChildCount() > 0);
			CloudAccountTest.tap(firstCell(overview.findViewById(R.id.llContainer))); // the first cell shown is marked, and kept when the overview opens again
			overview = Robolectric.buildActivity(ProgressOverview.class, open).setup().get();
			settle(overview);
			// Child 1 of a cell is its checkbox image; the resource it was created from tells
			// checked from unchecked.
			ImageView mark = (ImageView) firstCell(overview.findViewById(R.id.llContainer)).getChildAt(1);
			assertEquals(interval, R.drawable.checkbox_black_checked, shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
	}

	/** A report started last year runs through this year up to today: the last cell shown is this week's or this month's. */
	@Test
	public void aReportStartedLastYearEndsAtThisPeriod() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		String goal = Long.toString(db.insertGoal("Walk", "", "goal", "", 1, 1, 0));
		Calendar today = Calendar.getInstance();
		Calendar week = (Calendar) today.clone();
		// Trace: on a Wednesday DAY_OF_WEEK is 4, and (4 + 5) % 7 = 2 goes back two days to
		// Monday. On a Sunday (1 + 5) % 7 = 6 goes back to the Monday before, and on a Monday it
		// is 0.
		week.add(Calendar.DATE, -((week.get(Calendar.DAY_OF_WEEK) + 5) % 7)); // weeks start on Monday unless Settings say Sunday
		// The expected labels are "W" plus that Monday's week number, and the short month name in
		// the default locale; they are compared with child 0 of the last cell.
		String[][] cases = { { ProgressReport.INTERVAL_WEEK, "W" + week.get(Calendar.WEEK_OF_YEAR) },
				{ ProgressReport.INTERVAL_MONTH, new SimpleDateFormat("MMM").format(today.getTime()) } };
		for (String[] c : cases) {
			ProgressReport pr = ProgressReport.create(goal, "goals");
			pr.actionInterval = c[0];
			// A start in mid-June of last year makes the report run across the turn of the year.
			pr.startDate = (today.get(Calendar.YEAR) - 1) + "-06-15 12:00:00";
			Intent open = new Intent().putExtra(ProgressOverview.EXTRA_REPORT_ROWID, Long.toString(db.insertProgressReport(pr)));
			Activity overview = Robolectric.buildActivity(ProgressOverview.class, open).setup().get();
			settle(overview);
			ViewGroup last = lastCell(overview.findViewById(R.id.llContainer));
			assertEquals(c[0], c[1], ((TextView) last.getChildAt(0)).getText().toString());
		}
	}

	/** The first cell shown: its date label and its checkbox. */
	static ViewGroup firstCell(View v) {
		// Hidden views and views that are not groups return null, so only a visible group can be a
		// cell or hold one.
		if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) return null;
		ViewGroup g = (ViewGroup) v;
		// A group with exactly two children, the second an ImageView, is taken as a cell; any
		// other group is searched child by child in order.
		if (g.getChildCount() == 2 && g.getChildAt(1) instanceof ImageView) return g;
		for (int i = 0; i < g.getChildCount(); i++) {
			ViewGroup cell = firstCell(g.getChildAt(i));
			if (cell != null) return cell;
		}
		return null;
	}

	/** The last cell shown. */
	static ViewGroup lastCell(View v) {
		if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) return null;
		ViewGroup g = (ViewGroup) v;
		if (g.getChildCount() == 2 && g.getChildAt(1) instanceof ImageView) return g;
		// The same test as firstCell, but children are walked from the last backwards, so the cell
		// returned is the last visible one in layout order.
		for (int i = g.getChildCount() - 1; i >= 0; i--) {
			ViewGroup cell = lastCell(g.getChildAt(i));
			if (cell != null) return cell;
		}
		return null;
	}

	@Test
	public void aReportIsActiveOnlyWhileItsGoalIsOpen() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		String goal = Long.toString(db.insertGoal("Swim", "", "goal", "", 1, 1, 0));
		ProgressReport pr = ProgressReport.create(goal, "goals");
		// The same report object turns inactive once its goal is marked completed, so isActive
		// reads the goal's state through the database passed in each call.
		assertTrue(pr.isActive(db));
		db.updateGoalStatus2(goal, "completed");
		assertEquals(false, pr.isActive(db));
	}
}
