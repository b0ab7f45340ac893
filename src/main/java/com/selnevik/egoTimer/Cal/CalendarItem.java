/*
 * Contract a calendar panel item fulfils for its container: it reports its place, date range and
 * views, accepts highlight and orientation changes, and nests enums for view kind, orientation and
 * which of two parents holds it.
 */
package com.selnevik.egoTimer.Cal;

import android.view.View;

import java.util.Calendar;

public interface CalendarItem {

	public int getPosition();

	public void setHighlighted(boolean highlighted);

	public void setViewRegistry(PanelOrientation orientation);

	public PanelOrientation getOrientation();

	public PanelParent getParent();

	public View getView();

	public PanelViewType getViewType();

	public Calendar getDate();

	public View getViewForDate(Calendar normalizedClickedDate);

	public int getIndex();

	public static enum PanelViewType {
		Month, Week, Day, Agenda, Year
	};

	public Calendar getEndDate();

	public static enum PanelOrientation {
		Horizontal, Vertical
	};

	public static enum PanelParent {
		p1, p2
	};

}
