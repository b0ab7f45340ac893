/*
 * Holds one plan item: its text fields, its layout state (span, bounds, heights, offsets, width)
 * and the views it is drawn in. Two static helpers query EgoTimerDatabase for goal spans that
 * cover the current moment. applyWidth, applyLayout and measureWidth look up planHourHolder inside
 * the row view, so setRowView must be called before them. Two entries count as equal when their
 * date, time text and title match.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

public class PlanFutureEntry {
    public String title;
    public String description;
    public String date;
    public String timeText;
    public String note;
    /**
     * New entries start with status "new".
     */
    public String status = "new";
    public String tag;
    int priority;
    public int width;
    public int sortIndex;
    int maxHeight;
    int minHeight;
    private int start;
    /**
     * Running maximum, raised only by updateMaxValue and reset to 0 by applyLayout.
     */
    private int maxValue = 0;
    private int depth;
    private int extent;
    public int weight;
    int indent;

    int sideWidth;

    private int top;
    private int bottom;
    private int groupId;
    private int offset;

    String startText;

    String endText;
    public int spanStart;
    public int spanEnd;
    View rowView;
    View labelView;
    View checkView;

    /**
     * Only the four text fields are set here. Numeric fields start at 0 and views at null until
     * their setters run.
     */
    public PlanFutureEntry(String title, String description, String date, String time) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.timeText = time;
    }

    /**
     * Looks up goal spans under currentPlanId that cover the current moment. It returns the _id
     * read from the cursor's current row if there is one, and an empty string otherwise. The
     * cursor is closed on both return paths.
     */
    public static String findPlanId(EgoTimerDatabase db, String currentPlanId) {
        String parentPlanId = "";
        // The same timestamp is passed as both range bounds, so the query asks what spans contain
        // this instant.
        String today = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        Cursor plans = db.getGoalSpansInRange(today, today, currentPlanId);
        if (plans.getCount() > 0) {
            String goalSpanId = plans.getString(plans.getColumnIndex("_id"));
            if (goalSpanId != null) {
                plans.close();
                return goalSpanId;
            }
        }

        plans.close();
        return parentPlanId;
    }

    /**
     * Walks every goal span covering the current moment and looks up each span's parent goal. It
     * returns true as soon as that goal's _id equals currentPlanId. Both cursors are closed before
     * either return.
     */
    public static boolean hasAnyChildWith(EgoTimerDatabase db, String currentPlanId) {
        String today = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        Cursor allGoal_span = db.getGoalSpansBetween(today, today);

        while (!allGoal_span.isAfterLast()) {
            String goalId = allGoal_span.getString(allGoal_span.getColumnIndex("parent"));

            Cursor cc = db.getGoalById(goalId);

            if (cc.getCount() > 0) {
                String thisPlanId = cc.getString(cc.getColumnIndex("_id"));
                if (thisPlanId != null) {

                    if (thisPlanId.equals(currentPlanId)) {
                        cc.close();
                        allGoal_span.close();
                        return true;
                    }

                }
            }

            // The per-span cursor is closed on every pass, so at most one of them is open at a
            // time.
            cc.close();

            allGoal_span.moveToNext();

        }

        allGoal_span.close();

        return false;
    }

    /**
     * Sets the holder view's layout width and requests a new layout pass. The width field is left
     * unchanged; measureWidth reads the value back into it.
     */
    private void applyWidth(int width) {
        View allContent = getRowView().findViewById(R.id.planHourHolder);
        ViewGroup.LayoutParams lp = allContent.getLayoutParams();
        lp.width = width;
        allContent.requestLayout();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setRowView(View rowView) {
        this.rowView = rowView;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSpan(int start, int end) {
        this.spanStart = start;
        this.spanEnd = end;
    }

    public void setRange(String start, String end) {
        this.startText = start;
        this.endText = end;
    }

    public void setLabelView(View labelView) {
        this.labelView = labelView;
    }

    public void setCheckView(View checkView) {
        this.checkView = checkView;
    }

    public void setSideWidth(int sideWidth) {
        this.sideWidth = sideWidth;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setIndent(int offset) {
        this.indent = offset;
    }

    /**
     * Zero or negative heights are ignored, keeping the previous value. setMinHeight follows the
     * same rule.
     */
    public void setMaxHeight(int height) {
        if (height > 0)
            this.maxHeight = height;
    }

    public void setMinHeight(int height) {
        if (height > 0)
            this.minHeight = height;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Applies the width to the row, stores the group, then recomputes maxValue as the largest of
     * groupId, sideWidth and priority, with a floor of 0. For example, group 2, side width 40 and
     * priority 5 give 40, and all-negative inputs leave 0.
     */
    public void applyLayout(int groupId, int width) {
        applyWidth(width);

        this.groupId = groupId;

        maxValue = 0;

        updateMaxValue(groupId);
        updateMaxValue(this.sideWidth);
        updateMaxValue(this.priority);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getWidth() {
        return width;
    }

    public int getStart() {
        return start;
    }

    public int getExtent() {
        return extent;
    }

    public int getWeight() {
        return weight;
    }

    public int getDepth() {
        return depth;
    }

    public View getRowView() {
        return this.rowView;
    }

    public View getLabelView() {
        return this.labelView;
    }

    public View getCheckView() {
        return this.checkView;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Only date, timeText and title are compared, so entries differing in layout or status still
     * match. This expects those three fields to be non-null on the compared entry.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof PlanFutureEntry))
            return false;

        PlanFutureEntry entry = (PlanFutureEntry) obj;

        if (entry.date.equals(this.date) && entry.timeText.equals(this.timeText)
                && entry.title.equals(this.title)) return true;
        else
            return false;
    }

    /**
     * The extent is derived as start + width. For example, start 10 and width 30 give extent 40.
     * The width argument is not stored in the width field.
     */
    public void setBounds(int start, int groupId, int depth, int width) {
        this.start = start;

        this.depth = depth;
        this.groupId = groupId;
        this.setExtent(start + width);
    }

    public void setTimeText(String time) {
        this.timeText = time;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setExtent(int extent) {
        this.extent = extent;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Only ever raises maxValue, never lowers it.
     */
    public void updateMaxValue(int value) {
        if (value > this.maxValue) this.maxValue = value;
    }

    /**
     * Copies the holder's layout-param width into width. This can be a negative Android constant
     * such as MATCH_PARENT (-1) if the layout uses one.
     */
    public void measureWidth() {
        View allContent = getRowView().findViewById(R.id.planHourHolder);
        this.width = allContent.getLayoutParams().width;
    }
}
