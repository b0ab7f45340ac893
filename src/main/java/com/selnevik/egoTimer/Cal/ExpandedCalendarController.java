/*
 * Manages the expandable task pane shown below the calendar on phones and beside it on tablets.
 * initViews builds a close button, two mode buttons and a scrolling list inside the rlRootExpanded
 * container. setExpanded stores the shown flag in AppSettings, has the renderer recompute pane
 * sizes and resizes the containers, while refresh and loadTasks run a FocusTaskLoader for the
 * panel the CalendarController reports as current. setPanelState must come before any refresh or
 * setDate, and initViews before the mode changes. The chosen mode, by date or by list, is
 * persisted in the prefs.
 */
package com.selnevik.egoTimer.Cal;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.agenda.AgendaCallback;
import app.agenda.FocusTaskLoader;
import app.model.TaskRow;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ExpScrollView;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import listeners.ScrollListener;
import listeners.ViewFactory;

import java.util.Calendar;

public class ExpandedCalendarController {

    /**
     * Source of the current calendar panel; null until setPanelState, and refresh and loadTasks
     * dereference it.
     */
    CalendarController panelState;
    ViewFactory onShowCallback;
    ViewFactory onHideCallback;
    ViewFactory onRefreshCallback;
    public TaskRow dataLoader;
    FocusTaskLoader loaderTask;
    LinearLayout parentLayout;
    LinearLayout contentLayout;
    RelativeLayout rootLayout;
    View shadowView;
    CalendarRenderer renderer;
    ScrollListener scrollListener;
    ViewFactory loadCallback;
    ViewFactory dismissCallback;
    /**
     * Receives the refresh flag after setExpanded reloads.
     */
    BooleanCallback panelListener;
    /**
     * Current list mode; null until setTaskMode runs in initViews.
     */
    AppSettings.ExpViewMode taskMode;
    ImageView byListButton;
    ImageView byDateButton;
    public int selectedDay;
    public int selectedYear;
    public String title;
    public int extraA = 0;
    public int extraB = 0;
    public View topView;
    public View dividerView;
    /**
     * Last hint toast, kept so a new tap cancels it before showing another.
     */
    Toast toast;

    AgendaCallback taskLoaderQueue = null;
    /**
     * Set when a by-list refresh starts a load and cleared when loadTasks runs; while set, by-list
     * refreshes not coming from the by-list button are dropped.
     */
    boolean isLoading = false;
    /**
     * Handed to every loader; when a loader reports back, a fresh load starts, cancelling the
     * stored loader first.
     */
    Callback refreshListener = new Callback() {
        @Override
        public void onResult(Object result) {
            loadTasks();
        }
    };
    /**
     * Fixed view ids let RelativeLayout rules name sibling views; the close button carries
     * toggleButtonId, which the scroll view is laid out against.
     */
    private static int contentId = 601;

    private static int byDateButtonId = 633;
    private static int byListButtonId = 634;
    private static int toggleButtonId = 635;
    /**
     * Read by isActive; refresh sets it false, and otherwise only setActive changes it.
     */
    private boolean enabled = true;

    public ExpandedCalendarController(LinearLayout parent, CalendarRenderer renderer, ScrollListener scrollListener,
                                      ViewFactory loadCallback, ViewFactory dismissCallback, BooleanCallback panelListener) {
        this.parentLayout = parent;
        this.renderer = renderer;
        this.scrollListener = scrollListener;
        this.loadCallback = loadCallback;
        this.panelListener = panelListener;
        this.dismissCallback = dismissCallback;
        isLoading = false;
    }

