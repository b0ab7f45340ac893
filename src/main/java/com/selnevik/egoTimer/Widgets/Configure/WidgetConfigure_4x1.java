package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetLayout.WidgetSize;
import com.selnevik.egoTimerPlus.R;

/**
 * For 4x1, every view mode maps to the list layout.
 */
public class WidgetConfigure_4x1 extends WidgetConfigure {

	@Override
	public WidgetSize getWidgetSize() {
		return WidgetSize.x4y1;
	}

	@Override
	public int getDefaultLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public int getListLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_4x1_list;
	}
	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public void setupViews() {
		btnOk = (Button) findViewById(R.id.btnOK);
		rbList = (RadioButton) findViewById(R.id.rbList);
		rbMonth = (RadioButton) findViewById(R.id.rbMonth);
		rbWeek = (RadioButton) findViewById(R.id.rbWeek);
		rbAgenda = (RadioButton) findViewById(R.id.rbAgenda);

		// Week and Month are hidden because their layouts here are the list layout. Only List and
		// Agenda remain.
		rbMonth.setVisibility(View.GONE);
		rbWeek.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
