package listeners;

/** Tap (open) and long press (showMenu, invoke) on an item view. */
public interface ViewFactory {
    void onSelected(Object item);

    void onLongSelected(Object item);

    default void open(Object item) { onSelected(item); }

    default void invoke(Object item) { onLongSelected(item); }

    default void showMenu(Object item) { onLongSelected(item); }
}
