package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

/**
 * Clears the old password field; its watcher then hides the icon and updates the submit state.
 */
public class ClearOldPasswordListener implements View.OnClickListener {
    private final FirstLoginCPActivity activity;

    public ClearOldPasswordListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only the text changes; the submit state follows from the field's watcher.
        activity.oldPassword.setText("");
    }
}
