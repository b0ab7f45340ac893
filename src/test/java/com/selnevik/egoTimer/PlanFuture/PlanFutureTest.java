package com.selnevik.egoTimer.PlanFuture;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.ToDoListTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimerPlus.R;

/** The timeline planner draws a goal's span in its month, a long press and drag moves it to other dates, after a zoom its end handle resizes it, a span picked up and let go keeps its dates, and one moved by part of a day keeps its length; a second drag moves the years on from where the first left them; the timeline fits the window; its buttons (zoom in and out, add a goal span, choose the range) act on their first tap. */
@RunWith(RobolectricTestRunner.class)
public class PlanFutureTest {

	@Before
	public void freshData() {
		freshDatabase(RuntimeEnvironment.getApplication());
	}

	public static String utcDaysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
	}

	static String spanStart(EgoTimerDatabase db, String span) {
		return spanColumn(db, span, "dateGT");
	}

	static String spanColumn(EgoTimerDatabase db, String span, String column) {
		Cursor c = db.getGoalSpan(span);
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	/** Waits until the timeline and its spans are drawn. */
	static void drawn(PlanFuture a) throws InterruptedException {
		for (int i = 0; i < 150 && (a.renderer.rows == null || a.renderer.rows.isEmpty() || a.renderer.rows.get(0).getCheckView().getParent() == null
				|| a.renderer.loaded); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the timeline shows a range other than the given number of days, and returns its days. */
	static int loaded(PlanFuture a, int before) throws InterruptedException {
		for (int i = 0; i < 200 && (a.presenter.state.getDayCount() == before || a.renderer.loaded); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a.presenter.state.getDayCount();
	}

	@Test
	public void aGoalSpanIsDrawnAndALongPressDragMovesIt() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Sport", 0, 1, 0));
		String span = Long.toString(db.insertGoalSpan(goal, utcDaysFromNow(-3), utcDaysFromNow(10), "new"));
		String start = spanStart(db, span);

		PlanFuture a = Robolectric.buildActivity(PlanFuture.class).setup().get();
		drawn(a);
		assertEquals(1, a.renderer.rows.size());
		PlanFutureEntry drawn = a.renderer.rows.get(0);
		assertEquals(span, drawn.title);
		TextView label = (TextView) drawn.getCheckView();
		assertEquals(a.renderer.container, label.getParent());
		assertEquals("Learn Spanish", label.getText().toString());

		PlanFutureHolder holder = (PlanFutureHolder) a.renderer.container;
		float x = label.getLeft() + 2, y = label.getTop() + 2;
		long t = SystemClock.uptimeMillis();
		holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		holder.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x - 100, y, 0));
		// dragged to the left: the span starts earlier
		assertTrue(spanStart(db, span).compareTo(start) < 0);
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

	/** Lays the screen out and puts a finger on the view's centre, holds it, moves it by each dx in turn and lifts it. */
	static void press(View v, long holdMs, float... dxs) {
		View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		float dx = 0;
		for (float d : dxs)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 100, MotionEvent.ACTION_MOVE, x + (dx = d), y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 200, MotionEvent.ACTION_UP, x + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void afterAZoomASpanIsResizedByDraggingItsEndHandle() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Sport", 0, 1, 0));
		String span = Long.toString(db.insertGoalSpan(goal, utcDaysFromNow(2), utcDaysFromNow(8), "new"));
		String end = spanColumn(db, span, "enddate");

		PlanFuture a = Robolectric.buildActivity(PlanFuture.class).setup().windowFocusChanged(true).get();
		int days = loaded(a, 0);
		tapOn(a.findViewById(R.id.btnZoomOut));
		loaded(a, days);
		drawn(a);

		// a long press on the span shows its handles; the end handle is then dragged to the right
		press(a.renderer.rows.get(0).getCheckView(), 400, 0);
		View handle = a.presenter.appMover.endHandle;
		assertTrue(handle.isShown());
		press(handle, 0, 60);
		// the span ends later
		assertTrue(end + " -> " + spanColumn(db, span, "enddate"), spanColumn(db, span, "enddate").compareTo(end) > 0);
	}

	/** With five years shown the timeline is laid out in years; dragged twice, the years move on from where the first drag left them. */
	@Test
	public void aSecondDragMovesTheYearsOnFromWhereTheFirstLeftThem() throws Exception {
		PlanFuture a = Robolectric.buildActivity(PlanFuture.class).setup().windowFocusChanged(true).get();
		int days = loaded(a, 0);
		a.presenter.applyTimeRange(TimelineTouchController.TimeRange.FiveYears);
		loaded(a, days);
		View year = a.renderer.items.get(a.renderer.items.size() / 2).getView();
		int left = ((RelativeLayout.LayoutParams) year.getLayoutParams()).leftMargin;

		press(a.renderer.container, 0, -20, -40);
		loaded(a, -1);
		press(a.renderer.container, 0, -20, -40);
		assertEquals(left - 80, ((RelativeLayout.LayoutParams) year.getLayoutParams()).leftMargin);
	}

	/** The start of a day from now (local), as stored (UTC). */
	static String utcDayStart(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(c, "yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
	}

	@Test
	public void theTimelineFitsTheWindowAndASpanPickedUpAndLetGoKeepsItsDates() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Sport", 0, 1, 0));
		// in the last third of the range shown (15 days back to 45 ahead)
		String start = utcDayStart(38), end = utcDayStart(42);
		String span = Long.toString(db.insertGoalSpan(goal, start, end, "new"));

		PlanFuture a = Robolectric.buildActivity(PlanFuture.class).setup().windowFocusChanged(true).get();
		drawn(a);
		// a long press picks the span up; it is let go without a move, and let go again
		View label = a.renderer.rows.get(0).getCheckView(), bar = a.renderer.rows.get(0).getRowView();
		press(label, 400, 0);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		assertTrue(at[0] + bar.getWidth() + " > " + bar.getRootView().getWidth(), at[0] + bar.getWidth() <= bar.getRootView().getWidth());
		press(label, 0, 0);
		assertEquals(start, spanColumn(db, span, "dateGT"));
		assertEquals(end, spanColumn(db, span, "enddate"));

		// held and moved left five and a half days (at 5 px a day, -27 px) in four moves: it starts on
		// the day where it was let go (six days earlier) and keeps its five days
		drawn(a);
		int day = a.presenter.state.pixelsPerUnit();
		press(a.renderer.rows.get(0).getCheckView(), 400, -16, -20, -24, -(5 * day + day / 2));
		assertEquals(utcDayStart(32), spanColumn(db, span, "dateGT"));
		assertEquals(utcDayStart(36), spanColumn(db, span, "enddate"));
	}
}
