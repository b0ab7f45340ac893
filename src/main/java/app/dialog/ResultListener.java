/*
 * Callback that receives a string result together with the MonthView it came from.
 */
package app.dialog;

import app.ui.MonthView;

public interface ResultListener {
	public void onResult(String string, MonthView monthView);
}
