/*
 * Runs the app's home screen. It shows a swipeable pager of planning, optional focus and review
 * pages, a list of notes read from the database, a drop-down main menu and an overlay that darkens
 * the screen while the item adder is open. onCreate measures the screen and builds the pager.
 * onResume registers the cloud-sync receiver and calls loadSettings, which restarts the activity,
 * switches to the simple notes screen, or runs refreshMain to rebuild the get-started state, menu,
 * note rows and theme colours. The menuOpen flag is shared by the menu, back-key and touch
 * handlers, and onPause unregisters the receiver that onResume registered.
 */
package com.selnevik.egoTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callback.Callback;
import app.calendar.HolidayCreator;
import app.model.Position;
import app.ui.AnimationUtils2;
import app.ui.ImageTouchFeedbackListener;
import app.ui.StartMyDayBar;
import app.ui.TaskAdder;
import app.ui.TextSizer;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import com.selnevik.egoTimer.Cloud.CloudSync;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.SharingsLogHelper;

import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.TitlePageIndicator;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Before onCreate finishes, density must be set, because dpToPx uses it. pageIndicator must also
 * be set before the first loadSettings, which reads it directly.
 */
public class TimeManagerActivity1 extends Activity_Template1 {

    enum NoteAttachmentType {
        Attachments, Sticker
    }

    enum HomeState {
        GetStarted, Focus
    }

    /**
     * This view is the tappable button on the get-started panel. setupGetStarted assigns it, but
     * only when the get-started flag is still unset.
     */
    TextView txtGetStarted;
    boolean getStartedShown = false;

    LinearLayout mainMenu;
    /**
     * refreshMain always sets this to "EXTENDED", and nothing in this class reads it.
     */
    String menuMode;
    /**
     * These hold the measured bottom of the top action bar and the right edge of the menu icon, in
     * pixels. Zero means not measured yet. onWindowFocusChanged fills them once, and showMenu
     * places the menu below menuBottom.
     */
    int menuBottom = 0;
    int menuRight = 0;
    boolean menuOpen = false;

