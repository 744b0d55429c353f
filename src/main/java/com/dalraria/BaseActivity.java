package com.dalraria;

import androidx.appcompat.app.AppCompatActivity;

import com.lightwan.R;

import app.auth.ToastUtil;

/**
 * Base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /** True from onResume until onStop. */
    public boolean isForeground = false;

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    /** Called when the VPN stops on its own; screens that show the connection override it. */
    public void onVpnStopped() {
    }

    /** A 502 without a server to retry with: the server cannot be reached. */
    public void handleBadGateway() {
        ToastUtil.showToast(this, R.string.error_3020_cannot_connect);
    }
}
