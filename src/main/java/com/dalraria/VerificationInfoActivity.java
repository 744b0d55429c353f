/*
 * Lets the user enter a username to start a password reset for the customer id passed in the
 * launch intent. Submit runs AuthUrlFetchTask on a new thread, and the result comes back as a
 * Message to ResponseHandler on the main thread. A 200 result opens ResetPasswordActivity for
 * result, and an OK reply from it is passed on to this activity's caller. The fields apiClient and
 * customerIdStr, and the button's loading flag, are shared between the click path and the response
 * path.
 */
package com.dalraria;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.Constants;
import app.auth.ApiClient;
import app.auth.AuthUrlFetchTask;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.common.AppUtils;
import app.common.StrUtils;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;
import com.lightwan.R;

public class VerificationInfoActivity extends BaseActivity {

    public TextView customerIdView;
    public EditText userEdit;
    public LoadingButton submitButton;

    /**
     * A new client is made on every submit; ResponseHandler also uses it for retryAuth on a 502,
     * so that retry goes through the client from the latest submit.
     */
    public ApiClient apiClient;
    /**
     * Taken from the "customerIdStr" intent extra; it stays null when the extra is absent.
     */
    public String customerIdStr;

    /**
     * Built while the activity is constructed, so it is bound to the main thread's Looper and its
     * callback may touch views.
     */
    public final Handler handler = new Handler(new ResponseHandler());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification_info);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading flag set below blocks a second fetch while one is in flight;
                // ResponseHandler clears it with stopLoading.
                if (submitButton.loading) {
                    return;
                }

                String username = StrUtils.getText(userEdit);
                // An empty name is ignored without feedback, while a name longer than 64
                // characters shows a toast.
                if (username.isEmpty()) {
                    return;
                } else if (username.length() > 64) {
                    ToastUtil.showToast(VerificationInfoActivity.this, R.string.error_3005_invalid_username);
                    return;
                }

                // Loading starts before the thread is created, so a fast second tap already
                // returns at the guard above.
                submitButton.startLoading();
                apiClient = new ApiClient(getApplicationContext());
                new Thread(new AuthUrlFetchTask(apiClient, customerIdStr, handler, username)).start();
            }
        });

        customerIdView = findViewById(R.id.customerId);
        Drawable cusDrawable;
        if (Constants.isAppex) {
            cusDrawable = getResources().getDrawable(R.drawable.ic_customer_us);
        } else {
            cusDrawable = getResources().getDrawable(R.drawable.ic_customer);
        }
        // setCompoundDrawables draws a drawable only if it has bounds, so they are set here from
        // its minimum size.
        cusDrawable.setBounds(0, 0, cusDrawable.getMinimumWidth(), cusDrawable.getMinimumHeight());
        customerIdView.setCompoundDrawables(cusDrawable, null, null, null);

        userEdit = findViewById(R.id.localUserEdit);
        userEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refreshes the button's look; only the background changes, and clicks
                // are still filtered in the click listener.
                updateSubmitButton();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            customerIdStr = intent.getStringExtra("customerIdStr");
            // Only the text shown is shortened to 24 characters; the full customerIdStr is sent
            // with the request.
            customerIdView.setText(AppUtils.ellipsize(customerIdStr, 24));
        }

        // Called once at startup so an empty field starts with the disabled background.
        updateSubmitButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10005 matches the request code used in startResetPassword, and only an OK result with a
        // "content" extra is handed on to the login screen, which shows it.
        if (requestCode == 10005 && resultCode == Activity.RESULT_OK) {
            if (null != data && data.hasExtra("content")) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    public final void updateSubmitButton() {
        // The text is trimmed, so a field holding only spaces also gets the disabled background.
        String username = userEdit.getText().toString().trim();
        if (username.isEmpty()) {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
        } else {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
        }
    }

    /**
     * Handles the fetch result on the main thread; it stops loading before checking anything, so
     * the button becomes usable again for any message.
     */
    public class ResponseHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            submitButton.stopLoading();

            // Only messages with what 12304 are read; any other what value only ends the loading
            // state.
            if (msg.what == 12304) {
                Bundle data = msg.getData();
                int code = data.getInt("code");
                String errStr = data.getString("content");
                String authUrl = data.getString("url");
                String customerId = data.getString("customerId");

                if (code == 200) {
                    String localUserName = data.getString("username");
                    // Bundle.getInt returns 0 for a missing key, so a missing "resetPwdMethod"
                    // takes the method 0 path.
                    int method = data.getInt("resetPwdMethod");
                    String mailbox = data.getString("mailbox");
                    String phone = data.getString("phone");
                    String phoneMiddleToken = data.getString("phoneMiddleToken");
                    String mailboxMiddleToken = data.getString("mailboxMiddleToken");
                    FirstPwdRuleArr firstPwdRuleArr = (FirstPwdRuleArr) data.getSerializable("pwdRule");
                    if (method == 0) { // 0:默认策略
                        // Method 0 needs a phone or a mailbox and passes both with their tokens.
                        // Method 1 blanks the mailbox and its token, and method 2 blanks the phone
                        // and its token. Method 3 shows a toast, and any other value does nothing
                        // beyond stopping the loading state.
                        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(mailbox)) {
                            ToastUtil.showToast(VerificationInfoActivity.this, getResources().getString(R.string.NO_PHONE_NUMBER_AND_MAILBOX));
                        } else {
                            startResetPassword(VerificationInfoActivity.this, authUrl, customerId, localUserName, method, phone, mailbox, phoneMiddleToken, mailboxMiddleToken, firstPwdRuleArr);
                        }
                    } else if (method == 1) {// 1:短信
                        if (TextUtils.isEmpty(phone)) {
                            ToastUtil.showToast(VerificationInfoActivity.this, getResources().getString(R.string.NO_PHONE_NUMBER));
                        } else {
                            startResetPassword(VerificationInfoActivity.this, authUrl, customerId, localUserName, method, phone, "", phoneMiddleToken, "", firstPwdRuleArr);
                        }
                    } else if (method == 2) { // 2:邮箱
                        if (TextUtils.isEmpty(mailbox)) {
                            ToastUtil.showToast(VerificationInfoActivity.this, getResources().getString(R.string.NO_MAILBOX));
                        } else {
                            startResetPassword(VerificationInfoActivity.this, authUrl, customerId, localUserName, method, "", mailbox, "", mailboxMiddleToken, firstPwdRuleArr);
                        }
                    } else if (method == 3) { // 3:关闭重置密码功能
                        ToastUtil.showToast(VerificationInfoActivity.this, getResources().getString(R.string.RESET_PWD_NOT_0PEN));
                    }
                } else if (code == 404) {
                    ToastUtil.showToast(VerificationInfoActivity.this, getResources().getString(R.string.RESET_PWD_NOT_SUPPORTED));
                } else if (code == 502) { //失败
                    // A 502 with no url goes to handleBadGateway; otherwise the same customer id
                    // and url are retried through apiClient.
                    if (TextUtils.isEmpty(authUrl)) {
                        handleBadGateway();
                    } else {
                        apiClient.retryAuth(customerId, authUrl, VerificationInfoActivity.this);
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastUtil.showToast(VerificationInfoActivity.this, R.string.error_3018_cannot_resolve);
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    ToastUtil.showToast(VerificationInfoActivity.this, R.string.error_3020_cannot_connect);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    ToastUtil.showToast(VerificationInfoActivity.this, R.string.error_3001_conn_timeout);
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    ToastUtil.showToast(VerificationInfoActivity.this, R.string.error_3008_parse_json);
                } else if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                    Resources resources = getResources();
                    String errorFormat = resources.getString(R.string.error_3007_unknow_error);
                    // The format gets the numeric code and the content from the response as its
                    // two arguments.
                    String toastErrStr = String.format(errorFormat, code, errStr);
                    ToastUtil.showToast(VerificationInfoActivity.this, toastErrStr);
                } else {
                    // For any other code, an empty content is replaced by the generic format with
                    // an empty detail; a non-empty one is logged and then shown as it is.
                    if (null == errStr || errStr.isEmpty()) {
                        String errorFormat = getApplicationContext().getResources().getString(R.string.error_3007_unknow_error);
                        errStr = String.format(errorFormat, code, "");
                    } else {
                        Logger.error(errStr);
                    }
                    ToastUtil.showToast(VerificationInfoActivity.this, errStr);
                }
            }

            return true;
        }
    }

    /**
     * Puts every value into extras under the keys this screen read them from. It launches with
     * request code 10005, which onActivityResult checks. It then clears the username, which
     * through the text watcher also turns the button back to its disabled look for when the user
     * returns.
     */
    public static void startResetPassword(VerificationInfoActivity activity, String url, String customerId, String username, int method, String
            phone, String mailbox, String phoneMiddleToken, String mailboxMiddleToken, FirstPwdRuleArr firstPwdRuleArr) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), ResetPasswordActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("customerId", customerId);
        intent.putExtra("username", username);
        intent.putExtra("resetPwdMethod", method);
        intent.putExtra("phoneMiddleToken", phoneMiddleToken);
        intent.putExtra("mailboxMiddleToken", mailboxMiddleToken);
        intent.putExtra("phone", phone);
        intent.putExtra("mailbox", mailbox);
        // The rule object is passed through as a Serializable extra and may be null if the
        // response had none.
        intent.putExtra("pwdRule", firstPwdRuleArr);
        activity.startActivityForResult(intent, 10005);
        activity.userEdit.setText("");
    }
}
