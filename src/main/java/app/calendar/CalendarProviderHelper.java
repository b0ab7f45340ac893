package app.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

/** Finds the device calendar that new events go to by default. */
public class CalendarProviderHelper {

    final Context context;

    public CalendarProviderHelper(Context context) {
        this.context = context;
    }

    /** All calendars, or only the shown ones. */
    public Cursor getCalendarsCursor(boolean visibleOnly) {
        Cursor c = context.getContentResolver().query(Calendars.CONTENT_URI, null,
                visibleOnly ? Calendars.VISIBLE + "=1" : null, null, Calendars._ID + " ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /** The primary calendar, or else the first shown one; the cursor is on its row (or empty). */
    public Cursor getPrimaryCalendarCursor() {
        Cursor c = context.getContentResolver().query(Calendars.CONTENT_URI, null, Calendars.IS_PRIMARY + "=1", null, null);
        if (c != null && c.getCount() == 0) {
            c.close();
            c = context.getContentResolver().query(Calendars.CONTENT_URI, null, Calendars.VISIBLE + "=1", null,
                    Calendars._ID + " ASC");
        }
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
}
