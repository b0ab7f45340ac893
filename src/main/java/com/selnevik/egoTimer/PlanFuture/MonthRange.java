/*
 * Describes one calendar month by year and zero-based Calendar month, plus an order number that is
 * only stored and returned. It turns that month into start and end timestamp text, the
 * neighbouring year and month pairs, and a check against the device's current month. Each method
 * builds a fresh Calendar from the current time and then overwrites year and month, so only those
 * two fields come from the object.
 */
package com.selnevik.egoTimer.PlanFuture;

import app.util.DateTimeUtils;

import java.util.Calendar;

class MonthRange {

	private int month;
	private int year;

	private int order;

	MonthRange(int year, int month, int order) {
		this.year = year;
		this.month = month;
		this.order = order;
	}

	public static int currentDay() {
		int day;
		Calendar cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		return day;
	}

	public Calendar monthStart() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal = DateTimeUtils.setFirstDayOfMonth(cal);
		return cal;
	}

	public Calendar monthEnd() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal = DateTimeUtils.setEndOfMonth(cal);
		return cal;
	}

	public String startText() {
		String text = DateTimeUtils.formatCalendar(monthStart(),
				"yyyy-MM-dd HH:mm:ss");
		return text;
	}

	public String endText() {
		String text = DateTimeUtils.formatCalendar(monthEnd(),
				"yyyy-MM-dd HH:mm:ss");
		return text;
	}

	public int getMonth() {
		return month;
	}

	/**
	 * Two ranges are equal when year and month match; order is not compared, so the same month
	 * held at two positions counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof MonthRange)) {
			return false;
		}

		MonthRange range = (MonthRange) obj;
		boolean result = range.month == month && range.year == year;
		return result;
	}

	/**
	 * Returns {year, month} with month zero-based; Calendar.add carries into the year, so month 11
	 * gives month 0 of the following year.
	 */
	public int[] nextMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);

		cal = DateTimeUtils.setFirstDayOfMonth(cal);
		cal.add(Calendar.MONTH, 1);
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) };
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Mirror of nextMonth: month 0 steps back to month 11 of the year before.
	 */
	public int[] previousMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);

		cal = DateTimeUtils.setFirstDayOfMonth(cal);
		cal.add(Calendar.MONTH, -1);
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) };
	}

	public int getYear() {
		return year;
	}

	/**
	 * Year and month are read from one Calendar, so both belong to the same instant.
	 */
	public boolean isCurrentMonth() {
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		boolean b = y == year && m == month;

		return b;
	}

}
