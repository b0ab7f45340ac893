/*
 * Maps the 2x4 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. The month and week getters return separate 2x4 layouts, and the widget
 * and list getters return the same list layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_2x4 extends WidgetProvider {



    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x2y4;
    }

    /**
     * Returns the same resource as getListLayout, so the default widget layout follows any change
     * to appwidget_2x4_list.
     */
    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_2x4_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_2x4_list;
    }

    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_2x4_month;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_2x4_week;
    }
}
