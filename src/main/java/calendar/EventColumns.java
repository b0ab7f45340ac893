package calendar;

import android.provider.CalendarContract.Instances;

/** Column lists of the calendar queries; callers read the columns by position. */
public class EventColumns {

    /** Instances: 0 title, 1 all-day, 2 calendar colour, 3 calendar id, 4 event id, 5 begin, 6 end,
     * 7 dtstart, 8 has attendees, 9 duration, 10 source app, 11 instance id, 12 event colour. */
    public static final String[] PROJECTION = {Instances.TITLE, Instances.ALL_DAY, Instances.CALENDAR_COLOR,
            Instances.CALENDAR_ID, Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.DTSTART,
            Instances.HAS_ATTENDEE_DATA, Instances.DURATION, Instances.CUSTOM_APP_PACKAGE, Instances._ID,
            Instances.EVENT_COLOR};

    /** For the export: 0 event id, 1 all-day, 5 begin, 6 end, 9 duration, 10 title. */
    public static final String[] columns = {Instances.EVENT_ID, Instances.ALL_DAY, Instances.CALENDAR_ID,
            Instances.CALENDAR_COLOR, Instances.EVENT_COLOR, Instances.BEGIN, Instances.END, Instances.RRULE,
            Instances.EVENT_LOCATION, Instances.DURATION, Instances.TITLE, Instances.DESCRIPTION};
}
