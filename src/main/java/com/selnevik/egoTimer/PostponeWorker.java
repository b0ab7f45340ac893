/*
 * Background step of postponing: turns the dialog's progress into days through the formatter,
 * postpones the unselected tasks, then posts a PostponeRefreshRunnable to the UI thread.
 */
package com.selnevik.egoTimer;

class PostponeWorker implements Runnable {

	final PostponeListener listener;

	PostponeWorker(PostponeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		int daysToAdd = listener.formatter.intervalDays(listener.dialog.getProgress());
		listener.cleanupTasks.postponeSelected(daysToAdd);
		listener.cleanupTasks.runOnUiThread(new PostponeRefreshRunnable(this));
	}
}
