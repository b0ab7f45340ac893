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
import app.feature.FeatureFlag;
import listener.ChoiceListener;
import calendar.CalendarStore;
import app.ui.CalendarViewSelector;
import app.util.DeviceUtils;
import app.util.StringUtils;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import app.dialog.ItemsDialog;
import app.dialog.TextInputDialog;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import android.content.DialogInterface;
import android.view.Gravity;
import app.ui.ViewUtils;
import app.ui.TouchFeedbackListener;
import app.dialog.ReminderDialog;
import app.backup.IntervalFormatter;
import app.callback.Callback;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import com.selnevik.egoTimer.SideActivities.Diary;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars_ForEditApp_Internal;
import java.util.Calendar;
import app.ui.HeaderStyler;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import app.calendar.CalendarProvider;
import app.ui.TimeRecord;
import app.util.PermissionHelper;
import java.util.List;
import app.dialog.DatePickerDialog2;
import android.widget.SeekBar;
import android.content.SharedPreferences;
import app.dialog.PosNegDialog;
import app.dialog.TimePickerDialog2;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.content.ContentUris;
import android.content.ContentValues;
import app.dialog.ColorPickerDialog;
import java.util.ArrayList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import app.ui.AccountKey;
import com.selnevik.egoTimer.Cal._Calendar;
import java.io.IOException;
import java.util.Collections;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import android.app.Dialog;
import android.content.IntentFilter;
import app.ui.AttachmentManager;
import app.util.AppConfig;
import io.PathResolver;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import java.io.File;

