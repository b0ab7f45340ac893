package app.rrule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds an RFC 5545 RRULE from the repeat settings of an appointment. Repeat codes: "1" daily,
 * "7" weekly (on the checked days), "30" monthly, "90" and "180" every 3 and 6 months, "365"
 * yearly, any other number every N days, empty for no repeat.
 */
public class RruleBuilder {

    /**
     * endDate is "yyyy-MM-dd[ HH:mm:ss]" (local time); count wins over it. untilDateOnly writes
     * UNTIL as a date; withWeekStart adds WKST to weekly rules. monthlyTag is a monthly BYDAY part
     * ("WKST=MO;BYDAY=2TU;"); endOfMonth repeats monthly on the last day.
     */
    public static String build(String repeatDays, String endDate, String interval, String count, String mo, String tu,
            String we, String th, String fr, String sa, String su, boolean untilDateOnly, boolean withWeekStart,
            String monthlyTag, boolean endOfMonth) {
        if (repeatDays == null || repeatDays.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String iv = interval;
        if (repeatDays.equals("1")) {
            sb.append("FREQ=DAILY;");
        } else if (repeatDays.equals("7")) {
            sb.append("FREQ=WEEKLY;");
        } else if (repeatDays.equals("30") || repeatDays.equals("90") || repeatDays.equals("180")) {
            sb.append("FREQ=MONTHLY;");
            if (repeatDays.equals("90")) {
                iv = "3";
            } else if (repeatDays.equals("180")) {
                iv = "6";
            }
        } else if (repeatDays.equals("365")) {
            sb.append("FREQ=YEARLY;");
        } else {
            sb.append("FREQ=DAILY;");
            if (iv == null || iv.length() == 0) {
                iv = repeatDays;
            }
        }
        if (iv != null && iv.length() > 0) {
            sb.append("INTERVAL=").append(iv).append(';');
        }
        if (repeatDays.equals("7")) {
            StringBuilder days = new StringBuilder();
            String[] flags = {mo, tu, we, th, fr, sa, su};
            String[] codes = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
            for (int i = 0; i < 7; i++) {
                if ("true".equals(flags[i])) {
                    days.append(days.length() > 0 ? "," : "").append(codes[i]);
                }
            }
            if (days.length() > 0) {
                sb.append("BYDAY=").append(days).append(';');
            }
            if (withWeekStart) {
                sb.append("WKST=MO;");
            }
        } else if (repeatDays.equals("30")) {
            if (endOfMonth) {
                sb.append("BYMONTHDAY=-1;");
            } else if (monthlyTag != null && monthlyTag.length() > 0) {
                sb.append(monthlyTag);
            }
        }
        if (count != null && count.length() > 0 && !count.equals("0")) {
            sb.append("COUNT=").append(count).append(';');
        } else if (endDate != null && endDate.length() >= 10) {
            sb.append("UNTIL=").append(until(endDate, untilDateOnly)).append(';');
        }
        return sb.substring(0, sb.length() - 1);
    }

    static String until(String endDate, boolean dateOnly) {
        try {
            if (dateOnly || endDate.length() < 19) {
                return endDate.substring(0, 10).replace("-", "");
            }
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(endDate);
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(d);
        } catch (Exception e) {
            return endDate.substring(0, 10).replace("-", "");
        }
    }
}
