package app.callback;

import com.dalraria.param.ValidateUserParam;

/**
 * Receives the result of a user validation or version check.
 */
public interface ConnListener {
    void onUserValidated(int code, String val1, String val2, boolean upgrade, String val3, String val4,
                         String val5, boolean flag, ValidateUserParam param);
}
