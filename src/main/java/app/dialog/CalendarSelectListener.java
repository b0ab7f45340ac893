/*
 * Callback pair that reports a chosen calendar value or a cancelled choice.
 */
package app.dialog;

public interface CalendarSelectListener {
    public void onCalendarSelected(String value);

    public void onCancelled();
}
