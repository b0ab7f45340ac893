/*
 * Provider for the resizable daily widget. It fixes the type to Daily and supplies appwidget_day,
 * and otherwise uses the base update path, where getLayoutForType(Daily) reaches getDayLayout and
 * the builder draws at the Resizable size.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_Day extends WidgetProvider {

    @Override
    public ViewType getViewType(int appWidgetId) {
        return ViewType.Daily;
    }

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getDayLayout() {
        return R.layout.appwidget_day;
    }

}
