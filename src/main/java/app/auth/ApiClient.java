package app.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.app.auth.GsonProvider;
import com.dalraria.BaseActivity;
import com.dalraria.BaseLoginActivity;
import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.entity.UpgradeNoticeDto;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.enums.OAuthDigest;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.util.OAuthUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.AuthCallback;
import app.callback.ConfigCallback;
import app.callback.ConnListener;
import app.callback.DiagCallback;
import app.callback.FailureCallback;
import app.callback.LoginListener;
import app.callback.PwdRuleCallback;
import app.callback.ResultCallback;
import app.common.AppUtils;

/*
 * Wire format (the server stand-in follows it).
 * Every request: headers "sn" (device serial), "type: android", "content-type: application/json"; calls made with a
 * session add "X-LW-AUTH-HEADER: <token>". Bodies are JSON objects; customerId is the tenant's number (as a JSON
 * string here, a number in disconnect). Success is HTTP 200 with a JSON body. Any other status may carry
 * {"code":n,"message":"...","invalidReasonCode":r}: the app reports code n (else the HTTP status) and content
 * "n message"; r on a 401: 1 password changed, 3 forced offline, 5 LDAP change. A 401 asking for device binding has
 * "binding" in its message and adds "bindingToken", "bindMessage", "recoveryCode".
 * <auth>/x below is authUrl with its last segment replaced by x; <origin> is its scheme://host:port.
 * GET  {ORCH_URL | https://auth[bak].orchestrator.example}/api/mobile/v1/orchinfo?customerId=<name or number>&sn=&model=android
 *      -> {"authUrl":"http://host:port/api/user/auth","customerId":42}
 * GET  <auth>/authmethod?customerId= -> {authType "LOCAL"|"SSO"|"DINGDING"|"DINGDING_SSO", hasSSO, hasDingDing,
 *      enableForgetPassword, authConfigs[{appId, redirectUri, responseType, scope, nonce, state, prompt, organizationName}],
 *      ssoConfig{authorizeUrl, params{name: value, values may hold %redireuri %codechallenge %state}, pkceEnable,
 *      codeChallengeMethod "S256"|"plain", identityProvider, authCodeConfig{responseCodeKey, responseErrorKey, stateParam{..:"%state"}}}}
 * GET  <origin>/api/mobile/v1/notice?customerId= -> {} or {template, title, message, startTime, endTime, upgrading, checkingPeriod}
 * GET  <origin>/api/mobile/v1/upgrade?customerId=&version=&model=android -> {version, forceUpgrade, url, releaseNote, checkingPeriod}
 * POST authUrl {customerId, username, password, sn, type, version, validation (OTP/SMS code), middleToken, identityProvider,
 *      authorizationCode, redirectUri, codeVerifier (SSO), appId (DingTalk: identityProvider "DINGDING")}
 *      -> {"X-LW-AUTH-HEADER", accountName, allowChangePass, needResetPassword, otpRecoverCode[]}
 *       | {otpMiddleToken, otpKey (enrolment), accountName} | {phoneNumber, middleToken}; 426 = client version too low
 * GET  <auth>/pwdrule?customerId= (token) -> {newPwdRule, confirmPwdSame, ruleArr[{pwdRegularStr, clientName}]}
 * POST <auth>/resetpassword (token) {customerId, oldPassword, newPassword, sn}
 * POST <auth>/verification/send, <forgot>/send {customerId, username, phone|mailbox, middleToken, type "sms"|"mail"}
 * POST <origin>/api/mobile/v2/forgotpassword/mode {sn, customerId, username}
 *      -> {resetPwdMethod, phone, mailbox, phoneMiddleToken, mailboxMiddleToken, pwdRule{as pwdrule}}
 * POST <forgot>/reset {customerId, username, validation, newPassword, middleToken, sn}   (<forgot> = .../forgotpassword)
 * POST authUrl with /auth -> /recoverOtpKey {customerId, middleToken, recoveryCode, sn} -> {otpMiddleToken, otpKey, accountName}
 * POST <auth>/connect (token) {customerId, sn, version} -> {customerId, commaddr, cpeId, orchId, filterVerUrl, heartbeatUrl,
 *      heartbeatInterval, filterName, filterVersion (both optional), msgChannel, backupCommaddrs[], extraCommaddrs[], rollover};
 *      a response header "orch-logfile: true" asks for a diagnosis upload
 * GET  filterVerUrl (token) -> the filter JSON
 * POST <auth>/signout (token) {sn, signature}
 * Disconnect and heartbeat: see DisconnectNotifyTask and HeartbeatTask.
 */

