/*
 * Mutable record for a task or calendar entry with three orderings: compareTo by sortKey read as a
 * long, compareByDate by parsed startDate, and compareByTitle. equals and hashCode use only title,
 * date and repeatRule, so entries that differ elsewhere still count as equal. copy makes a partial
 * duplicate. startMinutes, endMinutes and markAllDay read startTime and endTime as HH:mm text.
 */
package app.model;

import app.recurrence.EventColor;
import app.util.DateTimeUtils;

import java.util.Objects;

public class Task2 implements Comparable {
    public String id;
    public String source;
    public String timezone;
    public String parentId;
    public String listName;
    public String owner;
    public String title;
    public String category;
    public String repeatRule;
    public String color;
    public String date;
    public String startDate;
    public String startTime;
    public String endTime;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public String sortKey;
    public int sortOrder = 0;
    public int bucket = 0;
    public int slot = 0;
    public String location;
    public String notes;
    public boolean pinned;
    public boolean archived;
    public boolean done;
    public boolean hidden;
    public boolean scheduled = false;
    public boolean visible = true;
    public boolean allDay;
    public String customTitle = null;
    public EventColor reminder;
    public String type;
    public String taskType;
    public String eventType;
    public String associatedId;
    public String dateFormat;
    public String endDate;
    public String duration;
    public String beginEpoch;
    public String endEpoch;
    public String startMillis;
    public String endMillis;
    public int startYear;
    public int startDayOfYear;
    public int endYear;
    public int endDayOfYear;
    public boolean hasPreviousDay;
    public boolean showDs;
    public boolean filtered;
    public String attendees;
    public String detailText;
    public String breadcrumb;
    public int overlapCount = 0;
    public int column = 0;

    /**
     * Orders by the millis that parseMillisUtc derives from startDate read with dateFormat; returns
     * only -1, 0 or 1.
     */
    public int compareByDate(Task2 task) {
        int ret;
        long d1 = DateTimeUtils.parseMillisUtc(this.startDate, this.dateFormat);
        long d2 = DateTimeUtils.parseMillisUtc(task.startDate, task.dateFormat);
        if (d1 == d2) {
            ret = 0;
        } else if (d1 - d2 > 0) {
            ret = 1;
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Orders by sortKey read through parseLongOrZero and returns only -1, 0 or 1; the argument
     * must be a Task2.
     */
    @Override
    public int compareTo(Object o) {
        Task2 t = (Task2) o;
        long time1 = DateTimeUtils.parseLongOrZero(this.sortKey);
        long time2 = DateTimeUtils.parseLongOrZero(t.sortKey);
        return (time1 == time2 ? 0 : (time1 > time2 ? 1 : -1));
    }

    /**
     * Compares only title, date and repeatRule, consistent with hashCode; the other task's three
     * fields must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        Task2 task = (Task2) obj;
        if (task.title.equals(this.title) && task.date.equals(this.date)
                && task.repeatRule.equals(this.repeatRule))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, date, repeatRule);
    }

    /**
     * Returns 0 when either title is null, and otherwise the case-sensitive String.compareTo
     * result.
     */
    public int compareByTitle(Task2 task) {
        int ret = 0;
        if (this.title != null) {
            if (task.title != null) {
                return this.title.compareTo(task.title);
            }
        }
        return ret;
    }

    /**
     * Shallow copy of a subset of fields: reminder is shared. Location, notes, the
     * done/pinned/archived flags, the sort, scheduled and visibility fields and customTitle are
     * not copied. Always returns a plain Task2.
     */
    public Task2 copy() {
        Task2 task = new Task2();

        task.id = this.id;
        task.title = this.title;
        task.startTime = this.startTime;
        task.endTime = this.endTime;
        task.sortKey = this.sortKey;
        task.listName = this.listName;
        task.owner = this.owner;
        task.source = this.source;
        task.timezone = this.timezone;
        task.parentId = this.parentId;

        task.date = this.date;
        task.startDate = this.startDate;
        task.type = this.type;
        task.repeatRule = this.repeatRule;
        task.allDay = this.allDay;

        task.reminder = this.reminder;

        task.hidden = this.hidden;
        task.category = this.category;
        task.color = this.color;

        task.startHour = this.startHour;
        task.startMinute = this.startMinute;
        task.endHour = this.endHour;
        task.endMinute = this.endMinute;

        return task;
    }

    /**
     * Reads endTime as HH:mm, with characters 0-1 as hours and 3-4 as minutes, so 09:30 gives 9 *
     * 60 + 30 = 570. Null gives 0. Shorter text throws StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    public int endMinutes() {
        int endMinutes = 0;
        if (endTime != null) {
            endMinutes = Integer.parseInt(this.endTime
                    .substring(0, 2)) * 60
                    + Integer.parseInt(this.endTime
                    .substring(3, 5));
        }
        return endMinutes;
    }

    /**
     * Same parsing as endMinutes, applied to startTime; both 00:00 and null give 0.
     */
    public int startMinutes() {
        int startMinutes = 0;
        if (this.startTime != null) {
            startMinutes = Integer.parseInt(this.startTime
                    .substring(0, 2)) * 60
                    + Integer.parseInt(this.startTime
                    .substring(3, 5));
        }
        return startMinutes;
    }

    /**
     * Sets allDay only for exactly 00:00 to 23:59 and never clears it; both times must be
     * non-null.
     */
    public void markAllDay() {
        if (startTime.equals("00:00") && endTime.equals("23:59")) {
            allDay = true;
        }
    }
}
