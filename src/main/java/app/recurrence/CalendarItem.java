package app.recurrence;

import android.view.View;
import android.view.ViewGroup;

/**
 * A calendar panel whose selected entry can be dragged or resized: the entry's view and values
 * as the drag controller reads them.
 */
public interface CalendarItem {

    /** The entry picked in the panel, the one that is dragged. */
    View getSelected();

    void setDraggedView(View view);

    void clearDraggedView();

    String getId();

    int getDurationMinutes();

    int getType();

    String getTitle();

    String getLocation();

    String getNotes();

    String getCalendarId();

    String getPriority();

    String getColorIndex();

    String getExtraOne();

    String getExtraTwo();

    ViewGroup getParentGroup();

    void refreshLayout();

    void redraw();
}
