package com.app;

import android.view.View;

import app.auth.ToastUtil;
import app.common.AppUtils;
import app.common.StrUtils;

import com.dalraria.LoginActivity;
import com.lightwan.R;

/**
 * Continue on the customer screen: sends the customer id, whose answer lists the tenant's sign-in
 * methods.
 */
public class ContinueClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public ContinueClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Returns early while LoginActivity.isClickDisabled says so.
        if (LoginActivity.isClickDisabled(activity)) return;

        String customerId = StrUtils.getText(activity.customerEdit);
        if (customerId.isEmpty()) {
            ToastUtil.showToast(activity, R.string.error_3035_empty_customer_id);
            return;
        }
        // Only the title is shortened to 24; the full id is what gets sent.
        activity.titleText.setText(AppUtils.ellipsize(customerId, 24));
        activity.enableButtons("continueBtn", false);
        // Empty username and password and a null auth URL: only the customer id goes out, with the
        // saved token.
        activity.loginWith(customerId, "", "", null, AppUtils.getPref("TOKEN", ""));
    }
}
