/*
 * Builds the agenda's day list by parsing each event's start and end dates into year and
 * day-of-year values, creating one DayItem per calendar day in a time span, then placing a copy of
 * every overlapping event into each day and attaching a matching ScheduledTask. getDaysWithEvents
 * sets the required order, parsing before attaching, because isInRange reads the fields that
 * parseDateRange fills. Events come from an AppointmentListBuilder in getEventsBetween or
 * getEventsByDateStrings, and can be ordered with two comparators that delegate to Task2.
 */
package app.agenda;

import android.content.Context;

import app.model.ScheduledTask;
import app.model.Task2;
import app.recurrence.DayItem;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgendaBuilder {

	com.selnevik.egoTimer.EgoTimerDatabase db;
	com.selnevik.egoTimer.AppController store;
	AppSettings settings;
	Context context;
	/**
	 * One buffer is passed to every DayItem that buildDays creates, so all days of one builder
	 * share it.
	 */
	StringBuffer buffer = new StringBuffer();

	boolean showAllDay = false;
    List<String> calendarIds;

    public AgendaBuilder(com.selnevik.egoTimer.EgoTimerDatabase db, com.selnevik.egoTimer.AppController store, Context context, AppSettings settings, List<String> calendarIds) {
		this.db = db;
		this.store = store;
		this.settings = settings;
		this.context = context;
        showAllDay = settings.isAmPm();
        this.calendarIds = calendarIds;
	}
	
	/**
	 * For each day, every event whose parsed range covers that day is copied into day.tasks; the
	 * copy lets updateEventFlags set per-day flags and times without touching the caller's event
	 * or the other days' copies.
	 */
	private List<DayItem> attachEventsAndCalendars(List<Task2> events, List<ScheduledTask> calendars, List<DayItem> days) {
		boolean hasCalendars = calendars != null && calendars.size() > 0;

        for (DayItem day : days) {
            for (Task2 event : events) {
                if (isInRange(event, day.year, day.dayOfYear)) {
                    Task2 task = event.copy();
                    day.tasks.add(task);
                    updateEventFlags(day, task);
				}
			}

			if (hasCalendars) {
				for (ScheduledTask calendar : calendars) {
					// If several ScheduledTasks match one day, each match overwrites the last, so
					// the final match in list order is kept.
					if (day.matches(calendar)) {
                        day.scheduled = calendar;
					}
				}
			}
		}
		return days;
	}
	
	private void prepareEvents(List<Task2> events) {
		for (Task2 event : events) {
            parseDateRange(event);
		}
	}
	
	/**
	 * Walks day by day from the start of startTime's day while still before endTime, giving each
	 * DayItem a running counter that starts at 2.
	 */
	private List<DayItem> buildDays(long startTime, long endTime) {
		List<DayItem> days = new ArrayList<DayItem>();
		Calendar walker = Calendar.getInstance();
        walker.setTimeInMillis(startTime);
        DateTimeUtils.setStartOfDay(walker);

		Calendar endAt = Calendar.getInstance();
        endAt.setTimeInMillis(endTime);
		int counter = 1;
		// The counter stops the loop after 1999 days, even if endTime lies further away.
		while (walker.before(endAt) && counter < 2000) {
			counter++;
			days.add(new DayItem(walker, counter, store, buffer));
            walker.add(Calendar.DAY_OF_YEAR, 1);
		}
		return days;
	}
	
	public static boolean isInRange(Task2 event, int year, int dayOfYear) {
		// year and day of year compared as one ordered value, so ranges may span a new year
		int day = year * 1000 + dayOfYear;
		// A day of year is at most 366, so the packed value keeps its order: day 365 of year Y
		// gives Y*1000+365, below day 1 of Y+1, which gives (Y+1)*1000+1.
		return day >= event.startHour * 1000 + event.startMinute
				&& day <= event.endHour * 1000 + event.endMinute;
	}
	
	/**
	 * Reuses the event's numeric fields: startHour and endHour receive the year, startMinute and
	 * endMinute the day of year, while sortKey and listName hold the start and end times in
	 * milliseconds as text.
	 */
	private void parseDateRange(Task2 event) {
		// A startHour of 0 marks an event as not yet parsed, so calling prepareEvents twice on the
		// same list parses it only once.
		if (event.startHour == 0) {
			try {
                event.dateFormat = event.allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                Calendar startAt = DateTimeUtils.parseCalendar(event.startDate, event.dateFormat, false);
                Calendar endAt = DateTimeUtils.parseCalendar(event.endDate, event.dateFormat, false);
				
				event.startHour = startAt.get(Calendar.YEAR);
				event.startMinute = startAt.get(Calendar.DAY_OF_YEAR);
				event.endHour = endAt.get(Calendar.YEAR);
				event.endMinute = endAt.get(Calendar.DAY_OF_YEAR);
				event.sortKey = Long.toString(startAt.getTimeInMillis());
				event.listName = Long.toString(endAt.getTimeInMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * done marks that the event covers the day's start and archived that it covers the day's end;
	 * an event that covers only the start ends within this day, so only its end time is shown, and
	 * an event that covers only the end starts within it, so only its start time is shown.
	 */
	private void updateEventFlags(DayItem dayItem, Task2 event) {
		if (isInRange(event, dayItem.startYear, dayItem.startDayOfYear))
            event.done = true;
        if (isInRange(event, dayItem.endYear, dayItem.endDayOfYear))
            event.archived = true;

        if (event.done && !event.archived) {
			Calendar endAt = Calendar.getInstance();
            endAt.setTimeInMillis(DateTimeUtils.parseLongOrZero(event.listName));
            event.endTime = DateTimeUtils.formatCalendar(endAt, "HH:mm");
        } else if (!event.done && event.archived) {
			Calendar startAt = Calendar.getInstance();
            startAt.setTimeInMillis(DateTimeUtils.parseLongOrZero(event.sortKey));
            event.startTime = DateTimeUtils.formatCalendar(startAt, "HH:mm");
        }
	}
	
	/**
	 * Mutates the passed events through prepareEvents and returns the newly built day list.
	 */
	public List<DayItem> getDaysWithEvents(long startTime, long endTime, List<Task2> events, List<ScheduledTask> calendars) {
		prepareEvents(events);
		return attachEventsAndCalendars(events, calendars, buildDays(startTime, endTime));
	}
	
	public List<Task2> getEventsBetween(long startTime, long endTime) {
		com.selnevik.egoTimer.Cal.AppointmentListBuilder builder = new com.selnevik.egoTimer.Cal.AppointmentListBuilder(db, context, com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType.Agenda);
        builder.setFilterList(calendarIds);
		// The offset is read separately at each end, so a time-zone change inside the span still
		// gives correct Julian days at both ends.
		int startOffset = DateTimeUtils.getTimeZoneOffsetSeconds(startTime);
		int endOffset = DateTimeUtils.getTimeZoneOffsetSeconds(endTime);
        builder.loadForDisplay("", DateTimeUtils.toJulianDay(startTime, startOffset), DateTimeUtils.toJulianDay(endTime, endOffset), false);
		
		Calendar startAt = Calendar.getInstance();
		Calendar endAt = Calendar.getInstance();
        startAt.setTimeInMillis(startTime);
        endAt.setTimeInMillis(endTime);
        // Goal entries are loaded from the UTC start of the first day to the end of the last day,
        // and they end up in the same entry list that is returned.
        builder.loadGoalEntries(DateTimeUtils.getUtcBeginningOfDay(startAt), DateTimeUtils.formatEndOfDay(endAt));
		
		return builder.getEntries();
	}
	
	/**
	 * The loaded entries are put in display order before they are returned.
	 */
	public List<Task2> getEventsByDateStrings(String startDate, String endDate) {
		com.selnevik.egoTimer.Cal.AppointmentListBuilder builder = new com.selnevik.egoTimer.Cal.AppointmentListBuilder(db, context, com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType.Agenda);
        builder.refreshRange(startDate, endDate);
		return sortByDisplay(builder.getEntries());
	}
	
	/**
	 * Fills the sort keys (prepareEvents), sorts in place and returns the same list.
	 */
	public List<Task2> sortByStart(List<Task2> items) {
		prepareEvents(items);
		Collections.sort(items, new EventStartComparator());
		return items;
	}
	
	public List<Task2> sortByDisplay(List<Task2> items) {
		Collections.sort(items, new EventDisplayComparator());
		return items;
	}
	
	class EventStartComparator implements Comparator<Task2> {
        @Override
        public int compare(Task2 eventA, Task2 eventB) {
            return eventA.compareTo(eventB);
        }
    }
	
	class EventDisplayComparator implements Comparator<Task2> {
        @Override
        public int compare(Task2 first, Task2 second) {
            return first.compareByDate(second);
        }
    }
}
