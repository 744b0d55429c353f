package app.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

/**
 * Delivers the whole connection configuration in one call. The boxed Integer parameters allow a
 * value to be absent.
 */
public interface ConfigCallback {
    void onConfigReceived(
            ResponseResult responseResult,
            Integer sockTimeout,
            String sockType,
            Integer kcpSndwnd,
            Integer kcpRcvwnd,
            String certSubject,
            String certPubkey,
            Integer certValidity,
            String certSignature,
            Integer isfidoauth,
            String publicResUrl,
            JSONArray privateResSuffix,
            JSONArray privateResIp,
            boolean webRttDetection
    );
}
