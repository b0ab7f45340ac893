/*
 * Cursor adapter that lets a drag-sort list reorder and remove rows on screen without touching the
 * cursor, by translating each list position to a cursor position. positionMap holds only the
 * positions that differ from identity, and every lookup falls back to the position itself.
 * removedIds holds cursor positions hidden by remove, and getCount subtracts their number. Both
 * are cleared whenever the cursor is changed or swapped, so a new cursor shows in its own order.
 */
package com.selnevik.egoTimer.DragSortListView;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

    /**
     * Holds cursor positions taken through positionMap, not row ids from the cursor; remove never
     * adds the same one twice.
     */
    private ArrayList<Integer> removedIds = new ArrayList<>();

    public DragSortCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void onDrag(int from, int to) {

    }

    @Override
    public void changeCursor(Cursor cursor) {
        // After super.changeCursor both maps are reset, so every position starts again as identity.
        super.changeCursor(cursor);

        this.clearMappings();
    }

    private SparseIntArray positionMap = new SparseIntArray();

    /**
     * Entries that map a position to itself are dropped because a missing key already yields its
     * own position. They are collected first and deleted afterwards, because deleting while
     * iterating by index would shift the later entries.
     */
    private void pruneIdentityMappings() {
        ArrayList<Integer> pruneList = new ArrayList<>();
        int size = positionMap.size();
        for (int i = 0; i < size; i++) {
            if (positionMap.keyAt(i) == positionMap.valueAt(i)) {
                pruneList.add(positionMap.keyAt(i));
            }
        }

        size = pruneList.size();
        for (int i = 0; i < size; i++) {
            positionMap.delete(pruneList.get(i));
        }
    }

    private void clearMappings() {
        positionMap.clear();
        removedIds.clear();
    }

    @Override
    public void moveItem(int from, int to) {

        // A move onto the same position changes nothing and triggers no redraw.
        if (from != to) {
            // Example with an empty map, moving 1 to 3: origFrom is 1, positions 1 and 2 take
            // cursor rows 2 and 3, and position 3 takes row 1, giving {1:2, 2:3, 3:1}.
            int origFrom = positionMap.get(from, from);
            if (from > to) {
                for (int i = from; i > to; i--) {
                    positionMap.put(i, positionMap.get(i - 1, i - 1));
                }
            } else {
                for (int i = from; i < to; i++) {
                    positionMap.put(i, positionMap.get(i + 1, i + 1));
                }
            }
            positionMap.put(to, origFrom);

            pruneIdentityMappings();

            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return super.getCount() - removedIds.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {

        return super.getDropDownView(positionMap.get(position, position),
                convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(positionMap.get(position, position));
    }

    @Override
    public long getItemId(int position) {

        return super.getItemId(positionMap.get(position, position));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(positionMap.get(position, position), convertView,
                parent);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor tmp = super.swapCursor(cursor);

        this.clearMappings();

        return tmp;
    }

    public int getMappedPosition(int position) {
        return positionMap.get(position, position);
    }

    @Override
    public void remove(int position) {

        // The position is resolved through the map first, so the cursor row hidden is the one
        // currently shown there after any moves.
        int id = positionMap.get(position, position);

        if (!removedIds.contains(id)) {
            removedIds.add(id);
        }

        // getCount already excludes the entry just added, so the shift ends at the new last
        // position, and the key sz, one past the end, is deleted. Example: 5 cursor rows, empty
        // map, remove 1: removedIds is {1}, sz is 4, positions 1..3 map to 2..4, and key 4 is
        // deleted.
        int sz = this.getCount();

        for (int i = position; i < sz; i++) {
            positionMap.put(i, positionMap.get(i + 1, i + 1));
        }
        positionMap.delete(sz);



        this.pruneIdentityMappings();

        notifyDataSetChanged();

    }


}
