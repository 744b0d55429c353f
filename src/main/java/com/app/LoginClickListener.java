package com.app;

import android.view.View;

import app.common.AppUtils;
import app.common.StrUtils;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

/**
 * Sign-in button of the local panel: username and password.
 */
public class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) return;

        // An earlier SSO or DingTalk attempt may have left another style.
        activity.loginUIStyle = LoginUIStyle.USERNAME_UI;
        // The buttons stay off until the answer or AuthTimeoutRunnable turns them back on.
        activity.enableButtons("loginBtn", false);
        // The password is read straight from the field, not through StrUtils.getText; unlike
        // Continue, the saved auth URL is sent.
        activity.loginWith(StrUtils.getText(activity.customerEdit), activity.passwordEdit.getText().toString(),
                StrUtils.getText(activity.usernameEdit), AppUtils.getPref("AUTHURL", ""), AppUtils.getPref("TOKEN", ""));
    }
}
