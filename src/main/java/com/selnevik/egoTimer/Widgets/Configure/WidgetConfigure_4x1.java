/*
 * Configures the 4x1 widget. It reports the size x4y1 and returns the 4x1 list layout for every
 * mode, including week and month.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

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

	/**
	 * Binds the OK button and the four mode radio buttons, then hides month and week. Only list
	 * and agenda remain, since this size has no separate layouts for the hidden modes.
	 */
	@Override
	public void findViews() {
		okButton = (Button) findViewById(R.id.btnOK);
		listRadio = (RadioButton) findViewById(R.id.rbList);
		monthRadio = (RadioButton) findViewById(R.id.rbMonth);
		weekRadio = (RadioButton) findViewById(R.id.rbWeek);
		agendaRadio = (RadioButton) findViewById(R.id.rbAgenda);

		monthRadio.setVisibility(View.GONE);
		weekRadio.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
