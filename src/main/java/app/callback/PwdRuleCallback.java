package app.callback;

import com.dalraria.entity.FirstPwdRuleArr;

/**
 * Receives the password rules with the request's code and message.
 */
public interface PwdRuleCallback {
    /**
     * The rule arrives together with the code and message of the same request.
     */
    void onResult(FirstPwdRuleArr rule, int code, String message);
}