/**
 * The app's calls to the orchestrator. Methods that callers run on the UI thread start their own thread; results go
 * to the callbacks the callers pass.
 */
public class ApiClient {

    /**
     * The backup host below is tried only when this lookup fails.
     */
    public static final String ORCH_INFO_URL = "https://auth.orchestrator.example/api/mobile/v1/orchinfo";
    public static final String ORCH_INFO_BAK_URL = "https://authbak.orchestrator.example/api/mobile/v1/orchinfo";

    /**
     * Process-wide state. The binding fields are refreshed only by error bodies that carry a
     * bindingToken; the SSO fields are written by openBrowser and outlive it.
     */
    public static String smsBindingToken = "";
    public static String ssoConfig = "";
    public static String stateParam = "";
    public static String codeVerifier = "";
    public static String identityProvider = "OAUTH2";
    public static String recoveryCode = "";
    public static String bindMessage = "";

    public final Context context;
    public final HttpParams httpParams = new BasicHttpParams();
    public final String deviceId;

    public static class AuthResult {
        public int code;
        public String content;
    }

    public ApiClient(Context context) {
        this.context = context;
        // 10 s to connect, 20 s per read. Exceeding either surfaces as an InterruptedIOException
        // and is reported as TIMEOUT.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        // Sent as the "sn" header on every request.
        deviceId = AppUtils.getSerialNumber(context);
    }

    public static String getOauthProvider() {
        return identityProvider;
    }

    public static String getDingProvider() {
        return "DINGDING";
    }

    public static String getBindingToken() {
        return smsBindingToken;
    }

