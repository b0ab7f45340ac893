package com.selnevik.egoTimer.PlanFuture;

import static com.selnevik.egoTimer.ToDoListTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The timeline planner's buttons: zoom in and out, add a goal span, choose the range, each on its first tap. */
@RunWith(RobolectricTestRunner.class)
public class PlanFutureTest {

	/** Waits until the timeline shows a range other than the given number of days, and returns its days. */
	static int loaded(PlanFuture a, int before) throws InterruptedException {
		for (int i = 0; i < 200 && a.presenter.state.getDayCount() == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a.presenter.state.getDayCount();
	}

	@Test
	public void zoomAddAndRangeButtonsActOnTheFirstTap() throws Exception {
		PlanFuture a = Robolectric.buildActivity(PlanFuture.class).setup().windowFocusChanged(true).get();
		int days = loaded(a, 0);
		tapOn(a.findViewById(R.id.btnZoomIn));
		int zoomedIn = loaded(a, days);
		assertTrue(days + " -> " + zoomedIn, zoomedIn < days);
		tapOn(a.findViewById(R.id.btnZoomOut));
		assertTrue(loaded(a, zoomedIn) > zoomedIn);

		tapOn(a.findViewById(R.id.btnAdd));
		assertEquals(myGoals_SelectGoal.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		tapOn(a.findViewById(R.id.btnSelectRange));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
