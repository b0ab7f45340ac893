package app.ui;

import android.widget.EditText;

/** KeyboardUtil's helpers under the name some screens use, plus setupEditText. */
public class KeyboardUtils extends KeyboardUtil {

    /** Lets a text field take focus on touch and gives it the focus, ready for the keyboard. */
    public static void setupEditText(EditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
}
