package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import calendar.CalendarStore;
import com.selnevik.egoTimerPlus.R;
import app.dialog.DatePickerDialog2;
import listeners.ChoiceListener;
import app.ui.TimeRecord;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import util.DeviceUtils;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    public static boolean globalFlag;

    ViewGroup calendarSection;

    ViewGroup generalSection;

    ViewGroup grpTasks;

    AppSettings prefs2;

    DeviceUtils deviceUtils;

    ViewGroup contentLayout;

    int accountId;

    TextView editListsButton;

    TextView taskFontSizeView;

    TextView dailyEndHourView;

    ViewGroup container;

    ViewGroup bottomContainer;

    /**
     * All static resource getters branch on this shared value. Changing it affects only later
     * calls, not drawables already applied to views.
     */
    public static int theme = 6;

    View inputHeader;

    LayoutInflater inflater;

    AppController dataStore;

    /**
     * Besides isSmallLayout, this value also picks the colours in getBackgroundColor2 and
     * getSubtleColor.
     */
    public static int fontSize = 12;

    View widgetsHeader;

    View bottomPanel;

    ViewGroup calendarHolder;

    View planningHeader;

    View contentView;

    View orientationButton;

    View footerView;

    CalendarStore calendarManager;

    boolean stateFlag = false;

    String pickedTimeText;

    enum CalendarView {
        MonthAppointments, MonthDates, MonthHeader, WeekAppointments, WeekDates, AgendaAppointments, AgendaDates, List
    }

    public enum ItemType {
        Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes
    }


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
            return Settings.getAppointmentAdderRes2();
        } else if (theme == 4) {
            return Settings.getAppointmentAdderRes2();
        } else {
            return Settings.getAppointmentAdderRes2();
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
                    int val = updateDefaultCalendar(Long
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
        chk.setTextColor(getThemeTextGreyColor());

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

        int btnBgRes = getThemeButtonBackground();
        int btnBgResPressed = getThemeSelectorBackground();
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
}
