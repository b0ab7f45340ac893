/*
 * Callback through which an EditText_BE reports an action string to its owner.
 */
package app.ui;

import com.selnevik.egoTimer.UI.EditText_BE;

public interface EditTextListener {
	void onEditTextAction(EditText_BE editTextBE, String action);
}
