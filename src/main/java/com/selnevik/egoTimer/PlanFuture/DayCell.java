/*
 * Models one calendar day of the timeline, identified by year, zero-based Calendar month and day
 * of month, and answers weekday and today queries against the device calendar.
 */
package com.selnevik.egoTimer.PlanFuture;

import java.util.Calendar;

/**
 * Models a calendar day that is part of a timeline row.
 */
class DayCell {
   boolean selected = false;
   int year;
   int month;
   int day;

   DayCell(int year, int month, int day) {
      this.year = year;
      this.month = month;
      this.day = day;
   }

   /**
    * Starts from the current time and overwrites only the date fields, then reads DAY_OF_WEEK, so
    * the time of day never affects the result.
    */
   public int getWeekday() {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.MONTH, month);
      cal.set(Calendar.DAY_OF_MONTH, day);
      return cal.get(Calendar.DAY_OF_WEEK);
   }

   public boolean isSunday() {
      return getWeekday() == Calendar.SUNDAY;
   }

   /**
    * True only when year, month and day all match the current date in the default time zone.
    */
   public boolean isToday() {
      Calendar cal = Calendar.getInstance();
      final int cYear = cal.get(Calendar.YEAR);
      final int cMonth = cal.get(Calendar.MONTH);
      final int cDay = cal.get(Calendar.DAY_OF_MONTH);
      return cYear == year && cMonth == month && cDay == day;
   }

   void select() {
      selected = true;
   }
}
