/*
 * Creates a new SplitInstallInfoProvider on every get call, using the Context from the wrapped
 * provider. The wrapped provider must return a Context, or the cast throws.
 */
package app.playcore.split;

import android.content.Context;

import app.playcore.internal.InstanceProvider;

public final class SplitInstallInfoProviderFactory implements InstanceProvider {

    private final InstanceProvider provider;

    
    public SplitInstallInfoProviderFactory(InstanceProvider provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        Context context = (Context) provider.get();
        return new SplitInstallInfoProvider(context);
    }
}
