package app.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * Reads the device's calendars from the calendar provider. Cursors come back on their first row;
 * null when the provider cannot be read (no permission).
 */
public class CalendarProviderHelper {

    private static final String[] COLUMNS = { CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.VISIBLE };

    Context context;

    public CalendarProviderHelper(Context context) {
        this.context = context;
    }

    public Cursor getPrimaryCalendarCursor() {
        return query(CalendarContract.Calendars.IS_PRIMARY + "=?", new String[] { "1" });
    }

    /** With visibleOnly, only calendars shown in the device's calendar. */
    public Cursor getCalendarsCursor(boolean visibleOnly) {
        return visibleOnly ? query(CalendarContract.Calendars.VISIBLE + "=?", new String[] { "1" }) : query(null, null);
    }

    private Cursor query(String selection, String[] args) {
        try {
            Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, COLUMNS, selection,
                    args, null);
            if (c != null) {
                c.moveToFirst();
            }
            return c;
        } catch (SecurityException e) {
            return null;
        }
    }
}
