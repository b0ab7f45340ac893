/*
 * Builds and refills a horizontal week panel for the calendar: a left column of hour labels beside
 * a header (month and year title, week number, one label per day) that sits above a grid of spacer
 * rows overlaid by one touchable cell per day. The constructor builds the view tree once, and
 * createDayLabelRow walks the week from its first day. That walk fills dayData with each column's
 * year, day of year and month, which the day cells, background refreshes and range getters then
 * read. moveToDate later reuses the same views, finding them by the ids assigned during
 * construction, and rewrites labels, backgrounds, touch listeners and dayData for a new week.
 * Touch listeners record the selected cell and the first press's time and quarter-hour minute in
 * public fields, and the remaining methods expose fields through the panel and item interfaces.
 */
package com.selnevik.egoTimer.Cal;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.recurrence.CalendarItem;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelParent;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;

public class WeekView2 implements CalendarPanel, CalendarItem {

    public int selectedYear;
    public int selectedMonth;
    public int dayOfYear;
    public int selectedDayOfYear;
    public ViewGroup selectedGroup;
    public View weekView;
    /**
     * One entry per day column, written by createDayLabelRow and rewritten by moveToDate: [0] is
     * the year, [1] the day of year and [2] the month, so indexes 1 and 2 are not in the order of
     * the Calendar field numbers.
     */
    public int[][] dayData;
    public int weekOfYear;
    /**
     * Uptime of the first ACTION_DOWN on a day cell; while it is non-zero, later presses leave it
     * and touchMinutes alone, until resetTouch sets it back to 0.
     */
    public long lastTouchTime;
    /**
     * Minute of that first press, rounded to a quarter hour; 0 means not yet set, and
     * refreshLayout clears it back to 0.
     */
    public int touchMinutes;
    public int mode;
    public Drawable background;
    public int index = -1;
    public ViewGroup containerGroup;
    public String title = "";
    public String label = "";
    public String caption = "";
    public String hint = "";
    public String extra = "";
    public String description = "";
    public View overlay = null;
    /**
     * Shared renderer settings; the constructor writes its header height into config.rowCount.
     */
    CalendarRenderer config;
    public int startDayOfYear;
    public int year = 2015;
    public int month = 0;

    public View view;
    public String summary = "";
    public String kind = "";
    public String zeroValue = "0";
    public String oneValue = "1";
    public PanelParent parentType = PanelParent.p1;
    LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams weightedRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    LinearLayout.LayoutParams weightedColumnParams;
    RelativeLayout.LayoutParams fillRelativeParams;
    LinearLayout.LayoutParams weightedParams;
    /**
     * Shared by every horizontal spacer divider: full width and 1 pixel high.
     */
    RelativeLayout.LayoutParams relativeLineParams;
    LinearLayout.LayoutParams verticalDividerParams = new LinearLayout.LayoutParams(
            1, LinearLayout.LayoutParams.MATCH_PARENT);
    /**
     * Scratch buffer reused by formatDateTitle, setWeekText and setDayLabel; each clears it first
     * and turns it into a String before returning, so these calls must not interleave.
     */
    StringBuffer textBuffer = new StringBuffer();
    /**
     * Day cells in column order, filled once by createDayRow; refreshCells and moveToDate index it
     * with the same column index as dayData.
     */
    public List<RelativeLayout> cells;
    LinearLayout.LayoutParams dayCellParams;
    /**
     * Months of the first and last column, kept by trackMonths and read by formatDateTitle.
     */
    int firstMonth = 1;
    int lastMonth = 1;
    public int columnCount;
    /**
     * Day of year of the Sunday in the shown week; applyCellBackground gives that column
     * todayBackground.
     */
    int sundayDayOfYear = 1;
    private boolean visible = true;
    /**
     * Theme colours and background resources are read from Settings once, when the panel is
     * constructed; moveToDate re-reads only selectedBackground and todayBackground.
     */
    int weekdayNumberColor = Settings.getPrimaryColor();
    public int cellBackground = Settings.getThemeBackgroundRes();
    public int selectedBackground = Settings.getTodayBackgroundRes();
    public int todayBackground = Settings.getDailyTodayBackgroundRes();
    int sundayTextColor = Settings.getAccentOrangeColor();
    int highlightColor = Settings.getThemeHighlightColor();
    int dividerColor = Settings.getTranslucentTextColor();
    int dayTextColor = Settings.getBorderColor();
    int highlightBackground = Settings.getCalendarBgRes();
    public AsyncTask<Void, Object, Void> asyncTask;
    // The touched entry, for the editors that a tap opens.
    public String startDate = "";
    public String endDate = "";
    public String readOnlyFlag = "0";
    public String color = "";
    public String calendarId = "";
    public String occurrenceId = "";
    public String type = "";
    public String timezone = "";
    public int minutes;
    public long pressStartMillis;
    public View selectedItem;