    /**
     * Builds the close button at the top right, carrying toggleButtonId. A tap collapses the pane
     * with refresh requested, which loads nothing because the shown flag is already false, then
     * notifies the panel listener and dismissCallback.
     */
    private ImageView createByDateButton() {
        ImageView btn = new ImageView(renderer.activity);

        final int normal = Settings.cancelButtonRes(renderer.isCompact);
        final int pressed = Settings.getCancelButtonPressedRes(renderer.isCompact);
        btn.setImageResource(normal);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.rightMargin = lp.topMargin = renderer.px5Min;
        btn.setId(toggleButtonId);
        btn.setLayoutParams(lp);
        btn.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object o) {
                setExpanded(false, true);
                dismissCallback.invoke(null);
            }
        }, normal, pressed));

        return btn;
    }

    /**
     * Builds the by-date button and stores it in byDateButton; createToggleButton reads that
     * field, so this must run first. Normal and pressed use the same drawable. Tablets place it at
     * the top left, phones at the right above the by-list button.
     */
    private ImageView createByListButton() {
        byDateButton = new ImageView(renderer.activity);

        final int normal = Settings.getTasksByDateButton(renderer.isCompact);
        final int pressed = Settings.getTasksByDateButton(renderer.isCompact);
        byDateButton.setImageResource(normal);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = lp.rightMargin = renderer.px5Min;
        if (renderer.isTablet) {
            lp.leftMargin = renderer.px5Min;
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ABOVE, byListButtonId);
        }
        byDateButton.setId(byDateButtonId);
        byDateButton.setLayoutParams(lp);
        byDateButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object o) {
                // A tap cancels any showing hint, shows the by-date hint only while the prefs say
                // it was not yet shown, then persists by-date mode and reloads.
                if (toast != null)
                    toast.cancel();
                if (!renderer.prefs.wasShownToastExpShowByDate()) {
                    toast = Toast.makeText(renderer.activity, renderer.activity.getString(R.string.ExpShowingByDate),
                            500);
                    toast.setGravity(Gravity.CENTER, 0, 40);
                    toast.show();
                    renderer.prefs.markToastExpShownByDate();
                }
                setTaskMode(AppSettings.ExpViewMode.Tasks_ByDate);
                refresh(false);
            }
        }, null, normal, pressed, TouchFeedbackListener.imageStyle));

        return byDateButton;
    }

    /**
     * Builds the by-list button. On compact devices the starting image set here lands on
     * byDateButton; setTaskMode, called once all buttons exist, sets both buttons' images. Tablets
     * place it right of the by-date button, phones at the bottom right.
     */
    private ImageView createToggleButton() {
        byListButton = new ImageView(renderer.activity);

        final int normal = Settings.getTasksByListButton(renderer.isCompact);
        final int pressed = Settings.getTasksByListPressed(renderer.isCompact);
        if (renderer.isCompact) {
            byDateButton.setImageResource(R.drawable.btn_tasksbylist_small);
        } else {
            byListButton.setImageResource(R.drawable.btn_tasksbylist);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = lp.bottomMargin = lp.rightMargin = renderer.px5Min;
        if (renderer.isTablet) {
            lp.leftMargin = renderer.px5Min;
            lp.addRule(RelativeLayout.RIGHT_OF, byDateButtonId);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        byListButton.setId(byListButtonId);
        byListButton.setLayoutParams(lp);
        byListButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object o) {
                if (toast != null)
                    toast.cancel();
                if (!renderer.prefs.wasShownToastExpShowByList()) {
                    toast = Toast.makeText(renderer.activity, renderer.activity.getString(R.string.ExpShowingByList),
                            500);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    renderer.prefs.markToastExpShownByList();
                }

                // refresh(true) lets this tap start a load even while one is pending.
                setTaskMode(AppSettings.ExpViewMode.Tasks_ByList);
                refresh(true);
            }
        }, normal, pressed));

        return byListButton;
    }

    /**
     * A 1 dp white line across the top; addDivider adds it only for theme 3.
     */
    private View createDivider() {
        View divider = new View(renderer.activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                renderer.px1Min);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.color.white);
        return divider;
    }

    /**
     * The list sits left of the close button on phones and below it on tablets; RelativeLayout
     * resolves the sibling id at layout time, so the button may be added after the scroll view.
     */
    private ExpScrollView createScrollView() {
        ExpScrollView scrollView = new ExpScrollView(renderer.activity);
        scrollView.setOnScrollChangedListener(scrollListener);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(!renderer.isTablet ? RelativeLayout.LEFT_OF : RelativeLayout.BELOW, toggleButtonId);
        scrollView.setLayoutParams(lp);
        scrollView.addView(createContentLayout());

        return scrollView;
    }

    /**
     * The vertical list the loaders fill; loadTasks hands this field to each FocusTaskLoader.
     */
    private LinearLayout createContentLayout() {
        contentLayout = new LinearLayout(renderer.activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(lp);
        contentLayout.setPadding(renderer.px5Min, renderer.px5Min, renderer.px5Min, renderer.px5Min);

        contentLayout.setId(contentId);

        return contentLayout;
    }

    /**
     * Sizes the pane container inside the LinearLayout parent: on tablets bottomPadding wide and
     * full height, on phones full width and topPadding tall, and 0 tall when hidden; -1 is
     * MATCH_PARENT. The paddings come from the renderer's layoutRows, which setExpanded runs
     * first.
     */
    private void applyLayoutParams(RelativeLayout viewGroup, boolean visible) {

        LinearLayout.LayoutParams lp;
        if (visible) {
            if (renderer.isTablet)
                lp = new LinearLayout.LayoutParams(renderer.bottomPadding, -1);
            else
                lp = new LinearLayout.LayoutParams(-1, renderer.topPadding);
            lp.setMargins(0, 0, 0, 0);
        } else {
            lp = new LinearLayout.LayoutParams(-1, 0);
        }
        if (viewGroup != null)
            viewGroup.setLayoutParams(lp);
    }

    /**
     * Tablets lay calendar and pane side by side, phones stack them.
     */
    private void updateOrientation() {
        if (renderer.isTablet)
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        else
            parentLayout.setOrientation(LinearLayout.VERTICAL);
    }

    private void addDivider() {
        if (renderer.prefs.getIntTheme() == 3)
            rootLayout.addView(createDivider());
    }

    /**
     * A null mode restores the saved mode from the prefs; any other mode is stored and persisted.
     * By-list mode highlights the list button, by-date mode shows both plain, and any other mode
     * passes 0 for both images. Both buttons must already exist, which initViews ensures before
     * its call.
     */
    private void setTaskMode(AppSettings.ExpViewMode mode) {
        int byList = 0;
        int byDate = 0;

        if (mode == null) {
            taskMode = renderer.prefs.getExpViewMode();
        } else {
            taskMode = mode;
            renderer.prefs.setExpViewMode(mode);
        }

        if (taskMode == AppSettings.ExpViewMode.Tasks_ByDate) {
            byDate = Settings.getTasksByDateButton(renderer.isCompact);
            byList = Settings.getTasksByListButton(renderer.isCompact);
        } else if (taskMode == AppSettings.ExpViewMode.Tasks_ByList) {
            byList = Settings.getTasksByListHighlight(renderer.isCompact);
            byDate = Settings.getTasksByDateButton(renderer.isCompact);
        }

        byDateButton.setImageResource(byDate);
        byListButton.setImageResource(byList);
    }

    // ===================================================================
    // Data loading
    // ===================================================================

    public void refresh(boolean fromByList) {
        // Nothing happens unless the prefs say the pane is shown; the controller then marks itself
        // inactive before loading.
        if (renderer.prefs.isShowExpView()) {
            setActive(false);

            if (taskMode == AppSettings.ExpViewMode.Tasks_ByList) {
                // In by-list mode, a refresh that does not come from the by-list button is dropped
                // while a load is flagged as pending.
                if (isLoading && !fromByList)
                    return;
                isLoading = true;
            }

            // With no current panel yet, the load is scheduled once after 400 ms on a Handler for
            // the calling thread; loadTasks skips it if there is still no panel.
            if (panelState.getCurrentView() == null) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTasks();
                    }
                }, 400);
            } else {
                loadTasks();
            }

        }
    }

    /**
     * Builds the pane only when the layout has rlRootExpanded. The divider goes in first, and
     * createByListButton runs before createToggleButton because the latter reads byDateButton;
     * setTaskMode(null) then restores the saved mode.
     */
    public void initViews() {
        rootLayout = (RelativeLayout) parentLayout.findViewById(R.id.rlRootExpanded);
        shadowView = parentLayout.findViewById(R.id.rlRootExpandedShadow);

        if (rootLayout != null) {
            addDivider();

            ExpScrollView scrollView = createScrollView();
            rootLayout.addView(scrollView);
            rootLayout.addView(createByDateButton());
            rootLayout.addView(createByListButton());
            rootLayout.addView(createToggleButton());

            setTaskMode(null);
        }
    }

    public boolean isActive() {
        return enabled;
    }

    public boolean isSelectedMode() {
        return renderer.isSelectedCell(selectedYear, selectedDay);
    }

    public void clearBackground() {
        if (dividerView != null)
            dividerView.setBackgroundResource(0);
    }

    public void setPanelState(CalendarController panelState) {
        this.panelState = panelState;
    }

    public void setCallbacks(ViewFactory onShowCallback, ViewFactory onHideCallback,
                             ViewFactory onRefreshCallback) {
        this.onShowCallback = onShowCallback;
        this.onHideCallback = onHideCallback;
        this.onRefreshCallback = onRefreshCallback;
    }

    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Resizes the llRoot calendar container, which must exist: on phones full width by the
     * renderer's topHeight with a 4 px horizontal shadow, on tablets bottomHeight wide and full
     * height with a 4 px vertical shadow. Only the phone branch sets the shadow background here.
     */
    public void updateLayout() {
        RelativeLayout topContainer = (RelativeLayout) parentLayout.findViewById(R.id.llRoot);
        this.shadowView = parentLayout.findViewById(R.id.rlRootExpandedShadow);

        LinearLayout.LayoutParams dummyLp;
        LinearLayout.LayoutParams shadowLp;

        if (!renderer.isTablet) {
            dummyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, renderer.topHeight);
            shadowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4);

            if (shadowView != null)
                shadowView.setBackgroundResource(Settings.getTopbarShadow(renderer.isTablet));
        } else {
            dummyLp = new LinearLayout.LayoutParams(renderer.bottomHeight, LinearLayout.LayoutParams.MATCH_PARENT);
            shadowLp = new LinearLayout.LayoutParams(4, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        if (shadowView != null)
            shadowView.setLayoutParams(shadowLp);
        topContainer.setLayoutParams(dummyLp);
    }

    /**
     * Persists the shown flag first because refresh reads it, then recomputes row sizes, passing
     * the tablet flag as the landscape argument. Expanding shows and resizes the pane and shadow;
     * collapsing hides both. updateLayout runs either way, and with refresh set a reload follows
     * and the panel listener gets true.
     */
    public void setExpanded(boolean e, boolean refresh) {
        renderer.prefs.setShowExpView(e);
        RelativeLayout rlRootExpanded = (RelativeLayout) parentLayout.findViewById(R.id.rlRootExpanded);
        this.shadowView = parentLayout.findViewById(R.id.rlRootExpandedShadow);

        renderer.layoutRows(e, renderer.isTablet);

        if (e) {
            if (rlRootExpanded != null) {
                rlRootExpanded.setVisibility(View.VISIBLE);
                rlRootExpanded.setBackgroundResource(Settings.getExpandableViewBackground());
            }

            if (shadowView != null) {
                shadowView.setVisibility(View.VISIBLE);
                shadowView.setBackgroundResource(Settings.getTopbarShadow(renderer.isTablet));
            }

            updateOrientation();
            applyLayoutParams(rlRootExpanded, e);
        } else {
            if (rlRootExpanded != null)
                rlRootExpanded.setVisibility(View.GONE);
            if (shadowView != null)
                shadowView.setVisibility(View.GONE);
        }

        updateLayout();

        if (refresh) {
            refresh(false);
            panelListener.onResult(refresh);
        }
    }

    /**
     * Clears the pending flag and cancels the previous loader before starting another; with no
     * current panel nothing starts. Each loader gets the content list, mode, panel, renderer, this
     * controller and the show, hide and refresh callbacks.
     */
    public void loadTasks() {
        isLoading = false;
        if (loaderTask != null)
            loaderTask.cancel(true);

        CalendarPanel view = panelState.getCurrentView();
        if (view != null) {
            loaderTask = new FocusTaskLoader(contentLayout, taskMode, view, renderer, this,
                    taskLoaderQueue, onShowCallback, onHideCallback, onRefreshCallback,
                    refreshListener);
            loaderTask.setListener(loadCallback);
            loaderTask.execute();
        }
    }

    /**
     * Stores the year and day of year from the normalized date, then refreshes; in by-list mode
     * this refresh is dropped while a load is pending.
     */
    public void setDate(Calendar normalizedDate) {
        selectedYear = normalizedDate.get(Calendar.YEAR);
        selectedDay = normalizedDate.get(Calendar.DAY_OF_YEAR);

        refresh(false);
    }
}
