/*
 * Schedules, cancels and rebuilds appointment reminders, and shows and sounds the notifications
 * they raise. Reminder rows are kept either in the app database tables or, when the
 * calendar-provider setting is on, in an external calendar store, and most methods branch on that
 * setting and on the reminders-enabled setting. An insert stores a row with an id from
 * nextReminderId, then passes that id to scheduleCalendarReminder, which formats the message and
 * calls scheduleAlarm. The same id is the PendingIntent request code that cancelAlarm rebuilds
 * later to cancel the alarm. Static helpers build the notification, pick its sound and briefly
 * raise the notification volume, sharing static state for the saved volume and the notification
 * id. Repeating reminders are expanded into one row and alarm per occurrence.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import calendar.CalendarStore;
import app.model.AppointmentType;
import com.selnevik.egoTimer.AlarmReceiver;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.TimeManagerActivity1;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.serviceReminderUpdater;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderManager {

	Context context;
	EgoTimerDatabase database;
	AppSettings preferences;
	CalendarStore calendarReminders;
	/**
	 * Last id drawn by showNotification; static, so it is shared by all instances, and it is also
	 * the request code of that notification's snooze action.
	 */
	static int notificationId;
	AlarmManager alarmManager;
	AppController soundHelper;

	/**
	 * Reused by scheduleCalendarReminder, which clears it before building each message, so one
	 * instance must not build two messages at the same time.
	 */
	StringBuffer textBuffer;

	/**
	 * Shared by both constructors; database must already be assigned because addReminderCpColumn
	 * is called on it here, which is why each constructor sets database before calling init.
	 */
	private void init(Context c) {
		this.context = c;
		textBuffer = new StringBuffer();

		alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		calendarReminders = new CalendarStore(context);

		database.addReminderCpColumn();

	}

	/**
	 * Opens its own database and builds the settings and sound helpers on top of it.
	 */
	public ReminderManager(Context c) {
		this.database = new EgoTimerDatabase(c);
		this.database.open();

		DeviceUtils deviceUtils = new DeviceUtils(c);
		this.preferences = new AppSettings(c, database, deviceUtils);
		this.soundHelper = new AppController(c, database, preferences);

		init(c);
	}

	/**
	 * Reuses the caller's helpers; the database is used as given and is not opened here.
	 */
	public ReminderManager(Context c, AppController soundHelper,
			AppSettings preferences, EgoTimerDatabase database) {
		this.soundHelper = soundHelper;
		this.database = database;
		this.preferences = preferences;

		init(c);
	}

	/**
	 * The stored sound choice is an index into Settings.SoundType; any choice other than Default
	 * counts as custom, which makes raiseAlarmVolume aim for a higher target volume.
	 */
	public static boolean hasCustomSound(AppSettings preferences) {
		int soundChoiceIndex = preferences.getReminderSoundAppointments();

		Settings.SoundType soundType = Settings.SoundType.values()[soundChoiceIndex];
		return soundType != Settings.SoundType.Default;
	}

	/**
	 * Calendar reminders match on source id and minutes, others on a non-null equal key and equal
	 * minutes. loadCalendarReminders uses this to drop duplicates: two rows for source 7 at 15
	 * minutes give one entry.
	 */
	private static boolean containsReminder(List<AppointmentType> all,
			AppointmentType single) {

		for (AppointmentType r : all) {
			if (r.type.equals(AppointmentType.CALENDAR)) {

				if (r.sourceId == single.sourceId
						&& r.reminderMinutes == single.reminderMinutes) {
					return true;
				}
			} else {
				if (r.key != null && r.key.equals(single.key)) {
					if (r.reminderMinutes == single.reminderMinutes) {
						return true;
					}
				}

			}
		}
		return false;
	}

	private static void logDebug(Object o) {
		Log.v("REMINDERS", o.toString());
	}

	/**
	 * A null URI is only logged. Failures in setDataSource or prepare are printed and the player
	 * is released.
	 */
	public static void playReminderSound(Context context, Uri alertSound) {
		if (alertSound != null) {
			DateTimeUtils.logMessage("playReminderSound URI: " + alertSound.toString());
		} else {
			DateTimeUtils.logMessage("playReminderSound URI IS NULL");
		}
		if (alertSound != null) {
			final MediaPlayer player = new MediaPlayer();
			// The player releases itself when playback ends, so the local reference needs no
			// further cleanup on the success path.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			try {

				player.setDataSource(context, alertSound);

				// prepare is synchronous and blocks the calling thread until the source is ready.
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
				player.release();
			}
		}

	}

	/**
	 * It is only saved while no restore is pending, and only the last pending restore task writes
	 * it back.
	 */
	static int savedVolume = 5;

	/**
	 * Counts raises whose five-second restore has not run yet; only the first raise of an
	 * overlapping group records the original volume.
	 */
	private static int pendingVolumeRestores = 0;

	/**
	 * Lifts the notification stream for five seconds when it is low, then restores it; nothing
	 * changes in silent or vibrate mode. The delayed restore uses a Handler bound to the calling
	 * thread's Looper, so this must be called on a thread that has one, such as the main thread.
	 */
	public static void raiseAlarmVolume(Context c, boolean isCustomSound) {

		final AudioManager audioManager = (AudioManager) c
				.getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = audioManager.getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}

		int maxVolume = 0;
		int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		// leave the volume alone while the media or ring stream is muted
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
				|| ringVolume == 0) {
			return;
		}

		// Saving only when no restore is pending stops an already raised volume from being
		// recorded as the original.
		if (pendingVolumeRestores == 0) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		}
		pendingVolumeRestores++;
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

		boolean lowVolume = false;

		// With a maximum of 15, low means a saved volume of at most 5 (15/3), or at most 7 (15/2)
		// for a custom sound; a custom sound is then set to 8 (15/2+1) and the default sound to 5.
		// With a maximum of 2 or less, only a saved volume of 0 counts as low.
		if (maxVolume > 2) {
			if ((savedVolume <= (maxVolume / 3))
					|| (isCustomSound && savedVolume <= (maxVolume / 2))) {
				lowVolume = true;
			}
		} else {
			if (savedVolume == 0) {
				lowVolume = true;
			}
		}
		if (lowVolume) {
			if (isCustomSound) {
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						(maxVolume / 2) + 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						maxVolume / 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}

		// restore the previous volume after five seconds
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// Overlapping raises each post a restore; every restore decrements, and only the
				// one that brings the count to zero writes the saved volume back.
				pendingVolumeRestores--;
				if (pendingVolumeRestores > 0) {
					return;
				}
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
							savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 5000);

	}

	/**
	 * Posts one auto-cancelling notification under a fresh random id. where chooses the screen
	 * opened on tap, and alarm adds a snooze action and sets maximum priority.
	 */
	public static void showNotification(Context context, String where, String title, String note,
			boolean sound, boolean vibrate, int icon,
			boolean alarm, long eventID) {

		int MAX_RANDOM = Integer.MAX_VALUE;

		notificationId = DateTimeUtils.randomInt(MAX_RANDOM);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// An empty pattern means no vibration; the vibrate pattern waits 500 ms and then vibrates
		// for 200 ms.
		long[] vibration = {};

		if (vibrate) {
			vibration = new long[]{500, 200};
		}

		String NOTIFICATION_CHANNEL_ID = "isotimerchannel-01";

		// Channels exist only from Android O; on older versions the builder ignores the channel
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "isoTimer",
					NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		PendingIntent pIntent = buildContentIntent(context, where);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentTitle(title).setContentText(note).setVibrate(vibration)
				.setColor(Color.rgb(86, 176, 229)).setSmallIcon(icon);

		if (alarm) {
			notification.addAction(buildSnoozeAction(context, eventID, title, note, notificationId));
			notification.setPriority(Notification.PRIORITY_MAX);
		}
		notification.setContentIntent(pIntent);
		Notification notificationBuild = notification.build();

		// Sound settings are applied to the built notification before the auto-cancel flag is
		// added and the notification is posted.
		if (sound) {
			applyAlertEffects(context, notificationBuild);
		}

		notificationBuild.flags |= Notification.FLAG_AUTO_CANCEL;

		DateTimeUtils.logMessage("NOTIFZ NOTIFICATION ID " + notificationId);
		notificationManager.notify(notificationId, notificationBuild);

	}

	/**
	 * Uses the configured sound URI or, when none resolves, the system default sound. It vibrates
	 * 500 ms directly unless the device is quiet, then raises the volume. It builds fresh settings
	 * and sound helpers from the context on each call.
	 */
	public static void applyAlertEffects(Context context, Notification not) {
		AppSettings preferences = new AppSettings(context);
		AppController soundHelper = new AppController(context);

		Uri reminderSoundUri = getReminderSoundUri(preferences, soundHelper);
		if (reminderSoundUri != null) {
			not.sound = reminderSoundUri;
		} else {
			not.defaults |= Notification.DEFAULT_SOUND;
		}

		if (preferences.isVibrateReminder()) {
			boolean isQuiet = DeviceUtils.isDeviceQuiet(context);

			if (!isQuiet) {
				Vibrator v = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			}
		}

		boolean isCustomSound = hasCustomSound(preferences);

		raiseAlarmVolume(context, isCustomSound);
	}

	/**
	 * In provider mode, an external calendar reminder is deleted first if the reminder stores an
	 * id for one; the row is then deleted from the table that matches the mode.
	 */
	private void clearAppointmentFlag(String parentKey, AppointmentType r) {
		if (preferences.isUseCalendarProvider()) {
			if (DateTimeUtils.isNotEmpty(r.calendarReminderId)) {
				long calReminderId = DateTimeUtils.parseLongOrZero(r.calendarReminderId);
				calendarReminders.deleteReminder(calReminderId);// ID in external
																// calendar
																// table
			}
			database.deleteReminder(r.rowId, EditAppointment.calendarProviderTable);

		} else {
			database.deleteReminder(r.rowId, "appointments");
		}

	}

	/**
	 * Only deletes: each APPOINTMENT entry loses its row and, in provider mode, its external
	 * reminder, and CALENDAR entries lose only their external reminder. Callers such as
	 * refreshReminders insert the replacements afterwards. Entries with a null type are skipped,
	 * and an external id of "-1" is treated as none.
	 */
	private void rescheduleReminders(List<AppointmentType> allReminderTimes,
			String tableName) {
		for (AppointmentType r : allReminderTimes) {
			if (r.type != null) {
				if (r.type.equals(AppointmentType.APPOINTMENT)) {
					database.deleteReminder(r.rowId, tableName);
					if (DateTimeUtils.isNotEmpty(r.calendarReminderId)
							&& (!r.calendarReminderId.equals("-1"))) {
						if (preferences.isUseCalendarProvider()) {
							calendarReminders.deleteReminder(DateTimeUtils.parseLongOrZero(r.calendarReminderId));
						}
					}
				} else if (r.type.equals(AppointmentType.CALENDAR)) {
					if (preferences.isUseCalendarProvider()) {
						calendarReminders.deleteReminder(r.calendarEventId);
					}
				}
			}
		}
	}

	/**
	 * The notification id doubles as the request code, so each notification gets its own
	 * PendingIntent instead of replacing the extras of another. ReminderAlert receives the title,
	 * note, event id and notification id, plus the text typed into the reply field.
	 */
	private static NotificationCompat.Action buildSnoozeAction(Context ctx, long eventID, String sTitle, String sNote, int notID) {
		String replyLabel = ctx.getResources().getString(R.string.AlertSnooze);
		RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
				.setLabel(replyLabel).build();

		DateTimeUtils.logMessage("NOTIFICATION ID " + notID);
		DateTimeUtils.logMessage("TITLE " + sTitle);

		Intent snoozeDialog = new Intent(ctx, ReminderAlert.class);
		snoozeDialog.putExtra("title", sTitle);
		snoozeDialog.putExtra("EXTRA_SNOOZE_DIALOG", "true");
		snoozeDialog.putExtra("notification_id", notID);
		snoozeDialog.putExtra("eventID", eventID);
		snoozeDialog.putExtra("note", sNote);

		PendingIntent dialogIntent = PendingIntent.getActivity(ctx, notID,
				snoozeDialog, PendingIntent.FLAG_MUTABLE
		);

		return new NotificationCompat.Action.Builder(R.drawable.icon_snooze_tray,
				ctx.getString(R.string.AlertSnooze), dialogIntent)
				.addRemoteInput(remoteInput).build();
	}

	private static PendingIntent buildContentIntent(Context ctx, String where) {
		Intent intent;
		int intentID = DateTimeUtils.randomInt(100000);
		if (where.equals("TimeManagerActivity")) {
			intent = new Intent(ctx, TimeManagerActivity1.class);
		} else if (where.equals("taskCal")) {
			intent = new Intent(ctx, _Calendar.class);

			String dateString = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
			intent.putExtra("currDateString", dateString);
			intent.putExtra("force_show_daily", "daily");
		} else if (where.equals("sharingsTasks")) {
			intent = new Intent(ctx, ToDoList.class);
			intent.putExtra("CHECK_NEW_SHARINGS", "true");
		} else if (where.equals("sharingsCalendar")) {
			intent = new Intent(ctx, _Calendar.class);
			intent.putExtra("CHECK_NEW_SHARINGS", "true");
		} else {
			intent = new Intent(ctx, ToDoList.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(ctx, intentID, intent,
				PendingIntent.FLAG_MUTABLE
				);

	}

	/**
	 * May return null, in which case applyAlertEffects falls back to the default sound.
	 */
	public static Uri getReminderSoundUri(AppSettings preferences,
			AppController soundHelper) {
		return soundHelper.getAlarmSoundUri(
				preferences.getReminderSoundAppointments(),
				preferences.getReminderSoundCustomFilePath());
	}

	/**
	 * True only when id is non-null, reminders are enabled, and at least one APPOINTMENT reminder
	 * loads; in provider mode loadReminders ignores the table and reads the external calendar.
	 */
	public boolean hasReminders(String id) {
		if (id != null) {

			if (preferences.isEnableReminders()) {
				if (preferences.isUseCalendarProvider()) {

					List<AppointmentType> calReminders = loadReminders(id,
							EditAppointment.calendarProviderTable, AppointmentType.APPOINTMENT);
					if (calReminders.size() > 0) {
						return true;
					}
					return false;
				} else {
					List<AppointmentType> reminders = loadReminders(id,
							"appointments", AppointmentType.APPOINTMENT);
					if (reminders.size() > 0) {
						return true;
					}
					return false;
				}
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * In provider mode, a CALENDAR reminder is removed only from the calendar store. Otherwise the
	 * reminder's own alarm and its repeating alarms with the same minutes are cancelled before the
	 * rows are deleted, because the repeating alarm ids are read from those rows.
	 */
	public void deleteReminder(String parentID, AppointmentType reminder) {

		if (preferences.isUseCalendarProvider()
				&& reminder.type.equals(AppointmentType.CALENDAR)) {
			calendarReminders.deleteReminder(reminder.calendarEventId);

			return;
		} else {
			cancelAlarm(reminder.reminderId);

			cancelRepeatingAlarms(parentID, reminder.reminderMinutes);
			clearAppointmentFlag(parentID, reminder);
			deleteCalendarReminder(parentID, reminder.reminderMinutes);
		}

	}

	/**
	 * A null list does nothing.
	 */
	public void deleteReminders(String parentID, List<AppointmentType> reminders) {
		if (reminders != null) {
			for (AppointmentType reminder : reminders) {
				deleteReminder(parentID, reminder);
			}
		}
	}

	/**
	 * Cancels the alarms of the repeating reminders of key and deletes their rows.
	 */
	public void deleteRepeatingReminders(String key, String tbName) {
		// Alarms go first, because their request codes are read from the rows deleted next.
		cancelAlarmsForAppointment(key, tbName);
		database.deleteRemindersFor(key, tbName, AppointmentType.REPEATING);
	}

	/**
	 * reminderId is the broadcast request code, so scheduling again with the same id replaces the
	 * earlier alarm, and cancelAlarm rebuilds the same intent to cancel it. When sound is false
	 * the receiver also gets a nosound extra.
	 */
	public void scheduleAlarm(long setTimeInMillis, String dlgtitle,
			String note, int reminderId, boolean sound, String openActWhat) {
		Intent myIntent;
		myIntent = new Intent(context, AlarmReceiver.class);
		myIntent.putExtra("title", dlgtitle);
		myIntent.putExtra("note", note);
		myIntent.putExtra("targetClass", openActWhat);

		if (!sound) {
			myIntent.putExtra("nosound", "true");
		}

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				reminderId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_MUTABLE | 2
				);

		// API 23 and up uses setExactAndAllowWhileIdle so the alarm still fires in Doze; Lollipop
		// to 22 uses setExact; older versions use plain set.
		if (Build.VERSION.SDK_INT >= 23) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					setTimeInMillis, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, setTimeInMillis,
					pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, setTimeInMillis,
					pendingIntent);
		}
	}

	/**
	 * Builds the alarm text from the event time and moves the given Calendar back by
	 * minutesBefore, which changes the caller's object. It schedules an alarm only if that moment
	 * is still ahead. It returns the id as a string, or an empty string when nothing was
	 * scheduled.
	 */
	public String scheduleCalendarReminder(int reminderId, Calendar calendar,
			String note, int minutesBefore) {

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		Calendar today = Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);
		int currentDayOfYear = today.get(Calendar.DAY_OF_YEAR);

		String formattedTime = DateTimeUtils.formatCalendarFields(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				0, "HH:mm");

		textBuffer.setLength(0);

		// the date is only shown when the reminder is not for today
		if (currentYear == year) {
			if (dayOfYear != currentDayOfYear) {
				textBuffer.append(soundHelper.getMonthName(month, false))
						.append(" ")
						.append(Integer.toString(day))
						.append(" ");
			}
		} else {
			// An event in another year also gets its year in front, even if it is less than a day
			// away.
			textBuffer.append(Integer.toString(year))
					.append(" ")
					.append(soundHelper.getMonthName(month, false))
					.append(" ")
					.append(Integer.toString(day))
					.append(" ");
		}
		textBuffer.append(formattedTime);

		String message = textBuffer.toString();

		// An event at 10:00 with 15 minutes before gives an alarm at 09:45.
		calendar.add(Calendar.MINUTE, -1 * minutesBefore);
		long timeInMillisOfReminder = calendar.getTimeInMillis();

		Calendar currentCalendar = Calendar.getInstance();
		long timeInMillisOfCurrent = currentCalendar.getTimeInMillis();

		boolean isFutureReminder = timeInMillisOfReminder > timeInMillisOfCurrent;

		if (isFutureReminder) {
			scheduleAlarm(timeInMillisOfReminder, message, note, reminderId,
					true, "taskCal");
			return Integer.toString(reminderId);
		} else {
			return "";
		}

	}

	/**
	 * The stored time is read as HH:mm from fixed character positions; an empty value or
	 * non-numeric digits fall back to 08:00.
	 */
	public void scheduleStartMyDay() {
		String sReminder = preferences.getReminderTimeForStartMyDay();
		int hour = 8;
		int minutes = 0;

		if (sReminder.length() > 0) {
			try {
				hour = Integer.parseInt(sReminder.substring(0, 2));
				minutes = Integer.parseInt(sReminder.substring(3, 5));
			} catch (NumberFormatException nfe) {
				hour = 8;
				minutes = 0;
			}
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour); // Set hour
		calendar.set(Calendar.MINUTE, minutes); // Set minutes
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		int weekOfTheYear = calendar.get(Calendar.WEEK_OF_YEAR);

		// Runs once per week of the year. It adds alarms for each enabled day after today up to
		// Saturday, today excluded: from Wednesday (4) the loop runs for i 4, 5 and 6, covering
		// Thursday to Saturday, and from Saturday it adds nothing. The week is stored only if an
		// alarm was added, so a week with no enabled days is checked again on the next call.
		boolean didInsert = false;
		if (weekOfTheYear != preferences
				.getLastStartMyDayReminderWeekOfTheYear()) {
			int numberDays = 7;
			for (int i = day; i < numberDays; i++) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				day = calendar.get(Calendar.DAY_OF_WEEK);
				boolean schedForToday = preferences
						.isStartMyDayEnabledForDay(day);
				if (schedForToday) {
					int reminderId = DateTimeUtils.randomInt(100000);
					String title = context
							.getString(R.string.StartMyDay);
					scheduleAlarm(calendar.getTimeInMillis(), title, " isoTimer ",
							reminderId, false,
							"TimeManagerActivity");
					didInsert = true;
				}
			}
		}
		if (didInsert) {
			preferences.setLastStartMyDayReminderWeekOfTheYear(weekOfTheYear);
		}
	}

	/**
	 * Hands the row key to the serviceReminderUpdater work queue; returns whether the work was
	 * queued.
	 */
	public boolean updateReminderService(String tableKey) {
		if (preferences.isEnableReminders()) {
			Intent i = new Intent(context, serviceReminderUpdater.class);
			i.putExtra("app_rowId", tableKey);
			i.putExtra("what", "update");
			serviceReminderUpdater.enqueue(context, i);
			return true;
		}
		return false;

	}

	/**
	 * Queues the rebuild of repeating instances, only in app-database mode with reminders enabled.
	 */
	public boolean updateRepeatingReminderService(String tableKey) {
		if (!preferences.isUseCalendarProvider()
				&& preferences.isEnableReminders()) {
			Intent i = new Intent(context, serviceReminderUpdater.class);
			i.putExtra("app_rowId", tableKey);
			i.putExtra("what", "update_repeating_instances");
			serviceReminderUpdater.enqueue(context, i);
			return true;
		}
		return false;
	}

	/**
	 * Cancels each stored reminder's alarm, deletes its rows, then inserts it again with the
	 * event's current title and start time, so a moved event gets new alarm times and new ids.
	 * Returns true on every path, including when it skips the work.
	 */
	public boolean refreshReminders(String key, boolean hasTime) {
		if (preferences.isUseCalendarProvider()
				&& preferences.isFeatureAvailable()) {
			return true;
		}
		if (!preferences.isEnableReminders()) {
			return true;
		}

		String tbName = "appointments";

		if (preferences.isUseCalendarProvider()) {
			tbName = EditAppointment.calendarProviderTable;
		}

		List<AppointmentType> allReminders = loadReminders(key, tbName,
				AppointmentType.APPOINTMENT);

		if (allReminders != null && allReminders.size() > 0) {
			cancelAlarms(allReminders);
			rescheduleReminders(allReminders, tbName);
		}

		String apptNote = soundHelper.getEventTitle(key);

		long startTime = soundHelper.getEventStartMillis(key);

		for (AppointmentType reminder : allReminders) {
			insertReminder(key, apptNote, reminder.reminderMinutes, tbName,
					startTime, AppointmentType.APPOINTMENT, reminder.key,
					hasTime, -1);

		}

		return true;
	}

	/**
	 * Inserts one repeating reminder per row, reusing rem and overwriting its timeMillis each
	 * time. The loop expects the cursor to start on its first row.
	 */
	public void loadNextOccurrence(String key, AppointmentType rem) {
		Cursor cursor = database.getRepeatingAppointments(key);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String timeString;
				while (!cursor.isAfterLast()) {
					timeString = cursor
							.getString(cursor
									.getColumnIndexOrThrow("dateGT"));
					// A ten-character dateGT holds only a date and is parsed as yyyy-MM-dd; any
					// other length must include the time.
					Calendar calendar = DateTimeUtils.parseCalendar(timeString,
							(timeString.length() == 10) ? "yyyy-MM-dd"
									: "yyyy-MM-dd HH:mm:ss",
							true);

					rem.timeMillis = calendar.getTimeInMillis();
					insertRepeatingReminder(rem);

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Each loaded reminder becomes REPEATING. The repeating rows for key are cleared once, then
	 * rebuilt for every reminder.
	 */
	public boolean scheduleAllReminders(String key) {

		if (!preferences.isEnableReminders()) {
			return true;
		}

		String tbName = "appointments";

		if (preferences.isUseCalendarProvider()) {
			tbName = EditAppointment.calendarProviderTable;
		}

		List<AppointmentType> reminders = loadReminders(key, tbName,
				AppointmentType.APPOINTMENT);
		String apptNote = soundHelper.getEventTitle(key);
		if (!preferences.isUseCalendarProvider()) {
			// Old repeating rows and their alarms are cleared once, before the loop, so the
			// rebuilt instances do not pile up on top of them.
			deleteRepeatingReminders(key, "repeating_appointments");
		}
		for (AppointmentType reminder : reminders) {
			// insertRepeatingReminder stores parentId as the parent and uses owner as the alarm
			// note.
			reminder.parentId = key;
			reminder.owner = apptNote;
			reminder.type = AppointmentType.REPEATING;
			loadEndTimes(key, reminder);
		}
		return true;
	}

	/**
	 * Rebuilds an intent that matches the one from scheduleAlarm (same receiver and request code;
	 * extras don't count in intent matching), so AlarmManager cancels that alarm.
	 */
	public void cancelAlarm(int requestID) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, requestID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_MUTABLE | 2
				);
		try {
			alarmManager.cancel(sender);
		} catch (Exception e) {

			logDebug("AlarmManager update was not canceled. " + e.toString());
		}
	}

	/**
	 * Cancels the alarm of every REPEATING row that the query returns for key and the given time
	 * string; an id that does not parse becomes 0.
	 */
	public void cancelAlarmsUntil(String key, String tbName,
			String timeMillisOfRepeatingEvent) {

		int requestID;
		Cursor cursor = database.getRemindersByParent(key, tbName,
				timeMillisOfRepeatingEvent, AppointmentType.REPEATING);

		Calendar calendarGT = Calendar.getInstance();
		calendarGT.setTimeInMillis(DateTimeUtils.parseLongOrZero(timeMillisOfRepeatingEvent));

		if (cursor != null) {

			while (!cursor.isAfterLast()) {
				String sReqId = cursor
						.getString(cursor
								.getColumnIndexOrThrow("reminderID"));
				requestID = DateTimeUtils.parseIntOrZero(sReqId);

				cancelAlarm(requestID);

				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Only repeating rows with the same reminderMinutes are cancelled, so reminders at other
	 * offsets keep their alarms.
	 */
	public void cancelRepeatingAlarms(String key, int reminderMinutes) {

		int requestID;
		String sReqId;

		String tablename = preferences.isUseCalendarProvider() ? EditAppointment.calendarProviderTable
				: "repeating_appointments";
		Cursor cursor = database.getRemindersByTypeAndReminder(key, tablename,
				AppointmentType.REPEATING, reminderMinutes);

		if (cursor != null) {

			while (!cursor.isAfterLast()) {
				sReqId = cursor.getString(cursor
						.getColumnIndexOrThrow("reminderID"));

				requestID = DateTimeUtils.parseIntOrZero(sReqId);

				cancelAlarm(requestID);

				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Cancels every REPEATING row's alarm for key in tbName; the rows themselves stay.
	 */
	public void cancelAlarmsForAppointment(String key, String tbName) {
		Cursor cursor = database.getRemindersByParent(key, tbName,
				AppointmentType.REPEATING);

		if (cursor != null) {

			while (!cursor.isAfterLast()) {
				String sReqId = cursor.getString(cursor
						.getColumnIndexOrThrow("reminderID"));

				int requestID = DateTimeUtils.parseIntOrZero(sReqId);

				cancelAlarm(requestID);

				cursor.moveToNext();
			}

			cursor.close();
		}
	}

	/**
	 * Works only in app-database mode, where the table chosen below is repeating_appointments.
	 */
	public void rescheduleRepeating(String key,
			List<AppointmentType> allReminders) {
		if (!preferences.isUseCalendarProvider()) {
			if (allReminders != null && allReminders.size() > 0) {
				cancelAlarms(allReminders);
				rescheduleReminders(
						allReminders,
						preferences.isUseCalendarProvider() ? EditAppointment.calendarProviderTable
								: "repeating_appointments");
			}
		}
	}

	/**
	 * Cancels each entry's own alarm by its reminderId; a null list does nothing.
	 */
	public void cancelAlarms(List<AppointmentType> allReminders) {
		int requestID;
		if (allReminders != null) {
			int howMany = allReminders.size();
			for (int i = 0; i < howMany; i++) {
				requestID = allReminders.get(i).reminderId;
				cancelAlarm(requestID);
			}
		}
	}

	/**
	 * Adds the default reminder when both default reminders and reminders are on. In provider mode
	 * with the feature available, it only creates an external reminder on the event whose id is
	 * key. Otherwise the reminder is stored only if start minus the default minutes is still
	 * ahead: a 10:00 start with 30 minutes needs the current time to be before 09:30.
	 */
	public void scheduleReminder(String key, String title, long time,
			String actNote) {
		if (!preferences.isShowDefaultReminder()) {
			return;
		}
		if (!preferences.isEnableReminders()) {
			return;
		}

		int defaultReminderMinutes = preferences.getDefaultReminderMinutes();
		if (preferences.isUseCalendarProvider()
				&& preferences.isFeatureAvailable()) {
			createCalendarReminder(DateTimeUtils.parseLongOrZero(key), time,
					defaultReminderMinutes);
			return;
		} else {
			String note = title == null ? database.getAppointmentTitle(key)
					: title;
			long startTimeMinusMinutes = minusMinutes(time, defaultReminderMinutes);

			String table = "appointments";

			if (preferences.isUseCalendarProvider()) {
				table = EditAppointment.calendarProviderTable;
			}

			if (DateTimeUtils.isFutureMillis(startTimeMinusMinutes)) {
				insertReminder(key, note, defaultReminderMinutes, table,
						time, AppointmentType.APPOINTMENT,
						actNote, true, 1);
			}

		}
	}

	/**
	 * Returns at once in provider mode. The time string is parsed as a date only when dateOnly is
	 * set. The first computeEarlyTime gives the moment the reminder fires, used to check that it
	 * is still ahead, and the second, with zero minutes, gives the event start that is stored.
	 */
	public void scheduleEventReminder(String key, String title, String time,
			boolean dateOnly, String actNote) {
		if (!preferences.isShowDefaultReminder()) {
			return;
		}
		if (preferences.isUseCalendarProvider()) {
			return;
		}

		if (!preferences.isEnableReminders()) {
			return;
		}

		String note = title == null ? database.getAppointmentTitle(key) : title;

		int defaultReminderMinutes = preferences.getDefaultReminderMinutes();
		long startTimeAdd = computeEarlyTime(time, defaultReminderMinutes,
				dateOnly ? "yyyy-MM-dd"
						: "yyyy-MM-dd HH:mm:ss");

		String table = "appointments";

		if (preferences.isUseCalendarProvider()) {
			table = EditAppointment.calendarProviderTable;
		}
		if (DateTimeUtils.isFutureMillis(startTimeAdd)) {
			insertReminder(key, note, defaultReminderMinutes, table,
					computeEarlyTime(time, 0, dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss"),
					AppointmentType.APPOINTMENT, actNote, true, -1);
		}

	}

	/**
	 * Stores the row, schedules its alarm at timeMillis minus minutesBefore and, when sound is
	 * set, also rebuilds the repeating instances through addReminder. Returns null when reminders
	 * are disabled.
	 */
	public AppointmentType insertReminder(String parentID, String note,
			int minutesBefore, String tbName, long timeMillis, String type,
			String actNote, boolean sound, long calendarEventId) {
		if (!preferences.isEnableReminders()) {
			return null;
		}
		AppointmentType rem = null;

		// The id is taken before the row is written, so the row stores the same id its alarm uses
		// as request code.
		int savedReminderId = nextReminderId("reminders");

		long creationTimeMillis = database.insertReminder(timeMillis,
				minutesBefore, Integer.toString(savedReminderId), actNote, type,
				parentID, tbName, calendarEventId);

		rem = new AppointmentType(minutesBefore, savedReminderId, actNote,
				Long.toString(creationTimeMillis), timeMillis, type, note,
				parentID);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		scheduleCalendarReminder(savedReminderId, calendar, note,
				minutesBefore);
		if (sound) {
			addReminder(parentID, rem);
		}
		rem.timeMillis = timeMillis;

		return rem;
	}

	/**
	 * Returns the external reminder id, or -1 unless provider mode is on and the feature is
	 * available.
	 */
	public long createCalendarReminder(long eventId, long reminderTime,
			int minutesBefore) {
		DateTimeUtils.logMessage("createReminder_CalendarProviderTableReminders");
		if (preferences.isUseCalendarProvider()
				&& preferences.isFeatureAvailable()) {
			long calendarReminderID = calendarReminders.createReminder(eventId,
					minutesBefore);

			return calendarReminderID;
		}
		return -1;
	}

	/**
	 * Writes one REPEATING row into repeating_appointments and schedules its alarm, using
	 * rem.owner as the note.
	 */
	public void insertRepeatingReminder(AppointmentType rem) {

		int savedReminderId = nextReminderId("reminders");

		if (!preferences.isEnableReminders()) {
			return;
		}

		database.insertReminder(rem.timeMillis, rem.reminderMinutes,
				Integer.toString(savedReminderId), rem.key,
				AppointmentType.REPEATING, rem.parentId,
				"repeating_appointments", -1);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(rem.timeMillis);
		scheduleCalendarReminder(savedReminderId, calendar,
				rem.owner, rem.reminderMinutes);

	}

	/**
	 * Expands occurrences only in app-database mode; always returns true.
	 */
	@SuppressLint("InlinedApi")
	public boolean loadEndTimes(String key, AppointmentType reminder) {

		if (!preferences.isUseCalendarProvider()) {
			loadNextOccurrence(key, reminder);
		}
		return true;
	}

	/**
	 * Before expanding, it clears repeating alarms and rows with the same minutes for key, so
	 * calling it again for the same reminder does not duplicate instances. Always returns true.
	 */
	public boolean addReminder(String key, AppointmentType reminder) {
		if (!preferences.isEnableReminders()) {
			return true;
		}

		String table = "repeating_appointments";

		if (preferences.isUseCalendarProvider()) {
			table = EditAppointment.calendarProviderTable;
		}

		if (!preferences.isUseCalendarProvider()) {
			cancelRepeatingAlarms(key, reminder.reminderMinutes);
			database.deleteReminder(key, table, AppointmentType.REPEATING, reminder.reminderMinutes);
			loadEndTimes(key, reminder);
		}

		return true;
	}

	/**
	 * In provider mode it also removes the external reminder with those minutes from the event
	 * whose id is the parsed key.
	 */
	public void deleteCalendarReminder(String key, int reminderMinutes) {
		String table = "repeating_appointments";

		if (preferences.isUseCalendarProvider()) {
			table = EditAppointment.calendarProviderTable;
		}

		database.deleteReminder(key, table, AppointmentType.REPEATING,
				reminderMinutes);

		if (preferences.isUseCalendarProvider()) {

			calendarReminders.removeReminder(DateTimeUtils.parseLongOrZero(key), reminderMinutes);
		}
	}

	/**
	 * In provider mode, tableName and mode are ignored and the event's external reminders are
	 * returned. Otherwise each row becomes one AppointmentType typed with mode, and numeric text
	 * that fails to parse becomes 0. When reminders are disabled the list is empty.
	 */
	public List<AppointmentType> loadReminders(String itemID, String tableName,
			String mode) {

		if (preferences.isUseCalendarProvider()) {
			return loadCalendarReminders(DateTimeUtils.parseLongOrZero(itemID));
		} else {
			List<AppointmentType> results = new ArrayList<AppointmentType>();
			if (!preferences.isEnableReminders()) {
				return results;
			}

			Cursor cursor = database.getRemindersByParent(itemID, tableName,
					mode);
			while (!cursor.isAfterLast()) {
				String low = cursor.getString(cursor
						.getColumnIndexOrThrow("reminder"));
				String requestId = cursor.getString(cursor
						.getColumnIndexOrThrow("reminderID"));
				String action = cursor.getString(cursor
						.getColumnIndexOrThrow("action"));
				String rowId = cursor.getString(cursor
						.getColumnIndexOrThrow("_id"));

				String timeMillis = cursor.getString(cursor
						.getColumnIndexOrThrow("startMillis"));
				String reminderIdCalendar = cursor.getString(cursor
						.getColumnIndexOrThrow("reminderID_CP"));

				results.add(new AppointmentType(
						DateTimeUtils.parseIntOrZero(low), DateTimeUtils.parseIntOrZero(requestId),
						action, rowId, DateTimeUtils.parseLongOrZero(timeMillis),
						mode,
						reminderIdCalendar));
				cursor.moveToNext();
			}
			cursor.close();
			return results;
		}
	}

	/**
	 * Columns are read by position as event id, reminder type id and minutes; entries that
	 * containsReminder matches are skipped. The list is empty when reminders are off or the cursor
	 * is null.
	 */
	public List<AppointmentType> loadCalendarReminders(long itemID) {
		List<AppointmentType> results = new ArrayList<AppointmentType>();

		if (!preferences.isEnableReminders()) {
			return results;
		}

		Cursor cursor = calendarReminders.getReminders(itemID);

		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				long eventId = cursor
						.getLong(0);
				int reminderTypeId = cursor
						.getInt(1);

				int minutes;
				minutes = cursor.getInt(2);

				AppointmentType r = new AppointmentType(minutes, reminderTypeId, eventId);

				r.type = AppointmentType.CALENDAR;

				r.reminderMinutes = minutes;

				if (!containsReminder(results, r)) {
					results.add(r);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		return results;

	}

	/**
	 * Returns the largest stored id plus one, so 41 gives 42; if the maximum does not parse, it
	 * falls back to a random id below 9000.
	 */
	public int nextReminderId(String tbName) {

		int savedReminderId = -1;

		String maxString = database.getMaxReminderId(tbName);
		try {
			savedReminderId = Integer.parseInt(maxString) + 1;
		} catch (Exception nfe) {
			savedReminderId = DateTimeUtils.randomInt(9000);
			nfe.printStackTrace();
		}
		return savedReminderId;
	}

	/**
	 * 10:00 with 15 minutes gives the millis for 09:45 that day.
	 */
	public long minusMinutes(long timeMillis, int minutesBefore) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		calendar.add(Calendar.MINUTE, -1 * minutesBefore);
		return calendar.getTimeInMillis();
	}

	/**
	 * Parses timeString with dateFormat and moves it back by minutesBefore; with 0 it only
	 * converts the string to millis.
	 */
	public long computeEarlyTime(String timeString, int minutesBefore,
			String dateFormat) {
		Calendar calendar = DateTimeUtils.parseCalendar(timeString, dateFormat,
				true);

		calendar.add(Calendar.MINUTE, -1 * minutesBefore);
		return calendar.getTimeInMillis();
	}

}
