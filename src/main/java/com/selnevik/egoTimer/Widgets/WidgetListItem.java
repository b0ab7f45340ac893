/*
 * Holds the display strings for one widget list row, used by both list factories, plus a DayItem
 * for agenda header rows. compareByDate orders two rows by their dateGT timestamps.
 */
package com.selnevik.egoTimer.Widgets;

import app.recurrence.DayItem;
import app.util.DateTimeUtils;

public class WidgetListItem {
    String title = "";
    String time = "";

    String dateGT = "";
    String dateFormat = "";
    String type = "";
    String colorCode = "";
    String dayDate = "";
    String rowId = "";
    String status = "";
    DayItem agendaHeader;

    public WidgetListItem() {
    }

    /**
     * Returns 0 for a null argument or identical strings, -1 when this dateGT is not before the
     * other's, and 1 otherwise. A sort that uses it therefore puts later timestamps first.
     */
    public int compareByDate(WidgetListItem item) {
        if (item != null) {
            DateTimeUtils.logMessage("COMPARE TO item.dateGT: " + item.dateGT);
            DateTimeUtils.logMessage("COMPARE TO dateGT: " + dateGT);

            if (dateGT != null && dateGT.equals(item.dateGT)) {
                return 0;
            }
            if (DateTimeUtils.isDateStringNotBefore(dateGT, item.dateGT,
                    "yyyy-MM-dd HH:mm:ss")) {
                return -1;
            } else
                return 1;
        } else
            return 0;
    }

}
