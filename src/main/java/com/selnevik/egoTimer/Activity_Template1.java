/*
 * Base activity for screens that host a quick-entry adder bar and a row of top navigation buttons.
 * It turns typed or spoken text into tasks, notes or appointments, stores each one in the local
 * database or the Android calendar provider, and pushes each change to cloud sync. onCreate builds
 * the database, AppController, settings, ReminderManager and TaskAdder in dependency order.
 * onStart wires the adder, and loadSettings sets up the buttons and reopens an adder saved by
 * onSaveInstanceState. Submitted text flows through adderListener, onAdderSubmit and
 * saveAdderInput, which branch by item kind. Appointments pass through date and time pickers, and
 * the shared year, month, day, hour, minute, allDay and title fields carry the picked values into
 * the create methods.
 */
package com.selnevik.egoTimer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.dialog.CalendarSelectListener;
import app.dialog.CategoryDialog2;
import app.dialog.DatePickerDialog2;
import app.dialog.ItemsDialog;
import app.dialog.TimePickerDialog2;

import app.callback.AdderListener;
import app.callback.Callback;
import app.callback.DateCallback;
import app.callback.TimeSetListener;

import app.model.AppointmentType;
import app.model.TaskRow;

import calendar.CalendarStore;

import app.ui.CalendarListController.CalendarSource;
import app.ui.ImageTouchFeedbackListener;
import app.ui.KeyboardUtil;
import app.ui.TaskAdder;
import app.ui.TaskAdder.ItemKind;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;
import app.util.PermissionHelper;
import app.util.ReminderManager;

/**
 * Concrete subclasses must supply openMainMenu, refreshAfter and setAdderOpen. The empty methods
 * onSearchOpened, onTitleSet, onLocationSet, onDialogCancel and onTouchDayChanged are hooks they
 * may override to react to adder, dialog and touch events.
 */
public abstract class Activity_Template1 extends FragmentActivity {

    /**
     * Taken from the intent's "origin" extra by readIntentExtras, or "" when the extra is absent.
     * canShowAdder calls equals on it, so it must be set before initAdder or loadSettings run.
     */
    public String origin;

    public ImageView toDoListButton;
    public ImageView mainButton;
    public ImageView calendarButton;
    public ImageView searchButton;
    public ImageView addButton;
    public ImageView mainMenuButton;
    Calendar calendar;
    /**
     * Current time as "yyyy-MM-dd HH:mm:ss", set in loadSettings. createTask uses it as the
     * fallback due date and createAppointment as the creation stamp, so it is null until
     * loadSettings has run.
     */
    public String nowDateTime;
    public String startDateTime;
    int cloudStatus;
    public Button speakButton;
    /**
     * Receives TaskAdder events: onSubmit routes a submitted entry into onAdderSubmit, and
     * onAdderClosed tells the subclass through setAdderOpen that the adder was closed.
     */
    public AdderListener adderListener = new AdderListener() {
        @Override
        public void onSubmit(String text, boolean stayOpen, ItemKind kind, boolean keepOpen) {
            // In landscape on a non-compact layout the adder first shows its options panel
            if (!isCompactLayout && DeviceUtils.isLandscape(Activity_Template1.this)) {
                // When the landscape options panel is not open yet, this submit only reveals it
                // and returns without saving the text.
                if (!adder.landscapeOpen && adder.hasOptionsPanel()) {
                    adder.showLandscapeAddButton();
                    return;
                }
            }
            // onAdderSubmit never closes the adder for appointments, so it is closed here before
            // the date picker flow starts.
            if (kind == ItemKind.Appointment) {
                adder.closeAdder(true, true);
            }
            onAdderSubmit(text, stayOpen, keepOpen);
        }

        @Override
        public void onAdderClosed(boolean isNote) {
            setAdderOpen(false, isNote);
        }
    };
    boolean showAdder = true;
    /**
     * Working values of the appointment being built. month is zero-based as in java.util.Calendar,
     * because resetDateToToday copies Calendar.MONTH into it. The pickers, showAppointmentDialog
     * and resetDateToToday overwrite these fields.
     */
    public int year = 2000;
    public int month = 0;
    public int day = 1;
    public int hour = 10;
    public int minute = 0;
    public boolean allDay = false;
    public String location = "";
    public String title = "";

    public AppController cloudSync;
    public AppSettings prefs;
    public EgoTimerDatabase database;

    public ReminderManager syncManager;

    public boolean isCompactLayout = false;

    public LayoutInflater inflater;

    public int screenWidth;
    public float density;

    public TaskAdder adder;
    /**
     * Row id of the most recently created task as a string. createTask sets it on the background
     * thread, and the UI thread sets it again before showTaskAddedToast pushes that id to cloud
     * sync.
     */
    public String lastTaskRowId = "";
    /**
     * Loaded from prefs.getCloudUserId in onCreate and handed to the TaskAdder constructor.
     */
    public long savedTimestamp;
    /**
     * The bundle given to onCreate, kept so restoreAdderMode can reopen the adder later. It is
     * null on a fresh start.
     */
    public Bundle savedInstanceState;
    /**
     * onActivityResult compares incoming results against this code to pick out speech recognition
     * results.
     */
    public final int SPEECH_REQUEST_CODE = 1234;

    public int pendingMode = 0;
    boolean isSyncing = false;

    public boolean isLargeScreen = false;

    public String endTimeOfDay;
    public String endTime;

