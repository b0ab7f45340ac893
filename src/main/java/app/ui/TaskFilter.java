/*
 * Holds the task list's display state (list mode, filter text, sort field, selection, paging and
 * click mode) and copies a subset of it to and from AppSettings. The constructor calls
 * resetDefaults, so settings must be non-null before any other call. setMode and loadFromSettings
 * both recompute selectAllEnabled from the mode, while assigning the public mode field directly
 * skips that step. updateListType then derives listType and sortingKey from the current mode.
 * saveToSettings writes mode.toString() and loadFromSettings reads it back with ListMode.valueOf,
 * which round-trips because the enum does not override toString.
 */
package app.ui;

import android.view.View;

import app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class TaskFilter {
	AppSettings settings;
    ViewState viewState;
	
	enum ClickMode {
		LongClick,
		Handle,
		Off
	}
	
	public enum ListMode {
		Today,
		Postponed,
		AllOpen,
		Inactive,
		InactiveForFilter,
		All,
		Completed,
		Assigned
	}
	
	public String filterText = "";
	public String sortField = "";
	public boolean hideCompleted = false;
	public String sortingKey = "";
	public String listType = "includeLater";
	public ListMode mode = ListMode.Today;
	public long timestamp;
	public ArrayList<String> selectedIds;
	public int selectedIndex = -1;
	public List<View> views; 
	public List<Integer> positions;
	public int startIndex = 0;
	public int count = 0;
	public boolean showHidden = false;
	public boolean autoRefresh = false;
	public boolean confirmed = false;
	public boolean reminderEnabled = false;
	public int pageSize = 15;
	public String resetAction = "reset";
	public ClickMode clickMode = ClickMode.LongClick;
	String limit = "10000";
	boolean autoSave = true;
	public boolean selectAllEnabled = false;
	public boolean dirty = false;

	
	/**
	 * Matches the name against six of the eight modes, so "Inactive", "InactiveForFilter" and any
	 * unknown text all yield Today. A null argument throws because equals is called on it.
	 */
	public static ListMode parseMode(String strListMode) {
		if (strListMode.equals(ListMode.AllOpen.toString())) {
			return ListMode.AllOpen;
		} else if (strListMode.equals(ListMode.Postponed.toString())) {
			return ListMode.Postponed;
		} else if (strListMode.equals(ListMode.Today.toString())) {
			return ListMode.Today;
		} else if (strListMode.equals(ListMode.All.toString())) {
			return ListMode.All;
		} else if (strListMode.equals(ListMode.Completed.toString())) {
			return ListMode.Completed;
		} else if (strListMode.equals(ListMode.Assigned.toString())) {
			return ListMode.Assigned;
		} else {
			return ListMode.Today;
		}
	}

	public TaskFilter(AppSettings settings, ViewState viewState) {
		this.settings = settings;
        this.viewState = viewState;
		resetDefaults();
	}
	
	/**
	 * Replaces the three selection lists with new empty ones, dropping any earlier selection, and
	 * takes autoSave from the calendar-provider setting. hideCompleted, listType and sortingKey
	 * are left as they are.
	 */
	private void resetDefaults() {
		mode = ListMode.Today;
		filterText = "";
		sortField = "";
		
		limit = "10000";

		selectedIds = new ArrayList<>();
		views = new ArrayList<>();
		positions = new ArrayList<>();

		autoSave = settings.isUseCalendarProvider();
	}
	
	public boolean getHideCompleted() {
		return hideCompleted;
	}
	
	public boolean isIncludeLater() {
		return listType.equals("includeLater");
	}

		
	public boolean containsId(String strId) {
		if (selectedIds.contains(strId)) {
			return true;
		}
		return false;
	}

    /** True while the list is being reloaded. */
    public boolean isBusy() {
        return dirty;
    }

    /**
     * A null viewState counts as not open.
     */
    public boolean isFilterActive() {
        if (viewState != null) {
            return viewState.isOpen();
        }
        return false;
    }


	public boolean isHandleMode() {
		return clickMode == ClickMode.Handle;
	}

	public boolean isLongClickMode() {
		return clickMode == ClickMode.LongClick;
	}
	
	public boolean isAllMode() {
		return mode == ListMode.All;
	}
	
	public boolean isAllOpenMode() {
		return mode == ListMode.AllOpen;
	}
	
	public boolean isAssignedMode() {
		return mode == ListMode.Assigned;
	}
	
	public boolean isCompletedMode() {
		return mode == ListMode.Completed;
	}
	
	public boolean isInactiveMode() {
		return mode == ListMode.Inactive;
	}
	
	public boolean isInactiveForFilterMode() {
		return mode == ListMode.InactiveForFilter;
	}

	public boolean isPostponedMode() {
		return mode == ListMode.Postponed;
	}
	
	public boolean isAllOrCompleted() {
		if (mode == ListMode.All || mode == ListMode.Completed) {
			return true;
		}
		return false;
	}
	
	public boolean isTodayMode() {
		return mode == ListMode.Today;
	}

	/**
	 * Only these five values are persisted; the selection, paging and click mode stay in memory.
	 */
	public void saveToSettings() {
		settings.setTasklistStrFiltering(listType);
		settings.setTasklistState(mode.toString());
		settings.setTasklistFilterCategoryOn(hideCompleted);
		settings.setTasklistFilterCategory(filterText);
		settings.setTasklistFilterAssgoalId(sortField);
	}
	
	/**
	 * Select-all is switched on only for All and Completed, the same rule loadFromSettings
	 * applies.
	 */
	public void setMode(ListMode mode) {
		this.mode = mode;
		if (mode == ListMode.All || mode == ListMode.Completed) {
			selectAllEnabled = true;
		} else {
			selectAllEnabled = false;
		}
	}
	
	/**
	 * Unlike parseMode, this recognises Inactive, but an unknown name or "InactiveForFilter"
	 * leaves mode and selectAllEnabled unchanged rather than falling back to Today.
	 */
	public void setModeByName(String listModeStr) {
		ListMode listMode = null;
		if (listModeStr.equals(ListMode.Today.toString())) {
			listMode = ListMode.Today;
		} else if (listModeStr.equals(ListMode.Postponed.toString())) {
			listMode = ListMode.Postponed;
		} else if (listModeStr.equals(ListMode.AllOpen.toString())) {
			listMode = ListMode.AllOpen;			
		} else if (listModeStr.equals(ListMode.Inactive.toString())) {
			listMode = ListMode.Inactive;
		} else if (listModeStr.equals(ListMode.All.toString())) {
			listMode = ListMode.All;
		} else if (listModeStr.equals(ListMode.Completed.toString())) {
			listMode = ListMode.Completed;
		} else if (listModeStr.equals(ListMode.Assigned.toString())) {
			listMode = ListMode.Assigned;
		}
		if (listMode != null) {
			setMode(listMode);
		}
	}
	
	/**
	 * sortingKey is first reloaded from settings and then may be overridden. For example,
	 * Postponed with an empty stored sort gets "DateGT_sortingString", and Completed always gets
	 * "Date". For All, Completed and Inactive, listType keeps its previous value.
	 */
	public void updateListType() {
		sortingKey = settings.getSortTasksBy();
		if (mode == ListMode.Today) {			
			listType = "includeLater";
		} else if (mode == ListMode.Postponed) {
			listType = "Postponed";
			if (sortingKey.length() == 0)
				sortingKey = "DateGT_sortingString";
		} else if (mode == ListMode.AllOpen) {
			if (hideCompleted) {
				listType = "opentasks_inclAssigned";				
			} else {
				listType = "opentasks";
			}
		} else if (mode == ListMode.InactiveForFilter) {
			listType = "inactive";
		} else if (mode == ListMode.Assigned) {
			listType = "assigned";
		} else if (mode == ListMode.Completed) {
			sortingKey = "Date";
		}
	}

	/**
	 * valueOf throws on a null or unknown stored name. The catch turns either case into Today, and
	 * unlike parseMode it accepts Inactive and InactiveForFilter.
	 */
	public void loadFromSettings() {
		sortingKey = settings.getSortTasksBy();
		listType = settings.getTasklistStrFiltering();
		hideCompleted = settings.isTasklistFilterCategoryOn();
		filterText = settings.getTasklistFilterCategory();
		sortField = settings.getTasklistFilterAssgoalId();
		try {
			mode = ListMode.valueOf(settings.getTasklistState());
		} catch (Exception ex) {
			mode = ListMode.Today;
			ex.printStackTrace();
		}
		
		if (mode == ListMode.All || mode == ListMode.Completed) {
			selectAllEnabled = true;
		} else {
			selectAllEnabled = false;
		}
	}
	
}
