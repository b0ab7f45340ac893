package app.calendar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Holidays.serviceCreateHolidays;

import app.util.AppSettings;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stores the public holidays of the chosen country and region for this year and the next, in the
 * holidays table (month 1-12, dateGT "yyyy-MM-dd", startMillis the day's start).
 */
public class HolidayCreator {

    final Context context;

    public HolidayCreator(Context context) {
        this.context = context;
    }

    /** Replaces the stored holidays by those of the country and region chosen in the settings. */
    public void createHolidays() {
        AppSettings prefs = new AppSettings(context);
        EgoTimerDatabase db = new EgoTimerDatabase(context).open();
        db.deleteHolidays();
        String country = prefs.getCurrentHolidayIso();
        if (country.length() > 0) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            store(db, country, prefs.getCurrentHolidayIsoSub(), year);
            store(db, country, prefs.getCurrentHolidayIsoSub(), year + 1);
        }
    }

    static void store(EgoTimerDatabase db, String country, String region, int year) {
        for (Object[] h : CalendarProvider.holidaysOf(country, region, year)) {
            Calendar c = (Calendar) h[2];
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            String dateGT = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
            db.insertHoliday((String) h[1], (String) h[0], c.getTimeInMillis(), day, month, year, dateGT, country,
                    region == null ? "" : region, "public");
        }
    }

    /** Runs createHolidays in the background. */
    public static void updateHolidays(Context context) {
        serviceCreateHolidays.enqueueCreateHolidays(context, new Intent(context, serviceCreateHolidays.class));
    }

    /**
     * When next year has no holidays yet (a new year began), stores them for the country and
     * region of this year's holidays, read from their descriptors.
     */
    public static void update(EgoTimerDatabase db) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Cursor next = db.getHolidaysByYear(year + 1);
        boolean missing = next == null || next.getCount() == 0;
        if (next != null) {
            next.close();
        }
        Cursor now = db.getHolidaysByYear(year);
        if (missing && now != null && now.getCount() > 0) {
            String descriptor = null;
            for (boolean more = now.moveToFirst(); more; more = now.moveToNext()) {
                String d = now.getString(now.getColumnIndex("descriptor"));
                int j = d.indexOf(':');
                if (descriptor == null || (j > 0 && d.substring(0, j).indexOf('-') >= 0)) {
                    descriptor = d;
                }
            }
            int i = descriptor.indexOf(':');
            if (i > 0) {
                String[] cr = descriptor.substring(0, i).split("-", 2);
                store(db, cr[0], cr.length > 1 ? cr[1] : "", year + 1);
            }
        }
        if (now != null) {
            now.close();
        }
    }
}
