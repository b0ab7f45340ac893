/*
 * Keeps calendars, events, reminders, attendees, colours and alerts in SQLite tables joined into
 * read views, and rebuilds the instances table from the events on each Instances or alerts query.
 * It does less than the device's provider in several ways. Data lives only in memory, getType
 * gives no types, and recurrence covers only part of RFC 2445. Reading alerts by instance also
 * writes alert rows.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the device's calendar provider (CalendarContract, authority "com.android.calendar"), which
 * Robolectric lacks. Calendars, events, reminders, attendees, colours and alerts live in an in-memory SQLite
 * database; instances (Instances.CONTENT_URI/begin/end and CONTENT_BY_DAY_URI/startDay/endDay) are expanded
 * from the events for the asked range (RRULE FREQ/INTERVAL/COUNT/UNTIL/BYDAY/BYMONTHDAY/WKST, RDATE, EXDATE).
 * Calls that are not the sync adapter's mark events dirty, and delete synced events by marking them deleted.
 * CalendarAlerts.CONTENT_URI_BY_INSTANCE also holds the alerts due from the reminders of the coming month.
 * Register in the host: Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
public class CalendarProviderStandIn extends ContentProvider {

    static final String AUTHORITY = CalendarContract.AUTHORITY;
    static final long DAY = 86400000L;
    static final int JULIAN_EPOCH = 2440588;
    static final String[] TABLES = {"calendars", "events", "reminders", "attendees", "colors", "calendar_alerts"};
    static final String[] READS = {"view_calendars", "view_events", "reminders", "attendees", "colors", "view_alerts"};
    static final int INSTANCES = 100, BY_DAY = 101, BY_INSTANCE = 102;

    static final String SYNC_COLS = "_sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, mutators TEXT";
    static final String CALENDAR_COLS = "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, "
            + "calendar_color INTEGER, calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 0, "
            + "visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, calendar_location TEXT, calendar_timezone TEXT, "
            + "ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, "
            + "maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', "
            + "allowedAttendeeTypes TEXT DEFAULT '0,1,2'" + numbered(", cal_sync", " TEXT");
    static final String EVENT_COLS = "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER, "
            + "eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, "
            + "eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, "
            + "availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, "
            + "rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, "
            + "originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0, "
            + "guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, "
            + "isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, lastSynced INTEGER DEFAULT 0"
            + numbered(", sync_data", " TEXT");
    /** Columns of the event's calendar that the Events and Instances views show. */
    static final String[] CALENDAR_IN_EVENTS = {"account_name", "account_type", "calendar_color", "calendar_displayName",
            "calendar_access_level", "visible", "sync_events", "ownerAccount", "calendar_timezone", "isPrimary",
            "canOrganizerRespond", "maxReminders", "allowedReminders"};

    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    SQLiteDatabase db;

    static String numbered(String prefix, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            sb.append(prefix).append(i).append(suffix);
        }
        return sb.toString();
    }

    static List<String> names(String cols) {
        List<String> ret = new ArrayList<>();
        for (String c : cols.split(", ")) {
            ret.add(c.trim().split(" ")[0]);
        }
        return ret;
    }

    static String select(String alias, List<String> cols) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            sb.append(", ").append(alias).append('.').append(c).append(" AS ").append(c);
        }
        return sb.toString();
    }

    @Override
    public boolean onCreate() {
        for (int i = 0; i < TABLES.length; i++) {
            matcher.addURI(AUTHORITY, TABLES[i], i * 2);
            matcher.addURI(AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
        matcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        matcher.addURI(AUTHORITY, "instances/whenbyday/#/#", BY_DAY);
        matcher.addURI(AUTHORITY, "calendar_alerts/by_instance", BY_INSTANCE);
        // An in-memory database: everything stored is lost with this provider object. The device's
        // provider keeps its data in a database file.
        db = SQLiteDatabase.create(null);
        String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        db.execSQL("CREATE TABLE calendars (" + id + SYNC_COLS + ", " + CALENDAR_COLS + ")");
        db.execSQL("CREATE TABLE events (" + id + SYNC_COLS + ", " + EVENT_COLS + ")");
        db.execSQL("CREATE TABLE reminders (" + id + "event_id INTEGER, minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (" + id + "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
                + "attendeeStatus INTEGER DEFAULT 0, attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0, "
                + "attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
        db.execSQL("CREATE TABLE colors (" + id + "account_name TEXT, account_type TEXT, data TEXT, color_type INTEGER, "
                + "color_index TEXT, color INTEGER)");
        db.execSQL("CREATE TABLE calendar_alerts (" + id + "event_id INTEGER, begin INTEGER, end INTEGER, alarmTime INTEGER, "
                + "creationTime INTEGER DEFAULT 0, receivedTime INTEGER DEFAULT 0, notifyTime INTEGER DEFAULT 0, "
                + "state INTEGER DEFAULT 0, minutes INTEGER, UNIQUE (event_id, begin, alarmTime))");
        db.execSQL("CREATE TABLE instances (" + id + "event_id INTEGER, begin INTEGER, end INTEGER, startDay INTEGER, "
                + "endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
        List<String> cal = new ArrayList<>(names(SYNC_COLS + ", " + CALENDAR_COLS));
        cal.remove("isPrimary");
        db.execSQL("CREATE VIEW view_calendars AS SELECT c._id AS _id" + select("c", cal)
                + ", COALESCE(c.isPrimary, c.ownerAccount = c.account_name) AS isPrimary FROM calendars c");
        List<String> ev = names(SYNC_COLS + ", " + EVENT_COLS);
        List<String> evCal = new ArrayList<>(Arrays.asList(CALENDAR_IN_EVENTS));
        db.execSQL("CREATE VIEW view_events AS SELECT e._id AS _id" + select("e", ev) + select("c", evCal)
                + " FROM events e JOIN view_calendars c ON e.calendar_id = c._id");
        List<String> all = new ArrayList<>(ev);
        all.addAll(evCal);
        db.execSQL("CREATE VIEW view_instances AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin, i.end AS end, "
                + "i.startDay AS startDay, i.endDay AS endDay, i.startMinute AS startMinute, i.endMinute AS endMinute"
                + select("e", all) + " FROM instances i JOIN view_events e ON i.event_id = e._id");
        db.execSQL("CREATE VIEW view_alerts AS SELECT a._id AS _id, a.event_id AS event_id, a.begin AS begin, a.end AS end, "
                + "a.alarmTime AS alarmTime, a.creationTime AS creationTime, a.receivedTime AS receivedTime, "
                + "a.notifyTime AS notifyTime, a.state AS state, a.minutes AS minutes" + select("e", all)
                + " FROM calendar_alerts a JOIN view_events e ON a.event_id = e._id");
        db.execSQL("CREATE TRIGGER calendars_cleanup DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id = old._id; END");
        db.execSQL("CREATE TRIGGER events_cleanup DELETE ON events BEGIN DELETE FROM reminders WHERE event_id = old._id; "
                + "DELETE FROM attendees WHERE event_id = old._id; DELETE FROM calendar_alerts WHERE event_id = old._id; END");
        return true;
    }

    static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** The caller's selection, narrowed to the row of a /# URI. */
    static String where(Uri uri, int code, String selection) {
        String byId = code % 2 == 1 && code < INSTANCES ? "_id=?" : null;
        if (byId == null || selection == null || selection.length() == 0) {
            return byId != null ? byId : selection;
        }
        return byId + " AND (" + selection + ")";
    }

    static String[] args(Uri uri, int code, String[] args) {
        if (code % 2 == 0 || code >= INSTANCES) {
            return args;
        }
        List<String> ret = new ArrayList<>();
        ret.add(uri.getLastPathSegment());
        if (args != null) {
            ret.addAll(Arrays.asList(args));
        }
        return ret.toArray(new String[0]);
    }

    int code(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = code(uri);
        if (code == INSTANCES || code == BY_DAY) {
            List<String> seg = uri.getPathSegments();
            long first = Long.parseLong(seg.get(2));
            long last = Long.parseLong(seg.get(3));
            String range = code == BY_DAY ? "startDay<=? AND endDay>=?" : "begin<=? AND end>=?";
            String sel = selection == null || selection.length() == 0 ? range : range + " AND (" + selection + ")";
            List<String> args = new ArrayList<>(Arrays.asList(Long.toString(last), Long.toString(first)));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            synchronized (this) {
                if (code == BY_DAY) {
                    expand(dayStart(first) - DAY, dayStart(last + 1) + DAY);
                } else {
                    expand(first, last);
                }
                Cursor c = db.query("view_instances", projection, sel, args.toArray(new String[0]), null, null, sortOrder);
                c.getCount();
                return c;
            }
        }
        if (code == BY_INSTANCE) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                expand(now - DAY, now + 31 * DAY);
                // Reading this URI writes an alert row for each reminder of each instance from one
                // day back to 31 days ahead; rows already there are ignored. On the device,
                // reading alerts does not create them; its alarm scheduling does.
                db.execSQL("INSERT OR IGNORE INTO calendar_alerts (event_id, begin, end, alarmTime, minutes, creationTime) "
                        + "SELECT i.event_id, i.begin, i.end, i.begin - r.minutes * 60000, r.minutes, ? FROM instances i "
                        + "JOIN reminders r ON r.event_id = i.event_id", new Object[]{now});
            }
            return db.query("view_alerts", projection, selection, selectionArgs, "event_id, begin", null,
                    sortOrder == null ? "begin ASC" : sortOrder);
        }
        return db.query(READS[code / 2], projection, where(uri, code, selection), args(uri, code, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub. The device's provider gives a MIME type for each
        // URI it knows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = code(uri);
        if (code >= INSTANCES) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        ContentValues cv = dirty(uri, code, code / 2 == 1, values);
        long id = db.insert(TABLES[code / 2], null, cv);
        if (id < 0) {
            return null;
        }
        if (code / 2 == 1 && cv.containsKey(CalendarContract.Events.EVENT_COLOR_KEY)) {
            colorFromKey("_id=?", new String[]{Long.toString(id)});
        }
        changed();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = code(uri);
        if (code >= INSTANCES) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        ContentValues cv = dirty(uri, code, code / 2 <= 1, values);
        String sel = rows(uri, code, selection);
        String[] args = args(uri, code, selectionArgs);
        int n = db.update(TABLES[code / 2], cv, sel, args);
        if (code / 2 == 1 && cv.containsKey(CalendarContract.Events.EVENT_COLOR_KEY)) {
            colorFromKey(sel, args);
        }
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = code(uri);
        if (code >= INSTANCES) {
            throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        String sel = rows(uri, code, selection);
        String[] args = args(uri, code, selectionArgs);
        int n;
        if (code / 2 == 1 && !isSyncAdapter(uri)) {
            n = db.delete("events", "_sync_id IS NULL AND " + sel, args);
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.DELETED, 1);
            cv.put(CalendarContract.Events.DIRTY, 1);
            n += db.update("events", cv, sel, args);
        } else {
            n = db.delete(TABLES[code / 2], sel, args);
        }
        changed();
        return n;
    }

    /** Changes that are not the sync adapter's mark events (and updated calendars) dirty, as the device's provider does. */
    static ContentValues dirty(Uri uri, int code, boolean marks, ContentValues values) {
        ContentValues cv = new ContentValues(values);
        if (marks && !isSyncAdapter(uri) && !cv.containsKey(CalendarContract.Events.DIRTY)) {
            cv.put(CalendarContract.Events.DIRTY, 1);
        }
        return cv;
    }

    /** The rows of the table that the selection picks in its readable view (which may name joined columns). */
    static String rows(Uri uri, int code, String selection) {
        String sel = where(uri, code, selection);
        return "_id IN (SELECT _id FROM " + READS[code / 2] + (sel == null || sel.length() == 0 ? "" : " WHERE " + sel) + ")";
    }

    /** An event colour given by key takes the colour of that key in its account's event colours. */
    void colorFromKey(String selection, String[] args) {
        db.execSQL("UPDATE events SET eventColor = COALESCE((SELECT co.color FROM colors co JOIN calendars c "
                + "ON co.account_name = c.account_name AND co.account_type = c.account_type WHERE c._id = events.calendar_id "
                + "AND co.color_type = 1 AND co.color_index = events.eventColor_index), eventColor) "
                + "WHERE eventColor_index IS NOT NULL AND " + selection, args == null ? new Object[0] : args);
    }

    void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    // ---- instances

    static ZoneId zone(String id) {
        return id == null || id.length() == 0 ? TimeZone.getDefault().toZoneId() : TimeZone.getTimeZone(id).toZoneId();
    }

    /** Local midnight starting the Julian day. */
    static long dayStart(long julianDay) {
        return LocalDate.ofEpochDay(julianDay - JULIAN_EPOCH).atStartOfDay(zone(null)).toInstant().toEpochMilli();
    }

    /** Fills the instances table with the instances of the events that overlap [from, to]. */
    void expand(long from, long to) {
        db.delete("instances", null, null);
        // EXRULE is stored but never read here, so it removes no instances. The device's provider
        // applies it along with EXDATE.
        Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, eventTimezone, rrule, rdate, exdate FROM events "
                + "WHERE deleted = 0 AND dtstart IS NOT NULL AND dtstart <= ?", new String[]{Long.toString(to)});
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            while (c.moveToNext()) {
                long start = c.getLong(1);
                boolean allDay = c.getInt(4) != 0;
                boolean repeats = !c.isNull(6) && c.getString(6).length() > 0;
                ZoneId z = allDay ? ZoneOffset.UTC : zone(c.getString(5));
                long length = !repeats && !c.isNull(2) ? c.getLong(2) - start : duration(c.getString(3), c.isNull(2) ? -1 : c.getLong(2) - start);
                if (length < 0) {
                    length = allDay ? DAY : 0;
                }
                for (long begin : starts(start, repeats ? c.getString(6) : null, c.getString(7), c.getString(8), z, to)) {
                    long end = begin + length;
                    if (end < from) {
                        continue;
                    }
                    ZonedDateTime b = Instant.ofEpochMilli(begin).atZone(allDay ? z : zone(null));
                    ZonedDateTime e = Instant.ofEpochMilli(end).atZone(allDay ? z : zone(null));
                    int startDay = (int) b.toLocalDate().toEpochDay() + JULIAN_EPOCH;
                    int endDay = (int) e.toLocalDate().toEpochDay() + JULIAN_EPOCH;
                    int endMinute = e.getHour() * 60 + e.getMinute();
                    if (endMinute == 0 && endDay > startDay) {
                        endMinute = 24 * 60;
                        endDay--;
                    }
                    cv.put("event_id", c.getLong(0));
                    cv.put("begin", begin);
                    cv.put("end", end);
                    cv.put("startDay", startDay);
                    cv.put("endDay", endDay);
                    cv.put("startMinute", b.getHour() * 60 + b.getMinute());
                    cv.put("endMinute", endMinute);
                    db.insert("instances", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            c.close();
        }
    }

    /** RFC 2445 duration (P1D, PT1H30M, P3600S, -P15M) in millis, or fallback. */
    static long duration(String s, long fallback) {
        Matcher m = s == null ? null
                : Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(s.trim());
        if (m == null || !m.matches()) {
            return fallback;
        }
        long[] unit = {7 * DAY, DAY, 3600000L, 60000L, 1000L};
        long ms = 0;
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 2) != null) {
                ms += Long.parseLong(m.group(i + 2)) * unit[i];
            }
        }
        return "-".equals(m.group(1)) ? -ms : ms;
    }

    /** The starts of an event up to the given time: its rule's and RDATE's, without EXDATE's. */
    static TreeSet<Long> starts(long dtstart, String rrule, String rdate, String exdate, ZoneId z, long to) {
        TreeSet<Long> out = new TreeSet<>();
        if (rrule == null) {
            out.add(dtstart);
        } else {
            expandRule(dtstart, rrule, z, to, out);
        }
        out.addAll(dates(rdate, z));
        out.removeAll(dates(exdate, z));
        return out;
    }

    /**
     * Rule parts other than FREQ, INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY and WKST, such as
     * BYMONTH or BYSETPOS, are ignored. BYDAY and BYMONTHDAY only take effect for WEEKLY and
     * MONTHLY. The device's provider honours all of these.
     */
    static void expandRule(long dtstart, String rrule, ZoneId z, long to, TreeSet<Long> out) {
        Map<String, String> r = new HashMap<>();
        for (String part : rrule.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                r.put(kv[0].trim().toUpperCase(), kv[1].trim().toUpperCase());
            }
        }
        String freq = r.get("FREQ");
        int interval = r.containsKey("INTERVAL") ? Math.max(1, Integer.parseInt(r.get("INTERVAL"))) : 1;
        int count = r.containsKey("COUNT") ? Integer.parseInt(r.get("COUNT")) : -1;
        long until = r.containsKey("UNTIL") ? until(r.get("UNTIL"), z) : Long.MAX_VALUE;
        List<String> byDay = r.containsKey("BYDAY") ? Arrays.asList(r.get("BYDAY").split(",")) : new ArrayList<String>();
        List<Integer> byMonthDay = new ArrayList<>();
        if (r.containsKey("BYMONTHDAY")) {
            for (String d : r.get("BYMONTHDAY").split(",")) {
                byMonthDay.add(Integer.parseInt(d.trim()));
            }
        }
        DayOfWeek weekStart = r.containsKey("WKST") ? dayOfWeek(r.get("WKST")) : DayOfWeek.MONDAY;
        ZonedDateTime first = Instant.ofEpochMilli(dtstart).atZone(z);
        LocalDate d0 = first.toLocalDate();
        LocalTime time = first.toLocalTime();
        int n = 0;
        for (long k = 0; ; k++) {
            LocalDate periodStart;
            List<LocalDate> days = new ArrayList<>();
            if ("DAILY".equals(freq)) {
                periodStart = d0.plusDays(k * interval);
                days.add(periodStart);
            } else if ("WEEKLY".equals(freq)) {
                periodStart = d0.with(TemporalAdjusters.previousOrSame(weekStart)).plusWeeks(k * interval);
                for (int i = 0; i < 7; i++) {
                    LocalDate d = periodStart.plusDays(i);
                    if (byDay.isEmpty() ? d.getDayOfWeek() == d0.getDayOfWeek() : byDay.contains(dayCode(d.getDayOfWeek()))) {
                        days.add(d);
                    }
                }
            } else if ("MONTHLY".equals(freq)) {
                YearMonth m = YearMonth.from(d0).plusMonths(k * interval);
                periodStart = m.atDay(1);
                days.addAll(monthDays(m, byDay, byMonthDay, d0.getDayOfMonth()));
            } else if ("YEARLY".equals(freq)) {
                int y = (int) (d0.getYear() + k * interval);
                periodStart = LocalDate.of(y, 1, 1);
                if (d0.getMonthValue() != 2 || d0.getDayOfMonth() != 29 || Year.isLeap(y)) {
                    days.add(LocalDate.of(y, d0.getMonth(), d0.getDayOfMonth()));
                }
            } else {
                // Any other FREQ, including HOURLY, MINUTELY and SECONDLY, gives only the first
                // start. The device's provider repeats the event at that frequency.
                out.add(dtstart);
                return;
            }
            if (ZonedDateTime.of(periodStart, LocalTime.MIN, z).toInstant().toEpochMilli() > Math.min(to, until)) {
                return;
            }
            for (LocalDate d : days) {
                long ms = ZonedDateTime.of(d, time, z).toInstant().toEpochMilli();
                if (ms < dtstart) {
                    continue;
                }
                if (ms > until || ms > to || (count >= 0 && n >= count)) {
                    return;
                }
                n++;
                out.add(ms);
            }
        }
    }

    /** The days of a month that BYDAY (2TU, -1FR, MO) or BYMONTHDAY (15, -1) name, else the start's day of month. */
    static List<LocalDate> monthDays(YearMonth m, List<String> byDay, List<Integer> byMonthDay, int dayOfMonth) {
        TreeSet<LocalDate> s = new TreeSet<>();
        for (String b : byDay) {
            b = b.trim();
            DayOfWeek w = dayOfWeek(b.substring(b.length() - 2));
            List<LocalDate> all = new ArrayList<>();
            for (LocalDate d = m.atDay(1); !d.isAfter(m.atEndOfMonth()); d = d.plusDays(1)) {
                if (d.getDayOfWeek() == w) {
                    all.add(d);
                }
            }
            String ord = b.substring(0, b.length() - 2).replace("+", "");
            if (ord.length() == 0) {
                s.addAll(all);
            } else {
                int i = Integer.parseInt(ord);
                int index = i > 0 ? i - 1 : all.size() + i;
                if (index >= 0 && index < all.size()) {
                    s.add(all.get(index));
                }
            }
        }
        for (int v : byMonthDay) {
            int day = v > 0 ? v : m.lengthOfMonth() + v + 1;
            if (day >= 1 && day <= m.lengthOfMonth()) {
                s.add(m.atDay(day));
            }
        }
        if (byDay.isEmpty() && byMonthDay.isEmpty() && dayOfMonth <= m.lengthOfMonth()) {
            s.add(m.atDay(dayOfMonth));
        }
        return new ArrayList<>(s);
    }

    static final String[] DAY_CODES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    static String dayCode(DayOfWeek d) {
        return DAY_CODES[d.getValue() - 1];
    }

    static DayOfWeek dayOfWeek(String code) {
        return DayOfWeek.of(Arrays.asList(DAY_CODES).indexOf(code) + 1);
    }

    /** UNTIL: a UTC time (…Z), a local time, or a date (through its end). */
    static long until(String s, ZoneId z) {
        if (s.length() == 8) {
            return parse(s, z) + DAY - 1;
        }
        return parse(s, z);
    }

    static long parse(String s, ZoneId z) {
        s = s.trim();
        if (s.length() == 8) {
            return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(z).toInstant().toEpochMilli();
        }
        LocalDateTime t = LocalDateTime.parse(s.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
        return t.atZone(s.endsWith("Z") ? ZoneOffset.UTC : z).toInstant().toEpochMilli();
    }

    /** An RDATE/EXDATE list: "[TZID=]zone;" then comma-separated dates or times. */
    static List<Long> dates(String list, ZoneId z) {
        List<Long> ret = new ArrayList<>();
        if (list == null || list.trim().length() == 0) {
            return ret;
        }
        int semi = list.indexOf(';');
        if (semi >= 0) {
            z = zone(list.substring(0, semi).replace("TZID=", ""));
            list = list.substring(semi + 1);
        }
        for (String s : list.split(",")) {
            if (s.trim().length() >= 8) {
                ret.add(parse(s, z));
            }
        }
        return ret;
    }
}
