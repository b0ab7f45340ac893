/*
 * Configures a newly placed home-screen widget. It reads the widget id from the launching intent,
 * lets the user pick one of four view types with radio buttons, and on OK stores the choice,
 * builds the widget's RemoteViews and hands them to AppWidgetManager. onCreate opens the database
 * and checks calendar permission, then runs init either at once or from the permission callback;
 * the buttons are only found and wired inside init. saveConfig, createWidgetView and
 * updateAndFinish must run in that order, because updateAndFinish reads the widgetView that
 * createWidgetView sets. Subclasses swap the layout getters and the size, and build and finish
 * straight from onCreate without waiting for OK.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RemoteViews;

import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.ViewType;
import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class WidgetConfigure extends Activity {

    Button okButton;
    RadioButton listRadio;
    RadioButton monthRadio;
    RadioButton weekRadio;
    RadioButton agendaRadio;
    /**
     * Stays 0 when the intent carries no extras, and is INVALID_APPWIDGET_ID when extras exist
     * without the id key.
     */
    int widgetId;
    Context context;
    EgoTimerDatabase dataStore;
    WidgetViewBuilder widgetView;

    final int defaultSize = 15;

    /**
     * Starts as List to match the radio that init checks. Each radio click and each subclass
     * onCreate overwrites it, and saveConfig stores it.
     */
    ViewType viewMode = ViewType.List;

    /**
     * The order matters: the layout must be set before findViews can find the buttons, and the
     * buttons must be found before checks are cleared or listeners attached.
     */
    private void init() {
        readWidgetId();
        setContentView(R.layout.app_widget_configure);
        findViews();
        setOkListener();

        clearRadioChecks();
        // Pre-selects List so the screen agrees with the default viewMode.
        listRadio.setChecked(true);

        setRadioListeners();
    }

    /**
     * The first callback continues into init, which sets the layout. The second does nothing, so
     * in that case the screen keeps no content view.
     */
    private void requestPermissions() {
        PermissionHelper.requestPermission(this, 4401, new Callback() {
            @Override
            public void onResult(Object dataArrived) {
                init();
            }
        }, new Callback() {
            @Override
            public void onResult(Object dataArrived) {

            }
        });
    }

    /**
     * Unchecks all four buttons by hand. Each click handler calls this before checking its own
     * button, so exactly one stays checked.
     */
    private void clearRadioChecks() {
        listRadio.setChecked(false);
        agendaRadio.setChecked(false);
        weekRadio.setChecked(false);
        monthRadio.setChecked(false);
    }

    /**
     * Each handler keeps the checked button and viewMode in step. For example, tapping the week
     * button unchecks the rest, checks week and sets viewMode to Weekly.
     */
    private void setRadioListeners() {
        listRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearRadioChecks();
                WidgetConfigure.this.listRadio.setChecked(true);
                viewMode = ViewType.List;

            }

        });

        monthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearRadioChecks();
                WidgetConfigure.this.monthRadio.setChecked(true);
                viewMode = ViewType.Monthly;

            }

        });

        weekRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearRadioChecks();
                WidgetConfigure.this.weekRadio.setChecked(true);
                viewMode = ViewType.Weekly;

            }

        });

        agendaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearRadioChecks();
                WidgetConfigure.this.agendaRadio.setChecked(true);
                viewMode = ViewType.Agenda;

            }

        });
    }

    /**
     * Pushes the views built by createWidgetView, so widgetView must already be set. The result
     * intent returns the widget id with RESULT_OK, which the widget host expects from a
     * configuration activity before it keeps the widget.
     */
    public void updateAndFinish() {

        RemoteViews views = widgetView.getViews();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, views);

        Intent resultValue = new Intent();

        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }

    /**
     * Casts by id; app_widget_configure must be the content view first, or these return null.
     */
    public void findViews() {
        okButton = (Button) this.findViewById(R.id.btnOK);
        listRadio = (RadioButton) this.findViewById(R.id.rbList);
        monthRadio = (RadioButton) this.findViewById(R.id.rbMonth);
        weekRadio = (RadioButton) this.findViewById(R.id.rbWeek);
        agendaRadio = (RadioButton) this.findViewById(R.id.rbAgenda);
    }

    /**
     * Reads the extras the widget host sends when it opens this configuration screen.
     */
    public void readWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    /**
     * Base size; every subclass here overrides it to return Resizable.
     */
    public WidgetSize getWidgetSize() {
        return WidgetSize.x2y2;
    }

    /**
     * In this class every view type maps to the same 2x2 list layout; a subclass overrides the
     * getter for its own type.
     */
    public int getAgendaLayout() {
        return R.layout.appwidget_2x2_list;
    }

    public int getListLayout() {
        return R.layout.appwidget_2x2_list;
    }

    public int getMonthLayout() {
        return R.layout.appwidget_2x2_list;
    }

    public int getWeekLayout() {
        return R.layout.appwidget_2x2_list;
    }

    public int getDefaultLayout() {
        return R.layout.appwidget_2x2_list;
    }

    /**
     * The key is the widget id in decimal and the value is the string form of viewMode.
     * WidgetProvider.getViewType reads the same key back and parses it. After storing, the view is
     * built and the activity finishes.
     */
    public void saveConfig() {
        dataStore.open();
        dataStore.saveAppWidget(Integer.toString(widgetId), viewMode.toString());

        createWidgetView();
        updateAndFinish();
    }

    /**
     * In this class the OK button is the only path to saveConfig.
     */
    public void setOkListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveConfig();

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The application context is kept for the package name, database and AppWidgetManager
        // calls made later, including those made from callbacks.
        context = getApplicationContext();

        dataStore = new EgoTimerDatabase(context);
        // Opened here so saveConfig can write later; saveConfig calls open again before it writes.
        dataStore.open();

        // Without calendar permission, init waits for the permission callback instead of running
        // now.
        if (!PermissionHelper.hasCalendarPermission(context)) {
            requestPermissions();
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Picks the layout by viewMode, falling back to the list layout for any other type, then
     * creates a WidgetViewBuilder for the current month and year. With this class's getters every
     * branch yields appwidget_2x2_list; for example, Weekly calls getWeekLayout, which returns
     * that same layout.
     */
    public void createWidgetView() {

        int layoutId = getListLayout();
        if (viewMode == ViewType.List) {
            layoutId = getListLayout();
        } else if (viewMode == ViewType.Agenda) {
            layoutId = getAgendaLayout();
        } else if (viewMode == ViewType.Monthly) {
            layoutId = getMonthLayout();
        } else if (viewMode == ViewType.Weekly) {
            layoutId = getWeekLayout();
        }

        String packageName = context.getPackageName();

        RemoteViews views = new RemoteViews(packageName, layoutId);

        WidgetSize sizeX = getWidgetSize();

        int month = DateTimeUtils.getCurrentMonth();
        int year = DateTimeUtils.getCurrentYear();

        widgetView = new WidgetViewBuilder(context, views, sizeX, viewMode, widgetId, month, year);

    }

}
