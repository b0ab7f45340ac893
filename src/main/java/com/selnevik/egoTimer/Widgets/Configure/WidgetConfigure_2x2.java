/*
 * Configures the 2x2 widget. It reports the size x2y2 and maps every view mode to the same 2x2
 * list layout.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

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

	/**
	 * Binds the OK button and all four mode radio buttons, then hides month and week. That leaves
	 * list and agenda, which matches the layouts because no mode here has its own layout.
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
