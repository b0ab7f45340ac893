/*
 * When run, this builds a new SplitInstallSessionStateImpl that keeps the stored state's id, byte
 * counts, module names, languages and intents but takes the constructor's status and error code.
 * It then hands that object to the listener's onStateUpdate. The original state object is left
 * unchanged. The listener and state must be non-null by the time run executes.
 */
package app.playcore.split;

/**
 * Reports a copy of the session state with the new status and error code.
 */
final class SplitInstallSessionReporter implements Runnable {
    @Override
    public final void run() {
        SplitInstallSessionListener splitInstallSessionListener = listener;
        SplitInstallSessionState state = this.state;
        int newStatus = status;
        int errorCode = this.errorCode;
        splitInstallSessionListener.onStateUpdate(new SplitInstallSessionStateImpl(state.sessionId(), newStatus, errorCode, state.bytesDownloaded(), state.totalBytesToDownload(), state.moduleNames(), state.languages(), state.resolutionIntent(), state.splitFileIntents()));
    }

    final SplitInstallSessionListener listener;
    final SplitInstallSessionState state;
    final int status;
    final int errorCode;

    SplitInstallSessionReporter(SplitInstallSessionListener sessionListener, SplitInstallSessionState sessionState, int status, int errorCode) {
        this.listener = sessionListener;
        this.state = sessionState;
        this.status = status;
        this.errorCode = errorCode;
    }
}
