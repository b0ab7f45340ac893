/*
 * Computes the dates of public holidays from a static table and maps between country codes,
 * display names and region codes. Lookups go through find, which matches a row by country and
 * region. holidaysOf reads the country row and, if a region is given, that region's row, and turns
 * each triple's rule into a Calendar with dateOf. dateOf uses easter for rules counted from Easter
 * Sunday. The name and code lookups scan the table in order and return "" when nothing matches.
 */
package app.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The public holidays the app knows, by country (ISO code) and region. A rule is "MM-dd" (a fixed
 * date), "E+n" (n days after Easter Sunday) or "MM/n/d" (the n-th weekday d of the month, d as in
 * Calendar.DAY_OF_WEEK, n = -1 for the last). A holiday's descriptor is "country[-region]:key".
 */
public class CalendarProvider {

    /** country, region ("" for the whole country), region name, then key=rule=name triples. */
    static final String[][] HOLIDAYS = {
            {"US", "", "", "new_year", "01-01", "New Year's Day", "mlk", "01/3/2", "Martin Luther King Jr. Day",
                    "presidents", "02/3/2", "Presidents' Day", "memorial", "05/-1/2", "Memorial Day",
                    "independence", "07-04", "Independence Day", "labor", "09/1/2", "Labor Day",
                    "thanksgiving", "11/4/5", "Thanksgiving Day", "christmas", "12-25", "Christmas Day"},
            {"GB", "", "", "new_year", "01-01", "New Year's Day", "good_friday", "E-2", "Good Friday",
                    "easter_monday", "E+1", "Easter Monday", "early_may", "05/1/2", "Early May Bank Holiday",
                    "spring", "05/-1/2", "Spring Bank Holiday", "summer", "08/-1/2", "Summer Bank Holiday",
                    "christmas", "12-25", "Christmas Day", "boxing", "12-26", "Boxing Day"},
            {"DE", "", "", "new_year", "01-01", "Neujahr", "good_friday", "E-2", "Karfreitag",
                    "easter_monday", "E+1", "Ostermontag", "labour", "05-01", "Tag der Arbeit",
                    "ascension", "E+39", "Christi Himmelfahrt", "whit_monday", "E+50", "Pfingstmontag",
                    "unity", "10-03", "Tag der Deutschen Einheit", "christmas", "12-25", "1. Weihnachtstag",
                    "boxing", "12-26", "2. Weihnachtstag"},
            {"DE", "BY", "Bayern", "epiphany", "01-06", "Heilige Drei Könige", "corpus_christi", "E+60", "Fronleichnam",
                    "assumption", "08-15", "Mariä Himmelfahrt", "all_saints", "11-01", "Allerheiligen"},
            {"DE", "BW", "Baden-Württemberg", "epiphany", "01-06", "Heilige Drei Könige", "corpus_christi", "E+60",
                    "Fronleichnam", "all_saints", "11-01", "Allerheiligen"},
            {"NO", "", "", "new_year", "01-01", "Første nyttårsdag", "maundy_thursday", "E-3", "Skjærtorsdag",
                    "good_friday", "E-2", "Langfredag", "easter", "E+0", "Første påskedag", "easter_monday", "E+1",
                    "Andre påskedag", "labour", "05-01", "Arbeidernes dag", "constitution", "05-17", "Grunnlovsdag",
                    "ascension", "E+39", "Kristi himmelfartsdag", "whitsun", "E+49", "Første pinsedag",
                    "whit_monday", "E+50", "Andre pinsedag", "christmas", "12-25", "Første juledag",
                    "boxing", "12-26", "Andre juledag"},
            {"FR", "", "", "new_year", "01-01", "Jour de l'an", "easter_monday", "E+1", "Lundi de Pâques",
                    "labour", "05-01", "Fête du Travail", "victory", "05-08", "Victoire 1945", "ascension", "E+39",
                    "Ascension", "whit_monday", "E+50", "Lundi de Pentecôte", "bastille", "07-14", "Fête nationale",
                    "assumption", "08-15", "Assomption", "all_saints", "11-01", "Toussaint", "armistice", "11-11",
                    "Armistice 1918", "christmas", "12-25", "Noël"},
    };

    final Context context;

    public CalendarProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the first row whose country and region match exactly, or null when there is none,
     * which callers must handle. A null region counts as "", so it finds the country-wide row.
     */
    static String[] find(String country, String region) {
        for (String[] row : HOLIDAYS) {
            if (row[0].equals(country) && row[1].equals(region == null ? "" : region)) {
                return row;
            }
        }
        return null;
    }

    /** The country names, one per country, in the table's order. */
    public List<String> getCountries() {
        List<String> list = new ArrayList<>();
        for (String[] row : HOLIDAYS) {
            // DE has a country row and two region rows, so without this check its name would
            // appear three times; the first position is kept.
            String name = getCountryName(row[0]);
            if (!list.contains(name)) {
                list.add(name);
            }
        }
        return list;
    }

    public String getCountryName(String country) {
        // The name is in the device's default display language, so getAccountKey only matches
        // names produced under the same locale.
        return new Locale("", country).getDisplayCountry();
    }

