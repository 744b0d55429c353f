/*
 * Validates the new-password field of the first-login password change after each edit, writing the
 * outcome into the activity's newPwdValid flag and error display. The clear icon follows whether
 * the field has text. Non-empty input is checked against the activity's pwdRule list when
 * hasNewPwdRule is set, or else against a 64-character limit, and is then cross-checked by
 * validatePasswords. The submit button state is refreshed last in every case.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.FirstLoginCPActivity;
import com.dalraria.entity.FirstPwdRuleDto;
import com.lightwan.R;

import app.common.StrUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FirstLoginNewPwdWatcher implements TextWatcher {
    private final FirstLoginCPActivity activity;

    public FirstLoginNewPwdWatcher(FirstLoginCPActivity activity) {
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
        String pwd = StrUtils.getText(activity.newPassword);
        if (!TextUtils.isEmpty(pwd)) {
            activity.clearNewPassword.setVisibility(View.VISIBLE);
        } else {
            activity.clearNewPassword.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(pwd)) {
            activity.newPwdValid = false;
            activity.setNewPasswordError(true, activity.getResources().getString(R.string.enter_pwd));
        } else {
            if (activity.hasNewPwdRule) {
                ArrayList<FirstPwdRuleDto> ruleList = activity.pwdRule.getRuleArr();
                // Rules are checked in order, and the loop stops at the first one whose regex does
                // not match the whole password, showing that rule's client name. For example, a
                // rule ".{8,}" rejects "abc". newPwdValid ends true only when every rule matches.
                // With an empty list the loop never runs and newPwdValid keeps its previous value.
                for (int i = 0; i < ruleList.size(); i++) {
                    FirstPwdRuleDto rule = ruleList.get(i);
                    if (!Pattern.matches(rule.getPwdRegularStr(), pwd)) {
                        activity.newPwdValid = false;
                        activity.setNewPasswordError(true, rule.getClientName());
                        break;
                    } else {
                        activity.newPwdValid = true;
                        activity.setNewPasswordError(false, "");
                    }
                }
            } else {
                // Without rules only length is checked: 64 characters pass and 65 fail.
                if (pwd.length() > 64) {
                    activity.newPwdValid = false;
                    activity.setNewPasswordError(true, activity.getResources().getString(R.string.error_3006_invalid_password));
                } else {
                    activity.newPwdValid = true;
                    activity.setNewPasswordError(false, "");
                }
            }
            // validatePasswords runs only for non-empty input; an empty field skips it.
            activity.validatePasswords();
        }
        activity.updateSubmitButton();
    }
}
