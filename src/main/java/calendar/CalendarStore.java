/*
 * Turns the app's calendar operations into ContentResolver queries, inserts, updates and deletes
 * on the CalendarContract tables, so callers pass ids, strings and ContentValues instead of URIs
 * and selections. The resolver field is the only mutable state, and reset fetches it again from
 * the stored Context. A caller that gets a Cursor owns it and must close it. The helpers that
 * return a string, id or flag close their own cursors. The build methods only assemble
 * ContentValues, and writing them takes a separate insert or update call. Many public methods are
 * further names that forward to one implementation.
 */
package calendar;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.provider.CalendarContract;

import com.selnevik.egoTimer.SearchableActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Access to the device calendar (CalendarContract): calendars, events, reminders and attendees.
 * Cursors come back on their first row. The app's own calendars are those of ACCOUNT_TYPE; calls
 * that take an account name write as that account's sync adapter.
 */
public class CalendarStore {

    /**
     * Account type that marks the app's own calendars and events. Every own-calendar query and
     * every asSyncAdapter URI uses it.
     */
    public static final String ACCOUNT_TYPE = "com.selnevik.egoTimer.account";

    final Context context;
    /**
     * Not final, so reset can replace it.
     */
    ContentResolver resolver;

    public CalendarStore(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    // ---- helpers

    static Uri asSyncAdapter(Uri uri, String accountName) {
        // The provider accepts writes to sync columns such as _SYNC_ID, DIRTY and the SYNC_DATA
        // fields, and the creation of calendars, only from a caller flagged as sync adapter with a
        // matching account name and type.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE).build();
    }

    static Cursor first(Cursor c) {
        if (c != null) {
            // The result of moveToFirst is ignored, so callers check getCount before reading,
            // because an empty cursor has no first row.
            c.moveToFirst();
        }
        return c;
    }

    Cursor query(Uri uri, String[] projection, String selection, String... args) {
        // No sort order is given, so rows come in whatever order the provider returns.
        return first(resolver.query(uri, projection, selection, args, null));
    }

    Cursor eventRow(String id) {
        return query(Events.CONTENT_URI, null, Events._ID + "=?", id);
    }

    String eventString(String id, String column) {
        Cursor c = query(Events.CONTENT_URI, new String[]{column}, Events._ID + "=?", id);
        // Returns an empty string for a missing event, a null column value or a null cursor. The
        // cursor is closed whenever one was returned.
        String ret = "";
        if (c != null) {
            if (c.getCount() > 0 && c.getString(0) != null) {
                ret = c.getString(0);
            }
            c.close();
        }
        return ret;
    }

    static long firstId(Cursor c) {
        // -1 means not found. The cursor is closed here, so callers must not use it again.
        long ret = -1;
        if (c != null) {
            if (c.getCount() > 0) {
                ret = c.getLong(0);
            }
            c.close();
        }
        return ret;
    }

    long insert(Uri uri, ContentValues values) {
        Uri u = resolver.insert(uri, values);
        // parseId reads the trailing id segment of the returned row URI. A null URI, meaning the
        // insert was refused, gives -1.
        return u == null ? -1 : ContentUris.parseId(u);
    }

    static ContentValues values(String column, Object value) {
        ContentValues cv = new ContentValues();
        // Only Integer and Long keep a number type. Anything else, such as a Boolean, is stored as
        // its toString form.
        if (value == null) {
            cv.putNull(column);
        } else if (value instanceof Integer) {
            cv.put(column, (Integer) value);
        } else if (value instanceof Long) {
            cv.put(column, (Long) value);
        } else {
            cv.put(column, value.toString());
        }
        return cv;
    }

    public void reset() {
        // Fetches the resolver from the stored Context again; nothing else changes.
        resolver = context.getContentResolver();
    }

    public void reinitialize() {
        reset();
    }

    // ---- event values

    public ContentValues buildEventValues(String title, long start, long end, String calendarId) {
        ContentValues cv = new ContentValues();
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, start);
        cv.put(Events.DTEND, end);
        cv.put(Events.CALENDAR_ID, calendarId);
        // Timed events take the device's current default time zone.
        cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return cv;
    }

    public ContentValues buildEventValues(String title, long start, long end, String calendarId, int allDay) {
        ContentValues cv = buildEventValues(title, start, end, calendarId);
        // allDay is 1 for an all-day event and 0 otherwise. Only 1 switches the time zone.
        cv.put(Events.ALL_DAY, allDay);
        if (allDay == 1) {
            // The calendar provider requires all-day events to carry the UTC time zone.
            cv.put(Events.EVENT_TIMEZONE, "UTC");
        }
        return cv;
    }

    /** A copy of the source event: its rule, duration, colour and all-day flag are taken over. */
    public ContentValues buildEventValues(String title, long start, long end, String calendarId, String sourceEventId) {
        ContentValues cv = buildEventValues(title, start, end, calendarId);
        // Reads only ALL_DAY, EVENT_COLOR and EVENT_TIMEZONE from the source. The title, times and
        // calendar come from the arguments.
        Cursor c = query(Events.CONTENT_URI, new String[]{Events.ALL_DAY, Events.EVENT_COLOR, Events.EVENT_TIMEZONE},
                Events._ID + "=?", sourceEventId);
        if (c != null) {
            if (c.getCount() > 0) {
                cv.put(Events.ALL_DAY, c.getInt(0));
                // A null source colour leaves EVENT_COLOR unset rather than storing null.
                if (!c.isNull(1)) {
                    cv.put(Events.EVENT_COLOR, c.getInt(1));
                }
                if (c.getString(2) != null) {
                    cv.put(Events.EVENT_TIMEZONE, c.getString(2));
                }
            }
            c.close();
        }
        return cv;
    }

