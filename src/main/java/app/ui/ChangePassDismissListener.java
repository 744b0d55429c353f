package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.AppexMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.MainActivity;

/**
 * After the password-changed prompt closes, asks the main screen to disconnect and sign out
 * ("ChangePass"), which returns to the login screen.
 */
public class ChangePassDismissListener implements DialogInterface.OnDismissListener {
    private final ChangePasswordActivity activity;

    public ChangePassDismissListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent();
        // Constants.isAppex selects which main screen performs the sign-out.
        if (Constants.isAppex) {
            intent.setClass(activity.getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(activity.getApplicationContext(), MainActivity.class);
        }
        // The "ChangePass" extra with "1" is the sign-out signal. Finishing keeps Back from
        // returning to this screen.
        intent.putExtra("ChangePass", "1");
        activity.startActivity(intent);
        activity.finish();
    }
}
