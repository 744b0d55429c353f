/*
 * Handles the login screen's authentication flow: it checks and submits credentials, then reacts
 * to each result by opening the next screen, saving session values, or showing an error. autoLogin
 * reads saved preferences, fills in first-run defaults for the two auto-login checkboxes and may
 * call loginWith. loginWith goes through submitLogin, which validates input and hands the request
 * to apiClient.startAuth. onAuthResult moves each outcome onto the UI thread and branches on the
 * numeric code: success goes to a password reset, OTP, SMS or main screen, and other codes show
 * step-specific errors or change the layout through switchLoginUIStyle. The branches share
 * loginUIStyle, m_bAuthPending, needBinding, timeoutHandler and smsDialog, plus the preference
 * keys written through AppUtils.
 */
package com.dalraria;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.Constants;
import app.ui.SmsAuthDialog;
import app.auth.ApiClient;
import com.app.auth.GsonProvider;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.PwdRuleCallback;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

import app.common.AppUtils;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.lightwan.R;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields used here but not declared, such as apiClient, loginUIStyle, passwordEdit, the buttons
 * and the checkboxes, are inherited from BaseLoginActivity.
 */
public class LoginActivity extends BaseLoginActivity {
    public TextView localLoginText;
    public TextView otherLoginText;
    public EditText usernameEdit;
    /**
     * Selects which saved flag autoLogin consults: AUTOLOGINOUT and the continue button when true,
     * AUTOLOGIN and the login button when false; it also changes which fields must be non-empty
     * before an automatic login.
     */
    public boolean m_OuterAuth = false;
    /**
     * Passed to apiClient.startAuth on every submit; setAuthPending clears it just before the main
     * screen opens after a successful login.
     */
    public boolean m_bAuthPending = false;
    public boolean m_bLoginState = false;
    /**
     * Reset to false at the start of every result and passed to startAuth, so a binding request
     * lasts for one round at most.
     */
    public boolean needBinding = false;
    public boolean passwordCleared = false;
    /**
     * Final, so every reader shares this one FormState object for the life of the activity.
     */
    public final FormState formState = new FormState();
    public ImageButton backButton;
    public TextView titleText;
    public LinearLayout customerLayout;
    public LinearLayout usernameLayout;
    public LinearLayout localLoginLayout;
    public LinearLayout thirdPartyLayout;
    public ImageView logoImage;

