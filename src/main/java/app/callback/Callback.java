package app.callback;

/**
 * One-argument callback. Implementers override one of these methods, whichever name they use;
 * each default hands on to the next, so a call by any name reaches the overridden one.
 */
public interface Callback {
    default void onResult(Object result) { call(result); }

    default void call(Object obj) { onCallback(obj); }

    default void onCallback(Object obj) { invoke(obj); }

    default void invoke(Object obj) { run(obj); }

    default void run(Object obj) { onDone(obj); }

    default void onDone(Object obj) { onResult(obj); }
}
