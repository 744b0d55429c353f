package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.FirstLoginCPActivity;

/**
 * Re-checks the confirmation against the new password on each edit and refreshes the submit button.
 */
public class ConfirmPasswordWatcher implements TextWatcher {
    private final FirstLoginCPActivity activity;

    public ConfirmPasswordWatcher(FirstLoginCPActivity activity) {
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
        // Also runs for a programmatic setText, so clearing the field revalidates as well.
        FirstLoginCPActivity.runPasswordValidation(activity);
    }
}
