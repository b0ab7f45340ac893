package com.selnevik.egoTimer.Widgets;

import java.util.Comparator;

/** Orders widget list items by WidgetListItem.compareByDate. */
public class ItemDateComparator implements Comparator<WidgetListItem> {
    @Override
    public int compare(WidgetListItem a, WidgetListItem b) {
        return a.compareByDate(b);
    }
}
