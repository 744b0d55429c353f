package app.ui;

import android.content.DialogInterface;

import app.common.AppUtils;

import com.dalraria.BaseMainActivity;

/**
 * After the saved OTP recovery code was shown: forgets it and goes on with the start-up connect.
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
        AppUtils.putPref("OTP_RECOVERY_CODE", "");
        activity.ensureLoggedIn();
    }
}
