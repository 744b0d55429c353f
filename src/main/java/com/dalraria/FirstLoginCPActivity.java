/*
 * Drives the change-password screen. The launching intent supplies the change type and an optional
 * rule set. Three password fields feed validity flags, and those flags decide the submit button's
 * look. The server reply comes back through the ResultCallback methods and is handled on the UI
 * thread. It ends in a success dialog, a toast, a re-authentication retry for status 502, or a
 * finish that returns RESULT_OK with firstLoginSuccess set to false. When a rule set is present,
 * it supplies the mismatch text in place of the built-in string.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.common.StrUtils;
import app.ui.ClearConfirmPasswordListener;
import app.ui.ClearNewPasswordListener;
import app.ui.ClearOldPasswordListener;
import app.ui.ConfirmPasswordWatcher;
import app.ui.FirstLoginNewPwdWatcher;
import app.ui.FirstLoginOldPwdWatcher;
import app.ui.ResetDismissListener;
import app.ui.ResetPassDialog;
import app.ui.SubmitClickListener;
import app.auth.ApiClient;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.ResultCallback;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;
import com.lightwan.R;

import java.util.HashMap;

import app.common.AppUtils;

public class FirstLoginCPActivity extends BaseActivity implements ResultCallback {
    public TextView cpTips;
    public TextView oldPasswordTips;

    public EditText oldPassword, newPassword, confirmPassword;

    /**
     * One flag per field; the button counts as enabled only when all three are true. Of the three,
     * only confirmPwdValid is assigned in this class.
     */
    public boolean oldPwdValid, newPwdValid, confirmPwdValid;
    public TextView newPasswordTips, confirmPasswordTips;

    /**
     * Both are set together in onCreate. hasNewPwdRule is true only when pwdRule is non-null and
     * reports a rule, so pwdRule can be dereferenced whenever the flag is set.
     */
    public boolean hasNewPwdRule = false;
    public FirstPwdRuleArr pwdRule;

    public ImageView clearOldPassword, clearConfirmPassword, clearNewPassword;
    public LoadingButton submitButton;
    /**
     * Mirrors the button's drawable. The click listener stays attached in both states, so this
     * flag is what tells the two states apart.
     */
    public boolean submitEnabled = false;
    public ApiClient apiClient;
    public String changePwdType;

    /**
     * Static entry point that runs validatePasswords on the given activity, for callers that hold
     * only the activity reference.
     */
    public static void runPasswordValidation(FirstLoginCPActivity activity) {
        activity.validatePasswords();
    }

    /**
     * Derives the enabled state only from the three flags. Call it after any flag changes so the
     * drawable and submitEnabled stay in step.
     */
    public final void updateSubmitButton() {
        if (oldPwdValid && newPwdValid && confirmPwdValid) {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
            submitEnabled = true;
        } else {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
            submitEnabled = false;
        }
    }

    /**
     * Checks only the confirmation field against the new one. It shows or hides the confirm clear
     * icon, sets confirmPwdValid and the confirm error, then refreshes the button. Example: new
     * "abc" with confirm "abd" marks the field red, using the rule's confirm text or
     * IDS_PASSWORD_NOT_MATCH; confirm "abc" clears the error.
     */
    public final void validatePasswords() {
        String trimNewP = StrUtils.getText(newPassword);
        String trimConfirmP = StrUtils.getText(confirmPassword);

        if (!TextUtils.isEmpty(trimConfirmP)) {
            clearConfirmPassword.setVisibility(View.VISIBLE);
        } else {
            clearConfirmPassword.setVisibility(View.GONE);
        }

        // An empty confirmation is invalid but shows no error, so nothing is flagged before the
        // user types.
        if (!TextUtils.isEmpty(trimConfirmP)) {
            if (!trimNewP.equals(trimConfirmP)) {
                confirmPwdValid = false;
                String tips;
                if (hasNewPwdRule) {
                    tips = pwdRule.getConfirmPwdSame();
                } else {
                    tips = getResources().getString(R.string.IDS_PASSWORD_NOT_MATCH);
                }
                setConfirmError(true, tips);
            } else {
                confirmPwdValid = true;
                setConfirmError(false, "");
            }
        } else {
            setConfirmError(false, "");
            confirmPwdValid = false;
        }

        // Runs on every path so the button reflects the updated confirmPwdValid.
        updateSubmitButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login_cp);

        // Extras are read before any view work because hasNewPwdRule decides which mismatch text
        // validatePasswords uses.
        Intent data = getIntent();
        if (data != null) {
            changePwdType = data.getStringExtra("ChangePWDType");
            pwdRule = (FirstPwdRuleArr) data.getSerializableExtra("pwdRule");
            hasNewPwdRule = pwdRule != null && pwdRule.hasNewPwdRule();
        }

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        cpTips = findViewById(R.id.cpTips);
        cpTips.setText("");

        oldPasswordTips = findViewById(R.id.oldPasswordTips);
        newPasswordTips = findViewById(R.id.editNewPasswordTips);
        confirmPasswordTips = findViewById(R.id.editNewPasswordAgainTips);

        // Every tip and clear icon starts hidden; they appear only through validation and the
        // error setters.
        oldPasswordTips.setVisibility(View.GONE);
        newPasswordTips.setVisibility(View.GONE);
        confirmPasswordTips.setVisibility(View.GONE);

        oldPassword = findViewById(R.id.editOldPassword);
        newPassword = findViewById(R.id.editNewPassword);
        confirmPassword = findViewById(R.id.editNewPasswordAgain);

        clearOldPassword = findViewById(R.id.closePassword1);
        clearNewPassword = findViewById(R.id.closePassword2);
        clearConfirmPassword = findViewById(R.id.closePassword3);

        clearOldPassword.setVisibility(View.GONE);
        clearNewPassword.setVisibility(View.GONE);
        clearConfirmPassword.setVisibility(View.GONE);

        submitButton = findViewById(R.id.submit);

        // Type "1" shows the first-login tip; any other value leaves the tip empty.
        if (changePwdType.equals("1")) {
            cpTips.setText(getResources().getString(R.string.first_login_cp_tips));
        } else {
            cpTips.setText("");
        }

        // All three flags are still false here, so the button starts with its disabled look.
        updateSubmitButton();

        // Listeners are attached only after every view field is assigned, since each one receives
        // this activity.
        clearOldPassword.setOnClickListener(new ClearOldPasswordListener(this));
        clearNewPassword.setOnClickListener(new ClearNewPasswordListener(this));
        clearConfirmPassword.setOnClickListener(new ClearConfirmPasswordListener(this));
        oldPassword.addTextChangedListener(new FirstLoginOldPwdWatcher(this));
        newPassword.addTextChangedListener(new FirstLoginNewPwdWatcher(this));
        confirmPassword.addTextChangedListener(new ConfirmPasswordWatcher(this));

        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving via Up still reports RESULT_OK, so the caller has to read the firstLoginSuccess
        // extra, here false, to tell this apart from a success. True is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            Logger.debug("first login click back");

            Intent data = new Intent();
            data.putExtra("firstLoginSuccess", false);

            setResult(RESULT_OK, data);

            finish();
        }
        return true;
    }

    @Override
    public void onRequestEnded() {
        // Ends the submit button's loading state when the request finishes.
        submitButton.stopLoading();
    }

    @Override
    public void onResult(ResponseResult resultDto) {
        // The body is posted with runOnUiThread so view updates and toasts run on the UI thread,
        // whichever thread delivers the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("flc showChangePWDResult resultDto:" + resultDto);

                int code = resultDto.getCode();
                String content = resultDto.getContent();
                // For 502 the spinner keeps running, because a re-authentication request is issued
                // below with this activity as its callback again.
                if (code != 502) {
                    submitButton.stopLoading();
                }

                if (code == 200) {
                    showResetSuccessDialog(FirstLoginCPActivity.this);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    ToastUtil.showToast(FirstLoginCPActivity.this,
                            R.string.error_3001_conn_timeout);
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastUtil.showToast(FirstLoginCPActivity.this,
                            R.string.error_3018_cannot_resolve);
                } else {
                    if (code == 502) {
                        // status 502: hand over to the auth redirect with the stored customer id and auth URL
                        HashMap<String, String> params = (HashMap<String, String>)
                                AppUtils.getAllPrefs();
                        // A missing key leaves the value as an empty string rather than a failed
                        // lookup.
                        String customerId = "";
                        String authUrl = "";
                        if (params.containsKey("CUSTOMERID")) {
                            customerId = params.get("CUSTOMERID");
                        }
                        if (params.containsKey("AUTHURL")) {
                            authUrl = params.get("AUTHURL");
                        }
                        apiClient.retryAuth(customerId, authUrl,
                                FirstLoginCPActivity.this);
                    } else {
                        if (!TextUtils.isEmpty(content)) {
                            // With non-empty content and the 401 flag, invalid reason 1 counts as
                            // a completed change and shows the success dialog. Any other reason
                            // closes the screen and reports firstLoginSuccess as false.
                            if (resultDto.has401()) {
                                int invalidReasonCode = resultDto.getInvalidReasonCode();
                                if (invalidReasonCode == 1) {
                                    showResetSuccessDialog(FirstLoginCPActivity.this);
                                } else {
                                    Intent data = new Intent();
                                    data.putExtra("firstLoginSuccess", false);

                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            } else {
                                // show content returned from server;
                                ToastUtil.showToast(FirstLoginCPActivity.this, content);
                            }
                        } else {
                            // With no content, the unknown-error string is formatted with the
                            // status code and an empty second argument. For example, code 500
                            // fills the first placeholder with 500.
                            String errorTips = getResources().getString(
                                    R.string.error_3007_unknow_error);
                            ToastUtil.showToast(FirstLoginCPActivity.this,
                                    String.format(errorTips, code, ""));
                        }
                    }
                }
            }
        });
    }

    /**
     * Static, so it needs only the activity. The dialog window is sized before it is shown: on a
     * display 1080 pixels wide, lp.width becomes 918.
     */
    public static void showResetSuccessDialog(FirstLoginCPActivity activity) {
        Dialog successDialog = new ResetPassDialog(activity,
                R.string.first_login_reset_pwd_sucess);

        // 宽度为屏宽的 85%、居中
        Window window = successDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85); // 宽度
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        // Not shown while the activity is finishing. A BadTokenException is logged instead of
        // propagating.
        if (!activity.isFinishing()) {
            try {
                successDialog.show();
            } catch (WindowManager.BadTokenException e) {
                String errText = activity.getString(R.string.bind_dlg_error, e.getMessage());
                Logger.error(errText);
            }
        }

        // The dismiss listener is attached whether or not show succeeded.
        successDialog.setOnDismissListener(new ResetDismissListener(activity));
    }

    /**
     * Error on sets a red border and shows the tip text. Error off restores the normal border and
     * hides the tip; the old tip text stays in the view but is invisible.
     */
    public final void setOldPasswordError(boolean error, String errorTip) {
        if (error) {
            oldPassword.setBackgroundResource(R.drawable.rectangle_password_red);
            oldPasswordTips.setText(errorTip);
            oldPasswordTips.setVisibility(View.VISIBLE);
        } else {
            oldPassword.setBackgroundResource(R.drawable.rectangle_password);
            oldPasswordTips.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the confirmation field; validatePasswords passes an empty tip when
     * clearing.
     */
    public final void setConfirmError(boolean error, String errorTip) {
        if (error) {
            confirmPassword.setBackgroundResource(R.drawable.rectangle_password_red);
            confirmPasswordTips.setText(errorTip);
            confirmPasswordTips.setVisibility(View.VISIBLE);
        } else {
            confirmPassword.setBackgroundResource(R.drawable.rectangle_password);
            confirmPasswordTips.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the new-password field.
     */
    public final void setNewPasswordError(boolean error, String errorTip) {
        if (error) {
            newPassword.setBackgroundResource(R.drawable.rectangle_password_red);
            newPasswordTips.setText(errorTip);
            newPasswordTips.setVisibility(View.VISIBLE);
        } else {
            newPassword.setBackgroundResource(R.drawable.rectangle_password);
            newPasswordTips.setVisibility(View.GONE);
        }
    }
}
