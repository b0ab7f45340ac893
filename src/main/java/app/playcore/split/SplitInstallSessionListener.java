package app.playcore.split;

/**
 * Receives the session state snapshots that SplitInstallSessionReporter builds.
 */
interface SplitInstallSessionListener {
    void onStateUpdate(SplitInstallSessionState state);
}
