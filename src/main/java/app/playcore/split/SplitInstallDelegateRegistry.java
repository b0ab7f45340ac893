package app.playcore.split;

import java.util.concurrent.atomic.AtomicReference;

public final class SplitInstallDelegateRegistry {
    /**
     * Registers the factory. First caller wins; subsequent calls are ignored.
     *
     * @param factory the factory to register
     */
    public static void register(SplitInstallServiceFactory factory) {
        // Atomic, so concurrent first registrations still leave exactly one winner.
        registeredDelegate.compareAndSet(null, factory);
    }

    private static final AtomicReference registeredDelegate = new AtomicReference(null);
}
