package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import calendar.CalendarStore;
import app.util.AppSettings;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    /**
     * These statics are shared by every instance in the process. Other screens set and read them,
     * and they return to these defaults whenever the process starts again.
     */
    public static boolean pendingUpdate = false;
    public static boolean pendingReload = false;
    public static boolean pendingRestart = false;
    public static boolean pendingRedraw = false;
    public static boolean compactView = false;
    public static boolean pendingSync = false;
    public static boolean pendingRecreate = false;
    public static int fontSize = 12;

    /**
     * The default theme is 6. The getters below compare against 1, 3, 4 and 6, and any other value
     * takes their else branch.
     */
    public static int theme = 6;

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

    public static enum SoundType {
        Default, Bell, Bird, Blob, Boring, Clog, Crane, Fish, Forte, Fuzz, Gorge, Metronome, Midgets, Misty, Phaser, Shark, String, Success, Tin, Underwater, Custom
    }


    AppSettings prefs2;

    CalendarStore calendarManager;

    CheckBox androidWearCheck;

    /**
     * When true, the calendar selection section is shown and filled. When false, it is hidden.
     */
    boolean darkDialog = false;
    boolean changesMade = false;

    TextView firstDayView;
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
}
