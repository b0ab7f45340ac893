/*
 * Snapshot of one calendar day built from a Calendar: its year, day of year, month and day of
 * month, its neighbouring days, and the label texts from AppController. Callers fill tasks and
 * scheduled. The matching methods compare year and day of year, or the date fields stored in a
 * ScheduledTask. The many text getters return only two distinct strings.
 */
package app.recurrence;

import app.model.ScheduledTask;
import app.model.Task2;

import com.selnevik.egoTimer.AppController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One day of the agenda: its date, its entries and its holiday. The start and end fields are the
 * days before and after it, so an entry covering them runs into this day or on past it.
 */
public class DayItem {

    public int year;
    public int dayOfYear;
    /**
     * Zero-based, as in Calendar.MONTH, so January is 0.
     */
    public int month;
    public int dayOfMonth;
    public int index;
    public int startYear;
    public int startDayOfYear;
    public int endYear;
    public int endDayOfYear;
    public List<Task2> tasks = new ArrayList<>();
    public ScheduledTask scheduled;
    final String weekdayText;
    final String dayText;
    final String dayNumberText;

    /**
     * buffer is shared scratch space and is cleared here, so anything the caller had in it is
     * lost.
     */
    public DayItem(Calendar cal, int index, AppController store, StringBuffer buffer) {
        this.index = index;
        year = cal.get(Calendar.YEAR);
        dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // A clone is moved instead, so the caller's Calendar is left unchanged.
        Calendar c = (Calendar) cal.clone();
        // Going back one day and then forward two gives the days on either side, across year ends
        // too: for 31 December of a non-leap year (day 365), start is day 364 of that year and end
        // is day 1 of the next year.
        c.add(Calendar.DAY_OF_YEAR, -1);
        startYear = c.get(Calendar.YEAR);
        startDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        c.add(Calendar.DAY_OF_YEAR, 2);
        endYear = c.get(Calendar.YEAR);
        endDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        weekdayText = store.getWeekdayName(cal, true);
        dayNumberText = Integer.toString(dayOfMonth);
        buffer.setLength(0);
        // For day 5 this gives "5 " followed by the month name from AppController.
        buffer.append(dayOfMonth).append(' ').append(store.getMonthName(month, false));
        dayText = buffer.toString();
    }

    public boolean isDay(int year, int dayOfYear) {
        return this.year == year && this.dayOfYear == dayOfYear;
    }

    public boolean matches(int year, int dayOfYear) {
        return isDay(year, dayOfYear);
    }

    /** Scheduled entries keep year, month (1-12) and day in interval, count and offset. */
    public boolean matches(ScheduledTask task) {
        // month + 1 turns the zero-based month into 1-12, so for March (month 2) count must be 3.
        return task.interval == year && task.count == month + 1 && task.offset == dayOfMonth;
    }

    public boolean isToday(int todayYear, int todayDayOfYear) {
        return isDay(todayYear, todayDayOfYear);
    }

    public boolean hasDateHeader() {
        // Reads the device clock on every call, so the answer changes when the day does.
        Calendar now = Calendar.getInstance();
        return isToday(now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
    }

    public String getDateText() {
        return dayText;
    }

    public String getDayText() {
        return dayText;
    }

    public String getTitleText() {
        return weekdayText;
    }

    public String getWeekdayText() {
        return weekdayText;
    }

    public String getDayNameText() {
        return weekdayText;
    }

    public String getDayNumberText() {
        return dayNumberText;
    }
}
