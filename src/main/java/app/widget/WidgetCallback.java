package app.widget;

/** Receives the values a month grid publishes for a widget. */
public interface WidgetCallback {
    void onResult(Object... params);

    default void onUpdate(Object... params) { onResult(params); }
}
