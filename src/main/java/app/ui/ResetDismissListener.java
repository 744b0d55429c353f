package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.FirstLoginCPActivity;

/**
 * After the success dialog closes, ends the first-login screen with firstLoginSuccess true.
 */
public class ResetDismissListener implements DialogInterface.OnDismissListener {
    private final FirstLoginCPActivity activity;

    public ResetDismissListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent data = new Intent();
        data.putExtra("firstLoginSuccess", true);
        // Every dismissal counts as success, Back included. The caller reads firstLoginSuccess
        // from the RESULT_OK data.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
