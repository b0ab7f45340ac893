/*
 * Launches preMain with the package's launch intent and follows the screen it starts: the
 * user-data dialog on first start, otherwise the configured start screen, a password prompt or a
 * widget's target. preMain works in the background, so next keeps idling the main looper and
 * checking the started activities until one appears. Settings written through AppSettings before
 * the launch decide the route, so each test sets them first.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppSettings;

/** The launcher screen builds storage in the background, then routes to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Lets background work and posted UI work run, then returns the screen the activity opened. */
	static Intent next(Activity a) throws InterruptedException {
		// Up to 100 rounds of idling plus a 50 ms sleep, about 5 seconds in all. A null result
		// means no screen started in that time.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		return null;
	}

	/** Starts preMain as the launcher does, with the given extras. */
	static Activity launch(Intent extras) {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Any extras are copied onto the launch intent so that preMain receives them as launcher
		// extras.
		if (extras != null) launch.putExtras(extras);
		return Robolectric.buildActivity(preMain.class, launch).setup().get();
	}

	static String screen(Intent i) {
		// Returns the started class name, or null when nothing started.
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Marks the user-data dialog as accepted, so launches after this skip it. Returns the settings
	 * for further changes.
	 */
	static AppSettings accepted() {
		AppSettings s = new AppSettings(RuntimeEnvironment.getApplication());
		s.setWasAcceptedDialogInfoUserData(true);
		return s;
	}

	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The user-data dialog says what it keeps and why it asks for the calendar; its privacy link opens a web address. */
	@Test
	public void firstStartAsksAboutUserDataThenOpensTheCalendar() throws Exception {
		host.Device.install();
		Intent next = next(launch(null));
		assertEquals(DialogInfoUserData.class.getName(), screen(next));
		// preMain tags the dialog's intent with a preMain extra of "1".
		assertEquals("1", next.getStringExtra("preMain"));

		// Calendar permissions are granted before the dialog is built, so the later calendar
		// request can succeed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		Activity info = Robolectric.buildActivity(DialogInfoUserData.class, next).setup().get();
		String body = ((TextView) info.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(body, body.contains("tasks") && body.contains("planner server"));
		info.findViewById(R.id.txtPrivacyLink).performClick();
		Intent privacy = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// Only the scheme is checked, and it must be http or https. String.valueOf keeps a null
		// scheme from throwing.
		assertTrue(privacy.getDataString(), String.valueOf(privacy.getData().getScheme()).matches("https?"));
		tap(info.findViewById(R.id.btnAccept));
		// Lets the work from the accept tap run, which brings up the calendar permission dialog.
		next(info);
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) asked.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("calendar") && message.contains("permission"));
		// Confirming the request leads to the calendar; the acceptance and the calendar-provider
		// setting are then stored.
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(_Calendar.class.getName(), screen(next(info)));
		assertEquals(true, new AppSettings(info).isWasAcceptedDialogInfoUserData());
		assertTrue(new AppSettings(info).isUseCalendarProvider()); // the device's storage and calendar are there
	}

	@Test
	public void laterStartOpensTheConfiguredScreen() throws Exception {
		AppSettings s = accepted();
		// With no start screen chosen, the calendar opens. Each setStartAppWith call changes the
		// screen for the next launch.
		assertEquals(_Calendar.class.getName(), screen(next(launch(null))));
		s.setStartAppWith(AppSettings.tasksLabel);
		assertEquals(ToDoList.class.getName(), screen(next(launch(null))));
		s.setStartAppWith(AppSettings.focusLabel);
		assertEquals(TimeManagerActivity1.class.getName(), screen(next(launch(null))));
	}

	@Test
	public void appPasswordIsAskedAndAWrongOneRefused() throws Exception {
		accepted().setAppPassword("secret");
		Activity a = launch(null);
		// With a password set, no screen starts until the right one is entered. A wrong one shows
		// the WrongPassword toast, and the latest dialog is used for the next try.
		assertNull(next(a));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edPW1)).setText("wrong");
		d.findViewById(R.id.btnOK).performClick();
		assertNull(next(a));
		assertEquals(a.getString(R.string.WrongPassword), ShadowToast.getTextOfLatestToast());
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edPW1)).setText("secret");
		d.findViewById(R.id.btnOK).performClick();
		assertEquals(_Calendar.class.getName(), screen(next(a)));
	}

	@Test
	public void widgetExtrasTakeTheirPaths() throws Exception {
		accepted();
		// Each widget extra routes to its own screen and passes its own extra: the calendar's
		// daily sheet, the to-do list filtered to Today, or the to-do list with ACTION_ADD_TASK.
		Intent next = next(launch(new Intent().putExtra("fromWidget", "widget_dst_calendar")));
		assertEquals(_Calendar.class.getName(), screen(next));
		assertEquals("daily", next.getStringExtra("calendar_sheet"));
		next = next(launch(new Intent().putExtra("fromWidget", "widget_dst_todo")));
		assertEquals(ToDoList.class.getName(), screen(next));
		assertEquals("Today", next.getStringExtra("TasksShown"));
		next = next(launch(new Intent().putExtra("fromWidget", "true").putExtra("ACTION_ADD_TASK", "true")));
		assertEquals(ToDoList.class.getName(), screen(next));
		assertEquals("true", next.getStringExtra("ACTION_ADD_TASK"));
	}
}
