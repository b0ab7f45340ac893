/*
 * Edits the start and end dates of one goal span row, whose parent is either a goal or a category.
 * initViews loads the row, converting its stored UTC dates to local text, and reads the parent
 * title; if no row is found the screen closes. Each date button opens a picker. A chosen date is
 * checked against the other date, then stored, shown and written at once through saveTimes, which
 * converts back to UTC and pushes a cloud change. A span with status "deadline" shows the parent
 * goal's deadline as its end until an end date is chosen, which resets the status to "new".
 */
package com.selnevik.egoTimer.Edit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.callback.DateCallback;
import app.dialog.DatePickerDialog2;
import app.dialog.PosNegDialog;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

public class EditGoalSpan extends EditAssignedTime {

    /**
     * Picker fields use Calendar's zero-based month; the constructor values are replaced from
     * startDate or endDate each time a date button is tapped.
     */
    int startDay;
    int endDay;

    int startMonth;
    int endMonth;

    int startYear;
    int endYear;

    /**
     * Local date text in the pattern yyyy-MM-dd HH:mm:ss; read from the row as UTC and converted
     * back to UTC only in saveTimes.
     */
    String startDate;
    String endDate;

    String parentLabel;

    String status;

    public EditGoalSpan() {
        startYear = 2012;
        startMonth = 0;
        startDay = 1;

        endYear = 2012;
        endMonth = 0;
        endDay = 1;
    }

    /**
     * Choosing an end date breaks the deadline link. A null or "deadline" status becomes "new",
     * both in the database and here, before the date is shown and saved, so showEndDate then
     * displays the chosen date instead of the goal's deadline.
     */
    private void _applyEndDate() {
        computeEndDate();

        if (status == null || status.equals("deadline")) {
            adapter.updateGoalSpanStatus(rowId, "new");
            status = "new";
        }
        showEndDate();
        saveTimes();
    }

    private void _applyStartDate() {
        computeStartDate();
        showStartDate();
        saveTimes();
    }

    /**
     * goalId decides the query: a category key has its prefix stripped and is looked up as a
     * category, anything else as a goal. Both branches set type and title; for a goal, the label
     * is the breadcrumb cloudSync builds from the title. A null cursor returns before the close.
     */
    private void loadParent() {
        Cursor c;
        String parentTitle = "";
        boolean isCategory = PlanFuture.isCategoryKey(goalId);
        if (isCategory) {
            String categoryId = PlanFuture.stripCategoryPrefix(goalId);
            type = "category";
            c = adapter.queryCategoryById(categoryId);
            if (c == null)
                return;

            if (c.getCount() > 0) {
                title = c.getString(c.getColumnIndex("title"));
                parentLabel = parentTitle;
            }
        } else {
            c = adapter.getGoalById(goalId);

            type = "goal";
            if (c == null)
                return;

            if (c.getCount() > 0) {
                title = c.getString(c.getColumnIndex("title"));
                parentTitle = cloudSync.getBreadcrumb(title, false);
                parentLabel = parentTitle;
            }
        }
        c.close();
    }

