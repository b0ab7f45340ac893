/*
 * Shows the user's tasks grouped under category headers in an expandable list, limited to open,
 * completed or deleted tasks by the "Filter" intent extra and narrowed further by a four-button
 * date menu bar. Each onResume runs loadSettings, which derives listType from activeFilter,
 * rebuilds the title, the menu bar and the popup main menu, and then calls loadList. loadList
 * builds a group cursor of categories and fetches each group's task rows lazily when that group is
 * bound. Which groups are expanded and the scroll position are saved before the cursor is closed
 * or swapped, and reapplied in a posted runnable once the new adapter is attached. Row taps open
 * the edit screen or, for deleted rows, a reactivate or delete-forever choice.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings.SyncType;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class Review1List extends Activity_Template1 {

    /**
     * Rebuilt on every loadList and set to null in onPause and onStop after its cursor is closed,
     * so any use must allow for null.
     */
    SimpleCursorTreeAdapter adapter;

    LinearLayout mainMenuLayout;

    /**
     * Forced to "Date" in onCreate and again in each getChildrenCursor call before the child query
     * runs.
     */
    String sortBy;
    /**
     * Query key passed to both database queries: "opentasks", "completed" and "deleted" for the
     * whole filter, or a range key such as "Completed_LastWeek" chosen by the menu bar.
     */
    String listType;
    /**
     * Group cursor of categories for the current listType; refreshCursor requeries it in place, or
     * calls loadList when it is null or closed.
     */
    Cursor cursor;
    int itemBackgroundColor;
    int itemTextColor;
    ExpandableListView listView;

    TextView menuText1;
    TextView menuText2;
    TextView menuText3;
    TextView menuText4;

    int marginPx;

    /**
     * Set from the "Filter" intent extra in loadSettings; only "Open", "Completed" and "Deleted"
     * are mapped to a list type, and any other value leaves listType as it was.
     */
    String activeFilter = "Open";
    /**
     * Records the last setAllExpanded call, so tapping the already selected menu button flips
     * every group between expanded and collapsed.
     */
    boolean allExpanded = false;

    /**
     * True only until the first loadList after onCreate, which expands every group instead of
     * restoring saved states.
     */
    boolean pendingExpandAll = false;

    /**
     * Walks every group of the current adapter and expands or collapses it, skipping groups
     * already in the wanted state. A failure on one group is printed and the loop goes on, so the
     * rest still change. The flag is updated even when the adapter is null and no group was
     * touched.
     */
    private void setAllExpanded(boolean expanded) {
        if (listView == null) return;

        int groupCount = adapter != null ? adapter.getGroupCount() : 0;
        for (int i = 0; i < groupCount; i++) {
            try {
                if (expanded) {
                    if (!listView.isGroupExpanded(i)) {
                        listView.expandGroup(i);
                    }
                } else {
                    if (listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (expanded) {
            allExpanded = true;
        } else {
            allExpanded = false;
        }
    }

    /**
     * Converts dp to pixels with the screen density and rounds half up; with density 1.5, dp(55)
     * gives 82.5 plus 0.5, truncated to 83.
     */
    private int dp(int value) {
        return (int) (value * density + 0.5f);
    }

    /**
     * Posted to the list's message queue so the expansion runs after the adapter has been attached
     * and the list can report its groups.
     */
    private void expandAllLater() {
        listView.post(new Runnable() {
            public void run() {
                setAllExpanded(true);
            }
        });
    }

    /**
     * One flag per group position, captured by saveExpandedStates; null until the first save, in
     * which case restoreExpandedStates does nothing.
     */
    boolean[] expandedStates;
    int firstVisiblePosition = 0;

    /**
     * Applies the saved flags by group position to whatever adapter is current, then scrolls back
     * to the saved first visible position. Group i here is the group at position i of the newly
     * loaded list, which may hold another category than when the flags were saved.
     */
    private void applyExpandedStates() {
        for (int i = 0; i < expandedStates.length; i++) {
            DateTimeUtils.logMessage("restoreExpandedState. state " + i + " " + expandedStates[i]);
            if (expandedStates[i]) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }
        }
        listView.setSelection(firstVisiblePosition);
    }

    /**
     * Toggled by openMainMenu and cleared by closeMainMenu; showMainMenu reads it to decide
     * whether to open or close the popup.
     */
    boolean menuOpen = false;
    /**
     * Bottom edge of the top bar in pixels, measured once in onWindowFocusChanged; zero until
     * then, and showMainMenu falls back to a fixed 55dp top offset.
     */
    int topBarBottom = 0;
    int menuButtonRight = 0;

    /**
     * Animation.AnimationListener for expand and collapse
     */
    Animation.AnimationListener showMenuListener = new Animation.AnimationListener() {

        // Makes the popup visible once the expand animation has finished.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mainMenuLayout != null) {
                mainMenuLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {


        }

        @Override
        public void onAnimationStart(Animation animation) {


        }
    };

    /**
     * Clears the flag first, because showMainMenu only closes the popup when menuOpen is false.
     */
    private void closeMainMenu(boolean animated) {
        menuOpen = false;
        showMainMenu(animated);
    }

    /**
     * Removes the selection background from all four menu bar buttons and resets them to white
     * text, before one of them is highlighted again.
     */
    private void resetMenuButtons() {
        menuText1.setBackgroundResource(0);
        menuText2.setBackgroundResource(0);
        menuText3.setBackgroundResource(0);
        menuText4.setBackgroundResource(0);
        menuText1.setTextColor(Color.WHITE);
        menuText2.setTextColor(Color.WHITE);
        menuText3.setTextColor(Color.WHITE);
        menuText4.setTextColor(Color.WHITE);
    }

    /**
     * Deferred with post so the expand and collapse calls run after the list has taken its new
     * adapter.
     */
    private void restoreExpandedStates() {
        if (expandedStates == null) return;

        DateTimeUtils.logMessage("restoreExpandedState. firstVisiblePosition " + firstVisiblePosition);
        listView.post(new Runnable() {
            public void run() {
                applyExpandedStates();
            }
        });
    }

    /**
     * Needs both the adapter and the list, so onPause calls it before the adapter is cleared. The
     * array is reallocated to the current group count; with three groups and only the second open
     * it holds false, true, false.
     */
    private void saveExpandedStates() {
        if (adapter != null && listView != null) {
            int numberOfGroups = adapter.getGroupCount();
            DateTimeUtils.logMessage("saveExpandedStates numberOfGroups " + numberOfGroups);
            expandedStates = new boolean[numberOfGroups];
            for (int i = 0; i < numberOfGroups; i++) {
                expandedStates[i] = listView.isGroupExpanded(i);
                DateTimeUtils.logMessage("listView.isGroupExpanded(i) " + listView.isGroupExpanded(i));
            }

            firstVisiblePosition = listView.getFirstVisiblePosition();
            DateTimeUtils.logMessage("saveExpandedStates. firstVisiblePosition " + firstVisiblePosition);
        }
    }


    /**
     * Hides the popup with GONE at the end of the collapse animation, so it no longer takes up
     * layout space.
     */
    Animation.AnimationListener hideMenuListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mainMenuLayout != null) {
                mainMenuLayout.setVisibility(LinearLayout.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {


        }

        @Override
        public void onAnimationStart(Animation animation) {


        }

    };

    /**
     * Maps the filter to its whole-list key; running this on each loadSettings means a range key
     * chosen earlier from the menu bar is replaced by the base key for that filter.
     */
    private void updateListType() {
        if (activeFilter.equals("Open")) {
            listType = "opentasks";
        } else if (activeFilter.equals("Completed")) {
            listType = "completed";
        } else if (activeFilter.equals("Deleted")) {
            listType = "deleted";
        }
    }

    /**
     * On tablets only: 16sp menu labels and side margins of 50dp around the list holder, or 160dp
     * on large tablets. With density 2, dp(50) gives 100 pixels per side.
     */
    private void applyMenuSizes() {
        if (DeviceUtils.isTablet(this)) {
            float tsize = 16;
            menuText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
            menuText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
            menuText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
            menuText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);

            View bg = findViewById(R.id.llReviewListHolder);
            LinearLayout.LayoutParams m = (android.widget.LinearLayout.LayoutParams) bg.getLayoutParams();
            int margin50Dp = dp(50);
            if (new DeviceUtils(this).isLargeTablet()) {
                margin50Dp = dp(160);
            }
            m.leftMargin = margin50Dp;
            m.rightMargin = margin50Dp;
            bg.setLayoutParams(m);
        }
    }

    /**
     * Starts with the popup closed without animation, then wires the popup's rows; each handler
     * runs through TouchFeedbackListener with the same pressed selector.
     */
    private void setupMainMenu() {
        updateMainMenuVisibility();
        closeMainMenu(false);

        View btnDeleteDeleted = mainMenuLayout.findViewById(R.id.llDeleteDeleted);
        View div1 = mainMenuLayout.findViewById(R.id.menu_div_1);
        // The call above may have shown a divider for the active filter; these lines hide both
        // again, and they are only reapplied by the next filterByMenuIndex call.
        div1.setVisibility(View.GONE);
        View btnDeleteCompleted = mainMenuLayout
                .findViewById(R.id.llDeleteCompleted);
        View div2 = mainMenuLayout.findViewById(R.id.menu_div_2);
        div2.setVisibility(View.GONE);

        View llSettings = mainMenuLayout.findViewById(R.id.llSettings);
        View llMore = mainMenuLayout.findViewById(R.id.llMore);
        View llSync = mainMenuLayout.findViewById(R.id.llSync);
        View llExit = mainMenuLayout.findViewById(R.id.llExit);

        // The bulk-delete rows appear only for the matching filter: "Delete deleted" under
        // Deleted, "Delete completed" under Completed.
        btnDeleteDeleted.setVisibility(activeFilter.equals("Deleted") ? View.VISIBLE : View.GONE);
        btnDeleteCompleted.setVisibility(activeFilter.equals("Completed") ? View.VISIBLE : View.GONE);
        // Bulk deletes go through confirmDeleteAll, which asks first; the popup is closed right
        // away whatever the dialog answer is.
        btnDeleteDeleted.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                confirmDeleteAll("deleted");
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));
        btnDeleteCompleted.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {

                    @Override
                    public void onResult(Object obj) {
                        confirmDeleteAll("completed");
                        closeMainMenu(false);
                    }
                }, 0, R.drawable.bg_shape_selector));

        llSettings.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                openSettings();
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        // Opens the More screen and, unlike the other rows, leaves the popup open.
        llMore.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                openMore();
            }
        }, 0, R.drawable.bg_shape_selector));

        // Starts a sync of all data; this row is only visible when auto cloud sync is enabled, as
        // set in showMainMenu.
        llSync.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                cloudSync.startSyncFromPicker(SyncType.All);
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        llExit.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                cloudSync.exitToHomeScreen();
            }
        }, 0, R.drawable.bg_shape_selector));

    }

    /**
     * Binds one menu bar button: a tap clears all four highlights, highlights this one with the
     * theme selector and selected text color, and runs the filter for its 1-based index.
     */
    private void setupMenuButton(final int selNo, final TextView view, final int resIdThisLayout,
                                 final int resIdPressed) {

        view.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                resetMenuButtons();
                view.setBackgroundResource(resIdThisLayout);
                view.setTextColor(Settings.getMenuSelectedTextColor());
                filterByMenuIndex(selNo);
            }
        }, resIdThisLayout, resIdPressed));
    }

    /**
     * Must run after listType has been derived, since the label set depends on it. Button 1 starts
     * highlighted, matching the whole-list query that loadList runs next.
     */
    private void setupMenuBar() {

        menuText1 = (TextView) findViewById(R.id.txtMenu1);
        menuText2 = (TextView) findViewById(R.id.txtMenu2);
        menuText3 = (TextView) findViewById(R.id.txtMenu3);
        menuText4 = (TextView) findViewById(R.id.txtMenu4);


        applyMenuSizes();

        // Open tasks look ahead (today, this week, next week); completed and deleted tasks look
        // back (this week, last week, last month).
        if (listType.equals("opentasks")) {
            setMenuLabels(true);
        } else {
            setMenuLabels(false);
        }
        resetMenuButtons();

        int resIdThisLayout = Settings.getSelectorBgRes();
        int resIdPressed = R.drawable.gradient_orange_alpha;

        menuText1.setBackgroundResource(resIdThisLayout);
        menuText1.setTextColor(Settings.getMenuSelectedTextColor());
        setupMenuButton(1, menuText1, resIdThisLayout, resIdPressed);

        setupMenuButton(2, menuText2, resIdThisLayout, resIdPressed);
        setupMenuButton(3, menuText3, resIdThisLayout, resIdPressed);
        setupMenuButton(4, menuText4, resIdThisLayout, resIdPressed);

    }

    private void setMenuLabels(boolean openTasks) {
        if (openTasks) {
            menuText1.setText(this.getString(R.string.All));
            menuText2.setText(this.getString(R.string.Today));
            menuText3.setText(this.getString(R.string.ThisWeek));
            menuText4.setText(this.getString(R.string.NextWeek));
        } else {
            menuText1.setText(this.getString(R.string.All));
            menuText2.setText(this.getString(R.string.ThisWeek));
            menuText3.setText(this.getString(R.string.LastWeek));
            menuText4.setText(this.getString(R.string.LastMonth));
        }

    }

    /**
     * Turns a button index and the active filter into a list key. For the Open filter, 1 to 4 give
     * "opentasks", "includeLater", "Open_ThisWeek" and "Open_NextWeek"; for Completed or Deleted,
     * 2 to 4 give that filter's ThisWeek, LastWeek and LastMonth keys. Any other filter value or
     * index leaves the list as it is.
     */
    private void filterByMenuIndex(int selNo) {
        String switchToList = null;
        switch (selNo) {
            case 1:

                if (activeFilter.equals("Open")) {
                    switchToList = "opentasks";
                    switchList(switchToList);
                } else if (activeFilter.equals("Completed")) {
                    switchToList = "completed";
                    switchList(switchToList);
                } else if (activeFilter.equals("Deleted")) {
                    switchToList = "deleted";
                    switchList(switchToList);
                }
                break;
            case 2:
                if (activeFilter.equals("Open")) {
                    switchToList = "includeLater";
                    switchList(switchToList);
                } else if (activeFilter.equals("Completed")) {
                    switchToList = "Completed_ThisWeek";
                    switchList(switchToList);
                } else if (activeFilter.equals("Deleted")) {
                    switchToList = "Deleted_ThisWeek";
                    switchList(switchToList);
                }
                break;
            case 3:
                if (activeFilter.equals("Open")) {
                    switchToList = "Open_ThisWeek";
                    switchList(switchToList);
                } else if (activeFilter.equals("Completed")) {
                    switchToList = "Completed_LastWeek";
                    switchList(switchToList);
                } else if (activeFilter.equals("Deleted")) {
                    switchToList = "Deleted_LastWeek";
                    switchList(switchToList);
                }
                break;
            case 4:
                if (activeFilter.equals("Open")) {
                    switchToList = "Open_NextWeek";
                    switchList(switchToList);
                } else if (activeFilter.equals("Completed")) {
                    switchToList = "Completed_LastMonth";
                    switchList(switchToList);
                } else if (activeFilter.equals("Deleted")) {
                    switchToList = "Deleted_LastMonth";
                    switchList(switchToList);
                }
                break;
        }

        // Refreshes the bulk-delete rows and dividers of the popup for the active filter after
        // each menu bar tap.
        updateMainMenuVisibility();
    }

    private void openMore() {
        Intent intent = new Intent(this, More.class);
        startActivity(intent);

    }

    /**
     * Tapping the button of the list already shown toggles expand or collapse of all groups
     * instead of reloading. Otherwise the expanded states are saved before loadList replaces the
     * adapter, and they are reapplied by position to the new list.
     */
    private void switchList(String switchToList) {
        if (this.listType.equals(switchToList)) {
            setAllExpanded(!allExpanded);
        } else {
            listType = switchToList;
            saveExpandedStates();
            loadList();
        }

    }

    /**
     * Works on the text views of the bulk-delete rows, not the row layouts that setupMainMenu
     * shows or hides. Everything is hidden first, then the Completed filter shows the
     * delete-completed item with the second divider and Deleted shows the delete-deleted item with
     * the first.
     */
    private void updateMainMenuVisibility() {
        DateTimeUtils.logMessage("updateMainMenuVis Active_Filter " + activeFilter);
        View btnDeleteDeleted = mainMenuLayout.findViewById(R.id.txtDeleteDeleted);
        View div1 = mainMenuLayout.findViewById(R.id.menu_div_1);
        div1.setVisibility(View.GONE);
        View btnDeleteCompleted = mainMenuLayout.findViewById(R.id.txtDeleteCompleted);
        View div2 = mainMenuLayout.findViewById(R.id.menu_div_2);
        div2.setVisibility(View.GONE);
        btnDeleteDeleted.setVisibility(View.GONE);
        btnDeleteCompleted.setVisibility(View.GONE);
        if (activeFilter.equals("Completed")) {
            btnDeleteCompleted.setVisibility(View.VISIBLE);
            div2.setVisibility(View.VISIBLE);
        } else if (activeFilter.equals("Deleted")) {
            btnDeleteDeleted.setVisibility(View.VISIBLE);
            div1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Open: places the popup 250dp wide with its right edge 15dp from the screen edge, just under
     * the top bar. With a screen width of 1080 and density 3, width is 750 and left is 1080 - 45 -
     * 750 = 285. Closed: collapses it, or hides it at once when not animating.
     */
    private void showMainMenu(boolean animate) {
        if (menuOpen) {
            int top = dp(55);
            // Uses the measured top bar bottom plus 5dp once onWindowFocusChanged has recorded it;
            // before that a fixed 55dp is used.
            if (topBarBottom != 0) {
                top = topBarBottom + dp(5);
            }
            int width = dp(250);
            int left = screenWidth - dp(15) - width;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(left, top, dp(15), 0);
            mainMenuLayout.setLayoutParams(params);

            // The popup is made visible before the expand animation starts, so the animation has a
            // visible view to size.
            mainMenuLayout.setVisibility(View.VISIBLE);

            View llSync = mainMenuLayout.findViewById(R.id.llSync);
            View div = mainMenuLayout.findViewById(R.id.dividerSync);
            // The sync row and its divider follow the auto-sync preference on every opening of the
            // popup.
            if (prefs.isAutoSyncCloud()) {
                llSync.setVisibility(View.VISIBLE);
                div.setVisibility(View.VISIBLE);
            } else {
                llSync.setVisibility(View.GONE);
                div.setVisibility(View.GONE);
            }

            if (animate) {
                AnimationUtils2.expand(mainMenuLayout, NoteConstants.defaultLimit, showMenuListener);
            } else {
                mainMenuLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if (animate) {
                AnimationUtils2.collapse(mainMenuLayout, NoteConstants.defaultLimit, hideMenuListener);
            } else {
                mainMenuLayout.setVisibility(LinearLayout.GONE);
            }

        }

    }

    /**
     * Caches the theme's row background and text colors for bindChildView, which reads these
     * fields on every bound row.
     */
    private void applyThemeBackgrounds() {
        itemBackgroundColor = Settings.getMainBackground();
        itemTextColor = Settings.getTaskTextColor();

        findViewById(R.id.llTopBar).setBackgroundResource(Settings.getTopBarBackground());
        findViewById(R.id.llAddAs).setBackgroundResource(Settings.getTopBarBackground());
        findViewById(R.id.llEditTextAdd).setBackgroundResource(Settings.getTopBarBackground());
        findViewById(R.id.menuBarShadow).setBackgroundResource(Settings.getHeaderShadowRes());
    }

    /**
     * Toggles the popup and hides the adder's search field in both directions.
     */
    @Override
    public void openMainMenu(boolean animated) {
        if (menuOpen) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        adder.setSearchVisible(false);
        showMainMenu(animated);
    }

    @Override
    public void onAdderSubmit(String cleanText, boolean addMore, boolean startCountdown) {
        closeMainMenu(false);
        super.onAdderSubmit(cleanText, addMore, startCountdown);
    }

    /**
     * Only the "newtask" action rebuilds the screen through loadSettings; any other action is only
     * logged.
     */
    @Override
    public void refreshAfter(String com1) {
        DateTimeUtils.logMessage("afterDumpAction " + com1);
        if (com1.equals("newtask")) {
            loadSettings();
        }
    }

    /**
     * Asks for confirmation with the task title as the message; on yes the task is reactivated,
     * the current list is refreshed and the dialog closed; on no only the dialog is closed.
     */
    public void reactivateTask(final String taskId) {
        final PosNegDialog a = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

        String com = database.getTaskTitle(taskId);
        a.create(getString(R.string.ReactivateTask), com, new Callback() {

            @Override
            public void onResult(Object obj) {
                reactivate(taskId);
                refreshCursor();
                a.dismiss();

            }
        }, new Callback() {

            @Override
            public void onResult(Object obj) {
                a.dismiss();
            }
        });
        a.show();
    }

    /**
     * Marks every completed task as deleted, pushes the tasks table to the cloud and closes this
     * screen instead of reloading it.
     */
    public void deleteAllCompleted() {
        database.markCompletedTasksDeleted();
        cloudSync.pushCloudTable(SyncTable.TASKS);
        closeScreen();
    }

    /**
     * Purges all deleted tasks, pushes the tasks table and closes this screen.
     */
    public void deleteAllDeleted() {
        database.purgeDeletedTasks();
        cloudSync.pushCloudTable(SyncTable.TASKS);
        closeScreen();
    }

    /**
     * Receives the label picked in showItemOptions and compares it with the same string resources
     * used to build that list, so the two must stay in step.
     */
    public void onItemMenuChoice(String menuItem, final String taskId) {

        if (menuItem.equals(getString(R.string.MakeActive))) {
            reactivateTask(taskId);
        } else if (menuItem.equals(getString(R.string.DeleteForever))) {
            confirmDeleteForever(taskId);
        }

    }

    /**
     * On yes the task is marked deleted forever and the whole screen is rebuilt through
     * loadSettings, not only the cursor.
     */
    public void confirmDeleteForever(final String taskId) {
        final PosNegDialog a = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

        String com = database.getTaskTitle(taskId);
        a.create(getString(R.string.DeleteForeverQuestion), com, new Callback() {

            @Override
            public void onResult(Object obj) {
                deleteTaskRow(taskId);
                a.dismiss();
                loadSettings();

            }
        }, new Callback() {

            @Override
            public void onResult(Object obj) {
                a.dismiss();
            }
        });
        a.show();
    }

    /**
     * Removes the task through the database and requeries the visible list.
     */
    public void deleteTaskNow(String taskId) {
        database.deleteTask(taskId);
        refreshCursor();
    }

    public void deleteTaskRow(String taskId) {
        database.markDeletedForever("tasks", taskId);
    }

    @Override
    public void setAdderOpen(boolean bool, boolean adderdogsopen) {
    }

    /**
     * Reads the task id from the String array tag that bindChildView stores on each row as {id,
     * status}. Group headers carry no such tag, so the cast or index fails and "" is returned.
     */
    public String getRowId(View view) {
        String id = null;
        try {
            String[] str = (String[]) view.getTag();
            id = str[0];
        } catch (Exception e) {
            Log.i("error", "no Tag");
            id = "";
        }
        return id;
    }

    /**
     * Same tag as getRowId, second element; "" when the view has no tag array.
     */
    public String getRowStatus(View view) {
        String id = null;
        try {
            String[] str = (String[]) view.getTag();
            id = str[1];
        } catch (Exception e) {
            Log.i("error", "no Tag");
            id = "";
        }
        return id;
    }

    public void closeScreen() {
        finish();
    }

    /**
     * Asks before deleting one task through deleteTaskNow; the status argument is not read here.
     */
    public void confirmDeleteTask(String taskId, String status) {
        final String _taskId = taskId;
        final PosNegDialog ad = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

        String title = getString(R.string.DeleteTask);

        final String com = database.getTaskTitle(taskId);
        ad.create(title, com, new Callback() {

            @Override
            public void onResult(Object obj) {
                deleteTaskNow(_taskId);
                ad.dismiss();
            }
        }, new Callback() {

            @Override
            public void onResult(Object obj) {
                ad.dismiss();
            }
        });
        ad.show();

    }

    /**
     * Sets the status back to "newTask", pushes that single task row to the cloud, then hands the
     * task id to onLocationSet.
     */
    public void reactivate(String taskId) {

        database.updateTaskStatus(taskId, "newTask");
        cloudSync.pushCloudChange(taskId, SyncTable.TASKS);
        onLocationSet(taskId);
    }

    /**
     * Requery keeps the current adapter and its expanded groups; if onPause or onStop closed the
     * cursor, the whole list is rebuilt instead.
     */
    public void refreshCursor() {
        if (cursor == null || cursor.isClosed()) {
            loadList();
        } else {
            cursor.requery();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Long press opens the editor for rows with a tag whose status is not "deleted"; a long press
     * on a group header finds no tag, gets an empty id and does nothing.
     */
    public void setupItemLongClick() {

        listView.setItemsCanFocus(false);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg3) {
                boolean flag = false;

                LinearLayout row = (LinearLayout) view.findViewById(R.id.llparent);

                String _taskId = getRowId(row);
                String _status = getRowStatus(row);
                if (_taskId.length() > 0 && !_status.equals("deleted")) {
                    openEditTask2(_taskId);
                }

                // Returns false, so the long press is reported as not consumed.
                flag = false;

                return flag;
            }
        });
    }

    /**
     * Detaches the old cursor first so the adapter does not keep using it while the new group
     * query runs.
     */
    public void loadList() {

        if (adapter != null) {
            adapter.changeCursor(null);
        }
        // Group cursor with one row per category for the current listType, limited by cloud status
        // and the cloud user id.
        cursor = database.findCategoryCounts(listType, this.cloudStatus, false, prefs.getCloudUserId());

        String[] groupFrom = new String[]{"category"};
        int[] groupTo = new int[]{R.id.textViewGroupTitle};

        String[] childFrom = new String[]{"title"};
        int[] childTo = new int[]{R.id.listField1};

        // Group rows show the "category" column and child rows the "title" column; both bind
        // methods below also set up listeners and extra views.
        adapter = new SimpleCursorTreeAdapter(this, cursor, R.layout.explist_item_grouplayout, groupFrom, groupTo,
                R.layout.list_item_task, childFrom, childTo) {


            @Override
            protected void bindChildView(View v, Context context, Cursor childCursor, boolean isLastChild) {
                View llParent = v.findViewById(R.id.llparent);
                llParent.setBackgroundResource(itemBackgroundColor);

                int titleIndex = childCursor.getColumnIndex("title");
                int statusIndex = childCursor.getColumnIndex("status");
                String rowId = childCursor.getString(childCursor.getColumnIndex("_id"));
                final String rowStatus = childCursor.getString(statusIndex);
                TextView name = (TextView) v.findViewById(R.id.listField1);
                ImageView btnDel = (ImageView) v.findViewById(R.id.btnDel);

                // The light theme swaps the delete icon for a grey cross; the dark theme keeps the
                // layout's default image.
                if (!Settings.isDarkTheme()) {
                    btnDel.setImageResource(R.drawable.cross_25_grey);
                }

                final String rowId2 = rowId;
                btnDel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (rowId2 != null) {
                            confirmDeleteTask(rowId2, rowStatus);
                        }
                    }
                });

                // A tap on a deleted task offers reactivate or delete-forever; a tap on any other
                // task opens the editor. Nothing happens when the id is empty.
                llParent.setOnTouchListener(new TouchFeedbackListener(new Callback() {

                    @Override
                    public void onResult(Object obj) {
                        if (DateTimeUtils.isNotEmpty(rowId2)) {
                            if (rowStatus.equals("deleted")) {
                                showItemOptions(rowId2);
                            } else if (!rowStatus.equals("deleted")) {
                                openEditTask2(rowId2);
                            }
                        }

                    }
                }, 0, Settings.getSelectorBackground()));

                name.setTextColor(itemTextColor);
                name.setText(childCursor.getString(titleIndex));

                final String rId = rowId;
                final String rStat = rowStatus;

                String[] str = new String[]{rId, rStat};
                // Deleted tasks get no delete button, since they are removed from the options
                // dialog instead.
                if (rStat.equals("deleted")) {
                    btnDel.setVisibility(View.GONE);
                }

                v.findViewById(R.id.llparent).setTag(str);

            }

            @Override
            protected void bindGroupView(View v, Context context, Cursor groupCursor, boolean isExpanded) {

                v.findViewById(R.id.llparent).setBackgroundResource(Settings.getCornerBg());

                TextView groupName = (TextView) v.findViewById(R.id.textViewGroupTitle);
                TextView parentTxt = (TextView) v.findViewById(R.id.txtParent);
                String parentId = groupCursor.getString(groupCursor.getColumnIndex("assGoalId"));
                String cat = groupCursor.getString(groupCursor.getColumnIndex("category"));

                if (parentId.length() > 0) {
                    String parentName = cloudSync.getBreadcrumb(parentId, true);
                    if (parentName.length() > 0) {
                        parentTxt.setText(parentName);
                        parentTxt.setVisibility(View.VISIBLE);
                    } else {
                        parentTxt.setVisibility(View.GONE);
                    }
                } else {
                    parentTxt.setVisibility(View.GONE);
                }
                groupName.setText(cat);

            }

            @Override
            protected Cursor getChildrenCursor(Cursor groupCursor) {
                int groupIdColumn = groupCursor.getColumnIndex("category");
                String groupId = groupCursor.getString(groupIdColumn);

                String assGoalId = groupCursor.getString(groupCursor.getColumnIndex("assGoalId"));

                String limit = "5000";

                sortBy = "Date";

                Cursor curs = database.getTasks(sortBy, listType, true, groupId, limit, false,
                        assGoalId, cloudStatus, false, prefs.getCloudUserId());

                return curs;
            }
        };

        ExpandableListView lv = (ExpandableListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);

        // The first load after onCreate expands every group; every later load reapplies the saved
        // states instead.
        if (pendingExpandAll) {
            expandAllLater();
            pendingExpandAll = false;
        } else {
            restoreExpandedStates();
        }
    }

    /**
     * Both the next button and the title row close this screen. The touch listener shows the
     * pressed image on ACTION_DOWN and the normal image on any other action, and returns false so
     * the click listener still gets the tap.
     */
    public void setupNextButton() {
        final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);
        nextButton.setImageResource(Settings.getNextButtonImage(false));
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeScreen();
            }
        });
        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nextButton.setImageResource(Settings.getNextButtonImage(true));
                } else {
                    nextButton.setImageResource(Settings.getNextButtonImage(false));
                }

                return false;
            }
        });

        findViewById(R.id.rlTitle).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeScreen();
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (adder.isOpen) {
            adder.closeAdder(false, true);
        } else if (menuOpen) {
            closeMainMenu(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the orientation before the layout is set.
        setRequestedOrientation(prefs.getOrientationCode());

        setContentView(R.layout.review1list);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());

        // Makes the first loadList expand all groups instead of restoring states that were never
        // saved.
        pendingExpandAll = true;
        listView = (ExpandableListView) findViewById(android.R.id.list);
        mainMenuLayout = (LinearLayout) findViewById(R.id.llMainMenu);

        sortBy = "Date";
        // Placeholder key; loadSettings replaces it with a real list type before any query runs.
        listType = "no";
        marginPx = ViewUtils.dpToPx(this, 5);
    }

    /**
     * Only the whole completed or deleted lists get an options menu with their bulk-delete item;
     * open tasks and the date range keys get none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (listType.equals("deleted")) {
            inflater.inflate(R.menu.optionsmenu_reviewlist1_deleted, menu);
        } else if (listType.equals("completed")) {
            inflater.inflate(R.menu.optionsmenu_reviewlist1_completed, menu);
        } else {
            return true;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String what = "";
        if (item.getItemId() == R.id.DeleteAllDelForever) {
            what = "deleted";
        } else if (item.getItemId() == R.id.deleteCompletedForever) {
            what = "completed";
        } else {
            return true;
        }
        confirmDeleteAll(what);

        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        saveExpandedStates();
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loadSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (topBarBottom == 0) {
                View topBar = findViewById(R.id.llTopBar);
                topBarBottom = topBar.getBottom();
            }
            if (menuButtonRight == 0) {
                View menuButton = findViewById(R.id.imgMainMenu);
                menuButtonRight = menuButton.getRight();
            }

        }
    }

    /**
     * The parameter shadows the listType field, so the dialog acts only on the value passed in.
     * "deleted" and "completed" get their own message; any other value shows a generic message and
     * does nothing on yes. Both deletes also close the screen.
     */
    public void confirmDeleteAll(final String listType) {
        final PosNegDialog a = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String title = null;
        String com = "deleting all";

        if (listType.equals("deleted")) {
            com = getString(R.string.DeleteAllDelForever);
        } else if (listType.equals("completed")) {
            com = getString(R.string.DeleteAllComForever);
        }

        a.create(title, com, new Callback() {

            @Override
            public void onResult(Object obj) {
                if (listType.equals("deleted")) {
                    deleteAllDeleted();
                } else if (listType.equals("completed")) {
                    deleteAllCompleted();
                }
                a.dismiss();
            }
        }, new Callback() {

            @Override
            public void onResult(Object obj) {
                a.dismiss();
            }
        });
        a.show();
    }

    /**
     * The dialog reports the picked index, which is mapped back to its label and dispatched
     * through onItemMenuChoice.
     */
    public void showItemOptions(final String taskId) {
        final String items[] = {getString(R.string.MakeActive), getString(R.string.DeleteForever)};
        final ItemsDialog a = new ItemsDialog(this);

        a.create(null, items, new Callback() {

            @Override
            public void onResult(Object obj) {
                int resultcode = (Integer) obj;
                onItemMenuChoice(items[resultcode].toString(), taskId);
                a.dismiss();
            }
        }).show();
    }

    public void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);

    }

    /**
     * The editor reads the task id from the "RowId" extra.
     */
    public void openEditTask2(String taskId) {
        Intent intent = new Intent(this, EditTask.class);
        Bundle bun = new Bundle();
        bun.putString("RowId", taskId);
        intent.putExtras(bun);
        startActivity(intent);
    }


    /**
     * Rebuilds everything the screen shows. It must run setupMainMenu after the filter is read,
     * and updateListType before setupMenuBar and loadList, because both read listType.
     */
    @Override
    public void loadSettings() {
        super.loadSettings();

        // The intent extra overrides the default "Open" filter; the same intent is read again on
        // every reload.
        if (getIntent().hasExtra("Filter")) {
            DateTimeUtils.logMessage("HAS EXTRA FILTER");
            activeFilter = getIntent().getStringExtra("Filter");
        }
        setupMainMenu();
        applyThemeBackgrounds();
        updateListType();

        String titleStr = this.getString(R.string.AllOpenTasks);

        if (listType.equals("opentasks")) {
            listType = "opentasks";
            titleStr = this.getString(R.string.AllOpenTasks);
        } else if (listType.equals("completed")) {
            titleStr = this.getString(R.string.CompletedTasks);
        } else if (listType.equals("deleted")) {
            titleStr = this.getString(R.string.DeletedTasks);
        } else {
            listType = "opentasks";
        }

        final TextView title = (TextView) findViewById(R.id.txtTitle);
        title.setText(titleStr);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Settings.getThemeMainTextColor());

        if (DeviceUtils.isTablet(this)) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }

        findViewById(R.id.llReviewMenu).setBackgroundResource(Settings.getMenuBackground());
        // Resets the bar to button 1 and labels it for the list type found above, before loadList
        // queries that list.
        setupMenuBar();

        loadList();
        setupItemLongClick();
        setupNextButton();

    }

}
