/*
 * Runs the login screen: it builds and pre-fills the form from stored preferences and launch
 * extras, picks a login UI style, and starts authentication through ApiClient with a 30-second
 * watchdog. The concrete activity must be LoginActivity, because onCreate casts to it and fills
 * its view fields. Validation results arrive through onUserValidated, which shows an upgrade
 * dialog, hands off to retryAuth on status 502, or calls startAuth. Returns from the SSO and Ding
 * browsers come in through onNewIntent. onResume rebuilds a pending SMS dialog from a snapshot,
 * and the static current reference exposes the live instance.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.Constants;
import com.app.AuthTimeoutRunnable;
import com.app.UsernameTextWatcher;
import com.app.LocalPasswordTextWatcher;
import com.app.LocalSwitchToSsoClickListener;
import com.app.SsoSwitchToLocalClickListener;
import com.app.LoginClickListener;
import com.app.ContinueClickListener;
import app.ui.DingLoginClickListener;
import app.ui.SsoClickListener;
import app.ui.CustomerUiClickListener;
import app.ui.VerificationInfoClickListener;
import app.ui.PasswordTextWatcher;
import app.ui.BindInfoDialog;
import app.ui.VersionLowDialog;
import app.ui.SmsAuthDialog;
import app.callback.AuthCallback;
import app.callback.ConnListener;
import app.callback.LoginListener;
import app.auth.ApiClient;
import app.auth.SsoAuthCodeTask;
import com.app.auth.SignOutTask;
import app.auth.Logger;
import app.auth.ToastUtil;
import com.app.auth.GsonProvider;
import app.core.otp.RecoveryDialog;
import app.common.AppUtils;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.LoadingButton;
import com.lightwan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the auth, login and connection callbacks itself. Callbacks that touch views hop to
 * the UI thread first, since they may arrive on worker threads.
 */
public abstract class BaseLoginActivity extends BaseActivity implements AuthCallback, LoginListener, ConnListener {

    /**
     * Set only on the normal onCreate path and cleared in onDestroy when it still points at this
     * instance. It is null while the privacy screen is shown first, or after the live login screen
     * is destroyed.
     */
    public static BaseLoginActivity current;

    /**
     * Decides which loading indicator and button react: CUSTOMER_UI uses continueButton, and the
     * other styles use loginButton or the full-screen spinner. Callbacks read it, and onNewIntent
     * switches it to DINGDING before submitting.
     */
    public volatile LoginUIStyle loginUIStyle;
    public boolean isManual = false;
    public ApiClient apiClient;
    /**
     * The three upgrade fields are filled by onUserValidated and read later by onMessage.
     * onMessage can only offer the upgrade dialog after a validation has stored a version.
     */
    public String upgradeDownloadUrl;
    public String upgradeVersion;
    public String upgradeReleaseNote;
    /**
     * Static so it survives the browser round trip. onNewIntent treats incoming URI data as an SSO
     * result only while this flag is true, and clears it on first use.
     */
    public static volatile boolean ssoBrowserPending;

    public EditText customerEdit;
    public EditText passwordEdit;

    public LoadingButton loginButton;

    public ImageView loadingImage;
    public ConstraintLayout localLoadingLinear;

    public TextView forgetPasswordLink;
    public CheckBox autoLoginCheck;
    public CheckBox autoLoginOutCheck;
    public LinearLayout localContentLayout;
    public ConstraintLayout dingItem;
    public ConstraintLayout ssoItem;

    public VersionLowDialog versionLowDialog;
    /**
     * Filled from the cached METHOD_STR JSON in onCreate. It stays null when nothing is cached or
     * the cached method is null.
     */
    public ArrayList<AuthConfigsDto> authConfigs;
    /**
     * Snapshot of the SMS dialog's state, such as phone, code and remaining wait. onResume uses it
     * to rebuild the dialog with the same content.
     */
    public SMSDlgParam smsParam;
    public SmsAuthDialog smsDialog;
    public LoadingButton continueButton;
    /**
     * Starts from the stored EnableForgetPassword preference, where only "1" enables it.
     * onStatusChanged overrides it at runtime.
     */
    public boolean forgetPasswordEnabled = "1".equals(AppUtils.getPref("EnableForgetPassword", "0"));
    /**
     * Holds the current authentication watchdog. It is replaced on every startAuth and nulled when
     * the upgrade popup takes over.
     */
    public Handler timeoutHandler;

    /**
     * While true, every onResume rebuilds the SMS dialog, as long as one exists. Only a normal
     * close, reported by the dialog's snapshot, sets it back to false.
     */
    public Boolean smsDialogPending = false;

