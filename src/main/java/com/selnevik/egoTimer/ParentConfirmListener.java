/*
 * Positive-button callback for the parent-confirmation dialog. It starts a background thread that
 * runs ParentUpdateTask with this listener, then dismisses the dialog at once without waiting for
 * that thread to finish.
 */
package com.selnevik.egoTimer;

import app.callback.Callback;
import app.dialog.PosNegDialog;

class ParentConfirmListener implements Callback {
    final myGoals_SelectGoalParent parent;
    final String parentId;
    final PosNegDialog dialog;

    ParentConfirmListener(myGoals_SelectGoalParent p, String parentId, PosNegDialog dialog) {
        this.parent = p;
        this.parentId = parentId;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object result) {
        new Thread(new ParentUpdateTask(this)).start();
        dialog.dismiss();
    }
}
