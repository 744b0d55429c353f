/*
 * Runs a six-box one-time-code screen: it reads login context from the launching intent, moves
 * focus between the digit boxes as the user types or deletes, and on Verify sends the joined code
 * with the intermediate token to ApiClient.startAuth, with itself as callback. onAuthResult then
 * does one of four things: it saves the returned token and session details with AppUtils.saveMap
 * and opens a main screen, detours through a password-change screen, retries on code 502, or shows
 * an error and clears the boxes. A lost-phone link opens RecoverOtpDialog, and onOtpResult
 * dismisses that dialog on code 200 and opens OtpActivity in reset mode. The fields apiClient,
 * otpDialog and verifyButton are shared between the click handlers and these callbacks, so the
 * callbacks expect the matching handler to have run first.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.BindInfoDialog;
import app.ui.Constants;
import app.callback.AuthCallback;
import app.callback.PwdRuleCallback;
import app.callback.OtpResultCallback;
import app.ui.OtpDismissListener;
import app.auth.ApiClient;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.ui.RecoverOtpDialog;

import app.common.AppUtils;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.LoadingButton;
import com.lightwan.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OtpCodeVerify extends BaseActivity implements AuthCallback, OtpResultCallback {
    /**
     * The six single-character boxes, joined in order digit1 to digit6 to form the code; their
     * watchers and key listeners pass focus forward and backward between neighbours.
     */
    public EditText digit1;
    public EditText digit2;
    public EditText digit3;
    public EditText digit4;
    public EditText digit5;
    public EditText digit6;
    /**
     * When true, the lost-phone link is made INVISIBLE (it still takes layout space) and gets no
     * click listener, so the recovery dialog cannot be opened from this screen.
     */
    public boolean hiddenLostPhone = false;
    /**
     * Copied as is into the saved session map and the OtpActivity intent; null or empty only
     * triggers the warning toast in onCreate.
     */
    public String autoLogin;
    /**
     * Intent customer id, used for the recovery dialog and the OtpActivity intent; verification
     * instead sends the value stored under CUSTOMERIDSTR in preferences.
     */
    public String customerId = "";
    /**
     * Token from the earlier login step, sent with the code to startAuth and handed to
     * RecoverOtpDialog; stays null when the intent lacks it.
     */
    public String otpMiddleToken;
    public String autoLoginOut;
    public String username = "";
    public String password = "";
    public String url = "";
    public LoadingButton verifyButton;
    /**
     * Recreated on each Verify click; onAuthResult reuses this same instance for requestPwdRule
     * and retryAuth, so it must be set before a result arrives.
     */
    public ApiClient apiClient;
    /**
     * Set only by showResetDialog; onOtpResult uses it directly, so that callback relies on the
     * dialog having been created.
     */
    public RecoverOtpDialog otpDialog;
    /**
     * Added to the extra-info map sent to startAuth only when non-empty; otherwise an empty map is
     * sent.
     */
    public String identityProvider = "";

    /**
     * Time of the last handled backspace, shared by all five key listeners, so one debounce window
     * covers every box.
     */
    public long lastKeyTime = 0;
    /**
     * Backspace events within this many milliseconds of the previous handled one are ignored; a
     * press delivers both a down and an up event with the same key code and the listeners do not
     * check the action, so the window keeps one press from acting twice.
     */
    public final Integer keyIntervalMs = 100;


    /**
     * The intent is read before the views are wired because hiddenLostPhone decides whether the
     * lost-phone link gets a listener, and the parameter check near the end needs every field
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_code_verify);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Each extra is copied only when present, so absent extras keep the field defaults: empty
        // strings for user, password, customerId, url and identityProvider, and null for
        // autoLogin, autoLoginOut and otpMiddleToken.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("autoLogin")) {
                this.autoLogin = intent.getStringExtra("autoLogin");
            }
            if (intent.hasExtra("autoLoginOut")) {
                this.autoLoginOut = intent.getStringExtra("autoLoginOut");
            }
            if (intent.hasExtra("otpMiddleToken")) {
                this.otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }
            this.hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);
            if (intent.hasExtra("user")) {
                this.username = intent.getStringExtra("user");
            }
            if (intent.hasExtra("password")) {
                this.password = intent.getStringExtra("password");
            }
            if (intent.hasExtra("customerId")) {
                this.customerId = intent.getStringExtra("customerId");
            }
            if (intent.hasExtra("url")) {
                this.url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("user")) {
                this.username = intent.getStringExtra("user");
            }
            if (intent.hasExtra("identityProvider")) {
                this.identityProvider = intent.getStringExtra("identityProvider");
            }

        }
        digit1 = findViewById(R.id.num1);
        digit2 = findViewById(R.id.num2);
        digit3 = findViewById(R.id.num3);
        digit4 = findViewById(R.id.num4);
        digit5 = findViewById(R.id.num5);
        digit6 = findViewById(R.id.num6);

        digit1.setLongClickable(false);
        digit2.setLongClickable(false);
        digit3.setLongClickable(false);
        digit4.setLongClickable(false);
        digit5.setLongClickable(false);
        digit6.setLongClickable(false);

        // Backspace clears the field, or on an empty field moves focus back; repeated events are debounced
        digit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves the event unconsumed, so the EditText still applies its
                // own handling. On a filled box, setText("") also fires this box's TextWatcher
                // with length 0, which moves focus to the previous box as well. digit1 has no key
                // listener, so backspace there is the default delete only.
                if (System.currentTimeMillis() - lastKeyTime > keyIntervalMs  && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (digit2.getText().length() == 0) {
                        digit2.clearFocus();
                        digit1.requestFocus();
                    } else if (digit2.getText().length() > 0) {
                        digit2.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });

        // Same pattern for digit3 to digit6, each stepping back to its left neighbour; because
        // they share lastKeyTime, a backspace in one box also suppresses a backspace in another
        // box within the window.
        digit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (System.currentTimeMillis() - lastKeyTime > keyIntervalMs  && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (digit3.getText().length() == 0) {
                        digit3.clearFocus();
                        digit2.requestFocus();
                    } else if (digit3.getText().length() > 0) {
                        digit3.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });

        digit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (System.currentTimeMillis() - lastKeyTime > keyIntervalMs  && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (digit4.getText().length() == 0) {
                        digit4.clearFocus();
                        digit3.requestFocus();
                    } else if (digit4.getText().length() > 0) {
                        digit4.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        digit5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (System.currentTimeMillis() - lastKeyTime > keyIntervalMs  && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (digit5.getText().length() == 0) {
                        digit5.clearFocus();
                        digit4.requestFocus();
                    } else if (digit5.getText().length() > 0) {
                        digit5.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        digit6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (System.currentTimeMillis() - lastKeyTime > keyIntervalMs  && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (digit6.getText().length() == 0) {
                        digit6.clearFocus();
                        digit5.requestFocus();
                    } else if (digit6.getText().length() > 0) {
                        digit6.setText("");
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                return false;
            }
        });
        // One character in a box moves focus to the next box; digit1 has no empty-case branch
        // because no box precedes it.
        digit1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit1.clearFocus();
                    digit2.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        // digit2 to digit5 also move focus back when they become empty, which is what makes the
        // key listener's setText("") step left. Example: with 1, 2 and 3 in the first three boxes,
        // backspace on digit3 clears it, the watcher sees length 0 and focus lands on digit2.
        digit2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit2.clearFocus();
                    digit3.requestFocus();
                }
                if (s.length() == 0) {
                    digit2.clearFocus();
                    digit1.requestFocus();
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        digit3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit3.clearFocus();
                    digit4.requestFocus();
                }
                if (s.length() == 0) {
                    digit3.clearFocus();
                    digit2.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        digit4.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit4.clearFocus();
                    digit5.requestFocus();
                }
                if (s.length() == 0) {
                    digit4.clearFocus();
                    digit3.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        digit5.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit5.clearFocus();
                    digit6.requestFocus();
                }
                if (s.length() == 0) {
                    digit5.clearFocus();
                    digit4.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        // The last box has no forward move, so after the sixth character focus stays here until
        // Verify is pressed; emptying it returns focus to digit5.
        digit6.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    digit6.clearFocus();
                    digit5.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        TextView lostPhoneText = findViewById(R.id.lost_phone);
        if (this.hiddenLostPhone) {
            lostPhoneText.setVisibility(View.INVISIBLE);
        } else {
            // The click builds RecoverOtpDialog through showResetDialog, which stores it in
            // otpDialog for onOtpResult and resetLoadingState.
            lostPhoneText.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            showResetDialog(OtpCodeVerify.this);
                        }
                    }
            );
        }

        verifyButton = findViewById(R.id.otp_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a request is in flight the button stays loading, so repeated taps are
                // ignored until a callback or resetLoadingState stops it.
                if (verifyButton.loading) {
                    return;
                }
                // Joins the boxes in order; an empty box shortens the result. For example, five
                // filled boxes give length 5 and the toast below, so only a full code is sent.
                String otpCode = String.format("%s%s%s%s%s%s", digit1.getText(), digit2.getText(),
                        digit3.getText(), digit4.getText(), digit5.getText(), digit6.getText());
                if (otpCode.length() != 6) {
                    ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3042_input_code);
                    return;
                }
                // This spinner is stopped in onAuthResult for codes other than 0 and 502, on
                // code-0 parse failures, or by resetLoadingState.
                verifyButton.startLoading();
                apiClient = new ApiClient(OtpCodeVerify.this);
                HashMap<String, String> thirdInfo = new HashMap<>();
                if (identityProvider != null && !identityProvider.isEmpty()) {
                    thirdInfo.put("identityProvider", identityProvider);
                }
                // The customer argument comes from the CUSTOMERIDSTR preference with an empty
                // default, not from the intent's customerId.
                String customer = AppUtils.getPref("CUSTOMERIDSTR", "");
                // Sends the code together with the middle token and passes this activity as the
                // callback, so the outcome returns through onAuthResult.
                apiClient.startAuth(customer, password, username, url, null, OtpCodeVerify.this, otpCode, otpMiddleToken, true, LoginUIStyle.USERNAME_UI, false, null, thirdInfo, null, null, null);
            }
        });
        // Missing launch data only produces a warning toast; the screen stays open and Verify
        // remains usable.
        if (autoLogin == null || autoLogin.isEmpty() || otpMiddleToken == null || otpMiddleToken.isEmpty()
                || username.isEmpty() || url.isEmpty()) {
            ToastUtil.showToast(this, R.string.error_3041_invalid_otp_param);
        }
        digit1.requestFocus();
        // Bring up the soft keyboard once the layout is shown
        final Timer keyboardTimer = new Timer();
        // The task runs once after 200 ms on the Timer's own thread; toggleSoftInput flips the
        // keyboard state, so the keyboard appears when it is hidden at that moment.
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The one task has run, so the timer's thread ends.
                keyboardTimer.cancel();
            }
        }, 200);
    }


    /**
     * Toolbar back clears the boxes before finishing; every item reports true, handled or not, so
     * none falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            clearCodeFields();
            finish();
        }
        return true;
    }

    /**
     * Static entry used by onAuthResult after any non-zero code; it delegates to clearCodeFields.
     */
    public static void resetCodeAfterFailure(OtpCodeVerify activity) {
        activity.clearCodeFields();
    }

    /**
     * Builds a new dialog on each call, replacing any earlier one in otpDialog, and sets its width
     * to 85% of the screen width (1080 px gives 918) and centres it. Showing is skipped while the
     * activity is finishing, and a BadTokenException is logged instead of propagating.
     */
    public static void showResetDialog(final OtpCodeVerify activity) {
        activity.otpDialog = new RecoverOtpDialog(activity, activity.otpMiddleToken, activity.url, activity.customerId);
        Window window = activity.otpDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.85);
            wlp.width = width;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(wlp);
        }
        if (!activity.isFinishing()) {
            try {
                activity.otpDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
    }

    /**
     * Posts all handling to the UI thread because it touches views. Code 0 carries a JSON body;
     * known AuthStatus values map to fixed toasts; 502 repeats the request; any other code is
     * matched against substrings of the content. Every non-zero code ends by clearing the boxes.
     */
    @Override
    public void onAuthResult(AuthStep step, AuthMethod authMethod, final ResponseResult result, final String customerId, final String password, final String username, final String url, final String sn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(new StringBuilder("otp doWithAuthResult resDto:").append(result).toString());
                int code = result.getCode();
                String content = result.getContent();
                // Codes 0 and 502 keep the spinner: code 0 either leaves the screen or stops the
                // spinner in its own failure branches, and 502 starts another attempt.
                if (code != 0 &&
                        code != 502) {
                    verifyButton.stopLoading();
                }
                if (code == 0) {
                    try {
                        // nextValue returns whatever JSON value the content begins with; a
                        // non-object body makes the cast throw, which lands in the catch below
                        // with the parse-error toast.
                        JSONTokener parser = new JSONTokener(content);
                        JSONObject jsonObject = (JSONObject) parser.nextValue();
                        if (jsonObject.has("X-LW-AUTH-HEADER")) {
                            // Defaults to false, so a body without needResetPassword goes straight
                            // to the normal login path.
                            Boolean needResetPassword = false;
                            if (jsonObject.has("needResetPassword")) {
                                needResetPassword = jsonObject.getBoolean("needResetPassword");
                                Logger.debug("return needResetPassword");
                            } else {
                                Logger.debug("no-return needResetPassword");
                            }
                            Logger.debug("needResetPassword:" + needResetPassword);
                            if (needResetPassword) {
                                // Saves only the auth URL and token before asking for the password
                                // rule. The rule result opens FirstLoginCPActivity under request
                                // code 10006, whose reply is handled in onActivityResult; the
                                // Verify button is left loading on this path.
                                HashMap<String, String> changePass = new HashMap<>();
                                changePass.put("AUTHURL", url);
                                changePass.put("TOKEN", jsonObject.getString("X-LW-AUTH-HEADER"));
                                AppUtils.saveMap(changePass);
                                Logger.debug("begin req pwd rule");
                                // Uses the instance made by the Verify click; the rule callback
                                // also switches to the UI thread before starting the next screen.
                                apiClient.requestPwdRule(url, customerId, new PwdRuleCallback() {
                                    @Override
                                    public void onResult(final FirstPwdRuleArr pwdRule, int code, String message) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.debug(new StringBuilder("cryptographicRule pwdRule:").append(pwdRule).toString());
                                                Intent intent = new Intent();
                                                intent.setClass(OtpCodeVerify.this, FirstLoginCPActivity.class);
                                                intent.putExtra("ChangePWDType", "1");
                                                intent.putExtra("pwdRule", pwdRule);
                                                startActivityForResult(intent, 10006);
                                            }
                                        });
                                    }
                                });
                            } else {
                                Logger.info(getString(R.string.user_login, username));
                                HashMap<String, String> authInfo = new HashMap<>();
                                // Stored as "1" or "0"; when the body omits the key, "1" is
                                // stored.
                                if (jsonObject.has("allowChangePass")) {
                                    boolean allowChangePass = jsonObject.getBoolean("allowChangePass");
                                    authInfo.put("allowChangePass", allowChangePass ? "1" : "0");
                                } else {
                                    authInfo.put("allowChangePass", "1");
                                }
                                authInfo.put("USERNAME", username);
                                // A null or empty password is replaced by a fixed mask string, so
                                // the saved map holds a PASSWORD entry either way.
                                if (password != null && !password.isEmpty()) {
                                    authInfo.put("PASSWORD", password);
                                } else {
                                    authInfo.put("PASSWORD", "*****");
                                }
                                authInfo.put("CUSTOMERID", customerId);
                                authInfo.put("AUTHURL", url);
                                authInfo.put("TOKEN", jsonObject.getString("X-LW-AUTH-HEADER"));
                                // These come from this activity's intent, not from the callback
                                // arguments, and may be null.
                                authInfo.put("AUTOLOGIN", OtpCodeVerify.this.autoLogin);
                                authInfo.put("AUTOLOGINOUT", OtpCodeVerify.this.autoLoginOut);
                                authInfo.put("SN", sn);
                                // Each recovery code becomes a bullet line. For codes A and B the
                                // builder holds "· A\n· B\n· ", and dropping the last two
                                // characters stores "· A\n· B\n". An empty array leaves "· ",
                                // which becomes an empty string.
                                if (jsonObject.has("otpRecoverCode")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("otpRecoverCode");
                                    StringBuilder builder = new StringBuilder("· ");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        builder.append(jsonArray.get(i));
                                        builder.append("\n· ");
                                    }
                                    if (builder.length() != 0) {
                                        authInfo.put("OTP_RECOVERY_CODE", builder.substring(0, builder.length() - 2));
                                    }
                                }
                                AppUtils.saveMap(authInfo);
                                ToastUtil.dismiss();
                                Intent intent = new Intent();
                                // Constants.isAppex picks which main screen opens; both are
                                // started from the application context.
                                if (Constants.isAppex) {
                                    intent.setClass(OtpCodeVerify.this.getApplicationContext(), AppexMainActivity.class);
                                } else {
                                    intent.setClass(OtpCodeVerify.this.getApplicationContext(), MainActivity.class);
                                }
                                startActivity(intent);
                                // Closes this screen and, when one is registered, the screen held
                                // in BaseLoginActivity.current, so back returns to neither.
                                finish();
                                if (BaseLoginActivity.current != null) {
                                    BaseLoginActivity.current.finish();
                                }
                            }
                        } else {
                            // A code-0 body without X-LW-AUTH-HEADER gets the same parse-error
                            // handling as a body that fails to parse.
                            verifyButton.stopLoading();
                            Logger.error(getString(R.string.authentication_result) + content);
                            ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3008_parse_json);
                        }
                    } catch (Exception e) {
                        verifyButton.stopLoading();
                        Logger.error(getString(R.string.authentication_result) + content + " " + e.getMessage());
                        ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3008_parse_json);
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3018_cannot_resolve);
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3020_cannot_connect);
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3008_parse_json);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3001_conn_timeout);
                } else if (code == 502) {
                    // Repeats the request through the same client with this activity as callback
                    // while the spinner stays on; the boxes are still cleared below.
                    apiClient.retryAuth(customerId, url, OtpCodeVerify.this);
                } else {
                    Logger.debug(getString(R.string.user_auth_result, code, username, customerId));
                    Logger.debug(content);
                    // UNKNOWNERROR shows the code and content through the format string. Otherwise
                    // the content is searched for markers in the order below, so content
                    // containing both "401" and "1108" takes the 401 branch.
                    if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                        String errorFormat = getResources().getString(R.string.error_3007_unknow_error);
                        ToastUtil.showToast(OtpCodeVerify.this, String.format(errorFormat, code, content));
                    } else if (content != null && content.length() != 0) {
                        if (content.contains("401")) {
                            // Reads the recovery code and bind message that ApiClient holds in
                            // static fields, saves the recovery code to preferences when present,
                            // and shows the binding dialog.
                            if (content.contains("binding")) {
                                String recoveryCode = ApiClient.recoveryCode;
                                if (recoveryCode != null && !recoveryCode.isEmpty()) {
                                    AppUtils.putPref("OTP_RECOVERY_CODE", recoveryCode);
                                }
                                String bindMessage = ApiClient.bindMessage;
                                String userHint = AppUtils.getUserHint(OtpCodeVerify.this);
                                showDialog(OtpCodeVerify.this, bindMessage, userHint);
                            } else {
                                ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3023_login_again);
                            }
                        } else if (content.contains("1108")) {
                            // Content containing 1108, 1112 or 1025 is returned to the caller as
                            // the content extra with RESULT_OK, and this screen closes; the two
                            // branches behave the same.
                            Intent i = new Intent();
                            i.putExtra("content", content);
                            setResult(RESULT_OK, i);
                            finish();
                        } else if (content.contains("1112") || content.contains("1025")) {
                            Intent i = new Intent();
                            i.putExtra("content", content);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            // Any other non-empty content is shown as the toast text.
                            ToastUtil.showToast(OtpCodeVerify.this, content);
                        }
                    } else {
                        String errorFormat = getResources().getString(R.string.error_3007_unknow_error);
                        ToastUtil.showToast(OtpCodeVerify.this, String.format(errorFormat, code, ""));
                    }
                }

                // Runs after every non-zero branch, including 502 retries and the branches that
                // finish the screen.
                if (code != 0) {
                    resetCodeAfterFailure(OtpCodeVerify.this);
                }

            }
        });

    }

    /**
     * No work is done for messages or status changes on this screen.
     */
    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onStatusChanged(boolean success) {
    }

    /**
     * Handles the recovery outcome on the UI thread. Code 200 opens OtpActivity with the new
     * middle token, user and otpkey, this screen's stored login data and reset set to true, then
     * finishes. Other codes stop the dialog's confirm spinner, except on 502, and map to the same
     * toasts as onAuthResult.
     */
    @Override
    public void onOtpResult(final int code, final String message, final String middleToken,
                            final String user, final String otpKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 200) {
                    otpDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("otpMiddleToken", middleToken);
                    intent.putExtra("autoLogin", autoLogin);
                    intent.putExtra("autoLoginOut", autoLoginOut);
                    intent.putExtra("otpkey", otpKey);
                    intent.putExtra("user", user);
                    intent.putExtra("password", password);
                    intent.putExtra("url", url);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("reset", true);
                    intent.putExtra("identityProvider", identityProvider);
                    intent.setClass(OtpCodeVerify.this.getApplicationContext(), OtpActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (code != 502) {
                        otpDialog.sureButton.stopLoading();
                    }
                    if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                        ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3018_cannot_resolve);
                    } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                        ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3020_cannot_connect);
                    } else if (code == AuthStatus.JSONERROR.getValue()) {
                        ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3008_parse_json);
                    } else if (code == AuthStatus.TIMEOUT.getValue()) {
                        ToastUtil.showToast(OtpCodeVerify.this, R.string.error_3001_conn_timeout);
                    } else if (code == 502) {
                        // Uses a new ApiClient rather than the apiClient field, so the retry works
                        // even if Verify was never pressed.
                        new ApiClient(OtpCodeVerify.this).retryAuth(customerId, url, OtpCodeVerify.this);
                    } else {
                        Logger.debug(message);
                        if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                            String errorFormat = getResources().getString(R.string.error_3007_unknow_error);
                            ToastUtil.showToast(OtpCodeVerify.this, String.format(errorFormat, code, message));
                        } else if (message != null && message.length() != 0) {
                            ToastUtil.showToast(OtpCodeVerify.this, message);
                        } else {
                            String errorFormat = getResources().getString(R.string.error_3007_unknow_error);
                            ToastUtil.showToast(OtpCodeVerify.this, String.format(errorFormat, code, ""));
                        }
                    }
                }
            }
        });


    }

    /**
     * Shows the binding dialog at 85% of screen width, centred, with the same finishing check and
     * BadTokenException logging as showResetDialog. The OtpDismissListener is attached after
     * show() and receives the bind message and user hint for when the dialog closes.
     */
    public static void showDialog(OtpCodeVerify activity, String bindMessage, String userHint) {
        Dialog bindDlg = new BindInfoDialog(activity, bindMessage);
        Window window = bindDlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.85);
            wlp.width = width;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(wlp);
        }

        if (!activity.isFinishing()) {
            try {
                bindDlg.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(activity.getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        bindDlg.setOnDismissListener(new OtpDismissListener(activity, bindMessage, userHint));
    }

    /**
     * Only request 10006, the password-change screen, is handled. A RESULT_OK reply carrying
     * firstLoginSuccess is passed unchanged to this screen's caller and this screen closes; any
     * other reply leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10006) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("firstLoginSuccess")) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    /**
     * Stops the Verify spinner and, when the recovery dialog exists, its confirm spinner.
     */
    @Override
    public void resetLoadingState() {
        if (verifyButton.loading) {
            verifyButton.stopLoading();
        }

        if (otpDialog != null) {
            otpDialog.sureButton.stopLoading();
        }
    }

    /**
     * Emptying the boxes fires their watchers: each of digit2 to digit6 moves focus left, and
     * digit6, emptied last, leaves focus on digit5. Focus is therefore cleared there before it is
     * returned to digit1.
     */
    public final void clearCodeFields() {
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");
        digit5.setText("");
        digit6.setText("");
        digit5.clearFocus();
        digit1.requestFocus();
    }
}
