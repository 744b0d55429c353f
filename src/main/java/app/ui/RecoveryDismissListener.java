package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import app.common.AppUtils;

import com.dalraria.BaseMainActivity;

/**
 * After the saved OTP recovery code was shown: copies it when the user asked, forgets it and goes on with the start-up connect.
 */
public class RecoveryDismissListener implements DialogInterface.OnDismissListener {
    public final BaseMainActivity activity;
    public final String code;

    public RecoveryDismissListener(BaseMainActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast means this listener belongs only on a SaveOtpCodeDialog.
        if (((SaveOtpCodeDialog) dialog).copied) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Label", code));
        }
        // Cleared whether or not it was copied, so the code is shown only once.
        AppUtils.putPref("OTP_RECOVERY_CODE", "");
        // Start-up continues only after the dialog is gone.
        activity.ensureLoggedIn();
    }
}
