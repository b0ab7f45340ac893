package app.playcore.internal;

/**
 * Supplies an instance (a Context, a provider, ...) on each get().
 */
public interface InstanceProvider {
    Object get();
}
