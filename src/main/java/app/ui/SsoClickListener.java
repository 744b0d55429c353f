/*
 * Starts SSO login from the login screen. It sets the SSO style, shows the customer id in the
 * title through AppUtils.ellipsize with 24, and hides the soft keyboard. It then raises
 * LoginActivity.ssoBrowserPending and calls loginWith with the customer id, empty username and
 * password, and the saved TOKEN preference.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

import app.common.AppUtils;
import app.common.StrUtils;

/**
 * SSO 按钮监听器
 */
public class SsoClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public SsoClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) return;
        activity.ssoItem.setSelected(true);

        activity.loginUIStyle = LoginUIStyle.SSO;
        String customerId = StrUtils.getText(activity.customerEdit);
        String token = AppUtils.getPref("TOKEN", "");
        activity.titleText.setText(AppUtils.ellipsize(customerId, 24));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when both the input service and a focused view exist.
        if (imm != null) {
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }

        // The static flag is raised before loginWith, so it is already true while that call runs.
        LoginActivity.ssoBrowserPending = true;
        activity.loginWith(customerId, "", "", null, token);
    }
}
