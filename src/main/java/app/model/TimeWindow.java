/*
 * Parses a task's HH:mm start and end times into hours, minutes and minutes of the day.
 */
package app.model;

public class TimeWindow {
    public Task2 task;
    public int startHour;
    public int startMinute;
    public int startMinutes;
    public int endHour;
    public int endMinute;
    public int endMinutes;

    public TimeWindow(Task2 task) {
        this.task = task;
    }

    /**
     * All fields stay 0 until this runs; 13:45 gives startMinutes 825. Both times must be
     * non-null, and the task may be marked all-day here.
     */
    public void parseTimes() {
        startHour = Integer
                .parseInt(task.startTime.substring(0, 2));
        startMinute = Integer
                .parseInt(task.startTime.substring(3, 5));
        startMinutes = startHour * 60 + startMinute;
        endHour = Integer
                .parseInt(task.endTime.substring(0, 2));
        endMinute = Integer
                .parseInt(task.endTime.substring(3, 5));
        endMinutes = endHour * 60 + endMinute;

        task.markAllDay();
    }
}
