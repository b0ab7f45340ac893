/*
 * Holds one label: its text, key and name, plus its position, left offset, size and view. Equality
 * and hashCode depend only on the key, so two labels with the same key act as the same entry in
 * sets and maps.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

import app.util.DateTimeUtils;

class PlanFutureLabel {
    public int index;
    String label;
    String key;
    String name;

    int position;

    private int leftOffset = 0;

    private int width = 0;
    private int height = 0;

    private View view;

    /**
     * The label text passes through DateTimeUtils.nullToEmpty, while name and key are stored as
     * given.
     */
    public PlanFutureLabel(String label, String key, String name) {

        this.label = DateTimeUtils.nullToEmpty(label);
        this.name = name;
        this.key = key;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public View getView() {
        return view;
    }

    public int getOffset() {
        return leftOffset;
    }

    public void setOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    /**
     * Position is written to both position and index, so the two stay equal when set through this
     * method.
     */
    public void setPosition(int position) {
        this.position = position;
        this.index = position;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Compares keys only. The compared label's key must be non-null.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof PlanFutureLabel))
            return false;
        else
            return ((PlanFutureLabel) obj).key.equals(this.key);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, matching equals' use of the key.
        return key == null ? 0 : key.hashCode();
    }
}
