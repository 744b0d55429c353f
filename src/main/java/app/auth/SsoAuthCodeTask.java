/*
 * Finishes an OAuth2 browser sign-in from the redirect URL the browser returned. It reads the JSON
 * in ApiClient.ssoConfig to learn the response code key, the error key, whether PKCE is on and
 * whether a state value must be checked. It then validates the redirect and extracts the
 * authorization code, which it exchanges through manager.requestAuth. Each outcome is reported
 * through callback.onAuthResult with AuthStep.OAUTH2 and a ResponseResult code naming the case.
 * ApiClient.ssoConfig, stateParam, codeVerifier and identityProvider are read as static fields, so
 * they must already hold this sign-in's values when run starts.
 */
package app.auth;

import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.lightwan.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ui.Constants;
import app.callback.AuthCallback;
import app.common.AppUtils;

public class SsoAuthCodeTask implements Runnable {

    public final ApiClient manager;
    public final AuthCallback callback;
    public final String customerId;
    public final String retUrl;

    public SsoAuthCodeTask(ApiClient manager, AuthCallback callback, String customerId, String retUrl) {
        this.manager = manager;
        this.callback = callback;
        this.customerId = customerId;
        this.retUrl = retUrl;
    }

    @Override
    public void run() {
        String sn = AppUtils.getSerialNumber(manager.context);
        // This is the auth URL saved in preferences. It serves as the requestAuth endpoint and is
        // echoed back in the state-mismatch and exchange results.
        String savedAuthUrl = AppUtils.getPref("AUTHURL", "");
        String authCodeKey = "";
        String authCodeErrKey = "";
        boolean parseJson = true;
        // This flag is set only when the configured stateParam object contains the %state
        // placeholder, meaning the redirect must carry the generated state value.
        boolean useStateParam = false;
        boolean usePkce = false;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(ApiClient.ssoConfig).nextValue();
            // An absent pkceEnable counts as false. When it is true, the stored codeVerifier is
            // sent with the code.
            usePkce = jsonObject.has("pkceEnable") && jsonObject.getBoolean("pkceEnable");
            // A config without authCodeConfig throws JSONException here and counts as a parse failure.
            JSONObject authCodeConfig = jsonObject.getJSONObject("authCodeConfig");
            Logger.debug("sso authCodeConfig：" + authCodeConfig.toString());
            // A missing responseCodeKey or responseErrorKey leaves that key empty.
            authCodeKey = authCodeConfig.has("responseCodeKey") ? authCodeConfig.getString("responseCodeKey") : "";
            authCodeErrKey = authCodeConfig.has("responseErrorKey") ? authCodeConfig.getString("responseErrorKey") : "";
            JSONObject stateParam = authCodeConfig.has("stateParam") ? authCodeConfig.getJSONObject("stateParam") : null;
            if (stateParam != null)
                useStateParam = stateParam.toString().contains("%state");
        } catch (JSONException | ClassCastException e) {
            // ClassCastException covers a config whose top-level value is not an object. Either
            // way, the raw config text is returned as the content of a JSONERROR result.
            parseJson = false;
        }
        if (!parseJson) {
            Logger.debug("sso parse json fail");
            callback.onAuthResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.JSONERROR.getValue(), ApiClient.ssoConfig), customerId, "", "", "", sn);
            return;
        }

        //login result
        Logger.debug("sso retUrl received");
        ResponseResult responseResult;
        // An empty redirect is reported as NO_RESULT_RETURN_BROWSER without the saved URL.
        if (retUrl.isEmpty()) {
            callback.onAuthResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()), customerId, "", "", "", sn);
            return;
        } else if (useStateParam && !(retUrl.contains(ApiClient.stateParam))) {
            // The state check is a plain substring test of the whole redirect against
            // ApiClient.stateParam. A mismatch returns INVALID_STATE_PARAM together with the saved
            // URL.
            callback.onAuthResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.INVALID_STATE_PARAM.getValue()), customerId, "", "",
                    savedAuthUrl, sn);
            return;
        }
        Logger.debug("sso authCodeKey：" + authCodeKey);
        // A substring test picks the branch. If the code key appears anywhere in the redirect, the
        // redirect is treated as a success response; otherwise the error key is read.
        if (retUrl.contains(authCodeKey)) {
            String authCode = AppUtils.getUrlParameter(retUrl, authCodeKey);
            Logger.debug("sso authCode received");
            // The key can be present with an empty value, which is reported like an empty
            // redirect.
            if (!authCode.isEmpty()) {
                HashMap<String, String> arguments = new HashMap<>();
                if (usePkce) {
                    arguments.put("codeVerifier", ApiClient.codeVerifier);
                }
                arguments.put("authorizationCode", authCode);
                // The redirect URI depends on the build: one scheme when Constants.isAppex is set,
                // the other otherwise.
                if (Constants.isAppex) {
                    arguments.put("redirectUri", "com.dalraria://redirect");
                } else {
                    arguments.put("redirectUri", "com.lightwan://redirect");
                }
                arguments.put("identityProvider", ApiClient.identityProvider);
                Logger.debug("sso begin request auth interface");
                // The code is exchanged at the saved auth URL. The credential arguments stay blank
                // because the code, redirect URI, identity provider and optional verifier in
                // arguments carry the login, and the outcome then goes to the callback.
                responseResult = manager.requestAuth(savedAuthUrl, "", "",
                        customerId, sn, "", "",
                        "", "", null,
                        false, arguments, callback);
                callback.onAuthResult(AuthStep.OAUTH2, null, responseResult,
                        customerId, "", "", savedAuthUrl, sn);
            } else {
                callback.onAuthResult(AuthStep.OAUTH2, null,
                        new ResponseResult(AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()), customerId, "", "",
                        "", sn);
            }
        } else {
            Logger.debug("sso authCodeErrKey：" + authCodeErrKey);
            String errorMessage = AppUtils.getUrlParameter(retUrl, authCodeErrKey);
            // A redirect with no value for the error key falls back to the localized
            // unknown-reason text, so the OAUTH2_FAILED result carries a message.
            if (errorMessage.isEmpty()) {
                errorMessage = manager.context.getString(R.string.unknown_reason);
            }
            Logger.debug("sso req Err：" + errorMessage);
            callback.onAuthResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.OAUTH2_FAILED.getValue(), errorMessage),
                    customerId, "", "", "", sn);
        }
    }
}
