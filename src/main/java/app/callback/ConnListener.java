package app.callback;

import com.dalraria.param.ValidateUserParam;

/**
 * Receives the result of a user validation or version check.
 */
public interface ConnListener {
    void onUserValidated(int code, String customerId, String authUrl, boolean forceUpgrade, String downloadUrl, String version,
                         String releaseNote, boolean valid, ValidateUserParam param);
}
