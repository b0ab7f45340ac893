/*
 * Draws and refreshes the app's home-screen widgets. onUpdate opens the database and runs
 * updateWidgets, which for each id reads the stored view type, picks a layout through the
 * overridable getters and pushes the views a WidgetViewBuilder makes. The static updateWidget
 * builds the collection-backed list and agenda widgets: a list service, a background from the
 * transparency settings, a click template and an add button. onReceive passes every action except
 * task completion to handleMonthSwitch, which redraws a month widget for the month and year
 * carried in the broadcast.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.RemoteViewService_Agenda;
import com.selnevik.egoTimer.Widgets.RemoteViewService_List;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerPlus.R;

/**
 * Base provider for the app widgets. Its layout getters return 0 but for the agenda's, and each
 * subclass overrides the ones for the types it serves. getViewType reads the type stored by
 * WidgetConfigure. It is no widget of its own: it receives the month widgets' switch broadcasts.
 */
public class WidgetProvider extends AppWidgetProvider {

    final int defaultSize = 15;

    /**
     * Set in onUpdate. appData must be open before getViewType reads from it, and widgetView is
     * replaced for each widget drawn.
     */
    AppController helper;
    AppSettings settings;
    EgoTimerDatabase appData;
    WidgetViewBuilder widgetView;


    /**
     * Every call uses request code 0 with the same target, so all widgets share one matching
     * immutable PendingIntent. It opens preMain with both string extras set to "true".
     */
    private static PendingIntent createAddTaskIntent(Context c) {

        int _requestCode = 0;
        Intent launchMainActivity = new Intent(c, preMain.class);

        Bundle extras = new Bundle();
        extras.putString("fromWidget", "true");
        extras.putString("ACTION_ADD_TASK", "true");
        launchMainActivity.putExtras(extras);

        PendingIntent pIntent = PendingIntent.getActivity(c, _requestCode,
                launchMainActivity, PendingIntent.FLAG_IMMUTABLE);

        return pIntent;

    }

    /**
     * Maps a fixed size to its layout; null, or any size not listed such as Resizable, gives 0.
     */
    private int getLayoutForSize(WidgetSize size) {

        int layout = 0;

        if (size != null) {
            if (size == WidgetSize.x2y2) {
                layout = R.layout.appwidget_2x2_list;

            } else if (size == WidgetSize.x2y3) {

                layout = R.layout.appwidget_2x3_month;
            } else if (size == WidgetSize.x2y4) {

                layout = R.layout.appwidget_2x4_month;
            } else if (size == WidgetSize.x3y2) {

                layout = R.layout.appwidget_3x2_month;
            } else if (size == WidgetSize.x3y3) {

                layout = R.layout.appwidget_3x3_month;
            } else if (size == WidgetSize.x4y1) {

                layout = R.layout.appwidget_4x1_list;
            } else if (size == WidgetSize.x4y2) {

                layout = R.layout.appwidget_4x2_month;
            } else if (size == WidgetSize.x4y3) {

                layout = R.layout.appwidget_4x3_month;
            }
        }

        return layout;
    }

