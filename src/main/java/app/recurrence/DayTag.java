package app.recurrence;

/** The day a view of the agenda or diary stands for. */
public class DayTag {

    public final int year;
    public final int dayOfYear;

    public DayTag(int year, int dayOfYear) {
        this.year = year;
        this.dayOfYear = dayOfYear;
    }
}
