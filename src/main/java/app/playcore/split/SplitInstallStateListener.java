/*
 * Marks a StateListener whose updates carry a SplitInstallSessionState.
 */
package app.playcore.split;

import app.playcore.listener.StateListener;

public interface SplitInstallStateListener extends StateListener<SplitInstallSessionState> {
}
