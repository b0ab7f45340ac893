package app.playcore.split;

import android.app.PendingIntent;

import java.util.List;

/**
 * State of one split-install session: a bytes downloaded, b error code, c resolution intent,
 * d session id, e status, f total bytes, g languages, h module names, i split file intents.
 */
public abstract class SplitInstallSessionState {
    public abstract long a();

    public abstract int b();

    @Deprecated
    public abstract PendingIntent c();

    public abstract int d();

    public abstract int e();

    public abstract long f();

    abstract List g();

    abstract List h();

    abstract List i();
}
