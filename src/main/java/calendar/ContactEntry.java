package calendar;

/** An attendee of a device calendar event. */
public class ContactEntry {

    public Long rowId;
    public String name;
    public String title;
    public String email;
}
