/*
 * Adapts the UI package's ActionCallback to TouchFeedbackListener, forwarding the callback,
 * background resources and the optional tag, restore flag and slop unchanged to its constructors.
 */
package com.selnevik.egoTimer.UI;

import app.ui.TouchFeedbackListener;

/** Touch feedback (pressed background) that runs an ActionCallback on release. */
public class PressFeedbackListener extends TouchFeedbackListener {

	public PressFeedbackListener(Callbacks.ActionCallback callback, int normalResId, int pressedResId) {
		super(callback, normalResId, pressedResId);
	}

	public PressFeedbackListener(Callbacks.ActionCallback callback, Object tag, boolean restoreBackground, int normalResId, int pressedResId, int slop) {
		super(callback, tag, restoreBackground, normalResId, pressedResId, slop);
	}
}
