package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.SideActivities.Birthdays;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimerPlus.R;
import app.dialog.PasswordDialog;
import features.FeatureFlag;
import listeners.ChoiceListener;
import sync.CalendarStore;
import app.ui.CalendarViewSelector;
import util.DeviceUtils;
import util.Preferences;
import util.StringUtils;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    public enum SettingsSection {None, Calendar, Sync, Plan, Tasks, Reminders, Widgets, General}

    /**
     * Static and shared by every caller in the process. All the static colour and drawable getters
     * read these two fields, so a change here restyles whatever is drawn after it. Theme 6 and
     * font size 12 are the values used before anything else is assigned.
     */
    static public int theme = 6;
    static public int fontSize = 12;
    static public boolean settingsLoaded;
    static public boolean themeChanged;
    static public boolean fontChanged;
    static public boolean languageChanged;
    static public boolean calendarChanged;
    static public boolean tasksChanged;
    static public boolean remindersChanged;
    static public boolean compactView;
    static public boolean widgetsChanged;
    static public boolean syncChanged;
    public static final String[] accountTypes = {"AT"};
    TextView calendarButton;
    CheckBox chkUseDiaryPassword;
    CheckBox chckWeekends;
    CheckBox chkStoreDiaryEncrypted;
    String cloudEmail;
    TextView btnMyDay;
    TextView monthFontSizeView;
    TextView chooseCountryButton;
    TextView cloudAccountView;
    TextView birthdaysButton;
    TextView dailyLabel;
    TextView firstDayView;
    CheckBox showQuickOption;
    TextView noteView;
    TextView dailyGapView;
    TextView autoBackupView;
    TextView listSeperateView;
    TextView taskListFontSizeView;
    TextView bitDescView;
    TextView btnStartMyDay;
    TextView dailyEndHourView;
    TextView pastDaysCal;
    RadioButton compactModeRadio;
    RadioButton normalModeRadio;
    DbAdapter db;
    AppHelper appHelper;
    Preferences prefs;
    DeviceUtils deviceUtils;
    ViewGroup calendarSection;
    ViewGroup syncSection;
    ViewGroup tasksSection;
    View mainLayout;
    ViewGroup remindersSection;
    View orientationButton;
    ViewGroup widgetsSection;
    View separatorView;
    ViewGroup planSection;
    View footerView;
    ViewGroup generalSection;
    TextView taskFontSizeView;
    View calendarHeader;
    TextView taskCategoryFontSizeView;
    View syncHeader;
    TextView timeFormatButton;
    View tasksHeader;
    TextView noteFontSizeView;
    View remindersHeader;
    TextView editTemplatesButton;
    View widgetsHeader;
    TextView diaryButton;
    View planHeader;
    TextView lastBackupText;
    View generalHeader;
    CheckBox autoSyncCheck;
    CheckBox wifiSyncCheck;
    LayoutInflater inflater;
    CheckBox lockOrientationCheck;
    CheckBox androidWearCheck;
    CalendarStore calendarManager;
    String pickedTimeText;
    int accountId;
    TextView startMyDayReminderView;
    CalendarViewSelector calendarChooser;
    TextView editListsButton;
    boolean changed = false;
    boolean finishing = false;
    boolean restartNeeded = false;
    int pickerHour = 7;
    int pickerMinute = 0;
    private final int requestCodeBase;
    public final String[] reminderLabels;
    public final String[] reminderLabelsAll;
    boolean dataLoaded;
    boolean initialized;
    boolean syncRunning;
    boolean backupRunning;
    int reminderIndex;
    int defaultReminderIndex;
    final int requestCodeUserData;
    public TimePickerDialog.OnTimeSetListener timeSetListener;
    BroadcastReceiver broadcastReceiver;

    public Settings() {
        requestCodeBase = 113;
        reminderLabels = new String[]{"30min", "1h", "2h", "3h", "5h", "1d"};
        reminderLabelsAll = new String[]{"10min", "15min", "30min", "1h", "2h", "3h", "5h", "1d"};
        dataLoaded = false;
        initialized = false;
        syncRunning = false;
        backupRunning = false;
        reminderIndex = 0;
        defaultReminderIndex = 5;
        // Must equal the literal request code in showUserDataDialog, or a result matched against
        // this field will never arrive.
        requestCodeUserData = 43252;
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The picked values are kept in fields first, then saved, and only then shown in
                // the label.
                pickerHour = hourOfDay;
                pickerMinute = minute;
                // The fixed date only carries the time into the formatter. Only hour and minute
                // reach the output, e.g. 7 and 5 give "07:05".
                pickedTimeText = StringUtils.formatDate(2011, 0, 1, hourOfDay, minute, 0, 0, "HH:mm");
                saveStartMyDayReminderTime();
                startMyDayReminderView.setText(pickedTimeText);
            }
        };
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying the "OnLogin" extra are handled. The sync views are
                // rebuilt and the Sync section is revealed, and all other broadcasts are ignored.
                if (intent.hasExtra("OnLogin")) {
                    refreshSyncViews();
                    showSection(SettingsSection.Sync);
                }
            }
        };
    }

    /**
     * A return value of 0 means "no drawable". It is returned for themes 1 and 6 and for any theme
     * other than 3 or 4.
     */
    public static int getThemeRoundedBackground() {
        if (theme == 1) {
            return 0;
        }
        if (theme == 6) {
            return 0;
        }
        if (theme == 3) {
            return R.drawable.bg_shape_black_theme_rounded;
        } else if (theme == 4) {
            return R.drawable.bg_shape_green_dark_theme_rounded;
        } else {
            return 0;
        }

    }

    public static int getThemeAccentColor() {
        if (theme == 1) {
            // Subtracting 16777216 (0x1000000) from a 24-bit RGB value sets the top byte to 0xFF,
            // giving an opaque ARGB int. For example, 0x338ce5 is 3378405, and 3378405 - 16777216
            // = -13398811, which is 0xFF338CE5.
            int fInt = Integer.parseInt("658bf1", 16);
            fInt -= 16777216;
            return fInt;
        } else if (theme == 6) {
            int fInt = Integer.parseInt("338ce5", 16);
            fInt -= 16777216;
            return fInt;
        } else if (theme == 3 || theme == 4) {
            int fInt = Integer.parseInt("e4dd41", 16);
            fInt -= 16777216;
            return fInt;
        } else {
            return getAccentOrangeColor();

        }

    }

    public static int getTaskHeaderBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_shape_taskheader_w5;
        } else {
            return R.drawable.bg_shape_dialog_button_light;
        }
    }

    public static int getThemeHighlightColor() {
        if (theme == 1) {
            return -7829368;
        } else if (theme == 6) {
            return -7829368;
        } else if (theme == 3) {
            return Color.YELLOW;
        } else if (theme == 4) {
            return Color.YELLOW;
        } else {
            return 0xFFFF00FF;
        }

    }

    public static int getDisabledTextColor() {
        if (fontSize == 12) {
            int fInt = Integer.parseInt("666666", 16);
            fInt -= 16777216;
            return fInt;
        }
        int fInt = Integer.parseInt("666666", 16);
        fInt -= 16777216;
        return fInt;
    }

    public static int getThemeMainTextColor() {
        if (theme == 1) {
            return getPrimaryColor();
        } else if (theme == 6) {
            return getPrimaryColor();
        } else if (theme == 3) {
            return Color.BLACK;
        } else {

            // Theme 4 uses 39593d. Every other theme reaching this branch gets opaque white.
            String h = "ffffff";
            if (theme == 4) {
                h = "39593d";
            }

            int fInt = Integer.parseInt(h, 16);
            fInt -= 16777216;
            return fInt;
        }

    }

    private void clearDiaryPassword() {
        prefs.setDiaryPassword("");
        // The checkbox may not be bound yet, so only the stored password is always cleared.
        if (chkUseDiaryPassword != null) {
            chkUseDiaryPassword.setChecked(false);
        }
    }

    private void setupDiaryEncryptedCheckbox() {


            chkStoreDiaryEncrypted = (CheckBox) findViewById(R.id.chkStoreDiaryEncrypted);
            chkStoreDiaryEncrypted.setChecked(prefs.isDiaryEncrypted());

            chkStoreDiaryEncrypted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The setting is saved only when the diary encryption feature is unlocked.
                    // Otherwise the upgrade dialog is shown instead.
                    if (appHelper.isFeatureLocked(FeatureFlag.DIARY_ENCRYPTION)) {
                        appHelper.showUpgradeDialog();
                    } else {
                        saveCalendarFlag(isChecked);
                    }
                }
            });


    }

    private void showSetPasswordDialog() {
        final PasswordDialog dialog = new PasswordDialog(this, accountId);
        dialog.showDialog(getString(R.string.EnterPassword), getString(R.string.EnterPasswordAgain),
                new ChoiceListener() {

                    @Override
                    public void onChoice(Object obj) {
                        // The dialog is expected to pass a String[] with at least two entries.
                        String[] arrayOfString = (String[]) obj;
                        String password = arrayOfString[0];
                        String password2 = arrayOfString[1];

                        // Both entries must be non-empty and equal before anything is saved. If
                        // they differ, the inputs are cleared and the dialog stays open. If either
                        // entry is empty, nothing happens and the dialog stays open.
                        if (StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(password2)) {
                            if (password.equals(password2)) {
                                savePassword(password);
                                dialog.closeDialog();
                            } else {
                                dialog.clearInputs();
                            }
                        }

                    }
                }, null);
        dialog.show();
    }

    private void saveCalendarColor(int clr, String currAccShowing) {
        int clrTmp = clr;
        // A colour of -1 is replaced by rgb(67, 167, 231) before it is stored. -1 is also the
        // packed value of opaque white. The Sync section is reloaded afterwards so it shows the
        // new colour.
        if (clrTmp == -1) {
            clrTmp = Color.rgb(67, 167, 231);
        }

        appHelper.setAccountColor(currAccShowing, clrTmp);
        loadSettings(SettingsSection.Sync);
    }

    /**
     * Themes other than 6 and 1 share the action-row background.
     */
    public static int getTaskDropdownBackground() {
        if (theme == 6) {
            return R.drawable.bg_shape_taskdropdown_newlight;
        } else if (theme == 1) {
            return R.drawable.bg_shape_taskdropdown_newlight;
        } else {
            return getLlActionBackground();
        }

    }

    /**
     * Borders always use the accent colour, so changing one changes both.
     */
    public static int getThemeBorderColor() {
        return getThemeAccentColor();
    }

    /**
     * Font size 12 gets the darker 4d4d4d. Every other size gets 666666. Both are made opaque the
     * same way as the accent colours.
     */
    public static int getThemeSubtextColor() {
        String h = "666666";
        if (fontSize == 12) {
            h = "4d4d4d";
        }

        int fInt = Integer.parseInt(h, 16);
        fInt -= 16777216;
        return fInt;

    }

    /**
     * Themes 3 and 4 take their colour from getThemeBackgroundRes, so the two methods stay in step
     * for those themes.
     */
    public static int getThemeBackgroundColorRes() {
        if (theme == 1) {
            return R.color.theme_profi_main_bg;
        } else if (theme == 6) {
            return R.color.calendar_bgcolor_newlight;
        } else if (theme == 3) {
            return getThemeBackgroundRes();
        } else if (theme == 4) {
            return getThemeBackgroundRes();
        } else {
            return R.color.calendar_bgcolor_light;
        }

    }

    /**
     * Light themes 6 and 1 use an opaque 999999 hint. All others use the primary colour.
     */
    public static int getThemeHintColor() {
        if ((theme == 6) || (theme == 1)) {
            int fInt = Integer.parseInt("999999", 16);
            fInt -= 16777216;
            return fInt;

        } else {
            return getPrimaryColor();
        }

    }

    public static int getTimePickerBackground() {
        if (theme == 6) {
            return R.drawable.gradient_timepicker_newlight;
        } else if (theme == 1) {
            return R.drawable.gradient_timepicker_newlight;
        } else {
            return getDialogGradient();
        }
    }

    /**
     * All seven section views must already be bound, or this throws.
     */
    private void hideAllSections() {
        calendarSection.setVisibility(View.GONE);
        syncSection.setVisibility(View.GONE);
        tasksSection.setVisibility(View.GONE);
        remindersSection.setVisibility(View.GONE);
        widgetsSection.setVisibility(View.GONE);
        planSection.setVisibility(View.GONE);
        generalSection.setVisibility(View.GONE);
    }

    private void setupUseDiaryCheckbox() {
        CheckBox chk = (CheckBox) findViewById(R.id.chkUseDiary);
        chk.setChecked(prefs.isDiaryEnabled());
        setupDiaryButton();
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The preference is stored before the diary button is rebuilt, so the button
                // reflects the new state.
                prefs.setDiaryEnabled(isChecked);
                setupDiaryButton();
            }
        });

    }

    private void showDiaryPasswordDialog() {
        final PasswordDialog dialog = new PasswordDialog(Settings.this, accountId);
        dialog.showDialog(getString(R.string.PleaseEnterDiaryPassword), null, new ChoiceListener() {
            @Override
            public void onChoice(Object obj) {
                String[] arrayOfString = (String[]) obj;
                String password1 = arrayOfString[0];

                // An empty entry leaves the dialog open. Any non-empty entry closes it, whether it
                // was right or wrong. Unlike verifyDiaryPassword, this dialog does not ask again.
                if (StringUtils.isNotEmpty(password1)) {
                    if (prefs.checkDiaryPassword(password1)) {
                        showPasswordDialog();
                    } else {
                        Toast.makeText(Settings.this, getString(R.string.WrongPassword), Toast.LENGTH_SHORT)
                                .show();
                    }
                    dialog.closeDialog();
                }

            }
        }, null);
        dialog.show();
    }

    /**
     * GONE rather than INVISIBLE, so the row takes no space in the layout when hidden.
     */
    private void setStartMyDayVisible(boolean isVisible) {
        int vis = View.GONE;
        if (isVisible) {
            vis = View.VISIBLE;
        }
        View layout = (View) findViewById(R.id.llShowStartMyDay);
        layout.setVisibility(vis);

    }

    private void scheduleSyncAt(long mSyncTime) {
        // The sync is scheduled for the account email currently stored in preferences.
        String mailAdress = prefs.getAccountEmail();
        calendarManager.scheduleSync(mSyncTime, mailAdress);
    }

    public static int getButtonBackground() {
        if (theme == 1) {
            return R.drawable.bg_shape_button_profi;
        } else if (theme == 6) {
            return R.drawable.bg_shape_new_light_theme_rounded;
        } else if (theme == 3) {
            return R.drawable.bg_shape_app_alpha5;
        } else if (theme == 4) {
            return R.drawable.bg_shape_app_alpha5;
        } else {
            return R.drawable.bg_shape_blue_theme_rounded;
        }
    }

    public static int getDailyBackgroundColorRes() {
        if (theme == 3) {
            return 0;
        } else if (theme == 4) {
            return 0;
        } else if (theme == 1) {
            return R.color.theme_profi_main_bg;
        } else {
            return R.color.calendar_bgcolor_light;
        }
    }

    public static int getNoteColorRes() {
        if (hasDarkBackground()) {
            return getDarkNoteColorRes();
        } else {
            return R.color.WhiteYellow;
        }
    }

    public static int getThemeBackgroundRes() {
        if (theme == 1) {
            return R.color.theme_profi_main_bg;
        } else if (theme == 6) {
            return R.color.GhostWhite;
        } else if (theme == 3) {
            return R.color.black_theme;
        } else if (theme == 4) {
            return R.color.green_dark_theme;
        } else {
            return R.color.GhostWhite;
        }
    }

    public static int getTaskRowHandleColorRes() {
        if (theme == 1) {
            return R.color.task_row_handle;
        } else if (theme == 6) {
            return R.color.task_row_handle;
        } else {
            return R.color.task_row_handle_dark;
        }
    }

    /**
     * Themes 6 and 1 use an opaque 585858. Every other theme gets white.
     */
    public static int getSecondaryTextColor() {
        if ((theme == 6) || (theme == 1)) {
            int fInt = Integer.parseInt("585858", 16);
            fInt -= 16777216;
            return fInt;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * All three buttons are unchecked and set to normal 16sp text. Styling for the chosen one has
     * to be applied after this call.
     */
    private void resetRadioButtons(RadioButton first, RadioButton second, RadioButton third) {
        float textSize = 16;
        first.setChecked(false);
        first.setTypeface(null, Typeface.NORMAL);
        first.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        second.setChecked(false);
        second.setTypeface(null, Typeface.NORMAL);
        second.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        third.setChecked(false);
        third.setTypeface(null, Typeface.NORMAL);
        third.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    private void setupUseDiaryPasswordCheckbox() {
        chkUseDiaryPassword = (CheckBox) findViewById(R.id.chkUsePasswordDiary);
        chkUseDiaryPassword.setChecked(prefs.isDiaryPasswordEnabled());

        chkUseDiaryPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password is toggled only when the diary password feature is unlocked.
                // Otherwise the upgrade dialog is shown.
                if (!appHelper.isFeatureLocked(FeatureFlag.DIARY_PASSWORD)) {
                    toggleDiaryPassword();
                } else {
                    appHelper.showUpgradeDialog();
                }
            }
        });
    }

    // Asks again after a wrong password until a correct one is entered.
    private void verifyDiaryPassword() {
        final PasswordDialog dialog = new PasswordDialog(this, accountId);
        dialog.showDialog(getString(R.string.PleaseEnterDiaryPassword), null, new ChoiceListener() {
            @Override
            public void onChoice(Object obj) {
                String[] arrayOfString = (String[]) obj;
                String password1 = arrayOfString[0];

                // An empty entry is ignored and the dialog stays open.
                if (StringUtils.isNotEmpty(password1)) {
                    if (prefs.checkDiaryPassword(password1)) {
                        dialog.closeDialog();
                        onDiaryPasswordVerified();
                    } else {
                        Toast.makeText(Settings.this, getString(R.string.WrongPassword), Toast.LENGTH_SHORT)
                                .show();
                        // The current dialog is closed before the next one opens, so only one
                        // prompt is on screen at a time.
                        dialog.closeDialog();
                        verifyDiaryPassword();
                    }
                }
            }
        }, null);
        dialog.show();
    }

    /**
     * Only makes the chosen section visible and never hides the others. None, or any section
     * without a view, returns without changing anything.
     */
    private void showSection(SettingsSection section) {
        ViewGroup sectionView;
        if (section == SettingsSection.Calendar) {
            sectionView = calendarSection;
            if (sectionView == null) {
                return;
            }
        } else if (section == SettingsSection.Sync) {
            sectionView = syncSection;
            if (sectionView == null) {
                return;
            }
        } else if (section == SettingsSection.Tasks) {
            sectionView = tasksSection;
            if (sectionView == null) {
                return;
            }
        } else if (section == SettingsSection.Widgets) {
            widgetsSection.setVisibility(View.VISIBLE);
            sectionView = widgetsSection;
            if (sectionView == null) {
                return;
            }
        } else if (section == SettingsSection.Reminders) {
            remindersSection.setVisibility(View.VISIBLE);
            sectionView = remindersSection;
            if (sectionView == null) {
                return;
            }
        } else if (section == SettingsSection.Plan) {
            planSection.setVisibility(View.VISIBLE);
            sectionView = planSection;
            if (sectionView == null) {
                return;
            }
        } else {
            if (section != SettingsSection.General) {
                return;
            }
            sectionView = generalSection;
            if (sectionView == null) {
                return;
            }
        }
        sectionView.setVisibility(View.VISIBLE);
    }

    /**
     * The preference is stored first, then the option views are redrawn from it.
     */
    private void updateOption(boolean enabled) {
        prefs.setOptionEnabled(enabled);
        refreshOptionViews();
    }

    /**
     * Themes 6 and 1 are checked before isDarkTheme(), so they never reach the dark or fallback
     * drawables.
     */
    public static int getPressedButtonBackground() {
        if (theme == 6) {
            return R.drawable.bg_shape_new_light_theme_rounded_pressed;
        } else if (theme == 1) {
            return R.drawable.bg_shape_button_profi_pressed;
        } else if (isDarkTheme()) {
            return R.drawable.bg_shape_selector_5;
        } else {
            return R.drawable.bg_shape_red;
        }
    }

    public static int getDailyTodayBackgroundRes() {
        if (theme == 3) {
            return R.color.black_theme_bg_daily_today;
        } else if (theme == 4) {
            return R.color.green_dark_theme_bg_daily_today;
        } else if (theme == 1) {
            return R.color.theme_profi_main_bg;
        } else {
            return R.color.light_theme_daily_bg;
        }
    }

    public static int getDarkTextColor() {
        if (theme == 1) {
            return Color.DKGRAY;
        } else if (theme == 6) {
            return Color.DKGRAY;
        } else {
            return getThemeMainTextColor();
        }
    }

    /**
     * Theme 6 and any unrecognised theme both map to GhostWhite.
     */
    public static int getThemeBackgroundColorForTheme(int t, boolean isDark) {
        if (t == 1) {
            return R.color.theme_profi_main_bg;
        } else if (t == 3) {
            return R.color.black_theme;
        } else if (t == 4) {
            return R.color.green_dark_theme;
        }

        return R.color.GhostWhite;
    }

    public static int getTaskSelectorRedEmpty() {
        if (theme == 6) {
            return R.drawable.task_selector_red_newlight_empty;
        } else if (theme == 1) {
            return R.drawable.taskselector_red_profi_empty;
        } else {
            return R.drawable.task_selector_red_empty;
        }
    }

    /**
     * Only theme 1 gets the opaque d7d7d7. Every other theme uses the primary colour.
     */
    public static int getLightTextColor() {
        if (theme == 1) {
            int fInt = Integer.parseInt("d7d7d7", 16);
            fInt -= 16777216;
            return fInt;
        } else {
            return getPrimaryColor();
        }
    }

    // Resets the stored "My Day" state to its defaults.
    private void resetMyDay() {
        // The start time is reset to 0 and both My Day dates are set to the same fixed past
        // timestamp. The running flag is set to "no".
        prefs.setMyDayStartTime(0L);
        db.updateSetting("dateLastMyDayStarted", "2010-01-01 00:00:00");
        db.updateSetting("dateLastMyDayEnded", "2010-01-01 00:00:00");
        db.updateSetting("lastPickerchosen", "GoalFinder");
        prefs.setMyDayRunning("no");
    }

    private void setupCalendarTypeRadios() {
        View llChooseCalendarType = findViewById(R.id.llChooseCalendarType);
        View divider = findViewById(R.id.divider_c6);
        // Without a calendar provider or a stored calendar account, the provider choice is hidden
        // and forced off. This happens before the radios are read, so they always match the stored
        // preference.
        if (deviceUtils.isCalendarProviderAvailable() && prefs.getCalendarAccount() != null) {
            llChooseCalendarType.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            llChooseCalendarType.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            prefs.setUseCalendarProvider(false);
        }
        final RadioButton radioProvider = (RadioButton) findViewById(R.id.radioUseCalendarProvider);
        final RadioButton radioEgoTimer = (RadioButton) findViewById(R.id.radioUseEgoTimerCalendar);
        if (prefs.isUsingCalendarProvider()) {
            radioProvider.setChecked(true);
            radioEgoTimer.setChecked(false);
        } else {
            radioProvider.setChecked(false);
            radioEgoTimer.setChecked(true);
        }
        radioProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching away from the internal calendar and
                // checkCalendarPermission() returns true. Otherwise nothing is stored.
                if (!prefs.isUsingCalendarProvider() && checkCalendarPermission()) {
                    radioProvider.setChecked(true);
                    radioEgoTimer.setChecked(false);
                    prefs.setUseCalendarProvider(true);
                    loadSettings(SettingsSection.Calendar);
                }
            }
        });
        radioEgoTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only if the provider is currently in use. Clicking the already selected
                // option does nothing.
                if (prefs.isUsingCalendarProvider()) {
                    radioProvider.setChecked(false);
                    radioEgoTimer.setChecked(true);
                    prefs.setCalendarProviderActive(false);
                    onCalendarTypeChanged(radioProvider, radioEgoTimer);
                }
            }
        });
    }

    private void showUserDataDialog() {
        // Uses the same number as requestCodeUserData. Keep the two in step.
        startActivityForResult(new Intent(this, DialogInfoUserData.class), 43252);
    }

    /**
     * Does nothing if the view is missing. The label is only worked out when it is shown: stored
     * minutes are turned into an index, then into text.
     */
    private void showDefaultReminder(boolean show) {
        TextView txtDefaultReminder = (TextView) findViewById(R.id.txtDefaultReminderMinutes);
        if (txtDefaultReminder != null) {
            int vis = View.GONE;
            if (show) {
                txtDefaultReminder.setText(EditAppointment.getReminderText(this,
                        EditAppointment.getReminderIndex(prefs.getDefaultReminderMinutes())));
                vis = View.VISIBLE;
            }
            txtDefaultReminder.setVisibility(vis);
        }
    }

    private void openBirthdays() {
        // Request code 344 identifies the Birthdays result.
        startActivityForResult(new Intent(this, Birthdays.class), 344);
    }

    /**
     * As in getPressedButtonBackground, themes 6 and 1 are matched before the dark-theme test.
     */
    public static int getSelectorBackground() {
        if (theme == 6) {
            return R.color.selector_yellow;
        } else if (theme == 1) {
            return R.color.selector_yellow;
        } else if (isDarkTheme()) {
            return R.drawable.bg_shape_selector_5;
        } else {
            return R.drawable.bg_shape_red;
        }
    }

    /**
     * The alpha is out of 255. 137 is about 54% opacity and 148 about 58%.
     */
    public static int getTranslucentTextColor() {
        if (theme == 1) {
            return Color.argb(137, 186, 186, 186);
        } else if (theme == 6) {
            return Color.argb(137, 186, 186, 186);
        } else if (theme == 3) {
            return Color.argb(148, 255, 255, 255);
        } else if (theme == 4) {
            return Color.argb(148, 255, 255, 255);
        } else {
            return getAccentOrangeColor();
        }
    }

    public static int getExpandableViewBackground() {
        if (theme == 6) {
            return R.color.bg_expview_new_light;
        } else {
            return getDefaultExpViewBackground();
        }
    }

    public static int getNotesBackgroundRes() {
        if (theme == 1) {
            return R.color.theme_profi_main_bg;
        } else if (theme == 6) {
            return R.color.blue_theme_notes_bg;
        } else if (theme == 3) {
            return R.color.black_theme_notes_bg;
        } else if (theme == 4) {
            return R.color.green_dark_theme_notes_bg;
        } else {
            return R.color.black_theme_notes_bg;
        }
    }
}
