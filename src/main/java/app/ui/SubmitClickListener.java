package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;
import com.lightwan.R;

import java.util.HashMap;

import app.auth.ApiClient;
import app.auth.ToastUtil;
import app.common.AppUtils;
import app.common.StrUtils;

/**
 * Sends the first-login password change with the session saved at sign-in; the result comes back
 * to the activity's onResult.
 */
public class SubmitClickListener implements View.OnClickListener {
    private final FirstLoginCPActivity activity;

    public SubmitClickListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while disabled or while a request is running, so a change is never sent
        // twice.
        if (!activity.submitEnabled || activity.submitButton.loading) {
            return;
        }
        HashMap<String, String> loginInfo = AppUtils.getAllPrefs();
        // Missing keys become "", so a lost session is caught by the check below.
        String token = loginInfo.containsKey("TOKEN") ? loginInfo.get("TOKEN") : "";
        String authUrl = loginInfo.containsKey("AUTHURL") ? loginInfo.get("AUTHURL") : "";
        String customerId = loginInfo.containsKey("CUSTOMERID") ? loginInfo.get("CUSTOMERID") : "";
        if (token.isEmpty() || authUrl.isEmpty()) {
            ToastUtil.showToast(activity, R.string.error_3009_login_again);
            return;
        }
        int index = authUrl.lastIndexOf("/");
        if (index != -1) {
            authUrl = authUrl.substring(0, index) + "/resetpassword";
        }
        // Loading starts before the request, so a second tap is ignored by the check above.
        activity.submitButton.startLoading();
        activity.apiClient = new ApiClient(activity.getApplicationContext());
        activity.apiClient.changePassword(authUrl, StrUtils.getText(activity.oldPassword),
                StrUtils.getText(activity.newPassword), token, customerId, activity);
    }
}
