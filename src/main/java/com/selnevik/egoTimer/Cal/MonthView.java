/*
 * Builds and refreshes an Android month grid for a calendar panel: a title with the month name and
 * year, a seven-day weekday header, and six rows of seven day cells covering the weeks around the
 * shown month. The constructor builds the views once through constructMonthView and addDayRows.
 * moveToDate later reuses those same views, finding them again by fixed id bases and rewriting
 * their text, colors and touch listeners, so both passes must lay out cells in the same order.
 * Touch listeners write the last touched year, day, cell and row into fields that clearSelection
 * and refreshSelection read back. Weeks start on Monday when context.highlighted is true and on
 * Sunday otherwise.
 */
package com.selnevik.egoTimer.Cal;

import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelParent;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import android.graphics.Color;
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

import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthView implements CalendarPanel {
    
    
    /**
     * Pairs a day cell's layout with the background resource it was last given, so
     * refreshSelection can restore that background after a touch has changed it.
     */
    public class DayCell {
        public LinearLayout layout;
        public int color;
        
        public DayCell(LinearLayout layout, int color) {
            this.layout = layout;
            this.color = color;
        }
    }
    
    // View id bases
    private static int titleIdBase = 101;
    private static int weekRowIdBase = 105;
    private static int headerIdBase = 200;
    /**
     * Day number texts get ids 500 to 541, one per cell index, which moveToDate uses to find them
     * again; these stay clear of the row ids 700 to 705 and the cell ids 800 to 841.
     */
    private static int dayTextIdBase = 500;
    private static int rowIdBase = 700;
    /**
     * Day cell ids run from 800 to 841; bindDayTouchListener turns a cell id back into its row by
     * subtracting this base and dividing by seven.
     */
    private static int dayCellIdBase = 800;
    
    private boolean visible = true;
    
    public AsyncTask<Void, Object, Void> loadTask;
    
    public View rootView; // Root month view
    public List<DayCell> dayCells; // Day cells of the grid, in order
    /**
     * One list per week row, holding that row's day cell views, filled in addDayRows; a touched
     * cell's row is fetched from here by index.
     */
    private List<List<View>> weekRows;
    int selectedIndex;
    public View selectedView;// Selected day cell
    public Drawable selectedDrawable;
    private List<View> selectedRowViews; // The row the currently selected cell is in
    public int selectedWeekday;
    public boolean selectedOutside;
    public int selectedYear = 2015; // Year of the last touched day
    public int selectedDay = 1;
    
    public int year = 2015;
    public int month = 0;
    public int dayOfYear = 1;
    
    /**
     * Uptime in milliseconds of the first ACTION_DOWN on a day cell; the listener records it only
     * while it is zero, so a later press keeps the earlier time until something sets it back to
     * zero.
     */
    public long touchDownTime = 0;
    
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams dayTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams weekRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams dayCellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
    public PanelParent parentKind = PanelParent.p1;
    RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams spacerCellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams spacerRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
    RelativeLayout.LayoutParams separatorLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);    
    
    CalendarRenderer context;
    DeviceUtils formatter;
    
    int headerTextColor;
    int textColor;
    int todayBackground;
    int outsideBackground;
    int weekendTextColor;
    int selectedTextColor;
    int separatorColor;
    int dayTextColor;
    
    /**
     * For each of the 42 grid cells, holds the year at [i][0] and the day of year at [i][1]; both
     * addDayRows and moveToDate rewrite it.
     */
    public int[][] cellDates;
    
    public void setParent(PanelParent kind) {
        this.parentKind = kind;
    }
    
    public MonthView(Calendar tmp_cal, CalendarRenderer context) {
        
        this.context = context;
        formatter = new DeviceUtils(context.activity);
        
        Calendar today_cal = DateTimeUtils.copyCalendar(tmp_cal);
        // Month, year and day of year are read here, before the grid is built, because building
        // moves today_cal back to a week start.
        month = today_cal.get(Calendar.MONTH);
        year = today_cal.get(Calendar.YEAR);
        dayOfYear = today_cal.get(Calendar.DAY_OF_YEAR);
        
        headerTextColor = Settings.getPrimaryColor();
        textColor = Settings.getIconGrayColor();
        todayBackground = Settings.getTodayBackgroundRes();
        outsideBackground = Settings.getMonthlyGreyDaysColor();
        weekendTextColor = Settings.getAccentOrangeColor();
        selectedTextColor = Settings.getBorderColor();
        separatorColor = Settings.getTranslucentTextColor();
        dayTextColor = Settings.getAccentColor();
        
        dayTextParams.topMargin = context.px2Min;

        // 42 is six rows of seven, enough for any month: a 31-day month whose 1st falls in the
        // last column still ends in the sixth row.
        cellDates = new int[42][2];
        
        dayCells = new ArrayList<DayCell>();
        weekRows = new ArrayList<List<View>>(6);
        rootView = constructMonthView(today_cal);
        // LinearLayout.LayoutParams takes width then height, so the root is baseHeight wide and
        // gridHeight tall.
        rootView.setLayoutParams(new LinearLayout.LayoutParams(context.baseHeight, context.gridHeight));


    }

    private List<View> getRowViews(int index) {
        return weekRows.get(index);
    }
    
    private List<View> addWeekRow() {
        List<View> list = new ArrayList<View>(42);
        weekRows.add(list);
        
        return list;
    }
    
    /**
     * Moves cal to the 1st of its month, then back to the day just before the first grid cell,
     * since callers add one day before reading each cell. With highlighted (Monday start), a month
     * starting Wednesday (DAY_OF_WEEK 4) moves back 3 days to a Sunday, so the first added day is
     * Monday. A month starting Sunday moves back 7 days, so the grid opens on the Monday six days
     * before. Without highlighted, the move is DAY_OF_WEEK days: a Wednesday start goes back 4
     * days to a Saturday. The argument itself is changed and returned.
     */
    public static Calendar moveToWeekStart(Calendar cal, boolean highlighted) {
        
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
        int deltaDays = 0;
        int dow = cal.get(Calendar.DAY_OF_WEEK); // Sunday = 1
        if (highlighted) {
            if (dow == 1) {
                deltaDays = (7 * -1);
            } else {
                deltaDays = ((dow - 1) * -1);
            }
        } else {
        
            deltaDays = ((dow) * -1);
        } 
        cal.add(Calendar.DATE, deltaDays);
        return cal;
    }    
    
    /**
     * Title and header touches record the shown month's year and day of year as the selection and
     * clear selectedDrawable; returning false leaves the event to other handlers.
     */
    private void bindTouchListener(View view, final int year, final int day) {
        view.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                selectedDrawable = null;
                selectedYear = year;
                selectedDay = day;
                return false;
            }
        });
    }
    
    /**
     * The listener runs on every touch action, not only on a press, and each event overwrites the
     * selection fields; returning false lets normal click handling continue.
     */
    private void bindDayTouchListener(final View view, final int year, final int day, final boolean done, final View row) {
        view.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On a press the cell gets the calendar background at once; clearSelection and
                    // refreshSelection later undo this.
                    v.setBackgroundResource(Settings.getCalendarBgRes());
                    if (touchDownTime == 0) {
                        touchDownTime = SystemClock.uptimeMillis();
                    }
                }
                
                selectedView = v;
                // Cell ids run from dayCellIdBase in rows of seven
                int row = (int)Math.floor((view.getId() - dayCellIdBase) / 7.0);
                // For example, id 815 gives 15 / 7.0 = 2.14, floored to row 2, the third week.
                selectedRowViews = getRowViews(row);
                selectedYear = year;
                selectedOutside = done;
                selectedDay = day;
                // The background is read after the press change above, so after ACTION_DOWN this
                // is the calendar background rather than the cell's day color.
                selectedDrawable = v.getBackground();
                return false;
            }
        }
        );
    }    
    
    /**
     * Stacks the views from top to bottom: the title, the weekday header, an optional shadow
     * strip, then a RelativeLayout that lays vertical and horizontal separator lines over the date
     * grid.
     */
    private View constructMonthView(Calendar today_cal) {
       
        DateTimeUtils.logMessage("constructMonthView setup.today_day_of_year " + context.today_day_of_year);
        
        LinearLayout month_view = new LinearLayout(context.activity); 
        month_view.setGravity(Gravity.CENTER);
        month_view.setOrientation(LinearLayout.VERTICAL);
        
        TextView month_title = new TextView(context.activity);
        month_title.setPadding(0, dpToPx(1), 0, dpToPx(1));       
        month_title.setLayoutParams(textParams);
        
        String monthTitle = getTitle();
        
        month_title.setText(monthTitle);
        month_title.setTypeface(context.typefaceBold);
        month_title.setTextColor(textColor);
        // The title is 18sp in task mode on a non-compact layout, and 14sp otherwise.
        month_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (context.isTaskMode && !formatter.isCompactLayout()) ? 18 : 14);
        month_title.setId(titleIdBase);
        month_view.addView(month_title);
        bindTouchListener(month_title, year, dayOfYear);
        
        

        final LinearLayout weekday_header = new LinearLayout(context.activity);
        weekday_header.setId(weekRowIdBase);      
        weekday_header.setLayoutParams(weekRowParams);
        weekday_header.setBackgroundResource(Settings.getTaskHeaderDrawable());
        weekday_header.setOrientation(LinearLayout.HORIZONTAL);
        weekday_header.setWeightSum(7.0f);
        month_view.addView(weekday_header);
        bindTouchListener(weekday_header, year, dayOfYear);
            
        for(int i = 0; i < 7; i++) {
            // The orange header is Sunday in both orders: the last column when weeks start on
            // Monday, the first column when they start on Sunday.
            TextView dayText = createDayHeader(i, (i == 6 && context.highlighted) || (i == 0 && !context.highlighted));
            weekday_header.addView(dayText);
   
        }      
        
        // The shadow strip is added only in the light theme and is px3Min tall.
        if (Settings.isLightTheme()) {
            LinearLayout shadowHolder = new LinearLayout(context.activity);
            shadowHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.px3Min));
            shadowHolder.setBackgroundResource(Settings.getHeaderShadowDrawable());
            shadowHolder.setOrientation(LinearLayout.HORIZONTAL);
            month_view.addView(shadowHolder);
        }
        
        LinearLayout month_dates = new LinearLayout(context.activity);
        month_dates.setLayoutParams(fillParams);
        month_dates.setOrientation(LinearLayout.VERTICAL);
        // A weight sum of 6, with each row weighted 1, gives six week rows of equal height.
        month_dates.setWeightSum(6.0f);
        
        // addDayRows moves today_cal to a week start, so code after this must not read it as the
        // shown date.
        addDayRows(today_cal, month_dates);   
        
        RelativeLayout monthContainer = new RelativeLayout(context.activity);
        monthContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        month_view.addView(monthContainer);
        
        // All three children fill the container; added in this order, the separator lines are
        // drawn over the grid.
        monthContainer.addView(month_dates);
        // Seven columns, each holding a one-pixel line at its left edge, form the vertical grid
        // lines.
        monthContainer.addView(createSpacerRow(7));
        // Six rows, each holding a one-pixel line at its top, form the horizontal lines between
        // weeks.
        monthContainer.addView(createSeparatorRow(6));
        

        return month_view;
        
    }
    
    /**
     * Creates cell number index and adds it to row. It registers the cell in dayCells in creation
     * order, so dayCells.get(i) in moveToDate is the same grid position. The background comes from
     * element 0 of getDayColors and the text color from element 1.
     */
    private View createDayCell(LinearLayout row, int index, int year, int day, int weekday, int monthday, boolean done) {
        
        LinearLayout day_cell = new LinearLayout(context.activity);
        day_cell.setId(dayCellIdBase + index);
        day_cell.setLayoutParams(dayCellParams);
        day_cell.setOrientation(LinearLayout.VERTICAL);
        
        int[] color = getDayColors(index, done, weekday, year, day);
        day_cell.setBackgroundResource(color[0]);
        day_cell.setWeightSum(7.0f);       
        
        DayCell dayCell = new DayCell(day_cell, color[0]);
        dayCells.add(dayCell);
        
        TextView dayText = new TextView(context.activity);
        dayText.setLayoutParams(dayTextParams);
        dayText.setGravity(Gravity.LEFT);
        dayText.setPadding(context.px2Min, 0, context.px2Min, 0);
        dayText.setText(Integer.toString(monthday));
        dayText.setId(dayTextIdBase + index);
        dayText.setTextColor(color[1]);
        dayText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        
        // In the profi theme, the renderer's selected date gets a highlighted number background
        // with white text.
        if (Settings.isProfiTheme() && context.isSelectedCell(year, day)) {
            dayText.setBackgroundResource(R.color.theme_profi_blue_highlighter);
            dayText.setTextColor(Color.WHITE);
        } else {
            dayText.setBackgroundResource(0);
        }
    
        bindDayTouchListener(day_cell, year, day, done, row);
        day_cell.addView(dayText);
        row.addView(day_cell);
        
        return day_cell;
        
    }
    
    /**
     * Row ids 700 plus index let moveToDate find each row again; baseline alignment is off, so
     * cells are not shifted to line up their text baselines.
     */
    private LinearLayout createWeekRow(int index) {
        LinearLayout week = new LinearLayout(context.activity);
        week.setLayoutParams(rowParams);
        week.setOrientation(LinearLayout.HORIZONTAL);
        week.setWeightSum(7.0f);
        week.setId(rowIdBase + index);
        week.setBaselineAligned(false);
      
        return week;        
    }
    
    private TextView createDayHeader(int day, boolean textThemeOrange) {
        TextView dayText = new TextView(context.activity);
        dayText.setGravity(Gravity.CENTER);
        dayText.setLayoutParams(dayCellParams);
        dayText.setText(getDayName(day));
        dayText.setTextColor(textThemeOrange ? weekendTextColor : dayTextColor);
        dayText.setTypeface(context.typefaceBold);
        // Header text is 14sp on a compact layout or 18sp otherwise in task mode, and 12sp outside
        // task mode.
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.isTaskMode ? (formatter.isCompactLayout() ? 14 : 18) : 12);
        dayText.setId(headerIdBase + day);
        return dayText;
    }
    
    /**
     * Rounds to the nearest pixel: at density 1.5, 1dp gives 1.5 + 0.5 = 2.0, so 2 px; at density
     * 2.0 it gives 2.5, truncated to 2.
     */
    private int dpToPx(int dp) {
        float density = context.density;
        int pixels = (int) (dp * density + 0.5f);
        return pixels;
    }
    
    private View createSpacerCell(int day) {
        View separator = new View(context.activity);
        // The first column's line sits at the grid's left edge and is made transparent in the
        // light theme.
        separator.setBackgroundColor((day == 0 && Settings.isLightTheme()) ? Color.TRANSPARENT : separatorColor);
        separator.setLayoutParams(separatorParams);
        return separator;
    }
    
    private RelativeLayout createSpacerColumn(int day) {
        RelativeLayout column = new RelativeLayout(context.activity);
        column.setLayoutParams(spacerCellParams);
        View separator = createSpacerCell(day);
        column.addView(separator);
        return column;
    }
    
    private LinearLayout createSpacerRow(int columns) {
        LinearLayout container = new LinearLayout(context.activity);
        container.setLayoutParams(fillParams);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setWeightSum(columns);
        
        for(int i = 0; i < columns; i++) {
            container.addView(createSpacerColumn(i));
        }

        return container;
    }    
    
    private String getTitle() {
        StringBuffer sb = new StringBuffer();
        sb.append(context.settingsHolder.getMonthName(month, true)).append(" - ").append(year);
        return sb.toString();
    }
    
    /**
     * Returns {background, text color}. Today wins over every other case, so it shows
     * todayBackground even when it lies outside the shown month. Days outside the month get
     * outsideBackground and selectedTextColor. Days inside the month get a transparent background,
     * with weekendTextColor only for Sunday (DAY_OF_WEEK 1).
     */
    private int[] getDayColors(int dayOfMonth, boolean monthDiff, int dayOfWeek, int year, int day) {
        int[] rval = new int[2];
        // Today is matched by year plus day of year, both taken from the renderer.
        if ((year == context.today_year) && (day == context.today_day_of_year)) {
            rval[0] = todayBackground;
            rval[1] = textColor;
        } else {
            
            if (monthDiff) {
                rval[0] = outsideBackground;
                rval[1] = selectedTextColor;
            } else {
                if (dayOfWeek == 1) {
                    rval[1] = weekendTextColor;
                } else {
                    rval[1] = textColor;
                }
                // Color.TRANSPARENT is 0, and this value is passed to setBackgroundResource, where
                // 0 means no background.
                rval[0] = Color.TRANSPARENT;
            }
        }
        return rval;
    }
    
    private View createSeparatorLine() {
        View separator = new View(context.activity);
        separator.setBackgroundColor(separatorColor);
        separator.setLayoutParams(separatorLineParams);
        
        return separator;        
    }
    
    private RelativeLayout createSeparatorColumn() {
        RelativeLayout container = new RelativeLayout(context.activity);
        container.setLayoutParams(spacerRowParams);
        View separator = createSeparatorLine();
        container.addView(separator);
        
        return container;
    }
    
    private LinearLayout createSeparatorRow(int rows) {
        LinearLayout container = new LinearLayout(context.activity);
        container.setLayoutParams(fillParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setWeightSum(rows);
        
        for (int i = 0; i < rows; i++) {
            container.addView(createSeparatorColumn());
        }
        
        return container;
    }
    
    /**
     * index is the column, 0 to 6: highlighted puts Monday in column 0, otherwise Sunday is in
     * column 0. Any other index returns Sunday's name.
     */
    public String getDayName(int index) {
        boolean sundayOrAbove = !context.highlighted;
        if (sundayOrAbove) {
            switch (index) {
            case 0: return context.activity.getString(R.string.Su);
            case 1: return context.activity.getString(R.string.Mo);
            case 2: return context.activity.getString(R.string.Tu);
            case 3: return context.activity.getString(R.string.We);
            case 4: return context.activity.getString(R.string.Th);
            case 5: return context.activity.getString(R.string.Fr);
            case 6: return context.activity.getString(R.string.Sa);
            }  
        } else if (context.highlighted) { // Monday
            switch (index) {
            case 0: return context.activity.getString(R.string.Mo);
            case 1: return context.activity.getString(R.string.Tu);
            case 2: return context.activity.getString(R.string.We);
            case 3: return context.activity.getString(R.string.Th);
            case 4: return context.activity.getString(R.string.Fr);
            case 5: return context.activity.getString(R.string.Sa);
            case 6: return context.activity.getString(R.string.Su);
            }
        }
        return context.activity.getString(R.string.Su);
    }
    
    /**
     * Passing Color.TRANSPARENT (0) as a resource removes the selected cell's background; every
     * view in its row goes back to the calendar background.
     */
    public void clearSelection() {
        if (selectedView != null) {
            selectedView.setBackgroundResource(Color.TRANSPARENT);
        }
        if (selectedRowViews != null) {
            for (View v : selectedRowViews) {
                v.setBackgroundResource(Settings.getCalendarBgRes());
            }
        }  
    }

    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Keeps only the first child of each day cell, the day number text added in createDayCell, and
     * removes every view added after it.
     */
    public void removeDayViews() {
        for (DayCell cell : dayCells) {
            LinearLayout layout = cell.layout;
            while (layout.getChildCount() > 1) {
                layout.removeViewAt(1);
            }
        }
    }
    
    /**
     * First recolors the last touched cell from the stored selection fields, then restores every
     * cell to the background saved in its DayCell, and that loop also covers the touched cell.
     */
    public void refreshSelection() {
        if (selectedView != null) {
            int[] color = getDayColors(selectedIndex, selectedOutside, selectedWeekday, selectedYear, selectedDay);
            selectedView.setBackgroundResource(color[0]);
        }
        
        for (DayCell cell : dayCells) {
            cell.layout.setBackgroundResource(cell.color);
        }
    }
    
    /* Implemented methods */

    @Override
    public void setNeedsReload(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getShownPeriod() {
        // This is the day of year of the date the panel was built for or moved to, not a month
        // number.
        return dayOfYear;
    }

    @Override
    public void addToCache(CalendarViewRegistry registry) {
        registry.addView(this);
    }

    @Override
    public PanelOrientation getOrientation() {
        return null;
    }

    @Override
    public PanelParent getParent() {
        return parentKind;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public PanelViewType getViewType() {
        return PanelViewType.Month;
    }

    @Override
    public String getKey() {
        return "monthly";
    }
    
    /**
     * Walks 42 days from the week start, adding one day before each read; every seventh cell
     * starts a new row view and a new weekRows list. A cell is marked outside (done) when its
     * month differs from the month field, as with April 30 in a May grid. The local month and year
     * shadow the fields.
     */
    public void addDayRows(Calendar today_cal, LinearLayout month_dates) {
        Calendar tmp_cal = moveToWeekStart(today_cal, context.highlighted);
        LinearLayout row = null;
        List<View> rowDays = null;
        for(int i = 0; i < 42; i++) {
            tmp_cal.add(Calendar.DATE, 1);
            
            int month = tmp_cal.get(Calendar.MONTH);
            int year = tmp_cal.get(Calendar.YEAR);
            int day_of_week = tmp_cal.get(Calendar.DAY_OF_WEEK);
            int day_of_year = tmp_cal.get(Calendar.DAY_OF_YEAR);
            int day_of_month = tmp_cal.get(Calendar.DAY_OF_MONTH);


            boolean done = (month != this.month);
            
            if (i % 7 == 0) {
                // i / 7 is already integer division, so rows are numbered 0 to 5.
                row = createWeekRow((int) Math.floor(i / 7));
                month_dates.addView(row);
                rowDays = addWeekRow();
            }
            rowDays.add(createDayCell(row, i, year, day_of_year, day_of_week, day_of_month, done));
            
            cellDates[i][0] = year;
            cellDates[i][1] = day_of_year;
        }   
    }

    @Override
    public Calendar getRangeStart() {
        // Starts from the current time with the year and month replaced;
        // DateTimeUtils.setFirstDayOfMonth then moves it to the month's start.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return DateTimeUtils.setFirstDayOfMonth(cal);
    }

    @Override
    public View moveToDate(Calendar today_cal) {
        DateTimeUtils.logMessage("constructFromExisting setup.today_day_of_year " + context.today_day_of_year);       
        
        removeDayViews();
        
        today_cal = DateTimeUtils.copyCalendar(today_cal);
        // The fields are read before moveToWeekStart changes the calendar below.
        month = today_cal.get(Calendar.MONTH);
        year = today_cal.get(Calendar.YEAR);
        dayOfYear = today_cal.get(Calendar.DAY_OF_YEAR);

        TextView month_title = (TextView) rootView.findViewById(titleIdBase);
        month_title.setText(getTitle());
        bindTouchListener(month_title, year, dayOfYear);
                
        View weekdayHeader = rootView.findViewById(weekRowIdBase);      

        bindTouchListener(weekdayHeader, year, dayOfYear);
        
        Calendar tmp_cal = moveToWeekStart(today_cal, context.highlighted);
        
        for(int i = 0; i < 42; i++) {
            tmp_cal.add(Calendar.DATE, 1);
            
            int month = tmp_cal.get(Calendar.MONTH);
            int year = tmp_cal.get(Calendar.YEAR);
            int day_of_week = tmp_cal.get(Calendar.DAY_OF_WEEK);
            int day_of_year = tmp_cal.get(Calendar.DAY_OF_YEAR);
            int day_of_month = tmp_cal.get(Calendar.DAY_OF_MONTH);
        
            boolean done = (month != this.month);

            // Cells come back in the order createDayCell added them, so index i is the same grid
            // position as in the first build.
            DayCell cell = dayCells.get(i);
             
            int rowDiff = ((int) Math.floor(i / 7));
            int rowId = rowIdBase + rowDiff;
            View rowView = rootView.findViewById(rowId);
            
            int[] color = getDayColors(i, done, day_of_week, year, day_of_year);
            LinearLayout layout = cell.layout;
            // The new background is also stored in the DayCell, so refreshSelection restores this
            // month's colors.
            cell.color = color[0];
            layout.setBackgroundResource(color[0]);
            bindDayTouchListener(layout, year, day_of_year, done, rowView);
            
            TextView dayText = (TextView) rootView.findViewById(dayTextIdBase + i);
            dayText.setText(Integer.toString(day_of_month));
            dayText.setTextColor(color[1]);
            
            if (Settings.isProfiTheme() && context.isSelectedCell(year, day_of_year)) {
                dayText.setBackgroundResource(R.color.theme_profi_blue_highlighter);
                dayText.setTextColor(Color.WHITE);
            } else {
                // Clearing the text background drops a highlight left from the previously shown
                // month.
                dayText.setBackgroundResource(0);
            }
            
            cellDates[i][0] = year;
            cellDates[i][1] = day_of_year;           
        }
        
        
        return rootView;
        
    }

    @Override
    public int getShownYear() {
        return year;
    }

    @Override
    public Calendar getRangeEnd() {
        // Built as in getRangeStart, then DateTimeUtils.setEndOfMonth moves it to the month's end.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return DateTimeUtils.setEndOfMonth(cal);
    }

}
