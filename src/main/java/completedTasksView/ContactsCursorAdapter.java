package completedTasksView;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/** Binds device contacts (display name) into the contact picker's check-box rows. */
public class ContactsCursorAdapter extends SimpleCursorAdapter {

    public ContactsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }
}
