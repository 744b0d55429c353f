/*
 * Lets the signed-in user change their password. The three text fields share one check that
 * recolours the save button. The save click validates the input, builds a reset URL from stored
 * login preferences and hands the request to ApiClient, with this activity as the ResultCallback.
 * ApiClient reports back through onResult, which moves to the UI thread and branches on the
 * response code: it clears the form and shows a dialog, shows an error toast, retries
 * authentication, or returns to the main screen with a flag extra. saveButton stays disabled while
 * a request is outstanding, and onResult (except on 502) or onRequestEnded enables it again.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.callback.ResultCallback;
import app.auth.ApiClient;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.ui.ChangePassDismissListener;
import app.ui.ChangePassPromptDialog;
import app.ui.Constants;

import app.common.StrUtils;

import app.common.AppUtils;

import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.lightwan.R;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements ResultCallback {

    public EditText oldPasswordEdit;

    public EditText newPasswordEdit;

    public EditText confirmPasswordEdit;

    public Button saveButton;

    /**
     * Created anew by every save click; onResult's 502 branch calls retryAuth on this same
     * instance, so that branch depends on a click having created it first.
     */
    public ApiClient passwordService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        oldPasswordEdit = findViewById(R.id.editOldPassword);
        newPasswordEdit = findViewById(R.id.editNewPassword);
        confirmPasswordEdit = findViewById(R.id.editConfirmPassword);

        // Each of the three fields gets the same kind of watcher: newlines are stripped as they
        // are typed, then the save button's look is evaluated again.
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = oldPasswordEdit.getText().toString();
                // Calling setText re-enters this watcher; the second pass finds no newline and
                // stops, so the recursion goes only one level deep. Example: pasting "ab\ncd"
                // leaves "abcd".
                if (str.contains("\n")) {
                    str = str.replace("\n", "");
                    oldPasswordEdit.setText(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText above, so the button style matches
                // the current contents of all three fields.
                updateSaveButtonState(ChangePasswordActivity.this);
            }
        });

        // Same newline stripping and button update as the old-password field.
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = newPasswordEdit.getText().toString();
                if (str.contains("\n")) {
                    str = str.replace("\n", "");
                    newPasswordEdit.setText(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState(ChangePasswordActivity.this);
            }
        });

        // Same newline stripping and button update as the other two fields.
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = confirmPasswordEdit.getText().toString();
                if (str.contains("\n")) {
                    str = str.replace("\n", "");
                    confirmPasswordEdit.setText(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState(ChangePasswordActivity.this);
            }
        });

        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //Hide keyboard if you click save button.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Only the focused view's window token can close the keyboard; with no focused
                // view or no input service, nothing is hidden.
                View v = getCurrentFocus();
                if (v != null && imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                String oldPassword = StrUtils.getText(oldPasswordEdit);
                String newPassword = StrUtils.getText(newPasswordEdit);
                String confirmPassword = StrUtils.getText(confirmPasswordEdit);

                // The checks run in a fixed order and stop at the first failure, so only one toast
                // is shown: empty fields first, then lengths, then the match.
                if (oldPassword.isEmpty()) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.require_old_password);
                    return;
                }

                if (newPassword.isEmpty()) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.require_new_password);
                    return;
                }

                if (confirmPassword.isEmpty()) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.require_confirm_password);
                    return;
                }

                // 64 characters is the upper limit for both the old and the new password. The
                // confirm field has no length check of its own, because it must equal the new
                // password.
                if (oldPassword.length() > 64) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.invalid_old_password);
                    return;
                }

                if (newPassword.length() > 64) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.invalid_new_password);
                    return;
                }

                // compareTo returns zero only for identical strings, so any difference in
                // characters or case counts as a mismatch.
                if (newPassword.compareTo(confirmPassword) != 0) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.password_not_match);
                    return;
                }

                // Missing keys fall back to "", so the single emptiness test below catches both
                // absent and blank values. If any of the three is empty, the user is told to log
                // in again and no request is sent.
                HashMap<String, String> loginInfo = AppUtils.getAllPrefs();
                String token = (loginInfo.containsKey("TOKEN")) ? loginInfo.get("TOKEN") : "";
                String authUrl = (loginInfo.containsKey("AUTHURL")) ? loginInfo.get("AUTHURL") : "";
                String customerId = (loginInfo.containsKey("CUSTOMERID")) ? loginInfo.get("CUSTOMERID") : "";

                if ("".equals(token) || "".equals(authUrl) || "".equals(customerId)) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.error_3009_login_again);
                    return;
                }

                // Replaces the last path segment of the stored auth URL, so "a/b/login" becomes
                // "a/b/resetpassword". A URL with no slash is used unchanged.
                int index = authUrl.lastIndexOf("/");
                if (index != -1) {
                    authUrl = authUrl.substring(0, index) + "/resetpassword";
                }

                passwordService = new ApiClient(getApplicationContext());
                // Disabled before the call, so a second submission can't start while this one is
                // pending.
                saveButton.setEnabled(false);
                passwordService.changePassword(authUrl, oldPassword, newPassword, token,
                        customerId, ChangePasswordActivity.this);
            }
        });
    }

    /**
     * Static helper that takes the activity as an argument. It only swaps the background drawable
     * and never changes the enabled state, so an incomplete form still accepts clicks and relies
     * on the checks in the click handler.
     */
    public static void updateSaveButtonState(ChangePasswordActivity activity) {
        String oldPassword = StrUtils.getText(activity.oldPasswordEdit);
        String newPassword = StrUtils.getText(activity.newPasswordEdit);
        String confirmPassword = StrUtils.getText(activity.confirmPasswordEdit);
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            activity.saveButton.setBackground(activity.getDrawable(R.drawable.ic_gradient_round_disable_btn));
        } else {
            activity.saveButton.setBackground(activity.getDrawable(R.drawable.ic_gradient_round_btn));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResult(final ResponseResult result) {

        // Posts the handling to the UI thread, so views and toasts can be touched whatever thread
        // ApiClient reports on.
        ChangePasswordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("cpa " + "showChangePWDResult resultDto:" + result);
                final int responseCode = result.getCode();
                final String content = result.getContent();

                // On 502 the button stays disabled because retryAuth starts another request; every
                // other code ends the exchange and enables saving again.
                if (responseCode != 502){
                    saveButton.setEnabled(true);
                }

                // Success clears all three fields before the dialog opens, so none of the
                // passwords stays on screen.
                if (responseCode == 200) {
                    oldPasswordEdit.setText("");
                    newPasswordEdit.setText("");
                    confirmPasswordEdit.setText("");

                    showConfirmDialog(ChangePasswordActivity.this, false);

                } else if (responseCode == AuthStatus.TIMEOUT.getValue()) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.error_3001_conn_timeout);

                } else if (responseCode == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastUtil.showToast(ChangePasswordActivity.this, R.string.error_3018_cannot_resolve);

                } else if (responseCode == 502){
                    // Reads the customer ID and auth URL from preferences again. The auth URL here
                    // is the stored one, not the /resetpassword form built at click time.
                    HashMap<String, String> loginInfo = AppUtils.getAllPrefs();
                    String customerId = (loginInfo.containsKey("CUSTOMERID")) ? loginInfo.get("CUSTOMERID") : "";
                    String authUrl = (loginInfo.containsKey("AUTHURL")) ? loginInfo.get("AUTHURL") : "";
                    passwordService.retryAuth(customerId, authUrl, ChangePasswordActivity.this);

                } else if (!TextUtils.isEmpty(content)) {
                    // A content body marked 401 is split by its reason code. Code 1 shows the same
                    // dialog as a success, but with is401 set. Codes 3 and 5, and any other code,
                    // send the user to the main screen with a different one-shot flag extra and
                    // then close this screen.
                    if (result.has401()) {
                        int invalidCode = result.getInvalidReasonCode();
                        if (invalidCode == 1) {
                            //401 Authentication
                                showConfirmDialog(ChangePasswordActivity.this,true);

                        } else if (invalidCode == 3) {
                            Intent intent = new Intent();
                            // Constants.isAppex picks which main activity receives the flag; each
                            // of the three redirect branches repeats the same choice.
                            if (Constants.isAppex) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            intent.putExtra("ShowForceOfflineDlg", "1");
                            startActivity(intent);
                            finish();

                        } else if (invalidCode == 5) {
                            Intent intent = new Intent();
                            if (Constants.isAppex) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            intent.putExtra("ShowLdapChangeDlg", "1");
                            startActivity(intent);
                            finish();

                        }else {
                            Intent intent = new Intent();
                            if (Constants.isAppex) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            intent.putExtra("InvalidToken", "1");
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // A body that isn't marked 401 is shown to the user as it is.
                        ToastUtil.showToast(ChangePasswordActivity.this, content);

                    }
                } else {
                    // Used when the content is empty: the unknown-error format string receives the
                    // response code and an empty string as its two arguments.
                    String errorMsg = getResources().getString(R.string.error_3007_unknow_error);
                    String msg = String.format(errorMsg, responseCode, "");
                    ToastUtil.showToast(ChangePasswordActivity.this, msg);
                }
            }
        });
    }

    /**
     * is401 only selects the message resource. The dialog is sized to 85% of the screen width,
     * with a height of three fifths of that width: a 1080 px wide screen gives 918 × 550, since
     * 918*3/5 = 550.8 is truncated.
     */
    public static void showConfirmDialog(ChangePasswordActivity activity, boolean is401) {
        Dialog confirmDlg = new ChangePassPromptDialog(activity,
                 is401 ? R.string.orch_change_pass_sure : R.string.self_change_pass_sure);
        Window dlgWindow = confirmDlg.getWindow();
        if (null != dlgWindow) {
            WindowManager.LayoutParams params = dlgWindow.getAttributes();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            params.width = (int) (0.85 * dm.widthPixels);
            params.height = params.width * 3 / 5;
            dlgWindow.setGravity(Gravity.CENTER);
            dlgWindow.setAttributes(params);
        }
        // show can throw BadTokenException when the activity's window is gone. The exception is
        // logged, and the dismiss listener below is attached either way.
        try {
            confirmDlg.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(activity.getString(R.string.prompt_dlg_error) + e.getMessage());
        }

        confirmDlg.setOnDismissListener(new ChangePassDismissListener(activity));
    }

    @Override
    public void onRequestEnded() {
        saveButton.setEnabled(true);
    }
}
