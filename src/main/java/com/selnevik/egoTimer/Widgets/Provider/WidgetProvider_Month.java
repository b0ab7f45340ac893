/*
 * Provider of the resizable month widget, fixed to the monthly view and month layout.
 * handleMonthSwitch answers the back and next buttons: it rebuilds the month view for the widget
 * id, month and year carried in the intent and pushes it to the widget manager at once.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

/**
 * Resizable month widget: uses the base updateWidgets and always draws the monthly layout. Its
 * back/next buttons send the "_resizable" month actions that WidgetViewBuilder addresses here.
 */
public class WidgetProvider_Month extends WidgetProvider {

    @Override
    public ViewType getViewType(int appWidgetId) {
        return ViewType.Monthly;
    }

    @Override
    public WidgetSize getWidgetSize() {
        return WidgetSize.Resizable;
    }

    @Override
    public int getMonthLayout() {
        return R.layout.appwidget_month;
    }

    @Override
    public void handleMonthSwitch(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Other actions, or intents without an AppWidgetId extra, are ignored here.
        if ((action.equals("action_switch_month_fwd_resizable") || action.equals("action_switch_month_back_resizable"))
                && extras != null && extras.containsKey("AppWidgetId")) {
            int widgetId = extras.getInt("AppWidgetId");
            RemoteViews views = new RemoteViews(context.getPackageName(), getMonthLayout());
            // The result is kept in the inherited widgetView field; a missing setMonth or setYear
            // extra reads as 0, Bundle.getInt's default.
            widgetView = new WidgetViewBuilder(context, views, getWidgetSize(), ViewType.Monthly, widgetId,
                    extras.getInt("setMonth"), extras.getInt("setYear"));
            AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(widgetId, widgetView.getViews());
        }
    }

}
