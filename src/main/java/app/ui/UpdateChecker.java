package app.ui;

import android.text.TextUtils;

import app.common.AppUtils;

import com.dalraria.BaseMainActivity;

/**
 * The upgrade check at start-up: the same request as onResume, when a session exists.
 */
public class UpdateChecker implements Runnable {
    public final BaseMainActivity activity;

    public UpdateChecker(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String customerId = AppUtils.getPref("CUSTOMERID", "");
        String authUrl = AppUtils.getPref("AUTHURL", "");
        String version = activity.getAppVersion();
        // All three are needed; without a saved customer id or auth URL there is no session, and
        // no request is made.
        if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(version)) {
            activity.apiClient.checkForUpdate(customerId, version, authUrl, activity, null);
        }
    }
}
