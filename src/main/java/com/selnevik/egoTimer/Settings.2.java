package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.ItemsDialog;
import app.dialog.TextInputDialog;
import app.listener.ChoiceListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import com.selnevik.egoTimerPlus.R;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    /**
     * The theme number is a static shared by every caller in the process and starts at 6. All
     * static getters below branch on its current value.
     */
    public static int theme = 6;
    public static int fontSize = 12;
    public static boolean globalFlag;

    TextView infoText;
    String cloudEmail;
    CheckBox autoSyncCheck;
    TextView lastBackupText;
    TextView btnStartMyDay;
    TextView cloudAccountView;
    RadioButton normalModeRadio;
    EgoTimerDatabase prefs;
    AppController dataStore;
    AppSettings prefs2;
    DeviceUtils deviceUtils;
    ViewGroup calendarHolder;
    ViewGroup syncHolder;
    ViewGroup inputHolder;
    ViewGroup remindersHolder;
    View extraView;
    ViewGroup widgetsHolder;
    ViewGroup planningHolder;
    ViewGroup generalHolder;
    View calendarHeader;
    View syncHeader;
    View remindersHeader;
    View widgetsHeader;
    View inputHeader;
    View generalHeader;
    View planningHeader;
    LayoutInflater inflater;
    CheckBox chkHideRepeating;
    int accountId;
    boolean localFlag = false;
    int defaultReminderValue;

    enum CalendarView {
        MonthAppointments,
        MonthDates,
        MonthHeader,
        WeekAppointments,
        WeekDates,
        AgendaAppointments,
        AgendaDates,
        List
    }

    public enum SettingsSection {
        None,
        Calendar,
        Sync,
        Plan,
        Tasks,
        Reminders,
        Widgets,
        General
    }

    public enum ItemType {
        Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes
    }

    public static int getCancelActionBarIcon() {

        return R.drawable.cancel_action_bar_newlight;

    }

    public static int getCompletedActionBarIcon(boolean pressed) {


        if (pressed) {

            if (theme == 1) {
                return R.drawable.completed_actionbar_todo_profi_pressed;
            } else {

                return R.drawable.completed_action_bar_pressed;
            }
        } else {
            if (theme == 1) {
                return R.drawable.completed_actionbar_todo_profi;
            } else {

                return R.drawable.completed_action_bar;
            }
        }

    }

    /**
     * Themes 6 and 1 share the tablet icon but use different phone icons.
     */
    public static int getMyLifeIcon(boolean tablet) {

        if (tablet) {
            if (theme == 3) {
                return R.drawable.mylife1_black_tablet;
            } else if (theme == 4) {
                return R.drawable.mylife1_green_dark_tablet;
            } else if (theme == 6) {
                return R.drawable.mylife1_newlight_tablet;
            } else if (theme == 1) {
                return R.drawable.mylife1_newlight_tablet;
            } else {
                return R.drawable.mylife1_tablet;
            }

        } else {
            if (theme == 3) {
                return R.drawable.mylife1_black;
            } else if (theme == 4) {
                return R.drawable.mylife1_green_dark;
            } else if (theme == 6) {
                return R.drawable.mylife1_new_light;
            } else if (theme == 1) {
                return R.drawable.mylife1_profi;
            } else {
                return R.drawable.mylife1;
            }
        }
    }

    /**
     * For themes other than 1 and 6 this falls back to the primary colour, which is white.
     */
    public static int getDarkBlueColor() {
        if (theme == 1) {
            return Color.parseColor("#676767");
        } else if (theme == 6) {
            return Color.parseColor("#60a3e9");
        } else {
            return getPrimaryColor();
        }
    }

    public static int getBlueOrDefaultColor() {
        if (theme == 1) {
            return Color.parseColor("#e1e1e1");
        } else if (theme == 6) {
            return Color.parseColor("#60a3e9");
        } else {
            return getPrimaryColor();
        }
    }


    /**
     * Colour codes map differently per theme group. Light: 1 brown, 2 red, 3 green. Dark: 0
     * blue_bb, 1 green_bb, 2 red_bb, 3 brown_bb. Other: 1 green, 2 red, 3 brown. Any unlisted code
     * gets the group's blue default, and for dark themes that is the plain blue, not the _bb one.
     */
    public static int getFocusBackground(int keBundleColor) {

        if (isLightTheme()) {

            int resId = R.drawable.bg_shape_focus_blue_newlight;
            switch (keBundleColor) {
                case 1:
                    resId = R.drawable.bg_shape_focus_brown_newlight;
                    break;

                case 2:
                    resId = R.drawable.bg_shape_focus_red_newlight;
                    break;

                case 3:
                    resId = R.drawable.bg_shape_focus_green_newlight;
                    break;

            }

            return resId;
        } else if (isDarkTheme()) {

            int resId = R.drawable.bg_shape_focus_blue;
            switch (keBundleColor) {
                case 0:
                    resId = R.drawable.bg_shape_focus_blue_bb;
                    break;

                case 1:
                    resId = R.drawable.bg_shape_focus_green_bb;
                    break;

                case 2:
                    resId = R.drawable.bg_shape_focus_red_bb;
                    break;

                case 3:
                    resId = R.drawable.bg_shape_focus_brown_bb;
                    break;

            }

            return resId;

        } else {
            int resId = R.drawable.bg_shape_focus_blue;
            switch (keBundleColor) {
                case 1:
                    resId = R.drawable.bg_shape_focus_green;
                    break;

                case 2:
                    resId = R.drawable.bg_shape_focus_red;
                    break;

                case 3:
                    resId = R.drawable.bg_shape_focus_brown;
                    break;

            }

            return resId;

        }

    }


    /**
     * Only themes 6 and 1 have their own primary colour; every other theme gets white.
     */
    public static int getPrimaryColor() {

        if (theme == 6) {
            return Color.parseColor("#1d77d2");
        } else if (theme == 1) {
            return Color.parseColor("#525252");
        } else {
            return Color.parseColor("#ffffff");
        }
    }

    public static int getBlueColor() {

        // hex RGB made opaque by adding the alpha byte
        if (theme == 1 || theme == 6) {
            return Integer.parseInt("60a3e9", 16) + 0xFF000000;
        } else {
            return getPrimaryColor();
        }
    }


    public static int getGreyBorderColor() {
        if (theme == 1 || theme == 6) {
            // Adding 0xFF000000 to 0x5a5a5a gives 0xFF5a5a5a, which wraps to a negative int, the
            // opaque ARGB form Color uses. Adding works like OR because the RGB value is below
            // 0x01000000.
            return Integer.parseInt("5a5a5a", 16) + 0xFF000000;
        } else {
            return getPrimaryColor();
        }
    }


    public static int getYellowTaskEmptySelector() {

        if (theme == 6) {
            return R.drawable.task_selector_yellow_newlight_empty;
        } else if (theme == 1) {

            return R.drawable.taskselector_yellow_profi_empty;
        } else {

            return R.drawable.task_selector_yellow_empty;
        }
    }

    public static int getYellowTaskSelectedSelector() {

        if (theme == 6) {
            return R.drawable.task_selector_yellow_newlight_selected;
        } else if (theme == 1) {

            return R.drawable.taskselector_yellow_profi;
        } else {

            return R.drawable.task_selector_yellow_selected;
        }
    }

    public static int getWhiteColor() {
        return Color.parseColor("#ffffff");
    }

    public static int getRedTaskSelector() {

        if (theme == 6) {
            return R.drawable.task_selector_red_newlight_selected;
        } else if (theme == 1) {

            return R.drawable.taskselector_red_profi;
        } else {

            return R.drawable.task_selector_red_selected;
        }
    }

    /**
     * Themes 3 and 4 use the white selector. Any theme not listed falls back to the same selector
     * as theme 6.
     */
    public static int getBlueTaskEmptySelector() {

        if (theme == 6) {
            return R.drawable.task_selector_blue_newlight_empty;
        } else if (theme == 1) {

            return R.drawable.taskselector_blue_profi_empty;
        } else if (theme == 3) {
            return R.drawable.task_selector_white_empty;
        } else if (theme == 4) {
            return R.drawable.task_selector_white_empty;
        } else {

            return R.drawable.task_selector_blue_newlight_empty;
        }
    }

    /**
     * Only themes 3 and 4 get their own colour; all others, including 1 and 6, share one colour.
     */
    public static int getProgressBarColor() {

        if (theme == 3) {
            return R.color.green2;
        } else if (theme == 4) {
            return R.color.green_dark_theme_yellow;
        } else {
            return R.color.progressBarNewLight;
        }
    }

    public static int getActionBarColor() {

        if (theme == 6) {
            return R.color.new_light_theme;
        } else if (theme == 1) {

            return R.color.theme_profi_secondary_light;
        } else {

            return R.color.GhostWhite;
        }
    }

    public static int getSecondaryTextColor() {

        if (theme == 6) {
            return R.color.Grey20Percent;
        } else if (theme == 1) {

            return R.color.LightGrey2;
        } else {

            return R.color.DarkGrey;
        }
    }

    public static int getNotesExpanderIcon() {

        return R.drawable.notes_expander_profi;
    }

    public static int getPostponeActionBarIcon(boolean pressed) {
        if (pressed) {
            if (theme == 1) {
                return R.drawable.postpone_actionbar_profi_pressed;
            } else {

                return R.drawable.postpone_action_bar_pressed;
            }
        } else {
            if (theme == 1) {
                return R.drawable.postpone_actionbar_profi;
            } else {

                return R.drawable.postpone_action_bar;
            }
        }

    }

    /**
     * Themes 6 and 1 use the primary colour; the rest use the main text colour.
     */
    public static int getThemeColor() {
        if (theme == 6) {
            return getPrimaryColor();
        } else if (theme == 1) {
            return getPrimaryColor();
        } else {
            return getThemeMainTextColor();
        }
    }

    private void showItemTypeDialog(final ItemType what) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View layout = inflater.inflate(R.layout.dialog_fontsize,
                (LinearLayout) findViewById(R.id.layout_root));

        layout.setBackgroundResource(getDialogBackground());
        TextView txtWhat = (TextView) layout.findViewById(R.id.txtWhat);
        txtWhat.setTextColor(Color.LTGRAY);

        final AlertDialog alert = builder.create();
        // Zero spacing makes the custom layout and its background fill the dialog.
        alert.setView(layout, 0, 0, 0, 0);

        alert.show();

        int hint;

        // Weekly_Horiz and Notes set no text here, so the label keeps the layout's own text.
        if (what == ItemType.Daily) {
            hint = R.string.Daily;
            txtWhat.setText(getString(hint));
        } else if (what == ItemType.Weekly) {
            hint = R.string.Weekly;
            txtWhat.setText(getString(hint));
        } else if (what == ItemType.Monthly) {
            hint = R.string.Monthly;
            txtWhat.setText(getString(hint));

        } else if (what == ItemType.Task) {

            hint = R.string.Task;
            txtWhat.setText(getString(hint));

        } else if (what == ItemType.TaskCategory) {

            hint = R.string.Category;
            txtWhat.setText(getString(hint));
        }


        View ll8 = layout.findViewById(R.id.ll8);
        View ll9 = layout.findViewById(R.id.ll9);
        View ll10 = layout.findViewById(R.id.ll10);
        View ll11 = layout.findViewById(R.id.ll11);
        View ll12 = layout.findViewById(R.id.ll12);
        View ll13 = layout.findViewById(R.id.ll13);
        View ll14 = layout.findViewById(R.id.ll14);
        View ll15 = layout.findViewById(R.id.ll15);
        View ll16 = layout.findViewById(R.id.ll16);
        View ll17 = layout.findViewById(R.id.ll17);
        View ll18 = layout.findViewById(R.id.ll18);
        View ll19 = layout.findViewById(R.id.ll19);
        View ll20 = layout.findViewById(R.id.ll20);

        // Each row gets its own listener holding its own size, so the unordered HashMap iteration
        // does not matter.
        Map<View, Integer> ll_M_Holder = new HashMap<>();

        ll_M_Holder.put(ll8, 8);
        ll_M_Holder.put(ll9, 9);
        ll_M_Holder.put(ll10, 10);
        ll_M_Holder.put(ll11, 11);
        ll_M_Holder.put(ll12, 12);
        ll_M_Holder.put(ll13, 13);
        ll_M_Holder.put(ll14, 14);
        // The saved size is the number mapped here, not the number in the view id, so the two can
        // differ and a row's id says nothing about the size it stores.
        ll_M_Holder.put(ll15, 16);
        ll_M_Holder.put(ll16, 28);
        ll_M_Holder.put(ll17, 20);
        ll_M_Holder.put(ll18, 22);
        ll_M_Holder.put(ll19, 24);
        ll_M_Holder.put(ll20, 26);

        Set<Map.Entry<View, Integer>> setM = ll_M_Holder.entrySet();
        for (Map.Entry<View, Integer> mEntry : setM) {
            final View v = mEntry.getKey();

            final int size = mEntry.getValue();

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN shows the highlight. Any other action, including MOVE and
                    // CANCEL, restores white, and only ACTION_UP saves the size and closes the
                    // dialog.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.color.OrangeRed);
                    } else {

                        v.setBackgroundResource(R.color.white);
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            saveFontSize(what, size);

                            if (alert != null) {
                                alert.cancel();
                            }

                        }
                    }

                    // Returning true consumes every event, so these rows never receive click
                    // events; the save happens only in the ACTION_UP branch above.
                    return true;
                }
            });
        }

    }

    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        // The scroll is posted so it runs after layout, when getTop has a measured value. getTop
        // is relative to the view's parent, so the offset is right only when that parent is the
        // scroll content.
        scrollViewParent.post(new Runnable() {
            @Override
            public void run() {

                int top = view.getTop();

                scrollViewParent.smoothScrollTo(view.getLeft(), top);
            }
        });
    }

    private void showFontSizeDialog(final CalendarView calendarView) {

        final String[] what = new String[]{"10", "12", "14", "16", "18", "20"};

        final ItemsDialog dialog = new ItemsDialog(this);

        dialog.create(getString(R.string.FontSize), what, new ChoiceListener() {
            @Override
            public void onChoice(Object value) {

                Integer pos = (Integer) value;
                // pos indexes the six labels, so it must be 0 to 5. The label text and its index
                // are both passed on.
                setWidgetFontSize(what[pos], pos, calendarView);
                dialog.dismiss();
            }
        }).show();
    }

    private void showEditItemDialog(final long id, final String titleOld, String title,
                                    final boolean withTimePicker) {

        final TextInputDialog dialog = new TextInputDialog(this, accountId);

        ChoiceListener okClick = new ChoiceListener() {
            @Override
            public void onChoice(Object value) {
                String newTitle = (String) value;
                // An empty title is ignored and the dialog stays open. The title is saved before
                // the calendar visibility refresh so that refresh sees the new title.
                if (DateTimeUtils.isNotEmpty(newTitle)) {

                    saveDefaultTime(id, newTitle);
                    updateCalendarsVisibility();
                    if (withTimePicker) {

                        // The time picker opens before this dialog closes, and only when the
                        // caller asked for it.
                        showTimePicker(id);

                    }

                    dialog.closeDialog();

                }
            }
        };

        dialog.showDialog(null, null, okClick, null);

        // The input is filled with the old title after the dialog is built, so editing starts from
        // the current name.
        dialog.setInputText(titleOld);

        ChoiceListener delete = new ChoiceListener() {
            @Override
            public void onChoice(Object value) {

                // The delete confirmation opens first, then this edit dialog closes.
                showDeleteCalendarDialog(id, titleOld);
                dialog.closeDialog();
            }
        };

        dialog.setExtraAction(getString(R.string.Delete), delete);

        dialog.show();
    }

    private void setupDefaultReminder() {

        // The default reminder row and its divider are shown only when the calendar provider is
        // available.
        int visible = View.GONE;
        if (prefs2.isUseCalendarProviderAvailable()) {
            visible = View.VISIBLE;
        }
        findViewById(R.id.divider_r2).setVisibility(visible);
        findViewById(R.id.llDefaultReminder).setVisibility(visible);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.chkDefaultReminder);

        boolean isChecked = prefs2.isShowDefaultReminder();

        // The box is checked before the listener is attached, so showing the stored state neither
        // writes the preference back nor opens the reminder dialog.
        checkBox.setChecked(isChecked);
        updateDefaultReminderText(isChecked);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                prefs2.setShowDefaultReminder(isChecked);
                updateDefaultReminderText(isChecked);
                if (isChecked) {

                    // The stored minutes are reloaded on every tick, before the dialog opens.
                    // Unticking only saves the flag and updates the text.
                    defaultReminderValue = prefs2.getDefaultReminderMinutes();
                    showReminderDialog(checkBox);
                }

            }
        });

    }

    private void setupHideRepeating() {
        View divHideRepeating = findViewById(R.id.divider_c5);
        divHideRepeating.setVisibility(View.VISIBLE);
        // Unlike the default reminder row, this row is always made visible, whatever the calendar
        // provider state.
        findViewById(R.id.llHideRepeating).setVisibility(View.VISIBLE);

        chkHideRepeating = (CheckBox) findViewById(R.id.chkHideRepeatingAppointments);
        boolean isChecked = prefs2.isHideRepeatingAppointments();
        // The state is set before the listener exists, so the initial value is not saved again.
        chkHideRepeating.setChecked(isChecked);

        chkHideRepeating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                prefs2.setHideRepeatingAppointments(isChecked);

            }
        });

    }

    /**
     * The button, label and holder are always shown or hidden together.
     */
    private void setIsoTimerVisible(boolean visible) {

        View btnCreateIsoTimer = findViewById(R.id.btnCreateIsoTimerCalendar);
        View txtCreateIsoTimerCal = findViewById(R.id.txtCreateIsoTimerCalendar);
        View llHolderIsoTimer = findViewById(R.id.llHolderIsoTimerCal);
        if (visible) {
            btnCreateIsoTimer.setVisibility(View.VISIBLE);
            txtCreateIsoTimerCal.setVisibility(View.VISIBLE);
            llHolderIsoTimer.setVisibility(View.VISIBLE);
        } else {
            btnCreateIsoTimer.setVisibility(View.GONE);
            txtCreateIsoTimerCal.setVisibility(View.GONE);
            llHolderIsoTimer.setVisibility(View.GONE);
        }
    }


    /**
     * When auto sync is on, the account text is taken from the stored login email, and the sync
     * interval is shown formatted.
     */
    private void setupCloudSync() {

        long cloudSyncInterval = prefs2.getCloudSyncInterval();

        if (prefs2.isAutoSyncCloud()) {

            // The box is set before its listener is attached below, so restoring the saved state
            // does not call updateCloudStatus.
            autoSyncCheck.setChecked(true);

            cloudAccountView = (TextView) findViewById(R.id.txtCloudAccount);

            cloudAccountView.setText(prefs.getConfigValue("loginEmail"));
            cloudAccountView.setVisibility(View.VISIBLE);

            lastBackupText.setVisibility(View.VISIBLE);

            String text = dataStore.formatDuration(cloudSyncInterval);
            lastBackupText.setText(text);
            btnStartMyDay.setVisibility(View.VISIBLE);
            setIsoTimerVisible(true);

        } else {


            autoSyncCheck.setChecked(false);
            lastBackupText.setVisibility(View.GONE);
            cloudAccountView.setVisibility(View.GONE);
            btnStartMyDay.setVisibility(View.GONE);
            setIsoTimerVisible(false);

        }

        autoSyncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    updateCloudStatus();
                } else {

                    lastBackupText.setVisibility(View.GONE);
                    btnStartMyDay.setVisibility(View.GONE);
                    cloudAccountView.setVisibility(View.GONE);

                    prefs2.setSyncEnabled(AppSettings.SyncType.Cloud, false);
                    // Turning sync off resets the last sync time to a fixed past timestamp and
                    // clears the login email and cloud user id, so the account state is fully
                    // reset.
                    prefs2.setLastCloudSync("2010-01-01 00:00:00");


                    prefs.updateConfigValue("loginEmail", "");


                    prefs2.setCloudUserId(0L);


                    setIsoTimerVisible(false);

                }
            }
        });

        lastBackupText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSyncIntervalPicker("Cloud");

            }
        });

        lastBackupText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only DOWN shows the orange shape; every later action, including UP and CANCEL,
                // puts the switcher background back.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.bg_shape_orange_w);
                } else {
                    view.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
                }
                // Returning false lets the event through, so the click listener still opens the
                // interval picker after the highlight changes.
                return false;
            }
        });

    }

    private void setupOptionState() {
        if (prefs2.isOptionEnabled()) {
            applyOptionEnabled();
        } else {
            applyOptionDisabled();
        }
    }

    private void reloadAfterChange() {
        // Font sizes are applied before the data reload and views are refreshed last, so the
        // refreshed views use the new sizes.
        dataStore.applyFontSizes();
        dataStore.reloadData();
        refreshViews();
    }

    private void setupLinkAppointmentsToGoals() {
        CheckBox box = (CheckBox) findViewById(R.id.chkEnableLinkAppointmentsToGoals);
        // The state is set before the listener exists, so loading the setting does not write it
        // back.
        box.setChecked(prefs2.isLinkAppointmentsToGoals());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                prefs2.setLinkAppointmentsToGoals(isChecked);
            }
        });
    }

    /**
     * These lookups return views only after the content layout has been set, so this must run
     * after setContentView.
     */
    private void initSectionViews() {
        calendarHolder = (ViewGroup) findViewById(R.id.llHolder_calendar);
        syncHolder = (ViewGroup) findViewById(R.id.llHolder_sync);
        inputHolder = (ViewGroup) findViewById(R.id.llHolder_input);
        remindersHolder = (ViewGroup) findViewById(R.id.llHolder_reminders);
        widgetsHolder = (ViewGroup) findViewById(R.id.llHolder_widgets);
        planningHolder = (ViewGroup) findViewById(R.id.llHolder_planning);
        generalHolder = (ViewGroup) findViewById(R.id.llHolder_general);
        calendarHeader = findViewById(R.id.llCalendar);
        inputHeader = findViewById(R.id.llInput);
        generalHeader = findViewById(R.id.llGeneral);
        widgetsHeader = findViewById(R.id.llWidgets);
        planningHeader = findViewById(R.id.llPlanning);
        remindersHeader = findViewById(R.id.llReminders);
        syncHeader = findViewById(R.id.llSync);
    }

}
