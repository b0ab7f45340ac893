/*
 * Checks the month widget through the view Robolectric's widget manager shadow holds for it. The
 * title must start with the current year, the right button must change it to a month that starts
 * with the next month's year, and the left button must bring back the exact original title. The
 * second test records one app start before creating the widget and then expects the title to read
 * "Plus Version ONLY" instead of a month.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.util.AppSettings;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The month widget shows this month, its next and back buttons move it a month on and back; the free build gates it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvider_MonthTest {

	@Test
	public void nextAndBackMoveTheMonth() {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_Month.class, R.layout.appwidget_month);
		View widget = shadowOf(awm).getViewFor(id);
		TextView title = widget.findViewById(R.id.txtMonth);
		// Only the year prefix is checked, since the rest of the title's text is not asserted
		// here.
		String now = title.getText().toString();
		assertTrue(now, now.startsWith(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

		// After each click the looper is idled and the view fetched again for this id, so the
		// title read is the one after the update.
		widget.findViewById(R.id.btnRight).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		title = shadowOf(awm).getViewFor(id).findViewById(R.id.txtMonth);
		// The expected month is moved from its first day. Only its year is compared, so in
		// December the title must start with next year.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DATE, 1);
		next.add(Calendar.MONTH, 1);
		assertNotEquals(now, title.getText().toString());
		assertTrue(title.getText().toString().startsWith(Integer.toString(next.get(Calendar.YEAR))));

		shadowOf(awm).getViewFor(id).findViewById(R.id.btnLeft).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		title = shadowOf(awm).getViewFor(id).findViewById(R.id.txtMonth);
		// Back after next must give exactly the title seen first.
		assertEquals(now, title.getText().toString());
	}

	@Test
	public void theFreeBuildShowsThePlusNoticeOnceTheAppHasBeenUsed() {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// One start is recorded before the widget is created, so the provider runs with a used
		// app.
		new AppSettings(ctx).incrementNumberOfStarts();
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_Month.class, R.layout.appwidget_month);
		TextView title = shadowOf(awm).getViewFor(id).findViewById(R.id.txtMonth);
		assertEquals("Plus Version ONLY", title.getText().toString());
	}
}
