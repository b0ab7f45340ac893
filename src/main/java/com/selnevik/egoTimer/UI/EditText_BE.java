/*
 * EditText that passes its current text to an attached listener when the back key is released
 * before the input method handles it, as when back closes the keyboard. The event still goes to
 * the superclass, so normal back handling is unchanged.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.ui.EditTextListener;

public class EditText_BE extends EditText {

	private EditTextListener listener;

	public EditText_BE(Context context) {
		super(context);
	}

	public EditText_BE(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText_BE(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the release counts, so one back press is reported once and not on both down and
			// up.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (listener != null) {
					listener.onEditTextAction(this, this.getText().toString());
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextListener(EditTextListener lstnr) {
		listener = lstnr;

	}

}
