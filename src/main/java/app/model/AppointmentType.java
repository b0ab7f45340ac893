/*
 * Holds one reminder as public fields, plus string constants that name appointment and reminder
 * kinds. The three constructors fill different subsets of the fields. Any field a constructor
 * leaves unset keeps Java's default of 0 or null.
 */
package app.model;

/**
 * One reminder of an appointment, and the kinds of appointments and reminders (stored as text).
 */
public class AppointmentType {

    public static final String APPOINTMENT = "appointment";
    public static final String REPEATING = "repeating";
    public static final String CALENDAR = "calendar";
    public static final String ADDED = "added";
    public static final String DEFAULT = "default";
    public static final String TYPE_APPOINTMENT = "appointment";
    public static final String TYPE_NOTIFICATION = "appointment";
    public static final String TYPE_POPUP = "popup";
    public static final String SOURCE_APPOINTMENT = "source_appointment";

    public int reminderMinutes;
    public int minutes;
    public int reminderId;
    public int sourceId;
    public long timeMillis;
    public long calendarEventId;
    public String key;
    public String rowId;
    public String type;
    public String owner;
    public String parentId;
    public String calendarReminderId;

    public AppointmentType(int minutes, int reminderId, String key, String rowId, long timeMillis, String type,
            String owner, String parentId) {
        // Reuses the seven-argument constructor with no calendar reminder id, then adds the owner
        // and parent id.
        this(minutes, reminderId, key, rowId, timeMillis, type, (String) null);
        this.owner = owner;
        this.parentId = parentId;
    }

    public AppointmentType(int minutes, int reminderId, String key, String rowId, long timeMillis, String type,
            String calendarReminderId) {
        this.minutes = minutes;
        // Both fields start with the same value in each constructor.
        this.reminderMinutes = minutes;
        this.reminderId = reminderId;
        this.key = key;
        this.rowId = rowId;
        this.timeMillis = timeMillis;
        this.type = type;
        this.calendarReminderId = calendarReminderId;
    }

    /** A reminder of the device calendar: its minutes, method and row id. */
    public AppointmentType(int minutes, int method, long calendarReminderRowId) {
        this.minutes = minutes;
        this.reminderMinutes = minutes;
        // The method is stored twice, as reminderId and sourceId, and the row id goes into
        // calendarEventId. key, rowId and type stay null.
        this.reminderId = method;
        this.sourceId = method;
        this.calendarEventId = calendarReminderRowId;
    }
}
