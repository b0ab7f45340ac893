package app.calendar;

public class CalendarProviderHelper {
}
