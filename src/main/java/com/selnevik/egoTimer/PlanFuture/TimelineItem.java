/*
 * Pairs one YearRange with the View that shows it, along with its index, total, height, count,
 * position and a selection flag, all exposed through getters and setters.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

public class TimelineItem {

    private int height;
    private int index;
    private int count = 0;
    private int position;
    private int offset = 0;
    private View view;
    private int total;
    private YearRange yearRange;
    private boolean selected = false;

    public TimelineItem(YearRange yearRange, View view, int index, int total, int height, int centerIndex) {
        this.yearRange = yearRange;
        this.view = view;
        this.index = index;
        this.total = total;
        this.height = height;
        // count starts equal to index and position equal to centerIndex; both can be changed later
        // through their setters.
        setCount(index);
        setPosition(centerIndex);
    }

    public int getPosition() {
        return position;
    }

    public boolean isSelected() { return selected; }

    public int getIndex() { return index; }

    public int getCount() { return count; }

    public int getYearIndex() {
        return yearRange.getIndex();
    }

    public View getView() {
        return view;
    }

    public int getHeight() { return height; }

    public YearRange getYearRange() {
        return yearRange;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