/**
 * The Settings screen. It also holds the static theme id that the static getters below map to
 * resource ids. Themes 1 and 6 share the light resources in most getters.
 */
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
    AppSettings prefs;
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
        cloudLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying the "OnLogin" extra are handled. The sync views are
                // rebuilt and the Sync section is revealed, and all other broadcasts are ignored.
                if (intent.hasExtra("OnLogin")) {
                    initSyncViews();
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
        prefs.setPasswordDiary("");
        // The checkbox may not be bound yet, so only the stored password is always cleared.
        if (chkUseDiaryPassword != null) {
            chkUseDiaryPassword.setChecked(false);
        }
    }

    private void setupDiaryEncryptedCheckbox() {


            chkStoreDiaryEncrypted = (CheckBox) findViewById(R.id.chkStoreDiaryEncrypted);
            chkStoreDiaryEncrypted.setChecked(prefs.isUseDiaryEncryption());

            chkStoreDiaryEncrypted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The setting is saved only when the diary encryption feature is unlocked.
                    // Otherwise the upgrade dialog is shown instead.
                    if (dataStore.shouldMonetize(FeatureFlag.DIARY_ENCRYPTION)) {
                        dataStore.openFreemium();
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

        setAccountColor(currAccShowing, clrTmp);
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
        chk.setChecked(prefs.isUseDiary());
        setupDiaryButton();
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The preference is stored before the diary button is rebuilt, so the button
                // reflects the new state.
                prefs.setUseDiary(isChecked);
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
                    if (prefs.isDiaryPasswordMatch(password1)) {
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
        String mailAdress = prefs.getLoginEmail();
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
        if (isDarkTheme()) {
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
        chkUseDiaryPassword.setChecked(prefs.isPasswordDiarySet());

        chkUseDiaryPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password is toggled only when the diary password feature is unlocked.
                // Otherwise the upgrade dialog is shown.
                if (!dataStore.shouldMonetize(FeatureFlag.DIARY_PASSWORD)) {
                    toggleDiaryPassword();
                } else {
                    dataStore.openFreemium();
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
                    if (prefs.isDiaryPasswordMatch(password1)) {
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
        db.updateConfigValue("dateLastMyDayStarted", "2010-01-01 00:00:00");
        db.updateConfigValue("dateLastMyDayEnded", "2010-01-01 00:00:00");
        db.updateConfigValue("lastPickerchosen", "GoalFinder");
        prefs.setMyDayRunning("no");
    }

    private void setupCalendarTypeRadios() {
        View llChooseCalendarType = findViewById(R.id.llChooseCalendarType);
        View divider = findViewById(R.id.divider_c6);
        // Without a calendar provider or a stored calendar account, the provider choice is hidden
        // and forced off. This happens before the radios are read, so they always match the stored
        // preference.
        if (deviceUtils.isCalendarProviderAvailable() && prefs.getDefaultCalendarId() != null) {
            llChooseCalendarType.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            llChooseCalendarType.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            prefs.setUseCalendarProvider(false);
        }
        final RadioButton radioProvider = (RadioButton) findViewById(R.id.radioUseCalendarProvider);
        final RadioButton radioEgoTimer = (RadioButton) findViewById(R.id.radioUseEgoTimerCalendar);
        if (prefs.isUseCalendarProvider()) {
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
                if (!prefs.isUseCalendarProvider() && checkCalendarPermission()) {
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
                if (prefs.isUseCalendarProvider()) {
                    radioProvider.setChecked(false);
                    radioEgoTimer.setChecked(true);
                    prefs.setUseCalendarProvider(false);
                    showCalendarConfirmDialog(radioProvider, radioEgoTimer);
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
            return getThemeBackgroundRes();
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
    public static boolean globalFlag;

    TextView infoText;
    AppController dataStore;
    AppSettings prefs2;
    ViewGroup calendarHolder;
    ViewGroup syncHolder;
    ViewGroup inputHolder;
    ViewGroup remindersHolder;
    View extraView;
    ViewGroup widgetsHolder;
    ViewGroup planningHolder;
    ViewGroup generalHolder;
    View inputHeader;
    View planningHeader;
    CheckBox chkHideRepeating;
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

        layout.setBackgroundResource(getDialogBackgroundRes());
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
        if (prefs2.isUseCalendarProvider()) {
            visible = View.VISIBLE;
        }
        findViewById(R.id.divider_r2).setVisibility(visible);
        findViewById(R.id.llDefaultReminder).setVisibility(visible);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.chkDefaultReminder);

        boolean isChecked = prefs2.isShowDefaultReminder();

        // The box is checked before the listener is attached, so showing the stored state neither
        // writes the preference back nor opens the reminder dialog.
        checkBox.setChecked(isChecked);
        showDefaultReminder(isChecked);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                prefs2.setShowDefaultReminder(isChecked);
                showDefaultReminder(isChecked);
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

            cloudAccountView.setText(db.getConfigValue("loginEmail"));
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


                    db.updateConfigValue("loginEmail", "");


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
        dataStore.setDefaultTextSizes();
        dataStore.loadLastStartedDates();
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
        calendarSection = calendarHolder;
        syncSection = container = syncHolder;
        tasksSection = grpTasks = inputHolder;
        remindersSection = contentLayout = remindersHolder;
        // inflateSettingsPages and the widgets header use calendarHolder for the widgets page.
        widgetsSection = calendarHolder = widgetsHolder;
        planSection = bottomContainer = planningHolder;
        generalSection = generalHolder;
        contentView = calendarHeader;
        orientationButton = syncHeader;
        bottomPanel = remindersHeader;
        footerView = generalHeader;
    }
    View contentView;
    boolean ready = false;

    boolean darkDialog;

    int calendarIndex;

    public enum SoundType {
        Default, Bell, Bird, Blob, Boring, Clog, Crane, Fish, Forte, Fuzz, Gorge, Metronome, Midgets, Misty, Phaser, Shark, String, Success, Tin, Underwater, Custom
    }

    /**
     * defaultTheme and newlighttheme share the value 6, so any check against newlighttheme also
     * matches the default theme.
     */
    public static final int defaultTheme = 6;
    public static final int profiTheme = 1;
    public static final int blackTheme = 3;
    public static final int greendarktheme = 4;
    public static final int newlighttheme = 6;

    public static boolean settingsChanged = false;
    public static boolean calendarSettingsChanged = false;
    public static boolean taskSettingsChanged = false;
    public static boolean widgetSettingsChanged = false;

    public static int getDialogGradient() {


        if (theme == newlighttheme) {
            return R.drawable.gradient_dialog_newlight;
        } else if (theme == profiTheme) {
            return R.drawable.gradient_dialog_newlight;
        } else {
            return Settings.getSettingsBackground();
        }
    }

    /**
     * This mixes a color resource (profi) with drawable resources. Callers should treat it as a
     * resource ID, for example with setBackgroundResource, not as an ARGB value.
     */
    public static int getActionBarBackground() {

        if (theme == profiTheme) {
            return R.color.theme_profi_blue_highlighter;
        } else if (theme == newlighttheme) {
            return R.drawable.bg_shape_actionbar_todo_newlight;
        } else if (theme == blackTheme) {
            return R.drawable.bg_shape_actionbar_todo_black_theme;
        } else if (theme == greendarktheme) {
            return R.drawable.bg_shape_actionbar_todo_green_dark_theme;
        } else {
            return R.drawable.bg_shape_actionbar_todo_blue_theme;
        }

    }

    public static int getTrashIcon(boolean pressed) {
        if (pressed) {

            // The literal 1 is profiTheme.
            if (theme == 1) {
                return R.drawable.trash_actionbar_profi_pressed;
            } else {
                return R.drawable.trash_action_bar;
            }

        } else {
            if (theme == 1) {
                return R.drawable.trash_actionbar_profi;
            } else {
                return R.drawable.trash_action_bar;
            }
        }
    }

    public static int getSubtitleColor() {
        int r = 0;
        // The literal 6 is both newlighttheme and defaultTheme, so this branch covers the default
        // theme too.
        if (theme == 6) {
            // 16777216 is 0x1000000, so subtracting it gives a negative int whose top byte is
            // 0xFF, a fully opaque ARGB color. For example 0x8e8e8e is 9342606, and 9342606 -
            // 16777216 = -7434610, which is 0xFF8E8E8E.
            r = Integer.parseInt("8e8e8e", 16) - 16777216;
        } else if (theme == 1) {
            r = Integer.parseInt("b5b5b5", 16) - 16777216;
        } else {
            r = Color.LTGRAY;
        }
        return r;
    }

    /**
     * If the color is not dark, the result is based on the theme's hint text color, otherwise on
     * white. Only an exact match with pure black or pure white is swapped. Any other color goes
     * through validateColor.
     */
    private int getContrastColor(int colorhex) {
        int returncolor = 0;
        int whitebackground = Color.WHITE;
        if (!StringUtils.isDarkColor(colorhex)) {
            whitebackground = Settings.getThemeHintColor();
        }

        // This catches a color that would match its own background exactly.
        if (whitebackground == colorhex) {
            if (colorhex == Color.BLACK) {
                return Color.WHITE;
            } else {
                if (colorhex == Color.WHITE) {
                    return Color.BLACK;
                }
            }
        }

        returncolor = StringUtils.validateColor(whitebackground);

        return returncolor;
    }

    /**
     * The parameter theme hides the static field, so the caller's value is used here, not the
     * current theme.
     */
    public static int getPickerColor(int theme, boolean isboxes) {
        int r;
        String c;
        if (isboxes) {
            if (theme == Settings.profiTheme) {
                c = "525252";
            } else if (theme == Settings.newlighttheme) {
                c = "1e79d6";
            } else {
                c = "ffffff";
            }
            // Same opaque-color conversion as getSubtitleColor: 0xffffff becomes 0xFFFFFFFF, which
            // is -1.
            r = Integer.parseInt(c, 16) - 16777216;
        } else {
            if (theme == Settings.profiTheme) {
                c = "525252";
            } else if (theme == Settings.newlighttheme) {
                c = "1e79d6";
            } else {
                c = "ffffff";
            }
            r = Integer.parseInt(c, 16) - 16777216;
        }
        return r;
    }

    public static int getTaskSelector() {
        int r = 0;
        if (theme == Settings.newlighttheme) {
            r = R.drawable.task_selector_blue_newlight_selected;
        } else if (theme == Settings.profiTheme) {
            r = R.drawable.taskselector_blue_profi;
        } else if (theme == Settings.blackTheme) {
            r = R.drawable.task_selector_white_selected;
        } else if (theme == Settings.greendarktheme) {
            r = R.drawable.task_selector_white_selected;
        } else {
            r = R.drawable.bg_shape_blue_theme_rounded;
        }
        return r;
    }

    public static int getDividerColor() {
        int c = 0;
        String colorvalue = "";
        // Light themes get a darker divider (0xFF7D7D7D), and the others a light grey
        // (0xFFDCDCDC).
        if (theme == profiTheme || theme == newlighttheme) {
            colorvalue = "7d7d7d";
        } else {
            colorvalue = "dcdcdc";
        }
        c = Integer.parseInt(colorvalue, 16) - 16777216;
        return c;
    }

    private void hideAddAccountButton() {
        TextView btn = (TextView) findViewById(R.id.btnAddAccount);
        btn.setVisibility(View.GONE);
    }

    /**
     * Showing the default calendar row resets calendarIndex to 0 before the row is refreshed.
     * Hiding it leaves the index as it is.
     */
    private void updateDefaultCalendarVisibility() {
        View defaultCalendar = findViewById(R.id.llDefaultCalendar);
        if (darkDialog) {
            defaultCalendar.setVisibility(View.VISIBLE);
            calendarIndex = 0;
            updateDefaultCalendar();
        } else {
            defaultCalendar.setVisibility(View.GONE);
        }
    }

    public static int getMainBackground() {
        if (theme == profiTheme) {
            return R.color.theme_profi_main_bg;
        } else if (theme == newlighttheme) {
            return R.drawable.bg_shape_actionbar_todo2_newlight;
        } else {
            return R.drawable.bg_shape_actionbar_todo2;
        }
    }

    public static int getDiaryBorder() {
        // The newlight check comes before isDarkTheme, so it wins if both would match.
        if (theme == newlighttheme) {
            return R.drawable.bg_shape_diaryborder_newlight;
        } else if (Settings.isDarkTheme()) {
            return R.drawable.bg_shape_diaryborder_dark;
        } else if (theme == Settings.profiTheme) {
            return R.drawable.bg_shape_diaryborder_profi;
        } else {
            return R.drawable.bg_shape_diaryborder;
        }
    }

    public static int getDialogButtonBackground() {
        int r = 0;
        if (theme == newlighttheme || theme == profiTheme) {
            r = R.drawable.bg_shape_dialog_button_light2;
        } else {
            r = R.drawable.bg_shape_taskheader_w;
        }
        return r;
    }

    /**
     * This returns a color resource ID, not an ARGB value.
     */
    public static int getGetStartedColor() {

        return R.color.color_getstarted;

    }

    public static int getHighlightColor2() {

        int strokeColor = Color.WHITE;

        String colorcode = "";
        // Light themes get a blue-grey stroke, and the others opaque white (-1).
        if (theme == profiTheme || theme == newlighttheme) {
            colorcode = "4c6a88";
        } else {
            colorcode = "ffffff";
        }
        strokeColor = Integer.parseInt(colorcode, 16) - 16777216;

        return strokeColor;
    }

    public static int getSecondaryTextColor2() {
        int r = 0;
        // Only the green dark theme uses its own grey. The others defer to getTextColorMuted.
        if (theme == greendarktheme) {
            r = Integer.parseInt("4d4d4d", 16) - 16777216;
        } else {
            r = Settings.getTextColorMuted();
        }
        return r;
    }

    public static int getTodoIcon(boolean isTablet) {
        if (isTablet) {
            if (theme == Settings.blackTheme) {
                return R.drawable.todo_black_tablet;
            } else if (theme == Settings.greendarktheme) {
                return R.drawable.todo_green_dark_tablet;
            } else if (theme == Settings.newlighttheme) {
                return R.drawable.todo_newlight_tablet;
            } else if (theme == Settings.newlighttheme) {
                return R.drawable.todo_newlight_tablet;
            } else if (theme == Settings.profiTheme) {
                return R.drawable.todo_newlight_tablet;
            } else {
                return R.drawable.todo_tablet;
            }
        } else {
            if (theme == Settings.blackTheme) {
                return R.drawable.todo_black;
            } else if (theme == Settings.greendarktheme) {
                return R.drawable.todo_green_dark;
            } else if (theme == Settings.newlighttheme) {
                return R.drawable.todo_new_light;
            } else if (theme == Settings.profiTheme) {
                return R.drawable.todo_profi;
            } else {
                return R.drawable.todo;
            }
        }
    }

    private void showPostponeDialog() {

        // The seek bar runs up to 15 days and starts at 7.
        int maxPostponeDays = 15;
        int currentPostponeDays = 7;

        final ReminderDialog s = new ReminderDialog(this);

        String txtPostpone = getString(R.string.Postpone);

        final IntervalFormatter formatter = new IntervalFormatter(this);
        // This label is only the starting text. The seekBarChange callback rewrites it from the
        // slider's progress.
        String txtLabel = formatter.describePostpone(currentPostponeDays);
        Callback onCancel = new Callback() {
            @Override
            public void onResult(Object data) {
                s.cancel();
            }
        };

        // Proceed and cancel both just close the dialog.
        Callback onProceed = new Callback() {
            @Override
            public void onResult(Object data) {
                s.cancel();
            }
        };

        Callback seekBarChange = new Callback() {
            @Override
            public void onResult(Object data) {
                int progress = s.getProgress();
                String labelDays = formatter.describePostpone(progress);
                s.setLabelText(labelDays);
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };

        // The dialog comes from create() and is shown, not the builder s. The callbacks above
        // close s.
        final Dialog dialog = s.create(txtPostpone, txtLabel, onCancel, onProceed, seekBarChange, cancelListener, maxPostponeDays, currentPostponeDays);
        dialog.show();

    }

    /**
     * This returns a color resource ID, not an ARGB value.
     */
    public static int getDarkenerColor() {
        return R.color.darkener_adder_shade;
    }

    public static int getProgressSuccessBackground() {
        if (theme == profiTheme) {
            return R.drawable.bg_shape_progress_success_newlight;
        } else if (theme == newlighttheme) {
            return R.drawable.bg_shape_progress_success_newlight;
        } else if (theme == blackTheme) {
            return R.drawable.bg_shape_progress_success_black;
        } else if (theme == greendarktheme) {
            return R.drawable.bg_shape_progress_success_black;
        } else {
            return R.drawable.bg_shape_progress_success_newlight;
        }


    }

    public static int getGoalIcon() {
        int colorint = 0;
        if (theme == newlighttheme) {
            colorint = R.drawable.goal_symbol_focus_newlight;
        } else if (theme == profiTheme) {
            colorint = R.drawable.goal_symbol_focus_newlight;
        } else {
            colorint = R.drawable.icon_mygoals_25;
        }
        return colorint;
    }

    public static int getMenuBackground() {
        int r = 0;
        if (theme == Settings.profiTheme) {
            r = R.drawable.bg_shape_menu_black_newlight;
        } else if (theme == Settings.newlighttheme) {
            r = R.drawable.bg_shape_menu_black_newlight;
        } else if (theme == Settings.blackTheme) {
            r = R.drawable.bg_shape_menu_black_forblacktheme;
        } else {
            r = R.drawable.bg_shape_menu_black;
        }
        return (r);
    }

    public static int getHintColor() {
        int r;

        String c;
        // Light themes get mid grey. Dark themes get white, and anything else dark grey
        // (0x444444). The result is made opaque like the other parsed colors.
        if (theme == newlighttheme || theme == profiTheme) {
            c = "5f5f5f";
        } else {
            if (isDarkTheme()) {
                if (theme == blackTheme) {
                    c = "ffffff";
                } else {
                    c = "ffffff";
                }
            } else {
                c = "444444";
            }
        }
        r = Integer.parseInt(c, 16) - 16777216;

        return r;
    }

    /**
     * Like getActionBarBackground, this mixes color and drawable resource IDs.
     */
    public static int getTopBarBackground() {
        int r;
        if (theme == newlighttheme) {
            r = R.color.bg_topbar_new_light;
        } else if (theme == profiTheme) {
            r = R.color.theme_profi_main_bg;
        } else if (theme == blackTheme) {
            r = R.drawable.gradient_theme_black;
        } else if (theme == greendarktheme) {
            r = R.drawable.gradient_theme_green_dark;
        } else {
            r = R.color.bg_topbar_new_light;
        }

        return r;
    }

    // Widens the side margins of the settings holder on tablets
    private void adjustLayoutForTablet() {
        // The tablet flag is stored before it is read back, so the check below sees this device.
        prefs2.setTablet(DeviceUtils.isTablet(this));
        if (prefs2.isTablet()) {
            View holder = findViewById(R.id.llHolder_settings);
            // The cast needs the holder's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
            DeviceUtils deviceUtils = new DeviceUtils(this);
            // Tablets get 50dp side margins, and large screens 160dp.
            int margin = ViewUtils.dpToPx(this, 50);
            if (deviceUtils.isLargeScreen()) {
                margin = ViewUtils.dpToPx(this, 160);
            }
            params.leftMargin = margin;
            params.rightMargin = margin;
            holder.setLayoutParams(params);
        }
    }

    private void showSoundPicker(final String soundType, final TextView soundLabel) {
        // Dropping one entry removes the last SoundType, which is Custom, so Custom has to stay
        // the last constant for this to hide it.
        int length = SoundType.values().length;
        if (DeviceUtils.excludesCustomSound()) {
            length--;
        }
        String[] soundNames = new String[length];
        for (int i = 0; i < length; i++) {
            // A list position maps straight to a SoundType ordinal, and that index is what gets
            // saved below. Reordering the enum changes which sound a saved index means.
            soundNames[i] = getSoundLabel(SoundType.values()[i], true);
        }
        final ItemsDialog picker = new ItemsDialog(this);
        String txtTimerSound = getString(R.string.TimerSound);
        // Any soundType other than "reminder" gets the timer title, but the handlers below act
        // only on "timer" or "reminder".
        picker.create(soundType.equals("reminder") ? getString(R.string.ReminderSound) : txtTimerSound, soundNames,
                new Callback() {
            @Override
            public void onResult(Object data) {
                Integer index = (Integer) data;
                SoundType sound = SoundType.values()[index.intValue()];
                // Custom opens a separate picker with a code per sound kind and saves nothing
                // here. The other sounds are saved, labelled and previewed at once.
                if (sound == SoundType.Custom) {
                    if (soundType.equals("timer")) {
                        pickAudioFile(295);
                    } else if (soundType.equals("reminder")) {
                        pickAudioFile(294);
                    }
                } else {
                    if (soundType.equals("timer")) {
                        setTimerSound(index);
                        soundLabel.setText(getSoundLabel(sound, false));
                    } else if (soundType.equals("reminder")) {
                        setReminderSound(index);
                        soundLabel.setText(getSoundLabel(sound, false));
                    }
                    playSound(index);
                    Toast.makeText(Settings.this, getSoundLabel(sound, false), Toast.LENGTH_SHORT).show();
                }
                // The picker closes after every choice, including Custom.
                picker.cancel();
            }
        }).show();
    }

    public static int getAgendaBackground() {
        int r;
        if (theme == blackTheme) {
            r = R.color.agenda_bg_blacktheme_appointments;
        } else if (theme == greendarktheme) {
            r = R.color.agenda_bg_greendarktheme_appointments;
        } else {
            r = R.color.GhostWhite;
        }

        return r;
    }

    public static int getSliderBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_shape_slider_dark;
        } else {
            return R.drawable.bg_shape_slider_light;
        }
    }

    public static int getSectionHeaderBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_shape_taskheader_w;
        } else {
            return R.drawable.bg_shape_dialog_button_light2;
        }
    }

    public static int getGoalListIcon() {
        return R.drawable.icon_goal_fortasklist_all;
    }

    public static int getMonthlyGreyDaysColor() {
        if (theme == newlighttheme) {
            return R.color.monthly_grey_days_newlight;
        } else if (theme == profiTheme) {
            return R.color.monthly_grey_days_newlight;
        } else {
            if (isDarkTheme()) {
                return R.color.monthly_grey_days_dark_theme;
            } else {
                return R.color.monthly_grey_days;
            }
        }

    }

    public static int getSubtleTextColor() {
        int r;
        String c;
        // The light themes use opaque grey 0xFF666666. Other themes get plain white or black
        // depending on isDarkTheme.
        if (theme == newlighttheme || theme == profiTheme) {
            c = "666666";
            r = Integer.parseInt(c, 16) - 16777216;
        } else {
            if (isDarkTheme()) {
                r = Color.WHITE;
            } else {
                r = Color.BLACK;
            }
        }
        return r;
    }

    private int multiplyByTen(int n) {
        return n * 10;
    }

    private void setupUnlockButton() {
        TextView unlockBtn = (TextView) findViewById(R.id.btnUnlockFullVersion);
        View divider = findViewById(R.id.divider_b14);

        // With the promo shown, the button uses the header background and switches to the orange
        // shape while pressed.
        if (prefs2.shouldShowLightPromo(0)) {
            unlockBtn.setTextColor(getPrimaryColor());
            int green = getDialogHeaderRes2();
            unlockBtn.setBackgroundResource(green);
            int bgRes = green;
            unlockBtn.setOnTouchListener(new TouchFeedbackListener(
                    new Callback() {
                        @Override
                        public void onResult(Object data) {
                            dataStore.openFreemium();
                        }
                    }, null, bgRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
        } else {
            // The divider is hidden with the button so no stray line is left.
            unlockBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

    }

    private void savePassword(String password) {

        prefs2.setPasswordDiary(password);
        Toast t = Toast.makeText(this, getString(R.string.PasswordSet), Toast.LENGTH_SHORT);
        // The toast sits at the bottom, raised 30 pixels.
        t.setGravity(Gravity.BOTTOM, 0, 30);
        t.show();

    }

    public static int getGrayColor() {
        return Color.DKGRAY;
    }

    public static int getDefaultColor() {
        return Settings.getWhiteBackground();
    }

    public static int getOkCancelBackground() {
        int schonabereakflightdoof = 0;

        if (theme == newlighttheme) {
            schonabereakflightdoof = R.drawable.bg_shape_okcancel_newlight_pressed;
        } else if (theme == profiTheme) {
            schonabereakflightdoof = R.drawable.bg_shape_okcancel_newlight_pressed;
        } else {
            schonabereakflightdoof = R.drawable.bg_shape_orange_10corner;
        }

        return schonabereakflightdoof;
    }

    public static int getWhiteBackground() {
        return R.drawable.bg_shape_white;
    }

    /**
     * All four named themes get the same opaque orange, 0xFFF3B662. Only other values fall back to
     * red.
     */
    public static int getAccentOrangeColor() {
        int i;
        if (theme == blackTheme || theme == Settings.profiTheme
                || theme == Settings.newlighttheme
                || theme == Settings.greendarktheme) {
            i = Integer.parseInt("f3b662", 16) - 16777216;
        } else {
            i = Color.RED;
        }
        return i;
    }

    public static int getWhiteColor2() {
        return Color.WHITE;
    }

    public static int getHeaderTextColor() {
        if (theme == profiTheme) {
            return R.color.theme_profi_blue_highlighter;
        } else if (theme == newlighttheme) {
            return R.color.new_light_theme_light;
        } else if (theme == blackTheme) {
            return R.color.GhostWhite;
        } else if (theme == greendarktheme) {
            return R.color.GhostWhite;
        } else {
            return Settings.getThemeSecondaryColor();
        }

    }

    private void setupAutoBackupView() {
        // The view is looked up only once and kept. If the layout has no such view, the method
        // does nothing.
        if (autoBackupView == null) {
            autoBackupView = (TextView) findViewById(R.id.btnAutoBackup);
        }
        if (autoBackupView == null) {
            return;
        }
        int autobackupinterval = prefs2.getAutoBackupInterval();
        // 0 means off. Only 7, 14 and 30 days have labels. Any other value leaves the text as it
        // already was.
        if (autobackupinterval == 0) {
            autoBackupView.setText(getString(R.string.OFF));
        } else {
            if (autobackupinterval == 7) {
                autoBackupView.setText(getString(R.string.EveryWeek));
            } else if (autobackupinterval == 14) {
                autoBackupView
                        .setText(getString(R.string.EverySecondWeek));
            } else if (autobackupinterval == 30) {
                autoBackupView.setText(getString(R.string.EveryMonth));
            }
        }

        autoBackupView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Press shows the highlighted background. Any other action, cancel included,
                // restores the normal one.
                if (action == MotionEvent.ACTION_DOWN) {
                    v
                            .setBackgroundResource(R.drawable.bg_shape_orange_w);

                } else {
                    v
                            .setBackgroundResource(R.drawable.bg_shape_settings_switcher);
                    // Only a finished tap opens the dialog, so a cancelled gesture just resets the
                    // background.
                    if (action == MotionEvent.ACTION_UP) {
                        showBackupIntervalDialog();
                    }
                }
                // Returning true consumes ACTION_DOWN, which is needed to receive the later UP
                // event.
                return true;
            }
        });
    }

    private void setupAppShapeRadios() {
        final RadioButton rectangleButton = (RadioButton)findViewById(R.id.radioAppShapeRectangle);
        final RadioButton roundedButton = (RadioButton)findViewById(R.id.radioAppShapeRounded);

        // The shape choice is offered only when the calendar provider is available. Otherwise the
        // radios, their label and the divider are all hidden.
        if (prefs2.isUseCalendarProvider()) {

            if (prefs2.isShowRoundedAppointments()) {
                rectangleButton.setChecked(false);
                roundedButton.setChecked(true);
            } else {
                rectangleButton.setChecked(true);
                roundedButton.setChecked(false);
            }

            rectangleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons are set by hand, so exactly one stays checked even without a
                    // RadioGroup doing it.
                    rectangleButton.setChecked(true);
                    roundedButton.setChecked(false);
                    prefs2.setShowRoundedAppointments(false);
                }
            });

            roundedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rectangleButton.setChecked(false);
                    roundedButton.setChecked(true);
                    prefs2.setShowRoundedAppointments(true);
                }
            });

        } else {
            rectangleButton.setVisibility(View.GONE);
            roundedButton.setVisibility(View.GONE);
            findViewById(R.id.divider_c6).setVisibility(View.GONE);
            findViewById(R.id.txtAppointmentShape).setVisibility(View.GONE);
        }

    }

    public static int getBlackColor() {
        return Color.BLACK;
    }

    public static int getDailyBackgroundColor() {
        int r;
        if (theme == newlighttheme) {
            r = R.color.newlight_daily_bg;
        } else if (theme == profiTheme) {
            r = R.color.theme_profi_main_bg;
        } else {
            r = Settings.getDailyTodayBackgroundRes();
        }
        return r;
    }

    public static int getPlusFiveIcon(boolean pressed) {
        // Only the light themes have a pressed variant. Other themes ignore pressed.
        if (theme == profiTheme) {
            if (pressed) {
                return R.drawable.plus5_newlight_pressed;
            }
            return R.drawable.plus5_newlight;
        } else if (theme == newlighttheme) {
            if (pressed) {
                return R.drawable.plus5_newlight_pressed;
            }
            return R.drawable.plus5_newlight;
        } else if (theme == blackTheme) {
            return R.drawable.plus5_black;
        } else {
            return R.drawable.plus5;
        }
    }

    public static int getIconGrayColor() {
        int iconcolor;
        String colorcode;
        if (theme == profiTheme) {
            colorcode = "676767";
        } else if (theme == newlighttheme) {
            colorcode = "999999";
        } else {
            // Other themes return early, because getHighlightColor2 already gives an opaque ARGB
            // value and must not be parsed again.
            return getHighlightColor2();
        }
        iconcolor = Integer.parseInt(colorcode, 16) - 16777216;

        return iconcolor;
    }
	TextView pushNotifications;
	TextView feed;
	View mainView;
	String stringValue;
	boolean reloadRequested = false;

	public static boolean refreshNeeded = false;

	public static boolean restartNeeded = false;

	public static int getSecondaryTextColor3() {
		// Themes 1 and 6 share one value. Every other theme gets -1, which is opaque white as an
		// ARGB int.
		if (theme == 1)
			return -7829368;
		else if (theme == 6)
			return -7829368;
		return -1;
	}

	// Highlight colour is only used in the profi theme
	public static int getHighlighterColorRes(boolean highlighted) {
		if (highlighted && isProfiTheme())
			return R.color.theme_profi_blue_highlighter;
		// Returns 0, meaning no resource, unless highlighted and in the profi theme.
		return 0;
	}

	private void setupBirthdaysButton() {
		this.birthdaysButton = ((TextView) findViewById(R.id.btnBirthdays));
		this.birthdaysButton.setTextColor(Settings.getPrimaryColor());
		this.birthdaysButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());
		// The button is shown only while birthdays are enabled in the stored settings.
		this.birthdaysButton
				.setVisibility(this.prefs2.isShowBirthdays() ? View.VISIBLE
						: View.GONE);

		// The idle background matches the one set above, so the button looks the same before and
		// after a touch.
		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.birthdaysButton.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void call(Object param) {
						Settings.this.ensureCalendarAccess();
					}
				}, null, bgIdle, bgPressed,
				TouchFeedbackListener.defaultSlop));
	}

	private void setRadioTextColor(int id) {
		((RadioButton) findViewById(id)).setTextColor(Settings
				.getThemeGreyTextColor());
	}

	private void openDiary() {
		Intent i = new Intent(Settings.this, Diary.class);
		// Day and year are read when the user taps, from the device's default calendar, so the
		// diary opens on today's entry. 343 is the request code for the result.
		Calendar c = Calendar.getInstance();
		int dayToShow = c.get(Calendar.DAY_OF_YEAR);
		int yearToShow = c.get(Calendar.YEAR);
		i.putExtra("EXTRA_DAY_OF_YEAR", dayToShow);
		i.putExtra("EXTRA_YEAR", yearToShow);
		startActivityForResult(i, 343);
	}

	public static int getBackgroundColorRes() {
		if (theme == 1)
			return R.color.black;
		if (theme == 3)
			return R.color.black_theme_dark;
		else if (theme == 4)
			return R.color.green_dark_theme_dark;
		return R.color.black;
	}

	public static int getCardBackgroundRes() {
		if (theme == 6 || theme == 1) {
			return R.drawable.bg_shape_white_grey_border;
		}
		return R.drawable.bg_shape_white_5corner;
	}

	public static int getDialogBackgroundRes() {
		if (theme == 1)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 6)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 3)
			return R.color.black_theme_settings;
		else if (theme == 4)
			return R.color.green_dark_theme_settings;
		return R.color.GhostWhite;
	}

	public static int getPlusButtonRes(boolean b) {
		if (theme == 6) {
			if (b) {
				return R.drawable.plus3_newlight_pressed;
			}
			return R.drawable.plus3_newlight;
		}
		if (theme == 1) {
			if (b) {
				return R.drawable.plus3_newlight_pressed;
			}
			return R.drawable.plus3_newlight;
		}
		return R.drawable.plus3;

	}

	public static int getBorderColor() {
		int i = 0;
		if (theme == 3 || theme == 6) {
			String colorString = "686868";
			i = Integer.parseInt(colorString, 16);
		} else if (theme == 4) {
			String colorString = "2a432d";
			i = Integer.parseInt(colorString, 16);
		} else if (theme == 1) {
			String colorString = "686868";
			i = Integer.parseInt(colorString, 16);
		} else {
			// Worked example: "686868" parses to 6842472, and 6842472 - 16777216 = -9934744, which
			// is 0xFF686868 as a signed int. The other hex strings in this class get the same full
			// alpha.
			String colorString = "828282";
			i = Integer.parseInt(colorString, 16);
		}
		// make the colour fully opaque
		i = i - 16777216;
		return i;
	}

	public static int getMutedTextColor() {
		return getSecondaryTextColor3();
	}

	public static int getSundayColorRes() {
		if (theme == 3)
			return R.color.weekly_horiz_sunday_black;
		else if (theme == 6)
			return R.color.weekly_horiz_sunday_newlight;
		else if (theme == 4)
			return R.color.weekly_horiz_sunday_green;
		else if (theme == 1)
			return 0;
		else
			return R.color.weekly_horiz_sunday_light;
	}

	private void setupHolidaysButton() {
		this.chooseCountryButton = ((TextView) findViewById(R.id.btnChooseCountryHolidays));
		this.chooseCountryButton.setTextColor(Settings.getPrimaryColor());
		this.chooseCountryButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());
		// The button is shown only while holidays are enabled in the stored settings.
		this.chooseCountryButton
				.setVisibility(this.prefs2.isShowHolidays() ? View.VISIBLE
						: View.GONE);

		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.chooseCountryButton
				.setOnTouchListener(new TouchFeedbackListener(
						new Callback() {
							@Override
							public void call(Object param) {
								Settings.this.showCountryPicker();
							}
						}, null, bgIdle, bgPressed,
						TouchFeedbackListener.defaultSlop));
	}

	private void setupFileSourceRadios() {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioChooseFilesFromSDCard);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioChooseFilesFromFileSystem);
		if (this.prefs2.isChooseFilesFromSdCard()) {
			r1.setChecked(true);
			r2.setChecked(false);
		} else {
			r1.setChecked(false);
			r2.setChecked(true);
		}
		// Each listener sets both buttons and the preference, so exactly one stays checked and it
		// always matches the stored choice.
		r1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(true);
				r2.setChecked(false);
				Settings.this.prefs2.setChooseFilesFromSdCard(true);
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(false);
				r2.setChecked(true);
				Settings.this.prefs2.setChooseFilesFromSdCard(false);
			}
		});
	}

	public static int getWindowBackgroundRes() {
		if (theme == 1)
			return R.color.new_light_theme_light;
		if (theme == 6)
			return R.color.new_light_theme_light;
		if (theme == 3)
			return R.color.agenda_bg_blacktheme_header;
		// Theme 4 returns the same as the default and is listed separately only by condition.
		if (theme == 4)
			return getThemeBackgroundRes();
		return getThemeBackgroundRes();
	}

	public static int getAllDayTimePickerRes() {
		if (theme == 6 || theme == 1)
			return R.drawable.bg_shape_timepicker_newlight_allday;
		return R.drawable.bg_shape_timepicker_allday;
	}

	public static int getDialogGradientRes() {
		if (theme == 1)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 6)
			return R.drawable.gradient_dialog_newlight;
		// Only the light themes 1 and 6 get the gradient. All others reuse the settings
		// background.
		return Settings.getSettingsBackground();
	}

	public static int getPlusListButtonRes(boolean b) {
		if (theme == 1) {
			if (b) {
				return R.drawable.plus5_list_newlight_pressed;
			}
			return R.drawable.plus5_list_newlight;
		}
		if (theme == 6) {
			if (b) {
				return R.drawable.plus5_list_newlight_pressed;
			}
			return R.drawable.plus5_list_newlight;
		} else if (theme == 3)
			return R.drawable.plus5_list_yellow;
		else if (theme == 4)
			return R.drawable.plus5_list_yellow;
		return R.drawable.plus5_list;
	}

	public static int getAccentColor() {
		int ret = 1;

		String colorString = "f17b65";
		if (theme == 6) {
			colorString = "f17b65";
		} else if (theme == 1) {
			// Theme 6 keeps the initial "f17b65". Every theme except 1 and 6 falls back to opaque
			// white.
			colorString = "b3b3b3";
		} else {
			colorString = "ffffff";
		}
		ret = Integer.parseInt(colorString, 16);
		ret = ret - 16777216;
		return ret;
	}

	public static int getHintColor(boolean onWhite) {
		int ret = 1;

		String colorString = "ffffff";
		// Parsed as (!onWhite && theme == 6) || theme == 1, so theme 1 always gets the grey hint,
		// while theme 6 gets it only when onWhite is false.
		if (!onWhite && theme == 6 || theme == 1) {
			colorString = "7a7a7a";
			ret = Integer.parseInt(colorString, 16);
			ret = ret - 16777216;
		} else {
			ret = Color.WHITE;
		}

		return ret;
	}

	public static int getTodayBackgroundRes() {
		if (isProfiTheme())
			return R.color.theme_profi_alpha1;
		else if (!isDarkTheme()) {
			return R.color.light_theme_daily_bg_alpha;
		} else {
			return R.color.dark_theme_weekly_bg_today;
		}
	}

	private void setupCreateIsoTimerCalendar() {
		ImageView imgBtn = (ImageView) findViewById(R.id.btnCreateIsoTimerCalendar);
		View txtBtn = (View) findViewById(R.id.txtCreateIsoTimerCalendar);
		// All three conditions must hold for the entry to be shown. The listeners are still
		// attached when it is hidden, and both the icon and the text open the same dialog.
		if (!this.prefs2.isAutoSyncCloud()
				|| !this.prefs2.isLoginEmailValid()
				|| !this.prefs2.isUseCalendarProvider()) {
			imgBtn.setVisibility(View.GONE);
			txtBtn.setVisibility(View.GONE);
		}

		imgBtn.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				Settings.this.showAddCalendarDialog();
			}
		}, null, getDialogButtonBackground(),
				R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

		txtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.this.showAddCalendarDialog();
			}
		});
	}

	private void setupCleanUpModeRadios(boolean setListeners) {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioCleanUpModeSelectMostImportant);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioCleanUpModeGoThrough);
		final RadioButton r3 = (RadioButton) findViewById(R.id.radioCleanUpModeLetMeChooseEveryTime);
		String modeCleanUp = this.prefs2.getCleanupMode();
		// The stored mode must be non-null. Any value other than GoThrough or SelectMostImportant,
		// including LetMeChoose or an unknown string, checks the third button.
		if (modeCleanUp.equals(AppSettings.CleanupMode.GoThrough.toString())) {
			r1.setChecked(false);
			r2.setChecked(true);
			r3.setChecked(false);
		} else if (modeCleanUp
				.equals(AppSettings.CleanupMode.SelectMostImportant.toString())) {
			r1.setChecked(true);
			r2.setChecked(false);
			r3.setChecked(false);
		} else {
			r1.setChecked(false);
			r2.setChecked(false);
			r3.setChecked(true);
		}

		if (setListeners) {
			r1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2
							.setCleanupMode(AppSettings.CleanupMode.SelectMostImportant);
					// Passing false only re-reads the stored mode and refreshes the check marks,
					// so the listeners are not registered again on every click.
					setupCleanUpModeRadios(false);
				}
			});
			r2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2.setCleanupMode(AppSettings.CleanupMode.GoThrough);
					setupCleanUpModeRadios(false);
				}
			});
			r3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2.setCleanupMode(AppSettings.CleanupMode.LetMeChoose);
					setupCleanUpModeRadios(false);
				}
			});
		}
	}

	private void openGoogleCalendarSelection() {
		selectingGoogleCalendar = true;
		Intent i = new Intent(this,
				SelectGoogleCalendars_ForEditApp_Internal.class);
		// The flag is sent as the string "true", not a boolean, so the receiver has to read it as
		// a String extra.
		i.putExtra("ForDefault", "true");
		// Request code 50 identifies this result in the activity's result handling.
		startActivityForResult(i, 50);
	}

	public static int getAgendaHeaderTodayColorRes() {
		if (theme == 3)
			return R.color.agenda_bg_blacktheme_header_today;
		else if (theme == 6)
			return R.color.agenda_header_today_newlight;
		else if (theme == 1)
			return R.color.agenda_header_today_newlight;
		return R.color.agenda_header_today;

	}

	public static int getHeaderTextColorRes() {
		// This depends on screen layout size, not on the theme.
		if (isSmallLayout())
			return R.color.GhostWhite;
		else
			return R.color.Grey50Percent;

	}

	public static int getDialogHeaderRes() {
		if (theme == 6)
			return R.drawable.bg_shape_dialog_header_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_dialog_header_newlight;
		return R.drawable.bg_shape_app_alpha5;
	}

	public static int getSeparatorColor(Context c) {
		int ret = 1;
		if (theme == 6) {
			ret = ContextCompat.getColor(c, R.color.DarkGrey);
		} else if (theme == 1) {
			ret = ContextCompat.getColor(c, R.color.DarkGrey);
		} else {
			ret = ContextCompat.getColor(c, R.color.LightGrey2);
		}
		return ret;
	}

	public static int getProfiRedColorRes() {
		return R.color.theme_profi_red;
	}

	public static int getSubtitleColor2() {
		int subtitleColor2 = 1;
		// Only theme 4 has its own value. Every other theme uses the muted text colour, as
		// getDisabledIconColor does.
		if (theme == 4) {
			String colorString = "4d4d4d";
			subtitleColor2 = Integer.parseInt(colorString, 16);
			subtitleColor2 = subtitleColor2 - 16777216;
		} else {
			subtitleColor2 = getTextColorMuted();
		}
		return subtitleColor2;
	}

	public static int getErrorTextColor() {
		int ret = 1;

		// The dark or light default is picked first, and themes 1 and 6 then override it with the
		// same value.
		String colorString = isDarkTheme() ? "ffdede" : "ffe1e1";
		if (theme == 6 || theme == 1) {
			colorString = "eb4526";
		}

		ret = Integer.parseInt(colorString, 16);
		ret = ret - 16777216;
		return ret;
	}

	private void setupDiaryButton() {
		this.diaryButton = ((TextView) findViewById(R.id.btnDiary));
		this.diaryButton.setTextColor(Settings.getPrimaryColor());
		this.diaryButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());

		// The password checkbox may be absent from the current layout, so it is null-checked
		// before use, unlike the diary button.
		View chkDiaryPassword = findViewById(R.id.chkUsePasswordDiary);
		if (this.prefs2.isUseDiary()) {
			this.diaryButton.setVisibility(View.VISIBLE);
			if (chkDiaryPassword != null) {
				chkDiaryPassword.setVisibility(View.VISIBLE);
			}
		} else {
			this.diaryButton.setVisibility(View.GONE);
			if (chkDiaryPassword != null) {
				chkDiaryPassword.setVisibility(View.GONE);
			}
		}

		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.diaryButton.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void call(Object param) {
						// With a diary password stored, the diary opens only through the password
						// check.
						if (Settings.this.prefs2.isPasswordDiarySet()) {
							Settings.this.verifyDiaryPassword();
						} else {
							Settings.this.openDiary();
						}
					}
				}, null, bgIdle, bgPressed,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupReminderModeRadios() {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioReminderModeNotification);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioReminderModePopup);
		final CheckBox chk = (CheckBox) findViewById(R.id.chkRepeatReminderIfNotNoticed);
		String reminderMode = this.prefs2.getReminderMode();
		// Any stored mode other than Notification is shown as pop-up, with the repeat box visible.
		if (reminderMode.equals(AppSettings.ReminderMode.Notification
				.toString())) {
			r1.setChecked(true);
			r2.setChecked(false);
			chk.setChecked(false);
			chk.setVisibility(View.GONE);
		} else {
			r1.setChecked(false);
			r2.setChecked(true);
			chk.setVisibility(View.VISIBLE);
		}
		r1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(true);
				r2.setChecked(false);
				Settings.this.prefs2
						.setReminderMode(AppSettings.ReminderMode.Notification);

				// Repeat-if-unnoticed only applies in pop-up mode, so switching to Notification
				// clears the stored flag as well as hiding and unchecking the box.
				Settings.this.prefs2.setRepeatReminderIfUnnoticed(false);
				chk.setChecked(false);
				chk.setVisibility(View.GONE);
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(false);
				r2.setChecked(true);
				Settings.this.prefs2
						.setReminderMode(AppSettings.ReminderMode.PopUp);
				chk.setVisibility(View.VISIBLE);
			}
		});
	}

	private void reloadSettings() {
		showUserDataDialog();
	}

	public static int getWhiteColor3() {
		return Color.WHITE;
	}

	/**
	 * On tablets, themes other than 1 and 6 use the general calendar icon. On phones, theme 1 gets
	 * its own profi drawable.
	 */
	public static int getCalendarDayDrawable(boolean isTablet) {
		if (isTablet) {
			if (theme == 6) {
				return R.drawable.cal_today_newlight_tablet;
			} else if (theme == 1) {
				return R.drawable.cal_today_newlight_tablet;
			} else {
				return getCalendarIcon(isTablet);
			}
		} else if (theme == 3)
			return R.drawable.cal_daily_dark_brown;
		else if (theme == 6)
			return R.drawable.cal_today_new_light;
		else if (theme == 4)
			return R.drawable.cal_daily_dark_brown;
		else if (theme == 1)
			return R.drawable.cal_profi_today;
		return R.drawable.cal_daily;
	}

	public static int getDisabledIconColor() {
		int disabledIconColor = 1;
		if (theme == 4) {
			String colorString = "4d4d4d";
			disabledIconColor = Integer.parseInt(colorString, 16);
			disabledIconColor = disabledIconColor - 16777216;
		} else {
			disabledIconColor = getTextColorMuted();
		}
		return disabledIconColor;
	}

	public static int getAppointmentAdderRes() {
		if (theme == 1)
			return R.drawable.appointment_adder_white_newlight;
		else if (theme == 6)
			return R.drawable.appointment_adder_white_newlight;
		else if (theme == 3)
			return R.drawable.appointment_adder_black;
		else if (theme == 4)
			return R.drawable.appointment_adder_green;
		else
			return R.drawable.appointment_adder_blue;
	}

	public static ColorDrawable getLightGreyDrawable(Activity activity) {
		return new ColorDrawable(ContextCompat.getColor(activity, R.color.AlphaLightGrey));
	}

	public static int getIconTintColor() {

		int iconTintColor = 1;

		String colorString = "f9f9f9";
		// Both branches use the same parse-and-make-opaque step and differ only in the hex string.
		if (theme == 6 || theme == 1) {
			colorString = "737373";
			iconTintColor = Integer.parseInt(colorString, 16);
			iconTintColor = iconTintColor - 16777216;
		} else {
			iconTintColor = Integer.parseInt(colorString, 16);
			iconTintColor = iconTintColor - 16777216;
		}
		return iconTintColor;
	}

	public static int getTransparentColor() {
		// Alpha 0, so the colour is fully transparent whatever the RGB part.
		return 0x00000000;
	}

	private void setupTitleBar() {
		final Settings activity = this;
		Callback backCallback = new Callback() {

			@Override
			public void call(Object param) {
				activity.returnToOrigin();
			}
		};
		// The back action goes through goBackToParent rather than finishing here directly.
		HeaderStyler.setupTitle(this, getString(R.string.Settings), backCallback);
		applyHeaderTheme();
	}

	private void setupMenuIcons() {
		ImageView imgCalendar = (ImageView) findViewById(R.id.imgCalendar);
		ImageView imgTasks = (ImageView) findViewById(R.id.imgTasks);
		ImageView imgReminders = (ImageView) findViewById(R.id.imgReminders);
		ImageView imgWidgets = (ImageView) findViewById(R.id.imgWidgets);
		ImageView imgPlanning = (ImageView) findViewById(R.id.imgPlanning);
		ImageView imgSync = (ImageView) findViewById(R.id.imgSync);
		ImageView imgGeneral = (ImageView) findViewById(R.id.imgGeneral);

		imgCalendar.setImageResource(Settings.getAppointmentsSettingsIcon());
		imgTasks.setImageResource(Settings.getTasksIconRes());
		imgWidgets.setImageResource(Settings.getWidgetsIconRes());
		imgPlanning.setImageResource(Settings.getGoalsSettingsIcon());
		imgSync.setImageResource(Settings.getSyncIconRes());
		imgGeneral.setImageResource(Settings.getGeneralSettingsIcon());
		imgReminders.setImageResource(Settings.getRemindersIcon());
	}

	/**
	 * The caller's code comes back with the result, so one picker can serve several sound
	 * settings. The chooser wraps the intent, and the read grant lets the returned audio URI be
	 * opened.
	 */
	private void pickAudioFile(int code) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("audio/*");
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.SelectAudio)),
				code);
	}

	public static int getAppBackgroundRes() {
		if (theme == 1)
			return R.drawable.bg_shape_app_alpha6;
		if (theme == 6)
			return R.drawable.bg_shape_app_alpha6;
		return R.drawable.bg_shape_app_alpha2;
	}
    public static boolean sortModeChanged;
    ViewGroup container;
    boolean reloadPending = false;

    /**
     * The return type depends on the arguments. With asColor true, themes 6 and 1 get a color
     * resource and every other theme gets a drawable, so callers must handle both kinds.
     */
    public static int getTopbarShadow(boolean asColor) {

        if (asColor) {
            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.color.LightGrey3;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.color.LightGrey3;
            return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow;
        } else {

            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow_reversed;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow_reversed;

            return com.selnevik.egoTimerPlus.R.drawable.gradient_topbar_shadow;
        }
    }
    public static int getAddContactsIcon() {
        if (Settings.isLightTheme())
            return com.selnevik.egoTimerPlus.R.drawable.btn_add_contactsheader_newlight;
        else
            return com.selnevik.egoTimerPlus.R.drawable.btn_add_contactsheader_dark;
    }
    public static int getAccentColor2() {
        // Dark themes are checked first, so they get red even before the theme 6 and theme 1
        // checks run.
        if (isDarkTheme()) {
            return com.selnevik.egoTimerPlus.R.color.red;
        }
        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.color.planfuture_span_limiter_newlight;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.color.planfuture_span_limiter_newlight;
        }
        return com.selnevik.egoTimerPlus.R.color.red;
    }

    /**
     * Unlike the other getters, this returns a resolved color int, not a resource id. For themes
     * other than 1 it returns -1, which is 0xFFFFFFFF, opaque white.
     */
    public static int getDarkGreyColor(Context context) {
        if (theme == 1)
            return ContextCompat.getColor(context, com.selnevik.egoTimerPlus.R.color.DarkGrey2);
        else
            return -1;

    }
    public static int getWrenchIcon() {
        // Only theme 3 gets the dark wrench.
        if (theme == 3)
            return com.selnevik.egoTimerPlus.R.drawable.wrench_dark;
        return com.selnevik.egoTimerPlus.R.drawable.wrench1;
    }
    private void setupStartMyDayButton() {
        TextView btnResetStartMyDay = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.btnResetStartMyDay);
        btnResetStartMyDay.setTextColor(getPrimaryColor());
        // Both the initial background and the listener's normal state come from
        // getDialogHeaderRes2, so a press shows the orange shape and release returns to the same
        // background.
        int bgResHighlait = getDialogHeaderRes2();

        btnResetStartMyDay.setBackgroundResource(bgResHighlait);

        int bgRes = getDialogHeaderRes2();
        btnResetStartMyDay.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void invoke(Object result) {
                        resetMyDay();
                    }
                },
                null,
                bgRes,
                com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void showAddTaskNotification(boolean doShow) {

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (!doShow) {

            notificationManager.cancel(23845);
        } else {

            String contentTitle = getString(com.selnevik.egoTimerPlus.R.string.AddTask);
            String contentText = getString(com.selnevik.egoTimerPlus.R.string.app_name);

            int icon = com.selnevik.egoTimerPlus.R.drawable.notify_icon_add;

            long when = System.currentTimeMillis() - 10;

            // The cast keeps only the low 32 bits of the timestamp, so the request code can be
            // negative. It still changes from call to call, which keeps this PendingIntent from
            // matching an earlier one that used the same intent.
            int test = (int) when;

            Intent goNewAdd = new Intent(this, ToDoList.class);
            Bundle currDateBundle = new Bundle();
            currDateBundle.putString("currDateString", DateTimeUtils.formatNow("yyyy-MM-dd HH:mm:ss",
                    false));
            goNewAdd.putExtra("quick_add", "true");
            goNewAdd.putExtras(currDateBundle);
            // The activity is launched from the notification, outside any existing task, so it
            // needs its own task.
            goNewAdd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    test, goNewAdd, PendingIntent.FLAG_MUTABLE);

            final String CHANNEL_ID = "my_channel_02";
            // Android 8.0 and later drop notifications that have no channel. Creating a channel
            // whose id already exists does not alter the existing channel, so calling this again
            // on every show does no harm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel;
                channel = new NotificationChannel(CHANNEL_ID,
                        "isoTimer",
                        NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(channel);
            }


            NotificationCompat.Builder _builder = new NotificationCompat.Builder(
                    this, CHANNEL_ID).setContentTitle(contentTitle)
                    .setContentText(contentText).setSmallIcon(icon);

            _builder.setContentIntent(contentIntent);

            Notification notification = _builder.build();

            // These flags are set on the built Notification so the user cannot swipe it away or
            // clear it. Only cancel with the same id 23845 removes it, so both ids must stay
            // equal.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(23845, notification);
        }
    }

    /**
     * The reminder rows are set up in this order, then the sound button is bound.
     */
    private void initReminderViews() {
        initReminderCheckbox();
        setupDefaultReminder();
        setupReminderSound();
        setupReminderVibrate();
        setupRepeatReminder();
        setupReminderModeRadios();
        hideReminderCalendarProvider();
        TextView btnReminderSound = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.btnReminderSound);
        initReminderButton(btnReminderSound);


    }

    public static int getOrangeBackgroundBright() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner_bb;
    }

    public static int getTasksByDateButton(boolean isListTopOrBottom) {

        if (isListTopOrBottom) {

            if (theme == 6) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_newlight_small_pressed;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_profi_small_highlighted;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_pressed_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_newlight_pressed;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_profi_highlighted;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbydate_pressed;

    }
    public static int getEditContactsIcon() {
        if (Settings.isLightTheme())
            return com.selnevik.egoTimerPlus.R.drawable.btn_edit_contactsheader_newlight;
        else
            return com.selnevik.egoTimerPlus.R.drawable.btn_edit_contactsheader_dark;
    }
    public static int getMonthHeaderBright() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_bright_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_bright_newlight;

        return com.selnevik.egoTimerPlus.R.color.alpha1a;
    }
    public static int getTextColorDefault() {
        int color;

        if (theme == 1 || theme == 6)
            color = Integer.parseInt("999999", 16);
        else
            color = Integer.parseInt("cccccc", 16);
        // Adding -16777216 (0xFF000000 in two's complement) sets the alpha byte to fully opaque,
        // so the result is an ARGB color int rather than a resource id: 0x999999 + 0xFF000000
        // gives 0xFF999999, which is -6710887 as a signed int.
        color = color + -16777216;
        return color;
    }
    public static int getOrangeButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_10corner;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_10corner;
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_10corner;
    }

    private void setupSortRadios() {
        final RadioButton sortLongClick = (RadioButton) findViewById(com.selnevik.egoTimerPlus.R.id.radioSortTaskLongClick);
        final RadioButton sortHandle = (RadioButton) findViewById(com.selnevik.egoTimerPlus.R.id.radioSortTaskHandle);

        // If the stored mode is neither value, both radios stay unchecked until the user picks
        // one.
        String sort = prefs2.getSortDragDropModeTasks();

        if (sort.equals("sort_longclick")) {

            sortLongClick.setChecked(true);
            sortHandle.setChecked(false);
        } else if (sort.equals("sort_handle")) {
            sortLongClick.setChecked(false);
            sortHandle.setChecked(true);

        }

        sortLongClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing the drag mode also clears the stored sort order. The static
                // sortModeChanged flag lets other screens notice the change, and this class only
                // ever sets it to true.
                prefs2.setSortDragDropModeTasks("sort_longclick");
                prefs2.setSortTasksBy("");
                sortLongClick.setChecked(true);
                sortHandle.setChecked(false);
                sortModeChanged = true;
            }
        });
        sortHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs2.setSortDragDropModeTasks("sort_handle");
                prefs2.setSortTasksBy("");
                sortLongClick.setChecked(false);
                sortHandle.setChecked(true);

                sortModeChanged = true;
            }
        });
    }

    /**
     * refreshLayout runs last, after the sync rows and calendar list have been refreshed.
     */
    private void initSyncViews() {
        setupCloudSync();
        setupCreateIsoTimerCalendar();
        refreshIsoCalendars();
        refreshLayout();
    }

    public static int getYellowGradient() {

        if (theme == 1) {

            return com.selnevik.egoTimerPlus.R.drawable.gradient_yellow_newlight_dark;
        }
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.gradient_yellow_newlight_dark;

        return com.selnevik.egoTimerPlus.R.drawable.gradient_orange;
    }

    public static int getTasksByListButton(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {

            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small;

            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_small;

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_small;

        }

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight;

        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi;

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist;
    }

    public static int getAddButton(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {
            if (theme == 6)
                return com.selnevik.egoTimerPlus.R.drawable.btnadd_new_light;
            if (theme == 1)
                return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi;

            return com.selnevik.egoTimerPlus.R.drawable.btnadd;
        }
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_new_light;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi;

        return com.selnevik.egoTimerPlus.R.drawable.btnadd;
    }

    public static int getTaskAdderIcon() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;

        // Themes 3 and 4 have their own adder icons; every remaining dark theme gets the blue one.
        if (theme == 3)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_black;
        if (theme == 4)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_green;

        return com.selnevik.egoTimerPlus.R.drawable.task_adder_blue;
    }

    public static int getMonthHeaderDark() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_dark_newlight;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.color.planfuture_month_header_dark_newlight;

        return com.selnevik.egoTimerPlus.R.color.alpha41;
    }

    public static int getTextColorDim() {
        int color;
        if (theme == 1 || theme == 6)
            color = Integer.parseInt("6d6969", 16);
        else
            color = Integer.parseInt("e6e6e6", 16);
        // Forces full alpha: 0x6d6969 becomes 0xFF6D6969.
        color = color + -16777216;
        return color;
    }

    /**
     * Contacts permission is needed only to turn sync on. Turning it off goes straight through. If
     * the rationale is declined, the checkbox is unchecked again so it matches the sync state,
     * which stays unchanged.
     */
    private void toggleWithPermission(final boolean isChecked, final CheckBox view) {
        if (isChecked && !PermissionHelper.hasContactsPermission(this)) {
            PermissionHelper.showContactsRationale(this, new Callback() {
                @Override
                public void invoke(Object p) {
                    setSyncEnabled(isChecked);
                }
            }, new Callback() {
                @Override
                public void invoke(Object p) {
                    view.setChecked(false);
                }
            });
        } else {
            setSyncEnabled(isChecked);
        }
    }

    private void styleTextView(int id) {
        TextView v = (TextView) findViewById(id);
        // Layouts without this view are skipped rather than failing.
        if (v == null) return;
        v.setTypeface(ViewUtils.getRobotoBold(this));
        v.setTextColor(getThemeGreyTextColor());
    }

    private void initTaskViews() {
        bindAfterAddTaskCheckbox();
        initEditListsButton();
        initTaskClickRadios();
        setupSortRadios();
        setupShowCompletedTasksPref();
        setupCleanUpModeRadios(true);
        setupPostponeButtons();
    }

    private void fillCalendarGroup(final ViewGroup parent) {
        // Clear the old children first so repeated calls do not stack layouts. The layout is built
        // off the UI thread and added in onPostExecute, which runs on the UI thread.
        parent.removeAllViews();
        new AsyncTask<Void, Void, LinearLayout>(
        ) {
            @Override
            protected LinearLayout doInBackground(Void... params) {
                return buildCategoryLayout();
            }

            @Override
            protected void onPostExecute(LinearLayout result) {
                parent.addView(result);
            }
        }.execute();
    }

    public static int getOrangeBackground() {
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_newlight_5corner;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_5corner;
    }

    public static int getTasksByListHighlight(boolean isListTopOrBottom) {
        if (isListTopOrBottom) {

            if (theme == 6) {

                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small_highlighted;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_small_pressed;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_highlighted_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_highlighted;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_pressed;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_highlighted;
    }

    public static int getAddButtonPressed(boolean isListTopOrBottom) {

        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_pressed_new_light;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnadd_profi_pressed;

        return com.selnevik.egoTimerPlus.R.drawable.btnadd_red;
    }

    public static int getTaskAdderWhite() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.task_adder_white_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.task_adder_white;
    }

    public static int getPriorityALarge() {
        return com.selnevik.egoTimerPlus.R.drawable.priority_a_large;
    }

    public static int getTextColorGrey() {
        int color;
        if (theme == 1 || theme == 6)
            color = Integer.parseInt("5a5a5a", 16);
        else
            color = Integer.parseInt("e9e9e9", 16);
        // Forces full alpha: 0x5a5a5a becomes 0xFF5A5A5A.
        color = color + -16777216;
        return color;
    }

    private void readCalendars(Cursor cursor, List<TimeRecord> list) {
        if (cursor != null) {
            int idSEC = cursor
                    .getColumnIndex("calendar_displayName");
            int columnDisplayName = cursor.getColumnIndex("calendar_displayName");
            int columnId = cursor.getColumnIndex("_id");

            int colorIndex = cursor.getColumnIndex("calendar_color");
            int visibleIndex = cursor.getColumnIndex("visible");
            int accountNameIndex = cursor.getColumnIndex("account_name");
            int accountTypeIndex = cursor.getColumnIndex("account_type");
            int idDeleted = cursor.getColumnIndex("deleted");

            // The loop starts at the cursor's current row and never calls moveToFirst, so the
            // caller must position the cursor first. This method closes the cursor and owns it
            // from here on. A null cursor leaves the list untouched.
            while (!cursor.isAfterLast()) {

                boolean showIt = true;

                String deleted = cursor.getString(idDeleted);

                // Skip calendars marked as deleted
                if (DateTimeUtils.parseIntOrZero(deleted) == 1) {
                    showIt = false;
                }
                if (showIt) {
                    TimeRecord cData = new TimeRecord();

                    String acc = cursor.getString(accountNameIndex);
                    acc = DateTimeUtils.nullToEmpty(acc);

                    // Only calendars of the app's own account type start out selected. A null
                    // account type is stored as is and does not match.
                    String calendarAccountType = cursor
                            .getString(accountTypeIndex);
                    if (calendarAccountType != null && calendarAccountType
                            .equals("com.selnevik.egoTimer.account")) {
                        cData.selected = true;
                    }
                    cData.second = calendarAccountType;
                    cData.first = acc;
                    cData.third = (cursor.getString(columnDisplayName));
                    // idSEC and columnDisplayName read the same column, so third and fourth both
                    // hold the display name.
                    cData.fourth = (cursor.getString(idSEC));
                    cData.timestamp = (cursor.getLong(columnId));

                    // label keeps the raw color string. code holds the parsed color with its alpha
                    // dropped, then raised to a minimum brightness with factor 65.
                    String color = cursor.getString(colorIndex);
                    cData.label = (color);

                    cData.code = DateTimeUtils.parseColorWithoutAlpha(color);
                    float factor = 65f;

                    cData.code = DateTimeUtils.ensureMinimumBrightness(cData.code, factor);

                    String visible = cursor.getString(visibleIndex);
                    cData.enabled = DateTimeUtils.isParsedValueOne(visible);
                    list.add(cData);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    private void applyTheme() {
        // btnStartMyDay must already be assigned. The background and the touch listener's normal
        // state use the same resource, so releasing a press restores the look set here.
        btnStartMyDay.setTextColor(getPrimaryColor());
        int bgResHighlait = getDialogHeaderRes2();

        btnStartMyDay.setBackgroundResource(bgResHighlait);
        int bgRes = getDialogHeaderRes2();
        btnStartMyDay.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void invoke(Object result) {
                        forceCloudSync();
                    }
                },
                bgRes,
                com.selnevik.egoTimerPlus.R.drawable.bg_shape_orange_10corner
        ));
    }

    /**
     * On light themes the text is colored with the muted color. Every other theme falls back to
     * styleTextView's grey.
     */
    private void styleTextViewTheme(int id) {
        if (isLightTheme()) {
            TextView v = (TextView) findViewById(id);
            v.setTypeface(ViewUtils.getRobotoBold(this));
            v.setTextColor(getTextColorMuted());
        } else {
            styleTextView(id);
        }
    }

    private void reloadPrefs() {
        setupWidgetSettings();
    }

    private void saveDefaultTime(long start, String time) {
        calendarManager.setDefaultTime(start, calendarManager.parseTimeString(time));
    }

    public static int getTimepickerAllDayBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_allday_highlighted;
    }

    public static int getTasksByListPressed(boolean isListTopOrBottom) {

        if (isListTopOrBottom) {
            if (theme == 6) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_small_pressed;
            }
            if (theme == 1) {
                return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_highlighted_small;
            }

            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_pressed_small;
        }

        if (theme == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_newlight_pressed;
        }
        if (theme == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_profi_highlighted;
        }

        return com.selnevik.egoTimerPlus.R.drawable.btn_tasksbylist_pressed;

    }

    public static int getLeftButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnleft_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnleft_newlight;
        return com.selnevik.egoTimerPlus.R.drawable.btnleft;
    }

    public static int getLaterButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.btnlater_newlight_highlighted;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.btnlater_newlight_highlighted;
        return com.selnevik.egoTimerPlus.R.drawable.btnlater;
    }

    public static int getPriorityA() {
        return com.selnevik.egoTimerPlus.R.drawable.priority_a;
    }

    public static int getTextColorMuted() {
        int textColorMuteParsed;
        if (theme == 1 || theme == 6) {
            textColorMuteParsed = Integer.parseInt("5f5f5f", 16);

        } else if (theme == 4) {
            textColorMuteParsed = Integer.parseInt("b3b3b3", 16);
        } else {
            textColorMuteParsed = Integer.parseInt("4d4d4d", 16);
        }
        // Same opaque-alpha addition as getTextColorDefault: 0x5f5f5f becomes 0xFF5F5F5F. Theme 4
        // is the only theme that gets the lighter 0xb3b3b3 grey.
        int textColorMuted = -16777216 + textColorMuteParsed;
        return textColorMuted;

    }

    private void importCalendar(String accountholder, int dialogWidth) {

        CalendarProvider cp = new CalendarProvider(this);
        String itemAccount = cp.getAccountKey(accountholder);

        // Selecting a new account always resets the sub-selection to empty. The region picker
        // appears only when the account has at least one calendar; otherwise the holidays are
        // updated instead.
        prefs2.setCurrentHolidayIso(itemAccount);
        prefs2.setCurrentHolidayIsoSub("");

        Map<String, String> cals = cp.getAccountCalendars(itemAccount);
        initHolidaysText();
        if (cals.size() > 0) {
            showRegionPicker(cals, accountholder);
        } else {
            dataStore.updateHolidays();
        }
    }

    private void styleTextViewAlt(int id) {
        TextView v = (TextView) findViewById(id);
        v.setTypeface(ViewUtils.getRobotoRegular(this));
        v.setTextColor(getThemeGreyTextColor());
    }

    private void toggleOrientation() {
        String ori = prefs2.getOrientation();
        // Cycles Auto, Landscape, Portrait, Auto. Any other stored value is left unchanged. The
        // value is then read back so the label shows what was actually stored.
        if (ori.equals("Auto"))
            prefs2.setOrientation("Landscape");
        else if (ori.equals("Landscape"))
            prefs2.setOrientation("Portrait");
        else if (ori.equals("Portrait"))
            prefs2.setOrientation("Auto");

        ori = prefs2.getOrientation();
        updateOrientationLabel(ori);
    }

    public static int getTimepickerButtonBackground() {
        if (theme == 6)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_btn_newlight;
        if (theme == 1)
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_timepicker_btn_newlight;

        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_alpha5;
    }

	/**
	 * Theme 1 gets the profi drawable, theme 6 the newlight one, and every other value the dark
	 * one.
	 */
	public static int getTasksDailyButtonBackground() {
		if (theme == 1)
			return R.drawable.btn_tasks_daily_profi;
		else if (theme == 6)
			return R.drawable.btn_tasks_daily_newlight;
		else
			return R.drawable.btn_tasks_daily_dark;

	}

	/**
	 * Themes 6 and 1 share the newlight drawable, and only other themes get the pressed variant.
	 */
	public static int getLeftButtonBackground2() {
		if (theme == 6)
			return R.drawable.btnleft_newlight;
		else if (theme == 1)
			return R.drawable.btnleft_newlight;
		else
			return R.drawable.btnleft_pressed;
	}

	/**
	 * Themes 6 and 1 share the highlighted newlight drawable, and other themes get the plain one.
	 */
	public static int getNowButtonBackground() {
		if (theme == 6)
			return R.drawable.btnnow_newlight_highlighted;
		else if (theme == 1)
			return R.drawable.btnnow_newlight_highlighted;
		else
			return R.drawable.btnnow;
	}

	public static int getTinyPriorityAIcon() {
		return R.drawable.priority_a_tiny;
	}

	public static int getDefaultTextColor() {
		int res;

		if (theme == 1 || theme == 6) {
			// For example, 0x525252 is 5395026, and minus 16777216 that gives -11382190, the int
			// value of opaque 0xFF525252. Themes 1 and 6 get this grey, and all other themes get
			// f2f2f2.
			res = (Integer.parseInt("525252", 16));
		} else {
			res = (Integer.parseInt("f2f2f2", 16));
		}
		// subtracting 0x1000000 yields the color with full alpha
		return res - 16777216;
	}

	/**
	 * Picking the entry equal to curHolId stores an empty subregion. Any other key is resolved to
	 * a region code under the current holiday ISO. The label is refreshed before the image cache
	 * is cleared.
	 */
	private void saveSetting(Map<String, String> holidays, String key, int pos, String curHolId) {
		CalendarProvider cp = new CalendarProvider(this);

		if (!key.equals(curHolId)) {
			String iso = cp.getRegionCode(prefs2.getCurrentHolidayIso(), key);
			prefs2.setCurrentHolidayIsoSub(iso);
		} else {
			prefs2.setCurrentHolidayIsoSub("");
		}
		initHolidaysText();

		dataStore.updateHolidays();
	}

	private void setupTimerSoundView(final TextView tv) {
		int soundId = prefs2.getTimerSound();
		// The stored sound id is used directly as a SoundType ordinal. An id past the end falls
		// back to the last constant, Custom, and only that upper bound is clamped.
		if (soundId >= SoundType.values().length) {
			soundId = SoundType.values().length - 1;
		}

		tv.setText(getSoundLabel(SoundType.values()[soundId], false));
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSoundPicker("timer", tv);
			}
		});
		tv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent me) {
				// Only ACTION_DOWN shows the orange highlight. Every other action, including MOVE,
				// UP and CANCEL, restores the normal background.
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					view.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				// Returning false leaves the touch unconsumed, so the click listener above still
				// fires and opens the picker.
				return false;
			}
		});
	}

	/**
	 * This must run after the content view is set. Every id below is looked up and used without a
	 * null check, so a view missing from the layout throws.
	 */
	private void setupSettingsViews() {

		setupMenuIcons();

		// The light gradient is fetched once and reused for all the _c, _b, _w, _f, _g, _r and _s
		// dividers. divider1 to divider7 use the grey color resource instead.
		int resLight = Settings.getLightGradientRes();

		styleTextViewTheme(R.id.txtCalendar);

		styleTextViewTheme(R.id.txtSync);

		styleTextViewTheme(R.id.txtInput);

		styleTextViewTheme(R.id.txtWidgets);
		styleTextViewTheme(R.id.txtPlanning);

		styleTextViewTheme(R.id.txtGeneral);
		
		styleTextViewTheme(R.id.txtReminders);

		styleTextView(R.id.txtCalView);

		styleTextView(R.id.txtStartWeek);
		styleTextView(R.id.txtTimeFormat);

		styleTextView(R.id.txtDisplayHours);
		styleTextView(R.id.txtFontSize);

		styleTextView(R.id.txtSelectCalendarsTitle);
		styleTextViewAlt(R.id.txtDefaultReminderMinutes);

		styleTextView(R.id.txtDefaultReminder);

		styleTextView(R.id.txtRepeatingApps);
		styleTextView(R.id.txtDefaultCalendar);

		setCheckBoxTextColor(R.id.chkHideRepeatingAppointments);

		setCheckBoxTextColor(R.id.chkUseColorMonth);
		setCheckBoxTextColor(R.id.chkUseColorWeek);

		styleTextView(R.id.txtCalendarShowViews);

		styleTextView(R.id.txtHeaderTimePicker);
		styleTextView(R.id.txtHeaderDatePicker);

		styleTextView(R.id.txtHeaderTaskPostponeDialog);
		styleTextView(R.id.btnPostponeDialogSlider);
		styleTextView(R.id.btnPostponeDialogDate);

		styleTextView(R.id.btnDatePickerTypeDigits);
		styleTextView(R.id.btnDatePickerTypeMaterial);
		styleTextView(R.id.btnDatePickerTypeClassic);

		styleTextView(R.id.btnTimePickerTypeDigits);
		styleTextView(R.id.btnTimePickerTypeMaterial);
		styleTextView(R.id.btnTimePickerTypeClassic);

		setCheckBoxTextColor(R.id.chkEnableLinkAppointmentsToGoals);

		setCheckBoxTextColor(R.id.chkDefaultReminder);
		styleTextView(R.id.txtTheme);
		styleTextView(R.id.txtHeaderOrientation);
		styleTextView(R.id.txtOrientation);
		styleTextView(R.id.txtAutomaticBackups);
		styleTextView(R.id.txtReminderSound);
		styleTextView(R.id.txtTimerSound);
		styleTextView(R.id.txtMode);

		setRadioTextColor(R.id.radioModeSimple);
		setRadioTextColor(R.id.radioModeNormal);

		styleTextView(R.id.txtChooseFilesFrom);
		setRadioTextColor(R.id.radioChooseFilesFromSDCard);
		setRadioTextColor(R.id.radioChooseFilesFromFileSystem);

		styleTextView(R.id.txtBirthdays);
		styleTextView(R.id.txtDiary);
		styleTextView(R.id.txtUseAndroidWear);
		styleTextView(R.id.txtShowHolidays);
		styleTextView(R.id.txtStartMyDayHeader);
		styleTextView(R.id.txtStartAppWithView);
		setRadioTextColor(R.id.chkStartAppWithTasks);
		setRadioTextColor(R.id.chkStartAppWithCalendar);
		setRadioTextColor(R.id.chkStartAppWithFocus);

		setCheckBoxTextColor(R.id.chkShowBirthdays);
		setCheckBoxTextColor(R.id.chkUseDiary);
		setCheckBoxTextColor(R.id.chkUsePasswordDiary);
		setCheckBoxTextColor(R.id.chkShowHolidays);
		setCheckBoxTextColor(R.id.chkEnableAndroidWear);
		styleTextViewAlt(R.id.txtHintStartMyDay);

		styleTextView(R.id.txtProgressReports);

		setCheckBoxTextColor(R.id.chkEnableProgressReports);

		styleTextView(R.id.txtHolidaysChosenCountry);
		styleTextView(R.id.txtHolidaysChosenRegion);

		styleTextView(R.id.txtFontSizeTasks);
		styleTextView(R.id.txtAfterAddingTask);
		setCheckBoxTextColor(R.id.chkAfterAddTaskAddAnother);
		styleTextView(R.id.txtUponClickTask);
		setRadioTextColor(R.id.radioClickTaskShowDropdown);
		setRadioTextColor(R.id.radioClickTaskShowEditTask);
		styleTextView(R.id.txtTaskSorting);
		setRadioTextColor(R.id.radioSortTaskLongClick);
		setRadioTextColor(R.id.radioSortTaskHandle);
		styleTextView(R.id.txtCleanUpMode);

		setRadioTextColor(R.id.radioCleanUpModeSelectMostImportant);
		setRadioTextColor(R.id.radioCleanUpModeGoThrough);
		setRadioTextColor(R.id.radioCleanUpModeLetMeChooseEveryTime);
		setCheckBoxTextColor(R.id.chkShowCompletedTasksInTaskList);

		editListsButton = (TextView) findViewById(R.id.btnEditLists);
		editListsButton.setTextColor(getPrimaryColor());
		editListsButton.setBackgroundResource(getDialogHeaderRes2());

		birthdaysButton = (TextView) findViewById(R.id.btnBirthdays);
		birthdaysButton.setTextColor(getPrimaryColor());
		birthdaysButton.setBackgroundResource(getDialogHeaderRes2());
		TextView tvUnlockFullVersion = (TextView) findViewById(R.id.btnUnlockFullVersion);
		tvUnlockFullVersion.setTextColor(getPrimaryColor());
		tvUnlockFullVersion.setBackgroundResource(getDialogHeaderRes2());

		diaryButton = (TextView) findViewById(R.id.btnDiary);
		diaryButton.setTextColor(getPrimaryColor());
		diaryButton.setBackgroundResource(getDialogHeaderRes2());

		chooseCountryButton = (TextView) findViewById(R.id.btnChooseCountryHolidays);
		chooseCountryButton.setTextColor(getPrimaryColor());
		chooseCountryButton.setBackgroundResource(getDialogHeaderRes2());

		styleTextView(R.id.txtFontSizeTasks);

		setCheckBoxTextColor(R.id.chkShowReminders);

		setRadioTextColor(R.id.radioReminderModeNotification);
		setRadioTextColor(R.id.radioReminderModePopup);

		setCheckBoxTextColor(R.id.chkReminderPlaySound);
		setCheckBoxTextColor(R.id.chkReminderVibrate);
		setCheckBoxTextColor(R.id.chkRepeatReminderIfNotNoticed);

		styleTextView(R.id.txtDefaultReminder);
		setCheckBoxTextColor(R.id.chkDefaultReminder);

		styleTextViewAlt(R.id.txtDefaultReminderMinutes);

		setCheckBoxTextColor(R.id.chkShowStartMyDay);

		styleTextView(R.id.txtIncludeStartMyDay);

		setCheckBoxTextColor(R.id.chkIncludeAssignTime);
		setCheckBoxTextColor(R.id.chkIncludeEliminate);
		setCheckBoxTextColor(R.id.chkStartMyDayReminder);

		setCheckBoxTextColor(R.id.chkAutoSyncCloud);
		styleTextView(R.id.txtSyncDesc2);
		styleTextView(R.id.txtSyncDesc3);
		styleTextView(R.id.txtSyncDesc4);

		styleTextView(R.id.txtIsoTimerWebLink);
		styleTextView(R.id.txtCloudAccount);
		styleTextView(R.id.txtCreateIsoTimerCalendar);

		TextView txtSyncDesc4 = (TextView) findViewById(R.id.txtSyncDesc4);
		// Links inside this sync description take the theme grey text color rather than the
		// default link color.
		txtSyncDesc4.setLinkTextColor(Settings.getThemeGreyTextColor());

		int res = Settings.getThemeGreyColor2();

		findViewById(R.id.divider1).setBackgroundResource(res);
		findViewById(R.id.divider2).setBackgroundResource(res);
		findViewById(R.id.divider3).setBackgroundResource(res);
		findViewById(R.id.divider4).setBackgroundResource(res);
		findViewById(R.id.divider5).setBackgroundResource(res);
		findViewById(R.id.divider6).setBackgroundResource(res);
		findViewById(R.id.divider7).setBackgroundResource(res);

		findViewById(R.id.divider_c0).setBackgroundResource(resLight);
		findViewById(R.id.divider_c1).setBackgroundResource(resLight);
		findViewById(R.id.divider_c2).setBackgroundResource(resLight);
		findViewById(R.id.divider_c3).setBackgroundResource(resLight);
		findViewById(R.id.divider_c4).setBackgroundResource(resLight);
		findViewById(R.id.divider_c5).setBackgroundResource(resLight);
		findViewById(R.id.divider_c6).setBackgroundResource(resLight);
		findViewById(R.id.divider_c7).setBackgroundResource(resLight);
		findViewById(R.id.divider_c8).setBackgroundResource(resLight);
		findViewById(R.id.divider_c9).setBackgroundResource(resLight);
		findViewById(R.id.divider_c10).setBackgroundResource(resLight);
		findViewById(R.id.divider_c127).setBackgroundResource(resLight);
		findViewById(R.id.divider_c128).setBackgroundResource(resLight);

		styleTextView(R.id.txtAutoSync);

		styleTextView(R.id.txtAppointmentShape);
		setRadioTextColor(R.id.radioAppShapeRectangle);
		setRadioTextColor(R.id.radioAppShapeRounded);
		styleTextView(R.id.txtLinkAppointmentsToGoals);

		styleTextView(R.id.txtCalendarBackend);
		setRadioTextColor(R.id.radioUseCalendarProvider);
		setRadioTextColor(R.id.radioUseEgoTimerCalendar);
		setCheckBoxTextColor(R.id.chkShowQuickAdder);

		findViewById(R.id.divider_b1).setBackgroundResource(resLight);
		findViewById(R.id.divider_b2).setBackgroundResource(resLight);
		findViewById(R.id.divider_b3).setBackgroundResource(resLight);
		findViewById(R.id.divider_b4).setBackgroundResource(resLight);
		findViewById(R.id.divider_b5).setBackgroundResource(resLight);
		findViewById(R.id.divider_b6).setBackgroundResource(resLight);
		findViewById(R.id.divider_b36).setBackgroundResource(resLight);
		findViewById(R.id.divider_b7).setBackgroundResource(resLight);
		findViewById(R.id.divider_b8).setBackgroundResource(resLight);
		findViewById(R.id.divider_b10).setBackgroundResource(resLight);
		findViewById(R.id.divider_b11).setBackgroundResource(resLight);
		findViewById(R.id.divider_b14).setBackgroundResource(resLight);
		findViewById(R.id.divider_b15).setBackgroundResource(resLight);
		findViewById(R.id.divider_b16).setBackgroundResource(resLight);
		findViewById(R.id.divider_b17).setBackgroundResource(resLight);
		findViewById(R.id.divider_b19).setBackgroundResource(resLight);

		findViewById(R.id.divider_w1).setBackgroundResource(resLight);
		findViewById(R.id.divider_w2).setBackgroundResource(resLight);
		findViewById(R.id.divider_w3).setBackgroundResource(resLight);
		findViewById(R.id.divider_w4).setBackgroundResource(resLight);

		findViewById(R.id.divider_f1).setBackgroundResource(resLight);
		findViewById(R.id.divider_f3).setBackgroundResource(resLight);
		findViewById(R.id.divider_f6).setBackgroundResource(resLight);
		findViewById(R.id.divider_f4).setBackgroundResource(resLight);
		findViewById(R.id.divider_f8).setBackgroundResource(resLight);
		findViewById(R.id.divider_f9).setBackgroundResource(resLight);
		findViewById(R.id.divider_f5).setBackgroundResource(resLight);
		findViewById(R.id.divider_g1).setBackgroundResource(resLight);
		findViewById(R.id.divider_g2).setBackgroundResource(resLight);
		findViewById(R.id.divider_r1).setBackgroundResource(resLight);
		findViewById(R.id.divider_r2).setBackgroundResource(resLight);
		findViewById(R.id.divider_r3).setBackgroundResource(resLight);
		findViewById(R.id.divider_s1).setBackgroundResource(resLight);
		findViewById(R.id.divider_b56).setBackgroundResource(resLight);

		setupTitleBar();

		TextView btnEditContacts = (TextView) findViewById(R.id.btnEditContacts);
		btnEditContacts.setTextColor(getPrimaryColor());
		btnEditContacts.setBackgroundResource(getDialogHeaderRes2());

	}

	/**
	 * Themes 6 and 1 share the newlight tab shape, and other themes get the white rounded shape.
	 */
	public static int getUnselectedTabBackground() {
		if (theme == 6)
			return R.drawable.bg_shape_unselected_tabadder_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_unselected_tabadder_newlight;
		else
			return R.drawable.bg_shape_white_5corner;
	}

	public static int getDailyTasksFaintButtonBackground() {
		// isDarkTheme is checked before theme 1, so when it reports true it wins over the profi
		// branch.
		if (isDarkTheme())
			return R.drawable.btn_tasks_daily_dark_faint;
		else if (theme == 1)
			return R.drawable.btn_tasks_daily_faint_profi;
		else
			return R.drawable.btn_tasks_daily_faint;

	}

	public static int getSharingsLogButtonBackground(boolean withBirthdays, boolean isToday) {
		// isToday takes precedence, so withBirthdays only affects the result when isToday is
		// false.
		if (isToday)
			return R.drawable.btn_sharings_log_pressed;

		if (withBirthdays) {
			return R.drawable.btn_sharings_log;
		} else
			return R.drawable.btn_sharings_log_old;
	}

	public static int getDiaryGoToDateButtonBackground() {
		// Themes 6 and 1 share the newlight button, and other themes get the default one.
		if (theme == 6 || theme == 1)
			return R.drawable.btndiarygotodate_newlight;
		else
			return R.drawable.btndiarygotodate;
	}
	
	 public static int getPriorityBLargeIcon() {
		 return R.drawable.priority_b_large;
		 }
	 
	 /**
	  * Themes other than 6 and 1 return -1, which is the same int as opaque white, 0xFFFFFFFF.
	  */
	 public static int getAccentColor3() { 
		 int id;
		 
		 if (theme == 6){ 
		 	id = Integer.parseInt("4796e6", 16);
		 	} 
		 else if (theme == 1){
		 	id = Integer.parseInt("91969c", 16);
		 	} 
		 else 
		 	return -1; 
		 // For example, 0x4796e6 is 4691686, and minus 16777216 that gives -12085530, the int
		 // value of opaque 0xFF4796E6.
		 return id - 16777216; 
	 }
	
	/**
	 * Selection 0..6 stores 18 + selection, so 6 stores 24. The label is set before the index is
	 * checked, so an index outside 0..6 changes the text but stores nothing.
	 */
	private void setDailyEndHour(String hour, int selection) {
		dailyEndHourView.setText(hour);

		int finalHour = 0;
		switch (selection) {
		case 0:
			finalHour = 18;
			break;
		case 1:
			finalHour = 19;
			break;
		case 2:
			finalHour = 20;
			break;
		case 3:
			finalHour = 21;
			break;
		case 4:
			finalHour = 22;
			break;
		case 5:
			finalHour = 23;
			break;
		case 6:
			finalHour = 24;
			break;
		default:
			return;
		}
		setDailyHoursEnd(finalHour);
	}

	/**
	 * Selection 0..11 is stored as the same hour. Outside that range the label still changes but
	 * no start hour is saved.
	 */
	private void setDailyStartHour(String hour, int selection) {
		calendarButton.setText(hour);

		int startHour = 0;
		switch (selection) {
		case 0:
			startHour = 0;
			break;
		case 1:
			startHour = 1;
			break;
		case 2:
			startHour = 2;
			break;
		case 3:
			startHour = 3;
			break;
		case 4:
			startHour = 4;
			break;
		case 5:
			startHour = 5;
			break;
		case 6:
			startHour = 6;
			break;
		case 7:
			startHour = 7;
			break;
		case 8:
			startHour = 8;
			break;
		case 9:
			startHour = 9;
			break;
		case 10:
			startHour = 10;
			break;
		case 11:
			startHour = 11;
			break;
		default:
			return;
		}
		setDailyHoursStart(startHour);
	}

	private void setupDailyHours() {
		calendarButton = txtDailyHoursStart = (TextView) findViewById(R.id.btnDailyHoursStart);
		dailyEndHourView = txtDailyHoursEnd = (TextView) findViewById(R.id.btnDailyHoursEnd);

		// The stored hours are shown with an "h" suffix. The dialogs later replace this text with
		// the string they pass in.
		int start = prefs2.getDailyHoursStart();
		int end = prefs2.getDailyHoursEnd();
		calendarButton.setText(Integer.toString(start) + "h");
		dailyEndHourView.setText(Integer.toString(end) + "h");

		calendarButton.setOnTouchListener(new View.OnTouchListener() {

			// DOWN highlights the button. Any later action (move, up, cancel) restores the normal
			// background, and only UP opens the picker. Returning true consumes the gesture so the
			// UP event reaches this listener.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showStartHourDialog();

					}

				}

				return true;
			}
		});
		dailyEndHourView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showEndHourPicker();

					}

				}

				return true;
			}
		});

	}

	

	/**
	 * The Monday to Friday flags follow show, but Saturday and Sunday are always cleared. The
	 * weekday labels are rebuilt last, after all seven flags are written.
	 */
	private void setStartMyDayVisible2(boolean show) {

		View llShowStartMyDay = findViewById(R.id.llShowStartMyDay);
		if (show) {
			llShowStartMyDay.setVisibility(View.VISIBLE);
			setShowStartMyDayMonday(true);
			setShowStartMyDayTuesday(true);
			setShowStartMyDayWe(true);
			setShowStartMyDayThursday(true);
			setShowStartMyDayFriday(true);

		} else {
			llShowStartMyDay.setVisibility(View.GONE);
			setShowStartMyDayMonday(false);
			setShowStartMyDayTuesday(false);
			setShowStartMyDayWe(false);
			setShowStartMyDayThursday(false);
			setShowStartMyDayFriday(false);

		}
		setShowStartMyDaySaturday(false);
		setShowStartMyDaySunday(false);

		setupWeekdayLabels();
	}

	/**
	 * Themes 6 and 1 get a color resource id. Other themes fall through to getTopBarBackground.
	 */
	public static int getAdderBackgroundColor() {
		int pro = R.color.adder_bg_new_light_theme;
		if (Settings.theme == 6) {
			return pro;
		}
		if (Settings.theme == 1) {
			return pro;
		}

		return getTopBarBackground();
	}

	/**
	 * Only theme 1 gets the alternate drawable. Theme 6, the default, keeps the pressed variant.
	 */
	public static int getDailyButtonBackground() {
		int per = R.drawable.btn_tasks_daily_pressed;
		int pro = R.drawable.btn_tasks_daily_profi;
		if (Settings.theme == 1) {
			per = pro;
		}

		return per;
	}

	/**
	 * Themes 6 and 1 share one drawable. getRightButtonPressedDrawable returns that same drawable
	 * for them, so these themes show no pressed change.
	 */
	public static int getRightButtonDrawable() {
		int per = R.drawable.btnright;
		int pro = R.drawable.btnright_newlight;

		if (Settings.theme == 6) {
			per = pro;
		}
		if (Settings.theme == 1) {
			per = pro;
		}
		return per;
	}

	public static int getRightButtonPressedDrawable() {
		int pro = R.drawable.btnright_newlight;
		int per_pressed = R.drawable.btnright_pressed;

		if (Settings.theme == 6) {
			per_pressed = pro;
		}
		if (Settings.theme == 1) {
			per_pressed = pro;
		}
		return per_pressed;
	}

	public static int getGoToDateButtonBackground() {
		int per = R.drawable.btndiarygotodate_pressed;
		int pro = R.drawable.btndiarygotodate_newlight_pressed;

		if (Settings.theme == 6) {
			per = pro;
		}
		if (Settings.theme == 1) {
			per = pro;
		}

		return per;
	}

	/**
	 * The choice depends on fontSize, not theme. The default of 12 selects the faint-border shape.
	 */
	public static int getDialogHeaderBackground() {

		int per = R.drawable.bg_shape_dialog_header_newlight;
		if (fontSize == 12) {
			per = R.drawable.bg_shape_app_alpha5faintborder;
		}

		return per;
	}

	/**
	 * Themes 1 and 6 both resolve to focus_goalspan. Every other theme uses the blue-white
	 * variant.
	 */
	public static int getFocusGoalSpanDrawable() {

		int per = R.drawable.focus_goalspan_bluewhite;
		int profi = R.drawable.focus_goalspan;
		int pro = R.drawable.focus_goalspan;

		if (Settings.theme == 1) {
			per = pro;

		}

		if (Settings.theme == 6) {
			per = profi;

		}

		return per;
	}

	public static int getPriorityIcon() {

		return R.drawable.priority_b;
	}

	public static int getPriorityTinyIcon() {

		return R.drawable.priority_b_tiny;
	}

	public static int getAccentColor4() {
		int perBG = -1;

		int profisettings = Settings.theme;
		if (profisettings == 6 || profisettings == 1) {
			// opaque ARGB color from the RGB hex value
			perBG = Integer.parseInt("1e79b6", 16) - 16777216;
		}

		return perBG;
	}

	/**
	 * Theme 6 and any unlisted theme get LightGrey4. Theme 3 gets alpha80 and theme 4 gets the
	 * green alpha color.
	 */
	public static int getLightGreyColor() {
		int greyPressed = R.color.LightGrey4;

		int personal2 = R.color.alpha80;
		int personalblue = R.color.green_dark_theme_alpha;

		if (theme == 6) {
			greyPressed = R.color.LightGrey4;

		} else if (theme == 3) {
            greyPressed = personal2;
    
        } else if (theme == 4) {
			greyPressed = personalblue;
	
		}

		return greyPressed;

	}

	public static int getBackgroundColor() {
		int profisettings = Settings.theme;
		int perBG;
		if (profisettings == 1 || profisettings == 6) {
			// Same trick as getAccentColor4: 0xF9F9F9 - 0x1000000 gives 0xFFF9F9F9 (opaque). This
			// branch returns a color value, so callers must not pass it where a resource id is
			// expected.
			perBG = Integer.parseInt("f9f9f9", 16) - 16777216;
		} else {
			perBG = getThemeMainTextColor();
		}
		return perBG;

	}

	/**
	 * prefs2 and all five views must be assigned before this runs. Sizes are applied in sp, so the
	 * user's system font scale still applies.
	 */
	private void setupTextSizeButtons() {
		monthFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Monthly));
		weekFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Weekly));

		dailyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Daily));

		taskCategoryFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.TaskCategory));

		taskFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Task));

		monthFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Monthly);

					}

				}

				return true;
			}

		});

		weekFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Weekly);

					}

				}

				return true;
			}
		});
		dailyLabel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Daily);

					}

				}

				return true;
			}
		});
		taskCategoryFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.TaskCategory);

					}

				}

				return true;
			}
		});
		taskFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Task);

					}

				}

				return true;
			}
		});
	}

	private void setupOptionColors() {
		int gradientres = getLightGradientRes();

		styleTextView(R.id.txtCalView);
		styleTextView(R.id.txtStartWeek);

		styleTextView(R.id.txtTimeFormat);
		styleTextView(R.id.txtDisplayHours);
		styleTextView(R.id.txtBirthdays);
		styleTextView(R.id.txtDiary);

		setCheckBoxTextColor(R.id.chkShowBirthdays);

		setCheckBoxTextColor(R.id.chkUseDiary);

		birthdaysButton = (TextView) findViewById(R.id.btnBirthdays);
		birthdaysButton.setTextColor(getPrimaryColor());

		birthdaysButton.setBackgroundResource(getDialogHeaderRes2());

		diaryButton = (TextView) findViewById(R.id.btnDiary);
		diaryButton.setTextColor(getPrimaryColor());
		diaryButton.setBackgroundResource(getDialogHeaderRes2());

		findViewById(R.id.divider_c1).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c2).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c3).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c4).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c5).setBackgroundResource(gradientres);

	}

	private void hideAccountsHolder() {
		LinearLayout llHolderAccounts = (LinearLayout) findViewById(R.id.llHolderAccounts);
		llHolderAccounts.setVisibility(View.GONE);
	}

	/**
	 * Position 0..5 maps to 10 + 2*position sp, so position 3 gives 16. Any other position keeps
	 * the default of 12.
	 */
	private void setWidgetFontSize(String size, int position,
			CalendarView resId) {
		int fontsize = 12;
		switch (position) {

		case 0:
			fontsize = 10;
			break;
		case 1:
			fontsize = 12;
			break;
		case 2:
			fontsize = 14;
			break;
		case 3:
			fontsize = 16;
			break;
		case 4:
			fontsize = 18;
			break;
		case 5:
			fontsize = 20;
			break;

		}

		int btn = 0;
		if (resId == CalendarView.MonthAppointments) {
			prefs2.setWidgetFontSizeMonthAppointments(fontsize);
			btn = R.id.btnMonthWidgetFontSizeAppointments;
		} else if (resId == CalendarView.MonthDates) {
			prefs2.setWidgetFontSizeMonthDates(fontsize);
			btn = R.id.btnMonthWidgetFontSizeDate;
		} else if (resId == CalendarView.MonthHeader) {
			prefs2.setWidgetFontSizeMonthHeader(fontsize);
			btn = R.id.btnMonthWidgetFontSizeHeader;
		} else if (resId == CalendarView.WeekAppointments) {
			prefs2.setWidgetFontSizeWeekAppointments(fontsize);
			btn = R.id.btnWeekWidgetFontSizeAppointments;
		} else if (resId == CalendarView.WeekDates) {
			prefs2.setWidgetFontSizeWeekDates(fontsize);
			btn = R.id.btnWeekWidgetFontSizeDates;
		} else if (resId == CalendarView.AgendaAppointments) {
			prefs2.setWidgetFontSizeAgendaAppointments(fontsize);
			btn = R.id.btnAgendaWidgetFontSizeAppointments;
		} else if (resId == CalendarView.AgendaDates) {
			prefs2.setWidgetFontSizeAgendaDates(fontsize);
			btn = R.id.btnAgendaWidgetFontSizeDate;
		} else if (resId == CalendarView.List) {
			prefs2.setWidgetFontSizeList(fontsize);
			btn = R.id.btnListWidgetFontSize;

		} else {
			dataStore.refreshWidgets();
			return;
		}

		TextView txtOpen = (TextView) findViewById(btn);
		txtOpen.setText(size);
		dataStore.refreshWidgets();

	}

    /**
     * These statics are shared by every instance in the process. Other screens set and read them,
     * and they return to these defaults whenever the process starts again.
     */
    public static boolean pendingUpdate = false;
    public static boolean pendingReload = false;
    public static boolean pendingRestart = false;
    public static boolean pendingRedraw = false;
    public static boolean pendingSync = false;
    public static boolean pendingRecreate = false;

    /**
     * Only theme 1 gets the yellow selector. Theme 6 and every other theme share the default one.
     */
    public static int getSelectorBg() {
        int b = theme;
        if (b == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector;
        } else if (b == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector_yellow;
        } else {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector;
        }
    }

    /**
     * Theme 1 gets a fixed grey, and all other themes reuse the second highlight colour.
     */
    public static int getGreyTextColor() {
        int b = theme;
        if (b == 1) {
            // opaque #808080
            return Integer.parseInt("808080", 16) - 16777216;
        } else {
            return getHighlightColor2();
        }
    }


    public static int getDefaultTextColor2() {
        // Dark themes get a fixed dark grey. Light themes fall back to the default text colour.
        if (isDarkTheme()) {
            // opaque #333333
            return Integer.parseInt("333333", 16) - 16777216;
        } else {
            return getDefaultTextColor();
        }
    }

    /**
     * This returns a colour resource id, not a colour int. Callers must resolve it, unlike
     * getGreyTextColor, which returns a ready colour value of the same int type.
     */
    public static int getSubtasksDropdownColor() {
        int b = theme;
        if (b == 6) {
            // Themes 6 and 1 share the newer dropdown colour, and all other themes use the older
            // one.
            return com.selnevik.egoTimerPlus.R.color.bg_subtasks_dropdown_adv_new;
        } else if (b == 1) {
            return com.selnevik.egoTimerPlus.R.color.bg_subtasks_dropdown_adv_new;
        } else {
            return com.selnevik.egoTimerPlus.R.color.bg_subtasks_dropdown_adv;
        }
    }


    public static int getEditButtonBgAlt() {
        return com.selnevik.egoTimerPlus.R.drawable.btn_edit_app_newlight;
    }

    public static int getYellowSelectorBg() {
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_selector_yellow;
    }

    /**
     * Themes 3 and 4 have their own icons. Themes 1 and 6, and any unknown theme, use the plain
     * one. Keep this in step with getPriorityCBg so the small and large shapes match.
     */
    public static int getPriorityCIcon() {
        int b = theme;
        if (b == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c;
        } else if (b == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c;
        } else if (b == 3) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_black;
        } else if (b == 4) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_green_dark;
        } else {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c;
        }

    }

    /**
     * This has the same theme mapping as getPriorityCIcon, using the large variants.
     */
    public static int getPriorityCBg() {
        int b = theme;
        if (b == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_large;
        } else if (b == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_large;
        } else if (b == 3) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_black_large;
        } else if (b == 4) {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_green_dark_large;
        } else {
            return com.selnevik.egoTimerPlus.R.drawable.priority_c_large;
        }
    }


    public static int getMenuEditIcon() {
        return com.selnevik.egoTimerPlus.R.drawable.menu_edit;
    }

    public static int getCornerBg() {
        // This depends on the font size, not the theme. Only the default size of 12 gets the white
        // corner shape, and every other size gets the grey one.
        if (Settings.fontSize == 12) {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_white_5corner;
        }
        return com.selnevik.egoTimerPlus.R.drawable.bg_shape_grey_5corner;
    }

    public static int getEditButtonBg() {
        return com.selnevik.egoTimerPlus.R.drawable.btn_edit_app_newlight;
    }

    public static int getActionbarBg() {
        int b = theme;
        if (b == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_actionbar_todo3;
        } else if (b == 1) {
            // Theme 1 gets 0, meaning no drawable. A caller that hands this to
            // setBackgroundResource clears the background instead of setting one.
            return 0;
        } else {
            return com.selnevik.egoTimerPlus.R.drawable.bg_shape_actionbar_todo3;
        }
    }

    /**
     * Themes 1 and 6 share one drawable. Every other theme, including the defaults, gets the
     * blue-white one.
     */
    public static int getFocusGoalspanBg() {
        int b = theme;
        if (b == 1) {
            return com.selnevik.egoTimerPlus.R.drawable.focus_goalspan_large;
        } else if (b == 6) {
            return com.selnevik.egoTimerPlus.R.drawable.focus_goalspan_large;
        } else {
            return com.selnevik.egoTimerPlus.R.drawable.focus_goalspan_large_bluewhite;
        }
    }
    boolean changesMade = false;
    TextView mondayView;
    TextView thirdDayView;
    TextView fourthDayView;
    TextView fifthDayView;
    TextView fridayView;
    TextView saturdayView;

    // Labels and toggles the seven weekday buttons, starting on Monday or Sunday
    private void setupWeekdayLabels() {
        // Every weekday label first gets the plain text colour, because the unselected branches
        // below only change the background. Most of them never reset the text colour, so without
        // this pass a label could keep a stale muted colour.
        firstDayView.setTextColor(getSecondaryTextColor3());
        mondayView.setTextColor(getSecondaryTextColor3());
        thirdDayView.setTextColor(getSecondaryTextColor3());
        fourthDayView.setTextColor(getSecondaryTextColor3());
        fifthDayView.setTextColor(getSecondaryTextColor3());
        fridayView.setTextColor(getSecondaryTextColor3());
        saturdayView.setTextColor(getSecondaryTextColor3());

        // Any value other than exactly "Mo" is treated as a Sunday-first week.
        final boolean mondayFirst = prefs2.getStartWeekWith().equals("Mo");
        if (mondayFirst) {
            firstDayView.setText(com.selnevik.egoTimerPlus.R.string.Mo);
            mondayView.setText(com.selnevik.egoTimerPlus.R.string.Tu);
            thirdDayView.setText(com.selnevik.egoTimerPlus.R.string.We);
            fourthDayView.setText(com.selnevik.egoTimerPlus.R.string.Th);
            fifthDayView.setText(com.selnevik.egoTimerPlus.R.string.Fr);
            fridayView.setText(com.selnevik.egoTimerPlus.R.string.Sa);
            saturdayView.setText(com.selnevik.egoTimerPlus.R.string.Su);
        } else {
            firstDayView.setText(com.selnevik.egoTimerPlus.R.string.Su);
            mondayView.setText(com.selnevik.egoTimerPlus.R.string.Mo);
            thirdDayView.setText(com.selnevik.egoTimerPlus.R.string.Tu);
            fourthDayView.setText(com.selnevik.egoTimerPlus.R.string.We);
            fifthDayView.setText(com.selnevik.egoTimerPlus.R.string.Th);
            fridayView.setText(com.selnevik.egoTimerPlus.R.string.Fr);
            saturdayView.setText(com.selnevik.egoTimerPlus.R.string.Sa);
        }

        // The day each view stands for must match the labels set above. When Monday comes first,
        // firstDayView is Mo through saturdayView as Su. When Sunday comes first, firstDayView is
        // Su and the rest shift one place, with mondayView as Mo through saturdayView as Sa.
        if (mondayFirst) {
            if (prefs2.isShowStartMyDayMo()) {
                firstDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                firstDayView.setTextColor(getMutedTextColor());
            } else {
                firstDayView.setBackgroundResource(getThemeRoundedBackground());
                firstDayView.setTextColor(getSecondaryTextColor3());
            }
            if (prefs2.isShowStartMyDayTu()) {
                mondayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                mondayView.setTextColor(getMutedTextColor());
            } else {
                mondayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayWe()) {
                thirdDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                thirdDayView.setTextColor(getMutedTextColor());
            } else {
                thirdDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayTh()) {
                fourthDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fourthDayView.setTextColor(getMutedTextColor());
            } else {
                fourthDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayFr()) {
                fifthDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fifthDayView.setTextColor(getMutedTextColor());
            } else {
                fifthDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDaySa()) {
                fridayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fridayView.setTextColor(getMutedTextColor());
            } else {
                fridayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDaySu()) {
                saturdayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                saturdayView.setTextColor(getMutedTextColor());
            } else {
                saturdayView.setBackgroundResource(getThemeRoundedBackground());
            }
        } else {
            if (prefs2.isShowStartMyDayMo()) {
                mondayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                mondayView.setTextColor(getMutedTextColor());
            } else {
                mondayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayTu()) {
                thirdDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                thirdDayView.setTextColor(getMutedTextColor());
            } else {
                thirdDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayWe()) {
                fourthDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fourthDayView.setTextColor(getMutedTextColor());
            } else {
                fourthDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayTh()) {
                fifthDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fifthDayView.setTextColor(getMutedTextColor());
            } else {
                fifthDayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDayFr()) {
                fridayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                fridayView.setTextColor(getMutedTextColor());
            } else {
                fridayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDaySa()) {
                saturdayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                saturdayView.setTextColor(getMutedTextColor());
            } else {
                saturdayView.setBackgroundResource(getThemeRoundedBackground());
            }
            if (prefs2.isShowStartMyDaySu()) {
                firstDayView.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                firstDayView.setTextColor(getMutedTextColor());
            } else {
                firstDayView.setBackgroundResource(getThemeRoundedBackground());
            }
        }

        // Each listener captures mondayFirst from when this method ran. If the start-of-week
        // preference changes, the views must be set up again, or clicks will toggle the old day. A
        // click reads the stored flag, flips it, and then repaints the clicked view to match.
        firstDayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDayMo()) {
                        // In Monday-first order the first view is Monday, and in Sunday-first
                        // order it is Sunday.
                        setShowStartMyDayMonday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        firstDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayMonday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        firstDayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDaySu()) {
                        setShowStartMyDaySunday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        firstDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDaySunday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        firstDayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });
        mondayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                if (mondayFirst) {
                    // In Monday-first order this view is Tuesday, and in Sunday-first order it is
                    // Monday.
                    if (prefs2.isShowStartMyDayTu()) {
                        setShowStartMyDayTuesday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        mondayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayTuesday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        mondayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDayMo()) {
                        setShowStartMyDayMonday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        mondayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayMonday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        mondayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });
        thirdDayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                // In Monday-first order this view is Wednesday, and in Sunday-first order it is
                // Tuesday.
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDayWe()) {
                        setShowStartMyDayWe(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        thirdDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayWe(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        thirdDayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDayTu()) {
                        setShowStartMyDayTuesday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        thirdDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayTuesday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        thirdDayView.setTextColor(getMutedTextColor());
                    }
                }

            }
        });
        fourthDayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                // In Monday-first order this view is Thursday, and in Sunday-first order it is
                // Wednesday.
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDayTh()) {
                        setShowStartMyDayThursday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fourthDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayThursday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fourthDayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDayWe()) {
                        setShowStartMyDayWe(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fourthDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayWe(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fourthDayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });
        fifthDayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                // In Monday-first order this view is Friday, and in Sunday-first order it is
                // Thursday.
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDayFr()) {
                        setShowStartMyDayFriday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fifthDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayFriday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fifthDayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDayTh()) {
                        setShowStartMyDayThursday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fifthDayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayThursday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fifthDayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });
        fridayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                // In Monday-first order this view is Saturday, and in Sunday-first order it is
                // Friday.
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDaySa()) {
                        setShowStartMyDaySaturday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fridayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDaySaturday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fridayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDayFr()) {
                        setShowStartMyDayFriday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        fridayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDayFriday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        fridayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });
        saturdayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vSelected) {
                // In Monday-first order this view is Sunday, and in Sunday-first order it is
                // Saturday.
                if (mondayFirst) {
                    if (prefs2.isShowStartMyDaySu()) {
                        setShowStartMyDaySunday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        saturdayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDaySunday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        saturdayView.setTextColor(getMutedTextColor());
                    }
                } else {
                    if (prefs2.isShowStartMyDaySa()) {
                        setShowStartMyDaySaturday(false);
                        vSelected.setBackgroundResource(getThemeRoundedBackground());
                        saturdayView.setTextColor(getSecondaryTextColor3());
                    } else {
                        setShowStartMyDaySaturday(true);
                        vSelected.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_orange_newlight);
                        saturdayView.setTextColor(getMutedTextColor());
                    }
                }
            }
        });

    }

    private void setupTitle() {
        TextView txt1 = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.TextViewEditTask);
        txt1.setText(getString(com.selnevik.egoTimerPlus.R.string.Settings));
        // The title background is set here and changed again by applyHeaderTheme, so the header
        // theme must run after this.
        txt1.setBackgroundResource(getNewLightBackground());
    }

    private void applyHeaderTheme() {
        View header = findViewById(com.selnevik.egoTimerPlus.R.id.header);
        ImageView addButton = (ImageView) findViewById(com.selnevik.egoTimerPlus.R.id.btnDone);
        TextView txt1 = (TextView) findViewById(com.selnevik.egoTimerPlus.R.id.TextViewEditTask);
        // Passing 0 to setBackgroundResource removes the background. The header only gets a
        // background again in the profi branch below.
        header.setBackgroundResource(0);
        // Theme 6 uses a grey back button and a translucent grey title background. All other
        // themes take their button from getTopbarButtonRes.
        if (theme == 6) {
            txt1.setTextColor(getTextColorDim());
            txt1.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_app_alpha5_grey);
            addButton.setImageResource(com.selnevik.egoTimerPlus.R.drawable.btnback_topbar_grey);
        } else {
            addButton.setImageResource(getTopbarButtonRes(false));
            if (theme == 1) {
                // The value -1 is 0xFFFFFFFF, which is opaque white.
                txt1.setTextColor(-1);
                txt1.setBackgroundResource(com.selnevik.egoTimerPlus.R.drawable.bg_shape_new_light_theme_rounded);
            } else {
                txt1.setBackgroundResource(getNewLightBackground());
                txt1.setTextColor(-1);
            }

            // This block runs last and overrides the text colour, the backgrounds and the button
            // image set above. Keep it after the theme branches, or those settings will win.
            if (isProfiTheme()) {
                addButton.setImageResource(com.selnevik.egoTimerPlus.R.drawable.btnback_topbar);
                // addButton is read inside the listener, so it has to stay effectively final. Only
                // ACTION_DOWN shows the pressed image. Every other action, including moves,
                // restores the normal one.
                header.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            addButton.setImageResource(com.selnevik.egoTimerPlus.R.drawable.btnback_topbar_pressed);
                        } else {
                            addButton.setImageResource(com.selnevik.egoTimerPlus.R.drawable.btnback_topbar);
                        }
                        // Returning false leaves the touch unconsumed, so the header's other touch
                        // and click handling still runs.
                        return false;
                    }
                });

                txt1.setTextColor(-1);
                header.setBackgroundResource(com.selnevik.egoTimerPlus.R.color.theme_profi_blue_highlighter);
                txt1.setBackgroundResource(0);
                addButton.setImageResource(com.selnevik.egoTimerPlus.R.drawable.btnback_topbar);
            }

        }
    }

    private void hideViewById(int resId) {
        View view = findViewById(resId);
        // Ids absent from the current layout are skipped silently.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void reinitViews() {
        initViews();
    }

    private void hideSocialIcons() {
        // Unlike hideViewById, this assumes both ids exist in the current layout. findViewById
        // returns null otherwise, and setVisibility would then throw.
        ImageView imgG = (ImageView) findViewById(com.selnevik.egoTimerPlus.R.id.imgGooglePlus);
        ImageView imgFB = (ImageView) findViewById(com.selnevik.egoTimerPlus.R.id.imgFacebook);
        imgFB.setVisibility(View.GONE);
        imgG.setVisibility(View.GONE);
    }

    private void setPercentText(int progress, TextView textFadePercent) {
        // Multiplication binds before string concatenation, so progress 7 gives "70%". Progress 0
        // to 10 maps to 0% to 100%.
        String t = progress * 10 + "%";
        textFadePercent.setText(t);
    }

    private void updateCalendarsVisibility() {
        View txtSelectCalendarsTitle = findViewById(com.selnevik.egoTimerPlus.R.id.txtSelectCalendarsTitle);
        View div0 = findViewById(com.selnevik.egoTimerPlus.R.id.divider_c0);
        ViewGroup llSelectCalendars = (ViewGroup) findViewById(com.selnevik.egoTimerPlus.R.id.llSelectCalendars);
        // darkDialog alone decides whether the calendar picker is shown. The title, the divider
        // and the list always change visibility together.
        if (darkDialog) {
            txtSelectCalendarsTitle.setVisibility(View.VISIBLE);
            llSelectCalendars.setVisibility(View.VISIBLE);
            div0.setVisibility(View.VISIBLE);
            // The list is only filled while it is visible. The hidden branch leaves its children
            // as they were.
            fillCalendarGroup(llSelectCalendars);
        } else {
            div0.setVisibility(View.GONE);
            txtSelectCalendarsTitle.setVisibility(View.GONE);
            llSelectCalendars.setVisibility(View.GONE);
        }
    }

    private void setupWearCheckBox() {
        androidWearCheck = (CheckBox) findViewById(com.selnevik.egoTimerPlus.R.id.chkEnableAndroidWear);
        // The saved state is applied before the listener is attached. setChecked fires an attached
        // OnCheckedChangeListener, so this order keeps loading from writing the preference back.
        androidWearCheck.setChecked(prefs2.isUseAndroidWear());
        androidWearCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs2.setUseAndroidWear(isChecked);
            }
        });
    }

    private void selectCalendar(long val, int targetIndex) {
        CalendarStore store = calendarManager;
        // The stored value is given to whatever calendar sits at targetIndex at this moment. An
        // index out of the store's range goes straight to getCalendarAt.
        store.setCalendar(val, store.getCalendarAt(targetIndex));
        // The refresh runs before updateCalendarsVisibility. When the picker is visible, that call
        // refills the list, so the refill comes after the change.
        refreshIsoCalendars();
        updateCalendarsVisibility();
    }

    ViewGroup grpTasks;

    ViewGroup contentLayout;

    ViewGroup bottomContainer;

    View bottomPanel;

    boolean stateFlag = false;


    /**
     * Themes outside 1, 3, 4 and 6 get a colour resource id here instead of a drawable.
     */
    public static int getFilterIcon() {
        if (theme == 1) {
            return R.drawable.btn_filter_profi;
        } else if (theme == 6) {
            return R.drawable.btn_filter_new_light;
        } else if (theme == 3) {
            return R.drawable.btn_filter_black;
        } else if (theme == 4) {
            return R.drawable.btn_filter_green_dark;
        } else {
            return R.color.GhostWhite;
        }
    }

    public static int getAppMoverIcon() {
        return R.drawable.app_mover_newlight;
    }

    /**
     * Themes 1 and 6 share one icon; every other theme takes getAppointmentAdderRes2.
     */
    private static int getAppointmentsSettingsIcon() {
        if (theme == 1) {
            return R.drawable.settings_appointments_grey;
        } else if (theme == 6) {
            return R.drawable.settings_appointments_grey;
        } else if (theme == 3) {
            return Settings.getAppointmentAdderRes();
        } else if (theme == 4) {
            return Settings.getAppointmentAdderRes();
        } else {
            return Settings.getAppointmentAdderRes();
        }
    }

    public static int getPriorityIcon2() {
        if (theme == 1) {
            return R.drawable.priority_c;
        } else if (theme == 6) {
            return R.drawable.priority_c;
        } else if (theme == 3) {
            return R.drawable.priority_c_black;
        } else if (theme == 4) {
            return R.drawable.priority_c_green_dark;
        } else {
            return R.drawable.priority_c;
        }
    }

    // -1 for themes without a default colour
    public static int getDefaultColorOrNone() {
        if (theme == 6) {
            return getTextColorGrey();
        } else if (theme == 1) {
            return getTextColorGrey();
        }

        return -1;
    }

    private View createCalendarRow(final TimeRecord calendar, boolean desktopMode) {

        final String title = calendar.fourth;
        final String subtitle;
        final String owner = calendar.first;
        final int ownerOrAppName;

        // For selected calendars the subtitle becomes "<app name> (<owner>)"; otherwise it is the
        // owner alone. ownerOrAppName is assigned only in this branch and read nowhere else.
        if (calendar.selected) {
            ownerOrAppName = R.string.app_name;
            subtitle = getString(ownerOrAppName) + " (" + owner + ")";
        } else {
            subtitle = owner;
        }

        int textColor = getContrastColor(calendar.code);

        View v = inflater.inflate(R.layout.select_google_calendars_row, null);

        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        TextView txtParent = (TextView) v.findViewById(R.id.txtParent);
        View llColor = v.findViewById(R.id.llColor);
        View llCheck = v.findViewById(R.id.llCheck);
        View llTitle = v.findViewById(R.id.llTitle);
        final CheckBox chkCheck = (CheckBox) v.findViewById(R.id.chkCheck);

        llColor.setBackgroundColor(calendar.code);
        // The checked state is set before the listener is attached, so filling in the row does not
        // write anything back.
        chkCheck.setChecked(calendar.enabled);

        // Outside desktop mode the checkbox is hidden but keeps its listener. Selection can then
        // only change through code.
        if (!desktopMode) {
            chkCheck.setVisibility(View.GONE);
        }

        txtTitle.setText(title);
        txtTitle.setTextColor(textColor);
        txtParent.setText(subtitle);

        chkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton arg0,
                                         boolean checked) {
                if (checked) {
                    calendarManager.setCalendarSelected(
                            calendar.timestamp, true);

                } else {
                    // Unchecking goes through updateDefaultCalendar first; a result of 1 keeps the
                    // calendar selected, since at least one must stay selected. Any other result
                    // deselects it.
                    int val = ensureDefaultCalendar(Long
                            .toString(calendar.timestamp));
                    // at least one calendar has to stay selected
                    if (val == 1) {
                        String txt = getString(R.string.SelectAtLeastOneCalendar);
                        {
                            Toast msg = Toast
                                    .makeText(
                                            Settings.this,
                                            txt,
                                            Toast.LENGTH_SHORT);
                            msg.setGravity(Gravity.CENTER, 0, 0);
                            msg.show();
                        }

                        // Re-checking fires this listener again with checked == true, which calls
                        // setCalendarSelected(true). The stored state therefore matches the box
                        // again.
                        chkCheck.setChecked(true);
                    } else {
                        calendarManager.setCalendarSelected(
                                calendar.timestamp, false);
                    }

                }

            }

        });

        // Returning false leaves the event unconsumed, so the checkbox inside still receives taps.
        // The listener only paints touch feedback.
        llCheck.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {

                    view.setBackgroundResource(0);
                }

                return false;
            }
        });

        // This listener returns true and so consumes every event. The edit dialog opens on
        // ACTION_UP, and every event other than ACTION_DOWN, including moves and cancels, clears
        // the highlight.
        llTitle.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {

                    view.setBackgroundResource(0);

                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        showEditItemDialog(calendar.timestamp, title,
                                calendar.first,
                                calendar.selected);
                    }
                }
                return true;
            }
        });

        return v;
    }

    private void bindAfterAddTaskCheckbox() {
        CheckBox chk = (CheckBox) findViewById(R.id.chkAfterAddTaskAddAnother);
        // The stored value is applied before the listener exists, so the initial bind causes no
        // save.
        chk.setChecked(prefs2.isAddAnotherAfterAddTask());

        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                prefs2.setAfterAddTaskAddAnother(arg1);

            }
        });
    }

    private void bindColorMonthWeekCheckboxes() {

        // Monthly
        CheckBox chkMonth = (CheckBox) findViewById(R.id.chkUseColorMonth);
        // Like the month box below, the state is loaded before a listener is attached, so loading
        // triggers no save.
        chkMonth.setChecked(prefs2.isUseColorForMonthly());

        chkMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                prefs2.setUseColorForMonthly(arg1);

            }
        });

        // Weekly
        CheckBox chkWeek = (CheckBox) findViewById(R.id.chkUseColorWeek);
        chkWeek.setChecked(prefs2.isUseColorForWeekly());

        chkWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                prefs2.setUseColorForWeekly(arg1);

            }
        });
    }

    private void saveCurrentValue() {
        // Stores pickedTimeText exactly as it stands, with no parsing or checks.
        prefs2.setReminderTimeForStartMyDay(pickedTimeText);
    }


    /**
     * The pressed state ignores the theme, and themes 1 and 6 share the unpressed icon.
     */
    public static int getShareIcon(boolean isPressed) {
        if (isPressed) {
            return R.drawable.btn_share_message_pressed;
        } else {
            if (theme == 6) {
                return R.drawable.btn_share_message_newlight;
            } else if (theme == 1) {
                return R.drawable.btn_share_message_newlight;
            } else {
                return R.drawable.btn_share_message_dark;
            }
        }
    }

    public static int getFilterPressedIcon() {
        if (theme == 1) {
            return R.drawable.btn_filter_profi_pressed;
        } else {
            return R.drawable.btn_filter_pressed;
        }
    }

    /**
     * In desktop mode themes 1 and 6 share one tablet asset. In the other mode each of them has
     * its own asset.
     */
    public static int getCalendarPaleIcon(boolean desktopMode) {
        if (desktopMode) {
            if (theme == 6) {
                return R.drawable.cal_newlight_pale_tablet;
            } else if (theme == 1) {
                return R.drawable.cal_newlight_pale_tablet;
            } else {
                return R.drawable.cal_pale_tablet;
            }
        } else {
            if (theme == 6) {
                return R.drawable.cal_pale_new_light;
            } else if (theme == 1) {
                return R.drawable.cal_profi_pale;
            } else {
                return R.drawable.cal_pale;
            }
        }

    }

    private static int getGeneralSettingsIcon() {

        if (theme == 1) {
            return R.drawable.settings_general_grey;
        } else if (theme == 6) {
            return R.drawable.settings_general_grey;
        } else {
            return R.drawable.settings_general_white;
        }
    }

    public static int getPriorityTinyIcon2() {
        return R.drawable.priority_c_tiny;

    }


    // opaque colour: hex RGB minus 0x1000000 sets the alpha bits
    public static int getBackgroundColor2() {
        // Worked example: 0xF9F9F9 - 0x1000000 = -394759, which is 0xFFF9F9F9 as an int. Any other
        // fontSize gives 0xFF999999.
        return Integer.parseInt(fontSize == 12 ? "f9f9f9" : "999999", 16) - 16777216;
    }

    private void inflateSettingsPages() {

        // This local inflater shadows the field of the same name. Inflating with a null root
        // discards each page root's layout_params.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View settingsCalendar = inflater.inflate(R.layout.settings_calendar,
                null);
        View settingsSync = inflater.inflate(R.layout.settings_sync, null);
        View settingsInput = inflater.inflate(R.layout.settings_input, null);
        View settingsReminders = inflater.inflate(R.layout.settings_reminders,
                null);
        View settingsWidgets = inflater.inflate(R.layout.settings_widgets, null);
        View settingsPlanning = inflater.inflate(R.layout.settings_planning,
                null);
        View settingsGeneral = inflater.inflate(R.layout.settings_general, null);

        // Every holder is emptied before its page is added, so calling this again replaces the
        // pages rather than stacking duplicates.
        calendarSection.removeAllViews();
        container.removeAllViews();
        grpTasks.removeAllViews();
        calendarHolder.removeAllViews();
        bottomContainer.removeAllViews();
        generalSection.removeAllViews();
        contentLayout.removeAllViews();

        calendarSection.addView(settingsCalendar);
        container.addView(settingsSync);
        grpTasks.addView(settingsInput);
        calendarHolder.addView(settingsWidgets);
        bottomContainer.addView(settingsPlanning);
        contentLayout.addView(settingsReminders);
        generalSection.addView(settingsGeneral);

        // This lookup works only after the pages are attached above; before that, findViewById
        // returns null for ids inside them.
        View llSyncIsoTimer = findViewById(R.id.llSyncIsoTimer);
        llSyncIsoTimer.setVisibility(View.VISIBLE);

        {

            ViewGroup llWidgetsInnerHolder = (ViewGroup) findViewById(R.id.llWidgetsInnerHolder);
            llWidgetsInnerHolder.removeAllViews();

            View settingsWidgetsList = inflater.inflate(
                    R.layout.settings_widgets_list, null);
            llWidgetsInnerHolder.addView(settingsWidgetsList);
            View settingsWidgetsAgenda = inflater.inflate(
                    R.layout.settings_widgets_agenda, null);
            llWidgetsInnerHolder.addView(settingsWidgetsAgenda);
            View settingsWidgetsWeek = inflater.inflate(
                    R.layout.settings_widgets_week, null);
            llWidgetsInnerHolder.addView(settingsWidgetsWeek);
            View settingsWidgetsMonth = inflater.inflate(
                    R.layout.settings_widgets_month, null);
            llWidgetsInnerHolder.addView(settingsWidgetsMonth);
            // All four widget pages are always added, then hidden one by one for widget kinds the
            // device lacks. With no widgets at all, the whole header and holder are hidden
            // instead.
            if (DeviceUtils.hasWidgets(this)) {
                widgetsHeader.setVisibility(View.VISIBLE);
                calendarHolder.setVisibility(View.VISIBLE);
                if (!DeviceUtils.hasMonthWidget(this)) {
                    settingsWidgetsMonth.setVisibility(View.GONE);
                }
                if (!DeviceUtils.hasAgendaWidget(this)) {
                    settingsWidgetsAgenda.setVisibility(View.GONE);
                }
                if (!DeviceUtils.hasListWidget(this)) {
                    settingsWidgetsList.setVisibility(View.GONE);
                }
                if (!DeviceUtils.hasWeekWidget(this)) {
                    settingsWidgetsWeek.setVisibility(View.GONE);

                }
            } else {
                widgetsHeader.setVisibility(View.GONE);
                calendarHolder.setVisibility(View.GONE);
            }

        }

    }

    private void setCheckBoxTextColor(int checkBoxRes) {
        // findViewById returns null when the id is not in the current content view, so this call
        // needs the settings pages attached first.
        CheckBox chk = (CheckBox) findViewById(checkBoxRes);
        chk.setTextColor(getThemeGreyTextColor());

    }

    /**
     * Each header works as an accordion toggle. A tap hides every section, then reopens the tapped
     * one only if it was closed, so at most one is open. The header fields do not match their
     * sections by name. contentView opens the calendar page, orientationButton the sync page
     * (container), inputHeader grpTasks, bottomPanel the reminders page (contentLayout),
     * widgetsHeader calendarHolder, planningHeader bottomContainer and footerView generalSection,
     * as wired in inflateSettingsPages.
     */
    private void bindSectionClickListeners() {

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);

        contentView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Visibility must be read before hideAllSections, which hides every section.
                // Reading it afterwards would always report hidden, and a second tap could never
                // close the section.
                boolean calWasShown = calendarSection.getVisibility() != View.GONE;

                hideAllSections();
                if (!calWasShown) {
                    calendarSection.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        orientationButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean containerWasShown = container.getVisibility() != View.GONE;

                hideAllSections();
                if (!containerWasShown) {
                    container.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        inputHeader.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean containerWasShown = grpTasks.getVisibility() != View.GONE;

                hideAllSections();
                if (!containerWasShown) {
                    grpTasks.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        bottomPanel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean bottomPanelWasShown = contentLayout.getVisibility() != View.GONE;

                hideAllSections();
                if (!bottomPanelWasShown) {
                    contentLayout.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        widgetsHeader.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean containerWasShown = calendarHolder.getVisibility() != View.GONE;

                hideAllSections();
                if (!containerWasShown) {
                    calendarHolder.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        planningHeader.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean bottomContainerWasShown = bottomContainer.getVisibility() != View.GONE;

                hideAllSections();
                if (!bottomContainerWasShown) {
                    bottomContainer.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });

        footerView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean generalSectionWasShown = generalSection.getVisibility() != View.GONE;

                hideAllSections();
                if (!generalSectionWasShown) {
                    generalSection.setVisibility(View.VISIBLE);
                }

                scrollToView(scrollView, v);
            }
        });
    }


    /**
     * Themes 1, 3, 4 and 6 all resolve to alpha5; only the remaining themes use alpha2.
     */
    public static int getAlphaBackgroundDrawable() {
        if (theme == 1) {
            return R.drawable.bg_shape_app_alpha5;
        } else if (theme == 6) {
            return R.drawable.bg_shape_app_alpha5;
        } else if (theme == 3) {
            return R.drawable.bg_shape_app_alpha5;
        } else if (theme == 4) {
            return R.drawable.bg_shape_app_alpha5;
        } else {
            return R.drawable.bg_shape_app_alpha2;
        }
    }


    public static int getSubtleColor() {
        // Same alpha trick as getBackgroundColor2: 0x666666 - 0x1000000 = 0xFF666666 when fontSize
        // is not 12, else 0xFFF9F9F9.
        return Integer.parseInt(fontSize == 12 ? "f9f9f9" : "666666", 16) - 16777216;
    }


    /**
     * Same split as getCalendarPaleIcon: themes 1 and 6 share only the desktop-mode asset.
     */
    public static int getCalendarPressedIcon(boolean desktopMode) {
        if (desktopMode) {
            if (theme == 6) {
                return R.drawable.cal_pressed_newlight_tablet;
            } else if (theme == 1) {
                return R.drawable.cal_pressed_newlight_tablet;
            } else {
                return R.drawable.cal_pressed_tablet;
            }
        } else {
            if (theme == 6) {
                return R.drawable.cal_pressed_new_light;
            } else if (theme == 1) {
                return R.drawable.cal_profi_pressed;
            } else {
                return R.drawable.cal_pressed;
            }
        }

    }


    private static int getGoalsSettingsIcon() {

        if (theme == 1) {
            return R.drawable.settings_goals_grey;
        } else if (theme == 6) {
            return R.drawable.settings_goals_grey;
        } else {
            return R.drawable.settings_goals_white;
        }
    }


    public static int getAccentColor5() {
        return R.color.new_light_theme_red_color;
    }

    public static int getDefaultTextColor3() {
        if (isDarkTheme()) {
            // 0x333333 - 0x1000000 = 0xFF333333, an opaque colour value rather than a resource id.
            return Integer.parseInt("333333", 16) - 16777216;
        } else {
            return getTextColorMuted();
        }
    }

    public static boolean isSmallLayout() {

        // True exactly when fontSize is 12.
        if (fontSize == 12) {
            return true;
        } else {
            return false;
        }

    }


    private void bindDatePickerTypeButtons() {
        final CheckBox chkDigits = (CheckBox) findViewById(R.id.chkDatePickerTypeDigits);
        final CheckBox chkMaterial = (CheckBox) findViewById(R.id.chkDatePickerTypeMaterial);
        final CheckBox chkClassic = (CheckBox) findViewById(R.id.chkDatePickerTypeClassic);

        chkDigits.setChecked(prefs2.getDatePickerType() == AppSettings.DatePickerType.Digits);
        // The three checkboxes act as one radio group. By the time onClick runs, the box has
        // already toggled itself. Forcing it back to checked keeps a tap on the current choice
        // from leaving nothing selected.
        chkDigits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs2.setDatePickerType(AppSettings.DatePickerType.Digits);
                chkDigits.setChecked(true);
                chkMaterial.setChecked(false);
                chkClassic.setChecked(false);
            }
        });

        chkMaterial.setChecked(prefs2.getDatePickerType() == AppSettings.DatePickerType.Material);
        chkMaterial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs2.setDatePickerType(AppSettings.DatePickerType.Material);
                chkDigits.setChecked(false);
                chkMaterial.setChecked(true);
                chkClassic.setChecked(false);
            }
        });

        chkClassic.setChecked(prefs2.getDatePickerType() == AppSettings.DatePickerType.Classic);
        chkClassic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs2.setDatePickerType(AppSettings.DatePickerType.Classic);
                chkDigits.setChecked(false);
                chkMaterial.setChecked(false);
                chkClassic.setChecked(true);
            }
        });

        int btnBgRes = getButtonBackground();
        int btnBgResPressed = getPressedButtonBackground();
        // Light themes replace both the normal and the pressed backgrounds, so the theme getters
        // above apply only to other themes.
        if (isLightTheme()) {
            btnBgRes = R.drawable.bg_shape_app_alpha5_grey_cornered;
            btnBgResPressed = R.color.selector_yellow;
        }

        View btnDigits = findViewById(R.id.btnDatePickerTypeDigits);
        btnDigits.setBackgroundResource(btnBgRes);
        // A single dialog instance is shared by all three preview buttons. It is reset to today
        // once, here, not on each preview.
        final DatePickerDialog2 dlgDigits = new DatePickerDialog2(this, prefs2, dataStore, null, inflater, accountId, getResources().getDisplayMetrics().density);
        dlgDigits.resetToToday();

        // Each button previews its picker style and also stores that style as the choice. The
        // checkboxes are kept in step the same way as their own click handlers do.
        TouchFeedbackListener btnDigitsListener = new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                dlgDigits.showDigitsDialog();
                prefs2.setDatePickerType(AppSettings.DatePickerType.Digits);
                chkDigits.setChecked(true);
                chkMaterial.setChecked(false);
                chkClassic.setChecked(false);
            }
        }, btnBgRes, btnBgResPressed);
        btnDigits.setOnTouchListener(btnDigitsListener);

        View btnMaterial = findViewById(R.id.btnDatePickerTypeMaterial);
        btnMaterial.setBackgroundResource(btnBgRes);
        TouchFeedbackListener btnMaterialListener = new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                dlgDigits.showMaterialDialog();
                prefs2.setDatePickerType(AppSettings.DatePickerType.Material);
                chkDigits.setChecked(false);
                chkMaterial.setChecked(true);
                chkClassic.setChecked(false);
            }
        }, btnBgRes, btnBgResPressed);
        btnMaterial.setOnTouchListener(btnMaterialListener);

        View btnClassic = findViewById(R.id.btnDatePickerTypeClassic);
        btnClassic.setBackgroundResource(btnBgRes);
        TouchFeedbackListener btnClassicListener = new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                dlgDigits.showClassicDialog();
                prefs2.setDatePickerType(AppSettings.DatePickerType.Classic);
                chkDigits.setChecked(false);
                chkMaterial.setChecked(false);
                chkClassic.setChecked(true);
            }
        }, btnBgRes, btnBgResPressed);
        btnClassic.setOnTouchListener(btnClassicListener);

        // Only the Material controls are hidden. The stored type may still be Material from an
        // earlier choice.
        if (DeviceUtils.isMaterialPickerUnavailable(this)) {
            chkMaterial.setVisibility(View.GONE);
            btnMaterial.setVisibility(View.GONE);

        }

    }

	/**
	 * Requires prefs2, dataStore, inflater and accountId to be set before it runs, since the date
	 * picker is built from them here. One boolean preference drives both checkboxes, so exactly
	 * one of them is checked.
	 */
	private void setupPostponeButtons() {

        final CheckBox chkSlider = (CheckBox) findViewById(R.id.chkPostponeDialogSlider);
		final CheckBox chkDate = (CheckBox) findViewById(R.id.chkPostponeDialogDate);

        chkSlider.setChecked(prefs2.isShowPostponeForSliderDialog());
		chkSlider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Sets the state instead of toggling it, so tapping the box that is already
                // checked leaves it checked rather than clearing both.
                prefs2.setShowPostponeForSliderDialog(true);
				chkSlider.setChecked(true);
				chkDate.setChecked(false);
			}

		});
		// The negation of the same preference keeps this box opposite to chkSlider from the start.
		chkDate.setChecked(!prefs2.isShowPostponeForSliderDialog());
		chkDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                prefs2.setShowPostponeForSliderDialog(false);
				chkSlider.setChecked(false);
				chkDate.setChecked(true);
			}

		});
		
		
		int background = getButtonBackground();
		int backgroundSel = getPressedButtonBackground();
		// The light theme replaces both the resting and the pressed background chosen above.
		if (isLightTheme()){
			background = R.drawable.bg_shape_app_alpha5_grey_cornered;
			backgroundSel = R.color.selector_yellow;
		}

        View sliderv = findViewById(R.id.btnPostponeDialogSlider);
        sliderv.setBackgroundResource(background);

        sliderv.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showPostponeDialog();
                prefs2.setShowPostponeForSliderDialog(true);
                chkSlider.setChecked(true);
                chkDate.setChecked(false);
            }
        }, background, backgroundSel));


		// Built once and reused on every tap; each show() opens the same instance, which starts on
		// today.
		final DatePickerDialog2 datePicker = new DatePickerDialog2(this, prefs2, dataStore, null, inflater, accountId, getResources().getDisplayMetrics().density);
		datePicker.resetToToday();

        View datev = findViewById(R.id.btnPostponeDialogDate);
        datev.setBackgroundResource(background);
        datev.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                datePicker.show(); prefs2.setShowPostponeForSliderDialog(false);
                chkSlider.setChecked(false);
                chkDate.setChecked(true);
            }
        }, background, backgroundSel));
	}


	private void setupWidgetSettings() {

		
		styleTextViewAlt(R.id.txtWidgetsHintChangesNotImmVis);
		styleTextView(R.id.txtMonthWidget);
		styleTextView(R.id.txtWeekWidget);
		styleTextView(R.id.txtAgendaWidget);
		styleTextView(R.id.txtListWidget);

		setCheckBoxTextColor(R.id.chkShowCheckboxesListWidget);
		setCheckBoxTextColor(R.id.chkShowCompletedTasksListWidget);

		setupShowCompletedTasksListWidgetPref();
		setupCheckboxesListWidgetPref();

		styleTextViewAlt(R.id.txtWidgetMonthFontSize);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeDate);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeHeader);

		styleTextViewAlt(R.id.txtWidgetWeekFontSize);
		styleTextViewAlt(R.id.txtWeekWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtWeekWidgetFontSizeAppointments2);

		styleTextViewAlt(R.id.txtWeekWidgetFontSizeDates);
		styleTextViewAlt(R.id.txtWidgetAgendaFontSize);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeDate);

		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeDate2);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeAppointments2);

		styleTextViewAlt(R.id.txtListWidgetFontSize);

		styleTextViewAlt(R.id.txtWidgetMonthTransparency);
		styleTextViewAlt(R.id.txtWidgetWeekTransparency);
		styleTextViewAlt(R.id.txtWidgetAgendaTransparency);
		styleTextViewAlt(R.id.txtWidgetListTransparency);

		styleTextViewAlt(R.id.txtWidgetMonthTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetWeekTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetAgendaTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetListTransparencyValue);

		final TextView btnMonthAppointments = (TextView) findViewById(R.id.btnMonthWidgetFontSizeAppointments);
		btnMonthAppointments.setTextColor(getPrimaryColor());
		btnMonthAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnMonthAppointments.setText(formatViewCount(CalendarView.MonthAppointments));

		final TextView btnMonthDate = (TextView) findViewById(R.id.btnMonthWidgetFontSizeDate);
		btnMonthDate.setTextColor(getPrimaryColor());
		btnMonthDate.setBackgroundResource(getDialogHeaderRes2());
		btnMonthDate.setText(formatViewCount(CalendarView.MonthDates));

		final TextView btnMonthHeader = (TextView) findViewById(R.id.btnMonthWidgetFontSizeHeader);
		btnMonthHeader.setTextColor(getPrimaryColor());
		btnMonthHeader.setBackgroundResource(getDialogHeaderRes2());
		btnMonthHeader.setText(formatViewCount(CalendarView.MonthHeader));

		final TextView btnWeekAppointments = (TextView) findViewById(R.id.btnWeekWidgetFontSizeAppointments);
		btnWeekAppointments.setTextColor(getPrimaryColor());
		btnWeekAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnWeekAppointments.setText(formatViewCount(CalendarView.WeekAppointments));

		final TextView btnWeekDates = (TextView) findViewById(R.id.btnWeekWidgetFontSizeDates);
		btnWeekDates.setTextColor(getPrimaryColor());
		btnWeekDates.setBackgroundResource(getDialogHeaderRes2());
		btnWeekDates.setText(formatViewCount(CalendarView.WeekDates));

		final TextView btnAgendaAppointments = (TextView) findViewById(R.id.btnAgendaWidgetFontSizeAppointments);
		btnAgendaAppointments.setTextColor(getPrimaryColor());
		btnAgendaAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnAgendaAppointments.setText(formatViewCount(CalendarView.AgendaAppointments));

		final TextView btnAgendadates = (TextView) findViewById(R.id.btnAgendaWidgetFontSizeDate);
		btnAgendadates.setTextColor(getPrimaryColor());
		btnAgendadates.setBackgroundResource(getDialogHeaderRes2());
		btnAgendadates.setText(formatViewCount(CalendarView.AgendaDates));

		final TextView btnList = (TextView) findViewById(R.id.btnListWidgetFontSize);
		btnList.setTextColor(getPrimaryColor());
		btnList.setBackgroundResource(getDialogHeaderRes2());
		btnList.setText(formatViewCount(CalendarView.List));

        // Read once and shared by all the listeners below; on touch they switch between this and
        // the orange drawable.
        int backgroundRes = getDialogHeaderRes2();
        btnMonthAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnMonthDate.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthDates);

            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnMonthHeader.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthHeader);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnWeekAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.WeekAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnWeekDates.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.WeekDates);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnAgendadates.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.AgendaDates);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnAgendaAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.AgendaAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));
        btnList.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.List);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

		final SeekBar seekMonth = (SeekBar) findViewById(R.id.seekBarWidgetMonthTransparency);
		final SeekBar seekWeek = (SeekBar) findViewById(R.id.seekBarWidgetWeekTransparency);
		final SeekBar seekAgenda = (SeekBar) findViewById(R.id.seekBarWidgetAgendaTransparency);
		final SeekBar seekList = (SeekBar) findViewById(R.id.seekBarWidgetListTransparency);
		
		// With stored values in steps of ten, a maximum of 10 covers stored values 0 to 100.
		int max = 10;
		seekMonth.setMax(max);
		seekWeek.setMax(max);
		seekAgenda.setMax(max);
		seekList.setMax(max);

		final TextView txtMonth = (TextView) findViewById(R.id.txtWidgetMonthTransparencyValue);
		final TextView txtWeek = (TextView) findViewById(R.id.txtWidgetWeekTransparencyValue);
		final TextView txtAgenda = (TextView) findViewById(R.id.txtWidgetAgendaTransparencyValue);
		final TextView txtList = (TextView) findViewById(R.id.txtWidgetListTransparencyValue);

		int current2month = prefs2.getWidgetTranspMonth();
		int current2week = prefs2.getWidgetTranspWeek();
		int current2agenda = prefs2.getWidgetTranspAgenda();
		int current2list = prefs2.getWidgetTranspList();

		DateTimeUtils.logMessageError("TRANSP AGENDA " + current2agenda);
		
		// These run before the listeners are attached, so loading the stored values does not write
		// them back through onProgressChanged.
		seekMonth.setProgress(progressToLevel(current2month));
		seekWeek.setProgress(progressToLevel(current2week));
		seekAgenda.setProgress(progressToLevel(current2agenda));
		seekList.setProgress(progressToLevel(current2list));

		txtMonth.setText(formatPercent(current2month));
		txtWeek.setText(formatPercent(current2week));
		txtAgenda.setText(formatPercent(current2agenda));
		txtList.setText(formatPercent(current2list));

		seekMonth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtMonth);
				// Saved on every step of the drag; progress 4 is stored as 40.
				prefs2.setWidgetTranspMonth(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Widgets are refreshed only when the drag ends, not on each intermediate step.
				dataStore.refreshWidgets();
			}
		});
		seekWeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtWeek);
				prefs2.setWidgetTranspWeek(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});
		seekAgenda.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtAgenda);
				prefs2.setWidgetTranspAgenda(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});
		seekList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtList);
				prefs2.setWidgetTranspList(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});

		TextView btnReset = (TextView) findViewById(R.id.btnWidgetsRestoreDefaults);
        btnReset.setTextColor(getPrimaryColor());
		btnReset.setBackgroundResource(getDialogHeaderRes2());
        btnReset.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                reloadAfterChange();
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

		// Only the font-size rows are hidden; their listeners stay attached, and the transparency
		// rows stay visible.
		if (!DeviceUtils.supportsWidgetFontSize()) {
			btnWeekAppointments.setVisibility(View.GONE);
			btnWeekDates.setVisibility(View.GONE);
			hideViewById(R.id.txtWeekWidgetFontSizeAppointments);
			hideViewById(R.id.txtWeekWidgetFontSizeAppointments2);
			hideViewById(R.id.txtWidgetWeekFontSize);
			hideViewById(R.id.txtWeekWidgetFontSizeDates);

			btnMonthAppointments.setVisibility(View.GONE);
			btnMonthDate.setVisibility(View.GONE);
			btnMonthHeader.setVisibility(View.GONE);
			hideViewById(R.id.txtWidgetMonthFontSize);
			hideViewById(R.id.txtMonthWidgetFontSizeAppointments);
			hideViewById(R.id.txtMonthWidgetFontSizeDate);
			hideViewById(R.id.txtMonthWidgetFontSizeHeader);

			btnList.setVisibility(View.GONE);
			hideViewById(R.id.txtListWidgetFontSize);

			btnAgendadates.setVisibility(View.GONE);
			btnAgendaAppointments.setVisibility(View.GONE);
			hideViewById(R.id.txtWidgetAgendaFontSize);
			hideViewById(R.id.txtAgendaWidgetFontSizeDate);
			hideViewById(R.id.txtAgendaWidgetFontSizeDate2);
			hideViewById(R.id.txtAgendaWidgetFontSizeAppointments);
			hideViewById(R.id.txtAgendaWidgetFontSizeAppointments2);
		}
	}

	// Stored transparency values are in steps of ten; the seek bars run from 0 to 10
	private int progressToLevel(int prog) {
		// prog / 10 is integer division, so stored 70 gives 7 and stored 75 also gives 7;
		// Math.round receives a whole number and does not change it.
		return Math.round(prog / 10);
	}

	public static int getThemeGreyColor(Context context) {

		// Themes 6 and 1 share the grey; every other value, including unknown ones, gets white.
		if (theme == 6)
			return ContextCompat.getColor(context, R.color.MedGrey);
		if (theme == 1)
			return ContextCompat.getColor(context, R.color.MedGrey);
		return Color.WHITE;
	}

	/**
	 * Only themes 3 and 4 count as dark.
	 */
	public static boolean isDarkTheme() {

		if (theme == 3)
			return true;
		if (theme == 4)
			return true;

		return false;
	}

	/**
	 * Two preferences store the week layout and are always written as opposites. The initial radio
	 * state reads only isShowCalendarViewWeek.
	 */
	private void setupWeekViewRadios() {
		final RadioButton weekV = (RadioButton) findViewById(R.id.radioVertical);
		final RadioButton weekH = (RadioButton) findViewById(R.id.radioHorizontal);

		final ImageView imgWeekV = (ImageView) findViewById(R.id.imgWeekVertical);
		final ImageView imgWeekH = (ImageView) findViewById(R.id.imgWeekHorizontal);

		final TextView txtWeekV = (TextView) findViewById(R.id.txtWeekVertical);
		final TextView txtWeekH = (TextView) findViewById(R.id.txtWeekHorizontal);

        boolean isV = prefs2.isShowCalendarViewWeek();

        if (isV) {
			weekV.setChecked(true);
			weekH.setChecked(false);

		} else {
			weekV.setChecked(false);
			weekH.setChecked(true);
		}

		weekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});

		weekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});

		// The image and the label of each option do the same as its radio button, so all three
		// select the same layout.
		imgWeekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});
		imgWeekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});
		txtWeekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});
		txtWeekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});

	}

	/**
	 * Themes 3 and 4 share one drawable. Any value not listed, including unknown ones, falls to
	 * the blue background.
	 */
	public static int getThemeBackground() {


		 if (theme == 1) {
			return R.drawable.bg_shape_borderonly_profi;
		} else if (theme == 6) {
			return R.drawable.bg_shape_newlight_theme_rounded_borderonly;
		} else if (theme == 3){
			
		
			return R.drawable.bg_shape_app_alpha5;
		} else if (theme == 4) 
			return R.drawable.bg_shape_app_alpha5;
		else {
			return R.drawable.bg_shape_blue_theme_rounded;
		}
	}

	/**
	 * On tablets themes 6 and 1 share an icon, but on phones theme 1 has its own. A phone with any
	 * unlisted theme falls through to the plain cal drawable.
	 */
	public static int getCalendarIcon(boolean isTablet) {

		if (isTablet) {
			if (theme == 3)
				return R.drawable.cal_black_tablet;
			if (theme == 4)
				return R.drawable.cal_green_dark_tablet;
			if (theme == 6)
				return R.drawable.cal_newlight_tablet;
			if (theme == 1)
				return R.drawable.cal_newlight_tablet;
			return R.drawable.cal_tablet;
		} else {
			if (theme == 3)
				return R.drawable.cal_black;
			if (theme == 4)
				return R.drawable.cal_green_dark;
			if (theme == 6)
				return R.drawable.cal_new_light;
			if (theme == 1)
				return R.drawable.cal_profi;
		}
		return R.drawable.cal;
	}

	/**
	 * The result does not depend on isDown, because both branches pick the same drawables for
	 * themes 6 and 1.
	 */
	public static int getLoupeIcon(boolean isDown) {

		if (isDown) {
			if (theme == 6)
				return R.drawable.loupe_new_light;
			if (theme == 1)
				return R.drawable.loupe_profi;
		} else {
			if (theme == 6)
				return R.drawable.loupe_new_light;
			if (theme == 1)
				return R.drawable.loupe_profi;
		}
		return R.drawable.loupe;
	}

	/**
	 * Themes 1 and 6 use the grey icon; all others use white.
	 */
	private static int getRemindersIcon() {
		

		if (theme == 1)
			return R.drawable.settings_reminders_grey;
		if (theme == 6)
			return R.drawable.settings_reminders_grey;
		return R.drawable.settings_reminders_white;
	}

	public static boolean fontSizeChanged;

	TextView headerText;

	ViewGroup mainContainer;
	ViewGroup sectionContainer;

	int defaultReminderType;

	// When the given calendar was the default one, or the default one no longer
	// exists, another calendar becomes the default. Returns the number of calendars.
	private int ensureDefaultCalendar(String removedCalendarId) {
		Cursor cursor = getCalendarsCursor();
		int count = cursor.getCount();

		// With fewer than two calendars the default is left alone and only the count is returned,
		// since there is no other calendar to switch to.
		if (count >= 2) {
			String defaultId = prefs2.getDefaultCalendarId();
			int idIndex = cursor.getColumnIndex("_id");
			String replacementId = "";
			boolean defaultFound = false;

			while (!cursor.isAfterLast()) {
				// The replacement is the first id, in cursor order, that differs from the removed
				// calendar. It is picked once and never overwritten.
				if (replacementId.length() == 0) {
					String id = cursor.getString(idIndex);
					if (!id.equals(removedCalendarId))
						replacementId = id;
				}
				// This runs for every row, separately from picking the replacement, so the whole
				// cursor is scanned even after a replacement is found.
				if (cursor.getString(idIndex).equals(defaultId))
					defaultFound = true;
				cursor.moveToNext();
			}

			// The stored default is replaced when it is the calendar being removed, or when no row
			// matches it any more. The settings UI is refreshed and a toast is shown only in that
			// case.
			if (removedCalendarId.equals(defaultId) || !defaultFound) {
				prefs2.setDefaultCalendarId(replacementId);
				updateDefaultCalendar();

				Toast toast = Toast.makeText(this,
						getString(R.string.DefaultCalendarIdUpdated),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 30);
				toast.show();
			}
		}

		// The cursor is closed on every path, including when fewer than two calendars exist.
		cursor.close();
		return count;
	}

	public static int getMainBackgroundRes() {

		// Themes 6 and 1 are checked before isDarkTheme, so they always get their own drawables.
		if (theme == 6)
			return R.drawable.bg_shape_newlight_theme_rounded_borderonly_pressed;
        else if (theme == 1)
            return R.drawable.bg_shape_borderonly_pressed_profi;
		else if (isDarkTheme()) {
			return R.drawable.bg_shape_selector_5;
		} else {
			return R.drawable.bg_shape_red;
		}

	}

	/**
	 * On tablets, themes other than 6 use the calendar icon as the loading image.
	 */
	public static int getCalendarLoadingRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.cal_loading_new_light_tablet;
			else
				return getCalendarIcon(tabletSize);
		} else {
			if (theme == 3)
				return R.drawable.cal_loading_black;
			else if (theme == 6)
				return R.drawable.cal_loading_new_light;
            else if (theme == 1)
                return R.drawable.cal_profi_loading;
            else if (theme == 4)
                return R.drawable.cal_loading_green_dark;
            else
				return R.drawable.cal_loading_2;
		}
	}

	public static int getLoupePressedRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.loupe_pressed_new_light;
			else if (theme == 1)
				return R.drawable.loupe_profi_pressed;
			else
				return R.drawable.loupe_pressed;
		} else {

			if (theme == 6)
				return R.drawable.loupe_pressed_new_light;
			else if (theme == 1)
				return R.drawable.loupe_profi_pressed;
			else
				return R.drawable.loupe_pressed;
		}
	}

	private static int getSyncIconRes() {
		if (theme == 1)
			return R.drawable.settings_sync_grey;
		else if (theme == 6)
			return R.drawable.settings_sync_grey;
		else
			return R.drawable.settings_sync_white;

	}

	private String getSoundLabel(SoundType soundType, boolean clicked) {
		// For Custom, the label reads as an action once the item has been clicked and as a name
		// otherwise.
		if (soundType == SoundType.Custom) {
			if (clicked)
				return getString(R.string.Choose);
			else
				return getString(R.string.CustomSound);
		} else if (soundType == SoundType.Default) {
			return getString(R.string.Default);
		} else {
			// Other sounds are labelled with the enum constant name, e.g. "Bell".
			return soundType.toString();
		}
	}

	public static int getSecondaryTextColor4() {
		if (theme == 6) {
			// Parsing six hex digits and subtracting 0x1000000 yields an opaque ARGB int. For
			// example, 0x918c8c is 9538700, and 9538700 - 16777216 = -7238516, which is
			// 0xFF918C8C.
			return Integer.parseInt("918c8c", 16) - 16777216;

		} else if (theme == 1) {
			return Integer.parseInt("707070", 16) - 16777216;

		} else
			return getTextColorDim();
	}

	public static boolean isLightTheme() {
		if (theme == 6 || theme == 1)
			return true;
		else
			return false;
	}

	private void initShowStartMyDayCheckbox() {
		final CheckBox checkBox = (CheckBox) findViewById(R.id.chkShowStartMyDay);
		
		boolean isOn = prefs2.isShowStartMyDayOn();
		
		checkBox.setChecked(isOn);
		// setChecked runs before the listener is attached, so restoring the stored state does not
		// trigger onStartMyDayChanged.
		setStartMyDayVisible(isOn);

		// While finishing, the checkbox still shows the stored state, but the weekday labels and
		// the change listener are skipped.
		if (!finishing) {

			setupWeekdayLabels();

			checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					onStartMyDayChanged(isChecked, checkBox);

				}

			});
			

		}

	}

	private void showCalendarConfirmDialog(final RadioButton rdC1,
			final RadioButton rdC2) {

		String sQuestion = getString(R.string.UseEgoTimerCalendar);
		String sConfirm = getString(R.string.Confirm);

		
		final PosNegDialog dialog = new PosNegDialog(this,
				ViewUtils.getWindowWidth(this));
		dialog.create(sQuestion, sConfirm, new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				// Confirming turns off the calendar provider and reloads the calendar section to
				// match.
				prefs2.setUseCalendarProvider(false);
				dialog.dismiss();

				loadSettings(SettingsSection.Calendar);
			}
		}, new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				// Cancelling puts the radio pair back to the first option, undoing the tap that
				// opened the dialog.
				rdC1.setChecked(true);
				rdC2.setChecked(false);
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	private void saveCalendarFlag(boolean useProvider) {
		prefs2.setUseDiaryEncryption(useProvider);
	}

	public static int getAppAlphaBgRes() {
		if (theme == 6)
			return R.drawable.bg_shape_app_alpha_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_app_alpha_newlight;
		else
			return getAppBackgroundRes();
	}

	public static int getCalendarLoadingTodayRes(boolean tabletSize) {

		// Apart from the theme 6 images and the phone image for theme 1, this falls back to the
		// ordinary loading image.
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.cal_loading_today_new_light_tablet;
			else
				return getCalendarLoadingRes(tabletSize);
		} else {
			if (theme == 6)
				return R.drawable.cal_loading_today_new_light;
			else if (theme == 1)
				return R.drawable.cal_profi_loading;
			else {

				return getCalendarLoadingRes(tabletSize);
			}

		}

	}

	public static int getMylifePaleRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.mylife1_newlight_pale_tablet;
            else if (theme == 1)
                return R.drawable.mylife1_newlight_pale_tablet;
			else
				return R.drawable.mylife1_pale_tablet;
		} else {
			if (theme == 6)
				return R.drawable.mylife1_pale_new_light;
            else if (theme == 1)
                return R.drawable.mylife1_profi_pale;
			else
				return R.drawable.mylife1_pale;
		}
	}

	private static int getTasksIconRes() {
		if (theme == 1)
			return R.drawable.settings_tasks_grey;
		else if (theme == 6)
			return R.drawable.settings_tasks_grey;
		else if (theme == 3)
			return getTaskAdderWhite();
		else if (theme == 4)
			return getTaskAdderWhite();
		else
			return getTaskAdderWhite();

	}

	public static int getRepeatIconRes() {
		if (isDarkTheme())
			return R.drawable.repeat_tinyicon_dark;
		else if (theme == 6)
			return R.drawable.repeat_tinyicon_newlight;
		else
			return R.drawable.repeat_tinyicon;
	}

	public static boolean isProfiTheme() {
		return theme == 1;
	}

	private void initTimePickerTypes() {

		final CheckBox digitsBox = (CheckBox) findViewById(R.id.chkTimePickerTypeDigits);
		final CheckBox materialBox = (CheckBox) findViewById(R.id.chkTimePickerTypeMaterial);
		final CheckBox classicBox = (CheckBox) findViewById(R.id.chkTimePickerTypeClassic);

		// The three checkboxes act as one exclusive choice. Each click stores its type and
		// unchecks the others, and a click on an already checked box keeps it checked.
		digitsBox.setChecked(prefs2.getTimePickerType() == AppSettings.TimePickerType.Digits);
		digitsBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(AppSettings.TimePickerType.Digits);
				digitsBox.setChecked(true);
				materialBox.setChecked(false);
				classicBox.setChecked(false);

			}
		});
		materialBox.setChecked(prefs2.getTimePickerType() == AppSettings.TimePickerType.Material);
		materialBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(AppSettings.TimePickerType.Material);
				digitsBox.setChecked(false);
				materialBox.setChecked(true);
				classicBox.setChecked(false);

			}
		});
		classicBox.setChecked(prefs2.getTimePickerType() == AppSettings.TimePickerType.Classic);
		classicBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(AppSettings.TimePickerType.Classic);
				digitsBox.setChecked(false);
				materialBox.setChecked(false);
				classicBox.setChecked(true);

			}
		});

		int btnBg = getButtonBackground();
		int btnSelectorBg = getPressedButtonBackground();
		// Light themes replace the theme button and selector backgrounds with the grey cornered
		// shape and the yellow selector.
		if (isLightTheme()) {

			btnBg = R.drawable.bg_shape_app_alpha5_grey_cornered;
			btnSelectorBg = R.color.selector_yellow;

		}

		View v_digits = findViewById(R.id.btnTimePickerTypeDigits);
		v_digits.setBackgroundResource(btnBg);
		// One picker instance serves all three preview buttons. Each preview also stores its type
		// and updates the checkboxes.
		final TimePickerDialog2 mTimepicker = new TimePickerDialog2(this, prefs2, null, inflater,
				accountId, getResources().getDisplayMetrics().density);
		v_digits.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				prefs2.setTimePickerType(AppSettings.TimePickerType.Digits);
				mTimepicker.showDigits();

				digitsBox.setChecked(true);
				materialBox.setChecked(false);
				classicBox.setChecked(false);

			}
		}, btnBg, btnSelectorBg));

		View v_material = findViewById(R.id.btnTimePickerTypeMaterial);
		v_material.setBackgroundResource(btnBg);
		v_material.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				mTimepicker.showMaterial();

				prefs2.setTimePickerType(AppSettings.TimePickerType.Material);
				digitsBox.setChecked(false);
				materialBox.setChecked(true);
				classicBox.setChecked(false);

			}
		}, btnBg, btnSelectorBg));

		View v_classic = findViewById(R.id.btnTimePickerTypeClassic);
		v_classic.setBackgroundResource(btnBg);
		v_classic.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				mTimepicker.showClassic();

				prefs2.setTimePickerType(AppSettings.TimePickerType.Classic);
				digitsBox.setChecked(false);
				materialBox.setChecked(false);
				classicBox.setChecked(true);

			}
		}, btnBg, btnSelectorBg));

		// On simplified layouts both the Material checkbox and its preview button are hidden.
		if (DeviceUtils.needsSimplifiedLayout(this)) {
			materialBox.setVisibility(View.GONE);
			v_material.setVisibility(View.GONE);

		}

	}

	private void saveFontSize(ItemType type, int size) {

		// Font sizes live in the private "MyPrefs" file, under one "FontSize_" key per item type.
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (type == ItemType.Task)
			editor.putInt("FontSize_Task", size);
		else if (type == ItemType.TaskCategory)
			editor.putInt("FontSize_TaskCategory", size);
		else if (type == ItemType.Daily)
			editor.putInt("FontSize_Daily", size);
		else if (type == ItemType.Weekly){
			// Weekly writes both the weekly and the horizontal weekly keys, so both views share
			// one size. Weekly_Horiz and Notes match no branch, so nothing is stored for them, yet
			// the commit and the flag below still happen.
			editor.putInt("FontSize_WeeklyHoriz", size);
			editor.putInt("FontSize_Weekly", size);
		}
		else if (type == ItemType.Monthly)
			editor.putInt("FontSize_Monthly", size);

		// commit() writes synchronously, so the new size is stored before the buttons are set up
		// again.
		editor.commit();
		setupTextSizeButtons();

		// The flag is static, so it outlives this activity. Nothing in this class resets it.
		fontSizeChanged = true;

	}

	public static int getDailyButtonRes() {
		if (theme == 6)
			return R.drawable.bg_shape_daily_button_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_daily_button_profi;
		else
			return R.drawable.bg_shape_app_alpha_daily_button;
	}

	public static int getCalendarBgRes() {
		if (theme == 6)
			return R.drawable.gradient_calendarbg_newlight;
		else if (theme == 1)
			return R.drawable.gradient_calendarbg_newlight;
		else
			return R.drawable.gradient_orange_alpha;
	}

	public static int getMylifePressedRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.mylife1_pressed_newlight_tablet;
            else if (theme == 1)
                return R.drawable.mylife1_pressed_newlight_tablet;
			else
				return R.drawable.mylife1_pressed_tablet;
		} else {
			if (theme == 6)
				return R.drawable.mylife1_pressed_new_light;
            else if (theme == 1)
                return R.drawable.mylife1_profi_pressed;
			else
				return R.drawable.mylife1_pressed;
		}

	}

	private static int getWidgetsIconRes() {
		if (theme == 1)
			return R.drawable.settings_widgets_grey;
		else if (theme == 6)
			return R.drawable.settings_widgets_grey;
		else
			return R.drawable.settings_widgets_white;
	}

	public static int getHeaderShadowRes() {
		if (theme == 6)
			return R.drawable.gradient_header_shadow;
        else if (theme == 1)
            return R.drawable.gradient_header_shadow;
		else

			return R.color.DarkGrey;
	}

	public static int getThemeTextColor() {
		
		// Theme 1 maps to 676767, theme 6 to 4796e6, and any other theme to ffffff. The last
		// becomes 0xFFFFFFFF, the same value as Color.WHITE.
		return Integer.parseInt((theme == 1)?"676767":((theme == 6)?"4796e6":"ffffff"), 16) - 16777216;

	}

	private LinearLayout buildCategoryLayout() {

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		List<TimeRecord> showCals = getCalendarList(true);
		fillCalendarList(showCals,true,layout);


		return layout;
	}

	private void hideReminderCalendarProvider() {
		final CheckBox box = (CheckBox) findViewById(R.id.chkAddReminderToCalendarProvider);
		box.setVisibility(View.GONE);
		View divider = findViewById(R.id.divider_r3);
		divider.setVisibility(View.GONE);
	}

	/**
	 * The two fixed dividers are always shown or hidden together with the given view.
	 */
	private void setDividersVisible(View v, boolean visible) {
		if (visible) {
			findViewById(R.id.divider_b6).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_b36).setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.divider_b6).setVisibility(View.GONE);
			findViewById(R.id.divider_b36).setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}

	}

	private void initHolidaysText() {
		TextView txtHolidayCountry = (TextView) findViewById(R.id.txtHolidaysChosenCountry);
		TextView txtHolidayRegion = (TextView) findViewById(R.id.txtHolidaysChosenRegion);

		CalendarProvider allEventsHandler = new CalendarProvider(this);

		String countryIso = prefs2.getCurrentHolidayIso();
		String country = allEventsHandler.getCountryName(countryIso);

		// An empty country name hides the region too. The region block below can still show it
		// again when a region code is stored.
		if (StringUtils.isNotEmpty(country)) {
			txtHolidayCountry.setText(country);
			txtHolidayCountry.setVisibility(View.VISIBLE);
		} else {
			txtHolidayCountry.setVisibility(View.GONE);
			txtHolidayRegion.setVisibility(View.GONE);
		}

		String regionIso = prefs2.getCurrentHolidayIsoSub();

		if (StringUtils.isNotEmpty(regionIso)) {

			String region = allEventsHandler.getRegionName(countryIso,
					regionIso);

			txtHolidayRegion.setText(region);
			txtHolidayRegion.setVisibility(View.VISIBLE);
		} else {
			txtHolidayRegion.setVisibility(View.GONE);

		}

		// This runs last, so when holidays are switched off both texts are hidden regardless of
		// the lookups above.
		if (!prefs2.isShowHolidays()) {
			txtHolidayRegion.setVisibility(View.GONE);
			txtHolidayCountry.setVisibility(View.GONE);
		}

	}

	public static int getDailyButtonPressedRes() {
		
		if (theme == 6)
			return R.drawable.bg_shape_daily_button_pressed_newlight;
        else if (theme == 1)
            return R.drawable.bg_shape_daily_button_pressed_profi;
		else if (isDarkTheme()) {
			return R.drawable.bg_shape_app_alpha_daily_button_pressed_dark;
		} else {
			return R.drawable.bg_shape_app_alpha_daily_button_pressed;
		}
	}

	public static int getHighlightColor3() {
		if (theme == 1)
			return getPrimaryColor();
        else if (theme == 6)
            return getPrimaryColor();
		else

			return Color.WHITE;

	}

	public static int getMenuPaleRes(boolean tabletSize) {

		if (tabletSize) {
			
				if (theme == 6)
					return R.drawable.menu_pale_new_light;
                else if (theme == 1)
					return R.drawable.menu_pale_profi;
                else
                    return R.drawable.menu_pale;


				
		} else {
			if (theme == 6)
				return R.drawable.menu_pale_new_light;
            else if (theme == 1)
                return R.drawable.menu_pale_profi;
            else

				return R.drawable.menu_pale;
		}
	}

	public static int getSubtaskButtonRes() {
		if (theme == 6)
			return R.drawable.btnaddsubtask_newlight;
        else if (theme == 1)
			return R.drawable.btnaddsubtask_newlight;
		else

			return R.drawable.btn_subtasks;

	}

	public static int getSelectorColorRes() {
		if (theme == 6)
			return R.color.selector_newlight;
        else if (theme == 1)
            return R.color.selector_newlight;
		else if (isDarkTheme()) {
			return R.color.selector_yellow;
		} else {
			return R.color.selector;
		}

	}

	public static int getDisabledColor() {
		// Themes 3 and 4 use a fixed opaque grey (0x808080); every other theme uses the dim text
		// color.
		if (theme == 4 || theme == 3)
			return Integer.parseInt("808080", 16) - 16777216;
		else if (theme == 1) {
			return getTextColorDim();


		}
		else{
			return getTextColorDim();
		}
	}

	public static boolean needsRefresh;

	RadioButton radioButton;
	DeviceUtils calendarPermission;
	CheckBox checkBox;
	TextView calendarStartWeekButton;
	ViewGroup innerContainer;


	private void initOnStartLayout() {

		// The layout must be set before any of the lookups and styling below, or findViewById
		// finds nothing.
		setContentView(R.layout.settings_onstart);

		styleTextView(R.id.txtHeader);
		styleTextViewAlt(R.id.txtStartWeekWith);
		styleTextViewAlt(R.id.txtTimeFormat);

		styleTextViewAlt(R.id.txtWeekVertical);
		styleTextViewAlt(R.id.txtWeekHorizontal);

		findViews();

		calendarStartWeekButton = (TextView) findViewById(R.id.btnCalendarStartWeek);
		timeFormatButton = (TextView) findViewById(R.id.btnTimeFormat);
		mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(getTopbarBgRes());
		
		updateStartWeek();
		initCalendarStartWeekView();
		initTimeFormatButton();

		setupBirthdays();
		setupUseDiaryCheckbox();

		setupOptionColors();

		setupWeekViewRadios();

		TextView textView = (TextView) findViewById(R.id.btnSetupDone);
		textView.setBackgroundResource(R.drawable.bg_shape_button_profi);
		Callback onDialogCreated = new Callback() {
			@Override
			public void onCallback(Object value) {
				openCalendar();

			}
		};

		// The listener swaps between the normal and pressed drawables and calls openCalendar
		// through the callback.
		TouchFeedbackListener tchListener = new TouchFeedbackListener(onDialogCreated,
				R.drawable.bg_shape_button_profi, R.drawable.bg_shape_button_profi_pressed);
		textView.setOnTouchListener(tchListener);

	}

	private void setupProgressReports() {
		CheckBox chk = (CheckBox) findViewById(R.id.chkEnableProgressReports);
		boolean use = prefs2.isUseProgressReports();
		chk.setChecked(use);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				prefs2.setUseProgressReports(checked);
			}

		});

	}

	/**
	 * The name aside, this opens a ColorPickerDialog and hands timeMillis with the picked color
	 * index to selectCalendar.
	 */
	private void showTimePicker(final long timeMillis) {
		final ColorPickerDialog picker = new ColorPickerDialog(this, darkDialog);

		Callback onColorSelected = new Callback() {
			@Override
			public void onCallback(Object value) {
				int colorIndex = picker.getSelectedColor();
				selectCalendar(timeMillis, colorIndex);
			}
		};

		picker.buildDialog(onColorSelected);
		picker.show();
	}

	private void updateDefaultCalendar() {

		View defaultCalendar = findViewById(R.id.llDefaultCalendar);
		View defaultCalendarButton = findViewById(R.id.btnDefaultCalendar);
		TextView defaultCalendarParent = (TextView) findViewById(R.id.txtDefaultCalendarParent);
		TextView defaultCalendarTitle = (TextView) findViewById(R.id.txtDefaultCalendarTitle);

		String id = prefs2.getDefaultCalendarId();

		Cursor cursor = calendarManager.getCalendarById(id);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
				String parent = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
				String color = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

				defaultCalendarTitle.setText(title);
				defaultCalendarParent.setText(parent);
				defaultCalendarParent.setVisibility(View.VISIBLE);

				int c = DateTimeUtils.parseColorWithoutAlpha(color);
				// The contrast color is computed from the brightened value, not the raw calendar
				// color.
				c = DateTimeUtils.ensureMinimumBrightness(c, 65.0f);

				int contrast = getContrastColor(c);

                defaultCalendarTitle.setTextColor(contrast);
				defaultCalendarParent.setTextColor(contrast);

                Drawable colorDrawable = dataStore.createColorDrawable(color);
                defaultCalendarButton.setBackground(colorDrawable);

			} else {

				// The fallback runs at most once. calendarIndex is set to a nonzero value before
				// the recursive call, so a second empty result hides the row instead of recursing
				// forever.
				if (calendarIndex == 0) {
					calendarIndex = 5;
					// This close is needed here because the return below skips the close after the
					// if block.
					cursor.close();
					// Asks prefs2 to pick a new default id before this method runs again with it.
					prefs2.findDefaultCalendarId();
					updateDefaultCalendar();
					return;
				} else {
					defaultCalendar.setVisibility(View.GONE);
				}

			}
			cursor.close();
		}

		// Captured after the calendar color may have been applied, so releasing the touch restores
		// that color rather than the layout default.
		final Drawable background = defaultCalendarButton.getBackground();

        defaultCalendarButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press shows the orange drawable. Every other action, including move and cancel,
                // restores the captured background, and only ACTION_UP opens the selection.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_orange_5corner);
                } else {
                    v.setBackground(background);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openGoogleCalendarSelection();
                    }
                }

                // Consuming every event keeps the later events, ACTION_UP among them, coming to
                // this listener.
                return true;
            }
        });

	}

	public static int getThemeBgRes() {
		if (theme == 1) {
			return R.color.theme_profi_blue_highlighter;
		}
		if (theme == 6) {
			return R.drawable.bg_shape_royalblue_newlight_light;
		} else if (theme == 3) {
			return R.drawable.bg_shape_dark_theme_forfilter;
		} else if (theme == 4) {
			return R.drawable.bg_shape_dark_theme_forfilter;
		}
		return R.drawable.bg_shape_app_alpha;

	}

	public static int getAppMoverRes() {
        return R.drawable.app_mover_newlight;
	}

	/**
	 * Both branches return the same resource for each theme, so the result does not depend on
	 * checked.
	 */
	public static int getMenuPressedRes(boolean checked) {
		if (checked) {
			if (theme == 6) {
				return R.drawable.menu_pressed_new_light;
			} else if (theme == 1) {
				return R.drawable.menu_profi_pressed;
			} else {
				return R.drawable.menu_pressed;
			}
		} else {
			if (theme == 6) {
				return R.drawable.menu_pressed_new_light;
			} else if (theme == 1) {
				return R.drawable.menu_profi_pressed;
			} else {
				return R.drawable.menu_pressed;
			}
		}

	}

	public static int getSubtaskButtonRes2() {
        if (theme == 6) {
            return R.drawable.btnaddsubtask_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnaddsubtask_newlight_pressed;
        } else {
            return R.drawable.btn_subtasks;
        }

	}

	public static int getCorneredSelectorRes() {
        if (theme == 6) {
            return R.drawable.bg_shape_selector_cornered_newlight;
        } else if (theme == 1) {
            return R.drawable.bg_shape_selector_cornered_newlight;
        } else {
            return R.drawable.bg_shape_selector_cornered;
        }
    }

	public static int getThemeColorOrNone() {
		if (theme == 6) {
			return getTextColorDim();
		} else if (theme == 1) {
			return getTextColorDim();
		} else {
			// -1 is returned for themes other than 1 and 6.
			return -1;
		}

	}

	private void refreshIsoCalendars() {

		LinearLayout container = (LinearLayout) findViewById(R.id.llHolderIsoTimerCal);
		// The container is cleared first, so calling this again does not duplicate rows.
		container.removeAllViews();

		List<TimeRecord> calendars = new ArrayList<TimeRecord>();

		String loginEmail = prefs2.getLoginEmail();
		// Calendars are listed only when a login email is set and the calendar provider is marked
		// available. Otherwise the container stays empty.
		boolean isCloud = DateTimeUtils.isNotEmpty(loginEmail) && prefs2.isUseCalendarProvider();

		if (isCloud) {
			Cursor cursor = calendarManager.getCalendarsForAccount(loginEmail);

			readCalendars(cursor, calendars);

			for (TimeRecord calendar : calendars) {
				View view = createCalendarRow(calendar, false);
				container.addView(view);
			}
		}

	}

	private void setupReminderSound() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkReminderPlaySound);

		boolean use = prefs2.isUseSoundForReminder();
		chk.setChecked(use);

		// The sound options holder follows the checkbox, both at start and on every change.
		setReminderSoundVisible(use);

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				prefs2.setUseSoundForReminder(checked);

				setReminderSoundVisible(checked);
			}
		});

	}

	private void showOptionDialog(final String calendarId) {
        final ColorPickerDialog picker = new ColorPickerDialog(this, darkDialog);

		Callback onColorSelected = new Callback() {
			@Override
			public void onCallback(Object value) {
				int colorIndex = picker.getSelectedColor();
                saveCalendarColor(colorIndex, calendarId);
            }
        };

		picker.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the picker still saves a color, passing -1 as the index.
				saveCalendarColor(-1, calendarId);
			}
		});

		picker.buildDialog(onColorSelected);
		picker.show();

	}

	private void updateOrientationLabel(String orientation) {
		ImageView iv = (ImageView) findViewById(R.id.imgOrientation);
		TextView textView = (TextView) findViewById(R.id.txtOrientation);
		int resId;
		// Only these three exact, case-sensitive values are handled. Any other value returns
		// before either the image or the text is changed.
		if (orientation.equals("Auto")) {

			iv.setImageResource(R.drawable.orientation_auto);
			resId = R.string.Auto;
		} else if (orientation.equals("Landscape")) {
			iv.setImageResource(R.drawable.orientation_landscape);
			resId = R.string.Landscape;
		} else if (orientation.equals("Portrait")) {
			iv.setImageResource(R.drawable.orientation_portrait);
			resId = R.string.Portrait;
		} else {
			return;
		}
		textView.setText(getString(resId));
	}

	public static int getAlphaBgRes() {
        if (theme == 6) {
            return R.drawable.bg_shape_app_alpha_newlight;
        } else if (theme == 1) {
            return R.drawable.bg_shape_app_alpha_newlight;
        } else {
            return getAppBackgroundRes();
        }

	}

	public static int getHexColor(boolean b) {

		String color = "";
		if (b) {
			if (isDarkTheme()) {
				color = "f0f694";
			} else {
				color = "da4040";
			}

		} else {
			if (isDarkTheme()) {
				color = "6d6d6d";
			} else {
				color = "cccccc";
			}
		}

		// The six hex digits give an RGB value with no alpha. Subtracting 0x01000000 wraps it to
		// the opaque ARGB int. For example, 0xda4040 is 14303296, and 14303296 - 16777216 =
		// -2473920, which is 0xFFDA4040.
		int intFlash = Integer.parseInt(color, 16);

		return intFlash - 0x01000000;

	}

	public static int getCheckedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_checked_dark;
		} else {
			return R.drawable.taskevent_checked_grey;
		}
	}

	public static int getLaterButtonRes() {
        if (theme == 6) {
            return R.drawable.btnlater_newlight;
        } else if (theme == 1) {
            return R.drawable.btnlater_newlight;
        } else {
            return R.drawable.btnlater;
        }

	}

	public static int getTasksSelectorRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_selector_cornered_newlight;
		} else if (theme == 6) {
			return R.drawable.bg_shape_selector_cornered_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_selector_tasks_dark_brown;
		} else if (theme == 4) {
			return R.drawable.bg_shape_selector_tasks_dark_brown;
		}
		return R.drawable.bg_shape_selector_tasks;

	}

	public static int getTaskTextColor() {
		return getTextColorDefault();
	}

	private void setupReminderVibrate() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkReminderVibrate);
		boolean use = prefs2.isUseVibrationForReminder();
		chk.setChecked(use);

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				prefs2.setUseVibrationForReminder(checked);
			}
		});
	}

	public static int getGoalsBgRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_goals_outer_profi;
		} else if (theme == 6) {
			return R.drawable.bg_shape_goals_outer_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_black_theme_rounded;
		} else if (theme == 4) {
			return R.drawable.bg_shape_green_dark_theme_rounded;
		}
		return R.drawable.bg_shape_blue;
	}

	public static int getTextColorHex(boolean b) {
		String color;
		if (b) {
			if (isDarkTheme()) {
				color = "f0f694";
			} else {
				color = "da4040";
			}
		} else {
			if (isDarkTheme()) {
				color = "ececec";
			} else {
				if (theme == 1) {
					color = "707070";
				} else {
					color = "585858";
				}

			}
		}

		// This is the same conversion as in getHexColor. 0xececec becomes 0xFFECECEC.
		int intFlash = Integer.parseInt(color, 16);

		return intFlash - 0x01000000;

	}

	public static int getPressedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_pressed;
		} else {
			return R.drawable.taskevent_pressed_grey;

		}

	}

	public static int getLaterPressedRes() {
        if (theme == 6) {
            return R.drawable.btnlater_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnlater_newlight_pressed;
        } else {
            return R.drawable.btnlater;
        }

	}

	private static int getTopbarBgRes() {
		if (theme == 6) {
			return R.color.bg_topbar_new_light;
		} else if (theme == 1) {
			return R.color.theme_profi_main_bg;
		} else {
			return getThemeBackgroundRes();
		}

	}

	public static int getAccentColor6() {
		String color = "ff5757";

		int intFlash = Integer.parseInt(color, 16);

		// 0xff5757 is 16734039. Minus 16777216 it gives -43177, which is 0xFFFF5757 as an opaque
		// color.
		return intFlash - 0x01000000;

	}

	private void onHolidaysToggled(boolean checked) {
		// The preference is saved first, so the text and button refreshed below read the new
		// value.
		prefs2.setShowHolidays(checked);

		initHolidaysText();

		setupHolidaysButton();

		// A country is asked for only when holidays are turned on.
		if (checked) {
			showCountryPicker();
		}

	}

	private void setupRepeatReminder() {
		CheckBox checkBox = (CheckBox) findViewById(R.id.chkRepeatReminderIfNotNoticed);
		boolean on = prefs2.isRepeatReminderIfUnnoticed();
		checkBox.setChecked(on);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cBox, boolean isChecked) {

				prefs2.setRepeatReminderIfUnnoticed(isChecked);

			}
		});

		// The listener stays attached, but the option is hidden until the app has been started at
		// least 8 times.
		if (prefs2.getNumberOfStarts() < 8) {
			checkBox.setVisibility(View.GONE);
		}

	}

	private void showBackupIntervalDialog() {

		String[] backupIntervals = new String[] { getString(R.string.OFF), getString(R.string.EveryWeek),

				getString(R.string.EverySecondWeek), getString(R.string.EveryMonth) };

		final ItemsDialog dialog = new ItemsDialog(this);
		Callback onItemClicked = new Callback() {
			@Override
			public void onCallback(Object value) {
				Integer valObj = (Integer) value;
				int val = 0;
				// The callback index follows the order of backupIntervals. 0 (OFF) stays 0 days,
				// and 1, 2 and 3 map to 7, 14 and 30 days. Reordering the array changes the stored
				// interval.
				if (valObj == 1) {
					val = 7;
				} else if (valObj == 2) {
					val = 14;
				} else if (valObj == 3) {
					val = 30;
				}
				prefs2.setAutoBackupInterval(val);

				setupAutoBackupView();
				dialog.dismiss();
			}
		};

		String title = getString(R.string.AutomaticBackups);
		dialog.create(title, backupIntervals, onItemClicked).show();
	}

	private void setReminderSoundVisible(boolean show) {
		View container = findViewById(R.id.llReminderSoundHolder);
		container.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static int getTaskHeaderBgRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_taskheader_new_light;
		} else if (theme == 6) {
			return R.drawable.bg_shape_taskheader_new_light;
		} else {
			return R.drawable.bg_shape_taskheader;
		}

	}

	public static int getSelectorBgRes() {
		return R.drawable.bg_shape_selector_newlight;

	}

	public static int getUncheckedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_unchecked;
		} else
			return R.drawable.taskevent_unchecked_grey;
	}

	public static int getNowButtonRes() {
        if (theme == 6) {
            return R.drawable.btnnow_newlight;
        } else if (theme == 1) {
            return R.drawable.btnnow_newlight;
        } else {
            return R.drawable.btnnow;
        }

	}

	public static int getGhostWhiteColorRes() {
		return R.color.GhostWhite;
	}

	public static int getSubtleTextColor2() {
		int intFlash;
		if (theme == 1 || theme == 6) {
			intFlash = Integer.parseInt("888888", 16);
		} else {
			intFlash = Integer.parseInt("ececec", 16);
		}

		// Both branches give an opaque gray, for example 0x888888 becomes 0xFF888888.
		return intFlash - 0x01000000;

	}

	private void updateCloudStatus() {
		// With a valid login, cloud sync is switched on and the IsoTimer views are shown. Without
		// one, settings are reloaded only when online, and the views are hidden in both cases.
		if (prefs2.isLoginEmailValid()) {

			cloudAccountView.setText(db.getConfigValue("loginEmail"));
			cloudAccountView.setVisibility(View.VISIBLE);

			TextView lastBackupLabel = lastBackupText;
			lastBackupLabel.setVisibility(View.VISIBLE);

			long last = prefs2.getCloudSyncInterval();
			lastBackupText.setText(dataStore.formatDuration(last));

			btnStartMyDay.setVisibility(View.VISIBLE);

			prefs2.setSyncEnabled(AppSettings.SyncType.Cloud, true);
			setIsoTimerVisible(true);
		} else {
			if (calendarPermission.isInternetAvailable()) {
				reloadSettings();
			} else {
				Toast.makeText(Settings.this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT)
						.show();
			}
			setIsoTimerVisible(false);
		}

	}

	private void setupBirthdays() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkShowBirthdays);
		chk.setChecked(prefs2.isShowBirthdays());

		setupBirthdaysButton();

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				toggleWithPermission(checked, chk);

			}
		});
	}

	private void showCountryPicker() {

		CalendarProvider calProvider = new CalendarProvider(this);
		List<String> countries2 = calProvider.getCountries();
		// The dialog index is used directly into this array, so it must keep the list order.
		final String countries[] = countries2.toArray(new String[countries2.size()]);

		final ItemsDialog dialog = new ItemsDialog(this);
		Callback onItemClicked = new Callback() {
			@Override
			public void onCallback(Object value) {
				int selected = (Integer) value;

				String country = countries[selected];
				importCalendar(country, selected);
				dialog.dismiss();
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the country choice clears the checkbox and runs the off path, so
				// holidays are never left enabled without a country.
				CheckBox chk = (CheckBox) findViewById(R.id.chkShowHolidays);
				chk.setChecked(false);
				onHolidaysToggled(false);
			}
		};

		dialog.setOnCancelListener(onCancel);

		String title = getString(R.string.ChooseCountry);
		dialog.create(title, countries, onItemClicked).show();

	}

	private void setRemindersVisible(boolean show) {
		View container = findViewById(R.id.llRemindersInner);
		container.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static int getHeaderBgRes() {
		if (theme == 1) {
			return R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			return R.drawable.bg_shape_topmenu_new_light;
		} else {
			return R.drawable.bg_shape_taskheader;
		}
	}

	public static int getBulletColorRes() {
		if (!isDarkTheme()) {
			return R.color.dialog_lists_bullet_hastasks;
		} else {
			return R.color.dialog_lists_bullet_hastasks_dark;
		}
	}

	public static int getTodoPaleRes(boolean inTablet) {
		if (inTablet) {
			if (theme == 6) {
				return R.drawable.todo_newlight_pale_tablet;
			} else if (theme == 1) {
				return R.drawable.todo_newlight_pale_tablet;
			} else {
				return R.drawable.todo_pale_tablet;
			}
		} else {
			if (theme == 6) {
				return R.drawable.todo_pale_new_light;
			} else if (theme == 1) {
				return R.drawable.todo_pale_profi;
			} else {
				return R.drawable.todo_pale;
			}
		}

	}

	public static int getNowPressedRes() {
        if (theme == 6) {
            return R.drawable.btnnow_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnnow_newlight_pressed;
        } else {
            return R.drawable.btnnow;
        }

	}

	public static int getDialogHeaderRes2() {
		if (theme == 1) {
			return R.drawable.bg_shape_dialog_header_newlight;
		} else if (theme == 6) {
			return R.drawable.bg_shape_dialog_header_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_app_alpha5;
		} else if (theme == 4) {
			return R.drawable.bg_shape_app_alpha5;
		}
		return R.drawable.bg_shape_blue_theme_rounded;

	}

	public static int getDarkTextColor() {

		if (isDarkTheme())
			return Integer.parseInt("4d4d4d", 16) - 0x01000000;
		else
			return getTextColorGrey();
	}
	public static boolean themeChangedTasks;
	public static boolean themeChangedCalendar;
	public static boolean themeChangedNotes;
	public static boolean themeChangedGoals;

	String origin;
	EgoTimerDatabase database;

	// Views
	ViewGroup rootContainer;
	ViewGroup listContainer;
	CalendarViewSelector calendarSelector;
	boolean initalRun = false;
	boolean initialSetup;
	int count;

	private void onStartMyDayChanged(boolean isCheckChanged,
			CheckBox cbStartMyDayFlag) {
		// The preference is saved before the pro-feature dialog appears, so the choice is kept
		// even when that dialog shows. The view scrolls only when the option is being turned on.
		prefs2.setShowStartMyDayOn(isCheckChanged);
		setStartMyDayVisible2(isCheckChanged);
		if (isCheckChanged) {
			ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
			if (sv != null) {
				scrollToView(sv, cbStartMyDayFlag);
			}
		}

		if (isCheckChanged && dataStore.shouldMonetize(FeatureFlag.START_MY_DAY)) {
			ViewUtils.showProFeatureDialog(Settings.this,
					getString(R.string.StartMyDay), false);
		}
	}

	private void setupCheckboxesListWidgetPref() {

		CheckBox cbCheckboxesListWidget = (CheckBox) findViewById(R.id.chkShowCheckboxesListWidget);
		cbCheckboxesListWidget.setChecked(prefs2.isShowCheckboxesListWidget());

		cbCheckboxesListWidget
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCheckboxesListWidget(isChecked);
					}
				});
	}

	private void showPasswordDialog() {

		final String[] items = new String[2];
		items[0] = getString(R.string.ChangePassword);
		items[1] = getString(R.string.DeletePassword);

		ItemsDialog dialog = new ItemsDialog(this);
		final ItemsDialog finalDialog = dialog;
		dialog.create(null, items, new callbacks.ChoiceListener() {
			@Override
			public void onSelected(Object extra) {
				Integer posIndex = (Integer) extra;

				// The choice is matched by label text, so the two string resources must differ or
				// the first branch always wins.
				if (items[posIndex].equals(getString(R.string.ChangePassword))) {
					showSetPasswordDialog();
				} else if (items[posIndex].equals(getString(R.string.DeletePassword))) {
					clearDiaryPassword();
				}

				finalDialog.dismiss();
			}
		}).show();
	}

	/**
	 * Themes 1 and 6 return 0, which means no background when passed to setBackgroundResource.
	 */
	public static int getTaskHeaderDrawable() {
		int taskHeader = R.drawable.bg_shape_taskheader;

		if (theme == 1)
			taskHeader = 0;
		else if (theme == 6)
			taskHeader = 0;

		return taskHeader;
	}

	public static int getThemeBackgroundColor() {
		int themedr = Color.rgb(230, 230, 230);

		if (theme == 1) {
			themedr = Color.rgb(230, 230, 230);
		} else if (theme == 6) {
			themedr = Color.rgb(230, 230, 230);
		} else if (theme == 3) {
			themedr = Color.rgb(138, 138, 138);
		} else if (theme == 4) {
			themedr = Color.rgb(138, 138, 138);
		}

		return themedr;

	}

	/**
	 * isTableDevice selects the tablet variants. Theme 1 shares theme 6's tablet drawable but has
	 * its own phone drawable.
	 */
	public static int getPressedTodoDrawable(boolean isTableDevice) {
		int pressedTodoDrawable;

		if (isTableDevice) {
			if (theme == 6) {
				pressedTodoDrawable = R.drawable.todo_pressed_newlight_tablet;
			} else if (theme == 1) {
				pressedTodoDrawable = R.drawable.todo_pressed_newlight_tablet;
			} else {
				pressedTodoDrawable = R.drawable.todo_pressed_tablet;
			}
		} else {

			if (theme == 6) {
				pressedTodoDrawable = R.drawable.todo_pressed_new_light;
			} else if (theme == 1) {
				pressedTodoDrawable = R.drawable.todo_profi_pressedi;
			} else {
				pressedTodoDrawable = R.drawable.todo_pressed;
			}
		}

		return pressedTodoDrawable;

	}

	public static int getScheduleButtonDrawable() {
		int scheduleBtnDrawable = R.drawable.cal_white;

		if (theme == 6) {
			scheduleBtnDrawable = R.drawable.btnscheduletask_newlight;
		} else if (theme == 1) {
			scheduleBtnDrawable = R.drawable.btnscheduletask_newlight;
		}

		return scheduleBtnDrawable;
	}

	/**
	 * The result may be a drawable or a color resource id. Both can be passed to
	 * setBackgroundResource.
	 */
	public static int getSettingsBackground() {

		int bgSettings = R.drawable.bg_gradient_settings_lightblue;

		if (isSmallLayout()) {
			if (theme == 6)
				bgSettings = R.drawable.bg_gradient_settings_newlight;
			else if (theme == 1)
				bgSettings = R.drawable.bg_gradient_settings_newlight;
			else if (theme == 3) {
				bgSettings = R.color.black_theme_settings;
			} else if (theme == 4) {
				bgSettings = R.color.green_dark_theme_settings;
			}
		} else {

			if (theme == 6)
				bgSettings = R.color.WhiteYellow;
			else if (theme == 1)
				bgSettings = R.color.WhiteYellow;
			else if (theme == 3) {
				bgSettings = R.color.LightGrey;
			} else if (theme == 4) {
				bgSettings = R.color.LightGrey;
			}
		}

		return bgSettings;
	}

	public static int getThemeAccentColor2() {
		int up;

		// subtracting 0x1000000 turns the RGB value into an opaque ARGB color
		if (theme == 1 || theme == 6) {
			up = Integer.parseInt("658bf1", 16) - 16777216;
		} else if (theme == 3) {
			up = Integer.parseInt("aecef1", 16) - 16777216;
		} else if (theme == 4) {
			up = Integer.parseInt("eef1ae", 16) - 16777216;
		} else {
			return getTextColorDefault();
		}

		return up;
	}

	private void forceCloudSync() {
		int msg;
		if (deviceUtils.isOnline()) {

			// Moving the last sync stamp back 30 days means the next sync covers at least the past
			// 30 days instead of only changes since the last run.
			final String date = DateTimeUtils.addDaysToDate(
					-30,
					DateTimeUtils.getCurrentDateTime(),
					"yyyy-MM-dd HH:mm:ss");

			DateTimeUtils.logMessage("RRR ON FORCE updated date cloud sync: " + date);
			prefs2.setLastCloudSync(date);

			// If the sync was not started, no toast is shown at all.
			if (!dataStore.triggerCloudSync()) {
				return;
			}
			msg = R.string.SyncingCloud;
		} else {
			msg = R.string.NoInternetConnectionAvailable;
		}
		Toast.makeText(this, getString(msg), Toast.LENGTH_SHORT).show();

	}

	private void setupShowCompletedTasksPref() {

		CheckBox cbShowCompletedTasksInTaskList = (CheckBox) findViewById(R.id.chkShowCompletedTasksInTaskList);
		final boolean isChecked = prefs2.isShowCompletedTasksTaskView();
		cbShowCompletedTasksInTaskList.setChecked(isChecked);
		cbShowCompletedTasksInTaskList
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCompletedTasksTaskView(isChecked);
					}
				});
	}

	/**
	 * The map values are sorted, then the default code is put at index 0, so posIndex 0 always
	 * means the default and 1..n are the sorted regions.
	 */
	private void showRegionPicker(final Map<String, String> regionMap,
			final String defaultRegionCode) {

		final List<String> definedRegions = new ArrayList<>();
		for (Map.Entry<String, String> entry : regionMap.entrySet()) {
			definedRegions.add(entry.getValue());
		}
		Collections.sort(definedRegions);
		definedRegions.add(0, defaultRegionCode);
		final String[] items = definedRegions
				.toArray(new String[definedRegions.size()]);

		ItemsDialog dialog = new ItemsDialog(this);
		final ItemsDialog finalDialog = dialog;
		dialog.create(getString(R.string.ChooseRegion), items,
				new callbacks.ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						Integer posIndex = (Integer) extra;

						String code = items[posIndex];
						saveSetting(regionMap, code, posIndex,
								defaultRegionCode);

						finalDialog.dismiss();
					}
				}).show();
	}

	public static int getHeaderShadowDrawable() {

		int headerHighlight = R.drawable.gradient_header_shadow;

		return headerHighlight;

	}

	/**
	 * This returns a color resource id, not a color value, unlike the parsed-hex getters.
	 */
	public static int getThemeSecondaryColor() {
		int secondaryColor = R.color.dark_grey_settings;

		if (theme == 1) {
			secondaryColor = R.color.theme_profi_secondary;
		} else if (theme == 6) {
			secondaryColor = R.color.new_light_theme;
		} else if (theme == 3) {
			secondaryColor = R.color.GhostWhite;
		} else if (theme == 4) {
			secondaryColor = R.color.GhostWhite;
		}

		return secondaryColor;

	}

	public static int getCancelIconDrawable() {
		int d = R.drawable.cross_25;

		if (theme == 1)
			d = R.drawable.notes_cancel_small;

		return d;
	}

	public static int getButtonPressedDrawable() {

		int buttonPressedDrawable = R.drawable.cal_white;

		if (theme == 6) {
			buttonPressedDrawable = R.drawable.btnscheduletask_newlight_pressed;
		} else if (theme == 1) {
			buttonPressedDrawable = R.drawable.btnscheduletask_newlight_pressed;
		}

		return buttonPressedDrawable;
	}

	public static int getThemeTitleBackground() {
		int titleBg = R.drawable.bg_gradient_settings_lightblue;

		if (theme == 6) {
			titleBg = R.color.GhostWhite;
		} else if (theme == 1) {
			titleBg = R.color.GhostWhite;
		} else if (theme == 3) {
			titleBg = R.color.black_theme_settings;
		} else if (theme == 4) {
			titleBg = R.color.green_dark_theme_settings;
		}

		return titleBg;

	}

	/**
	 * This uses the same opaque-ARGB conversion as getThemeAccentColor2. Themes other than 1 and 6
	 * get white.
	 */
	public static int getThemeRedColor() {

		int col = Color.WHITE;

		if (theme == 6 || theme == 1) {
			col = Integer.parseInt("ea3817", 16) - 16777216;
		}

		return col;
	}

	private void openCalendar() {
		Intent i = new Intent(Settings.this, _Calendar.class);
		startActivity(i);
		// finish() takes Settings off the back stack, so Back from the calendar does not return
		// here.
		this.finish();
	}

	private void setupShowCompletedTasksListWidgetPref() {

		CheckBox cbShowCompletedTasksListWidget = (CheckBox) findViewById(R.id.chkShowCompletedTasksListWidget);
		final boolean isChecked = prefs2.isShowCompletedTasksListWidget();
		cbShowCompletedTasksListWidget.setChecked(isChecked);
		cbShowCompletedTasksListWidget
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCompletedTasksListWidget(isChecked);
					}
				});
	}

	private void showAddCalendarDialog() {
		final TextInputDialog dialog = new TextInputDialog(this, accountId);
		dialog.showDialog(this.getString(R.string.EnterCalendarTitle), null,
				new callbacks.ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						String name = (String) extra;

						// An empty name leaves the dialog open so the user can type again.
						if (DateTimeUtils.isNotEmpty(name)) {
							dialog.closeDialog();
							showOptionDialog(name);
						}
					}
				}, null);

		dialog.show();
	}

	/**
	 * The static theme is assigned first because setupWidgetSettings, getTopbarBgRes and
	 * setupSettingsViews below read it through the static getters. Themes 6 and 1 get fontSize 11
	 * and every other theme gets 12.
	 */
	private void setTheme2(int _theme) {
		theme = _theme;
		prefs2.setIntTheme(_theme);

		fontSize = 12;
		if ((theme == 6) || (theme == 1))
			fontSize = 11;

		final boolean isNightMode = DateTimeUtils
				.isNightMode(this);
		// In night mode this records whether the user left the black theme (3). Outside night mode
		// it records whether the user picked it.
		if (isNightMode) {
			if (_theme != 3)
				prefs2.setWasBlackThemeDisabled(true);
			else
				prefs2.setWasBlackThemeDisabled(false);
		} else {
			if (_theme == 3)
				prefs2.setWasBlackThemeEnabled(true);
			else
				prefs2.setWasBlackThemeEnabled(false);
		}

		setupWidgetSettings();

		mainLayout.setBackgroundResource(getTopbarBgRes());

		// The flags are static, so the task, calendar, notes and goals screens can tell that their
		// views were built with the old theme.
		themeChangedTasks = true;
		themeChangedCalendar = true;
		themeChangedNotes = true;
		themeChangedGoals = true;
		getThemeRedColor();

		prefs2.setIntEditTheme(fontSize);

		setupSettingsViews();
	}

	/**
	 * Unknown themes return 0, which clears the background.
	 */
	public static int getThemeHighlightDrawable() {
		int w = 0;

		if (theme == 1) {
			w = R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_newlight_rounded_solid;
		} else if (theme == 3) {
			w = R.drawable.bg_shape_black_theme_rounded_dark;
		} else if (theme == 4) {
			w = R.drawable.bg_shape_green_dark_theme_rounded_dark;
		}

		return w;
	}

	/**
	 * The default -1 is 0xFFFFFFFF, opaque white, for themes other than 6 and 1.
	 */
	public static int getThemeBorderColor2() {

		int up = -1;

		if (theme == 6) {
			up = Integer.parseInt("ea3817", 16) - 16777216;
		} else if (theme == 1) {
			up = Integer.parseInt("b0b0b0", 16) - 16777216;
		}

		return up;
	}

	/**
	 * This depends on fontSize rather than theme. setTheme2 sets fontSize to 12 for every theme
	 * except 1 and 6.
	 */
	public static int getEditTextBackgroundDrawable() {
		int w = R.drawable.bg_shape_edittext_grey;

		if (fontSize == 12) {
			w = R.drawable.bg_shape_taskheader_rounded;
		}

		return w;

	}

	private void readIntentExtras() {
		origin = getIntent().hasExtra("origin") ? getIntent().getExtras()
				.getString("origin") : "";
		// Only the presence of the "initalSetup" key counts, not its value. A missing "origin"
		// extra gives an empty string.
		finishing = getIntent().hasExtra("initalSetup");
	}

	/**
	 * Themes 1 and 6 give a color resource id. Other themes get getThemeSecondaryColor, which is
	 * also a resource id.
	 */
	public static int getThemeGreyColor2() {
		int up;
		if (theme == 1) {
			up = R.color.Grey50Percent;
		} else if (theme == 6) {
			up = R.color.Grey50Percent;
		} else {
			return getThemeSecondaryColor();
		}

		return up;
	}

	/**
	 * The default -1 is opaque white for themes other than 6 and 1.
	 */
	public static int getThemeDarkGreyColor() {
		int col = -1;

		if (theme == 6 || theme == 1) {
			col = Integer.parseInt("666666", 16) - 16777216;
		}

		return col;
	}

	/**
	 * Only IOException and IllegalArgumentException are caught. Other runtime errors from the
	 * player propagate.
	 */
	private void playSound(int soundIndex) {
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			player.setDataSource(this, dataStore.getAlarmSoundUri(soundIndex, ""));
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			player.release();
		}
	}

	private void setupShowHolidaysPref() {
		CheckBox cbShowHolidays = (CheckBox) findViewById(R.id.chkShowHolidays);
		cbShowHolidays.setChecked(prefs2.isShowHolidays());
		initHolidaysText();
		cbShowHolidays
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onHolidaysToggled(isChecked);
					}
				});
	}

	private void showDeleteCalendarDialog(final long calendarId,
			String calendarName) {
		final PosNegDialog dialog = new PosNegDialog(this,
				ViewUtils.getWindowWidth(this));
		dialog.create(getString(R.string.QuestionDeleteCalendar), calendarName,
				new callbacks.ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						deleteCalendar(calendarId);
						reloadCalendars();
						refreshCalendarList();
						dialog.dismiss();
					}
				}, new callbacks.ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	private void initUiQuick() {
		initCalendarViews();
		initAccountViews();
		initSyncViews();
		initWidgetViews();
	}

	public static int getThemeGradientDrawable() {
		int w = R.drawable.bg_shape_blue_theme_rounded;

		if (theme == 1) {
			w = R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			w = R.drawable.gradient_theme_newlight;
		} else if (theme == 3) {
			w = R.drawable.gradient_app_alpha5;
		} else if (theme == 4) {
			w = R.drawable.gradient_app_alpha5;
		}

		return w;
	}

	/**
	 * The fallback -65536 is 0xFFFF0000, opaque red.
	 */
	public static int getThemeWarningColor() {
		int col;

		if (theme == 3) {
			col = Integer.parseInt("ff0303", 16) - 16777216;
		} else if (theme == 4) {
			col = Integer.parseInt("ef9d2b", 16) - 16777216;
		} else if (theme == 6 || theme == 1) {
			col = Integer.parseInt("ed5236", 16) - 16777216;
		} else {
			col = -65536;
		}

		return col;
	}

	public static int getEditTextWhiteDrawable() {
		int w = R.drawable.bg_shape_edittext_grey;

		if (theme == 12) {
			w = R.drawable.bg_shape_white_5corner;
		}

		return w;
	}

	/**
	 * Each value is hours or minutes times 60,000 ms. For example, "1d" is 24 × 3,600,000 =
	 * 86,400,000. Any unknown string falls back to one hour.
	 */
	private long getIntervalMillis(String interval) {
		if (interval.equals("1d")) {
			return 86400000L;
		}
		if (interval.equals("5h")) {
			return 18000000L;
		}
		if (interval.equals("3h")) {
			return 10800000L;
		}
		if (interval.equals("2h")) {
			return 7200000L;
		}
		if (interval.equals("1h")) {
			return 3600000L;
		}
		if (interval.equals("30min")) {
			return 1800000L;
		}
		if (interval.equals("15min")) {
			return 900000L;
		}
		if (interval.equals("10min")) {
			return 600000L;
		}
		if (interval.equals("5min")) {
			return 300000L;
		}
		return 3600000L;
	}

	/**
	 * The fallback -65536 is opaque red.
	 */
	public static int getThemeLightRedColor() {
		int col;

		if (theme == 6) {
			col = Integer.parseInt("f17b65", 16) - 16777216;
		} else if (theme == 1) {
			col = Integer.parseInt("f57e4a", 16) - 16777216;
		} else {
			col = -65536;
		}

		return col;
	}

	/**
	 * Handler() binds to the calling thread's looper, so this must run on a looper thread such as
	 * the UI thread. The stop is scheduled even when preparing failed. That is why stop() sits in
	 * its own try, since stopping an unprepared player throws.
	 */
	private void playSoundForSeconds(Uri uri, int seconds) {
		if (uri != null) {
			final MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(this, uri);
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						player.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					player.release();
				}
			}, seconds * 1000);
		}
	}

	private void setupShowQuickAdderPref() {
		CheckBox cbShowQuickAdder = (CheckBox) findViewById(R.id.chkShowQuickAdder);
		cbShowQuickAdder.setChecked(prefs2.isShowQuickAdder());
		boolean showQuickAdder = prefs2.isShowQuickAdder();
		// The options start hidden and are shown only when the saved preference is on. Afterwards
		// the listener keeps them in step with the checkbox.
		showAddTaskNotification(false);
		if (showQuickAdder) {
			showAddTaskNotification(true);
		}
		cbShowQuickAdder
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowQuickAdder(isChecked);
						showAddTaskNotification(isChecked);
					}
				});
	}

	private void showEndHourPicker() {
		// posIndex 0..6 matches 18h..24h, and both the label and the index are passed on.
		final String[] items = { "18h", "19h", "20h", "21h", "22h", "23h", "24h" };

		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.EndHour), items, new callbacks.ChoiceListener() {
			@Override
			public void onSelected(Object extra) {
				Integer posIndex = (Integer) extra;
				setDailyEndHour(items[posIndex], posIndex);
				dialog.dismiss();
			}
		}).show();
	}

	private void fillCalendarList(List<TimeRecord> calendars,
			boolean hideGroupCalendars, LinearLayout layout) {
		List<AccountKey> accounts = new ArrayList<>();
		for (TimeRecord calendar : calendars) {
			// The first pass collects each distinct account once, in the order it first appears
			// among the calendars.
			if (!AccountKey.containsKey(accounts, calendar)) {
				accounts.add(new AccountKey(calendar.first,
						calendar.second));
			}
		}
		for (AccountKey account : accounts) {
			View header = createAccountView(account);
			// Resource id 0 removes any background from the header.
			header.setBackgroundResource(0);
			layout.addView(header);
			for (TimeRecord calendar : calendars) {
				// A null third (calendar name) becomes empty so the endsWith check below cannot throw. The
				// object in the list is changed in place.
				calendar.third = DateTimeUtils.nullToEmpty(calendar.third);
				// shared Google group calendars are left out when hideGroupCalendars is set
				if (AccountKey.matches(account, calendar)
						&& (!hideGroupCalendars || !calendar.third
								.endsWith("group.v.calendar.google.com"))) {
					layout.addView(createCalendarRow(calendar, true));
				}
			}
		}
	}

	public static int getRoundedBackgroundDrawable() {
		int w = R.drawable.bg_shape_app_alpha5;

		if (theme == 1) {
			w = R.drawable.bg_shape_new_light_theme_rounded;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_new_light_theme_rounded;
		}

		return w;
	}

	/**
	 * -1 is opaque white for the dark themes 3 and 4.
	 */
	public static int getThemeGreyTextColor() {
		if (theme == 3) {
			return -1;
		}
		if (theme == 4) {
			return -1;
		}
		if (theme == 1 || theme == 6) {
			return Integer.parseInt("797979", 16) - 16777216;
		}
		return getSecondaryTextColor4();
	}

	public static int getEditTextUnderlineDrawable() {
		if (theme == 3) {
			return R.drawable.edittext_underline_black;
		}
		if (theme == 6) {
			return R.drawable.edittext_underline_newlight;
		}
		if (theme == 1) {
			return R.drawable.edittext_underline_newlight;
		}
		return getEditTextWhiteDrawable();
	}

	public static int getParentLayoutDrawable() {
		int w = R.drawable.bg_shape_app_llparent_blue;

		if (theme == 1) {
			w = R.drawable.bg_shape_app_llaction_blue;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_app_llaction_blue;
		} else if (theme == 3) {
			w = R.drawable.bg_shape_app_llparent_black;
		} else if (theme == 4) {
			w = R.drawable.bg_shape_app_llparent_green_dark;
		}

		return w;
	}

	public static int getThinBorderDrawable() {
		int thinBorder = R.drawable.bg_shape_theme_grey_thinborder;

		if (theme == 1) {
			thinBorder = R.drawable.bg_shape_theme_profi_thinborder;
		} else if (theme == 6) {
			thinBorder = R.drawable.bg_shape_theme_newlight_thinborder;
		}

		return thinBorder;
	}

    String pendingValue;
    TextView extraLabel;

    public static int getThemeColor2() {
        // Subtracting 16777216 (2^24) sets the alpha byte to 0xFF: 0x8f8f8f is 9408399, and
        // 9408399 - 16777216 = -7368817, which is 0xFF8F8F8F as an int. Only themes 6 and 1 get
        // this grey; every other theme gets white.
        if ((theme == 6) || (theme == 1)) {
            // opaque #8f8f8f
            return Integer.parseInt("8f8f8f", 16) - 16777216;
        } else {
            return Color.WHITE;
        }

    }

	/**
	 * This checks contacts permission. When it is missing, openBirthdays runs from the rationale
	 * callback, which ignores its result object.
	 */
	public void ensureCalendarAccess() {
        if (!PermissionHelper.hasContactsPermission(this)) {
            PermissionHelper.showContactsRationale(this, new Callback() {
                @Override
                public void onResult(Object result) {
                    openBirthdays();
                }
            }, null);
        } else {
            openBirthdays();
        }
	}

    /**
     * Returns true only when calendar permission is already held. Otherwise it starts the request
     * and returns false at once; the outcome arrives later through the two callbacks.
     */
    private Boolean checkCalendarPermission() {
        if (PermissionHelper.hasCalendarPermission(this)) {
            return true;
        }
        PermissionHelper.requestPermission(this, DeviceUtils.isMarshmallowOrNewer() ? 4401 : 4407, new Callback() {
            @Override
            public void onResult(Object result) {
                // On grant, the calendar provider is switched on and the whole screen is rebuilt
                // on the Calendar section.
                prefs2.setUseCalendarProvider(true);
                loadSettings(SettingsSection.Calendar);
            }
        }, new Callback() {
            @Override
            public void onResult(Object result) {
                // On denial, the decline is recorded and the provider is switched off. Nothing is
                // reloaded.
                prefs2.setWasCalendarPermissionDeclined(true);
                prefs2.setUseCalendarProvider(false);
            }
        });
        return false;
    }

    boolean mondayStart = false;
    boolean includeAssignTime = false;

    boolean includeEliminate = false;

    private void initReminderCheckbox() {
        CheckBox chkHideReminders = (CheckBox) findViewById(R.id.chkShowReminders);
        boolean reminders = prefs2.isEnableReminders();
        chkHideReminders.setChecked(reminders);
        setRemindersVisible(reminders);
        chkHideReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                prefs2.setEnableReminders(isChecked);
                setRemindersVisible(isChecked);
            }
        });
    }

    public static boolean settingsFlag;
    public static boolean featureEnabled;

    private void showStartHourDialog() {
        final String[] items = {"0h", "1h", "2h", "3h", "4h", "5h", "6h",
                "7h", "8h", "9h", "10h", "11h"};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.StartHour), items, new Callback() {
            @Override
            public void onResult(Object result) {
                // The dialog result must be an Integer index into items. The index equals the
                // hour, so picking "7h" passes ("7h", 7).
                Integer i = (Integer) result;
                setDailyStartHour(items[i], i);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Calendars of the login account come first, then those from queryCalendars(true), all in one
     * list. An empty login skips the account query.
     */
    public List<TimeRecord> getCalendarList(boolean activeOnly) {
        ArrayList<TimeRecord> out = new ArrayList<TimeRecord>();
        String login = prefs2.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(login)) {
            readCalendars(calendarManager.queryCalendarsForAccount(login), out);
        }
        readCalendars(calendarManager.queryCalendars(true), out);
        return out;
    }

	public void setShowStartMyDayWe(boolean booleanExtra) {

		// This writes straight to "MyPrefs" and skips prefs2, so the key name must match whatever
		// reads it. commit() writes synchronously.
		SharedPreferences myPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean("ShowStartMyDay_We", booleanExtra);
		prefsEditor.commit();
	}

	public void resetThemeBackgrounds() {
		theme1Panel.setBackgroundResource(R.color.Grey20Percent);

		theme2Panel.setBackgroundResource(R.color.Grey20Percent);

		theme3Panel.setBackgroundResource(R.color.Grey20Percent);


	}

	public void setTimerSound(int value) {
        SharedPreferences myPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putInt("Timer_Sound", value);
        prefsEditor.commit();
    }


    /**
     * Must run after setContentView; until then every view field is null. calendarChooser reports
     * changes to the active views by refreshing the start-with label.
     */
    public void findViews() {
        mainLayout = (View) findViewById(R.id.mainll1);
        mainLayout.setBackgroundResource(getTopbarBgRes());

        ViewGroup llContainer = (ViewGroup) findViewById(R.id.llContainerChooseCalendarViews);
        calendarChooser = new CalendarViewSelector(this, llContainer, prefs2, new Callback() {
            @Override
            public void onResult(Object result) {
                updateCalendarStartWith();
            }
        });


        startMyDayCheck = (CheckBox) findViewById(R.id.chkStartMyDayReminder);
        startMyDayReminderView = (TextView) findViewById(R.id.btnStartMyDayReminder);

        timeFormatButton = (TextView) findViewById(R.id.btnTimeFormat);

        lastBackupText = (TextView) findViewById(R.id.btnFreqSyncCloud);

        autoSyncCheck = (CheckBox) findViewById(R.id.chkAutoSyncCloud);

        includeAssignTimeCheck = (CheckBox) findViewById(R.id.chkIncludeAssignTime);
        includeEliminateCheck = (CheckBox) findViewById(R.id.chkIncludeEliminate);
        theme1Panel = (View) findViewById(R.id.llTheme1);
        theme2Panel = (View) findViewById(R.id.llTheme2);
        theme3Panel = (View) findViewById(R.id.llTheme3);
        radioButton = (RadioButton) findViewById(R.id.radioModeSimple);
        normalModeRadio = (RadioButton) findViewById(R.id.radioModeNormal);
        calendarStartWithView = (TextView) findViewById(R.id.btnCalendarStartWith);
        btnStartMyDay = (TextView) findViewById(R.id.btnSyncNowCloud);
        cloudAccountView = (TextView) findViewById(R.id.txtCloudAccount);

        firstDayView = (TextView) findViewById(R.id.txtSu);
        mondayView = (TextView) findViewById(R.id.txtMo);
        thirdDayView = (TextView) findViewById(R.id.txtTu);
        fourthDayView = (TextView) findViewById(R.id.txtWe);
        fifthDayView = (TextView) findViewById(R.id.txtTh);
        fridayView = (TextView) findViewById(R.id.txtFr);
        saturdayView = (TextView) findViewById(R.id.txtSa);

        autoBackupView = (TextView) findViewById(R.id.btnAutoBackup);
        monthFontSizeView = (TextView) findViewById(R.id.btnFontSizeMonthly);

        weekFontSizeView = (TextView) findViewById(R.id.btnFontSizeWeekly);
        dailyLabel = (TextView) findViewById(R.id.btnFontSizeDaily);
        taskCategoryFontSizeView = (TextView) findViewById(R.id.btnFontSizeTaskCategory);
        taskFontSizeView = (TextView) findViewById(R.id.btnFontSizeTask);
        chkUseDiaryPassword = (CheckBox) findViewById(R.id.chkUsePasswordDiary);
        androidWearCheck = (CheckBox) findViewById(R.id.chkEnableAndroidWear);


    }

	public void initIncludeAssignTime() {
		includeAssignTimeCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (includeAssignTimeCheck.isChecked()) {
                    // Checking a monetized feature reverts the box and opens the upsell. It
                    // returns before saving, so the stored value stays false. Unchecking is always
                    // saved.
                    if (dataStore.shouldMonetize(FeatureFlag.INCLUDE_ASSIGN_TIME)) {
						includeAssignTimeCheck.setChecked(false);
                        includeAssignTime = false;
                        dataStore.openFreemium();
                        return;
					} else {
						includeAssignTime = true;
					}
				} else {
					includeAssignTime = false;
				}
                prefs2.setIncludeAssignTime(includeAssignTime);
			}
		});
	}

	public void initIncludeEliminate() {
		includeEliminateCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (includeEliminateCheck.isChecked()) {
					includeEliminate = true;
				} else {
					includeEliminate = false;
				}
                prefs2.setIncludeEliminate(includeEliminate);
			}
		});
	}

	public void initModeRadios() {

        // Any mode other than "SIMPLE", including an unknown one, shows the normal mode as
        // selected.
        if (prefs2.getMode().equals("EXTENDED")) {
        	
    		normalModeRadio.setChecked(true);
    		radioButton.setChecked(false);
    	} else if (prefs2.getMode().equals("SIMPLE")) {
    		normalModeRadio.setChecked(false);
    		radioButton.setChecked(true);
    	} else {
    		normalModeRadio.setChecked(true);
    		radioButton.setChecked(false);
    	}

		radioButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
                prefs2.setMode("SIMPLE");
				normalModeRadio.setChecked(false);
				radioButton.setChecked(true);
				// The start-app radios are rebuilt after every mode change.
				initStartAppRadios();
			}

		});

		normalModeRadio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
                prefs2.setMode("EXTENDED");
				normalModeRadio.setChecked(true);
				radioButton.setChecked(false);
				initStartAppRadios();
			}

		});
	}

	/**
	 * Fields are loaded from prefs2 before the listeners are attached. setChecked does not fire
	 * OnClickListener, so this setup never writes back.
	 */
	public void initCheckboxes() {
        includeAssignTime = prefs2.isIncludeAssignTime();
        includeEliminate = prefs2.isIncludeEliminate();
		if (includeAssignTime) {
			includeAssignTimeCheck.setChecked(true);
		} else {
			includeAssignTimeCheck.setChecked(false);
		}

		if (includeEliminate) {
			includeEliminateCheck.setChecked(true);
		} else {
			includeEliminateCheck.setChecked(false);
		}
		initIncludeAssignTime();
		initIncludeEliminate();

	}

	public void updateCalendarStartWith() {
		final String startWith = prefs2.getStartCalendarWithView();

		// An unrecognised stored value leaves the label text unchanged.
		if (startWith.equals("monthly")) {
			calendarStartWithView.setText(getString(R.string.Month));
		} else if (startWith.equals("weekly")) {
			calendarStartWithView.setText(getString(R.string.Week));
		} else if (startWith.equals("daily")) {
			calendarStartWithView.setText(getString(R.string.Day));
		} else if (startWith.equals("agenda")) {
			calendarStartWithView.setText(getString(R.string.Agenda));
		}

		calendarStartWithView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				String startWith = prefs2.getStartCalendarWithView();


                // This assigns statics shared with CalendarController. They are refreshed from
                // prefs2 each time, before nextViewType is called.
                CalendarController.visibleViewTypes = CalendarViewSelector.getActiveViewTypes(prefs2);
                CalendarController.visibleViewCount = CalendarController.visibleViewTypes.size();

                PanelViewType pvt = null;
                PanelViewType currentpvt = null;

                // The stored view is first mapped one step ahead in the
                // month→week→day→agenda→month cycle, and that is passed to nextViewType. For
                // example, "monthly" becomes Week before the lookup.
                if (startWith.equals("monthly")) {
                    currentpvt = PanelViewType.Week;
                } else if (startWith.equals("weekly")) {
                    currentpvt = PanelViewType.Day;
                } else if (startWith.equals("daily")) {
                    currentpvt = PanelViewType.Agenda;
                } else if (startWith.equals("agenda")) {
                    currentpvt = PanelViewType.Month;
                }
                if (currentpvt != null) {
                    pvt = CalendarController.nextViewType(currentpvt, CalendarController.SwipeDirection.RIGHT);
                }

				// Only one of the four types is saved. If pvt is null, nothing is stored, but
				// bindViews still runs.
				if (pvt == PanelViewType.Week) {
					calendarStartWithView.setText(getString(R.string.Week));
                    prefs2.setStartCalendarWithView("weekly");
				} else if (pvt == PanelViewType.Day) {
					calendarStartWithView.setText(getString(R.string.Day));
                    prefs2.setStartCalendarWithView("daily");
				} else if (pvt == PanelViewType.Agenda) {
					calendarStartWithView.setText(getString(R.string.Agenda));
                    prefs2.setStartCalendarWithView("agenda");
				} else if (pvt == PanelViewType.Month) {
					calendarStartWithView.setText(getString(R.string.Month));
                    prefs2.setStartCalendarWithView("monthly");
				}

				calendarChooser.bindViews(false);
			}
		});

		// Returning false lets the click listener still fire. Any action other than ACTION_DOWN,
		// including a move, restores the normal background.
		calendarStartWithView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

	public void showStartMyDayDialog() {
		showDialog(113);

	}

	View theme1Panel, theme2Panel, theme3Panel;
	TextView calendarStartWithView;

	TextView weekFontSizeView;

	/**
	 * Also assigns calendarStartWeekButton, so this must run before initCalendarStartWeekView. A
	 * value other than "Mo" or "Su" shows Sunday and leaves mondayStart unchanged.
	 */
	public void updateStartWeek() {

		calendarStartWeekButton = (TextView) findViewById(R.id.btnCalendarStartWeek);

		String mSu = getString(R.string.Sunday);
        String startWeek = prefs2.getStartWeekWith();
		if (startWeek.equals("Mo")) {
			mSu = getString(R.string.Monday);
			mondayStart = true;
		} else if (startWeek.equals("Su")) {
			mSu = getString(R.string.Sunday);
			mondayStart = false;
		}
		calendarStartWeekButton.setText(mSu);

	}

	public void initStartMyDayReminderView() {

		startMyDayReminderView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showStartMyDayDialog();
			}
		});

		startMyDayReminderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

	public void initCalendarStartWeekView() {
		calendarStartWeekButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				changed = true;

				if (mondayStart) {
					mondayStart = false;

				} else {
					mondayStart = true;

				}
                // Persisted through dataStore. updateStartWeek then re-reads prefs2 and resets
                // both mondayStart and the label from what is stored there.
                dataStore.setWeekStartsOnMonday(mondayStart);

                updateStartWeek();
                // Once finishing is set, the weekday labels and calendar section are not
                // refreshed.
                if (!finishing) {
                    setupWeekdayLabels();
                    calendarSection.setVisibility(View.VISIBLE);
                }
            }
		});
		calendarStartWeekButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

	CheckBox startMyDayCheck;

	CheckBox includeAssignTimeCheck;

	CheckBox includeEliminateCheck;

	public void initStartMyDayCheck() {

		startMyDayCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (startMyDayCheck.isChecked()) {
                    prefs2.setShowStartMyDayReminder(true);
					startMyDayReminderView.setVisibility(View.VISIBLE);
				} else {
                    prefs2.setShowStartMyDayReminder(false);
					startMyDayReminderView.setVisibility(View.GONE);

				}
				// The reminder flag is saved first, so sendNewWeekReport runs with the new
				// setting.
				saveCurrentValue();
                dataStore.sendNewWeekReport();

			}
		});
	}

	public void loadStartMyDayReminder() {

        if (prefs2.isShowStartMyDayReminder()) {
			startMyDayReminderView.setVisibility(View.VISIBLE);
            pickedTimeText = prefs2.getReminderTimeForStartMyDay();
			// A null text leaves the picker values and the checkbox as they were.
			if (pickedTimeText != null) {
				startMyDayReminderView.setText(pickedTimeText);
				// The text must be "HH:mm": "07:30" gives hour 7 and minute 30. Non-numeric parts,
				// or empty text, fall back to 7:00.
				if (pickedTimeText.length() > 0) {
					startMyDayCheck.setChecked(true);

					try {
						pickerHour = Integer.parseInt(pickedTimeText
								.substring(0, 2));
						pickerMinute = Integer.parseInt(pickedTimeText
								.substring(3, 5));
					} catch (NumberFormatException nfe) {
						pickerHour = 7;
						pickerMinute = 0;
					}
				} else {
					pickerHour = 7;
					pickerMinute = 0;
				}
			}
		} else {
			// The reminder view is hidden here. Reminder options and listeners are still wired
			// below in both branches.
			startMyDayCheck.setChecked(false);
			startMyDayReminderView.setVisibility(View.GONE);
		}

		initStartMyDayCheck();
		initStartMyDayReminderView();
	}

	public void openCategories() {
		Intent i = new Intent(Settings.this, Categories.class);
		startActivity(i);
	}

    /**
     * readIntentExtras may set finishing. In that case the layout is never inflated, and only
     * initOnStartLayout runs.
     */
    public void loadSettings(SettingsSection section) {
        darkDialog = prefs2.isUseCalendarProvider();
        readIntentExtras();
        if (finishing) {
            initOnStartLayout();
            return;
        }
		// Must precede findViews and every init call, which look up views in this layout.
		setContentView(R.layout.settings);

        applyHolderMargins();

        setupTitle();
        refreshSettings();
        findViews();

		featureEnabled = dataStore.isFeatureEnabled(0);

        // theme and fontSize are statics read by other code, such as getThemeColor2. They are set
        // here before the views that depend on them are initialised.
        theme = prefs2.getIntTheme();
        fontSize = prefs2.getIntEditTheme();


        initUiQuick();

        initViewsC();


        initViewsA();

        initViewsB();

        reloadPrefs();

        initSecondaryViews();

        initLayout();

        setupSettingsViews();

        showSection(section);


        // The sync action overrides the section passed in, because it is shown after
        // showSection(section).
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("com.selnevik.egoTimer.ACTION_SYNC_SETTINGS")) {
                showSection(SettingsSection.Sync);
            }
        }
	}

    public void initTimeFormatButton() {
        String now = DateTimeUtils.formatCurrentTime("HH:mm", false);
        // With AM/PM on, the current time is converted from "HH:mm", e.g. "14:05" to its AM/PM
        // form. Otherwise the 24-hour text is shown.
        String text = prefs2.isAmPm() ? DateTimeUtils.convertToAmPm(now) : DateTimeUtils.formatCurrentTime("HH:mm", false);
        timeFormatButton.setText(text);
        timeFormatButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                changed = true;
                toggleTimeFormat();
            }
        });
        timeFormatButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_orange_w);
                } else {
                    v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
                }
                return false;
            }
        });
    }

    public void toggleTimeFormat() {
        String now = DateTimeUtils.formatCurrentTime("HH:mm", false);
        String text;
        // isAmPm() is read before the write, so each call flips the setting. The new value goes
        // directly to the "isAMPM" key in "MyPrefs".
        if (prefs2.isAmPm()) {
            text = DateTimeUtils.formatCurrentTime("HH:mm", false);
            SharedPreferences.Editor prefsEditor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            prefsEditor.putBoolean("isAMPM", false);
            prefsEditor.commit();
        } else {
            text = DateTimeUtils.convertToAmPm(now);
            SharedPreferences.Editor prefsEditor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            prefsEditor.putBoolean("isAMPM", true);
            prefsEditor.commit();
        }
        timeFormatButton.setText(text);
    }
	EgoTimerDatabase db;
	AppController controller;
	AppConfig appConfig;

	public static int currentTheme = 6;
	public static boolean needsReload;

    TextView firstLabel;
    TextView secondLabel;
	public static boolean darkTheme;
    ViewGroup accountsHolder;
    CalendarStore calendarStore;

    boolean isLeaving;
    boolean subMenuOpen;
    boolean selectingGoogleCalendar;
    int defaultReminder;

	public void setupThemeButtons() {
        View theme1Inner = findViewById(R.id.llTheme1Inner);
        theme1Inner.setBackgroundResource(getThemeBackgroundColorForTheme(1, darkTheme));

        View theme2Inner = findViewById(R.id.llTheme2Inner);
        theme2Inner.setBackgroundResource(getThemeBackgroundColorForTheme(4, darkTheme));

        View theme3Inner = findViewById(R.id.llTheme3Inner);
        theme3Inner.setBackgroundResource(getThemeBackgroundColorForTheme(3, darkTheme));



        TextView txt_06 = (TextView) findViewById(R.id.txtTheme1);
        TextView txt_07 = (TextView) findViewById(R.id.txtTheme2);
        TextView txt_08 = (TextView) findViewById(R.id.txtTheme3);

        txt_06.setTextColor(getPickerColor(1, darkTheme));
        txt_07.setTextColor(getPickerColor(4, darkTheme));
        txt_08.setTextColor(getPickerColor(3, darkTheme));



        // Only themes 1, 4 and 3 have a button. Any other stored theme, including the field's
        // default of 6, leaves all three unhighlighted.
        currentTheme = prefs.getIntTheme();
		if (currentTheme == 1) {
			resetThemeBackgrounds();
			theme1Panel.setBackgroundResource(R.color.OrangeRed);

		} else if (currentTheme == 4) {
			resetThemeBackgrounds();
			theme2Panel.setBackgroundResource(R.color.OrangeRed);
		} else if (currentTheme == 3) {
			resetThemeBackgrounds();
			theme3Panel.setBackgroundResource(R.color.OrangeRed);
		}


		// Each button clears the other highlights before marking itself, so only one button ever
		// shows OrangeRed.
		theme1Panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				theme1Panel.setBackgroundResource(R.color.OrangeRed);
				setTheme2(1);

			}
		});
		theme2Panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				theme2Panel.setBackgroundResource(R.color.OrangeRed);
				setTheme2(4);
			}
		});

		theme3Panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				theme3Panel.setBackgroundResource(R.color.OrangeRed);
				setTheme2(3);
			}
		});
	}

    /**
     * The suffix shows the account kind. Accounts that are neither local nor Google show the bare
     * name.
     */
    public View createAccountView(AccountKey account) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        final View layout = mLayoutInflater.inflate(R.layout.select_google_calendars_row_account, null);

        TextView accountName = (TextView) layout.findViewById(R.id.txtTitle);
        accountName.setTextColor(getPrimaryColor());

        String name = account.name;
        if (account.isLocal()) {
            String local = getString(R.string.account_name);
            name += " (" + local + ")";
        } else if (account.isGoogle()) {
            name += " (Google)";
        }
        accountName.setText(name);
        return layout;
    }


	/**
	 * This writes synchronously to "MyPrefs" and then labels the hour, e.g. 7 becomes "7h".
	 * txtDailyHoursStart must already be bound.
	 */
	public void setDailyHoursStart(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("DailyHoursStart", i);
		myEditor.commit();
		txtDailyHoursStart.setText(Integer.toString(i) + "h");
	}

	TextView                         txtDailyHoursStart;

	TextView                         txtDailyHoursEnd;

	public final String[] syncIntervalLabels = {"5min", "10min", "15min", "30min", "1h", "2h", "3h", "5h", "1d"};
    public final String[] cloudSyncIntervalLabels = syncIntervalLabels;


	/**
	 * This matches setDailyHoursStart but uses the "DailyHoursEnd" key and txtDailyHoursEnd.
	 */
	public void setDailyHoursEnd(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("DailyHoursEnd", i);
		myEditor.commit();
		txtDailyHoursEnd.setText(Integer.toString(i) + "h");

	}

	TextView txtCloudSyncInterval;

	/**
	 * The label list depends on the account type, and the chosen label is parsed back into
	 * milliseconds. Only "Cloud" updates its label and stored interval. Other types only close the
	 * dialog.
	 */
	public void showSyncIntervalPicker(final String accountType) {
        final ItemsDialog dialog = new ItemsDialog(this);
        String header = getString(R.string.SetAutoSyncInterval);
        final String[] items = (accountType.equals("Cloud")) ? cloudSyncIntervalLabels : syncIntervalLabels;
        dialog.create(header, items, new Callback() {
            @Override
            public void onResult(Object o) {
                int itemPos = (Integer) o;
                String oo = items[itemPos];
                String syncInterval = oo.toString();

                long millis =  getIntervalMillis(syncInterval);
                boolean isCloud = accountType.equals("Cloud");
                if (isCloud) {
                    lastBackupText.setText(syncInterval);
                    prefs.setSyncInterval("Cloud", millis);
                }
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This is the return from account setup. The scroll is posted so it runs after the
        // refreshed account rows are laid out; scrolling at once would stop short of the bottom.
        if (requestCode == 41) {
            updateAccountViews();
            if (accountsHolder != null) {
                accountsHolder.setVisibility(View.VISIBLE);
            }
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else if (requestCode == 50) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String calendarId = extras.getString("googleCalendarID");
                    // A returned calendar ID is applied only while a Google calendar selection is
                    // in progress. This selects it, makes it visible, redraws the list and shows it
                    // on the default calendar's label.
                    if (selectingGoogleCalendar && calendarId != null) {
                        prefs.setDefaultCalendarId(calendarId);
                        calendarStore.setCalendarVisible(StringUtils.parseId(calendarId), true);
                        refreshCalendarList();
                        updateDefaultCalendar();
                    }
                }
            }
        } else if (requestCode == 43252) {
            if (resultCode == RESULT_OK && intent != null && intent.hasExtra("Res")) {
                String res = StringUtils.normalize(intent.getStringExtra("Res"));
                // Only "acc" continues, and it opens the login chooser under request code 34.
                if (res.equals("acc")) {
                    startActivityForResult(new Intent(this, LoginChooser.class), 34);
                } else {
                    res.equals("dec");
                }
            }
        } else if (requestCode == 294) {
            // reminder sound picked
            if (resultCode != RESULT_OK || intent == null) {
                return;
            }
            Uri data = intent.getData();
            // A successful pick without a URI falls back to Bell.
            if (data == null) {
                setReminderSound(SoundType.Bell.ordinal());
                return;
            }
            StringUtils.log("URI " + data.toString());
            SoundType sound = SoundType.Custom;
            setReminderSound(sound.ordinal());
            TextView btn = (TextView) findViewById(R.id.btnReminderSound);
            if (btn != null) {
                btn.setText(getSoundLabel(sound, false));
            }
            File file = AttachmentManager.copyFileFromUri(this, data, "audio/mpeg");
            if (file == null) {
                StringUtils.log("SOUND FILE PATH: IS NULL ");
                prefs.setReminderSoundCustomFilePath(null);
                return;
            }
            String absolutePath = file.getAbsolutePath();
            StringUtils.log("SOUND FILE PATH: " + absolutePath);
            prefs.setReminderSoundCustomFilePath(absolutePath);
            playSoundForSeconds(PathResolver.getUri(this, absolutePath), 5);
        } else if (requestCode == 295) {
            // timer sound picked
            if (resultCode != RESULT_OK || intent == null) {
                return;
            }
            Uri data = intent.getData();
            if (data == null) {
                setTimerSound(SoundType.Bell.ordinal());
                return;
            }
            SoundType sound = SoundType.Custom;
            setTimerSound(sound.ordinal());
            TextView btn = (TextView) findViewById(R.id.btnTimerSound);
            if (btn != null) {
                btn.setText(getSoundLabel(sound, false));
            }
            File file = AttachmentManager.copyFileFromUri(this, data, "audio/mpeg");
            if (file == null) {
                setTimerSound(SoundType.Bell.ordinal());
                return;
            }
            String absolutePath = file.getAbsolutePath();
            prefs.setTimerSoundCustomFilePath(absolutePath);
            playSoundForSeconds(PathResolver.getUri(this, absolutePath), 5);
        } else {
            switch (requestCode) {
                case 343:
                case 344:
                    // Exceptions from reloading are swallowed so the General section still
                    // reopens.
                    try {
                        reloadSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showSection(SettingsSection.General);
                    return;
                case 345:
                    showSection(SettingsSection.Sync);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sub-menu. isLeaving stops a second back press from starting
        // the origin screen again.
        if (subMenuOpen) {
            closeSubMenu();
            return;
        }
        if (!isLeaving) {
            returnToOrigin();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(android.R.style.Theme_NoTitleBar);
        // The database must be open before Preferences and AppController, which both receive it.
        db = new EgoTimerDatabase(this);
        db.open();
        appConfig = new AppConfig(this);
        prefs = new AppSettings(this, db);
        controller = new AppController(this, db, prefs);
        calendarStore = new CalendarStore(this);
        // The other parts of this screen reach the same objects under these names.
        dataStore = controller;
        prefs2 = prefs;
        calendarManager = calendarStore;
        deviceUtils = calendarPermission = new DeviceUtils(this);
        setRequestedOrientation(prefs.getOrientationCode());
        displayWidth = DeviceUtils.getDisplayWidth(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Defaults are filled in before the first-run check and the sync check read preferences.
        prefs.initDefaults();
        // The flag resets on every creation, so a reload request is only seen by code that runs
        // after this.
        needsReload = false;
        if (prefs.isLoginEmailValid() || prefs.isAutoSyncCloud()) {
            controller.startSyncsIfTime(this);
        }
        loadSettings(SettingsSection.None);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 113) {
            return super.onCreateDialog(id);
        }
        // Dialog 113 is a time picker that opens at 7:00 in 12-hour mode.
        return new TimePickerDialog(this, timeSetListener, 7, 0, false);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped. It
        // pairs with the registration in onResume.
        try {
            unregisterReceiver(cloudLoginReceiver);
        } catch (Exception e) {
        }
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The receiver is registered only while the activity is in the foreground. Each resume
        // also returns the screen to no open section.
        registerReceiver(cloudLoginReceiver, new IntentFilter("OnCloudLogin"));
        isLeaving = false;
        showSection(SettingsSection.None);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The license is checked on every start until the app is unlocked.
        if (!prefs.isComputerBildPromoActive()) {
            controller.pushCloudProduct("1", this);
        }
    }

    public void returnToOrigin() {
        Intent intent;
        // origin must be set before this runs, because a null value throws here. Origins other
        // than those listed only finish the activity.
        if (origin.equals("Tasks")) {
            intent = new Intent(this, ToDoList.class);
            startActivity(intent);
        } else if (origin.equals("Calendar") || origin.equals("SelectCalendars")) {
            intent = new Intent(this, _Calendar.class);
            startActivity(intent);
        }
        finish();
    }

	/**
	 * This stores the ordinal of a Sound constant, e.g. Bell is stored as 1.
	 */
	public void setReminderSound(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("Reminder_Sound_Appointments", i);
		myEditor.commit();
	}



	public void setShowStartMyDayMonday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Mo", b);
		myEditor.commit();

	}

	public void setShowStartMyDayTuesday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Tu", b);
		myEditor.commit();

	}

	public void setShowStartMyDayThursday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Th", b);
		myEditor.commit();

	}

	public void setShowStartMyDayFriday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Fr", b);
		myEditor.commit();

	}
    public void setShowStartMyDaySaturday(boolean b) {
        SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putBoolean("ShowStartMyDay_Sa", b);
        myEditor.commit();

    }
    public void setShowStartMyDaySunday(boolean b) {
        SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putBoolean("ShowStartMyDay_Su", b);
        myEditor.commit();

    }
	BroadcastReceiver cloudLoginReceiver;

    int displayWidth;

	public void showReminderDialog(final CheckBox checkBox) {

        final ReminderDialog dialog = new ReminderDialog(this);
        String header = getString(R.string.Reminder);
        // The stored default is in minutes and is mapped to a picker index and back.
        int startpos = EditAppointment.minutesToIndex(defaultReminderValue);

        String defaultInfo = EditAppointment.reminderLabel(this, startpos);
        Callback onConfirm = new Callback() {
            public void onResult(Object o) {
                prefs.setShowDefaultReminder(true);
                showDefaultReminder(true);
                dialog.dismiss();
            }
        };
        // keeps the label and the stored default in step with the picker
        Callback onChange = new Callback() {
            public void onResult(Object o) {
                int pos = dialog.getPosition();
                String label = EditAppointment.reminderLabel(Settings.this, pos);
                dialog.setInfo(label);
                prefs.setDefaultReminderMinutes(EditAppointment.indexToMinutes(dialog.getPosition()));
            }
        };
		// The negative action unchecks the box and turns the default reminder off. Confirm turns
		// it on.
		dialog.create(header, defaultInfo, onConfirm, new Callback() {
			public void onResult(Object o) {
				dialog.dismiss();
				checkBox.setChecked(false);
                prefs.setShowDefaultReminder(false);
			}
		}, onChange, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {

			}
		}, 21, startpos).show();
	}

    // Flags that other screens set and read to know what to redraw after a change.
    public static boolean recreateMain, recreateLists, recreateCalendar, recreateEdit;
    public static boolean adderRefreshPending, reloadAppointments, reloadCalendars;
    public static boolean notPurchased = true;
    public static boolean isFreeVersion = true;
    public static boolean flagSet;
    public static int themeStyle = 6;

    // Themes: 1 = profi, 3 = black, 4 = green dark, 6 = new light; any other value is the old blue theme.
    public static boolean isNewLightTheme() {
        return theme == 6;
    }

    public static boolean isBlackTheme() {
        return theme == 3;
    }

    public static boolean isColorfulTheme() {
        return theme == 6;
    }

    public static boolean isCustomTheme() {
        return !isLightTheme() && !isDarkTheme();
    }

    public static boolean useLargeRows() {
        return fontSize > 12;
    }

    public static int getFirstDayOfWeek() {
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    public static int getKeyTextColor() {
        if (theme == 6 || theme == 1)
            return 0xFF333333;
        return Color.WHITE;
    }

    public static int getBlackThemeColonTextColor() {
        return Color.LTGRAY;
    }

    public static int getExpandedTextColor() {
        if (theme == 6 || theme == 1)
            return 0xFF4D4D4D;
        return Color.WHITE;
    }

    public static int getButtonTextColor() {
        if (theme == 6)
            return 0xFF1D77D2;
        if (theme == 1)
            return 0xFF525252;
        return Color.WHITE;
    }

    public static int getAddAsTextColor() {
        if (theme == 6 || theme == 1)
            return 0xFF5F5F5F;
        return Color.WHITE;
    }

    public static int getDialogTextColor() {
        if (isDarkTheme())
            return Color.WHITE;
        return 0xFF333333;
    }

    public static int getTabTextColor() {
        if (theme == 6)
            return 0xFF1D77D2;
        if (theme == 1)
            return 0xFF60A3E9;
        return Color.WHITE;
    }

    public static int getMenuSelectedTextColor() {
        if (theme == 6 || theme == 1)
            return 0xFF1D77D2;
        return Color.YELLOW;
    }

    public static int getSelectedCountTextColor() {
        if (theme == 6 || theme == 1)
            return 0xFF333333;
        return Color.WHITE;
    }

    public static int getPanelColorArgb() {
        if (isDarkTheme())
            return 0xFFB3B3B3;
        return 0xFF666666;
    }

    public static int getHourLabelColor() {
        if (theme == 6 || theme == 1)
            return 0xFF808080;
        return 0xFFB3B3B3;
    }

    public static int getDayTitleColor() {
        if (theme == 6 || theme == 1)
            return 0xFF4D4D4D;
        return Color.WHITE;
    }

    public static int getTextColorRes() {
        if (isDarkTheme())
            return R.color.white;
        return R.color.black;
    }

    public static int getAssignTimeColor() {
        if (theme == 6 || theme == 1)
            return R.color.LightBlue1;
        return R.color.SlateBlue;
    }

    public static int getDarkNoteColorRes() {
        if (theme == 4)
            return R.color.green_dark_theme_notes_bg;
        return R.color.black_theme_notes_bg;
    }

    public static int getDividerBackground() {
        if (isDarkTheme())
            return R.color.DarkGrey;
        return R.color.LightGrey;
    }

    public static int getLlActionBackground() {
        return R.drawable.bg_shape_app_llaction_blue;
    }

    public static int getLightGradientRes() {
        if (theme == 6)
            return R.drawable.gradient_theme_newlight;
        if (theme == 3)
            return R.drawable.gradient_theme_black;
        if (theme == 4)
            return R.drawable.gradient_theme_green_dark;
        return R.drawable.gradient_royal_blue1;
    }

    public static int getNewLightBackground() {
        return R.drawable.bg_shape_newlight_rounded_solid;
    }

    public static int getDigitBackgroundDisabled() {
        if (theme == 6 || theme == 1)
            return R.drawable.bg_shape_edittext_grey;
        return R.drawable.bg_shape_app_alpha5_grey;
    }

    public static int getDialogContentBackground() {
        if (isDarkTheme())
            return R.drawable.bg_shape_menu_black_forblacktheme;
        return R.drawable.bg_shape_white_5corner;
    }

    public static int getMenuShadowBackground() {
        if (theme == 6)
            return R.drawable.gradient_topbar_shadow_newlight;
        return R.drawable.gradient_topbar_shadow;
    }

    public static int getTopbarButtonRes(boolean pressed) {
        if (theme == 6)
            return pressed ? R.drawable.btnadd_pressed_new_light : R.drawable.btnadd_new_light;
        if (theme == 1)
            return pressed ? R.drawable.btnadd_profi_pressed : R.drawable.btnadd_profi;
        return pressed ? R.drawable.btnadd_pressed : R.drawable.btnadd;
    }

    public static int getNewGoalIcon(boolean pressed) {
        return pressed ? getAddButtonPressed(false) : getAddButton(false);
    }

    public static int getPlanFuturePlusRes() {
        return getPlusButtonRes(false);
    }

    public static int getOverviewIcon(boolean pressed) {
        return pressed ? getMenuPressedRes(false) : getMenuPaleRes(false);
    }

    public static int getNextButtonImage(boolean pressed) {
        return pressed ? R.drawable.btnnext_pressed : R.drawable.btnnext;
    }

    public static int getEditButtonDrawable() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnedit_newlight;
        return R.drawable.btn_edit;
    }

    public static int getEditButtonPressedDrawable() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnedit_newlight_pressed;
        return R.drawable.btn_edit_pressed;
    }

    public static int getDiaryButtonBackgroundPressed() {
        if (theme == 6 || theme == 1)
            return R.drawable.btndiarygotodate_newlight_pressed;
        return R.drawable.btndiarygotodate_pressed;
    }

    public static int getDiaryIconEmpty() {
        return R.drawable.icon_note_small_grey;
    }

    public static int getDiaryIconFilled() {
        return R.drawable.diary;
    }

    public static int getLoadingIconRes(boolean taskMode) {
        return taskMode ? getTodoPaleRes(false) : getCalendarLoadingRes(false);
    }

    public static int getIdleIconRes(boolean taskMode) {
        return taskMode ? getTodoIcon(false) : getCalendarIcon(false);
    }

    public static int cancelButtonRes(boolean compact) {
        if (theme == 6 || theme == 1)
            return compact ? R.drawable.cross_25_grey : R.drawable.btn_cancelicon_grey;
        return compact ? R.drawable.cross_25 : R.drawable.btn_cancelicon;
    }

    public static int getCancelButtonPressedRes(boolean compact) {
        return compact ? R.drawable.cross_25_pressed : R.drawable.cancel_white_large_pressed;
    }

    public static int getAddAsTaskIcon() {
        return getTaskAdderIcon();
    }

    public static int getAddAsAppointmentIcon() {
        return getAppointmentAdderRes();
    }

    public static int getAddAsNoteIcon() {
        if (isDarkTheme())
            return R.drawable.icon_note_small;
        return R.drawable.icon_note_small_grey;
    }

    public static int getAddAsTaskIconSelected() {
        return getTaskAdderWhite();
    }

    public static int getAddAsAppointmentIconSelected() {
        if (theme == 6 || theme == 1)
            return R.drawable.appointment_adder_white_newlight;
        return R.drawable.appointment_adder_blue;
    }

    public static int getAddAsNoteIconSelected() {
        return R.drawable.icon_note_small;
    }

    public static int getIndicator1Icon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnnow_newlight_highlighted;
        return R.drawable.btnnow;
    }

    public static int getIndicator1SelectedIcon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnnow_newlight;
        return R.drawable.btnnow;
    }

    public static int getIndicator2Icon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnlater_newlight_highlighted;
        return R.drawable.btnlater;
    }

    public static int getIndicator2SelectedIcon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnlater_newlight;
        return R.drawable.btnlater;
    }

    public static int getIndicator3Icon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnscheduletask_newlight_pressed;
        return R.drawable.btn_schedule_edit;
    }

    public static int getIndicator3SelectedIcon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnscheduletask_newlight;
        return R.drawable.btn_schedule_edit_grey;
    }

    public static int getScheduleButtonPressedIcon() {
        if (theme == 6 || theme == 1)
            return R.drawable.btnscheduletask_newlight_pressed;
        return R.drawable.btn_schedule_edit;
    }

    // The settings screen's set-up steps in the order loadSettings runs them, each over its section.
    private void applyHolderMargins() {
        adjustLayoutForTablet();
    }

    private void refreshSettings() {
        initSectionViews();
        inflateSettingsPages();
        bindSectionClickListeners();
    }

    private void initViewsA() {
        initReminderViews();
    }

    private void initViewsB() {
        initTaskViews();
        initModeRadios();
        initCheckboxes();
    }

    private void initViewsC() {
        setupThemeButtons();
        setupAppShapeRadios();
        setupAutoBackupView();
        setupUnlockButton();
        setupStartMyDayButton();
        setupBirthdays();
        setupUseDiaryCheckbox();
        setupUseDiaryPasswordCheckbox();
        setupDiaryEncryptedCheckbox();
        setupFileSourceRadios();
        initShowStartMyDayCheckbox();
        loadStartMyDayReminder();
        initStartAppRadios();
    }

    private void initSecondaryViews() {
        setupProgressReports();
        setupShowQuickAdderPref();
        setupWearCheckBox();
    }

    private void initLayout() {
        hideSocialIcons();
        setupOptionState();
    }

    private void initViews() {
        initViewsA();
        initViewsB();
        initViewsC();
        initSecondaryViews();
    }

    private void initCalendarViews() {
        setupCalendarTypeRadios();
        setupDailyHours();
        setupShowHolidaysPref();
        bindColorMonthWeekCheckboxes();
        bindDatePickerTypeButtons();
        initTimePickerTypes();
        setupHideRepeating();
        setupLinkAppointmentsToGoals();
        updateDefaultCalendarVisibility();
        initTimeFormatButton();
        setupWeekViewRadios();
        calendarChooser.bindViews(true);
        updateCalendarStartWith();
        updateStartWeek();
        initCalendarStartWeekView();
    }

    private void initAccountViews() {
        updateAccountViews();
    }

    private void initWidgetViews() {
        setupTextSizeButtons();
    }

    private void updateAccountViews() {
        accountsHolder = (ViewGroup) findViewById(R.id.llHolderAccounts);
        refreshCalendarList();
    }

    private void refreshCalendarList() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.llHolderAccounts);
        layout.removeAllViews();
        fillCalendarList(getCalendarList(false), true, layout);
    }

    private void reloadCalendars() {
        reloadCalendars = true;
    }

    private void deleteCalendar(long calendarId) {
        getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId), null, null);
    }

    private void setAccountColor(String accountName, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, values,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ?", new String[]{accountName});
    }

    private void closeSubMenu() {
        subMenuOpen = false;
        showSection(SettingsSection.None);
    }

    private void refreshViews() {
        setupSettingsViews();
    }

    private void refreshLayout() {
        syncHolder.requestLayout();
    }

    private void setSyncEnabled(boolean enabled) {
        prefs2.setShowBirthdays(enabled);
        setupBirthdaysButton();
    }

    private void refreshOptionViews() {
        setupOptionState();
    }

    private void applyOptionEnabled() {
        if (showQuickOption != null)
            showQuickOption.setChecked(true);
    }

    private void applyOptionDisabled() {
        if (showQuickOption != null)
            showQuickOption.setChecked(false);
    }

    private void initReminderButton(final TextView button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundPicker("reminder", button);
            }
        });
    }

    private void initEditListsButton() {
        editListsButton = (TextView) findViewById(R.id.btnEditLists);
        editListsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategories();
            }
        });
    }

    private void initTaskClickRadios() {
        final RadioButton dropdown = (RadioButton) findViewById(R.id.radioClickTaskShowDropdown);
        final RadioButton editTask = (RadioButton) findViewById(R.id.radioClickTaskShowEditTask);
        boolean showDropdown = prefs2.isShowAdvancedDropdownUponTaskClick();
        dropdown.setChecked(showDropdown);
        editTask.setChecked(!showDropdown);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = v == dropdown;
                prefs2.setShowAdvancedDropdownUponTaskClick(b);
                dropdown.setChecked(b);
                editTask.setChecked(!b);
                tasksChanged = true;
            }
        };
        dropdown.setOnClickListener(listener);
        editTask.setOnClickListener(listener);
    }

    private void initStartAppRadios() {
        final RadioButton tasks = (RadioButton) findViewById(R.id.chkStartAppWithTasks);
        final RadioButton calendar = (RadioButton) findViewById(R.id.chkStartAppWithCalendar);
        final RadioButton focus = (RadioButton) findViewById(R.id.chkStartAppWithFocus);
        String startWith = prefs2.getStartAppWith();
        tasks.setChecked(startWith.equals(AppSettings.tasksLabel));
        calendar.setChecked(startWith.equals(AppSettings.calendarLabel));
        focus.setChecked(startWith.equals(AppSettings.focusLabel));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs2.setStartAppWith(v == tasks ? AppSettings.tasksLabel
                        : v == calendar ? AppSettings.calendarLabel : AppSettings.focusLabel);
                tasks.setChecked(v == tasks);
                calendar.setChecked(v == calendar);
                focus.setChecked(v == focus);
            }
        };
        tasks.setOnClickListener(listener);
        calendar.setOnClickListener(listener);
        focus.setOnClickListener(listener);
    }

    private void saveStartMyDayReminderTime() {
        prefs2.setReminderTimeForStartMyDay(pickedTimeText);
    }

    private void toggleDiaryPassword() {
        if (chkUseDiaryPassword.isChecked()) {
            showSetPasswordDialog();
        } else {
            clearDiaryPassword();
        }
    }

    private void onDiaryPasswordVerified() {
        openDiary();
    }

    private String formatViewCount(CalendarView view) {
        float size;
        if (view == CalendarView.MonthAppointments)
            size = prefs2.getWidgetFontSizeMonthAppointments();
        else if (view == CalendarView.MonthDates)
            size = prefs2.getWidgetFontSizeMonthDates();
        else if (view == CalendarView.MonthHeader)
            size = prefs2.getWidgetFontSizeMonthHeader();
        else if (view == CalendarView.WeekAppointments)
            size = prefs2.getWidgetFontSizeWeekAppointments();
        else if (view == CalendarView.WeekDates)
            size = prefs2.getWidgetFontSizeWeekDates();
        else if (view == CalendarView.AgendaAppointments)
            size = prefs2.getWidgetFontSizeAgendaAppointments();
        else if (view == CalendarView.AgendaDates)
            size = prefs2.getWidgetFontSizeAgendaDates();
        else
            size = prefs2.getWidgetFontSizeList();
        return Integer.toString(Math.round(size));
    }

    private String formatPercent(int stored) {
        return progressToLevel(stored) * 10 + "%";
    }

    private Cursor getCalendarsCursor() {
        Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }
}
