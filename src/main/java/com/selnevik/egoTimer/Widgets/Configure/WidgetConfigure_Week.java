/*
 * Week variant that swaps only the size and the layout getter. The inherited createWidgetView
 * reaches getWeekLayout through its Weekly branch, so setting viewMode before the call yields
 * appwidget_week.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_Week extends WidgetConfigure {

    int layoutId = 0;

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getWeekLayout() {
        return R.layout.appwidget_week;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede createWidgetView, which picks the layout from viewMode.
        viewMode = ViewType.Weekly;
        createWidgetView();
        updateAndFinish();

    }

}
