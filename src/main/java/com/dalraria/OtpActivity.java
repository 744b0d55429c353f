/*
 * Binds a one-time-password authenticator. The launching intent fills the login context and the
 * shared secret. From this screen the user can copy the user name or secret to the clipboard, view
 * a QR code of an otpauth URI, or open an instruction dialog. Next forwards the whole context to
 * OtpCodeVerify with request code 10002. onActivityResult then passes a qualifying result straight
 * back to this screen's caller and closes it. Every string field defaults to empty, so a missing
 * extra leaves an empty value that the final check in onCreate catches.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.BindInstructionDialog;
import app.ui.OtpQrCodeDialog;
import app.auth.Logger;
import app.auth.ToastUtil;

import com.lightwan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.AppUtils;

public class OtpActivity extends AppCompatActivity {
    /**
     * The shared secret; it is placed in the QR URI and is what copy-key puts on the clipboard.
     */
    public String otpKey = "";

    /**
     * Login context passed through unchanged to OtpCodeVerify. Of these, otpMiddleToken,
     * autoLogin, user and url must be non-empty to avoid the invalid-parameter toast.
     */
    public String otpMiddleToken = "";
    public String autoLogin = "";
    public String autoLoginOut = "";
    public String user = "";
    public String customerId = "";
    public String password = "";
    public String url = "";
    public String identityProvider = "";

    /**
     * Builds the otpauth URI and shows it in a QR dialog sized to 85% of the screen width. The
     * issuer suffix comes from the CUSTOMERIDSTR preference. A value made only of digits, with an
     * optional leading sign, is used as is; anything else is shortened by a weighted length and
     * escaped.
     */
    public static void showOtpUriDialog(OtpActivity act) {
        final String issuerName = act.getString(R.string.issuer_name);

        String urlUser = Uri.encode(act.user, "UTF-8");

        String id = "";
        String customerIdStr = AppUtils.getPref("CUSTOMERIDSTR", id);

        // An optional sign followed by digits. An empty string also matches, so it skips the
        // shortening block.
        Pattern pattern = Pattern.compile("^[-+]?[\\d]*$");
        Matcher digitsMatcher = pattern.matcher(customerIdStr);

        if (!digitsMatcher.matches()) {
            // first check customer str whether too long
            if (null != customerIdStr && !customerIdStr.isEmpty()) {
                // A running weighted length is capped at 36. Example: 13 punctuation characters
                // weigh 3 each and reach 39 at index 12, giving the first 12 plus "...". For "abc"
                // the loop ends at index 2 with id equal to "abc".
                int sumLen = 0;

                for (int i = 0; i < customerIdStr.length(); i++) {
                    char currentChar = customerIdStr.charAt(i);

                    if ((currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= '0' && currentChar <= '9')) {
                        // english character length = 1, number = 1
                        sumLen += 1;
                    } else if (currentChar > 0 && currentChar < 255) {
                        // if it is signal char, len = 3
                        sumLen += 3;
                    } else {
                        // Characters outside 1 to 254, such as CJK text, weigh 9.
                        sumLen += 9;
                    }

                    // The check runs after the current character is counted, so substring(0, i)
                    // cuts that character off.
                    if (sumLen > 36) {
                        id = customerIdStr.substring(0, i) + "...";
                        break;
                    }

                    // Reached only when the whole string stays within 36, so id becomes the full
                    // value.
                    if (i == customerIdStr.length() - 1) {
                        id = customerIdStr;
                    }
                }

                customerIdStr = Uri.encode(id, "UTF-8");
            } else {
                customerIdStr = Uri.encode(id, "UTF-8");
            }
        }
        // Builds an otpauth TOTP URI with the encoded user as issuerName and the issuer set to the app
        // name plus "_" plus the customer id.
        final String uri = String.format("otpauth://totp/%s?secret=%s&issuer=%s_%s", urlUser, act.otpKey, issuerName, customerIdStr);

        // The dialog receives the URI and the 85% width, and its window is set to the same width
        // below.
        Dialog qrCodeDialog = new OtpQrCodeDialog(act, uri,
                (int)(act.getResources().getDisplayMetrics().widthPixels * 0.85));

        // 宽度为屏宽的 85%、居中
        Window window = qrCodeDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.85); // 宽度
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        // Shown only while the activity is not finishing. A BadTokenException is logged instead of
        // propagating.
        if (!act.isFinishing()) {
            try {
                qrCodeDialog.show();
            } catch (WindowManager.BadTokenException e) {
                String errText = act.getString(R.string.bind_dlg_error, e.getMessage());
                Logger.error(errText);
            }
        }
    }

    /**
     * Same sizing and guarded show as the QR dialog, applied to the instruction dialog.
     */
    public static void showIntroDialog(OtpActivity act) {
        Dialog introDialog = new BindInstructionDialog(act);

        // 宽度为屏宽的 85%、居中
        Window window = introDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.85); // 宽度
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        if (!act.isFinishing()) {
            try {
                introDialog.show();
            } catch (WindowManager.BadTokenException e) {
                String errText = act.getString(R.string.bind_dlg_error, e.getMessage());
                Logger.error(errText);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10002 is the request started by the Next button. The result is forwarded with the same
        // intent only when it is RESULT_OK and carries content or firstLoginSuccess; otherwise
        // this screen stays open.
        if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                if (data != null && (data.hasExtra("content") || data.hasExtra("firstLoginSuccess"))) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView txtTitle = findViewById(R.id.bind_title);
        LinearLayout linearLayout = findViewById(R.id.linearLayout5);
        Button button = findViewById(R.id.btnNext);
        TextView viewInstruct = findViewById(R.id.view_instruct);
        TextView copyUser = findViewById(R.id.copy_user);
        TextView copyKey = findViewById(R.id.copy_key);
        TextView viewCode = findViewById(R.id.view_code);

        // Get device dimensions
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        // Set width to be 75% of device width
        linearLayout.getLayoutParams().width = (int)(width * 3.0f / 4.0f);
        // Example: on a screen 1080 pixels wide, these widths become 810 and the button height
        // 810*47/310 = 122 after integer division, which keeps the button's proportions.
        button.getLayoutParams().width = (int)(width * 3.0f / 4.0f);
        button.getLayoutParams().height = button.getLayoutParams().width * 47 / 310;
        txtTitle.getLayoutParams().width = (int)(width * 3.0f / 4.0f);

        // The layout params were changed in place, so each view is asked to lay out again.
        txtTitle.requestLayout();
        linearLayout.requestLayout();
        button.requestLayout();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("autoLogin", autoLogin);
                intent.putExtra("autoLoginOut", autoLoginOut);
                intent.putExtra("otpMiddleToken", otpMiddleToken);
                // hiddenLostPhone is always sent as true from this screen.
                intent.putExtra("hiddenLostPhone", true);
                intent.putExtra("user", user);
                intent.putExtra("password", password);
                intent.putExtra("url", url);
                intent.putExtra("customerId", customerId);
                intent.putExtra("identityProvider", identityProvider);
                intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                startActivityForResult(intent, 10002);
            }
        });

        viewInstruct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIntroDialog(OtpActivity.this);
            }
        });

        copyUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text is plain text under the label "Label". If the service is
                // unavailable, nothing is copied and no toast appears.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (null != clipboard) {
                    ClipData clip = ClipData.newPlainText("Label", user);
                    clipboard.setPrimaryClip(clip);
                    ToastUtil.showToast(OtpActivity.this, R.string.copy_ok);
                }
            }
        });

        // Same as copy-user, but with the secret.
        copyKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (null != clipboard) {
                    ClipData clip = ClipData.newPlainText("Label", otpKey);
                    clipboard.setPrimaryClip(clip);
                    ToastUtil.showToast(OtpActivity.this, R.string.copy_ok);
                }
            }
        });

        viewCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtpUriDialog(OtpActivity.this);
            }
        });

        // Each field is overwritten only when its extra is present, so an absent extra keeps the
        // empty default.
        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra("otpkey")) {
                otpKey = data.getStringExtra("otpkey");
            }
            if (data.hasExtra("otpMiddleToken")) {
                otpMiddleToken = data.getStringExtra("otpMiddleToken");
            }
            if (data.hasExtra("autoLogin")) {
                autoLogin = data.getStringExtra("autoLogin");
            }
            if (data.hasExtra("autoLoginOut")) {
                autoLoginOut = data.getStringExtra("autoLoginOut");
            }
            if (data.hasExtra("user")) {
                user = data.getStringExtra("user");
            }
            if (data.hasExtra("password")) {
                password = data.getStringExtra("password");
            }
            if (data.hasExtra("customerId")) {
                customerId = data.getStringExtra("customerId");
            }
            if (data.hasExtra("url")) {
                url = data.getStringExtra("url");
            }
            if (data.hasExtra("identityProvider")) {
                identityProvider = data.getStringExtra("identityProvider");
            }

            // A reset flag of true only adds a toast; it changes no state.
            if (data.hasExtra("reset")) {
                boolean isReset = data.getBooleanExtra("reset", false);
                if (isReset) {
                    ToastUtil.showToast(this, R.string.reset_ok);
                }
            }
        }

        // Missing core parameters only produce a toast. The screen stays usable, and Next still
        // sends the empty values.
        if (otpKey.isEmpty() || otpMiddleToken.isEmpty() || autoLogin.isEmpty() || user.isEmpty() || url.isEmpty()) {
            ToastUtil.showToast(this, R.string.error_3041_invalid_otp_param);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without setting a result; true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
