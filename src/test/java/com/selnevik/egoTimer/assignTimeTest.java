/*
 * Exercises the assignTime screen and two edit screens against a fresh database for each test.
 * Goals are inserted with insertGoal, some with spans built from utcDaysFromNow, and offered reads
 * the visible goal titles from the screen's two-slot rows. The first test gives time to a focus
 * goal through its button, the time picker and EditAssignedTime, then pauses and resumes the
 * screen to find the goal shown on the day. The second deletes a goal in EditGoal before opening
 * the screen. The third moves an assigned time's start late in the day and checks where its end
 * lands.
 */
package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.PlanFuture.PlanFutureTest.utcDaysFromNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimerPlus.R;

import app.util.DateTimeUtils;

/** Assigning time (a "my day" step): the goals planned for now and the focus goals are offered, a deleted goal is not; time given to one is shown on the day, beside the device calendar's appointments. */
@RunWith(RobolectricTestRunner.class)
public class assignTimeTest {

	@Before
	public void freshData() {
		freshDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * Walks each row of llWrapper and its two slots, left then right. A title counts only when its
	 * parent is visible, so a hidden slot is left out.
	 */
	static List<String> offered(assignTime a) {
		List<String> titles = new ArrayList<>();
		ViewGroup rows = a.findViewById(R.id.llWrapper);
		for (int i = 0; i < rows.getChildCount(); i++)
			for (int id : new int[] {R.id.txtGoal1, R.id.txtGoal2}) {
				TextView t = rows.getChildAt(i).findViewById(id);
				if (((View) t.getParent()).getVisibility() == View.VISIBLE) titles.add(t.getText().toString());
			}
		return titles;
	}

	@Test
	public void plannedAndFocusGoalsAreOfferedAndTimeGivenToOneIsShown() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// a focus goal (Step1_myFocus marks them with priority 3), a goal planned for this week, one planned for later, one neither
		db.insertGoal("Write thesis", "", "myGoals", "Work", 3, 1, 0);
		String planned = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Self", 0, 1, 0));
		// Two days back to five ahead contains today, so this goal counts as planned for now. The
		// next goal's span starts 30 days out, so it is not offered.
		db.insertGoalSpan(planned, utcDaysFromNow(-2), utcDaysFromNow(5), "new");
		String later = Long.toString(db.insertGoal("Run a marathon", "", "myGoals", "Sport", 0, 1, 0));
		db.insertGoalSpan(later, utcDaysFromNow(30), utcDaysFromNow(60), "new");
		// Neither a focus goal nor spanned, so it must not appear.
		db.insertGoal("Tidy the garden", "", "myGoals", "Home", 0, 1, 0);
		_CalendarTest.event(_CalendarTest.deviceCalendars("Home")[0], "Board meeting", _CalendarTest.at(0, 12, 0), null);

		// The dfNumbering extra is set to "4" here; the second test opens the screen with no
		// extras.
		Intent fromStep4 = new Intent(RuntimeEnvironment.getApplication(), assignTime.class).putExtra("dfNumbering", "4");
		ActivityController<assignTime> screen = Robolectric.buildActivity(assignTime.class, fromStep4).setup();
		assignTime a = screen.get();
		// A screen that finished during setup would offer nothing, so this is checked before rows
		// are read.
		assertFalse(a.isFinishing());
		// The exact order is asserted: the planned goal first, then the focus goal. The later and
		// unplanned goals are absent.
		assertEquals(List.of("Learn Spanish", "Write thesis"), offered(a));
		assertTrue(EditAppointmentTest.shows(a, "Board meeting"));

		// the focus goal's button, then the time picker's OK
		View button = (View) myGoalsTest.find(a.findViewById(R.id.llWrapper), TextView.class, "Write thesis").getParent();
		ToDoListTest.tap(button);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// The picker's OK starts EditAssignedTime, which does not run here. The pause and resume
		// that follow stand in for returning from it.
		assertEquals(EditAssignedTime.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(myGoalsTest.find(a.findViewById(R.id.llAppContainer), TextView.class, "Write thesis"));
	}

	@Test
	public void aGoalDeletedInEditGoalIsNoLongerOffered() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Self", 0, 1, 0));
		db.insertGoalSpan(goal, utcDaysFromNow(-2), utcDaysFromNow(5), "new");
		String kept = Long.toString(db.insertGoal("Run a marathon", "", "myGoals", "Sport", 0, 1, 0));
		db.insertGoalSpan(kept, utcDaysFromNow(-1), utcDaysFromNow(3), "new");
		EditGoal edit = Robolectric.buildActivity(EditGoal.class,
				new Intent(RuntimeEnvironment.getApplication(), EditGoal.class).putExtra("RowId", goal)).setup().get();
		ToDoListTest.tap(edit.findViewById(R.id.btnDelete));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// The dialog's OK confirms the delete, and the goal's status reads "deleted" afterwards.
		assertEquals("deleted", db.getGoalStatus(goal));

		// Opened without extras; the kept goal's span covers today, so it alone is offered.
		assignTime a = Robolectric.buildActivity(assignTime.class).setup().get();
		assertEquals(List.of("Run a marathon"), offered(a));
	}

	@Test
	public void aLateStartEndsTheAssignedTimeAtTheEndOfItsDay() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Self", 0, 1, 0));
		// Today in local form. The 9:00 to 10:00 slot is converted to UTC before storing and
		// converted back below with convertUtcDateToPattern.
		String day = DateTimeUtils.formatCurrentDate("yyyy-MM-dd", false), f = "yyyy-MM-dd HH:mm:ss";
		String row = Long.toString(db.insertAssignedTime(goal, DateTimeUtils.reformatDateStringUtc(day + " 09:00:00", f),
				DateTimeUtils.reformatDateStringUtc(day + " 10:00:00", f), "goal"));
		EditAssignedTime edit = Robolectric.buildActivity(EditAssignedTime.class,
				new Intent(RuntimeEnvironment.getApplication(), EditAssignedTime.class).putExtra("RowId", row)).setup().get();
		// start moved to 23:30 with the time picker's digits and OK
		ToDoListTest.tap(edit.findViewById(R.id.btnStartTime));
		Dialog picker = ShadowDialog.getLatestDialog();
		// Keys 2, 3, 3, 0 are tapped in order to enter 23:30.
		for (int key : new int[] {R.id.txt2, R.id.txt3, R.id.txt3, R.id.txt0}) ToDoListTest.tap(picker.findViewById(key));
		picker.findViewById(R.id.btnOK).performClick();

		Cursor c = db.getAssignedTime(row);
		// Keeping the one-hour length would end the slot at 00:30 the next day. The end is instead
		// stored as 23:59 of the same day.
		assertEquals(day + " 23:30:00", DateTimeUtils.convertUtcDateToPattern(c.getString(c.getColumnIndex("starttime")), f));
		assertEquals(day + " 23:59:00", DateTimeUtils.convertUtcDateToPattern(c.getString(c.getColumnIndex("endtime")), f));
		c.close();
	}
}