    public void onLoadStart() {
        // Clears what is drawn inside each day cell while keeping the cells themselves.
        removeCells();
    }

    public void setLoading(boolean loading) {
        // Only sets the flag that isVisible reports.
        setNeedsReload(loading);
    }

    /** The width of a day row, over which the hours are laid out. */
    public int getTimelineSize() {
        // Gives 0 when no cell exists, as with a columnCount of 0.
        return cells == null || cells.isEmpty() ? 0 : cells.get(0).getWidth();
    }

    public void refreshBackgrounds() {
        // Both refresh methods only re-apply the cell backgrounds from dayData.
        refreshCells();
    }

    public void refreshView() {
        refreshCells();
    }

    /**
     * Re-applies selectedBackground to the last touched day cell; after a header touch
     * selectedGroup is null and nothing changes.
     */
    public void refreshSelection() {
        if (selectedGroup != null) {
            selectedGroup.setBackgroundResource(selectedBackground);
        }
    }

    /**
     * Builds the view tree for the week containing initDate. The shown date fields come from
     * initDate, the week number is computed before the title view reads it, and dayData is sized
     * to config.dayCount before createWeekRow fills it.
     */
    public WeekView2(Calendar initDate, final CalendarRenderer config) {
        this.config = config;

        dayOfYear = selectedDayOfYear = 1;
        year = selectedYear = 2015;
        month = selectedMonth = 0;
        lastTouchTime = 0;
        touchMinutes = 0;
        mode = 0;

        weightedColumnParams = new LinearLayout.LayoutParams(
                dp(0),
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        fillRelativeParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        weightedParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        relativeLineParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dayCellParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        // createDayLabelRow steps this calendar back to the week start and then forward one day
        // per column.
        Calendar startDate = DateTimeUtils.copyCalendar(initDate);

        month = startDate.get(Calendar.MONTH);

        year = startDate.get(Calendar.YEAR);
        dayOfYear = startDate.get(Calendar.DAY_OF_YEAR);
        computeWeekNumber(startDate);

        columnCount = config.dayCount;
        dayData = new int[columnCount][3];

        cells = new ArrayList<>();
        // Header height in pixels is title plus day-label row: outside task mode at density 2.0,
        // dp(16)=32 plus dp(18)=36 gives 68. It becomes the header's height and the top padding of
        // the hour column, so the hour labels line up with the grid under the header.
        int titleHeight = config.isTaskMode ? 22 : 16;
        int dayLabelHeight = config.isTaskMode ? 24 : 18;
        config.rowCount = dp(titleHeight) + dp(dayLabelHeight);
        view = createWeekRow(startDate);

        // The whole panel takes config.baseHeight as its width and config.gridHeight as its
        // height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                config.baseHeight, config.gridHeight);
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);

    }

    /**
     * Places the hour column beside a vertical column that holds the header over the grid. The
     * header must be built before the cell column, because createDayLabelRow fills dayData and
     * createDayRow reads it to make the cells.
     */
    private View createWeekRow(Calendar calendar) {
        LinearLayout row = new LinearLayout(this.config.activity);
        row.setOrientation(0);
        View hourColumn = this.createDayOfMonthColumn();
        LinearLayout column = this.createColumn();
        View header = this.createHeaderLayout(calendar);
        // The row count is config.startMinute minus config.startHour, for example 20 - 8 = 12
        // rows.
        int hourCount = this.diff(this.config.startHour, this.config.startMinute);
        RelativeLayout cellColumn = this.createCellColumn(hourCount);
        row.addView(hourColumn);
        row.addView(column);
        column.addView(header);
        column.addView(cellColumn);
        return row;
    }

