/*
 * Public holder for one contact event: start date, type code and label.
 */
package app.model;

public class ContactEvent {
    public String startDate;
    public String eventType;
    public String eventLabel;
}
