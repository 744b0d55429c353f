package app.callback;

import com.dalraria.entity.ResponseResult;

/**
 * Single-result listener for an operation.
 */
public interface ResultCallback {
    void onResult(ResponseResult responseResult);
}
