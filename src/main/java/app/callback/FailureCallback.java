package app.callback;

import com.dalraria.entity.ResponseResult;

/**
 * Receives the filter download: its result, the filter version key and the downloaded content.
 */
public interface FailureCallback {
    void onFailure(ResponseResult responseResult, String filterVersion, String content);
}