    /**
     * Shows the binding info dialog at 85% of the screen width; a 1080-pixel screen gives 918.
     * When the user confirms copying, it puts info and detail on the clipboard as two
     * newline-terminated lines.
     */
    public void goBinding(final String info, final String detail) {
        BindInfoDialog dialog = new BindInfoDialog(BaseLoginActivity.this, info);
        Window window = dialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            attrs.width = (int) (screenWidth * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attrs);
        }

        // A finishing activity gets no dialog at all. A window token that has already gone stale
        // only logs the BadTokenException instead of crashing.
        if (!isFinishing()) {
            try {
                dialog.show();
            } catch (BadTokenException e) {
                Logger.error(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }

        // The dismiss listener is attached after show(). This is harmless because dismissal can
        // only be handled later on the same UI thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                BindInfoDialog clickDialog = (BindInfoDialog) dialogInterface;
                if (clickDialog.copyConfirmed) {
                    ClipboardManager clipboard =
                            (ClipboardManager) BaseLoginActivity.this.getSystemService(BaseLoginActivity.this.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("Label", info + "\n" + detail + "\n");
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }
        });

    }

    /**
     * Static, so callers outside the activity can start a request for a given activity. It unpacks
     * every ValidateUserParam field into ApiClient.authenticate.
     */
    public static void startAuth(BaseLoginActivity activity, ValidateUserParam param) {
        // timeout watchdog for the authentication request; an earlier request's watchdog is dropped
        if (activity.timeoutHandler != null) {
            activity.timeoutHandler.removeCallbacksAndMessages(null);
        }
        activity.timeoutHandler = new Handler();
        // AuthTimeoutRunnable fires after 30000 ms unless something removes the handler's
        // callbacks first. The upgrade popup path in onUserValidated is one place that does this.
        activity.timeoutHandler.postDelayed(new AuthTimeoutRunnable(activity), 30000);
        activity.apiClient.authenticate(param.getAuthUrl(), param.getUIStyle(), param.getCustomerId(), param.isManualLogin(),
                param.getActivity(), param.getId(), param.getToken(), param.isChangePass(), param.getPassword(),
                param.getUsername(), param.getValidation(), param.getOtpMiddleToken(), param.getMapParam(),
                param.getAuthDingDto());
    }

    @Override
    public void onUserValidated(int statusCode, final String customerId, final String authUrl, final boolean versionUpgrade,
            final String downloadUrl, final String version, final String releaseNote, boolean valid,
            final ValidateUserParam param) {

        // Stored before the UI-thread hop, so a later onMessage can read them even if the posted
        // runnable has not run yet.
        upgradeDownloadUrl = downloadUrl;
        upgradeVersion = version;
        upgradeReleaseNote = releaseNote;
        Logger.debug("checked upgrade task info: mDes " + upgradeDownloadUrl + " mNewVersion:" + upgradeVersion + " downloadUrl:" + releaseNote);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean showYellowDot = false;
                boolean popupDlg = false;

                // A missing key leaves its flag false, so an empty map means: no yellow dot, no
                // popup, and normal authentication below.
                HashMap<String, Boolean> statusFlags = RecoveryDialog.getStatusFlags(version, versionUpgrade);
                if (statusFlags.containsKey("ShowYellowDot")) {
                    showYellowDot = statusFlags.get("ShowYellowDot");
                }

                if (statusFlags.containsKey("PopupDlg")) {
                    popupDlg = statusFlags.get("PopupDlg");
                }

                // With the yellow dot set, the 502 check is skipped entirely. Authentication
                // starts only when no popup is needed, or when showing the popup fails.
                if (showYellowDot) {
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    if (popupDlg) {
                        // The popup replaces authentication, so the watchdog is cancelled and the
                        // buttons are re-enabled. This stops a timeout from firing while the user
                        // reads the upgrade dialog.
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            timeoutHandler = null;
                        }
                        enableButtons("upgradeDialog show", true);
                        final Dialog dialog = AppUtils.createUpgradeDialog(BaseLoginActivity.this, true, versionUpgrade, downloadUrl, version,

                                releaseNote, null);
                        if (!isFinishing()) {
                            try {
                                dialog.show();
                            } catch (BadTokenException e) {
                                Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                                // If the dialog cannot be shown, the buttons return to loading and
                                // authentication continues as if no popup were needed.
                                enableButtons("upgradeDialog show Exception", false);
                                startAuth(BaseLoginActivity.this, param);
                            }
                        }
                    } else {
                        startAuth(BaseLoginActivity.this, param);
                    }
                    return;
                }
                // Cleared on every validation without a yellow dot, so an earlier "1" does not
                // linger.
                AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");

