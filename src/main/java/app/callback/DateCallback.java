package app.callback;

/** Result of a date picker; the boolean is the picker's extra option (no date, yearly...). */
public interface DateCallback {
    default void onDateSet(int year, int month, int day, boolean option) { onDateSelected(year, month, day, option); }

    default void onDateSelected(int year, int month, int day, boolean option) { onDateSet(year, month, day, option); }

    /** The picker closed without a date; each name hands on to the next. */
    default void onCancel() { onDismiss(); }

    default void onDismiss() { onCancelled(); }

    default void onCancelled() { onDateCancel(); }

    default void onDateCancel() { }
}
