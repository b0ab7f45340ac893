package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetLayout.WidgetSize;
import com.selnevik.egoTimerPlus.R;

/**
 * For 2x2, every view mode maps to the same list layout.
 */
public class WidgetConfigure_2x2 extends WidgetConfigure {

	@Override
	public WidgetSize getWidgetSize() {
		return WidgetSize.x2y2;
	}

	@Override
	public int getDefaultLayout() {
		return R.layout.appwidget_2x2_list;
	}

	@Override
	public int getListLayout() {
		return R.layout.appwidget_2x2_list;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_2x2_list;
	}
	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_2x2_list;
	}

	@Override
	public void setupViews() {
		// Week and Month are hidden because this size has no separate layouts for them. Only List
		// and Agenda stay selectable.
		btnOk = (Button) findViewById(R.id.btnOK);
		rbList = (RadioButton) findViewById(R.id.rbList);
		rbMonth = (RadioButton) findViewById(R.id.rbMonth);
		rbWeek = (RadioButton) findViewById(R.id.rbWeek);
		rbAgenda = (RadioButton) findViewById(R.id.rbAgenda);

		rbMonth.setVisibility(View.GONE);
		rbWeek.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
