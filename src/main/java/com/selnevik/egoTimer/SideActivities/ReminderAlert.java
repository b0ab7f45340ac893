/*
 * Shows a due reminder as a full-screen pop-up and manages its snooze alarms. onCreate chooses one
 * of three paths from the launching intent. An EXTRA_SNOOZE_DIALOG extra opens only the snooze
 * chooser, a REMINDER_LIST extra opens a list view, and otherwise a single title and note are read
 * from separate extras. initViews then wires the buttons, vibrates, plays the sound and may arm an
 * automatic repeat. Snoozes are AlarmManager broadcasts built by buildSnoozeIntent, whose extras
 * are the ones ReminderAlertSnoozeReceiver reads. The requestCode and snoozeTime fields remember
 * the last scheduled snooze so cancelSnooze can rebuild a matching PendingIntent.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import app.dialog.ItemsDialog;
import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.ReminderManager;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import calendar.CalendarStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ReminderAlert extends Activity {

    AppSettings settings;
    CalendarStore appHelper;
    AppController reminderFormatter;
    EgoTimerDatabase dataStore;
    Vibrator vibrator;

    /**
     * Counts taps on the transparent background view; the second tap closes the alert.
     */
    int tapCount = 0;
    /**
     * Set only when the intent carried REMINDER_LIST; otherwise it stays null, and
     * buildSnoozeIntent then leaves the list extra out.
     */
    ArrayList<SuggestionState> reminderList;

    /**
     * Request code of the most recent snooze PendingIntent from scheduleSnooze; cancelSnooze needs
     * the same value to match that alarm.
     */
    int requestCode = 0;
    String title = "", note = "";
    long eventId = 0;
    boolean missedAlarm = false;

    String extraText = "";
    /**
     * Absolute wall-clock time of the last scheduled snooze. Zero means nothing was scheduled,
     * which makes cancelSnooze return early.
     */
    long snoozeTime = 0;
    /**
     * Index i of this array is the `which` value that snoozeDurationMillis maps to a duration, so
     * the two must stay in the same order.
     */
    final String[] snoozeLabels = {"5 min", "10 min", "15 min", "20 min", "30 min", "1h", "2h", "3h", "5h", "1d", "2d", "1w"};

    /**
     * Fills the single-reminder layout. When the intent flagged a missed alarm, the MissedAlarm
     * string is prefixed directly to the title.
     */
    private void populateSingleReminder() {


        TextView trigger = (TextView) findViewById(R.id.txtTitle);
        String titleToShow = missedAlarm ? getString(R.string.MissedAlarm) + title : title;
        trigger.setText(titleToShow);
        Typeface roboto = ViewUtils.getRobotoMedium(this);
        trigger.setTypeface(roboto);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTextColor(Settings.getAccentColor6());
        txtNote.setText(note);
        Typeface comfortaaBold = ViewUtils.getRobotoBold(this);
        txtNote.setTypeface(comfortaaBold);

        View rlHolder = findViewById(R.id.rlHolder);
        rlHolder.setBackgroundResource(R.drawable.ninepatch_reminder_alert);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);
        dataStore = new EgoTimerDatabase(this);
        dataStore.open();

        reminderFormatter = new AppController(this, dataStore, settings);
        appHelper = new CalendarStore(this);

        // Snooze-only mode sets no content view, so only the dialog appears. Its notification id
        // is passed on so picking a duration also clears that notification.
        if (hasSnoozeDialogExtra()) {

            int notification_id = getIntent().getIntExtra("notification_id", 0);
            String showTitle = getIntent().getStringExtra("title");
            DateTimeUtils.logMessage("HAS EXTRA TITLE: " + showTitle);
            DateTimeUtils.logMessage("HAS EXTRA notifcation_id: " + notification_id);
            readIntentExtras();
            showSnoozeDialog(notification_id);
        } else {

            setContentView(R.layout.reminder_alert);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            AnimationUtils2.fadeInVisible(findViewById(R.id.llHolder), -1);

            if (hasReminderList()) {

                reminderList = readReminderList();
                // Any size other than exactly one (including an empty list) takes the list layout.
                // A single entry is shown like a normal alert, with its formatted start time as
                // the note.
                if (reminderList.size() != 1) {

                    populateReminderList();
                } else {
                    title = reminderList.get(0).title;
                    note = formatReminderTime(reminderList.get(0), reminderFormatter, settings);
                    populateSingleReminder();
                }
            } else {
                // readIntentExtras returns false when no non-empty title arrived; the activity
                // finishes before initViews, so no sound, vibration or auto-snooze happens.
                boolean ok = readIntentExtras();
                if (!ok) {
                    closeAlert();
                    return;
                }
                populateSingleReminder();
            }

            initViews();
        }
    }

    /**
     * Takes a delay in milliseconds and converts it to an absolute trigger time. For example, a
     * 600000 ms delay at now = T fires at T + 600000.
     */
    private void scheduleSnooze(long snoozeTime, boolean onlyScheduled) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        snoozeTime += new Date().getTime();

        DateTimeUtils.logMessage("SET SNOOZE snoozeTime " + snoozeTime);
        DateTimeUtils.logMessage("SET SNOOZE title " + title);
        DateTimeUtils.logMessage("SET SNOOZE note " + note);
        DateTimeUtils.logMessage("SET SNOOZE event_id " + eventId);

        Intent intent = buildSnoozeIntent(onlyScheduled, snoozeTime, reminderList, title, note);
        intent.setPackage(getPackageName());

        // A random request code gives each snooze its own PendingIntent instead of replacing an
        // earlier one with the same action. The code is kept in requestCode and stored in the
        // database so the alarm can be cancelled later.
        Random generator = new Random();
        int requestCode2 = generator.nextInt();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode2, intent,
                PendingIntent.FLAG_IMMUTABLE);
        requestCode = requestCode2;

        // Uses an exact alarm when DeviceUtils reports it is allowed; otherwise falls back to
        // set(), which the system may deliver later than snoozeTime.
        boolean canScheduleExact = DeviceUtils.isExactAlarmAllowed();

        if (canScheduleExact) {

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent);

        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent);
        }

        // Persists the absolute time, event id and request code, which are the values cancelAlarm
        // needs to cancel this alarm from outside the activity.
        dataStore.insertSnoozeReminder(snoozeTime, eventId, requestCode2);
        // Stored only after scheduling so a later cancelSnooze targets this alarm.
        this.snoozeTime = snoozeTime;
    }

    private void setupClickListeners() {
        findViewById(R.id.txtTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCalendar();
            }
        });
        findViewById(R.id.txtNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCalendar();
            }
        });

        // The title holder reacts through TouchFeedbackListener, and both text views also have
        // plain click listeners; every path opens the calendar.
        findViewById(R.id.llTitleHolder).setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object param) {
                openCalendar();
            }
        }, null, 0, 0, TouchFeedbackListener.DEFAULT_MODE));

        View reminder = findViewById(R.id.imgReminder);
        if (reminder != null) {
            reminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCalendar();
                }
            });
        }
    }

    /**
     * Arms a repeat of this alert after the configured interval when "repeat if unnoticed" is on.
     * The alarm is built with onlyScheduled true, so its intent carries missedAlarm.
     */
    private void scheduleAutoSnooze() {
        if (!settings.isRepeatReminderIfUnnoticed()) {
            return;
        }
        if (missedAlarm) {
            // Snooze reminder shouldn't trigger a new snooze alert
            return;
        }

        scheduleSnooze(settings.getMillisSnoozeRepeatReminder(), true);
    }

    /**
     * Offers the durations in snoozeLabels. The callback receives the chosen index, cancels the
     * originating notification when notifcation_id is positive, then snoozes. The snooze button
     * passes 0, so no notification is touched from inside the alert.
     */
    private void showSnoozeDialog(final int notifcation_id) {

        final ItemsDialog dialog = new ItemsDialog(this);
        int dialogTitleTextSize = settings.isTablet() ? 22 : 20;
        dialog.setTitleTextSize(dialogTitleTextSize);

        String title = getString(R.string.AlertSnooze);

        Callback callback = new Callback() {
            @Override
            public void call(Object param) {
                Integer i = (Integer) param;

                DateTimeUtils.logMessage("showDialogSnooze notifcation_id " + notifcation_id);

                if (notifcation_id > 0) {

                    DateTimeUtils.logMessage("showDialogSnooze CANCEL ");
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notifcation_id);
                }
                snoozeFor(i);
                dialog.dismiss();
            }
        };

        // Backing out of the dialog removes any pending auto-snooze. In snooze-only mode the
        // activity has no layout, so it is also finished.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSnooze(true);
                if (hasSnoozeDialogExtra()) {
                    closeAlert();
                }
            }
        });
        dialog.create(title, snoozeLabels, callback).show();
    }

    /**
     * Opens the calendar activity forced to its daily view, passing the current date and time as a
     * formatted string.
     */
    private void openCalendar() {
        Intent intent = new Intent(this, _Calendar.class);
        Bundle bundle = new Bundle();

        String currDateString = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        bundle.putString("currDateString", currDateString);
        intent.putExtra("force_show_daily", "daily");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Gives two pulses, 300 ms now and 200 ms after an 800 ms delay, only when the setting is on
     * and the device is not in silent mode.
     */
    private void vibrateOnAlert() {
        if (settings.isVibrateReminder()) {
            if (!DeviceUtils.isSilentMode(this)) {

                vibrator.vibrate(300);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(200);
                    }
                }, 800);
            }
        }
    }

    /**
     * Cancels the alarm from the last scheduleSnooze by rebuilding an intent with the same action
     * and package and using the same request code. AlarmManager matches PendingIntents by
     * Intent.filterEquals, which ignores extras, so the extras here need not equal the originals.
     */
    private void cancelSnooze(boolean onlyScheduled) {
        if (snoozeTime == 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = buildSnoozeIntent(onlyScheduled, snoozeTime, reminderList, title, note);
        intent.setPackage(getPackageName());

        PendingIntent pIntent = PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pIntent);

    }

    /**
     * The Cancel button goes through here, so the auto-snooze survives Cancel only when the repeat
     * setting is off. In that case scheduleAutoSnooze armed nothing anyway.
     */
    private void cancelSnoozeIfEnabled() {
        if (!settings.isRepeatReminderIfUnnoticed()) {
            return;
        }

        cancelSnooze(true);
    }

    /**
     * Static form of cancelSnooze for callers holding a stored snoozeTime and requestCode. Empty
     * extras still match because only action, package and request code take part in the match.
     */
    public static void cancelAlarm(Context context, long snoozeTime, int requestCode) {
        if (snoozeTime == 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = buildSnoozeIntent(false, snoozeTime, null, "", "");
        intent.setPackage(context.getPackageName());

        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pIntent);

    }

    private void closeAlert() {
        finish();
    }

    /**
     * Formats the reminder's start time (createdAt) as a date, or as "today" when it falls on the
     * current day, honouring the 12/24-hour setting.
     */
    public static String formatReminderTime(SuggestionState r, AppController reminderFormatter, AppSettings settings) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(r.createdAt);
        boolean isToday = DateTimeUtils.isTodayMillis(r.createdAt);
        return reminderFormatter.formatDateOrToday(cal, isToday, settings.isAmPm());
    }

    /**
     * Clears the previous values, then reads and removes each extra so a re-read of the same
     * intent finds nothing. Returns true only if a title extra existed and is non-empty; the note
     * and event id are optional.
     */
    private boolean readIntentExtras() {

        title = "";
        note = "";
        eventId = 0;

        Intent intent = getIntent();
        boolean hasTitle = false;
        if (intent.hasExtra("title")) {
            hasTitle = true;
            title = intent.getStringExtra("title");
            intent.removeExtra("title");
        }
        if (intent.hasExtra("note")) {
            note = intent.getStringExtra("note");
            intent.removeExtra("note");
        }
        if (intent.hasExtra("eventID")) {
            eventId = intent.getLongExtra("eventID", 0);
            intent.removeExtra("eventID");
        }

        readMissedAlarmExtra();

        return DateTimeUtils.isNotEmpty(title) && hasTitle;
    }

    /**
     * Builds the snooze broadcast. The snoozeIt extra is what the snooze receiver checks for, and
     * missedAlarm is added only when onlyScheduled is true, so the receiver can test for its
     * presence alone.
     */
    private static Intent buildSnoozeIntent(boolean onlyScheduled, long snoozeTime,
                                            ArrayList<SuggestionState> reminderList, String title, String note) {
        Intent intent = new Intent("com.selnevik.egoTimer.INTENT_SNOOZE");
        intent.putExtra("snoozeIt", "true");
        intent.putExtra("snoozeTime", snoozeTime);
        if (reminderList != null) {
            intent.putExtra("REMINDER_LIST", reminderList);
        }
        intent.putExtra("eventTitle", title);
        intent.putExtra("eventNote", note);

        if (onlyScheduled) {
            intent.putExtra("missedAlarm", true);
        }
        return intent;
    }

    /**
     * Turns a dialog index into milliseconds, for example index 5 gives 60 × 60 × 1000 =
     * 3,600,000. The largest, index 11 (one week), is 604,800,000, which still fits in an int.
     * Indexes outside 0–11 fall back to 10 minutes.
     */
    private long snoozeDurationMillis(int which) {
        switch (which) {
            case 0:
                return 5 * 60 * 1000;
            case 1:
                return 10 * 60 * 1000;
            case 2:
                return 15 * 60 * 1000;
            case 3:
                return 20 * 60 * 1000;
            case 4:
                return 30 * 60 * 1000;
            case 5:
                return 60 * 60 * 1000;
            case 6:
                return 120 * 60 * 1000;
            case 7:
                return 180 * 60 * 1000;
            case 8:
                return 300 * 60 * 1000;
            case 9:
                return 1440 * 60 * 1000;
            case 10:
                return 2880 * 60 * 1000;
            case 11:
                return 10080 * 60 * 1000;
            default:
                return 10 * 60 * 1000;
        }
    }

    /**
     * Cancels first because cancelSnooze relies on the current requestCode and snoozeTime.
     * Scheduling first would overwrite them and cancel the new snooze instead of the pending
     * auto-snooze.
     */
    private void snoozeFor(int which) {
        long time = snoozeDurationMillis(which);

        cancelSnooze(true);
        // onlyScheduled false leaves out the missedAlarm extra for a user-chosen snooze.
        scheduleSnooze(time, false);
        closeAlert();
    }

    private boolean hasSnoozeDialogExtra() {
        return getIntent().hasExtra("EXTRA_SNOOZE_DIALOG");
    }

    private boolean hasReminderList() {
        Intent intent = getIntent();
        return intent.hasExtra("REMINDER_LIST");
    }

    /**
     * Reads the list, removes the extra so it is consumed once, and also picks up the missedAlarm
     * flag from the same intent.
     */
    private ArrayList<SuggestionState> readReminderList() {
        ArrayList<SuggestionState> aryRet = null;

        Intent intent = getIntent();
        aryRet = (ArrayList<SuggestionState>) intent.getSerializableExtra("REMINDER_LIST");
        intent.removeExtra("REMINDER_LIST");

        readMissedAlarmExtra();

        return aryRet;
    }

    /**
     * Leaves missedAlarm unchanged when the extra is absent, so it keeps its default false.
     */
    private void readMissedAlarmExtra() {
        Intent intent = getIntent();
        if (intent.hasExtra("missedAlarm")) {
            missedAlarm = intent.getBooleanExtra("missedAlarm", false);
        }
    }

    /**
     * Raises the alarm volume, taking into account whether a custom sound is configured, before
     * playing. Nothing plays when ReminderManager returns no URI.
     */
    private void playReminderSound() {

        Uri uri = ReminderManager.getReminderSoundUri(settings, reminderFormatter);

        if (uri != null) {

            boolean has_custom_sound = ReminderManager.hasCustomSound(settings);
            ReminderManager.raiseAlarmVolume(this, has_custom_sound);
            ReminderManager.playReminderSound(this, uri);

        } else {
            DateTimeUtils.logMessage("PLAY REM SOUND URI IS NULL");
        }

    }

    private void setupCancelButton() {
        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object param) {
                cancelSnoozeIfEnabled();
                closeAlert();
            }
        }, null, 0, R.drawable.bg_shape_orange_10corner, TouchFeedbackListener.DEFAULT_MODE));
    }

    private void setupDismissButton() {
        TextView btnDismiss = findViewById(R.id.btnDismiss);
        btnDismiss.setTypeface(ViewUtils.getRobotoMedium(this));
        // 0x333333 + 0xFF000000 gives 0xFF333333, an opaque dark grey; parseInt alone would
        // produce a fully transparent colour.
        btnDismiss.setTextColor(Integer.parseInt("333333", 16) + 0xFF000000);
        btnDismiss.setBackgroundResource(R.drawable.bg_shape_btn_reminder_alert);
        btnDismiss.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object param) {
                // Dismiss always drops any pending auto-snooze, unlike Cancel, which does so only
                // when the repeat setting is on.
                cancelSnooze(true);
                closeAlert();
            }
        }, null, R.drawable.bg_shape_btn_reminder_alert, R.drawable.bg_shape_selector_9, TouchFeedbackListener.DEFAULT_MODE));
    }

    private void setupSnoozeButton() {
        TextView btnSnooze = findViewById(R.id.btnSnooze);
        btnSnooze.setTypeface(ViewUtils.getRobotoMedium(this));
        btnSnooze.setTextColor(Integer.parseInt("333333", 16) + 0xFF000000);
        btnSnooze.setBackgroundResource(R.drawable.bg_shape_btn_reminder_alert);
        btnSnooze.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object param) {
                // Passing 0 tells the dialog there is no notification to cancel.
                showSnoozeDialog(0);
            }
        }, null, R.drawable.bg_shape_btn_reminder_alert, R.drawable.bg_shape_selector_9, TouchFeedbackListener.DEFAULT_MODE));
    }

    private void setupAllButtons() {

        setupClickListeners();
        setupCancelButton();
        setupDismissButton();
        setupSnoozeButton();

        // Reset here so each setup starts the two-tap count from zero.
        tapCount = 0;

        View transparentView = findViewById(R.id.vTransparent);
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount > 1) {

                    closeAlert();
                }
            }
        });
    }

    /**
     * Feedback and the auto-snooze start only after the buttons exist. When the alert closes early
     * in onCreate, this method is never reached.
     */
    private void initViews() {

        setupAllButtons();

        vibrateOnAlert();

        playReminderSound();

        scheduleAutoSnooze();
    }

    /**
     * Writes every reminder into the title view as two lines each, the title and then its
     * formatted start time. For two reminders A and B this gives "A\n<time A>\nB\n<time B>\n",
     * prefixed with the missed-alarm text and ": " when flagged.
     */
    private void populateReminderList() {
        TextView trigger = (TextView) findViewById(R.id.txtTitle);
        Typeface roboto = ViewUtils.getRobotoMedium(this);
        trigger.setTypeface(roboto);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTextColor(Settings.getAccentColor6());
        txtNote.setText(note);
        Typeface comfortaaBold = ViewUtils.getRobotoBold(this);
        txtNote.setTypeface(comfortaaBold);

        StringBuffer sb = new StringBuffer();
        if (missedAlarm) {
            sb.append(getString(R.string.MissedAlarm));
            sb.append(": ");
        }
        for (SuggestionState r : reminderList) {
            sb.append(r.title);
            sb.append("\n");
            String dateStr = formatReminderTime(r, reminderFormatter, settings);
            sb.append(dateStr);
            sb.append("\n");
        }

        trigger.setText(sb.toString());

        View rlHolder = findViewById(R.id.rlHolder);
        rlHolder.setBackgroundResource(R.drawable.ninepatch_reminder_alert);

    }
}
