/*
 * Models a progress report attached to a parent record (a task, goal, category, subtask or note,
 * picked by parentType and parent) and builds the Android views that show its progress. Reports
 * are read from the database with loadFromDatabase, and their progress items are read from cursors
 * by loadReports and readReports. The add*View methods turn those items into a row of cells, one
 * per day, week, month or year. startDate is cached as calendar fields (startDayOfYear, startYear,
 * startWeek, startMonth) by computeStartFields, and the range checks read those cached fields, so
 * computeStartFields has to run after every change to startDate. The remaining static helpers
 * build the report header with its delete and overview icons, a confirmation dialog, containers,
 * dividers and a percentage bar.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.PosNegDialog;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

import progress.ProgressItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProgressReport {

    /**
     * Reports whose actionInterval equals this value get no overview icon in createReportView.
     */
    public static String NO_INTERVAL = "0";
    public static String TYPE_CHECKBOX = "checkbox";
    public static String TYPE_NUMBER = "number";
    public static String TYPE_PERCENTAGE = "percentage";
    public static String TYPE_INTERVAL = "interval";

    public static String STATUS_NEW = "new";

    public static String INTERVAL_EXACTLY = "exactly";

    public static String ACTION_AT_LEAST = "at_least";
    public static String ACTION_NOT_MORE_THAN = "not_more_than";

    /**
     * These interval strings drive both advanceByInterval and countIntervals. A value outside
     * these four makes countIntervals fall back to 5 and leaves advanceByInterval with nothing to
     * do.
     */
    public static String INTERVAL_DAY = "1";
    public static String INTERVAL_WEEK = "7";
    public static String INTERVAL_MONTH = "30";
    public static String INTERVAL_YEAR = "365";

    public String id = "";
    public String title = "";
    public String body = "";
    public String type = TYPE_CHECKBOX;
    public String parentType = "";
    public String actionType = ACTION_AT_LEAST;
    public String actionLimit = "10";
    public String actionInterval = INTERVAL_DAY;
    public String parent = "";
    public String status = STATUS_NEW;
    /**
     * This placeholder stays in place until create or loadFromDatabase replaces it. The cached
     * start fields below are not derived from it until computeStartFields runs.
     */
    public String startDate = "2010-01-01 00:00:00";

    public String visible = "true";
    public String deadline = "";
    public String showOnDiary = "true";
    public String auxiliaryText1 = "";
    public String auxiliaryText2 = "";

    /**
     * These are calendar parts of startDate, cached for the range checks. startMonth is
     * zero-based, as Calendar.MONTH is, and startWeek follows the default locale's week numbering.
     */
    int startDayOfYear = 1;
    int startYear = 1;
    int startWeek = 1;
    int startMonth = 0;


    /**
     * Recomputes the cached fields at once, so they never lag behind the new start date.
     */
    private void setStartDate(String s) {
        startDate = s;

        computeStartFields();
    }

    public void computeStartFields() {
        // An empty startDate leaves the cached fields at their previous values instead of clearing
        // them.
        if (!DateTimeUtils.isNotEmpty(startDate))
            return;

        // The stored date is first rewritten into the fixed pattern, then parsed with that same
        // pattern. The false flag is passed through to parseCalendar unchanged.
        String d = DateTimeUtils.convertUtcDateToPattern(startDate, "yyyy-MM-dd HH:mm:ss");
        Calendar calendar = DateTimeUtils.parseCalendar(d, "yyyy-MM-dd HH:mm:ss", false);
        startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        startYear = calendar.get(Calendar.YEAR);
        startWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        startMonth = calendar.get(Calendar.MONTH);
    }

    /** A report whose deadline has passed. */
    public boolean isFinished() {
        // The deadline is compared with the current time as a plain string. This gives
        // chronological order only when both strings use the same zero-padded layout, such as
        // yyyy-MM-dd HH:mm:ss.
        return DateTimeUtils.isNotEmpty(deadline)
                && deadline.compareTo(DateTimeUtils.getCurrentDateTime()) < 0;
    }

    public void loadTitle(EgoTimerDatabase db) {
        // After this call title is never null: a parent type that matches nothing, or a null
        // lookup result, leaves an empty string.
        title = getParentTitle(db);
        title = DateTimeUtils.nullToEmpty(title);
    }

    /**
     * Dispatches on the parent's table name to the matching title query. A null parent, a null
     * parentType or an unknown type returns an empty string without touching the database.
     */
    public String getParentTitle(EgoTimerDatabase db) {
        String t = "";

        if (parent == null)
            return t;

        if (parentType == null)
            return t;

        if (parentType.equals("tasks")) {
            t = db.getTaskTitle(parent);
        } else if (parentType.equals("goals")) {
            t = db.getGoalTitle(parent);
        } else if (parentType.equals("categories")) {
            t = db.getCategoryTitle(parent);
        } else if (parentType.equals("subtasks")) {
            t = db.getSubtaskTitle(parent);
        } else if (parentType.equals("notes")) {
            t = db.getNoteTitle(parent);
        }

        return t;
    }

    /**
     * Uses the same dispatch as getParentTitle but returns the parent's status string, which
     * isActive then interprets.
     */
    public String getParentSummary(EgoTimerDatabase db) {
        String t = "";

        if (parent == null)
            return t;

        if (parentType == null)
            return t;

        if (parentType.equals("tasks")) {
            t = db.getTaskStatus(parent);
        } else if (parentType.equals("goals")) {
            t = db.getGoalStatus(parent);
        } else if (parentType.equals("categories")) {
            t = db.getCategoryStatus(parent);
        } else if (parentType.equals("subtasks")) {
            t = db.getSubtaskStatus(parent);
        } else if (parentType.equals("notes")) {
            t = db.getNoteStatus(parent);
        }

        return t;
    }

    public boolean hasValidStartDate() {
        if (!DateTimeUtils.isNotEmpty(startDate)) {
            return false;
        }

        // An empty startDate always gives false. Otherwise the answer comes from the helper,
        // called with the stored-date pattern and the true flag.
        return DateTimeUtils.isDateAtOrAfterNoon(startDate, "yyyy-MM-dd HH:mm:ss", true);

    }

    /**
     * True for a day before the report's start (the test addDayViews uses); false whenever
     * startDate is empty.
     */
    public boolean isOutOfRange(int dayOfYear, int year) {

        if (!DateTimeUtils.isNotEmpty(startDate)) {
            return false;
        }

        // Compares against the cached startDayOfYear and startYear, not against the startDate
        // string, so it relies on computeStartFields having run.
        return DateTimeUtils.isBeforeMonthDay(dayOfYear, year, startDayOfYear, startYear);
    }

    /**
     * The week number and year are passed to the same day-of-year comparison. addIntervalViews
     * treats a true result as a week before the report started.
     */
    public boolean isAfterStartWeek(int week, int year) {
        return DateTimeUtils.isBeforeMonthDay(week, year, startWeek, startYear);
    }

    /**
     * Months are zero-based on both sides, because startMonth comes straight from Calendar.MONTH.
     * addIntervalViews reads true as a month before the start.
     */
    public boolean isAfterStartMonth(int month, int year) {
        return DateTimeUtils.isBeforeMonthDay(month, year, startMonth, startYear);
    }

    public boolean isActive(EgoTimerDatabase db) {
        // A parent with no status, or whose status is deleted, deleted_forever, completed or
        // inactive, counts as inactive. Any other status, for example "active", gives true.
        String s = getParentSummary(db);
        if (!DateTimeUtils.isNotEmpty(s))
            return false;

        return (!s.equals("deleted") && !s.equals("deleted_forever")
                && !s.equals("completed")) && (!s.equals("inactive"));
    }

    /**
     * Fetches the stored progress items whose dates fall between startDate and endDate for this
     * report's id, then turns the rows into items.
     */
    public static List<ProgressItem> loadReports(EgoTimerDatabase db, AppController loader, ProgressReport report, String startDate,
                                                 String endDate, boolean loadDeepReport) {
        String reportKey = report.id;

        Cursor rs = db.getProgressItemsInRange(reportKey, startDate, endDate);

        return readReports(loader, report, rs, loadDeepReport);
    }

    private static List<ProgressItem> readReports(AppController loader, ProgressReport report, Cursor rs, boolean loadDeepReport) {
        List<ProgressItem> items = new ArrayList<>();

        // A null cursor yields an empty list rather than an exception.
        if (rs == null)
            return items;

        // The loop never calls moveToFirst, so the cursor must already sit on its first row when
        // it arrives.
        while (rs.isAfterLast() == false) {
            // Each item starts from the report's own settings, and the cursor columns then
            // overwrite the per-entry fields.
            ProgressItem item = ProgressItem.fromReport(report);
            item.id = rs.getString(rs.getColumnIndex("_id"));
            item.title = rs.getString(rs.getColumnIndex("title"));
            item.parent = rs.getString(rs.getColumnIndex("parent"));
            item.type = rs.getString(rs.getColumnIndex("type"));
            item.dateGT = rs.getString(rs.getColumnIndex("dateGT"));
            item.status = rs.getString(rs.getColumnIndex("status"));
            item.success = rs.getString(rs.getColumnIndex("success"));
            item.percent = rs.getString(rs.getColumnIndex("percent"));
            item.actionNumber = rs.getString(rs.getColumnIndex("action_number"));

            // Details are loaded before the item goes into the list; loadDeepReport controls how
            // much the item loads.
            item.loadDetails(loader, report, loadDeepReport);

            items.add(item);
            rs.moveToNext();
        }

        // The cursor is closed here, so callers must not use it after this method returns.
        rs.close();

        return items;
    }

    /**
     * Moves the same Calendar forward in place and returns it. With an unknown interval nothing
     * moves, so every later cell in addIntervalViews would repeat the same date.
     */
    private static Calendar advanceByInterval(ProgressReport report, Calendar calendar) {
        if (report.actionInterval.equals(INTERVAL_DAY)) {
            calendar.add(Calendar.DATE, 1); // move counter one day

        } else if (report.actionInterval.equals(INTERVAL_WEEK)) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1); // move counter one week

        } else if (report.actionInterval.equals(INTERVAL_MONTH)) {
            calendar.add(Calendar.MONTH, 1); // move one month

        } else if (report.actionInterval.equals(INTERVAL_YEAR)) {
            calendar.add(Calendar.YEAR, 1); // move one year
        }
        return calendar;
    }

    /**
     * Gives the number of cells in the interval row: 7 days, 4 weeks, 6 months or 5 years. Any
     * other value, including NO_INTERVAL, gets 5.
     */
    private static int countIntervals(ProgressReport report) {
        if (report.actionInterval.equals(INTERVAL_DAY)) {
            return 7; // last 7 days

        } else if (report.actionInterval.equals(INTERVAL_WEEK)) {
            return 4; // last 4 weeks

        } else if (report.actionInterval.equals(INTERVAL_MONTH)) {
            return 6; // last 6 months

        } else if (report.actionInterval.equals(INTERVAL_YEAR)) {
            return 5; // last 5 years
        }

        return 5;
    }

    public static ProgressReport create(String parentId, String parentType) {
        ProgressReport report = new ProgressReport();
        report.parent = parentId;
        report.parentType = parentType;

        // Goes through setStartDate so that the cached start fields match the current moment from
        // the start.
        report.setStartDate(DateTimeUtils.getCurrentDateTime());

        return report;
    }

    /**
     * A linear scan that returns the first item whose year and week both match, or null. For
     * example, week 3 of 2024 does not match week 3 of 2023.
     */
    private static ProgressItem findByWeek(List<ProgressItem> items, int year, int week) {
        for (ProgressItem item : items) {
            int itemYear = item.year;
            if (itemYear != year)
                continue;

            int itemWeek = item.week;
            if (itemWeek == week) {
                return item;
            }
        }

        return null;
    }

    /**
     * The same first-match scan as findByWeek, keyed on day of year. Duplicate items for one day
     * are never shown past the first.
     */
    private static ProgressItem findByDay(List<ProgressItem> items, int year, int dayOfYear) {

        for (ProgressItem item : items) {
            int itemYear = item.year;
            if (itemYear != year)
                continue;

            int itemDay = item.dayOfYear;
            if (itemDay == dayOfYear) {
                return item;
            }
        }

        return null;
    }

    /* Adds one view per day for seven days, starting at the given day */
    private static void addDayViews(Activity activity, EgoTimerDatabase db, AppController loader, List<ProgressItem> items, ProgressReport report, ViewGroup parent, Callback callback, int textColor, int startDayOfYear, int startYear, int endDayOfYear, int endYear, boolean stripes, boolean loadDetails) {

        // getInstance carries the current time of day. Only the year and day of year are
        // overwritten, and the time part is not used afterwards.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, startYear);
        c.set(Calendar.DAY_OF_YEAR, startDayOfYear);

        // The row always has seven cells, whatever the report's actionInterval says.
        int intervals = 7;

        for (int i = 0; i < intervals; i++) { // startDate until today

            int itemYear = c.get(Calendar.YEAR);
            int itemDayOfYear = c.get(Calendar.DAY_OF_YEAR);

            ProgressItem item = findByDay(items, itemYear, itemDayOfYear);

            // The cell state passed to createView: -1 marks a day before the report's start, 0 a
            // day after the end pair the caller supplied, and 1 any other day.
            int isValid = 1;
            if (DateTimeUtils.isBeforeMonthDay(itemDayOfYear, itemYear, report.startDayOfYear, report.startYear)) {
                isValid = -1; // before start
            } else if (DateTimeUtils.isAfterMonthDay((itemDayOfYear), itemYear, endDayOfYear, endYear)) {
                isValid = 0; // after end date
            }

            View v = null;

            // A day with a stored entry reuses that item. A day without one gets a fresh
            // placeholder set to that date, so every day still shows a cell.
            if (item != null) {
                item.setCallback(callback);
                v = item.createView(activity, db, textColor, report, isValid, stripes, false);
                item.setReport(report);
            } else {
                ProgressItem emptyItem = ProgressItem.fromReport(report);
                emptyItem.setCallback(callback);
                emptyItem.initForDay(loader, report, itemYear, itemDayOfYear, loadDetails);
                v = emptyItem.createView(activity, db, textColor, report, isValid, stripes, false);
            }

            parent.addView(v);

            // Calendar.add rolls across year ends. Day 365 of 2023 becomes day 1 of 2024, and
            // findByDay then searches that new year.
            c.add(Calendar.DATE, 1); // move day counter

        }
    }

    /* Adds one view per interval of the report, starting at the given day */
    public static void addIntervalViews(Activity activity, EgoTimerDatabase db, AppController loader, List<ProgressItem> items, ProgressReport report, ViewGroup parent, Callback callback, int textColor, int ownStartDayOfYear, int ownStartYear, int endDayOfYear, int endYear, boolean stripes, boolean loadDetails, boolean callWhenTodayMonthWeek, int dayOfYearComparison, int yearOfSixComparison) {

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, ownStartYear);
        c.set(Calendar.DAY_OF_YEAR, ownStartDayOfYear);

        // Cells start at midnight of the first day, so advancing by weeks, months or years keeps
        // whole-day boundaries.
        c = DateTimeUtils.setStartOfDay(c);

        int intervals = countIntervals(report);

        for (int i = 0; i < intervals; i++) { // 5 years, 6 months, 4 weeks, 7 days

            int itemYear = c.get(Calendar.YEAR);

            int itemDayOfYear = c.get(Calendar.DAY_OF_YEAR);
            int itemMonth = c.get(Calendar.MONTH);
            int itemWeek = c.get(Calendar.WEEK_OF_YEAR);

            // in the monthly view the flag marks January
            if (report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
                // For monthly reports this replaces whatever stripes value the caller passed, for
                // every cell.
                if (itemMonth == 0) {
                    stripes = true;
                } else {
                    stripes = false;
                }
            }

            ProgressItem item = null;

            // Weekly reports match items by week number. Every other interval matches only an item
            // whose day of year equals the cell's first day.
            if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
                item = findByWeek(items, itemYear, itemWeek);

            } else {
                item = findByDay(items, itemYear, itemDayOfYear);
            }

            // When the flag is false, the caller's comparison pair is replaced by the report's
            // start. Every caller in this class passes false with -1 for both values.
            if (!callWhenTodayMonthWeek) {
                dayOfYearComparison = report.startDayOfYear;
                yearOfSixComparison = report.startYear;
            }

            // This combined range result is only read in the flag-true branch below.
            boolean isOutsideRange = DateTimeUtils.isBeforeMonthDay(itemDayOfYear, itemYear, dayOfYearComparison, yearOfSixComparison)
                    || DateTimeUtils.isAfterMonthDay(itemDayOfYear, itemYear, endDayOfYear, endYear);

            int isValid;
            // When the flag is true, only daily cells are hidden for lying outside the range.
            // Week, month and year cells are hidden only when they fall after the end date.
            if (callWhenTodayMonthWeek) {
                if (isOutsideRange && report.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
                    isValid = -1;
                } else {
                    isValid = 1;
                }

                if ((report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)
                        || report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)
                        || report.actionInterval.equals(ProgressReport.INTERVAL_YEAR))
                        && DateTimeUtils.isAfterMonthDay(itemDayOfYear, itemYear, endDayOfYear, endYear)) {

                    DateTimeUtils.logMessage("IS AFTER - SET INVISIBLE");

                    isValid = -1;
                }
            } else {
                isValid = 1;
            }

            /*Compare item to creation date*/
            if (!callWhenTodayMonthWeek) {
                if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
                    if (report.isAfterStartWeek(itemWeek, itemYear)) {
                        isValid = -1; // before start
                    }
                } else if (report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
                    if (report.isAfterStartMonth(itemMonth, itemYear)) {
                        isValid = -1; // before start
                    }
                } else if (report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
                    if (itemYear < report.startYear) {
                        isValid = -1; // before start
                    }
                } else {
                    if (DateTimeUtils.isBeforeMonthDay(itemDayOfYear, itemYear, report.startDayOfYear, report.startYear)) {
                        isValid = -1; // before start
                    }
                }
            }

            // This runs last and in both modes, so a cell after the end pair is always -1,
            // whatever was decided above.
            if (DateTimeUtils.isAfterMonthDay((itemDayOfYear), itemYear, endDayOfYear, endYear)) {
                isValid = -1; // after end date
            }
            /*End compare to creation date*/

            if (item != null) {
                item.setCallback(callback);
                View v = item.createView(activity, db, textColor, report, isValid, stripes, callWhenTodayMonthWeek);
                item.setReport(report);
                parent.addView(v);
            } else {
                ProgressItem emptyItem = ProgressItem.fromReport(report);
                emptyItem.setCallback(callback);
                emptyItem.initForDay(loader, report, itemYear, itemDayOfYear, loadDetails);
                View v2 = emptyItem.createView(activity, db, textColor, report, isValid, stripes, callWhenTodayMonthWeek);
                parent.addView(v2);
            }

            // Advancing by the report's own unit means the cells tile the period with no gaps, for
            // example month 1 of March, then April, and so on.
            c = advanceByInterval(report, c);
        }
    }

    /**
     * Matches by id only. Two report objects with equal ids count as the same report even if their
     * other fields differ.
     */
    public static boolean containsReport(List<ProgressReport> reports, ProgressReport report) {

        for (ProgressReport otherReport : reports) {
            String otherKey = otherReport.id;
            if (otherKey.equals(report.id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when there is no cursor or no row. Otherwise it reads the row the cursor is
     * already positioned on.
     */
    public static ProgressReport loadFromDatabase(EgoTimerDatabase db, String key) {
        Cursor r = db.getProgressReport(key);
        if (r == null)
            return null;

        if (r.getCount() == 0) {
            r.close();
            return null;
        }

        int iParent = r.getColumnIndex("parent");
        int iKey = r.getColumnIndex("_id");
        int iParentType = r.getColumnIndex("parent_type");

        String parent = r.getString(iParent);
        String parentType = r.getString(iParentType);
        String keyValue = r.getString(iKey);

        // create stamps the start date with the current time, and the stored start_date replaces
        // it a few lines further down.
        ProgressReport p = ProgressReport.create(parent, parentType);

        p.id = keyValue;

        p.type = r.getString(r.getColumnIndex("type"));
        p.body = r.getString(r.getColumnIndex("body"));
        p.actionType = r.getString(r.getColumnIndex("action_type"));
        p.actionInterval = r.getString(r.getColumnIndex("action_interval"));
        p.actionLimit = r.getString(r.getColumnIndex("action_limit"));
        // Assigned directly, bypassing setStartDate. That is why computeStartFields is called
        // explicitly before returning, otherwise the cached fields would still describe the time
        // of loading.
        p.startDate = r.getString(r.getColumnIndex("start_date"));

        p.loadTitle(db);
        p.computeStartFields();

        // The cursor is closed only after every column has been read, including those read inside
        // create's arguments.
        r.close();

        return p;
    }

    /**
     * Defaults to the task editor. An unmatched parentType opens EditTask with an empty bundle,
     * while the matched types pass their id as RowId.
     */
    public void openParentEditor(Activity a) {
        Class cls = EditTask.class;
        Bundle b = new Bundle();
        if (parentType.equals("tasks")) {
            b.putString("RowId", parent);
        } else if (parentType.equals("goals")) {
            cls = EditGoal.class;
            b.putString("RowId", parent);
        } else if (parentType.equals("categories")) {
            cls = EditCategory.class;
            b.putString("RowId", parent);
        } else if (parentType.equals("subtasks")) {
            cls = EditSubTask.class;
            b.putString("RowId", parent);
        } else if (parentType.equals("notes")) {
            cls = EditNote.class;
            b.putString("RowId", parent);
        }

        Intent i = new Intent(a, cls);
        i.putExtras(b);
        a.startActivity(i);

    }

    /**
     * Inflates the review header for one report. With addTitle false the header shows a generic
     * label instead of the parent's title, and an empty body collapses its text view.
     */
    public static View createReportView(final Activity activity, final EgoTimerDatabase db, LayoutInflater inflater, final ProgressReport report, boolean addTitle, final Callback callbackProgressReport, final Callback onDeleted, int textCol) {
        View v = inflater.inflate(R.layout.progress_item_review, null);

        final ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
        final ImageView imgOverview = (ImageView) v.findViewById(R.id.imgOverview);
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        final TextView txtBody = (TextView) v.findViewById(R.id.txtBody);

        imgOverview.setImageResource(Settings.getOverviewIcon(false));
        imgDelete.setImageResource(Settings.isLightTheme() ? R.drawable.cross_25 : R.drawable.cross_25_grey);

        if (addTitle) {
            txtTitle.setText(report.title);
        } else {
            txtTitle.setText(activity.getString(R.string.ProgressReport));
        }

        txtTitle.setTypeface(ViewUtils.getRobotoMedium(activity));

        txtTitle.setTextColor(textCol);
        txtBody.setTextColor(textCol);

        if (DateTimeUtils.isNotEmpty(report.body)) {
            txtBody.setText(report.body);
        } else {
            txtBody.setVisibility(View.GONE);
        }

        // Three actions are wired up: tapping the title opens the parent's editor, the overview
        // icon calls callbackProgressReport with null, and the cross asks for confirmation before
        // deleting.
        txtTitle.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                report.openParentEditor(activity);
            }
        }, 0, Settings.getSelectorBackground()));

        imgOverview.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                callbackProgressReport.onResult(null);
            }
        }, Settings.getOverviewIcon(false), Settings.getOverviewIcon(true)));

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(activity, db, report, onDeleted);
            }
        });

        // Hidden for reports without an interval, because they have no per-interval overview to
        // open.
        if (report.actionInterval.equals(NO_INTERVAL)) {
            imgOverview.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * The confirm button deletes the report row, calls onDeleted with null and then closes the
     * dialog. The cancel button only closes it.
     */
    public static void confirmDelete(final Activity activity, final EgoTimerDatabase db, final ProgressReport report, final Callback onDeleted) {
        final PosNegDialog dialog = new PosNegDialog(activity);
        // The dialog shows the localized prompt followed by the report's body text.
        String text1 = activity.getString(R.string.DeleteProgressReport) + ":";
        String text2 = report.body;

        dialog.create(text1, text2, new Callback() {
            @Override
            public void onResult(Object result) {
                db.deleteProgressReport(report.id);
                onDeleted.onResult(null);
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

    /**
     * Builds a LinearLayout that is full width and as tall as its content, with the given top
     * margin, laid out horizontally or vertically.
     */
    public static ViewGroup createContainer(Activity activity, boolean horizontal, int inflaterMargin) {
        LinearLayout ll = new LinearLayout(activity);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = inflaterMargin;

        ll.setLayoutParams(lp2);
        ll.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        return ll;
    }

    public static View createDivider(Activity activity, int margin) {
        View w = new View(activity);
        // A height of 1 in LayoutParams is one pixel, whatever the screen density, so this is a
        // hairline divider.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        w.setBackgroundResource(Settings.getDividerBackground());
        lp.topMargin = margin;
        w.setLayoutParams(lp);

        return w;
    }

    /**
     * Null entries in the list are skipped. The first report whose id matches wins, and null means
     * no match.
     */
    public static ProgressReport findById(List<ProgressReport> items, String _id) {

        for (ProgressReport p : items) {
            if (p != null) {
                if (p.id.equals(_id)) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Shows the last seven days, ending today. For example, when today is day 100 the cells cover
     * days 94 to 100 of the year.
     */
    public static void addRecentDaysView(Activity activity, EgoTimerDatabase db, AppController loader, ProgressReport p, ViewGroup parent, Callback callback, int textCol, boolean stripes, boolean loadDetails) {

        /* calendar date six days back */
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -6);
        c = DateTimeUtils.setStartOfDay(c);

        String dateFrom = DateTimeUtils.formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
        int startDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int startYear = c.get(Calendar.YEAR);
        // This distant upper bound means every stored item from dateFrom onwards is loaded.
        String dateTill = "2500-01-01 00:00:00";

        List<ProgressItem> items = loadReports(db, loader, p, dateFrom, dateTill, loadDetails);

        // The -1 pair is passed as the end day and year for the after-end check in addDayViews.
        addDayViews(activity, db, loader, items, p, parent, callback, textCol, startDayOfYear, startYear, -1, -1, stripes, loadDetails);
    }

    /**
     * Shows four weekly cells: the start is three weeks before the start of the current week, and
     * the end is the end of the current week. This matches the 4 that countIntervals returns for
     * weekly reports.
     */
    public static void addRecentWeeksView(Activity activity, EgoTimerDatabase db, AppController loader, ProgressReport p, ViewGroup parent, Callback callback, int textCol, boolean loadDetails) {

        Calendar c = Calendar.getInstance();


        c = DateTimeUtils.moveToWeekEnd(c, loadDetails);


        /* calendar date for end of current week */
        int endDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int endYear = c.get(Calendar.YEAR);
        int endDate = c.get(Calendar.DATE);
        int endMonth = c.get(Calendar.MONTH);


        /* calendar date for current week  */
        c = DateTimeUtils.moveToWeekStart(Calendar.getInstance(), loadDetails);

        /* calendar date three weeks back */
        c.add(Calendar.WEEK_OF_YEAR, -3);
        int startDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int startDate = c.get(Calendar.DATE);
        int startMonth = c.get(Calendar.MONTH);
        int startYear = c.get(Calendar.YEAR);
        String dateFrom = DateTimeUtils.formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
        String dateTill = "2500-01-01 00:00:00";

        List<ProgressItem> items = loadReports(db, loader, p, dateFrom, dateTill, loadDetails);

        // Stripes off and flag false, so each week is checked against the report's start week.
        addIntervalViews(activity, db, loader, items, p, parent, callback, textCol, startDayOfYear, startYear, endDayOfYear, endYear, false, loadDetails, false, -1, -1);
    }

    /**
     * Shows six monthly cells, running from the first day of the month five months back up to
     * today. For example, in August the cells run from March to August, matching countIntervals
     * for monthly reports.
     */
    public static void addRecentMonthsView(Activity activity, EgoTimerDatabase db, AppController loader, ProgressReport p, ViewGroup parent, Callback callbackData, int textCol, boolean loadDetails) {


        /* calendar date for today */
        Calendar c = Calendar.getInstance();

        int endDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int endYear = c.get(Calendar.YEAR);

        /* first day of the month five months back */
        c.add(Calendar.MONTH, -5);
        c = DateTimeUtils.setFirstDayOfMonth(c);

        String dateFrom = DateTimeUtils.formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
        int startDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int startYear = c.get(Calendar.YEAR);
        String dateTill = "2500-01-01 00:00:00";

        List<ProgressItem> items = loadReports(db, loader, p, dateFrom, dateTill, loadDetails);

        // Here false is passed as loadDetails, whatever value this method received.
        addIntervalViews(activity, db, loader, items, p, parent, callbackData, textCol, startDayOfYear, startYear, endDayOfYear, endYear, false, false, false, -1, -1);

        }

    /**
     * Shows five yearly cells. In 2024, for example, the cells run from the start of 2020 to the
     * end of 2024, matching countIntervals for yearly reports.
     */
    public static void addLastFourYears(Activity activity, EgoTimerDatabase db, AppController loader, ProgressReport p, ViewGroup parent, Callback callback, int textCol, boolean loadDeepReport) {


        /* calendar date for end of current year */
        Calendar c = Calendar.getInstance();
        c = DateTimeUtils.setEndOfYearCalendar(c);
        int endDate = c.get(Calendar.DAY_OF_YEAR);
        int endYear = c.get(Calendar.YEAR);

        /* start of the year four years back */
        c.add(Calendar.YEAR, -4);

        c = DateTimeUtils.setStartOfYear(c);

        String dateFrom = DateTimeUtils.formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
        int startDate = c.get(Calendar.DAY_OF_YEAR);
        int startYear = c.get(Calendar.YEAR);
        String dateTill = "2500-01-01 00:00:00";

        List<ProgressItem> items = loadReports(db, loader, p, dateFrom, dateTill, loadDeepReport);

        addIntervalViews(activity, db, loader, items, p, parent, callback, textCol, startDate, startYear, endDate, endYear, false, false, false, -1, -1);

        }

    public static void addProgressBar(final Activity activity, final EgoTimerDatabase db, AppController loader, final ProgressReport report, ViewGroup parent, final Callback callback, int textColor, int innerMargins) {

        LinearLayout ll2 = null;
        int barWeight = 0;
        // createProgressBar returns the bar's container at index 0 and its fill at index 1. Only
        // the container is added to the parent here.
        LinearLayout[] barViews = ProgressItem.createProgressBar(activity, innerMargins);

        ll2 = barViews[0];
        parent.addView(ll2);

        TextView percent = new TextView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        percent.setLayoutParams(lp);


        percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        percent.setGravity(Gravity.CENTER);

        percent.setTextColor(textColor);

        parent.addView(percent);

        ProgressItem progress = null;
        boolean loadDeepData = false;
        // Reads this report's items by parent id with shallow details and uses the first row as
        // the report's single progress value.
        List<ProgressItem> list = readReports(loader, report, db.getProgressItemsByParent(report.id), loadDeepData);

        if (list.size() > 0) progress = list.get(0);
        // With no stored row, a fresh item is built from the report and handed to resolveIdValue,
        // so that the bar and the tap action still have an item.
        if (progress == null) {
            progress = ProgressItem.fromReport(report);
            db.resolveIdValue(progress);
        }

        progress.setCallback(callback);

        double percentD = DateTimeUtils.parseDoubleOrZero(progress.percent);
        // The cast applies before the division, so the weight runs from 0 to 10 in steps of ten
        // percent. For example, 67.5 becomes 67 and then 6, and 100 gives 10.
        barWeight = (int) percentD / 10;

        LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, barWeight);
        barViews[1].setLayoutParams(lpBar);

        barViews[1].setVisibility(View.VISIBLE);
        barViews[0].setVisibility(View.VISIBLE);

        // The label shows the stored percent string unchanged, not the rounded value that drives
        // the bar.
        percent.setText(progress.percent + "%");


        final ProgressItem finalProgress = progress;
        // The touch listener goes on the whole parent, so a tap anywhere on the bar or its label
        // opens the item.
        parent.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                ProgressItem.openItem(activity, db, report, finalProgress, callback);
            }
        }, 0, ProgressItem.TOUCH_BG));
    }

}