    private TextView createDayLabel(int dayIndex) {
        TextView dayTextView = new TextView(this.config.activity);
        dayTextView.setGravity(Gravity.CENTER);
        dayTextView.setLayoutParams(this.dayCellParams);
        dayTextView.setTextColor(this.dayTextColor);
        // The id 100 + column lets moveToDate find each label again.
        dayTextView.setId(100 + dayIndex);
        dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.config.isTaskMode ? 16f : 12f);
        return dayTextView;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: density 1.5 and 3 dp give 4.5 + 0.5 =
     * 5.0, so 5; density 2.0 and 16 dp give 32.5, truncated to 32.
     */
    private int dp(int value) {
        return (int)(this.config.density * (float) value + 0.5F);
    }

    /**
     * Hours up to 12 pass through unchanged, so 0 stays 0 and 12 stays 12; 13 to 23 become 1 to
     * 11.
     */
    private int to12Hour(int hour) {
        return hour < 13 ? hour : hour - 12;
    }

    private RelativeLayout createDayCell(int index, int year, int month, int dayOfYear) {
        RelativeLayout dayCell = new RelativeLayout(this.config.activity);
        // The id is 50 + column; moveToDate reaches the cells through the cells list instead.
        dayCell.setId(50 + index);
        dayCell.setLayoutParams(this.weightedColumnParams);
        this.applyCellBackground(dayCell, year, dayOfYear);
        this.setCellTouchListener(dayCell, year, month, dayOfYear);
        return dayCell;
    }

    private View createDivider() {
        View divider = new View(this.config.activity);
        divider.setBackgroundColor(this.dividerColor);
        divider.setLayoutParams(this.relativeLineParams);
        return divider;
    }


    /**
     * One weighted grid row whose only child is a 1-pixel line pinned to its top, which draws the
     * line between hour rows.
     */
    private RelativeLayout createSpacerRow() {
        RelativeLayout spacerRow = new RelativeLayout(this.config.activity);

        spacerRow.setLayoutParams(this.weightedParams);
        View divider = this.createDivider();
        spacerRow.addView(divider);


        return spacerRow;
    }

    private View createHeaderLabel(int hour) {
        TextView hourLabel = new TextView(this.config.activity);
        // -1 yields an empty label; with config.showDetails set, the hour is shown in 12-hour
        // form, so 15 shows as 3.
        String text = hour != -1 ? Integer.toString(this.config.showDetails ? this.to12Hour(hour) : hour) : "";
        hourLabel.setText(text);
        hourLabel.setLayoutParams(this.weightedRowParams);
        hourLabel.setTextColor(this.weekdayNumberColor);
        hourLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        return hourLabel;
    }

    /**
     * A horizontal row of equally weighted day cells, one per column, each followed by a 1-pixel
     * vertical divider; each cell is also appended to cells.
     */
    private LinearLayout createDayRow(int dayCount) {
        LinearLayout dayRow = new LinearLayout(this.config.activity);

        dayRow.setLayoutParams(this.fillRelativeParams);
        dayRow.setOrientation(0);

        dayRow.setWeightSum((float) dayCount);
        // Rule 10 is RelativeLayout.ALIGN_PARENT_TOP. It goes onto the params object that every
        // spacer divider shares, so it also reaches the dividers created earlier in
        // createCellColumn.
        this.relativeLineParams.addRule(10);

        for(int i = 0; i < dayCount; ++i) {
            int cellYear = this.dayData[i][0];
            int cellDayOfYear = this.dayData[i][1];
            int cellMonth = this.dayData[i][2];
            RelativeLayout cell = this.createDayCell(i, cellYear, cellMonth, cellDayOfYear);
            dayRow.addView(cell);
            this.cells.add(cell);
            View divider = this.createVerticalDivider();
            dayRow.addView(divider);
        }

        return dayRow;
    }

