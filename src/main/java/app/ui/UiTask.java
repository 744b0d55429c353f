package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import app.auth.Logger;
import app.common.AppUtils;

import com.dalraria.BaseMainActivity;
import com.dalraria.LoginActivity;
import com.lightwan.R;

/**
 * Tells the user why the server ended the session (kind 1 = forced offline, 2 = LDAP change), then
 * signs out to the login screen.
 */
public class UiTask implements Runnable {
    public final BaseMainActivity activity;
    public final int kind;
    public final BaseMainActivity host;

    public UiTask(BaseMainActivity activity, int kind, BaseMainActivity host) {
        this.activity = activity;
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        // Any kind other than 1 shows the LDAP-change message.
        showThenLogout(activity, host, kind == 1 ? R.string.orch_force_offline_sure : R.string.orch_ldap_change_sure,
                R.string.logout_force_offline, "OrchForceLogout");
    }

    /**
     * Shows messageRes; once it is closed the session is dropped as onResume does for a logout
     * asked by another screen: LoginActivity gets the extra and this screen finishes.
     */
    public static void showThenLogout(BaseMainActivity activity, final BaseMainActivity host, int messageRes,
                                      final int logRes, final String extra) {
        // The dialog belongs to activity, while host is the screen that signs out; the two may
        // differ.
        Dialog dialog = new ChangePassPromptDialog(activity, messageRes);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface iface) {
                Logger.info(host.getString(logRes));
                // Marked logged out before the login screen starts.
                AppUtils.setLoggedOut(true);
                Intent intent = new Intent();
                intent.putExtra(extra, "1");
                intent.setClass(host.getApplicationContext(), LoginActivity.class);
                host.startActivity(intent);
                // host finishes, so Back cannot return to the ended session.
                host.finish();
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(activity.getString(R.string.prompt_dlg_error) + e.getMessage());
            dialog.dismiss();
        }
    }
}
