/*
 * Month variant of the configuration screen. onCreate runs the base setup, sets viewMode to
 * Monthly, builds a resizable view from appwidget_month for the current month and year, and
 * finishes through the base updateAndFinish, which pushes widgetView's views.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.RemoteViews;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_Month extends WidgetConfigure {

    int layoutId = 0;

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getMonthLayout() {
        // Used by this class's createWidgetView, and also by the base one, since the base Monthly
        // branch calls this getter.
        return R.layout.appwidget_month;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the List default so the builder draws the month view.
        viewMode = ViewType.Monthly;
        createWidgetView();
        updateAndFinish();

    }

    @Override
    public void createWidgetView() {

        layoutId = getMonthLayout();

        String packageName = context.getPackageName();

        RemoteViews views = new RemoteViews(packageName, layoutId);

        WidgetSize sizeX = getWidgetSize();

        int month = DateTimeUtils.getCurrentMonth();
        int year = DateTimeUtils.getCurrentYear();

        widgetView = new WidgetViewBuilder(context, views, sizeX, viewMode, widgetId, month, year);
    }

}
