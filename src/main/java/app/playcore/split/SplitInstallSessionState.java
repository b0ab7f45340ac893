/*
 * Abstract snapshot of one split-install session: its id, status, error code and download
 * progress, plus, package-private, the languages, module names and split file intents it covers.
 */
package app.playcore.split;

import android.app.PendingIntent;

import java.util.List;

/**
 * State of one split-install session.
 */
public abstract class SplitInstallSessionState {
    public abstract long bytesDownloaded();

    public abstract int errorCode();

    @Deprecated
    public abstract PendingIntent resolutionIntent();

    public abstract int sessionId();

    public abstract int status();

    public abstract long totalBytesToDownload();

    abstract List languages();

    abstract List moduleNames();

    abstract List splitFileIntents();
}
