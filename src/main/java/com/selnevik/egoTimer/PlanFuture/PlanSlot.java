/*
 * Ties one month's MonthRange to its view, its pixel column and its row and lane numbers; the
 * loader adds days to getColumn() to find x positions.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

public class PlanSlot {

	private MonthRange monthRange;
	private View view;

	private int column;
	private int offset = 0;

	private int span = 0;

	private int row;

	private int lane;
	private int laneIndex;
	private boolean selected = false;

	public PlanSlot(MonthRange monthRange, View view, int column, int lane,
			int laneIndex, int row) {
		this.monthRange = monthRange;
		this.view = view;
		this.column = column;
		this.lane = lane;
		this.laneIndex = laneIndex;
		// Offset starts equal to the column, and setColumn does not change it, so offset keeps the
		// first column.
		setOffset(column);
		setRow(row);
	}

	public int getRow() {
		return row;
	}

	public boolean getSelected() {
		return selected;
	}

	public int getColumn() {
		return column;
	}

	public int getOffset() {
		return offset;
	}

	public MonthRange getMonthRange() {
		return monthRange;
	}

	public int getMonthOrder() {
		return monthRange.getOrder();
	}

	public View getView() {
		return view;
	}

	/**
	 * Returns laneIndex, not the lane value that the constructor also stores.
	 */
	public int getLane() {
		return laneIndex;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setColumn(int marker) {
		this.column = marker;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

}
