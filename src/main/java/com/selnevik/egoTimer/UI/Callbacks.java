package com.selnevik.egoTimer.UI;

import app.callback.Callback;

/** Callback interfaces of the UI package. */
public final class Callbacks {
	private Callbacks() {
	}

	/** Action of a pressed button or view. */
	public interface ActionCallback extends Callback {
		void onAction(Object result);

		@Override
		default void onResult(Object result) {
			onAction(result);
		}
	}
}
