/*
 * Daily variant of the configuration screen. onCreate runs the base setup, sets viewMode to Daily,
 * builds a resizable view from appwidget_day and finishes through the base updateAndFinish, which
 * pushes widgetView's views. The radio choice is not consulted.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.RemoteViews;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_Day extends WidgetConfigure {

    /**
     * Written only by createWidgetView; the base updateAndFinish does not read it.
     */
    int layoutId = 0;

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }


    /**
     * A new getter, not an override: the base createWidgetView has no Daily branch, so this class
     * overrides createWidgetView as well.
     */
    public int getDayLayout() {
        return R.layout.appwidget_day;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewMode = ViewType.Daily;
        createWidgetView();
        updateAndFinish();

    }

    @Override
    public void createWidgetView() {

        layoutId = getDayLayout();

        String packageName = context.getPackageName();

        RemoteViews views = new RemoteViews(packageName, layoutId);

        WidgetSize sizeX = getWidgetSize();

        int month = DateTimeUtils.getCurrentMonth();
        int year = DateTimeUtils.getCurrentYear();

        widgetView = new WidgetViewBuilder(context, views, sizeX, viewMode, widgetId, month, year);

    }

}
