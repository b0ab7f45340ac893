package com.selnevik.egoTimer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Binds task rows like SimpleCursorAdapter and tags each row view with the task's _id, which the
 * list screens read back with getViewTag.
 */
public class TaskCursorAdapter extends SimpleCursorAdapter {

    public TaskCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        view.setTag(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
    }
}
