/*
 * Maps the 3x3 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. Month and week return dedicated 3x3 layouts, while the widget and list
 * getters share the list layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_3x3 extends WidgetProvider {

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x3y3;
    }

    /**
     * The default widget layout and the list layout are one resource, so editing
     * appwidget_3x3_list changes both.
     */
    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_3x3_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_3x3_list;
    }

    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_3x3_month;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_3x3_week;
    }
}
