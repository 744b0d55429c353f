package app.auth;

import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.OtpResultCallback;

/**
 * Sends an OTP recovery code; on success (200) the callback gets the new middle token, the user and the key to enrol.
 */
public class RecoverRequestTask implements Runnable {

    public final ApiClient manager;
    public final String url;
    public final String customerId;
    public final String middleToken;
    public final String code;
    public final OtpResultCallback callback;

    public RecoverRequestTask(ApiClient manager, String url, String customerId, String middleToken, String code,
                              OtpResultCallback callback) {
        this.manager = manager;
        this.url = url;
        this.customerId = customerId;
        this.middleToken = middleToken;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void run() {
        ResponseResult r = manager.request(url, null, ApiClient.json("customerId", customerId, "middleToken", middleToken,
                "recoveryCode", code, "sn", manager.deviceId), 200);
        // On 200 the callback gets the server's otpMiddleToken, or the sent token when the answer
        // has none.
        if (r.getCode() == 200) {
            try {
                JSONObject o = new JSONObject(r.getContent());
                callback.onOtpResult(200, "", o.optString("otpMiddleToken", middleToken), o.optString("accountName"),
                        o.optString("otpKey"));
                return;
            } catch (JSONException e) {
                // A 200 whose body is not JSON is reported as JSONERROR with the raw body.
                r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.getContent());
            }
        }
        // Every failure hands back the original middle token with an empty account and key. The
        // callback is called exactly once per run.
        callback.onOtpResult(r.getCode(), r.getContent(), middleToken, "", "");
    }
}
