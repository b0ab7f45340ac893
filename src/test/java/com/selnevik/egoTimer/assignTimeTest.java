package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimerPlus.R;

/** Assigning time (a "my day" step): the goals planned for now and the focus goals are offered; time given to one is shown on the day. */
@RunWith(RobolectricTestRunner.class)
public class assignTimeTest {

	static String utcDaysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
	}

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
	public void plannedAndFocusGoalsAreOfferedAndTimeGivenToOneIsShown() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// a focus goal (Step1_myFocus marks them with priority 3), a goal planned for this week, one planned for later, one neither
		db.insertGoal("Write thesis", "", "myGoals", "Work", 3, 1, 0);
		String planned = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Self", 0, 1, 0));
		db.insertGoalSpan(planned, utcDaysFromNow(-2), utcDaysFromNow(5), "new");
		String later = Long.toString(db.insertGoal("Run a marathon", "", "myGoals", "Sport", 0, 1, 0));
		db.insertGoalSpan(later, utcDaysFromNow(30), utcDaysFromNow(60), "new");
		db.insertGoal("Tidy the garden", "", "myGoals", "Home", 0, 1, 0);

		Intent fromStep4 = new Intent(RuntimeEnvironment.getApplication(), assignTime.class).putExtra("dfNumbering", "4");
		ActivityController<assignTime> screen = Robolectric.buildActivity(assignTime.class, fromStep4).setup();
		assignTime a = screen.get();
		assertFalse(a.isFinishing());
		assertEquals(List.of("Learn Spanish", "Write thesis"), offered(a));

		// the focus goal's button, then the time picker's OK
		View button = (View) myGoalsTest.find(a.findViewById(R.id.llWrapper), TextView.class, "Write thesis").getParent();
		ToDoListTest.tap(button);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertEquals(EditAssignedTime.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(myGoalsTest.find(a.findViewById(R.id.llAppContainer), TextView.class, "Write thesis"));
	}
}
