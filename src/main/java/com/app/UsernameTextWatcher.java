package com.app;

import app.ui.PasswordTextWatcher;

import com.dalraria.LoginActivity;

/**
 * Username field: a saved password is dropped once the username differs from the saved one
 * (the same check as the customer id field).
 */
public class UsernameTextWatcher extends PasswordTextWatcher {
    /**
     * All behaviour comes from PasswordTextWatcher.
     */
    public UsernameTextWatcher(LoginActivity activity) {
        super(activity);
    }
}
