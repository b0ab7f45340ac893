package com.selnevik.egoTimer.Cal;

import android.view.View;

import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelParent;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;

import java.util.Calendar;

/**
 * A panel of the calendar screen (day, week or agenda) as the controller drives it. Its kinds are
 * those of CalendarItem.
 */
public interface CalendarPanel {

    View getView();

    PanelViewType getViewType();

    /** The panel's name in the calendar_sheet extra: "daily", "weekly", "monthly" or "agenda". */
    String getKey();

    PanelOrientation getOrientation();

    PanelParent getParent();

    /** Binds the panel to the period around date and returns its view. */
    View moveToDate(Calendar date);

    void setNeedsReload(boolean needsReload);

    Calendar getRangeStart();

    Calendar getRangeEnd();

    void addToCache(CalendarViewRegistry registry);

    int getShownYear();

    int getShownPeriod();
}
