package app.calendar;

public class CalendarProvider {
}
