/*
 * Supplies the rows for an agenda-style home-screen collection widget. When calendar permission is
 * granted, onDataSetChanged asks a WidgetViewBuilder for the current month's DayItem entries.
 * buildItems then flattens them into one list in which each kept day's header row comes before its
 * task rows. getCount and getViewAt read that list, the stored count and the font sizes captured
 * in the same refresh, so the host must call onDataSetChanged before it asks for views.
 */
package com.selnevik.egoTimer.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.model.Task2;
import app.recurrence.DayItem;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Marks the list items that render as a day header instead of a task row; buildItems sets it
     * and getViewAt tests for it.
     */
    private static String HEADER_TYPE = "agenda_header";
    StringBuffer buffer;
    private Context context;
    private int widgetId;
    private com.selnevik.egoTimer.EgoTimerDatabase dbHelper;
    private com.selnevik.egoTimer.AppController appController;
    private List<WidgetListItem> items;
    /**
     * Set from AppSettings.isAmPm in the constructor; when it is true, buildItems passes the start
     * time of each timed task through formatTime12Hour.
     */
    boolean use24HourTime = false;
    float titleTextSize = 12f;
    float headerTextSize = 12f;
    /**
     * The row count reported by getCount. It stays 0 until a refresh with calendar permission
     * fills items, and it keeps its last value if a later refresh returns early.
     */
    int count = 0;
    private WidgetViewBuilder viewBuilder;
    /**
     * dayOfYear and year are captured at each refresh so getViewAt can highlight the header whose
     * DayItem reports isToday for that day.
     */
    int dayOfYear;
    int year;
    AppSettings settings;

    public AgendaRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        dbHelper = new com.selnevik.egoTimer.EgoTimerDatabase(this.context);
        dbHelper.open();
        appController = new com.selnevik.egoTimer.AppController(this.context);
        buffer = new StringBuffer();
        settings = new AppSettings(this.context);
        use24HourTime = settings.isAmPm();
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        // Without calendar permission nothing is reloaded, so items, count and the text sizes keep
        // whatever the previous refresh left.
        if (!PermissionHelper.hasCalendarPermission(context)) return;
        Calendar calendar = Calendar.getInstance();
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        year = calendar.get(Calendar.YEAR);
        viewBuilder = new WidgetViewBuilder(context, WidgetViewBuilder.WidgetSize.Resizable, WidgetViewBuilder.ViewType.Agenda, widgetId, DateTimeUtils.getCurrentMonth(), DateTimeUtils.getCurrentYear());
        items = buildItems(viewBuilder.getCalendarEntries());
        count = items.size();
        titleTextSize = settings.getWidgetFontSizeAgendaAppointments();
        headerTextSize = settings.getWidgetFontSizeAgendaDates();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position past the end of the list gets an empty item row instead of an index error,
        // for example when the host still holds a larger count.
        if (position >= items.size()) {
            return new RemoteViews(context.getPackageName(), R.layout.appwidget_listview_item_var);
        }

        WidgetListItem item = items.get(position);
        String title = item.title;
        String time = item.time;
        String type = item.type;
        String colorCode = item.colorCode;

        RemoteViews row;
        if (type.equals(HEADER_TYPE)) {
            DayItem dayItem = item.agendaHeader;
            row = new RemoteViews(context.getPackageName(), R.layout.appwidget_agenda_header);
            DateTimeUtils.parseCalendar(item.dateGT, item.dayDate, false);
            // Today's header gets the agenda_header_today background and every other day gets
            // widget_agenda_header.
            row.setInt(R.id.row, "setBackgroundResource", dayItem.isToday(year, dayOfYear) ? R.color.agenda_header_today : R.color.widget_agenda_header);
            row.setTextViewText(R.id.txtWeekday, dayItem.getWeekdayText());
            row.setTextViewText(R.id.txtDay, dayItem.getDayText());
            if (DeviceUtils.isFeatureAvailable()) {
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the sizes from settings are scaled
                // pixels. They are applied only when DeviceUtils.isFeatureAvailable reports true.
                row.setTextViewTextSize(R.id.txtWeekday, 2, headerTextSize);
                row.setTextViewTextSize(R.id.txtDay, 2, headerTextSize);
            }
        } else {
            row = new RemoteViews(context.getPackageName(), R.layout.appwidget_listview_item_var);
            row.setTextViewText(R.id.title1, title);
            row.setTextViewText(R.id.time1, time);
            if (DeviceUtils.isFeatureAvailable()) {
                row.setTextViewTextSize(R.id.title1, 2, titleTextSize);
                row.setTextViewTextSize(R.id.time1, 2, titleTextSize);
            }
            // When the builder is not in calendar mode, a ten-character dayDate (the yyyy-MM-dd
            // form with no time part) has its time replaced by four spaces.
            if (!viewBuilder.useCalendar && item.dayDate != null && item.dayDate.length() == 10) {
                row.setTextViewText(R.id.time1, "    ");
            }

            // buildItems always writes a code string for task rows, so the strip shows even when
            // the reminder colour is 0. In that case parseIntOrZero gives 0, no colour is set, and
            // the layout's own background remains.
            if (DateTimeUtils.isNotEmpty(colorCode)) {
                row.setViewVisibility(R.id.color, View.VISIBLE);
                int color = DateTimeUtils.parseIntOrZero(colorCode);
                if (color != 0) row.setInt(R.id.color, "setBackgroundColor", color);
            } else {
                row.setViewVisibility(R.id.color, View.GONE);
            }
            row.setInt(R.id.time1, "setBackgroundResource", 0);
            row.setTextColor(R.id.time1, Color.WHITE);
        }

        // The click fill-in is merged into the widget's pending-intent template and carries the
        // item's dateGT. Header rows send an empty date because buildItems leaves their dateGT at
        // the default.
        Bundle extras = new Bundle();
        extras.putString("LAUNCH_WHAT", "widget_dst_calendar");
        extras.putString("fromWidget_Date", item.dateGT);

        Intent fillInIntent = new Intent();
        fillInIntent.setAction("FROM_WIDGET_TITLE_CLICK");
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.row, fillInIntent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used: appwidget_agenda_header for day headers, and
        // appwidget_listview_item_var for tasks and out-of-range rows.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Keeps the order of the days. A day with no tasks and no date header is dropped; any other
     * day yields one header item followed by one item per task. For example, a day with two tasks
     * adds three items.
     */
    private List<WidgetListItem> buildItems(List<DayItem> DayItems) {
        List<WidgetListItem> items = new ArrayList<>();
        for (DayItem dayItem : DayItems) {
            if (dayItem.tasks.size() <= 0 && !dayItem.hasDateHeader())
                continue;

            WidgetListItem headerItem = new WidgetListItem();
            headerItem.type = HEADER_TYPE;
            headerItem.agendaHeader = dayItem;
            items.add(headerItem);
            for (Task2 task : dayItem.tasks) {
                WidgetListItem taskItem = new WidgetListItem();
                taskItem.title = task.title;
                if (task.allDay)
                    taskItem.time = "";
                else {
                    taskItem.time = task.startTime;
                    if (use24HourTime) {
                        taskItem.time = DateTimeUtils.formatTime12Hour(taskItem.time);
                    }
                    if (task.done)
                        taskItem.time = "...";
                }
                taskItem.type = "Appointment_Future";
                // the calendar reads the date as "yyyy-MM-dd HH:mm:ss"; an all-day start has no time
                taskItem.dateGT = task.allDay ? task.startDate + " 00:00:00" : task.startDate;
                // The reminder's int colour becomes a decimal string here, and getViewAt parses it
                // back with parseIntOrZero.
                taskItem.colorCode = Integer.toString(task.reminder.colorCode);
                taskItem.dayDate = task.startDate;
                items.add(taskItem);
            }
        }
        return items;
    }
}
