package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

/**
 * Clears the new password field, then re-checks the confirmation against it.
 */
public class ClearNewPasswordListener implements View.OnClickListener {
    private final FirstLoginCPActivity activity;

    public ClearNewPasswordListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.newPassword.setText("");
        // Run after clearing, so the confirmation is compared with the now empty field.
        FirstLoginCPActivity.runPasswordValidation(activity);
    }
}
