/*
 * Opens VerificationInfoActivity for the trimmed customer id typed on the login screen, unless
 * clicks are disabled.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.VerificationInfoActivity;

/**
 * 跳转到验证信息页面
 */
public class VerificationInfoClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public VerificationInfoClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) return;

        final Intent intent = new Intent();
        intent.putExtra("customerIdStr", activity.customerEdit.getText().toString().trim());
        intent.setClass(activity.getApplicationContext(), VerificationInfoActivity.class);
        // Request code 10005 identifies this launch when the result returns to the login activity.
        activity.startActivityForResult(intent, 10005);
    }
}
