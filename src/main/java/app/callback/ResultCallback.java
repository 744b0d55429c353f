package app.callback;

import com.dalraria.entity.ResponseResult;

/**
 * Result listener for an operation; onRequestEnded is called when the request ends without a
 * result for onResult.
 */
public interface ResultCallback {
    void onResult(ResponseResult responseResult);

    void onRequestEnded();
}
