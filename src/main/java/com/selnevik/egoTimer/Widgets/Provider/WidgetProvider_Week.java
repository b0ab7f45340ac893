package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

/**
 * Resizable week widget: uses the base updateWidgets and always draws the weekly layout.
 */
public class WidgetProvider_Week extends WidgetProvider {

    @Override
    public ViewType getViewType(int appWidgetId) {
        return ViewType.Weekly;
    }

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_week;
    }

}
