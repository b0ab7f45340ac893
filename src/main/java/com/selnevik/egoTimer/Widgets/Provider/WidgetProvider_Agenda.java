/*
 * Provider for the resizable agenda widget. Its view type is fixed to Agenda, so updateWidgets
 * reads no stored type, has no permission check, and draws each id through the shared
 * updateWidget, whose service is RemoteViewService_Agenda and whose click template targets this
 * class. onReceive runs the base handling and then opens the app when a title click arrives,
 * passing on what to show and an optional date.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_Agenda extends WidgetProvider {

    @Override
    public ViewType getViewType(int appWidgetId) {
        // Fixed, so no database lookup happens for the type.
        return ViewType.Agenda;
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
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int len = appWidgetIds.length;

        for (int i = 0; i < len; i++) {

            int widgetId = appWidgetIds[i];

            ViewType viewType = getViewType(widgetId);

            // getLayoutForType(Agenda) reaches getAgendaLayout below and yields appwidget_agenda.
            int layoutId = getLayoutForType(viewType);
            updateWidget(layoutId, widgetId, context, appWidgetManager, ViewType.Agenda);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base dispatches the standard widget callbacks and passes non-completion actions to
        // handleMonthSwitch, which ignores title clicks.
        super.onReceive(context, intent);

        DateTimeUtils.logMessage("ON RECEIVE AGENDA");
        if (intent != null) {

            DateTimeUtils.logMessage("ON RECEIVE AGENDA: launchwhat: " + intent.getStringExtra("LAUNCH_WHAT"));
            String action = intent.getAction();
            if (action != null) {
                DateTimeUtils.logMessage("ON RECEIVE AGENDA: action: " + action);
                // The click template from updateWidget carries no action, so this action must come
                // from the clicked row's fill-in intent.
                if (action.equals("FROM_WIDGET_TITLE_CLICK")) {

                    Intent launchMainActivity = new Intent(context, preMain.class);
                    if (intent.hasExtra("LAUNCH_WHAT")) {
                        launchMainActivity.putExtra("fromWidget", intent.getStringExtra("LAUNCH_WHAT"));

                        // The date is forwarded only when LAUNCH_WHAT is present as well.
                        if (intent.hasExtra("fromWidget_Date")) {
                            launchMainActivity.putExtra("fromWidget_Date", intent.getStringExtra("fromWidget_Date"));
                        }
                    }

                    // NEW_TASK is needed to start an activity from a receiver's context. The two
                    // flags are distinct bits, so adding them gives the same value as OR-ing them.
                    launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launchMainActivity);
                }
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Prepares the database and controller as the base onUpdate does, but without the cleanup
        // step.
        appData = new EgoTimerDatabase(context);
        appData.open();
        helper = new AppController(context);
        new AppSettings(context);

        // Update each of the widgets with the remote adapter
        updateWidgets(context, appWidgetManager, appWidgetIds);

    }


}
