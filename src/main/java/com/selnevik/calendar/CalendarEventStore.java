package com.selnevik.calendar;

public class CalendarEventStore {
}
