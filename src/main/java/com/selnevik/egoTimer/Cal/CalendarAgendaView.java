/*
 * Builds the agenda panel, a vertical LinearLayout inside an ObservableScrollView that passes
 * vertical and horizontal scrolling to the listeners it is given, and exposes it through
 * CalendarPanel so the registry and renderer can handle it like the other panels. The static
 * helpers find the row for a date by matching DayTag tags, first on each row and then on the cells
 * of rows with more than three children. When the exact date has no row, they step one day at a
 * time, up to 20 days back and then up to 20 days forward. The scroll itself waits for the next
 * global layout of the scroll view, because a child's getTop is only meaningful once layout has
 * run.
 */
package com.selnevik.egoTimer.Cal;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ObservableScrollView;

import app.recurrence.DayItem;
import app.recurrence.DayTag;
import app.util.DateTimeUtils;

import scroll.HorizontalScrollListener;
import scroll.ScrollViewListener;

import java.util.Calendar;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelParent;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;

public class CalendarAgendaView implements CalendarPanel {

    CalendarRenderer host;
    public LinearLayout contentLayout;
    public ObservableScrollView scrollView;
    private View rootView;
    public View highlightView;
    public Drawable background;

    /**
     * Not reassigned in this class, so getParent always reports PanelParent.p1.
     */
    private PanelParent parent = PanelParent.p1;

    /**
     * getShownPeriod returns this value, and since this class never reassigns it the result is
     * always Calendar.SUNDAY.
     */
    private int firstDayOfWeek = Calendar.SUNDAY;

    /**
     * getShownYear returns this value, which this class never reassigns, and it also seeds the
     * public year field.
     */
    private int startYear = 2015;

    public int year = startYear;
    public int day = 1;

    public long lastRefresh = 0;
    public int selectedIndex = 0;

    public String title = "";
    public String subtitle = "";

    public String startDateText = "";
    public String startTimeText = "";
    public String endDateText = "";
    public String endTimeText = "";
    public String startOffset = "0";
    public String endOffset = "1";
    public String summary = "";
    public String details = "";

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public long lastUpdateTime;

    public AsyncTask<Void, Object, Void> loadTask;
    public long lastDisplayTime;
    public DayItem dayLoader;
    public boolean showHeader = false;

    public int scrollOffset = -99;

    private boolean enabled = true;

    // The touched entry, for the editor that a tap opens.
    public String selectedItemId = "";
    public String selectedSubId = "";
    public String selectedTitle = "";
    public String selectedParentId = "";
    public String selectedStartDate = "";
    public String selectedEndDate = "";
    public String selectedCalendarId = "";
    public String selectedTimezone = "";
    public String selectedNotes = "";
    public String selectedAllDay = "0";
    public int itemType;
    public int selectedYear;
    public int selectedDayOfYear;
    public Drawable previousBackground;
    public long pressStartMillis;
    public int loadedTouchId;

    /**
     * Routes the loading flag into setNeedsReload, so it ends up in the enabled field.
     */
    public void setLoading(boolean loading) {
        setNeedsReload(loading);
    }

    /**
     * Forwards the busy state to the host, which updates its icon.
     */
    public void setBusy(boolean busy) {
        host.updateIcon(busy);
    }

