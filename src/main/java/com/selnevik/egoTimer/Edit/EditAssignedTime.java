/*
 * Activity that shows one assigned time span, with a start and end time of day for a goal,
 * category or spare time entry, and lets the user change either time or delete the span. onResume
 * reads the row id from the intent, loads the row from EgoTimerDatabase into the time fields and
 * styles the views. Each accepted time pick formats the hour and minute into "HH:mm" text and a
 * "yyyy-MM-dd HH:mm:ss" timestamp, writes both times back and pushes the row to cloud sync. The
 * date used for formatting is today's, set in onCreate, unless the row stores a full date.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.PosNegDialog;
import app.dialog.TimePickerDialog2;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callback.TimeSetListener;

public class EditAssignedTime extends FragmentActivity {

    /**
     * Request code passed when EditGoal is started from the title.
     */
    int REQUEST_REMINDER_POSTPONE_OR_COMPLETE = 10;
    /**
     * Identifies the assigned time row for loading, updating, deleting and the cloud push.
     */
    String rowId;
    /**
     * The timestamps are "yyyy-MM-dd HH:mm:ss" strings that saveTimes writes; startTime and
     * endTime hold the "HH:mm" text shown on the buttons.
     */
    String startTimestamp;
    String endTimestamp;
    AppSettings helper;
    Cursor cursor;
    /**
     * The hour and minute ints are what the pickers start from and what isStartAfterEnd compares;
     * the string fields are rebuilt from them on each accepted pick.
     */
    int startHour = 0;
    int endHour = 0;
    int endMinute = 0;
    int startMinute = 0;
    /**
     * month uses Calendar's zero-based numbering, since it is always read with Calendar.MONTH.
     */
    int year;
    int month;
    int day;
    Button startButton;
    Button endButton;
    EgoTimerDatabase adapter;
    /**
     * Used only in saveTimes, to push the changed row to the ASSIGNEDTIME cloud table.
     */
    AppController cloudSync;
    String title;
    String goalId;
    int startColumnIndex;
    /**
     * Value of the "type" column; "goal", "category" and "mysparetime" decide where the title
     * comes from and what tapping it opens.
     */
    String type;
    TextView titleView;
    int endColumnIndex;
    String endTime;
    String startTime;
    String origin;

    /* Handle time picked */
    private void onStartTimePicked(int hour, int minute) {
        // Reached from the picker in mode 2 (end button), so the pick goes into the end fields. On
        // rejection endHour and endMinute are restored, and endTime, endTimestamp and
        // the button stay as before.
        int previousEndHour = this.endHour;
        int previousEndMinute = this.endMinute;
        this.endHour = hour;
        this.endMinute = minute;

        // Example: with start 09:00, a pick of 08:30 gives 540 >= 510, so it is rejected with a
        // toast.
        if (!isStartAfterEnd()) {
            /* Convert back to Time */
            this.endTime = DateTimeUtils.formatCalendarFields(
                    this.year,
                    this.month,
                    this.day,
                    this.endHour,
                    this.endMinute,
                    0,
                    "HH:mm"
            );
            this.updateEndButton();
            /* Convert to format fitting for DB */
            this.endTimestamp = DateTimeUtils.formatCalendarFields(
                    this.year,
                    this.month,
                    this.day,
                    this.endHour,
                    this.endMinute,
                    0,
                    "yyyy-MM-dd HH:mm:ss"
            );
            // Only an accepted pick is saved; a rejected one leaves the database untouched.
            this.saveTimes();
        } else {
            this.endHour = previousEndHour;
            this.endMinute = previousEndMinute;
            Toast.makeText(this, getString(R.string.StartTimeIsAfterEndTime) + ". "
                            + getString(R.string.TimeNotSet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached from the picker in mode 1, through the start button, so this writes the start
     * fields. If the new start is not before the end, it moves the end along as well.
     */
    private void onEndTimePicked(int hour, int minute) {
        this.startHour = hour;
        this.startMinute = minute;

        // The past-time warning is only a toast; the pick is still applied and saved.
        if (!DateTimeUtils.isTimeTodayUpcoming(this.startHour, this.startMinute)) {
            Toast.makeText(this, getString(R.string.TimeIsInThePast), Toast.LENGTH_SHORT).show();
        }

        // A start at or after the end pushes the end to one hour past the start. Example: start
        // 22:30 gives end 23:30.
        if (this.isStartAfterEnd()) {
            this.endHour = this.startHour + 1;
            this.endMinute = startMinute;

            // The cap keeps the end on the same day. Example: start 23:15 would give 24:15, so the
            // end becomes 23:59.
            if (this.endHour > 23) {
                this.endHour = 23;
                this.endMinute = 59;
            }

            this.endTimestamp = DateTimeUtils.formatCalendarFields(
                    this.year,
                    this.month,
                    this.day,
                    this.endHour,
                    this.endMinute,
                    0,
                    "yyyy-MM-dd HH:mm:ss"
            );
            /* Convert back to Time */
            this.endTime = DateTimeUtils.formatCalendarFields(
                    this.year,
                    this.month,
                    this.day,
                    this.endHour,
                    this.endMinute,
                    0,
                    "HH:mm"
            );
            this.updateEndButton();
        }

        /* Convert to format fitting for DB */
        this.startTimestamp = DateTimeUtils.formatCalendarFields(
                this.year,
                this.month,
                this.day,
                this.startHour,
                this.startMinute,
                0,
                "yyyy-MM-dd HH:mm:ss"
        );
        /* Convert back to Time */
        this.startTime = DateTimeUtils.formatCalendarFields(
                this.year,
                this.month,
                this.day,
                this.startHour,
                this.startMinute,
                0,
                "HH:mm"
        );

        this.updateStartButton();
        this.saveTimes();
    }

    private void hideTopBarButtons() {
        HeaderStyler headerStyler = new HeaderStyler();
        // The header's back action closes the screen.
        headerStyler.applyHeaderWithShadow(this, new Callback() {
            @Override
            public void invoke(Object param) {
                closeScreen();
            }
        }, true);

        // The menu and share buttons are made INVISIBLE rather than GONE, so they keep their
        // space; an id that is not found is skipped.
        View btnMenu = findViewById(R.id.btnMenu);
        if (btnMenu != null) {
            btnMenu.setVisibility(View.INVISIBLE);
        }
        View btnShare = findViewById(R.id.btnShare);
        if (btnShare != null) {
            btnShare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On tablets, which get a dialog theme in onCreate, the main layout is fixed at 500dp wide and
     * full height.
     */
    private void setupLayout() {
        if (this.helper.isTablet()) {
            View mainLayout1 = findViewById(R.id.mainll1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewUtils.dpToPx(this, 500), FrameLayout.LayoutParams.MATCH_PARENT);
            mainLayout1.setLayoutParams(lp);
        }
    }

    private void openCategory(String goalId, String title) {
        Intent i = new Intent(this, EditCategory.class);
        Bundle b = new Bundle();
        b.putString("RowId", goalId);
        b.putString("title", title);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Deletes the row locally and closes the screen; no cloud push is made from here.
     */
    public void deleteRow() {
        this.adapter.deleteAssignedTime(this.rowId);
        this.closeScreen();
    }

    /**
     * Returns false when no row is found, which makes initViews finish the activity. A stored time
     * of 5 characters is treated as a time of day and joined with today's date. A longer value is
     * converted from UTC as a full date, and that date also replaces year, month and day.
     */
    public boolean loadAssignedTime() {

        boolean result = true;

        this.cursor = this.adapter.getAssignedTime(this.rowId);
        if ((this.cursor != null) && (this.cursor.getCount() > 0)) {
            this.startColumnIndex = this.cursor.getColumnIndex("starttime");
            this.endColumnIndex = this.cursor.getColumnIndex("endtime");

            String startTime = this.cursor.getString(this.startColumnIndex);
            String endTime = this.cursor.getString(this.endColumnIndex);
            // Example: a value of 5 characters yields a timestamp of the form "<today> HH:mm:00"
            // once formatted.
            if (startTime.length() == 5) {
                try {
                    this.startTime = DateTimeUtils.formatTimeOfDayUtc(startTime);
                    this.endTime = DateTimeUtils.formatTimeOfDayUtc(endTime);
                    this.startTimestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd", false) + " " + this.startTime + ":00";
                    this.endTimestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd", false) + " " + this.endTime + ":00";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.startTimestamp = DateTimeUtils.convertUtcDateToPattern(startTime, "yyyy-MM-dd HH:mm:ss");
                this.endTimestamp = DateTimeUtils.convertUtcDateToPattern(endTime, "yyyy-MM-dd HH:mm:ss");
                this.startTime = DateTimeUtils.convertUtcDateToPattern(startTime, "HH:mm");
                this.endTime = DateTimeUtils.convertUtcDateToPattern(endTime, "HH:mm");
                // The start's date becomes the date for later picks, so edited times stay on the
                // span's own day.
                java.util.Calendar c = DateTimeUtils.parseCalendar(this.startTimestamp, "yyyy-MM-dd HH:mm:ss", false);
                this.year = c.get(java.util.Calendar.YEAR);
                this.month = c.get(java.util.Calendar.MONTH);
                this.day = c.get(java.util.Calendar.DAY_OF_MONTH);
            }

            this.type = this.cursor.getString(this.cursor.getColumnIndex("type"));
            this.goalId = this.cursor.getString(this.cursor.getColumnIndex("goalID"));
            Cursor c1;
            // For any other type, or when the goal or category row is missing, title stays null
            // and initViews leaves the title view's text unchanged.
            if (this.type.equals("goal")) {
                c1 = this.adapter.getGoalById(this.goalId);
                if ((c1 != null) && (c1.getCount() > 0)) {
                    this.title = c1.getString(c1.getColumnIndex("title"));
                }
                if (c1 != null) {
                    c1.close();
                }
            } else if (this.type.equals("category")) {
                c1 = this.adapter.queryCategoryById(this.goalId);
                if ((c1 != null) && (c1.getCount() > 0)) {
                    this.title = c1.getString(c1.getColumnIndex("title"));
                }
                if (c1 != null) {
                    c1.close();
                }
            } else if (this.type.equals("mysparetime")) {
                this.title = this.adapter.getSpareTimeTitle(this.goalId);
            }
        } else {
            result = false;
        }

        this.cursor.close();
        return result;
    }

    public void closeScreen() {
        this.finish();
    }

    /**
     * Compares minutes since midnight, and equal times count as start-after-end, so a zero-length
     * span is never accepted. Example: 10:15 against 10:15 gives 615 >= 615, which is true.
     */
    public boolean isStartAfterEnd() {
        return (this.startHour * 60 + this.startMinute) >= (this.endHour * 60 + this.endMinute);
    }

    /**
     * Small layouts swap the normal delete drawable; the pressed drawable is the same in both
     * cases.
     */
    public void setupDeleteButton() {
        ImageView btnDelete = (ImageView) this.findViewById(R.id.btnDelete);
        int delDrawable = R.drawable.btndelete_topbar_grey;

        if (Settings.isSmallLayout()) {
            delDrawable = R.drawable.btndelete_topbar;
        }

        btnDelete.setImageResource(delDrawable);
        final int finalDelDrawable = delDrawable;
        btnDelete.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object param) {
                confirmDelete();
            }
        }, finalDelDrawable, R.drawable.btndelete_topbar_pressed));
    }

    public void setupEndButton() {
        this.endButton.setTextColor(Settings.getDisabledTextColor());

        int resIdBG = Settings.getCornerBg();
        this.endButton.setBackgroundResource(resIdBG);
        this.endButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object param) {
                pickEndTime();
            }
        }, resIdBG, R.drawable.bg_shape_selector_yellow));
    }

    public void setupStartButton() {
        this.startButton.setTextColor(Settings.getDisabledTextColor());

        int resIdBG = Settings.getCornerBg();
        this.startButton.setBackgroundResource(resIdBG);
        this.startButton.setBackgroundResource(resIdBG);
        this.startButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object param) {
                pickStartTime();
            }
        }, resIdBG, R.drawable.bg_shape_selector_yellow));
    }

    public void setupDividers() {
        EditViewHelper.styleBackground(findViewById(R.id.divider1));
        EditViewHelper.styleBackground(findViewById(R.id.divider2));
        // divider1 is styled and then made INVISIBLE, so it keeps its place in the layout without
        // being shown.
        findViewById(R.id.divider1).setVisibility(View.INVISIBLE);
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtFrom));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtTo));
        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnStartTime));
        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnEndTime));
        EditViewHelper.setTitleForTable(this, "assignedtime");
        EditViewHelper.applyHeaderPadding(this, ViewUtils.dpToPx(this, 5), helper.isSmallPhone());
    }

    /**
     * Tapping the title opens the linked goal or category; for "mysparetime" or a null type
     * nothing opens.
     */
    public void setupTitle() {
        this.titleView.setTextColor(Settings.getBackgroundColor2());
        int resIdBG = Settings.getEditTextBackgroundDrawable();
        this.titleView.setBackgroundResource(resIdBG);

        this.titleView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object param) {
                if (type != null) {
                    if (type.equals("goal")) {
                        openGoal(goalId);
                    } else if (type.equals("category")) {
                        openCategory(goalId, title);
                    }
                }
            }
        }, resIdBG, R.drawable.bg_shape_orange_10corner));
    }

    /**
     * The row is deleted only from the positive button; both buttons dismiss the dialog.
     */
    public void confirmDelete() {
        PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        final PosNegDialog dialogRef = dialog;
        dialog.create(null, getString(R.string.DoYouWantToDeleteThisTimeSpan),
                new Callback() {
                    @Override
                    public void invoke(Object param) {
                        deleteRow();
                        dialogRef.dismiss();
                    }
                },
                new Callback() {
                    @Override
                    public void invoke(Object param) {
                        dialogRef.dismiss();
                    }
                });
        dialogRef.show();
    }

    public void pickEndTime() {
        showTimePicker(2, this.endHour, this.endMinute);
    }

    public void pickStartTime() {
        showTimePicker(1, this.startHour, this.startMinute);
    }

    /**
     * Mode 1 comes from the start button and routes to onEndTimePicked, which writes the start
     * fields. Any other mode routes to onStartTimePicked, which writes the end fields. The picker
     * opens at the given hour and minute.
     */
    public void showTimePicker(final int mode, int hour, int minute) {
        TimeSetListener listener = new TimeSetListener() {
            @Override
            public void onTimeSet(int hourOfDay, int minuteOfHour, boolean isAmPmMode) {
                if (mode == 1) {
                    onEndTimePicked(hourOfDay, minuteOfHour);
                } else {
                    onStartTimePicked(hourOfDay, minuteOfHour);
                }
            }
        };

        TimePickerDialog2 dialog = new TimePickerDialog2(this,
                this.helper,
                listener,
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                ViewUtils.getWindowWidth(this),
                getResources().getDisplayMetrics().density
        );
        dialog.show(hour, minute, false, false);
    }

    /**
     * Started for a result with REQUEST_REMINDER_POSTPONE_OR_COMPLETE, whereas openCategory starts
     * EditCategory without a request code and also passes the title.
     */
    public void openGoal(String pRowID) {

        Intent i = new Intent(this, EditGoal.class);
        Bundle b = new Bundle();
        b.putString("RowId", pRowID);
        i.putExtras(b);

        startActivityForResult(i, REQUEST_REMINDER_POSTPONE_OR_COMPLETE);
    }

    /**
     * Runs on every onResume, so the row is reloaded and the views are set up again each time the
     * screen returns, for example from EditGoal. Without a "RowId" extra, row "1" is used. The
     * buttons must be looked up before initViews, which styles and fills them.
     */
    public void loadIntentData() {
        this.rowId = getIntent().hasExtra("RowId") ? getIntent().getExtras().getString("RowId") : "1";
        origin = getIntent().hasExtra("origin") ? getIntent().getExtras().getString("origin") : "";
        this.startButton = (Button) this.findViewById(R.id.btnStartTime);
        this.endButton = (Button) this.findViewById(R.id.btnEndTime);
        this.initViews();
        this.setupDeleteButton();
        this.hideTopBarButtons();

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getGhostWhiteColorRes());
        findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getSettingsBackground());

        setupDividers();
    }

    /**
     * In 12-hour mode only the displayed text is converted; endTime keeps its 24-hour "HH:mm" form
     * for later parsing.
     */
    public void updateEndButton() {
        String endTime = this.endTime;
        if (this.helper.isAmPm()) {
            endTime = DateTimeUtils.formatTime12Hour(this.endTime);
        }
        this.endButton.setText(endTime);
    }

    public void updateStartButton() {
        String startTime = this.startTime;
        if (this.helper.isAmPm()) {
            startTime = DateTimeUtils.formatTime12Hour(this.startTime);
        }
        this.startButton.setText(startTime);
    }

    /**
     * Both timestamps are written in one update, so every pick also rewrites the unchanged other
     * time before the row is pushed to cloud sync.
     */
    public void saveTimes() {
        String sTime = DateTimeUtils.reformatDateStringUtc(this.startTimestamp, "yyyy-MM-dd HH:mm:ss");
        String eTime = DateTimeUtils.reformatDateStringUtc(this.endTimestamp, "yyyy-MM-dd HH:mm:ss");
        this.adapter.updateAssignedTime(this.rowId, sTime, eTime);
        this.cloudSync.pushCloudChange(this.rowId, CloudSync.SyncTable.ASSIGNEDTIME);
    }

    /**
     * Fills the views only when loadAssignedTime finds the row; otherwise the activity finishes.
     */
    public void initViews() {

        if (this.loadAssignedTime()) {
            this.titleView = (TextView) this.findViewById(R.id.txtTitle);
            this.setupTitle();
            if (this.title != null) {
                this.titleView.setText(this.title);
            }

            this.setupStartButton();
            this.setupEndButton();

            if (this.startTime.length() > 0) {
                // Hours and minutes are read by position from "HH:mm", characters 0-1 and 3-4.
                // Example: "07:45" gives hour 7 and minute 45.
                this.startHour = Integer.parseInt(this.startTime.substring(0, 2));
                this.startMinute = Integer.parseInt(this.startTime.substring(3, 5));
            } else {
                this.startHour = 0;
                this.startMinute = 0;
            }
            this.updateStartButton();
            if (this.startTime.length() > 0) {
                this.endHour = Integer.parseInt(this.endTime.substring(0, 2));
                this.endMinute = Integer.parseInt(this.endTime.substring(3, 5));
            } else {
                this.endHour = 0;
                this.endMinute = 0;
            }
            this.updateEndButton();
        } else {
            this.finish();
        }
    }

    /**
     * The theme and the window feature are set before setContentView, which Android requires for
     * both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.helper = new AppSettings(this);
        if (this.helper.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            this.requestWindowFeature(1);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }
        this.cloudSync = new AppController(this);
        this.adapter = new EgoTimerDatabase(this);
        // Opened once here and used by every load, save and delete on this screen.
        this.adapter.open();
        this.setContentView(R.layout.editassignedtime);
        this.setupLayout();

        // Today's date is the default for formatting picks; loadAssignedTime overwrites it when
        // the row stores a full date.
        java.util.Calendar c = java.util.Calendar.getInstance();
        this.year = c.get(java.util.Calendar.YEAR);
        this.month = c.get(java.util.Calendar.MONTH);
        this.day = c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * The same fade transition is applied on both pause and resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Permission results are handed to PermissionHelper unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.loadIntentData();
    }
}
