/*
 * Holds the calendar panels in the order they were added and finds a cached panel that already
 * shows a given day, month or week. Each finder walks from the newest entry to the oldest, skips
 * null entries, counts only panels of the requested type (and, for weeks, orientation), and
 * considers only the two newest of those. A panel matches when the year and day-of-year of its
 * first and last stored date equal the start and end of the target period. When nothing matches,
 * the finder returns null and the caller has to build a new panel.
 */
package com.selnevik.egoTimer.Cal;

import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarViewRegistry {

    private List<CalendarPanel> views = new ArrayList<CalendarPanel>();

    public void clear() {
        views.clear();
    }

    /**
     * Only the two newest day panels can match. With panels added as day 5, a month, day 6 and day
     * 7, a search for day 5 counts day 7 first, then day 6, and returns null when it reaches day 5
     * as the third.
     */
    public DayView findDayView(Calendar calendar) {

        CalendarPanel view;
        int count = 0;
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        for (int i = views.size() - 1; i >= 0; i--) {
            view = views.get(i);

            if (view == null)
                continue;

            // Every non-null panel must report a non-null view type, and any panel that reports
            // Day must be a DayView or the cast throws.
            if (view.getViewType().equals(CalendarItem.PanelViewType.Day)) {
                count++;

                DayView dayView = (DayView) view;

                if ((count <= 2) && (dayOfYear == dayView.dayOfYear)
                        && (year == dayView.year)) {
                    return dayView;
                }
            }
        }

        return null;

    }

    public MonthView findMonthView(Calendar calendar) {

        CalendarPanel view;
        Calendar mnth = DateTimeUtils.copyCalendar(calendar);
        mnth = DateTimeUtils.setFirstDayOfMonth(mnth);

        // These four values bound the target month: the year and day-of-year of its first and last
        // day.
        int startDay = mnth.get(Calendar.DAY_OF_YEAR);
        int startYear = mnth.get(Calendar.YEAR);

        mnth = DateTimeUtils.setEndOfMonth(mnth);

        int endDay = mnth.get(Calendar.DAY_OF_YEAR);
        int endYear = mnth.get(Calendar.YEAR);

        int count = 0;

        for (int i = views.size() - 1; i >= 0; i--) {
            view = views.get(i);
            if (view == null)
                continue;

            if (view.getViewType().equals(CalendarItem.PanelViewType.Month)) {
                count++;

                MonthView month = (MonthView) view;

                if (count <= 2) {
                    // Each cellDates row holds the year at index 0 and the day-of-year at index 1.
                    // The grid matches only if its first cell is the 1st of the month and its last
                    // cell is the month's last day, so a grid whose first cell lies in the
                    // previous month never matches.
                    int len = month.cellDates.length - 1;

                    if ((month.cellDates[0][1] == startDay) &&
                            (month.cellDates[len][1] == endDay) &&
                            (month.cellDates[0][0] == startYear) &&
                            (month.cellDates[len][0] == endYear)) {

                        return month;
                    }
                }
            }
        }

        return null;

    }

    /**
     * The week's bounds come from DateTimeUtils, and beforeSMU is passed through unchanged to both
     * moveToWeekStart and moveToWeekEnd.
     */
    public WeekView findWeekVerticalView(Calendar calendar, boolean beforeSMU) {

        CalendarPanel view;

        Calendar weekStart = DateTimeUtils.copyCalendar(calendar);
        weekStart = DateTimeUtils.moveToWeekStart(weekStart, beforeSMU);

        int startDay = weekStart.get(Calendar.DAY_OF_YEAR);
        int startYear = weekStart.get(Calendar.YEAR);

        Calendar weekEnd = DateTimeUtils.moveToWeekEnd(weekStart, beforeSMU);
        int endDay = weekEnd.get(Calendar.DAY_OF_YEAR);
        int endYear = weekEnd.get(Calendar.YEAR);

        int count = 0;
        for (int i = views.size() - 1; i >= 0; i--) {
            view = views.get(i);
            if (view == null)
                continue;

            if (view.getViewType() == CalendarItem.PanelViewType.Week) {
                // Only vertical week panels are counted, so horizontal ones do not use up the
                // two-panel window.
                if (view.getOrientation() == CalendarItem.PanelOrientation.Vertical) {
                    count++;

                    WeekView week = (WeekView) view;

                    if (count <= 2) {
                        int len = week.dayDates.length - 1;

                        if ((week.dayDates[0][1] == startDay)
                                && (week.dayDates[len][1] == endDay) &&
                                (week.dayDates[0][0] == startYear) && (week.dayDates[len][0] == endYear)) {

                            return week;
                        }
                    }
                }
            }
        }

        return null;

    }

    /**
     * Mirrors findWeekVerticalView for horizontal week panels, reading the bounds from dayData
     * instead of dayDates.
     */
    public WeekView2 findWeekHorizontalView(Calendar calendar, boolean beforeSMU) {

        CalendarPanel view;

        Calendar weekStart = DateTimeUtils.copyCalendar(calendar);
        weekStart = DateTimeUtils.moveToWeekStart(weekStart, beforeSMU);

        int startDay = weekStart.get(Calendar.DAY_OF_YEAR);
        int startYear = weekStart.get(Calendar.YEAR);

        Calendar weekEnd = DateTimeUtils.moveToWeekEnd(weekStart, beforeSMU);
        int endDay = weekEnd.get(Calendar.DAY_OF_YEAR);
        int endYear = weekEnd.get(Calendar.YEAR);

        int count = 0;
        for (int i = views.size() - 1; i >= 0; i--) {
            view = views.get(i);
            if (view == null)
                continue;

            if (view.getViewType() == CalendarItem.PanelViewType.Week) {
                if (view.getOrientation() == CalendarItem.PanelOrientation.Horizontal) {
                    count++;

                    WeekView2 week = (WeekView2) view;

                    if (count <= 2) {
                        int len = week.dayData.length - 1;

                        if ((week.dayData[0][1] == startDay)
                                && (week.dayData[len][1] == endDay) &&
                                (week.dayData[0][0] == startYear) && (week.dayData[len][0] == endYear)) {

                            return week;
                        }
                    }
                }
            }
        }

        return null;

    }

    /**
     * Appends with no duplicate check; the newest entry is at the end, which is where every finder
     * starts.
     */
    public void addView(CalendarPanel view) {
        views.add(view);
    }

}
