package com.selnevik.egoTimer.UI.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.callback.Callback;

/** A message dialog in the given dialog theme with an OK and an optional Cancel button. */
public class ConfirmDialog {
	final Activity activity;
	final int theme;
	AlertDialog dialog;

	public ConfirmDialog(Activity activity, int theme) {
		this.activity = activity;
		this.theme = theme;
	}

	/** A null callback leaves out its button; the callbacks dismiss the dialog themselves. */
	public void configure(String title, String message, final Callback okCallback, final Callback cancelCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme).setTitle(title).setMessage(message);
		if (okCallback != null) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					okCallback.onResult(null);
				}
			});
		}
		if (cancelCallback != null) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					cancelCallback.onResult(null);
				}
			});
		}
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
