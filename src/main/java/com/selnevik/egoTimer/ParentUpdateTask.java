/*
 * Runs off the UI thread and saves the chosen parent through the screen's selectGoalParent. It
 * then posts UiUpdate back to the UI thread to hide the progress bar, because views may only be
 * changed on that thread.
 */
package com.selnevik.egoTimer;

import android.view.View;

class ParentUpdateTask implements Runnable {
    final ParentConfirmListener confirmListener;

    ParentUpdateTask(ParentConfirmListener l) {
        this.confirmListener = l;
    }

    @Override
    public void run() {
        confirmListener.parent.selectGoalParent(confirmListener.parentId);
        confirmListener.parent.runOnUiThread(new UiUpdate(this));
    }

    class UiUpdate implements Runnable {
        final ParentUpdateTask updateTask;

        UiUpdate(ParentUpdateTask task) {
            this.updateTask = task;
        }

        @Override
        public void run() {
            // The outer task's listener reaches the screen, so this step needs no state of its
            // own.
            ParentConfirmListener l = updateTask.confirmListener;
            l.parent.progBar.setVisibility(View.GONE);
        }
    }
}
