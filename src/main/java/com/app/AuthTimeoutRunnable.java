package com.app;

import app.auth.ToastUtil;

import com.dalraria.BaseLoginActivity;
import com.lightwan.R;

/**
 * Posted 30 s after an authentication request; the answer cancels it. Without an answer the
 * loading state ends and a timeout is shown.
 */
public class AuthTimeoutRunnable implements Runnable {
    public final BaseLoginActivity activity;

    public AuthTimeoutRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Cleared so the activity no longer holds this timeout once it has fired.
        activity.timeoutHandler = null;
        // Gives back the buttons that the request disabled.
        activity.enableButtons("AuthTimeoutRunnable", true);
        ToastUtil.showToast(activity, R.string.error_3001_conn_timeout);
    }
}
