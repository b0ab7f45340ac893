/*
 * Builds a scrolling diary timeline for a date window in the background and adds one view per day
 * to a container. doInBackground picks the window from the shared Diary.LoadState: a fresh one
 * around a start day, 14 days before the loaded range, or 21 days after it. It then reads diary
 * notes, plus progress-report items when enabled, and groups them into one DiaryDayItem per day.
 * Each day's row holds its entries, their linked notes, contacts, attachments and locations, and
 * its progress rows. Rows reach the UI thread through publishProgress, and onPostExecute shows the
 * container and restores the scroll position for the load mode.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.Callback;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.CalendarAgendaView;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ObservableScrollViewMini;
import com.selnevik.egoTimerPlus.R;

import app.model.Identity;
import app.model.Position;

import progress.ProgressItem;

import app.recurrence.DayItem;
import app.recurrence.DayTag;

import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Progress values are LinearLayouts: a single day row in INIT and BOTTOM modes, or one wrapper
 * holding every day row in TOP mode.
 */
public class DiaryTimelineTask extends AsyncTask<Void, Object, Void> {

    /**
     * Only the initial-load constructor sets these two fields. In TOP and BOTTOM tasks they stay
     * 0, and publishDays compares each day against them.
     */
    int startDayOfYear;
    int startYear;
    Activity activity;
    EgoTimerDatabase db;
    AppController overlay;

