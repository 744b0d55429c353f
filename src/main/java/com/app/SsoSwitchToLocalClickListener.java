package com.app;

import android.view.View;

import com.dalraria.LoginActivity;

/**
 * "Local sign-in" on the SSO/DingTalk panel: shows the username and password panel.
 */
public class SsoSwitchToLocalClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public SsoSwitchToLocalClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Reverse of the local panel's switch, keeping one panel visible.
        activity.thirdPartyLayout.setVisibility(View.GONE);
        activity.localLoginLayout.setVisibility(View.VISIBLE);
    }
}
