/*
 * Builds the scrolling agenda list off the UI thread. It either loads a window of days around
 * today (with further windows above or below it) or loads every entry tied to one goal. The
 * constructor sets the mode and clears the list or records the scroll position. doInBackground
 * then picks a time window, loads and groups the events by day, and builds header and row views
 * that it hands over through publishProgress. onProgressUpdate inserts each view and fades it in,
 * and onPostExecute restores the scroll position or shows an empty-state message. The window edges
 * are stored on the CalendarAgendaView in lastDisplayTime and lastUpdateTime, so each later TOP or
 * BOTTOM task continues from where the previous one stopped.
 */
package app.agenda;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarAgendaView;
import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.Cal.CalendarPanel;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.model.ScheduledTask;
import app.model.Task2;
import app.recurrence.DayItem;
import app.recurrence.DayTag;
import app.util.DateTimeUtils;
import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance runs one load. The mode passed to a constructor decides the time window, how views
 * are inserted and how scrolling is restored afterwards.
 */
public class AgendaLoadTask extends AsyncTask<Void, Object, Void> {

    // View ID bases; the row or day index is added to them.
    private static int DATE_ID_BASE      = 100;    // day header date labels
    private static int TITLE_ID_BASE     = 5000;   // day header title labels
    private static int TIME_ID_BASE      = 10000;  // time labels
    /**
     * Example: the detail label of a row built with index 3 gets id 50003.
     */
    private static int DETAIL_ID_BASE    = 50000;  // detail lines
    private static int SEPARATOR_ID_BASE = 100000; // colour bars

    // How far back/ahead the rolling window extends (in milliseconds).
    private static long WINDOW_MS   = 21 * 24 * 60 * 60L * 1000;   // 21 days forward from start
    private static long BACK_MS     =  7 * 24 * 60 * 60L * 1000;   // 7 days back from today
    /**
     * Worked example for INIT with today starting at T: the window runs from T - 604,800,000 to T
     * + 1,814,400,000 ms.
     */
    private static long AHEAD_MS    = 21 * 24 * 60 * 60L * 1000;   // 21 days ahead from today

    /**
     * Shared with the screen: this task reads and writes its window bounds, selection fields and
     * scroll view, and adds rows to its content layout.
     */
    private final CalendarAgendaView calendarScreen;
    private final CalendarRenderer config;
    private final LinearLayout container;

    /**
     * Decides the window, whether views go to the top or the bottom, and the scroll handling in
     * onPostExecute. The third constructor sets it to FOR_GOAL when forGoal is true.
     */
    private LoadMode loadMode;

    public static enum LoadMode { INIT, TOP, BOTTOM, FOR_GOAL }

