package app.calendar;

public class HolidayCreator {
}
