/*
 * Applies the postpone dialog's choice. On the UI thread it shows the loading layout and resets
 * kept tasks through applySelection, then starts a PostponeWorker thread for the unselected tasks
 * and closes the dialog.
 */
package com.selnevik.egoTimer;

import app.backup.IntervalFormatter;
import app.dialog.ReminderDialog;

class PostponeListener implements listener.ChoiceListener {

	final CleanupTasks cleanupTasks;
	final IntervalFormatter formatter;
	final ReminderDialog dialog;

	PostponeListener(CleanupTasks cleanupTasks, IntervalFormatter formatter, ReminderDialog dialog) {
		this.cleanupTasks = cleanupTasks;
		this.formatter = formatter;
		this.dialog = dialog;
	}

	@Override
	public void onChoice(Object notUsed) {
		cleanupTasks.showLoading();
		cleanupTasks.applySelection(true, true, true);
		Thread thr = new Thread(new PostponeWorker(this));
		thr.start();
		dialog.cancel();
	}
}
