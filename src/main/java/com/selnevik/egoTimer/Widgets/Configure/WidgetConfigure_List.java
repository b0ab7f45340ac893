/*
 * List variant of the configuration screen. onCreate forces viewMode to List, builds the view and
 * finishes without waiting for OK. Like the agenda variant, it draws through
 * WidgetProvider.updateWidget, so the widget gets the list service, the click template aimed at
 * WidgetProvider_List and the add button.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_List extends WidgetConfigure {

    /**
     * Must be set by createWidgetView before updateAndFinish runs; otherwise updateWidget receives
     * layout 0.
     */
    int layoutId = 0;

    @Override
    public void updateAndFinish() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Passing List selects RemoteViewService_List and the list's own background transparency.
        WidgetProvider.updateWidget(layoutId, widgetId, this, appWidgetManager, ViewType.List);

        Intent resultValue = new Intent();

        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getListLayout() {
        return R.layout.appwidget_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewMode = ViewType.List;
        createWidgetView();
        updateAndFinish();

    }

    @Override
    public void createWidgetView() {

        // Resolves to appwidget_list through the override below, instead of the base 2x2 list
        // layout.
        layoutId = getListLayout();

        String packageName = context.getPackageName();
        RemoteViews views = new RemoteViews(packageName, layoutId);

        WidgetSize sizeX = getWidgetSize();

        int month = DateTimeUtils.getCurrentMonth();
        int year = DateTimeUtils.getCurrentYear();


        widgetView = new WidgetViewBuilder(context, views, sizeX, viewMode, widgetId, month, year);

    }

}
