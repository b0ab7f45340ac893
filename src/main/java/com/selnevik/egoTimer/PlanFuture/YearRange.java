/*
 * Wraps a single calendar year and its index, builds year-start and year-end Calendars through
 * DateTimeUtils, and formats them as text.
 */
package com.selnevik.egoTimer.PlanFuture;

import java.util.Calendar;

import app.util.DateTimeUtils;

class YearRange {

    private int year;
    private int index;

    YearRange(int year, int index) {
        this.year = year;
        this.index = index;
    }

    public Calendar startDate() {
        // Starts from the current moment with only the year replaced, then DateTimeUtils moves it
        // to the year's start; each call builds a new Calendar.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        return DateTimeUtils.setStartOfYear(cal);
    }

    public Calendar endDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        return DateTimeUtils.setEndOfYearCalendar(cal);
    }

    public String startText() {
        return DateTimeUtils.formatCalendar(startDate(), "yyyy-MM-dd HH:mm:ss");
    }

    public String endText() {
        return DateTimeUtils.formatCalendar(endDate(), "yyyy-MM-dd HH:mm:ss");
    }

    public int getNextYear() { return year + 1; }

    public int getPreviousYear() { return year - 1; }

    public int getYear() { return year; }

    public int getIndex() { return index; }

    public int getMonthCount() { return 12; }

    public boolean isCurrentYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return year == this.year;
    }
}
