/*
 * Gives an EditText focus and asks the input method to show the soft keyboard for it.
 */
package common.base.ui.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘
 */
public class KeyboardUtils {

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void showKeyboard(EditText editText) {
        // Both focus flags are set first, because requestFocus has no effect on a view that cannot
        // take focus in touch mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
