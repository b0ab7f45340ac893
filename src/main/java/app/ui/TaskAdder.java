/*
 * Drives an in-screen quick-add panel where the user types a title and files it as a task,
 * appointment or note. Each kind has its own option row: date, priority and list for tasks; a
 * device calendar for appointments; a category for notes. A search bar shares the same wrapper
 * view. findViews caches the layout's views and must run before the open, close, search and
 * theming calls, which use those fields without null checks, and setAdderListener must also come
 * first because closing and saving report to that listener. A TextWatcher on the title opens the
 * current kind's row when text is non-empty and hides it when empty, while picker dialogs write
 * their choices back into fields that resetAdder clears, except that a preset date, list or note
 * category survives one reset.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SearchableActivity;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.EditText_BE;
import com.selnevik.egoTimerPlus.R;

import app.callback.AdderListener;
import app.callback.Callback;
import app.callback.DateCallback;
import calendar.CalendarStore;
import app.dialog.CalendarSelectListener;
import app.dialog.CategoryCallbacks;
import app.dialog.CategoryDialog;
import app.dialog.CategoryDialog2;
import app.dialog.DatePickerDialog2;
import app.model.TaskListBuilder;
import app.model.TaskRow;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;
import app.util.PermissionHelper;

import java.util.Calendar;

public class TaskAdder {

    /**
     * Task list for the next task, set by the list picker or setPresetCategory; clearPresetFlags
     * nulls it unless it was marked preset.
     */
    TaskRow category = null;
    /**
     * Title of the chosen note category; getCategoryText turns null and the localized unsorted
     * label into an empty string.
     */
    String noteCategory = null;
    /**
     * Passed on to the task-list CategoryDialog; the note-category dialog gets 0L instead.
     */
    long reminderTime;
    /**
     * Holds the sentinel "NODATE", a "yyyy-MM-dd HH:mm:ss" string rewritten by
     * reformatDateStringUtc in applyPickedDate, or null for no choice, in which case
     * initSelectedDate falls back to the current time.
     */
    private String dateText = null;
    public EditText_BE editText;
    /**
     * Set by openAdder and cleared by closeAdder; the search bar's state is tracked separately in
     * searchVisible.
     */
    public boolean isOpen = false;
    public int defaultDuration = 400;
    public View noteTypeContainer;
    /**
     * Raised by showLandscapeAddButton and lowered by hideLandscapeAddButton, which every panel
     * close runs.
     */
    public boolean landscapeOpen = false;
    public LinearLayout addAsContainer;
    public LinearLayout editTextContainer;
    TextView calendarTitleView;
    TextView calendarParentView;
    View calendarButton;
    View calendarContainer;
    AppController taskService;
    EgoTimerDatabase dbHelper;
    Activity activity;
    AppSettings settingsProvider;
    /**
     * These flags mirror whether the task, calendar and note rows are shown; the update*Visibility
     * methods read them to avoid reopening a row that is already open.
     */
    boolean taskOpen = false;
    boolean appointmentOpen = false;
    boolean noteOpen = false;
    /**
     * Milliseconds closeAdder waits before hiding the panel views when a delay is requested; stays
     * 0 until setAnimationDuration is called.
     */
    int hideDelay = 0;
    /**
     * Kind the title is filed as; changed by the kind tabs, setItemKind and setPendingTitle, and
     * left untouched by resetAdder.
     */
    private ItemKind itemKind = ItemKind.Task;
    ImageView addButton;
    View taskContainer;
    View noteContainer;
    TextView noteCategoryButton;
    ImageView taskTypeIcon;
    ImageView appointmentTypeIcon;
    ImageView noteTypeIcon;
    TextView taskTypeLabel;
    TextView appointmentTypeLabel;
    TextView noteTypeLabel;
    View taskTypeContainer;
    View appointmentTypeContainer;
    TextView dateButton;
    /**
     * Priority code as mapped in setPriority; clearPresetFlags sets it to -1, which shows the C
     * icon because setupPriorityButton only special-cases 3 and 2.
     */
    int priority = 3;
    TextView taskListButton;
    ImageView priorityImage;
    View searchBar;
    EditText searchEditText;
    TextView landscapeAddButton;
    int screenWidth;
    float density;
    /**
     * Raised by setPresetDate; while true, resetAdder keeps dateText and setupDateButton skips its
     * "Today" hint, and clearPresetFlags lowers it at the end of that reset.
     */
    private boolean hasPresetPriority = false;
    /**
     * Raised by setPresetCategory so the next reset keeps category and leaves the list label
     * alone.
     */
    private boolean hasPresetCategory = false;
    /**
     * Raised when a note category is picked; lets one reset keep noteCategory and its label.
     */
    private boolean hasPresetNoteCategory = false;
    private AdderListener adderListener;
    /**
     * Date parts in java.util.Calendar terms, so the month is zero-based; refreshed from dateText
     * before the date dialog opens and overwritten by its callback.
     */
    int selectedYear;
    int selectedMonth;
    int selectedDay;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the adder must be created
     * on a thread with a Looper, normally the UI thread, where delayed closes then run.
     */
    Handler handler = new Handler();
    /**
     * Set by the constructor through markInitialized; it gates automatic opening of the task row
     * and makes isTaskOrAppointmentSelected report tasks.
     */
    boolean initialized = false;
    /**
     * Calendar picked for this entry in the calendar chooser; resetAdder clears it so each new
     * entry starts without one.
     */
    String selectedCalendarName = null;
    public boolean searchVisible = false;
    Typeface typeface;
    int headerTextColor;
    LayoutInflater layoutInflater;
    Vibrator vibrator;
    View adderWrapper;
    /**
     * Title handed in by setPendingTitle and held with hasPendingTitle until clearPendingTitle
     * resets both.
     */
    String pendingTitle = "";
    boolean hasPendingTitle = false;
    /**
     * Tab background drawables read from the theme once at construction, so later theme changes do
     * not reach the tabs.
     */
    private final int selectedBackgroundId;
    private final int unselectedBackgroundId;
    /**
     * Add-button icons for the closed and open states, likewise fixed at construction.
     */
    int defaultIconId;
    int activeIconId;

    /**
     * Caches theme colors, drawables, the typeface and the vibrator service, then hides the
     * microphone button when the setting is off. That lookup runs immediately, so the activity's
     * layout should already be set. The other views are not looked up here; findViews does that.
     */
    public TaskAdder(Activity activity, AppController taskService, EgoTimerDatabase dbHelper, LayoutInflater layoutInflater,
                     AppSettings settingsProvider, int screenWidth, float density, long reminderTime) {
        super();
        this.screenWidth = screenWidth;
        this.density = density;
        this.taskService = taskService;
        this.dbHelper = dbHelper;
        this.activity = activity;
        this.settingsProvider = settingsProvider;
        typeface = ViewUtils.getRobotoMedium(activity);
        headerTextColor = Settings.getHeaderTextColor();
        this.layoutInflater = layoutInflater;
        vibrator = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);

        this.reminderTime = reminderTime;
        this.selectedBackgroundId = Settings.getOrangeBackground();
        this.unselectedBackgroundId = Settings.getUnselectedTabBackground();
        defaultIconId = Settings.getAddButton(false);
        activeIconId = Settings.getAddButtonPressed(false);
        markInitialized();
        hideSpeakButton();
    }

    /**
     * Maps a stored name back to an ItemKind case-sensitively: "Note" gives Note, but "note", an
     * unknown name or null makes valueOf throw, and the catch prints the trace and falls back to
     * Task.
     */
    public static ItemKind parseItemKind(String value) {
        try {
            ItemKind itemKind = ItemKind.valueOf(value);
            if (itemKind != null) {
                return itemKind;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemKind.Task;
    }

    /**
     * Applies the add-as text color and typeface to one header label; a layout without that id is
     * skipped.
     */
    private void styleHeaderView(int viewId) {
        TextView textView = activity.findViewById(viewId);
        if (textView == null) {
            return;
        }
        textView.setTextColor(Settings.getAddAsTextColor());
        textView.setTypeface(typeface);
    }

    /**
     * Picks readable text for a calendar-colored background: a light color gets the theme's dark
     * text color and a dark one gets -1, which as an Android ARGB int is opaque white.
     */
    private int colorForCalendar(int calendarColor) {
        return !DateTimeUtils.isDarkColor(calendarColor) ? Settings.getDarkTextColor() : -1;
    }

    /**
     * Opens the device calendar chooser; a choice is stored in selectedCalendarName and shown
     * through showCalendarInfo, and cancelling keeps the previous choice.
     */
    private void openCalendarPicker() {
        CalendarSelectListener listener = new CalendarSelectListener() {
            @Override
            public void onCalendarSelected(String calendarTitle) {
                selectedCalendarName = calendarTitle;
                showCalendarInfo(calendarTitle, 0);
            }

            @Override
            public void onCancelled() {
            }
        };
        // Only the Android calendar provider is offered as the source.
        CalendarListController.CalendarSource source = CalendarListController.CalendarSource.Android_Calendar_Provider;
        new CategoryDialog2(activity, settingsProvider, source, listener, layoutInflater, density).showSelectCalendar(false);
    }

    /**
     * The microphone button stays as laid out when the setting allows it, and a layout without it
     * is ignored.
     */
    private void hideSpeakButton() {
        if (!settingsProvider.isShowMicrophoneForAdder()) {
            View btsSpeak = activity.findViewById(R.id.btnSpeak);
            if (btsSpeak != null) {
                btsSpeak.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the calendar row from the calendar store using the given key. retryCount allows a
     * single retry: with 0 and no cached views it runs findViews and calls itself with 1, so a
     * second miss returns instead of recursing. Without calendar permission it only requests it
     * and returns, leaving the row unchanged until this runs again.
     */
    private void showCalendarInfo(String calendarTitle, int retryCount) {
        if (this.calendarTitleView == null && retryCount == 0) {
            findViews();
            showCalendarInfo(calendarTitle, 1);
            return;
        }
        if (this.calendarTitleView == null) {
            return;
        }
        if (!PermissionHelper.hasCalendarPermission(activity)) {
            requestCalendarPermission();
            return;
        }
        // Reads the name, account name, account type and color columns from the cursor's current
        // row; an empty cursor leaves the row untouched, and a non-null cursor is closed either
        // way.
        CalendarStore store = new CalendarStore(activity);
        Cursor cursor = store.queryCalendar(calendarTitle);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                String title = cursor.getString(cursor.getColumnIndex("name"));
                String parent = cursor.getString(cursor.getColumnIndex("account_name"));
                String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                String displayColor = cursor.getString(cursor.getColumnIndex("calendar_color"));
                // Calendars of the app's own account type get a suffix on the account line so they
                // stand apart from other accounts.
                if (accountType != null) {
                    if (accountType.equals("com.selnevik.egoTimer.account")) {
                        parent = parent + " (isoTimer)";
                    }
                }
                calendarTitleView.setText(title);
                calendarParentView.setVisibility(View.VISIBLE);
                calendarParentView.setText(parent);
                // The text color comes from the parsed color with alpha dropped, while the button
                // background is built from the raw color string.
                int color = DateTimeUtils.parseColorWithoutAlpha(displayColor);
                int colorText = colorForCalendar(color);
                calendarTitleView.setTextColor(colorText);
                calendarParentView.setTextColor(colorText);
                Drawable drawable = taskService.createColorDrawable(displayColor);
                calendarButton.setBackground(drawable);
                // Touching the colored calendar button reopens the calendar chooser.
                calendarButton.setOnTouchListener(
                        new TouchFeedbackListener(new Callback() {
                            @Override
                            public void call(Object obj) {
                                openCalendarPicker();
                            }
                        }, null, true,
                                selectedBackgroundId, R.drawable.bg_shape_orange_5corner_bb,
                                TouchFeedbackListener.defaultSlop));
                calendarContainer.setVisibility(View.VISIBLE);
            }
            cursor.close();
        }
    }

    /**
     * Splits dateText through Calendar fields 1, 2 and 5, which are YEAR, MONTH and DAY_OF_MONTH;
     * with no date set, today's parts are used.
     */
    private void initSelectedDate() {
        Calendar cDate;
        if (this.dateText == null) {
            cDate = Calendar.getInstance();
        } else {
            cDate = DateTimeUtils.parseCalendar(this.dateText, "yyyy-MM-dd HH:mm:ss", true);
        }
        this.selectedYear = cDate.get(1);
        this.selectedMonth = cDate.get(2);
        this.selectedDay = cDate.get(5);
    }

    /**
     * Hides every adder section and the search bar, then reports the close; adderListener must be
     * set before this runs.
     */
    private void resetAdderViews(boolean listener) {
        addAsContainer.setVisibility(View.GONE);
        editTextContainer.setVisibility(View.GONE);
        calendarContainer.setVisibility(View.GONE);
        taskContainer.setVisibility(View.GONE);
        adderWrapper.setVisibility(View.GONE);
        setSearchVisible(false);
        adderListener.onAdderClosed(listener);
        hideLandscapeAddButton();
    }

    // 3 = priority A, 2 = B, anything else = C
    private void setPriority(int priority) {
        this.priority = priority;
        setupPriorityButton();
        if (priority == 1) {
            priorityImage.setImageResource(Settings.getPriorityCIcon());
        } else if (priority == 2) {
            priorityImage.setImageResource(Settings.getPriorityIcon());
        } else if (priority == 3) {
            priorityImage.setImageResource(Settings.getPriorityA());
        } else {
            priorityImage.setImageResource(Settings.getPriorityCIcon());
        }
    }

    /**
     * Opens the date dialog at the current selection. initSelectedDate runs first so the dialog
     * starts from dateText rather than from the day picked for an earlier entry. isSetToNodate
     * opens the dialog in its no-date state when dateText holds the sentinel.
     */
    private void openDatePicker() {
        DateCallback callback = new DateCallback() {

            @Override
            public void onDateSet(int year, int month, int date, boolean hasNoDate) {
                selectedYear = year;
                selectedMonth = month;
                selectedDay = date;
                applyPickedDate(year, month, date, hasNoDate);
            }

            @Override
            public void onCancel() {

            }
        };
        initSelectedDate();
        boolean isSetToNodate = false;
        if (dateText != null) {
            isSetToNodate = dateText.equals("NODATE");
        }
        new DatePickerDialog2(activity, settingsProvider, taskService, callback,
                layoutInflater, screenWidth, density)
                .setDate(selectedYear, selectedMonth, selectedDay, true, isSetToNodate);
    }

    /**
     * Opens the task-list chooser with reminderTime; the callbacks write the result into category
     * and the list button label.
     */
    private void openCategoryPicker() {
        CategoryCallbacks callback = new CategoryCallbacks() {
            public void onCategorySelected(TaskRow selectedCategory) {
                category = selectedCategory;
                taskListButton.setText(selectedCategory.title);
            }

            // A non-empty new name is saved and queued for cloud sync, then wrapped in a TaskRow
            // carrying the new row id; null or empty names save nothing. In every case focus and
            // the keyboard return to the title field so typing can continue.
            public void onNewCategory(String newCategory) {

                if (newCategory != null) {
                    if (newCategory.length() != 0) {
                        String id = saveCategory(newCategory);
                        // saveCategory already pushed the single row; the whole categories table
                        // is pushed after it.
                        taskService.pushCloudTable(CloudSync.SyncTable.CATEGORIES);

                        category = new TaskRow(newCategory, id, TaskRow.RowType.Categories, false, 0, 0);
                        taskListButton.setText(newCategory);
                    }
                }

                editText.requestFocus();
                KeyboardUtil.showKeyboard(activity, editText);
            }

            @Override
            public void onSelectFromGoals() {
            }
        };

        CategoryDialog goalsDialog = new CategoryDialog(activity, dbHelper, taskService,
                settingsProvider, callback, screenWidth, layoutInflater, density, reminderTime);

        goalsDialog.showGoalsDialog(false, false, true, false, TaskListBuilder.InactiveMode.HideFeature);
    }

    /**
     * Builds a priority-only dialog from the shared dialog layout, hiding its postpone and title
     * parts and applying the theme backgrounds.
     */
    private void openPriorityDialog() {
        LayoutInflater inflater = layoutInflater;
        View view = inflater.inflate(R.layout.dialog_dumptask_priority, null);
        view.setBackgroundResource(Settings.getDialogBackgroundRes());
        View llPriority = view.findViewById(R.id.llPriority);
        View llPostpone = view.findViewById(R.id.llPostpone);
        view.findViewById(R.id.llPostpone).setVisibility(View.GONE);
        View llTitle = view.findViewById(R.id.llTitle);
        llTitle.setVisibility(View.GONE);
        View llPrioHolder = view.findViewById(R.id.llPriorityHolder);
        view.setBackgroundResource(Settings.getDialogContentBackground());
        llPriority.setBackgroundResource(Settings.getDialogContentBackground());
        llPostpone.setBackgroundResource(Settings.getDialogContentBackground());
        if (Settings.isLightTheme()) {
            llPrioHolder.setBackgroundResource(0);
        }

        TextView txtPriority = view.findViewById(R.id.txtPriority);
        txtPriority.setTextColor(Settings.getDialogTextColor());

        AlertDialog dialog = (new AlertDialog.Builder(activity)).create();

        // Integer division runs first: a 1080-pixel screen gives 1080 / 5 * 4 = 864, and 1084
        // pixels also gives 864.
        view.setMinimumWidth(screenWidth / 5 * 4);

        ImageView btnA = view.findViewById(R.id.btnA);
        ImageView btnB = view.findViewById(R.id.btnB);
        ImageView btnC = view.findViewById(R.id.btnC);

        btnA.setImageResource(Settings.getPriorityA());
        btnB.setImageResource(Settings.getPriorityIcon());
        btnC.setImageResource(Settings.getPriorityCIcon());

        if (Settings.isLightTheme()) {
            llPriority.setBackgroundResource(Settings.getTopBarBackground());
        }

        // The buttons map A to 3, B to 2 and C to 1; each sets the priority and cancels the dialog
        // created above.
        btnA.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void call(Object obj) {
                setPriority(3);
                dialog.cancel();
            }
        }, null, Settings.getPriorityA(), Settings.getPriorityA(), TouchFeedbackListener.defaultSlop));
        btnB.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void call(Object obj) {
                setPriority(2);
                dialog.cancel();
            }
        }, null, Settings.getPriorityIcon(), Settings.getPriorityIcon(), TouchFeedbackListener.defaultSlop));
        btnC.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void call(Object obj) {
                setPriority(1);
                dialog.cancel();
            }
        }, null, Settings.getPriorityCIcon(), Settings.getPriorityCIcon(), TouchFeedbackListener.defaultSlop));

        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Requests calendar permission with request code 4401; both result callbacks are empty, so a
     * grant does not refresh the calendar row by itself.
     */
    private void requestCalendarPermission() {
        PermissionHelper.requestPermission(activity, 4401, new Callback() {
            @Override
            public void call(Object obj) {
            }
        }, new Callback() {
            @Override
            public void call(Object obj) {
            }
        });
    }

    private void clearSelectedCalendar() {
        selectedCalendarName = null;
    }

    /**
     * Repaints all three kind tabs as unselected, with header-colored labels and plain icons;
     * highlightSelectedType or a tab handler re-marks the chosen tab afterward. Returns early
     * while any container is still unbound, that is, before findViews.
     */
    private void applyAdderColors() {

        if (taskTypeContainer == null) return;
        if (appointmentTypeContainer == null) return;
        if (noteTypeContainer == null) return;

        taskTypeContainer.setBackgroundResource(Settings.getUnselectedTabBackground());
        appointmentTypeContainer.setBackgroundResource(Settings.getUnselectedTabBackground());
        noteTypeContainer.setBackgroundResource(Settings.getUnselectedTabBackground());

        taskTypeLabel.setTextColor(headerTextColor);
        appointmentTypeLabel.setTextColor(headerTextColor);
        noteTypeLabel.setTextColor(headerTextColor);


        taskTypeIcon.setImageResource(Settings.getAddAsTaskIcon());
        appointmentTypeIcon.setImageResource(Settings.getAddAsAppointmentIcon());
        noteTypeIcon.setImageResource(Settings.getAddAsNoteIcon());

        hideTypeIconsIfLocked();
    }


    /**
     * Hands the query to SearchableActivity with the standard ACTION_SEARCH action and
     * SearchManager.QUERY extra.
     */
    private void startSearch(String query) {
        Intent intent = new Intent(activity, SearchableActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        activity.startActivity(intent);
    }

    /**
     * Binds the appointment tab so a tap switches to Appointment. resetAdder runs before the kind
     * is set because it repaints every tab unselected, so the highlight has to come after it. The
     * tap vibrates for 40 ms only when the kind actually changes and vibration is enabled, and it
     * opens the calendar row at once when a title is already typed.
     */
    private void setupTaskTypeTouch() {
        View view = appointmentTypeContainer;
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object obj) {
                if (itemKind != ItemKind.Appointment) {
                    if (!DeviceUtils.isVibrationDisabled(activity)) {
                        vibrator.vibrate(40);
                    }
                }
                resetAdder(false);

                itemKind = ItemKind.Appointment;
                appointmentTypeLabel.setTextColor(Color.WHITE);
                appointmentTypeContainer.setBackgroundResource(selectedBackgroundId);

                appointmentTypeIcon.setImageResource(Settings.getAddAsAppointmentIconSelected());
                if (!appointmentOpen) {
                    if (editText != null) {
                        String text = editText.getText().toString();
                        if (text.length() > 0) {
                            setAppointmentVisible(true);
                        }
                    }
                }
            }
        }, null, true, selectedBackgroundId, unselectedBackgroundId, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Binds the note tab to switch to Note with the same reset, vibration and highlight steps. It
     * does not open the note row even with text present; updateNoteVisibility does that on the
     * next text change.
     */
    private void setupAppointmentTypeTouch() {
        View view = noteTypeContainer;
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object obj) {
                if (itemKind != ItemKind.Note) {
                    if (!DeviceUtils.isVibrationDisabled(activity)) {
                        vibrator.vibrate(40);
                    }
                }
                resetAdder(false);

                itemKind = ItemKind.Note;
                noteTypeLabel.setTextColor(Color.WHITE);
                noteTypeContainer.setBackgroundResource(selectedBackgroundId);
                noteTypeIcon.setImageResource(Settings.getAddAsNoteIconSelected());
            }
        }, null, true, selectedBackgroundId, unselectedBackgroundId, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Binds the task tab and first paints it selected, matching the default Task kind. A tap
     * switches to Task and opens the task row only when initialized is set and a title is typed.
     */
    private void setupNoteTypeTouch() {
        View view = taskTypeContainer;
        if (view == null) {
            return;
        }
        view.setBackgroundResource(selectedBackgroundId);
        view.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object obj) {
                if (itemKind != ItemKind.Task) {
                    if (!DeviceUtils.isVibrationDisabled(activity)) {
                        vibrator.vibrate(40);
                    }
                }
                resetAdder(false);

                itemKind = ItemKind.Task;
                taskTypeLabel.setTextColor(Color.WHITE);
                taskTypeContainer.setBackgroundResource(selectedBackgroundId);
                taskTypeIcon.setImageResource(Settings.getAddAsTaskIconSelected());

                if (initialized && !taskOpen) {
                    if (editText != null) {
                        String text = editText.getText().toString();
                        if (text.length() > 0) {
                            setTaskVisible(true);

                        }
                    }
                }
            }
        }, null, true, selectedBackgroundId, unselectedBackgroundId, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Shows the configured default calendar, or hides the row when the calendar provider is off or
     * no default id is stored; the id is passed to showCalendarInfo as its lookup key.
     */
    private void updateCalendarInfo() {
        if (!settingsProvider.isUseCalendarProvider()) {
            calendarContainer.setVisibility(View.GONE);
            return;
        }
        String calendarId = settingsProvider.getDefaultCalendarId();
        if (calendarId == null || calendarId.length() == 0) {
            calendarContainer.setVisibility(View.GONE);
            return;
        }
        showCalendarInfo(calendarId, 0);
    }

    /**
     * Registering a listener, even an empty one, makes the task row clickable, so taps on it are
     * consumed there rather than reaching views behind it.
     */
    private void setupCalendarClick() {
        if (this.taskContainer != null) {
            this.taskContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * The empty listener likewise makes the note row consume its own taps.
     */
    private void setupAddAsClick() {
        if (this.noteContainer != null) {
            this.noteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * A no-date pick stores the "NODATE" sentinel. Otherwise the day is formatted at 10:00:00 in
     * the pattern and shown on the button, and only then does reformatDateStringUtc rewrite
     * dateText, so the label comes from the freshly formatted string.
     */
    private void applyPickedDate(int year, int month, int date, boolean hasNoDate) {
        if (hasNoDate) {
            this.dateText = "NODATE";
            showDate("NODATE");
        } else {
            this.dateText = DateTimeUtils.formatCalendarFields(year, month, date, 10, 0, 0, "yyyy-MM-dd HH:mm:ss");
            showDate(this.dateText);
            this.dateText = DateTimeUtils.reformatDateStringUtc(this.dateText, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * On compact layouts the kind tabs show their labels without icons.
     */
    private void hideTypeIconsIfLocked() {
        if (DeviceUtils.isCompactLayout(activity)) {
            taskTypeIcon.setVisibility(View.GONE);
            appointmentTypeIcon.setVisibility(View.GONE);
            noteTypeIcon.setVisibility(View.GONE);
        }
    }



    /**
     * Marks only the current kind's tab and leaves the others as applyAdderColors painted them;
     * looks the views up on first use and does nothing if the layout lacks them.
     */
    private void highlightSelectedType() {
        if (taskTypeContainer == null) {
            findViews();
        }
        if (taskTypeContainer == null) {
            return;
        }
        if (itemKind == ItemKind.Task) {
            taskTypeContainer.setBackgroundResource(selectedBackgroundId);
            taskTypeLabel.setTextColor(Color.WHITE);
            taskTypeIcon.setImageResource(Settings.getAddAsTaskIconSelected());
        } else if (itemKind == ItemKind.Appointment) {
            appointmentTypeContainer.setBackgroundResource(selectedBackgroundId);
            appointmentTypeLabel.setTextColor(Color.WHITE);
            appointmentTypeIcon.setImageResource(Settings.getAddAsAppointmentIconSelected());
        } else if (itemKind == ItemKind.Note) {
            noteTypeContainer.setBackgroundResource(selectedBackgroundId);
            noteTypeLabel.setTextColor(Color.WHITE);
            noteTypeIcon.setImageResource(Settings.getAddAsNoteIconSelected());
        }
    }

    /**
     * While Appointment is selected, a non-empty title opens the calendar row once, and an empty
     * title hides it. An already open row returns early, so updateCalendarInfo does not rerun on
     * each keystroke. Example: typing "a" opens it, "ab" returns early, and clearing to "" hides
     * it.
     */
    public void updateAppointmentVisibility(String str) {
        if (itemKind == ItemKind.Appointment) {
            boolean z;
            if (str.length() > 0) {
                if (appointmentOpen) {
                    return;
                }
                z = true;
            } else {
                z = false;
            }
            setAppointmentVisible(z);
        }
    }

    /**
     * Same rule for the note row while Note is selected; opening it also rebinds the priority
     * button.
     */
    public void updateNoteVisibility(String str) {
        if (itemKind == ItemKind.Note) {
            boolean z;
            if (str.length() > 0) {
                if (noteOpen) {
                    return;
                }
                z = true;
            } else {
                z = false;
            }
            setNoteVisible(z);
        }
    }

    /**
     * Same rule for the task row while Task is selected.
     */
    public void updateTaskVisibility(String str) {
        if (this.itemKind == ItemKind.Task) {
            boolean z;
            if (str.length() > 0) {
                if (taskOpen) {
                    return;
                }
                z = true;
            } else {
                z = false;
            }
            setTaskVisible(z);
        }
    }

    /**
     * Finds, styles and binds the note category button to its chooser. showHint blanks the label
     * with spaces; otherwise a previously chosen category stays on it.
     */
    private void setupNoteCategoryButton(boolean showHint) {
        int downId = Settings.getUnselectedTabBackground();
        int upId = Settings.getOrangeBackground();
        this.noteCategoryButton = activity.findViewById(R.id.btnNoteCategory_Adder);
        if (this.noteCategoryButton == null) return;

        if (showHint) {
            this.noteCategoryButton.setText("           ");
        }

        this.noteCategoryButton.setBackgroundResource(downId);
        this.noteCategoryButton.setTextColor(Settings.getKeyTextColor());
        this.noteCategoryButton.setTypeface(typeface);
        this.noteCategoryButton.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openNoteCategoryPicker();
                    }
                }, null, downId, upId, TouchFeedbackListener.defaultSlop));
    }

    /**
     * resetAdder calls this before clearNoteCategoryIfUnset, so the preset flag is still up when
     * it decides whether to blank the label.
     */
    private void initNoteCategoryButton() {
        noteCategoryButton = activity.findViewById(R.id.btnNoteCategory_Adder);
        setupNoteCategoryButton(!hasPresetNoteCategory);
        setupAddAsClick();
    }

    /**
     * Stores the name under the task-category kind, queues that row for a cloud push, and returns
     * the new row id as a string.
     */
    private String saveCategory(String text) {
        long id = this.dbHelper.saveCategory(text, "taskCategory");
        this.taskService.pushCloudChange(Long.toString(id), CloudSync.SyncTable.CATEGORIES);
        return Long.toString(id);
    }

    /**
     * The Enter key (code 66), the search action (3) and the done action (6) start a search when
     * the field is not empty. All three are reported handled even when it is empty. The listener
     * is rebound each time the search bar is shown.
     */
    private void setupSearchEditor() {
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {
                if ((event != null && event.getKeyCode() == 66) || actionId == 3
                        || actionId == 6) {
                    String searchString = textView.getText().toString();
                    if (DateTimeUtils.isNotEmpty(searchString)) {
                        startSearch(searchString);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Styles the date button and binds it to the date dialog; showHint writes "Today", otherwise
     * the label set by applyPickedDate stays.
     */
    private void setupDateButton(boolean showHint) {
        int downId = Settings.getUnselectedTabBackground();
        int upId = Settings.getOrangeBackground();
        if (this.dateButton == null) {
            return;
        }

        if (showHint) {
            this.dateButton.setText(activity.getString(R.string.Today));
        }

        this.dateButton.setBackgroundResource(downId);
        this.dateButton.setTextColor(Settings.getKeyTextColor());

        this.dateButton.setTypeface(typeface);
        this.dateButton.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openDatePicker();
                    }
                }, null, downId, upId, TouchFeedbackListener.defaultSlop));

    }

    private void hideLandscapeAddButton() {
        landscapeOpen = false;
        if (this.landscapeAddButton != null) {
            this.landscapeAddButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up and rebinds the task row widgets. The preset flags decide whether the hints
     * overwrite the labels, so this has to run before clearPresetFlags lowers them.
     */
    private void initTaskFields() {
        this.taskListButton = activity.findViewById(R.id.btnTaskList_Adder);
        this.priorityImage = activity.findViewById(R.id.imgTaskPriority_Adder);
        this.dateButton = activity.findViewById(R.id.btnTaskDate_Adder);

        setupDateButton(!hasPresetPriority);
        setupPriorityButton();
        setupTaskListButton(!hasPresetCategory);
        setupCalendarClick();
    }

    /**
     * Finds, styles and binds the list button to the list chooser; showHint blanks its label with
     * spaces, otherwise the preset list title stays.
     */
    private void setupTaskListButton(boolean showHint) {
        int downId = Settings.getUnselectedTabBackground();
        int upId = Settings.getOrangeBackground();
        this.taskListButton = activity.findViewById(R.id.btnTaskList_Adder);

        if (this.taskListButton == null) return;

        if (showHint) {
            this.taskListButton.setText("           ");
        }

        this.taskListButton.setBackgroundResource(downId);
        this.taskListButton.setTextColor(Settings.getKeyTextColor());
        this.taskListButton.setTypeface(typeface);
        this.taskListButton.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openCategoryPicker();
                    }
                }, null, downId, upId, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Picks the icon from priority (3 gives A, 2 gives B, anything else, including -1, gives C)
     * and binds a tap to the priority dialog. It runs on every row open, so the bound icon follows
     * the current priority.
     */
    private void setupPriorityButton() {
        int prioId = Settings.getPriorityCIcon();
        if (this.priority == 3) {
            prioId = Settings.getPriorityA();
        } else if (this.priority == 2) {
            prioId = Settings.getPriorityIcon();
        }

        if (this.priorityImage == null) {
            this.priorityImage = activity.findViewById(R.id.imgTaskPriority_Adder);
        }
        if (this.priorityImage != null) {
            this.priorityImage.setImageResource(prioId);
            this.priorityImage.setOnTouchListener(
                    new ImageTouchFeedbackListener(
                            new Callback() {

                                @Override
                                public void call(Object obj) {
                                    openPriorityDialog();
                                }
                            }, null, prioId, prioId, TouchFeedbackListener.defaultSlop));
        }
    }

    public EditText_BE getEditText() {
        return this.editText;
    }

    /**
     * Opens the note category chooser with a freshly obtained inflater and a zero reminder time.
     * Unlike the task-list callbacks, these write nothing to the database: both a picked and a new
     * category only set the label and noteCategory and raise hasPresetNoteCategory, so the next
     * reset keeps them.
     */
    public void openNoteCategoryPicker() {
        CategoryCallbacks selectListener = new CategoryCallbacks() {
            public void onSelectFromGoals() {

            }

            public void onCategorySelected(TaskRow selectedCategory) {
                noteCategoryButton.setText(selectedCategory.title);
                hasPresetNoteCategory = true;
                noteCategory = selectedCategory.title;
            }

            public void onNewCategory(String text) {
                noteCategoryButton.setText(text);
                hasPresetNoteCategory = true;
                noteCategory = text;
            }
        };

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        CategoryDialog notesDialog = new CategoryDialog(activity,
                dbHelper, taskService, settingsProvider, selectListener, screenWidth, layoutInflater, density, 0L);

        notesDialog.showCategoryDialog(true, false);
    }

    public String getPendingTitle() {
        return pendingTitle;
    }

    public String getSelectedCalendarName() {
        return selectedCalendarName;
    }

    /**
     * Closes first, then reports a non-empty text with continueEntry false. closeAdder defers
     * resetAdderViews through the handler, so onItemEntered reaches the listener before
     * onAdderClosed, even with a zero delay. The text comes from the parameter, so clearing the
     * title field does not empty it.
     */
    public void submitText(String text) {
        int length = text.length();
        this.closeAdder(true, true);
        if (length > 0) {
            adderListener.onItemEntered(text, false, itemKind, false);
        }
    }

    public String getCategoryText() {
        String s = DateTimeUtils.nullToEmpty(noteCategory);
        if (s.equals(activity.getString(R.string.unsorted))) {
            s = "";
        }
        return s;
    }

    /**
     * Showing binds the search action and raises the keyboard; hiding also clears the query. Both
     * toggle the shared adderWrapper, so hiding search also hides the adder panel.
     */
    public void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
        if (searchVisible) {
            adderWrapper.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);

            setupSearchEditor();
            KeyboardUtil.showKeyboard(activity, searchEditText);
        } else {
            adderWrapper.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);

            searchEditText.setText("");
        }

    }

    public TaskRow getSelectedCategory() {
        return this.category;
    }

    /**
     * Labels the date button. The sentinel gives two lines: the no-date text and the inactive
     * marker. When isDateAtOrAfterNoon is false the label is "Today". Otherwise a tomorrow date
     * shows "Tomorrow" and any other date gets the service's formatted text, so the tomorrow check
     * is reached only after the first check passes.
     */
    public void showDate(String text) {
        if (this.dateButton != null) {
            String dString;
            if (text.equals("NODATE")) {
                dString = activity.getString(R.string.NoDateForTask) + "\n"
                        + activity.getString(R.string.InactiveInBrackets);
            } else if (!DateTimeUtils.isDateAtOrAfterNoon(text, "yyyy-MM-dd HH:mm:ss", true)) {
                this.dateButton.setText(activity.getString(R.string.Today));
                return;
            } else if (DateTimeUtils.isTomorrow(text)) {
                this.dateButton.setText(activity.getString(R.string.Tomorrow));
                return;
            } else {
                dString = this.taskService.formatDateString(text, "yyyy-MM-dd HH:mm:ss", true, false);
            }
            this.dateButton.setText(dString);

        }
    }

    public String getDateText() {
        return this.dateText;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Reapplies theme colors and the stored open states of the task and calendar rows, then
     * re-marks the selected tab; the note row is left as it is.
     */
    public void refreshAdder() {
        applyAdderColors();
        setTaskVisible(taskOpen);
        setAppointmentVisible(appointmentOpen);
        highlightSelectedType();
    }

    /**
     * Clearing the title fires the TextWatcher with "", which hides the current kind's row. The
     * method then resets the add icon, hides the keyboard, and hides the panel either at once or
     * after hideDelay on the handler. listener is passed on to onAdderClosed.
     */
    public void closeAdder(boolean hasDelay, final boolean listener) {
        this.editText.setText("");
        if (this.addButton != null) {
            this.addButton.setImageResource(defaultIconId);
        }
        this.isOpen = false;
        KeyboardUtil.hideKeyboard(this.activity,
                this.editText);
        if (hasDelay) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetAdderViews(listener);
                }
            }, this.hideDelay);
        } else {
            resetAdderViews(listener);
        }
    }

    public void markInitialized() {
        this.initialized = true;
    }

    public boolean hasPendingTitle() {
        return hasPendingTitle;
    }

    public void applyHeaderColors() {
        View llActionBarTop = this.activity.findViewById(R.id.llActionBarTop);
        if (llActionBarTop != null) {
            llActionBarTop.setBackgroundResource(Settings.getTopBarBackground());
        }
        ViewUtils.styleActionBarShadow(this.activity);
        View rlTopBarInner = this.activity.findViewById(R.id.rlTopBarInner);
        if (rlTopBarInner != null) {
            rlTopBarInner.setBackgroundResource(Settings.getTopBarBackground());
        }
        View llActionBar = this.activity.findViewById(R.id.llActionBar);
        if (llActionBar != null) {
            llActionBar.setBackgroundResource(Settings.getTopBarBackground());
        }

        View llAdderWrapper = this.activity.findViewById(R.id.llAdderWrapper);


        if (llAdderWrapper != null) {
            if (settingsProvider.isTablet()) {
                int newWidth = ViewUtils.adjustForTablet(this.activity, this.screenWidth);
                int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, wrapContent);
                this.addAsContainer.setLayoutParams(params);
                this.editTextContainer.setLayoutParams(params);
                this.calendarContainer.setLayoutParams(params);
                this.taskContainer.setLayoutParams(params);
            }
            llAdderWrapper.setBackgroundResource(Settings.getAdderBackgroundColor());
        }

        if (taskTypeLabel != null) {
            taskTypeLabel.setTextColor(Settings.getAddAsTextColor());
            appointmentTypeLabel.setTextColor(Settings.getAddAsTextColor());
            noteTypeLabel.setTextColor(Settings.getAddAsTextColor());
            taskTypeLabel.setTypeface(typeface);
            appointmentTypeLabel.setTypeface(typeface);
            noteTypeLabel.setTypeface(typeface);
            taskTypeIcon.setImageResource(Settings.getAddAsTaskIcon());
            appointmentTypeIcon.setImageResource(Settings.getAddAsAppointmentIcon());
            noteTypeIcon.setImageResource(Settings.getAddAsNoteIcon());

            styleHeaderView(R.id.txtTaskDateHeader);
            styleHeaderView(R.id.txtTaskPriorityHeader);
            styleHeaderView(R.id.txtTaskListHeader);

            if (!Settings.isLightTheme()) {
                View vShadow = activity.findViewById(R.id.topbar_adder_shadow);
                vShadow.setVisibility(View.GONE);
            }
        }
        styleHeaderView(R.id.txtNoteCategoryHeader);
    }

    /**
     * Appointments always count; tasks count only once initialized is set; notes never count.
     */
    public boolean isTaskOrAppointmentSelected() {
        if (getItemKind() == ItemKind.Appointment) {
            return true;
        } else if (getItemKind() == ItemKind.Task) {
            if (initialized) {
                return true;
            }
            return false;
        } else if (getItemKind() == ItemKind.Note) {
            return false;
        }
        return false;
    }

    /**
     * Reports a non-empty title without closing the panel, and an empty title does nothing.
     * continueEntry is true only for Task with the add-another setting on.
     */
    public void saveItem(boolean withDelay) {
        String text = this.editText.getText().toString();
        int length = text.length();
        if (length > 0) {
            boolean continueEntry = (itemKind != ItemKind.Task || !settingsProvider.isAddAnotherAfterAddTask()) ? false : true;
            adderListener.onItemEntered(text, continueEntry, itemKind,
                    withDelay);
        }
    }

    /**
     * Returns the panel to a fresh entry while keeping the kind. The rows are hidden first, then
     * the task and note widgets are rebuilt while the preset flags still hold, and only then are
     * the flags cleared and unflagged values dropped. Any exception, for example from views not
     * yet found, is printed and skips the remaining steps.
     */
    public void resetAdder(boolean keepState) {
        try {
            applyAdderColors();
            setTaskVisible(false);
            setAppointmentVisible(false);
            setNoteVisible(false);
            // Without a preset date the stored date is dropped and the button shows the current
            // date.
            if (!this.hasPresetPriority) {
                this.dateText = null;
                showDate(DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false));
            }
            initTaskFields();
            initNoteCategoryButton();
            clearPresetFlags();
            clearNoteCategoryIfUnset();
            clearSelectedCalendar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPendingTitle() {
        hasPendingTitle = false;
        pendingTitle = "";
    }

    /**
     * A preset note category survives this one call; the flag is then lowered so the following
     * reset drops it.
     */
    public void clearNoteCategoryIfUnset() {
        if (!this.hasPresetNoteCategory) {
            noteCategory = null;
        }
        hasPresetNoteCategory = false;
    }

    /**
     * Priority returns to -1 on every call; the list and date are kept only when preset, and both
     * flags are lowered.
     */
    public void clearPresetFlags() {
        if (!this.hasPresetCategory) {
            category = null;
        }
        this.priority = -1;
        if (!this.hasPresetPriority) {
            this.dateText = null;
        }
        hasPresetPriority = false;
        this.hasPresetCategory = false;
    }

    public void setItemKind(ItemKind itemKind) {
        this.itemKind = itemKind;
    }

    /**
     * Changes the kind at once and keeps the title until clearPendingTitle.
     */
    public void setPendingTitle(String title, ItemKind kind) {
        setItemKind(kind);
        pendingTitle = title;
        hasPendingTitle = true;
    }

    /**
     * Resets the panel, then shows the kind tabs and title field and focuses it; the keyboard
     * opens only when keepState is true. Search is hidden through its bar and flag without
     * clearing its text.
     */
    public void openAdder(boolean keepState) {
        resetAdder(true);
        adderWrapper.setVisibility(View.VISIBLE);
        if (addButton != null) {
            addButton.setImageResource(activeIconId);
        }
        addAsContainer.setVisibility(View.VISIBLE);

        highlightSelectedType();

        editTextContainer.setVisibility(View.VISIBLE);
        editText.requestFocus();
        if (keepState) {
            KeyboardUtil.showKeyboard(activity, this.editText);
        }
        isOpen = true;

        this.searchBar.setVisibility(View.GONE);
        this.searchVisible = false;
    }

    /**
     * Binds the three kind tabs, then the task fields when initialized, then the calendar row;
     * call it after findViews.
     */
    public void setupEditAll() {
        setupNoteTypeTouch();
        setupTaskTypeTouch();
        setupAppointmentTypeTouch();
        if (initialized) {
            initTaskFields();
        }
        updateCalendarInfo();
    }

    /**
     * Makes the title a single-line field with the Done action and the default length filter; the
     * custom edit-text action closes the panel. The watcher opens or hides rows on every change,
     * and the task row check also requires initialized.
     */
    public void setupEditText() {
        if (this.editText == null) {
            return;
        }

        DateTimeUtils.applyDefaultLengthFilter(this.editText);
        this.editText.setSingleLine();
        this.editText.setTypeface(this.typeface);
        this.editText.setTextColor(Settings.getDialogTextColor());

        this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.editText.setOnEditTextListener(new EditTextListener() {

            @Override
            public void onEditTextAction(EditText_BE view, String text) {
                closeAdder(true, true);
            }
        });

        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (initialized) {
                    updateTaskVisibility(editable.toString());
                }
                updateAppointmentVisibility(editable.toString());
                updateNoteVisibility(editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
            }
        });
    }

    /**
     * Enter or the Done action saves the title without closing the panel and consumes the event;
     * other actions return false and get default handling.
     */
    public void setupEditorAction() {
        ErrorReporter.logMessage("Adder: setEditTextOnEditorAction");
        if (this.editText != null) {
            this.editText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            boolean z = false;
                            if ((event != null && event.getKeyCode() == 66)
                                    || actionId == EditorInfo.IME_ACTION_DONE) {
                                saveItem(false);
                                z = true;
                            }
                            return z;
                        }
                    });
        }
    }

    public void setAdderListener(AdderListener listener) {
        this.adderListener = listener;
    }

    public void setAnimationDuration(int hideDelay) {
        this.hideDelay = hideDelay;
    }

    /**
     * Looks the calendar row up on first use. Showing it runs updateCalendarInfo, which hides the
     * row again when the provider is off or no default calendar is set, while appointmentOpen
     * stays true.
     */
    public void setAppointmentVisible(boolean visible) {
        if (calendarContainer == null) {
            calendarContainer = activity.findViewById(R.id.llCalendar_Adder);
        }
        View view = calendarContainer;
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
            appointmentOpen = true;
            updateCalendarInfo();
        } else {
            view.setVisibility(View.GONE);
            appointmentOpen = false;
        }
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    /**
     * Looks the note row up on first use; showing it also rebinds the priority button.
     */
    public void setNoteVisible(boolean visible) {
        if (noteContainer == null) {
            noteContainer = activity.findViewById(R.id.llNote_Adder);
        }
        if (visible) {
            noteContainer.setVisibility(View.VISIBLE);
            noteOpen = true;
            setupPriorityButton();
        } else {
            noteContainer.setVisibility(View.GONE);
            noteOpen = false;
        }
    }

    /**
     * Marks the list as preset so the next reset keeps it and leaves its label in place.
     */
    public void setPresetCategory(TaskRow selectedCategory) {
        hasPresetCategory = true;
        category = selectedCategory;
        if (taskListButton != null) {
            taskListButton.setText(selectedCategory.title);
        }
    }

    /**
     * Looks the task row up on first use; showing it rebinds the priority button so its icon
     * matches the current priority.
     */
    public void setTaskVisible(boolean visible) {
        if (taskContainer == null) {
            taskContainer = activity.findViewById(R.id.llTask_Adder);
        }
        View view = taskContainer;
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
            taskOpen = true;
            setupPriorityButton();
        } else {
            view.setVisibility(View.GONE);
            taskOpen = false;
        }
    }

    /**
     * Reads the YEAR, MONTH and DAY_OF_MONTH fields and raises hasPresetPriority, which makes the
     * next reset keep this date.
     */
    public void setPresetDate(Calendar c) {
        hasPresetPriority = true;
        applyPickedDate(c.get(1), c.get(2), c.get(5), false);
    }

    /** True when the layout has the landscape add button that showLandscapeAddButton shows. */
    public boolean hasOptionsPanel() {
        return activity.findViewById(R.id.btnAddForLandscape) != null;
    }

    /**
     * Hides the keyboard and shows the landscape add button, looked up again on each call; a tap
     * saves the title the way the Enter key does.
     */
    public void showLandscapeAddButton() {
        KeyboardUtil.hideKeyboard(activity,
                this.editText);
        landscapeOpen = true;
        landscapeAddButton = activity.findViewById(R.id.btnAddForLandscape);
        if (landscapeAddButton != null) {
            landscapeAddButton.setVisibility(View.VISIBLE);
            landscapeAddButton.setBackgroundResource(Settings.getUnselectedTabBackground());
            landscapeAddButton.setTextColor(Settings.getKeyTextColor());
            landscapeAddButton.setTypeface(typeface);
            landscapeAddButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void call(Object obj) {
                    saveItem(false);
                }
            }, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
        }
    }

    /**
     * Caches every adder view from the activity's current layout, and ids missing from it leave
     * null fields. Most other methods assume this ran after the layout was set.
     */
    public void findViews() {
        addButton = (ImageView) activity.findViewById(R.id.btnAdd);
        searchBar = activity.findViewById(R.id.llSearchBar);
        searchEditText = (EditText) activity.findViewById(R.id.edSearchRequest);

        addAsContainer = (LinearLayout) activity.findViewById(R.id.llAddAs);
        editTextContainer = (LinearLayout) activity.findViewById(R.id.llEditTextAdd);
        adderWrapper = activity.findViewById(R.id.llAdderWrapper);

        taskTypeContainer = activity.findViewById(R.id.llAddAsTask);
        appointmentTypeContainer = activity.findViewById(R.id.llAddAsAppointment);
        noteTypeContainer = activity.findViewById(R.id.llAddAsNote);

        taskTypeIcon = (ImageView) activity.findViewById(R.id.imgAddAsTask);
        appointmentTypeIcon = (ImageView) activity.findViewById(R.id.imgAddAsAppointment);
        noteTypeIcon = (ImageView) activity.findViewById(R.id.imgAddAsNote);

        taskTypeLabel = (TextView) activity.findViewById(R.id.txtAddAsTask);
        appointmentTypeLabel = (TextView) activity.findViewById(R.id.txtAddAsAppointment);
        noteTypeLabel = (TextView) activity.findViewById(R.id.txtAddAsNote);

        editText = (EditText_BE) activity.findViewById(R.id.edittext);

        calendarTitleView = (TextView) activity.findViewById(R.id.txtCalendarTitle);
        calendarParentView = (TextView) activity.findViewById(R.id.txtCalendarParent);
        calendarButton = activity.findViewById(R.id.llBtnCalendar);

        taskContainer = activity.findViewById(R.id.llTask_Adder);
        calendarContainer = activity.findViewById(R.id.llCalendar_Adder);
        noteContainer = activity.findViewById(R.id.llNote_Adder);
    }

    public ItemKind getItemKind() {
        return itemKind;
    }

    static public enum ItemKind {
        Task, Appointment, Note
    }
}
