/*
 * An activity built on _Calendar for choosing a time slot for an existing task, subtask, goal or
 * category, named by the rowId intent extra; without a non-empty rowId it finishes. Tapping a day
 * or an event ends in cancelDrag, which turns the selected day view's steps into hour and minute,
 * saves a record and reopens the daily calendar on it with a fresh back stack. Goals and
 * categories get a two-hour assigned-time row. Other types become a one-hour appointment, stored
 * either through the calendar provider or in the local database depending on prefs, and the task
 * is then postponed unless it is a subtask. applyTheme loads the title, and it must run before
 * saving because it also detects subtask mode.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.model.AppointmentType;
import app.ui.KeyboardUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import calendar.CalendarStore;

import firebase.FirebaseInitializer;

import push.PushInitializer;

import java.util.Calendar;

public class _Calendar_Picker extends _Calendar {

    /**
     * May carry a subtask prefix; applyTheme checks for it and strips it into subtaskRowId.
     */
    String rowId;
    String subtaskRowId;

    String title;
    String subtitle;
    ImageView removeFilterButton;
    TextView titleView;
    TextView descriptionView;

    /**
     * Set only in applyTheme; when true, saveEvent skips postponing the task.
     */
    boolean subTaskMode = false;

    /**
     * "goals" and "categories" lead to assigned-time records; any other value is handled as a
     * task.
     */
    String type = "tasks";
    String categoryTitle = "";

    /**
     * Read in onCreate and written back in finish when it was true at start.
     */
    boolean showExpView = false;
    /**
     * Set by createCalendarEvent and read right after it in saveEvent, so its value is only valid
     * within that sequence.
     */
    boolean calendarAvailable = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() here only schedules closing, so the settings read and push registration below
        // still run.
        readIntentExtras();

        AppSettings appSettings = new AppSettings(this);
        showExpView = appSettings.isShowExpView();

        // Push and Firebase registration run only until the token has been reported as sent to the
        // server.
        if (!appSettings.isGcmTokenSentToServer()) {
            PushInitializer.register(this);
            FirebaseInitializer.initialize(this, appSettings.getLoginEmail());
        }

    }

    /**
     * rowId is required and must be non-empty; type and category title are optional and keep their
     * defaults when absent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("rowId")) {
            this.rowId = intent.getStringExtra("rowId");
            if (this.rowId == null || this.rowId.length() == 0) {
                this.finish();
            }
            if (intent.hasExtra("type"))
                type = intent.getStringExtra("type");
            if (intent.hasExtra("INTENT_EXTRA_CATEGORYTITLE"))
                categoryTitle = intent.getStringExtra("INTENT_EXTRA_CATEGORYTITLE");
        } else {
            this.finish();
        }
    }

    @Override
    public void showLongClickHint() {
        // Longclick does nothing here
    }

    @Override
    public void scheduleHints() {
        // No hints in this screen
    }

    private void removeFilter() {
        finish();
    }

    private void updateTitleViews() {
        titleView.setText(title);
        descriptionView.setText(getString(R.string.PickATimeForEvent));
    }

    /**
     * The date arguments are ignored; cancelDrag works from selectedDayView instead.
     */
    @Override
    public void onDayTouched(int year, int month, int day) {
        cancelDrag();
    }

    public void onTimeSelected(int x, int y) {
        updateTitleViews();
    }

    /**
     * createCalendarEvent has to run first, because it assigns syncManager2 and calendarAvailable,
     * which the next lines read. strGT is the chosen local date and time, passed on so the task is
     * postponed only if its date changed.
     */
    private String saveEvent(String strGT) {

        String id;

        if (prefs.isUseCalendarProvider()) {
            id = createCalendarEvent(false, true);
            long iId = DateTimeUtils.parseLongOrZero(id);
            String calId = prefs.getLoginEmail();

            if (DateTimeUtils.isNotEmpty(calId) && this.calendarAvailable) {
                this.syncManager2.updateAppointmentTime(iId, this.syncManager2.getEventId(rowId), calId);
            }

            insertCalendarEvent(id);
        } else {
            id = createAppointment(false);
        }

        // Subtasks are never postponed.
        if (!subTaskMode) {
            if (prefs.isUseCalendarProvider()) {
                this.cloudSync.postponeIfDateChanged(rowId, strGT);

            } else {
                this.cloudSync.postponeTask(rowId);
            }
        }
        return id;
    }

    /**
     * The stored end is one hour after the start, for example 14:30 to 15:30 local, and both are
     * converted to UTC strings before the insert.
     */
    private void insertCalendarEvent(String strEventID) {
        String strStartTime = DateTimeUtils.formatCalendarFields(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
        String strEndTime = DateTimeUtils.addMinutesToDateString(60, strStartTime, "yyyy-MM-dd HH:mm:ss", false);

        String strStartDate = DateTimeUtils.reformatDateStringUtc(strStartTime, "yyyy-MM-dd HH:mm:ss");
        String strEndDate = DateTimeUtils.reformatDateStringUtc(strEndTime, "yyyy-MM-dd HH:mm:ss");
        database.insertTaskEvent(strEventID, "", rowId, EditAppointment.RESULT_CODE, strStartDate, strEndDate);

    }

    /**
     * Builds a two-hour block, for example 09:00 to 11:00, stores both ends as UTC strings, and
     * pushes the new row id to cloud sync under ASSIGNEDTIME.
     */
    public String createAssignedTime(String rowId, String tablename) {
        Calendar cal = DateTimeUtils.buildCalendar(year, month, day, hour, minute, 0, 0);

        String strStartTime = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");

        // Calendar.add rolls into the next day, so a 23:00 start ends at 01:00 the following day.
        cal.add(Calendar.HOUR_OF_DAY, 2);
        String strEndTime = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");

        String strStartDate = DateTimeUtils.reformatDateStringUtc(strStartTime, "yyyy-MM-dd HH:mm:ss");
        String strEndDate = DateTimeUtils.reformatDateStringUtc(strEndTime, "yyyy-MM-dd HH:mm:ss");

        DateTimeUtils.logMessage("createAssignedTime strStartTime " + strStartDate);
        DateTimeUtils.logMessage("createAssignedTime strEndTime " + strEndDate);
        String id = Long.toString(database.insertAssignedTime(rowId, strStartDate, strEndDate, tablename));

        cloudSync.pushCloudChange(id, CloudSync.SyncTable.ASSIGNEDTIME);
        return id;
    }

    @Override
    public void setCalendarLayout() {
        setContentView(R.layout.calendar_picker);

    }

    @Override
    public void bindViews() {
        super.bindViews();
        titleView = findViewById(R.id.txtTitle);
        descriptionView = findViewById(R.id.txtDescription);

        removeFilterButton = findViewById(R.id.imgRemoveFilter);
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFilter();
            }
        });

    }

    /**
     * Does nothing without a selected day view. It vibrates for 50 ms on devices that are not
     * tablets. steps holds minutes from midnight (handleEventTap sets it as hour * 60 + minute;
     * for example 570 gives 09:30), and minutesToTime splits it into hour and minute.
     */
    @Override
    public void cancelDrag() {
        if (selectedDayView != null) {
            int steps = selectedDayView.steps;
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (!DeviceUtils.isTabletDevice(this))
                vib.vibrate(50);
            calendarController.setYearAndDay(selectedDayView.year, selectedDayView.dayOfYear);
            resetDateToToday();

            int[] res = minutesToTime(steps);
            hour = res[0];
            minute = res[1];

            String strDateTime = DateTimeUtils.formatCalendarFields(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
            DateTimeUtils.logMessage("mNewDateGT " + strDateTime);

            String id;
            // Goals and categories share the assigned-time path, so this flag is true for both and
            // false only for appointments.
            boolean isCategory = true;
            if (type.equals("goals")) {
                id = createAssignedTime(rowId, "goal");
            } else if (type.equals("categories")) {
                id = createAssignedTime(rowId, "category");
            } else {
                id = saveEvent(strDateTime);
                isCategory = false;

            }

            openCalendarDaily(id, strDateTime, isCategory);

        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the daily calendar in a fresh task, so back does
     * not return to the picker or the screens before it; finish runs first so the overridden
     * finish also restores the preference.
     */
    private void openCalendarDaily(String id, String strDateTime, boolean isCategory) {
        Intent intent = new Intent(this, _Calendar.class);
        intent.putExtra("showMoverForRowId", id);
        intent.putExtra("currDateString", strDateTime);
        intent.putExtra("calendar_sheet", "daily");
        intent.putExtra("showMoverTypeAssignedTime", isCategory);
        intent.putExtra("cal_picker_result", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.finish();
        startActivity(intent);
    }

    @Override
    public void refreshDetails(boolean animate) {

        syncController.setExpanded(false, false);

    }

    @Override
    public void showMoveResizeHint() {
    }

    /**
     * Both arguments are ignored. A new CalendarStore is assigned to syncManager2 on every call;
     * the event is saved to the default calendar, pushed to cloud sync, and given a reminder at
     * its start time.
     */
    @Override
    public String createCalendarEvent(boolean native_prefer, boolean show_popup) {

        long iStartTime = DateTimeUtils.toMillis(year, month, day, hour, minute, 0, 0);
        long iEndTime = DateTimeUtils.toMillis(year, month, day, hour, minute, 0, 60);

        String calId = prefs.getDefaultCalendarId();
        syncManager2 = new CalendarStore(this);

        this.calendarAvailable = syncManager2.isCalendarAvailable(calId);

        long id = syncManager2.saveEvent(syncManager2.buildEvent(title, iStartTime, iEndTime, calId), calId);
        String result = Long.toString(id);

        this.cloudSync.pushCloudChange(result, CloudSync.SyncTable.APPOINTMENTS);
        this.syncManager.scheduleReminder(result, title, iStartTime, AppointmentType.APPOINTMENT);

        return result;

    }

    /**
     * The popup flag is ignored. The end is set one hour after the start, both as a full date-time
     * and as HH:mm (the latter also stored in the endTime field), and all values are converted to
     * UTC before the insert. The new appointment is linked to rowId, queued for cloud sync, and
     * given a reminder.
     */
    @Override
    public String createAppointment(boolean pShowPopup) {
        String strStartTime = DateTimeUtils.formatCalendarFields(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
        String strStartTimeT = DateTimeUtils.formatCalendarFields(year, month, day, hour, minute, 0, "HH:mm");
        String endDateTime = DateTimeUtils.addMinutesToDateString(60, strStartTime, "yyyy-MM-dd HH:mm:ss", false);
        endTime = DateTimeUtils.addMinutesToDateString(60, strStartTimeT, "HH:mm", false);

        String strStartDate = DateTimeUtils.reformatDateStringUtc(strStartTime, "yyyy-MM-dd HH:mm:ss");
        String strStartTimeTT = DateTimeUtils.reformatDateStringUtc(strStartTimeT, "HH:mm");
        String strEndDate = DateTimeUtils.reformatDateStringUtc(endDateTime, "yyyy-MM-dd HH:mm:ss");
        String strEndTimeTT = DateTimeUtils.reformatDateStringUtc(endTime, "HH:mm");

        // The most used calendar's value drives the appointment's color and its derived alpha and
        // hex forms.
        String strColor = database.getMostUsedCalendar();

        String r = Long.toString(database.insertAppointment(title, subtitle, "task_event", "", "", strStartDate, strStartTimeTT,
                strEndTimeTT, strEndDate, categoryTitle, "", "x", "", "false", "false", "false", "false", "false", "false", "false", "", "",
                "", strColor, DateTimeUtils.getCurrentTimestamp(), prefs.getNoAlphaValue(strColor), prefs.getColorHex(strColor), null, true, rowId, ""));

        queueForSync(r);
        this.syncManager.scheduleEventReminder(r, title, strStartDate, false, AppointmentType.APPOINTMENT);

        return r;
    }

    private void queueForSync(String r) {
        this.cloudSync.pushCloudChange(r, CloudSync.SyncTable.APPOINTMENTS);

    }

    /**
     * The picker closes right after launching the editor, so back from the editor does not return
     * here.
     */
    @Override
    public void openEditAppointment(String row) {
        final Intent intent = new Intent(this, EditAppointment.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", row);
        bundle.putString("currDateString", this.currDateString);
        bundle.putString("origin", "Calendar");
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
    }

    @Override
    public void setupMenuListeners() {
        // Menu Not used here
    }

    @Override
    public void openMainMenu(boolean blnCalendarOnly) {
        // Menu Not used here
    }

    @Override
    public void highlightCell(CalendarItem.PanelOrientation type) {
        super.highlightCell(type);
        updateTitleViews();

    }

    /**
     * The event arguments are ignored. The time comes from the dateGT stored for the selected day
     * view's row, and that view's steps is set before cancelDrag saves, so a stored time of 14:45
     * gives steps 885.
     */
    @Override
    public void handleEventTap(String event, String text, int startTime, boolean allDay) {
        if (selectedDayView != null) {
            String rawId = selectedDayView.rowId;
            if (rawId != null) {
                Cursor cu = this.database.getDateGtCursor(rawId);

                // defaults to 09:00 unless the stored dateGT gives a time
                int hour = 9;
                int minute = 0;
                if (cu != null) {
                    int count = cu.getCount();
                    if (count > 0) {
                        String dateGt = cu.getString(cu.getColumnIndex("dateGT"));
                        String strDate = DateTimeUtils.convertUtcDateToPattern(dateGt, "yyyy-MM-dd HH:mm:ss");
                        // Only a raw value as long as the pattern yyyy-MM-dd HH:mm:ss supplies a
                        // time; any other length keeps 09:00.
                        if (dateGt.length() == 19) {
                            strDate = DateTimeUtils.reformatDate(strDate, "yyyy-MM-dd HH:mm:ss",
                                    "HH:mm");
                            if (strDate.length() > 0) {
                                try {
                                    hour = Integer.parseInt(strDate.substring(0, 2));
                                    minute = Integer.parseInt(strDate.substring(3, 5));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    cu.close();
                }
                selectedDayView.steps = hour * 60 + minute;

                cancelDrag();
            }
        }
    }

    /**
     * Week touches only refresh the title views; saving happens through the day and event paths.
     */
    @Override
    public void onWeekTouched(int x, int y) {
        onTimeSelected(x, y);
    }

    /**
     * Needs rowId and the views from bindViews. Besides loading the title by type, this is where
     * subtask mode is detected, so saveEvent depends on it having run.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getThemeBackgroundRes());
        if (type.equals("goals")) {
            this.title = database.getGoalTitle(rowId);
            this.subtitle = "";
        } else if (type.equals("categories")) {
            this.title = database.getCategoryTitle(rowId);
            this.subtitle = "";
        } else {
            if (EditSubTask.isSubTaskRowId(rowId)) {
                this.subTaskMode = true;
                this.subtaskRowId = EditSubTask.stripSubPrefix(rowId);
                this.title = database.getSubtaskTitle(subtaskRowId);
                this.subtitle = "";
            } else {
                this.title = database.getTaskTitle(rowId);
                this.subtitle = database.getTaskLocation(rowId);
            }
        }

        titleView.setText(title);
        int blueColor = Settings.getBlueColor();
        titleView.setTextColor(blueColor);
        descriptionView.setTextColor(blueColor);

        // Tablets get 20sp text for both the title and the description.
        if (prefs.isTablet()) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        removeFilterButton.setImageResource(Settings.getCancelIconDrawable());

        // Moving focus to the cancel button and hiding the keyboard after a delay keeps the soft
        // keyboard from showing over the picker.
        removeFilterButton.requestFocus();
        KeyboardUtils.hideKeyboardDelayed(this, removeFilterButton);
    }

    /**
     * The passed arguments are ignored. The view starts as Week unless the startWith extra equals
     * the name of Month, and the agenda panel is never set up.
     */
    @Override
    public void applyViewMode(CalendarItem.PanelViewType viewType, boolean showViewChanger, boolean hasPageIntent) {
        CalendarItem.PanelViewType mViewType = CalendarItem.PanelViewType.Week;

        Intent intent = getIntent();
        if (intent.hasExtra("startWith")) {
            String startWith = intent.getStringExtra("startWith");
            if (startWith != null && startWith.equals(CalendarItem.PanelViewType.Month.toString())) {
                mViewType = CalendarItem.PanelViewType.Month;

            }
        }

        calendarController.initializeViewsWithoutAgenda(mViewType);
    }

    /**
     * Writes the preference back only when it was true at start; a false starting value leaves it
     * unchanged.
     */
    @Override
    public void finish() {
        if (showExpView)
            prefs.setShowExpView(true);
        super.finish();
    }

    /**
     * On the task root the default back handling runs; otherwise back goes through the overridden
     * finish.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot())
            super.onBackPressed();
        else
            finish();
    }

}
