/*
 * Runs the SMS verification step of sign-in in a non-cancelable dialog. A send tap, or sendOnOpen,
 * requests a code and starts a 60-second ResendTimer shown on the button. When VerifyCodeView
 * reports every digit entered, the code goes to ApiClient.startAuth with this dialog as callback,
 * so the outcome arrives in onAuthResult. That method saves the session, hands off to a password
 * change screen, sets bindingRequired, or posts a message to the handler, which shows the matching
 * toast. smsParam carries the entered code, the remaining wait seconds and whether the dialog
 * closed normally.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.FirstLoginCPActivity;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.VerifyCodeView;
import com.lightwan.R;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.auth.ApiClient;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.AuthCallback;
import app.callback.PwdRuleCallback;
import app.common.AppUtils;

public class SmsAuthDialog extends Dialog implements AuthCallback {
    /**
     * The constructor's context, used for string lookups, for the Activity cast in the
     * password-rule callback and by resetSendButton.
     */
    public Context context;
    public String phoneNumber;
    public String autoLoginFlag;
    /**
     * The send-code control. The click handler, ResendTimer and resetSendButton drive its
     * clickable state, colour and text together with canSend.
     */
    public TextView sendButton;

    public VerifyCodeView codeView;

    /**
     * The countdown started on each send; a failed send cancels it so the button can be re-enabled
     * at once. canSend makes the click handler ignore taps until resetSendButton sets it back.
     */
    public ResendTimer resendTimer;
    public boolean canSend = true;

    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the dialog; onAuthResult posts through it, which puts its toasts on that thread.
     */
    public Handler handler = new Handler(new MessageHandlerCallback());
    public class MessageHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // A 12288 message carries a bundle with an int code and a string content; code 200 is
            // shown as success.
            if (msg.what == 12288) {
                Bundle bundle = msg.getData();
                int smsCode = bundle.getInt("code");
                String smsContent = bundle.getString("content");
                if (smsCode == 200) {
                    Logger.info(context.getString(R.string.get_sms_success));
                    ToastUtil.showSuccess(getContext(), R.string.sms_success);
                } else {
                    
                    // On any other code the countdown is stopped and the button restored, so the
                    // user can ask again right away.
                    if (resendTimer != null) {
                        resendTimer.cancel();
                    }
                    resetSendButton(SmsAuthDialog.this);
                    // Server text is shown when present. Otherwise the code maps to the timeout
                    // string, the JSON parse error string, or the generic unknown-error string.
                    if ( smsContent != null && !smsContent.isEmpty()) {
                        Logger.error(context.getString(R.string.request_sms_result) + smsContent);
                        ToastUtil.showError(SmsAuthDialog.this, smsContent);
                    } else {
                        if(smsCode == AuthStatus.TIMEOUT.getValue())
                            ToastUtil.showError(SmsAuthDialog.this, R.string.error_3001_conn_timeout);
                        else if(smsCode == AuthStatus.JSONERROR.getValue())
                            ToastUtil.showError(SmsAuthDialog.this, R.string.error_3008_parse_json);
                        else {
                            String unknownErr = getContext().getResources()
                                    .getString(R.string.error_3007_unknow_error);
                            // The format string receives the numeric code and an empty second
                            // argument.
                            unknownErr = String.format(unknownErr, smsCode, "");
                            ToastUtil.showError(SmsAuthDialog.this, unknownErr);
                        }
                    }
                }
            } else if (msg.what == 12289) {
                // onAuthResult posts this when a zero-code reply lacks the auth header or fails to
                // parse.
                ToastUtil.showError(SmsAuthDialog.this, R.string.SMS_failed);
            } else if (msg.what == 12290) {
                // onAuthResult posts this when the code equals AuthStatus.TIMEOUT.
                ToastUtil.showError(SmsAuthDialog.this, R.string.error_3001_conn_timeout);
            } else if (msg.what == 12291) {
                // onAuthResult posts this for user-step failures; info is the server content, or
                // the parse-error string when the content is empty.
                Bundle bundle = msg.getData();
                String httpInfo = bundle.getString("info");
                ToastUtil.showError(SmsAuthDialog.this, httpInfo);
            }
            return true;
        }
    };

    /**
     * Copies the digits currently in codeView into smsParam as the validate value and returns that
     * same smsParam object.
     */
    public SMSDlgParam buildSmsParam() {
        String code = codeView.getEditContent();
        smsParam.setValidate(code);
        return smsParam;
    }

    /**
     * Set only when a user-step failure's content contains both 401 and binding. The dialog is
     * then dismissed without a toast, leaving this flag for whoever inspects the dialog
     * afterwards.
     */
    public boolean bindingRequired = false;

    /**
     * Receives the result of the startAuth call made once the code is complete. Code 0 is success,
     * and its content must be a JSON object carrying X-LW-AUTH-HEADER. TIMEOUT and user-step
     * failures go to the handler, and a non-zero code from any other step changes nothing here.
     */
    @Override
    public void onAuthResult(AuthStep authStep, AuthMethod authMethod, ResponseResult responseResult, String customerId, String password, String username, String httpVerifyUrl, String sn) {

        // Used only on the needResetPassword path; it casts context, so it needs the dialog to
        // have been built with an Activity.
        PwdRuleCallback pwdRuleCallback = new PwdRuleCallback() {
            @Override
            public void onResult(FirstPwdRuleArr pwdRule, int errCode, String errorMsg) {
                Activity activity = (Activity)context;
                // runOnUiThread puts the activity launch and the dismiss on the UI thread,
                // whatever thread delivers the rule.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("cryptographicRule pwdRule:" + pwdRule);
                        Intent intent = new Intent();
                        intent.setClass(activity, FirstLoginCPActivity.class);
                        intent.putExtra("ChangePWDType","1");
                        intent.putExtra("pwdRule", pwdRule);
                        // FirstLoginCPActivity is started with request code 10006 and
                        // ChangePWDType 1; the dialog then closes and is marked as closed
                        // normally.
                        activity.startActivityForResult(intent, 10006);
                        SmsAuthDialog.this.dismiss();
                        smsParam.setClosedNormal(true);
                    }
                });

            }
        };

        // A single message object serves every error path; its what stays 12289 unless a branch
        // below changes it.
        Message msg = new Message();
        msg.what = 12289;

        Logger.debug("sms doWithAuthResult resDto:" + responseResult);
        /*
         * code 非0，即操作不成功
         * */
        int code = responseResult.getCode();
        String content = responseResult.getContent();
        if (code == 0) {
            Logger.info(context.getString(R.string.sms_verify_success));
            try {
                JSONTokener jsonTokener = new JSONTokener(content);
                // A top-level value that is not a JSON object makes this cast throw, which lands
                // in the catch below like any other parse failure.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("X-LW-AUTH-HEADER")) {
                    // http认证成功，保存token到本地

                    Boolean resetPwd = false;
                    // needResetPassword is optional and counts as false when absent.
                    if (jsonObject.has("needResetPassword")) {
                        resetPwd =  jsonObject.getBoolean("needResetPassword");
                        Logger.debug("return needResetPassword");
                    } else {
                        Logger.debug("no-return needResetPassword");
                    }
                    Logger.debug("needResetPassword:" + resetPwd);
                    if (resetPwd) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("AUTHURL", httpVerifyUrl);
                        map.put("TOKEN", jsonObject.getString("X-LW-AUTH-HEADER"));

                        // Only the auth URL and token are stored before the rule request; the
                        // username, password and other session fields are not saved on this path.
                        AppUtils.saveMap(map);
                        Logger.debug("begin req pwd rule");
                        ApiClient client = new ApiClient(context);
                        client.requestPwdRule(httpVerifyUrl,  customerId, pwdRuleCallback );
                    } else {
                        Logger.info(context.getString(R.string.user_login, username));
                        HashMap<String, String> map = new HashMap<>();
                        // allowChangePass is stored as 1 or 0 and defaults to 1 when the server
                        // omits it.
                        if (jsonObject.has("allowChangePass")) {
                            map.put("allowChangePass", jsonObject.getBoolean("allowChangePass") ? "1" : "0");
                        } else {
                            map.put("allowChangePass", "1");
                        }
                        map.put("USERNAME", username);
                        map.put("PASSWORD", password);
                        map.put("CUSTOMERID", customerId);
                        map.put("AUTHURL", httpVerifyUrl);
                        map.put("TOKEN", jsonObject.getString("X-LW-AUTH-HEADER"));
                        map.put("AUTOLOGIN", autoLoginFlag);
                        map.put("SN", sn);
                        map.put("OUTERAUTH", "0");
                        AppUtils.saveMap(map);
                        // closedNormal is set before cancel(), which, unlike dismiss(), also
                        // notifies any cancel listener before closing.
                        smsParam.setClosedNormal(true);
                        cancel();
                    }
                } else {
                    Logger.error(context.getString(R.string.auth_return) + content);
                    Logger.error(context.getString(R.string.sms_verify_fail));
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                // A parse error, a non-boolean flag or a non-string header value ends here with
                // the same SMS-failed toast as a missing header.
                Logger.error(context.getString(R.string.auth_return) + content);
                Logger.error(context.getString(R.string.sms_verify_fail));
                handler.sendMessage(msg);
            }
        } else if (code == AuthStatus.TIMEOUT.getValue()) {
            msg.what = 12290;
            handler.sendMessage(msg);
        } else if( AuthStep.USER.equals(authStep) ) {
            // For example, content "401 binding required" contains both 401 and binding, so
            // bindingRequired is set and no toast appears; content "401" alone goes to the toast.
            String info = "";
            if( content != null && content.length()!=0) {
                info = content;
            } else {
                info = context.getResources().getString(R.string.error_3008_parse_json);
            }
            boolean bindServerFormat = false;
            if(content != null && content.contains("binding")) bindServerFormat =  true;
            if( content.contains("401") && bindServerFormat ) {
                // 需要绑定，关闭对话框
                bindingRequired = true;
                this.dismiss();
            } else {
                msg.what = 12291;
                Bundle bundle = new Bundle();
                bundle.putString("info", info);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            // This log line is written for every user-step failure, including the binding case.
            Logger.error(context.getString(R.string.user_auth_result, code, username, customerId));
        }
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onStatusChanged(boolean isReady) {

    }

    /**
     * Builds the dialog and wires its controls; with sendOnOpen true, a code is requested before
     * the constructor returns. Back presses cannot close it, only the close icon or the auth
     * outcome.
     */
    public SmsAuthDialog(Context context, String phoneNumber, String customerId, String username, String httpVerifyUrl,
                        String password, String middleToken, boolean sendOnOpen, String autoLoginFlag ) {
        super(context, R.style.custom_dialog);

        this.setContentView(R.layout.dlg_sms_auth);

        // Wait seconds start at 0 and the validate code as empty; ResendTimer and buildSmsParam
        // update them later.
        smsParam = new SMSDlgParam(phoneNumber, customerId, username, httpVerifyUrl, password, "", 0, middleToken, autoLoginFlag);
        this.setCancelable(false);
        this.phoneNumber = phoneNumber;
        this.autoLoginFlag = autoLoginFlag;
        this.context = context;
        TextView phone = (TextView) findViewById(R.id.textPhoneNum);
        sendButton = findViewById(R.id.textSend);
        String tempNum = phoneNumber;
        // Only the last 15 characters are shown, so a 20-character number displays substring(5,
        // 20); a null or empty number shows Invalid Number instead.
        int len = phoneNumber == null ? 0 : phoneNumber.length();
        if (len > 15) {
            tempNum = phoneNumber.substring(len - 15, len);
        }
        if ( phoneNumber == null || phoneNumber.length()==0) {
            tempNum = "Invalid Number";
        }
        phone.setText(tempNum);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("sms click send");
                // canSend is cleared and the button greyed before the request, so repeat taps are
                // ignored.
                if (canSend) {
                    canSend = false;
                    sendButton.setClickable(false);
                    sendButton.setTextColor(Color.GRAY);
                    if (httpVerifyUrl == null || httpVerifyUrl.equals("")) {
                        ToastUtil.showError(SmsAuthDialog.this, R.string.error_3009_login_again);
                        return;
                    }
                    // The send endpoint replaces the last path segment of the verify URL, so
                    // a/b/login becomes a/b/verification/send; a URL without a slash is used
                    // unchanged.
                    String sendUrl = httpVerifyUrl;
                    int lastSlash = httpVerifyUrl.lastIndexOf("/");
                    if (lastSlash != -1) {
                        sendUrl = httpVerifyUrl.substring(0, lastSlash);
                        sendUrl += "/verification/send";
                    }
                    ApiClient client = new ApiClient(context);
                    client.sendVerificationCode(sendUrl,
                            customerId,
                            username, phoneNumber, true, middleToken, handler, true);

                    // The timer runs 60,000 ms with 1,000 ms ticks, so the label counts down from
                    // about 59s.
                    resendTimer = new ResendTimer(60 * 1000, 1000);
                    resendTimer.start();
                }
            }
        });
        ImageButton cancelButton = (ImageButton) findViewById(R.id.imageButtonSMSCancel);
        // Closing with the close icon also marks the dialog as closed normally.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsAuthDialog.this.dismiss();
                smsParam.setClosedNormal(true);
            }
        });

        // inputComplete, which fires when the last digit is entered, submits the code;
        // textComplete and deleteContent do nothing.
        codeView = findViewById(R.id.verify_code_view);
        codeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void textComplete() {

            }

            @Override
            public void inputComplete() {
                // The SMS code is the sign-in's second step: same user, the code and the middle token
                ApiClient client = new ApiClient(context);
                // customerId is passed as getPref's second argument for the CUSTOMERIDSTR lookup.
                // This dialog is the callback, so the result comes back through onAuthResult.
                client.startAuth(AppUtils.getPref("CUSTOMERIDSTR", customerId), password, username, httpVerifyUrl, null, SmsAuthDialog.this,
                        codeView.getEditContent(), middleToken, true, LoginUIStyle.USERNAME_UI, false, null, null, null, null, null);
            }

            @Override
            public void deleteContent() {
                
            }
        });
        // performClick runs the same send path as a tap, so canSend is false afterwards.
        if (sendOnOpen) {
            this.sendButton.performClick();
        }
        // The button stays clickable only if no send has started.
        this.sendButton.setClickable(canSend);
    }

    /**
     * State shared with callers: the entered code, the remaining wait seconds (-1 once the button
     * is idle again) and whether the dialog closed normally. Its null initializer runs before the
     * constructor body, which then assigns the real object.
     */
    public SMSDlgParam smsParam = null;
    /**
     * Shows the remaining seconds on sendButton and restores the button when time runs out.
     */
    public class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            resetSendButton(SmsAuthDialog.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // leftSecond is a whole number, so comparing it with 0.1 holds only from 1 upward. For
            // example, 59,400 ms shows 59s, while a last tick under 1,000 ms leaves the text
            // unchanged until onFinish.
            long leftSecond = millisUntilFinished / 1000;
            if (leftSecond > (double) 1/10) {
                sendButton.setText((leftSecond) + "s");
                smsParam.setWaitSecond(leftSecond);
            }
        }
    }

    /**
     * Static helper that returns the send button to its idle look and state and sets wait seconds
     * to -1; onFinish and the handler's failure branch both call it.
     */
    public static void resetSendButton(SmsAuthDialog dialog) {
        dialog.sendButton.setClickable(true);
        dialog.sendButton.setTextColor(dialog.context.getResources().getColor(R.color.mainColor));
        dialog.sendButton.setText(R.string.send);
        dialog.canSend = true;
        dialog.smsParam.setWaitSecond(-1);
    }
}
