/*
 * Single process-wide holder of the current SplitInstallService in a static AtomicReference.
 * setDelegate replaces it, and getDelegate returns null until one is set.
 */
package app.playcore.split;

import java.util.concurrent.atomic.AtomicReference;

public enum SplitInstallServiceHolder implements SplitInstallDelegateProvider {
    INSTANCE;

    @Override
    public SplitInstallService getDelegate() {
        return (SplitInstallService)delegate.get();
    }

    public final void setDelegate(SplitInstallService installService) {
        delegate.set(installService);
    }

    private static final AtomicReference delegate = new AtomicReference(null);

}
