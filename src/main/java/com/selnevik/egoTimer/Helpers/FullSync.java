/*
 * start picks the route. In the background, CloudHelper is asked to launch the sync; otherwise
 * SyncScheduler.runCloudSync is called directly. Either way, the pending sync request is cleared
 * and onDone runs as soon as that call returns, without waiting on a background sync.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;

import com.selnevik.egoTimer.AttachmentStore;
import com.selnevik.egoTimer.CloudHelper;

import app.cloud.sync.SyncScheduler;

/**
 * One full cloud sync for a service: in the background, or right here followed by onDone.
 */
public class FullSync {

    Context context;
    AttachmentStore store;
    PrefsHelper prefs;
    CloudHelper cloudHelper;

    public FullSync(Context context, AttachmentStore store, PrefsHelper prefs, CloudHelper cloudHelper) {
        this.context = context;
        this.store = store;
        this.prefs = prefs;
        this.cloudHelper = cloudHelper;
    }

    public void start(Runnable onDone, boolean inBackground) {
        if (inBackground) {
            cloudHelper.startCloudSync();
        } else {
            new SyncScheduler(context).runCloudSync();
        }
        prefs.setSyncRequested(false);
        // onDone may be null.
        if (onDone != null) {
            onDone.run();
        }
    }
}
