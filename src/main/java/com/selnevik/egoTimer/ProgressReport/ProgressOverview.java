/*
 * Shows one progress report, chosen by the row id in the launching intent, as rows of period cells
 * built on a background task. onCreate reads the report row from EgoTimerDatabase into
 * progressReport, then startLoading runs LoadReportTask, whose doInBackground picks a builder by
 * the report's action interval. Each builder loads the report's items once, walks the periods, and
 * hands every heading and row container to publishView, so onProgressUpdate adds it to the
 * container on the UI thread. The builders share the calendar field and check isLoadCancelled
 * after each row, so onStop can end a load. Picking a new start date saves it and restarts the
 * activity.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.EditViewHelper;
import app.ui.ViewUtils;
import app.dialog.DatePickerHelper;
import app.callback.Callback;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.MonthView;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import progress.ProgressItem;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;
import java.util.List;

public class ProgressOverview extends Activity {

    /**
     * Intent extra key that holds the report's row id; without it readIntentExtras finishes the
     * activity.
     */
    public static String EXTRA_REPORT_ROWID = "REPORT_ROWID";

    /**
     * Row id of the shown report. It stays empty if the extra is missing, and deleteReport skips
     * the database when it is empty.
     */
    String reportId = "";
    int textColor = EditViewHelper.getGreyOrWhite();

    ProgressReport progressReport;

    LoadReportTask loadTask;

    ScrollView scrollView;
    ViewGroup container;
    TextView titleView;

    EgoTimerDatabase database;
    AppController taskHelper;

    TextView startDateView;
    /**
     * Scratch calendar shared by every view builder. Each builder replaces it with a fresh
     * instance, so a caller that reads it after calling a nested builder sees the value that
     * builder left, not its own.
     */
    Calendar calendar;
    boolean mondayFirst;
    AppSettings settings;

    /**
     * Pixel sizes converted from 5, 10 and 20 dp in onCreate. createTextView and the row
     * containers use them, so they must be set before startLoading.
     */
    int contentPadding;
    int sideMargin;
    int topMargin;

    /**
     * Passed to every row built by ProgressReport.addIntervalViews. When it fires, the container
     * is cleared and a fresh LoadReportTask rebuilds all rows.
     */
    Callback refreshListener = new Callback() {
        @Override
        public void onResult(Object o) {
            startLoading();
        }
    };

    private void styleHeaders() {

        EditViewHelper.styleSecondaryText(titleView);

        TextView txtStartDateHeader = findViewById(R.id.txtStartDateHeader);
        EditViewHelper.styleSecondaryText(txtStartDateHeader);
        EditViewHelper.styleTextViewAlt(startDateView);

        EditViewHelper.setTitleForTable(this, "progress_reports");
    }

    /**
     * Counts onDateSet callbacks for the open picker; showDatePicker resets it before each
     * display.
     */
    int pickCount = 0;

    private void showDatePicker() {

        // only every second callback of the picker is handled
        pickCount = 1;
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view,
                                  int year, int monthOfYear, int dayOfMonth) {
                // Because pickCount is reset to 1 before the dialog opens, the first callback
                // makes it 2 and is handled. A second callback from the same dialog makes it 3 and
                // is dropped, and a third makes 4 and is handled again.
                pickCount++;

                if (pickCount % 2 == 0) {

                    // The picked day keeps the current time of day from Calendar.getInstance; only
                    // the year, month and day are replaced.
                    Calendar cal = Calendar.getInstance();

                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // A future day only raises a toast; the date is still saved below.
                    if (DateTimeUtils.isFutureDay(cal, true)) {
                        Toast.makeText(ProgressOverview.this, getString(R.string.DateIsInFuture), Toast.LENGTH_SHORT).show();
                    }

                    String dt = DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");

                    dt = DateTimeUtils.reformatDateStringUtc(dt, "yyyy-MM-dd HH:mm:ss");

                    // saveStartDate restarts the activity, so nothing further runs on the current
                    // screen.
                    saveStartDate(dt);

                }

            }

        };

        DatePickerHelper dp = new DatePickerHelper(this);

        // With a stored start date, the picker opens on that day: the stored string is converted
        // with convertUtcDateToPattern and parsed back so its year, month and day can be read.
        // Otherwise the picker opens on today.
        if (progressReport != null && DateTimeUtils.isNotEmpty(progressReport.startDate)) {
            String dt = DateTimeUtils.convertUtcDateToPattern(progressReport.startDate, "yyyy-MM-dd HH:mm:ss");

            Calendar cal = DateTimeUtils.parseCalendar(dt, "yyyy-MM-dd HH:mm:ss", false);

            int year = cal.get(Calendar.YEAR);
            int monthOfYear = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            dp.showDate(mDateSetListener, year, monthOfYear, dayOfMonth);

        } else {
            dp.showToday(mDateSetListener);
        }

    }

    /**
     * Called by the builders on the background thread. publishProgress routes the view to
     * onProgressUpdate on the UI thread, so views appear in the order the builders create them.
     */
    private void addReportView(View v) {
        loadTask.publishView(v);
    }

    /**
     * Builds one month for day-interval reports: a title row, then up to six week rows. The
     * month's first and last days are kept as day-of-year plus year, so each row knows where the
     * month starts and ends.
     */
    private void createMonthView(ProgressReport report, int curYear,
                                 int curMonth, List<ProgressItem> items) {

        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, curYear);
        calendar.set(Calendar.MONTH, curMonth);

        // For a 30-day month, maxDayOfYear is 30, and the calendar moves to that last day before
        // endDayOfYear and endYear are read.
        int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        calendar.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);

        int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int endYear = calendar.get(Calendar.YEAR);

        calendar = DateTimeUtils.setFirstDayOfMonth(calendar);

        int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int startYear = calendar.get(Calendar.YEAR);

        String title = taskHelper.getMonthName(curMonth, true) + " " + curYear;
        addReportView(createTextView(title));

        // The first row starts one day after the date MonthView.moveToWeekStart returns for the
        // month's first day; each later row starts seven days after the one before.
        calendar = MonthView.moveToWeekStart(calendar, mondayFirst);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        int year;
        int dayOfYear;

        // Six rows are enough for any month: a 31-day month whose 1st is the last day of a week
        // spans six weeks.
        for (int i = 0; i < 6; i++) {

            calendar = DateTimeUtils.setStartOfDay(calendar);

            year = calendar.get(Calendar.YEAR);
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

            // Stops once a row would start in a later month than the one being drawn, so shorter
            // months get fewer than six rows.
            if (DateTimeUtils.isAfterMonthDay(calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.YEAR), curMonth, curYear)) {
                break;
            }

            ViewGroup container = ProgressReport.createContainer(this, true,
                    contentPadding);
            boolean divider = i == 0;

            // Unlike the other builders, month rows pass the month's own first day
            // (startDayOfYear, startYear) instead of -1, -1.
            ProgressReport.addIntervalViews(this, database, taskHelper, items, report,
                    container, refreshListener, textColor, dayOfYear, year,
                    endDayOfYear, endYear, divider, mondayFirst, true,
                    startDayOfYear, startYear);

            addReportView(container);

            calendar.add(Calendar.DAY_OF_YEAR, 7);

            // Checked after each row, so a cancel from onStop ends the build within one row.
            if (isLoadCancelled()) {
                break;
            }

        }

    }

    /**
     * An empty cell's item is dated at the start of its period (local time), so the first cells'
     * items can lie before startDate: items are loaded from the date of the first cell shown. Day
     * and month views begin at the start month's first day, week views at the start week's, year
     * views at the start year's.
     */
    private String getFirstPeriodStart(ProgressReport report) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, report.startYear);
        c.set(Calendar.DAY_OF_YEAR, report.startDayOfYear);
        if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
            c = DateTimeUtils.moveToWeekStart(c, mondayFirst);
        } else if (report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
            c = DateTimeUtils.setStartOfYear(c);
        } else {
            // Moves back to the 1st of the month: on the 17th it adds 1 - 17 = -16 days. Day and
            // month intervals both take this branch.
            c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_MONTH));
        }
        // The time is cleared to the start of the day before formatting in
        // ProgressItem.DATE_FORMAT, the form loadReports receives as its lower bound.
        return DateTimeUtils.formatCalendarPattern(DateTimeUtils.setStartOfDay(c), ProgressItem.DATE_FORMAT);
    }

    /**
     * Day-interval reports load their items once for the whole range, from the first shown cell to
     * the end of today, and then build one month view per month.
     */
    private void createMonthlyViews(ProgressReport report) {
        String rangeStart = getFirstPeriodStart(report);
        String rangeEnd = DateTimeUtils.getEndOfTodayString();

        List<ProgressItem> items = ProgressReport.loadReports(database, taskHelper,
                report, rangeStart, rangeEnd, mondayFirst);

        int maxYear;
        int maxMonth;

        calendar = Calendar.getInstance();

        maxYear = calendar.get(Calendar.YEAR);
        maxMonth = calendar.get(Calendar.MONTH);

        calendar.set(Calendar.YEAR, report.startYear);
        calendar.set(Calendar.DAY_OF_YEAR, report.startDayOfYear);

        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);

        // Walks from the start month to the current month inclusive, and i caps the walk at 1000
        // months. For example, a start month of November and a current month of February gives
        // November and December, then January and February after the wrap.
        for (int i = 0; DateTimeUtils
                .isBeforeOrEqualMonthDay(curMonth, curYear, maxMonth, maxYear)
                && i < 1000; i++) {

            createMonthView(report, curYear, curMonth, items);

            curMonth++;

            // Calendar months run 0–11, so month 12 wraps to 0 of the next year.
            if (curMonth > 11) {
                curYear++;
                curMonth = 0;
            }
        }

    }

    /**
     * Month-interval rows for one year: a year heading, then rows starting six months apart from
     * startMonth, until a row would start past endMonth of endYear.
     */
    private void createMonthsOfYear(ProgressReport report, int startYear,
                                    int startMonth, int endYear, int endMonth, int endDayOfYear,
                                    List<ProgressItem> items) {

        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, startYear);
        calendar.set(Calendar.MONTH, startMonth);
        calendar = DateTimeUtils.setFirstDayOfMonth(calendar);

        addReportView(createTextView(Integer.toString(startYear)));

        maxLoop: for (int i = 0; i < 1000; i++) {

            calendar = DateTimeUtils.setFirstDayOfMonth(calendar);

            int year = calendar.get(Calendar.YEAR);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int curMonth = calendar.get(Calendar.MONTH);

            calendar = DateTimeUtils.setEndOfMonth(calendar);
            calendar = DateTimeUtils.setFirstDayOfMonth(calendar);

            // With startMonth 0 and endMonth 11, rows start at months 0 and 6; the next start,
            // month 0 of the following year, has year > endYear and ends the loop. With startMonth
            // 3, rows start at months 3 and 9.
            if ((year == endYear && curMonth > endMonth) || year > endYear) {
                break maxLoop;
            }

            ViewGroup container = ProgressReport.createContainer(this, true,
                    contentPadding);
            boolean divider = i == 0;

            ProgressReport.addIntervalViews(this, database, taskHelper, items, report,
                    container, refreshListener, textColor, dayOfYear, year,
                    endDayOfYear, endYear, divider, mondayFirst, true,
                    -1, -1);

            addReportView(container);

            calendar.add(Calendar.MONTH, 6);

            if (isLoadCancelled()) {
                break maxLoop;
            }
        }

    }

    /**
     * Month-interval reports: one createMonthsOfYear call per year, from the start year to the
     * current year. A start in a future year gives no rows.
     */
    private void createYearsOfMonths(ProgressReport report) {

        String rangeStart = getFirstPeriodStart(report);
        // The upper bound is a fixed far-future string, so the item query is not limited to today.
        String rangeEnd = "2500-01-01 00:00:00";

        List<ProgressItem> items = ProgressReport.loadReports(database, taskHelper,
                report, rangeStart, rangeEnd, mondayFirst);

        int maxYear;
        int maxMonth;
        int maxDayOfYear;

        calendar = Calendar.getInstance();

        maxYear = calendar.get(Calendar.YEAR);
        maxMonth = calendar.get(Calendar.MONTH);
        maxDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        calendar = DateTimeUtils.setStartOfYear(calendar);

        // Only the report's start year and day of year are applied here; the calendar then
        // supplies startMonth for the first pass.
        calendar.set(Calendar.YEAR, report.startYear);
        calendar.set(Calendar.DAY_OF_YEAR, report.startDayOfYear);

        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);

        for (int y = startYear; y <= maxYear; y++) {

            int endMonth = maxMonth;
            int endDayOfYear = maxDayOfYear;

            // start
            if (y != startYear) {
                // Only the first year starts at the report's start month; later years start in
                // January (month 0).
                startMonth = 0;
            }
            // end
            if ((y == maxYear || maxYear - startYear == 0) == false) {
                // Years before the current one run to December, and the current year stops at
                // today's month and day of year. The day count comes from the shared calendar
                // field, which createMonthsOfYear reassigns, so from the second pass on it
                // reflects where that call left it.
                endDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                endMonth = Calendar.DECEMBER;
            }

            createMonthsOfYear(report, y, startMonth, y, endMonth, endDayOfYear,
                    items);

        }

    }

    /**
     * Week-interval rows for one year: a year heading, then rows starting four weeks apart from
     * the week that holds startDayOfYear, until a row would start after endDayOfYear of endYear.
     */
    private void createWeeksInRange(ProgressReport report, int startYear,
                                    int startDayOfYear, int endYear, int endDayOfYear,
                                    List<ProgressItem> items) {

        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, startYear);
        calendar.set(Calendar.DAY_OF_YEAR, startDayOfYear);
        // After this move the week may begin in the previous year, so year can be below startYear
        // and the loop still runs.
        calendar = DateTimeUtils.moveToWeekStart(calendar, mondayFirst);

        addReportView(createTextView(Integer.toString(startYear)));

        int lastMonth = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        maxloop: while (year <= startYear) {

            year = calendar.get(Calendar.YEAR);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

            if ((year == endYear && dayOfYear > endDayOfYear) || year > endYear) {
                break maxloop;
            }

            // A divider goes above a row whose start month differs from the previous row's.
            // lastMonth starts at the first row's month, so the first row never gets a divider.
            boolean divider = lastMonth != calendar.get(Calendar.MONTH);
            lastMonth = calendar.get(Calendar.MONTH);

            ViewGroup container = ProgressReport.createContainer(this, true,
                    contentPadding);

            ProgressReport.addIntervalViews(this, database, taskHelper, items, report,
                    container, refreshListener, textColor, dayOfYear, year,
                    endDayOfYear, endYear, divider, mondayFirst, true, -1, -1);

            addReportView(container);

            // Each row advances four weeks; when the first week starts on day 1, rows start on
            // days 1, 29, 57 and so on.
            calendar.add(Calendar.WEEK_OF_YEAR, 4);

            if (isLoadCancelled()) {
                break maxloop;
            }

        }

    }

    /**
     * Week-interval reports: items are loaded once, then createWeeksInRange is called for each
     * year from the start year to the current year.
     */
    private void createQuarterlyViews(ProgressReport report) {

        String rangeStart = getFirstPeriodStart(report);
        String rangeEnd = "2500-01-01 00:00:00";

        List<ProgressItem> items = ProgressReport.loadReports(database, taskHelper,
                report, rangeStart, rangeEnd, mondayFirst);

        int maxYear;
        int maxDayOfYear;

        calendar = Calendar.getInstance();

        maxYear = calendar.get(Calendar.YEAR);
        maxDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.add(Calendar.WEEK_OF_YEAR, -5);
        calendar = DateTimeUtils.moveToWeekStart(calendar, mondayFirst);

        calendar.set(Calendar.YEAR, report.startYear);
        calendar.set(Calendar.DAY_OF_YEAR, report.startDayOfYear);

        int startYear = calendar.get(Calendar.YEAR);
        int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        for (int y = startYear; y <= maxYear; y++) {

            int endDayOfYear = maxDayOfYear;

            if (y != startYear) {
                // For later years, the lenient Calendar resolves day 0 to the last day of the
                // previous year. createWeeksInRange therefore starts at the week that holds that
                // day, which includes the week across the year boundary.
                startDayOfYear = 0;
            }

            if ((y == maxYear || maxYear - startYear == 0) == false) {
                // As in createYearsOfMonths, past years end at the maximum day of year read from
                // the shared calendar field, which createWeeksInRange reassigns before this line
                // runs again.
                endDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            createWeeksInRange(report, y, startDayOfYear, y, endDayOfYear,
                    items);

            // Acts on whatever calendar createWeeksInRange left in the field.
            calendar.add(Calendar.YEAR, 1);
        }

    }

    /**
     * Year-interval rows: each row starts on 1 January of a year, and rows are five years apart.
     */
    private void createYearlyRange(ProgressReport report, int startYear,
                                   int endYear, List<ProgressItem> items) {

        // A fixed 365 is passed as the end day of every row.
        int maxDayOfYear = 365;

        calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, startYear);
        calendar = DateTimeUtils.setStartOfYear(calendar);

        DateTimeUtils.logMessage("createView_Yearly startRangeYear " + startYear);
        DateTimeUtils.logMessage("createView_Yearly endRangeYear " + endYear);

        maxloop: for (int i = 0; i < 1000; i++) {

            calendar = DateTimeUtils.setStartOfYear(calendar);

            int year = calendar.get(Calendar.YEAR);

            DateTimeUtils.logMessage("createView_Yearly startYear " + year);

            ViewGroup container = ProgressReport.createContainer(this, true,
                    contentPadding);

            ProgressReport.addIntervalViews(this, database, taskHelper, items, report,
                    container, refreshListener, textColor, 1, year, maxDayOfYear,
                    endYear, false, mondayFirst, true, -1, -1);

            addReportView(container);

            // With startYear Y and endYear Y+7, rows start at Y and Y+5; the next start, Y+10, is
            // past endYear and ends the loop. The check comes after the first row, so at least one
            // row is built even when startYear is after endYear.
            calendar.add(Calendar.YEAR, 5);
            year = calendar.get(Calendar.YEAR);

            if (year > endYear) {
                break maxloop;
            }

            if (isLoadCancelled()) {
                break maxloop;
            }
        }

    }

    /**
     * Year-interval reports: items are loaded from the first period start, and rows are built from
     * the start year to the current year.
     */
    private void createYearlyViews(ProgressReport report) {

        calendar = Calendar.getInstance();
        int maxYear = calendar.get(Calendar.YEAR);

        String rangeStart = getFirstPeriodStart(report);
        String rangeEnd = "2500-01-01 00:00:00";
        int startYear = report.startYear;

        DateTimeUtils.logMessage("createView_Yearly_Prepare rangeStart " + rangeStart);
        DateTimeUtils.logMessage("createView_Yearly_Prepare startYear " + startYear);

        List<ProgressItem> items = ProgressReport.loadReports(database, taskHelper,
                report, rangeStart, rangeEnd, mondayFirst);

        createYearlyRange(report, startYear, maxYear, items);

    }

    /**
     * The activity closes whether or not a row id is set.
     */
    private void deleteReport() {
        if (DateTimeUtils.isNotEmpty(reportId)) {
            database.markProgressReportDeleted(reportId);
        }
        finish();
    }

    private void findViews() {
        container = findViewById(R.id.llContainer);
        titleView = findViewById(R.id.txtTitle);

        startDateView = findViewById(R.id.txtStartDate);

        scrollView = findViewById(R.id.scrollView1);
    }

    /**
     * Builds the centred month or year heading rows: 20 sp on tablets, 16 sp otherwise, with the
     * margins set in onCreate.
     */
    private TextView createTextView(String text) {
        TextView txt = new TextView(this);
        txt.setText(text);
        float textSize = (settings.isTablet()) ? 20 : 16;
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        txt.setTextColor(textColor);
        txt.setTypeface(ViewUtils.getRobotoMedium(this));
        txt.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;
        lp.topMargin = topMargin;
        lp.bottomMargin = sideMargin;
        txt.setLayoutParams(lp);

        return txt;
    }

    private void readIntentExtras() {

        Intent intent = getIntent();

        // finish() only schedules the close. onCreate continues, and its check on progressReport
        // is what stops the setup.
        if (intent.hasExtra(EXTRA_REPORT_ROWID)) {
            reportId = intent.getStringExtra(EXTRA_REPORT_ROWID);
        } else {
            finish();
        }

    }

    /**
     * Runs inside doInBackground. Views are built only when the report's id matches the intent's
     * id, and an interval that matches no constant adds nothing. onPostExecute does not use the
     * empty return value.
     */
    private String loadReport(ProgressReport report) {

        if (report.id.equals(reportId)) {
            if (report.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
                this.createMonthlyViews(report);
            } else if (report.actionInterval
                    .equals(ProgressReport.INTERVAL_WEEK)) {
                this.createQuarterlyViews(report);
            } else if (report.actionInterval
                    .equals(ProgressReport.INTERVAL_MONTH)) {
                this.createYearsOfMonths(report);
            } else if (report.actionInterval
                    .equals(ProgressReport.INTERVAL_YEAR)) {
                this.createYearlyViews(report);
            }
        }
        return "";
    }

    private void startLoading() {
        container.removeAllViews();
        loadTask = new LoadReportTask();
        loadTask.execute();
    }

    private String loadReportFromCursor() {

        Cursor c = database.getProgressReport(reportId);

        // A null cursor leaves progressReport null, which makes onCreate finish; an empty result
        // closes the cursor and finishes here.
        if (c == null) {
            return "";
        } else if (c.getCount() == 0) {
            c.close();
            this.finish();
            return "";
        }

        // Columns are looked up by name, so the query's column order does not matter.
        final int C_PARENT = c.getColumnIndex("parent");
        final int C_ROWID = c.getColumnIndex("_id");
        int C_PARENT_TYPE = c
                .getColumnIndex("parent_type");

        ProgressReport report = ProgressReport.create(c.getString(C_PARENT), c.getString(C_PARENT_TYPE));
        report.id = c.getString(C_ROWID);

        report.type = c.getString(c
                .getColumnIndex("type"));
        report.body = c.getString(c
                .getColumnIndex("body"));
        report.actionType = c
                .getString(c
                        .getColumnIndex("action_type"));
        report.actionInterval = c
                .getString(c
                        .getColumnIndex("action_interval"));
        report.actionLimit = c
                .getString(c
                        .getColumnIndex("action_limit"));
        report.startDate = (c.getString(c
                .getColumnIndex("start_date")));

        // Both calls run after all columns are copied in and before progressReport is set, so the
        // builders never see a half-filled report.
        report.loadTitle(database);

        report.computeStartFields();

        progressReport = report;

        c.close();

        return "";
    }

    /**
     * Runs one load: doInBackground builds views off the UI thread and publishes each one,
     * onProgressUpdate adds them to the container in order, and onPostExecute scrolls to the end
     * and sets the title.
     */
    class LoadReportTask extends AsyncTask<Void, View, String> {

        public void publishView(View v) {
            publishProgress(v);
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadReport(progressReport);
        }

        @Override
        protected void onPostExecute(String result) {

            if (scrollView != null) {
                // Scrolls to the bottom, where the rows for the latest periods were added last.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }

            if (progressReport != null && titleView != null) {
                titleView.setText(progressReport.title);
            }
        }

        @Override
        protected void onProgressUpdate(View... values) {
            // publishView sends exactly one view per call, so only values[0] is read.
            container.addView(values[0]);
        }

    }

    /**
     * True only after the current task has been cancelled, as onStop does; a null task counts as
     * not cancelled.
     */
    private boolean isLoadCancelled() {

        if (loadTask != null && loadTask.isCancelled()) {
            return true;
        } else {
            return false;
        }

    }

    private void setupDateHeader() {

        int aBG = EditViewHelper.getAlphaBackground();
        int aSBG = EditViewHelper.getSelectorBackground();

        EditViewHelper.styleSecondaryText(startDateView);

        // The touch listener is installed even without a report, so the date picker can still
        // open.
        startDateView.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object s) {
                showDatePicker();
            }
        }, aBG, aSBG));

        if (progressReport == null) {
            return;
        }

        // Shows the stored start date formatted through AppController.formatDateString.
        String str = taskHelper.formatDateString(progressReport.startDate, "yyyy-MM-dd HH:mm:ss", true, false);

        startDateView.setText(str);

    }

    private void confirmDelete() {
        Callback callback = new Callback() {

            @Override
            public void onResult(Object s) {
                deleteReport();
            }
        };

        // Wires the header delete button. Its callback calls deleteReport, which also closes the
        // screen.
        EditViewHelper.setDeleteButton(this, null,
                null, "",
                getString(R.string.DeleteProgressReport), callback);

    }

    /**
     * Saves the date, relaunches this activity with the same intent, then closes this instance.
     * The new instance reads the report again in onCreate, so every row is rebuilt from the new
     * start.
     */
    private void saveStartDate(String dateStr) {

        database.updateProgressReportStartDate(dateStr, reportId);
        if (progressReport != null) {
            progressReport.startDate = dateStr;
        }

        startActivity(getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_report_overview);

        View mainll = findViewById(R.id.mainll1);

        // The database and settings come first: loadReportFromCursor needs the database, and
        // mondayFirst and the pixel sizes must be set before any row is built.
        database = new EgoTimerDatabase(this);
        database.open();
        taskHelper = new AppController(this, database);
        settings = new AppSettings(this, database);
        mondayFirst = settings.isStartWeekMonday();

        ViewUtils.setHorizontalMargins(null,
                findViewById(R.id.scrollView1), settings, this);

        contentPadding = ViewUtils.dpToPx(this, 5);
        sideMargin = ViewUtils.dpToPx(this, 10);
        topMargin = ViewUtils.dpToPx(this, 20);

        readIntentExtras();

        // Needs the reportId set by readIntentExtras.
        loadReportFromCursor();

        if (progressReport == null) {
            finish();
            return;
        }

        // Must come before startLoading, which clears the container and uses titleView and
        // scrollView when the load ends.
        findViews();

        int resIdBG = Settings.getSettingsBackground();
        mainll.setBackgroundResource(resIdBG);

        startLoading();

        styleHeaders();

        setupDialogs();

        confirmDelete();

        setupDateHeader();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // Cancelling interrupts the task, and the builders also check isLoadCancelled after
            // each row and stop early.
            loadTask.cancel(true);
        }
    }

    public void setupDialogs() {

        // The header's back action closes the screen.
        new HeaderStyler().applyHeaderWithShadow(this, new Callback() {

            @Override
            public void onResult(Object param) {
                ProgressOverview.this.finish();

            }
        }, true);

        TextView title = (TextView) findViewById(R.id.TextViewEditTask);
        EditViewHelper.styleTitleText(title);

    }

}
