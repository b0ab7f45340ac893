/*
 * Builds the list of Task2 entries that calendar panels draw. It reads stored appointments, local
 * repeat rows, calendar-provider instances, and time assigned to goals, categories and spare time,
 * then shapes each row for the panel mode given to the constructor. Load methods such as
 * loadForDisplay, refreshForId and refreshRange first set shared state (currentKey, rangeStart,
 * rangeEnd, showDs) and then hand cursors to readers. Those readers call the add...Entry methods,
 * which append to appEntries. Entries build up across calls because the list is only created when
 * null, and getEntries hands out that same list. The clamping checks read currentKey, so it has to
 * be set before any loader that calls them.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.database.Cursor;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimerPlus.R;

import calendar.CalendarStore;
import calendar.EventColumns;
import app.model.ScheduledTask;
import app.model.Task2;
import app.recurrence.DeadlineItem;
import app.recurrence.EventColor;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One builder serves one panel mode, which is fixed at construction. pannelOrientation is public
 * and can be changed afterwards to switch the Week loaders between horizontal and vertical
 * entries.
 */
public class AppointmentListBuilder {


    /**
     * Type tags stored in Task2.type. TYPE_ASSIGNED_TIME marks goal and category time blocks from
     * loadGoalEntries, and TYPE_ASSIGNED_TIME_ST marks the spare-time blocks.
     */
    public static String TYPE_ASSIGNED_TIME = "assignedTime";
    public static String TYPE_ASSIGNED_TIME_ST = "assignedTimeST";

    /**
     * TYPE_APPOINTMENT marks single appointments, the first instance of a provider series and
     * goal-linked events. TYPE_OCCURRENCE marks later provider instances and rows from the local
     * repeat table.
     */
    public static String TYPE_APPOINTMENT = "Appointment";
    public static String TYPE_OCCURRENCE = "Occurrence";

    public static String TYPE_GOAL_DEADLINE = "Goal_Deadline";
    public static String TYPE_TASK = "task_event";

    /**
     * Output list shared by every add...Entry method. ensureEntryList creates it lazily, and
     * nothing here clears it, so successive loads append to it.
     */
    private List<Task2> appEntries;
    /**
     * Density-scaled pixel sizes for 1, 4 and 5 dp, rounded to the nearest pixel. dpUnit and
     * dpFour are handed to every EventColor.create call.
     */
    int dpUnit;
    int dpFour;
    int dpFive;
    /**
     * Day being displayed, in the form compared by isStartClamped and isEndClamped. It is set by
     * loadForDisplay, loadDeadlineEntries and refreshForId.
     */
    String currentKey;
    /**
     * Bounds passed straight to calSettingHelper.queryInstances by loadOccurrences. Only
     * loadForDisplay sets them.
     */
    int rangeStart;
    int rangeEnd;
    EgoTimerDatabase db;
    List<String> filterList;
    boolean loadingByKey = false;
    String whichTable = "appointments";
    /**
     * Copied into each entry built by addEntry, addRepeatEntry, addOccurrenceEntry and
     * addHorizontalEntry. Only loadForDisplay in Day mode sets it, from hasRecordsForKey.
     */
    boolean showDs = false;
    /**
     * Scratch buffer reused by formatDuration, which resets it with setLength(0) before building
     * each text.
     */
    StringBuffer sb = new StringBuffer();
    Context context;
    /**
     * Read only in Week mode, to choose between addHorizontalEntry and addVerticalEntry. It
     * defaults to Vertical.
     */
    public CalendarItem.PanelOrientation pannelOrientation = CalendarItem.PanelOrientation.Vertical;
    /**
     * Chooses which entry shape the mode-aware loaders produce. Day and Agenda build full entries
     * through addEntry, Week builds horizontal or vertical ones, and Month builds minimal month
     * entries.
     */
    CalendarItem.PanelViewType pannelViewMode;
    /**
     * When true, loadForDisplay goes through loadWithRetry instead of calling loadOrRefresh
     * directly.
     */
    boolean problemSonyPhone = false;
    /**
     * Source of provider instances and single events. loadWithRetry resets it, and loadOrRefresh
     * may ask it to prepare the calendar.
     */
    CalendarStore calSettingHelper;
    /**
     * loadOrRefresh sets this false and then true within one branch, so a caller reading it after
     * a load sees true.
     */
    public boolean isInitialised = true;
    /**
     * Passed to every EventColor.create call as the rounded-style flag.
     */
    boolean agendaStyleAppointments = false;

    /**
     * Opens the database and fixes the panel mode. The rounded style comes from settings, but
     * Agenda always forces it on and Week always forces it off; Day and Month keep the setting.
     */
    public AppointmentListBuilder(EgoTimerDatabase db, Context context, CalendarItem.PanelViewType pannelViewMode) {
        this.db = db;
        this.db.open();

        AppSettings appSettings = new AppSettings(context, this.db, null);
        agendaStyleAppointments = appSettings.isShowRoundedAppointments();
        if (pannelViewMode == CalendarItem.PanelViewType.Agenda) {
            agendaStyleAppointments = true;
        } else if (pannelViewMode == CalendarItem.PanelViewType.Week) {
            agendaStyleAppointments = false;
        }
        this.context = context;
        this.pannelViewMode = pannelViewMode;
        problemSonyPhone = appSettings.isProblematicSonyXperiaDevice();


        float px = ViewUtils.getDensity(context);
        calSettingHelper = new CalendarStore(context);
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, dpUnit is
        // (int)2.0 = 2, dpFour is (int)6.5 = 6 and dpFive is (int)8.0 = 8.
        dpUnit = (int) (px + 0.5f);
        dpFour = (int) (px * 4 + 0.5f);
        dpFive = (int) (px * 5 + 0.5f);

        // The add methods call appEntries.add without a null check, so the list must exist before
        // any of them runs.
        ensureEntryList();


    }

