package app.callback;

/** Result of a time picker; the boolean is the picker's extra option. */
public interface TimeSetListener {
    void onTimeSet(int hour, int minute, boolean option);
}
