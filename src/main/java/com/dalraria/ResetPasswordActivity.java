package com.dalraria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.ApiClient;
import app.auth.ToastUtil;
import app.callback.ResultCallback;
import app.common.StrUtils;
import app.ui.ResetPasswordClickListener;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.FirstPwdRuleDto;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;
import com.lightwan.R;

import java.util.regex.Pattern;

/**
 * Forgot-password reset: sends a code by SMS (resetPwdMethod 1) or mail (2; 0 uses the phone when
 * there is one), then sets a new password that must pass the tenant's rules. Success goes back to
 * the caller as RESULT_OK with the message under "content".
 */
public class ResetPasswordActivity extends BaseActivity implements ResultCallback {
    public String url;
    public String customerId;
    public String username;
    public int resetPwdMethod;
    public String phone;
    public String phoneMiddleToken;
    public String mailbox;
    public String mailboxMiddleToken;
    public FirstPwdRuleArr pwdRule;

    public TextView sendCodeText;
    public EditText codeEdit, newPasswordEdit, confirmPasswordEdit;
    public LoadingButton resetButton;
    public CountDownTimer resendTimer;

    // 12288: result of the code request (code 200 = sent); 12290 timeout; 12291 "info" text
    public final Handler callbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Only a sent code starts the countdown; every other message re-enables sending and
            // shows an error.
            if (msg.what == 12288 && data.getInt("code") == 200) {
                ToastUtil.showSuccess(ResetPasswordActivity.this, R.string.sms_success);
                updateSendCodeState(ResetPasswordActivity.this, false, true);
                return true;
            }
            updateSendCodeState(ResetPasswordActivity.this, true, false);
            // 12291 messages carry their text under "info", all others under "content".
            String info = data.getString(msg.what == 12291 ? "info" : "content");
            if (TextUtils.isEmpty(info)) {
                // With no text, 12290 or a TIMEOUT code gives the timeout text; anything else
                // gives the unknown-error text with the code, e.g. code 500 fills in 500.
                info = msg.what == 12290 || data.getInt("code") == AuthStatus.TIMEOUT.getValue()
                        ? getString(R.string.error_3001_conn_timeout)
                        : String.format(getString(R.string.error_3007_unknow_error), data.getInt("code"), "");
            }
            ToastUtil.showError(ResetPasswordActivity.this, info);
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        customerId = intent.getStringExtra("customerId");
        username = intent.getStringExtra("username");
        // The default 0 means the channel is chosen by whether a phone was given.
        resetPwdMethod = intent.getIntExtra("resetPwdMethod", 0);
        phone = intent.getStringExtra("phone");
        phoneMiddleToken = intent.getStringExtra("phoneMiddleToken");
        mailbox = intent.getStringExtra("mailbox");
        mailboxMiddleToken = intent.getStringExtra("mailboxMiddleToken");
        // May be null; checkInput then falls back to the length check.
        pwdRule = (FirstPwdRuleArr) intent.getSerializableExtra("pwdRule");

