package com.selnevik.egoTimer.UI;

import app.ui.EditViewHelper;

/** Text colours of list rows, after the app's theme. */
public final class UiColors {
	private UiColors() {
	}

	public static int getTextColor() {
		return EditViewHelper.getGreyOrWhite();
	}
}