    /**
     * Holds the centred title text (id 6), with the week label (id 61) pinned left and centred
     * vertically; rules 13, 9 and 15 are CENTER_IN_PARENT, ALIGN_PARENT_LEFT and CENTER_VERTICAL.
     * createHeaderLayout fills the title once the month range is known.
     */
    private View createTitleView() {
        RelativeLayout titleLayout = new RelativeLayout(this.config.activity);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView titleText = new TextView(this.config.activity);
        titleText.setTypeface(this.config.typefaceBold);
        float textSize = 14f;
        // The larger title size is used only in task mode on a non-tablet layout.
        if (this.config.isTaskMode && !this.config.isTablet) {
            textSize = 18.0F;
        }

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Settings.getThemeMainTextColor());
        titleText.setId(6);
        android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
        titleParams.addRule(13);
        titleLayout.addView(titleText, titleParams);
        TextView weekText = new TextView(this.config.activity);
        weekText.setPadding(this.dp(3), 0, this.dp(3), 0);
        weekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        weekText.setGravity(Gravity.CENTER);
        weekText.setTextColor(Settings.getThemeMainTextColor());
        weekText.setId(61);
        this.setWeekText(weekText);
        android.widget.RelativeLayout.LayoutParams weekParams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
        weekParams.addRule(9);
        weekParams.addRule(15);
        titleLayout.addView(weekText, weekParams);
        return titleLayout;
    }

    /**
     * When the week stays in one month, the title uses the month field of the shown date.
     * Otherwise it joins the first and last column's month names with " / ". Three spaces and the
     * shown date's year follow, so a week that crosses into a new year still shows the year of the
     * date the panel was built or moved to.
     */
    private String formatDateTitle() {
        this.textBuffer.setLength(0);
        if (this.firstMonth == this.lastMonth) {
            this.textBuffer.append(this.config.settingsHolder.getMonthName(this.month, true));
        } else {
            this.textBuffer.append(this.config.settingsHolder.getMonthName(this.firstMonth, true));
            this.textBuffer.append(" / ");
            this.textBuffer.append(this.config.settingsHolder.getMonthName(this.lastMonth, true));
        }

        this.textBuffer.append("   ").append(this.year);
        return this.textBuffer.toString();
    }

    private int diff(int start, int end) {
        return end - start;
    }

    private RelativeLayout createCellColumn(int rowCount) {
        RelativeLayout layout = new RelativeLayout(this.config.activity);
        // The spacer column is added first, so the day cells draw on top of the hour lines.
        LinearLayout spacerColumn = this.createSpacerColumn(rowCount);
        LinearLayout dayRow = this.createDayRow(columnCount);
        layout.addView(spacerColumn);
        layout.addView(dayRow);
        return layout;
    }

    private View createDayOfMonthColumn() {
        int hourCount = this.diff(this.config.startHour, this.config.startMinute);
        LinearLayout column = new LinearLayout(this.config.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
        // The top padding of config.rowCount keeps the first hour label below the header; one
        // weighted label per hour follows, starting at config.startHour.
        column.setPadding(0, this.config.rowCount, this.config.dpToPx(2), 0);
        column.setLayoutParams(params);
        column.setOrientation(1);
        column.setGravity(Gravity.RIGHT);
        column.setWeightSum((float) hourCount);

        for(int i = 0; i < hourCount; ++i) {
            View label = this.createHeaderLabel(this.config.startHour + i);
            column.addView(label);
        }

        return column;
    }

    /**
     * The touch listener captures the shown date's year, month and day of year as they are at
     * construction, and moveToDate re-registers it after changing them. The title is set only
     * after createDayLabelRow, because trackMonths sets firstMonth and lastMonth during that walk.
     */
    private View createHeaderLayout( Calendar startDate) {
        LinearLayout container = new LinearLayout(this.config.activity);

        container.setId(62);
        this.setHeaderTouchListener(container, year, month, dayOfYear);

        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.config.rowCount));
        container.setOrientation(1);
        container.setGravity(Gravity.CENTER);

        View titleView = this.createTitleView();
        container.addView(titleView);
        View dayLabelRow = this.createDayLabelRow(startDate, columnCount);

        container.addView(dayLabelRow);
        // Light themes add a shadow strip of config.px5Min pixels under the day labels.
        if (Settings.isLightTheme()) {
            LinearLayout bar = new LinearLayout(this.config.activity);
            bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.config.px5Min));
            bar.setBackgroundResource(Settings.getHeaderShadowRes());
            bar.setOrientation(0);
            container.addView(bar);
        }

        TextView titleText = (TextView)titleView.findViewById(6);
        this.setTitleText(titleText);

        return container;
    }

    private View createVerticalDivider() {
        View divider = new View(this.config.activity);
        divider.setBackgroundColor(this.dividerColor);
        divider.setLayoutParams(this.verticalDividerParams);
        return divider;
    }


    private LinearLayout createSpacerColumn(int rowCount) {

        LinearLayout dayColumn = new LinearLayout(this.config.activity);
        dayColumn.setLayoutParams(this.fillRelativeParams);
        dayColumn.setOrientation(1);
        dayColumn.setWeightSum((float) rowCount);

        for(int i = 0; i < rowCount; ++i) {
            RelativeLayout dayCell = this.createSpacerRow();
            dayColumn.addView(dayCell);
        }

        return dayColumn;
    }

    /**
     * Moves calendar back to the first day of its week, then makes one label per column while
     * advancing one day at a time; each step records the Sunday's day of year, the month range and
     * the dayData entry. Calendar fields are used by number: 7 is DAY_OF_WEEK, 6 is DAY_OF_YEAR, 5
     * is DAY_OF_MONTH (DATE when adding), 1 is YEAR and 2 is MONTH.
     */
    private View createDayLabelRow(Calendar calendar, int dayCount) {

        LinearLayout dayNumbersRow = new LinearLayout(this.config.activity);
        dayNumbersRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dayNumbersRow.setBackgroundResource(Settings.getThemeBackgroundRes());
        dayNumbersRow.setOrientation(0);
        dayNumbersRow.setWeightSum((float) dayCount);
        dayNumbersRow.setGravity(Gravity.CENTER);
        int firstDayOfWeek = calendar.get(7);
        // Step back to the first day of the week: Monday if config.highlighted, otherwise Sunday
        int offset = this.config.highlighted ? (firstDayOfWeek == 1 ? 8 : firstDayOfWeek) - 2 : firstDayOfWeek - 1;
        // For example, a Wednesday (4) steps back 2 days to Monday when config.highlighted is set,
        // else 3 days to Sunday; a Sunday (1) steps back 6 days or 0.
        calendar.add(5, offset * -1);
        this.startDayOfYear = calendar.get(6);

        for(int dayIndex = 0; dayIndex < dayCount; ++dayIndex) {
            int dayOfMonth = calendar.get(5);
            int y = calendar.get(1);
            int month = calendar.get(2);
            this.trackMonths(dayIndex, month);
            int dayOfYear = calendar.get(6);
            int dayOfWeek = calendar.get(7);
            if(this.isSunday(dayOfWeek)) {
                this.sundayDayOfYear = dayOfYear;
            }

            TextView dayLabel = this.createDayLabel(dayIndex);
            this.setDayLabel(dayLabel, dayOfMonth, dayOfWeek, dayOfYear, y);

            this.dayData[dayIndex][0] = y;
            this.dayData[dayIndex][1] = dayOfYear;
            this.dayData[dayIndex][2] = month;

            dayNumbersRow.addView(dayLabel);
            calendar.add(5, 1);
        }

        return dayNumbersRow;
    }

    private String weekNumberText() {
        return Integer.toString(this.weekOfYear);
    }

    private LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(this.config.activity);
        column.setLayoutParams(this.matchParams);
        column.setOrientation(1);
        return column;
    }


    private boolean isSunday(int dayOfWeek) {
        return dayOfWeek == 1;
    }

    private boolean isSameDayOfYear(int dayOfYear) {
        return sundayDayOfYear == dayOfYear;
    }

    /**
     * Chooses in priority order: the selected cell per config.isSelectedCell, then the column
     * matching sundayDayOfYear, then the plain cell background.
     */
    private void applyCellBackground(View view, int y, int dayOfYear) {
        int background;
        if (this.config.isSelectedCell(y, dayOfYear)) {

            background = selectedBackground;

        } else if (isSameDayOfYear(dayOfYear)) {

            background = todayBackground;
        } else {
            background = cellBackground;
        }


        view.setBackgroundResource(background);
    }

    /**
     * config.highlighted is passed here as the same flag that chooses a Monday week start.
     */
    private void computeWeekNumber(Calendar date) {
        this.weekOfYear = DateTimeUtils.getWeekOfYear(date, this.config.highlighted);
    }


    /**
     * Column 0 sets firstMonth and the last column sets lastMonth; with a single column only
     * firstMonth is updated, because of the else-if.
     */
    private void trackMonths(int dayNum, int month) {

        if (dayNum == 0) {
            this.firstMonth = month;
        } else if (dayNum == columnCount - 1) {
            this.lastMonth = month;
        }
    }

    /**
     * Replaces any earlier listener on the cell with one bound to this column's date.
     */
    private void setCellTouchListener(final ViewGroup dayCell, final int year, final int month, final int dayOfYear) {

        dayCell.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is ACTION_DOWN. Only the first press after resetTouch records its time
                // and, if touchMinutes is still 0, its minute from the touch height.
                if (event.getAction() == 0) {

                    if (lastTouchTime == 0L) {
                        lastTouchTime = SystemClock.uptimeMillis();
                        if (touchMinutes == 0) {
                            int y = (int) event.getY();
                            touchMinutes = config.pixelToTimeSlot(y, CalendarRenderer.CalendarMode.WeekHoriz);
                            // Round to the nearest quarter hour
                            touchMinutes = (int) (Math.round(touchMinutes / 15d) * 15d);

                        }
                    }
                }

                // Every touch action, not only the press, moves the selection to this cell.
                selectedGroup = dayCell;
                selectedYear = year;
                selectedMonth = month;
                selectedDayOfYear = dayOfYear;
                // Returning false leaves the event unconsumed, so other handlers on the cell still
                // get it.
                return false;
            }
        });

    }

    /**
     * A header touch clears selectedGroup, so refreshSelection and clearHighlight then do nothing,
     * and selects the date captured when the listener was set.
     */
    private void setHeaderTouchListener(View headerView, final int year, final int month, final int dayOfYear) {
        headerView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                DateTimeUtils.logMessage("ON TOUCH HEADER month " + month);
                DateTimeUtils.logMessage("ON TOUCH HEADER day_of_year " + dayOfYear);

                event.getAction();
                selectedGroup = null;

                selectedYear = year;
                selectedMonth = month;

                selectedDayOfYear = dayOfYear;

                return false;
            }
        });

    }


    private void setTitleText(TextView header) {
        header.setText(this.formatDateTitle());
    }

    /**
     * Builds the localised Week string, a space and weekOfYear, so week 7 ends in " 7".
     */
    private void setWeekText(TextView weekText) {
        this.textBuffer.setLength(0);

        this.textBuffer.append(this.config.activity.getString(R.string.Week));
        this.textBuffer.append(" ");
        this.textBuffer.append(this.weekNumberText());

        weekText.setText(this.textBuffer.toString());
    }

    /**
     * The text is the short day name and the day of month. Sundays keep config.typefaceBold and
     * use sundayTextColor; other days use dayTextColor and switch to the default bold typeface
     * when selected, or the default normal one otherwise. In the profi theme a selected day also
     * gets the highlighter background and white text (-1), which override the colours above.
     */
    private void setDayLabel(TextView label, int dayOfMonth, int dayOfWeek, int dayOfYear, int year) {
        this.textBuffer.setLength(0);
        this.textBuffer.append(this.getDayName(dayOfWeek));
        this.textBuffer.append(" ");
        this.textBuffer.append(Integer.toString(dayOfMonth));
        label.setText(this.textBuffer.toString());
        label.setTypeface(this.config.typefaceBold);
        // Resource 0 clears a highlight left from an earlier week, since moveToDate reuses the
        // labels.
        label.setBackgroundResource(0);
        if(!isSunday(dayOfWeek)) {
            label.setTextColor(this.dayTextColor);
            if(this.config.isSelectedCell(year, dayOfYear)) {
                label.setTypeface((Typeface)null, 1);
            } else {
                label.setTypeface((Typeface)null, 0);
            }
        } else {
            label.setTextColor(this.sundayTextColor);
        }

        if(Settings.isProfiTheme()) {
            if(this.config.isSelectedCell(year, dayOfYear)) {
                label.setBackgroundResource(R.color.theme_profi_blue_highlighter);
                label.setTextColor(-1);
            }

        }
    }

    /**
     * The rows left below the header: config.totalRows minus the header height held in
     * config.rowCount.
     */
    public int getWeekSpan() {
        return config.totalRows - config.rowCount;
    }

    /**
     * Maps the Calendar DAY_OF_WEEK values 2 to 7 to the Monday to Saturday names; 1 and any other
     * value fall through to Sunday.
     */
    public String getDayName(int dayNum) {

        String dayName = "";
        switch (dayNum) {
            case 2:
                dayName = config.activity.getString(R.string.Mo);
                break;
            case 3:
                dayName = config.activity.getString(R.string.Tu);
                break;
            case 4:
                dayName = config.activity.getString(R.string.We);

                break;
            case 5:
                dayName = config.activity.getString(R.string.Th);

                break;
            case 6:
                dayName = config.activity.getString(R.string.Fr);

                break;
            case 7:
                dayName = config.activity.getString(R.string.Sa);

                break;
            default:
                dayName = config.activity.getString(R.string.Su);
                break;
        }
        return dayName;
    }

    /**
     * Paints the last touched cell with highlightBackground; a later refreshCells or moveToDate
     * call replaces it.
     */
    public void clearHighlight() {

        if (selectedGroup != null) {
            selectedGroup.setBackgroundResource(highlightBackground);
        }


    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String getPriority() {
        // Returns the zeroValue field, "0" unless reassigned.
        return zeroValue;
    }

    /**
     * Removes children from index 0 until each cell is empty; the cells list itself is kept, so
     * moveToDate can reuse the cells.
     */
    public void removeCells() {
        for (ViewGroup cell : cells) {

            while (cell.getChildCount() > 0) {
                cell.removeViewAt(0);
            }
        }
    }

    @Override
    public void setNeedsReload(boolean visibility) {
        this.visible = visibility;
    }

    public void refreshCells() {

        // Loops over dayData's length, which equals columnCount, and the constructor put that many
        // entries into cells.
        int len = dayData.length;

        for (int i = 0; i < len; i++) {
            View cell = cells.get(i);

            applyCellBackground(cell, dayData[i][0], dayData[i][1]);
        }
    }

    @Override
    public String getColorIndex() {
        // Returns the oneValue field, "1" unless reassigned.
        return oneValue;
    }

    /**
     * Acts only while weekView is set, and redraw clears it. Modes 0, 3 and 4 show the background
     * drawable if one is set and leave the current background when it is null; other modes clear
     * it with resource 0. The container is looked up by id 94 under weekView.
     */
    public void updateBackground() {

        if (weekView != null) {
            View containerView = weekView.findViewById(94);

            if (mode == 0 || mode == 3 || mode == 4) {

                if (background != null) {
                    containerView.setBackground(background);
                }
            } else {
                containerView.setBackgroundResource(0);
            }
        }
    }

    @Override
    public int getShownPeriod() {
        // This is the shown date's day of year, not the first column's.
        return dayOfYear;
    }

    public void resetTouch() {
        // Lets the next ACTION_DOWN on a cell record a new time; touchMinutes stays as it is until
        // refreshLayout.
        lastTouchTime = 0l;
    }

    @Override
    public void addToCache(CalendarViewRegistry registry) {
        registry.addView(this);
    }

    @Override
    public int getType() {
        // The same mode field also decides which branch updateBackground takes.
        return mode;
    }

    @Override
    public PanelOrientation getOrientation() {
        return PanelOrientation.Horizontal;
    }

    @Override
    public PanelParent getParent() {
        return parentType;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public PanelViewType getViewType() {
        return PanelViewType.Week;
    }

    @Override
    public String getKey() {
        return "weekly";
    }

    @Override
    public String getId() {
        return kind;
    }

    @Override
    public Calendar getRangeStart() {
        // Starts from the current time, replaces the year and day of year with the first column's
        // dayData entry, then moves to the start of that day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dayData[0][0]);
        calendar.set(Calendar.DAY_OF_YEAR, dayData[0][1]);
        return DateTimeUtils.setStartOfDay(calendar);
    }

    public void setParentType(PanelParent type) {
        parentType = type;
    }

    @Override
    public void refreshLayout() {
        touchMinutes = 0;
    }

    /**
     * Points the existing views at the week containing startDate instead of building new ones. The
     * shown date and week number are set before the week text, the calendar is stepped to the week
     * start before the loop, and the title is written after the loop because trackMonths updates
     * the month range inside it.
     */
    @Override
    public View moveToDate(Calendar startDate) {

        removeCells();
        // These two resources are re-read so a theme change since construction shows;
        // cellBackground keeps the value it got at construction.
        selectedBackground = Settings.getTodayBackgroundRes();
        todayBackground = Settings.getDailyTodayBackgroundRes();
        startDate = DateTimeUtils.copyCalendar(startDate);

        month = startDate.get(Calendar.MONTH);
        year = startDate.get(Calendar.YEAR);
        dayOfYear = startDate.get(Calendar.DAY_OF_YEAR);
        computeWeekNumber(startDate);

        TextView header = (TextView) view.findViewById(6);

        TextView tvWeekNumber = (TextView) view.findViewById(61);

        setWeekText(tvWeekNumber);

        View headerView = view.findViewById(62);


        int dayOfWeek = startDate.get(7);
        // Step back to the first day of the week: Monday if config.highlighted, otherwise Sunday
        int offset = config.highlighted ? (dayOfWeek == 1 ? 8 : dayOfWeek) - 2 : dayOfWeek - 1;
        startDate.add(Calendar.DATE, offset * -1);
        startDayOfYear = startDate.get(Calendar.DAY_OF_YEAR);


        // The header listener is bound again so header taps select the new shown date rather than
        // the one captured earlier.
        setHeaderTouchListener(headerView, year, month, dayOfYear);


        for (int dayIndex = 0; dayIndex < columnCount; dayIndex++) {

            int day = startDate.get(5);
            int y = startDate.get(1);
            int month = startDate.get(2);
            trackMonths(dayIndex, month);

            int dayOfYear = startDate.get(Calendar.DAY_OF_YEAR);

            int dayOfWeek_ = startDate.get(Calendar.DAY_OF_WEEK);

            if (isSunday(dayOfWeek_)) {
                sundayDayOfYear = dayOfYear;
            }

            // Labels are found by the 100 + column ids given in createDayLabel.
            TextView dayLabel = (TextView) view.findViewById(100 + dayIndex);

            setDayLabel(dayLabel, day, dayOfWeek_, dayOfYear, y);
            dayData[dayIndex][0] = y;
            dayData[dayIndex][1] = dayOfYear;
            dayData[dayIndex][2] = month;

            ViewGroup cell = cells.get(dayIndex);
            applyCellBackground(cell, y, dayOfYear);

            setCellTouchListener(cells.get(dayIndex), y, month, dayOfYear);

            startDate.add(Calendar.DATE, 1);
        }

        setTitleText(header);

        return view;
    }

    @Override
    public ViewGroup getParentGroup() {
        return containerGroup;
    }

    @Override
    public int getShownYear() {
        return year;
    }

    @Override
    public void redraw() {
        // Only drops weekView, which makes updateBackground do nothing and getSelected return null
        // until weekView is set again.
        weekView = null;
    }

    @Override
    public void setDraggedView(View inflate) {
        this.overlay = inflate;
    }

    @Override
    public String getCalendarId() {
        return calendarId;
    }

    @Override
    public void clearDraggedView() {
        this.overlay = null;
    }

    @Override
    public int getDurationMinutes() {
        // Returns the index field, which starts at -1.
        return index;
    }

    @Override
    public View getSelected() {
        return weekView;
    }

    @Override
    public String getTitle() {
        return title;
    }


    @Override
    public String getLocation() {
        return caption;
    }

    @Override
    public String getNotes() {
        return description;
    }

    @Override
    public Calendar getRangeEnd() {
        // The counterpart of getRangeStart: the last column's dayData entry, moved to the end of
        // that day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dayData[columnCount - 1][0]);
        calendar.set(Calendar.DAY_OF_YEAR, dayData[columnCount - 1][1]);
        return DateTimeUtils.setEndOfDay(calendar);
    }

    @Override
    public String getExtraOne() {
        return hint;
    }

    @Override
    public String getExtraTwo() {
        return extra;
    }
}
