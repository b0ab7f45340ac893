/*
 * Maps the 4x2 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. Only the month getter returns its own 4x2 layout; the others return the
 * list layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_4x2 extends WidgetProvider {


    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x4y2;
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_4x2_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_4x2_list;
    }

    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_4x2_month;
    }

    /**
     * The week getter returns the list layout, so week mode at this size shares appwidget_4x2_list
     * with the list and widget getters.
     */
    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_4x2_list;
    }
}
