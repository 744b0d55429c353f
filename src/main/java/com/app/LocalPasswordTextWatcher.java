package com.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

/**
 * Password field: the sign-in button is enabled only while a password is entered.
 */
public class LocalPasswordTextWatcher implements TextWatcher {
    public final LoginActivity activity;

    public LocalPasswordTextWatcher(LoginActivity activity) {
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
        // Runs after every edit, so clearing the field disables the button again.
        activity.loginButton.setEnabled(s.length() > 0);
    }
}
