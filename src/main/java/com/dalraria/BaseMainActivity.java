/*
 * Base for a VPN client's main screen: it tracks the connection status, starts a connection
 * through the system VPN consent and an ApiClient connect call, and tears one down through a
 * background disconnect-notify task. Server events reach it through ConnectionListener and become
 * a force-offline, LDAP-change or change-password dialog, or a logout, and the transitioning flag
 * lets only the first of these run. onCreate prepares shared state, then calls the subclass hooks
 * in a fixed order, loads the saved filter config, and shows a stored OTP recovery code or checks
 * login. onResume first handles forced-exit intent extras; otherwise it runs connection health
 * checks and throttled update and notice checks driven by stored preferences.
 */
package com.dalraria;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.agent.TimerConfig;
import app.auth.ApiClient;
import app.auth.DebugConfig;
import app.auth.DeviceUtils;
import app.auth.DisconnectNotifyTask;
import app.auth.LoginCallTask;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.ConfigCallback;
import app.callback.ConnListener;
import app.callback.ConnectionEvents;
import app.callback.DiagCallback;
import app.callback.FailureCallback;
import app.callback.LoginListener;
import app.callback.SuccessCallback;
import app.ui.dialog.ForceDialog;
import app.core.status.RttServiceConnection;
import app.core.status.ServiceHost;
import app.ui.ChangePassTask;
import app.ui.RecoveryDismissListener;
import app.ui.SaveOtpCodeDialog;
import app.ui.StopPromptDialog;
import app.ui.SignOutPromptDialog;
import app.ui.UiTask;
import app.ui.UpdateChecker;

import app.common.AppUtils;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.service.RttService;
import com.google.android.material.navigation.NavigationView;
import com.lightwan.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Implements the navigation, config, connection, failure, success, login and service-host
 * callbacks so that helpers such as ApiClient, UiTask and RttServiceConnection can be handed this
 * activity directly.
 */
