/*
 * Posted to the UI thread once postponing finishes, and calls returnToList to reopen the task
 * list.
 */
package com.selnevik.egoTimer;

class PostponeRefreshRunnable implements Runnable {

	final PostponeWorker worker;

	PostponeRefreshRunnable(PostponeWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		worker.listener.cleanupTasks.returnToList();
	}
}
