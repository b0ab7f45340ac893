package theme;

/** Colours of calendar entries that bring none of their own. */
public class DefaultColors {

    /** All-day entries of the week view. */
    public static final int wholeDayColor = 0xFF5C8FD6;

    /** Holidays and other yearly recurring records. */
    public static final int recurringColor = 0xFFD65C5C;
}