                // Status 502 hands the customer id and auth URL to the orchestrator flow instead of
                // starting normal authentication.
                if (statusCode == 502) {
                    apiClient.retryAuth(customerId, authUrl, BaseLoginActivity.this);
                } else {
                    startAuth(BaseLoginActivity.this, param);
                }

            }
        });

    }

    /**
     * Shows a prompt message in a VersionLowDialog. It is kept in a field so onDestroy can dismiss
     * it.
     */
    @Override
    public void onMessage(final String promptMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                versionLowDialog = new VersionLowDialog(BaseLoginActivity.this, promptMessage);
                try {
                    versionLowDialog.show();
                } catch (BadTokenException e) {
                    Logger.error(getString(R.string.prompt_dlg_error) + e.getMessage());
                }

                versionLowDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        VersionLowDialog clickDialog = (VersionLowDialog) dialogInterface;
                        // Only a confirmed dismissal while the activity is alive goes on.
                        // Confirming opens the upgrade dialog when onUserValidated has stored a
                        // version, and otherwise shows a too-low-version toast.
                        if (clickDialog.confirmed && !isFinishing()) {
                            try {

                                if (upgradeVersion != null) {
                                    Logger.debug("low version upgrade task info: mDes " + upgradeDownloadUrl + " mNewVersion:" + upgradeVersion + " downloadUrl:" + upgradeReleaseNote);
                                    // Passes true where onUserValidated passes its versionUpgrade
                                    // flag, together with the details stored earlier.
                                    final Dialog dialog = AppUtils.createUpgradeDialog(BaseLoginActivity.this, true, true, upgradeDownloadUrl, upgradeVersion,
                                            upgradeReleaseNote, null);

                                    if (!isFinishing()) {
                                        try {
                                            dialog.show();
                                        } catch (BadTokenException e) {
                                            Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                                        }
                                    }

                                } else {
                                    ToastUtil.showToast(BaseLoginActivity.this, R.string.too_low_version);
                                }

                            } catch (BadTokenException e) {
                                Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 10001, 10005 (forgot password) and 10006 mark a completed first login and
        // clear the password; only 10001 and 10005 may also carry a message to show.
        if ((requestCode == 10001 || requestCode == 10005) && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("content")) {
                AppUtils.setFirstLoginFlag(true);
                passwordEdit.setText("");
                ToastUtil.showToast(this, data.getStringExtra("content"));
            } else if (data != null && data.getBooleanExtra("firstLoginSuccess", false)) {
                AppUtils.setFirstLoginFlag(true);
                passwordEdit.setText("");
            }
        } else if (requestCode == 10006 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("firstLoginSuccess", false)) {
                AppUtils.setFirstLoginFlag(true);
                passwordEdit.setText("");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Logger.debug("login onCreate");

        // When the launch only brought an existing task to the front, this duplicate finishes
        // before binding any view or touching current.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Sign-out runs on a background thread with the stored token. The UI setup below continues
        // while it runs.
        if (getIntent().hasExtra("NeedSignOut")) {
            String sourceAuthUrl;
            String token;
            HashMap<String, String> prefs = AppUtils.getAllPrefs();
            if (prefs.containsKey("AUTHURL")) {
                sourceAuthUrl = prefs.get("AUTHURL");
            } else {
                sourceAuthUrl = "";
            }
            if (prefs.containsKey("TOKEN")) {
                token = prefs.get("TOKEN");
            } else {
                token = "";
            }
            // A stored null URL or token ends onCreate here, after the layout is set but before
            // any field is bound.
            if (sourceAuthUrl == null || token == null) {
                return;
            }
            String separator = "/";
            // Replaces the last path segment with "signout", so "a/b/login" becomes "a/b/signout".
            // A URL without '/' is used unchanged.
            int lastIndex = sourceAuthUrl.lastIndexOf(separator);
            if (lastIndex != -1) {
                sourceAuthUrl = sourceAuthUrl.substring(0, lastIndex) + "/signout";
            }
            AppUtils.setFirstLoginFlag(true);
            ApiClient signOutClient = new ApiClient(BaseLoginActivity.this);
            String signature = AppUtils.getSignature(signOutClient.deviceId);
            new Thread(new SignOutTask(signOutClient, sourceAuthUrl, token, signature)).start();

        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (imageView != null) {
            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            imageParams.width = displayMetrics.widthPixels / 2;
            imageParams.height = (imageParams.width * 39) / 235;
            // The image ends up three fifths of the screen wide, with height at 39/235 of that
            // width. On a 1080-pixel screen the width is 648 and the height is 648*39/235 = 107
            // after integer division.
            imageParams.width = displayMetrics.widthPixels * 3 / 5;
            imageParams.height = (imageParams.width * 39) / 235;
            imageView.requestLayout();
        }

        // FIRSTRUNNING defaults to "1", so a fresh install goes to the privacy screen and
        // finishes. In that case current, apiClient and all view fields stay unset in this
        // instance.
        if ("1".equals(AppUtils.getPref("FIRSTRUNNING", "1"))) {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), PrivacyActivity.class);
            startActivity(intent);
            finish();
        } else {
            current = this;
            apiClient = new ApiClient(this);
            CustomApplication.initialize();
            // Requires the concrete subclass to be LoginActivity. Any other subclass throws
            // ClassCastException here.
            LoginActivity loginActivity = (LoginActivity) this;

            customerEdit = (EditText) findViewById(R.id.customerEdit);
            Drawable customerDrawable;
            if (Constants.isAppex) {
                customerDrawable = this.getResources().getDrawable(R.drawable.ic_customer_us);
            } else {
                customerDrawable = this.getResources().getDrawable(R.drawable.ic_customer);
            }
            // Compound drawables are drawn only with explicit bounds, so the icon is sized to its
            // minimum dimensions before being attached.
            customerDrawable.setBounds(0, 0, customerDrawable.getMinimumWidth(), customerDrawable.getMinimumHeight());
            customerEdit.setCompoundDrawables(customerDrawable, null, null, null);

            continueButton = (LoadingButton) findViewById(R.id.continueBtn);
            loginActivity.usernameEdit = (EditText) findViewById(R.id.localUserEdit);
            passwordEdit = (EditText) findViewById(R.id.localPwdEdit);
            loginButton = (LoadingButton) findViewById(R.id.loginBtn);
            loginActivity.backButton = (ImageButton) findViewById(R.id.backBtn);
            loginActivity.logoImage = (ImageView) findViewById(R.id.customerImage);
            if (Constants.isAppex) {
                loginActivity.logoImage.setImageResource(R.drawable.ic_customer_us);
            } else {
                loginActivity.logoImage.setImageResource(R.drawable.ic_customer);
            }

            loginActivity.titleText = (TextView) findViewById(R.id.customerReadonlyTv);
            forgetPasswordLink = (TextView) findViewById(R.id.forgetPasswordTv);
            autoLoginCheck = (CheckBox) findViewById(R.id.autoLoginCb);
            autoLoginOutCheck = (CheckBox) findViewById(R.id.autoLoginItemCb);
            localContentLayout = (LinearLayout) findViewById(R.id.localContentLinear);
            loginActivity.localLoginLayout = (LinearLayout) findViewById(R.id.localEditLiner);
            loginActivity.thirdPartyLayout = (LinearLayout) findViewById(R.id.ssoDingItemLiner);
            dingItem = (ConstraintLayout) findViewById(R.id.dingItemCl);
            ssoItem = (ConstraintLayout) findViewById(R.id.ssoItemCl);
            loginActivity.localLoginText = (TextView) findViewById(R.id.ssoSwitchToLocalTv);

            loginActivity.otherLoginText = (TextView) findViewById(R.id.localSwitchToSSOTv);
            loginActivity.customerLayout = (LinearLayout) findViewById(R.id.customerLiner);
            loginActivity.usernameLayout = (LinearLayout) findViewById(R.id.localLinear);

            localLoadingLinear = (ConstraintLayout) findViewById(R.id.localLoadingLinear);
            loadingImage = (ImageView) findViewById(R.id.uiLoading);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            Logger.debug("displayMetrics.widthPixels:" + dm.widthPixels);
            Logger.debug("displayMetrics.heightPixels:" + dm.heightPixels);

            // Screens at most 480 pixels tall get tighter padding and zero margins, so the form
            // fits. Only the password field keeps a 5-pixel bottom margin.
            if (dm.heightPixels <= 480) {
                customerEdit.setPadding(0, 0, 0, 5);
                loginActivity.usernameEdit.setPadding(0, 0, 0, 5);
                passwordEdit.setPadding(0, 0, 0, 5);

                LinearLayout.LayoutParams customerParams = (LinearLayout.LayoutParams) customerEdit.getLayoutParams();
                customerParams.setMargins(0, 0, 0, 0);
                LinearLayout.LayoutParams usernameParams = (LinearLayout.LayoutParams) loginActivity.usernameEdit.getLayoutParams();
                usernameParams.setMargins(0, 0, 0, 0);
                LinearLayout.LayoutParams passwordParams = (LinearLayout.LayoutParams) passwordEdit.getLayoutParams();
                passwordParams.setMargins(0, 0, 0, 5);

            }

            // Both input rows take three quarters of the screen width, for example 810 on a
            // 1080-pixel screen. requestLayout below makes the new sizes apply.
            loginActivity.usernameLayout.getLayoutParams().width = dm.widthPixels * 3 / 4;
            loginActivity.customerLayout.getLayoutParams().width = dm.widthPixels * 3 / 4;

            customerEdit.requestLayout();
            loginActivity.usernameEdit.requestLayout();
            passwordEdit.requestLayout();
            loginActivity.usernameLayout.requestLayout();
            loginActivity.customerLayout.requestLayout();

            boolean firstRunning = true;

            // Returning for an invalid token, a password change, or an orchestrator logout counts
            // as not first running. Those launches skip copying the assets and creating the
            // capture directory.
            if (getIntent().hasExtra("InvalidToken")) {
                ToastUtil.showToast(this, R.string.error_3023_login_again);
                firstRunning = false;
            }

            if (getIntent().hasExtra("ChangePass")) {
                firstRunning = false;
            }

            if (getIntent().hasExtra("OrchForceLogout")) {
                firstRunning = false;
            }

            TextView version = (TextView) findViewById(R.id.version);
            if (version != null) {
                version.setText(getString(R.string.version_value, AppUtils.getAppVersion(getApplicationContext())));
            }

            // Logging is reset and set up again on each normal creation, before the policy line
            // and later log calls.
            Logger.reset();
            Logger.setup(getApplicationContext());

            if ("1".equals(AppUtils.getPref("ACCEPTPOLICY", "0"))) {
                Logger.info(getString(R.string.accept_policy));
            }

            String customerIdCache;
            String customerIdStr = "";
            HashMap<String, String> prefs = AppUtils.getAllPrefs();
            if (prefs.containsKey("CUSTOMERID")) {
                customerIdCache = prefs.get("CUSTOMERID");
            } else {
                customerIdCache = "";
            }

            if (prefs.containsKey("CUSTOMERIDSTR")) {
                customerIdStr = prefs.get("CUSTOMERIDSTR");
            }

            // Migrates an older CUSTOMERID value into CUSTOMERIDSTR when only the former is
            // stored, and persists it so the next launch finds it directly.
            if (customerIdStr.isEmpty() && !customerIdCache.isEmpty()) {
                AppUtils.putPref("CUSTOMERIDSTR", customerIdCache);
                customerIdStr = customerIdCache;
            }

            customerEdit.setText(customerIdStr);
            // The read-only title shows the customer id shortened by AppUtils.ellipsize with a
            // limit of 24.
            loginActivity.titleText.setText(AppUtils.ellipsize(customerIdStr, 24));

            // The assets are written again on every first-running launch, because copyAssetFile
            // overwrites existing files.
            if (firstRunning) {
                copyAssetFile("dp");
                copyAssetFile("engine.conf");
                copyAssetFile("dispatch");

                File capturePath = new File(this.getFilesDir().getAbsolutePath() + "/0");

                try {
                    if (!capturePath.exists()) {
                        capturePath.mkdir();
                    }
                } catch (Exception e) {
                    Logger.error(getString(R.string.capture_path_exception) + e.getMessage());
                }
            }

            if (getIntent().hasExtra("IsManual")) {
                isManual = getIntent().getBooleanExtra("IsManual", false);
            }
            loginActivity.m_OuterAuth = AppUtils.isCustomerMode();

            // An explicit UIStyle extra wins and leaves METHOD_STR untouched. Otherwise customer
            // mode or an empty cached customer id gives CUSTOMER_UI, and a stored customer id
            // gives USERNAME_UI.
            if (getIntent().hasExtra("UIStyle")) {
                int style = getIntent().getIntExtra("UIStyle", 0);
                loginUIStyle = LoginUIStyle.fromValue(style);

            } else {
                if (loginActivity.m_OuterAuth) {
                    loginUIStyle = LoginUIStyle.CUSTOMER_UI;
                } else {
                    if (TextUtils.isEmpty(customerIdCache)) {
                        loginUIStyle = LoginUIStyle.CUSTOMER_UI;
                    } else {
                        loginUIStyle = LoginUIStyle.USERNAME_UI;
                    }
                }

                if (loginUIStyle == LoginUIStyle.CUSTOMER_UI) {
                    // Clearing METHOD_STR means the cached method lookup below finds nothing, so
                    // authConfigs stays null for the customer screen.
                    AppUtils.putPref("METHOD_STR", "");
                } else if (loginUIStyle == LoginUIStyle.USERNAME_UI) {
                    String username;
                    String password;
                    if (prefs.containsKey("USERNAME")) {
                        username = prefs.get("USERNAME");
                    } else {
                        username = "";
                    }
                    if (prefs.containsKey("PASSWORD")) {
                        password = prefs.get("PASSWORD");
                    } else {
                        password = "";
                    }

                    // USERNAME_UI restores the stored username and password. Missing keys become
                    // empty strings.
                    loginActivity.usernameEdit.setText(username);
                    passwordEdit.setText(password);
                }
            }

            // Launch extras only fill fields that are still empty, so stored values take priority
            // over customerId and username passed in the Intent.
            if (getIntent().hasExtra("customerId")) {
                if (customerEdit.getText().toString().length() == 0) {
                    String customerIdIn = getIntent().getStringExtra("customerId");
                    customerEdit.setText(customerIdIn);
                    loginActivity.titleText.setText(AppUtils.ellipsize(customerIdIn, 24));
                }
            }
            if (getIntent().hasExtra("username")) {
                if (loginActivity.usernameEdit.getText().toString().length() == 0) {
                    String usernameIn = getIntent().getStringExtra("username");
                    loginActivity.usernameEdit.setText(usernameIn);
                }
            }

            AuthMethod method = null;
            String methodStr = AppUtils.getPref("METHOD_STR", "");
            Logger.debug("---login cache methodStr:" + methodStr);
            if (!TextUtils.isEmpty(methodStr)) {
                // METHOD_STR holds AuthMethod JSON. A parse that yields null leaves authConfigs
                // unchanged.
                method = GsonProvider.create().fromJson(methodStr, AuthMethod.class);

                if (method != null) {
                    authConfigs = method.getAuthConfigs();
                    Logger.debug("---logout from home authConfigs:" + authConfigs);
                }
            }

            // The UI style switch runs before autoLogin, so auto-login sees the final layout and
            // the restored field values.
            loginActivity.switchLoginUIStyle(method);
            boolean privacyReturn = getIntent().hasExtra("privacyReturn");
            // A password extra triggers autoLogin(true) only when it fills an empty password
            // field. Every other case calls autoLogin(false). The privacyReturn flag is passed
            // either way.
            if (getIntent().hasExtra("password")) {
                if (passwordEdit.getText().toString().length() == 0) {
                    String passwordIn = getIntent().getStringExtra("password");
                    passwordEdit.setText(passwordIn);
                    loginActivity.autoLogin(true, privacyReturn);
                } else {
                    loginActivity.autoLogin(false, privacyReturn);
                }
            } else {
                loginActivity.autoLogin(false, privacyReturn);
            }
            // Listeners and text watchers are attached only after all setText calls, so
            // pre-filling the fields does not fire any of the watchers.
            loginActivity.otherLoginText.setOnClickListener(new LocalSwitchToSsoClickListener(loginActivity));

            loginActivity.localLoginText.setOnClickListener(new SsoSwitchToLocalClickListener(loginActivity));

            loginButton.setOnClickListener(new LoginClickListener(loginActivity));

            continueButton.setOnClickListener(new ContinueClickListener(loginActivity));

            dingItem.setOnClickListener(new DingLoginClickListener(loginActivity));
            ssoItem.setOnClickListener(new SsoClickListener(loginActivity));

            loginActivity.backButton.setOnClickListener(new CustomerUiClickListener(loginActivity));
            forgetPasswordLink.setOnClickListener(new VerificationInfoClickListener(loginActivity));

            customerEdit.addTextChangedListener(new PasswordTextWatcher(loginActivity));

            loginActivity.usernameEdit.addTextChangedListener(new UsernameTextWatcher(loginActivity));

            passwordEdit.addTextChangedListener(new LocalPasswordTextWatcher(loginActivity));

        }

    }

    @Override
    public void onDestroy() {
        // Cleared first so no callback reaches this activity through the static reference while it
        // is being torn down; an instance that is not the live one leaves it alone.
        if (current == this) {
            current = null;
        }

        // Dismissing a still-open prompt keeps its window from outliving the activity, and
        // dropping the field releases it.
        if (versionLowDialog != null) {
            versionLowDialog.dismiss();
            versionLowDialog = null;
        }

        super.onDestroy();
        Logger.debug("login onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("login retrun:onNewIntent");

        if (intent != null) {
            // URI data counts as an SSO result only while an SSO browser launch is pending.
            // Otherwise the Intent falls through to the Ding check.
            if (intent.getData() != null && ssoBrowserPending) {
                Logger.debug("Received result from sso-browser");

                // Cleared before the scheme check, so a redirect with the wrong scheme still uses
                // up the pending state.
                ssoBrowserPending = false;

                Uri responseUri = intent.getData();
                String urlScheme = responseUri.getScheme();

                String packageName;
                // The redirect scheme must equal the package name; Appex builds compare against
                // the fixed name instead. A null or different scheme only logs.
                if (Constants.isAppex) {
                    packageName = "com.dalraria";
                } else {
                    packageName = getPackageName();

                }

                if (urlScheme != null && urlScheme.equals(packageName)) {
                    String customerId = AppUtils.getPref("CUSTOMERID", "");

                    Logger.debug("begin ssoNotifyOrchAuth");
                    // The indicator follows the current style: continueButton on the customer
                    // screen, and the full-screen spinner otherwise. The auth-code exchange then
                    // runs off the UI thread with the complete redirect URI.
                    if (loginUIStyle == LoginUIStyle.CUSTOMER_UI) {
                        continueButton.startLoading();
                    } else {
                        showLoading(true);
                    }
                    new Thread(new SsoAuthCodeTask(apiClient, this, customerId, responseUri.toString())).start();
                } else {
                    Logger.debug("scheme no equals packname");
                }
            } else if (intent.hasExtra("DingLoginState")) {
                // State 1 carries an auth code and state 0 a failure. Any other value, including a
                // missing extra that reads as 0, gets no special handling beyond the state-0 path.
                int dingLoginState = intent.getIntExtra("DingLoginState", 0);
                Logger.debug("Received result from dingding-browser dingLoginState:" + dingLoginState);
                if (dingLoginState == 1) {
                    String dingCode = intent.getStringExtra("AuthCode");

                    AuthConfigsDto dingAuthDto = CustomApplication.dingAuthConfig;
                    Logger.debug("dingAuthDto:" + dingAuthDto);
                    // Without a stored Ding config the code is dropped silently, and no loading
                    // indicator starts.
                    if (dingAuthDto != null) {
                        dingAuthDto.setAuthCode(dingCode);

                        String customerID = customerEdit.getText().toString();
                        String username = "";
                        String otpMiddleToken = AppUtils.getPref("TOKEN", "");
                        if (loginUIStyle == LoginUIStyle.CUSTOMER_UI) {
                            continueButton.startLoading();
                        } else {
                            showLoading(true);
                        }

                        // The style becomes DINGDING only after the indicator is chosen, so the
                        // indicator follows the screen the user was on.
                        loginUIStyle = LoginUIStyle.DINGDING;
                        ((LoginActivity) this).submitLogin(customerID, "", username, null, otpMiddleToken, dingAuthDto);
                    }
                } else if (dingLoginState == 0) {
                    String stateId = intent.getStringExtra("state");
                    String error = intent.getStringExtra("error");
                    Logger.debug("login-ding login fail. state:" + stateId + " error:" + error);
                    ToastUtil.showToast(this, getString(R.string.error_3055_ding_code_fail));
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("login onResume");
        // Marks the screen as visible. onStop clears the flag again.
        isForeground = true;

        // Rebuilding needs both the pending flag and a live dialog. The old dialog's state is
        // snapshotted before it is dismissed.
        if (smsDialogPending && smsDialog != null) {

            smsParam = smsDialog.buildSmsParam();
            // The old dialog's dismiss listener would run after the rebuild and drop the new dialog.
            smsDialog.setOnDismissListener(null);
            smsDialog.dismiss();

            smsDialog = new SmsAuthDialog(this, smsParam.getPhoneNumber(), smsParam.getCustomerId(), smsParam.getUsername(),
                    smsParam.getUrl(), smsParam.getPassword(), smsParam.getMiddleToken(), false, smsParam.getAutoLogin());
            smsDialog.codeView.setEditContent(smsParam.getValidate());
            // A wait of -1 means no countdown is running. Otherwise the send button stays disabled
            // while ResendTimer counts down waitSecond*1000 ms in 1000 ms ticks, so 45 seconds
            // gives 45000 ms.
            long waitSecond = smsParam.getWaitSecond();
            if (waitSecond != -1) {
                smsDialog.sendButton.setClickable(false);
                smsDialog.sendButton.setTextColor(Color.GRAY);
                smsDialog.resendTimer = smsDialog.new ResendTimer(waitSecond * 1000, 1000);
                smsDialog.resendTimer.start();
            }

            // Window attributes are changed after show(), giving a centred dialog at 80% of the
            // screen width, for example 864 on a 1080-pixel screen.
            smsDialog.show();

            Window window = smsDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                attrs.width = (int) (screenWidth * 0.8);
                window.setAttributes(attrs);
                window.setGravity(Gravity.CENTER);
            }

            // Cancelling the SMS dialog leaves login: it opens the main screen for the current
            // build flavour and finishes this activity.
            smsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent intent = new Intent();
                    if (Constants.isAppex) {
                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                    } else {
                        intent.setClass(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });

            smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SmsAuthDialog clickDialog = (SmsAuthDialog) dialog;
                    // Each dismissal saves the latest state. Pending ends only on a normal close,
                    // and the dialog reference is always dropped.
                    smsParam = clickDialog.buildSmsParam();

                    if (smsParam.isClosedNormal()) {
                        smsDialogPending = false;
                    }
                    smsDialog = null;

                }
            });
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("login onStop");
        isForeground = false;
    }

    /**
     * The update runs on the UI thread because the callback may come from a worker thread.
     * INVISIBLE rather than GONE keeps the link's space in the layout.
     */
    @Override
    public void onStatusChanged(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnable) {
                    forgetPasswordEnabled = true;
                } else {
                    forgetPasswordEnabled = false;
                }
                if (forgetPasswordEnabled) {
                    forgetPasswordLink.setVisibility(View.VISIBLE);
                } else {
                    forgetPasswordLink.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Passing false starts the loading state on the one button that matches the current style.
     * Passing true stops both buttons, hides the spinner and deselects the SSO item. fromCtl only
     * appears in the log.
     */
    public void enableButtons(String fromCtl, boolean isEnable) {

        Logger.debug("调用了-EnableBtn" + " fromCtl:" + fromCtl + "  isEnable:" + isEnable);
        if (!isEnable) {
            if (loginUIStyle == LoginUIStyle.CUSTOMER_UI) {
                continueButton.startLoading();
            } else {
                loginButton.startLoading();
            }
        } else {
            continueButton.stopLoading();
            loginButton.stopLoading();
            showLoading(false);
            ssoItem.setSelected(false);
        }
    }

    /**
     * Stops the spinner's rotation only. The loading layout's visibility is left as it is.
     */
    public void stopLoadingAnimation() {
        loadingImage.clearAnimation();
    }

    /**
     * Copies a bundled asset into the app's files directory, overwriting any earlier copy.
     * Failures are logged, not thrown.
     */
    public void copyAssetFile(final String filename) {
        File f = new File(this.getFilesDir().getAbsolutePath() + "/" + filename);

        try {
            // The executable bit is set only when the file is newly created. An existing file
            // keeps whatever mode it already has.
            if (!f.exists()) {
                if (f.createNewFile()) {
                    if (!f.setExecutable(true)) {
                        Logger.error(getString(R.string.fail_init_asset) + filename);
                    }
                }
            }
            OutputStream fout = new FileOutputStream(f);

            InputStream inStream = this.getAssets().open(filename);

            final int BUFFER_SIZE = 1000000;

            byte[] data = new byte[BUFFER_SIZE];
            int len = inStream.read(data);
            // Reads in chunks of up to 1,000,000 bytes until read returns -1 at end of stream. The
            // loop also stops on a 0-byte read.
            while (len > 0) {
                fout.write(data, 0, len);
                len = inStream.read(data);
            }
            fout.flush();
            inStream.close();
            fout.close();
            // For the names used in onCreate, "dp" and "engine.conf" each log their own init line,
            // and "dispatch" logs nothing extra.
            if (filename.contains("dp")) {
                Logger.info(getString(R.string.dp_init));
            } else if (filename.contains("engine")) {
                Logger.info(getString(R.string.dp_config_init));
            }
        } catch (Exception e) {
            Logger.error(getString(R.string.init_asset_exception) + e.getMessage());
        }
    }

    /**
     * Swaps the form for the loading layout and spins the loading image at a constant rate using a
     * LinearInterpolator. Passing false restores the form and stops the animation.
     */
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            localContentLayout.setVisibility(View.GONE);
            localLoadingLinear.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotateAnimation);
        } else {
            localContentLayout.setVisibility(View.VISIBLE);
            localLoadingLinear.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

}
