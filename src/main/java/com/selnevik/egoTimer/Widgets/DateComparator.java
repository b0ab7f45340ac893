package com.selnevik.egoTimer.Widgets;

import java.util.Comparator;
import java.util.Date;

/** Orders dates from earliest to latest. */
public class DateComparator implements Comparator<Date> {
    @Override
    public int compare(Date a, Date b) {
        return a.compareTo(b);
    }
}