    // --- layout params (margins depend on px sizes, so can't be static) ---
    LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * With a weight of 19 against 1 for dotParams, and row weightSum set to 20, the info column
     * gets 19/20 of the row width and the colour bar gets 1/20.
     */
    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 19f);
    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Assigned only in dark theme. buildSeparator, which uses it, is also called only in dark
     * theme.
     */
    LinearLayout.LayoutParams dividerParams;

    // --- colours / resources ---
    private int headerBackground, selectedBackground, titleColor,
            rowBackground, timeColor, detailColor,
            dividerDrawable, separatorDrawable;

    // --- state ---
    boolean loading;
    /**
     * Built in initLayoutParams from the calendars field as it stands at that moment.
     */
    AgendaBuilder eventSource;
    List<String> calendars;

    // Timestamp window for the current batch of rows (in millis).
    private long windowStart = 0, windowEnd = 0;
    /**
     * Chooses between loadGoalEvents and loadEvents in doInBackground, independent of loadMode.
     */
    boolean forGoal;

    /**
     * Day groups produced by the last load. It is cleared at the start of doInBackground and
     * replaced by loadEvents or buildAppointments.
     */
    List<DayItem> sections = new ArrayList<>();
    /**
     * Number of loaded events. onPostExecute uses zero to decide whether INIT and FOR_GOAL loads
     * show the empty state.
     */
    int itemCount = 0;
    String goalId;

    // Scroll anchor: first child of the scroll content, captured before rows are prepended (TOP).
    View anchorView;
    // Y position to restore to when new rows are appended at the BOTTOM.
    int scrollY;

    /**
     * Scratch buffer shared by buildTimeView, fillTextView and DayItem. Each user resets or fills
     * it in turn, so these calls must not interleave.
     */
    StringBuffer textBuffer = new StringBuffer();

    /**
     * INIT load over the given calendars. calendars is assigned before initLayoutParams so the
     * event source receives it, and skipEmpty keeps its default of true.
     */
    public AgendaLoadTask(CalendarAgendaView calendarScreen,
                          CalendarRenderer config,
                          List<String> calendarIds) {
        this.calendarScreen = calendarScreen;
        this.config = config;
        this.loadMode = LoadMode.INIT;
        this.container = calendarScreen.getContentLayout();
        this.calendars = calendarIds;
        initLayoutParams();
        calendarScreen.clearViews();
    }

    /**
     * Load in the given mode, starting from the current screen state. For TOP and BOTTOM the
     * scroll anchor has to be captured now, before any new views change the layout. Field
     * initialisers such as skipEmpty run before this body, so the value read from prefs here takes
     * effect.
     */
    public AgendaLoadTask(CalendarAgendaView calendarScreen,
                          CalendarRenderer config,
                          LoadMode loadMode, int selectedDay) {
        this.calendarScreen = calendarScreen;
        this.config = config;
        this.loadMode = loadMode;
        this.container = calendarScreen.getContentLayout();
        this.skipEmpty = config.prefs.isAgendaExcludeEmptyDayHeaders();
        initLayoutParams();
        calendarScreen.loadedTouchId = selectedDay;
        if (loadMode == LoadMode.INIT) {
            calendarScreen.clearViews();
        } else {
            captureScrollAnchor();
        }
    }

    /**
     * Goal load for deadlineId when forGoal is true. Otherwise it is a plain INIT load.
     */
    public AgendaLoadTask(CalendarAgendaView calendarScreen,
                          CalendarRenderer config,
                          boolean forGoal, String deadlineId) {
        this.calendarScreen = calendarScreen;
        this.config = config;
        this.loadMode = LoadMode.INIT;
        this.container = calendarScreen.getContentLayout();
        this.forGoal = forGoal;
        if (forGoal) this.loadMode = LoadMode.FOR_GOAL;
        this.goalId = deadlineId;
        initLayoutParams();
        calendarScreen.clearViews();
    }

    /**
     * Resolves theme resources and pixel margins. It also creates the event source, so it must run
     * after config and calendars are set.
     */
    private void initLayoutParams() {
        eventSource = new AgendaBuilder(config.dbAdapter, config.settingsHolder,
                config.activity, config.prefs, calendars);

        headerBackground    = Settings.getWindowBackgroundRes();
        selectedBackground  = Settings.getAgendaHeaderTodayColorRes();
        titleColor          = Settings.getWhiteColor3();
        rowBackground       = Settings.getAgendaBackground();
        timeColor           = Settings.getGrayColor();
        detailColor         = Settings.getBlackColor();
        dividerDrawable     = R.drawable.black_white_gradient;
        separatorDrawable   = Settings.getBackgroundColorRes();

        // Margins use the pixel sizes from config, so they are set here rather than in the field
        // initialisers.
        fullWidthParams.setMargins(0, 0, 0, config.px5Min);
        dotParams.setMargins(0, config.px2Min, 0, config.px2Min);

        if (Settings.isDarkTheme()) {
            rowParams.setMargins(config.px10Min, 0, 0, config.px5Min);
        } else {
            rowParams.setMargins(0, 0, 0, config.px5Min);
        }

        // In dark theme this block overrides the rowParams margins set just above, leaving px5Min
        // left and right and no bottom margin.
        if (Settings.isDarkTheme()) {
            dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, config.px3Min);
            int p = config.px5Min;
            rowParams.setMargins(p, 0, p, 0);
        }
    }

    // Whether to skip days with no events.
    boolean skipEmpty = true;

    // Loads a rolling window of events and builds the agenda list.
    private void loadEvents() {
        // Attachment records are loaded only when config.showAttachments is set. Otherwise null is
        // passed on to getDaysWithEvents.
        List rangeEvents =
                config.showAttachments
                ? AppointmentListBuilder.loadEventRecords(config.dbAdapter,
                        windowStart, windowEnd)
                : null;

        List<Task2> events;
        // Two query paths: a millisecond range sorted by start, or a string-dated query in UTC.
        if (config.useParentDisplay) {
            List<Task2> unsorted = eventSource.getEventsBetween(windowStart, windowEnd);
            events = eventSource.sortByStart(unsorted);
        } else {
            String fromDate = DateTimeUtils.formatMillisUtc(
                    windowStart, "yyyy-MM-dd HH:mm:ss");
            String toDate   = DateTimeUtils.formatMillisUtc(
                    windowEnd,   "yyyy-MM-dd HH:mm:ss");

            // When loading above (TOP) or below (BOTTOM), move the end or the
            // start of the range by one day.
            if (loadMode == LoadMode.TOP) {
                // Only the edge that touches the previously loaded window moves. A TOP window ends
                // where the earlier one began, and a BOTTOM window starts where the earlier one
                // ended.
                toDate = DateTimeUtils.addDaysToDate(
                        -1, toDate, "yyyy-MM-dd HH:mm:ss");
            } else if (loadMode == LoadMode.BOTTOM) {
                fromDate = DateTimeUtils.addDaysToDate(
                        1, fromDate, "yyyy-MM-dd HH:mm:ss");
            }

            events = eventSource.getEventsByDateStrings(fromDate, toDate);
        }

        // Counted before grouping, so days without events do not affect the empty-state check.
        itemCount = events.size();
        // Groups the events into days across the full window, whatever the date strings were
        // shifted to. publishSections then turns the groups into views.
        sections  = eventSource.getDaysWithEvents(windowStart, windowEnd, events, rangeEvents);
        publishSections();
    }

    /**
     * Loads the deadline entries for the goalId field, with an empty second argument, in agenda
     * panel form.
     */
    private List<Task2> loadAgenda(String deadlineId) {
        AppointmentListBuilder builder = new AppointmentListBuilder(
                config.dbAdapter, config.activity,
                CalendarItem.PanelViewType.Agenda);
        builder.loadDeadlineEntries(goalId, "");
        return builder.getEntries();
    }

    /**
     * Loads the appointments of deadlineId within the current window, formatted as UTC strings,
     * and returns them in display order.
     */
    private List<Task2> loadRangeEvents(String deadlineId) {
        String fromDate = DateTimeUtils.formatMillisUtc(
                windowStart, "yyyy-MM-dd HH:mm:ss");
        String toDate   = DateTimeUtils.formatMillisUtc(
                windowEnd,   "yyyy-MM-dd HH:mm:ss");

        AppointmentListBuilder builder = new AppointmentListBuilder(
                config.dbAdapter, config.activity,
                CalendarItem.PanelViewType.Agenda);
        builder.addAppointments(deadlineId, fromDate, toDate);
        List<Task2> unsorted = builder.getEntries();
        return eventSource.sortByDisplay(unsorted);
    }

    /**
     * Goal path: the list order here decides the day grouping in buildAppointments.
     */
    private void loadGoalEvents(String deadlineId) {
        List<Task2> events;
        if (config.useParentDisplay) {
            List<Task2> unsorted = loadAgenda(deadlineId);
            events = eventSource.sortByStart(unsorted);
        } else {
            events = loadRangeEvents(deadlineId);
        }

        itemCount = events.size();

        buildAppointments(events);
    }

    /**
     * Runs in the constructor, before new content is added. If the scroll content is empty,
     * anchorView stays null and scrollY keeps its previous value.
     */
    private void captureScrollAnchor() {
        anchorView = null;
        ViewGroup scrollContent = (ViewGroup) calendarScreen.scrollView.getChildAt(0);
        // The child of the scroll view is cast to ViewGroup, and its first child is taken as the
        // anchor for TOP loads.
        if (scrollContent.getChildCount() > 0) {
            try {
                if (loadMode == LoadMode.TOP) {
                    // Prepending: anchor to the current first child.
                    anchorView = scrollContent.getChildAt(0);
                } else if (loadMode == LoadMode.BOTTOM) {
                    // Appending: remember the Y position.
                    scrollY = calendarScreen.scrollView.getScrollY();
                }
            } catch (Exception e) {
                anchorView = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Continues after the last loaded window. Example: if lastUpdateTime is U, the window is U to
     * U + 1,814,400,000, and U moves to that end so the next BOTTOM load follows on.
     */
    private void shiftWindowForward() {
        windowStart = calendarScreen.lastUpdateTime;
        windowEnd   = windowStart + WINDOW_MS;
        calendarScreen.lastUpdateTime = windowEnd;
    }

    /**
     * Fills the 14 days (1,209,600,000 ms) before lastDisplayTime, then moves lastDisplayTime back
     * to the new start so the next TOP load goes further back.
     */
    private void shiftWindowBack() {
        windowEnd   = calendarScreen.lastDisplayTime;
        windowStart = windowEnd - 14 * 24 * 60 * 60L * 1000;
        calendarScreen.lastDisplayTime = windowStart;
    }

    /**
     * Fixed span given in seconds and scaled to milliseconds. It does not depend on today or on
     * the screen's stored bounds.
     */
    private void setFixedWindow() {
        windowStart = 1262340610L * 1000;
        windowEnd   = 16725262210L * 1000;
    }

    /**
     * Starts a fresh rolling window and resets both stored bounds, which later TOP and BOTTOM
     * loads extend.
     */
    private void setWindowAroundNow() {
        long todayStart = DateTimeUtils.getTodayStartMillis();
        windowStart = todayStart - BACK_MS;
        windowEnd   = todayStart + AHEAD_MS;
        calendarScreen.lastDisplayTime = windowStart;
        calendarScreen.lastUpdateTime  = windowEnd;
    }

    // Returns true if the given year+day is already in the list.
    private boolean containsDate(List<DayItem> days, int year, int day) {
        // Linear scan over the days so far. Each appointment in buildAppointments triggers one
        // scan.
        for (DayItem d : days) {
            if (d.isDay(year, day)) return true;
        }
        return false;
    }

    /**
     * Picks the loading or idle icon from the loading flag. onPostExecute calls it after clearing
     * the flag, so it shows the idle icon.
     */
    private void updateHeaderIcon() {
        int res = loading
                ? Settings.getLoadingIconRes(config.isTaskMode)
                : Settings.getIdleIconRes(config.isTaskMode);
        config.dayImageView.setImageResource(res);
    }

    private void addSection(DayItem day, LinearLayout targetContainer) {
        // Only the header is skipped. publishSections still adds the day's holiday row, if there
        // is one.
        if (skipEmpty && day.tasks.size() == 0) return;

        LinearLayout section = buildSectionHeader(day);
        section.setTag(new DayTag(day.year, day.dayOfYear));

        // INIT, BOTTOM and FOR_GOAL publish each header at once. TOP collects the headers in
        // targetContainer, which is published as one block.
        if (loadMode == LoadMode.INIT || loadMode == LoadMode.BOTTOM || loadMode == LoadMode.FOR_GOAL) {
            publishProgress(section);

        } else if (loadMode == LoadMode.TOP) {
            // Collected in the header block that is published at the top
            targetContainer.addView(section);
        }
    }

    /**
     * Header for one day: a separator in dark theme, then title and date labels, with a background
     * chosen by whether the day is the selected cell.
     */
    private LinearLayout buildSectionHeader(final DayItem day) {
        LinearLayout section = buildSectionLayout(config.isSelectedCell(day.year, day.dayOfYear));

        if (Settings.isDarkTheme()) {
            section.addView(buildSeparator());
        }

        TextView titleLabel = buildTitleLabel(day);
        TextView dateLabel  = buildDateLabel(day);

        section.addView(titleLabel);
        section.addView(dateLabel);

        // The original background is captured before the touch listener can replace it, so the
        // screen can restore it later from previousBackground.
        final Drawable background = section.getBackground();
        // Records the touched day and view on the screen and shows the selector shape. It returns
        // false, so the touch still reaches other handlers.
        section.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                calendarScreen.highlightView      = v;
                calendarScreen.dayLoader          = day;
                calendarScreen.previousBackground = background;
                calendarScreen.selectedYear       = day.year;
                calendarScreen.selectedDayOfYear  = day.dayOfYear;
                v.setBackgroundResource(R.drawable.bg_shape_selector);
                // Only the first touch of a press sets the start time. Later touches leave it
                // unchanged until something resets it to zero.
                if (calendarScreen.pressStartMillis == 0L)
                    calendarScreen.pressStartMillis = SystemClock.uptimeMillis();
                return false;
            }
        });

        return section;
    }

    /**
     * Header for today with index 0, shown by onPostExecute when an INIT or FOR_GOAL load finds no
     * events.
     */
    private LinearLayout buildEmptyState() {
        Calendar today = Calendar.getInstance();
        DayItem todayItem = new DayItem(today, 0, config.settingsHolder, textBuffer);
        return buildSectionHeader(todayItem);
    }

    /**
     * For each day in sections, in order, it adds the header, then the holiday row, then one row
     * per event. Rows get the day's position, starting at 0, as their index.
     */
    private void publishSections() {
        LinearLayout header = null;

        // In TOP mode everything for the batch goes into one vertical block, so a single insert at
        // position 0 keeps the days in order above the existing rows.
        if (loadMode == LoadMode.TOP)
            header = buildHeaderLayout();

        int sectionIndex = 0;
        for (DayItem day : sections) {
            addSection(day, header);

            // Holiday row, added before the day's events
            if (day.scheduled != null) {
                LinearLayout holidayRow = buildHolidayRow(day.scheduled, sectionIndex, day.year, day.dayOfYear);
                if (loadMode == LoadMode.INIT || loadMode == LoadMode.BOTTOM || loadMode == LoadMode.FOR_GOAL) {
                    publishProgress(holidayRow);
                } else if (loadMode == LoadMode.TOP) {
                    header.addView(holidayRow);
                }
            }

            // An empty task list adds no rows. With skipEmpty set, such a day shows only its
            // holiday row, if it has one.
            for (Task2 e : day.tasks) {
                LinearLayout eventRow = buildEventRow(e, sectionIndex, day.year, day.dayOfYear);
                if (loadMode == LoadMode.INIT || loadMode == LoadMode.BOTTOM || loadMode == LoadMode.FOR_GOAL) {
                    publishProgress(eventRow);
                } else if (loadMode == LoadMode.TOP) {
                    header.addView(eventRow);
                }
            }
            ++sectionIndex;
        }

        // Published last, after it holds every header and row of the batch.
        if (loadMode == LoadMode.TOP) {
            publishProgress(header);
        }
    }

    // Holiday row: holiday colour bar plus info column.
    private LinearLayout buildHolidayRow(ScheduledTask holiday, int sectionIndex,
                                         final int year, final int dayIndex) {
        // Marks the reminder as shown when the row is built, before the view is published.
        holiday.reminder.displayed = true;

        LinearLayout row = buildHolidayRowLayout(holiday, year, dayIndex);
        // Weight sum 20 matches the 1 of dotParams plus the 19 of timeParams.
        row.setWeightSum(20);
        row.addView(buildHolidayBar(holiday, sectionIndex));
        row.addView(buildInfoColumn(holiday, sectionIndex));

        return row;
    }

    // Touch feedback uses the holiday colour and the selector shape.
    private LinearLayout buildHolidayRowLayout(ScheduledTask holiday, final int year, final int dayIndex) {
        LinearLayout row = new LinearLayout(config.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int px5 = config.px5Min;
        row.setPadding(px5, 0, px5, 0);
        row.setGravity(Gravity.LEFT);
        row.setBackgroundResource(rowBackground);
        row.setLayoutParams(rowParams);

        // Touching a holiday row opens the holiday screen through the settings holder, with touch
        // feedback in the holiday colour.
        row.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                config.settingsHolder.openHolidays();
            }
        }, R.color.holiday, R.drawable.bg_shape_selector));

        return row;
    }

    // Event row: colour bar plus info column.
    private LinearLayout buildEventRow(final Task2 task, int sectionIndex,
                                       final int year, final int dayIndex) {
        // Marks the reminder as shown at build time, the same as for holiday rows.
        task.reminder.displayed = true;

        LinearLayout row = buildRowLayout(task, year, dayIndex);
        row.setWeightSum(20);
        row.addView(buildColorBar(task, sectionIndex));
        row.addView(buildInfoColumn(task, sectionIndex));

        return row;
    }

    private LinearLayout buildInfoColumn(Task2 task, int sectionIndex) {
        LinearLayout col = new LinearLayout(config.activity);
        col.setLayoutParams(timeParams);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(config.px10Min, 0, 0, 0);

        // All-day entries get no time label. The description is centred vertically instead.
        if (!task.allDay)
            col.addView(buildTimeView(task, sectionIndex));
        else
            col.setGravity(Gravity.CENTER_VERTICAL);

        col.addView(buildDescriptionView(task, sectionIndex));
        col.addView(buildDivider());
        return col;
    }

    private LinearLayout buildRowLayout(Task2 e, final int year, final int dayIndex) {
        LinearLayout row = new LinearLayout(config.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int px5 = config.px5Min;
        row.setPadding(px5, 0, px5, 0);
        row.setGravity(Gravity.LEFT);
        row.setBackgroundResource(rowBackground);
        row.setLayoutParams(rowParams);

        // A null task, as used by buildEmptyView, gives a plain row with no touch handling.
        if(e!=null) {
            final Task2 task = e;
            final Drawable background = row.getBackground();
             // Saves the touched entry on the screen. It always sets the sub id to "0" and the day
             // to the values captured when the row was built.
             row.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    calendarScreen.highlightView  = v;
                    calendarScreen.selectedItemId = task.id;
                    calendarScreen.selectedSubId     = "0";
                    calendarScreen.selectedYear      = year;
                    calendarScreen.selectedDayOfYear = dayIndex;
                    // Entries of type "Occurrence" are recorded as kind 3 with their details
                    // copied. Every other entry is kind 0.
                    if (task.type.equals("Occurrence")) {
                        // For other types only itemType is reset to 0. The other selected fields
                        // keep whatever an earlier touch stored.
                        calendarScreen.itemType = 3;
                        calendarScreen.selectedTitle      = task.title;
                        calendarScreen.selectedParentId   = task.parentId;
                        calendarScreen.selectedStartDate    = task.sortKey;
                        calendarScreen.selectedEndDate   = task.listName;
                        calendarScreen.selectedCalendarId      = task.owner;
                        calendarScreen.selectedTimezone = task.timezone;
                        calendarScreen.selectedNotes     = task.source;
                        calendarScreen.selectedAllDay = task.allDay ? "1" : "0";
                    } else {
                        calendarScreen.itemType = 0;
                    }
                    // Saved so the screen can restore the row's own background after the selector
                    // shape replaces it.
                    calendarScreen.previousBackground = background;
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                    return false;
                }
            });
        }

        return row;
    }

    /**
     * Thin bar at the top of a day header. It depends on dividerParams, which exists only in dark
     * theme.
     */
    private View buildSeparator() {
        View sep = new View(config.activity);
        sep.setLayoutParams(dividerParams);
        sep.setBackgroundResource(separatorDrawable);
        return sep;
    }

    /**
     * One-pixel-high full-width line under each row's description.
     */
    private View buildDivider() {
        LinearLayout divider = new LinearLayout(config.activity);
        divider.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundResource(dividerDrawable);
        return divider;
    }

    /**
     * Container for a TOP batch. It is tagged with a fixed integer, unlike the DayTag placed on
     * day headers.
     */
    private LinearLayout buildHeaderLayout() {
        LinearLayout header = new LinearLayout(config.activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundResource(headerBackground);
        header.setLayoutParams(fullWidthParams);
        // The tag differs in type from DayTag, so code that inspects view tags can tell a TOP
        // batch block from a day header.
        header.setTag(66766);
        return header;
    }

    // Empty state: a row for today with the "no appointments" message
    private LinearLayout buildEmptyView() {
        Calendar today = Calendar.getInstance();
        // Uses today's year and day of year, with no task, so the row has no touch listener.
        LinearLayout emptyRow = buildRowLayout(null, today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR));
        TextView msg = new TextView(config.activity);
        msg.setText(config.activity.getString(R.string.NoAppointmentsYet));
        msg.setTextColor(timeColor);
        msg.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        emptyRow.addView(buildDivider());
        emptyRow.addView(msg);
        return emptyRow;
    }

    /**
     * Goal path: it groups and publishes in one pass instead of going through getDaysWithEvents
     * and publishSections. A day header is published the first time a date appears and the rows
     * that follow go under it, so the grouping is correct only if the list is ordered by day.
     */
    private void buildAppointments(List<Task2> appointments) {
        this.sections = new ArrayList<DayItem>();
        Calendar cal = Calendar.getInstance();

        int size = appointments.size();
        for (int i = 0; i < size; i++) {
            Task2 e = appointments.get(i);
            // The day comes either from sortKey read as epoch milliseconds, which falls back to 0
            // if it cannot be parsed, or from startDate parsed with the entry's own format.
            if (config.useParentDisplay) {
                long eMillis = DateTimeUtils.parseLongOrZero(e.sortKey);
                cal.setTimeInMillis(eMillis);
            } else {
                cal = DateTimeUtils.parseCalendar(e.startDate, e.dateFormat, false);
            }
            int dYear = cal.get(Calendar.YEAR);
            int dDay = cal.get(Calendar.DAY_OF_YEAR);

            // Only the first entry of each date creates a header. Later entries of that date add
            // rows only.
            if (!containsDate(this.sections, dYear, dDay)) {
                // The header's index is the position of the first entry of its day, which sets the
                // ids of its labels.
                DayItem di = new DayItem(cal, i, config.settingsHolder, textBuffer);
                this.sections.add(di);
                LinearLayout daySection = buildSectionHeader(di);
                daySection.setTag(new DayTag(dYear, dDay));
                publishProgress(daySection);
            }

            // The row index is the entry's position in the whole list, not its day's position.
            LinearLayout eventRow = buildEventRow(e, i, dYear, dDay);
            publishProgress(eventRow);
        }
    }

    private void scrollToAnchor() {
        // Restore the Y position saved before rows were appended at the bottom.
        calendarScreen.scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Deferred with post so it runs on the UI thread after the queued insertions,
                // restoring the saved vertical offset.
                calendarScreen.scrollView.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Keeps the anchor captured before prepending in view once the new block is laid out. A null
     * anchor is passed on unchanged.
     */
    private void scrollToTop() {
        // Keep the anchor view in place after new rows were prepended.
        calendarScreen.scrollWhenLaidOut(calendarScreen.scrollView,
                calendarScreen.scrollView, anchorView, false);
    }

    private void restoreScroll() {
        // After a fresh load, position the scroll view over the content.
        calendarScreen.scrollToToday(calendarScreen.contentLayout,
                calendarScreen.scrollView, false);
    }

    private LinearLayout buildSectionLayoutFor(DayItem day) {
        return buildSectionLayout(config.isSelectedCell(day.year, day.dayOfYear));
    }

    /**
     * Vertical, centred day header container. The selected flag switches between the selected and
     * normal background.
     */
    public LinearLayout buildSectionLayout(boolean selected) {
        LinearLayout section = new LinearLayout(config.activity);
        section.setOrientation(LinearLayout.VERTICAL);
        int px5 = config.px5Min;
        section.setPadding(px5, 0, px5, 0);
        section.setGravity(Gravity.CENTER);
        section.setBackgroundResource(selected ? selectedBackground : headerBackground);
        section.setLayoutParams(fullWidthParams);
        return section;
    }

    /**
     * Runs on the UI thread after all published views are inserted. TOP and BOTTOM restore the
     * scroll position. INIT and FOR_GOAL either show the empty state or scroll to today.
     */
    @Override
    protected void onPostExecute(Void result) {
        loading = false;
        updateHeaderIcon();
        // Only TOP and BOTTOM reach this branch. They keep the user's place instead of jumping to
        // today.
        if (loadMode != LoadMode.INIT && loadMode != LoadMode.FOR_GOAL) {
            if (loadMode == LoadMode.BOTTOM) {
                scrollToAnchor();
            } else if (loadMode == LoadMode.TOP) {
                scrollToTop();
            }
        } else if (itemCount == 0) {
            // A zero count adds a header for today and the "no appointments" row at the end of the
            // content.
            container.addView(buildEmptyState());
            container.addView(buildEmptyView());
            calendarScreen.setLoading(false);
        } else {
            restoreScroll();
        }
        calendarScreen.setLoading(false);
        calendarScreen.setBusy(false);
    }

    /**
     * Worker thread: chooses the window, then loads. Every view is built here and passed to the UI
     * thread through publishProgress.
     */
    @Override
    protected Void doInBackground(Void... params) {
        calendarScreen.setLoading(true);
        loading = true;
        // Results from a previous run of this instance would otherwise be grouped again.
        sections.clear();
        if (loadMode == LoadMode.INIT) {
            setWindowAroundNow();
        } else if (loadMode == LoadMode.TOP) {
            shiftWindowBack();
        } else if (loadMode == LoadMode.BOTTOM) {
            shiftWindowForward();
        } else if (loadMode == LoadMode.FOR_GOAL) {
            setFixedWindow();
        }
        // Goal loads ignore the rolling window for data. The FOR_GOAL window still feeds the
        // string range used by loadRangeEvents.
        if (!forGoal) {
            loadEvents();
        } else {
            loadGoalEvents(goalId);
        }
        return null;
    }

    // Called on the UI thread via publishProgress().
    // Adds the new view to the container and fades it in.
    @Override
    protected void onProgressUpdate(Object... params) {
        // Every value published by this class is a single LinearLayout, so only the first element
        // is read.
        LinearLayout view = (LinearLayout) params[0];
        // Views built before cancellation are dropped instead of being added.
        if (isCancelled()) return;

        if (loadMode == LoadMode.TOP) {
            // Insert at position 0 so prepended content appears above existing rows.
            container.addView(view, 0);
        } else {
            container.addView(view);
        }

        // Each inserted view fades in, with 300 passed as the duration.
        AnimationUtils2.fadeInVisible(view, 300);
    }

    // Time label: shows "start - end", with "..." if done/archived.
    public TextView buildTimeView(Task2 event, int rowIndex) {
        TextView tv = new TextView(config.activity);

        // Cleared first because the buffer may still hold text from an earlier user.
        textBuffer.setLength(0);
        if (!event.allDay) {
            String fromTime = event.startTime;
            String toTime   = event.endTime;
            // Converts to 12-hour form when showDetails is set, before the "..." replacements, so
            // "..." is never reformatted.
            if (config.showDetails) {
                fromTime = DateTimeUtils.formatTime12Hour(fromTime);
                toTime   = DateTimeUtils.formatTime12Hour(toTime);
            }

            // Hide when both flags are set; otherwise replace start time with "..." if done, end time if archived.
            if (event.done && event.archived) tv.setVisibility(View.GONE);
            else if (event.done) fromTime = "...";
            else if (event.archived) toTime = "...";

            // Example: start 09:00, end 10:30, done → "... - 10:30". For all-day entries nothing
            // is appended, so the label is empty.
            textBuffer.append(fromTime);
            textBuffer.append(" - ");
            textBuffer.append(toTime);
        }

        // Rows of the same day share the section index, so they get the same id here.
        tv.setId(TIME_ID_BASE + rowIndex);
        tv.setText(textBuffer.toString());
        tv.setTextColor(timeColor);
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? 16f : 14f);
        return tv;
    }

    // Description label: event title filled in via fillTextView.
    public TextView buildDescriptionView(Task2 event, int rowIndex) {
        TextView tv = new TextView(config.activity);
        tv.setId(DETAIL_ID_BASE + rowIndex);
        tv.setTextColor(detailColor);
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? 16f : 14f);

        String title = event.title;
        // The final label comes from fillTextView, which receives the title, the entry, the shared
        // buffer and the view twice.
        return config.fillTextView("", title, tv, event,
                textBuffer, 0, 61, tv);
    }

    // Date label of a day header.
    public TextView buildDateLabel(DayItem day) {
        TextView tv = new TextView(config.activity);
        // Example: a day with index 2 gets a date label id of 102.
        tv.setId(DATE_ID_BASE + day.index);
        tv.setText(day.getDateText());
        tv.setTextColor(titleColor);
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? 18f : 16f);
        return tv;
    }

    // Title label of a day header.
    public TextView buildTitleLabel(DayItem day) {
        TextView tv = new TextView(config.activity);
        // Example: a day with index 2 gets a title label id of 5002.
        tv.setId(TITLE_ID_BASE + day.index);
        tv.setText(day.getTitleText());
        tv.setTextColor(titleColor);
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? 18f : 16f);
        return tv;
    }

    // Holiday colour stripe.
    public View buildHolidayBar(ScheduledTask holiday, int rowIndex) {
        View line = new View(config.activity);
        line.setLayoutParams(dotParams);
        // Shares its id range with the event colour bars.
        line.setId(SEPARATOR_ID_BASE + rowIndex);
        line.setBackgroundResource(R.color.holiday);
        return line;
    }

    // Colour bar is the thin vertical stripe on the left of each event row.
    public View buildColorBar(Task2 event, int rowIndex) {
        View line = new View(config.activity);
        line.setLayoutParams(dotParams);
        line.setId(SEPARATOR_ID_BASE + rowIndex);
        // The colour comes from the entry's reminder resource, unlike holiday bars, which always
        // use the holiday colour.
        ViewUtils.setViewBackground(line, event.reminder.res);
        return line;
    }

}