    private void setupEndDateButton() {
        endButton.setTextColor(Settings.getThemeMainTextColor());
        int red = Settings.getButtonBackground();
        endButton.setBackgroundResource(red);
        endButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object result) {

                // The picker opens at the stored end date, whose year, month and day are copied
                // into the end fields first.
                Calendar cal = DateTimeUtils.parseCalendar(endDate, "yyyy-MM-dd HH:mm:ss", false);

                endYear = cal.get(Calendar.YEAR);
                endMonth = cal.get(Calendar.MONTH);
                endDay = cal.get(Calendar.DATE);

                pickEndDate();
            }
        }, null, red, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

    }

    private void setupStartDateButton() {

        startButton.setTextColor(Settings.getThemeMainTextColor());
        int red = Settings.getButtonBackground();
        startButton.setBackgroundResource(red);
        startButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object result) {

                Calendar cal = DateTimeUtils.parseCalendar(startDate, "yyyy-MM-dd HH:mm:ss", false);

                startYear = cal.get(Calendar.YEAR);
                startMonth = cal.get(Calendar.MONTH);
                startDay = cal.get(Calendar.DATE);

                pickStartDate();
            }
        }, red, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Builds midnight of the picked day in the shared pattern; month index 0 is the first month.
     */
    private void computeEndDate() {
        endDate = DateTimeUtils.formatCalendarFields(endYear, endMonth, endDay, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
    }

    private void computeStartDate() {
        startDate = DateTimeUtils.formatCalendarFields(startYear, startMonth, startDay, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Marks the span deleted, tells cloud sync, and leaves through closeScreen.
     */
    @Override
    public void deleteRow() {

        adapter.markGoalSpanDeleted(rowId);
        cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.GOALSPANS);
        closeScreen();
    }

    /**
     * Returns true only when the row exists. In that case start, end, status and parent are read
     * and the parent's title is loaded. A null start or end stays null instead of being converted.
     */
    @Override
    public boolean loadAssignedTime() {
        boolean isOK = false;

        cursor = adapter.getGoalSpan(rowId);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                isOK = true;
                int startDateIndex = cursor.getColumnIndex("dateGT");
                int endDateIndex = cursor.getColumnIndex("enddate");
                int statusIndex = cursor.getColumnIndex("status");

                startDate = cursor.getString(startDateIndex);
                if (startDate != null)
                    startDate = DateTimeUtils.convertUtcDateToPattern(startDate, "yyyy-MM-dd HH:mm:ss");

                endDate = cursor.getString(endDateIndex);
                if (endDate != null)
                    endDate = DateTimeUtils.convertUtcDateToPattern(endDate, "yyyy-MM-dd HH:mm:ss");

                status = cursor.getString(statusIndex);

                goalId = cursor.getString(cursor.getColumnIndex("parent"));
                loadParent();
            }
            cursor.close();
        }
        return isOK;
    }

    @Override
    public void confirmDelete() {
        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

        dialog.create(null, getString(R.string.Delete), new Callback() {

            @Override
            public void onResult(Object result) {
                deleteRow();
                dialog.dismiss();
            }
        }, new Callback() {

            @Override
            public void onResult(Object result) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    @Override
    public void loadIntentData() {
        super.loadIntentData();
    }

    /**
     * Called after each accepted date change rather than on pause, so leaving the screen needs no
     * further save. A null status is stored as "new"; any other status is kept.
     */
    @Override
    public void saveTimes() {
        String newStartDate = DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss");
        String newEndDate = DateTimeUtils.reformatDateStringUtc(endDate, "yyyy-MM-dd HH:mm:ss");
        // A missing status is saved as "new"; any other status is kept.
        if (status == null) {
            status = "new";
        }
        adapter.updateGoalSpanDates(rowId, newStartDate, newEndDate, status);
        cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.GOALSPANS);
    }

    /**
     * A missing row finishes the activity before any view is touched.
     */
    @Override
    public void initViews() {
        boolean isOK = loadAssignedTime();

        if (isOK) {
            titleView = (TextView) findViewById(R.id.txtTitle);

            setupTitle();

            if (title != null) {
                titleView.setText(title);
            }
            showStartDate();
            showEndDate();

            setupStartDateButton();
            setupEndDateButton();
        } else {
            finish();
        }
    }

    /**
     * Returns the negation of DateTimeUtils.isDateOnOrAfter for the same arguments, so isNotAfter
     * returns that check unchanged; the choice handlers accept a date only when it passes for
     * (start, end).
     */
    public boolean isAfter(String a, String b) {
        return !(DateTimeUtils.isDateOnOrAfter(a, b, "yyyy-MM-dd HH:mm:ss", false));
    }

    public boolean isNotAfter(String start, String end) {
        return !isAfter(start, end);
    }

    /**
     * The candidate end is built from the picker fields with a zero minute offset and compared
     * with the current start. Only if the check passes is it stored; otherwise endDate is left as
     * it was and an error is shown.
     */
    public void onEndDateChosen() {
        String newEndDate = DateTimeUtils.formatWithMinuteOffset(endYear, endMonth, endDay, 0, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
        if (isNotAfter(startDate, newEndDate)) {
            _applyEndDate();
        } else {
            showDateError();
        }
    }

    /**
     * Same check for a new start against the current end.
     */
    public void onStartDateChosen() {
        String newStartDate = DateTimeUtils.formatWithMinuteOffset(startYear, startMonth, startDay, 0, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");

        if (isNotAfter(newStartDate, endDate)) {
            _applyStartDate();
        } else {
            showDateError();
        }
    }

    /**
     * For a "deadline" span the goal's own deadline is shown instead of endDate, and an empty
     * result is shown as "".
     */
    public void showEndDate() {
        String tmpDate = endDate;
        if (status != null && status.equals("deadline")) {
            tmpDate = adapter.getGoalDeadline(goalId);
            if (!DateTimeUtils.isNotEmpty(tmpDate)) {
                tmpDate = "";
            }
        }

        String dateToShow = cloudSync.formatDateString(tmpDate, "yyyy-MM-dd HH:mm:ss", false, false);
        endButton.setText(dateToShow);
    }

    public void showStartDate() {
        String dateToShow = cloudSync.formatDateString(startDate, "yyyy-MM-dd HH:mm:ss", false, false);
        startButton.setText(dateToShow);
    }

    /**
     * Joins the two messages with ". " and centers the toast.
     */
    public void showDateError() {

        String s1 = getString(R.string.StartDateIsAfterEndDate);
        String s2 = getString(R.string.DateNotSet);
        String res = s1 + ". " + s2;
        Toast toast = Toast.makeText(this, res, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The picker calls onDateSet with the chosen day. The fields are written first because
     * onEndDateChosen reads them. Dismissing does nothing, so endDate stays as it was.
     */
    public void pickEndDate() {
        DateCallback callback = new DateCallback() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean dateOnly) {
                endYear = year;
                endMonth = monthOfYear;
                endDay = dayOfMonth;
                onEndDateChosen();
            }
        };

        int screenWidth = ViewUtils.getWindowWidth(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DatePickerDialog2 picker = new DatePickerDialog2(this, helper, cloudSync, callback, inflater,
                screenWidth, getResources().getDisplayMetrics().density);

        picker.setDate(endYear, endMonth, endDay, false, false);
    }

    /**
     * Same flow as pickEndDate, for the start date.
     */
    public void pickStartDate() {
        DateCallback callback = new DateCallback() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean dateOnly) {
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonth;

                onStartDateChosen();
            }
        };

        int screenWidth = ViewUtils.getWindowWidth(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DatePickerDialog2 picker = new DatePickerDialog2(this, helper, cloudSync, callback, inflater,
                screenWidth, getResources().getDisplayMetrics().density);

        picker.setDate(startYear, startMonth, startDay, false, false);

    }

    /**
     * Leaves without saving, since each date was already saved when chosen.
     */
    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * loadIntentData comes from the parent class and runs again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loadIntentData();
    }

}
