/*
 * Drives the reminder pop-up. open() captures the intent that launchReminderAlert starts and
 * builds ReminderAlert from it. Touches on its buttons, on the snooze dialog's rows or beside the
 * alert are then checked against scheduled alarms, notifications and whether the activity
 * finishes. Settings such as the reminder mode are written before open() so the alert reads them.
 */
package com.selnevik.egoTimer.SideActivities;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.AppSettings;
import com.selnevik.egoTimerPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** The reminder pop-up: snooze brings the reminder back after the chosen time; dismiss ends it, as do two taps beside it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlertTest {

	final Application ctx = RuntimeEnvironment.getApplication();
	final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Sends a down then an up at (1,1) in the view's own coordinates, 10 ms apart, which the view
	 * handles as a click.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Before
	public void freshData() {
		freshDatabase(ctx);
	}

	ReminderAlert open() {
		// The intent started through the application is taken from its shadow and replayed into a
		// fully set-up ReminderAlert.
		ReminderAlertReceiver.launchReminderAlert("Dentist", "10:00", ctx, new AppSettings(ctx), false, false, 3L);
		Intent started = shadowOf(ctx).getNextStartedActivity();
		return Robolectric.buildActivity(ReminderAlert.class, started).setup().get();
	}

	@Test
	public void snoozeForFiveMinutesBringsTheReminderBackAsNotification() {
		new AppSettings(ctx).setReminderMode(AppSettings.ReminderMode.Notification);
		ReminderAlert alert = open();
		tap(alert.findViewById(R.id.btnSnooze));
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.llHolder);
		long before = System.currentTimeMillis();
		// Captures the time just before the tap so the alarm offset below can be measured from it.
		tap(rows.getChildAt(0)); // "5 min"
		assertTrue(alert.isFinishing());

		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The alarm must land 300000 ms (5 minutes) after the tap, with under 2 seconds allowed
		// for the tap itself.
		long at = alarm.triggerAtTime - before;
		assertTrue("snoozed for " + at, at >= 300000L && at < 302000L);

		// Fires the snooze alarm by sending the broadcast its pending intent holds, then idles the
		// main looper so the receiver runs. In notification mode the reminder returns as one
		// notification.
		ctx.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Dentist", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
	}

	@Test
	public void anUnnoticedReminderRepeatsUntilDismissed() {
		new AppSettings(ctx).setRepeatReminderIfUnnoticed(true);
		ReminderAlert alert = open();
		// With repeat-if-unnoticed on, opening the alert schedules one repeat alarm; dismissing
		// must cancel it.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		tap(alert.findViewById(R.id.btnDismiss));
		assertTrue(alert.isFinishing());
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void twoTapsOutsideTheAlertCloseIt() {
		ReminderAlert alert = open();
		// its icon (which opens the calendar) shows its labelled image
		assertTrue(((ImageView) alert.findViewById(R.id.imgReminder)).getDrawable() instanceof BitmapDrawable);
		View root = alert.getWindow().getDecorView();
		int[] at = new int[2];
		alert.findViewById(R.id.txtTitle).getLocationInWindow(at);
		// a tap on the alert's text doesn't count; beside the alert, the first tap counts and the second closes it
		tapAt(root, at[0] + 1, at[1] + 1);
		tapAt(root, 4, 4);
		assertFalse(alert.isFinishing());
		tapAt(root, 4, root.getHeight() - 4);
		assertTrue(alert.isFinishing());
	}

	/**
	 * Unlike tap, sends the touch to the root at window coordinates and idles the main looper, so
	 * work the touch posts runs before the caller checks.
	 */
	static void tapAt(View root, float x, float y) {
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