    /**
     * Reads the transparency percent for the type and maps it to one of five background shapes.
     * For example, 40 fails the <15 and <35 tests and takes shape_widget1_50, while 10 takes
     * shape_widget1_0. Values above 100, and types with no branch (which keep 50), end on the 50
     * shape.
     */
    public static void applyBackground(Context context, RemoteViews views, ViewType viewType) {

        AppSettings settings = new AppSettings(context);
        int widgetTransparencyPercent = 50;

        if (viewType == ViewType.Agenda) {
            widgetTransparencyPercent = settings.getWidgetTranspAgenda();
        } else if (viewType == ViewType.List) {
            widgetTransparencyPercent = settings.getWidgetTranspList();
        } else if (viewType == ViewType.Monthly) {
            widgetTransparencyPercent = settings.getWidgetTranspMonth();
        } else if (viewType == ViewType.Weekly) {
            widgetTransparencyPercent = settings.getWidgetTranspWeek();
        }

        int drawableToSet = R.drawable.shape_widget1_50;

        if (widgetTransparencyPercent < 15) {

            drawableToSet = R.drawable.shape_widget1_0;

        } else if (widgetTransparencyPercent < 35) {

            drawableToSet = R.drawable.shape_widget1_25;

        } else if (widgetTransparencyPercent < 60) {

            drawableToSet = R.drawable.shape_widget1_50;

        } else if (widgetTransparencyPercent < 75) {

            drawableToSet = R.drawable.shape_widget1_70;

        } else if (widgetTransparencyPercent <= 100) {

            drawableToSet = R.drawable.shape_widget1_80;

        }

        int wrapperId = R.id.llWrapper;
        // Month layouts carry the background on llHolder and the others on llWrapper; the chosen
        // layout must contain that id.
        if (viewType == ViewType.Monthly) {
            wrapperId = R.id.llHolder;
        }

        views.setInt(wrapperId, "setBackgroundResource", drawableToSet);
    }

    /**
     * Builds the widget from scratch for a collection layout. listView1 is fed by the service for
     * the type, and its rows send clicks through the template to the provider of the same type.
     * The layout must hold listView1, btnAdd and the background id that applyBackground sets.
     */
    public static void updateWidget(int layout, int widgetId, Context context, AppWidgetManager appWidgetManager, ViewType viewType) {


        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // Set up the intent that starts the RemoteViewsService providing the
        // items of this collection.
        Intent intent;
        // Only Agenda gets its own service; every other type uses the list service.
        if (viewType == ViewType.Agenda) {
            intent = new Intent(context, RemoteViewService_Agenda.class);
        } else {
            intent = new Intent(context, RemoteViewService_List.class);
        }
        applyBackground(context, views, viewType);

        views.setRemoteAdapter(R.id.listView1, intent);

        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Template for the broadcasts sent when an item of the list is clicked;
        // the items fill it in.
        Intent templateIntent;
        if (viewType == ViewType.Agenda) {
            templateIntent = new Intent(context, WidgetProvider_Agenda.class);
        } else {
            templateIntent = new Intent(context, WidgetProvider_List.class);
        }


        DateTimeUtils.logMessage("requestCode " + widgetId);

        int flags = 167772162;

        DateTimeUtils.logMessage("flags " + flags);

        // Using the widget id as the request code keeps one template per widget instead of one
        // shared by all.
        PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context, widgetId, templateIntent, flags);

        views.setPendingIntentTemplate(R.id.listView1, templatePendingIntent);
        views.setOnClickPendingIntent(R.id.btnAdd, createAddTaskIntent(context));