    /**
     * When the expand animation ends, this leaves the menu visible.
     */
    Animation.AnimationListener showMenuListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mainMenu != null) {
                mainMenu.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * When the collapse animation ends, this removes the menu from layout.
     */
    Animation.AnimationListener hideMenuListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mainMenu != null) {
                mainMenu.setVisibility(View.GONE);
            }
        }
    };
    /**
     * openGoalFinder sets this. The next loadSettings that reaches refreshMain jumps the pager to
     * page 0 and then clears it.
     */
    boolean returnToFirstPage = false;
    int contentPadding;
    ViewPager pager;
    private PagerAdapter pagerAdapter;
    TitlePageIndicator pageIndicator;
    /**
     * These hold the touch-down point. Every note row and the bottom bar share them, and their
     * listeners measure move and up distances from this point.
     */
    float touchDownX;
    float touchDownY;
    StartMyDayBar startupController;
    int noteTitleSize;
    int noteBodySize;

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel. With
     * density 1.5, 5 dp gives (int)(7.5 + 0.5) = 8. With density 2.0 it gives (int)(10.5) = 10. It
     * returns 0 if density is still 0, so it is only meaningful after onCreate reads the display
     * metrics.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + (float) 0.5);
    }

    private void openNotes() {
        Intent intent = new Intent(this, Notes.class);
        startActivity(intent);
    }

    /**
     * Builds the pager pages in a fixed order: plan, then focus only if the feature is available,
     * then review. setupPager builds its title array under the same condition, so each title lines
     * up with its fragment by index.
     */
    private List<Fragment> buildFragments() {
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(PlanFragment.newInstance(""));
        if (prefs.isFeatureAvailable()) {
            fragmentList.add(FocusFragment.newInstance(""));
        }
        fragmentList.add(ReviewFragment.newInstance(""));
        return fragmentList;
    }

    /**
     * Builds the placeholder shown in place of notes when none exist. The touch listener does not
     * check the action, so any touch event it receives opens a new note and hides an open menu.
     * Returning false leaves the event to other handlers.
     */
    private View createHintView() {
        TextView txtHint = new TextView(this);
        txtHint.setText(getString(R.string.Hint_Notes));
        txtHint.setTextColor(Color.LTGRAY);
        // Tablets get a larger hint: 24 sp against 20 sp.
        float hintSize = prefs.isTablet() ? 24f : 20f;
        txtHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintSize);
        txtHint.setTypeface(ViewUtils.getRobotoBold(this));
        txtHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                openNewNote();
                if (mainMenu != null && menuOpen) {
                    mainMenu.setVisibility(View.GONE);
                    menuOpen = false;
                }
                return false;
            }
        });
        return txtHint;
    }

    /**
     * Builds one note row. An outer layout uses the primary colour as its background. Its 1 dp
     * left padding lets that colour show as a thin strip beside the inner note layout, which fills
     * the rest. rowId is passed on to the edit screen when the row is tapped.
     */
    private LinearLayout createNoteView(String title, String body, final String rowId) {
        LinearLayout rowLayout = new LinearLayout(this);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        rowLayout.setLayoutParams(lp);
        rowLayout.setBackgroundColor(Settings.getPrimaryColor());
        rowLayout.setPadding(dpToPx(1), 0, 0, 0);

        LinearLayout noteLayout = new LinearLayout(this);
        noteLayout.setOrientation(LinearLayout.VERTICAL);
        noteLayout.setBackgroundResource(Settings.getNotesBackgroundRes());
        rowLayout.addView(noteLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        noteLayout.setPadding(contentPadding, 0, 0, 0);

        TextView txtTitle = new TextView(this);
        txtTitle.setTextSize(noteTitleSize);
        // An empty title hides the title view, so a body-only note shows no blank line.
        if (!DateTimeUtils.isNotEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        }
        // The title text comes from Notes.buildTitleSpan with the sticker list. refreshMain must
        // load stickers before calling reloadNotes.
        txtTitle.setText(Notes.buildTitleSpan(txtTitle, rowId, title, stickers, database, this));
        txtTitle.setTextColor(Settings.getBlueColor());
        txtTitle.setTypeface(ViewUtils.getRobotoBold(this));
        LayoutParams lpTitle = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txtTitle.setLayoutParams(lpTitle);

        TextView txtNote = new TextView(this);
        txtNote.setTypeface(ViewUtils.getRobotoRegular(this));
        txtNote.setText(body);
        // An empty body likewise hides the body view.
        if (!DateTimeUtils.isNotEmpty(body)) {
            txtNote.setVisibility(View.GONE);
        }
        txtNote.setTextSize(noteBodySize);
        txtNote.setTextColor(Settings.getBlueColor());
        txtNote.setPadding(contentPadding, 0, contentPadding, 0);
        txtNote.setLayoutParams(lpTitle);
        // Long bodies are cut to three lines, ending with an ellipsis.
        txtNote.setEllipsize(TextUtils.TruncateAt.END);
        txtNote.setMaxLines(3);

        txtNote.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        // Gives tap feedback by hand. DOWN records the start point and falls through to the
        // pressed highlight at the bottom. A MOVE beyond the slop restores the normal backgrounds
        // and returns false. A MOVE within the slop keeps the highlight.
        rowLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int touchUpX = (int) Math.abs(touchDownX - event.getX());
                    int touchUpY = (int) Math.abs(touchDownY - event.getY());

                    int jitterLimit = TouchFeedbackListener.defaultSlop;
                    if (Math.abs(touchUpX) > jitterLimit || Math.abs(touchUpY) > jitterLimit) {
                        v.setBackgroundResource(0);
                        v.setBackgroundColor(Settings.getPrimaryColor());
                        noteLayout.setBackgroundResource(Settings.getNotesBackgroundRes());
                        return false;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int touchUpX = (int) Math.abs(touchDownX - event.getX());
                    int touchUpY = (int) Math.abs(touchDownY - event.getY());

                    int jitterLimit = TouchFeedbackListener.defaultSlop;
                    if (Math.abs(touchUpX) < jitterLimit && Math.abs(touchUpY) < jitterLimit) {
                        v.setBackgroundResource(0);
                        v.setBackgroundColor(Settings.getPrimaryColor());
                        noteLayout.setBackgroundResource(Settings.getNotesBackgroundRes());
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        openEditNote(rowId);
                    }
                    return true;
                } else {
                    v.setBackgroundResource(0);
                    v.setBackgroundColor(Settings.getPrimaryColor());
                    noteLayout.setBackgroundResource(Settings.getNotesBackgroundRes());

                    return false;
                }

                noteLayout.setBackgroundResource(0);
                v.setBackgroundResource(R.drawable.bg_shape_selector_newlight);

                return true;
            }
        });
        noteLayout.addView(txtTitle);
        noteLayout.addView(txtNote);

        return rowLayout;
    }

    /**
     * Closing is just clearing the flag and letting showMenu take its closed branch.
     */
    private void closeMenu(boolean animate) {
        menuOpen = false;
        showMenu(animate);
    }

    /**
     * Sets up the pager and its title strip. The title array is built under the same feature
     * condition as buildFragments, so it has two or three entries with the same indexes.
     */
    private void setupPager() {
        List<Fragment> fragmentList = buildFragments();
        final String[] titles;
        if (prefs.isFeatureAvailable()) {
            titles = new String[]{PlanFragment.getPlanTitle(this, 0), FocusFragment.getCapsTitle(this, 1),
                    ReviewFragment.getReviewTitle(this, 2)};
        } else {
            titles = new String[]{PlanFragment.getPlanTitle(this, 0), ReviewFragment.getReviewTitle(this, 1)};
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, titles);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // With the focus page present, the screen opens on it at index 1. Otherwise it opens on
        // the plan page at index 0.
        if (prefs.isFeatureAvailable()) {
            pager.setCurrentItem(1);
        } else {
            pager.setCurrentItem(0);
        }
        pageIndicator = (TitlePageIndicator) findViewById(R.id.pager_header);
        // The page-change listener is attached to the indicator, not the pager, and is set before
        // setViewPager links the two.
        pageIndicator.setOnPageChangeListener(new PageChangeListener());
        pageIndicator.setClipPadding(dpToPx(5));
        pageIndicator.setViewPager(pager);
    }

    private void setupNotesExpander() {
        View imgNotesExpander = findViewById(R.id.imgNotesExpander);
        // The resting image depends on the theme, and the pressed image is the same for all
        // themes.
        int imgResDefault = Settings.isLightTheme() ? R.drawable.notes_expander_profi : R.drawable.notes_expander_dark;
        imgNotesExpander.setOnTouchListener(
                new ImageTouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openNotes();
                    }
                }, imgResDefault, R.drawable.notes_expander_pressed));
    }

    /**
     * Styles and wires the get-started button. In the dark theme the resting background is the
     * standard button background and the pressed one is orange. In other themes the resting
     * background is replaced by a dialog-header resource and the pressed one is yellow.
     */
    private void setupGetStarted() {
        txtGetStarted = (TextView) findViewById(R.id.txtGetStarted);
        int imgResDefault = Settings.getButtonBackground();
        int imgResPressed;
        if (Settings.isDarkTheme()) {
            imgResPressed = R.drawable.bg_shape_orange_5corner;
        } else {
            imgResPressed = R.drawable.bg_shape_selector_yellow;
        }
        txtGetStarted.setTextColor(Settings.getThemeGreyColor(this));
        if (!Settings.isDarkTheme()) {
            imgResDefault = Settings.getDialogHeaderRes2();
        }
        txtGetStarted.setBackgroundResource(imgResDefault);
        txtGetStarted.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {

                        // When cloudSync reports that the data is still in its initial state, the
                        // tap starts a sync if none is running. Otherwise it opens the goal finder
                        // and records that get-started was shown, so later refreshMain calls take
                        // the yearly-goals branch instead.
                        if (cloudSync.isDataInitNaive()) {
                            cloudSync.startSyncServiceIfIdle();
                        } else {
                            openGoalFinder();
                            prefs.setWasShownGetStarted(true);
                        }
                    }
                }, null, imgResDefault, imgResPressed, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Any touch on the main layout hides an open menu at once, without animation. Returning false
     * lets the touch still reach its usual handling.
     */
    private void setupMainTouch() {
        findViewById(R.id.mainll1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mainMenu != null && menuOpen) {
                    mainMenu.setVisibility(View.GONE);
                    menuOpen = false;
                }
                return false;
            }
        });
    }

    /**
     * Wires the menu rows each time refreshMain runs, starting from a closed menu. The premium row
     * is handled only when the layout contains it, and its divider follows its visibility. The
     * Settings, Premium and Sync actions close the menu; More leaves it as it is.
     */
    private void setupMenuItems() {
        closeMenu(false);
        final View llSettings = mainMenu.findViewById(R.id.llSettings);
        final View llMore = mainMenu.findViewById(R.id.llMore);
        final View llSync = mainMenu.findViewById(R.id.llSync);
        final View llPremium = mainMenu.findViewById(R.id.llPremium);
        final View dividerMenuPremium = mainMenu.findViewById(R.id.dividerMenuPremium);
        if (llPremium != null) {
            if (prefs.isLightPromoEligible()) {
                llPremium.setVisibility(View.VISIBLE);
                dividerMenuPremium.setVisibility(View.VISIBLE);
            } else {
                llPremium.setVisibility(View.GONE);
                dividerMenuPremium.setVisibility(View.GONE);
            }
            llPremium.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void call(Object obj) {
                    cloudSync.openFreemium();
                    closeMenu(false);
                }
            }, 0, R.drawable.bg_shape_selector));
        }

        llSettings.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openSettings();

                        closeMenu(false);
                    }
                }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
        llMore.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object obj) {
                        openMore();
                    }
                }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
        llSync.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object obj) {

                // The Sync row asks cloudSync to sync every data type.
                cloudSync.startSyncFromPicker(app.util.AppSettings.SyncType.All);

                closeMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        // Each row label is sized for the current layout density via isCompactLayout.
        TextSizer.setLargeText((TextView) mainMenu.findViewById(R.id.txtSettings), isCompactLayout);
        TextSizer.setLargeText((TextView) mainMenu.findViewById(R.id.txtMore), isCompactLayout);
        TextSizer.setLargeText((TextView) mainMenu.findViewById(R.id.txtSync), isCompactLayout);
        TextSizer.setLargeText((TextView) mainMenu.findViewById(R.id.txtPremium), isCompactLayout);
    }

    /**
     * Copies the stored theme and editor font size into the static Settings fields, then applies
     * theme resources to the bottom bar, the expander, the menu, the main background and the
     * indicator. It dereferences mainMenu and pageIndicator, so refreshMain and setupPager must
     * run first.
     */
    private void applyColors() {
        Settings.theme = prefs.getIntTheme();
        Settings.fontSize = prefs.getIntEditTheme();

        View llBottom = findViewById(R.id.llBottomBG);
        llBottom.setBackgroundResource(Settings.getNotesBackgroundRes());
        ImageView imgNotesExpander = (ImageView) findViewById(R.id.imgNotesExpander);
        imgNotesExpander.setBackgroundResource(Settings.getNotesExpanderIcon());

        // menu bar
        mainMenu.setBackgroundResource(Settings.getMenuBackground());

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getThemeBackgroundRes());

        pageIndicator.setTextColor(Settings.getGreyTextColor());
        pageIndicator.setSelectedColor(Settings.getPrimaryColor());
    }

    /**
     * Marks the pager to go back to its first page when this screen resumes, then opens the goal
     * finder in get-started mode.
     */
    private void openGoalFinder() {
        returnToFirstPage = true;
        Intent intent = new Intent(this, MyGoalFinder.class);
        Bundle myBundle = new Bundle();
        myBundle.putString("origin", MyGoalFinder.MODE_GET_STARTED);
        intent.putExtras(myBundle);
        startActivity(intent);
    }

    private void openMore() {
        Intent intent = new Intent(this, More.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the screen from preferences and the database. mainMenu is looked up first because
     * setupMenuItems and applyColors dereference it.
     */
    private void refreshMain() {
        menuMode = "EXTENDED";
        mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
        super.loadSettings();

        // A due automatic backup is started as a service before the UI work.
        if (prefs.isAutoBackupDue()) {
            Intent i = new Intent(this, AutoBackup_Service.class);
            AutoBackup_Service.startBackup(this, i);
        }

        cloudSync.startSyncsIfTime(this);

        // Until get-started has been marked shown, the screen depends on saved goals. If no
        // "newGoal" rows exist, or the cursor is null, the get-started panel replaces the pager.
        // One or more rows show the pager. Once get-started is marked shown, the pager is always
        // shown and yearly goals are offered if due.
        if (!prefs.isWasShownGetStarted()) {

            setupGetStarted();
            Cursor cr = database.fetchByType("newGoal");
            if (cr != null) {
                int count = cr.getCount();
                if (count == 0) {
                    setGetStartedState(HomeState.GetStarted);
                } else {
                    setGetStartedState(HomeState.Focus);
                }
                cr.close();
            } else {
                setGetStartedState(HomeState.GetStarted);
            }
        } else {
            cloudSync.showYearlyGoalsIfDue(this);
            setGetStartedState(HomeState.Focus);
        }
        setupMenuItems();
        setupMainTouch();

        // Titles and bodies share the notes font size, but tablets shrink the body by 2. For
        // example, a size of 18 gives titles of 18 and bodies of 16.
        noteTitleSize = noteBodySize = prefs.getFontSize(Settings.ItemType.Notes);
        if (prefs.isTablet()) {
            noteBodySize = noteTitleSize - 2;
        }
        // Stickers are loaded before reloadNotes, because each note title span is built from this
        // list.
        stickers = StickerPicker.loadStickers(this, database, "notes");
        reloadNotes();
        applyColors();

        // Passing true marks this call as coming from a screen refresh. The sync receiver makes
        // the same call with false.
        SharingsLogHelper.onSharingsScreenShown(this, database, prefs, cloudSync, true, syncCallback);

    }

    /**
     * Sets the adder to create a note, then calls the base-class submitAdderText rather than the
     * override further down this class.
     */
    private void openNewNote() {
        adder.setItemKind(TaskAdder.ItemKind.Note);
        super.submitAdderText();
    }

    /**
     * Sticker positions for notes. They are reloaded on each refresh and read while building title
     * spans.
     */
    List<Position> stickers;

    /**
     * Applies menuOpen to the menu view and looks the view up again each time. When opening, the
     * menu is 250 dp wide and sits 15 dp from the right edge. Its top is 55 dp, or 5 dp below the
     * measured action bar once menuBottom is known.
     */
    private void showMenu(boolean animate) {

        mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
        if (mainMenu != null) {

            if (menuOpen) {
                // For example, at density 2 with a screen 1080 pixels wide, the menu is 500 pixels
                // wide. Its left margin is 1080 - 30 - 500 = 550. Its top is 110 pixels, or 10
                // pixels plus menuBottom once that is measured.
                int topMargin = dpToPx(55);
                topMargin = menuBottom != 0 ? dpToPx(5) + menuBottom : topMargin;
                int boxWidth = dpToPx(250);
                int leftMargin = screenWidth - dpToPx(15) - boxWidth;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boxWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(leftMargin, topMargin, dpToPx(15), 0);
                mainMenu.setLayoutParams(lp);

                // The menu is made visible before the expand animation starts, so the animation
                // has a view to show.
                mainMenu.setVisibility(View.VISIBLE);
                View llSync = mainMenu.findViewById(R.id.llSync);
                View dividerSync = mainMenu.findViewById(R.id.dividerSync);
                // The Sync row and its divider appear only when automatic cloud sync is on.
                if (prefs.isAutoSyncCloud()) {
                    llSync.setVisibility(View.VISIBLE);
                    dividerSync.setVisibility(View.VISIBLE);
                } else {

                    llSync.setVisibility(View.GONE);
                    dividerSync.setVisibility(View.GONE);
                }

                if (animate) {
                    AnimationUtils2.expand(mainMenu, NoteConstants.defaultLimit, showMenuListener);
                } else {
                    mainMenu.setVisibility(View.VISIBLE);
                }
            } else {

                if (animate) {
                    AnimationUtils2.collapse(mainMenu, NoteConstants.defaultLimit, hideMenuListener);
                } else {
                    mainMenu.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void openMainMenu(boolean animate) {
        if (menuOpen) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        adder.setSearchVisible(false);
        showMenu(animate);
        HolidayCreator.update(database);
    }

    @Override
    public void onAdderSubmit(String text, boolean freeTypeTime, boolean addStarts) {
        closeMenu(false);
        super.onAdderSubmit(text, freeTypeTime, addStarts);
    }

    @Override
    public void refreshAfter(String arg) {
        if (arg.equals("Note")) {
            reloadNotes();
        }
    }

    /**
     * Rebuilds the notes container from the database cursor and adds one row per note in cursor
     * order. The cursor is closed whether or not it had rows.
     */
    public void reloadNotes() {

        LinearLayout parent = findViewById(R.id.llNotesContainer);
        parent.removeAllViews();

        int numberDisplayed = 0;
        Cursor cursor = database.getNotes();
        if (cursor != null) {
            int columnIndexTitle = cursor.getColumnIndex("title");
            int columnIndexBody = cursor.getColumnIndex("body");

            int columnId = cursor.getColumnIndex("_id");
            numberDisplayed = cursor.getCount();

            if (numberDisplayed > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    String title = cursor.getString(columnIndexTitle);
                    String body = cursor.getString(columnIndexBody);
                    String rowId = cursor.getString(columnId);

                    View convertView = createNoteView(title, body, rowId);

                    parent.addView(convertView);
                    cursor.moveToNext();
                }

                // ensure to close the cursor
            }
            cursor.close();

        }

        // With no notes, the hint is shown only while it has not been marked shown. The first time
        // any note is displayed, the hint is marked shown, so it will not come back even if the
        // list is emptied later.
        if (numberDisplayed == 0) {
            if (!prefs.isShownHintNotes()) {
                View noeRowView = createHintView();
                parent.addView(noeRowView);
                final View llBottom = findViewById(R.id.llBottom);
                final View bottomBG = findViewById(R.id.llBottomBG);
                // The bottom bar uses the same slop-based tap detection as the note rows and
                // shares the touch-down fields with them. The pressed state is a yellow
                // background. A tap that stays within the slop opens a new note and hides an open
                // menu.
                llBottom.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            int touchUpX = (int) Math.abs(touchDownX - event.getX());
                            int touchUpY = (int) Math.abs(touchDownY - event.getY());

                            int jitterLimit = TouchFeedbackListener.defaultSlop;
                            if (Math.abs(touchUpX) > jitterLimit || Math.abs(touchUpY) > jitterLimit) {
                                bottomBG.setBackgroundResource(Settings.getNotesBackgroundRes());
                                return false;
                            }

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            int touchUpX = (int) Math.abs(touchDownX - event.getX());
                            int touchUpY = (int) Math.abs(touchDownY - event.getY());

                            int jitterLimit = TouchFeedbackListener.defaultSlop;
                            if (Math.abs(touchUpX) < jitterLimit && Math.abs(touchUpY) < jitterLimit) {
                                bottomBG.setBackgroundResource(Settings.getNotesBackgroundRes());
                                v.playSoundEffect(SoundEffectConstants.CLICK);
                                openNewNote();
                                if (mainMenu != null && menuOpen) {
                                    mainMenu.setVisibility(View.GONE);
                                    menuOpen = false;
                                }
                            }
                            return true;
                        } else {
                            bottomBG.setBackgroundResource(Settings.getNotesBackgroundRes());
                            return false;
                        }
                        bottomBG.setBackgroundResource(R.drawable.bg_shape_repeat_yellow_pressed);
                        return true;
                    }
                });
            }
        } else {
            prefs.markNotesHintShown();
        }
    }

    /**
     * setAdderOpen shares this listener between both fade-outs. Each end hides both the darkener
     * and the duplicate add button, so whichever ends first leaves both gone, and the second end
     * just repeats it.
     */
    Animation.AnimationListener darkenerHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            View darkener = findViewById(R.id.darkener);
            View v_plus = findViewById(R.id.btnAdd_Dup);
            if (darkener != null) {
                darkener.setVisibility(View.GONE);
            }
            if (v_plus != null) {
                v_plus.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void setAdderOpen(boolean adderOpen, boolean animate) {

        final View darkener = findViewById(R.id.darkener);
        ImageView btnAdd_Dup = (ImageView) findViewById(R.id.btnAdd_Dup);
        adjustRightMarginForTopButton(btnAdd_Dup);
        if (darkener != null) {
            if (adderOpen) {
                btnAdd_Dup.setImageResource(Settings.getAddButtonPressed(prefs.isTablet()));
                btnAdd_Dup.setVisibility(View.VISIBLE);
                darkener.setBackgroundResource(Settings.getDarkenerColor());

                darkener.setVisibility(View.VISIBLE);

                if (animate) {
                    AnimationUtils2.fadeIn(darkener, -1, null);
                }
            } else {
                // When animated, the views are hidden only by darkenerHideListener after the
                // fade-out, so they stay in layout until the animation ends.
                if (animate) {
                    AnimationUtils2.fadeOut(darkener, -1, darkenerHideListener);
                    AnimationUtils2.fadeOut(btnAdd_Dup, -1, darkenerHideListener);
                } else {
                    btnAdd_Dup.setVisibility(View.GONE);
                    darkener.setVisibility(View.GONE);
                }
            }
        }
    }

    public void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * Opens the note editor for one row id. Request code 23 returns through onActivityResult,
     * which passes every result to SharingsLogHelper.
     */
    public void openEditNote(String rowId) {
        Intent intent = new Intent(this, EditNote.class);
        Bundle myBundle = new Bundle();
        myBundle.putString("RowId", rowId);
        intent.putExtras(myBundle);
        startActivityForResult(intent, 23);
    }

    @Override
    public void onSearchOpened() {
        menuOpen = false;
        showMenu(false);
    }

    /**
     * Shows either the get-started panel or the pager holder, never both. The bottom bar is made
     * visible in both states, and getStartedShown is always reset to false.
     */
    public void setGetStartedState(HomeState state) {
        View pagerHolder = findViewById(R.id.pagerHolder);
        View llGetStarted = findViewById(R.id.llGetStarted);
        View llBottomBar = findViewById(R.id.llBottom);

        if (state == HomeState.GetStarted) {
            pagerHolder.setVisibility(View.GONE);
            llGetStarted.setVisibility(View.VISIBLE);
        } else {
            pagerHolder.setVisibility(View.VISIBLE);
            llGetStarted.setVisibility(View.GONE);
        }
        llBottomBar.setVisibility(View.VISIBLE);
        getStartedShown = false;
    }

    @Override
    public void initMainButton() {
        // The main button icon depends on whether the device is a tablet.
        mainButton = findViewById(R.id.btnMain);
        mainButton.setImageResource(Settings.getMyLifeIcon(prefs.isTablet()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SharingsLogHelper.onActivityResult(this, database, cloudSync, requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        if (menuOpen) {
            closeMenu(true);
        } else if (adder.searchVisible) {
            adder.closeAdder(false, false);
        } else if (pager.getCurrentItem() == 0) {
            if (adder.isOpen) {
                adder.closeAdder(false, true);
                setAdderOpen(false, true);
            } else {
                cloudSync.exitToHomeScreen();
            }
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_new);

        setRequestedOrientation(prefs.getOrientationCode());

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        density = displaymetrics.density;
        contentPadding = dpToPx(5);

        // The flag is read before cloudSync.loadLastStartedDates() runs.
        Settings.flagSet = cloudSync.isFeatureEnabled(0);
        cloudSync.loadLastStartedDates();
        setupPager();
        // Each creation of this screen increments a stored counter.
        prefs.incrementFocusStarted();

        cloudSync.updateTaskRepeatsIfDue();

        setupNotesExpander();

        SharingsLogHelper.updateLogButton(this, database, cloudSync);

        // The start-of-day bar is created here, and onResume lays it out again each time.
        startupController = new StartMyDayBar(this, prefs, cloudSync);
        startupController.attachListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openMainMenu(false);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        startupController.layoutBar();
        registerReceiver(syncReceiver, new IntentFilter("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loadSettings();
        closeMenu(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!cloudSync.isFeatureEnabled(0)) {
            database.runMaintenance();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (this.menuBottom == 0) {
                this.menuBottom = findViewById(R.id.llActionBarTop).getBottom();
            }

            if (this.menuRight == 0) {
                this.menuRight = findViewById(R.id.imgMainMenu).getRight();

            }
        }
    }

    @Override
    public void loadSettings() {
        if (Settings.compactView) {
            Intent intent = getIntent();
            Settings.compactView = false;
            finish();
            startActivity(intent);
        } else {
            Settings.theme = prefs.getIntTheme();

            pageIndicator.setFooterColor(ContextCompat.getColor(this, Settings.getHeaderTextColor()));
            // The title text is 20 dp on large screens and 17 dp otherwise, converted to pixels.
            pageIndicator.setTextSize(DeviceUtils.isLargeScreen(this) ? dpToPx(20) : dpToPx(17));

            if (Settings.isProfiTheme()) {
                View llBottomDivider = findViewById(R.id.llBottomDivider);
                if (llBottomDivider != null) {
                    llBottomDivider.setVisibility(View.VISIBLE);
                }
            }

            String mode = prefs.getMode();
            // In "SIMPLE" mode this screen hands off to Notes_Main and finishes without
            // rebuilding.
            if (mode.equals("SIMPLE")) {
                startActivity(new Intent(this, Notes_Main.class));
                finish();
            } else {
                refreshMain();
                if (returnToFirstPage) {
                    pager.setCurrentItem(0);
                    returnToFirstPage = false;
                }
            }
        }
    }

    @Override
    public void submitAdderText() {
        String text = adder.editText.getText().toString();
        if (adder.isOpen) {
            adder.submitText(text);
        } else {
            adder.setItemKind(TaskAdder.ItemKind.Note);
            adder.openAdder(true);
            setAdderOpen(true, true);
        }
        closeMenu(false);

    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Serves the fixed fragment list and its titles to the pager. Both arrays are indexed by page
     * position, so titles must have at least as many entries as fragments, or getPageTitle throws.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private String[] titles;

        public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, String[] titles) {
            super(fragmentManager);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public String getPageTitle(int position) {
            return titles[position];
        }

    }

    /**
     * Given to SharingsLogHelper, so that whatever it changes is followed by a rebuild of the note
     * rows.
     */
    private final Callback syncCallback = new Callback() {
        @Override
        public void call(Object obj) {
            reloadNotes();
        }
    };

    /**
     * Reacts to the cloud-complete broadcast that onResume registers. Only intents carrying
     * "SyncReceivedEndTasks" rebuild the notes and re-run the sharings check with the refresh flag
     * set to false.
     */
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DateTimeUtils.logMessage("ON CLOUD SYNC BROADCAST TASKS");
            if (intent.hasExtra("SyncReceivedEndTasks")) {
                reloadNotes();
                SharingsLogHelper.onSharingsScreenShown(TimeManagerActivity1.this, database, prefs, cloudSync, false,
                        syncCallback);
            }
            intent.hasExtra("SyncReceivedEnd");
        }
    };
}
