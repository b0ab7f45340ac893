package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimerPlus.R;

import util.StringUtils;
import util.DeviceUtils;
import util.Preferences;

import app.ui.ViewUtils;
import app.ui.TouchFeedbackListener;

import app.dialog.ItemsDialog;
import app.dialog.ReminderDialog;
import app.backup.IntervalFormatter;
import listener.Callback;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    AppController dataStore;
    Preferences prefs2;
    View contentView;
    ViewGroup generalSection;
    boolean ready = false;
    TextView autoBackupView;
    TextView diaryButton;

    boolean darkDialog;

    int calendarIndex;

    public enum SettingsSection {
        None, Calendar, Sync, Plan, Tasks, Reminders, Widgets, General
    }

    public enum ScreenType {
        Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes
    }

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

    /**
     * This one static value picks the branch in every getter below, so changing it changes all of
     * them at once.
     */
    public static int theme = defaultTheme;

    public static boolean settingsChanged = false;
    public static boolean themeChanged = false;
    public static boolean calendarSettingsChanged = false;
    public static boolean taskSettingsChanged = false;
    public static boolean widgetSettingsChanged = false;
    public static boolean compactView = false;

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
            whitebackground = Settings.getThemeHintTextColor();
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
        final ReminderDialog dialog = s.create(txtPostpone, txtLabel, onCancel, onProceed, seekBarChange, cancelListener, maxPostponeDays, currentPostponeDays);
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

    public static int getButtonBackground() {

        if (isDarkTheme()) {
            return R.drawable.bg_shape_taskheader_w;
        } else {
            return R.drawable.bg_shape_dialog_button_light;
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
            soundNames[i] = getSoundName(SoundType.values()[i], true);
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
                        pickCustomSound(295);
                    } else if (soundType.equals("reminder")) {
                        pickCustomSound(294);
                    }
                } else {
                    if (soundType.equals("timer")) {
                        setTimerSound(index);
                        soundLabel.setText(getSoundName(sound, false));
                    } else if (soundType.equals("reminder")) {
                        setReminderSound(index);
                        soundLabel.setText(getSoundName(sound, false));
                    }
                    previewSound(index);
                    Toast.makeText(Settings.this, getSoundName(sound, false), Toast.LENGTH_SHORT).show();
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
                            openFreemium();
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
        return Settings.getWhiteBackgroundDrawable();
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
        if (prefs2.isUseCalendarProviderAvailable()) {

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
            r = Settings.getThemeDailyTodayBackground();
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

}
