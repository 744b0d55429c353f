package app.callback;

import com.dalraria.entity.ResponseResult;

/**
 * Invoked on failure, with the failing domain and reason alongside the result.
 */
public interface FailureCallback {
    void onFailure(ResponseResult responseResult, String failDomain, String failReason);
}
