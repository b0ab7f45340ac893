package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

/** The header of a screen shown as a dialog: its title (R.id.txtHeader) and close button (R.id.btnClose). */
public final class DialogHelper {
	private DialogHelper() {
	}

	public static void setupHeader(Activity activity, String title, final Callbacks.ActionCallback onClose) {
		((TextView) activity.findViewById(R.id.txtHeader)).setText(title);
		activity.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose.onAction(null);
			}
		});
	}
}
