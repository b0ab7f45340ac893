/*
 * Expands one repeating appointment into dated occurrences, writes them through EgoTimerDatabase,
 * then refreshes the appointment's reminders. The constructor does all the work through init.
 * Settings come from the arguments or from the stored appointment row, and parseRepeatSettings
 * picks one recurrence mode and an end bound, either an end date or a repeat count. initCalendars
 * then parses the start and end, and generateOccurrences moves the shared `current` calendar
 * forward with advance, collecting Occurrence objects that saveAll inserts. The fields are working
 * state for this one pass and nothing resets them, so each instance runs the expansion once.
 */
package app.recurrence;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.util.DateTimeUtils;
import app.util.ReminderManager;

import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecurrenceExpander {

    /**
     * One generated row waiting to be inserted; every field but isLast is copied into the database
     * insert, and isLast marks the final occurrence of a count-bounded series.
     */
    static class Occurrence {
        String eventId;
        String start;
        String end;
        String occurrenceDescription;
        String occurrenceTitle;
        String occurrenceColor;
        String occurrenceColorFg;
        String createdAt;
        boolean isLast = false;
    }

    /**
     * Date of the occurrence being produced; advance mutates or replaces it on every step of
     * generateOccurrences.
     */
    Calendar current;
    Calendar occurrenceEndCalendar;
    /**
     * Parsed repeat end date; only set when the series is bounded by date, and its year and day of
     * year feed endYear and endDayOfYear.
     */
    Calendar endCalendar;
    int endHour;
    int endMinute;
    String endDateString;
    String startHourMinute;
    String endHourMinute;
    String startDateString;
    String startDateTime;
    String endDate;
    String repeatEndDate;
    String repeatDaysText;
    String eventId;
    String description;
    String color;
    String colorFg;
    String repeatUntil;
    String repeatCount;
    String title;
    String intervalText;
    String timestamp;
    List<String> excludedDates;
    List<Occurrence> occurrences;

    /**
     * Whole days from event start to event end, added to each occurrence's date to get its end; -1
     * from DateTimeUtils.getDaysBetween is turned into 0.
     */
    int daysBetween;
    /**
     * Step size from repeatDaysText; 7, 30 and 365 select week, month and year steps in advance,
     * any other value is a plain day count.
     */
    int repeatDays;
    int currentYear;
    int currentDayOfYear;
    int endYear;
    int endDayOfYear;
    /**
     * When true, caps the number of steps at about maxCount instead of maxOccurrences.
     */
    boolean isLimited;
    private static int maxCount = 30;

    /**
     * Hard bound on loop steps in both generation loops, counted whether or not a step produced an
     * occurrence.
     */
    final int maxOccurrences = 1000;

    /**
     * Exactly one of these four mode flags is set by parseRepeatSettings, or none, in which case
     * init skips generation entirely.
     */
    boolean isMonthly = false;
    boolean isEveryNDays = false;
    boolean isWeekly = false;
    boolean isEveryWeekday = false;
    boolean hasRepeatCount = false;
    boolean loadedFromDb = false;
    boolean isDateOnly = false;

    String routineMonday;
    String routineTuesday;
    String routineWednesday;
    String routineThursday;
    String routineFriday;
    String routineSaturday;
    String routineSunday;

    int interval = 1;

    /**
     * Day of month to keep in monthly every-N-days stepping; captured from the first date that
     * addMonthKeepingDay sees, and dayOfMonthSet stops later calls from overwriting it.
     */
    int dayOfMonth = 0;
    boolean dayOfMonthSet = false;
    boolean isLastDayOfMonth = false;

    /**
     * Only chooses whether saveAll wraps the inserts in a transaction; occurrences are inserted in
     * both cases.
     */
    boolean saveToDb = false;

    EgoTimerDatabase db;

    ReminderManager scheduler;

    /**
     * Opens the database, copies the arguments into fields and then runs the whole expansion
     * through init, so by the time the constructor returns, occurrences are inserted and reminders
     * updated. A null description is stored as an empty string so each occurrence row gets a
     * non-null description.
     */
    public RecurrenceExpander(boolean isDateOnly, String eventId, Context context, String title, String startDateTime, String endDate, String description, String repeatDays, String routineMonday, String routineTuesday, String routineWednesday, String routineThursday, String routineFriday, String routineSaturday, String routineSunday, String repeatDateEnd, String repeatCount, String interval, String color, String colorFg, List<String> excludedDates, boolean saveToDb, boolean maxLimited) {
        db = new EgoTimerDatabase(context);
        db.open();

        scheduler = new ReminderManager(context);

        this.eventId = eventId;
        this.startDateTime = startDateTime;
        this.endDate = endDate;
        this.description = description;
        this.color = color;
        this.colorFg = colorFg;
        this.saveToDb = saveToDb;
        if (description == null) {
            this.description = "";
        }

        this.repeatDaysText = repeatDays;
        this.routineMonday = routineMonday;
        this.routineTuesday = routineTuesday;
        this.routineWednesday = routineWednesday;
        this.routineThursday = routineThursday;
        this.routineFriday = routineFriday;
        this.routineSaturday = routineSaturday;
        this.routineSunday = routineSunday;

        isLimited = maxLimited;
        this.repeatUntil = repeatDateEnd;
        this.repeatCount = repeatCount;
        this.title = title;

        this.intervalText = interval;

        this.excludedDates = excludedDates;
        // Must stay last: init reads every field assigned above.
        init(isDateOnly);
    }

    /**
     * Sets occurrenceEndCalendar to the occurrence end: the occurrence date
     * moved by daysBetween days, at the hour and minute taken from the event's end. With
     * daysBetween 2 and an end of 12:00, an occurrence on the 3rd ends on the 5th at 12:00.
     */
    private void computeOccurrenceEnd() {
        occurrenceEndCalendar = (Calendar) current.clone();
        occurrenceEndCalendar.set(Calendar.HOUR_OF_DAY, endHour);
        occurrenceEndCalendar.set(Calendar.MINUTE, endMinute);
        occurrenceEndCalendar.add(Calendar.DAY_OF_YEAR, daysBetween);
    }

    /**
     * Runs insertAll inside a transaction when saveToDb is set; an SQLException is printed and the
     * transaction is ended without being marked successful. Without saveToDb the same inserts run
     * one by one.
     */
    private void saveAll() {
        if (saveToDb) {
            try {
                db.beginTransaction();
                insertAll();
                db.markTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } else {
            insertAll();
        }
    }

    /**
     * Inserts one occurrence row with the fields gathered in generateOccurrences.
     */
    private void insertOccurrence(Occurrence o) {
        db.insertRepeatingAppointment(o.eventId, o.start, o.end, o.occurrenceDescription,
                o.occurrenceTitle, o.occurrenceColor, o.occurrenceColorFg, o.createdAt);
    }

    /**
     * Fills the occurrences list with one of two loops: bounded by the repeat end date, or by the
     * repeat count when hasRepeatCount is set. Both format the start and end with sqlFormat,
     * convert them to UTC when the event has a time of day, and drop dates matched by isExcluded.
     */
    private void generateOccurrences(String sqlFormat) {
        int count = 0;
        if (!hasRepeatCount) {
            // The end day is inclusive: a later year stops the loop, and in the end year the day
            // of year may equal endDayOfYear.
            while (currentYear <= endYear && count < maxOccurrences
                    && (currentYear < endYear || currentDayOfYear <= endDayOfYear)) {

                // With count compared after the start pass, counts 0 to 30 run and count 31
                // breaks, so a limited series yields at most 30 dates after the start.
                if (isLimited && Integer.valueOf(count) > maxCount) break;

                // The pass with count 0 is the start date itself and adds nothing; only dates
                // reached by advance are collected, and only those DateTimeUtils.isDateUpcoming
                // accepts.
                if (count != 0) {
                    if (DateTimeUtils.isDateUpcoming(current.get(Calendar.YEAR),
                            current.get(Calendar.MONTH),
                            current.get(Calendar.DAY_OF_MONTH), false)) {
                        computeOccurrenceEnd();

                        String startStr = DateTimeUtils.formatCalendarPattern(current, sqlFormat);
                        String endStr = DateTimeUtils.formatCalendarPattern(occurrenceEndCalendar, sqlFormat);
                        if (!isDateOnly) {
                            startStr = DateTimeUtils.reformatDateStringUtc(startStr, sqlFormat);
                            endStr = DateTimeUtils.reformatDateStringUtc(endStr, sqlFormat);
                        }
                        boolean isExcluded = isExcluded(startStr);

                        if (!isExcluded) {
                            // An occurrence is only built when there is a title and the formatted
                            // start is non-null.
                            if (this.title != null && startStr != null) {
                                Occurrence o = new Occurrence();
                                o.eventId = eventId;
                                o.start = startStr;
                                o.end = endStr;
                                o.occurrenceDescription = description;
                                o.occurrenceTitle = this.title;
                                o.occurrenceColor = color;
                                o.occurrenceColorFg = colorFg;
                                o.createdAt = timestamp;
                                occurrences.add(o);
                            }
                        }
                    }
                }
                // count grows on every step, including skipped, past and excluded dates, so the
                // limits bound steps rather than stored rows.
                count++;
                advance();

                // Refreshes the loop's year and day of year from the moved calendar, since advance
                // can change both across a year boundary.
                currentYear = current.get(Calendar.YEAR);
                currentDayOfYear = current.get(Calendar.DAY_OF_YEAR);
            }
        } else {
            // Count-bounded series: a repeat count that does not parse as an integer falls back to
            // 10.
            int repCount;
            try {
                repCount = Integer.parseInt(repeatCount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                repCount = 10;
            }
            // The start date counts as the first repetition, so one fewer date is generated: a
            // repeat count of 5 gives 4 dates after the start.
            int repCount1 = repCount - 1;

            // Unlike the date-bounded loop, this one advances before building, so every pass adds
            // a date; with isLimited, counts 0 to 30 enter and up to 31 dates are produced.
            while (count < repCount1 && count < maxOccurrences && (!isLimited || count <= maxCount)) {
                count++;
                advance();
                computeOccurrenceEnd();

                String startStr = DateTimeUtils.formatCalendarPattern(current, sqlFormat);
                String endStr = DateTimeUtils.formatCalendarPattern(occurrenceEndCalendar, sqlFormat);
                if (!isDateOnly) {
                    startStr = DateTimeUtils.reformatDateStringUtc(startStr, sqlFormat);
                    endStr = DateTimeUtils.reformatDateStringUtc(endStr, sqlFormat);
                }
                boolean isExcluded = isExcluded(startStr);

                if (!isExcluded) {
                    Occurrence o = new Occurrence();
                    o.eventId = eventId;
                    o.start = startStr;
                    o.end = endStr;
                    o.occurrenceDescription = description;
                    o.occurrenceTitle = this.title;
                    o.occurrenceColor = color;
                    o.occurrenceColorFg = colorFg;
                    o.createdAt = timestamp;
                    occurrences.add(o);

                    // The date reached on the final pass is flagged so insertAll can store it as
                    // the series end; if that date is excluded, nothing is flagged.
                    if (count == repCount1) {
                        o.isLast = true;
                    }
                }
            }
        }
    }

    /**
     * Replaces the constructor's settings with the stored appointment row for eventId;
     * loadedFromDb becomes true only when the cursor has rows, and init generates nothing
     * otherwise.
     */
    private void loadFromDb() {
        Cursor c = db.getAppointmentExtended(eventId);

        if (c != null) {
            if (c.getCount() > 0) {
                loadedFromDb = true;
                this.title = c.getString(c.getColumnIndex("title"));
                this.startDateTime = c.getString(c.getColumnIndex("dateGT"));

                String sample = "yyyy-MM-dd HH:mm:ss";

                // A 10-character start such as yyyy-MM-dd means an all-day event, so both start
                // and end are parsed without a time.
                if (startDateTime.length() == 10) {
                    isDateOnly = true;
                    sample = "yyyy-MM-dd";
                }

                startHourMinute = DateTimeUtils.reformatDate(startDateTime, sample, "HH:mm");
                this.endDate = c.getString(c.getColumnIndex("enddate"));
                this.endHourMinute = DateTimeUtils.reformatDate(endDate, sample, "HH:mm");
                this.repeatDaysText = c.getString(c.getColumnIndex("repeatXdays"));

                this.routineMonday = c.getString(c.getColumnIndex("isRoutineMo"));
                this.routineTuesday = c.getString(c.getColumnIndex("isRoutineTu"));
                this.routineWednesday = c.getString(c.getColumnIndex("isRoutineWe"));
                this.routineThursday = c.getString(c.getColumnIndex("isRoutineTh"));
                this.routineFriday = c.getString(c.getColumnIndex("isRoutineFr"));
                this.routineSaturday = c.getString(c.getColumnIndex("isRoutineSa"));
                this.routineSunday = c.getString(c.getColumnIndex("isRoutineSu"));

                this.color = c.getString(c.getColumnIndex("color"));
                this.colorFg = c.getString(c.getColumnIndex("color_fg"));

                this.repeatUntil = c.getString(c.getColumnIndex("repeats_enddate"));
                this.repeatCount = c.getString(c.getColumnIndex("repeats_count"));
                this.intervalText = c.getString(c.getColumnIndex("interval"));
            }
            c.close();
        }
    }

    /**
     * Moves cal forward by interval months while keeping the series' day of month. A series whose
     * first date is the last of its month stays on month ends: from the 31st of a 31-day month it
     * goes to the last day of the next month, then back to the 31st. A series starting on the 30th
     * clamps to the 28th or 29th in a short month and returns to the 30th afterwards, because
     * dayOfMonth is remembered.
     */
    private Calendar addMonthKeepingDay(Calendar cal) {
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        if (!dayOfMonthSet) {
            dayOfMonth = currentDay;
            dayOfMonthSet = true;
            isLastDayOfMonth = (currentDay == cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        if (isLastDayOfMonth) {
            // Moving to the 1st first gives the month step a start day every month has; the target
            // day is then set explicitly.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1 * interval);
            int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDay);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1 * interval);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (dayOfMonth <= maxDay) {
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            } else {
                cal.set(Calendar.DAY_OF_MONTH, maxDay);
            }
        }

        return cal;
    }

    /**
     * Moves current to the next candidate date for the active mode; interval multiplies the
     * monthly, week, year and day steps.
     */
    private void advance() {
        if (this.isMonthly) {
            // Monthly with routine days: after the month step, the day is moved within that week
            // to the first ticked routine day, searched Monday to Sunday.
            this.current = DateTimeUtils.addMonthsClamped(current, 1 * interval);
            setWeekdayFromRoutine();
        } else if (this.isEveryNDays) {
            if (this.repeatDays == 7) {
                current.add(Calendar.WEEK_OF_YEAR, 1 * interval);
            } else if (this.repeatDays == 30) {
                current = addMonthKeepingDay(current);
            } else if (this.repeatDays == 365) {
                current.add(Calendar.YEAR, 1 * interval);
            } else {
                // Plain day steps multiply: repeatDays 3 with interval 2 moves 6 days.
                current.add(Calendar.DAY_OF_YEAR, this.repeatDays * interval);
            }
        } else if (isEveryWeekday || isWeekly) {
            advanceToNextWeekday(current.get(Calendar.DAY_OF_WEEK));
        }
    }

    /**
     * Parses the start, the end bound and the event end time, then starts generation; it needs
     * parseRepeatSettings to have set startDateString, endDateString, repeatEndDate and
     * hasRepeatCount.
     */
    private void initCalendars() {
        String sqlFormatStart = "yyyy-MM-dd HH:mm:ss";
        String sqlFormatEnd = "yyyy-MM-dd";

        if (this.isDateOnly)
            sqlFormatStart = "yyyy-MM-dd";

        this.current = DateTimeUtils.parseCalendar(startDateString, sqlFormatStart, false);

        currentYear = current.get(Calendar.YEAR);
        currentDayOfYear = current.get(Calendar.DAY_OF_YEAR);

        // The repeat end is parsed by its own length, so a date-only end can bound a timed series
        // and the other way round.
        if (repeatEndDate.length() != 10)
            sqlFormatEnd = "yyyy-MM-dd HH:mm:ss";

        // Count-bounded series never read endCalendar, endYear or endDayOfYear.
        if (!hasRepeatCount) {
            this.endCalendar = DateTimeUtils.parseCalendar(repeatEndDate, sqlFormatEnd, false);
            endYear = endCalendar.get(Calendar.YEAR);
            endDayOfYear = endCalendar.get(Calendar.DAY_OF_YEAR);
        }

        // endHour and endMinute are the event end's time of day that computeOccurrenceEnd
        // applies.
        this.occurrenceEndCalendar = DateTimeUtils.parseCalendar(this.endDateString, sqlFormatStart, false);
        endHour = occurrenceEndCalendar.get(Calendar.HOUR_OF_DAY);
        endMinute = occurrenceEndCalendar.get(Calendar.MINUTE);

        // Generation uses the start format, date only or date with time, for every occurrence
        // string.
        generateOccurrences(sqlFormatStart);
    }

    /**
     * Compares only the yyyy-MM-dd part, so an exclusion at 09:00 removes an occurrence at 18:00
     * on the same day; a null list or null entries exclude nothing.
     */
    private boolean isExcluded(String startStr) {
        boolean isExcluded = false;
        if (this.excludedDates != null) {
            for (String excludedDate : this.excludedDates) {
                if (excludedDate != null) {
                    excludedDate = DateTimeUtils.reformatDate(excludedDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    String startStr2 = DateTimeUtils.reformatDate(startStr, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    if (excludedDate.equals(startStr2)) {
                        isExcluded = true;
                        break;
                    }
                }
            }
        }

        return isExcluded;
    }

    /**
     * True when any routine flag equals "true" ignoring case, for example "TRUE"; used to choose
     * weekly, monthly and every-weekday modes.
     */
    private boolean hasAnyRoutineDay() {
        return this.routineMonday.equalsIgnoreCase("true")
                || this.routineTuesday.equalsIgnoreCase("true")
                || this.routineWednesday.equalsIgnoreCase("true")
                || this.routineThursday.equalsIgnoreCase("true")
                || this.routineFriday.equalsIgnoreCase("true")
                || this.routineSaturday.equalsIgnoreCase("true")
                || this.routineSunday.equalsIgnoreCase("true");

    }

    /**
     * Inserts in generation order; for the occurrence flagged isLast, the appointment's repeat end
     * is also set to that occurrence's start.
     */
    private void insertAll() {
        for (Occurrence o : occurrences) {
            insertOccurrence(o);
            if (o.isLast)
                db.updateAppointmentRepeatEnd(o.eventId, o.start);
        }
    }

    /**
     * Derives everything generation needs from the raw text settings: the date-only flag, the
     * repeat end, the step size, the interval, the formatted start and end, and the recurrence
     * mode.
     */
    private void parseRepeatSettings() {
        Calendar now = Calendar.getInstance();

        if (startDateTime.length() == 10)
            isDateOnly = true;

        String sqlFormatStart = "yyyy-MM-dd HH:mm:ss";
        if (isDateOnly)
            sqlFormatStart = "yyyy-MM-dd";

        // An explicit repeat end date wins, and hasRepeatCount then stays false even if a count is
        // stored.
        if (this.repeatUntil != null && this.repeatUntil.length() != 0) {
            repeatEndDate = DateTimeUtils.convertUtcDateToPattern(this.repeatUntil, sqlFormatStart);
        } else {
            // With no end date the series runs to one year from now; the loop adds more years
            // while that is still before the current time, at most 10 more.
            now.add(Calendar.YEAR, 1);
            int count = 0;
            while (now.before(Calendar.getInstance()) && count < 10) {
                ++count;
                now.add(Calendar.YEAR, 1);
            }
            repeatEndDate = DateTimeUtils.formatCalendarPattern(now, sqlFormatStart);
            // A non-empty repeat count only takes effect when no end date is given.
            if (this.repeatCount != null && this.repeatCount.length() > 0) {
                hasRepeatCount = true;
            }
        }

        try {
            // Text that is not an integer, including an empty string, gives a step of 7 days; the
            // mode choice below still reads repeatDaysText, not this number.
            repeatDays = Integer.parseInt(repeatDaysText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            repeatDays = 7;
        }

        // An empty or non-numeric interval means every period, interval 1.
        try {
            if (intervalText.length() != 0) {
                this.interval = Integer.parseInt(this.intervalText);
            } else {
                this.interval = 1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.interval = 1;
        }
        // All-day values are used as stored; timed values go through convertUtcDateToPattern into
        // sqlFormatStart before their day distance is measured.
        if (isDateOnly) {
            startDateString = startDateTime;
            endDateString = this.endDate;
        } else {
            startDateString = DateTimeUtils.convertUtcDateToPattern(startDateTime, sqlFormatStart);
            endDateString = DateTimeUtils.convertUtcDateToPattern(this.endDate, sqlFormatStart);
        }

        daysBetween = DateTimeUtils.getDaysBetween(startDateString, endDateString, sqlFormatStart);
        if (daysBetween == -1) daysBetween = 0;

        // Mode choice: "30" with routine days is monthly on a weekday, "30" without them is
        // monthly by day of month, "7" with routine days is weekly, any other non-empty text steps
        // by days, and empty text with routine days is every weekday.
        if (repeatDaysText.equals("30")) {
            if (hasAnyRoutineDay()) {
                isMonthly = true;
            } else {
                isEveryNDays = true;
            }
        } else if (repeatDaysText.length() > 0) {
            if (repeatDaysText.equals("7") && hasAnyRoutineDay()) {
                isWeekly = true;
            } else {
                isEveryNDays = true;
            }
        } else if (hasAnyRoutineDay()) {
            isEveryWeekday = true;
        }
    }

    /**
     * Picks the first ticked day in Monday-to-Sunday order and sets current to it within the
     * calendar's current week; with no day ticked, current is left as is.
     */
    private void setWeekdayFromRoutine() {
        if (this.routineMonday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (this.routineTuesday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        } else if (this.routineWednesday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        } else if (this.routineThursday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        } else if (this.routineFriday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        } else if (this.routineSaturday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else if (this.routineSunday.equalsIgnoreCase("true")) {
            current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
    }

    // Moves to the next routine day after the current one; days up to Saturday stay in
    // this week, Sunday and later days wrap into the following week.
    private void advanceToNextWeekday(int currentDayOfWeek) {
        // Each case checks all seven days, so when at least one routine day is ticked, current
        // always moves forward; the weekly and every-weekday modes are only chosen when one is.
        switch (currentDayOfWeek) {
            case Calendar.MONDAY:
                if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                break;
            case Calendar.TUESDAY:
                if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                }
                break;
            case Calendar.WEDNESDAY:
                if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                }
                break;
            case Calendar.THURSDAY:
                if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                }
                break;
            case Calendar.FRIDAY:
                if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                }
                break;
            case Calendar.SATURDAY:
                if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                }
                break;
            // From Sunday, Monday to Saturday are set without adding a week; only a Sunday-only
            // routine moves a full week ahead.
            case Calendar.SUNDAY:
                if (this.routineMonday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (this.routineTuesday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (this.routineWednesday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (this.routineThursday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (this.routineFriday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (this.routineSaturday.equalsIgnoreCase("true")) {
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (this.routineSunday.equalsIgnoreCase("true")) {
                    current.add(Calendar.WEEK_OF_YEAR, 1);
                    current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                }
                break;
        }
    }

    /**
     * The parameter only picks the source of the settings: true reloads the stored row, false
     * trusts the constructor arguments. The isDateOnly field itself is set later from the length
     * of startDateTime.
     */
    private void init(boolean isDateOnly) {
        occurrences = new ArrayList<>();

        // One creation time shared by every occurrence produced in this pass.
        timestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        loadedFromDb = false;

        if (isDateOnly) {
            loadFromDb();
        } else {
            loadedFromDb = true;
        }

        if (loadedFromDb) {
            parseRepeatSettings();

            // With no recurrence mode nothing is generated, but saveAll and scheduleNotification
            // still run, on an empty list.
            if (isMonthly || isEveryNDays || isWeekly || isEveryWeekday) {
                initCalendars();
            }

            saveAll();
            scheduleNotification();
        }
    }

    /**
     * Asks ReminderManager to rebuild reminders for this appointment once its occurrences have
     * been written.
     */
    private void scheduleNotification() {
        scheduler.updateRepeatingReminderService(eventId);
    }
}
