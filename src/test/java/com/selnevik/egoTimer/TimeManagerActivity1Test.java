package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.AttachmentManagerTest;
import app.util.AppSettings;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimerPlus.R;

/** The Focus home: the get-started panel while there is no goal, else its Plan, Focus and Review tabs, whose buttons open their screens. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerActivity1Test {

	@Test
	public void getStartedPanelWithoutGoalsElseThreeTabsEachWithItsPage() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// Marking every goal deleted means no goal is present when the first activity is built.
		db.markGoalsDeleted();
		TimeManagerActivity1 first = Robolectric.buildActivity(TimeManagerActivity1.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.llGetStarted).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.pagerHolder).getVisibility());

		// A second activity is built after the insert, so its choice between panel and pager is
		// made with the goal present.
		db.insertGoal("Learn Spanish", "", "myGoals", "Sport", 0, 1, 0);
		TimeManagerActivity1 a = Robolectric.buildActivity(TimeManagerActivity1.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pagerHolder).getVisibility());
		PagerAdapter tabs = a.pager.getAdapter();
		assertEquals(3, tabs.getCount());
		Class<?>[] pages = {PlanFragment.class, FocusFragment.class, ReviewFragment.class};
		String[] titles = {"Plan", "FOCUS", "Review"};
		View[] pageViews = new View[3];
		for (int i = 0; i < 3; i++) {
			// Each page is selected without animation and the looper is idled so its fragment
			// exists with a view. The fragment is then found by its exact class among the
			// manager's fragments.
			a.pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], tabs.getPageTitle(i));
			Fragment page = null;
			for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == pages[i]) page = f;
			assertNotNull(page.getView());
			pageViews[i] = page.getView();
		}
		// The Plan page opens the goals and the timeline planner; the Review page the review.
		ToDoListTest.tap(pageViews[0].findViewById(R.id.btnGoals));
		assertEquals(myGoals.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ToDoListTest.tap(pageViews[0].findViewById(R.id.btnPlanFuture));
		assertEquals(PlanFuture.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The Review page's first child is tapped, and it must start Review1.
		ToDoListTest.tap(((ViewGroup) pageViews[2]).getChildAt(0));
		assertEquals(Review1.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the screen's main menu with its button and taps the menu row that shows the label; returns the screen it starts. */
	static String menuEntry(Activity a, String label) {
		while (shadowOf(a).getNextStartedActivity() != null) ;
		// Activities started earlier are drained first, so the intent read after the tap is the
		// one this row started.
		ToDoListTest.tap(a.findViewById(R.id.imgMainMenu));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMainMenu).getVisibility());
		View lbl = AttachmentManagerTest.find(a.findViewById(R.id.llMainMenu), label);
		ToDoListTest.tapOn(lbl);
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void mainMenusOpenAndTheirRowsStartTheirScreens() {
		Activity home = Robolectric.buildActivity(TimeManagerActivity1.class).setup().get();
		assertEquals(Settings.class.getName(), menuEntry(home, "Settings"));
		assertEquals(More.class.getName(), menuEntry(home, "More"));
		// The calendar is given window focus before its menu is opened.
		Activity calendar = Robolectric.buildActivity(_Calendar.class).setup().windowFocusChanged(true).get();
		assertEquals(More.class.getName(), menuEntry(calendar, "More"));
		assertEquals(Settings.class.getName(), menuEntry(Robolectric.buildActivity(Notes.class).setup().get(), "Settings"));
		assertEquals(Settings.class.getName(), menuEntry(Robolectric.buildActivity(myGoals.class).setup().get(), "Settings"));
		// a tablet's top bar sets its buttons' margins in their RelativeLayout
		new AppSettings(home).setTablet(true);
		// The tablet setting is written before the home is built again, so this build uses the
		// tablet top bar.
		assertEquals(More.class.getName(), menuEntry(Robolectric.buildActivity(TimeManagerActivity1.class).setup().get(), "More"));
	}
}
