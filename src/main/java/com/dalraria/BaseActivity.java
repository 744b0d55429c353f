package com.dalraria;

import androidx.appcompat.app.AppCompatActivity;

import com.lightwan.R;

import app.auth.ToastUtil;
import app.ui.UpgradeNoticeDialog;

import com.dalraria.entity.UpgradeNoticeDto;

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

    /** The server's maintenance notice (LoginListener of the login and main screens). */
    public void onUpgradeNotice(final UpgradeNoticeDto notice, final boolean isUpgrading) {
        // The notice may arrive off the main thread, so the dialog is built there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while the screen is closing, since a dialog on a finishing activity
                // cannot attach its window.
                if (!isFinishing()) {
                    new UpgradeNoticeDialog(BaseActivity.this, notice, isUpgrading).show();
                }
            }
        });
    }

    /** A 502 without a server to retry with: the server cannot be reached. */
    public void handleBadGateway() {
        ToastUtil.showToast(this, R.string.error_3020_cannot_connect);
    }
}
