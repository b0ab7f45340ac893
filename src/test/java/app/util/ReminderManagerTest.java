/*
 * Each test starts from a fresh database and schedules reminders through ReminderManager, then
 * inspects the alarms held by the shadow AlarmManager. It replays an alarm's saved intent straight
 * into AlarmReceiver and checks either the posted notification or the started ReminderAlert,
 * depending on the reminder mode in AppSettings. The last test adds reminders through the
 * appointment editor's dialog and counts the stored reminder rows for each repeat.
 */
package app.util;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import app.model.AppointmentType;

import com.selnevik.egoTimer.AlarmReceiver;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimerPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

/** A reminder is set with the alarm manager, and its alarm shows a notification or the pop-up as the mode says. */
@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

	final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void freshData() {
		freshDatabase(ctx);
	}

	/**
	 * Fails unless exactly one alarm is scheduled, and returns that alarm.
	 */
	ScheduledAlarm onlyAlarm() {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		return shadowOf(am).getNextScheduledAlarm();
	}

	@Test
	public void aScheduledReminderFiresAsNotificationOrPopUp() {
		long t = System.currentTimeMillis() + 60000;
		new ReminderManager(ctx).scheduleAlarm(t, "Dentist", "at 10:00", 42, true, "");
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(t, alarm.triggerAtTime);
		// getSavedIntent gets back the intent wrapped in the alarm's PendingIntent. The receiver
		// is then called with it directly instead of waiting for the alarm.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();

		new AppSettings(ctx).setReminderMode(AppSettings.ReminderMode.Notification);
		// The same intent is delivered once in each mode, so both outputs come from one scheduled
		// alarm.
		new AlarmReceiver().onReceive(ctx, fired);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Dentist", shadowOf(n).getContentTitle().toString());

		new AppSettings(ctx).setReminderMode(AppSettings.ReminderMode.PopUp);
		new AlarmReceiver().onReceive(ctx, fired);
		// In PopUp mode the receiver starts ReminderAlert from the application context.
		Intent started = shadowOf(ctx).getNextStartedActivity();
		assertEquals(ReminderAlert.class.getName(), started.getComponent().getClassName());
		ReminderAlert alert = Robolectric.buildActivity(ReminderAlert.class, started).setup().get();
		assertEquals("Dentist", ((TextView) alert.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void anAppointmentsDefaultReminderRingsItsMinutesBeforeTheStart() {
		AppSettings settings = new AppSettings(ctx);
		settings.setShowDefaultReminder(true);
		settings.setDefaultReminderMinutes(15);
		// The start is rounded down to a whole minute and then set 120 minutes ahead. For example,
		// 10:07:45 gives 12:07:00, so the 15-minute lead must land exactly on 11:52:00.
		long start = (System.currentTimeMillis() / 60000L + 120) * 60000L;
		new ReminderManager(ctx).scheduleReminder("3", "Dentist", start, "added");
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(start - 15 * 60000L, alarm.triggerAtTime);
		String shown = shadowOf(alarm.operation).getSavedIntent().getStringExtra("title");
		// The alarm's title must end with the start time as HH:mm in local time.
		assertTrue(shown, shown.endsWith(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(start))));
	}

	@Test
	public void noAlarmWhenRemindersAreOffOrTheTimeHasPassed() {
		AppSettings settings = new AppSettings(ctx);
		settings.setShowDefaultReminder(true);
		ReminderManager rm = new ReminderManager(ctx);
		// The start here is already past while reminders are on. The next call has a future start
		// with reminders off. Neither may schedule an alarm.
		rm.scheduleReminder("3", "Past", System.currentTimeMillis() - 60000L, "added");
		settings.setEnableReminders(false);
		rm.scheduleReminder("4", "Off", System.currentTimeMillis() + 3600000L, "added");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	/** Each alarm's snooze action opens the snooze dialog for that alarm, also while an earlier alarm's is still shown. */
	@Test
	public void eachAlarmsSnoozeIsForThatAlarm() {
		new AppSettings(ctx).setReminderMode(AppSettings.ReminderMode.Notification);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Two alarms with ids 1 and 2 and different times; each one's saved intent is delivered to
		// the receiver in turn.
		new ReminderManager(ctx).scheduleAlarm(System.currentTimeMillis() + 60000, "Dentist", "", 1, true, "");
		new ReminderManager(ctx).scheduleAlarm(System.currentTimeMillis() + 120000, "Gym", "", 2, true, "");
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			new AlarmReceiver().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The first action of each notification is its snooze. Its saved title must equal that
			// notification's own title, so each snooze is tied to its own alarm.
			Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
			assertEquals(shadowOf(n).getContentTitle().toString(), snooze.getStringExtra("title"));
		}
	}

	/** A 10- and then a 30-minute reminder added in the editor to a daily appointment both ring on each of its repeats. */
	@Test
	public void aSecondReminderOnARepeatingAppointmentKeepsTheFirstOnesRepeats() {
		// Tomorrow keeps the appointment and its reminders in the future.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		String f = "yyyy-MM-dd HH:mm:ss", day = DateTimeUtils.formatCalendar(c, "yyyy-MM-dd");
		// Local 09:00 and 10:00 are turned into UTC strings. substring(11, 16) takes the HH:mm
		// part of "yyyy-MM-dd HH:mm:ss".
		String from = DateTimeUtils.reformatDateStringUtc(day + " 09:00:00", f), to = DateTimeUtils.reformatDateStringUtc(day + " 10:00:00", f);
		EgoTimerDatabase db = new EgoTimerDatabase(ctx).open();
		String id = Long.toString(db.insertAppointment("Yoga", "", "shared", "", "", from, from.substring(11, 16), to.substring(11, 16),
				to, "", "", "x", "1", "false", "false", "false", "false", "false", "false", "false", "", "5", "1", "", from, "1",
				"#FFFFFF", new ArrayList<String>(), true, "", ""));
		EditAppointment editor = Robolectric.buildActivity(EditAppointment.class, new Intent().putExtra("RowId", id)).setup().get();
		for (int minutes : new int[] {10, 30}) {
			ToDoListTest.tap(editor.findViewById(R.id.btnAddReminder));
			((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBarReminder)).setProgress(EditAppointment.minutesToIndex(minutes));
			ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		}
		// Every repeat of the appointment must carry exactly one 10-minute and one 30-minute
		// reminder row.
		int repeats = db.getRepeatingAppointments(id).getCount(), tens = 0, thirties = 0;
		Cursor r = db.getRemindersByParent(id, "repeating_appointments", AppointmentType.REPEATING);
		for (; !r.isAfterLast(); r.moveToNext()) {
			int m = r.getInt(r.getColumnIndex("reminder"));
			if (m == 10) tens++;
			if (m == 30) thirties++;
		}
		r.close();
		// The check that repeats is above 0 keeps the two equalities from passing as 0 equals 0.
		assertTrue(repeats > 0);
		assertEquals(repeats, tens);
		assertEquals(repeats, thirties);
	}
}