    /**
     * The adder and top buttons are used only when showAdder is true and origin is none of "DF",
     * "DF_Edit" or "myLife". initAdder and loadSettings skip all adder setup when this is false.
     */
    private boolean canShowAdder() {
        return showAdder && !origin.equals("DF") && !origin.equals("DF_Edit")
                && !origin.equals("myLife");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful speech results are handled. The recognized alternatives are offered as a
        // list for the user to choose from rather than inserted directly.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            showSpeechSuggestions(results.toArray(new String[results.size()]));
        }
    }

    /**
     * Chooses the appointment store. When true, handleTouchSelection writes to the Android
     * calendar provider through createCalendarEvent; otherwise it writes to the app's own
     * appointments table through createAppointment. loadSettings reloads it from prefs.
     */
    public boolean useCalendarProvider = false;

    /**
     * Runs from onStart, so the adder is rewired every time the activity becomes visible again.
     * The setup steps run in this fixed order, starting with findViews, and the speak button is
     * set up last.
     */
    public void initAdder() {
        if (canShowAdder()) {
            adder.findViews();
            adder.setAdderListener(adderListener);
            adder.applyHeaderColors();
            adder.setupEditText();
            adder.setupEditorAction();
            adder.setupEditAll();
            adder.refreshAdder();

            initSpeakButton();
        }
    }

    /**
     * A tap on the add button calls submitAdderText, which submits the text when the adder is open
     * and otherwise just opens the adder. The normal and pressed image resources both depend on
     * isCompactLayout.
     */
    public void initAddButton() {
        addButton = (ImageView) findViewById(R.id.btnAdd);
        final int theImageId = Settings.getAddButton(isCompactLayout);
        final int theImageId2 = Settings.getAddButtonPressed(isCompactLayout);
        addButton.setImageResource(theImageId);
        // Has an effect only in compact layout; see adjustRightMarginForTopButton.
        adjustRightMarginForTopButton(addButton);
        addButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                submitAdderText();
            }
        }, null, theImageId, theImageId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The calendar button opens the _Calendar screen, using pale and pressed icons chosen by
     * layout.
     */
    public void initCalendarButton() {
        calendarButton = (ImageView) findViewById(R.id.btnCal);
        final int theImageId = Settings.getCalendarPaleIcon(isCompactLayout);
        final int theImageId2 = Settings.getCalendarPressedIcon(isCompactLayout);
        calendarButton.setImageResource(theImageId);
        calendarButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                openCalendar();
            }
        }, null, theImageId, theImageId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The main button opens the main screen, which is Notes_Main or TimeManagerActivity1 depending
     * on the mode setting.
     */
    public void initMainButton() {
        mainButton = (ImageView) findViewById(R.id.btnMain);
        final int theImageId = Settings.getMylifePaleRes(isCompactLayout);
        final int theImageId2 = Settings.getMylifePressedRes(isCompactLayout);
        mainButton.setImageResource(theImageId);
        mainButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                openMainScreen();
            }
        }, null, theImageId, theImageId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The menu button calls the subclass's openMainMenu with animation enabled.
     */
    public void initMainMenuButton() {
        final int resId = Settings.getMenuPaleRes(isCompactLayout);
        final int resId2 = Settings.getMenuPressedRes(isCompactLayout);
        mainMenuButton = (ImageView) findViewById(R.id.imgMainMenu);
        mainMenuButton.setImageResource(resId);
        adjustRightMarginForTopButton(mainMenuButton);
        mainMenuButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                openMainMenu(true);
            }
        }, null, resId, resId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The search button discards whatever is typed in the adder rather than saving it. It then
     * starts the system search and calls the onSearchOpened hook.
     */
    public void initSearchButton() {
        final int resId = Settings.getLoupeIcon(isCompactLayout);
        final int resId2 = Settings.getLoupePressedRes(isCompactLayout);
        searchButton = (ImageView) findViewById(R.id.btnSearch);
        searchButton.setImageResource(resId);
        adjustRightMarginForTopButton(searchButton);
        searchButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                adder.editText.setText("");
                adder.closeAdder(false, false);
                onSearchRequested();
                onSearchOpened();
            }
        }, null, resId, resId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Hook for subclasses, called right after onSearchRequested; it does nothing here.
     */
    public void onSearchOpened() {
    }

    public void initToDoButton() {
        toDoListButton = (ImageView) findViewById(R.id.btnToDoList);
        final int theImageId = Settings.getTodoPaleRes(isCompactLayout);
        final int theImageId2 = Settings.getPressedTodoDrawable(isCompactLayout);
        toDoListButton.setImageResource(theImageId);
        toDoListButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                openToDoList();
            }
        }, null, theImageId, theImageId2, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The speak button is looked up and hidden. Speech results are still handled if they arrive
     * through onActivityResult.
     */
    public void initSpeakButton() {
        speakButton = (Button) findViewById(R.id.btnSpeak);
        speakButton.setVisibility(View.GONE);
    }

    /**
     * Shows the recognized alternatives in a list. The chosen entry is appended to the adder text,
     * the adder is submitted right away, and then the dialog is dismissed. The callback result is
     * the index into suggestions.
     */
    public void showSpeechSuggestions(final String[] suggestions) {
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.DidYouMean), suggestions,
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        Integer selectedIndex = (Integer) result;
                        adder.editText.append(suggestions[selectedIndex]);
                        submitAdderText();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Back closes an open adder first and reports the close to the subclass. Only a Back press
     * with the adder closed leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (adder.isOpen) {
            adder.closeAdder(false, true);
            setAdderOpen(false, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the keepEditorOpen flag from the latest onAdderSubmit call.
     */
    boolean keepEditorOpen = false;

    /**
     * Saves the entry first. For tasks and notes it then either closes the adder or, when stayOpen
     * is set, clears the text and reopens the adder for another entry. Appointments are left to
     * their picker flow.
     */
    public void onAdderSubmit(String input, boolean stayOpen, boolean keepEditorOpen) {
        this.keepEditorOpen = keepEditorOpen;
        saveAdderInput(input);
        if (adder.getItemKind() != ItemKind.Appointment) {
            if (!stayOpen) {
                adder.closeAdder(true, true);
            } else {
                adder.editText.setText("");
                adder.openAdder(true);
                setAdderOpen(true, false);
            }
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void onTitleSet(String title) {

    }

    public void onLocationSet(String url) {

    }

    public void onDialogCancel() {

    }

    /**
     * Provider calendar id picked in showCalendarPicker. showAppointmentDialog resets it to null,
     * and createCalendarEvent uses it only when the adder has no calendar selected.
     */
    String selectedCalendar = null;

    /**
     * Row id of an appointment created by a touchDaily, touchDailyAllDay or touchMoWe action, left
     * for the subclass to use. loadSettings resets it to "" and showAppointmentDialog sets it to
     * null.
     */
    public String pendingRowId = "";

    public abstract void openMainMenu(boolean animate);

    /**
     * The actions touchDaily, touchMoWe and touchDailyAllDay skip the date picker and use the
     * current year, month and day fields. Any other id, including the "" sent by saveAdderInput,
     * opens the date picker first. For example, "" goes to the date picker, then the time picker,
     * then handleTouchSelection, which finally opens the appointment editor.
     */
    public void startAppointment(String title, String actionId) {
        this.title = title;

        if (!actionId.equals("touchDaily") && !actionId.equals("touchMoWe")
                && !actionId.equals("touchDailyAllDay")) {
            showDatePicker(actionId);
        } else {
            handleDateTouch(actionId);
        }
    }

    /**
     * Inserts the note with the adder's category, the origin "Dump" and a fixed timestamp string.
     * It then shows a toast, pushes the new row to cloud sync and opens the note editor for that
     * row.
     */
    public void addNote(String txt) {
        String category = adder.getCategoryText();
        long theId = database
                .insertNote(txt, "", category, "Dump",
                        "2010-01-01 00:00:00", false);
        Toast t = Toast.makeText(
                getApplicationContext(),
                getString(R.string.NoteAdded) + " " + txt, Toast.LENGTH_SHORT);
        t.show();

        String strRowId = Long.toString(theId);
        cloudSync.pushCloudChange(Long.toString(theId), SyncTable.NOTES);

        cloudSync.openEditNote(strRowId);
    }

    /**
     * Reads the origin, fromWidget and isSyncing extras. fromWidget is removed after it is
     * counted, so later reads of this intent do not count the start again.
     */
    private void readIntentExtras() {
        Intent myIntent = getIntent();
        origin = myIntent.hasExtra("origin") ? getIntent().getExtras().getString(
                "origin") : "";
        if (myIntent.hasExtra("fromWidget")) {
            prefs.incrementNumberOfStarts();
            getIntent().removeExtra("fromWidget");
        }

        // Only the presence of the extra matters; its value is ignored. The flag is forwarded to
        // the main and calendar screens as "isSyncing" = "true".
        isSyncing = myIntent.hasExtra("isSyncing");
    }

    /**
     * Sets year, month and day to today without touching hour or minute. month is zero-based, so
     * January is stored as 0.
     */
    public void resetDateToToday() {
        Calendar calendar1 = Calendar.getInstance();
        year = calendar1.get(Calendar.YEAR);
        month = calendar1.get(Calendar.MONTH);
        day = calendar1.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Every action except touchDaily and touchDailyAllDay resets the time to 9:00 and opens the
     * time picker; those two create the appointment immediately. For example, touchMoWe opens the
     * time picker preset to 9:00.
     */
    private void handleDateTouch(String actionId) {
        if (!actionId.equals("touchDaily") && !actionId.equals("touchDailyAllDay")) {
            hour = 9;
            minute = 0;
            showTimePicker(actionId);
        } else {
            handleTouchSelection(actionId);
        }

        // The past-date warning runs after the picker is shown or the appointment is created, and
        // it does not stop either one.
        if (!DateTimeUtils.isDateUpcoming(year, month, day, false)) {
            String msg = getString(R.string.DateIsNotInFuture);
            Toast toast = Toast.makeText(getApplicationContext(), msg,
                    Toast.LENGTH_SHORT);
            int margin = 30;
            int vOffset = 49;
            toast.setGravity(vOffset, 0, margin);
            toast.show();
        }
    }

    /**
     * Task creation always goes through the background path so the database insert does not run on
     * the UI thread.
     */
    public void addTask(String txt) {
        addTaskAsync(txt);
    }

    /**
     * Writes the new priority locally first, then pushes the task row to cloud sync.
     */
    public void updateTaskPriority(int priority, String theId) {
        database.updateTaskPriority(theId, priority);
        cloudSync.pushCloudChange(theId, SyncTable.TASKS);
    }

    /**
     * Empty input is ignored. Otherwise the text goes to the task, appointment or note path by the
     * adder's item kind, and widgets are refreshed right after the dispatch returns.
     */
    public void saveAdderInput(String txt) {
        if (txt.length() > 0) {
            if (adder.getItemKind() == ItemKind.Task) {
                addTask(txt);
            } else if (adder.getItemKind() == ItemKind.Appointment) {
                startAppointment(txt, "");
            } else if (adder.getItemKind() == ItemKind.Note) {
                addNote(txt);
            }

            cloudSync.refreshWidgets();
        }
    }

    public abstract void refreshAfter(String actionId);

    /**
     * touchDailyAllDay forces an all-day appointment; every other action uses the allDay field.
     * touchDaily and touchDailyAllDay also pass the yearly flag when the calendar provider is
     * used. After saving, the new row is pushed and widgets are refreshed. Items attached to a
     * pending adder title are copied to the new row in the table that matches the store. The
     * action then picks the follow-up: a subclass hook for the touch actions, or the appointment
     * editor for anything else.
     */
    public void handleTouchSelection(String actionId) {
        String appointmentRowId;
        boolean isAllDay = allDay;
        if (actionId.equals("touchDailyAllDay")) {
            isAllDay = true;
        }
        if (useCalendarProvider) {
            boolean addYearlyRepeat = actionId.equals("touchDaily")
                    || actionId.equals("touchDailyAllDay");
            appointmentRowId = createCalendarEvent(isAllDay, addYearlyRepeat);

        } else {
            appointmentRowId = createAppointment(isAllDay);
        }

        cloudSync.pushAppointmentUpdate(appointmentRowId);
        cloudSync.refreshWidgets();

        if (adder.hasPendingTitle()) {
            String copyPathTable = EditAppointment.calendarTableName;
            // Attachments go to EditAppointment.calendarTableName in provider mode and to
            // "appointments" otherwise, so they land with the table that received the row.
            if (!useCalendarProvider) {
                copyPathTable = "appointments";
            }
            cloudSync.copyAttachedItems(adder.getPendingTitle(),
                    appointmentRowId, copyPathTable);
            adder.clearPendingTitle();
        }

        if (actionId.equals("touchDaily")
                || actionId.equals("touchDailyAllDay")) {
            pendingRowId = appointmentRowId;
            onTouchDayChanged(true);
        } else if (actionId.equals("touchMoWe")) {
            pendingRowId = appointmentRowId;
            onDialogCancel();
        } else {
            openEditAppointment(appointmentRowId);
        }
    }

    /**
     * Hook called after a touchDaily or touchDailyAllDay appointment is created; it does nothing
     * here.
     */
    public void onTouchDayChanged(boolean isYearly) {
    }

    /**
     * Reloads the settings-driven state. When the adder is allowed and currently closed, it is
     * reset to the Task kind. The six top buttons are then built, the theme and font size are
     * copied into the static Settings, and an adder saved in the instance state is reopened.
     * pendingRowId is cleared at the end regardless.
     */
    public void loadSettings() {
        useCalendarProvider = prefs.isUseCalendarProvider();
        nowDateTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        int dayOfWeek2 = cloudSync.getDayOfWeekValue(false);
        cloudStatus = dayOfWeek2;

        if (canShowAdder()) {
            if (!adder.isOpen) {
                adder.setItemKind(ItemKind.Task);

                adder.closeAdder(false, false);
                adder.resetAdder(true);
            }

            initToDoButton();
            initCalendarButton();
            initMainButton();
            initSearchButton();
            initAddButton();
            initMainMenuButton();

            Settings.theme = prefs.getIntTheme();
            Settings.fontSize = prefs.getIntEditTheme();

            restoreAdderMode();
        }

        pendingRowId = "";
    }

    /**
     * Reopens the adder when the saved state says it was open, and restores its text and kind. The
     * saved flag is removed afterwards, so a later loadSettings call does not reopen the adder
     * again.
     */
    private void restoreAdderMode() {
        if (adder == null) {
            return;
        }

        if (savedInstanceState != null) {
            adder.isOpen = savedInstanceState
                    .getBoolean("Adder_InputIsAdd");
            if (adder.isOpen) {
                adder.openAdder(true);
                setAdderOpen(true, true);
                restoreAdderText(savedInstanceState);
            }
            savedInstanceState.remove("Adder_InputIsAdd");
        }
    }

    /**
     * Replaces the adder text with the saved text and restores the item kind. The kind is parsed
     * from the name that onSaveInstanceState wrote with ItemKind.toString().
     */
    private void restoreAdderText(Bundle savedInstanceState) {
        if (savedInstanceState == null || adder == null) {
            return;
        }
        String adderText = savedInstanceState.getString("Adder_Text");
        String adderItemType = savedInstanceState.getString("Adder_Type");
        EditText adderEditText = adder.getEditText();
        if (adderEditText != null) {
            adderEditText.setText("");
            adderEditText.append(adderText);
        }
        ItemKind adderItemKind = TaskAdder.parseItemKind(adderItemType);
        adder.setItemKind(adderItemKind);
        adder.openAdder(false);
    }

    /**
     * Works in two steps: the first tap opens a closed adder and reports it as open, and a tap
     * while it is open submits the current text.
     */
    public void submitAdderText() {
        if (adder.isOpen) {
            EditText editTxt = adder.editText;
            String s = editTxt.getText().toString();
            adder.submitText(s);
        } else {
            adder.openAdder(true);
            setAdderOpen(true, true);
        }
    }

    public abstract void setAdderOpen(boolean opened, boolean isNote);

    /**
     * Opens Notes_Main when the mode is "SIMPLE" and TimeManagerActivity1 otherwise. isSyncing is
     * forwarded when set, and showFeelings is always sent as "true".
     */
    public void openMainScreen() {
        Intent i = new Intent(this, TimeManagerActivity1.class);
        if (prefs.getMode().equals("SIMPLE")) {
            i = new Intent(this, Notes_Main.class);
        }

        if (this.isSyncing) {
            Bundle extras = new Bundle();
            extras.putString("isSyncing", "true");
            i.putExtras(extras);
        }
        i.putExtra("showFeelings", "true");

        startActivity(i);
    }

    /**
     * Forwards the isSyncing flag to the calendar screen in the same way as openMainScreen.
     */
    public void openCalendar() {
        Intent i = new Intent(this, _Calendar.class);

        if (this.isSyncing) {
            Bundle extras = new Bundle();
            extras.putString("isSyncing", "true");
            i.putExtras(extras);
        }
        startActivity(i);
    }

    public void openToDoList() {
        Intent i = new Intent(this, ToDoList.class);
        startActivity(i);
    }

    /**
     * The goal, category and appointment editors are started for a result with request code 23 and
     * the row id under "RowId". onActivityResult here acts only on the speech request code.
     */
    public void openEditGoal(String id) {
        Intent i = new Intent(this, EditGoal.class);

        Bundle b = new Bundle();
        b.putString("RowId", id);
        i.putExtras(b);

        startActivityForResult(i, 23);
    }

    public void openEditCategory(String id) {
        Intent i = new Intent(this, EditCategory.class);

        Bundle b = new Bundle();
        b.putString("RowId", id);
        i.putExtras(b);

        startActivityForResult(i, 23);
    }

    /**
     * The task editor is started without expecting a result.
     */
    public void openEditTask(String id) {
        Intent i = new Intent(this, EditTask.class);
        Bundle b = new Bundle();
        b.putString("RowId", id);
        i.putExtras(b);

        startActivity(i);
    }

    /**
     * A picked date is stored in year, month and day and then handed to handleDateTouch, which
     * shows the time picker or creates the appointment. Cancelling closes the adder.
     * resetDateToToday runs just before setDate, so the picker always opens on today.
     */
    private void showDatePicker(final String actionId) {
        DateCallback cb = new DateCallback() {

            @Override
            public void onDateSet(int yearSelected, int monthSelected,
                                  int daySelected, boolean isYearly) {
                year = yearSelected;
                month = monthSelected;
                day = daySelected;

                handleDateTouch(actionId);
            }

            @Override
            public void onCancelled() {
                adder.closeAdder(false, false);
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DatePickerDialog2 picker = new DatePickerDialog2(this, prefs, cloudSync,
                cb, inflater, screenWidth, density);
        resetDateToToday();
        picker.setDate(year, month, day, false, false);
    }

    /**
     * The picker opens at the current hour and minute fields, which handleDateTouch has set to
     * 9:00. The result updates hour, minute and allDay before handleTouchSelection creates the
     * appointment.
     */
    public void showTimePicker(final String actionId) {
        TimeSetListener timePickerListener = new TimeSetListener() {
            @Override
            public void onTimeSet(int selectedHour, int selectedMinute,
                                  boolean isAllDay) {
                hour = selectedHour;
                minute = selectedMinute;
                allDay = isAllDay;
                handleTouchSelection(actionId);
            }

        };
        float density = getResources().getDisplayMetrics().density;
        TimePickerDialog2 picker = new TimePickerDialog2(this, prefs, timePickerListener,
                inflater, screenWidth, density);

        picker.show(hour, minute, false, true);
    }

    /**
     * Only in compact layout, the button's right margin becomes 15 dp scaled by density, for
     * example 30 px at density 2. The cast requires the button's parent to be a RelativeLayout.
     */
    public void adjustRightMarginForTopButton(View btn) {
        if (btn != null) {
            if (isCompactLayout) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn
                        .getLayoutParams();
                params.rightMargin = ViewUtils.scaleByDensity(density, 15);
            }
        }
    }

    /**
     * Focus is requested right away, but the soft keyboard is shown 20 ms later through the
     * field's message queue rather than immediately.
     */
    public void showKeyboard(final EditText inputField) {

        inputField.requestFocus();
        Runnable r = new Runnable() {
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(inputField, 0);
            }
        };
        inputField.postDelayed(r, 20);

    }

    /**
     * The input color only decides light or dark. A light color maps to the theme hint color and a
     * dark color maps to white, so the result is always one of those two.
     */
    private int validColor(int color) {
        int col = color;
        if (!DateTimeUtils.isDarkColor(color)) {
            col = Settings.getThemeHintColor();
        } else {
            col = Color.WHITE;
        }
        return col;
    }

    /**
     * Looks up the provider calendar by id and shows its name and account. Calendars of the app's
     * own account type get " (isoTimer)" appended. The text color is the calendar color brightened
     * to at least 65 and then mapped by validColor, and the row background is drawn from the
     * calendar color. Touching the row opens the calendar picker again. An empty result leaves the
     * row unchanged, and the cursor is closed whenever it is non-null.
     */
    private void bindCalendarRow(final String selectedCalAndroidId,
                                 final TextView txtSelectedCalendar, final TextView txtSelectedAccount,
                                 final View llbtnCalendar) {

        FragmentActivity context = this;
        CalendarStore store = new CalendarStore(context);
        Cursor cal = store.findCalendarRow(selectedCalAndroidId);
        if (cal != null) {
            if (cal.getCount() > 0) {

                String name = cal.getString(cal
                        .getColumnIndex("name"));
                String accountName = cal.getString(cal
                        .getColumnIndex("account_name"));
                String accountType = cal.getString(cal
                        .getColumnIndex("account_type"));
                String calColor = cal.getString(cal
                        .getColumnIndex("calendar_color"));

                if (accountType.equals("com.selnevik.egoTimer.account")) {
                    accountName = accountName + " (isoTimer)";
                }
                txtSelectedCalendar.setText(name);

                txtSelectedAccount.setVisibility(View.VISIBLE);
                txtSelectedAccount.setText(accountName);

                int txtCol = validColor(DateTimeUtils
                        .ensureMinimumBrightness(DateTimeUtils
                                .parseColorWithoutAlpha(calColor), 65.0f));

                txtSelectedCalendar.setTextColor(txtCol);
                txtSelectedAccount.setTextColor(txtCol);
                llbtnCalendar.setBackground(cloudSync
                        .createColorDrawable(calColor));
                llbtnCalendar
                        .setOnTouchListener(new TouchFeedbackListener(
                                new Callback() {
                                    @Override
                                    public void onResult(Object result) {
                                        showCalendarPicker(txtSelectedCalendar,
                                                txtSelectedAccount,
                                                llbtnCalendar);
                                    }
                                }, null, true, 0,
                                R.drawable.bg_shape_orange_5corner_bb,
                                TouchFeedbackListener.defaultSlop));
            }
            cal.close();
        }

    }

    /**
     * A selected calendar is stored in selectedCalendar and the row is rebound to show it.
     * Cancelling keeps the previous choice.
     */
    private void showCalendarPicker(final TextView txtSelectedCalendar,
                                    final TextView txtSelectedAccount, final View llbtnCalendar) {

        CalendarSelectListener cb = new CalendarSelectListener() {
            @Override
            public void onCalendarSelected(String calAndroidId) {
                selectedCalendar = calAndroidId;
                bindCalendarRow(calAndroidId, txtSelectedCalendar,
                        txtSelectedAccount, llbtnCalendar);
            }

            @Override
            public void onCancelled() {

            }
        };
        CategoryDialog2 picker = new CategoryDialog2(this, prefs,
                CalendarSource.Android_Calendar_Provider, cb, inflater,
                density);
        picker.showSelectCalendar(false);
    }

    /**
     * Creates a dialog for setting up a simple appointment.
     *
     * @param yearSelected  - selected year
     * @param monthSelected - number of month
     * @param daySelected   - selected day
     * @param actionId      - selected action
     */
    public void showAppointmentDialog(final int yearSelected,
                                      final int monthSelected, final int daySelected,
                                      final String actionId) {
        // Clears pending ids from any earlier flow before the dialog starts a new appointment.
        this.prefs.resetPendingId();
        this.pendingRowId = null;
        final LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(
                R.layout.dialog_dumpappointment_ontouch, null);
        layout.setBackgroundResource(Settings.getDialogGradientRes());

        TextView txtDate = (TextView) layout.findViewById(R.id.txtDate);

        // Light themes drop the title background, add 3 dp of vertical padding, and switch the
        // title and date to grey Roboto Medium.
        if (!Settings.isDarkTheme()) {
            LinearLayout llTitle = (LinearLayout) layout
                    .findViewById(R.id.llTitle);
            llTitle.setBackgroundResource(0);
            llTitle.setPadding(0, ViewUtils.scaleByDensity(density, 3),
                    0, ViewUtils.scaleByDensity(density, 3));

            TextView txtText = (TextView) layout.findViewById(R.id.txtText);
            txtText.setTextColor(Settings.getTextColorGrey());
            txtText.setTypeface(ViewUtils.getRobotoMedium(this));

            txtDate.setTextColor(Settings.getTextColorGrey());
            txtDate.setTypeface(ViewUtils.getRobotoMedium(this));
        }

        final EditText input = (EditText) layout.findViewById(R.id.editText6);
        input.setBackgroundResource(Settings.getTaskHeaderBackground());
        input.setTextColor(Settings.isDarkTheme() ? Settings
                .getPrimaryColor() : Color.BLACK);

        // This calendar is built only to get the weekday name for the header. Minute is forced to
        // 0 because it does not affect the weekday.
        Calendar workCalendar = Calendar.getInstance();
        workCalendar.set(Calendar.YEAR, yearSelected);
        workCalendar.set(Calendar.MONTH, monthSelected);
        workCalendar.set(Calendar.DATE, daySelected);
        workCalendar.set(Calendar.HOUR_OF_DAY, hour);
        workCalendar.set(Calendar.MINUTE, 0);

        String tmpWeekDay = this.cloudSync.getWeekdayName(workCalendar,
                true);
        String tmpMonth = this.cloudSync.getMonthName(
                workCalendar.get(Calendar.MONTH), true);
        String tmpDay = Integer.toString(daySelected);
        String tmpYear = Integer.toString(yearSelected);

        // The header reads as weekday, month name, day and year joined by " - " separators.
        txtDate.setText(tmpWeekDay + " - " + tmpMonth + " " + tmpDay + " - "
                + tmpYear);

        // Storing the date here lets startAppointment's touch actions create the appointment on
        // the tapped day without a date picker.
        this.year = yearSelected;
        this.month = monthSelected;
        this.day = daySelected;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Integer division takes four fifths of the screen width; for example, 1080 / 5 * 4 = 864
        // px.
        layout.setMinimumWidth(screenWidth / 5 * 4);
        TextView btnOK = (TextView) layout.findViewById(R.id.btnOK);

        // Starts with no picked calendar, so createCalendarEvent falls back to the default unless
        // the user picks one in this dialog.
        selectedCalendar = null;
        final TextView txtSelectedCalendar = (TextView) layout
                .findViewById(R.id.txtCalendarTitle);
        final TextView txtSelectedAccount = (TextView) layout
                .findViewById(R.id.txtCalendarParent);

        final View llbtnCalendar = layout.findViewById(R.id.llBtnCalendar);
        // In provider mode the row is bound only when a default calendar id exists; otherwise it
        // keeps its layout defaults. Without the provider the row is hidden.
        if (prefs.isUseCalendarProvider()) {
            String defaultCalendar = prefs.getDefaultCalendarId();

            if (defaultCalendar == null || defaultCalendar.length() == 0) {

            } else {
                bindCalendarRow(defaultCalendar, txtSelectedCalendar,
                        txtSelectedAccount, llbtnCalendar);
            }
        } else {
            llbtnCalendar.setVisibility(View.GONE);
        }

        DateTimeUtils.applyDefaultLengthFilter(input);
        showKeyboard(input);

        TextView btnCancel = (TextView) layout.findViewById(R.id.btnCancel);

        // Both buttons start with the section header background and use the orange background
        // while pressed.
        int id_BtnNotActive = Settings.getSectionHeaderBackground();
        int id_BtnActive = Settings.getOrangeButtonBackground();
        if (!Settings.isDarkTheme()) {
            btnOK.setTextColor(Settings.getTextColorDim());
            btnCancel.setTextColor(Settings.getTextColorDim());
            id_BtnActive = Settings.getOrangeButtonBackground();
            btnOK.setTypeface(ViewUtils.getRobotoMedium(this));
            btnCancel.setTypeface(ViewUtils.getRobotoMedium(this));
        }
        btnOK.setBackgroundResource(id_BtnNotActive);
        btnCancel.setBackgroundResource(id_BtnNotActive);
        // OK with empty text does nothing and leaves the dialog open. Non-empty text starts the
        // appointment with this dialog's action and closes the dialog.
        TouchFeedbackListener feedbackListener = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        String line = input.getText().toString();

                        if (line.length() > 0) {

                            startAppointment(line, actionId);
                            dialog.cancel();
                        }
                    }
                }, id_BtnNotActive, id_BtnActive);
        btnOK.setOnTouchListener(feedbackListener);
        // Cancel calls the onDialogCancel hook before closing the dialog.
        TouchFeedbackListener cancelFeedbackListener = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        onDialogCancel();
                        dialog.cancel();
                    }
                }, null, id_BtnNotActive, id_BtnActive,
                TouchFeedbackListener.defaultSlop);
        btnCancel.setOnTouchListener(cancelFeedbackListener);

        dialog.setContentView(layout);
        dialog.show();
        layout.setMinimumWidth(screenWidth / 5 * 4);

        // Passes the tablet flag and 600 dp converted to pixels, for example 1200 px at density 2.
        ViewUtils.setDialogWidth(this, dialog,
                DeviceUtils.isTabletLayout(this), ViewUtils.scaleByDensity(
                        this.density, 600));

        // Hit Enter = Save
        input.setOnKeyListener(new View.OnKeyListener() {
            // Only the key-down of Enter is acted on, and returning true consumes it so no newline
            // is typed. Empty text keeps the dialog open, and the keyboard is hidden in both
            // cases.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String line = input.getText().toString();
                    if (line.length() > 0) {
                        startAppointment(line, actionId);
                        dialog.dismiss();
                    }
                    KeyboardUtil.hideKeyboard(Activity_Template1.this, input);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the appointment editor with origin "Dump" and request code 23.
     */
    public void openEditAppointment(String theId) {
        Intent i = new Intent(this, EditAppointment.class);

        Bundle b = new Bundle();
        b.putString("RowId", theId);
        b.putString("origin", "Dump");
        i.putExtras(b);

        startActivityForResult(i, 23);
    }

    /**
     * Runs on the UI thread after the background insert. Besides the toast, it pushes
     * lastTaskRowId to cloud sync and asks the subclass to refresh with the action "newtask".
     */
    private void showTaskAddedToast(String text) {
        Toast toast = Toast.makeText(this,
                this.getString(R.string.TaskAdded) + " " + text,
                Toast.LENGTH_SHORT);
        int margin = 30;
        int vOffset = 80;
        toast.setGravity(vOffset, 0, margin);
        toast.show();

        cloudSync.pushCloudChange(lastTaskRowId, SyncTable.TASKS);
        refreshAfter("newtask");
    }

    /**
     * Order matters here. prefs needs the open database; isCompactLayout and ReminderManager need
     * prefs; readIntentExtras needs prefs to count widget starts; and the TaskAdder needs every
     * earlier value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        this.database = new EgoTimerDatabase(this);
        this.database.open();

        cloudSync = new AppController(this);
        DeviceUtils deviceUtils = new DeviceUtils(this);
        prefs = new AppSettings(this, database, deviceUtils);
        this.isCompactLayout = prefs.isTablet();
        this.syncManager = new ReminderManager(this, cloudSync, prefs, database);

        isLargeScreen = prefs.isAmPm();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = ViewUtils.getWindowWidth(this);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        readIntentExtras();

        savedTimestamp = prefs.getCloudUserId();

        adder = new TaskAdder(this, cloudSync, database, inflater,
                prefs, screenWidth, density, savedTimestamp);

    }

    /**
     * Registered in onResume for the "makeReceivedToast" action and unregistered in onPause. It
     * shows the thank-you toast only when the intent carries "is_Q_ReceivedMakeToast".
     */
    BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("is_Q_ReceivedMakeToast")) {
                Toast.makeText(
                        Activity_Template1.this,
                        Activity_Template1.this
                                .getString(R.string.ThankYouFeedbackReceived),
                        Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Saves the adder's open state under "Adder_InputIsAdd". The text and kind are saved only
     * while the adder is open, which matches what restoreAdderMode reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adder != null) {
            outState.putBoolean("Adder_InputIsAdd", adder.isOpen);
            if (adder.isOpen) {
                EditText adderEditText = adder.getEditText();
                if (adderEditText != null) {
                    outState.putString("Adder_Text", adderEditText.getText()
                            .toString().toString());
                }

                outState.putString("Adder_Type", adder.getItemKind()
                        .toString());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adder is rewired on every start, after onCreate has built it.
        initAdder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregisterReceiver call in onPause, so the receiver is active only while
        // the activity is resumed.
        registerReceiver(toastReceiver, new IntentFilter("makeReceivedToast"));
        KeyboardUtil.hideKeyboard(this, adder.editText);

        // The static refresh request is acted on once and then cleared.
        if (Settings.adderRefreshPending) {
            adder.markInitialized();
            Settings.adderRefreshPending = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception from unregistering, such as the IllegalArgumentException Android throws
        // for a receiver that is not registered, is ignored.
        try {
            unregisterReceiver(toastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Widgets are refreshed before the superclass stops the activity.
        cloudSync.refreshWidgets();
        super.onStop();
    }

    /**
     * Saves the category with type "taskCategory" and pushes the returned row id to cloud sync.
     */
    public void addCategory(String txt) {
        long cat2 = database.saveCategory(txt, "taskCategory");

        cloudSync.pushCloudChange(Long.toString(cat2),
                SyncTable.CATEGORIES);
    }

    /**
     * Only the database insert runs on the background runner; the toast and cloud push are posted
     * back to the UI thread by addTaskInBackground.
     */
    public void addTaskAsync(final String txt) {
        DateTimeUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                addTaskInBackground(txt);
            }
        });
    }

    private void addTaskInBackground(final String txt) {
        final String rowId = createTask(txt);
        // The row id and toast must be handled on the UI thread because showTaskAddedToast touches
        // views and Toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastTaskRowId = rowId;
                showTaskAddedToast(txt);
            }
        });
    }

    /**
     * The category defaults to the "unsorted" string, or the title of the adder's selected row; a
     * goal id is recorded only when that row is a goal. The due date is the adder date unless it
     * is null or "NODATE", in which case nowDateTime is used. "NODATE" also makes the status
     * "inactive", and a priority of -1 becomes 1. For example, no date text with priority -1 gives
     * a task due now, priority 1, status "newTask".
     */
    public String createTask(String title) {

        String category = getString(R.string.unsorted);
        final TaskRow selectedGoal = adder.getSelectedCategory();

        String goalId2 = "";
        if (selectedGoal != null) {
            category = selectedGoal.title;

            if (selectedGoal.type == TaskRow.RowType.Goals) {
                goalId2 = selectedGoal.id;
            }
        }

        String today = nowDateTime;
        String dueDate = adder.getDateText();
        if (dueDate != null && !dueDate.equals("NODATE")) {
            today = dueDate;
        }
        int priority = adder.getPriority();
        if (priority == -1) {
            priority = 1;
        }

        String taskStatus = "newTask";

        if (dueDate != null && dueDate.equals("NODATE")) {

            taskStatus = "inactive";
        }

        long createdRowId = database.createTask(title, "", "Dump", taskStatus,
                priority, category, goalId2, "x", "", "", "", today, false);

        String strTaskRowId = Long.toString(createdRowId);
        lastTaskRowId = strTaskRowId;

        // Tasks due at or after noon are moved to status "ppp" right after the insert.
        if (DateTimeUtils.isDateAtOrAfterNoon(today,
                "yyyy-MM-dd HH:mm:ss", true)) {
            cloudSync.moveTaskToStatus(strTaskRowId, "ppp");
        }

        ErrorReporter.logMessage("createTask_ createdRowId " + lastTaskRowId);

        return strTaskRowId;
    }

    /**
     * The start is formatted twice, as a full timestamp and as time of day, and each end is the
     * start plus CalendarController.defaultDurationMinutes. For example, a 09:00 start ends that
     * many minutes later. All four values are then reformatted to UTC before storing, and the
     * reminder is scheduled from the stored start string.
     */
    public String createAppointment(boolean isAllDay) {
        String startTimeDateSql = DateTimeUtils.formatCalendarFields(year, month, day,
                hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
        String startTime = DateTimeUtils.formatCalendarFields(year, month, day, hour,
                minute, 0, "HH:mm");

        endTime = DateTimeUtils.addMinutesToDateString(
                CalendarController.defaultDurationMinutes, startTimeDateSql,
                "yyyy-MM-dd HH:mm:ss", false);

        endTimeOfDay = DateTimeUtils.addMinutesToDateString(
                CalendarController.defaultDurationMinutes, startTime, "HH:mm",
                false);

        startTimeDateSql = DateTimeUtils.reformatDateStringUtc(startTimeDateSql,
                "yyyy-MM-dd HH:mm:ss");
        startTime = DateTimeUtils.reformatDateStringUtc(startTime, "HH:mm");

        String endTimeDateSql = DateTimeUtils.reformatDateStringUtc(endTime,
                "yyyy-MM-dd HH:mm:ss");
        String endTimeTime = DateTimeUtils.reformatDateStringUtc(endTimeOfDay, "HH:mm");
        // The value from getMostUsedCalendar is the key used to look up the calendar value and
        // color stored with the appointment.
        String language = database.getMostUsedCalendar();

        if (isAllDay) {
            // All-day appointments keep only the first 10 characters, which is the "yyyy-MM-dd"
            // part of "yyyy-MM-dd HH:mm:ss".
            startTimeDateSql = startTimeDateSql.substring(0, 10);
            endTimeDateSql = endTimeDateSql.substring(0, 10);
        }

        String cal = prefs.getNoAlphaValue(language);
        String calColor = prefs.getColorHex(language);

        long createdRowId = database
                .insertAppointment(title, "", "Appointment", "",
                        "", startTimeDateSql, startTime, endTimeTime,
                        endTimeDateSql, location, "", "x", "", "false",
                        "false", "false", "false", "false", "false",
                        "false", "", "", "", "",
                        nowDateTime, cal, calColor, null,
                        true, "", "");
        String theId = Long.toString(createdRowId);
        cloudSync.pushCloudChange(theId, SyncTable.APPOINTMENTS);

        syncManager.scheduleEventReminder(theId, title, startTimeDateSql,
                isAllDay, AppointmentType.APPOINTMENT);

        return theId;
    }

    /**
     * Start and end are epoch milliseconds from the working date and time, with the end offset by
     * the default duration. The event is written to the provider calendar, pushed to cloud sync,
     * announced by a toast, and given a reminder at timeStart.
     */
    public String createCalendarEvent(boolean isAllDay,
                                      boolean isDailyYearlyRepeat) {
        long timeStart;
        long timeEnd;

        timeStart = DateTimeUtils.toMillis(year, month, day, hour,
                minute, 0, 0);
        timeEnd = DateTimeUtils.toMillis(year, month, day, hour,
                minute, 0, CalendarController.defaultDurationMinutes);

        int isAllDay2 = 0;
        if (isAllDay) {
            isAllDay2 = 1;
            // An all-day event spans exactly 24 * 60 * 60 * 1000 = 86,400,000 ms from its start,
            // which fits in an int before it is added to the long.
            timeEnd = timeStart + 24 * 60 * 60 * 1000;
        }

        // Calendar from the adder, else the one picked in the dialog, else the default
        String calIdLocal = adder.getSelectedCalendarName();
        String calIdLocal2 = calIdLocal != null ? calIdLocal
                : selectedCalendar != null ? selectedCalendar : prefs
                .getDefaultCalendarId();

        CalendarStore store = new CalendarStore(this);
        ContentValues values = store
                .buildEventValues(title, timeStart, timeEnd, calIdLocal2, isAllDay2);

        // The new event id is returned as a string so it can be used the same way as a local
        // appointment row id.
        long evId = store.insertEvent(values, calIdLocal2);
        String theId = Long.toString(evId);

        cloudSync.pushCloudChange(theId, SyncTable.APPOINTMENTS);

        Toast toast = Toast.makeText(this,
                this.getString(R.string.AppointmentAdded) + " " + title,
                Toast.LENGTH_SHORT);
        int margin = 30;
        int vOffset = 80;
        toast.setGravity(vOffset, 0, margin);
        toast.show();

        syncManager.scheduleReminder(theId, title, timeStart,
                AppointmentType.APPOINTMENT);
        return theId;
    }
}
