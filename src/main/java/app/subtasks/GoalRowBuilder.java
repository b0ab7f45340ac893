/*
 * Builds an indented, tappable view for each goal in the tree under one root goal. loadRoot walks
 * that tree depth-first through getGoalsByParent and does not draw anything itself: it passes each
 * live goal, with its depth, to the rowAdder callback's onRowsPublished. addGoalRow is the drawing
 * step: it adds a row to the container, records it in rows, and reports taps through onRowClick
 * with the goal id. The constructor fixes the padding values from density and clears the
 * container, so every builder starts with an empty list.
 */
package app.subtasks;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callbacks.ViewCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a visual list of goals in a hierarchy.
 */
public class GoalRowBuilder {

    /**
     * Counts the goals that loadChildren has passed to rowAdder, not the rows addGoalRow has
     * drawn; clearContainer resets it to zero.
     */
    int rowCount = 0;

    Activity activity;
    String rootTaskId;
    ViewGroup container;
    EgoTimerDatabase database;
    AppController listener;
    ViewCallback rowAdder;
    Callback onItemSelected;
    Callback onRowClick;

    boolean loaded;

    /**
     * Holds the outer view of each row addGoalRow drew, in drawing order; it is replaced with an
     * empty list whenever the container is cleared, so it never keeps views that were removed.
     */
    List<ViewGroup> rows;

    /**
     * Static and given to every title TextView, so within a single row the title can be found by
     * id, but the id does not tell rows apart.
     */
    static int titleTextId = 192;
    float density;

    int textPadding;       // left padding for text labels
    int indentStep;        // indentation per level
    int iconPadding;


    /**
     * addGoalRow reads this as it builds each row, so setTextColor affects only rows drawn after
     * the call.
     */
    int textColor = Color.WHITE;

    public GoalRowBuilder(
            ViewGroup container,
            String rootTaskId,
            EgoTimerDatabase database,
            Activity activity,
            AppController listener,
            float density,
            Callback onItemSelected,
            ViewCallback rowAdder,
            Callback onRowClick
    ) {
        this.container = container;
        this.rootTaskId = rootTaskId;
        this.loaded = false;
        this.database = database;
        this.activity = activity;
        this.listener = listener;
        this.density = density;
        this.textPadding = ViewUtils.scaleByDensity(density, 5);
        this.indentStep = ViewUtils.scaleByDensity(density, 10);
        this.iconPadding = ViewUtils.scaleByDensity(density, 15);
        this.onItemSelected = onItemSelected;
        this.rowAdder = rowAdder;
        this.onRowClick = onRowClick;

        clearContainer();
    }

    private void clearContainer() {
        container.removeAllViews();
        rows = new ArrayList<>();
        rowCount = 0;
    }

    /**
     * The outer vertical layout is padded left by indentStep per level, e.g. depth 3 gives 3 ×
     * indentStep, which is three times 10 scaled by density; it holds one horizontal line with the
     * icon and the title.
     */
    public void addGoalRow(String title, String status, String priority, String goalId, int depth) {
        // Container with indentation
        LinearLayout indentContainer = new LinearLayout(activity);
        indentContainer.setOrientation(LinearLayout.VERTICAL);
        indentContainer.setPadding(indentStep * depth, 0, 0, 0);

        // Horizontal row: icon + title
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height to fit.
        indentContainer.addView(ll, new LinearLayout.LayoutParams(-1, -2));

        final ImageView icon = new ImageView(activity);
        boolean isSmallLayout = Settings.isSmallLayout();
        // priority and status must be non-null because equals is called on them; only "3" counts
        // as high, and any other value gets the plain icon.
        boolean isPriorityHigh = priority.equals("3");

        // The small-layout setting picks the icon set: subgoal red/white when it is on,
        // orange/grey goal icons when it is off.
        int drawableRes = isSmallLayout
                ? (isPriorityHigh ? R.drawable.subgoal_icon_red : R.drawable.subgoal_icon_white)
                : (isPriorityHigh ? R.drawable.icon_goal_small_orange : R.drawable.icon_goal_small_grey);

        icon.setImageResource(drawableRes);
        ll.addView(icon);

        final TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textView.setTextColor(textColor);
        textView.setPadding(textPadding, 0, 0, 0);
        textView.setText(title);
        textView.setId(titleTextId);
        ll.addView(textView);

        // Four count queries are scoped to "goals" for each row, and they run on whatever thread
        // calls addGoalRow.
        int notesCount = database.countNotes(goalId, "goals");
        int contactsCount = database.countContacts(goalId, "goals");
        int attachmentsCount = database.countAttachments(goalId, "goals");
        int locationsCount = database.countLocations(goalId, "goals");

        boolean hasExtras = notesCount > 0 || contactsCount > 0 || attachmentsCount > 0 || locationsCount > 0;
        if (hasExtras) {
            // Three spaces go before the title and the span covers characters 0 and 1, so e.g.
            // "Run" becomes "   Run", with the attachment icon drawn over the first two spaces and
            // the third left as a gap.
            String prefixedTitle = "   " + title;
            SpannableString spannable = new SpannableString(prefixedTitle);

            // Add attachment icon as span
            spannable.setSpan(
                    new ImageSpan(activity, R.drawable.icon_attachment, 1),
                    0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
            textView.setText(spannable);
        } else {
            textView.setText(title);
        }

        // Status adjustments
        if (status.equals("completed")) {
            textView.setPaintFlags(textView.getPaintFlags() | 16); // strike-through
            icon.setVisibility(View.GONE);
        } else if (status.equals("inactive")) {
            textView.setTextColor(Color.LTGRAY);
        }

        // Add to container
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        container.addView(indentContainer, lp);
        AnimationUtils2.fadeInVisible(indentContainer, 300);

        // Track row
        rows.add(indentContainer);

        // Click behavior
        indentContainer.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object value) {
                if (onRowClick != null) {
                    onRowClick.invoke(goalId);
                }
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Starting at depth 1 makes the root's direct children appear at depth 2, already indented two
     * steps; the Void return lets this serve as a background task's result.
     */
    public Void loadRoot() {
        return loadChildren(rootTaskId, 1, 1);
    }

    /**
     * Reports goals in pre-order, each goal before its children, so rows arrive in display order.
     * Rows are added only while nextRecursion < 20; from loadRoot's (1, 1) that gives depths 2
     * through 19, and deeper goals are dropped along with their subtrees.
     */
    public Void loadChildren(String parentId, int hierarchyDepth, int recursionCount) {
        int nextDepth = hierarchyDepth + 1;
        int nextRecursion = recursionCount + 1;

        Cursor cursor = database.getGoalsByParent(parentId);
        // The loop reads before making any move, so getGoalsByParent has to return the cursor
        // already on its first row; a null cursor adds nothing.
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                String goalId = cursor.getString(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String priority = cursor.getString(cursor.getColumnIndex("priority"));

                // A goal with a null or "deleted" status is skipped together with its whole
                // subtree, because the recursive call sits inside this branch.
                if (status != null && !status.equals("deleted") && nextRecursion < 20) {
                    rowCount++;
                    rowAdder.onRowsPublished(title, status, priority, goalId, nextDepth);
                    // Recursing before moveToNext puts a goal's children directly after it; each
                    // level keeps its own cursor open until its children are done.
                    loadChildren(goalId, nextDepth, nextRecursion);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Affects only rows drawn after this call.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }
}
