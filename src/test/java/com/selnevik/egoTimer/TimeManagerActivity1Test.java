package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimerPlus.R;

/** The Focus home: the get-started panel while there is no goal, else its Plan, Focus and Review tabs. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerActivity1Test {

	@Test
	public void getStartedPanelWithoutGoalsElseThreeTabsEachWithItsPage() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		db.markGoalsDeleted();
		TimeManagerActivity1 first = Robolectric.buildActivity(TimeManagerActivity1.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.llGetStarted).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.pagerHolder).getVisibility());

		db.insertGoal("Learn Spanish", "", "myGoals", "Sport", 0, 1, 0);
		TimeManagerActivity1 a = Robolectric.buildActivity(TimeManagerActivity1.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pagerHolder).getVisibility());
		PagerAdapter tabs = a.pager.getAdapter();
		assertEquals(3, tabs.getCount());
		Class<?>[] pages = {PlanFragment.class, FocusFragment.class, ReviewFragment.class};
		String[] titles = {"Plan", "Focus Caps", "Review"};
		for (int i = 0; i < 3; i++) {
			a.pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], tabs.getPageTitle(i));
			Fragment page = null;
			for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == pages[i]) page = f;
			assertNotNull(page.getView());
		}
	}
}
