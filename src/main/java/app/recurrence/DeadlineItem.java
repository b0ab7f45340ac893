package app.recurrence;

/** A goal whose deadline falls on a shown day. */
public class DeadlineItem {

    public String id;
    public String title;
    public String deadline;
}
