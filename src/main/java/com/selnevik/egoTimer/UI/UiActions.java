package com.selnevik.egoTimer.UI;

/** Holder of the UI action callback under the name some screens use. */
public final class UiActions {
	private UiActions() {
	}

	public interface ActionCallback extends Callbacks.ActionCallback {
	}
}
