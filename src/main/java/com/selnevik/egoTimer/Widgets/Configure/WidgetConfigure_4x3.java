/*
 * Configures the 4x3 widget. It reports the size x4y3, uses the list layout as the default, and
 * gives week and month their own layouts. Because it does not override findViews, every mode
 * option the base class provides stays visible.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_4x3 extends WidgetConfigure {

	@Override
	public WidgetSize getWidgetSize() {
		return WidgetSize.x4y3;
	}

	@Override
	public int getDefaultLayout() {
		return R.layout.appwidget_4x3_list;
	}

	@Override
	public int getListLayout() {
		return R.layout.appwidget_4x3_list;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_4x3_week;
	}

	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_4x3_month;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