        ((TextView) findViewById(R.id.textAccount)).setText(username);
        codeEdit = findViewById(R.id.editCode);
        newPasswordEdit = findViewById(R.id.editNewPassword);
        confirmPasswordEdit = findViewById(R.id.editConfirmPassword);
        sendCodeText = findViewById(R.id.textSendCode);
        // The channel is fixed here once; the reset below uses the same useSms() choice.
        if (useSms()) {
            sendCodeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before the request so it cannot be sent twice; the handler
                    // re-enables it on failure.
                    updateSendCodeState(ResetPasswordActivity.this, false, false);
                    new ApiClient(getApplicationContext()).sendVerificationCode(url, customerId, username,
                            phone, true, phoneMiddleToken, callbackHandler, true);
                }
            });
        } else {
            // Mail codes are requested by ResetPasswordClickListener.
            sendCodeText.setOnClickListener(new ResetPasswordClickListener(this));
        }

        resetButton = findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a reset is in flight.
                if (resetButton.loading) {
                    return;
                }
                String code = StrUtils.getText(codeEdit);
                String newPassword = StrUtils.getText(newPasswordEdit);
                String error = checkInput(code, newPassword, StrUtils.getText(confirmPasswordEdit));
                if (error != null) {
                    ToastUtil.showToast(ResetPasswordActivity.this, error);
                    return;
                }
                resetButton.startLoading();
                // The middle token must belong to the channel the code went to.
                new ApiClient(getApplicationContext()).resetPassword(url, customerId, username, code, newPassword,
                        useSms() ? phoneMiddleToken : mailboxMiddleToken, ResetPasswordActivity.this);
            }
        });
    }

    /**
     * 1 is SMS, 0 is SMS only with a non-empty phone; 2 and any other value use mail.
     */
    public final boolean useSms() {
        return resetPwdMethod == 1 || (resetPwdMethod == 0 && !TextUtils.isEmpty(phone));
    }

    /** Returns the first problem with the input, or null when it may be sent. */
    public final String checkInput(String code, String newPassword, String confirmPassword) {
        // Checks run in this order and only the first problem is reported.
        if (code.isEmpty()) {
            return getString(R.string.error_3042_input_code);
        }
        if (newPassword.isEmpty()) {
            return getString(R.string.require_new_password);
        }
        // Tenant rules replace the length check; each regex must match the whole password, and the
        // first failing rule's client name is the message.
        boolean hasRule = pwdRule != null && pwdRule.hasNewPwdRule();
        if (hasRule) {
            for (FirstPwdRuleDto rule : pwdRule.getRuleArr()) {
                if (!Pattern.matches(rule.getPwdRegularStr(), newPassword)) {
                    return rule.getClientName();
                }
            }
        } else if (newPassword.length() > 64) {
            return getString(R.string.invalid_new_password);
        }
        if (confirmPassword.isEmpty()) {
            return getString(R.string.require_confirm_password);
        }
        if (!newPassword.equals(confirmPassword)) {
            // The mismatch text comes from the tenant rules when there are any.
            return hasRule ? pwdRule.getConfirmPwdSame() : getString(R.string.IDS_PASSWORD_NOT_MATCH);
        }
        return null;
    }

    /** enabled: the send control may be tapped again; countdown: start the 60 s resend wait. */
    public static void updateSendCodeState(final ResetPasswordActivity activity, boolean enabled, boolean countdown) {
        // The text goes back to "send" only when enabled; a disabled control keeps its countdown
        // or last text.
        activity.sendCodeText.setClickable(enabled);
        if (enabled) {
            activity.sendCodeText.setTextColor(activity.getResources().getColor(R.color.mainColor));
            activity.sendCodeText.setText(R.string.send);
        } else {
            activity.sendCodeText.setTextColor(Color.GRAY);
        }
        if (countdown) {
            // Counts down in whole seconds from 60 while unclickable; onFinish makes it clickable
            // again.
            activity.resendTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    activity.sendCodeText.setText((millisUntilFinished / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    updateSendCodeState(activity, true, false);
                }
            }.start();
        }
    }

    @Override
    public void onResult(final ResponseResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading ends whatever the result.
                resetButton.stopLoading();
                int code = result.getCode();
                String content = result.getContent();
                // Only success leaves the screen; every failure keeps it open for another try.
                if (code == 200) {
                    Intent data = new Intent();
                    data.putExtra("content", getString(R.string.reset_pwd_success));
                    setResult(RESULT_OK, data);
                    finish();
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    ToastUtil.showToast(ResetPasswordActivity.this, R.string.error_3001_conn_timeout);
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastUtil.showToast(ResetPasswordActivity.this, R.string.error_3018_cannot_resolve);
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    ToastUtil.showToast(ResetPasswordActivity.this, R.string.error_3020_cannot_connect);
                } else if (!TextUtils.isEmpty(content)) {
                    ToastUtil.showToast(ResetPasswordActivity.this, content);
                } else {
                    ToastUtil.showToast(ResetPasswordActivity.this,
                            String.format(getString(R.string.error_3007_unknow_error), code, ""));
                }
            }
        });
    }

    @Override
    public void onRequestEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetButton.stopLoading();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelled so no tick touches the views after the screen is gone.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is consumed; none reaches the superclass.
        return true;
    }
}
