/*
 * Shows a single-field text entry dialog with an optional title and subtitle. The text reaches
 * okCallback from the OK button or from the Enter key. Cancel passes the current text to
 * cancelCallback, if one is given, and always closes the dialog. OK leaves the dialog open for the
 * caller to close through closeDialog or dismiss. setExtraAction and setInputText act on the views
 * from the last showDialog, so they must follow it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DeviceUtils;
import app.util.DateTimeUtils;

import app.callback.Callback;

public class TextInputDialog {
	Activity activity;
	LayoutInflater inflater;
	EditText input;
	Dialog dialog;
	int width = -1;
	float density;
	/**
	 * Kept from the last showDialog so setExtraAction can find its button.
	 */
	View view;

	public TextInputDialog(Activity context) {
		init(context);
	}

	/**
	 * The width in pixels that the dialog's minimum width is derived from.
	 */
	public TextInputDialog(Activity context, int width) {
		this.width = width;
		init(context);
	}

	private void init(Activity context) {
		this.activity = context;
		density = activity.getResources().getDisplayMetrics().density;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A width of 0 or less falls back to the screen width. The dialog's minimum width
		// is four fifths of it, so 1080 gives 864.
		if (width <= 0)
			width = activity.getResources().getDisplayMetrics().widthPixels;
	}

	public void closeDialog() {
		// Hides the keyboard for the input field before dismissing.
		KeyboardUtil.hideKeyboard(activity, input);
		dialog.dismiss();
	}

	public void dismiss() {
		closeDialog();
	}

	/** Same as showDialog: builds and shows the dialog. */
	public Dialog init(String title, String subTitle, Callback okCallback, Callback cancelCallback) {
		return showDialog(title, subTitle, okCallback, cancelCallback);
	}

	/**
	 * Also shows the dialog, not just builds it.
	 */
	public Dialog build(String title, String subTitle, Callback okCallback, Callback cancelCallback) {
		return showDialog(title, subTitle, okCallback, cancelCallback);
	}

	public Dialog showDialog(String title, String subTitle, final Callback okCallback, final Callback cancelCallback) {
		// A new layout and input field are made on every call, replacing the ones held before.
		view = inflater.inflate(R.layout.dialog_newsubtask, null);

		view.setBackgroundResource(Settings.getDialogGradient());
		input = (EditText) view.findViewById(R.id.editextEnterCategory);
		final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		final TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
		View llTitleHolder = view.findViewById(R.id.llTitleHolder);

		if (Settings.isLightTheme()) {
			llTitleHolder.setBackgroundResource(0);
		}

		Typeface typeface = ViewUtils.getRobotoMedium(activity);

		// The dark theme uses the primary color for text and the task header background behind the
		// field; other themes use the default text color.
		if (!Settings.isDarkTheme()) {
			input.setTextColor(Settings.getDefaultTextColor());
		} else {
			input.setTextColor(Settings.getPrimaryColor());
		}
		if (Settings.isDarkTheme())
			input.setBackgroundResource(Settings.getTaskHeaderBackground());
		input.setTypeface(typeface);
		if (DateTimeUtils.isNotEmpty(title)) {
			txtTitle.setTextColor(Settings.getDefaultColorOrNone());
			txtTitle.setTypeface(typeface);
		} else {
			txtTitle.setVisibility(View.GONE);
		}
		if (DateTimeUtils.isNotEmpty(subTitle)) {
			txtSubTitle.setTextColor(Settings.getDefaultColorOrNone());
			txtSubTitle.setTypeface(typeface);
			txtSubTitle.setText(subTitle);
		} else {
			txtSubTitle.setVisibility(View.GONE);
		}

		// With neither a title nor a subtitle, the whole header area is removed.
		if (!DateTimeUtils.isNotEmpty(title) && !DateTimeUtils.isNotEmpty(subTitle)) {
			llTitleHolder.setVisibility(View.GONE);
		}

		DateTimeUtils.setMaxLength(input, 200);

		KeyboardUtil.showKeyboard(activity, input);

		// The title text is set even when empty, after its visibility was already decided above.
		txtTitle.setText(title);

		Callback handleOkCallback = new Callback() {
			public void onCallback(Object result) {
				String inputString = input.getText().toString();
				okCallback.onCallback(inputString);
			}
		};
		// Always passed, so cancel closes the dialog even without a cancel callback.
		Callback handlerCancelCallback = new Callback() {
			public void onCallback(Object result) {
				if (cancelCallback != null) {
					String inputString = input.getText().toString();
					cancelCallback.onCallback(inputString);
				}
				closeDialog();
			}
		};

		new ConfirmDialog(activity, view, handleOkCallback, handlerCancelCallback);

		int dialogWidth = width / 5 * 4;
		view.setMinimumWidth(dialogWidth);
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		dialog.show();
		// The width is adjusted only after show, with the tablet flag taken from the device.
		ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), ViewUtils.scaleByDensity(density, 600));

		// Enter on key-down sends the text to okCallback and consumes the event, so no newline is
		// inserted and the dialog stays open. Every other key, and Enter's key-up, returns false
		// and is handled normally.
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						String inputString = input.getText().toString();
						okCallback.onCallback(inputString);
						return true;
					}
				}
				return false;
			}
		});

		return dialog;
	}

	/**
	 * Shows the extra button with the Reset label, replaced by the title when it is not empty. The
	 * button then runs the callback through a touch listener with the section-header and orange
	 * backgrounds.
	 */
	public void setExtraAction(String title, final Callback callback) {
		final TextView btn = (TextView) view.findViewById(R.id.btnExtraAction);

		String entryTitle = activity.getString(R.string.Reset);
		btn.setText(entryTitle);
		btn.setVisibility(View.VISIBLE);

		if (DateTimeUtils.isNotEmpty(title)) {
			btn.setText(title);
		}

		int normal = Settings.getSectionHeaderBackground();
		int pressed = Settings.getOrangeButtonBackground();
		if (Settings.isLightTheme()) {
			btn.setTextColor(Settings.getTextColorGrey());
		}

		btn.setOnTouchListener(new TouchFeedbackListener(callback, null, normal, pressed, TouchFeedbackListener.defaultSlop));

	}

	/**
	 * Clears the field and appends the new text, which replaces any earlier content.
	 */
	public void setInputText(String text) {
		input.setText("");
		input.append(text);
	}

	/**
	 * Reopens the dialog from the last showDialog call.
	 */
	public void show() {
		dialog.show();
	}
}