    public ContentValues buildEventValues(String title, long start, long end, String rrule, String duration, int allDay,
            String description, String calendarId) {
        // Starts from the all-day variant, so the UTC rule for all-day events applies here too.
        ContentValues cv = buildEventValues(title, start, end, calendarId, allDay);
        cv.put(Events.DESCRIPTION, description);
        // An empty or null rule or duration is left out rather than stored as an empty string.
        if (rrule != null && rrule.length() > 0) {
            cv.put(Events.RRULE, rrule);
        }
        if (duration != null && duration.length() > 0) {
            cv.put(Events.DURATION, duration);
        }
        return cv;
    }

    /** Start and end as millis strings; a repeating event keeps its duration instead of an end. */
    public ContentValues buildEventValues(String start, String end, String duration, boolean allDay, String rrule,
            String exdate, String timeZone) {
        ContentValues cv = new ContentValues();
        // start must be a numeric millis string, otherwise Long.parseLong throws
        // NumberFormatException. The same holds for end when there is no rule.
        cv.put(Events.DTSTART, Long.parseLong(start));
        cv.put(Events.ALL_DAY, allDay ? 1 : 0);
        cv.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : timeZone);
        if (rrule != null && rrule.length() > 0) {
            // The provider takes a repeating event's length from DURATION, so DTEND is cleared. A
            // single event is the reverse: RRULE and DURATION are cleared, so a former rule does
            // not linger after an update.
            cv.put(Events.RRULE, rrule);
            cv.put(Events.DURATION, duration);
            cv.putNull(Events.DTEND);
        } else {
            cv.put(Events.DTEND, Long.parseLong(end));
            cv.putNull(Events.RRULE);
            cv.putNull(Events.DURATION);
        }
        // A null exdate leaves EXDATE untouched on update, while an empty string overwrites it.
        if (exdate != null) {
            cv.put(Events.EXDATE, exdate);
        }
        return cv;
    }

    public ContentValues buildUpdateValues(String start, String end, String duration, boolean allDay, String rrule,
            String exdate, String timeZone) {
        // The same values as for an insert. Keys set to null there clear the stored columns when
        // used for an update.
        return buildEventValues(start, end, duration, allDay, rrule, exdate, timeZone);
    }

    public ContentValues buildRecurrenceValues(String rrule, String lastDate, String duration, String exdate,
            String rdate, String start, String end) {
        ContentValues cv = new ContentValues();
        // For example, rrule "FREQ=DAILY" keeps the duration and clears DTEND, while rrule ""
        // stores null for both RRULE and DURATION and writes end as DTEND.
        boolean repeats = rrule != null && rrule.length() > 0;
        cv.put(Events.RRULE, repeats ? rrule : null);
        cv.put(Events.DURATION, repeats ? duration : null);
        // An empty EXDATE or RDATE is stored as null, which clears it.
        cv.put(Events.EXDATE, exdate == null || exdate.length() == 0 ? null : exdate);
        cv.put(Events.RDATE, rdate == null || rdate.length() == 0 ? null : rdate);
        cv.put(Events.DTSTART, Long.parseLong(start));
        // A null end with no rule also clears DTEND.
        if (repeats || end == null) {
            cv.putNull(Events.DTEND);
        } else {
            cv.put(Events.DTEND, Long.parseLong(end));
        }
        // LAST_DATE is set only when given; otherwise an update keeps the stored value.
        if (lastDate != null && lastDate.length() > 0) {
            cv.put(Events.LAST_DATE, Long.parseLong(lastDate));
        }
        return cv;
    }

    public ContentValues buildEvent(String title, long start, long end, String calendarId) {
        return buildEventValues(title, start, end, calendarId);
    }

    public ContentValues buildGoogleEvent(String title, long start, long end, String calendarId, int allDay) {
        return buildEventValues(title, start, end, calendarId, allDay);
    }

    public ContentValues buildNewEventValues(String title, long start, long end, String calendarId, int allDay) {
        return buildEventValues(title, start, end, calendarId, allDay);
    }

    public ContentValues createEvent(String title, long start, long end, String calendarId, int allDay) {
        return buildEventValues(title, start, end, calendarId, allDay);
    }

    public ContentValues buildTaskEventValues(String title, long start, long end, String calendarId, String description) {
        ContentValues cv = buildEventValues(title, start, end, calendarId);
        cv.put(Events.DESCRIPTION, description);
        return cv;
    }

    public ContentValues buildColorValues(String color) {
        // color must be a decimal int string. The colour key is cleared so the colour stands alone
        // rather than naming an entry of the account's colour table.
        ContentValues cv = values(Events.EVENT_COLOR, Integer.parseInt(color));
        cv.putNull(Events.EVENT_COLOR_KEY);
        return cv;
    }

    public ContentValues buildSyncedColorValues(String colorKey) {
        return values(Events.EVENT_COLOR_KEY, colorKey);
    }

    /** The repeating event starts again at its next occurrence. */
    public ContentValues buildExdateValues(String nextStart) {
        // nextStart is a millis string. Only DTSTART changes, and the rule is kept as it is.
        return values(Events.DTSTART, Long.parseLong(nextStart));
    }

    public ContentValues buildDescriptionValues(String description) {
        return values(Events.DESCRIPTION, description);
    }

    public ContentValues buildEventDescription(String description) {
        return buildDescriptionValues(description);
    }

    /** The title the note editor returns for an event. */
    public ContentValues buildNoteValues(String title) {
        return values(Events.TITLE, title);
    }

    public ContentValues encodeNotes(String notes) {
        return buildDescriptionValues(notes);
    }

    public ContentValues buildLocationValues(String location) {
        return values(Events.EVENT_LOCATION, location);
    }

    public ContentValues buildEventLocation(String location) {
        return buildLocationValues(location);
    }

    public ContentValues encodeText(String location) {
        return buildLocationValues(location);
    }

    // ---- events

    public long insertEvent(ContentValues values, String calendarId) {
        // Overwrites any CALENDAR_ID already in values, so the argument wins. The caller's values
        // object is changed in place.
        values.put(Events.CALENDAR_ID, calendarId);
        return insert(Events.CONTENT_URI, values);
    }

    public long insertEvent(String title, long start, long end, String calendarId, int allDay) {
        return insertEvent(buildEventValues(title, start, end, calendarId, allDay), calendarId);
    }

    public long saveEvent(ContentValues values, String calendarId) {
        return insertEvent(values, calendarId);
    }

    public long saveGoogleEvent(ContentValues values, String calendarId) {
        return insertEvent(values, calendarId);
    }

    public int updateEvent(long id, ContentValues values) {
        // A plain update without sync-adapter flags. It returns the number of rows changed, 0 for
        // an unknown id.
        return resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), values, null, null);
    }

    public int saveText(long id, ContentValues values) {
        return updateEvent(id, values);
    }

    public int updateCalendarEntryDescription(long id, ContentValues values) {
        return updateEvent(id, values);
    }

    public int updateEvent(long id, ContentValues values, String accountName) {
        // Update as the account's sync adapter, needed for writes to the SYNC_DATA and _SYNC_ID
        // columns.
        return resolver.update(ContentUris.withAppendedId(asSyncAdapter(Events.CONTENT_URI, accountName), id), values, null, null);
    }

    /** A change of the app's own event, kept dirty so that the cloud sync uploads it. */
    public int updateEventWithAccount(long id, ContentValues values, String accountName) {
        // A sync-adapter update does not mark the row dirty on its own, so the flag is set here.
        // The caller's values object is changed in place.
        values.put(Events.DIRTY, 1);
        return updateEvent(id, values, accountName);
    }

    public void setEventCalendar(long eventId, long calendarId) {
        // calendarId goes in as a Long through values.
        updateEvent(eventId, values(Events.CALENDAR_ID, calendarId));
    }

    public int deleteEvent(long id) {
        return resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
    }

    public int deleteLocalEvent(long id) {
        return deleteEvent(id);
    }

    public int deleteCalendarEvent(long id) {
        return deleteEvent(id);
    }

    public int removeEvent(long id) {
        return deleteEvent(id);
    }

    public int deleteEvent(long id, String accountName) {
        // As a sync adapter the delete removes the row outright. A plain delete of a synced event
        // only flags it DELETED until its sync runs.
        return resolver.delete(ContentUris.withAppendedId(asSyncAdapter(Events.CONTENT_URI, accountName), id), null, null);
    }

    public Cursor queryEvent(String id) {
        return eventRow(id);
    }

    public Cursor queryEventById(String id) {
        return eventRow(id);
    }

    public Cursor getEvent(String id) {
        return eventRow(id);
    }

    public Cursor getEventById(String id) {
        return eventRow(id);
    }

    public Cursor findEventById(String id) {
        return eventRow(id);
    }

    public Cursor getEventCursor(String id) {
        return eventRow(id);
    }

    public Cursor findCalendarEventRow(String id) {
        return eventRow(id);
    }

    public Cursor getEvent(String calendarId, String title) {
        // Matches the title exactly, and every matching event in the calendar is returned.
        return query(Events.CONTENT_URI, null, Events.CALENDAR_ID + "=? AND " + Events.TITLE + "=?", calendarId, title);
    }

    /** The exceptions (changed or deleted single occurrences) of a repeating event. */
    public Cursor queryTasksByEvent(String eventId) {
        // Selects by ORIGINAL_ID, which exception rows set to their parent event's id. Only _ID is
        // projected.
        return query(Events.CONTENT_URI, new String[]{Events._ID}, Events.ORIGINAL_ID + "=?", eventId);
    }

    public boolean containsAppointment(String id) {
        Cursor c = eventRow(id);
        // Closes the cursor before answering, unlike the eventRow callers that keep it.
        boolean ret = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return ret;
    }

    public String getEventTitle(String id) {
        return eventString(id, Events.TITLE);
    }

    public long getEventStartMillis(String id) {
        String s = eventString(id, Events.DTSTART);
        // An empty string, from a missing event or a null DTSTART, gives 0. Any other value must
        // parse as a long.
        return s.length() == 0 ? 0 : Long.parseLong(s);
    }

    public String getEventLocation(String id) {
        return eventString(id, Events.EVENT_LOCATION);
    }

    public String readLocationText(String id) {
        return getEventLocation(id);
    }

    public String[] getDescriptionAndLocation(String id) {
        // Two separate queries. Missing values come back as empty strings.
        return new String[]{eventString(id, Events.DESCRIPTION), eventString(id, Events.EVENT_LOCATION)};
    }

    /** Title, start and end millis. */
    public String[] getEventDetails(String id) {
        return new String[]{eventString(id, Events.TITLE), eventString(id, Events.DTSTART), eventString(id, Events.DTEND)};
    }

    /** Account name and type of the event's calendar. */
    public String[] getEventKeys(long id) {
        String s = Long.toString(id);
        // ACCOUNT_NAME and ACCOUNT_TYPE can be read on the events table as columns joined from the
        // event's calendar.
        return new String[]{eventString(s, Events.ACCOUNT_NAME), eventString(s, Events.ACCOUNT_TYPE)};
    }

    /** The colours an account offers: key, colour and colour again as int. */
    public Cursor queryEventEntries(String accountName, String accountType, int colorType) {
        // Account name, account type and colour type must all match. colorType is compared as its
        // decimal string.
        return query(Colors.CONTENT_URI, new String[]{Colors.COLOR_KEY, Colors.COLOR, Colors.COLOR},
                Colors.ACCOUNT_NAME + "=? AND " + Colors.ACCOUNT_TYPE + "=? AND " + Colors.COLOR_TYPE + "=?",
                accountName, accountType, Integer.toString(colorType));
    }

    public String getEventGoogleId(String id) {
        // _SYNC_ID is the id kept by the sync adapter. It is an empty string when the event has
        // none.
        return eventString(id, Events._SYNC_ID);
    }

    public String findEventId(String id) {
        return getEventGoogleId(id);
    }

    public String findEventIdByDetails(String title, String startMillis, String endMillis) {
        // All three values must match exactly. When several rows match, the sync id of the first
        // returned row is used.
        Cursor c = query(Events.CONTENT_URI, new String[]{Events._SYNC_ID},
                Events.TITLE + "=? AND " + Events.DTSTART + "=? AND " + Events.DTEND + "=?", title, startMillis, endMillis);
        String ret = "";
        if (c != null) {
            if (c.getCount() > 0 && c.getString(0) != null) {
                ret = c.getString(0);
            }
            c.close();
        }
        return ret;
    }

    public boolean isIsoTimerEvent(String id) {
        // False for a missing event, because eventString then gives an empty string.
        return ACCOUNT_TYPE.equals(eventString(id, Events.ACCOUNT_TYPE));
    }

    public boolean supportsTaskLinks(String calendarId) {
        Cursor c = getCalendar(calendarId);
        boolean ret = false;
        if (c != null) {
            // The count is checked first because an empty cursor has no first row to read the
            // account type from.
            ret = c.getCount() > 0 && ACCOUNT_TYPE.equals(c.getString(c.getColumnIndex(Calendars.ACCOUNT_TYPE)));
            c.close();
        }
        return ret;
    }

    public String getTaskUri(String taskId) {
        // Returns the id unchanged.
        return taskId;
    }

    /** The app's own events keep their linked task in sync_data8. */
    public int linkTaskToEvent(long eventId, String taskUri, String accountName) {
        // Writes as the account's sync adapter, because SYNC_DATA columns can only be set that
        // way.
        return updateEvent(eventId, values(Events.SYNC_DATA8, taskUri), accountName);
    }

    public String getEventId(String taskId) {
        return getTaskUri(taskId);
    }

    public int updateAppointmentTime(long eventId, String taskUri, String accountName) {
        return linkTaskToEvent(eventId, taskUri, accountName);
    }

    public String getIsoTimerCloudId(String id, String accountName) {
        return getEventCloudId(id, accountName);
    }

    public int toSyncStatus(int isShared) {
        // Returns the value unchanged.
        return isShared;
    }

    /** The share state of the app's own event, in sync_data7 (1 or 2: shared). */
    public int updateIsoTimerSharing(long id, int status, String accountName) {
        return updateEvent(id, values(Events.SYNC_DATA7, status), accountName);
    }

    // ---- cloud sync of the app's own calendars (as their sync adapter)

    public ContentValues eventValues(String title, String timeZone, String startMillis, String endMillis, int allDay,
            String duration, String rrule, String exdate, String exrule, String rdate, String lastDate, long calendarId,
            String color, String location, String taskCloudId, String goalCloudId, String description, String accountName,
            String cloudId, String dateStamp, int isShared) {
        // Every column is put even when null, so updating with these values clears anything not
        // given. DIRTY=0 marks the row as matching the server. Start and end are stored as the
        // given strings.
        ContentValues cv = new ContentValues();
        cv.put(Events.TITLE, title);
        cv.put(Events.EVENT_TIMEZONE, timeZone);
        cv.put(Events.DTSTART, startMillis);
        cv.put(Events.DTEND, endMillis);
        cv.put(Events.ALL_DAY, allDay);
        cv.put(Events.DURATION, duration);
        cv.put(Events.RRULE, rrule);
        cv.put(Events.EXDATE, exdate);
        cv.put(Events.EXRULE, exrule);
        cv.put(Events.RDATE, rdate);
        cv.put(Events.LAST_DATE, lastDate);
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.EVENT_COLOR, color);
        cv.put(Events.EVENT_LOCATION, location);
        cv.put(Events.SYNC_DATA8, taskCloudId);
        cv.put(Events.SYNC_DATA9, goalCloudId);
        cv.put(Events.DESCRIPTION, description);
        cv.put(Events._SYNC_ID, cloudId);
        cv.put(Events.SYNC_DATA5, dateStamp);
        cv.put(Events.SYNC_DATA7, isShared);
        cv.put(Events.DIRTY, 0);
        return cv;
    }

    public long insertEvent(String title, String timeZone, String startMillis, String endMillis, int allDay,
            String duration, String rrule, String exdate, String exrule, String rdate, String lastDate, long calendarId,
            String color, String taskCloudId, String goalCloudId, String description, String accountName,
            String cloudId, String dateStamp, int isShared) {
        // location is passed as null, so EVENT_LOCATION is stored empty. accountName does not go
        // into the values; it only selects the sync-adapter URI.
        ContentValues cv = eventValues(title, timeZone, startMillis, endMillis, allDay, duration, rrule, exdate, exrule,
                rdate, lastDate, calendarId, color, null, taskCloudId, goalCloudId, description, accountName, cloudId,
                dateStamp, isShared);
        return insert(asSyncAdapter(Events.CONTENT_URI, accountName), cv);
    }

    public ContentValues eventSyncValues() {
        // DIRTY=0 marks the event as matching the server.
        return values(Events.DIRTY, 0);
    }

    public ContentValues eventSyncTimeValues(String timeStamp) {
        ContentValues cv = eventSyncValues();
        // SYNC_DATA5 holds the stamp, the same column that eventValues fills from dateStamp.
        cv.put(Events.SYNC_DATA5, timeStamp);
        return cv;
    }

    public ContentValues eventSyncIdValues(String syncId) {
        return values(Events._SYNC_ID, syncId);
    }

    public ContentValues calendarValues(String cloudId, String calendarDisplayName, String name, String timeZone,
            int color, String dateStamp) {
        ContentValues cv = new ContentValues();
        // For calendars, CAL_SYNC5 holds the date stamp and DIRTY=0 marks the row as matching the
        // server, as eventValues does for events.
        cv.put(Calendars._SYNC_ID, cloudId);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
        cv.put(Calendars.NAME, name);
        cv.put(Calendars.CALENDAR_TIME_ZONE, timeZone);
        cv.put(Calendars.CALENDAR_COLOR, color);
        cv.put(Calendars.CAL_SYNC5, dateStamp);
        cv.put(Calendars.DIRTY, 0);
        return cv;
    }

    public ContentValues calendarSyncValues() {
        return values(Calendars.DIRTY, 0);
    }

    public ContentValues calendarSyncTimeValues(String timeStamp) {
        ContentValues cv = calendarSyncValues();
        cv.put(Calendars.CAL_SYNC5, timeStamp);
        return cv;
    }

    public String getEventCloudId(String id, String accountName) {
        // Reads through the sync-adapter URI. The answer is an empty string when the event or its
        // sync id is missing.
        Cursor c = query(asSyncAdapter(Events.CONTENT_URI, accountName), new String[]{Events._SYNC_ID},
                Events._ID + "=?", id);
        String ret = "";
        if (c != null) {
            if (c.getCount() > 0 && c.getString(0) != null) {
                ret = c.getString(0);
            }
            c.close();
        }
        return ret;
    }

    public Cursor queryEventByCloudId(String cloudId, String accountName) {
        // Matches the cloud id only within this account and the app's account type.
        return query(asSyncAdapter(Events.CONTENT_URI, accountName), null,
                Events._SYNC_ID + "=? AND " + Events.ACCOUNT_NAME + "=? AND " + Events.ACCOUNT_TYPE + "=?",
                cloudId, accountName, ACCOUNT_TYPE);
    }

    public Cursor queryEvents(String accountName, ContentProviderClient client) {
        try {
            // Uses the sync adapter's ContentProviderClient rather than the resolver. A
            // RemoteException gives null, so callers must check for it.
            return first(client.query(asSyncAdapter(Events.CONTENT_URI, accountName), null,
                    Events.ACCOUNT_NAME + "=? AND " + Events.ACCOUNT_TYPE + "=?", new String[]{accountName, ACCOUNT_TYPE}, null));
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor queryCalendars(ContentProviderClient client, String accountName) {
        try {
            // Like queryEvents, a RemoteException gives null.
            return first(client.query(asSyncAdapter(Calendars.CONTENT_URI, accountName), null,
                    Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[]{accountName, ACCOUNT_TYPE}, null));
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor queryOwnCalendar(String accountName) {
        return query(Calendars.CONTENT_URI, null, Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                accountName, ACCOUNT_TYPE);
    }

    public Cursor queryCalendarByCloudId(String cloudId, String accountName) {
        return query(Calendars.CONTENT_URI, null, Calendars._SYNC_ID + "=? AND " + Calendars.ACCOUNT_NAME + "=? AND "
                + Calendars.ACCOUNT_TYPE + "=?", cloudId, accountName, ACCOUNT_TYPE);
    }

    public Cursor queryCalendarIdByCloudId(String cloudId, String accountName) {
        return queryCalendarByCloudId(cloudId, accountName);
    }

    /** Id, colour and time zone of one calendar. */
    public Cursor queryCalendarInfo(String calendarId, String accountName) {
        // Columns in order: 0 id, 1 colour, 2 time zone.
        return query(asSyncAdapter(Calendars.CONTENT_URI, accountName),
                new String[]{Calendars._ID, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_TIME_ZONE}, Calendars._ID + "=?", calendarId);
    }

    public Cursor queryCalendarState(String calendarId, String accountName) {
        // Column 0 is DIRTY and column 1 is DELETED.
        return query(asSyncAdapter(Calendars.CONTENT_URI, accountName), new String[]{Calendars.DIRTY, Calendars.DELETED},
                Calendars._ID + "=?", calendarId);
    }

    public long findCalendarIdByName(String name, String calendarDisplayName, String accountName) {
        // All four values must match. firstId closes the cursor and gives -1 when none does.
        return firstId(query(Calendars.CONTENT_URI, new String[]{Calendars._ID}, Calendars.NAME + "=? AND "
                + Calendars.CALENDAR_DISPLAY_NAME + "=? AND " + Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                name, calendarDisplayName, accountName, ACCOUNT_TYPE));
    }

    public long insertCalendar(String calendarDisplayName, String name, int color, String accountName, String cloudId) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, accountName);
        cv.put(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        cv.put(Calendars.NAME, name);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
        cv.put(Calendars.CALENDAR_COLOR, color);
        // Owner access together with VISIBLE and SYNC_EVENTS makes the calendar shown and
        // writable. The provider accepts a new calendar only through a sync-adapter URI, which
        // insert gets here.
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, accountName);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(Calendars._SYNC_ID, cloudId);
        return insert(asSyncAdapter(Calendars.CONTENT_URI, accountName), cv);
    }

    public long createCalendar(String name, String accountName, int color) {
        // The name serves as both name and display name, and _SYNC_ID is stored as null.
        return insertCalendar(name, name, color, accountName, null);
    }

    public int updateCalendar(long id, ContentValues values, String accountName) {
        return resolver.update(ContentUris.withAppendedId(asSyncAdapter(Calendars.CONTENT_URI, accountName), id), values, null, null);
    }

    public int deleteCalendar(long id, String accountName) {
        return resolver.delete(ContentUris.withAppendedId(asSyncAdapter(Calendars.CONTENT_URI, accountName), id), null, null);
    }

    /** Shared calendars are marked in cal_sync7, as events are in sync_data7. */
    public int markCalendarShared(long id, boolean shared) {
        // Reads the calendar's own account so that the sync-adapter URI matches it, whatever its
        // type. A missing calendar leaves both values empty.
        Cursor c = query(Calendars.CONTENT_URI, new String[]{Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE},
                Calendars._ID + "=?", Long.toString(id));
        String name = "";
        String type = "";
        if (c != null) {
            if (c.getCount() > 0) {
                name = c.getString(0);
                type = c.getString(1);
            }
            c.close();
        }
        Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, type).build();
        return resolver.update(ContentUris.withAppendedId(uri, id), values(Calendars.CAL_SYNC7, shared ? 1 : 0), null, null);
    }

    // ---- calendars

    public Cursor getCalendarCursor(boolean visibleOnly) {
        // A null selection returns every calendar.
        return query(Calendars.CONTENT_URI, null, visibleOnly ? Calendars.VISIBLE + "=1" : null);
    }

    /** The events of the app's own calendars. */
    public Cursor getCalendarCursor() {
        return query(Events.CONTENT_URI, new String[]{Events._ID}, Events.ACCOUNT_TYPE + "=?", ACCOUNT_TYPE);
    }

    /** The shown calendars that events can be written to. */
    public Cursor getWritableCursor() {
        // An access level of at least CONTRIBUTOR allows adding events. The levels are ordered
        // numbers.
        return query(Calendars.CONTENT_URI, null, Calendars.VISIBLE + "=1 AND " + Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                Integer.toString(Calendars.CAL_ACCESS_CONTRIBUTOR));
    }

    public Cursor getCalendar(String id) {
        return query(Calendars.CONTENT_URI, null, Calendars._ID + "=?", id);
    }

    public Cursor findCalendarRow(String id) {
        return getCalendar(id);
    }

    public Cursor queryCalendarInfo(String id) {
        return getCalendar(id);
    }

    public Cursor queryCalendar(String name) {
        // Matches either the internal name or the display name.
        return query(Calendars.CONTENT_URI, null, Calendars.NAME + "=? OR " + Calendars.CALENDAR_DISPLAY_NAME + "=?", name, name);
    }

    public long calendarIdFor(String name) {
        Cursor c = queryCalendar(name);
        long ret = -1;
        if (c != null) {
            if (c.getCount() > 0) {
                // The first match wins when several calendars share the name; the result is -1
                // when none does.
                ret = c.getLong(c.getColumnIndex(Calendars._ID));
            }
            c.close();
        }
        return ret;
    }

    public boolean isCalendarAvailable(String id) {
        // A null or empty id is answered without a query.
        if (id == null || id.length() == 0) {
            return false;
        }
        Cursor c = getCalendar(id);
        boolean ret = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return ret;
    }

    public void setCalendarSelected(long id, boolean selected) {
        // A plain update of VISIBLE, not made as sync adapter.
        resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, id), values(Calendars.VISIBLE, selected ? 1 : 0), null, null);
    }

    public void setCalendarEnabled(long id, boolean enabled) {
        setCalendarSelected(id, enabled);
    }

    public void selectCalendar(long id, boolean selected) {
        setCalendarSelected(id, selected);
    }

    /** Ready when the device has a calendar that events can be written to. */
    public boolean isCalendarReady() {
        Cursor c = getWritableCursor();
        boolean ret = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return ret;
    }

    /** Makes the app's own local calendar. */
    public long prepareCalendar() {
        ContentValues cv = new ContentValues();
        // The localized MyCalendar string serves as the account, calendar and owner name.
        String name = context.getString(com.selnevik.egoTimerPlus.R.string.MyCalendar);
        cv.put(Calendars.ACCOUNT_NAME, name);
        // ACCOUNT_TYPE_LOCAL marks a calendar kept only on the device. Creating it needs a
        // sync-adapter URI with that same account.
        cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(Calendars.NAME, name);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(Calendars.CALENDAR_COLOR, 0xff3f51b5);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, name);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.SYNC_EVENTS, 1);
        Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        return insert(uri, cv);
    }

    public Cursor queryCalendars(boolean visibleOnly) {
        return getCalendarCursor(visibleOnly);
    }

    public Cursor getCalendarById(String id) {
        return getCalendar(id);
    }

    /** The app's own calendars of the signed-in account. */
    public Cursor getCalendarsForAccount(String accountName) {
        return queryOwnCalendar(accountName);
    }

    public Cursor queryCalendarsForAccount(String accountName) {
        return queryOwnCalendar(accountName);
    }

    public void setCalendarVisible(long id, boolean visible) {
        setCalendarSelected(id, visible);
    }

    /** Syncs the app's own calendars of the account every given number of seconds. */
    public void scheduleSync(long seconds, String accountName) {
        // Registers with the sync framework for the app's account type and the calendar authority.
        // The empty Bundle passes no extras.
        ContentResolver.addPeriodicSync(new Account(accountName, ACCOUNT_TYPE), CalendarContract.AUTHORITY, new Bundle(), seconds);
    }

    /** A calendar name as typed: without surrounding blanks. */
    public String parseTimeString(String name) {
        return name.trim();
    }

    /** Renames the calendar. */
    public void setDefaultTime(long calendarId, String name) {
        resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), values(Calendars.CALENDAR_DISPLAY_NAME, name), null, null);
    }

    /** The opaque calendar colour for a picked colour. */
    public int getCalendarAt(int color) {
        // Forces the alpha byte to full; for example, 0x3366cc becomes 0xff3366cc.
        return 0xff000000 | color;
    }

    public void setCalendar(long calendarId, int color) {
        resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), values(Calendars.CALENDAR_COLOR, color), null, null);
    }

    public long getRowIdForEvent(long eventId, String calendarId) {
        // Returns eventId unchanged; calendarId plays no part.
        return eventId;
    }

    // ---- search

    /** Events whose column contains the text, in the chosen span from now (week, month or year). */
    Cursor search(String column, String text, SearchableActivity.FilterType filter, boolean weekStartsMonday) {
        // The text is wrapped in % for LIKE, so % or _ typed by the user also act as wildcards.
        String sel = column + " LIKE ?";
        if (filter == SearchableActivity.FilterType.All) {
            return query(Events.CONTENT_URI, null, sel, "%" + text + "%");
        }
        java.util.Calendar from = java.util.Calendar.getInstance();
        // The time fields are cleared so the span starts at local midnight.
        from.set(java.util.Calendar.HOUR_OF_DAY, 0);
        from.set(java.util.Calendar.MINUTE, 0);
        from.set(java.util.Calendar.SECOND, 0);
        from.set(java.util.Calendar.MILLISECOND, 0);
        // to starts as a copy and is set again from from in each branch, after from has moved.
        java.util.Calendar to = (java.util.Calendar) from.clone();
        if (filter == SearchableActivity.FilterType.ThisWeek) {
            // Setting DAY_OF_WEEK to the first day moves from back to the start of the current
            // week. For example, on a Wednesday with a Monday start, from becomes that Monday and
            // to becomes the next Monday.
            from.setFirstDayOfWeek(weekStartsMonday ? java.util.Calendar.MONDAY : java.util.Calendar.SUNDAY);
            from.set(java.util.Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            to.setTimeInMillis(from.getTimeInMillis());
            to.add(java.util.Calendar.DAY_OF_YEAR, 7);
        } else if (filter == SearchableActivity.FilterType.ThisMonth) {
            from.set(java.util.Calendar.DAY_OF_MONTH, 1);
            to.setTimeInMillis(from.getTimeInMillis());
            to.add(java.util.Calendar.MONTH, 1);
        } else {
            // Any filter other than All, ThisWeek and ThisMonth takes the current calendar year.
            from.set(java.util.Calendar.DAY_OF_YEAR, 1);
            to.setTimeInMillis(from.getTimeInMillis());
            to.add(java.util.Calendar.YEAR, 1);
        }
        // An event is in the span when it starts before to and ends at or after from. A repeating
        // event passes the end test through its rule, so only its first start is checked.
        return query(Events.CONTENT_URI, null, sel + " AND " + Events.DTSTART + "<? AND (" + Events.DTEND + ">=? OR "
                + Events.RRULE + " IS NOT NULL)", "%" + text + "%", Long.toString(to.getTimeInMillis()), Long.toString(from.getTimeInMillis()));
    }

    public Cursor searchEvents(String text, SearchableActivity.FilterType filter, boolean weekStartsMonday) {
        return search(Events.TITLE, text, filter, weekStartsMonday);
    }

    public Cursor searchEventDescriptions(String text, SearchableActivity.FilterType filter, boolean weekStartsMonday) {
        return search(Events.DESCRIPTION, text, filter, weekStartsMonday);
    }

    public Cursor searchEventLocations(String text, SearchableActivity.FilterType filter, boolean weekStartsMonday) {
        return search(Events.EVENT_LOCATION, text, filter, weekStartsMonday);
    }

    // ---- reminders

    public long createReminder(long eventId, int minutes) {
        ContentValues cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, minutes);
        // METHOD_ALERT is the on-device alert, and minutes counts back from the event's start.
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        return insert(Reminders.CONTENT_URI, cv);
    }

    public long addReminder(long eventId, int minutes) {
        return createReminder(eventId, minutes);
    }

    public int deleteReminder(long reminderId) {
        return resolver.delete(ContentUris.withAppendedId(Reminders.CONTENT_URI, reminderId), null, null);
    }

    public int removeReminder(long eventId, int minutes) {
        // Deletes every reminder of the event with that lead time and returns how many were
        // removed.
        return resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=? AND " + Reminders.MINUTES + "=?",
                new String[]{Long.toString(eventId), Integer.toString(minutes)});
    }

    /** Id, method and minutes of the event's reminders. */
    public Cursor getReminders(long eventId) {
        return query(Reminders.CONTENT_URI, new String[]{Reminders._ID, Reminders.METHOD, Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", Long.toString(eventId));
    }

    public Cursor queryRemindersForEvent(long eventId) {
        return getReminders(eventId);
    }

    // ---- instances in a range of Julian days

    /** Shown calendars only when visibleOnly; no repeating events when hideRepeating. Sorted by begin. */
    public Cursor queryInstances(int startDay, int endDay, String[] projection, boolean visibleOnly, boolean hideRepeating) {
        Uri.Builder b = Instances.CONTENT_BY_DAY_URI.buildUpon();
        // The start and end Julian day numbers are appended as path segments, start first.
        ContentUris.appendId(b, startDay);
        ContentUris.appendId(b, endDay);
        String sel = visibleOnly ? Instances.VISIBLE + "=1" : null;
        if (hideRepeating) {
            // An empty RRULE is treated like null, so both count as single events. For example,
            // visibleOnly and hideRepeating together give "visible=1 AND (rrule IS NULL OR
            // rrule='')".
            sel = (sel == null ? "" : sel + " AND ") + "(" + Instances.RRULE + " IS NULL OR " + Instances.RRULE + "='')";
        }
        return first(resolver.query(b.build(), projection, sel, null, Instances.BEGIN + " ASC"));
    }

    public Cursor queryEvents(int startDay, int endDay, String[] projection, boolean visibleOnly, boolean hideRepeating) {
        return queryInstances(startDay, endDay, projection, visibleOnly, hideRepeating);
    }

    public Cursor queryEventsInRange(int startDay, int endDay, String[] projection, boolean visibleOnly, boolean hideRepeating) {
        return queryInstances(startDay, endDay, projection, visibleOnly, hideRepeating);
    }

    // ---- attendees

    public List<ContactEntry> getAttendees(long eventId) {
        List<ContactEntry> list = new ArrayList<>();
        // Projects id, name and email, in that order.
        Cursor c = query(Attendees.CONTENT_URI, new String[]{Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL},
                Attendees.EVENT_ID + "=?", Long.toString(eventId));
        if (c != null) {
            // The loop begins at the first row. An empty cursor is after its last row at once, so
            // the loop body never runs.
            while (!c.isAfterLast()) {
                ContactEntry e = new ContactEntry();
                e.rowId = c.getLong(0);
                e.name = c.getString(1);
                // The title shows the name, or the email when the name is null or empty.
                e.title = c.getString(1) != null && c.getString(1).length() > 0 ? c.getString(1) : c.getString(2);
                e.email = c.getString(2);
                list.add(e);
                c.moveToNext();
            }
            c.close();
        }
        return list;
    }

    public List<ContactEntry> loadContacts(long eventId) {
        return getAttendees(eventId);
    }

    // ---- single attendees

    public int deleteAttendee(Long attendeeId) {
        // attendeeId must not be null, because it is unboxed to a long for the URI.
        return resolver.delete(ContentUris.withAppendedId(Attendees.CONTENT_URI, attendeeId), null, null);
    }

    public int removeEntry(Long attendeeId) {
        return deleteAttendee(attendeeId);
    }

    public String getAttendeeName(String attendeeId) {
        // Returns an empty string when the attendee or its name is missing.
        Cursor c = query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_NAME}, Attendees._ID + "=?", attendeeId);
        String ret = "";
        if (c != null) {
            if (c.getCount() > 0 && c.getString(0) != null) {
                ret = c.getString(0);
            }
            c.close();
        }
        return ret;
    }
}