        // Replaces all of the widget's views in one update.
        appWidgetManager.updateAppWidget(widgetId, views);

    }

    /**
     * Types whose getter is not overridden give 0, the agenda excepted. An unlisted type falls back
     * to the list layout.
     */
    public int getLayoutForType(ViewType viewType) {
        int layoutId = getListLayout();
        if (viewType == ViewType.List) {
            layoutId = getListLayout();
        } else if (viewType == ViewType.Agenda) {
            layoutId = getAgendaLayout();
        } else if (viewType == ViewType.Monthly) {
            layoutId = getMonthLayout();
        } else if (viewType == ViewType.Weekly) {
            layoutId = getWeekLayout();
        } else if (viewType == ViewType.Daily) {
            layoutId = getDayLayout();
        }
        return layoutId;
    }

    /**
     * The key is the id in decimal, as WidgetConfigure.saveConfig writes it; appData must already
     * be open.
     */
    public ViewType getViewType(int appWidgetId) {
        String type = appData.getAppWidgetType(Integer.toString(appWidgetId));

        return WidgetViewBuilder.parseViewType(type);
    }

    /**
     * The size handed to the builder by updateWidgets; every subclass here returns Resizable.
     */
    public WidgetSize getWidgetSize() {
        return WidgetSize.x2y2;
    }

    /** The sized widgets draw the agenda in the layout that WidgetConfigure gives it. */
    public int getAgendaLayout() {
        return R.layout.appwidget_2x2_list;
    }

    public int getDayLayout() {
        return 0;
    }

    public int getListLayout() {
        return 0;
    }

    public int getMonthLayout() {
        return 0;
    }

    public int getWeekLayout() {
        return 0;
    }

    public int getWidgetLayout() {
        return 0;
    }

    /**
     * Acts only on the two month-switch actions that carry an AppWidgetId extra, so other
     * broadcasts pass untouched. getAction must be non-null here, which onReceive checks. A
     * missing setMonth or setYear reads as 0, and a size with no listed layout gives layout 0.
     */
    public void handleMonthSwitch(Context context, Intent intent) {

        if (intent.getAction().equals("action_switch_month_fwd") || intent.getAction().equals("action_switch_month_back")) {

            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("AppWidgetId")) {
                int widgetId = extras.getInt("AppWidgetId");
                String szSize = extras.getString("widget_size");
                WidgetSize size = WidgetViewBuilder.parseWidgetSize(szSize);

                int month = extras.getInt("setMonth");
                int year = extras.getInt("setYear");

                // The layout comes from the size sent in the broadcast, not from any stored type.
                int layout = getLayoutForSize(size);

                String packageName = context.getPackageName();

                RemoteViews views = new RemoteViews(packageName, layout);

                int month_ = month;
                int year_ = year;

                widgetView = new WidgetViewBuilder(context, views, size, ViewType.Monthly, widgetId, month_, year_);

                views = widgetView.getViews();

                AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(widgetId, views);

            }
        }
    }

    /**
     * With no calendar permission, no widget is redrawn. Each view is rebuilt for the current
     * month and year, so a month chosen with the switch buttons returns to the current one on the
     * next update.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (PermissionHelper.hasCalendarPermission(context)) {
            int len = appWidgetIds.length;

            for (int i = 0; i < len; i++) {

                int widgetId = appWidgetIds[i];

                ViewType viewType = getViewType(widgetId);

                int layoutId = getLayoutForType(viewType);

                String packageName = context.getPackageName();

                RemoteViews views = new RemoteViews(packageName, layoutId);

                widgetView = new WidgetViewBuilder(context, views, getWidgetSize(), getViewType(widgetId), widgetId,
                        DateTimeUtils.getCurrentMonth(), DateTimeUtils.getCurrentYear());

                views = widgetView.getViews();

                // Tell the AppWidgetManager to perform an update on the
                // current app widget
                appWidgetManager.updateAppWidget(widgetId, views);

            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider's own dispatch runs first, calling onUpdate and the other callbacks
        // for the standard widget broadcasts.
        super.onReceive(context, intent);

        DateTimeUtils.logMessage("ON RECEIVE widgetprovider ");

        if (intent != null) {

            String action = intent.getAction();
            if (action != null) {
                DateTimeUtils.logMessage("ON RECEIVE widgetprovider " + action);

                // Task completion is handled in WidgetProvider_List. Every other action, update
                // broadcasts included, reaches handleMonthSwitch, which ignores anything that is
                // not a month switch.
                if (!action.equals("ACTION_SETTASKCOMPLETED")) {
                    handleMonthSwitch(context, intent);
                }
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // A widget update begins here, so the helpers are created here. appData is opened before
        // updateWidgets because getViewType reads from it.
        helper = new AppController(context);
        settings = new AppSettings(context);
        appData = new EgoTimerDatabase(context);
        appData.open();

        // Runs before the widgets are drawn, so they read the cleaned data.
        helper.cleanupDatabaseIfNeeded();

        // Update each of the widgets
        updateWidgets(context, appWidgetManager, appWidgetIds);

    }

}
