/*
 * Receives auth step results with up to five string values, plain messages, and enabled-state
 * changes.
 */
package app.callback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;

public interface AuthCallback {
    void onAuthResult(AuthStep authStep, AuthMethod method, ResponseResult responseResult, String val1, String val2, String val3, String val4, String val5);

    void onMessage(String message);

    void onStatusChanged(boolean enabled);
}
