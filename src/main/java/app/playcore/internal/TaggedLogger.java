package app.playcore.internal;

import android.util.Log;

/**
 * Logs under "PlayCore" with the given tag in front of each message.
 */
public final class TaggedLogger {
    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d("PlayCore", tag + " : " + message);
    }
}
