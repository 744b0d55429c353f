/*
 * Clears the password field when the customer id or username no longer matches the saved one, but
 * only when a real saved password exists. Edits made while formState.filling is set are ignored.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import app.common.AppUtils;

public class PasswordTextWatcher implements TextWatcher {
    public final LoginActivity activity;

    public PasswordTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.formState.filling) return;

        String savedPassword = AppUtils.getPref("PASSWORD", "");
        String savedCustomerIdStr = AppUtils.getPref("CUSTOMERIDSTR", "");
        String savedUsername = AppUtils.getPref("USERNAME", "");
        // An empty saved password or the ***** placeholder means no clearing is needed.
        if (savedPassword.isEmpty() || savedPassword.equals("*****"))
            return;

        // passwordCleared limits this to once. For example, with customer A saved and B typed, the
        // field is emptied, the flag is set and m_bAuthPending is raised.
        if (!activity.passwordCleared 
                && (!savedCustomerIdStr.equals(activity.customerEdit.getText().toString()) || !savedUsername.equals(activity.usernameEdit.getText().toString()))) {
            activity.passwordEdit.setText("");
            activity.passwordCleared = true;
            activity.m_bAuthPending = true;
        }
    }
}