    ObservableScrollViewMini scrollView;
    /**
     * These colour fields are static, so every instance shares them, and each call to initSettings
     * overwrites the values the previous task stored.
     */
    private static int bgColorNormal;
    private static int bgColorHighlight;
    private static int attachmentBgColor;
    private static int textColorDay;
    private static int separatorColor;
    int textColor;
    LinearLayout container;
    AppSettings prefs;
    LayoutInflater inflater;
    /**
     * Today's date is captured once when the task is constructed and is used only by isToday to
     * highlight the matching day row.
     */
    int currentYear;
    int currentDay;
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    /**
     * This is created only in the dark theme, and createSeparator is only called in the dark
     * theme, so the field is never read while it is null.
     */
    LinearLayout.LayoutParams separatorParams;
    /**
     * The static builders createEntryDetails and createItemRow also use this field, as do
     * marginLarge and largeText. They get their margins from initSettings, so a task must have
     * been constructed before those builders produce spaced rows.
     */
    static LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
            0, LayoutParams.MATCH_PARENT, 19);
    LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    float density;
    /**
     * This is static because the static createItemRow reads it as the height of the percentage
     * bar.
     */
    static int progressHeight;
    static int scrollOffset;
    boolean hasFlag;
    /**
     * The same buffer is passed to every DiaryDayItem this task creates.
     */
    StringBuffer idBuffer = new StringBuffer();

    /**
     * The day-number view gets ID 100 plus the day index and the day-name view gets ID 5000 plus
     * the index. The two ranges stay apart while the index is below 4900.
     */
    private static int idBaseDayNumber = 100;

    private static int idBaseDayName = 5000;

    private static int dividerBackground = R.drawable.black_white_gradient3;
    /**
     * This state is shared across successive tasks. It holds the loaded window bounds, the saved
     * scroll Y in count, the anchor view and the callback for day clicks.
     */
    Diary.LoadState diaryRange;
    /**
     * One day is 86,400,000 ms, so 21 days is 1,814,400,000 ms and a week is 604,800,000 ms.
     */
    private static long rangeBackMillis = 21 * 86400000L;
    private static long rangeForwardMillis = 21 * 86400000L;
    private static long weekMillis = 7 * 86400000L;

    /**
     * INIT rebuilds the container from scratch, TOP prepends earlier days, and BOTTOM appends
     * later days.
     */
    public enum LoadMode {
        INIT, TOP, BOTTOM
    }

    private LoadMode loadMode;
    /**
     * This task's own window in epoch milliseconds. buildDayList treats rangeEnd as exclusive.
     */
    private long rangeStart = 0;
    private long rangeEnd = 0;

    /**
     * Initial load constructor
     */
    public DiaryTimelineTask(int startDayOfTheYear, int startYear,
                             Activity parentActivity, EgoTimerDatabase db,
                             AppController overlay,
                             ObservableScrollViewMini scrollView,
                             LinearLayout container, float density,
                             Diary.LoadState diaryRange) {
        this.loadMode = LoadMode.INIT;
        this.container = container;
        this.activity = parentActivity;
        this.db = db;
        this.scrollView = scrollView;
        this.overlay = overlay;
        this.density = density;
        startDayOfYear = startDayOfTheYear;
        this.startYear = startYear;
        this.diaryRange = diaryRange;

        // Settings must be read before anything is built, because they fill the shared static
        // margins and colours.
        initSettings();

        container.removeAllViews();
        // The container stays hidden while rows are added, and onPostExecute shows it before
        // scrolling to the start day.
        container.setVisibility(View.INVISIBLE);
    }

    /**
     * Relative date range constructor
     */
    public DiaryTimelineTask(Activity parentActivity, EgoTimerDatabase db,
                             AppController overlay,
                             ObservableScrollViewMini scrollView,
                             LinearLayout container, LoadMode loadMode,
                             float density,
                             Diary.LoadState diaryRange) {
        this.loadMode = LoadMode.INIT;
        this.container = container;
        this.loadMode = loadMode;
        this.activity = parentActivity;
        this.density = density;
        this.scrollView = scrollView;
        this.overlay = overlay;
        this.db = db;
        this.diaryRange = diaryRange;

        initSettings();

        // A TOP or BOTTOM load records the current scroll anchor here, before any new rows are
        // added, so onPostExecute can restore the view afterwards.
        if (loadMode == LoadMode.INIT) {
            container.removeAllViews();
        } else {
            saveScrollPosition();
        }
    }

    /**
     * Converts the base sizes 2, 3, 5, 10 and 150 through the density, loads theme colours, sets
     * layout margins and records today's date.
     */
    private void initSettings() {
        prefs = new AppSettings(activity);
        largeText = prefs.isTablet();
        inflater = LayoutInflater.from(activity);
        marginSmall = ViewUtils.scaleByDensity(density, 2);
        marginMedium = ViewUtils.scaleByDensity(density, 3);
        marginLarge = ViewUtils.scaleByDensity(density, 5);
        progressHeight = ViewUtils.scaleByDensity(density, 10);
        scrollOffset = ViewUtils.scaleByDensity(density, 150);
        // The week-starts-on-Monday preference becomes hasFlag, which is passed on to
        // ProgressItem.loadDetails and createItemRow.
        hasFlag = prefs.isStartWeekMonday();
        bgColorNormal = Settings.getWindowBackgroundRes();
        bgColorHighlight = Settings.getAgendaHeaderTodayColorRes();
        attachmentBgColor = Settings.getAgendaBackground();
        textColorDay = Settings.getWhiteColor3();
        separatorColor = Settings.getBackgroundColorRes();

        textColor = Settings.getDefaultTextColor2();

        titleParams.setMargins(0, 0, 0, marginLarge);

        dayParams.setMargins(0, marginLarge, 0, marginLarge);

        if (Settings.isDarkTheme()) {
            entryParams.setMargins(marginLarge, 0, marginLarge, marginLarge);
        } else {
            entryParams.setMargins(0, 0, 0, marginLarge);
        }

        if (Settings.isDarkTheme()) {
            separatorParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, marginMedium);
            // In the dark theme this replaces the earlier title margins: side margins are added
            // and the bottom margin becomes 0.
            titleParams.setMargins(marginLarge, 0, marginLarge, 0);
        }

        // This static params object is given its margins again by every task.
        fullWidthParams.setMargins(0, 0, 0, marginLarge);

        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        currentDay = cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * loadDiaryEntries stores the year in version and the day of year in revision, so this
     * compares an entry's date with a day.
     */
    private boolean matchesDay(Identity i, int year, int day) {
        return (day == i.revision && year == i.version);
    }

    /* ------------------------------------------------------------------------ */
    /* DATA */
    /* ------------------------------------------------------------------------ */

    private List<Identity> loadDiaryEntries() {
        // Formats the window bounds in UTC and reads diary notes between them. Each row maps _id
        // to label, title to accountType, body to accountName and dateGT to extra. The stored
        // stamp is parsed into a Calendar, and its year and day of year are kept for matching. The
        // loop starts at the cursor's current position, so the query must return a cursor already
        // on its first row.
        List<Identity> entries = new ArrayList<>();

        String start = DateTimeUtils.formatMillisUtc(rangeStart,
                "yyyy-MM-dd HH:mm:ss");
        String end = DateTimeUtils.formatMillisUtc(rangeEnd,
                "yyyy-MM-dd HH:mm:ss");

        Cursor cursor = db.getNotesByTypeBetween("type_diary", start, end);
        if (cursor != null) {
            int iLabel = cursor.getColumnIndex("_id");
            int iTitle = cursor.getColumnIndex("title");
            int iBody = cursor.getColumnIndex("body");
            int iDateGT = cursor.getColumnIndex("dateGT");

            while (!cursor.isAfterLast()) {
                // If the task is cancelled, the entries read so far are returned and the cursor is
                // closed.
                if (isCancelled()) {
                    cursor.close();
                    return entries;
                }

                Identity i = new Identity();
                i.label = cursor.getString(iLabel);
                i.accountType = cursor.getString(iTitle);
                i.accountName = cursor.getString(iBody);
                i.extra = cursor.getString(iDateGT);

                String stamp = DateTimeUtils.convertUtcDateToPattern(i.extra,
                        "yyyy-MM-dd HH:mm:ss");
                Calendar entryCal = DateTimeUtils.parseCalendar(stamp,
                        "yyyy-MM-dd HH:mm:ss", false);
                i.version = entryCal.get(Calendar.YEAR);
                i.revision = entryCal.get(Calendar.DAY_OF_YEAR);

                entries.add(i);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return entries;
    }

    private void shiftForward() {
        // Loads 21 days starting where the last load ended. For example, an old end at the start of
        // day 131 gives days 131 to 151, and the shared state advances to the start of day 152.
        rangeStart = diaryRange.rangeEnd;
        rangeEnd = rangeStart + rangeBackMillis;
        diaryRange.rangeEnd = rangeEnd;
    }

    /**
     * Loads the 14 days just before the current start, and that start becomes the new end. For
     * example, a start at day 79 gives days 65 to 78, and the shared start moves to day 65.
     */
    private void shiftBackward() {
        rangeEnd = diaryRange.rangeStart;
        rangeStart = diaryRange.rangeStart - (14 * 86400000L);
        diaryRange.rangeStart = rangeStart;
    }

    private void setInitialRange() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, startYear);
        cal.set(Calendar.DAY_OF_YEAR, startDayOfYear);
        DateTimeUtils.setStartOfDay(cal);
        long startMillis = cal.getTimeInMillis();
        // The first window runs from 21 days before the start day to 7 days after it. For example,
        // start day 100 loads days 79 to 107. The bounds fall at the start of a day, and the end
        // is the start of the day after the last loaded day.
        rangeStart = startMillis - rangeForwardMillis;
        rangeEnd = startMillis + weekMillis + 86400000L;

        diaryRange.rangeStart = rangeStart;
        diaryRange.rangeEnd = rangeEnd;
    }

    List<ProgressItem> diaryItems;

    int entryCount = 0;

    List<ProgressReport> progressReports;
    List<DiaryDayItem> dayItems = new ArrayList<>();

    /**
     * Diary entries always load. Progress reports, excluding daily ones, and their items load only
     * when the preference is on; otherwise progressReports and diaryItems stay null. buildDays
     * then builds and publishes the views, still on the background thread.
     */
    private void loadAll() {
        List<Identity> entries = loadDiaryEntries();
        entryCount = entries.size();

        if (prefs.isUseProgressReports()) {
            progressReports = loadProgressReports(db, true);

            ErrorReporter.logMessage("progressReports size "
                    + progressReports.size());
            diaryItems = new ArrayList<>();
            for (ProgressReport report : progressReports) {
                diaryItems.addAll(loadProgressItems(report));
            }
        }
        buildDays(entries);
    }

    /**
     * The bounds are formatted through a default Calendar, whereas loadDiaryEntries formats its
     * bounds in UTC. Each row becomes a ProgressItem seeded from its report, gets its column
     * values copied in, and then has loadDetails called on it.
     */
    private List<ProgressItem> loadProgressItems(ProgressReport report) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rangeStart);
        String start = DateTimeUtils.formatCalendarPattern(cal,
                "yyyy-MM-dd HH:mm:ss");
        cal.setTimeInMillis(rangeEnd);
        String end = DateTimeUtils.formatCalendarPattern(cal,
                "yyyy-MM-dd HH:mm:ss");

        List<ProgressItem> result = new ArrayList<>();
        Cursor cursor = db.getProgressItemsInRange(report.id, start, end);

        if (cursor == null)
            return result;

        while (!cursor.isAfterLast()) {
            ProgressItem progressItem = ProgressItem.fromReport(report);
            progressItem.id = cursor.getString(cursor
                    .getColumnIndex("_id"));
            progressItem.title = cursor.getString(cursor
                    .getColumnIndex("title"));
            progressItem.parent = cursor.getString(cursor
                    .getColumnIndex("parent"));
            progressItem.type = cursor.getString(cursor
                    .getColumnIndex("type"));
            progressItem.dateGT = cursor.getString(cursor
                    .getColumnIndex("dateGT"));
            progressItem.status = cursor.getString(cursor
                    .getColumnIndex("status"));
            progressItem.success = cursor.getString(cursor
                    .getColumnIndex("success"));
            progressItem.percent = cursor.getString(cursor
                    .getColumnIndex("percent"));
            progressItem.actionNumber = cursor.getString(cursor
                    .getColumnIndex("action_number"));
            progressItem.loadDetails(overlay, report, hasFlag);
            result.add(progressItem);

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * This public static method is also usable outside the task. It reads every diary progress
     * report and keeps those that pass the filter below, and loadTitle runs only for the kept
     * ones.
     */
    public static List<ProgressReport> loadProgressReports(EgoTimerDatabase db, boolean skipDaily) {
        List<ProgressReport> reports = new ArrayList<>();
        Cursor cursor = db.getDiaryProgressReports();

        if (cursor == null)
            return reports;

        while (!cursor.isAfterLast()) {
            ProgressReport report = new ProgressReport();
            report.id = cursor.getString(cursor
                    .getColumnIndex("_id"));
            report.type = cursor.getString(cursor
                    .getColumnIndex("type"));
            report.body = cursor.getString(cursor
                    .getColumnIndex("body"));
            report.actionType = cursor.getString(cursor
                    .getColumnIndex("action_type"));
            report.actionInterval = cursor.getString(cursor
                    .getColumnIndex("action_interval"));
            report.actionLimit = cursor.getString(cursor
                    .getColumnIndex("action_limit"));
            report.startDate = cursor.getString(cursor
                    .getColumnIndex("start_date"));
            // This runs right after startDate is assigned, so the start fields are derived from
            // this row's start date.
            report.computeStartFields();
            report.parent = cursor.getString(cursor
                    .getColumnIndex("parent"));
            report.parentType = cursor.getString(cursor
                    .getColumnIndex("parent_type"));

            // With skipDaily, daily-interval reports are left out; all others must also pass
            // isActive before their details are loaded.
            if ((!skipDaily || !report.actionInterval.equals(ProgressReport.INTERVAL_DAY))
                    && report.isActive(db)) {
                report.loadTitle(db);
                reports.add(report);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return reports;
    }

    /**
     * The order matters: days must exist before entries are assigned to them, and assignment must
     * finish before publishing reads each day's lists.
     */
    private void buildDays(List<Identity> entries) {
        dayItems = buildDayList();
        assignEntries(entries);
        publishDays();
    }

    /**
     * One calendar day of the timeline, holding the diary entries and the progress items that fall
     * on it.
     */
    class DiaryDayItem extends DayItem {
        public List<Identity> entries = new ArrayList<>();
        List<ProgressItem> items = new ArrayList<>();

        public DiaryDayItem(Calendar cal, int startOffset, AppController overlay,
                            StringBuffer idBuffer) {
            super(cal, startOffset, overlay, idBuffer);
        }

        /**
         * A duplicate entry is detected through isSameAccount, not by object identity.
         */
        public boolean containsEntry(Identity entry) {
            for (Identity i : entries) {
                if (i.isSameAccount(entry))
                    return true;
            }
            return false;
        }
    }

    /**
     * Checks every day against every entry, so 29 days and 10 entries make 290 checks. An entry
     * lands on the day whose year and day of year match it, and containsEntry stops the same
     * account being added twice.
     */
    private void assignEntries(List<Identity> entries) {
        for (DiaryDayItem i : dayItems) {
            for (Identity e : entries) {
                if (matchesDay(e, i.year, i.dayOfYear)) {
                    if (!i.containsEntry(e)) {
                        i.entries.add(e);
                    }
                }
            }
        }

        if (prefs.isUseProgressReports()) {
            for (DiaryDayItem i : dayItems) {
                addMatchingItems(i);
            }
        }
    }

    /**
     * diaryItems is non-null here because this runs only under the same preference check that made
     * loadAll fill it.
     */
    private void addMatchingItems(DiaryDayItem dayEntry) {
        for (ProgressItem i : diaryItems) {
            if (dayEntry.matches(i.year, i.dayOfYear)) {
                dayEntry.items.add(i);
            }
        }
    }

    /**
     * Also replaces the dayItems field. The start is moved back to midnight of rangeStart's day,
     * so a partial first day still gets an item.
     */
    private List<DiaryDayItem> buildDayList() {
        dayItems = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rangeStart);
        DateTimeUtils.setStartOfDay(cal);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(rangeEnd);

        int num = 1;
        while (cal.before(end)) {
            if (num >= 2000) {
                break;
            }
            // One item per calendar day from the start of rangeStart's day while before rangeEnd.
            // Day 79 00:00 to day 108 00:00 yields 29 items. The 2000 cap bounds the
            // loop, and num is pre-incremented, so the first offset passed is 2.
            DiaryDayItem i = new DiaryDayItem(cal, ++num, overlay, idBuffer);
            dayItems.add(i);
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return dayItems;
    }

    static int marginSmall;
    static int marginMedium;
    static int marginLarge;
    static boolean largeText = false;

    /**
     * Returns false before loadAll has run or when progress reports are disabled.
     */
    public boolean hasProgressReports() {
        return progressReports != null && progressReports.size() > 0;
    }

    public boolean isToday(int year, int dayOfYear) {
        return year == currentYear && dayOfYear == currentDay;
    }

    /**
     * Builds the vertical day box: an optional dark-theme separator, then the day name, then the
     * day number. createDayRow later appends the entry box.
     */
    private LinearLayout createDayLayout(DiaryDayItem i) {
        final boolean isToday = isToday(i.year, i.dayOfYear);
        LinearLayout dayLayout = createDayContainer(isToday);

        if (Settings.isDarkTheme()) {
            View separator = createSeparator();
            dayLayout.addView(separator);
        }

        TextView name = createDayNameView(i);
        dayLayout.addView(name);
        TextView number = createDayNumberView(i);
        dayLayout.addView(number);

        return dayLayout;
    }

    public LinearLayout createDayContainer(boolean isToday) {
        LinearLayout dayContainer = new LinearLayout(activity);

        dayContainer.setOrientation(LinearLayout.VERTICAL);
        dayContainer.setPadding(marginLarge, 0, marginLarge, 0);

        dayContainer.setGravity(Gravity.CENTER);
        dayContainer.setBackgroundResource(isToday ? bgColorHighlight
                : bgColorNormal);
        dayContainer.setLayoutParams(titleParams);

        return dayContainer;
    }

    private View createSeparator() {
        View separator = new View(activity);
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundResource(separatorColor);
        return separator;
    }

    /**
     * A 1-pixel-high full-width strip with the gradient background, placed between an entry's text
     * and its details.
     */
    private static View createDivider(Context context) {
        LinearLayout divider = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(dividerBackground);
        return divider;
    }

    /**
     * This box receives the day's diary entries and progress rows. Every day's box gets the same
     * ID, and publishDays finds it through findViewById on that day's row, which searches only
     * within that row.
     */
    private LinearLayout createDayHeaderLayout(int year, int dayOfYear) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(marginLarge, marginLarge, marginLarge,
                marginLarge);
        layout.setGravity(Gravity.LEFT);

        layout.setBackgroundResource(attachmentBgColor);
        layout.setLayoutParams(fullWidthParams);
        // looked up again in publishDays to add the day's entries
        layout.setId(3425);

        return layout;
    }

    public TextView createDayNumberView(DiaryDayItem i) {
        TextView number = new TextView(activity);
        number.setId(idBaseDayNumber + i.index);
        number.setText(i.getDayNumberText());
        number.setTextColor(textColorDay);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                largeText ? 16 : 14);

        return number;
    }

    public TextView createDayNameView(DiaryDayItem i) {
        TextView name = new TextView(activity);
        name.setId(idBaseDayName + i.index);
        name.setText(i.getDayNameText());
        name.setTextColor(textColorDay);

        name.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                largeText ? 16 : 14);

        return name;
    }

    /**
     * Returns the first of the day's items whose parent is the report's ID, or null if the report
     * has no item that day.
     */
    private ProgressItem findItemFor(DiaryDayItem i, ProgressReport report) {
        for (ProgressItem progressItem : i.items) {
            if (progressItem.parent.equals(report.id)) {
                return progressItem;
            }
        }
        return null;
    }

    /**
     * In TOP mode every earlier day goes into this single wrapper, so that one insertion at index
     * 0 keeps the days in date order above the existing rows. The wrapper carries a fixed tag.
     */
    private LinearLayout createTopContainer() {
        LinearLayout topContainer = new LinearLayout(activity);
        topContainer.setOrientation(LinearLayout.VERTICAL);
        topContainer.setBackgroundResource(bgColorNormal);
        topContainer.setTag(66766);
        topContainer.setLayoutParams(entryParams);
        return topContainer;
    }

    /**
     * For each day, this builds the row, adds its entries, adds progress rows, and then publishes
     * or buffers the row according to the mode. If the task is cancelled partway, it returns
     * early; in TOP mode nothing at all is published then, because the wrapper is sent only at the
     * end.
     */
    private void publishDays() {
        LinearLayout topContainer = null;
        if (loadMode == LoadMode.TOP) {
            topContainer = createTopContainer();
        }
        for (DiaryDayItem i : dayItems) {
            if (isCancelled())
                return;

            LinearLayout day = createDayRow(i);
            LinearLayout dayContainer = (LinearLayout) day
                    .findViewById(3425);

            for (Identity entry : i.entries) {
                fillDayLayout(dayContainer, entry, i, activity, db, overlay, inflater,
                        diaryRange.callback, textColor);
            }

            // Progress rows are left out for the day matching startYear and startDayOfYear.
            if (!i.isDay(startYear, startDayOfYear)) {
                if (progressReports != null) {
                    for (ProgressReport report : progressReports) {
                        if (report == null)
                            continue;

                        ProgressItem item = findItemFor(i, report);
                        if (item != null) {
                            boolean skipIt = false;
                            // Items showing no progress are hidden. A checkbox is hidden unless
                            // success is "true", a percentage when it is "0", and a number when it
                            // is "0". Other report types always show. For example, percent "0"
                            // shows no row and "40" shows one.
                            if (report.type
                                    .equals(ProgressReport.TYPE_CHECKBOX)) {
                                if (!item.success.equals("true"))
                                    skipIt = true;
                            } else if (report.type
                                    .equals(ProgressReport.TYPE_PERCENTAGE)) {
                                if (item.percent.equals("0"))
                                    skipIt = true;
                            } else if (report.type
                                    .equals(ProgressReport.TYPE_NUMBER)) {
                                if (item.actionNumber.equals("0"))
                                    skipIt = true;
                            }

                            if (!skipIt) {
                                LinearLayout progress = createItemRow(activity,
                                        overlay, db, textColor, report, item, false,
                                        false, null, hasFlag, i.year, i.dayOfYear);
                                dayContainer.addView(progress);
                            }
                        } else {
                            ErrorReporter.logMessage("ITEM IS NULL ");
                        }
                    }
                }
            }
            // Each day is published on its own, and onProgressUpdate appends it, so days appear in
            // order below the existing content.
            if (loadMode == LoadMode.INIT || loadMode == LoadMode.BOTTOM) {
                publishProgress(day);
            } else if (loadMode == LoadMode.TOP) {
                topContainer.addView(day, dayParams);
            }
        }
        if (loadMode == LoadMode.TOP) {
            publishProgress(topContainer);
        }
    }

    /**
     * The row is tagged with its year and day. Touching it passes int[]{year, dayOfYear} to the
     * shared callback.
     */
    private LinearLayout createDayRow(final DiaryDayItem i) {
        LinearLayout day = createDayLayout(i);
        day.setTag(new DayTag(i.year, i.dayOfYear));
        LinearLayout dayContainer = createDayHeaderLayout(i.year, i.dayOfYear);
        day.addView(dayContainer);
        day.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object o) {
                diaryRange.callback.onResult(new int[]{i.year, i.dayOfYear});
            }
        }, null, true, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.DEFAULT_MODE));
        return day;
    }

    /* ------------------------------------------------------------------------ */
    /* NAVIGATION */
    /* ------------------------------------------------------------------------ */

    private void scrollToDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, startYear);
        cal.set(Calendar.DAY_OF_YEAR, startDayOfYear);
        CalendarAgendaView.scrollToDate(container, scrollView, cal, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollBy(0, -1 * scrollOffset);
            }
        }, 800);
    }

    /**
     * The scroll is posted so it runs after the newly appended rows are laid out. Rows were added
     * below, so the saved Y keeps the same content in view.
     */
    private void scrollToSaved() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, diaryRange.count);
            }
        });
    }

    /**
     * After days are prepended, this scrolls back to the old first day view, so the content the
     * user was looking at stays in place.
     */
    private void scrollToTop() {
        CalendarAgendaView.scrollWhenLaidOut(scrollView, scrollView, diaryRange.view, false);
    }

    /**
     * The anchor view is cleared first so that a stale one is never reused. TOP keeps the current
     * first child as the anchor and BOTTOM keeps the scroll Y. The constructor calls this only for
     * TOP and BOTTOM loads.
     */
    private void saveScrollPosition() {
        diaryRange.view = null;
        if (container.getChildCount() > 0) {
            try {
                if (loadMode == LoadMode.TOP) {
                    diaryRange.view = container.getChildAt(0); // day view
                } else if(loadMode == LoadMode.BOTTOM) {
                    diaryRange.count = scrollView.getScrollY();
                }
            } catch (Exception e) {
                diaryRange.view = null;
                e.printStackTrace();
            }
        }
    }

    /* ------------------------------------------------------------------------ */
    /* TIMELINE */
    /* ------------------------------------------------------------------------ */

    public LinearLayout fillDayLayout(LinearLayout dayEntry,
                                      final Identity i, DiaryDayItem day, Context ctx, EgoTimerDatabase db,
                                      AppController overlay, LayoutInflater inflater,
                                      Callback callback, int textColor) {
        // This is called once per entry on the same day box, so the tag ends up holding the last
        // entry's label. createEntryDetails must run before the divider check, because it sets
        // selected when the entry has linked items. The body uses the field textColor, while the
        // details use the parameter; publishDays passes the same value for both.
        dayEntry.setTag(i.label);
        TextView title = createTitleView(i, ctx);
        dayEntry.addView(title);
        TextView bodyView = createBodyView(i, ctx, this.textColor);
        dayEntry.addView(bodyView);

        // add divider View

        LinearLayout details = createEntryDetails(i, ctx, db, overlay,
                inflater, callback, textColor);

        if (i.selected
                && (DateTimeUtils.isNotEmpty(i.accountType) || DateTimeUtils
                .isNotEmpty(i.accountName))) {
            dayEntry.addView(createDivider(ctx));
        }

        dayEntry.addView(details);
        return dayEntry;
    }

    /**
     * When a sticker is found for the entry's label, the title gets three leading spaces and an
     * image span over the first two characters. The image is a square one line high minus 2 px, so
     * a 40 px line gives 38x38. The title's text size is set after this call, so the line height
     * comes from the TextView's default size. Without stickers, the plain title is returned.
     */
    private SpannableString styleNoteText(Identity entry, TextView title) {
        Position position = null;
        if (stickers != null) {
            position = StickerPicker.findSticker(this.stickers, entry.label, "notes");
        }
        String space = position == null ? "" : DateTimeUtils.createSpaces(3);
        String value = entry.accountType;
        SpannableString result = new SpannableString(space + value);
        if (position != null) {
            int rank = position.pickRank(Settings.isDarkTheme());
            final Drawable image = activity.getResources().getDrawable(rank);
            int h = title.getLineHeight() - 2;
            image.setBounds(0, 0, h, h);
            ImageSpan img = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
            result.setSpan(img, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    private TextView createTitleView(Identity i, Context ctx) {
        TextView title = new TextView(ctx);
        // The title is hidden when it is empty or equals a fixed marker value, but its text is
        // still set.
        if (!DateTimeUtils.isNotEmpty(i.accountType)
                || i.accountType.equals("ww95lg**{f3957g121")) {
            title.setVisibility(View.GONE);
        }

        title.setText(styleNoteText(i, title));

        // The title and body views are given the same fixed ID.
        title.setId(584976);
        title.setTextColor(textColor);
        title.setTypeface(ViewUtils.getRobotoBold(ctx));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                largeText ? 20 : 16);
        return title;
    }

    private static TextView createBodyView(Identity i, Context ctx, int textColor) {
        TextView bodyView = new TextView(ctx);
        if (!DateTimeUtils.isNotEmpty(i.accountName)) {
            bodyView.setVisibility(View.GONE);
        }
        bodyView.setText(i.accountName);
        bodyView.setId(584976);
        bodyView.setTextColor(textColor);
        bodyView.setTypeface(ViewUtils.getRobotoMedium(ctx));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                largeText ? 16 : 14);

        return bodyView;
    }

    /**
     * Runs four queries in order: notes, contacts, attachments and locations. Each adds one row
     * per result and returns its cursor count. Any nonzero total marks the entry selected; for
     * example, 2 notes and 1 location give 3. This method never clears the flag.
     */
    private static LinearLayout createEntryDetails(Identity i, Context ctx, EgoTimerDatabase db,
                                                   AppController overlay, LayoutInflater inflater,
                                                   Callback callback, int textColor) {
        LinearLayout details = new LinearLayout(ctx);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(0, marginLarge, 0, 0);
        details.setGravity(Gravity.LEFT);
        details.setLayoutParams(fullWidthParams);

        int attachCount = 0;
        attachCount += addNotes(i.label, details, db, overlay, inflater, callback, i, textColor);
        attachCount += addContacts(i.label, details, db, overlay, inflater, callback, i, textColor);
        attachCount += addAttachments(i.label, details, db, overlay, inflater, callback, i, textColor);
        attachCount += addLocations(i.label, details, db, overlay, inflater, callback, i, textColor);

        if (attachCount > 0)
            i.selected = true;

        return details;
    }

    /**
     * The count comes from getCount. The loop starts at the cursor's current position, as in the
     * other three add methods.
     */
    private static int addAttachments(String label, ViewGroup layout,
                                      EgoTimerDatabase db, AppController overlay, LayoutInflater inflater,
                                      Callback callback, Identity i, int textColor) {
        Cursor cursor = db.getAttachments(label, "type_diary");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                addAttachmentRow(layout, title, R.drawable.edit_icon_attachments_tinyicon, label,
                        "ass_attachments", overlay, inflater, callback, i, textColor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return count;
    }

    private static int addNotes(String label, ViewGroup layout, EgoTimerDatabase db,
                                AppController overlay, LayoutInflater inflater,
                                Callback callback, Identity i, int textColor) {
        Cursor cursor = db.getNotes(label, "type_diary");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                addAttachmentRow(layout, title, R.drawable.edit_icon_note_tinyicon, label,
                        "ass_notes", overlay, inflater, callback, i, textColor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return count;
    }

    private static int addContacts(String label, ViewGroup layout,
                                   EgoTimerDatabase db, AppController overlay, LayoutInflater inflater,
                                   Callback callback, Identity i, int textColor) {
        Cursor cursor = db.getContactsByParent(label, "type_diary");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                addAttachmentRow(layout, title, R.drawable.edit_icon_contact_tinyicon, label,
                        "ass_contacts", overlay, inflater, callback, i, textColor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return count;
    }

    private static int addLocations(String label, ViewGroup layout,
                                    EgoTimerDatabase db, AppController overlay, LayoutInflater inflater,
                                    Callback callback, Identity i, int textColor) {
        Cursor cursor = db.getLocations(label, "type_diary");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                addAttachmentRow(layout, title, R.drawable.edit_icon_location_tinyicon, label,
                        "ass_location", overlay, inflater, callback, i, textColor);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return count;
    }

    /**
     * The row is inflated without a parent, so Android ignores the layout_ attributes on the XML
     * root, and the row gets default LinearLayout params when added.
     */
    private static void addAttachmentRow(ViewGroup layout, String title,
                                         int iconId, String key, String assTable, AppController overlay,
                                         LayoutInflater inflater, Callback callback, Identity i, int textColor) {
        View row = inflater.inflate(R.layout.list_item_task_attachments, null);
        TextView txt = (TextView) row.findViewById(R.id.txtTitle);
        txt.setText(title);
        txt.setTextColor(textColor);

        ImageView img = (ImageView) row.findViewById(R.id.img);
        img.setImageResource(iconId);

        layout.addView(row);
    }

    /* ------------------------------------------------------------------------ */
    /* BACKGROUND OPERATION */
    /* ------------------------------------------------------------------------ */

    @Override
    protected Void doInBackground(Void... params) {
        // This runs off the UI thread and updates the shared diaryRange before loading, so a
        // following task builds on this task's window.
        if (loadMode == LoadMode.INIT) {
            setInitialRange();
        } else if (loadMode == LoadMode.TOP) {
            shiftBackward();
        } else if (loadMode == LoadMode.BOTTOM) {
            shiftForward();
        }

        loadAll();
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        // Cancelled tasks drop their rows. A TOP wrapper goes in at index 0; every other row is
        // appended. Each row fades in over 300 ms.
        LinearLayout v = (LinearLayout) params[0];
        if (!isCancelled()) {
            if (loadMode == LoadMode.TOP) {
                container.addView(v, 0);
            } else {
                container.addView(v);
            }
            AnimationUtils2.fadeInVisible(v, 300);
        }
    }

    List<Position> stickers;

    /**
     * Must be called before execute for sticker icons to appear, because styleNoteText reads the
     * list during the background work.
     */
    public void setStickers(List<Position> stickers) {
        this.stickers = stickers;
    }

    @Override
    protected void onPostExecute(Void result) {

        // The container is shown before scrolling. Each mode restores the position that matches
        // how the rows were added.
        container.setVisibility(View.VISIBLE);

        if (loadMode == LoadMode.INIT) {
            scrollToDay();
        } else if (loadMode == LoadMode.BOTTOM) {
            scrollToSaved();
        } else if (loadMode == LoadMode.TOP) {
            scrollToTop();
        }

    }

    /* ------------------------------------------------------------------------ */
    /* PROGRESS AND NUMBER ITEM */
    /* ------------------------------------------------------------------------ */

    public static LinearLayout createItemRow(Activity c, AppController overlay,
                                             EgoTimerDatabase db, int textColor, ProgressReport report, ProgressItem item,
                                             boolean enabled, boolean useDefault, Callback callback,
                                             boolean hasColorFlag, int year, int dayOfYear) {

        // This public static builder makes one progress row. When useDefault is set and item is
        // null, it creates a default item for the given day, resolves its ID and attaches the
        // callback. A report with an empty title gives an empty padded row with no children.
        if (item == null && useDefault) {
            ErrorReporter.logMessage("DO SET ITEM");
            item = ProgressItem.fromReport(report);
            item.initForDay(overlay, report, year, dayOfYear, hasColorFlag);
            item.id = db.resolveIdValue(item);

            item.setCallback(callback);
        }

        LinearLayout result = new LinearLayout(c);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setPadding(marginLarge, marginLarge, marginLarge, marginLarge);
        result.setLayoutParams(fullWidthParams);
        result.setGravity(Gravity.CENTER_VERTICAL);
        // The weights split as follows: the percentage bar or checkbox takes 1 of 4, and the title
        // takes 3, or all 4 for number reports, which have no widget.
        result.setWeightSum(4);

        if (!DateTimeUtils.isNotEmpty(report.title))
            return result;

        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1);

        if (report.type.equals(ProgressReport.TYPE_PERCENTAGE)) {
            LinearLayout[] progress = ProgressItem.createProgressBar(c, progressHeight);
            LinearLayout small = progress[0];
            LinearLayout inner = progress[1];

            LinearLayout.LayoutParams parems = new LinearLayout.LayoutParams(
                    0, progressHeight, 1);
            parems.leftMargin = parems.rightMargin = marginLarge;
            small.setLayoutParams(parems);
            result.addView(small);
            small.setVisibility(View.VISIBLE);
            inner.setVisibility(View.VISIBLE);
            if (item != null) {
                int value = (int) DateTimeUtils
                        .parseDoubleOrZero(item.percent);
                // Integer division turns the percent into the inner bar's weight. For example,
                // "45" gives 4 and "9" gives 0. A text that does not parse becomes 0.
                int percentValue = value / 10;
                inner.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, percentValue));
            }
        }

        if (report.type.equals(ProgressReport.TYPE_CHECKBOX)) {
            ImageView img = new ImageView(c);
            img.setLayoutParams(weightParams);
            result.addView(img);
            if (item != null) {
                item.checkboxView = img;
                // The ImageView is kept on the item so that onItemClicked can swap the checkbox
                // image later.
                if (item.success.equals("true")) {
                    item.checkboxView.setImageResource(R.drawable.checkbox_black_checked);
                } else {
                    item.checkboxView.setImageResource(R.drawable.checkbox_black_unchecked);
                }
            } else if (item == null) {
                img.setImageResource(R.drawable.checkbox_black_unchecked);
            }
        }

        TextView title = new TextView(c);
        String statusInfo = "";

        // The item's value goes in front of the title. For example, number "7" gives "7  " and
        // percentage "45" gives "45%  ". A weekly, monthly or yearly interval then adds its
        // localized label and ": ".
        if (item != null) {

            if (report.type.equals(ProgressReport.TYPE_NUMBER)) {
                if (DateTimeUtils.isNotEmpty(item.actionNumber)) {
                    statusInfo = item.actionNumber;
                    statusInfo = statusInfo + "  ";
                }
            } else if (report.type.equals(ProgressReport.TYPE_PERCENTAGE)) {
                if (DateTimeUtils.isNotEmpty(item.percent)) {
                    statusInfo = item.percent;
                    statusInfo = statusInfo + "%  ";
                }
            }

        }

        if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
            statusInfo = statusInfo + c.getString(R.string.Weekly)
                    + ": ";
        } else if (report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
            statusInfo = statusInfo + c.getString(R.string.Monthly)
                    + ": ";
        } else if (report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
            statusInfo = statusInfo + c.getString(R.string.EveryYear)
                    + ": ";
        }
        title.setText(statusInfo + report.title);
        title.setTextColor(textColor);
        LinearLayout.LayoutParams titleParems;
        if (report.type.equals(ProgressReport.TYPE_NUMBER)) {
            titleParems = new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 4);
        } else {
            titleParems = new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 3);

        }
        title.setLayoutParams(titleParems);
        title.setTypeface(ViewUtils.getRobotoMedium(c));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 18 : 14);

        // Only enabled rows respond to touch. publishDays passes false, so rows in the timeline
        // are display-only.
        if (enabled) {
            final ProgressReport fReport = report;
            final ProgressItem fItem = item;
            final Callback callback2 = callback;
            result.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void onResult(Object o) {
                    onItemClicked(c, db, fItem, fReport, callback2);
                }
            }, 0, R.drawable.bg_shape_selector));
        }

        result.addView(title);

        return result;
    }

    /**
     * Null items are ignored. For a checkbox, success toggles between the strings "true" and
     * "false", the ID from resolveIdValue is stored on the item, and the image is updated if one
     * is attached. Percentage and number reports open their dialogs with the callback instead.
     */
    public static void onItemClicked(Activity c, EgoTimerDatabase db,
                                      ProgressItem item, ProgressReport report, Callback callback) {
        if (item == null)
            return;
        else
            item.setReport(report);

        if (report.type.equals(ProgressReport.TYPE_CHECKBOX)) {
            if (item.success.equals("true")) {
                item.success = "false";
            } else {
                item.success = "true";
            }

            String id = db.resolveIdValue(item);
            item.id = id;
            if (item.checkboxView != null) {
                if (item.success.equals("true")) {
                    item.checkboxView.setImageResource(R.drawable.checkbox_black_checked);
                } else {
                    item.checkboxView.setImageResource(R.drawable.checkbox_black_unchecked);

                }
            }

        } else if (report.type.equals(ProgressReport.TYPE_PERCENTAGE)) {
            ProgressItem.showPercentDialog(c, db, report, item, callback);
        } else if (report.type.equals(ProgressReport.TYPE_NUMBER)) {
            ProgressItem.showNumberDialog(c, db, report, item, callback);
        }
    }

}
