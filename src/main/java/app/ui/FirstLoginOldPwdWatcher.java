/*
 * Validates the old-password field of the first-login screen after each edit. It toggles the clear
 * icon and sets oldPwdValid and the field's error from an empty check and a 64-character limit,
 * then refreshes the submit button. Unlike the new-password watcher, it applies no rule list and
 * does not call validatePasswords.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.FirstLoginCPActivity;
import com.lightwan.R;

import app.common.StrUtils;

public class FirstLoginOldPwdWatcher implements TextWatcher {
    private final FirstLoginCPActivity activity;

    public FirstLoginOldPwdWatcher(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String pwd = StrUtils.getText(activity.oldPassword);
        if (!TextUtils.isEmpty(pwd)) {
            activity.clearOldPassword.setVisibility(View.VISIBLE);
        } else {
            activity.clearOldPassword.setVisibility(View.GONE);
        }
        // An empty field is marked invalid with require_old_password, so clearing the text also
        // disables submission through oldPwdValid.
        if (TextUtils.isEmpty(pwd)) {
            activity.oldPwdValid = false;
            activity.setOldPasswordError(true, activity.getResources().getString(R.string.require_old_password));
        } else {
            // A 64-character password is accepted; 65 or more shows invalid_old_password.
            if (pwd.length() > 64) {
                activity.oldPwdValid = false;
                activity.setOldPasswordError(true, activity.getResources().getString(R.string.invalid_old_password));
            } else {
                activity.oldPwdValid = true;
                activity.setOldPasswordError(false, "");
            }
        }
        activity.updateSubmitButton();
    }
}
