package com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/** The time picker view of the Material time dialog. */
public class RadialPickerLayout extends TimePicker {
	public RadialPickerLayout(Context context) {
		super(context);
	}
}