    /** The ISO code of the country of that name. */
    public String getAccountKey(String countryName) {
        for (String[] row : HOLIDAYS) {
            // Inverse of getCountryName: compares display names and returns the first matching
            // row's code.
            if (getCountryName(row[0]).equals(countryName)) {
                return row[0];
            }
        }
        return "";
    }

    /** The country's regions with holidays of their own: code to name. */
    public Map<String, String> getAccountCalendars(String country) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] row : HOLIDAYS) {
            // Skips country-wide rows, whose region is empty; for DE this yields BY=Bayern, then
            // BW=Baden-Württemberg, in table order.
            if (row[0].equals(country) && row[1].length() > 0) {
                map.put(row[1], row[2]);
            }
        }
        return map;
    }

    public String getRegionCode(String country, String regionName) {
        // Reverse lookup through getAccountCalendars, so only region rows can match; any other
        // name gives "".
        for (Map.Entry<String, String> region : getAccountCalendars(country).entrySet()) {
            if (region.getValue().equals(regionName)) {
                return region.getKey();
            }
        }
        return "";
    }

    public String getRegionName(String country, String region) {
        String[] row = region == null || region.length() == 0 ? null : find(country, region);
        return row == null ? "" : row[2];
    }

    /** The holiday's name as the table gives it, or "" for an unknown descriptor. */
    public String getHolidayNameById(String descriptor) {
        // A descriptor without a colon cannot name a holiday.
        int i = descriptor.indexOf(':');
        if (i < 0) {
            return "";
        }
        // Splits at the first hyphen only: "DE-BY:epiphany" gives country DE and region BY, and
        // only the Bayern row is searched, so "DE-BY:christmas" returns "" even though DE has
        // Christmas.
        String[] cr = descriptor.substring(0, i).split("-", 2);
        String[] row = find(cr[0], cr.length > 1 ? cr[1] : "");
        String key = descriptor.substring(i + 1);
        // Triples start at index 3, with key at j, rule at j+1 and name at j+2; a null row skips
        // the loop.
        for (int j = 3; row != null && j + 2 < row.length; j += 3) {
            if (row[j].equals(key)) {
                return row[j + 2];
            }
        }
        return "";
    }

    /** The country's holidays, plus the region's own, of one year: descriptor, name and date each. */
    public static List<Object[]> holidaysOf(String country, String region, int year) {
        List<Object[]> list = new ArrayList<>();
        // With a region, the country row is read first and then the region's row, so country
        // holidays come before regional ones. A region missing from the table adds nothing.
        String[] regions = region == null || region.length() == 0 ? new String[]{""} : new String[]{"", region};
        for (String r : regions) {
            String[] row = find(country, r);
            if (row == null) {
                continue;
            }
            // Builds the descriptor prefix, "DE" or "DE-BY", that getHolidayNameById splits again.
            String prefix = r.length() == 0 ? country : country + "-" + r;
            for (int j = 3; j + 2 < row.length; j += 3) {
                list.add(new Object[]{prefix + ":" + row[j], row[j + 2], dateOf(row[j + 1], year)});
            }
        }
        return list;
    }

    static Calendar dateOf(String rule, int year) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, so the result is midnight at the start of the day in the
        // default time zone and carries no current time.
        c.clear();
        if (rule.startsWith("E")) {
            c.setTimeInMillis(easter(year).getTimeInMillis());
            // The minus sign survives parsing: "E-2" gives -2 and "E+39" gives 39. With Easter
            // 2024 on March 31, E+39 lands on May 9.
            c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(rule.substring(1).replace("+", "")));
        } else if (rule.indexOf('/') > 0) {
            String[] p = rule.split("/");
            int n = Integer.parseInt(p[1]);
            int weekday = Integer.parseInt(p[2]);
            // Starts on the first of the month; the rule's month is 1-12, while Calendar months
            // run 0-11.
            c.set(year, Integer.parseInt(p[0]) - 1, 1);
            if (n < 0) {
                // Last weekday of the month: walk back from the month's last day. For "05/-1/2" in
                // 2024, May 31 is a Friday and the walk stops on Monday, May 27.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                while (c.get(Calendar.DAY_OF_WEEK) != weekday) {
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {
                while (c.get(Calendar.DAY_OF_WEEK) != weekday) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                // After the first matching weekday, jump whole weeks. For "11/4/5" in 2024,
                // November 1 is a Friday, the walk stops on Thursday the 7th, and 21 more days
                // give November 28.
                c.add(Calendar.DAY_OF_MONTH, 7 * (n - 1));
            }
        } else {
            // Fixed "MM-dd": characters 0-1 are the month and 3-4 the day, so the rule must have
            // exactly this shape.
            c.set(year, Integer.parseInt(rule.substring(0, 2)) - 1, Integer.parseInt(rule.substring(3, 5)));
        }
        return c;
    }

    /** Easter Sunday (Gregorian, anonymous algorithm). */
    static Calendar easter(int y) {
        // For 2024: a=10, b=20, c=24, h=4 and l=5, so m=0 and h+l-7m+114=123. That gives month
        // 123/31=3 (March) and day 123%31+1=31.
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The formula yields a month from 1 to 12, hence the -1 for Calendar's zero-based month.
        cal.set(y, (h + l - 7 * m + 114) / 31 - 1, (h + l - 7 * m + 114) % 31 + 1);
        return cal;
    }
}