    /**
     * Receives each authentication outcome; result carries the numeric code and a content string,
     * which is JSON on success and a message or detail otherwise. All work is posted with
     * runOnUiThread because it touches views, toasts and activity starts, which Android allows
     * only on the main thread.
     */
    @Override
    public void onAuthResult(final AuthStep step, final AuthMethod authMethod, final ResponseResult result, final String customerId, final String password, final String username, final String url, final String sn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("login doWithAuthResult resultDto:" + result);
                int code = result.getCode();
                String res = result.getContent();
                // Cancels any queued timeout callbacks and drops the handler, so a timeout cannot
                // fire after a real result has arrived.
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                needBinding = false;
                // Buttons come back for every code except success (0) and OPEN_BROWSER. Success
                // branches that keep the user on this screen re-enable them themselves, and
                // OPEN_BROWSER does so in its own branch.
                if (code != AuthStatus.OPEN_BROWSER.getValue() && code != 0) {
                    enableButtons("i != AuthStatus.OPEN_BROWSER.getValue() && i != 0", true);
                }
                if (code == 0) {
                    try {
                        // If the content is valid JSON but not an object, the cast throws
                        // ClassCastException, which the outer catch turns into the parse-error
                        // toast.
                        JSONObject resJson = (JSONObject) new JSONTokener(res).nextValue();
                        // The X-LW-AUTH-HEADER key marks a finished login that carries a token;
                        // without it the response must name an intermediate step (OTP or SMS) or
                        // it is treated as unparseable.
                        if (resJson.has("X-LW-AUTH-HEADER") == true) {

                            try {
                                // Defaults to false when the server omits the key, so the normal
                                // path is taken.
                                Boolean needResetPassword = false;
                                if (resJson.has("needResetPassword") == true) {
                                    needResetPassword = resJson.getBoolean("needResetPassword");
                                    Logger.debug("return needResetPassword");
                                } else {
                                    Logger.debug("no-return needResetPassword");
                                }

                                Logger.debug("needResetPassword:" + needResetPassword);
                                // On the reset path only AUTHURL and TOKEN are saved before the
                                // password rules are fetched; the full session map is written only
                                // on the normal path below.
                                if (needResetPassword == true) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("AUTHURL", url);
                                    map.put("TOKEN", resJson.getString("X-LW-AUTH-HEADER"));
                                    AppUtils.saveMap(map);
                                    Logger.debug("begin req pwd rule");
                                    // The rule request takes the server url and customer id;
                                    // resultCode and content are not read, and the UI work inside
                                    // is posted back to the main thread.
                                    apiClient.requestPwdRule(url, customerId, new PwdRuleCallback() {
                                        @Override
                                        public void onResult(final FirstPwdRuleArr pwdRule, int resultCode, String content) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    enableButtons("login needResetPassword", true);
                                                    Logger.debug("cryptographicRule pwdRule:" + pwdRule);
                                                    Intent intent = new Intent();
                                                    intent.setClass(LoginActivity.this,
                                                            FirstLoginCPActivity.class);
                                                    intent.putExtra("ChangePWDType", "1");
                                                    intent.putExtra("pwdRule", pwdRule);
                                                    // Request code 10006 tells this return apart from
                                                    // the 10001 used for both OTP screens.
                                                    startActivityForResult(intent, 10006);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // For customer, SSO and DingDing styles the logged and saved
                                    // name comes from accountName; if that key is absent or empty,
                                    // nothing is logged or saved. Other styles log the typed
                                    // username.
                                    if (loginUIStyle == LoginUIStyle.CUSTOMER_UI ||
                                            loginUIStyle == LoginUIStyle.SSO || loginUIStyle == LoginUIStyle.DINGDING) {
                                        String displayName = "";
                                        if (resJson.has("accountName")){
                                            displayName = resJson.getString("accountName");
                                        }
                                        if (!TextUtils.isEmpty(displayName)) {
                                            AppUtils.putPref("THIRD_PARTY_USER", displayName);
                                            Logger.info(getString(R.string.user_login, displayName));
                                        }
                                    }else {
                                        Logger.info(getString(R.string.user_login, username));
                                    }

                                    HashMap<String, String> map = new HashMap<>();
                                    // The server's boolean is stored as "1" or "0"; when the key
                                    // is missing the default is "1", which allows password
                                    // changes.
                                    if (resJson.has("allowChangePass") == true) {
                                        map.put("allowChangePass", resJson.getBoolean("allowChangePass") ? "1" : "0");
                                    } else {
                                        map.put("allowChangePass", "1");
                                    }
                                    map.put("USERNAME", username);
                                    // When the password is null or empty (for example after a
                                    // third-party login), five asterisks are stored in its place.
                                    String savedPassword = "*****";
                                    if (password != null && !password.isEmpty()) {
                                        savedPassword = password;
                                    }
                                    map.put("PASSWORD", savedPassword);
                                    map.put("CUSTOMERID", customerId);
                                    map.put("AUTHURL", url);
                                    map.put("TOKEN", resJson.getString("X-LW-AUTH-HEADER"));
                                    map.put("SN", sn);
                                    // Checkbox states use the same "1"/"0" encoding that autoLogin
                                    // reads back under AUTOLOGINOUT and AUTOLOGIN.
                                    map.put("AUTOLOGINOUT", autoLoginOutCheck.isChecked() ? "1" : "0");
                                    map.put("AUTOLOGIN", autoLoginCheck.isChecked() ? "1" : "0");
                                    // OUTERAUTH records the login kind: OAUTH2 gives "1", DingAUTH
                                    // gives "2", and every other step gives "0". The OTP branch
                                    // writes the same codes straight to preferences.
                                    if (step == AuthStep.OAUTH2) {
                                        map.put("OUTERAUTH", "1");
                                    } else if (step == AuthStep.DingAUTH) {
                                        map.put("OUTERAUTH", "2");
                                    } else {
                                        map.put("OUTERAUTH", "0");
                                    }
                                    AppUtils.saveMap(map);

                                    Intent intent = new Intent();
                                    // Constants.isAppex chooses between the two main screens; the
                                    // SMS cancel path makes the same choice.
                                    if (Constants.isAppex == true) {
                                        intent.setClass(getApplicationContext(),
                                                AppexMainActivity.class);
                                    } else {
                                        intent.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    // The pending flag is cleared and the toast and loading
                                    // animation are stopped before the main screen starts;
                                    // finish() then removes the login screen from the back stack.
                                    setAuthPending(LoginActivity.this, false);
                                    ToastUtil.dismiss();
                                    stopLoadingAnimation();
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException | ClassCastException e) {
                                enableButtons("exception auth i == 0", true);
                                Logger.error(getString(R.string.authentication_result) + res + " " + e.getMessage());
                                ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                            }
                        } else {
                            // An OTP step is needed. The OTPTOKEN preference is set to "1" and the
                            // buttons come back, because this screen stays beneath the OTP
                            // activity.
                            if (resJson.has("otpMiddleToken") == true) {
                                try {
                                    AppUtils.putPref("OTPTOKEN", "1");
                                    enableButtons("otp auth i == 0", true);
                                    String otpToken = resJson.getString("otpMiddleToken");
                                    String otpkey = "";
                                    if (resJson.has("otpKey") == true) {
                                        otpkey = resJson.getString("otpKey");
                                    }
                                    // The user passed to the OTP screen is the typed username
                                    // unless the response supplies accountName.
                                    String otpUser = username;
                                    if (resJson.has("accountName") == true) {
                                        otpUser = resJson.getString("accountName");
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("otpMiddleToken", otpToken);
                                    intent.putExtra("autoLoginOut", autoLoginOutCheck.isChecked() ? "1" : "0");
                                    intent.putExtra("autoLogin", autoLoginCheck.isChecked() ? "1" : "0");
                                    intent.putExtra("user", otpUser);
                                    intent.putExtra("password", password);
                                    intent.putExtra("url", url);
                                    intent.putExtra("customerId", customerId);

                                    // Third-party steps save the display name and an OUTERAUTH
                                    // code and pass the matching identity provider. A local login
                                    // stores OUTERAUTH "0" and sets THIRD_PARTY_USER to an empty
                                    // string, so no earlier third-party name remains.
                                    if (step == AuthStep.OAUTH2 || step == AuthStep.DingAUTH) {
                                        String displayName = "";
                                        if (resJson.has("accountName")){
                                            displayName = resJson.getString("accountName");
                                        }
                                        if (!displayName.isEmpty()) {
                                            AppUtils.putPref("THIRD_PARTY_USER", displayName);
                                        }

                                        if (step == AuthStep.OAUTH2) {
                                            AppUtils.putPref("OUTERAUTH", "1");
                                            intent.putExtra("identityProvider", ApiClient.getOauthProvider());
                                        }else if (step == AuthStep.DingAUTH) {
                                            AppUtils.putPref("OUTERAUTH", "2");
                                            intent.putExtra("identityProvider", ApiClient.getDingProvider());
                                        }
                                    } else {
                                        AppUtils.putPref("OUTERAUTH", "0");
                                        AppUtils.putPref("THIRD_PARTY_USER", "");
                                    }

                                    // A non-empty otpKey sends the user to OtpActivity with that
                                    // key; otherwise OtpCodeVerify opens with hiddenLostPhone
                                    // false. Both use request code 10001.
                                    if (otpkey.isEmpty() == false) {
                                        intent.putExtra("otpkey", otpkey);
                                        intent.setClass(getApplicationContext(), OtpActivity.class);
                                        startActivityForResult(intent, 10001);
                                    } else {
                                        intent.putExtra("hiddenLostPhone", false);
                                        intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                                        startActivityForResult(intent, 10001);
                                    }
                                } catch (JSONException | ClassCastException e) {
                                    enableButtons("exception auth i == 0", true);
                                    Logger.error(getString(R.string.authentication_result) + res + " " + e.getMessage());
                                    ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                                }
                            } else if (resJson.has("phoneNumber") == true || resJson.has("middleToken") == true) {
                                try {
                                    enableButtons("phoneNumber auth i == 0", true);
                                    String phoneNumber = "";
                                    if (resJson.has("phoneNumber") == true) {
                                        phoneNumber = resJson.getString("phoneNumber");
                                    }
                                    String middleToken = "";
                                    if (resJson.has("middleToken") == true) {
                                        middleToken = resJson.getString("middleToken");
                                    }
                                    String autoLoginFlag = autoLoginCheck.isChecked() ? "1" : "0";
                                    // The dialog gets the login values plus the auto-login
                                    // checkbox as "1"/"0"; it is kept in the smsDialog field so
                                    // the dismiss listener and other code can reach it.
                                    smsDialog = new SmsAuthDialog(LoginActivity.this, phoneNumber, customerId, username, url, password, middleToken, true, autoLoginFlag);

                                    // show() throws BadTokenException when the activity's window
                                    // is no longer valid. The error is only logged, so setup
                                    // continues and smsDialogPending is still set.
                                    try {
                                        smsDialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        Logger.error(getString(R.string.sms_auth) + e.getMessage());
                                    }
                                    smsDialogPending = true;

                                    // The dialog is sized to 80% of the screen width, centred; on
                                    // a 1080-pixel-wide screen, 1080 * 0.8 gives 864 pixels.
                                    Window window = smsDialog.getWindow();
                                    if (window != null) {
                                        WindowManager.LayoutParams lp = window.getAttributes();
                                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                        int screenWidth = displayMetrics.widthPixels;
                                        int dialogWidth = (int) (screenWidth * 0.8);
                                        lp.width = dialogWidth;

                                        window.setAttributes(lp);
                                        window.setGravity(Gravity.CENTER);
                                    }

                                    // Cancelling the SMS dialog opens the main screen and closes
                                    // this one, picking the same target as a successful login.
                                    smsDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        Intent intent = new Intent();
                                        if (Constants.isAppex == true) {
                                            intent.setClass(getApplicationContext(),
                                                    AppexMainActivity.class);
                                        } else {
                                            intent.setClass(getApplicationContext(),
                                                    MainActivity.class);
                                        }
                                        startActivity(intent);
                                        finish();
                                    }
                                    });

                                    // Android also calls dismiss after a cancel, so this runs in
                                    // both cases. smsParam is rebuilt from the dialog, the pending
                                    // flag clears only on a normal close, a binding request starts
                                    // with the SMS binding token and this device's serial number,
                                    // and smsDialog is set to null.
                                    smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            SmsAuthDialog smsDlg = (SmsAuthDialog)dialog;
                                            smsParam = smsDlg.buildSmsParam();
                                            if (smsParam.isClosedNormal()) {
                                                smsDialogPending = false;
                                            }
                                            
                                            if (smsDlg.bindingRequired) {
                                                String token = ApiClient.smsBindingToken;
                                                goBinding(token,  AppUtils.getSerialNumber(LoginActivity.this));
                                            }
                                            smsDialog = null;
                                        }
                                    });
                                } catch (JSONException | ClassCastException e) {
                                    enableButtons("exception auth i == 0", true);
                                    Logger.error(getString(R.string.authentication_result) + res + " " + e.getMessage());
                                    ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                                }
                            } else {
                                enableButtons("other auth i == 0", true);
                                Logger.error(getString(R.string.authentication_result) + res);
                                ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                            }
                        }
                    } catch (JSONException | ClassCastException e) {
                        enableButtons("exception auth i == 0", true);
                        Logger.error(getString(R.string.authentication_result) + res + " " + e.getMessage());
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3017_cannot_resolve);
                    } else if (AuthStep.USER.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3018_cannot_resolve);
                    } else if (AuthStep.OAUTH2.equals(step)){
                        String errorMsg = getApplicationContext().getString(R.string.error_3031_can_not_get_domain);
                        ToastUtil.showToast(LoginActivity.this, errorMsg);
                    }
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3019_cannot_connect);
                    } else if (AuthStep.USER.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3020_cannot_connect);
                    } else if (AuthStep.OAUTH2.equals(step)){
                        String errorMsg = getApplicationContext().getString(R.string.error_3033_connect_fail);
                        ToastUtil.showToast(LoginActivity.this, errorMsg);
                    }
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3022_parse_json);
                    } else if (AuthStep.USER.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                    } else if (AuthStep.OAUTH2.equals(step)){
                        String errorMsg = getApplicationContext().getString(R.string.error_3034_json_error);
                        ToastUtil.showToast(LoginActivity.this, errorMsg);
                    }
                } else if (code == AuthStatus.SWITCH_TO_LOCAL_UI.getValue()) {
                    if (authMethod != null) {
                        forgetPasswordEnabled = authMethod.isEnableForgetPassword();
                        loginUIStyle = LoginUIStyle.USERNAME_UI;
                        authConfigs = authMethod.getAuthConfigs();
                        Logger.debug("---change login ui authConfigs:" + authConfigs);
                        switchLoginUIStyle(authMethod);
                    }
                } else if (code == AuthStatus.OPEN_BROWSER.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.open_browser_prompt);
                    enableButtons("OPEN_BROWSER", true);
                } else if (code == AuthStatus.INVALID_CODE_LENGTH.getValue()) {
                    // The content string is placed into the invalid-code-length message.
                    String errorMsg = getApplicationContext().getString(R.string.invalid_code_length, res);
                    ToastUtil.showToast(LoginActivity.this, errorMsg);
                } else if (code == AuthStatus.OAUTH2_FAILED.getValue()) {
                    String errorMsg = getApplicationContext().getString(R.string.error_3030_oauth_failed);
                    ToastUtil.showToast(LoginActivity.this, errorMsg);
                } else if (code == AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3029_auth_code_empty);
                } else if (code == AuthStatus.INVALID_CODE_CHALLENGE.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3028_invalid_code_challenge);
                } else if (code == AuthStatus.INVALID_STATE_PARAM.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3038_invalid_state_param);
                } else if (code == AuthStatus.ORCH_CONFIG_CHAGNE.getValue()) {
                    clearLoginCache(LoginActivity.this);
                    loginUIStyle = LoginUIStyle.CUSTOMER_UI;
                    switchLoginUIStyle(null);
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3039_orch_config_change);
                } else if (code == AuthStatus.MISSING_PARAM.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3037_oath_missing_param);
                }else if (code == AuthStatus.TIMEOUT.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3021_conn_timeout);
                    } else if (AuthStep.USER.equals(step)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3001_conn_timeout);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        String errorMsg = getApplicationContext().getString(R.string.error_3032_connect_timeout);
                        ToastUtil.showToast(LoginActivity.this, errorMsg);
                    }
                } else if (code == AuthStatus.CHECK_VERSION_FAILED.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, res);
                } else {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        Logger.error(LoginActivity.this.getString(R.string.customer_auth_result, code, username, customerId));
                    } else if (AuthStep.USER.equals(step)) {
                        Logger.debug(LoginActivity.this.getString(R.string.user_auth_result, code, username, customerId));
                        Logger.debug(res);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        Logger.debug(res);
                    }

                    // UNKNOWNERROR shows a formatted message with the code and content, and then
                    // still reaches the checks below, which may show a second toast.
                    if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                        String str = getResources().getString(R.string.error_3007_unknow_error);
                        ToastUtil.showToast(LoginActivity.this, String.format(str, code, res));
                    }

                    // These two codes deliberately show nothing.
                    if (code == AuthStatus.CLIENT_VERSION_LOW.getValue() || code == AuthStatus.HAS_ORCH_UPGRADE.getValue()) {
                        // no message for these codes
                    } else if (code == 502) {
                        apiClient.retryAuth(customerId, url, LoginActivity.this);
                    } else {
                        // With no content there is nothing to show, so the generic unknown-error
                        // text is formatted with the code and an empty detail.
                        if (res == null || res.length() == 0) {
                            String str = getResources().getString(R.string.error_3007_unknow_error);
                            ToastUtil.showToast(LoginActivity.this, String.format(str, code, ""));
                        } else {
                            // For a 401 response, content mentioning "binding" starts device
                            // binding with the stored binding token. Otherwise the session and
                            // password field are cleared, and invalid reason 1 picks a different
                            // message from every other reason.
                            if (result.has401()) {
                                if (res.contains("binding")) {
                                    String tokenid = ApiClient.getBindingToken();
                                    goBinding(tokenid, AppUtils.getSerialNumber(LoginActivity.this));
                                } else {
                                    int invalidReasonCode = result.getInvalidReasonCode();
                                    AppUtils.clearSession();
                                    passwordEdit.setText("");
                                    if (invalidReasonCode == 1) {
                                        ToastUtil.showToast(LoginActivity.this, R.string.error_3027_orch_change_pass_sure);
                                    } else {
                                        ToastUtil.showToast(LoginActivity.this, R.string.error_3023_login_again);
                                    }
                                }

                            } else if (res.contains("1108")) {
                                AppUtils.clearSession();
                                passwordEdit.setText("");
                                ToastUtil.showToast(LoginActivity.this, res);
                            } else if (res.contains("1112") || res.contains("1025")) {
                                AppUtils.clearSession();
                                passwordEdit.setText("");
                                ToastUtil.showToast(LoginActivity.this, res);
                            } else {
                                ToastUtil.showToast(LoginActivity.this, res);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Rebuilds login values from saved preferences and, when allowed, logs in without user input.
     * isAutoLogin takes the password from the field instead of the stored one. isChangeInner
     * forces a login whenever a stored customer id exists, while the false case depends on the
     * auto-login preferences.
     */
    public final void autoLogin(boolean isAutoLogin, boolean isChangeInner) {
        HashMap<String, String> map = AppUtils.getAllPrefs();
        String user = "";
        String tmpPassword = "";
        String pass = "";
        if (map.containsKey("USERNAME")) {
            user = map.get("USERNAME");
        }
        if (map.containsKey("PASSWORD")) {
            tmpPassword = map.get("PASSWORD");
        }
        // The stored password is used unless isAutoLogin is true; then the field's current text
        // replaces it, even if empty.
        pass = tmpPassword;
        if (isAutoLogin == true) {
            pass = passwordEdit.getText().toString();
        }
        String id = "";
        if (map.containsKey("CUSTOMERID")) {
            id = map.get("CUSTOMERID");
        }
        String initCustomerId = "";
        if (map.containsKey("CUSTOMERIDSTR")) {
            initCustomerId = map.get("CUSTOMERIDSTR");
        }
        String url = "";
        if (map.containsKey("AUTHURL")) {
            url = map.get("AUTHURL");
        }
        // CUSTOMERIDSTR is preferred; when it is missing or empty, CUSTOMERID is used. For
        // example, with no CUSTOMERIDSTR and CUSTOMERID "c1", initCustomerId becomes "c1".
        if (initCustomerId.isEmpty() == true && id.isEmpty() == false) {
            initCustomerId = id;
        }
        // The value passed on as sn is the saved TOKEN, not the SN key that onAuthResult writes.
        String sn = "";
        if (map.containsKey("TOKEN")) {
            sn = map.get("TOKEN");
        }

        // "-1" means the auto-login preference has not been set yet
        String autoLoginStr = AppUtils.getPref("AUTOLOGIN", "-1");
        String autoLoginOutStr = AppUtils.getPref("AUTOLOGINOUT", "-1");
        // Defaults are written only while a flag is still "-1", so a user's choice is never
        // overwritten. For outer auth, AUTOLOGINOUT becomes "1" only if both token and password
        // are non-empty, and AUTOLOGIN becomes "0". For the local path the roles of the two flags
        // are swapped.
        if (m_OuterAuth == true) {
            if ("-1".equals(autoLoginOutStr)) {
                if (sn.isEmpty() == false && pass.isEmpty() == false) {
                    AppUtils.putPref("AUTOLOGINOUT", "1");
                } else {
                    AppUtils.putPref("AUTOLOGINOUT", "0");
                }
            }
            if ("-1".equals(autoLoginStr)) {
                AppUtils.putPref("AUTOLOGIN", "0");
            }
        } else {
            if ("-1".equals(autoLoginStr)) {
                if (sn.isEmpty() == false && pass.isEmpty() == false) {
                    AppUtils.putPref("AUTOLOGIN", "1");
                } else {
                    AppUtils.putPref("AUTOLOGIN", "0");
                }
            }

            if ("-1".equals(autoLoginOutStr)) {
                AppUtils.putPref("AUTOLOGINOUT", "0");
            }
        }

        // The flags are read again so the checkboxes show any defaults that were just written.
        autoLoginStr = AppUtils.getPref("AUTOLOGIN", "-1");
        autoLoginOutStr = AppUtils.getPref("AUTOLOGINOUT", "-1");

        autoLoginCheck.setChecked("1".equals(autoLoginStr) ? true : false);
        autoLoginOutCheck.setChecked("1".equals(autoLoginOutStr) ? true : false);

        // Empty saved values fall back to the visible fields. The login runs only when the stored
        // CUSTOMERID is non-empty, even if a customer id was taken from the field, and the buttons
        // are disabled first.
        if (isChangeInner == true) {
            if (initCustomerId.isEmpty() == true && customerEdit.getText().toString().isEmpty() == false) {
                initCustomerId = customerEdit.getText().toString();
            }
            if (user.isEmpty() && usernameEdit.getText().toString().isEmpty() == false) {
                user = usernameEdit.getText().toString();
            }
            if (id.isEmpty() == false) {
                enableButtons("customerId.isEmpty()", false);
                loginWith(initCustomerId, pass, user, url, sn);
            }
        } else {
            // A local auto-login needs a customer id, password and username; an outer one needs
            // only a customer id and password. If the matching flag is not "1", the skip is
            // recorded and the password field is cleared.
            if (m_OuterAuth == false && !"".equals(id) && !"".equals(pass) && !"".equals(user)) {
                if (autoLoginStr.equals("1")) {
                    loginButton.startLoading();
                    loginWith(initCustomerId, pass, user, url, sn);
                } else {
                    Logger.debug("auto login not checked");
                    AppUtils.setAutoLoginSkipped(true);
                    passwordEdit.setText("");
                }
            } else if (m_OuterAuth == true && !"".equals(pass) && !"".equals(id)) {
                if (autoLoginOutStr.equals("1")) {
                    continueButton.startLoading();
                    loginWith(initCustomerId, pass, user, url, sn);
                } else {
                    Logger.debug("auto login not checked in customer UI");
                    AppUtils.setAutoLoginSkipped(true);
                    passwordEdit.setText("");
                }
            }
        }
    }

    /**
     * Same as submitLogin with no backup console config.
     */
    public final void loginWith(final String customerId, final String password, final String username, final String serverUrl, final String token) {
        submitLogin(customerId, password, username, serverUrl, token, null);
    }

    /**
     * Checks run in order and the first failure shows a toast, re-enables the buttons and returns.
     * An empty customer id fails in every style; the empty and length checks apply only to
     * USERNAME_UI. The length limit is 64 characters, so 64 passes and 65 fails. Valid input goes
     * to startAuth with the current pending, style and binding flags.
     */
    public final void submitLogin(final String customerId, final String password, final String username, final String serverUrl,
                             final String token, AuthConfigsDto backupConsoleConfig) {
        if ("".equals(customerId)) {
            ToastUtil.showToast(LoginActivity.this, R.string.error_3035_empty_customer_id);
            enableButtons("continueBtn", true);
            return;
        }

        if (loginUIStyle == LoginUIStyle.USERNAME_UI && ("".equals(password) || "".equals(username))) {
            ToastUtil.showToast(LoginActivity.this, R.string.need_info);
            enableButtons("pwd name empty", true);
            return;
        }

        if (loginUIStyle == LoginUIStyle.USERNAME_UI && username.length() > 64) {
            ToastUtil.showToast(LoginActivity.this, R.string.error_3005_invalid_username);
            enableButtons("username.length() > 64", true);
            return;
        }

        if (loginUIStyle == LoginUIStyle.USERNAME_UI && password.length() > 64) {
            ToastUtil.showToast(LoginActivity.this, R.string.error_3006_invalid_password);
            enableButtons("password.length() > 64", true);
            return;
        }

        apiClient.startAuth(customerId, password, username, serverUrl, token, this, "", "", m_bAuthPending, loginUIStyle, needBinding,this,null, backupConsoleConfig, this, this);
    }

    /**
     * Empties the saved username, password, auth url, token and serialised auth method. CUSTOMERID
     * and the auto-login flags are left unchanged, so the customer id can still be reused.
     */
    public static void clearLoginCache(LoginActivity loginActivity) {
        HashMap<String, String> map = new HashMap<>();
        map.put("USERNAME", "");
        map.put("PASSWORD", "");
        map.put("AUTHURL", "");
        map.put("TOKEN", "");
        AppUtils.saveMap(map);
        AppUtils.putPref("METHOD_STR", "");
    }

    /**
     * Shows either customer-id entry or username entry according to loginUIStyle; any other style
     * changes no views. In username mode the auth method decides which local and third-party
     * options appear, and a non-null method is saved as JSON under METHOD_STR.
     */
    public final void switchLoginUIStyle(AuthMethod method) {
        Logger.debug("m_OuterAuth:" + m_OuterAuth);
        Logger.debug("switchLoginUIStyle method:" + method);
        if (loginUIStyle == LoginUIStyle.CUSTOMER_UI) {
            usernameLayout.setVisibility(View.GONE);
            customerLayout.setVisibility(View.VISIBLE);
        } else if (loginUIStyle == LoginUIStyle.USERNAME_UI) {
            usernameLayout.setVisibility(View.VISIBLE);
            customerLayout.setVisibility(View.GONE);

            // INVISIBLE keeps the link's space in the layout, while GONE would remove it.
            if (forgetPasswordEnabled) {
                forgetPasswordLink.setVisibility(View.VISIBLE);
            } else {
                forgetPasswordLink.setVisibility(View.INVISIBLE);
            }

            // The authType values DINGDING_SSO, SSO and DINGDING show only third-party login, with
            // both items, SSO only or DingDing only. Any other type shows the local form and lists
            // the third-party items that are enabled.
            if (method != null) {
                if (method.getAuthType().equals("DINGDING_SSO")) {
                    localLoginLayout.setVisibility(View.GONE);
                    thirdPartyLayout.setVisibility(View.VISIBLE);
                    dingItem.setVisibility(View.VISIBLE);
                    ssoItem.setVisibility(View.VISIBLE);
                    localLoginText.setVisibility(View.GONE);
                } else if (method.getAuthType().equals("SSO")) {
                    localLoginLayout.setVisibility(View.GONE);
                    thirdPartyLayout.setVisibility(View.VISIBLE);
                    dingItem.setVisibility(View.GONE);
                    ssoItem.setVisibility(View.VISIBLE);
                    localLoginText.setVisibility(View.GONE);
                } else if (method.getAuthType().equals("DINGDING")) {
                    localLoginLayout.setVisibility(View.GONE);
                    thirdPartyLayout.setVisibility(View.VISIBLE);
                    dingItem.setVisibility(View.VISIBLE);
                    ssoItem.setVisibility(View.GONE);
                    localLoginText.setVisibility(View.GONE);
                } else {
                    localLoginText.setVisibility(View.VISIBLE);
                    localLoginLayout.setVisibility(View.VISIBLE);
                    thirdPartyLayout.setVisibility(View.GONE);
                    if (method.isHasSSO() == false) {
                        ssoItem.setVisibility(View.GONE);
                        if (method.isHasDingDing() == false) {
                            otherLoginText.setVisibility(View.GONE);
                            dingItem.setVisibility(View.GONE);

                        } else {
                            otherLoginText.setVisibility(View.VISIBLE);
                            dingItem.setVisibility(View.VISIBLE);
                        }
                    } else {
                        otherLoginText.setVisibility(View.VISIBLE);
                        ssoItem.setVisibility(View.VISIBLE);
                        if (method.isHasDingDing() == false) {
                            dingItem.setVisibility(View.GONE);
                        } else {
                            dingItem.setVisibility(View.VISIBLE);
                        }
                    }
                    // When any third-party option exists, a click on otherLoginText is simulated
                    // so its listener runs as if the user had tapped it.
                    if (method.isHasSSO() == true || method.isHasDingDing() == true) {
                        otherLoginText.performClick();
                    }
                }
            } else {
                // Without an auth method, only the local login form is shown.
                localLoginLayout.setVisibility(View.VISIBLE);
                thirdPartyLayout.setVisibility(View.GONE);
                otherLoginText.setVisibility(View.GONE);
            }

            // The method is serialised with the shared Gson setup. An IOException from the writer
            // is rethrown as the unchecked JsonIOException, so this method declares no checked
            // exception.
            if (method != null) {
                Gson gson = GsonProvider.create();
                StringWriter stringWriter = new StringWriter();
                try {
                    JsonWriter writer = gson.newJsonWriter(stringWriter);
                    gson.toJson(method, AuthMethod.class, writer);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
                String methodStr = stringWriter.toString();
                AppUtils.putPref("METHOD_STR", methodStr);
                Logger.debug("method:" + methodStr);
            } else {
                Logger.debug("method: methodStr null");
            }
        }
    }

    /**
     * Returns the value it stored, so it can be used inline.
     */
    public static boolean setAuthPending(LoginActivity loginActivity, boolean b) {
        loginActivity.m_bAuthPending = b;
        return b;
    }

    /**
     * Clicks are blocked while either button is loading, a third-party item is selected, or the
     * local loading view is visible; each part is logged on its own line for diagnosis.
     */
    public static boolean isClickDisabled(LoginActivity loginActivity) {
        boolean flag = loginActivity.continueButton.loading || loginActivity.loginButton.loading || loginActivity.dingItem.isSelected() || loginActivity.ssoItem.isSelected() || loginActivity.localLoadingLinear.getVisibility() == View.VISIBLE;

        Logger.debug("disableClick continueBtn.isLoading(): " + loginActivity.continueButton.loading);
        Logger.debug("disableClick loginBtn.isLoading(): " + loginActivity.loginButton.loading);
        Logger.debug("disableClick dingItemCl.isSelected(): " + loginActivity.dingItem.isSelected());
        Logger.debug("disableClick ssoItemCl.isSelected(): " + loginActivity.ssoItem.isSelected());
        Logger.debug("disableClick localLoadingLinear.getVisibility() == View.VISIBLE: " + (loginActivity.localLoadingLinear.getVisibility() == View.VISIBLE));

        return flag;
    }

    /** filling is true while the screen itself fills the fields, so the watchers ignore that edit. */
    public static class FormState {
        public boolean filling = false;
    }
}
