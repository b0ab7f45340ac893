package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import calendar.CalendarStore;
import callback.Callback;
import holiday.CalendarProvider;
import app.ui.TimeRecord;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;
import util.Preferences;

import java.util.List;
import java.util.Map;

/**
 * The Settings screen. It also holds the static theme id that the static getters below map to
 * resource ids. Themes 1 and 6 share the light resources in most getters.
 */
@SuppressLint("InlinedApi")
public class Settings extends Activity {
    public static final String[] accountTypes = {"AT"};
    /**
     * The current theme id, read by every static getter. It defaults to 6.
     */
    public static int theme = 6;
    public static boolean sortModeChanged;
    EgoTimerDatabase prefs;
    AppController dataStore;
    Preferences prefs2;
    View contentView;
    CalendarStore calendarManager;
    TextView btnStartMyDay;
    BroadcastReceiver broadcastReceiver;
    ViewGroup container;
    boolean reloadPending = false;

    /**
     * The return type depends on the arguments. With asColor true, themes 6 and 1 get a color
     * resource and every other theme gets a drawable, so callers must handle both kinds.
     */
    public static int getTopbarShadow(boolean asColor) {

        if (asColor) {
            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.color.LightGrey3;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.color.LightGrey3;
            return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow;
        } else {

            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow_reversed;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow_reversed;

            return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow;
        }
    }
    public static int getAddContactsIcon() {
        if (Settings.isLightTheme())
            return com.selnevik.egoTimerPlus.R.drawable.btn_add_contactsheader_newlight;
        else
            return com.selnevik.egoTimerPlus.R.drawable.btn_add_contactsheader_dark;
    }
    public static int getAccentColor2() {
        // Dark themes are checked first, so they get red even before the theme 6 and theme 1
        // checks run.
        if (isDarkTheme()) {
            return com.selnevik.egoTimerPlus.R.color.red;
        }
        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.color.planfuture_span_limiter_newlight;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.color.planfuture_span_limiter_newlight;
        }
        return com.selnevik.egoTimerPlus.R.color.red;
    }

    /**
     * Unlike the other getters, this returns a resolved color int, not a resource id. For themes
     * other than 1 it returns -1, which is 0xFFFFFFFF, opaque white.
     */
    public static int getDarkGreyColor(Context context) {
        if (theme == 1)
            return ContextCompat.getColor(context, com.selnevik.egoTimerPlus.R.color.DarkGrey2);
        else
            return -1;

    }
    public static int getWrenchIcon() {
        // Only theme 3 gets the dark wrench.
        if (theme == 3)
            return com.selnevik.egoTimerPlus.R.drawable.wrench_dark;
        return com.selnevik.egoTimerPlus.R.drawable.wrench1;
    }
    private void setupStartMyDayButton() {
        TextView btnResetStartMyDay = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.btnResetStartMyDay);
        btnResetStartMyDay.setTextColor(getPrimaryColor());
        // Both the initial background and the listener's normal state come from
        // getDialogHeaderRes2, so a press shows the orange shape and release returns to the same
        // background.
        int bgResHighlait = getDialogHeaderRes2();

        btnResetStartMyDay.setBackgroundResource(bgResHighlait);

        int bgRes = getDialogHeaderRes2();
        btnResetStartMyDay.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void invoke(Object result) {
                        resetDateAndPicker();
                    }
                },
                null,
                bgRes,
                com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void showAddTaskNotification(boolean doShow) {

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (!doShow) {

            notificationManager.cancel(23845);
        } else {

            String contentTitle = getString(com.selnevik.egoTimerPlus.R.string.AddTask);
            String contentText = getString(com.selnevik.egoTimerPlus.R.string.app_name);

            int icon = com.selnevik.egoTimerPlus.R.drawable.notify_icon_add;

            long when = System.currentTimeMillis() - 10;

            // The cast keeps only the low 32 bits of the timestamp, so the request code can be
            // negative. It still changes from call to call, which keeps this PendingIntent from
            // matching an earlier one that used the same intent.
            int test = (int) when;

            Intent goNewAdd = new Intent(this, ToDoList.class);
            Bundle currDateBundle = new Bundle();
            currDateBundle.putString("currDateString", DateTimeUtils.formatNow("yyyy-MM-dd HH:mm:ss",
                    false));
            goNewAdd.putExtra("quick_add", "true");
            goNewAdd.putExtras(currDateBundle);
            // The activity is launched from the notification, outside any existing task, so it
            // needs its own task.
            goNewAdd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    test, goNewAdd, PendingIntent.FLAG_MUTABLE);

            final String CHANNEL_ID = "my_channel_02";
            // Android 8.0 and later drop notifications that have no channel. Creating a channel
            // whose id already exists does not alter the existing channel, so calling this again
            // on every show does no harm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel;
                channel = new NotificationChannel(CHANNEL_ID,
                        "isoTimer",
                        NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(channel);
            }


            NotificationCompat.Builder _builder = new NotificationCompat.Builder(
                    this, CHANNEL_ID).setContentTitle(contentTitle)
                    .setContentText(contentText).setSmallIcon(icon);

            _builder.setContentIntent(contentIntent);

            Notification notification = _builder.build();

            // These flags are set on the built Notification so the user cannot swipe it away or
            // clear it. Only cancel with the same id 23845 removes it, so both ids must stay
            // equal.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(23845, notification);
        }
    }

    /**
     * The reminder rows are set up in this order, then the sound button is bound.
     */
    private void initReminderViews() {
        initReminderCheckbox();
        setupDefaultReminder();
        setupReminderSound();
        setupReminderVibrate();
        setupRepeatReminder();
        setupReminderModeRadios();
        hideReminderCalendarProvider();
        TextView btnReminderSound = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.btnReminderSound);
        initReminderButton(btnReminderSound);


    }

    public static int getOrangeBackgroundBright() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner_bb;
    }

    public static int getTasksByDateButton(boolean isListTopOrBottom) {

        if (isListTopOrBottom) {

            if (theme == 6) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_newlight_small_pressed;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_profi_small_highlighted;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_pressed_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_newlight_pressed;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_profi_highlighted;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_pressed;

    }

    public static int getSelectorBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector_newlight_grey_border;

        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector_newlight_grey_border;
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector_noalpha_5;
    }
    public static int getEditContactsIcon() {
        if (Settings.isLightTheme())
            return com.selnevik.egoTimerPlus.R.drawable.btn_edit_contactsheader_newlight;
        else
            return com.selnevik.egoTimerPlus.R.drawable.btn_edit_contactsheader_dark;
    }
    public static int getMonthHeaderBright() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_bright_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_bright_newlight;

        return com.selnevik.egoTimerPlus.R.color.alpha1a;
    }
    public static int getTextColorDefault() {
        int color;

        if (theme == 1 || theme == 6)
            color = Integer.parseInt("999999", 16);
        else
            color = Integer.parseInt("cccccc", 16);
        // Adding -16777216 (0xFF000000 in two's complement) sets the alpha byte to fully opaque,
        // so the result is an ARGB color int rather than a resource id: 0x999999 + 0xFF000000
        // gives 0xFF999999, which is -6710887 as a signed int.
        color = color + -16777216;
        return color;
    }
    public static int getOrangeButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_10corner;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_10corner;
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_10corner;
    }

    private void setupSortRadios() {
        final RadioButton sortLongClick = (RadioButton) findViewById(com.selnevik.egoTimerPlus.R.id.radioSortTaskLongClick);
        final RadioButton sortHandle = (RadioButton) findViewById(com.selnevik.egoTimerPlus.R.id.radioSortTaskHandle);

        // If the stored mode is neither value, both radios stay unchecked until the user picks
        // one.
        String sort = prefs2.getSortDragDropModeTasks();

        if (sort.equals("sort_longclick")) {

            sortLongClick.setChecked(true);
            sortHandle.setChecked(false);
        } else if (sort.equals("sort_handle")) {
            sortLongClick.setChecked(false);
            sortHandle.setChecked(true);

        }

        sortLongClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing the drag mode also clears the stored sort order. The static
                // sortModeChanged flag lets other screens notice the change, and this class only
                // ever sets it to true.
                prefs2.setSortDragDropModeTasks("sort_longclick");
                prefs2.setSortTasksBy("");
                sortLongClick.setChecked(true);
                sortHandle.setChecked(false);
                sortModeChanged = true;
            }
        });
        sortHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs2.setSortDragDropModeTasks("sort_handle");
                prefs2.setSortTasksBy("");
                sortLongClick.setChecked(false);
                sortHandle.setChecked(true);

                sortModeChanged = true;
            }
        });
    }

    /**
     * refreshLayout runs last, after the sync rows and calendar list have been refreshed.
     */
    private void initSyncViews() {
        setupCloudSync();
        setupCreateIsoTimerCalendar();
        refreshIsoCalendars();
        refreshLayout();
    }

    public static int getYellowGradient() {

        if (theme == 1) {

            return com.selnevik.egoTimerPlus.R.drawable.gradient_yellow_newlight_dark;
        }
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.gradient_yellow_newlight_dark;

        return com.selnevik.egoTimerPlus.R.drawable.gradient_orange;
    }

    public static int getTasksByListButton(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {

            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small;

            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_small;

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_small;

        }

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight;

        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi;

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist;
    }

    public static int getAddButton(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {
            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.btnadd_new_light;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi;

            return com.selnevik.egoTimerPlus.R.drawable.btnadd;
        }
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_new_light;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi;

        return com.selnevik.egoTimerPlus.R.drawable.btnadd;
    }

    public static int getTaskAdderIcon() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;

        // Themes 3 and 4 have their own adder icons; every remaining dark theme gets the blue one.
        if (theme == 3)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_black;
        if (theme == 4)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_green;

        return com.selnevik.egoTimerPlus.R.drawable.task_adder_blue;
    }

    public static int getMonthHeaderDark() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_dark_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_dark_newlight;

        return com.selnevik.egoTimerPlus.R.color.alpha41;
    }

    public static int getTextColorDim() {
        int color;
        if (theme == 1 || theme == 6)
            color = Integer.parseInt("6d6969", 16);
        else
            color = Integer.parseInt("e6e6e6", 16);
        // Forces full alpha: 0x6d6969 becomes 0xFF6D6969.
        color = color + -16777216;
        return color;
    }

    /**
     * Contacts permission is needed only to turn sync on. Turning it off goes straight through. If
     * the rationale is declined, the checkbox is unchecked again so it matches the sync state,
     * which stays unchanged.
     */
    private void toggleWithPermission(final boolean isChecked, final CheckBox view) {
        if (isChecked && !PermissionHelper.hasContactsPermission(this)) {
            PermissionHelper.showContactsRationale(this, new Callback() {
                @Override
                public void invoke(Object p) {
                    setSyncEnabled(isChecked);
                }
            }, new Callback() {
                @Override
                public void invoke(Object p) {
                    view.setChecked(false);
                }
            });
        } else {
            setSyncEnabled(isChecked);
        }
    }

    private void styleTextView(int id) {
        TextView v = (TextView) findViewById(id);
        // Layouts without this view are skipped rather than failing.
        if (v == null) return;
        v.setTypeface(ViewUtils.getRobotoBold(this));
        v.setTextColor(getThemeTextGreyColor());
    }

    private void initTaskViews() {
        bindAfterAddTaskCheckbox();
        initEditListsButton();
        initTaskClickRadios();
        setupSortRadios();
        setupShowCompletedTasksPref();
        setupCleanUpModeRadios(true);
        setupPostponeButtons();
    }

    private void fillCalendarGroup(final ViewGroup parent) {
        // Clear the old children first so repeated calls do not stack layouts. The layout is built
        // off the UI thread and added in onPostExecute, which runs on the UI thread.
        parent.removeAllViews();
        new AsyncTask<Void, Void, LinearLayout>(
        ) {
            @Override
            protected LinearLayout doInBackground(Void... params) {
                return buildCategoryLayout();
            }

            @Override
            protected void onPostExecute(LinearLayout result) {
                parent.addView(result);
            }
        }.execute();
    }

    public static int getOrangeBackground() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner;
    }

    public static int getTasksByListHighlight(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {

            if (theme == 6) {

                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small_highlighted;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_small_pressed;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_highlighted_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_highlighted;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_pressed;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_highlighted;
    }

    public static int getAddButtonPressed(boolean isListTopOrBottom) {

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_pressed_new_light;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi_pressed;

        return com.selnevik.egoTimerPlus.R.drawable.btnadd_red;
    }

    public static int getTaskAdderWhite() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.task_adder_white;
    }

    public static int getPriorityALarge() {
        return com.selnevik.egoTimerPlus.R.drawable.priority_a_large;
    }

    public static int getTextColorGrey() {
        int color;
        if (theme == 1 || theme == 6)
            color = Integer.parseInt("5a5a5a", 16);
        else
            color = Integer.parseInt("e9e9e9", 16);
        // Forces full alpha: 0x5a5a5a becomes 0xFF5A5A5A.
        color = color + -16777216;
        return color;
    }

    private void readCalendars(Cursor cursor, List<TimeRecord> list) {
        if (cursor != null) {
            int idSEC = cursor
                    .getColumnIndex("calendar_displayName");
            int columnDisplayName = cursor.getColumnIndex("calendar_displayName");
            int columnId = cursor.getColumnIndex("_id");

            int colorIndex = cursor.getColumnIndex("calendar_color");
            int visibleIndex = cursor.getColumnIndex("visible");
            int accountNameIndex = cursor.getColumnIndex("account_name");
            int accountTypeIndex = cursor.getColumnIndex("account_type");
            int idDeleted = cursor.getColumnIndex("deleted");

            // The loop starts at the cursor's current row and never calls moveToFirst, so the
            // caller must position the cursor first. This method closes the cursor and owns it
            // from here on. A null cursor leaves the list untouched.
            while (!cursor.isAfterLast()) {

                boolean showIt = true;

                String deleted = cursor.getString(idDeleted);

                // Skip calendars marked as deleted
                if (DateTimeUtils.parseIntOrZero(deleted) == 1) {
                    showIt = false;
                }
                if (showIt) {
                    TimeRecord cData = new TimeRecord();

                    String acc = cursor.getString(accountNameIndex);
                    acc = DateTimeUtils.nullToEmpty(acc);

                    // Only calendars of the app's own account type start out selected. A null
                    // account type is stored as is and does not match.
                    String calendarAccountType = cursor
                            .getString(accountTypeIndex);
                    if (calendarAccountType != null && calendarAccountType
                            .equals("com.selnevik.egoTimer.account")) {
                        cData.selected = true;
                    }
                    cData.second = calendarAccountType;
                    cData.first = acc;
                    cData.third = (cursor.getString(columnDisplayName));
                    // idSEC and columnDisplayName read the same column, so third and fourth both
                    // hold the display name.
                    cData.fourth = (cursor.getString(idSEC));
                    cData.timestamp = (cursor.getLong(columnId));

                    // label keeps the raw color string. code holds the parsed color with its alpha
                    // dropped, then raised to a minimum brightness with factor 65.
                    String color = cursor.getString(colorIndex);
                    cData.label = (color);

                    cData.code = DateTimeUtils.parseColorWithoutAlpha(color);
                    float factor = 65f;

                    cData.code = DateTimeUtils.ensureMinimumBrightness(cData.code, factor);

                    String visible = cursor.getString(visibleIndex);
                    cData.enabled = DateTimeUtils.isParsedValueOne(visible);
                    list.add(cData);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    private void applyTheme() {
        // btnStartMyDay must already be assigned. The background and the touch listener's normal
        // state use the same resource, so releasing a press restores the look set here.
        btnStartMyDay.setTextColor(getPrimaryColor());
        int bgResHighlait = getDialogHeaderRes2();

        btnStartMyDay.setBackgroundResource(bgResHighlait);
        int bgRes = getDialogHeaderRes2();
        btnStartMyDay.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void invoke(Object result) {
                        forceCloudSync();
                    }
                },
                bgRes,
                com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_10corner
        ));
    }

    /**
     * On light themes the text is colored with the muted color. Every other theme falls back to
     * styleTextView's grey.
     */
    private void styleTextViewTheme(int id) {
        if (isLightTheme()) {
            TextView v = (TextView) findViewById(id);
            v.setTypeface(ViewUtils.getRobotoBold(this));
            v.setTextColor(getTextColorMuted());
        } else {
            styleTextView(id);
        }
    }

    private void reloadPrefs() {
        setupWidgetSettings();
    }

    private void saveDefaultTime(long start, String time) {
        calendarManager.setDefaultTime(start, calendarManager.parseTimeString(time));
    }

    public static int getTimepickerAllDayBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted;
    }

    public static int getTasksByListPressed(boolean isListTopOrBottom) {

        if (isListTopOrBottom) {
            if (theme == 6) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small_pressed;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_highlighted_small;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_pressed_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_pressed;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_highlighted;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_pressed;

    }

    public static int getLeftButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnleft_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnleft_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.btnleft;
    }

    public static int getLaterButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnlater_newlight_highlighted;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnlater_newlight_highlighted;
        return com.selnevik.egoTimerPlus.R.drawable.btnlater;
    }

    public static int getPriorityA() {
        return com.selnevik.egoTimerPlus.R.drawable.priority_a;
    }

    public static int getTextColorMuted() {
        int textColorMuteParsed;
        if (theme == 1 || theme == 6) {
            textColorMuteParsed = Integer.parseInt("5f5f5f", 16);

        } else if (theme == 4) {
            textColorMuteParsed = Integer.parseInt("b3b3b3", 16);
        } else {
            textColorMuteParsed = Integer.parseInt("4d4d4d", 16);
        }
        // Same opaque-alpha addition as getTextColorDefault: 0x5f5f5f becomes 0xFF5F5F5F. Theme 4
        // is the only theme that gets the lighter 0xb3b3b3 grey.
        int textColorMuted = -16777216 + textColorMuteParsed;
        return textColorMuted;

    }

    private void importCalendar(String accountholder, int dialogWidth) {

        CalendarProvider cp = new CalendarProvider(this);
        String itemAccount = cp.getAccountKey(accountholder);

        // Selecting a new account always resets the sub-selection to empty. The region picker
        // appears only when the account has at least one calendar; otherwise the image cache is
        // cleared instead.
        prefs2.setCurrentHolidayIso(itemAccount);
        prefs2.setCurrentHolidayIsoSub("");

        Map<String, String> cals = cp.getAccountCalendars(itemAccount);
        initHolidaysText();
        if (cals.size() > 0) {
            showRegionPicker(cals, accountholder);
        } else {
            dataStore.clearImageCache();
        }
    }

    private void styleTextViewAlt(int id) {
        TextView v = (TextView) findViewById(id);
        v.setTypeface(ViewUtils.getRobotoRegular(this));
        v.setTextColor(getThemeTextGreyColor());
    }

    private void toggleOrientation() {
        String ori = prefs2.getOrientation();
        // Cycles Auto, Landscape, Portrait, Auto. Any other stored value is left unchanged. The
        // value is then read back so the label shows what was actually stored.
        if (ori.equals("Auto"))
            prefs2.setOrientation("Landscape");
        else if (ori.equals("Landscape"))
            prefs2.setOrientation("Portrait");
        else if (ori.equals("Portrait"))
            prefs2.setOrientation("Auto");

        ori = prefs2.getOrientation();
        updateOrientationLabel(ori);
    }

    public static int getTimepickerButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_btn_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_btn_newlight;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_alpha5;
    }

    /**
     * The kinds of list and view items the app distinguishes.
     */
    public enum ItemType {
        Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes
    }
}
