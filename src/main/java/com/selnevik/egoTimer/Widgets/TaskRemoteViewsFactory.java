/*
 * Supplies the rows for a list-style home-screen collection widget that shows appointments and
 * to-do tasks. When calendar permission is granted, onDataSetChanged has a WidgetViewBuilder load
 * its list items and copies them. getViewAt then builds one row per item: it first resets text,
 * colours and indicators, then styles the row by the item's type string. Task rows go through
 * bindTaskRow, which picks a checkbox or colour strip and attaches completion click intents. The
 * checkbox setting is read once in the constructor, so a change applies only when the factory is
 * recreated.
 */
package com.selnevik.egoTimer.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

class TaskRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private int widgetId;
    private com.selnevik.egoTimer.EgoTimerDatabase dbHelper;

    private List<WidgetListItem> items;
    /**
     * Chooses between tappable checkboxes and a plain colour strip for task rows.
     */
    boolean showCheckboxes = true;
    float titleTextSize = 12f;
    int count = 0;
    private WidgetViewBuilder viewBuilder;
    private AppSettings settings;

    public TaskRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        dbHelper = new com.selnevik.egoTimer.EgoTimerDatabase(this.context);
        dbHelper.open();
        settings = new AppSettings(this.context);
        showCheckboxes = settings.isShowCheckboxesListWidget();
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Without calendar permission the previous items, count and text size stay in place.
        if (!PermissionHelper.hasCalendarPermission(context)) return;
        viewBuilder = new WidgetViewBuilder(context, WidgetViewBuilder.WidgetSize.Resizable, WidgetViewBuilder.ViewType.List, widgetId, DateTimeUtils.getCurrentMonth(), DateTimeUtils.getCurrentYear());
        viewBuilder.loadListItems();
        // Because this is a new list, later changes to the builder's own items list do not alter
        // the rows served until the next refresh.
        items = new ArrayList<>(viewBuilder.items);
        count = items.size();
        titleTextSize = settings.getWidgetFontSizeList();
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
        // A fresh row is built on every call. The defaults below hide every indicator, so only the
        // branch for this item's type turns one on.
        RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.appwidget_listview_item_var);
        if (items == null || position >= items.size()) {
            return rowView;
        }
        WidgetListItem item = items.get(position);
        rowView.setTextViewText(R.id.title1, item.title);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the font size from settings is in scaled
        // pixels.
        rowView.setTextViewTextSize(R.id.title1, 2, titleTextSize);
        rowView.setTextViewTextSize(R.id.time1, 2, titleTextSize);
        rowView.setInt(R.id.time1, "setBackgroundResource", 0);
        rowView.setTextColor(R.id.time1, Color.WHITE);
        rowView.setInt(R.id.title1, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        rowView.setTextColor(R.id.title1, Color.WHITE);
        rowView.setViewVisibility(R.id.checkboxCompleted, View.GONE);
        rowView.setViewVisibility(R.id.checkboxRed, View.GONE);
        rowView.setViewVisibility(R.id.checkboxYellow, View.GONE);
        rowView.setViewVisibility(R.id.checkboxWhite, View.GONE);
        rowView.setViewVisibility(R.id.color, View.GONE);

        // Rows open the calendar destination unless the item is a Task, which switches them to the
        // to-do destination.
        String LAUNCH_WHAT = "widget_dst_calendar";
        // The two AssignedTime kinds dim the title, and the two Now kinds show the localized Now
        // text instead of a time. Appointment_Past dims both texts. A type that matches no branch
        // keeps the defaults set above, and its time text is never set.
        if (item.type.equals("AssignedTime_Now")) {
            String strNow = context.getString(R.string.Now);
            rowView.setTextViewText(R.id.time1, strNow);
            rowView.setTextColor(R.id.title1, Color.LTGRAY);
        } else if (item.type.equals("AssignedTime_Future")) {
            rowView.setTextViewText(R.id.time1, item.time);
            rowView.setTextColor(R.id.title1, Color.LTGRAY);
        } else if (item.type.equals("Appointment_Now")) {
            rowView.setTextColor(R.id.time1, Color.WHITE);
            String strNow = context.getString(R.string.Now);
            rowView.setTextViewText(R.id.time1, strNow);
        } else if (item.type.equals("Appointment_Future")) {
            rowView.setTextColor(R.id.time1, Color.WHITE);
            rowView.setTextViewText(R.id.time1, item.time);
        } else if (item.type.equals("Appointment_Past")) {
            rowView.setTextColor(R.id.time1, Color.LTGRAY);
            rowView.setTextColor(R.id.title1, Color.LTGRAY);
            rowView.setTextViewText(R.id.time1, item.time);
        } else if (item.type.equals("Task")) {
            bindTaskRow(rowView, item);
            LAUNCH_WHAT = "widget_dst_todo";
        }

        // Only current and future appointments can get a colour strip, and only when the code
        // parses to a non-zero int; other types keep the strip hidden.
        if ((item.type.equals("Appointment_Now") || item.type.equals("Appointment_Future")) && DateTimeUtils.isNotEmpty(item.colorCode)) {
            int color = DateTimeUtils.parseIntOrZero(item.colorCode);
            if (color != 0) {
                rowView.setViewVisibility(R.id.color, View.VISIBLE);
                rowView.setInt(R.id.color, "setBackgroundColor", color);
            }
        }

        Bundle extras = new Bundle();
        extras.putString("LAUNCH_WHAT", LAUNCH_WHAT);
        // The date extra is the fixed text CurrentDate, not the item's own date.
        extras.putString("fromWidget_Date", "CurrentDate");

        Intent fillInIntent = new Intent();
        fillInIntent.setAction("FROM_WIDGET_TITLE_CLICK");
        fillInIntent.putExtras(extras);
        rowView.setOnClickFillInIntent(R.id.row, fillInIntent);
        return rowView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row, including out-of-range ones, uses appwidget_listview_item_var.
        return 1;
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
     * Styles a Task row. Its time field holds a level "1", "2" or "3" instead of a clock time, and
     * a status of completed takes precedence over the level. The time text is cleared first so the
     * level never shows as text.
     */
    private void bindTaskRow(RemoteViews rowView, WidgetListItem item) {
        rowView.setTextViewText(R.id.time1, "");
        String time = item.time;
        int paintFlags = Paint.ANTI_ALIAS_FLAG;
        if (item.status.equals("completed")) {
            rowView.setTextColor(R.id.title1, Color.GRAY);
            // The two flags are distinct bits, so adding them equals OR-ing them: 16 plus 1 gives
            // 17, strike-through with anti-aliasing.
            paintFlags = Paint.STRIKE_THRU_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG;
        } else {
            rowView.setTextColor(R.id.title1, Color.WHITE);
        }
        rowView.setInt(R.id.title1, "setPaintFlags", paintFlags);
        // With checkboxes on, a completed task shows the completed box, and levels 3, 2 and 1 show
        // red, yellow and white; any other level shows no box. With checkboxes off, the strip is
        // always made visible but gets a colour only for those three levels, whatever the status.
        if (showCheckboxes) {
            if (item.status.equals("completed"))
                rowView.setViewVisibility(R.id.checkboxCompleted, View.VISIBLE);
            else if (time.equals("3")) {
                rowView.setViewVisibility(R.id.checkboxRed, View.VISIBLE);
            } else if (time.equals("2")) {
                rowView.setViewVisibility(R.id.checkboxYellow, View.VISIBLE);
            } else if (time.equals("1")) {
                rowView.setViewVisibility(R.id.checkboxWhite, View.VISIBLE);
            }
        } else {
            rowView.setViewVisibility(R.id.color, View.VISIBLE);
            if (time.equals("1")) {
                rowView.setInt(R.id.color, "setBackgroundResource", R.color.white);
            } else if (time.equals("2")) {
                rowView.setInt(R.id.color, "setBackgroundResource", R.color.Yellow);
            } else if (time.equals("3")) {
                rowView.setInt(R.id.color, "setBackgroundResource", R.color.red);
            }
        }

        DateTimeUtils.logMessage("list serv item rowid: " + item.rowId);
        // This fill-in carries the task's row id and title under ACTION_SETTASKCOMPLETED. It is
        // attached to all four checkboxes, hidden ones included, so whichever box is visible sends
        // it. Nothing is attached when checkboxes are off, so the row click still goes to the
        // to-do destination.
        Intent mi1 = new Intent();
        mi1.putExtra("fromWidgetTaskRowId", item.rowId);
        mi1.putExtra("fromWidgetTaskTitle", item.title);
        mi1.setAction("ACTION_SETTASKCOMPLETED");
        if (showCheckboxes) {
            rowView.setOnClickFillInIntent(R.id.checkboxRed, mi1);
            rowView.setOnClickFillInIntent(R.id.checkboxYellow, mi1);
            rowView.setOnClickFillInIntent(R.id.checkboxWhite, mi1);
            rowView.setOnClickFillInIntent(R.id.checkboxCompleted, mi1);
        }
    }
}
