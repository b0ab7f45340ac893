/*
 * Configures the 3x2 widget. It reports the size x3y2, and only month has its own layout, while
 * default, list and week all return the 3x2 list layout.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetViewBuilder.WidgetSize;
import com.selnevik.egoTimerPlus.R;

public class WidgetConfigure_3x2 extends WidgetConfigure {

	@Override
	public WidgetSize getWidgetSize() {
		return WidgetSize.x3y2;
	}

	@Override
	public int getDefaultLayout() {
		return R.layout.appwidget_3x2_list;
	}

	@Override
	public int getListLayout() {
		return R.layout.appwidget_3x2_list;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_3x2_list;
	}
	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_3x2_month;
	}

	/**
	 * Binds the OK button and the four mode radio buttons, then hides only week. That leaves list,
	 * month and agenda, so the week mapping to the list layout is never offered.
	 */
	@Override
	public void findViews() {
		okButton = (Button) findViewById(R.id.btnOK);
		listRadio = (RadioButton) findViewById(R.id.rbList);
		monthRadio = (RadioButton) findViewById(R.id.rbMonth);
		weekRadio = (RadioButton) findViewById(R.id.rbWeek);
		agendaRadio = (RadioButton) findViewById(R.id.rbAgenda);

		weekRadio.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
