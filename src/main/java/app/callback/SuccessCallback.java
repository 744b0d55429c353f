/*
 * Receives one ResponseResult through onSuccess.
 */
package app.callback;

import com.dalraria.entity.ResponseResult;

public interface SuccessCallback {
    void onSuccess(ResponseResult responseResult);
}
