/*
 * Task2 subtype with recurrence fields; new instances start scheduled and all-day.
 */
package app.model;

public class ScheduledTask extends Task2 {
    public int offset;
    public int interval;
    public int count;
    public String recurrence;
    public int year;
    public int month;
    public int day;

    public ScheduledTask() {
        this.scheduled = true;
        this.allDay = true;
    }
}
