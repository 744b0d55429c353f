/*
 * Collects a recovery code and checks it locally. When it passes, the dialog starts a
 * RecoverRequestTask on a new thread against an endpoint derived from the given auth URL, carrying
 * the customer id and middle token. Once startLoading has been called, further taps on sure return
 * early while the button reports loading. Close and cancel only dismiss.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.auth.ApiClient;
import app.auth.RecoverRequestTask;
import app.auth.ToastUtil;
import app.callback.OtpResultCallback;

import com.dalraria.view.LoadingButton;
import com.lightwan.R;

import app.common.StrUtils;

/**
 * Dialog asking for an OTP recovery code and sending it to the server; the context must implement
 * OtpResultCallback, since it receives the result.
 */
public class RecoverOtpDialog extends Dialog {
    public final LoadingButton sureButton;
    /**
     * Holds the code read on the last sure tap. It is set before validation, so it may hold a
     * rejected value, and it starts empty.
     */
    public String recoverCode = "";

    public RecoverOtpDialog(final Context context, final String middleToken,
                            final String url, final String customerId) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_recover_otp);
        // The recovery endpoint is derived from the auth URL by replacing its "/auth" path
        // segment (not a host such as auth.example) with "/recoverOtpKey".
        final String recoverOtpUrl = url.replaceAll("/auth(?=/|\\?|$)", "/recoverOtpKey");

        final EditText recoverCodeEdit = findViewById(R.id.paste_recover_code);

        final ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sureButton = findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sureButton.loading) {
                    return;
                }
                recoverCode = StrUtils.getText(recoverCodeEdit);
                if (recoverCode.isEmpty()) {
                    ToastUtil.showToast(RecoverOtpDialog.this,
                            R.string.error_3043_input_recovery_code);
                    return;
                }
                // Codes must be exactly 16 ASCII letters or digits. For example,
                // "A1b2C3d4E5f6G7h8" passes, while a 15-character code or one containing a dash is
                // rejected with error_3044.
                if (recoverCode.length() != 16) {
                    ToastUtil.showToast(RecoverOtpDialog.this,
                            R.string.error_3044_invalid_recovery_code);
                    return;
                }
                if (!recoverCode.matches("^[0-9a-zA-Z]+$")) {
                    ToastUtil.showToast(RecoverOtpDialog.this,
                            R.string.error_3044_invalid_recovery_code);
                    return;
                }
                sureButton.startLoading();
                final ApiClient apiClient = new ApiClient(getContext());
                final RecoverRequestTask requestTask = new RecoverRequestTask(apiClient,
                        recoverOtpUrl, customerId, middleToken, recoverCode, (OtpResultCallback) context);
                // The request runs on a new thread, so the click handler returns at once.
                new Thread(requestTask).start();
            }
        });
    }
}
