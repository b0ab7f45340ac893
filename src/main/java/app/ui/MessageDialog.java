/*
 * Shows a message in a PosNegDialog sized to the window and calls the callback with null whether
 * the dialog is accepted or cancelled, so callback must not be null.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.callback.Callback;
import app.dialog.PosNegDialog;

public class MessageDialog {

	public static void showMessageDialog(Activity activity, String message, final Callback callback) {

		int width = ViewUtils.getWindowWidth(activity);

		final PosNegDialog dialog = new PosNegDialog(activity, width);

		Callback callbackAccept = new Callback() {

			@Override
			public void onResult(Object result) {
				callback.onResult(null);
				// Accept runs the callback before dismissing.
				dialog.dismiss();
			}

		};

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onResult(null);
			}
		});

		dialog.create(message, "", callbackAccept, null);

		dialog.show();
	}

}