    /**
     * Linear scan of filterList for an exact match. A null list means nothing matches.
     */
    private boolean containsInFilter(String appId) {
        boolean contains = false;
        if (filterList != null) {
            for (String s : filterList) {
                if (s.equals(appId)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Creates the list only when it is missing, so calling this before each load keeps the entries
     * already collected.
     */
    private void ensureEntryList() {
        if (appEntries == null) {
            appEntries = new ArrayList<>();
        }
    }

    /**
     * Static reader that returns its own list and never touches appEntries. The loop starts at
     * whatever row the cursor from getHolidaysBetween is on, with no moveToFirst. A null cursor
     * yields an empty list.
     */
    public static List<ScheduledTask> loadEventRecords(EgoTimerDatabase db, long dateFrom, long dateTo) {
        List<ScheduledTask> scheduledTaskItems = new ArrayList<>();
        Cursor c = db.getHolidaysBetween(dateFrom, dateTo, false);
        if (c != null) {
            int col_title = c.getColumnIndex("title");
            int col_repeat = c.getColumnIndex("descriptor");

            int col_year = c.getColumnIndex("year");
            int col_month = c.getColumnIndex("month");
            int col_day = c.getColumnIndex("day");
            int col_startMillis = c.getColumnIndex("startMillis");
            int col_dateGT = c.getColumnIndex("dateGT");

            while (!c.isAfterLast()) {

                ScheduledTask item = new ScheduledTask();
                item.reminder = new EventColor();
                item.title = c.getString(col_title);


                item.recurrence = c.getString(col_repeat);

                String sYear = c.getString(col_year);
                String sMonth = c.getString(col_month);
                String sDay = c.getString(col_day);
                // The year, month and day columns are stored in the numeric fields interval, count
                // and offset respectively. The validity check below reads them under those names.
                item.interval = DateTimeUtils.parseIntOrZero(sYear);
                item.count = DateTimeUtils.parseIntOrZero(sMonth);
                item.offset = DateTimeUtils.parseIntOrZero(sDay);

                item.sortKey = c.getString(col_startMillis);

                item.date = c.getString(col_dateGT);

                // only keep records with a plausible month, day and year
                boolean isValid = false;
                // Example: month 12, day 31 and year 1 passes. A month of 0, a day of 32 or a year
                // of 0 each drops the row. The day is checked against 31 whatever the month.
                if (item.count >= 1 && item.count <= 12) {
                    if (item.offset>=1 && item.offset<=31) {
                        if (item.interval > 0) {
                            isValid = true;
                        }
                    }
                }

                if (isValid) {
                    scheduledTaskItems.add(item);
                }
                c.moveToNext();
            }
            c.close();
        }
        return scheduledTaskItems;
    }


    /**
     * True when getTaskEventsForDate finds at least one row for currentKey; a null cursor counts
     * as none. The cursor is closed before returning.
     */
    private boolean hasRecordsForKey() {
        Cursor c = db.getTaskEventsForDate(currentKey);
        if (c != null) {
            int count = c.getCount();
            c.close();
            return count > 0;
        }
        return false;
    }


    /**
     * An entry is filtered in when its id is in filterList or when the second argument is
     * non-empty. Callers pass the source app there, so any entry with a source is filtered in.
     * Example: id "7", absent from the list, with source "" gives false.
     */
    private boolean isFilteredIn(String appId, String calId) {
        if (containsInFilter(appId)) {
            return true;
        }
        boolean filtered = false;
        if (calId != null && calId.length() > 0) {
            filtered = true;
        }
        return filtered;
    }

    /**
     * Returns the same "task_event" text as TYPE_TASK when the database has a task event for the
     * id, otherwise an empty string.
     */
    private String taskTypeFor(String appId) {
        if (db.hasTaskEvent(appId)) {
            return "task_event";
        }
        return "";
    }

    /**
     * Runs one load. On any exception it prints the trace, resets calSettingHelper and loads once
     * more. A second failure is not caught and reaches the caller, and entries added before the
     * first failure stay in the list.
     */
    private void loadWithRetry(boolean useFallback) {
        try {
            loadOrRefresh(useFallback);
        } catch (Exception e) {
            e.printStackTrace();
            calSettingHelper.reset();
            loadOrRefresh(useFallback);
        }
    }

    /**
     * Reads rows from getNewAppointments and adds each one as a full TYPE_APPOINTMENT entry,
     * whatever the panel mode. The cursor is read from its current position without moveToFirst
     * and is closed at the end. Clamping reads currentKey, which this method does not set.
     */
    public void addAppointments(String contentValue, String from, String to) {


        loadingByKey = false;
        whichTable = "appointments";
        ensureEntryList();

        Cursor c = db.getNewAppointments(contentValue);

        while (!c.isAfterLast()) {
            String title = c.getString(c.getColumnIndex("title"));
            String typeOfTask = c.getString(c.getColumnIndex("tasktype"));
            String recordId = c.getString(c.getColumnIndex("_id"));


            String appStartDate = c.getString(c.getColumnIndex("dateGT"));
            String sStartTime = "";
            String sDateCurrent = "";
            boolean isAllDay = false;
            // a date without time of day marks an all-day appointment
            if (appStartDate.length() == 10) {
                // All-day values carry no time, so the HH:mm reformat yields the start-of-day
                // text. The pattern recorded here drives the later same-day and clamping checks.
                sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd", "HH:mm");
                sDateCurrent = "yyyy-MM-dd";
                isAllDay = true;
            } else {
                // Timed values are converted out of UTC before the HH:mm text is taken, so the
                // displayed times and the clamping both use the converted value.
                appStartDate = DateTimeUtils.convertUtcDateToPattern(appStartDate,
                        "yyyy-MM-dd HH:mm:ss");
                sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                sDateCurrent = "yyyy-MM-dd HH:mm:ss";
            }

            String appEndDate = c.getString(c.getColumnIndex("enddate"));
            String sEndTime = "";
            // The end is parsed with whichever pattern the start chose, so start and end within
            // one row must share a form.
            if (isAllDay) {
                sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd", "HH:mm");
            } else {
                appEndDate = DateTimeUtils.convertUtcDateToPattern(appEndDate, "yyyy-MM-dd HH:mm:ss");
                sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }
            String calId = c.getString(c.getColumnIndex("assoc_calendar"));
            String sourceApp = c.getString(c.getColumnIndex("googleID"));
            String sColor = c.getString(c.getColumnIndex("color"));
            // Colour is resolved from the stored colour, the source app and the associated
            // calendar id, with rounded styling controlled by agendaStyleAppointments.
            EventColor color = EventColor.create(context, db, sColor, sourceApp, calId, false, agendaStyleAppointments, dpUnit, dpFour, false);

            boolean bStart = false;
            boolean bEnd = false;


            // All-day entries are never clamped. Take a timed appointment from 22:00 to 02:00 the
            // next day, viewed on the second day: bStart holds, so the start text becomes 00:00
            // and the block begins at the top of the day.
            if (!isAllDay) {

                bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);
                bEnd = isEndClamped(appStartDate, appEndDate, sDateCurrent);

                // An end that runs past the shown day is drawn up to 23:59.
                if (bEnd) {
                    sEndTime = "23:59";
                }

                if (bStart) {
                    sStartTime = "00:00";
                }
            }


            // The record id is passed as both the entry id and the associated id. The notes,
            // attendees and source slots stay empty, so isFilteredIn depends only on filterList
            // here.
            addEntry(recordId, title, sStartTime, appStartDate, sEndTime, appEndDate, isAllDay,
                    color, bStart, bEnd, TYPE_APPOINTMENT, "", typeOfTask, "", "", recordId);

            c.moveToNext();

        }

        c.close();

    }


    /**
     * Shared reader for loadDay and loadRange. It converts each row as addAppointments does, then
     * branches on pannelViewMode. Rows are read from the cursor's current position, and the cursor
     * is closed here, so callers must not use it afterwards.
     */
    public void addEntriesFromCursor(Cursor c) {


        while (!c.isAfterLast()) {
            String title = c.getString(c.getColumnIndex("title"));
            String typeOfTask = c.getString(c.getColumnIndex("tasktype"));
            String recordId = c.getString(c.getColumnIndex("_id"));

            String appStartDate = c.getString(c.getColumnIndex("dateGT"));
            String sStartTime = "";
            String sDateCurrent = "";
            boolean isAllDay = false;
            if (appStartDate.length() == 10) {
                sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd", "HH:mm");
                sDateCurrent = "yyyy-MM-dd";
                isAllDay = true;
            } else {
                appStartDate = DateTimeUtils.convertUtcDateToPattern(appStartDate, "yyyy-MM-dd HH:mm:ss");
                sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                sDateCurrent = "yyyy-MM-dd HH:mm:ss";
            }

            String appEndDate = c.getString(c.getColumnIndex("enddate"));
            String sEndTime = "";
            if (isAllDay) {
                sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd", "HH:mm");
            } else {
                appEndDate = DateTimeUtils.convertUtcDateToPattern(appEndDate, "yyyy-MM-dd HH:mm:ss");
                sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }
            String googleId = c.getString(c.getColumnIndex("googleID"));
            // Day and Agenda get full entries with colour and both clamp flags. The time text is
            // the start time, or 00:00 when the start lies before currentKey.
            if (pannelViewMode == CalendarItem.PanelViewType.Day || pannelViewMode == CalendarItem.PanelViewType.Agenda) {
                String calId = c.getString(c.getColumnIndex("assoc_calendar"));
                String sColor = c.getString(c.getColumnIndex("color"));

                EventColor color = EventColor.create(context, db, sColor, googleId, calId, false, agendaStyleAppointments, dpUnit, dpFour, false);

                String sTitle = "";
                boolean bStart = false;
                boolean bEnd = false;

                if (!isAllDay) {

                    bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);

                    bEnd = isEndClamped(appStartDate, appEndDate, sDateCurrent);

                    if (bEnd) {
                        sEndTime = "23:59";
                    }

                    if (!bStart) {
                        sTitle = sStartTime;
                    } else {
                        sTitle = "00:00";
                    }

                } else {
                    sTitle = sStartTime;
                }

                addEntry(recordId, title, sTitle, appStartDate, sEndTime, appEndDate, isAllDay,
                        color, bStart, bEnd, TYPE_APPOINTMENT, "", typeOfTask, "", "", recordId);

            } else if (pannelViewMode == CalendarItem.PanelViewType.Week) {
                // Horizontal week entries keep the unclamped start and end times together with the
                // full dates.
                if (pannelOrientation == CalendarItem.PanelOrientation.Horizontal) {


                    String calId = c.getString(c.getColumnIndex("assoc_calendar"));

                    String sColor = c.getString(c.getColumnIndex("color"));

                    EventColor calColor = EventColor.create(context, db, sColor, googleId, calId, false, agendaStyleAppointments, dpUnit, dpFour, false);

                    addHorizontalEntry(recordId, title, sStartTime, appStartDate, sEndTime, appEndDate,
                            isAllDay, calColor, TYPE_APPOINTMENT, "", "");

                } else {
                    // Vertical week entries clamp only the start. The end time is left as stored
                    // and feeds only the duration text.
                    boolean bStart = false;
                    if (!isAllDay) {
                        bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);

                        if (bStart) {
                            sStartTime = "00:00";
                        }
                    }


                    // When the start was clamped, the appointment spans days, so formatDuration
                    // takes its day-count branch and the 00:00 text does not affect the result.
                    String duration = formatDuration(appStartDate, sStartTime, appEndDate, sEndTime, isAllDay);

                    addVerticalEntry(recordId, title, sStartTime, duration, isAllDay, bStart);
                }

            } else if (pannelViewMode == CalendarItem.PanelViewType.Month) {


                // Month entries skip colour and clamping. Only the title, start text, duration
                // text and all-day flag are kept.
                String duration = formatDuration(appStartDate, sStartTime, appEndDate, sEndTime, isAllDay);
                addMonthEntry(recordId, title, sStartTime, duration, isAllDay);

            }
            c.moveToNext();

        }

        c.close();
    }

    /**
     * Stores the given list itself, so later changes to it affect isFilteredIn for entries added
     * afterwards.
     */
    public void setFilterList(List<String> filterList) {
        this.filterList = filterList;
    }

    // true if a multi-day appointment began before the current day
    public boolean isStartClamped(String appStartDate, String appEndDate, String sDateCurrent) {

        boolean bStart = false;
        // Only multi-day spans can be clamped. A span that starts and ends on the same day returns
        // false without reading currentKey.
        if (!DateTimeUtils.isSameDayStrings(appStartDate, appEndDate, sDateCurrent)) {

            if (!DateTimeUtils.isDateOnOrAfter(currentKey, appStartDate, sDateCurrent, false)) {
                bStart = true;
            }

        }

        return bStart;
    }

    // true if a multi-day appointment goes on past the current day
    public boolean isEndClamped(String appStartDate, String appEndDate, String sDateCurrent) {

        boolean bEnd = false;
        // Same guard as isStartClamped. The end date is then compared with currentKey, with the
        // final flag set to true, where isStartClamped passes false.
        if (!DateTimeUtils.isSameDayStrings(appStartDate, appEndDate, sDateCurrent)) {

            if (DateTimeUtils.isDateOnOrAfter(currentKey, appEndDate, sDateCurrent, true)) {
                bEnd = true;
            }
        }
        return bEnd;
    }


    /**
     * Builds the fullest entry shape and appends it before filling the fields, so the entry is in
     * the list even if date parsing below fails. The aDuration argument carries start-time text
     * and lands in startTime. Some callers use the attendees slot for other ids, such as a
     * calendar id.
     */
    public void addEntry(String task_Id, String aTitle, String aDuration, String startDate, String endTime,
                         String endDateGT, boolean isAllDay, EventColor aColor, boolean hasPreviousDay,
                         boolean hasNextDay, String type, String sNote, String aTaskType, String attendees, String sourceApp, String associatedAppId) {

        Task2 ate = new Task2();
        appEntries.add(ate);

        ate.id = task_Id;
        ate.associatedId = associatedAppId;
        ate.title = aTitle;

        ate.startTime = aDuration;

        ate.startDate = startDate;
        ate.allDay = isAllDay;
        ate.endTime = endTime;
        ate.endDate = endDateGT;

        ate.reminder = aColor;
        ate.hasPreviousDay = hasPreviousDay;
        ate.type = type;
        ate.notes = sNote;
        ate.taskType = aTaskType;
        ate.showDs = showDs;


        ate.attendees = attendees;

        ate.source = DateTimeUtils.nullToEmpty(sourceApp);


        // The stored pattern is also the one used to parse both dates below; all-day entries
        // switch to the date-only pattern.
        ate.dateFormat = "yyyy-MM-dd HH:mm:ss";

        try {
            if (isAllDay) {
                ate.dateFormat = "yyyy-MM-dd";
            }


            // If either date fails to parse, the exception is printed. The year, day-of-year and
            // millis fields then keep whatever Task2 starts them with, while the entry stays in
            // the list.
            final Calendar start = DateTimeUtils.parseCalendar(startDate, ate.dateFormat, false);
            final Calendar end = DateTimeUtils.parseCalendar(endDateGT, ate.dateFormat, false);


            int iStartYear = start.get(Calendar.YEAR);
            int iStartDayOfYear = start.get(Calendar.DAY_OF_YEAR);

            int iEndYear = end.get(Calendar.YEAR);
            int iEndDayOfYear = end.get(Calendar.DAY_OF_YEAR);

            ate.startYear = iStartYear;
            ate.startDayOfYear = iStartDayOfYear;
            ate.endYear = iEndYear;
            ate.endDayOfYear = iEndDayOfYear;

            // Millis are stored as decimal strings, the same field that addRepeatEntry fills with
            // raw provider values.
            ate.startMillis = Long.toString(start.getTimeInMillis());
            ate.endMillis = Long.toString(end.getTimeInMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }


        ate.filtered = isFilteredIn(task_Id, sourceApp);


        if (type.equals(TYPE_ASSIGNED_TIME)) {

            AppController appController = new AppController(context);

            if (type.equals("goal")) {
                String breadCrumb = appController.getBreadcrumb(ate.notes, false);
                ate.breadcrumb = breadCrumb;
            }

        }
    }

    /**
     * Minimal entry for Month panels. By position, callers pass the start-time text third and the
     * duration text fourth, which end up in startTime and duration. The id doubles as
     * associatedId.
     */
    public void addMonthEntry(String task_Id, String aTitle, String aDuration, String startDate,
                              boolean isAllDay) {


        Task2 ate = new Task2();
        appEntries.add(ate);

        ate.id = task_Id;
        ate.associatedId = task_Id;
        ate.title = aTitle;
        ate.startTime = aDuration;
        ate.duration = startDate;
        ate.allDay = isAllDay;
    }


    /**
     * Entry for a later instance of a series in Day and Agenda panels. It sets no id and fills
     * startMillis and endMillis with sortKey and listKey unparsed. loadOccurrences passes the
     * provider's dtstart and dtend as those keys.
     */
    public void addRepeatEntry(String aTitle, String aDuration, String startDate, String endTime,
                               String endDateGT, boolean isAllDay, EventColor aColor, boolean hasPreviousDay,
                               boolean hasNextDay, String type, String sNote, String aTaskType, String sortKey,
                               String listKey,
                               String associatedRepeatId, String attendees, String eventType, String sourceApp) {

        Task2 ate = new Task2();
        appEntries.add(ate);

        ate.title = aTitle;
        ate.startTime = aDuration;
        ate.startDate = startDate;
        ate.allDay = isAllDay;
        ate.endTime = endTime;
        ate.endDate = endDateGT;

        ate.reminder = aColor;
        ate.hasPreviousDay = hasPreviousDay;
        ate.type = type;
        ate.notes = sNote;
        ate.taskType = aTaskType;
        ate.showDs = showDs;

        ate.filtered = false;

        ate.associatedId = associatedRepeatId;

        ate.attendees = attendees;

        ate.startMillis = sortKey;
        ate.endMillis = listKey;

        ate.eventType = eventType;

        // The calendar's touch listeners read the instance under these names.
        ate.parentId = associatedRepeatId;
        ate.sortKey = sortKey;
        ate.listName = listKey;
        ate.owner = eventType;

        ate.source = DateTimeUtils.nullToEmpty(sourceApp);

        // This replaces the earlier false: filtering checks the series id against filterList and
        // whether a source app is present.
        ate.filtered = isFilteredIn(associatedRepeatId, sourceApp);


    }

    /**
     * Vertical week entry. Like addMonthEntry, it stores the start text in startTime and the
     * duration text in duration, and it adds the flag saying the start was clamped to 00:00.
     */
    public void addVerticalEntry(String task_Id, String aTitle, String aDuration, String startDate,
                                 boolean isAllDay, boolean hasPreviousDay) {

        Task2 ate = new Task2();
        appEntries.add(ate);


        ate.id = task_Id;
        ate.associatedId = task_Id;
        ate.title = aTitle;
        ate.startTime = aDuration;
        ate.duration = startDate;
        ate.allDay = isAllDay;
        ate.hasPreviousDay = hasPreviousDay;
    }

    /**
     * Horizontal week entry with colour, full start and end dates, and parsed year, day-of-year
     * and millis. It does not compute filtered, so that field keeps the value Task2 starts it
     * with.
     */
    public void addHorizontalEntry(String task_Id, String aTitle, String aDuration, String startDate,
                                   String endTime,
                                   String endDateGT, boolean isAllDay, EventColor aColor, String type, String attendees,
                                   String sourceApp) {


        Task2 ate = new Task2();
        appEntries.add(ate);

        ate.id = task_Id;
        ate.associatedId = task_Id;
        ate.title = aTitle;

        ate.startTime = aDuration;

        ate.startDate = startDate;
        ate.allDay = isAllDay;
        ate.endTime = endTime;
        ate.endDate = endDateGT;

        ate.reminder = aColor;
        ate.type = type;
        ate.showDs = showDs;


        ate.attendees = attendees;

        ate.source = DateTimeUtils.nullToEmpty(sourceApp);

        ate.dateFormat = "yyyy-MM-dd HH:mm:ss";
        try {
            if (isAllDay) {
                ate.dateFormat = "yyyy-MM-dd";
            }


            final Calendar start = DateTimeUtils.parseCalendar(startDate, ate.dateFormat, false);
            final Calendar end = DateTimeUtils.parseCalendar(endDateGT, ate.dateFormat, false);


            int iStartYear = start.get(Calendar.YEAR);
            int iStartDayOfYear = start.get(Calendar.DAY_OF_YEAR);

            int iEndYear = end.get(Calendar.YEAR);
            int iEndDayOfYear = end.get(Calendar.DAY_OF_YEAR);

            ate.startYear = iStartYear;
            ate.startDayOfYear = iStartDayOfYear;
            ate.endYear = iEndYear;
            ate.endDayOfYear = iEndDayOfYear;

            ate.startMillis = Long.toString(start.getTimeInMillis());
            ate.endMillis = Long.toString(end.getTimeInMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Horizontal-week counterpart of addRepeatEntry, with the same fields and aliases. When
     * parsing succeeds, startMillis and endMillis are then overwritten from the parsed dates, and
     * filtered stays false.
     */
    public void addOccurrenceEntry(String aTitle, String aDuration, String startDate, String endTime,
                                   String endDateGT, boolean isAllDay, EventColor aColor, boolean hasPreviousDay,
                                   boolean hasNextDay, String type, String sNote, String aTaskType, String sortKey,
                                   String listKey,
                                   String associatedRepeatId, String attendees, String eventType, String sourceApp) {

        Task2 ate = new Task2();
        appEntries.add(ate);

        ate.title = aTitle;
        ate.startTime = aDuration;
        ate.startDate = startDate;
        ate.allDay = isAllDay;
        ate.endTime = endTime;
        ate.endDate = endDateGT;

        ate.reminder = aColor;
        ate.hasPreviousDay = hasPreviousDay;
        ate.type = type;
        ate.notes = sNote;
        ate.taskType = aTaskType;
        ate.showDs = showDs;

        ate.filtered = false;

        ate.associatedId = associatedRepeatId;

        ate.attendees = attendees;

        ate.startMillis = sortKey;
        ate.endMillis = listKey;

        ate.eventType = eventType;

        // The calendar's touch listeners read the instance under these names.
        ate.parentId = associatedRepeatId;
        ate.sortKey = sortKey;
        ate.listName = listKey;
        ate.owner = eventType;

        ate.source = DateTimeUtils.nullToEmpty(sourceApp);


        ate.dateFormat = "yyyy-MM-dd HH:mm:ss";

        try {
            if (isAllDay) {
                ate.dateFormat = "yyyy-MM-dd";
            }


            final Calendar start = DateTimeUtils.parseCalendar(startDate, ate.dateFormat, false);
            final Calendar end = DateTimeUtils.parseCalendar(endDateGT, ate.dateFormat, false);


            int iStartYear = start.get(Calendar.YEAR);
            int iStartDayOfYear = start.get(Calendar.DAY_OF_YEAR);

            int iEndYear = end.get(Calendar.YEAR);
            int iEndDayOfYear = end.get(Calendar.DAY_OF_YEAR);

            ate.startYear = iStartYear;
            ate.startDayOfYear = iStartDayOfYear;
            ate.endYear = iEndYear;
            ate.endDayOfYear = iEndDayOfYear;

            ate.startMillis = Long.toString(start.getTimeInMillis());
            ate.endMillis = Long.toString(end.getTimeInMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same day as both bounds of getAppointmentsInRange.
     */
    public void loadDay(String dayStr) {
        this.addEntriesFromCursor(db.getAppointmentsInRange(dayStr, dayStr));
    }

    public void loadRange(String fromValue, String toValue) {
        this.addEntriesFromCursor(db.getAppointmentsInRange(fromValue, toValue));
    }

    /**
     * Builds deadline items for goals in the range returned by getGoalsInDateRange, independent of
     * appEntries and the panel mode. The cursor is read from its current position and closed
     * before returning.
     */
    public List<DeadlineItem> loadDeadlines(String dtstart, String dtend) {
        List<DeadlineItem> list = new ArrayList<>();
        Cursor c = db.getGoalsInDateRange(dtstart, dtend);


        while (!c.isAfterLast()) {
            String title = c.getString(c.getColumnIndex("title"));
            String appId = c.getString(c.getColumnIndex("_id"));

            String deadline = c.getString(c.getColumnIndex("deadline"));

            DeadlineItem deadlineItem = new DeadlineItem();
            deadlineItem.deadline = deadline;
            deadlineItem.title = title;
            deadlineItem.id = appId;

            list.add(deadlineItem);


            c.moveToNext();
        }

        c.close();
        return list;
    }

    /**
     * Reads provider instances between rangeStart and rangeEnd. It returns the cursor's row count,
     * or 0 when the query returns null. Columns are read by position, so the indexes below must
     * follow the order of EventColumns.PROJECTION.
     */
    public int loadOccurrences(final boolean fallback) {

        Cursor c = calSettingHelper.queryInstances(rangeStart, rangeEnd, EventColumns.PROJECTION, true, fallback);

        int range = 0;

        if (c != null) {
            while (!c.isAfterLast()) {

                // Positions used: 0 title, 1 all-day flag, 2 calendar value used for colour, 3
                // repeat calendar, 4 event id, 5 and 6 start and end millis, 7 series start, 8
                // text passed as attendees, 9 duration, 10 source app, 11 instance id, 12 event
                // colour.
                String instanceId = c.getString(11);
                String aEventId = c.getString(4);
                String aDtStart = c.getString(5);
                String aDtEnd = c.getString(6);
                String startRepeat = c.getString(7);
                String sourceApp = c.getString(10);
                String sTitle = c.getString(0);

                String sDateCurrent = "yyyy-MM-dd HH:mm:ss";

                boolean isAllDay = DateTimeUtils.isValueOne(c.getInt(1));

                String appStartDate;
                String appEndDate;

                if (isAllDay) {
                    sDateCurrent = "yyyy-MM-dd";

                    // A one-day all-day event ends on the following date in the provider. After
                    // the minus-one step below, start and end are the same date, and the entry
                    // counts as single-day.
                    appStartDate = DateTimeUtils.formatEpochStringUtc(aDtStart, "yyyy-MM-dd");
                    // the provider's all-day end is exclusive
                    appEndDate = DateTimeUtils.addDaysToDate(-1, DateTimeUtils.formatEpochStringUtc(aDtEnd, "yyyy-MM-dd"), "yyyy-MM-dd");

                } else {
                    appStartDate = DateTimeUtils.formatEpochString(aDtStart, "yyyy-MM-dd HH:mm:ss");
                    // Only a null dtend, or a start that formatted to empty, takes the duration
                    // path. The end is then dtstart plus parseDurationMillis of column 9,
                    // formatted like the start.
                    if (aDtEnd != null && !"".equals(appStartDate)) {
                        appEndDate = DateTimeUtils.formatEpochString(aDtEnd, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        String aDuration = c.getString(9);
                        long duration = DateTimeUtils.parseDurationMillis(aDuration);

                        appEndDate = DateTimeUtils.addToNumericString(aDtStart, duration);
                        appEndDate = DateTimeUtils.formatEpochString(appEndDate, "yyyy-MM-dd HH:mm:ss");
                    }

                }

                String sStartTimeTitle = DateTimeUtils.reformatDate(appStartDate, sDateCurrent, "HH:mm");
                String sEndTimeTitle = DateTimeUtils.reformatDate(appEndDate, sDateCurrent, "HH:mm");


                // In Day and Agenda, an event colour in column 12 that is non-null replaces column
                // 2 as the colour source.
                if (pannelViewMode == CalendarItem.PanelViewType.Day || pannelViewMode == CalendarItem.PanelViewType.Agenda) {


                    String calId = c.getString(2);
                    String eventCalColor = c.getString(12);
                    if (eventCalColor != null) {
                        calId = eventCalColor;
                    }
                    EventColor colCode = EventColor.create(context, db, calId, "repeat", "", true, agendaStyleAppointments, dpUnit, dpFour, false);
                    boolean bStart = false;
                    boolean bEnd = false;

                    if (!isAllDay) {

                        bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);

                        bEnd = isEndClamped(appStartDate, appEndDate, sDateCurrent);

                        if (bEnd) {
                            sEndTimeTitle = "23:59";
                        }

                        if (bStart) {
                            sStartTimeTitle = "00:00";
                        }

                    }

                    String taskType = taskTypeFor(aEventId);

                    String initialisedAppNo = c.getString(8);
                    // the first instance of a series is shown as the appointment itself
                    if (startRepeat.equals(aDtStart) == true) {
                        // The first instance is added as an appointment keyed by the event id,
                        // with column 8 in the attendees slot and the event id also as
                        // associatedAppId.
                        addEntry(aEventId, sTitle, sStartTimeTitle, appStartDate, sEndTimeTitle, appEndDate,
                                isAllDay, colCode,
                                bStart, bEnd, TYPE_APPOINTMENT, "", taskType, initialisedAppNo, sourceApp, aEventId);
                    } else {

                        // Later instances are skipped when hasDeletedInstance reports this event
                        // and time pair. The rest become repeat entries that carry dtstart and
                        // dtend as their keys.
                        if (db.hasDeletedInstance(aEventId, aDtStart, aDtEnd) == false) {

                            String repeatCal = c.getString(3);
                            addRepeatEntry(sTitle, sStartTimeTitle, appStartDate, sEndTimeTitle, appEndDate, isAllDay, colCode,
                                    bStart, bEnd, TYPE_OCCURRENCE, "", "", aDtStart, aDtEnd, aEventId, initialisedAppNo, repeatCal, sourceApp);

                        }

                    }


                } else {

                    // Week and Month panels get a duration text computed from the times before any
                    // clamping.
                    String duration = formatDuration(appStartDate, sStartTimeTitle, appEndDate, sEndTimeTitle, isAllDay);

                    if (pannelViewMode == CalendarItem.PanelViewType.Week) {
                        if (pannelOrientation == CalendarItem.PanelOrientation.Vertical) {

                            boolean bStart = false;
                            if (!isAllDay) {
                                bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);
                                if (bStart) {
                                    sStartTimeTitle = "00:00";
                                }
                            }


                            addVerticalEntry(instanceId, sTitle, sStartTimeTitle, duration, isAllDay, bStart);
                        } else if (pannelOrientation == CalendarItem.PanelOrientation.Horizontal) {
                            String calId = c.getString(2);
                            String eventCalColor = c.getString(12);
                            // Unlike the Day branch, horizontal week takes the event colour only
                            // when it is non-empty.
                            if (DateTimeUtils.isNotEmpty(eventCalColor)) {
                                calId = eventCalColor;
                            }
                            EventColor colCode = EventColor.create(context, db, calId, "repeat", "", true, agendaStyleAppointments, dpUnit, dpFour, false);


                            String attendees = c.getString(8);
                            if (startRepeat.equals(aDtStart) == true) {

                                addHorizontalEntry(aEventId, sTitle, sStartTimeTitle, appStartDate, sEndTimeTitle, appEndDate,
                                        isAllDay, colCode, TYPE_APPOINTMENT, attendees, sourceApp);

                            } else {

                                if (db.hasDeletedInstance(aEventId, aDtStart, aDtEnd) == false) {

                                    String repeatCal = c.getString(3);
                                    addOccurrenceEntry(sTitle, sStartTimeTitle, appStartDate, sEndTimeTitle, appEndDate,
                                            isAllDay, colCode, false, false, TYPE_OCCURRENCE, "", "", aDtStart, aDtEnd, aEventId, attendees, repeatCal, sourceApp);

                                }

                            }
                        }
                    } else if (pannelViewMode == CalendarItem.PanelViewType.Month) {

                        // Month entries are keyed by instance id rather than event id, so each
                        // instance is its own entry.
                        addMonthEntry(instanceId, sTitle, sStartTimeTitle, duration, isAllDay);
                    }
                }

                c.moveToNext();
            }
            // The count covers every row read, including skipped deleted instances, so a nonzero
            // result does not mean entries were added.
            range = c.getCount();

            c.close();
        }

        return range;
    }


    /**
     * Reads the local repeat table. Unlike the other readers, it moves to the first row before
     * looping. Dates follow the same length-10 all-day rule as addEntriesFromCursor, and the
     * calendar used for colour is looked up per row through getAppointmentCalendar.
     */
    public void loadRecurringEntries(String dateFrom, String dateTo) {
        Cursor c = db.findRepeatInstances(dateFrom, dateTo);

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String aEventId = c.getString(c.getColumnIndex("_id"));
                String aCalId = c.getString(c.getColumnIndex("appointment_id"));
                String aTitle = c.getString(c.getColumnIndex("title"));

                String appStartDate = c.getString(c.getColumnIndex("dateGT"));
                String sStartTime = "";
                String sDateCurrent = "";
                boolean isAllDay = false;
                if (appStartDate.length() == 10) {

                    sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd", "HH:mm");
                    sDateCurrent = "yyyy-MM-dd";
                    isAllDay = true;

                } else {
                    appStartDate = DateTimeUtils.convertUtcDateToPattern(appStartDate, "yyyy-MM-dd HH:mm:ss");
                    sStartTime = DateTimeUtils.reformatDate(appStartDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                    sDateCurrent = "yyyy-MM-dd HH:mm:ss";
                }

                String appEndDate = c.getString(c.getColumnIndex("enddate"));
                String sEndTime = "";
                if (isAllDay) {
                    sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd", "HH:mm");
                } else {
                    appEndDate = DateTimeUtils.convertUtcDateToPattern(appEndDate, "yyyy-MM-dd HH:mm:ss");
                    sEndTime = DateTimeUtils.reformatDate(appEndDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                }

                // The duration text is computed once from unclamped times and used by the vertical
                // Week and Month branches.
                String duration = formatDuration(appStartDate, sStartTime, appEndDate, sEndTime, isAllDay);


                if (pannelViewMode == CalendarItem.PanelViewType.Day || pannelViewMode == CalendarItem.PanelViewType.Agenda) {

                    String sColor = c.getString(c.getColumnIndex("color"));
                    String calId = db.getAppointmentCalendar(aCalId);

                    EventColor colCode = EventColor.create(context, db, sColor, "repeat", calId, false, agendaStyleAppointments, dpUnit, dpFour, false);
                    boolean bStart = false;
                    boolean bEnd = false;

                    if (!isAllDay) {
                        bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);

                        bEnd = isEndClamped(appStartDate, appEndDate, sDateCurrent);

                        if (bEnd) {
                            sEndTime = "23:59";
                        }

                        if (bStart) {
                            sStartTime = "00:00";
                        }

                    }
                    // The row's _id becomes the entry id and its appointment_id goes into
                    // associatedAppId.
                    addEntry(aEventId, aTitle, sStartTime, appStartDate, sEndTime,
                            appEndDate, isAllDay, colCode, bStart, bEnd, TYPE_OCCURRENCE, "", "", "", "", aCalId);


                } else if (pannelViewMode == CalendarItem.PanelViewType.Week) {
                    if (pannelOrientation == CalendarItem.PanelOrientation.Horizontal) {

                        String sColor = c.getString(c.getColumnIndex("color"));
                        String calId = db.getAppointmentCalendar(aCalId);

                        EventColor colCode = EventColor.create(context, db, sColor, "repeat", calId, false, agendaStyleAppointments, dpUnit, dpFour, false);


                        addHorizontalEntry(aEventId, aTitle, sStartTime, appStartDate, sEndTime, appEndDate, isAllDay,
                                colCode, TYPE_OCCURRENCE, "", "");
                    } else if (pannelViewMode == CalendarItem.PanelViewType.Week) {
                        final String sStartTimeTitle;
                        boolean bStart = false;
                        if (!isAllDay) {
                            bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);
                            if (bStart) {
                                sStartTimeTitle = "00:00";
                            } else {
                                sStartTimeTitle = sStartTime;
                            }
                        } else {
                            sStartTimeTitle = sStartTime;
                        }

                        addVerticalEntry(aEventId, aTitle, sStartTimeTitle, duration, isAllDay,
                                bStart);
                    }

                } else if (pannelViewMode == CalendarItem.PanelViewType.Month) {

                    addMonthEntry(aEventId, aTitle, sStartTime, duration, isAllDay);


                }


                c.moveToNext();


            }

            c.close();

        }

    }


    /**
     * Returns a short length text. Same-day spans use the HH:mm strings: 09:15 to 09:45 is 30
     * minutes and gives "30 min" with the localised unit, while 09:00 to 11:30 is 150 minutes and
     * gives "2 h". Zero or negative differences fall into the hours branch. Spans over several
     * days use getDaysBetween on the dates.
     */
    public String formatDuration(String aStart, String aStartTime, String aEnd, String aEndTime,
                                 boolean isAllDay) {


        String sDateCurrent = "yyyy-MM-dd HH:mm:ss";
        if (isAllDay) {
            sDateCurrent = "yyyy-MM-dd";
        }

        int iDays = DateTimeUtils.getDaysBetween(aStart, aEnd, sDateCurrent);


        String sText = "";
        boolean sameDayduration = DateTimeUtils.isSameDayStrings(aStart, aEnd, sDateCurrent);

        if (sameDayduration) {
            // times are "HH:mm"; compare as minutes of the day
            int iStart = Integer.parseInt(aStartTime.substring(0, 2)) * 60 + Integer.parseInt(aStartTime.substring(3, 5));
            int iEnd = Integer.parseInt(aEndTime.substring(0, 2)) * 60 +
                    Integer.parseInt(aEndTime.substring(3, 5));
            int iDuration = iEnd - iStart;

            if (iDuration < 60 && iDuration > 0) {
                sb.setLength(0);
                sb.append(iDuration).append(" ").append(context.getString(R.string.min));

                sText = sb.toString();

            } else {
                // iDuration / 60 is integer division before floor, so 150 gives 2 and -30 gives 0.
                int iDurH2 = (int) Math.floor(iDuration / 60);
                sb.setLength(0);
                sb.append(iDurH2).append(" ").append(context.getString(R.string.h));
                sText = sb.toString();
            }


        } else {
            // Zero and one day both read as "1 d"; otherwise the count is written as is, so 3
            // gives "3 d". The day suffix is fixed text, not a resource string.
            if (iDays == 1 || iDays ==0 ) {
                sText = "1 d";
            } else {
                sb.setLength(0);
                sb.append(iDays).append(" d");
                sText = sb.toString();
            }
        }

        return sText;
    }


    /**
     * Returns the live list, not a copy, so later loads keep appending to what the caller holds.
     */
    public List<Task2> getEntries() {
        return appEntries;
    }


    /**
     * Loads one day from both sources, stored appointments first and repeat rows second, so within
     * one call single appointments come before repeats.
     */
    public void loadAll(String fromValue) {

        // add single day info
        loadDay(fromValue);
        // add recurring events
        loadRecurringEntries(fromValue, fromValue);


    }

    /**
     * Range version of loadAll, with the same source order.
     */
    public void loadAllInRange(String fromValue, String toValue) {

        // add single day info
        loadRange(fromValue, toValue);
        // add recurring events
        loadRecurringEntries(fromValue, toValue);
    }


    /**
     * Loads provider occurrences. When none come back and the calendar is not ready,
     * prepareCalendar is called. There is no second load here, so entries can appear only on a
     * later call.
     */
    public void loadOrRefresh(boolean fallback) {


        int iCursorCount = loadOccurrences(fallback);

        // nothing found: set up the calendar if it is not ready yet
        if (iCursorCount == 0) {


            if (!calSettingHelper.isCalendarReady()) {
                calSettingHelper.prepareCalendar();
            } else {

                isInitialised = false;

                isInitialised = true;
            }

        }

    }

    /**
     * Adds time blocks assigned to goals, categories or spare time. A null cursor returns at once,
     * and an empty one is closed first. Otherwise rows are read from the cursor's current
     * position.
     */
    public void loadGoalEntries(String contentValue, String dateToValue) {

        Cursor cc = db.fetchAssignedTimeByDate("all", contentValue, dateToValue);


        if (cc == null) {
            return;

        } else if (cc.getCount() <= 0) {
            cc.close();
            return;
        }

        int col_start = cc.getColumnIndex("starttime");
        int col_end = cc.getColumnIndex("endtime");


        while (!cc.isAfterLast()) {
            String pColor = cc.getString(cc.getColumnIndex("color"));

            EventColor colCode = EventColor.create(context, db, pColor, "", "", false, agendaStyleAppointments, dpUnit, dpFour, false);


            String startDate = "";
            String endDate = "";
            String startTime = "";
            String endTime = "";
            // The start column decides the form: five characters means a bare time, and anything
            // else is a full UTC date-time converted to local patterns.
            int len_start = cc.getString(col_start).length();
            String aStart = cc.getString(col_start);
            String aEnd = cc.getString(col_end);
            // a bare "HH:mm" time applies to the current date
            if (len_start == 5) {


                try {

                    // Both dates come from formatCurrentDate and both times from
                    // formatTimeOfDayUtc. If one of these throws, the remaining fields stay empty
                    // strings and the row is still added.
                    startDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);

                    endDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
                    startTime = DateTimeUtils.formatTimeOfDayUtc(aStart);
                    endTime = DateTimeUtils.formatTimeOfDayUtc(aEnd);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {

                startDate = DateTimeUtils.convertUtcDateToPattern(aStart, "yyyy-MM-dd HH:mm:ss");

                endDate = DateTimeUtils.convertUtcDateToPattern(aEnd, "yyyy-MM-dd HH:mm:ss");
                startTime = DateTimeUtils.convertUtcDateToPattern(aStart, "HH:mm");
                endTime = DateTimeUtils.convertUtcDateToPattern(aEnd, "HH:mm");

            }

            // Depending on the type column, goalID refers to a goal, a category or a spare-time
            // record. It is also passed to addEntry as the notes argument.
            String goalId = cc.getString(cc.getColumnIndex("goalID"));

            String recordId = cc.getString(cc.getColumnIndex("_id"));
            String theType = cc.getString(cc.getColumnIndex("type"));
            // Goal blocks need an existing goal row, and their title comes from the goal, not from
            // the assigned-time row.
            if (theType.equals("goal")) {
                Cursor goalCursor = db.getGoalById(goalId);
                if (goalCursor != null) {
                    if (goalCursor.getCount() > 0) {
                        String gTitle = goalCursor.getString(goalCursor.getColumnIndex("title"));
                        addEntry(recordId, gTitle, startTime, startDate, endTime,
                                endDate, false, colCode, false, false, TYPE_ASSIGNED_TIME, goalId, "", "", "", recordId);
                        // addEntry appends at the end, so the last element is the entry just
                        // added, and the breadcrumb is attached to it here.
                        appEntries.get(appEntries.size() - 1).breadcrumb = new AppController(context).getBreadcrumb(goalId, false);

                    }
                    goalCursor.close();
                }
            } else if (theType.equals("category")) {

                Cursor goalCursor = db.queryCategoryById(goalId);
                if (goalCursor != null) {
                    if (goalCursor.getCount() > 0) {
                        String gTitle = goalCursor.getString(goalCursor.getColumnIndex("title"));
                        // Categories with an empty title are skipped entirely.
                        if (DateTimeUtils.isNotEmpty(gTitle)) {

                            addEntry(recordId, gTitle, startTime, startDate, endTime,
                                    endDate, false, colCode, false, false, TYPE_ASSIGNED_TIME,
                                    goalId, "", "", "", recordId);
                        }

                    }
                    goalCursor.close();
                }

            } else if (theType.equals("mysparetime")) {
                // Spare-time blocks are added without a title check and tagged
                // TYPE_ASSIGNED_TIME_ST. Rows whose type is none of the three checked values are
                // skipped.
                String gTitle = db.getSpareTimeTitle(goalId);
                addEntry(recordId, gTitle, startTime, startDate, endTime,
                        endDate, false, colCode, false, false, TYPE_ASSIGNED_TIME_ST,
                        goalId, "", "", "", recordId);

            }


            cc.moveToNext();
        }

        cc.close();

    }

    /**
     * Main entry point for provider-backed panels. It stores the day key and the instance range
     * before loading, because loadOccurrences and the clamping checks read them. In Day mode
     * showDs is computed first, so every entry added during this load copies it.
     */
    public void loadForDisplay(String dateValue, int fromValue, int toValue, boolean fallback) {


        currentKey = dateValue;

        loadingByKey = true;

        rangeStart = fromValue;
        rangeEnd = toValue;
        whichTable = EditAppointment.APPOINTMENTS_TABLE;

        if (pannelViewMode == CalendarItem.PanelViewType.Day) {
            showDs = hasRecordsForKey();
        }

        ensureEntryList();

        if (!problemSonyPhone) {
            loadOrRefresh(fallback);
        } else {
            loadWithRetry(fallback);

        }
    }

    /**
     * Adds the provider events linked to one goal. The appointment ids are gathered and the goal
     * cursor closed before any provider query runs. Each event is then queried on its own and
     * converted as loadOccurrences converts a first instance. The day key set here drives
     * clamping.
     */
    public void loadDeadlineEntries(String goalId, String dateValue) {

        currentKey = dateValue;

        loadingByKey = true;


        whichTable = EditAppointment.APPOINTMENTS_TABLE;

        ensureEntryList();
        List<String> apps = new ArrayList<>();
        Cursor cc = db.getGoalParentsByGoal(goalId);

        while (!cc.isAfterLast()) {
            String appId = cc.getString(cc.getColumnIndex("appointment_id"));
            apps.add(appId);
            cc.moveToNext();
        }
        cc.close();

        for (String aId : apps) {
            Cursor c = calSettingHelper.queryEvent(aId);
            // Ids with no provider row are skipped, and the cursor is closed either way.
            if (c.getCount() > 0) {

                String aDtStart = c.getString(c.getColumnIndex("dtstart"));
                String aDtEnd = c.getString(c.getColumnIndex("dtend"));
                String sTitle = c.getString(c.getColumnIndex("title"));

                String sDateCurrent = "yyyy-MM-dd HH:mm:ss";

                boolean isAllDay = DateTimeUtils.isValueOne(c.getInt(c.getColumnIndex("allDay")));

                String appStartDate;
                String appEndDate;

                if (isAllDay) {
                    sDateCurrent = "yyyy-MM-dd";

                    appStartDate = DateTimeUtils.formatEpochStringUtc(aDtStart, "yyyy-MM-dd");
                    // the provider's all-day end is exclusive
                    appEndDate = DateTimeUtils.addDaysToDate(-1, DateTimeUtils.formatEpochStringUtc(aDtEnd, "yyyy-MM-dd"), "yyyy-MM-dd");

                } else {
                    appStartDate = DateTimeUtils.formatEpochString(aDtStart, "yyyy-MM-dd HH:mm:ss");
                    if (aDtEnd != null && !"".equals(appStartDate)) {
                        appEndDate = DateTimeUtils.formatEpochString(aDtEnd, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        String aDuration = c.getString(c.getColumnIndex("duration"));
                        long duration = DateTimeUtils.parseDurationMillis(aDuration);

                        appEndDate = DateTimeUtils.addToNumericString(aDtStart, duration);
                        appEndDate = DateTimeUtils.formatEpochString(appEndDate, "yyyy-MM-dd HH:mm:ss");
                    }

                }

                String sStartTimeTitle = DateTimeUtils.reformatDate(appStartDate, sDateCurrent, "HH:mm");
                String sEndTimeTitle = DateTimeUtils.reformatDate(appEndDate, sDateCurrent, "HH:mm");


                // Here the event colour wins only when it is non-empty; otherwise calendar_color
                // is used.
                String eventCalColor = c.getString(c.getColumnIndex("calendar_color"));
                String eventColor = c.getString(c.getColumnIndex("eventColor"));
                String calId = eventCalColor;
                if (DateTimeUtils.isNotEmpty(eventColor)) {
                    calId = eventColor;
                }
                EventColor colCode = EventColor.create(context, db, calId, "repeat", "", true, agendaStyleAppointments, dpUnit, dpFour, false);


                boolean bStart = false;
                boolean bEnd = false;

                if (!isAllDay) {

                    bStart = isStartClamped(appStartDate, appEndDate, sDateCurrent);

                    bEnd = isEndClamped(appStartDate, appEndDate, sDateCurrent);

                    if (bEnd) {
                        sEndTimeTitle = "23:59";
                    }

                    if (bStart) {
                        sStartTimeTitle = "00:00";
                    }


                }


                // The calendar id travels in addEntry's attendees slot. The source slot is empty,
                // so filtering depends only on filterList.
                String cId = c.getString(c.getColumnIndex("calendar_id"));
                addEntry(aId, sTitle, sStartTimeTitle, appStartDate, sEndTimeTitle, appEndDate, isAllDay, colCode,
                        bStart, bEnd, TYPE_APPOINTMENT, "", "", cId, "", aId);


            }
            c.close();
        }

    }


    /**
     * Sets the day key to contentValue and loads that single day from stored appointments and
     * repeat rows.
     */
    public void refreshForId(String contentValue) {

        currentKey = contentValue;
        loadingByKey = false;
        whichTable = "appointments";
        ensureEntryList();


        loadAll(contentValue);
    }

    /**
     * Loads a range without touching currentKey, so clamping compares against whatever day key an
     * earlier call left.
     */
    public void refreshRange(String fromValue, String toValue) {

        loadingByKey = false;
        whichTable = "appointments";
        ensureEntryList();


        loadAllInRange(fromValue, toValue);
    }


}
