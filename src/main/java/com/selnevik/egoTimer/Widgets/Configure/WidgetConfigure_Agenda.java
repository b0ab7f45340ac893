/*
 * Agenda variant of the configuration screen. onCreate runs the base setup, forces viewMode to
 * Agenda, builds and pushes the widget and finishes at once. It draws through
 * WidgetProvider.updateWidget, which wires the agenda's list service and click template, instead
 * of pushing widgetView's views as the base does.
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

public class WidgetConfigure_Agenda extends WidgetConfigure {

    /**
     * Set by createWidgetView and read by updateAndFinish; it is still 0 if updateAndFinish runs
     * first.
     */
    int layoutId = 0;

    @Override
    public void updateAndFinish() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Uses the same routine the agenda provider calls on updates, so the first draw matches
        // later refreshes.
        WidgetProvider.updateWidget(layoutId, widgetId, this, appWidgetManager, ViewType.Agenda);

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
    public int getAgendaLayout() {
        return R.layout.appwidget_agenda;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, which may already have run init and checked the List radio;
        // the forced type wins.
        viewMode = ViewType.Agenda;
        createWidgetView();
        updateAndFinish();

    }

    @Override
    public void createWidgetView() {

        layoutId = getAgendaLayout();


        String packageName = context.getPackageName();


        RemoteViews views = new RemoteViews(packageName, layoutId);

        WidgetSize sizeX = getWidgetSize();

        int month = DateTimeUtils.getCurrentMonth();
        int year = DateTimeUtils.getCurrentYear();

        widgetView = new WidgetViewBuilder(context, views, sizeX, viewMode, widgetId, month, year);

    }

}
