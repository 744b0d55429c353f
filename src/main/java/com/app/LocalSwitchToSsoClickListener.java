package com.app;

import android.view.View;

import com.dalraria.LoginActivity;

/**
 * "Other sign-in methods" on the local panel: shows the SSO/DingTalk panel.
 */
public class LocalSwitchToSsoClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LocalSwitchToSsoClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The panels are swapped so only one of the two is visible at a time.
        activity.localLoginLayout.setVisibility(View.GONE);
        activity.thirdPartyLayout.setVisibility(View.VISIBLE);
    }
}