    /**
     * host must be non-null, because its activity is the Context for both views built here.
     */
    public CalendarAgendaView(Calendar calendar, CalendarRenderer host, ScrollViewListener scrollViewListener, HorizontalScrollListener horizontalScrollListener) {
        this.host = host;

        scrollView = new ObservableScrollView(host.activity);
        scrollView.setScrollViewListener(scrollViewListener);
        scrollView.setHorizontalScrollListener(horizontalScrollListener);
        scrollView.setBackgroundResource(Settings.getThemeBackgroundRes());

        // getView and moveToDate both hand out the scroll view itself, not the inner content
        // layout.
        rootView = scrollView;

        contentLayout = new LinearLayout(host.activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT width with WRAP_CONTENT height lets the content grow taller than the scroll
        // view, which is what makes it scroll.
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.setId(66666);

        // A ScrollView takes a single direct child, so rows are added to contentLayout and never
        // to scrollView.
        scrollView.addView(contentLayout);
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public void clearViews() {
        contentLayout.removeAllViews();
    }

    @Override
    public void setNeedsReload(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getShownPeriod() {
        return firstDayOfWeek;
    }

    @Override
    public int getShownYear() {
        return startYear;
    }

    @Override
    public void addToCache(CalendarViewRegistry calendarViewRegistry) {
        calendarViewRegistry.addView(this);
    }

    @Override
    public PanelOrientation getOrientation() {
        // The registry compares week orientations with ==, so this null value can never match a
        // vertical or horizontal week lookup.
        return null; // no orientation for agenda view
    }

    @Override
    public PanelParent getParent() {
        return parent;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public PanelViewType getViewType() {
        return PanelViewType.Agenda;
    }

    @Override
    public String getKey() {
        return "agenda";
    }

    /**
     * Computed from the current clock on every call, so the range is the current month and does
     * not follow what is scrolled into view.
     */
    @Override
    public Calendar getRangeStart() {

        return DateTimeUtils.setFirstDayOfMonth(Calendar.getInstance());

    }

    @Override
    public Calendar getRangeEnd() {

        return DateTimeUtils.setEndOfMonth(Calendar.getInstance());

    }

    /**
     * Ignores the date and returns the root view unchanged; moving to a date is done through the
     * static scrollToDate.
     */
    @Override
    public View moveToDate(Calendar date) {
        return rootView;
    }

    /**
     * Applies the stored drawable only when both the target view and the drawable are set;
     * otherwise nothing changes.
     */
    public void applyBackground() {
        if (highlightView != null && background != null) {
            highlightView.setBackground(background);
        }
    }

    public void setShowHeader(boolean value) {
        this.showHeader = value;
    }

    /**
     * Every direct child of parent is cast to ViewGroup, so a plain View child throws
     * ClassCastException. A row whose own tag matches is returned before its cells are checked,
     * and rows without a DayTag are not searched at all. For example, with a row tagged day 10
     * holding seven cells tagged days 10 to 16, a search for day 12 returns the third cell. The
     * result is null when nothing matches.
     */
    public static View findViewForDate(ViewGroup parent, int year, int dayOfYear) {

        int count = parent.getChildCount();

        ViewGroup row;
        for (int i = 0; i < count; i++) {
            row = (ViewGroup) parent.getChildAt(i);

            int cols = row.getChildCount();

            DayTag tag;
            Object objTag = parent.getChildAt(i).getTag();
            if (objTag instanceof DayTag) {
                tag = (DayTag) objTag;
                if (tag != null) {
                    if (tag.dayOfYear == dayOfYear && tag.year == year) {
                        return parent.getChildAt(i);
                    }
                }
                // Cells are searched only when a row has more than three children, so rows with
                // three or fewer are matched by the row tag alone.
                if (cols > 3) {

                    for (int col = 0; col < cols; col++) {
                        objTag = row.getChildAt(col).getTag();
                        if (objTag instanceof DayTag) {
                            tag = (DayTag) objTag;
                            if (tag != null) {
                                if (tag.dayOfYear == dayOfYear && tag.year == year) {
                                    return row.getChildAt(col);
                                }
                            }
                        }
                    }

                }
            }

        }
        return null;
    }

    /**
     * Moves the given Calendar itself by one day before each check, so the start date is never
     * tested and the caller's object is left shifted. For example, a forward search from day 60
     * checks days 61 through 80. Only direct children are matched, never the cells inside a row.
     */
    public static View findNearbyDayView(LinearLayout parent, Calendar calendar, boolean forward) {

        int dayOfYear;
        int year;

        int Count_day;

        int i;
        DayTag tag;

        for (i = 0; i < 20; i++) {
            if (forward) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            } else {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }
            year = calendar.get(Calendar.YEAR);
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

            // The child count is read again on each of the 20 steps.
            Count_day = parent.getChildCount();

            for (int idx = 0; idx < Count_day; idx++) {
                Object objTag = parent.getChildAt(idx).getTag();
                if (objTag instanceof DayTag) {
                    tag = (DayTag) objTag;
                    if (tag.dayOfYear == dayOfYear && tag.year == year) {
                        return parent.getChildAt(idx);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null view registers nothing, so a date with no nearby row leaves the scroll position
     * unchanged.
     */
    public static void scrollWhenLaidOut(ViewGroup parent, ScrollView scrollView, View view, boolean animate) {

        if (view != null) {
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToViewListener(parent, scrollView, view, animate));
        }

    }

    public static void scrollToToday(
            LinearLayout contentLayout,
            ScrollView scrollView,
            boolean trySmooth) {
        scrollToDate(contentLayout, scrollView, Calendar.getInstance(), trySmooth);
    }

    /**
     * The exact date is tried first, then up to 20 days earlier, then up to 20 days later; the
     * first hit wins.
     */
    public static void scrollToDate(
            LinearLayout contentLayout,
            ScrollView scrollView,
            Calendar calendar,
            boolean trySmooth) {

        int year = calendar.get(Calendar.YEAR);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        View view = findViewForDate(contentLayout, year, dayOfYear);
        if (view == null) {
            // search backwards on a copy so the forward search starts from the date itself
            view = findNearbyDayView(contentLayout, (Calendar) calendar.clone(), false);
            if (view == null)
                view = findNearbyDayView(contentLayout, calendar, true);
        }
        // The scroll view is passed as both the layout owner and the scroller, so the listener
        // waits on the scroll view's own tree observer.
        scrollWhenLaidOut(scrollView, scrollView, view, trySmooth);

    }
}
