package app.common;

import android.widget.EditText;

/**
 * Text helpers.
 */
public final class StrUtils {
    private StrUtils() {
    }

    /** The trimmed text of an input field. */
    public static String getText(EditText edit) {
        // A null text gives "". Trimming makes spaces-only input count as empty.
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    /** pad + value, e.g. padZero("0", 7) gives "07". */
    public static String padZero(String pad, int value) {
        // No padding to a width: padZero("0", 12) gives "012".
        return pad + value;
    }
}
