package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

/**
 * Clears the confirm password field; its watcher then hides the icon and updates the submit state.
 */
public class ClearConfirmPasswordListener implements View.OnClickListener {
    private final FirstLoginCPActivity activity;

    public ClearConfirmPasswordListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // No validation call is made here, unlike the new password listener; the watcher handles
        // it.
        activity.confirmPassword.setText("");
    }
}
