/*
 * Maps the 2x2 widget to its WidgetSize value and layout resources by overriding the
 * WidgetProvider getters. All four layout getters return the same 2x2 list layout resource.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_2x2 extends WidgetProvider {



    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.x2y2;
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.appwidget_2x2_list;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_2x2_list;
    }

    /**
     * The month and week getters return the list layout too, so editing appwidget_2x2_list changes
     * every mode of this size.
     */
    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_2x2_list;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_2x2_list;
    }
}
