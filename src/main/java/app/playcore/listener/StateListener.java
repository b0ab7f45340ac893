package app.playcore.listener;

/**
 * Receives each new state of type T.
 */
public interface StateListener<T> {
    void onStateUpdate(T state);
}
