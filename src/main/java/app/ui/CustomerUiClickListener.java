/*
 * Switches the login screen to the customer UI style after clearing the typed username and
 * password and the login cache; does nothing while LoginActivity reports clicks disabled.
 */
package app.ui;

import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

public class CustomerUiClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public CustomerUiClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) return;

        // filling is raised around both setText calls so that PasswordTextWatcher returns early
        // and ignores these programmatic edits.
        activity.formState.filling = true;
        activity.usernameEdit.setText("");
        activity.passwordEdit.setText("");
        activity.formState.filling = false;
        activity.loginUIStyle = LoginUIStyle.CUSTOMER_UI;
        LoginActivity.clearLoginCache(activity);
        activity.switchLoginUIStyle(null);
    }
}
