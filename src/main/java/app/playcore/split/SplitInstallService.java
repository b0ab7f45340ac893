/*
 * Fetches the named modules and reports the outcome through the callback.
 */
package app.playcore.split;

import java.util.List;

public interface SplitInstallService {
    void fetchModules(List moduleNames, SplitInstallTaskCallback callback);
}
