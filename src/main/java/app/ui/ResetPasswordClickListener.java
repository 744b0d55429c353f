/*
 * Handles the send-code tap on the reset password screen. It calls updateSendCodeState with both
 * flags false, then asks a new ApiClient to send a verification code to the activity's mailbox,
 * with the result going to the activity's callbackHandler.
 */
package app.ui;

import android.view.View;

import app.auth.ApiClient;

import com.dalraria.ResetPasswordActivity;

public class ResetPasswordClickListener implements View.OnClickListener {
    private final ResetPasswordActivity activity;

    public ResetPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final ApiClient apiClient = new ApiClient(activity.getApplicationContext());
        ResetPasswordActivity.updateSendCodeState(activity, false, false);
        apiClient.sendVerificationCode(activity.url, activity.customerId, activity.username,
                activity.mailbox, false, activity.mailboxMiddleToken, activity.callbackHandler,
                true);
    }
}
