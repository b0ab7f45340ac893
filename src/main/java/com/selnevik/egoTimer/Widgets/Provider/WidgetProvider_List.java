/*
 * Provider for the resizable task list widget. updateWidgets draws each id with appwidget_list
 * through the shared updateWidget, so RemoteViewService_List serves the rows and their clicks come
 * back to this class. onReceive toggles a task's completion for ACTION_SETTASKCOMPLETED and opens
 * the app for a title click. completeTask writes the status, refreshes the widget list, pushes the
 * task table to the cloud and shows a toast.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerPlus.R;

public class WidgetProvider_List extends WidgetProvider {

    private PendingIntent pendingIntent = null;

    // Toggles the task between completed and open, then refreshes and syncs
    private void completeTask(String taskId, String title, Context context) {

        // Opened fresh for each toggle, since a broadcast may reach a new receiver instance on
        // which onUpdate never set appData.
        appData = new EgoTimerDatabase(context);
        appData.open();

        // "completed" flips back to "newTask"; any other status is marked completed.
        if (appData.getTaskStatus(taskId).equals("completed")) {
            appData.updateTaskStatus(taskId, "newTask");
        } else {
            appData.completeTask(taskId);
        }

        // The status is written before the refresh and the cloud push, so both see the new value.
        AppController appBroadCaster = new AppController(context, appData);

        appBroadCaster.refreshWidgetList();
        appBroadCaster.pushCloudTable(CloudSync.SyncTable.TASKS);

        // The toast text is the Completed string, a line break and the task title.
        title = context.getString(R.string.Completed) + ": \n" + title;
        Toast toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 30);
        toast.show();
    }

    @Override
    public ViewType getViewType(int appWidgetId) {
        return ViewType.List;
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
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int len = appWidgetIds.length;

        for (int i = 0; i < len; i++) {

            int widgetId = appWidgetIds[i];
            // Uses a fixed layout without consulting getLayoutForType, and unlike the base it has
            // no permission check.
            int layoutId = R.layout.appwidget_list;

            updateWidget(layoutId, widgetId, context, appWidgetManager, ViewType.List);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base dispatches the standard callbacks first and skips handleMonthSwitch for
        // ACTION_SETTASKCOMPLETED.
        super.onReceive(context, intent);

        DateTimeUtils.logMessage("onReceive WidgetProvider_List");

        if (intent != null) {

            String action = intent.getAction();
            DateTimeUtils.logMessage("onReceive action " + action);

            DateTimeUtils.logMessage("onReceive extra launch_what: " + intent.getStringExtra("LAUNCH_WHAT"));
            DateTimeUtils.logMessage("onReceive extra fromwidgettasktitle: " + intent.getStringExtra("fromWidgetTaskTitle"));

            if (action != null) {
                if (action.equals("ACTION_SETTASKCOMPLETED")) {

                    // Requires a non-empty row id; the title may be absent.
                    if (intent.hasExtra("fromWidgetTaskRowId")) {

                        String taskId = intent.getStringExtra("fromWidgetTaskRowId");
                        String title = intent.getStringExtra("fromWidgetTaskTitle");

                        if (DateTimeUtils.isNotEmpty(taskId)) {

                            completeTask(taskId, title, context);

                        }

                    }

                } else {
                    // Same launch as in the agenda provider, but without the date extra.
                    if (action.equals("FROM_WIDGET_TITLE_CLICK")) {

                        Intent launchMainActivity = new Intent(context, preMain.class);
                        if (intent.hasExtra("LAUNCH_WHAT")) {
                            launchMainActivity.putExtra("fromWidget", intent.getStringExtra("LAUNCH_WHAT"));
                        }

                        launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(launchMainActivity);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        appData = new EgoTimerDatabase(context);
        appData.open();
        helper = new AppController(context);

        // Update each of the widgets with the remote adapter
        updateWidgets(context, appWidgetManager, appWidgetIds);

    }

}
