/*
 * Shows goals in three tabs (current, completed, inactive) as nested LinearLayouts and handles
 * per-goal menus, inline creation of sub-goals, category editing, sorting and drag-and-drop
 * reordering. The current tab is built by LoadGoalsTask: its worker reads goals level by level and
 * prepares the views, and publish hands callbacks to the UI thread that attach each group header
 * and its bordered goal container. Completed and inactive tabs are built synchronously. Status,
 * category and sort changes write through the database or prefs and then call refreshGoalList,
 * which rebuilds the whole screen, as onResume also does.
 */
package com.selnevik.egoTimer;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import calendar.CalendarStore;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.dialog.TextInputDialog;
import app.feature.FeatureFlag;
import app.model.Goal;
import app.model.Position;
import app.model.Task2;
import app.ui.AnimationUtils2;
import app.ui.DragSortListener;
import app.ui.HeaderStyler;
import app.ui.ImageTouchFeedbackListener;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.CategoryList;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.AppSettings.SyncType;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class myGoals extends Activity_Template1 {

    /**
     * Parsed with Html.fromHtml and put in front of each goal title in the current and inactive
     * tabs, followed by a run of spaces that buildTitleWithIcons can cover with icon spans.
     */
    private static String CIRCLE_ENTITY = "&cir;";
    /**
     * Menu labels for moving a goal among its siblings; handleGoalMenuAction compares the chosen
     * label with these two strings, mapping expandSymbol to step -1 and collapseSymbol to step 1.
     */
    public static String expandSymbol = Html.fromHtml("\u25b3").toString();
    public static String collapseSymbol = Html.fromHtml("\u25bd").toString();
    /**
     * Tab keys held in selectedTab and also the status values passed to the goal queries;
     * loadChildGoals compares child status with the literal "newGoal", so that literal and
     * STATUS_NEW have to stay equal.
     */
    public static String STATUS_NEW = "newGoal";
    public static String STATUS_COMPLETED = "completed";
    public static String STATUS_INACTIVE = "inactive";

    /**
     * Pixel sizes computed from density in onCreate; as ints they are 0 until then, so no row or
     * header may be laid out before onCreate has run.
     */
    int gutter;
    int marginLarge;
    int marginXLarge;
    int iconWidth;
    int categoryWidth;

    /**
     * Menu panel found in setupMainMenu; its visibility follows sideMenuOpen through
     * updateSideMenu.
     */
    LinearLayout sideMenu;

    /**
     * Marker under the current tab; findIndicatorViews hides all three markers and
     * refreshIndicators then shows the one for selectedTab.
     */
    View currentIndicator;

    View completedIndicator;

    View inactiveIndicator;

    /**
     * Vertical root of the list, recreated by every refreshGoalList and placed inside
     * R.id.llContainer; every tab builds its rows into it.
     */
    LinearLayout goalsContainer;

    ScrollView scrollView;

    /**
     * Recreated on every refreshGoalList with the scroll view found there; drag events from the
     * goal rows are forwarded to it.
     */
    DragSortListener dragHandler;
    DeviceUtils screenHelper;

    /**
     * Sticker positions reloaded by refreshGoalList and searched by buildTitleWithIcons for each
     * goal row.
     */
    List<Position> stickers;

    /**
     * One of STATUS_NEW, STATUS_COMPLETED or STATUS_INACTIVE; set from the intent in onCreate and
     * changed by the tab handlers before a rebuild. showTasksDialog also assigns it the string it
     * is given.
     */
    String selectedTab;

    /**
     * Tab labels; each switches tab when tapped, and applyTheme and refreshIndicators set their
     * size and colour, so refreshGoalList finds them before calling either.
     */
    TextView currentCountView;

    TextView completedCountView;

    TextView inactiveCountView;
    float density2;

    int paddingTiny;
    int paddingSmall;
    int paddingMedium;
    int paddingNormal;
    int badgePadding;

    DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Track the single open new-goal editor row: addSubGoalRow hides the previous one before
     * opening another, and saveNewGoal clears both once the goal is stored.
     */
    LinearLayout lastGoalRow = null;
    boolean rowOpen = false;

    int resumeCount = 0;

    /**
     * Fixed id given to the expander of every category header; because all headers share it,
     * updateCategoryExpander searches only inside the one header it is given.
     */
    int expanderViewId = 5345;

    /**
     * Creates the vertical holder for one goal and the sub-goals nested under it. The id is the
     * goal id plus 1000, so goal 7 gets 1007, and the tags let findGoalContainer match a child's
     * parent id and decide which views to descend into; saveNewGoal gives inline-created holders
     * the same id and tags.
     */
    private LinearLayout createOuterLayout(Goal goal) {

        LinearLayout outerLL = new LinearLayout(this);
        outerLL.setOrientation(LinearLayout.VERTICAL);
        outerLL.setId(DateTimeUtils.parseIntOrZero(goal.id) + 1000);
        outerLL.setTag(R.id.viewTagID, goal.id);
        outerLL.setTag(R.id.viewTagRank, goal.rank);

        outerLL.setTag(R.id.viewTagOuterLL_ID, goal.id);
        outerLL.setTag(R.id.viewTagClass, "outerLL");

        return outerLL;
    }

    /**
     * Returns 0 until refreshGoalList has found the scroll view.
     */
    private float getScrollPosition() {
        if (scrollView != null) {
            return scrollView.getScrollY();
        }
        return 0;
    }

    /**
     * Icons that may precede a goal title, in the order buildTitleWithIcons places them.
     */
    enum GoalIcon {
        Attachments, Sticker
    }

    /**
     * Builds a goal title as the circle entity, a run of spaces and the title, with one ImageSpan
     * per icon laid over a single character. The space count grows with the icons: 3 with none, 4
     * with one, 6 with two. With both attachment and sticker present the spans cover index 2 to 3
     * and 4 to 5, leaving a plain character between and after them. Each call runs the four
     * link-count queries of hasGoalLinks, so every row costs those queries.
     */
    private SpannableString buildTitleWithIcons(TextView titleView, Goal goal) {
        Position sticker = StickerPicker.findSticker(stickers, goal.id, "goals");
        boolean hasStickerIcon = sticker != null;
        boolean hasAttachIcon = hasGoalLinks(goal.id);

        List<GoalIcon> icons = new ArrayList<>();
        if (hasAttachIcon) {
            icons.add(GoalIcon.Attachments);
        }
        if (hasStickerIcon) {
            icons.add(GoalIcon.Sticker);
        }
        int iconCount = icons.size();

        int leadingSpaces;
        if (iconCount == 2)
            leadingSpaces = 6;
        else if (iconCount == 1)
            leadingSpaces = 4;
        else
            leadingSpaces = 3;

        String base = Html.fromHtml(CIRCLE_ENTITY) + DateTimeUtils.createSpaces(leadingSpaces) + goal.title;
        SpannableString display = new SpannableString(base);

        // each icon replaces one of the leading spaces after the circle
        int startIndex = 2;
        int endIndex = 3;
        for (GoalIcon icon : icons) {
            int resId = 0;
            if (icon == GoalIcon.Attachments) {
                resId = R.drawable.icon_attachment;
            } else if (icon == GoalIcon.Sticker) {
                resId = sticker.pickRank(Settings.isDarkTheme());
            }
            // The sticker drawable is picked for the current theme and sized to the text line
            // height so it matches the title; the attachment icon keeps its resource size.
            if (icon == GoalIcon.Sticker) {
                Drawable drawable = getResources().getDrawable(resId, getTheme());
                drawable.setBounds(0, 0, titleView.getLineHeight(), titleView.getLineHeight());
                display.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), startIndex, endIndex,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                display.setSpan(new ImageSpan(this, resId, ImageSpan.ALIGN_BASELINE), startIndex, endIndex,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            startIndex += 2;
            endIndex += 2;
        }
        return display;
    }

    private TextView findGoalTitleView(ViewGroup view) {
        // Finds the title by the fixed id 45 that addGoalTitleRow and saveNewGoal assign;
        // findViewById gives null when the row has none, and callers check for that.
        return (TextView) view.findViewById(45);
    }

    /**
     * The option order is the index handled in the callback: 0 category, 1 deadline, 2 title, 3
     * creation date. Each choice stores the mode and rebuilds the list before the dialog is
     * dismissed.
     */
    private void showSortDialog() {
        String[] options = new String[]{getString(R.string.List), getString(R.string.Deadline),
                getString(R.string.Title), getString(R.string.Date)};

        final ItemsDialog dialog = new ItemsDialog(this);

        int titleSize = 18;
        if (isCompactLayout) {
            titleSize = 22;
        }
        dialog.setTitleTextSize(titleSize);

        dialog.create(getString(R.string.Sort), options, new Callback() {

            @Override
            public void onResult(Object arg) {
                int idx = (Integer) arg;
                switch (idx) {
                    case 0:
                        sortByCategory();
                        break;

                    case 1:
                        sortByDeadline();
                        break;

                    case 2:
                        sortByTitle();
                        break;

                    case 3:
                        sortByCreationDate();
                        break;
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * True when the goal has at least one note, task, assigned or attachment link in the "goals"
     * scope; this decides whether the attachment icon is drawn before the title.
     */
    private boolean hasGoalLinks(String goalRowId) {
        int noteLinks = database.countNoteLinks(goalRowId, "goals");
        int taskLinks = database.countTaskLinks(goalRowId, "goals");
        int assignedLinks = database.countAssignedLinks(goalRowId, "goals");
        int attachmentLinks = database.countAttachmentLinks(goalRowId, "goals");
        return noteLinks > 0 || taskLinks > 0 || assignedLinks > 0 || attachmentLinks > 0;
    }

    private void openMore() {
        Intent intent = new Intent(this, More.class);
        startActivity(intent);
    }

    /**
     * When cloudSync gates the scheduled-tasks feature, its message is shown instead of the
     * picker. Otherwise the device vibrates for 50 ms, unless in silent mode, and the calendar
     * picker opens for the goal.
     */
    private void doSchedule(String strRowId) {
        if (cloudSync.shouldMonetize(FeatureFlag.SCHEDULED_TASKS)) {
            cloudSync.showMessageIf(this, true, R.string.Feature_ScheduledTasks);
        } else {
            if (!DeviceUtils.isSilentMode(myGoals.this)) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
            openCalendarPicker(strRowId);
        }

    }

    /**
     * Scroll offset saved in onPause and reapplied in onResume and after each load; onCreate
     * resets it to 0.
     */
    int savedScrollY = 0;

    private void saveScrollPosition() {
        savedScrollY = (int) getScrollPosition();
    }

    /**
     * Runs on the LoadGoalsTask worker. For each category it builds the header, the goal container
     * and the bordered wrapper, fills the container with rows while still detached, then publishes
     * a callback that attaches header and wrapper on the UI thread. The header has to be added
     * before its wrapper, because updateCategoryExpander hides or shows the child right after the
     * header.
     */
    private void addCategoryViews(boolean animate) {
        final List<String> categories = CategoryList.getCategories(this, selectedTab);
        final int categoryCount = categories.size();

        for (final String categoryName : categories) {
            final LinearLayout headerView = createCategoryHeader(categoryName, categoryCount);

            final LinearLayout categoryContainer = createCategoryContainer(headerView, animate);
            // The per-category add button is attached only when animate is false, which is what
            // refreshGoalList and the drop handler pass through loadGoals.
            if (!animate) {
                headerView.addView(createNewGoalButton(categoryContainer, categoryName));
            }

            final LinearLayout goalsWrapper = wrapInBackground(categoryContainer);

            // Rows are built into a detached container; nothing shows on screen until the
            // published callback attaches it.
            loadGoalsIntoLayout(categoryName, categoryContainer);
            loadTask.publish(new Callback() {

                @Override
                public void onResult(Object arg) {

                    goalsContainer.addView(headerView);
                    goalsContainer.addView(goalsWrapper, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

                    // Restores the saved collapse state; with 0 or 1 categories
                    // updateCategoryExpander forces the group open and stores that.
                    final boolean wasCollapsed = prefs.isCollapsedGoalCategory(categoryName);

                    updateCategoryExpander(categoryName, headerView, wasCollapsed, categoryCount);
                }
            });
        }
    }

    /**
     * Used for every sort mode other than Category: one header titled by the myProjects string
     * holds all goals in one container. Passing a count of 1 hides the expander and keeps the
     * group expanded.
     */
    private void addProjectView(boolean animate) {
        final String categoryName = getString(R.string.myProjects);
        final LinearLayout headerView = createCategoryHeader(categoryName, 1);

        final LinearLayout categoryContainer = createCategoryContainer(headerView, animate);
        if (!animate) {
            headerView.addView(createNewGoalButton(categoryContainer, categoryName));
        }
        final LinearLayout goalsWrapper = wrapInBackground(categoryContainer);

        loadGoalsIntoLayout(categoryName, categoryContainer);
        loadTask.publish(new Callback() {

            @Override
            public void onResult(Object arg) {
                goalsContainer.addView(headerView);
                goalsContainer.addView(goalsWrapper, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

                final boolean wasCollapsed = prefs.isCollapsedGoalCategory(categoryName);
                updateCategoryExpander(categoryName, headerView, wasCollapsed, 1);
            }
        });
    }

    /**
     * Acts only when the calendar provider is used: walks the stored appointment ids from the
     * cursor's current position and deletes each non-empty id that the calendar store no longer
     * contains. An exception is printed and ends the walk.
     */
    private void cleanupOrphanAppointments() {
        try {
            if (prefs.isUseCalendarProvider()) {

                final CalendarStore calendarStore = new CalendarStore(myGoals.this);
                final Cursor appointments = database.getAppointmentIds();

                if (appointments != null) {

                    int titlePos = 0;

                    final String strIdCalendarStore = "appointment_id";

                    while (!(appointments.isAfterLast())) {

                        titlePos = appointments.getColumnIndex(strIdCalendarStore);
                        final String strTitleString = appointments.getString(titlePos);

                        // remove links to appointments that no longer exist in the calendar
                        if (DateTimeUtils.isNotEmpty(strTitleString)) {
                            if (!calendarStore.containsAppointment(strTitleString)) {
                                database.deleteAppointment(strTitleString);
                            }
                        }

                        appointments.moveToNext();
                    }
                    appointments.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects agenda deadline entries for the goal; hasAppointments uses this when the calendar
     * provider is on.
     */
    private List<Task2> getAgendaItems(String goalId) {
        AppointmentListBuilder b = new AppointmentListBuilder(database, this, PanelViewType.Agenda);
        b.loadDeadlineEntries(goalId, "");
        return b.getEntries();
    }

    /**
     * Sets a category's collapse state, saves it in prefs and applies it: the expander shows the
     * plus image when collapsed and minus when open, the child right after the given header
     * becomes GONE or VISIBLE, and the button with id 2292 follows. A count of 0 or 1 forces the
     * open state; the expander passes -1 to avoid that rule. Example: tapping the expander of a
     * collapsed group passes false, so its wrapper shows and false is stored.
     */
    private void updateCategoryExpander(String category, LinearLayout categoryContainer, boolean collapsed, int count) {

        if (categoryContainer == null) {
            DateTimeUtils.logMessage("llCat == null");
            return;
        }
        if (count == 0 || count == 1) {
            DateTimeUtils.logMessage("NR CATEOGRIES 0 or 1");
            collapsed = false;
        }

        final ImageView expander = (ImageView) categoryContainer.findViewById(expanderViewId);
        prefs.setCollapsedGoalCategory(category, collapsed);

        // The header must already be attached, since its parent is read here; this is why
        // addCategoryViews calls it only after adding the header.
        final ViewGroup outerContainer = (ViewGroup) categoryContainer.getParent();
        int categoryIndex = outerContainer.indexOfChild(categoryContainer);

        int imgRes = 0;
        int visibility = 0;

        if (collapsed) {
            imgRes = R.drawable.tasklist_expander_plus;
            visibility = View.GONE;

        } else {
            imgRes = R.drawable.tasklist_expander_minus;
            visibility = View.VISIBLE;
        }
        if (expander != null) {
            expander.setImageResource(imgRes);
        }
        if (categoryIndex != -1) {
            if (outerContainer.getChildCount() > categoryIndex + 1) {
                View childLayout = outerContainer.getChildAt(categoryIndex + 1);
                if (childLayout != null) {
                    childLayout.setVisibility(visibility);
                }
            }
        }
        ImageView btnNewGoal = (ImageView) categoryContainer.findViewById(2292);

        if (btnNewGoal != null) {
            if (collapsed) {
                btnNewGoal.setVisibility(View.GONE);
            } else {
                btnNewGoal.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Loads the goal's stored appointments between two fixed millisecond bounds, formatted as UTC
     * strings with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private List<Task2> getCalendarItems(String goalId) {
        long from = 1262340610L * 1000L;
        long to = 16725262210L * 1000L;
        String strFrom = DateTimeUtils.formatMillisUtc(from, "yyyy-MM-dd HH:mm:ss");
        String strTo = DateTimeUtils.formatMillisUtc(to, "yyyy-MM-dd HH:mm:ss");
        AppointmentListBuilder b = new AppointmentListBuilder(database, this, PanelViewType.Agenda);

        b.addAppointments(goalId, strFrom, strTo);
        List<Task2> appointments = b.getEntries();
        return appointments;
    }

    /**
     * When non-zero, updateSideMenu places the menu this far down plus paddingNormal; 0 selects
     * the 55 dp default.
     */
    int menuTopOffset = 0;
    int unusedCounter = 0;
    /**
     * Wanted menu state; updateSideMenu applies it, and onBackPressed closes the menu while it is
     * true.
     */
    boolean sideMenuOpen = false;

    /**
     * Makes the menu visible once the expand animation ends.
     */
    Animation.AnimationListener menuShowListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (sideMenu != null) {
                sideMenu.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hides the menu only when the collapse animation ends, so it stays visible while it shrinks.
     */
    Animation.AnimationListener menuHideListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (sideMenu != null) {
                sideMenu.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Positions and shows the menu when sideMenuOpen is true, otherwise hides it, animated or at
     * once. The menu is 250 dp wide and right-aligned with marginLarge: with screenWidth 1080,
     * marginLarge 30 and a 500 px menu, the left margin is 1080 - 30 - 500 = 550. The sync entry
     * and its divider show only while cloud auto-sync is on; the sort entry shows whenever the
     * layout has it.
     */
    private void updateSideMenu(boolean animate) {
        if (sideMenuOpen) {
            int defaultOffset = dpToPx(55);
            int topMargin = menuTopOffset != 0 ? (menuTopOffset + paddingNormal) : defaultOffset;
            int menuWidth = dpToPx(250);
            int leftMargin = screenWidth - marginLarge - menuWidth;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftMargin, topMargin, marginLarge, 0);
            sideMenu.setLayoutParams(params);
            sideMenu.setVisibility(View.VISIBLE);

            View syncItem = sideMenu.findViewById(R.id.llSync);
            View divider2 = sideMenu.findViewById(R.id.dividerSync);
            if (prefs.isAutoSyncCloud()) {
                syncItem.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.VISIBLE);
            } else {
                syncItem.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }

            View sortItem = sideMenu.findViewById(R.id.llSort);
            View divider3 = sideMenu.findViewById(R.id.dividerSort);
            if (sortItem != null) {
                sortItem.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.VISIBLE);
            }

            if (animate) {
                AnimationUtils2.expand(sideMenu, NoteConstants.defaultLimit, menuShowListener);
            } else {
                if (sideMenu != null) {
                    sideMenu.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (animate) {
                AnimationUtils2.collapse(sideMenu, NoteConstants.defaultLimit, menuHideListener);
            } else {
                if (sideMenu != null) {
                    sideMenu.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Toggles the menu state and hides the adder's search before applying it.
     */
    @Override
    public void openMainMenu(boolean animate) {
        if (sideMenuOpen) {
            sideMenuOpen = false;
        } else {
            sideMenuOpen = true;
        }
        adder.setSearchVisible(false);
        updateSideMenu(animate);
    }

    /**
     * Button for adding a goal list; LoadGoalsTask hides it while loading and
     * updateNewButtonVisibility sets it afterwards.
     */
    ImageView newListButton;

    /**
     * On the current tab the button is VISIBLE only in Category sort mode and GONE in the others;
     * on the completed and inactive tabs it is INVISIBLE, so it still takes its space. Any other
     * tab value leaves it unchanged.
     */
    private void updateNewButtonVisibility() {
        if (newListButton == null) {
            return;
        }
        if (selectedTab.equals(STATUS_NEW)) {
            newListButton.setVisibility(View.VISIBLE);
            if (sortMode.equals("Category")) {
                return;
            }
            newListButton.setVisibility(View.GONE);
        } else if (selectedTab.equals(STATUS_COMPLETED) || selectedTab.equals(STATUS_INACTIVE)) {
            newListButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reads origin, defaulting to an empty string, and the tab to open, defaulting to STATUS_NEW;
     * goBack later checks origin.
     */
    private void readIntentExtras() {
        Intent i = getIntent();
        origin = "";

        if (i.hasExtra("origin")) {
            origin = i.getStringExtra("origin");
        }

        if (i.hasExtra("selectedTab")) {

            selectedTab = i.getStringExtra("selectedTab");
            DateTimeUtils.logMessage("HAS EXTRA selectedTab " + selectedTab);

        } else {
            DateTimeUtils.logMessage("HAS NO EXTRA selectedTab ");
            selectedTab = STATUS_NEW;
        }

    }

    /**
     * Forwards each drag event on this row to dragHandler with the vertical position inside the
     * row. A drop that dragHandler reports as applied clears the list and reloads it. Returning
     * true for every event keeps the row receiving the events that follow ACTION_DRAG_STARTED.
     */
    private void setupDragTarget(View goalWrapper) {
        goalWrapper.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View targetView, DragEvent dragEvent) {
                int action = dragEvent.getAction();
                int y = (int) dragEvent.getY();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        dragHandler.initDragState();
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        dragHandler.onDragEntered(targetView, y);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        dragHandler.onDragMoved(targetView, y);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        dragHandler.onDragExited(targetView, y);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        dragHandler.onDragEnded(targetView, y);
                        break;
                    case DragEvent.ACTION_DROP:
                        if (dragHandler.onDrop(targetView, dragEvent)) {
                            goalsContainer.removeAllViews();
                            loadGoals(false);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds the whole screen from the database: reloads stickers and the cache, recreates the
     * drag handler for the scroll view, sets up the menu, replaces the list root, restyles, loads
     * the selected tab and rebinds the tab handlers. The count views and newListButton are looked
     * up before applyTheme and refreshIndicators use them, and goalsContainer exists before
     * loadGoals fills it.
     */
    public void refreshGoalList() {

        stickers = StickerPicker.loadStickers(this, database, "goals");
        database.refreshCache();
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        dragHandler = new DragSortListener(this, scrollView, database, cloudSync, prefs.isDbIndexesCreatedTasks());
        newListButton = (ImageView) findViewById(R.id.imgNewList);

        // setupMainMenu also closes the side menu, so a refresh leaves it closed.
        setupMainMenu();

        super.loadSettings();

        goalsContainer = new LinearLayout(this);
        goalsContainer.setOrientation(LinearLayout.VERTICAL);
        goalsContainer.setPadding(gutter, 0, gutter, gutter);
        LinearLayout llHolder = (LinearLayout) findViewById(R.id.llContainer);
        // Removing the old root detaches all earlier rows before the new root goes in.
        llHolder.removeAllViews();
        llHolder.addView(goalsContainer);

        currentCountView = (TextView) findViewById(R.id.txtGoalsCurrent);
        completedCountView = (TextView) findViewById(R.id.txtGoalsCompleted);
        inactiveCountView = (TextView) findViewById(R.id.txtGoalsInactive);

        applyTheme();

        refreshIndicators();
        loadGoals(false);

        checkPendingSync();

        blockMenuShadowTouch();

        setupCurrentTab();
        setupCompletedTab();
        setupInactiveTab();

        setupNewListButton();
    }

    /**
     * Looks up the three tab markers and hides them all; refreshIndicators then shows the marker
     * for selectedTab.
     */
    private void findIndicatorViews() {
        currentIndicator = findViewById(R.id.imgGoalIndicatorCurrent);
        currentIndicator.setVisibility(View.GONE);
        completedIndicator = findViewById(R.id.imgGoalIndicatorCompleted);
        completedIndicator.setVisibility(View.GONE);
        inactiveIndicator = findViewById(R.id.imgGoalIndicatorInactive);
        inactiveIndicator.setVisibility(View.GONE);
    }

    /**
     * Applies the default header style, with a callback that runs goBack.
     */
    private void checkPendingSync() {

        new HeaderStyler().applyDefaultHeader(this, new Callback() {

            @Override
            public void onResult(Object arg) {
                myGoals.this.goBack();
            }
        });
    }

    /**
     * When the appointment goals are flagged stale, clears the flag first and runs
     * cleanupOrphanAppointments 800 ms later on a Handler of the calling thread. Because the flag
     * is cleared before the cleanup runs, a cleanup that throws is not repeated on the next start.
     */
    void checkSyncOnStart() {
        if (prefs.isAppointmentGoalsStale()) {
            prefs.markAppointmentGoalsUpdated();
            Runnable runAfterSplash = new Runnable() {
                @Override
                public void run() {
                    cleanupOrphanAppointments();
                }
            };
            Handler h = new Handler();
            h.postDelayed(runAfterSplash, 800);
        }
    }

    /**
     * Passes type "goals" and the goal's row id to the picker in the extras.
     */
    private void openCalendarPicker(String strRowId) {
        Intent intent = new Intent(this, _Calendar_Picker.class);
        Bundle bundle = new Bundle();

        bundle.putString("type", "goals");
        bundle.putString("rowId", strRowId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Converts dp to pixels, rounding half up by adding 0.5 before truncation: 55 dp at density
     * 1.5 gives 82.5 + 0.5 = 83 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reads the goals that getGoalsByCategoryStatusRank returns for this category, the selected
     * tab and "1", adds a row for each as it reads, and returns them so loadChildGoals can find
     * their children. A null cursor gives an empty list and no rows.
     */
    private List<Goal> loadCategoryGoals(String category, LinearLayout categoryLayout) {
        String strFilterByCompleted = "1";
        Cursor goals = database.getGoalsByCategoryStatusRank(category, selectedTab, strFilterByCompleted);
        List<Goal> categoryGoals = new ArrayList<Goal>();
        if (goals == null) {
            return categoryGoals;
        }
        int indexTitle = goals.getColumnIndex("title");
        int indexId = goals.getColumnIndex("_id");
        int indexParent = goals.getColumnIndex("parent");
        int indexRank = goals.getColumnIndex("rank");
        int indexDeadline = goals.getColumnIndex("deadline");
        int indexPriority = goals.getColumnIndex("priority");

        while (!(goals.isAfterLast())) {
            Goal goal = new Goal();
            goal.title = goals.getString(indexTitle);
            goal.id = goals.getString(indexId);
            goal.parent = goals.getString(indexParent);
            goal.rank = goals.getString(indexRank);
            goal.deadline = goals.getString(indexDeadline);
            goal.priority = goals.getString(indexPriority);
            categoryGoals.add(goal);
            addGoalRow(goal, categoryLayout, category, false);

            goals.moveToNext();
        }
        goals.close();
        return categoryGoals;
    }

    /**
     * Current sort, one of "Category", "Deadline", "Title" or "CreationDate"; read from prefs in
     * onCreate and stored by each sortBy method. Only "Category" builds one group per list; the
     * others use one combined group.
     */
    String sortMode = "Category";

    /**
     * Reads the goals of all categories in the order getGoalsSorted gives for sortMode and
     * collects them first; for Deadline they are re-sorted with Goal.compareByDeadline before any
     * row is added. Each row then goes under the goal's own category, looked up per goal.
     */
    private List<Goal> loadAllGoals(LinearLayout categoryLayout) {
        String strFilterByCompleted = "1";
        Cursor goals = database.getGoalsSorted(selectedTab, strFilterByCompleted, sortMode);
        List<Goal> categoryGoals = new ArrayList<Goal>();
        if (goals == null) {
            return categoryGoals;
        }
        int indexTitle = goals.getColumnIndex("title");
        int indexId = goals.getColumnIndex("_id");
        int indexParent = goals.getColumnIndex("parent");
        int indexRank = goals.getColumnIndex("rank");
        int indexDeadline = goals.getColumnIndex("deadline");
        int indexPriority = goals.getColumnIndex("priority");

        while (!(goals.isAfterLast())) {
            Goal goal = new Goal();
            goal.title = goals.getString(indexTitle);
            goal.id = goals.getString(indexId);
            goal.parent = goals.getString(indexParent);
            goal.rank = goals.getString(indexRank);
            goal.deadline = goals.getString(indexDeadline);
            goal.priority = goals.getString(indexPriority);
            categoryGoals.add(goal);
            goals.moveToNext();
        }

        if (sortMode.equals("Deadline")) {
            Collections.sort(categoryGoals, new Comparator<Goal>() {
                @Override
                public int compare(Goal goal1, Goal goal2) {
                    return goal1.compareByDeadline(goal2);
                }
            });

        }

        for (Goal g : categoryGoals) {
            addGoalRow(g, categoryLayout, database.getGoalCategory(g.id), false);
        }
        goals.close();
        return categoryGoals;
    }

    /**
     * Stores the mode in prefs, where onCreate reads it on the next start, then rebuilds the list;
     * the other sortBy methods follow the same steps.
     */
    private void sortByCreationDate() {
        sortMode = "CreationDate";
        prefs.setSortGoalsBy(sortMode);
        reloadGoals();
    }

    /**
     * Picks where a goal's holder is attached. A rank of "1" puts it straight into the category
     * layout; otherwise a view with id goal.id plus 1000 is looked up, and if none is found
     * findGoalContainer searches for the holder tagged with goal.parent. A null result makes
     * addGoalRow skip the goal. A rank that is not a decimal integer makes parseInt throw
     * NumberFormatException here.
     */
    private LinearLayout findParentLayout(Goal goal, LinearLayout categoryLayout) {
        int parentId = Integer.parseInt(goal.rank);

        if (parentId == 1) {
            return categoryLayout;
        }

        LinearLayout parentLL = (LinearLayout) categoryLayout.findViewById(DateTimeUtils.parseIntOrZero(goal.id)
                + 1000);

        if (parentLL == null) {
            try {
                parentLL = findParentLayoutFallback(categoryLayout, goal, parentId);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return parentLL;
    }

    /**
     * Depth-first search for the holder whose viewTagOuterLL_ID tag equals goal.parent. It
     * descends only into children carrying a viewTagClass tag, which createOuterLayout and
     * saveNewGoal set, so row internals are not searched. Each child is cast to ViewGroup, so the
     * searched layouts may hold only layouts.
     */
    private LinearLayout findGoalContainer(Goal goal, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            ViewGroup potentialContainer = (ViewGroup) viewGroup.getChildAt(i);
            String currentId = (String) potentialContainer.getTag(R.id.viewTagOuterLL_ID);
            String tagClass = (String) potentialContainer.getTag(R.id.viewTagClass);
            if (currentId != null && currentId.equals(goal.parent)) {
                return (LinearLayout) potentialContainer;
            }
            if (tagClass != null) {
                LinearLayout result = findGoalContainer(goal, potentialContainer);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private LinearLayout findParentLayoutFallback(LinearLayout categoryLayout, Goal goal, int parentId) {
        return findGoalContainer(goal, categoryLayout);
    }

    private void sortByDeadline() {
        sortMode = "Deadline";
        prefs.setSortGoalsBy(sortMode);
        reloadGoals();
    }

    /**
     * Posting lets the scroll run after the UI work already queued, such as attaching rows;
     * nothing happens before the scroll view is found.
     */
    private void restoreScroll(final int y) {
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, y);
                }
            });
        }
    }

    private void sortByCategory() {
        sortMode = "Category";
        prefs.setSortGoalsBy(sortMode);
        reloadGoals();
    }

    private void sortByTitle() {
        sortMode = "Title";
        prefs.setSortGoalsBy(sortMode);
        reloadGoals();
    }

    /**
     * Makes the per-category add button with rank tag "0", so addSubGoalRow gives the new row
     * level 1, and id 2292, which updateCategoryExpander hides while the category is collapsed.
     * Clicks are bound by setExpandClick rather than bindButtonClick.
     */
    private View createNewGoalButton(final LinearLayout layoutCategoryGroup, final String categoryName) {
        final ImageView buttonNewGoal = new ImageView(myGoals.this);
        int imgRes = Settings.getNewGoalIcon(false);
        buttonNewGoal.setImageResource(imgRes);
        buttonNewGoal.setTag(R.id.viewTagRank, "0");
        buttonNewGoal.setTag(R.id.viewTagState, "NewBasal");
        buttonNewGoal.setId(2292);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(iconWidth, iconWidth, 4);
        buttonNewGoal.setLayoutParams(lpIcon);
        setExpandClick(buttonNewGoal, categoryName, layoutCategoryGroup);
        return buttonNewGoal;
    }

    /**
     * The listener returns false, so touches on the menu shadow still reach the view's own
     * handling.
     */
    private void blockMenuShadowTouch() {
        View menuShadowContainer = findViewById(R.id.llMenuShadow);
        menuShadowContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Builds one goal's row: a horizontal strip with id 49, indented by (rank - 1) times 10 dp,
     * with DragSortListener indicator views above and below it. Rank 3 gives dpToPx(20) of left
     * padding, rank 1 none.
     */
    private LinearLayout createGoalRow(Goal goal, String categoryName, boolean categoryCollapsed) {
        LinearLayout rowContainer = new LinearLayout(this);
        rowContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout goalsLayout = new LinearLayout(this);
        goalsLayout.setOrientation(LinearLayout.HORIZONTAL);
        goalsLayout.setGravity(Gravity.CENTER_VERTICAL);
        int level = DateTimeUtils.parseIntOrZero(goal.rank);
        int paddingLeft = dpToPx(level * 10 - 10);
        goalsLayout.setPadding(paddingLeft, 0, 0, 0);
        goalsLayout.setTag(R.id.viewTagID, goal.id);
        goalsLayout.setId(49);

        rowContainer.addView(DragSortListener.createIndicatorView(this, true));
        rowContainer.addView(goalsLayout);
        rowContainer.addView(DragSortListener.createIndicatorView(this, false));

        applyGoalIndent(isCategoryCollapsed(goal.id), goalsLayout, goal.id);
        addGoalViews(goalsLayout, goal, categoryName, categoryCollapsed);

        return rowContainer;
    }

    /**
     * Opens the calendar on its agenda sheet, filtered to this goal.
     */
    private void openCalendarForGoal(String strGoalId) {

        Intent intent = new Intent(this, _Calendar.class);
        Bundle bundle = new Bundle();
        bundle.putString("calendar_sheet", "agenda");
        bundle.putBoolean("load_for_goal", true);
        bundle.putString("goalId", strGoalId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the action menu for a tapped goal. On the current tab it offers add task, show
     * appointments (when linking is on and the goal has some), show tasks (when it has tasks), set
     * completed, set or remove focus (when the focus page is shown), the two move symbols (with
     * siblings and in Category mode), schedule and edit; completed and inactive offer set active
     * and edit. The chosen label, not its index, is passed on, so each label needs a branch in
     * handleGoalMenuAction.
     */
    public void addGoalClickHandlers(final View viewSelected, final String goalText, final String categoryName,
                                     final String goalRowId) {

        String[] menuItems = null;

        // Focus is priority 3; this picks between the remove and set labels.
        boolean isGoalFocus = database.isGoalPriorityThree(goalRowId);

        if (selectedTab.equals(STATUS_NEW)) {

            List<String> menu = new ArrayList<String>();
            menu.add(getString(R.string.AddTask));
            if (prefs.isLinkAppointmentsToGoals()) {
                if (hasAppointments(goalRowId)) {
                    menu.add(getString(R.string.ShowAppointments));
                }
            }
            if (hasTasks(goalRowId, goalText)) {
                menu.add(getString(R.string.ShowTasks));
            }

            menu.add(getString(R.string.SetCompleted));
            if (prefs.isDisplayFocusPage()) {
                int strRes = isGoalFocus ? R.string.RemoveFocus : R.string.Set_Focus;
                menu.add(getString(strRes));
            }
            if (hasMultipleEntries(goalRowId) && sortMode.equals("Category")) {
                menu.add(expandSymbol);
                menu.add(collapseSymbol);
            }
            menu.add(getString(R.string.DoSchedule));
            menu.add(getString(R.string.Edit));

            int menuSz = menu.size();
            menuItems = new String[menuSz];
            for (int i = 0; i < menuSz; i++) {
                menuItems[i] = menu.get(i);
            }

        } else if (selectedTab.equals(STATUS_COMPLETED)) {

            menuItems = new String[]{getString(R.string.SetActive), getString(R.string.Edit)};

        } else if (selectedTab.equals(STATUS_INACTIVE)) {
            menuItems = new String[]{getString(R.string.SetActive), getString(R.string.Edit),};
        }

        final ItemsDialog dialog = new ItemsDialog(this);
        // The index the dialog returns refers to this array, captured for the callback.
        final String[] choices = menuItems;
        dialog.create(null, menuItems, new Callback() {

            @Override
            public void onResult(Object arg) {

                int idx = (Integer) arg;
                String choice = choices[idx];
                handleGoalMenuAction(choice, viewSelected, categoryName, goalRowId, goalText);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Maps the days from today to the deadline onto urgency 3 (any value under 8, negative ones
     * included), 2 (8 to 14), 1 (15 to 31) or 0. Example: a deadline 10 days ahead gives 2, drawn
     * as " !!" by addGoalTitleRow.
     */
    public int getBackgroundOrDeadlineUrgency(String deadline) {
        String strSeparator = "yyyy-MM-dd HH:mm:ss";
        String todayStr = DateTimeUtils.formatCurrentDate(strSeparator, true);
        int days = DateTimeUtils.getDaysBetween(todayStr, deadline, strSeparator);

        if (days < 8)
            return 3;
        else if (days < 15)
            return 2;
        else
            return days < 32 ? 1 : 0;
    }

    /**
     * Asks whether to open the goal's tasks. Confirming opens the task list; declining or
     * cancelling sets selectedTab to the categoryName argument and rebuilds, which is how
     * setGoalCompleted reaches the completed tab.
     */
    public void showTasksDialog(final String goalRowId, final String goalText, final String categoryName) {
        int windowWidth = ViewUtils.getWindowWidth(this);
        final PosNegDialog dialog = new PosNegDialog(this, windowWidth);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                selectedTab = categoryName;
                refreshGoalList();
            }
        });

        String message = goalText;
        dialog.create(getString(R.string.ShowTasks), message, new Callback() {

            @Override
            public void onResult(Object arg) {
                openGoalTasks(goalRowId);
                dialog.dismiss();
            }
        }, new Callback() {

            @Override
            public void onResult(Object arg) {
                dialog.dismiss();
                selectedTab = categoryName;
                refreshGoalList();
            }
        });

        dialog.show();

    }

    /**
     * Number of tasks assigned to the goal at savedTimestamp, or 0 when the query gives no cursor;
     * addGoalTitleRow shows it as a badge.
     */
    public int countTasks(String goalId) {

        int count = 0;
        Cursor tasks = database.queryTasksByAssignedGoal(goalId, "", savedTimestamp);

        if (tasks != null) {
            count = tasks.getCount();
            tasks.close();
        }
        return count;

    }

    /**
     * Edits a category title. A non-empty entry moves the category's goals to the new name and
     * renames the category row; an empty one moves them to the unsorted list title and leaves the
     * row. Either way the categories table is pushed and the list rebuilt. Delete is offered only
     * when the category has no goals in the current-tab query; it moves goals still named by it to
     * an empty category, then deletes the row.
     */
    public void showCategoryEditor(final String categoryName) {
        final TextInputDialog dialog = new TextInputDialog(this, screenWidth);

        dialog.showDialog(getString(R.string.EditGoalList), null, new Callback() {

            @Override
            public void onResult(Object arg) {
                String resultText = (String) arg;
                if (DateTimeUtils.isNotEmpty(resultText)) {
                    String newCategory = resultText;
                    setGoalCategory(newCategory, categoryName);
                    database.updateCategoryTitle("goalCategory", categoryName, newCategory);
                } else {
                    setGoalCategory(getString(R.string.unsorted), categoryName);
                }
                cloudSync.pushCloudTable(SyncTable.CATEGORIES);
                dialog.dismiss();
                refreshGoalList();
            }
        }, null);

        dialog.setInputText(categoryName);

        Cursor c = database.getGoalsByCategoryStatusRank(categoryName, STATUS_NEW, "1");
        if (c != null) {
            int count = c.getCount();
            // an empty category can be deleted
            if (count == 0) {
                Callback deleteAction = new Callback() {

                    @Override
                    public void onResult(Object arg0) {
                        setGoalCategory("", categoryName);
                        database.deleteCategoryByTitle(categoryName, "goalCategory");
                        cloudSync.pushCloudTable(SyncTable.CATEGORIES);
                        dialog.dismiss();
                        refreshGoalList();
                    }

                };
                dialog.setExtraAction(getString(R.string.Delete), deleteAction);
            }
            c.close();
        }

        dialog.show();
    }

    public int isCategoryCollapsed(String categoryName) {
        return 0;
    }

    /**
     * Requests focus first, then shows the soft keyboard 20 ms later.
     */
    public void showKeyboard2(final EditText input) {
        input.requestFocus();
        input.postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        }, 20);
    }

    /**
     * Asks for a list name. With redirect set it creates a goal titled newGoalName in that
     * category, without inserting a category row here, and passes the goal row id to callback;
     * otherwise it inserts the category row and pushes it. Empty input leaves the dialog open.
     */
    public void addNewCategory(final boolean redirect, final Callback callback) {

        final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
        dialog.showDialog(getString(R.string.AddNewCategory), null, new Callback() {

            @Override
            public void onResult(Object arg) {
                String resultText = (String) arg;
                if (DateTimeUtils.isNotEmpty(resultText)) {
                    String newCategory = resultText;

                    if (redirect) {
                        long rowId = createGoal(newGoalName, newCategory);
                        if (callback != null) {
                            callback.onResult(rowId);
                        }
                    } else {

                        long rowId = database.insertCategory(newCategory, "goalCategory");
                        cloudSync.pushCloudChange(Long.toString(rowId), SyncTable.CATEGORIES);
                    }
                    refreshGoalList();

                    dialog.dismiss();
                }
            }
        }, null);
        dialog.show();
    }

    /**
     * Closes the menu without animation before the inherited submit handling.
     */
    @Override
    public void onAdderSubmit(String text, boolean createNote, boolean createTodo) {
        closeSideMenu(false);
        super.onAdderSubmit(text, createNote, createTodo);
    }

    /**
     * Check if there are multiple Goals on the same level as the given goal.
     */
    public boolean hasMultipleEntries(String strRowId) {

        // Reads the goal's parent, priority, rank and category and counts the goals
        // getSiblingGoals returns for them; more than one row means there is another goal to move
        // past. The cursor is closed on both branches.
        String strGoalParent = database.getGoalParent(strRowId);
        String priority = database.getGoalPriority(strRowId);
        String strGoalRank = database.getGoalRank(strRowId);
        String category = database.getGoalCategory(strRowId);

        Cursor c = database.getSiblingGoals(priority, strGoalParent, category, strGoalRank);
        if (c != null) {

            DateTimeUtils.logMessage("c.getCount() " + c.getCount());
            if (c.getCount() > 1) {
                c.close();
                return true;
            } else {
                c.close();
            }
        }
        return false;
    }

    /**
     * Title typed in enterNewGoal, held until pickCategory or addNewCategory creates the goal with
     * it.
     */
    private String newGoalName;

    /**
     * First step of creating a top-level goal: stores the entered title and opens pickCategory,
     * which creates the goal. Empty input keeps the dialog open.
     */
    public void enterNewGoal(final Callback callback) {
        final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
        dialog.showDialog(getString(R.string.EnterNewGoal), null, new Callback() {

            @Override
            public void onResult(Object arg) {
                String resultText = (String) arg;
                if (DateTimeUtils.isNotEmpty(resultText)) {
                    newGoalName = resultText;
                    pickCategory(callback);
                    refreshGoalList();
                    dialog.dismiss();
                }

            }
        }, null);

        dialog.show();
    }

    public void applyGoalIndent(int categoryCollapsedState, LinearLayout goalEntryLayout, String goalRowId) {

    }

    /**
     * Swaps the goal's sorting value with the nearest sibling in the direction of step. Siblings
     * are the category's current goals when priority is "1", otherwise goals sharing its priority
     * and parent. Step -1 picks the largest value not above its own, step 1 the smallest not
     * below. Example: own 5, siblings 3 and 7, step -1: the sibling at 3 gets 5 and the goal gets
     * 3; on a tie at 5 the goal gets 4.
     */
    public void moveGoalPosition(String strRowId, int step) {
        String parent = database.getGoalParent(strRowId);
        String category = database.getGoalCategory(strRowId);
        String priority = database.getGoalPriority(strRowId);

        Cursor c;

        if (priority.equals("1")) {
            c = database.getGoalsByCategoryStatusRank(category, STATUS_NEW, priority);
        } else {
            c = database.getGoalsByPriority(priority, parent);
        }

        String sSorting = database.getGoalSortingString(strRowId);

        // A goal with no sorting value takes its parent's value plus step and stops there; no
        // sibling changes.
        if (sSorting == null) {
            int sorting = DateTimeUtils.parseIntOrZero(database.getGoalSortingString(parent)) + step;
            database.updateGoalSortingString(strRowId, sorting);
            return;
        }

        int iSorting = DateTimeUtils.parseIntOrZero(sSorting);
        // Starting from the extreme value lets the first qualifying sibling win; each later one
        // must be at least as near.
        int curSorting = step == 1 ? Integer.MAX_VALUE : Integer.MIN_VALUE;

        // find the nearest sibling in the direction of the move
        String strRowIdSelectedSibling = "";
        int titPos, idPos, sortPos;

        if (c != null) {
            if (c.getCount() > 0) {
                titPos = c.getColumnIndex("title");
                idPos = c.getColumnIndex("_id");
                sortPos = c.getColumnIndex("sortingString");
                while (!(c.isAfterLast())) {

                    String strRId = c.getString(idPos);
                    String strSorting = c.getString(sortPos);
                    String tit = c.getString(titPos);

                    if (strRId != null) {

                        if (!(strRId.equals(strRowId))) {
                            int curS = DateTimeUtils.parseIntOrZero(strSorting);

                            if (step == -1) {
                                // Each qualifying sibling moves the bound, so the one kept is the
                                // nearest below, or the last read on a tie.
                                if (curS <= iSorting && curS >= curSorting) {
                                    curSorting = curS;
                                    strRowIdSelectedSibling = strRId;
                                }
                            } else if (step == 1) {
                                if (curS >= iSorting && curS <= curSorting) {
                                    curSorting = curS;
                                    strRowIdSelectedSibling = strRId;
                                }
                            }
                        }
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }

        // An empty id means no sibling lay in that direction, so nothing is written.
        if (strRowIdSelectedSibling.length() > 0) {
            if (iSorting == curSorting) {
                curSorting = curSorting + step;
            }
            database.updateGoalSortingString(strRowIdSelectedSibling, iSorting);
            database.updateGoalSortingString(strRowId, curSorting);
        }
    }

    /**
     * Opaque red used for focused goals, those with priority 3.
     */
    public int getRedColor() {
        return Color.argb(255, 180, 32, 32);
    }

    /**
     * Lists the categories for the selected tab plus an add-new entry. Picking a category creates
     * the goal from newGoalName, passes its row id to returnTo and rebuilds; picking add-new hands
     * over to addNewCategory with redirect set, which creates the goal in the new category.
     */
    public void pickCategory(final Callback returnTo) {

        final List<String> categories = CategoryList.getCategories(this, selectedTab);

        final String strAddList = getString(R.string.AddNewCategory);

        categories.add(strAddList);

        final String[] aItems = categories.toArray(new String[categories.size()]);

        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.PickCategory), aItems, new Callback() {

            @Override
            public void onResult(Object arg) {
                int idx = (Integer) arg;
                if (aItems[idx].toString().equals(strAddList)) {
                    addNewCategory(true, returnTo);
                } else {
                    long rowId = createGoal(newGoalName, aItems[idx].toString());
                    if (returnTo != null) {
                        returnTo.onResult(rowId);
                    }
                    refreshGoalList();
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The tab area, its marker and its label all switch to the completed tab.
     */
    public void setupCompletedTab() {
        View llCompletedContainer = findViewById(R.id.llGoalsShadowCompleted);
        llCompletedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleted();
            }
        });

        completedIndicator = findViewById(R.id.imgGoalIndicatorCompleted);
        completedIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleted();
            }
        });

        completedCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleted();
            }
        });
    }

    /**
     * Same binding as setupCompletedTab, for the inactive tab.
     */
    public void setupInactiveTab() {
        View llInactiveContainer = findViewById(R.id.llGoalsShadowInactive);
        llInactiveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInactive();
            }
        });

        inactiveIndicator = findViewById(R.id.imgGoalIndicatorInactive);
        inactiveIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInactive();
            }
        });

        inactiveCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInactive();
            }
        });
    }

    /**
     * Same binding as setupCompletedTab, for the current tab.
     */
    public void setupCurrentTab() {
        View llInactiveContainer = findViewById(R.id.llGoalsShadowCurrent);
        llInactiveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrent();
            }
        });

        currentIndicator = findViewById(R.id.imgGoalIndicatorCurrent);
        currentIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrent();
            }
        });

        currentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrent();
            }
        });
    }

    /**
     * When launched with origin "DF", opens Step1_myFocus; otherwise finishes, which also cancels
     * the load task.
     */
    public void goBack() {
        if (origin.equals("DF")) {
            Intent intentD = new Intent(this, Step1_myFocus.class);
            startActivity(intentD);

        } else {
            finish();
        }
    }

    /**
     * Marks the goal completed, then either asks about its tasks, whose decline switches to the
     * completed tab, or switches there at once.
     */
    public void setGoalCompleted(String strRowId, String title, boolean existsSubItem) {

        database.updateGoalStatus(strRowId, "SetCompleted");

        if (hasTasks(strRowId, title)) {
            showTasksDialog(strRowId, title, STATUS_COMPLETED);
        } else {

            selectedTab = STATUS_COMPLETED;
            refreshGoalList();
        }
    }

    /**
     * Dispatches on the chosen label by comparing it with the same string resources used to build
     * the menu. Focus changes write priority 3 or 0 and recolour the tapped row's title in place
     * without a rebuild; Set_Focus also pushes the goal. The move symbols map to step -1 or 1,
     * move the goal and rebuild; any other unmatched label does nothing.
     */
    public void handleGoalMenuAction(String choice, View viewSelected, String categoryName, String goalRowId,
                                     String goalText) {
        if (choice.equals(getString(R.string.SetCompleted))) {
            setGoalCompleted(goalRowId, goalText, false);
        } else if (choice.equals(getString(R.string.Edit))) {
            openEditGoal(goalRowId);
        } else if (choice.equals(getString(R.string.DoSchedule))) {
            doSchedule(goalRowId);
        } else if (choice.equals(getString(R.string.SetActive))) {
            setGoalActive(goalRowId);
        } else if (choice.equals(getString(R.string.RemoveFocus))) {
            database.updateGoalPriority(goalRowId, 0);
            TextView titleView = findGoalTitleView((ViewGroup) viewSelected);
            if (titleView != null) {
                titleView.setTextColor(Settings.getTaskTextColor());
            }
        } else if (choice.equals(getString(R.string.Set_Focus))) {
            database.updateGoalPriority(goalRowId, 3);
            TextView titleView = findGoalTitleView((ViewGroup) viewSelected);
            if (titleView != null) {
                titleView.setTextColor(getRedColor());
            }
            cloudSync.pushCloudChange(goalRowId, SyncTable.GOALS);
        } else if (choice.equals(getString(R.string.AddTask))) {
            // Reads the title from the database for the task dialog; an empty cursor leaves it
            // empty.
            String goalTitle = "";
            Cursor c = database.getGoalById(goalRowId);
            if (c != null) {
                if (c.getCount() > 0) {
                    goalTitle = c.getString(c.getColumnIndex("title"));
                }
                c.close();
            }
            addTaskDialog(goalRowId, goalTitle);
        } else if (choice.equals(getString(R.string.ShowAppointments))) {
            openCalendarForGoal(goalRowId);
        } else if (choice.equals(getString(R.string.SetInactive))) {
            setGoalInactive(goalRowId);
        } else if (choice.equals(getString(R.string.ShowTasks))) {
            openGoalTasks(goalRowId);
        } else {
            int step;
            if (choice.equals(expandSymbol)) {
                step = -1;
            } else {
                if (!choice.equals(collapseSymbol)) {
                    return;
                }
                step = 1;
            }
            moveGoalPosition(goalRowId, step);
            refreshGoalList();
        }
    }

    /**
     * Saves the goal typed in an inline editor row and turns that row into a normal one. view is
     * the EditText or the Add button, both two levels below the row strip, whose grandparent is
     * the new holder and whose great-grandparent is the layout holding it. The goal gets the
     * clicked rank plus one and the parent id from that layout's tag, or 0 at category level. The
     * holder then gets createOuterLayout's id and tags so sub-goals can find it. Empty text does
     * nothing.
     */
    public void saveNewGoal(View view, String categoryName) {
        LinearLayout parentView = (LinearLayout) view.getParent().getParent();
        View rootView = (View) parentView.getParent().getParent();

        LinearLayout editorLayout = (LinearLayout) parentView.findViewById(50);

        EditText inputView = (EditText) editorLayout.getChildAt(0);

        String goalTitle = inputView.getText().toString();
        if (goalTitle.length() > 0) {

            // Example: adding under a rank 2 goal reads "2", stores rank 3 and tags the new add
            // button with "3".
            int level = Integer.parseInt((String) view.getTag(R.id.viewTagRank));

            String levelString = Integer.toString(level + 1);

            LinearLayout parentContainer = (LinearLayout) rootView.getParent();
            String parentIdString = (String) parentContainer.getTag(R.id.viewTagID);
            int parentId = parentIdString == null || parentIdString.length() <= 0 ? 0 : Integer
                    .parseInt(parentIdString);

            long taskId = database.insertGoal(goalTitle, "", "", categoryName, 0, level + 1, parentId);

            String entryId = Long.toString(taskId);
            cloudSync.pushCloudChange(entryId, SyncTable.GOALS);

            // Follows createOuterLayout's scheme of row id plus 1000.
            rootView.setId((int) taskId + 1000);
            rootView.setTag(R.id.viewTagID, entryId);
            parentView.setTag(R.id.viewTagID, entryId);

            rootView.setTag(R.id.viewTagOuterLL_ID, entryId);
            rootView.setTag(R.id.viewTagClass, "outerLL");

            // Relies on the strip built by addSubGoalRow: child 1 is the title row and child 2 the
            // button holder.
            LinearLayout goalTitleContainer = (LinearLayout) parentView.getChildAt(1);
            TextView titleView = (TextView) goalTitleContainer.getChildAt(0);
            titleView.setText(Html.fromHtml(CIRCLE_ENTITY) + DateTimeUtils.createSpaces(3) + goalTitle);
            titleView.setTextColor(Settings.getTaskTextColor());
            titleView.setId(45);
            styleGoalText(titleView, levelString);

            LinearLayout buttonContainer = (LinearLayout) parentView.getChildAt(2);
            View addButton = buttonContainer.getChildAt(0);
            // The state tag is set before bindButtonClick reads it; "New" makes this button open
            // sub-goal editors instead of saving.
            addButton.setTag(R.id.viewTagState, "New");
            addButton.setTag(R.id.viewTagRank, levelString);
            bindButtonClick(addButton, categoryName, null, level + 1);
            KeyboardUtil.hideKeyboard(myGoals.this, inputView);

            inputView.setVisibility(EditText.GONE);

            // A goal at level 11 or deeper gets its add button hidden, though it still takes its
            // space.
            if (level + 1 > 10) {

                addButton.setVisibility(View.INVISIBLE);
            }
            setupDragTargetAndClicks(parentView, goalTitle, categoryName, entryId);

            lastGoalRow = null;
            rowOpen = false;
        }
    }

    /**
     * Removes the view's parent from its own parent, so the view must sit directly inside the row
     * to remove.
     */
    public void deleteGoalView(View v) {
        LinearLayout hiddenRow = (LinearLayout) v.getParent();
        LinearLayout container = (LinearLayout) hiddenRow.getParent();
        container.removeView(hiddenRow);

    }

    /**
     * Opens an inline editor row for a goal one level below the button's rank tag, while that rank
     * is at most 10. With forSubLayout set (category buttons) the row goes into llSubLayout;
     * otherwise into the holder three levels above the button's parent, the goal whose button was
     * pressed. The strip gets the editor at index 0, an empty title row at 1 and an Add button at
     * 2, the layout saveNewGoal expects. The category is then stored as expanded.
     */
    public void addSubGoalRow(View view, boolean forSubLayout, String categoryName, LinearLayout llSubLayout) {
        DateTimeUtils.logMessage("onClickNewGoal");

        int level = Integer.parseInt((String) view.getTag(R.id.viewTagRank));
        int childLevel = level + 1;

        String strRank = Integer.toString(level);

        if (level <= 10) {

            LinearLayout rowContainer = (LinearLayout) view.getParent();

            LinearLayout parent = (LinearLayout) rowContainer.getParent().getParent().getParent();

            LinearLayout destinationLayout = forSubLayout ? llSubLayout : parent;

            LinearLayout parentEntryLayout = new LinearLayout(this);
            parentEntryLayout.setOrientation(LinearLayout.VERTICAL);
            destinationLayout.addView(parentEntryLayout);

            LinearLayout templateContainer = new LinearLayout(this);
            templateContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout goalsLayout = new LinearLayout(this);
            goalsLayout.setOrientation(LinearLayout.HORIZONTAL);
            goalsLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Same indent rule as createGoalRow: (level - 1) times 10 dp.
            goalsLayout.setPadding(dpToPx(childLevel * 10 - 10), 0, 0, 0);
            goalsLayout.setId(49);

            templateContainer.addView(DragSortListener.createIndicatorView(this, true));
            templateContainer.addView(goalsLayout);
            templateContainer.addView(DragSortListener.createIndicatorView(this, false));
            parentEntryLayout.addView(templateContainer);

            // only one new-goal row is open at a time
            if (rowOpen) {
                if (lastGoalRow != null) {
                    lastGoalRow.setVisibility(View.GONE);
                }
            }

            lastGoalRow = goalsLayout;
            rowOpen = true;

            LinearLayout editorPadding = addPaddedContainer(goalsLayout, 0);

            addGoalEditText(editorPadding, strRank, categoryName, 0);

            Goal emptyGoal = new Goal();

            addGoalTitleRow(goalsLayout, emptyGoal, 0, "addNew");

            addAddButton(goalsLayout, strRank, categoryName, "Add");

        }
        prefs.setCollapsedGoalCategory(categoryName, false);
        DateTimeUtils.logMessage("UUUcfg.updateGoalCategoryCollapsed(strCategory, false);UUU");

        // Shows the category container the new row was added to.
        if (llSubLayout != null) {
            llSubLayout.setVisibility(View.VISIBLE);
            ViewGroup parent = (ViewGroup) llSubLayout.getParent();
            int index = parent.indexOfChild(llSubLayout);
            if (index != -1) {
                updateCategoryExpander(categoryName, (LinearLayout) parent.getChildAt(index - 1), false, -1);
            }
        }
    }

    /**
     * Creates the single-line editor at index 0 of the padded container, tagged with the parent's
     * rank for saveNewGoal, and opens the keyboard on it; it is 350 dp wide on compact layouts,
     * 150 dp otherwise.
     */
    public void addGoalEditText(LinearLayout editorPadding, String strLevel, final String strCategory,
                                int visibility) {
        final EditText ed = new EditText(this);
        ed.setWidth(dpToPx(isCompactLayout ? 350 : 150));
        ed.setTextColor(Settings.getTaskTextColor());
        ed.setVisibility(visibility);
        // The two flags use separate bits, so adding them gives text input with sentence
        // capitalisation.
        ed.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ed.setText("");

        ed.setTag(R.id.viewTagRank, strLevel);
        editorPadding.addView(ed, 0);
        editorPadding.setVisibility(visibility);

        setupEditor(ed, strCategory);
        showKeyboard2(ed);
    }

    /**
     * Builds the title strip inserted at index 1 of the row: title at 0 with id 45, deadline marks
     * at 1, and the task-count badge at 2 except in "addNew" mode. The title is red for priority
     * "3" while the focus page is enabled. Marks run from a blank to " !!!" following
     * getBackgroundOrDeadlineUrgency, and the badge shows only for a count other than 0.
     * goal.priority and goal.deadline must not be null.
     */
    public void addGoalTitleRow(LinearLayout parentEntryLayout, Goal goal, int visibility, String strMode) {

        LinearLayout goalTitleLayout = new LinearLayout(this);
        TextView tv_txt = new TextView(this);

        if (goal.priority.equals("3") && prefs.isDisplayFocusPage()) {
            tv_txt.setTextColor(getRedColor());
        } else {
            tv_txt.setTextColor(Settings.getTaskTextColor());
        }

        tv_txt.setText(buildTitleWithIcons(tv_txt, goal));

        tv_txt.setTypeface(ViewUtils.getRobotoMedium(myGoals.this));
        tv_txt.setPadding(paddingNormal, 0, gutter, 0);
        tv_txt.setId(45);
        goalTitleLayout.addView(tv_txt, 0);

        TextView deadlineView = new TextView(this);
        deadlineView.setTextColor(Settings.getErrorTextColor());
        deadlineView.setTypeface(null, Typeface.BOLD);
        deadlineView.setPadding(paddingNormal, 0, gutter, 0);
        goalTitleLayout.addView(deadlineView, 1);

        if (goal.deadline.length() > 0) {
            String deadline = goal.deadline;
            int urgency = getBackgroundOrDeadlineUrgency(deadline);
            String deadlineText = " ";
            if (urgency == 0) {
                deadlineText = " ";
            } else if (urgency == 1) {
                deadlineText = " !";
            } else if (urgency == 2) {
                deadlineText = " !!";
            } else if (urgency == 3) {
                deadlineText = " !!!";
            }
            deadlineView.setText(deadlineText);
        }

        if (!strMode.equals("addNew")) {
            String count = Integer.toString(countTasks(goal.id));
            TextView tasksCountView = new TextView(this);
            tasksCountView.setTextColor(Color.GRAY);
            if (!count.equals("0")) {
                tasksCountView.setText(count);
                tasksCountView.setBackgroundResource(R.drawable.bg_shape_goals_tasks_indicator);
                tasksCountView.setPadding(badgePadding, paddingTiny, badgePadding, paddingTiny);
            }
            goalTitleLayout.addView(tasksCountView, 2);
        }

        // Runs after the text is set so the rank decides the final size, font and padding,
        // replacing the padding set above.
        styleGoalText(tv_txt, goal.rank);
        goalTitleLayout.setVisibility(visibility);
        goalTitleLayout.setPadding(paddingNormal, 0, 0, 0);
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);
        goalTitleLayout.setLayoutParams(lpTitle);
        parentEntryLayout.addView(goalTitleLayout, 1);
    }

    public void onLoadFinished() {

    }

    /**
     * Sizes a title by rank: "1" 16 sp bold, "2" 14 sp, "3" 12 sp, anything else 11 sp serif with
     * no vertical padding. Compact layouts add 4 sp, so rank 2 becomes 18 sp.
     */
    public void styleGoalText(TextView tv_txt, String strRank) {
        int size = 0;
        Typeface font = Typeface.SANS_SERIF;
        int fontType = Typeface.NORMAL;

        if (strRank.equals("1")) {
            size = 16;
            tv_txt.setPadding(paddingNormal, paddingNormal, 0, paddingNormal);
            fontType = Typeface.BOLD;

        } else if (strRank.equals("2")) {
            size = 14;
            tv_txt.setPadding(paddingNormal, paddingMedium, 0, paddingMedium);

        } else if (strRank.equals("3")) {
            size = 12;
            tv_txt.setPadding(paddingNormal, paddingTiny, 0, paddingTiny);

        } else {
            size = 11;
            font = Typeface.SERIF;
            tv_txt.setPadding(paddingNormal, 0, 0, 0);
        }
        if (isCompactLayout) {
            size = size + 4;
        }

        tv_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tv_txt.setTypeface(font, fontType);

    }

    /**
     * Fills a row strip in the order saveNewGoal depends on: a hidden padded container at 0, the
     * title row at 1 and the add button at 2, left out when isHidden. Then binds the tap menu and
     * long-press drag.
     */
    public void addGoalViews(LinearLayout parentEntryLayout, Goal goal, final String strCategory, boolean isHidden) {
        addPaddedContainer(parentEntryLayout, View.GONE);
        addGoalTitleRow(parentEntryLayout, goal, 0, "addLayouts");
        if (!isHidden) {
            addAddButton(parentEntryLayout, goal.rank, strCategory, "New");
        }
        setupGoalTouch(parentEntryLayout, goal.title, strCategory, goal.id);
        setupGoalDrag(parentEntryLayout, goal.id);
    }

    /**
     * Inserted at index 0 with id 50, which saveNewGoal looks up to read the EditText.
     */
    public LinearLayout addPaddedContainer(LinearLayout parentEntryLayout, int visibility) {
        LinearLayout llPadding = new LinearLayout(this);
        llPadding.setPadding(paddingSmall, 0, 0, 0);
        llPadding.setVisibility(visibility);
        llPadding.setId(50);
        parentEntryLayout.addView(llPadding, 0);
        return llPadding;
    }

    /**
     * Hides all markers and colours the tab labels: the tab colour on light themes, light grey
     * otherwise.
     */
    public void updateTextColors() {
        findIndicatorViews();

        int color = Settings.isLightTheme() ? Settings.getTabTextColor() : Color.LTGRAY;
        currentCountView.setTextColor(color);
        completedCountView.setTextColor(color);
        inactiveCountView.setTextColor(color);
    }

    /**
     * Adds the plus button's holder at index 2, fixed at 35 dp wide. The state and rank tags are
     * set before bindButtonClick reads them; ranks above 10 make the holder INVISIBLE, so it keeps
     * its space.
     */
    public void addAddButton(LinearLayout parentEntryLayout, String strRank, final String strCategory, String strMode) {

        LinearLayout buttonLayout = new LinearLayout(this);

        ImageView buttonView = new ImageView(this);
        buttonView.setImageResource(Settings.getPlusButtonRes(false));
        buttonView.setPadding(paddingNormal, 0, paddingNormal, 0);
        buttonView.setTag(R.id.viewTagState, strMode);
        buttonView.setTag(R.id.viewTagRank, strRank);

        // A rank that is not a decimal integer makes parseInt throw NumberFormatException here.
        final int intRank = Integer.parseInt(strRank);
        if (intRank > 10) {
            buttonLayout.setVisibility(View.INVISIBLE);
        }

        bindButtonClick(buttonView, strCategory, null, intRank);

        buttonLayout.addView(buttonView);
        buttonLayout.setGravity(Gravity.CENTER);

        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        parentEntryLayout.addView(buttonLayout, 2);
    }

    /**
     * The current load; loadGoals cancels it before starting another, finish cancels it, and
     * addCategoryViews and addProjectView publish through this field.
     */
    LoadGoalsTask loadTask;

    /**
     * Loads the first level for the current sort, then runs loadChildGoals ten times, each pass
     * adding the children of the goals found by the pass before. Goals more than ten levels below
     * the first are not shown. Example: a top goal, its child and its grandchild come from the
     * first call and the first two passes; the later passes get empty lists and run no queries.
     */
    public void loadGoalsIntoLayout(String strCategory, LinearLayout llCategoryGoalEntries) {
        List<Goal> goals = sortMode.equals("Category") ? loadCategoryGoals(strCategory, llCategoryGoalEntries)
                : loadAllGoals(llCategoryGoalEntries);

        // load the sub-goals level by level
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        goals = loadChildGoals(goals, strCategory, llCategoryGoalEntries);
        loadChildGoals(goals, strCategory, llCategoryGoalEntries);
    }

    /**
     * Builds the current tab off the UI thread and hands attach callbacks to the UI thread through
     * progress updates. worker records the running thread so publish acts only when called from
     * it.
     */
    class LoadGoalsTask extends AsyncTask<Void, Object, String> {
        boolean reload;
        volatile Thread worker;

        /**
         * Hides the new-list button while loading; onPostExecute sets it again.
         */
        public LoadGoalsTask(boolean reload) {
            super();
            this.reload = reload;

            if (newListButton != null) {
                newListButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            worker = Thread.currentThread();
            loadGoalsByMode(reload);
            return "";
        }

        /**
         * Posted after the progress updates, so the rows are attached before the scroll is
         * restored.
         */
        @Override
        protected void onPostExecute(String result) {
            onLoadFinished();
            updateNewButtonVisibility();
            restoreScroll(savedScrollY);
        }

        // runs the callback on the UI thread
        public void publish(final Callback callback) {
            // Callbacks from any other thread are dropped. If loadGoals has already replaced
            // loadTask, an older worker publishing through the field reaches the new task, whose
            // worker differs, so nothing from the older load is attached.
            if (Thread.currentThread() == worker) {
                publishProgress(callback);
            }
        }

        @Override
        protected void onProgressUpdate(Object... params) {
            Callback callback = (Callback) params[0];
            // A cancelled task discards callbacks still queued on the UI thread.
            if (!isCancelled()) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }
    }

    /**
     * In Category mode a tap edits that category; in other modes, where the header shows the sort
     * label, it opens the sort dialog.
     */
    public void bindCategoryHeader(View headerView, final String categoryName) {

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortMode.equals("Category")) {
                    showCategoryEditor(categoryName);
                } else {
                    showSortDialog();
                }
            }
        });
    }

    /**
     * Completed and inactive tabs are built synchronously; the current tab cancels any running
     * load and starts a new LoadGoalsTask. reload becomes the animate flag of loadGoalsByMode.
     */
    public void loadGoals(boolean reload) {
        if (selectedTab.equals(STATUS_COMPLETED)) {
            showCompletedGoals();
        } else if (selectedTab.equals(STATUS_INACTIVE)) {
            showInactiveGoals();
        } else if (selectedTab.equals(STATUS_NEW)) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadGoalsTask(reload);
            loadTask.execute();
        }
    }

    /**
     * Lists completed goals under year and month headings, with a checkmark span on the first two
     * characters of each title, and sums their points into the headline. A change of year adds a
     * year heading and resets the month, so one month gets its heading again under each new year.
     * Points count only when non-empty, and the total is still computed when the headline is
     * hidden.
     */
    public void showCompletedGoals() {
        goalsContainer.removeAllViews();


        LinearLayout llHeadline = new LinearLayout(this);
        llHeadline.setGravity(Gravity.RIGHT);
        llHeadline.setPadding(0, 0, 0, 0);
        TextView tvSumPoints = new TextView(this);
        tvSumPoints.setTextColor(Settings.getTaskTextColor());
        tvSumPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        tvSumPoints.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        llHeadline.addView(tvSumPoints);

        goalsContainer.addView(llHeadline);

        if (!prefs.isPointsForGoalsShown()) {
            tvSumPoints.setVisibility(View.GONE);
        }

        int points = 0;

        Cursor completedGoals = database.getGoalsByStatus(STATUS_COMPLETED);
        if (completedGoals != null) {

            if (completedGoals.getCount() > 0) {

                int indexTitle = completedGoals.getColumnIndex("title");
                int indexCreationTimestamp = completedGoals.getColumnIndex("date");
                int indexCreationTimestampUTC = completedGoals.getColumnIndex("dateGT");
                int indexGoalId = completedGoals.getColumnIndex("_id");
                int indexGoalPoints = completedGoals.getColumnIndex("points");

                String strYearText = "";
                String strMonth = "";
                String strMonthDisplay = "";

                while (!(completedGoals.isAfterLast())) {

                    String goalTitle = completedGoals.getString(indexTitle);
                    final String creationTimestamp = completedGoals.getString(indexCreationTimestamp);
                    final String creationTimestampUTC = completedGoals.getString(indexCreationTimestampUTC);

                    final String strGoalId = completedGoals.getString(indexGoalId);
                    final String goalPoints = completedGoals.getString(indexGoalPoints);

                    int iPoints = 0;

                    if (DateTimeUtils.isNotEmpty(goalPoints)) {
                        iPoints = DateTimeUtils.parseIntOrZero(goalPoints);
                        points += iPoints;
                    }

                    String strCreationTimestamp;

                    // Prefers the UTC date column and falls back to the local one; both go through
                    // the same conversion.
                    if (DateTimeUtils.isNotEmpty(creationTimestampUTC)) {
                        strCreationTimestamp = DateTimeUtils.convertUtcDateToPattern(creationTimestampUTC,
                                "yyyy-MM-dd HH:mm:ss");
                    } else {
                        strCreationTimestamp = DateTimeUtils.convertUtcDateToPattern(creationTimestamp,
                                "yyyy-MM-dd HH:mm:ss");
                    }

                    String strYear = Integer.toString(DateTimeUtils.getShiftedDatePart(strCreationTimestamp, "year",
                            "yyyy-MM-dd HH:mm:ss", 0));
                    String strMonth2 = cloudSync.getMonthName(DateTimeUtils.getShiftedDatePart(strCreationTimestamp,
                            "month", "yyyy-MM-dd HH:mm:ss", 0), true);

                    if (!strYear.equals(strYearText)) {
                        final TextView txtYear = new TextView(this);
                        txtYear.setText(strYear);
                        txtYear.setTypeface(ViewUtils.getRobotoBold(myGoals.this));
                        final float titleSize = isCompactLayout ? 22 : 16;
                        txtYear.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
                        txtYear.setTextColor(Settings.getTaskTextColor());
                        txtYear.setPadding(gutter, paddingNormal, 0, paddingSmall);
                        goalsContainer.addView(txtYear);
                        strYearText = strYear;
                        strMonth = "";
                    }

                    strMonthDisplay = strMonth2;

                    if (!strMonthDisplay.equals(strMonth)) {

                        LinearLayout llMonth = new LinearLayout(this);
                        final TextView txtMonth = new TextView(this);
                        txtMonth.setPadding(marginLarge, paddingSmall, gutter, paddingSmall);
                        txtMonth.setTextColor(Settings.getTaskTextColor());
                        txtMonth.setText(strMonthDisplay);
                        txtMonth.setTypeface(ViewUtils.getRobotoBold(myGoals.this));
                        if (isCompactLayout) {
                            txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        }

                        llMonth.addView(txtMonth);
                        goalsContainer.addView(llMonth);

                        strMonth = strMonthDisplay;
                    }

                    LinearLayout llCompletedGoal = new LinearLayout(this);
                    llCompletedGoal.setOrientation(LinearLayout.HORIZONTAL);
                    llCompletedGoal.setPadding(iconWidth, paddingSmall, gutter, 0);

                    LinearLayout parentEntryLayout = new LinearLayout(this);
                    TextView tvGoalTitle = new TextView(this);
                    tvGoalTitle.setTextColor(Settings.getTaskTextColor());
                    // The three leading spaces leave room for the checkmark span over characters 0
                    // and 1.
                    SpannableString s = new SpannableString("   " + goalTitle);

                    int iResId = R.drawable.goal_completed_checkmark;
                    if (Settings.isDarkTheme()) {
                        iResId = R.drawable.goal_completed_checkmark_white;
                    }
                    s.setSpan(new ImageSpan(myGoals.this, iResId, ImageSpan.ALIGN_BASELINE), 0, 2,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    tvGoalTitle.setText(s);

                    float fontSize = 14;
                    if (isCompactLayout) {
                        fontSize = 18;
                    }
                    tvGoalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                    tvGoalTitle.setTypeface(ViewUtils.getRobotoMedium(myGoals.this));
                    parentEntryLayout.addView(tvGoalTitle, 0);
                    parentEntryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
                    llCompletedGoal.addView(parentEntryLayout);

                    if (prefs.isPointsForGoalsShown()) {
                        LinearLayout llPointsHolder = new LinearLayout(this);
                        llPointsHolder.setGravity(Gravity.RIGHT);
                        TextView points2 = new TextView(this);
                        points2.setTextColor(Settings.getTaskTextColor());
                        points2.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                        points2.setText(goalPoints);
                        llPointsHolder.addView(points2, 0);
                        llPointsHolder.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
                        llCompletedGoal.addView(llPointsHolder);
                    }

                    goalsContainer.addView(llCompletedGoal);

                    // These rows open the menu on tap; setupGoalDrag also makes them drop targets
                    // when drag is enabled, while a drag only starts on the current tab.
                    setupGoalTouch(llCompletedGoal, goalTitle, "", strGoalId);
                    setupGoalDrag(llCompletedGoal, strGoalId);

                    completedGoals.moveToNext();
                }
            }

            completedGoals.close();
        }
        tvSumPoints.setText(Integer.toString(points));
    }

    /**
     * Moves the goals from oldCategory to newCategory in the database only; callers push and
     * rebuild.
     */
    public void setGoalCategory(String newCategory, String oldCategory) {
        database.updateGoalsCategory(newCategory, oldCategory);
    }

    /**
     * Status changes pass the action strings "SetInactive" and "SetActive"; each rebuilds the
     * list.
     */
    public void setGoalInactive(String strRowId) {
        database.updateGoalStatus(strRowId, "SetInactive");
        refreshGoalList();
    }

    public void setGoalActive(String strRowId) {
        database.updateGoalStatus(strRowId, "SetActive");
        refreshGoalList();
    }

    /**
     * Lists inactive goals flat, querying once for each value 0 to 10 passed as the second
     * getGoalsSorted argument, so rows appear grouped by that value in ascending order. The first
     * child is an empty layout whose top padding adds gutter space above the rows.
     */
    public void showInactiveGoals() {
        goalsContainer.removeAllViews();

        LinearLayout parentEntryLayout = new LinearLayout(this);
        parentEntryLayout.setOrientation(LinearLayout.VERTICAL);
        parentEntryLayout.setPadding(0, gutter, 0, 0);
        goalsContainer.addView(parentEntryLayout);

        String inactive = STATUS_INACTIVE;

        for (int level = 0; level <= 10; level++) {

            String strLevel = Integer.toString(level);

            Cursor entries = database.getGoalsSorted(inactive, strLevel, "");

            while (!(entries.isAfterLast())) {

                int indexTitle = entries.getColumnIndex("title");
                int indexId = entries.getColumnIndex("_id");
                final String goalTitle = entries.getString(indexTitle);
                final String strRowId = entries.getString(indexId);

                LinearLayout innerEntryLayout = new LinearLayout(this);
                innerEntryLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerEntryLayout.setPadding(marginXLarge, paddingSmall, paddingSmall, 0);

                LinearLayout templateContainer = new LinearLayout(this);
                TextView tv_txt = new TextView(this);

                tv_txt.setTextColor(Settings.getTaskTextColor());

                tv_txt.setText(Html.fromHtml(CIRCLE_ENTITY) + DateTimeUtils.createSpaces(3) + goalTitle);
                tv_txt.setTypeface(ViewUtils.getRobotoMedium(myGoals.this));
                int fontSizeTitle = 14;
                if (isCompactLayout) {
                    fontSizeTitle = 18;
                }
                tv_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeTitle);
                templateContainer.addView(tv_txt, 0);
                templateContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
                innerEntryLayout.addView(templateContainer);

                goalsContainer.addView(innerEntryLayout);

                setupGoalTouch(innerEntryLayout, goalTitle, "", strRowId);
                setupGoalDrag(innerEntryLayout, strRowId);

                entries.moveToNext();
            }

            entries.close();
        }
    }

    public void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * Each tab switch sets selectedTab and rebuilds the screen.
     */
    private void showCompleted() {
        selectedTab = STATUS_COMPLETED;
        refreshGoalList();
    }

    private void showInactive() {
        selectedTab = STATUS_INACTIVE;
        refreshGoalList();
    }

    private void showCurrent() {
        selectedTab = STATUS_NEW;
        refreshGoalList();
        resumeCount++;
    }

    /**
     * Full rebuild, used after a sort change.
     */
    private void reloadGoals() {
        refreshGoalList();
    }

    /**
     * Opens the task list filtered by the goal's title and row id.
     */
    public void openGoalTasks(String strRowId) {

        String goalTasklistName = database.getGoalTitle(strRowId);

        Intent intent = new Intent(this, ToDoList.class);
        Bundle bundle = new Bundle();
        bundle.putString("FilterByList", goalTasklistName);
        bundle.putString("strFilterGoalRowId", strRowId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * True when the assigned-goal query at savedTimestamp returns at least one task.
     */
    public boolean hasTasks(String strGoalRowId, String strGoalTitle) {
        boolean hasTasks = false;

        Cursor tasks = database.queryTasksByAssignedGoal(strGoalRowId, "", savedTimestamp);
        int count = tasks.getCount();

        if (count > 0) {
            hasTasks = true;
        }
        tasks.close();

        return hasTasks;
    }

    /**
     * Uses agenda deadline entries when the calendar provider is on, otherwise the stored
     * appointments in getCalendarItems' fixed range.
     */
    private boolean hasAppointments(String strRowId) {
        List<Task2> appointments = null;
        if (prefs.isUseCalendarProvider()) {
            appointments = getAgendaItems(strRowId);
        } else {
            appointments = getCalendarItems(strRowId);
        }

        if (appointments.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the closed state and applies it; with animate the menu disappears when the collapse
     * ends.
     */
    public void closeSideMenu(boolean animate) {
        sideMenuOpen = false;
        updateSideMenu(animate);
    }

    /**
     * Shows the marker for selectedTab after updateTextColors hid all three, then gives the labels
     * the tab colour; as this runs last, that colour is the one shown.
     */
    public void refreshIndicators() {
        updateTextColors();
        updateNewButtonVisibility();

        if (selectedTab.equals(STATUS_NEW)) {

            currentIndicator.setVisibility(View.VISIBLE);
        } else if (selectedTab.equals(STATUS_COMPLETED)) {

            completedIndicator.setVisibility(View.VISIBLE);
        } else if (selectedTab.equals(STATUS_INACTIVE)) {

            inactiveIndicator.setVisibility(View.VISIBLE);
        }

        int color = Settings.getTabTextColor();

        currentCountView.setTextColor(color);
        inactiveCountView.setTextColor(color);
        completedCountView.setTextColor(color);
    }

    /**
     * Styles the title bar and tab labels. Compact layouts get larger text (28 and 18 sp against
     * 24 and 16) and either a fixed 700 dp width for the header parts on wide screens or
     * marginXLarge on both sides. The header parts share one LayoutParams object in each branch,
     * so a change to it reaches all of them.
     */
    public void applyTheme() {

        ViewUtils.styleActionBarShadow(this);

        View topShadow = findViewById(R.id.rlTitle);
        View menuBar = findViewById(R.id.llMenubar);
        View menuBarShadow = findViewById(R.id.rlMenuShadowHolder);
        TextView tvTitle = (TextView) findViewById(R.id.txtTitle);
        ImageView btnNext = (ImageView) findViewById(R.id.btnNext);
        View menuButton = findViewById(R.id.llMenuShadow);

        menuBar.setBackgroundResource(0);
        menuButton.setBackgroundResource(Settings.getMenuShadowBackground());
        tvTitle.setTextColor(Settings.getThemeMainTextColor());
        tvTitle.setTypeface(ViewUtils.getRobotoBold(myGoals.this));
        if (isCompactLayout) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            currentCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            completedCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            inactiveCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            View rlHolder = findViewById(R.id.rlHolder);

            if (screenHelper.isWideScreen()) {
                int width = dpToPx(700);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                topShadow.setLayoutParams(llp);
                menuBar.setLayoutParams(llp);
                menuBarShadow.setLayoutParams(llp);
                llp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                rlHolder.setLayoutParams(llp);
            } else {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) menuBar.getLayoutParams();
                llp.rightMargin = llp.leftMargin = marginXLarge;
                menuBar.setLayoutParams(llp);
                menuBarShadow.setLayoutParams(llp);
                llp = (LinearLayout.LayoutParams) rlHolder.getLayoutParams();
                llp.rightMargin = llp.leftMargin = marginXLarge;

                rlHolder.setLayoutParams(llp);
            }
        } else {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            currentCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            completedCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            inactiveCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        }
        topShadow.setBackgroundResource(0);

        int res = Settings.getNextButtonImage(false);
        btnNext.setImageResource(res);

        res = Settings.getPlusListButtonRes(false);
        // newListButton must be found first, which refreshGoalList does before calling this.
        newListButton.setImageResource(res);
    }

    /**
     * Vertical holder for one group's goal rows on the goals background, padded 5 dp at the
     * bottom.
     */
    public LinearLayout createCategoryContainer(LinearLayout headerView, boolean categoryCollapsed) {
        LinearLayout categoryContainer = new LinearLayout(this);
        categoryContainer.setOrientation(LinearLayout.VERTICAL);
        categoryContainer.setPadding(0, paddingNormal, 0, dpToPx(5));

        int res = 0;

        res = Settings.getGoalsBgRes();

        categoryContainer.setBackgroundResource(res);

        return categoryContainer;
    }

    /**
     * Used for rows saved inline: a tap opens the menu, and drag handling is added only on the
     * current tab.
     */
    public void setupDragTargetAndClicks(LinearLayout goalWrapper, final String goalText, final String categoryName,
                                         final String goalRowId) {
        setupGoalTouch(goalWrapper, goalText, categoryName, goalRowId);

        if (selectedTab.equals(STATUS_NEW)) {
            setupGoalDrag(goalWrapper, goalRowId);
        }
    }

    /**
     * Passes TouchFeedbackListener a callback that opens the goal's menu, along with
     * bg_shape_selector.
     */
    public void setupGoalTouch(final View goalWrapper, final String goalText, final String categoryName,
                               final String goalRowId) {
        goalWrapper.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object arg) {
                addGoalClickHandlers(goalWrapper, goalText, categoryName, goalRowId);
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
    }

    /**
     * A long press starts a drag carrying the goal row id as plain text, only on the current tab
     * with touch support and drag-and-drop enabled; it clears the row background and vibrates for
     * 50 ms unless silent. Returning false leaves the long press unconsumed. The row also becomes
     * a drop target under the same device and pref conditions.
     */
    public void setupGoalDrag(View goalWrapper, final String goalRowId) {
        goalWrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedTab.equals(STATUS_NEW) && DeviceUtils.isTouchCapable() && prefs.isGoalsDragAndDropOn()) {
                    v.setBackgroundResource(0);
                    if (!DeviceUtils.isSilentMode(myGoals.this)) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    v.startDrag(ClipData.newPlainText("rowId", goalRowId), shadowBuilder, null, 0);
                }
                return false;
            }
        });

        if (DeviceUtils.isTouchCapable() && prefs.isGoalsDragAndDropOn()) {
            setupDragTarget(goalWrapper);
        }
    }

    /**
     * Wraps the container in a layout with the thin border drawable and paddingMedium on all
     * sides, so the border shows as a frame around it.
     */
    public LinearLayout wrapInBackground(LinearLayout inner) {
        LinearLayout categoryGroup = new LinearLayout(this);
        categoryGroup.setBackgroundResource(getBackgroundRes());
        final int borderWidth = paddingMedium;
        categoryGroup.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        categoryGroup.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        return categoryGroup;
    }

    public int getBackgroundRes() {
        return Settings.getThinBorderDrawable();
    }

    /**
     * Saves the scroll offset for onResume and the next load to restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Rebuilds the list on each resume, including the first one after onCreate, so changes made in
     * other screens appear. The scroll is restored here and again when the load finishes.
     */
    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshGoalList();
        resumeCount = 0;
        restoreScroll(savedScrollY);
    }

    /**
     * A click opens an editor row in the category container. On touch the icon takes its pressed
     * form on ACTION_DOWN and the normal form on any other action; returning false lets the click
     * still fire.
     */
    private void setExpandClick(final ImageView expander, final String categoryName,
                                final LinearLayout llCategoryTaskEntries) {
        expander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubGoalRow(v, true, categoryName, llCategoryTaskEntries);
            }
        });
        expander.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int res = 0;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    res = Settings.getNewGoalIcon(true);
                } else {
                    res = Settings.getNewGoalIcon(false);
                }
                expander.setImageResource(res);
                return false;
            }

        });
    }

    /**
     * Request code used when opening EditGoal.
     */
    int editRequestCode = 10;

    @Override
    public void openEditGoal(String strRowId) {
        Intent intent = new Intent(myGoals.this, EditGoal.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", strRowId);
        intent.putExtras(bundle);
        startActivityForResult(intent, editRequestCode);
    }

    /**
     * Cancels the running load so callbacks it still publishes are discarded.
     */
    @Override
    public void finish() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.finish();
    }

    /**
     * Builds a header row: expander, then a title taking 6 of 10 weight units. The expander starts
     * from the saved collapse state, and a tap toggles it through updateCategoryExpander with
     * count -1, so the single-category rule does not apply there; it is hidden with 0 or 1
     * categories. In sort modes other than Category the title shows the active sort instead of the
     * name.
     */
    public LinearLayout createCategoryHeader(final String categoryName, final int categoryCount) {

        final LinearLayout categoryTitleBar = new LinearLayout(this);
        categoryTitleBar.setOrientation(LinearLayout.HORIZONTAL);
        categoryTitleBar.setPadding(gutter, iconWidth, 0, paddingNormal);
        categoryTitleBar.setGravity(Gravity.CENTER_VERTICAL);
        categoryTitleBar.setWeightSum(10);

        final ImageView expander = new ImageView(this);

        boolean collapsed = prefs.isCollapsedGoalCategory(categoryName);
        int expanderNormal;
        int expanderPressed;
        if (collapsed) {

            expanderNormal = R.drawable.tasklist_expander_plus;
            expanderPressed = R.drawable.tasklist_expander_plus_pressed;
        } else {
            expanderNormal = R.drawable.tasklist_expander_minus;
            expanderPressed = R.drawable.tasklist_expander_minus_pressed;
        }

        expander.setImageResource(expanderNormal);
        expander.setId(expanderViewId);
        expander.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                // The stored value is read back, so the new state is its negation.
                boolean collapsed = !prefs.isCollapsedGoalCategory(categoryName);

                DateTimeUtils.logMessage("___ON TOUCH EXPANDER category " + categoryName);
                DateTimeUtils.logMessage("___ON TOUCH EXPANDER cfg.isGoalCategoryCollapsed(category) "
                        + prefs.isCollapsedGoalCategory(categoryName));

                DateTimeUtils.logMessage("ON TOUCH EXPANDER " + collapsed);

                updateCategoryExpander(categoryName, categoryTitleBar, collapsed, -1);
            }
        }, null, expanderNormal, expanderPressed, TouchFeedbackListener.defaultSlop));

        categoryTitleBar.addView(expander);

        if (categoryCount == 1 || categoryCount == 0) {
            expander.setVisibility(View.GONE);
        }
        final TextView categoryTitle = new TextView(this);
        categoryTitle.setText(categoryName);
        categoryTitle.setGravity(Gravity.CENTER_VERTICAL);
        categoryTitle.setTypeface(ViewUtils.getRobotoMedium(myGoals.this));
        float fontSize = 14;
        if (isCompactLayout) {
            fontSize = 20;
        }

        categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        categoryTitle.setTextColor(getTextColor());
        categoryTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        categoryTitle.setPadding(gutter, 0, gutter, 0);
        categoryTitle.setLayoutParams(new LinearLayout.LayoutParams(categoryWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT, 6));

        categoryTitleBar.addView(categoryTitle);

        bindCategoryHeader(categoryTitle, categoryName);

        if (!sortMode.equals("Category")) {
            String str = "";
            if (sortMode.equals("Deadline")) {
                str = getString(R.string.SortedByDeadline);
            } else if (sortMode.equals("Title")) {
                str = getString(R.string.SortedByTitle);
            } else if (sortMode.equals("CreationDate")) {
                str = getString(R.string.SortedByDate);
            }

            categoryTitle.setText(str);
        }

        return categoryTitleBar;
    }

    /**
     * Asks for a task title, creates the task linked to the goal and rebuilds; empty input keeps
     * the dialog open.
     */
    public void addTaskDialog(final String goalRowId, final String goalTitle) {

        final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
        dialog.showDialog(getString(R.string.AddTaskForGoal), goalTitle, new Callback() {

            @Override
            public void onResult(Object arg) {
                String resultText = (String) arg;
                if (DateTimeUtils.isNotEmpty(resultText)) {

                    String taskTitle = resultText;
                    createTask(taskTitle, goalRowId, goalTitle);
                    refreshGoalList();
                    dialog.dismiss();
                }
            }
        }, null);
        dialog.show();

    }

    /**
     * Creates a task linked to the goal's row id and title, keeps its id in lastTaskRowId,
     * confirms with a toast and pushes it.
     */
    public String createTask(String taskText, String parentId, String parentText) {

        lastTaskRowId = Long.toString(database.createTask(taskText, "", "mygoals", "newTask", 1,
                parentText, parentId, "x", "", "", "", nowDateTime, false));
        Toast.makeText(this, getString(R.string.TaskAdded) + " " + taskText, Toast.LENGTH_SHORT).show();
        cloudSync.pushCloudChange(lastTaskRowId, SyncTable.TASKS);
        return lastTaskRowId;
    }

    /**
     * Inserts the goal at rank 1 with parent 0, which findParentLayout puts straight into its
     * category, pushes it and returns the new row id.
     */
    public long createGoal(String goalTitle, String categoryName) {
        long rowId = database.insertGoal(goalTitle, "", "myGoals", categoryName, 0, 1, 0);
        cloudSync.pushCloudChange(Long.toString(rowId), SyncTable.GOALS);
        return rowId;
    }

    public int getTextColor() {
        return Settings.getTaskTextColor();
    }

    /**
     * Saves the goal on an Enter key-down or the IME Done action. The key listener returns true so
     * the Enter is consumed; the action listener returns false.
     */
    public void setupEditor(EditText ed, final String strCategory) {
        ed.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ed.setSingleLine(true);
        ed.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveNewGoal(v, strCategory);
                    return true;
                }
                return false;
            }
        });
        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveNewGoal(v, strCategory);
                }
                return false;
            }
        });
    }

    /**
     * One pass of the level-by-level load: for each goal in parentGoals, reads its children, keeps
     * those with status "newGoal", adds their rows and returns them for the next pass. Values pass
     * through nullToEmpty before use. An empty input gives an empty list without any query.
     */
    private List<Goal> loadChildGoals(List<Goal> parentGoals, String categoryName, LinearLayout categoryLayout) {
        List<Goal> goals = new ArrayList<Goal>();

        if (parentGoals.size() > 0) {

            for (Goal parentGoal : parentGoals) {
                String rowId = parentGoal.id;
                Cursor children = database.getGoalsByParent(rowId);

                while (!(children.isAfterLast())) {
                    String currentStatus = children.getString(children.getColumnIndex("status"));
                    if (currentStatus.equals("newGoal")) {
                        Goal goal = new Goal();
                        goal.title = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("title")));

                        goal.id = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("_id")));
                        goal.parent = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("parent")));
                        goal.rank = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("rank")));
                        goal.deadline = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("deadline")));
                        goal.priority = DateTimeUtils.nullToEmpty(children.getString(children.getColumnIndex("priority")));

                        goals.add(goal);
                        addGoalRow(goal, categoryLayout, categoryName, false);
                    }
                    children.moveToNext();
                }
                children.close();
            }

        }
        return goals;
    }

    /**
     * Attaches the goal's holder and row under the layout findParentLayout picks; when it finds
     * none the goal gets no row.
     */
    public void addGoalRow(Goal goal, LinearLayout categoryLayout, String categoryName, boolean collapsed) {

        LinearLayout parentLayout = findParentLayout(goal, categoryLayout);

        if (parentLayout != null) {
            LinearLayout outerLayout = createOuterLayout(goal);
            LinearLayout goalRow = createGoalRow(goal, categoryName, collapsed);
            outerLayout.addView(goalRow);
            parentLayout.addView(outerLayout);
        }
    }

    /**
     * The new-list button adds a category only, without creating a goal.
     */
    public void setupNewListButton() {
        newListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCategory(false, null);
            }
        });
    }

    /**
     * Chooses the listener from the button's state tag: "New" and "NewBasal" open an editor row
     * for a sub-goal, "Add" saves the typed goal. Above rank 4, while cloudSync gates goal levels,
     * its message is shown instead. A state other than these leaves the button without a click
     * listener.
     */
    public void bindButtonClick(View buttonView, final String categoryName, final LinearLayout entryLayout,
                                final int rank) {
        String state = (String) buttonView.getTag(R.id.viewTagState);
        if (state.equals("New")) {
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rank > 4 && cloudSync.shouldMonetize(FeatureFlag.GOAL_LEVELS)) {
                        cloudSync.showMessageIf(myGoals.this, false, 0);
                    } else {
                        addSubGoalRow(v, false, categoryName, entryLayout);
                    }
                }
            });
        } else if (state.equals("NewBasal")) {
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rank > 4 && cloudSync.shouldMonetize(FeatureFlag.GOAL_LEVELS)) {
                        cloudSync.showMessageIf(myGoals.this, false, 0);
                    } else {
                        addSubGoalRow(v, false, categoryName, entryLayout);
                    }
                }
            });
        } else if (state.equals("Add")) {

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rank > 4 && cloudSync.shouldMonetize(FeatureFlag.GOAL_LEVELS)) {
                        cloudSync.showMessageIf(myGoals.this, false, 0);
                    } else {

                        saveNewGoal(v, categoryName);
                    }
                }
            });
        }
    }

    /**
     * Finds the menu, closes it without animation and binds each entry. Settings and sync close
     * the menu after acting; more, sort and exit leave it as it is.
     */
    public void setupMainMenu() {
        sideMenu = (LinearLayout) findViewById(R.id.llMainMenu);
        sideMenu.setBackgroundResource(Settings.getMenuBackground());

        closeSideMenu(false);

        View settingsButton = sideMenu.findViewById(R.id.llSettings);
        View moreButton = sideMenu.findViewById(R.id.llMore);
        View syncButton = sideMenu.findViewById(R.id.llSync);
        View exitButton = sideMenu.findViewById(R.id.llExit);
        View sortButton = sideMenu.findViewById(R.id.llSort);

        settingsButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                openSettings();
                closeSideMenu(false);
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        moreButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                openMore();
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        syncButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                cloudSync.startSyncFromPicker(SyncType.All);
                closeSideMenu(false);
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        sortButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                showSortDialog();
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        exitButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object arg) {
                cloudSync.exitToHomeScreen();
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Back closes, in this order, the open adder, its search or the side menu, and leaves the
     * screen only when none is open.
     */
    @Override
    public void onBackPressed() {
        if (adder.isOpen) {
            adder.closeAdder(false, true);
        } else if (adder.searchVisible) {
            adder.closeAdder(false, false);
        } else if (sideMenuOpen) {
            closeSideMenu(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets orientation and the density-based sizes, reads the intent, schedules the appointment
     * cleanup and sets the layout; the list itself is first built in onResume. sortMode is read
     * here so that first load uses the stored sort.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(prefs.getOrientationCode());
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density2 = metrics.density;
        screenHelper = new DeviceUtils(this);

        // Each size comes from density and a fixed base value, from 1 for paddingTiny up to 30 for
        // categoryWidth.
        paddingTiny = ViewUtils.scaleByDensity(density, 1);
        paddingSmall = ViewUtils.scaleByDensity(density, 2);
        paddingMedium = ViewUtils.scaleByDensity(density, 3);
        paddingNormal = ViewUtils.scaleByDensity(density, 5);
        badgePadding = ViewUtils.scaleByDensity(density, 6);
        gutter = ViewUtils.scaleByDensity(density, 10);
        marginLarge = ViewUtils.scaleByDensity(density, 15);
        marginXLarge = ViewUtils.scaleByDensity(density, 20);
        iconWidth = ViewUtils.scaleByDensity(density, 25);
        categoryWidth = ViewUtils.scaleByDensity(density, 30);

        savedScrollY = 0;

        readIntentExtras();
        checkSyncOnStart();

        setContentView(R.layout.mygoals);

        sortMode = prefs.getSortGoalsBy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Pushes the goals table on each stop, before the inherited handling.
     */
    @Override
    public void onStop() {
        cloudSync.pushCloudTable(SyncTable.GOALS);
        super.onStop();
    }

    @Override
    public void refreshAfter(String strGoalRowId) {

    }

    @Override
    public void setAdderOpen(boolean goTasks, boolean goAppointments) {

    }

    /**
     * Closes the menu at once when the search opens.
     */
    @Override
    public void onSearchOpened() {
        sideMenuOpen = false;
        updateSideMenu(false);
    }

    /**
     * Runs on the LoadGoalsTask worker; Category mode builds one group per category, every other
     * mode one combined group.
     */
    public void loadGoalsByMode(boolean animate) {
        if (sortMode.equals("Category")) {
            addCategoryViews(animate);
        } else {
            addProjectView(animate);
        }
    }
}