    /** The tenant's auth URL (content) and numeric customerId; the lookup host is swapped for ORCH_URL when set. */
    public static ResponseResult fetchOrchInfo(ApiClient api, String customerIdStr, String sn, String url) {
        String orch = AppUtils.getPref("ORCH_URL", "");
        if (!orch.isEmpty()) {
            url = orch.replaceAll("/+$", "") + url.substring(origin(url).length());
        }
        ResponseResult r = api.request(url + "?customerId=" + Uri.encode(customerIdStr) + "&sn=" + Uri.encode(sn)
                + "&model=android", null, null, 0);
        if (r.code == 0) {
            try {
                JSONObject o = new JSONObject(r.content);
                r = new ResponseResult(0, o.getString("authUrl"));
                // customerId must be an integer; anything else becomes JSONERROR.
                r.setCustomerId(String.valueOf(o.getInt("customerId")));
            } catch (JSONException e) {
                r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.content);
            }
        }
        return r;
    }

    /** Sign-in: finds the tenant, then the customer step, the SSO browser start or (after the version check) the login. */
    public void startAuth(final String customerIdStr, final String password, final String username, final String url,
                          final String token, final AuthCallback cb, final String code, final String middleToken,
                          final boolean authPending, final LoginUIStyle style, final boolean needBinding,
                          final BaseLoginActivity activity, final HashMap<String, String> thirdInfo,
                          final AuthConfigsDto dingDto, final ConnListener connListener, final LoginListener loginListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The step reported with every result of this sign-in.
                AuthStep step = style == LoginUIStyle.SSO ? AuthStep.OAUTH2 : AuthStep.CUSTOMERID;
                ResponseResult r = fetchOrchInfo(ApiClient.this, customerIdStr, deviceId, ORCH_INFO_URL);
                if (r.code != 0) {
                    // The backup is tried once after any failure, HTTP errors included.
                    r = fetchOrchInfo(ApiClient.this, customerIdStr, deviceId, ORCH_INFO_BAK_URL);
                }
                if (r.code != 0) {
                    cb.onAuthResult(step, null, r, customerIdStr, password, username, url, deviceId);
                    return;
                }
                String authUrl = r.content;
                String cid = r.customerId;
                HashMap<String, String> saved = new HashMap<>();
                saved.put("CUSTOMERIDSTR", customerIdStr);
                saved.put("CUSTOMERID", cid);
                saved.put("AUTHURL", authUrl);
                // Saved before the notice check, so the tenant lookup is kept even when sign-in
                // stops there.
                AppUtils.saveMap(saved);
                // Only checked when a LoginListener is given. While maintenance is under way,
                // sign-in stops with HAS_ORCH_UPGRADE.
                if (loginListener != null && checkNotice(authUrl, cid, loginListener)) {
                    cb.onAuthResult(step, null, new ResponseResult(AuthStatus.HAS_ORCH_UPGRADE.getValue()), cid, password,
                            username, authUrl, deviceId);
                    return;
                }
                if (style == LoginUIStyle.CUSTOMER_UI || style == LoginUIStyle.SSO) {
                    // cid comes from getInt, so it is digits only and needs no encoding.
                    r = request(sibling(authUrl, "authmethod") + "?customerId=" + cid, null, null, 0);
                    AuthMethod method = null;
                    if (r.code == 0) {
                        try {
                            JSONObject sso = new JSONObject(r.content).optJSONObject("ssoConfig");
                            // Kept as a string, "" when the server sends no ssoConfig.
                            ssoConfig = sso == null ? "" : sso.toString();
                            method = GsonProvider.create().fromJson(r.content, AuthMethod.class);
                            AppUtils.putPref("EnableForgetPassword", method.isEnableForgetPassword() ? "1" : "0");
                            cb.onStatusChanged(method.isEnableForgetPassword());
                            // SSO opens the browser. CUSTOMER_UI gets SWITCH_TO_LOCAL_UI with the
                            // authmethod body as content.
                            r = style == LoginUIStyle.SSO ? openBrowser(activity, sso)
                                    : new ResponseResult(AuthStatus.SWITCH_TO_LOCAL_UI.getValue(), r.content);
                        } catch (JSONException | RuntimeException e) {
                            r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.content);
                        }
                    }
                    cb.onAuthResult(step, method, r, cid, password, username, authUrl, deviceId);
                } else if (connListener != null) {
                    // Runs synchronously on this thread. The login is not started here; it
                    // continues from the listener with param.
                    versionCheck(cid, AppUtils.getAppVersion(context), authUrl, connListener,
                            new ValidateUserParam(authUrl, style, cid, activity != null && activity.isManual, activity,
                                    customerIdStr, token, false, password, username, code, middleToken, thirdInfo, dingDto));
                } else {
                    // authenticate starts yet another thread.
                    authenticate(authUrl, style, cid, false, cb, customerIdStr, token, false, password, username, code,
                            middleToken, thirdInfo, dingDto);
                }
            }
        }).start();
    }

    /** Builds the SSO authorize URL (PKCE and state from OAuthUtil) and opens it in the browser. */
    private ResponseResult openBrowser(final BaseLoginActivity activity, JSONObject sso) throws JSONException {
        // Without an authorizeUrl no browser is opened.
        if (sso == null || sso.optString("authorizeUrl").isEmpty()) {
            return new ResponseResult(AuthStatus.MISSING_PARAM.getValue());
        }
        OAuthUtil.clearCache();
        // codeVerifier and stateParam are statics, so they stay available after this call returns.
        codeVerifier = OAuthUtil.getCodeVerifier(43);
        // Anything other than "plain" (case-insensitive), including a missing value, gives SHA256.
        String challenge = OAuthUtil.getCodeChallenge(codeVerifier, 43,
                "plain".equalsIgnoreCase(sso.optString("codeChallengeMethod")) ? OAuthDigest.PLAIN : OAuthDigest.SHA256);
        stateParam = OAuthUtil.GetRandomState(16);
        // Stays in effect for later logins; OAUTH2 when absent.
        identityProvider = sso.optString("identityProvider", "OAUTH2");
        HashMap<String, String> params = new HashMap<>();
        JSONObject p = sso.optJSONObject("params");
        // A missing params object iterates over nothing.
        for (Iterator<String> keys = p != null ? p.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String k = keys.next();
            params.put(k, p.getString(k));
        }
        final String url = OAuthUtil.produceAuthCodeUrl(sso.getString("authorizeUrl"), sso.optBoolean("pkceEnable"),
                challenge, stateParam, params);
        // Set before the browser is launched. The launch itself is posted to the UI thread, and
        // this method returns without waiting for it.
        BaseLoginActivity.ssoBrowserPending = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(OAuthUtil.startDefaultBrowser(url));
            }
        });
        return new ResponseResult(AuthStatus.OPEN_BROWSER.getValue());
    }

    /** The login POST once the version check let it go on; the result goes to cb under USER or DingAUTH. */
    public void authenticate(final String authUrl, final LoginUIStyle style, final String customerId, final boolean manual,
                             final AuthCallback cb, final String customerIdStr, final String token, final boolean changePass,
                             final String password, final String username, final String validation,
                             final String middleToken, final HashMap<String, String> map, final AuthConfigsDto dingDto) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = requestAuth(authUrl, password, username, customerId, deviceId, validation, middleToken,
                        customerIdStr, token, dingDto, manual, map, cb);
                // DingAUTH for the DINGDING style, USER for every other style.
                cb.onAuthResult(style == LoginUIStyle.DINGDING ? AuthStep.DingAUTH : AuthStep.USER, null, r, customerId,
                        password, username, authUrl, deviceId);
            }
        }).start();
    }

    /** The login POST itself (synchronous); a 426 shows the version-too-low message through cb.onMessage. */
    public ResponseResult requestAuth(String url, String password, String username, String customerId, String sn,
                                      String validation, String middleToken, String customerIdStr, String token,
                                      AuthConfigsDto dingDto, boolean manual, HashMap<String, String> args, AuthCallback cb) {
        // Null arguments leave their keys out of the body.
        JSONObject body = json("customerId", customerId, "username", username, "password", password, "sn", sn,
                "type", "android", "version", AppUtils.getAppVersion(context), "validation", validation,
                "middleToken", middleToken);
        if (dingDto != null) {
            body = json(body, "identityProvider", getDingProvider(), "authorizationCode", dingDto.getAuthCode(),
                    "appId", dingDto.getAppId());
        }
        // Extra fields are written last, so they overwrite same-named keys above.
        if (args != null) {
            for (Map.Entry<String, String> e : args.entrySet()) {
                body = json(body, e.getKey(), e.getValue());
            }
        }
        ResponseResult r = request(url, null, body, 0);
        // request() sets errResContent on every non-200 reply, so the 426 message is present. The
        // code is then remapped to CLIENT_VERSION_LOW.
        if (r.code == 426) {
            cb.onMessage(r.errResContent.getContent());
            r.setCode(AuthStatus.CLIENT_VERSION_LOW.getValue());
        }
        return r;
    }

    /** One re-auth after a 502: looks the tenant up again; a new auth URL is saved and reported as ORCH_CONFIG_CHAGNE. */
    public void retryAuth(final String customerId, final String authUrl, final Object cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = fetchOrchInfo(ApiClient.this, customerId, deviceId, ORCH_INFO_URL);
                if (r.code != 0) {
                    r = fetchOrchInfo(ApiClient.this, customerId, deviceId, ORCH_INFO_BAK_URL);
                }
                // Only a different, non-empty auth URL counts as a change. An unchanged URL
                // becomes CONNECTERROR, and a failed lookup keeps its own code.
                if (r.code == 0 && !TextUtils.isEmpty(authUrl) && !r.content.equals(authUrl)) {
                    AppUtils.putPref("AUTHURL", r.content);
                    r = new ResponseResult(AuthStatus.ORCH_CONFIG_CHAGNE.getValue());
                } else if (r.code == 0) {
                    r = new ResponseResult(AuthStatus.CONNECTERROR.getValue());
                }
                Logger.debug("retryAuth result:" + r);
                // Dispatch by callback type, first match wins. Any other type gets no result.
                if (cb instanceof AuthCallback) {
                    ((AuthCallback) cb).onAuthResult(AuthStep.USER, null, r, customerId, "", "", authUrl, deviceId);
                } else if (cb instanceof ResultCallback) {
                    ((ResultCallback) cb).onResult(r);
                } else if (cb instanceof ConfigCallback) {
                    config((ConfigCallback) cb, r);
                } else if (cb instanceof ConnListener) {
                    ((ConnListener) cb).onUserValidated(r.code, customerId, authUrl, false, null, null, null, false, null);
                } else if (cb instanceof BaseActivity) {
                    ((BaseActivity) cb).handleBadGateway();
                }
            }
        }).start();
    }

    /** Version check; ConnListener gets (code, customerId, authUrl, force, downloadUrl, version, releaseNote, ok, param). */
    public void checkForUpdate(final String customerId, final String version, final String authUrl,
                               final ConnListener listener, final ValidateUserParam param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                versionCheck(customerId, version, authUrl, listener, param);
            }
        }).start();
    }

    private void versionCheck(String customerId, String version, String authUrl, ConnListener listener, ValidateUserParam param) {
        ResponseResult r = request(origin(authUrl) + "/api/mobile/v1/upgrade?customerId=" + Uri.encode(customerId)
                + "&version=" + Uri.encode(version) + "&model=android", null, null, 0);
        if (r.code == 0) {
            try {
                JSONObject o = new JSONObject(r.content);
                // Never below 30. For example, checkingPeriod 10 or a missing value both store
                // "30".
                AppUtils.putPref("UPDATE_INTERVAL", "" + Math.max(30, o.optInt("checkingPeriod", 30)));
                AppUtils.putPref("LAST_TIME_STAMP", "" + System.currentTimeMillis());
                // Missing fields arrive as false or "".
                listener.onUserValidated(0, customerId, authUrl, o.optBoolean("forceUpgrade"), o.optString("url"),
                        o.optString("version"), o.optString("releaseNote"), true, param);
                return;
            } catch (JSONException e) {
                r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.content);
            }
        }
        // The failure path passes the request's code (or JSONERROR) with ok false.
        listener.onUserValidated(r.code, customerId, authUrl, false, null, null, null, false, param);
    }

    /** Maintenance notice (synchronous); true while the maintenance is under way. */
    public boolean checkNotice(String authUrl, String customerId, LoginListener listener) {
        ResponseResult r = request(origin(authUrl) + "/api/mobile/v1/notice?customerId=" + Uri.encode(customerId), null, null, 0);
        try {
            // A failed request is read as "{}", so it shows no notice and returns false.
            JSONObject o = new JSONObject(r.code == 0 ? r.content : "{}");
            if (r.code == 0) {
                // Stored as "0" when the server sends no checkingPeriod.
                AppUtils.putPref("NOTICE_TIME", "" + o.optInt("checkingPeriod", 0));
                AppUtils.putPref("LAST_NOTICE_TIME", "" + System.currentTimeMillis());
            }
            // A notice is shown only when it has a template or message. Its "upgrading" flag
            // decides whether sign-in stops.
            if (o.has("template") || o.has("message")) {
                listener.onUpgradeNotice(GsonProvider.create().fromJson(r.content, UpgradeNoticeDto.class), o.optBoolean("upgrading"));
                return o.optBoolean("upgrading");
            }
        } catch (JSONException | RuntimeException e) {
            // Gson parse errors land here too and count as no maintenance.
            Logger.debug("notice: " + e.getMessage());
        }
        return false;
    }

    /** Checks that the tenant's auth URL answers (its sign-in methods); code 0 when it does. */
    public AuthResult checkAuthUrl(String authUrl, String customerId) {
        ResponseResult r = request(sibling(authUrl, "authmethod") + "?customerId=" + Uri.encode(customerId), null, null, 0);
        AuthResult result = new AuthResult();
        result.code = r.code;
        result.content = r.content;
        return result;
    }

    /** Password rules for the first-login change; an empty rule set when they cannot be read. */
    public void requestPwdRule(final String url, final String customerId, final PwdRuleCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session token is taken from the saved "TOKEN" preference.
                ResponseResult r = request(sibling(url, "pwdrule") + "?customerId=" + Uri.encode(customerId),
                        AppUtils.getPref("TOKEN", ""), null, 0);
                FirstPwdRuleArr rule = null;
                try {
                    rule = r.code == 0 ? GsonProvider.create().fromJson(r.content, FirstPwdRuleArr.class) : null;
                } catch (RuntimeException e) {
                    r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.content);
                }
                // The callback never gets a null rule set.
                cb.onResult(rule == null ? new FirstPwdRuleArr() : rule, r.code, r.content);
            }
        }).start();
    }

    public void changePassword(final String url, final String oldPassword, final String newPassword, final String token,
                               final String customerId, final ResultCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // okCode 200, so a success arrives as code 200 here, not 0.
                cb.onResult(request(url, token, json("customerId", customerId, "oldPassword", oldPassword,
                        "newPassword", newPassword, "sn", deviceId), 200));
            }
        }).start();
    }

    /** Forgot password: sets the new password with the code sent by sendVerificationCode. */
    public void resetPassword(final String url, final String customerId, final String username, final String code,
                              final String newPassword, final String middleToken, final ResultCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // sibling swaps the last segment, e.g. ".../forgotpassword/send" becomes
                // ".../forgotpassword/reset".
                cb.onResult(request(sibling(url, "reset"), null, json("customerId", customerId, "username", username,
                        "validation", code, "newPassword", newPassword, "middleToken", middleToken, "sn", deviceId), 200));
            }
        }).start();
    }

    /** Sends an SMS (phone) or mail code; handler gets what 12288 with "code" (200 = sent) and "content". */
    public void sendVerificationCode(final String url, final String customerId, final String username, final String contact,
                                     final boolean phone, final String middleToken, final Handler handler, boolean async) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request(url, null, json("customerId", customerId, "username", username,
                        phone ? "phone" : "mailbox", contact, "middleToken", middleToken, "type", phone ? "sms" : "mail"), 200);
                Bundle data = new Bundle();
                data.putInt("code", r.code);
                // Content is "" on success and "n message" on an error.
                data.putString("content", r.code == 200 ? "" : r.content);
                Message msg = handler.obtainMessage(12288);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        };
        // When async is false, the caller blocks until the request finishes.
        if (async) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /** VPN connect; the configuration goes to cb in ConfigCallback's order. */
    public void connect(final String url, final String token, final String customerId, final String version,
                        final DiagCallback events, final ConfigCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // events is passed on so an "orch-logfile: true" header triggers a diagnosis
                // upload.
                config(cb, request(url, token, json("customerId", customerId, "sn", deviceId, "version", version), 0, events));
            }
        }).start();
    }

    private static void config(ConfigCallback cb, ResponseResult r) {
        // On failure the object stays empty: every num and str is null, both arrays are null,
        // rollover is false, and r carries the error code.
        JSONObject o = new JSONObject();
        try {
            if (r.code == 0) {
                o = new JSONObject(r.content);
            }
        } catch (JSONException e) {
            r = new ResponseResult(AuthStatus.JSONERROR.getValue(), r.content);
        }
        cb.onConfigReceived(r, num(o, "customerId"), str(o, "commaddr"), num(o, "cpeId"), num(o, "orchId"),
                str(o, "filterVerUrl"), str(o, "heartbeatUrl"), num(o, "heartbeatInterval"), str(o, "filterName"),
                num(o, "filterVersion"), o.optString("msgChannel", ""), o.optJSONArray("backupCommaddrs"),
                o.optJSONArray("extraCommaddrs"), o.optBoolean("rollover"));
    }

    private static Integer num(JSONObject o, String key) {
        // Absent gives null; present but not numeric gives 0.
        return o.has(key) ? o.optInt(key) : null;
    }

    private static String str(JSONObject o, String key) {
        return o.has(key) ? o.optString(key) : null;
    }

    /** Filter download: code 0 with the raw filter JSON as content. */
    public void loadFilter(final String key, final String url, final FailureCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request(url, AppUtils.getPref("TOKEN", ""), null, 0);
                // Called on success as well. Code 0 means content holds the filter JSON.
                cb.onFailure(r, key, r.content);
            }
        }).start();
    }

    public static String origin(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }

    public static String sibling(String url, String name) {
        return url.substring(0, url.lastIndexOf('/') + 1) + name;
    }

    /** A JSON object from name/value pairs (a first JSONObject argument is extended); null values are left out. */
    public static JSONObject json(Object... pairs) {
        // With an odd count, the first argument is the object to extend. It is modified and
        // returned, not copied.
        JSONObject o = pairs.length % 2 == 1 ? (JSONObject) pairs[0] : new JSONObject();
        try {
            for (int i = pairs.length % 2; i < pairs.length; i += 2) {
                // A null value removes the key, and a later pair overwrites an earlier one.
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // An error stops the loop; pairs written before it stay.
            Logger.debug(e.getMessage());
        }
        return o;
    }

    public ResponseResult request(String url, String token, JSONObject body, int okCode) {
        return request(url, token, body, okCode, null);
    }

    /** GET (body null) or POST; see the wire format above. okCode is what an HTTP 200 is reported as. */
    public ResponseResult request(String url, String token, JSONObject body, int okCode, DiagCallback diag) {
        ResponseResult r = new ResponseResult();
        // One client per request, always shut down in the finally block.
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpRequestBase req = body == null ? new HttpGet(url) : new HttpPost(url);
            if (body != null) {
                ((HttpPost) req).setEntity(new StringEntity(body.toString(), "UTF-8"));
            }
            req.addHeader("content-type", "application/json");
            req.addHeader("sn", deviceId);
            req.addHeader("type", "android");
            if (!TextUtils.isEmpty(token)) {
                req.addHeader("X-LW-AUTH-HEADER", token);
            }
            HttpResponse response = client.execute(req);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so error replies keep their text.
            r.setContent(response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"));
            if (status == 200) {
                r.setCode(okCode);
                // A diagnosis is sent only when a DiagCallback was passed and the header is
                // exactly "true".
                for (Header header : response.getHeaders("orch-logfile")) {
                    if (diag != null && "true".equals(header.getValue())) {
                        DeviceUtils.sendDiagnosis(context.getApplicationContext(), true, false, diag);
                    }
                }
                return r;
            }
            // The HTTP status stays as the code when the error body is not JSON or has no "code".
            r.setCode(status);
            try {
                JSONObject err = new JSONObject(r.content);
                ErrResContent errRes = ErrorParser.parse(r.content);
                r.setCode(err.optInt("code", status));
                r.setContent(r.code + " " + errRes.getContent());
                r.setErrResContent(errRes);
                // Binding fields change only when bindingToken is present; otherwise earlier
                // values remain.
                if (err.has("bindingToken")) {
                    smsBindingToken = err.optString("bindingToken");
                    bindMessage = err.optString("bindMessage");
                    recoveryCode = err.optString("recoveryCode");
                }
            } catch (JSONException e) {
                r.setErrResContent(ErrorParser.parse(r.content));
            }
        } catch (UnknownHostException e) {
            r = new ResponseResult(AuthStatus.UNKNOWNHOST.getValue(), e.getMessage());
        } catch (InterruptedIOException e) {
            r = new ResponseResult(AuthStatus.TIMEOUT.getValue(), e.getMessage());
        } catch (IOException e) {
            r = new ResponseResult(AuthStatus.CONNECTERROR.getValue(), e.getMessage());
        } catch (RuntimeException e) {
            r = new ResponseResult(AuthStatus.UNKNOWNERROR.getValue(), e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
        Logger.debug("request " + url + " -> " + r.code);
        return r;
    }
}
