package listeners;

/** Tap and long press on an item view; open/showMenu/invoke are the callers' names for them. */
public interface ViewFactory {
    void onSelected(Object item);

    void onLongSelected(Object item);

    default void open(Object item) { onSelected(item); }

    default void invoke(Object item) { onSelected(item); }

    default void showMenu(Object item) { onLongSelected(item); }
}
