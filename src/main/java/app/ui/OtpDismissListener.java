package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.OtpCodeVerify;

/**
 * After the device-binding dialog closes: copies the binding message and hint when the user
 * confirmed copy, then leaves the OTP screen for the login screen.
 */
public class OtpDismissListener implements DialogInterface.OnDismissListener {
    private final OtpCodeVerify activity;
    private final String bindMsg;
    private final String hint;

    public OtpDismissListener(OtpCodeVerify activity, String bindMsg, String hint) {
        this.activity = activity;
        this.bindMsg = bindMsg;
        this.hint = hint;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast means this listener belongs only on a BindInfoDialog; any other dialog throws
        // ClassCastException.
        if (((BindInfoDialog) dialog).copyConfirmed) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Message and hint go on separate lines, with a trailing newline.
                clipboard.setPrimaryClip(ClipData.newPlainText("Label", bindMsg + "\n" + hint + "\n"));
            }
        }
        // The screen is left whether or not anything was copied.
        activity.finish();
    }
}
