/*
 * Drives drag-and-drop reordering of goal rows inside a scroll view. The caller forwards drag
 * enter, move, exit, end and drop events to the public on* methods. Those methods track where the
 * pointer sits within the row under it and choose a drop position of before, on top or after.
 * While moving, the row's top or bottom quarter reveals a line indicator and the middle highlights
 * the row. On drop, the dragged goal's new parent, category, rank and sorting index are worked out
 * from the database, neighbour rows are renumbered, and on success the goals table is pushed to
 * cloud sync.
 */
package app.ui;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.model.Goal;
import app.util.DateTimeUtils;
import app.util.GoalRank;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.myGoals;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class DragSortListener {

	/**
	 * dragOffset accumulates vertical movement on each row exit and drives autoScrollStep;
	 * touchOffset is the coordinate passed to onDragEntered, and lastY is the last y from
	 * onDragMoved.
	 */
	int dragOffset, touchOffset, lastY, dragCount;
	ScrollView scrollView;
	/**
	 * Every view entered during the current drag; clearHighlights strips the background from all
	 * of them, so a highlight left on an earlier row is removed too. initDragState must create it
	 * before any event arrives, since clearHighlights iterates it.
	 */
	List<View> draggedViews;

	/**
	 * The indicator most recently looked up by showIndicator, kept so hideIndicator can make it
	 * invisible again.
	 */
	View dropIndicator;
    /**
     * The current drop zone, written by updateDropZone. handleDrop reads it, and applySortOrder
     * reads this field rather than any parameter.
     */
    DropPosition dropPosition;

	/**
	 * Guards that let updateDropZone redraw only when the pointer enters a different zone, not on
	 * every move event.
	 */
	boolean ontopHighlighted, beforeIndicatorShown, afterIndicatorShown;
	int highlightBackground;

	EgoTimerDatabase database;
	AppController settings;

    myGoals goalsScreen;
    boolean autoScroll;

    public DragSortListener(myGoals goalsScreen, ScrollView scrollView, EgoTimerDatabase database, AppController settings, boolean autoScroll) {

        highlightBackground = R.drawable.bg_shape_selector;
        dragOffset = touchOffset = lastY = dragCount = 0;
        dropPosition = DropPosition.ONTOP;
        ontopHighlighted = beforeIndicatorShown = afterIndicatorShown = false;
        this.autoScroll = false;

        this.scrollView = scrollView;
        this.database = database;
        this.settings = settings;
        this.goalsScreen = goalsScreen;
        this.autoScroll = autoScroll;
    }

	/**
	 * Where a drop lands relative to the target row: above it, onto it (which hands the target row
	 * to GoalRank.saveGoal), or below it.
	 */
	enum DropPosition {
		BEFORE, ONTOP, AFTER
	}

	/**
	 * Used when the target row has rank "1". Fetches that category's rank-1 goals with the dragged
	 * goal's status, descending for AFTER and ascending otherwise, so applySortOrder meets first
	 * the rows that must move away from the target.
	 */
	private Goal placeWithSortOrder(DropPosition dropPosition, String selectedRowId, String category, Goal dropItem) {
        Cursor cSubs = null;
        String orderBy;
        if (dropPosition == DropPosition.AFTER) {
            orderBy = "sortingString DESC";
        } else {
            orderBy = "sortingString ASC";
        }
        cSubs = database.getGoalsByCategoryRank(category, "1", dropItem.status, orderBy);

        return applySortOrder(cSubs, selectedRowId, dropItem);
    }

    private void resetIndicators() {
        beforeIndicatorShown = false;
        afterIndicatorShown = false;
        hideIndicator();
    }

    private void resetOffsets() {
        dragOffset = touchOffset = lastY = 0;
    }

    private void resetDragState() {
        clearHighlights();
        resetIndicators();
    }

    /**
     * setBackgroundResource(0) removes any background, not only the highlight.
     */
    private void clearHighlights() {
        ontopHighlighted = false;
        for (View v : draggedViews) {
            v.setBackgroundResource(0);
        }
    }

    private void highlightView(View v) {
        v.setBackgroundResource(highlightBackground);
        ontopHighlighted = true;
    }

    /**
     * Finds the row container and reveals its before or after line by the ids createIndicatorView
     * assigns. The shown flag is set only when the line exists, so a row without one is retried on
     * later moves.
     */
    private void showIndicator(View v, DropPosition dropPosition) {
        View parentView = findTaggedParent(v);

        if (parentView != null) {
            dropIndicator = null;
            if (dropPosition == DropPosition.AFTER) {
                dropIndicator = parentView.findViewById(2324);
            } else if (dropPosition == DropPosition.BEFORE) {
                dropIndicator = parentView.findViewById(2323);
            }

            if (dropIndicator != null) {
                dropIndicator.setVisibility(View.VISIBLE);
                if (dropPosition == DropPosition.AFTER) {
                    afterIndicatorShown = true;
                } else if (dropPosition == DropPosition.BEFORE) {
                    beforeIndicatorShown = true;
                }
            }
        }
    }

    /**
     * Runs on exit from a row. If the entry coordinate was in the row's lower half, dragOffset
     * drops by it; otherwise it grows by the last move y. For a 100 px row entered at 70 with
     * dragOffset 0, the offset becomes -70, and the next move scrolls up 30 px.
     */
    private void updateOffset(View v) {
        int height = v.getHeight();
        dragOffset = touchOffset > (height / 2) ? (dragOffset - touchOffset) : (dragOffset + lastY);
    }

    /**
     * A rank "1" target is top level: the goal takes rank 1 in the target's category with an empty
     * parent and is ordered among that category's rank-1 goals. Any other target makes the goal a
     * sibling under the target's parent, one rank deeper than that parent.
     */
    private Goal computeSortedTarget(Goal dropItem, String dropRowId, GoalRank goalRank) {
        String dropRowRank = database.getGoalRank(dropRowId);
        if (dropRowRank != null && dropRowRank.equals("1")) {
            String category = database.getGoalCategory(dropRowId);
            dropItem = placeAtTop(dropItem, category, goalRank);
            return placeWithSortOrder(dropPosition, dropRowId, category, dropItem);
        } else {
            String dropRowParent = database.getGoalParent(dropRowId);
            dropItem = placeAfterRow(dropItem, dropRowParent, goalRank);
            return placeWithSortOrderAlt(dropPosition, dropRowId, dropRowParent, dropItem);
        }
    }

    private Goal placeAtTop(Goal dropItem, String category, GoalRank goalRank) {
        dropItem.rank = "1";
        dropItem.category = category;
        dropItem.parent = "";
        return dropItem;
    }

    /**
     * The rank is the parent's rank plus one, e.g. "2" gives "3". goalRank.saveGoal receives the
     * parent id before the caller writes the goal.
     */
    private Goal placeAfterRow(Goal dropItem, String dropRowParent, GoalRank goalRank) {
        dropItem.parent = dropRowParent;
        dropItem.category = database.getGoalCategory(dropRowParent);
        dropItem.rank = shiftSortString(database.getGoalRank(dropRowParent), true);
        goalRank.saveGoal(dropRowParent);
        return dropItem;
    }

    /**
     * The drop succeeds exactly when database.updateGoal reports success for the computed
     * placement.
     */
    private boolean isDropAllowed(Goal dropItem) {
        return database.updateGoal(dropItem);
    }

    private void applyOnTop(GoalRank goalRank, String rowId) {
        goalRank.saveGoal(rowId);
    }

    /**
     * Loads the dragged goal from the database, so placement starts from its stored status.
     */
    private Goal newDropItem(String dropItemId) {
        Goal dropItem = new Goal();
        dropItem.loadFromCursor(dropItemId, this.database);
        return dropItem;
    }

    // Thin line shown above (id 2323) or below (id 2324) a row while dragging
    public static View createIndicatorView(Context ctx, boolean before) {
        // It starts invisible rather than gone, so it keeps its one-pixel slot, and showing it
        // later does not shift the row layout.
        View ind = new View(ctx);
        ind.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
        ind.setBackgroundResource(R.color.black);
        if (before) {
            ind.setId(2323);
        } else {
            ind.setId(2324);
        }
        ind.setVisibility(View.INVISIBLE);
        return ind;
    }

    /**
     * BEFORE always orders the goal beside the target. AFTER nests it under the target when goals
     * with the target as parent and the same status already exist; otherwise it also orders it
     * beside the target. Any other position returns the loaded goal unchanged.
     */
    private Goal computeDropPlacement(View v, String dropItemId, String dropRowId, DropPosition dropPosition, GoalRank goalRank) {
        Goal dropItem = newDropItem(dropItemId);
        if (dropPosition == DropPosition.BEFORE) {
            return computeSortedTarget(dropItem, dropRowId, goalRank);
        } else if (dropPosition == DropPosition.AFTER) {
            if (hasRowAtPosition(dropRowId, dropItem.status)) {
                return placeBelowRow(dropItem, dropRowId);
            }
            return computeSortedTarget(dropItem, dropRowId, goalRank);
        }
        return dropItem;
    }

    /**
     * An empty string here means no tagged ancestor was found, and handleDrop rejects the drop.
     */
    private String getDropRowId(View v) {
        View parentView = findTaggedParent(v);
        if (parentView != null) {
            return (String) parentView.getTag(R.id.viewTagOuterLL_ID);
        }
        return "";
    }

    /**
     * Checks the view itself and then up to nine ancestors, returning the first that carries a
     * viewTagClass tag, or null. When a parent is not a View the cast throws, and the catch ends
     * the search with null.
     */
    public static View findTaggedParent(View child) {
        int distanceToParent = 0;
        while (distanceToParent < 10) {
            distanceToParent++;
            if (child == null) {
                break;
            }
            try {
                String className = (String) child.getTag(R.id.viewTagClass);
                if (className != null) {
                    return child;
                }
                child = (View) child.getParent();
            } catch (Exception c) {
                c.printStackTrace();
                break;
            }
        }
        return null;
    }

    /**
     * The cursor is closed once counted, so only the count leaves this method.
     */
    private boolean hasRowAtPosition(String dropRowId, String status) {
        Cursor cSubs = database.getGoalsByParentAndStatus(dropRowId, status);
        int subCount = cSubs.getCount();
        cSubs.close();
        return (subCount > 0);
    }

    public void onDragEnded(View view, int action) {
        resetDragState();
    }

    /**
     * Clears the previous row's highlight and indicators before recording the newly entered row.
     */
    public void onDragEntered(View v, int x) {
        touchOffset = x;
        dragCount = 0;
        resetDragState();
        draggedViews.add(v);
    }

    public void onDragExited(View v, int x) {
        resetIndicators();
        updateOffset(v);
    }

    /**
     * Auto-scroll depends on the dragOffset built up by earlier row exits.
     */
    public void onDragMoved(View v, int y) {
        lastY = y;
        updateDropZone(v, y);
        if (autoScroll) autoScrollStep(v, y);
    }

    /**
     * Replaces the view list, so views from an earlier drag are no longer cleared by
     * clearHighlights.
     */
    public void initDragState() {
        draggedViews = new ArrayList<>();
        resetOffsets();
    }

    private void hideIndicator() {
        if (dropIndicator != null) {
            dropIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves a numeric string one step, e.g. "4" up gives "5" and down gives "3".
     */
    private String shiftSortString(String sortString, boolean up) {
        int i = DateTimeUtils.parseIntOrZero(sortString);
        if (up) {
            i++;
        } else {
            i--;
        }

        sortString = Integer.toString(i);
        return sortString;
    }

    /**
     * Makes the goal a child of the target, one rank deeper, with a sorting index one below the
     * value from getMinSortingString. For example, "3" gives "2", so the goal sorts first in
     * ascending order.
     */
    private Goal placeBelowRow(Goal dropItem, String dropRowId) {
        dropItem.parent = dropRowId;
        dropItem.category = database.getGoalCategory(dropRowId);
        dropItem.rank = database.getGoalRank(dropRowId);

        dropItem.rank = shiftSortString(dropItem.rank, true);

        String sortIndex = database.getMinSortingString(dropRowId);
        sortIndex = Integer.toString(DateTimeUtils.parseIntOrZero(sortIndex) - 1);

        dropItem.sortingString = sortIndex;
        return dropItem;
    }

    /**
     * Scrolls 30 px once the accumulated offset passes 50 in either direction, then zeroes it, so
     * each scroll needs fresh movement.
     */
    private void autoScrollStep(View v, int x) {
        if (dragOffset < -50) {
            scrollView.smoothScrollBy(0, -30);
            dragOffset = 0;
        }
        if (dragOffset > 50) {
            scrollView.smoothScrollBy(0, 30);
            dragOffset = 0;
        }
    }

    /**
     * Splits the row into quarters: top quarter BEFORE, bottom quarter AFTER, middle ONTOP. With
     * height 100, y 10 shows the before line, y 50 highlights and y 90 shows the after line. A y
     * of exactly 25 or 75 matches no branch and keeps the current zone. A zero height, as before
     * layout, falls back to 40.
     */
    private void updateDropZone(View v, int y) {
        int height = v.getHeight();
        if (height == 0) height = 40;

        int topZoneMax = (height / 4);
        int bottomZoneMin = height - topZoneMax;

        // Drop target
        if (y > topZoneMax && y < bottomZoneMin && !ontopHighlighted) {
            resetIndicators();
            dropPosition = DropPosition.ONTOP;
            highlightView(v);
        } else if (y < topZoneMax && !beforeIndicatorShown) {
            resetIndicators();
            clearHighlights();
            dropPosition = DropPosition.BEFORE;
            showIndicator(v, dropPosition);
        } else if (y > bottomZoneMin && !afterIndicatorShown) {
            resetIndicators();
            clearHighlights();
            dropPosition = DropPosition.AFTER;
            showIndicator(v, dropPosition);
        }
    }

    /**
     * The dragged goal's id travels as the text of the clip's first item, and dropping a goal on
     * its own row is ignored. ONTOP reports success without calling updateGoal; BEFORE and AFTER
     * succeed only when the update does.
     */
    private boolean handleDrop(View v, DragEvent event) {
        ClipData data = event.getClipData();
        if (data.getItemCount() > 0) {
            String dropItemId = (String) data.getItemAt(0).getText();
            String dropRowId = getDropRowId(v);
            if (DateTimeUtils.isNotEmpty(dropRowId) && DateTimeUtils.isNotEmpty(dropItemId) && v != null) {
                if (!dropRowId.equals(dropItemId)) {
                    GoalRank goalRank = new GoalRank(dropItemId, database, settings);
                    if (this.dropPosition == DropPosition.ONTOP) {
                        applyOnTop(goalRank, dropRowId);
                        return true;
                    } else {
                        Goal dropItem = computeDropPlacement(v, dropItemId, dropRowId, this.dropPosition, goalRank);
                        return isDropAllowed(dropItem);
                    }
                }
            }
        }
        return false;
    }

	public boolean onDrop(View v, DragEvent event) {
		// Visuals are cleared first, so they vanish whether or not the drop succeeds.
		resetDragState();
		if (handleDrop(v, event)) {
			settings.pushCloudTable(CloudSync.SyncTable.GOALS);
			return true;
		}
        return false;
	}

    // Shifts the neighbouring rows' sorting index and gives the dropped item the freed slot
    private Goal applySortOrder(Cursor subtaskCursor, String selectedRowId, Goal dropItem) {
        if (subtaskCursor != null) {
            subtaskCursor.moveToFirst();
            if (subtaskCursor.getCount() > 0) {

                String sortingString = database.getGoalSortingString(selectedRowId);
                int selectedSortingIndex = DateTimeUtils.parseIntOrZero(sortingString);
                // MIN_VALUE lets the first loop test pass for BEFORE before any row has been read.
                int checkingIndex = Integer.MIN_VALUE;
                String rowId, sortingIndex;
                while (true) {
                    // Each pass reads one row. A row on the far side of the target is shifted one
                    // step further away and the loop continues. The first row needing no shift
                    // falls through to place the dragged goal, as does the end of the cursor.
                    if (subtaskCursor.isAfterLast() == false && (this.dropPosition == DropPosition.AFTER || checkingIndex < selectedSortingIndex)) {
                        sortingIndex = subtaskCursor.getString(subtaskCursor.getColumnIndex("sortingString"));
                        rowId = subtaskCursor.getString(subtaskCursor.getColumnIndex("_id"));
                        checkingIndex = DateTimeUtils.parseIntOrZero(sortingIndex);
                        // BEFORE example with selected index 5 and rows 3, 4, 5: 3 becomes 2 and 4
                        // becomes 3, then row 5 stops the loop and the goal takes 4, the freed
                        // slot.
                        if (this.dropPosition == DropPosition.BEFORE && checkingIndex < selectedSortingIndex) {
                            checkingIndex--;
                            database.updateGoalSortingString(rowId, checkingIndex);
                            subtaskCursor.moveToNext();
                            continue;
                        }
                        // AFTER example with selected index 5 and rows 7, 6, 5: 7 becomes 8 and 6
                        // becomes 7, then row 5 stops the loop and the goal takes 6.
                        if (this.dropPosition == DropPosition.AFTER && checkingIndex > selectedSortingIndex) {
                            checkingIndex++;
                            database.updateGoalSortingString(rowId, checkingIndex);
                            subtaskCursor.moveToNext();
                            continue;
                        }
                    }
                    if (this.dropPosition == DropPosition.BEFORE) {
                        selectedSortingIndex--;
                    } else if (this.dropPosition == DropPosition.AFTER) {
                        selectedSortingIndex++;
                    } else {
                        // ONTOP leaves the goal's sorting string as loaded.
                        break;
                    }
                    sortingIndex = Integer.toString(selectedSortingIndex);
                    dropItem.sortingString = sortingIndex;
                    break;
                }
            }
            subtaskCursor.close();
        }
        return dropItem;
    }

	/**
	 * Same ordering as placeWithSortOrder, but over goals whose parent is the given id, which
	 * computeSortedTarget passes as the target's parent, filtered by the dragged goal's status.
	 */
	private Goal placeWithSortOrderAlt(DropPosition dropPosition, String selectedRowId, String category, Goal dropItem) {
        Cursor cSubs = null;
        String orderBy;
        if (dropPosition == DropPosition.AFTER) {
            orderBy = "sortingString DESC";
        } else {
            orderBy = "sortingString ASC";
        }

        cSubs = database.getOrderedGoalsByParentAndStatus(category, dropItem.status, orderBy);

        return applySortOrder(cSubs, selectedRowId, dropItem);
    }
}
