/*
 * Maps the 4x1 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. Each of the four layout getters returns the 4x1 list layout, so this
 * size has only one layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_4x1 extends WidgetProvider {

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x4y1;
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_4x1_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_4x1_list;
    }

    /**
     * The month getter and the week getter below return the list layout rather than layouts of
     * their own.
     */
    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_4x1_list;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_4x1_list;
    }
}
