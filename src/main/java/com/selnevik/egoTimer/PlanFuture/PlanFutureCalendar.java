/*
 * Builds a padded calendar window around a start and end date and lists the days, months and years
 * it covers. The constructor measures the span in days, widens it on both sides by a step chosen
 * from that span, and fills the day, month and year lists from the widened bounds. After that,
 * appendMonth, prependMonth, appendYear and prependYear extend the month and year lists one entry
 * at a time at either end. The getters hand out the live lists, so callers see later additions.
 */
package com.selnevik.egoTimer.PlanFuture;

import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanFutureCalendar {
    List<DayCell> days;
    List<MonthRange> months;
    List<YearRange> years;

    Calendar startDate;
    Calendar endDate;

    Calendar rangeStart;
    Calendar rangeEnd;

    int rangeDays;

    /**
     * rangeDays must be set before stepDays is called, because stepDays reads it. For example, a
     * 45-day span gives a step of 60, so the window runs from 60 days before the start to 60 days
     * after the end.
     */
    PlanFutureCalendar(Calendar paramStart, Calendar paramEnd) {
        startDate = DateTimeUtils.copyCalendar(paramStart);
        endDate = DateTimeUtils.copyCalendar(paramEnd);

        rangeDays = daysBetween();

        days = new ArrayList<>();
        months = new ArrayList<>();
        years = new ArrayList<>();

        rangeStart = DateTimeUtils.copyCalendar(paramStart);
        rangeStart.add(Calendar.DAY_OF_YEAR, -1 * stepDays());

        rangeEnd = DateTimeUtils.copyCalendar(paramEnd);
        rangeEnd.add(Calendar.DAY_OF_YEAR, stepDays());

        fillDays(DateTimeUtils.copyCalendar(rangeStart), DateTimeUtils.copyCalendar(rangeEnd));
        fillMonths(DateTimeUtils.copyCalendar(rangeStart), DateTimeUtils.copyCalendar(rangeEnd));
        fillYears(DateTimeUtils.copyCalendar(rangeStart), DateTimeUtils.copyCalendar(rangeEnd));
    }

    private void fillDays(Calendar start, Calendar end) {
        // Keeps going while the day of year has not passed the end's, or while still in an earlier
        // year. For example, day 355 of one year to day 5 of the next walks through the year
        // change, then stops after day 5.
        while (start.get(Calendar.DAY_OF_YEAR) <= end.get(Calendar.DAY_OF_YEAR) || (start.get(Calendar.YEAR) < end.get(Calendar.YEAR))) {
            DayCell cell = new DayCell(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));

            days.add(cell);

            // The last day of each month is marked as selected.
            if (start.get(Calendar.DATE) == start.getActualMaximum(Calendar.DATE)) cell.select();
            start.add(Calendar.DATE, 1);
        }
    }

    private void fillMonths(Calendar start, Calendar end) {

        // The extra year check ends the loop once the year passes the end year, even though the
        // month index starts over at 0.
        while (((start.get(Calendar.MONTH) <= end.get(Calendar.MONTH))
                || (start.get(Calendar.YEAR) < end.get(Calendar.YEAR))) && (start.get(Calendar.YEAR) <= end.get(Calendar.YEAR))) {
            // Each entry records the month's full length, even when the window starts partway
            // through it.
            months.add(new MonthRange(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.getActualMaximum(Calendar.DAY_OF_MONTH)));
            start = DateTimeUtils.setFirstDayOfMonth(start);
            start.add(Calendar.MONTH, 1);
        }
    }

    private void fillYears(Calendar start, Calendar end) {
        while (start.get(Calendar.YEAR) <= end.get(Calendar.YEAR)) {
            // getActualMaximum of DAY_OF_YEAR gives 365 or 366, so leap years are reflected.
            years.add(new YearRange(start.get(Calendar.YEAR), start.getActualMaximum(Calendar.DAY_OF_YEAR)));
            start = DateTimeUtils.setStartOfYear(start);
            start.add(Calendar.YEAR, 1);
        }
    }

    /**
     * Larger spans get larger padding. For example, 400 days falls under 365 * 5, so the step is
     * 365.
     */
    private int stepDays() {
        if (rangeDays < 30) {
            return 20;
        } else if (rangeDays < 90) {
            return 60;
        } else if (rangeDays < 365) {
            return 90;   // 3 Monate
        } else if (rangeDays < 365 * 5) {
            return 365;  // 1 Jahr
        } else {
            return 365 * 3;  // dreijahres schritt
        }
    }

    private int daysBetween() {
        return DateTimeUtils.getDaysDifferenceCalendars(startDate, endDate);
    }

    /**
     * Builds the month after the last entry. The day is set to 1 before adding, so the result does
     * not depend on the current day of month. For example, month 11 becomes month 0 of the next
     * year. Returns null when the list is empty.
     */
    public MonthRange appendMonth() {
        if (months.size() > 0) {
            MonthRange lastMonth = months.get(months.size() - 1);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, lastMonth.getYear());
            cal.set(Calendar.MONTH, lastMonth.getMonth());
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);

            MonthRange newMonth = new MonthRange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            months.add(newMonth);
            return newMonth;
        } else {
            return null;
        }
    }

    /**
     * Builds the month before the first entry and inserts it at index 0, which shifts every
     * existing index by one. For example, month 0 becomes month 11 of the previous year. Returns
     * null when the list is empty.
     */
    public MonthRange prependMonth() {
        if (months.size() > 0) {
            MonthRange firstMonth = months.get(0);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, firstMonth.getYear());
            cal.set(Calendar.MONTH, firstMonth.getMonth());
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, -1);

            MonthRange newMonth = new MonthRange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            months.add(0, newMonth);
            return newMonth;
        } else {
            return null;
        }
    }

    /**
     * Moves to day 1 of the last listed year, then adds a year, and stores that year's day count.
     * Returns null when the list is empty.
     */
    public YearRange appendYear() {
        if (years.size() > 0) {
            YearRange lastYear = years.get(years.size() - 1);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, lastYear.getYear());
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.YEAR, 1);

            YearRange newYear = new YearRange(cal.get(Calendar.YEAR), cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            years.add(newYear);
            return newYear;
        } else {
            return null;
        }
    }

    /**
     * Same as appendYear but one year earlier, inserted at the front of the list. Returns null
     * when the list is empty.
     */
    public YearRange prependYear() {
        if (years.size() > 0) {
            YearRange firstRange = years.get(0);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, firstRange.getYear());
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.YEAR, -1);

            YearRange firstYear = new YearRange(cal.get(Calendar.YEAR), cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            years.add(0, firstYear);
            return firstYear;
        } else {
            return null;
        }
    }

    /**
     * Measures from the first of the month containing rangeStart to startDate. This covers the
     * padding plus the part of that month before rangeStart.
     */
    public int getLeadingDays() {
        return DateTimeUtils.getDaysDifferenceCalendars(DateTimeUtils.setFirstDayOfMonth(DateTimeUtils.copyCalendar(rangeStart)), startDate);
    }

    public List<MonthRange> getMonths() {
        return months;
    }

    /**
     * Returns a zero-based Calendar month, where 0 is January.
     */
    public int getStartMonth() {
        return startDate.get(Calendar.MONTH);
    }

    public int getRangeDays() {
        return rangeDays;
    }

    public List<YearRange> getYears() {
        return years;
    }
}
