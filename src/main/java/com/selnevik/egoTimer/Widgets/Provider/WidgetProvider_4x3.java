/*
 * Maps the 4x3 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. Month and week return their own 4x3 layouts, while the widget and list
 * getters share the list layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_4x3 extends WidgetProvider {

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x4y3;
    }

    /**
     * Returns the same resource as getListLayout, so the default widget layout changes along with
     * appwidget_4x3_list.
     */
    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_4x3_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_4x3_list;
    }

    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_4x3_month;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_4x3_week;
    }
}
