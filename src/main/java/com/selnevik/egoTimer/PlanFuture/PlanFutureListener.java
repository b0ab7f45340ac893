/*
 * Callbacks from PlanFutureLoader: one for each month or year cell attached with its offset, and
 * one when a full load finishes.
 */
package com.selnevik.egoTimer.PlanFuture;

public abstract interface PlanFutureListener {

	void onYearAttached(YearRange pYearRange, int pPosition);

	void onLoadFinished();

	void onMonthAttached(MonthRange pMonthRange, int pPosition);

}