abstract public class BaseMainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ConfigCallback,
        ConnListener,
        FailureCallback,
        SuccessCallback,
        LoginListener,
        ServiceHost {

    /**
     * Each callback maps a server event to a method of the enclosing activity; the invalid-token
     * event passes false so the logout is treated as forced.
     */
    public class ConnectionListener extends ConnectionEvents {
        @Override
        public void onForceOffline() {
            showForceOfflineDlg();
        }

        @Override
        public void onChangePassword() {
            showChangePassDlg();
        }

        @Override
        public void onInvalidToken() {
            handleInvalidToken(false);
        }

        @Override
        public void onLdapChange() {
            showLdapChangeDlg();
        }
    }

    /**
     * Created in onCreate and used for the connect call, the update check and the notice task;
     * requestStatus builds its own separate ApiClient for the disconnect notify.
     */
    public ApiClient apiClient;
    /**
     * Set while the stop prompt is open and nulled by its dismiss listener; the forced-exit paths
     * dismiss it before showing their own dialog.
     */
    public StopPromptDialog connectingDialog;
    /**
     * 当前连接状态
     */
    public volatile ConnStatus connStatus;
    // The activity holds the listener, so the weak reference keeps it for the activity's life.
    public final ConnectionListener connectionListener = new ConnectionListener();
    /**
     * The listener taken from this reference is passed to connect, disconnect-notify and diagnosis
     * calls as their callback.
     */
    public volatile WeakReference<ConnectionListener> listenerRef
            = new WeakReference<>(connectionListener);
    public NavigationView navigationView;
    /**
     * Final, so it is always the same instance; onCreate fills it from filterConfig.conf, and
     * saveFilterConfig writes that file.
     */
    public final FilterConfig filterConfig = new FilterConfig();
    public SignOutPromptDialog disconnectDialog;
    /**
     * Built in onCreate for RttService with this activity as host, and stopped at the end of
     * onDestroy.
     */
    public RttServiceConnection rttManager;
    public Handler uiHandler;
    /**
     * prepareVpn resets it to false; confirming the stop prompt sets it to that prompt's cancel
     * argument.
     */
    public boolean manualDisconnect = false;
    /**
     * Every call to requestStatus clears it, whichever branch runs.
     */
    public boolean exitPending = false;
    /**
     * Set when a sign-out is confirmed during an active or disconnecting session, since the logout
     * must wait for the disconnect.
     */
    public boolean signOutPending = false;
    /**
     * Guards the forced-exit paths: the first of showForceOfflineDlg, showLdapChangeDlg,
     * showChangePassDlg or handleInvalidToken sets it and the rest return early; onDestroy resets
     * it.
     */
    public volatile boolean transitioning = false;
    /**
     * Keeps the manual-connect log line off the first toggle; toggleConnection clears it on its
     * first connect.
     */
    public Boolean firstConnect = true;
    /**
     * reconnect sets it and a manual toggle clears it; when it is true, onActivityResult delays
     * the connect call by 5 s.
     */
    public volatile boolean reconnecting = false;
    /**
     * When true, onResume shows the all-connections-down warning if a live connection passes its
     * health checks.
     */
    public Boolean showAllDownWarning = false;
    public ForceDialog forceDialog;

    /**
     * Holds the pending delayed connect; each reconnect replaces it after cancelling its queued
     * callbacks, and onDestroy clears it.
     */
    public Handler delayHandler;
    /**
     * onDestroy removes any queued callbacks from it and nulls it.
     */
    public Handler connectTimeoutHandler;

    /**
     * onCreate calls these hooks after setContentView(getLayoutId()) in this order: initViews,
     * initNavigation, initListeners, initServices.
     */
    public abstract int getLayoutId();
    public abstract void initViews();
    public abstract void initListeners();
    public abstract void initServices();
    public abstract void initNavigation();
    /**
     * requestStatus passes the requested status here, or DISCONNECTING while a server disconnect
     * notify is pending.
     */
    public abstract void updateConnStatusView(ConnStatus status);
    /**
     * Called at the end of onCreate only when no OTP recovery code is waiting to be shown.
     */
    public abstract void ensureLoggedIn();
    /**
     * Runs at the start of onResume's default branch, before the health checks read connStatus.
     */
    public abstract void refreshState();
    /**
     * handleInvalidToken passes true for a token rejected outside auto-login and false for
     * auto-login; the sign-out dialog passes false.
     */
    public abstract void logout(boolean isForceLogout);

    // 是否应将状态栏设为暗色（子类可重写）
    public boolean shouldTintStatusBar() {
        return false;
    }


    /**
     * forceUpgradeExit sets and clears it.
     */
    public boolean forceUpgrade = false;

    /**
     * The dialogs are dismissed before the forced-offline UI appears, and runOnUiThread lets this
     * run from any thread. UiTask receives code 1 here and code 2 from the LDAP path.
     */
    public void showForceOfflineDlg() {
        if (transitioning) {
            return;
        }
        transitioning = true;
        // 关闭当前对话框
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        runOnUiThread(new UiTask(this, 1, this));
    }

    /**
     * Same gate and dismissal as the force-offline path, but it posts UiTask with code 2.
     */
    public void showLdapChangeDlg () {
        if (transitioning) {
            return;
        }
        transitioning = true;
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        runOnUiThread(new UiTask(this, 2, this));
    }

    public List<String> commAddresses = new ArrayList<>();

    /**
     * 弹出断开对话框
     */
    public void showDisconnectDialog() {
        // Width is 85% of the screen width and height three fifths of that; on a 1080 px wide
        // screen that is 918 by 550 px.
        disconnectDialog = new SignOutPromptDialog(this);
        Window window = disconnectDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            winParams.height = winParams.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(winParams);
        }
        // show can throw BadTokenException when the window token is no longer valid; it is logged,
        // and the dismiss listener is still attached.
        try {
            disconnectDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(getString(R.string.prompt_dlg_error) + e.getMessage());
        }
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface iface) {
                // A dismiss without confirmation only clears the field. On confirm, an active
                // session is torn down with a server notify and a sign-out is marked pending,
                // while an inactive one logs out right away.
                if (((SignOutPromptDialog)iface).confirmed) {
                    // 退出登录
                    if (ConnStatus.CONNECTION.equals(connStatus) || ConnStatus.DISCONNECTING.equals(connStatus)) {
                        requestStatus(ConnStatus.DISCONNECTION, true, false);
                        signOutPending = true;
                    } else {
                        logout(false);
                        AppUtils.setLoggedOut(false);
                    }
                }
                // Clearing the field on every dismiss stops later forced-exit paths from
                // dismissing a dialog that is already gone.
                disconnectDialog = null;
            }
        });
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; it acts
     * only on ForceUpgradePopAction.
     */
    public BroadcastReceiver forceUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ForceUpgradePopAction")) {
                Logger.debug("received the message of forced upgrade exit");
                forceUpgradeExit(true);
            }
        }
    };

    /**
     * With true, the status goes to DISCONNECTION with userTriggered false, so only the view is
     * updated and no server notify is sent; with false, only the flag is cleared.
     */
    public void forceUpgradeExit(boolean status) {
        if (status) {
            forceUpgrade = true;
            requestStatus(ConnStatus.DISCONNECTION, false, false);
        } else {
            forceUpgrade = false;
        }
    }

    /**
     * Returns the package versionName, or an empty string when it is null, empty or the lookup
     * throws; onResume skips the update check when the result is empty.
     */
    public String getAppVersion() {
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            String pkName = getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(pkName, 0);
            versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return versionName;
    }

    /**
     * Auto-login failures log out with false and no log line; any other invalid token is logged
     * and logs out with true. The transitioning gate makes repeat calls no-ops.
     */
    public void handleInvalidToken(boolean isAutoLogin) {
        if (transitioning) {
            return;
        }
        transitioning = true;
        if (isAutoLogin) {
            logout(false);
        } else {
            Logger.info(getString(R.string.logout_invalid_token));
            logout(true);
        }
        AppUtils.setLoggedOut(false);
    }

    public String extractDomainPath(String authUrl) {
        String trimmedPath = "";

        if (authUrl != null && !authUrl.isEmpty()) {
            // Extracting the part before the slug
            int index = authUrl.lastIndexOf("/");
            String newAuthUrl = "";
            if (index != -1) {
                newAuthUrl = authUrl.substring(0, index);
            }

            int index_t = 0;
            // Both passes move index_t left by one segment; index_t is an offset into a prefix of
            // authUrl, so it can slice authUrl directly.
            for (int pos = 0; pos < 2; pos++) {
                index_t = newAuthUrl.lastIndexOf("/");
                if (index_t != -1) {
                    newAuthUrl = newAuthUrl.substring(0, index_t);
                }
            }

            // Extracting the domain path from the first part
            if (index != -1 && index_t != -1 && index > index_t) {
                trimmedPath = authUrl.substring(index_t, index);
            }
        }

        return trimmedPath;
    }

    /**
     * 重新发起连接
     */
    public void reconnect() {
        // The flag makes onActivityResult wait 5 s before connecting; a new VPN consent is
        // requested only if the system asks for one again.
        reconnecting = true;
        Logger.info(getString(R.string.reconnect));
        prepareVpn();
    }

    /**
     * 保存过滤配置
     * @param json 过滤配置的json字符串
     */
    public void saveFilterConfig(String json) {
        // Uses the same path that onCreate reads at startup; a file that cannot be created is
        // logged and nothing is written.
        File file = new File(getFilesDir().getAbsolutePath() + "/filterConfig.conf");
        int originLen;
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Logger.error(getString(R.string.fail_create_filter));
                    return;
                }
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] data = json.getBytes();
            originLen = data.length;
            // Opening the stream truncates the file, so each save fully replaces the earlier
            // config. The stream is closed on every path.
            OutputStream os = new FileOutputStream(file);
            try {
                os.write(data, 0, originLen);
                os.flush();
            } finally {
                os.close();
            }
        } catch (Exception e) {
            Logger.error(getString(R.string.fail_save_filter) + e.getMessage());
        }
    }

    /**
     * The server-notify branch runs only when the current status is CONNECTION or DISCONNECTING,
     * the target is DISCONNECTION and the request is user-triggered; any other request just
     * updates the view to the target status.
     */
    public void requestStatus(final ConnStatus status, boolean userTriggered, boolean syncPortal) {
        // Any status request clears a pending exit, whichever branch runs below.
        exitPending = false;
        if((ConnStatus.CONNECTION.equals(connStatus) || ConnStatus.DISCONNECTING.equals(connStatus))
                && ConnStatus.DISCONNECTION.equals(status) && userTriggered) {
            updateConnStatusView(ConnStatus.DISCONNECTING);
            HashMap<String, String> m = AppUtils.getAllPrefs();
            String customerId = m.containsKey("CUSTOMERID") ? m.get("CUSTOMERID") : "";
            String authUrl = m.containsKey("AUTHURL") ? m.get("AUTHURL") : "";
            String token = m.containsKey("TOKEN") ? m.get("TOKEN") : "";

            int pos = authUrl.lastIndexOf("/");
            if (pos != -1) {
                authUrl = authUrl.substring(0, pos) + "/disconnect";
            }

            // The weak reference's listener is held by this activity, so it is passed on to the
            // disconnect task.
            DiagCallback diagListener = listenerRef.get();
            ApiClient client =new ApiClient(this);
            // parseInt needs CUSTOMERID to hold a decimal integer.
            Integer cusId = Integer.parseInt(customerId);
            String serial = AppUtils.getSerialNumber(client.context);
            // The notify runs on its own thread, so the UI thread does not wait on the network;
            // syncPortal is passed through unchanged.
            new Thread(new DisconnectNotifyTask(client, authUrl, token, serial, cusId, syncPortal, diagListener, this)).start();
        } else {
            updateConnStatusView(status);
        }
    }

    /**
     * VpnService.prepare returns null when consent was already given, and then onActivityResult is
     * called directly with RESULT_OK; otherwise the system consent screen starts with request code
     * 0.
     */
    public void prepareVpn() {
        manualDisconnect = false;
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    /**
     * 切换连接状态
     */
    public void toggleConnection() {
        // DISCONNECTION starts a connection, while CONNECTION and CONNECTING ask for a
        // user-triggered disconnect, and DISCONNECTING does nothing. From CONNECTING,
        // requestStatus only updates the view, because its notify branch needs CONNECTION or
        // DISCONNECTING.
        if (connStatus == ConnStatus.DISCONNECTION) {
            if (!firstConnect) {
                Logger.info(getString(R.string.manual_connect));
            }
            firstConnect = false;
            reconnecting = false;
            prepareVpn();
        } else if (connStatus == ConnStatus.CONNECTION) {
            requestStatus(ConnStatus.DISCONNECTION, true, false);
            Logger.info(getString(R.string.disconnected));
        } else if (connStatus == ConnStatus.CONNECTING) {
            requestStatus(ConnStatus.DISCONNECTION, true, false);
            Logger.info(getString(R.string.disconnected));
        }
    }

    /**
     * The request code is ignored; only RESULT_OK continues, so a refused VPN consent leaves the
     * status as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // The view shows CONNECTING before the credentials are checked; missing stored values
            // show a toast and fall back to DISCONNECTION.
            requestStatus(ConnStatus.CONNECTING, true, false);
            HashMap<String, String> m = AppUtils.getAllPrefs();
            String token = m.containsKey("TOKEN") ? m.get("TOKEN") : "";
            String authUrl = m.containsKey("AUTHURL") ? m.get("AUTHURL") : "";
            String customerId = m.containsKey("CUSTOMERID") ? m.get("CUSTOMERID") : "";
            if (authUrl == null || "".equals(token) || "".equals(customerId)) {
                ToastUtil.showToast(this, R.string.error_3009_login_again);
                requestStatus(ConnStatus.DISCONNECTION, true, false);
                return;
            }
            int pos = authUrl.lastIndexOf("/");
            if (pos != -1) {
                authUrl = authUrl.substring(0, pos) + "/connect";
            }
            // Final copies let the delayed Runnable capture the rewritten URL and the stored
            // values.
            final String url = authUrl;
            final String tok = token;
            final String cust = customerId;
            final String version = getAppVersion();
            if (reconnecting) {
                // 重连时先取消未执行的延迟任务，再延迟5秒发起连接
                if (delayHandler != null) {
                    delayHandler.removeCallbacksAndMessages(null);
                    delayHandler = null;
                }
                // The callback reads listenerRef when it runs 5 s later, not when it is posted.
                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        apiClient.connect(url, tok, cust, version, listenerRef.get(), BaseMainActivity.this);
                    }
                }, 5 * 1000);
            } else {
                // Connects at once with the same arguments, using this activity as the result
                // callback.
                apiClient.connect(authUrl, token, customerId, version, listenerRef.get(), this);
            }
        }
    }

    /**
     * The status-bar styling must come before setContentView, and apiClient, connStatus and
     * rttManager are set before the subclass hooks so those hooks can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// 顶部状态栏设成暗色（深蓝灰）
        if (shouldTintStatusBar()) {
            int statusBarColor = android.graphics.Color.parseColor("#FF354052");
            android.view.Window window = this.getWindow();
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // 告诉系统由我们自己绘制系统栏背景
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusBarColor);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Clearing the light-status-bar flag, which exists from API 23, keeps the
                // status-bar icons light on the dark bar.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
        setContentView(getLayoutId());
        Logger.info(getString(R.string.version_value, getAppVersion()));
        apiClient = new ApiClient(this);
        // Every activity instance starts as DISCONNECTION; onResume's refreshState runs later.
        connStatus = ConnStatus.DISCONNECTION;
        rttManager = new RttServiceConnection(getApplicationContext(), RttService.class, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ForceUpgradePopAction");
        LocalBroadcastManager.getInstance(this).registerReceiver(forceUpgradeReceiver, filter);

        initViews();
        initNavigation();
        // The update check runs on its own thread, between initNavigation and initListeners.
        new Thread(new UpdateChecker(this)).start();
        initListeners();
        initServices();

        // 加载过滤配置
        File file = new File(getFilesDir().getAbsolutePath() + "/filterConfig.conf");
        StringBuilder sb = new StringBuilder();
        if (file.exists()) {
            try {
                // If the file vanishes between the exists check and this open, the exception is
                // ignored and filterConfig stays at its defaults.
                Scanner scanner = new Scanner(file);
                while (scanner.hasNextLine()) {
                    // Lines are joined with no separator, so the JSON must not depend on newlines.
                    sb.append(scanner.nextLine());
                }
                scanner.close();
            } catch (FileNotFoundException ignored) {
            }
            // An empty file leaves filterConfig unchanged.
            if (sb.length() > 0) {
                filterConfig.parseJsonToObj(sb.toString());
            }
        }

        // 存在OTP恢复码时弹出对话框展示，并清除已保存的恢复码
        String recoveryCode = AppUtils.getPref("OTP_RECOVERY_CODE", "");
        if (!recoveryCode.isEmpty()) {
            Dialog dialog = new SaveOtpCodeDialog(this, recoveryCode);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                window.setGravity(Gravity.CENTER);
                window.setAttributes(winParams);
            }
            // The dialog is shown only while the activity is not finishing; the dismiss listener
            // is attached either way.
            if (!isFinishing()) {
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(getString(R.string.bind_dlg_error, e.getMessage()));
                }
            }
            dialog.setOnDismissListener(new RecoveryDismissListener(this, recoveryCode));
            // The stored code is cleared right after it is shown, so the dialog appears once;
            // ensureLoggedIn is skipped on this path.
            AppUtils.putPref("OTP_RECOVERY_CODE", "");
        } else {
            ensureLoggedIn();
        }
    }

    /**
     * Pending delayed connects are cancelled so none fire after destruction; forceDialog is
     * dismissed to avoid leaking its window; the receiver is unregistered.
     */
    @Override
    public void onDestroy() {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            connectTimeoutHandler = null;
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        transitioning = false;
        if (forceDialog != null) {
            forceDialog.dismiss();
            forceDialog = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forceUpgradeReceiver);
        super.onDestroy();
        Logger.debug("onDestroy");
        rttManager.stop();
    }

    /**
     * setIntent makes the next onResume, which follows onNewIntent, read the extras of this new
     * intent.
     */
    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Intent extras are checked in a fixed order and only the first match is handled. Each match
     * first moves to DISCONNECTION with userTriggered false, so no server notify is sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        Intent intent = getIntent();
        // The force-upgrade exit also starts LoginActivity with the ChangePass extra, just like
        // the change-password branch.
        if (intent != null && intent.hasExtra("ForceUpgrade")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            Logger.info(getString(R.string.logout_force_upgrade));
            AppUtils.setLoggedOut(true);
            Intent loginIntent = new Intent();
            loginIntent.putExtra("ChangePass", "1");
            loginIntent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        } else if (intent != null && intent.hasExtra("InvalidToken")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            handleInvalidToken(false);
        } else if (intent != null && intent.hasExtra("ChangePass")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            Logger.info(getString(R.string.logout_change_pass));
            AppUtils.setLoggedOut(true);
            Intent loginIntent = new Intent();
            loginIntent.putExtra("ChangePass", "1");
            loginIntent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        } else if (intent != null && intent.hasExtra("OrchForceLogout")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            Logger.info(getString(R.string.logout_force_offline));
            AppUtils.setLoggedOut(true);
            Intent loginIntent = new Intent();
            loginIntent.putExtra("OrchForceLogout", "1");
            loginIntent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        } else if (intent != null && intent.hasExtra("ShowChangePassDlg")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            showChangePassDlg();
        } else if (intent != null && intent.hasExtra("ShowForceOfflineDlg")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            showForceOfflineDlg();
        } else if (intent != null && intent.hasExtra("ShowLdapChangeDlg")) {
            requestStatus(ConnStatus.DISCONNECTION, false, false);
            showLdapChangeDlg();
        } else {
            // The default branch runs the health checks only while connected; a DISCONNECTION
            // status is only drawn again.
            refreshState();
            long timeStamp = System.currentTimeMillis();
            if (connStatus.equals(ConnStatus.CONNECTION)) {
                String connTimeStamp = AppUtils.getPref("CON_TIMESTAMP", "");
                long timeStampDiff = 0;
                // An empty CON_TIMESTAMP leaves the difference at 0, which skips the 2-minute
                // checks.
                if (!connTimeStamp.equals("")) {
                    timeStampDiff = timeStamp - Long.parseLong(connTimeStamp);
                }
                // 连接超过2分钟时检查VPN和RttService是否仍在运行
                if (timeStampDiff > 120000) {
                    // The VPN flag is checked before the service; each failed check logs, sends a
                    // user-triggered disconnect that notifies the server, and returns before the
                    // update and notice checks.
                    boolean vpnRet = DebugConfig.vpnActive;
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    boolean serviceRet = true;
                    if (manager != null) {
                        // Since API 26 this list holds only the caller's own services, which is
                        // enough for RttService. A null manager or null list leaves serviceRet
                        // true, so only a returned list without RttService counts as stopped.
                        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
                        if (serviceList != null) {
                            serviceRet = false;
                            for (ActivityManager.RunningServiceInfo info : serviceList) {
                                if (RttService.class.getName().equals(info.service.getClassName())) {
                                    serviceRet = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!vpnRet) {
                        Logger.info(getString(R.string.disconn_no_vpn));
                        requestStatus(ConnStatus.DISCONNECTION, true, false);
                        Logger.info(getString(R.string.disconnected));
                        return;
                    } else if (!serviceRet) {
                        Logger.info(getString(R.string.disconn_no_service));
                        requestStatus(ConnStatus.DISCONNECTION, true, false);
                        Logger.info(getString(R.string.disconnected));
                        return;
                    }
                }

                // A zero lastFlowTime means no traffic was recorded, so the check is skipped; with
                // 250000 ms since the last traffic the session is disconnected.
                long lastFlowTime = timeStamp - TimerConfig.lastFlowTime;
                if (TimerConfig.lastFlowTime != 0 && lastFlowTime > 240000) { // 4分钟没有流量则断开
                    Logger.info(getString(R.string.dp_flow_time_out));
                    requestStatus(ConnStatus.DISCONNECTION, true, false);
                    Logger.info(getString(R.string.disconnected));
                    return;
                } else {
                    if (showAllDownWarning) {
                        ToastUtil.showWarning( BaseMainActivity.this, R.string.error_3011_all_connection_down);
                    }
                }
            } else if (connStatus.equals(ConnStatus.DISCONNECTION)) {
                // The current status is already DISCONNECTION, so this only redraws the view.
                requestStatus(ConnStatus.DISCONNECTION, true, false);
            }

            // UPDATE_INTERVAL is in minutes, and 0 means check on every resume; with 60, a check
            // runs once more than 3,600,000 ms have passed since LAST_TIME_STAMP.
            HashMap<String, String> m = AppUtils.getAllPrefs();
            String authUrl = "";
            String customerId = "";
            int updateInterval = 0;
            long lastUpdateCheckTime = 0l;
            String version = getAppVersion();
            if (m.containsKey("CUSTOMERID")) {
                customerId = m.get("CUSTOMERID");
            }
            if (m.containsKey("AUTHURL")) {
                authUrl = m.get("AUTHURL");
            }

            if (m.containsKey("UPDATE_INTERVAL")) {
                updateInterval = Integer.parseInt(m.get("UPDATE_INTERVAL"));
            }
            if (m.containsKey("LAST_TIME_STAMP")) {
                lastUpdateCheckTime = Long.parseLong(m.get("LAST_TIME_STAMP"));
            }

            if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(authUrl)
                    && !TextUtils.isEmpty(version)
                    && ((updateInterval == 0) || (timeStamp - lastUpdateCheckTime) > (updateInterval * 60 * 1000))) {
                apiClient.checkForUpdate(customerId, version, authUrl, this, null);
            }

            int noticeTime = 0;
            long lastNoticeTime = 0l;

            // 程序回到前台时获取orch通知
                if (m.containsKey("NOTICE_TIME")) {
                    // NOTICE_TIME works like UPDATE_INTERVAL; a missing LAST_NOTICE_TIME stays 0,
                    // so the elapsed time is large and the notice check runs.
                    noticeTime = Integer.parseInt(m.get("NOTICE_TIME"));
                }

                if (m.containsKey("LAST_NOTICE_TIME")) {
                    lastNoticeTime = Long.parseLong(m.get("LAST_NOTICE_TIME"));
                }
            // These formatted times appear only in the debug log and do not affect the check.
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            String timeStampStr = dfs.format(new Date(timeStamp));
            String lastNoticeTimeStr = dfs.format(new Date(lastNoticeTime));
            Logger.debug("noticeTime :" +noticeTime);
            Logger.debug("timeStampStr :" +timeStampStr);
            Logger.debug("lastNoticeTimeStr :" +lastNoticeTimeStr);
            Logger.debug("timeStamp - lastNoticeTime :" +(timeStamp-lastNoticeTime)/60/1000);
            if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(authUrl) &&
                ((noticeTime == 0) || (timeStamp - lastNoticeTime) > (noticeTime * 60 * 1000))) {
                        Logger.debug("focus check orch upgrade notice");
                // The notice request runs on its own thread with this activity as the callback.
                new Thread(new LoginCallTask(apiClient, authUrl, customerId, this)).start();
        }
        }
    }

    /**
     * isForeground is true from onResume until onStop.
     */
    @Override
    public void onStop () {
        super.onStop();
        isForeground = false;
    }

    /**
     * A stop reported by the service is not user-triggered, so the view moves to DISCONNECTION
     * without a server notify.
     */
    @Override
    public void onVpnStopped() {
        requestStatus(ConnStatus.DISCONNECTION, false, false);
    }

    /**
     * 弹出修改密码页面请求
     */
    public void showChangePassDlg() {
        // Same gate and dismissal as the other forced-exit paths, but it posts ChangePassTask on
        // the UI thread.
        if (transitioning) {
            return;
        }
        transitioning = true;
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        runOnUiThread(new ChangePassTask(this, this));
    }

    /**
     * 弹出手动连接断开对话框
     * @param cancel 是否取消
     */
    public void showManualDisconnectDialog(final boolean cancel) {
        // Sized like the sign-out prompt: 85% of the screen width wide and three fifths of that
        // high.
        connectingDialog = new StopPromptDialog(this);
        Window window = connectingDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            winParams.height = winParams.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(winParams);
        }
        try {
            connectingDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.error(getString(R.string.prompt_dlg_error) + e.getMessage());
        }
        connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a confirmed dismiss acts; cancel chooses the log line and is stored in
                // manualDisconnect before the user-triggered disconnect.
                if (((StopPromptDialog)dialog).confirmed) {
                    manualDisconnect = cancel;
                    if (manualDisconnect) {
                        Logger.info(getString(R.string.manual_cancel));
                    } else {
                        Logger.info(getString(R.string.manual_disconnect));
                    }
                    Logger.info(getString(R.string.disconnecting));
                    requestStatus(ConnStatus.DISCONNECTION, true, false);
                    Logger.info(getString(R.string.disconnected));
                    // The diagnosis report waits 3 s on its own thread so the UI thread is not
                    // blocked.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3 * 1000);
                            } catch (InterruptedException e) {
                                Logger.error(e.getMessage());
                            }
                            reportDiagnosis(BaseMainActivity.this);
                        }
                    }).start();
                }
                connectingDialog = null;
            }
        });
    }

    /**
     * Sends diagnosis only when DIAGNOSIS_FAIL is "1"; IsMobileUpload is treated as true only when
     * it is "1", and its default is "0".
     */
    public static void reportDiagnosis(BaseMainActivity activity) {
        String diagFail = AppUtils.getPref("DIAGNOSIS_FAIL", "");
        if (diagFail == null) {
            return;
        }
        if (diagFail.equals("1")) {
            String strIsMobileUpload = AppUtils.getPref("IsMobileUpload", "0");
            boolean isMobileUpload = "1".equals(strIsMobileUpload);
            DeviceUtils.sendDiagnosis(activity.getApplicationContext(), false, isMobileUpload, activity.listenerRef.get());
        }
    }
}
