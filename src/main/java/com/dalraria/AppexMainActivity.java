/*
 * Runs the main connection screen. It sizes the layout to the display, turns button taps and
 * drawer choices into connection requests or navigation, and redraws the button, timer and traffic
 * views whenever the connection status changes. Status codes and traffic reports arrive as
 * Messages on messageHandler, which routes each one to requestStatus, an invalid-token dialog or
 * the on-screen counters. The network callbacks (onConfigReceived, onFailure, onSuccess,
 * onUserValidated) do their work through runOnUiThread. A received config writes cpeagent.conf,
 * rebuilds commAddresses, and then either downloads a changed filter or starts rttManager; the
 * filter result then starts rttManager, retries or disconnects. updateConnStatusView owns the
 * status transitions and cancels the pending timers on each change.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.DebugConfig;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.ReconnectCallback;
import app.core.otp.RecoveryDialog;

import com.dalraria.entity.FilterConfig;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.param.ValidateUserParam;
import com.lightwan.R;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.common.AppUtils;
import app.common.StrUtils;

/**
 * Concrete main screen over BaseMainActivity. It supplies the layout id, the view wiring, the
 * heartbeat and filter getters and the overridden network and status callbacks. Most state it
 * reads, such as connStatus, filterConfig and rttManager, lives in the superclass.
 */
public class AppexMainActivity extends BaseMainActivity {

    // View / widget references
    public TextView downValueText;
    /**
     * Like downValueText, each speed view holds only one half of a reading, the number or the
     * unit. The FLOWS branch of MessageHandler fills them from a split speed string, and
     * updateConnStatusView resets them to zero strings.
     */
    public TextView downTypeText;
    public TextView upValueText;
    public TextView upTypeText;
    /**
     * Shows the running totals formatted from wifiDownBytes and mobileDownBytes.
     */
    public TextView wifiTrafficText;
    public TextView mobileTrafficText;
    /**
     * The button's visible text doubles as state. The click listener in initListeners picks
     * connect, stop or cancel by comparing this text with string resources, so any change to the
     * text also changes what a tap does.
     */
    public Button connectButton;
    /**
     * Started with a fresh base by the delayed CONNECTION task; stopped and reset to zero on
     * DISCONNECTION and CONNECTING.
     */
    public Chronometer connectionTimer;

    // Handlers for delayed tasks
    public Handler statusHandler;
    /**
     * connectingAnimHandler and disconnectingAnimHandler each repost their own dots task every 300
     * ms until updateConnStatusView removes it. statusHandler carries only the delayed switch to
     * the Stop state. All three are created in initViews.
     */
    public Handler connectingAnimHandler;
    public Handler disconnectingAnimHandler;

    // Heartbeat settings from the connection config
    public Integer heartbeatInterval;
    /**
     * Null until onConfigReceived gets a config with customer, address, CPE and orch ids. Read
     * back through getHeartbeatUrl and getHeartbeatInterval.
     */
    public String heartbeatUrl;

    /**
     * Side drawer holding the navigation menu.
     */
    public DrawerLayout drawerLayout;

    // How many times to retry disconnect
    public int retryCount = 3;

    // Traffic accumulators
    public double wifiDownBytes;
    /**
     * Each total sums the downByte values of FLOWS messages for one network type. Both are set
     * back to zero when the delayed CONNECTION task runs.
     */
    public double mobileDownBytes;

    // Frame counter for the "Connecting..." / "Disconnecting..." animation
    public int animFrame = 0;

    /**
     * Handles status-change and traffic-data messages.
     */
    public final Handler messageHandler = new MessageHandler(this);

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep the
     * activity reachable. Once the reference is cleared, each later message is dropped at the null
     * check.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<AppexMainActivity> activityRef;

        public MessageHandler(AppexMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppexMainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Codes below 8192 are converted with ConnStatus.fromInt and passed straight to
            // requestStatus. Any other code is compared with the MessageValue codes below, and a
            // code that matches none of them is ignored.
            int statusValue = msg.what;

            // If msg.what < 0x2000, it’s a ConnStatus code
            if (statusValue < 8192) {
                activity.requestStatus(ConnStatus.fromInt(msg.what), true, false);
                return;
            }

            // FLOWS: network traffic info
            if (MessageValue.FLOWS.getValue().equals(msg.what)
                    && ConnStatus.CONNECTION.equals(activity.connStatus)) {

                // Handled only while connStatus is CONNECTION, so a late traffic report after a
                // disconnect leaves the zeroed views alone. Missing bundle keys read as 0 through
                // getDouble and getLong.
                Double downSpeed = msg.getData().getDouble("down");
                Double upSpeed = msg.getData().getDouble("up");

                // Each formatted speed is split on spaces. Element 0 goes to the value view and
                // element 1 to the unit view, so the formatter must put the unit after the first
                // space.
                String[] downInfo = AppUtils.formatSpeed(downSpeed).split(" ");
                String[] upInfo = AppUtils.formatSpeed(upSpeed).split(" ");
                activity.downValueText.setText(downInfo[0]);
                activity.downTypeText.setText(downInfo[1]);
                activity.upValueText.setText(upInfo[0]);
                activity.upTypeText.setText(upInfo[1]);
                // The status value picks one of three cases: 1 means every link is down, any
                // negative value forces a disconnect, and any other value ends an outage flagged
                // earlier.
                long dpStatus = msg.getData().getLong("status");

                if (dpStatus == 1L) {
                    // All connections down
                    activity.showAllDownWarning = Boolean.TRUE;
                    // showAllDownWarning stays set until a later report with another status clears
                    // it. Only the non-negative case also logs the recovery and dismisses this
                    // toast.
                    ToastUtil.showToast(activity, R.string.error_3011_all_connection_down);

                } else if (dpStatus < 0L) {
                    // Abnormal data
                    Logger.info(activity.getString(R.string.dp_abnormal, dpStatus));
                    activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
                    activity.showAllDownWarning = Boolean.FALSE;

                } else if (activity.showAllDownWarning) {

                    // Recovery from outage
                    Logger.event(activity.getString(R.string.network_restore));
                    activity.showAllDownWarning = Boolean.FALSE;
                    ToastUtil.dismiss();
                }

                // Track Wi‐Fi vs. Mobile traffic
                NetworkType netType = DebugConfig.getNetworkType(activity.getApplicationContext());

                // The downByte delta is added to the total for whichever network type is current
                // when the message arrives; bytes seen on any other type are not counted. Example:
                // a wifi total of 1000 plus downByte 250 gives 1250, which is then formatted into
                // wifiTrafficText.
                if (NetworkType.WIFI.equals(netType)) {
                    double newWifi = activity.wifiDownBytes + msg.getData().getDouble("downByte");
                    activity.wifiDownBytes = newWifi;
                    activity.wifiTrafficText.setText(AppUtils.formatTraffic(newWifi));

                } else if (NetworkType.MOBILE.equals(netType)) {
                    double newMobile = activity.mobileDownBytes + msg.getData().getDouble("downByte");
                    activity.mobileDownBytes = newMobile;
                    activity.mobileTrafficText.setText(AppUtils.formatTraffic(newMobile));
                }

                // If VPN should be running but flag says “not running”, force disconnect
                if (!DebugConfig.networkConnected) {
                    // DebugConfig.networkConnected is read on every traffic report, so a cleared
                    // flag is acted on by the next report received while connected.
                    if (activity.connStatus.equals(ConnStatus.CONNECTION)) {
                        activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
                    }
                }

            } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                ToastUtil.showToast(activity, R.string.error_3025_all_dns_bad);

            } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                // The INVALID_TOKEN branches request DISCONNECTION with false as the second
                // argument, unlike the traffic and heartbeat branches. They then hand over to the
                // matching dialog or to handleInvalidToken.
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.handleInvalidToken(false);

            } else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                // Password changed elsewhere
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.showChangePassDlg();

            } else if (MessageValue.INVALID_TOKEN_FORCE_OFFLINE.getValue().equals(msg.what)) {
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.showForceOfflineDlg();

            } else if (MessageValue.INVALID_TOKEN_LDAP_CHANGE.getValue().equals(msg.what)) {
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.showLdapChangeDlg();

            } else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                // Orch asked us to disconnect
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    // msg.obj is read through toString, so heartbeat messages must carry a
                    // non-null obj. Its text only chooses between the two toasts.
                    ToastUtil.showError(activity, R.string.disconnect_orch_notify_is_empty);
                } else {
                    ToastUtil.showError(activity, R.string.disconnect_orch_notify);
                }
                activity.requestStatus(ConnStatus.DISCONNECTION, true, false);

            } else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                // Orch asked us to reconnect
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    ToastUtil.showToast(activity, R.string.reconnect_orch_notify_is_empty);
                } else {
                    ToastUtil.showToast(activity, R.string.reconnect_orch_notify);
                }
                // The disconnect is requested first, and prepareVpn runs 1000 ms later on a new
                // Handler bound to the current thread's looper. reconnecting is set just before
                // that call; the callbacks in this file read it to show an error instead of
                // calling reconnect() again.
                activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
                // Wait 1 second, then prepare VPN again
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.reconnecting = true;
                        activity.prepareVpn();
                    }
                }, 1000L);
            }
        }
    }

    // Animation for "Connecting..." text
    public Runnable connectingDotsTask = new Runnable() {
        @Override
        public void run() {
            // animFrame % 4 picks zero to three trailing dots. Example: frame 6 gives 6 % 4 = 2,
            // so the text is Connecting.. and the frame becomes 7 for the next run 300 ms later.
            if (animFrame % 4 == 0) {
                connectButton.setText("Connecting");
            } else if (animFrame % 4 == 1) {
                connectButton.setText("Connecting.");
            } else if (animFrame % 4 == 2) {
                connectButton.setText("Connecting..");
            } else if (animFrame % 4 == 3) {
                connectButton.setText("Connecting...");
            }
            animFrame++;
            // The task has no stop condition of its own. It keeps reposting until
            // updateConnStatusView removes connectingDotsTask from connectingAnimHandler.
            connectingAnimHandler.postDelayed(this, 300);
        }
    };

    // Animation for "Disconnecting..." text
    public Runnable disconnectingDotsTask = new Runnable() {
        @Override
        public void run() {
            // Shares animFrame with connectingDotsTask and never resets it, so the first
            // disconnecting frame continues from wherever the connecting animation left the
            // counter.
            if (animFrame % 4 == 0) {
                connectButton.setText("Disconnecting");
            } else if (animFrame % 4 == 1) {
                connectButton.setText("Disconnecting.");
            } else if (animFrame % 4 == 2) {
                connectButton.setText("Disconnecting..");
            } else if (animFrame % 4 == 3) {
                connectButton.setText("Disconnecting...");
            }
            animFrame++;
            // Stops only when disconnectingAnimHandler.removeCallbacks is given this task, which
            // updateConnStatusView does on DISCONNECTION and CONNECTING.
            disconnectingAnimHandler.postDelayed(this, 300);
        }
    };

    /**
     * Opens the login screen and closes this one.
     */
    @Override
    public void logout(boolean invalidToken) {
        // InvalidToken is added only in the token case, while NeedSignOut is always set. finish()
        // then takes this screen off the back stack, so the login screen does not return to it.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        if (invalidToken) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_usa;
    }

    @Override
    public boolean shouldTintStatusBar() {
        return true;
    }

    /**
     * Opens or closes the side drawer from the menu button.
     */
    @Override
    public void initServices() {
        // Open/close drawer when menu button tapped
        ImageButton menuBtn = findViewById(R.id.usa_btn_menu);
        // Toggles the drawer from the START edge: opens it when closed, closes it when open.
        // drawerLayout is read when the button is tapped, so it only needs to be assigned by then.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * Sets up the navigation, connect button and timer callbacks.
     */
    @Override
    public void initListeners() {
        // Side‐menu item click handling
        navigationView.setNavigationItemSelectedListener(this);

        // Connect/Disconnect/Stop button click logic
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends on the button text, not on connStatus alone. Connect starts a
                // connection, while Stop and Connecting open the manual disconnect dialog only
                // when connStatus agrees, so a stale label does nothing. The Connecting case uses
                // contains rather than equals, so text with extra characters, such as the animated
                // dots, still matches when it includes the resource string.
                String btnText = connectButton.getText().toString();
                Resources res = getResources();

                if (btnText.equals(res.getString(R.string.usa_connect))) {
                    toggleConnection();
                } else if (btnText.equals(res.getString(R.string.usa_stop))) {
                    if (connStatus == ConnStatus.CONNECTION) {
                        showManualDisconnectDialog(false);
                    }
                } else if (btnText.contains(res.getString(R.string.usa_connecting))) {
                    if (connStatus == ConnStatus.CONNECTING) {
                        showManualDisconnectDialog(true);
                    }
                }
            }
        });

        // Chronometer callback to format elapsed time as HH:mm:ss
        connectionTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed time since the base is split into hours, minutes and seconds. Example:
                // 3,725,000 ms gives 1 hour, (3,725,000 - 3,600,000) / 60,000 = 2 minutes and 5
                // seconds. Hours are not capped at 24.
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hours = (int) (elapsedMillis / 3600000L);
                int minutes = (int) (elapsedMillis - (3600000 * hours)) / 60000;
                int seconds = (int) ((elapsedMillis - (hours * 3600000) - (minutes * 60000)) / 1000);
                // Only values under 10 are passed to StrUtils.padZero with a "0" prefix; values of
                // 10 and above are printed as they are.
                String hStr = (hours < 10) ? StrUtils.padZero("0", hours) : String.valueOf(hours);
                String mStr = (minutes < 10) ? StrUtils.padZero("0", minutes) : String.valueOf(minutes);
                String sStr = (seconds < 10) ? StrUtils.padZero("0", seconds) : String.valueOf(seconds);
                chronometer.setText(hStr + ":" + mStr + ":" + sStr);
            }
        });
    }

    @Override
    public void initViews() {
        // Assigns every view field that initListeners, initNavigation and updateConnStatusView
        // read. The setConnectButton call gives the button its first Connect text, which the click
        // listener matches to start a connection.
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        connectionTimer = findViewById(R.id.usa_tv_con_time);
        connectButton = findViewById(R.id.usa_btn_connect);
        setConnectButton(R.string.usa_connect, Color.WHITE, R.drawable.selector_btn_green_corner_10);

        downValueText = findViewById(R.id.usa_tv_down_value);
        downTypeText = findViewById(R.id.usa_tv_down_type);
        upValueText = findViewById(R.id.usa_tv_up_value);
        upTypeText = findViewById(R.id.usa_tv_up_type);
        wifiTrafficText = findViewById(R.id.usa_tv_wifi);
        mobileTrafficText = findViewById(R.id.usa_tv_mobile);

        // These handlers are built without an explicit looper, so they post to the looper of the
        // thread that calls initViews.
        statusHandler = new Handler();
        connectingAnimHandler = new Handler();
        disconnectingAnimHandler = new Handler();
    }

    @Override
    public void refreshState() {
        // Side menu variant with the new-version marker, if one was flagged
        if ("1".equals(AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))) {
            // The menu is cleared before inflating because inflateMenu adds items to any already
            // present. onUserValidated swaps the menus the same way and writes the pref read here.
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    @Override
    public void initNavigation() {
        // Detect status bar and navigation bar height
        Resources systemRes = Resources.getSystem();
        // The id is looked up by name in the system resources. An id of 0 means the dimension is
        // absent, so the height stays 0 and the margins below use screen values alone.
        int statusBarId = systemRes.getIdentifier("status_bar_height", "dimen", "android");

        int statusBarHeight = (statusBarId > 0)
                ? systemRes.getDimensionPixelSize(statusBarId)
                : 0;

        int navPadding = 0;
        Resources navRes = Resources.getSystem();
        int navNavId = navRes.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navNavId != 0) {
            navPadding = navRes.getDimensionPixelSize(navNavId);
        }
        System.out.println("home device statusBarHeight:" + statusBarHeight + " navBarHeight:" + navPadding);

        // Get current screen width/height in pixels
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // totalHeight sizes the main screen, while the drawer header uses screenHeight alone.
        // Example: heightPixels 1624 with a 48 px status bar gives a totalHeight of 1672.
        int totalHeight = screenHeight + statusBarHeight; // full UI height including status bar

        System.out.println("home device  widths:" + screenWidth + " heights:" + screenHeight);

        // Header view of the NavigationView (first one)
        View navHeaderView = navigationView.getHeaderView(0);
        LinearLayout headerLogoLL = (LinearLayout) navHeaderView.findViewById(R.id.imageViewLL);
        ImageView headerIcon = (ImageView) navHeaderView.findViewById(R.id.cusResImg);

        // Set header logo size based on screen dimensions
        LinearLayout.LayoutParams headerLLParams = (LinearLayout.LayoutParams) headerLogoLL.getLayoutParams();
        // Logo height is 63/812 of the screen height, width four times that
        int width = (screenHeight * 63) * 4 / 812;
        // Every size below is an integer fraction of the screen, with heights over 812 and widths
        // over 375, truncated by integer division. Example: screenHeight 1624 gives a logo height
        // of 1624 * 63 / 812 = 126 and a width four times that, 504.
        int height = (screenHeight * 63) / 812; // height = 63/812 of screenHeight
        headerLLParams.width = width;
        headerLLParams.height = height;

        // Top margin = 96/812 of screenHeight + statusBarHeight to position below status bar
        headerLLParams.topMargin = (screenHeight * 96) / 812 + statusBarHeight;
        // With screenHeight 1624, the top margin is 192 plus the status bar height and the bottom
        // margin is 216.
        headerLLParams.bottomMargin = (screenHeight * 108) / 812;

        headerLogoLL.setLayoutParams(headerLLParams);

        // Adjust margins/size of header icon
        LinearLayout.LayoutParams headerIconParams = (LinearLayout.LayoutParams) headerIcon.getLayoutParams();
        // The icon margins also scale with screenHeight, the left and right ones included. For
        // 1624 that gives 16 above and below, 52 on the left and 34 on the right.
        headerIconParams.bottomMargin = (screenHeight * 8) / 812;
        headerIconParams.topMargin = (screenHeight * 8) / 812;
        headerIconParams.leftMargin = (screenHeight * 26) / 812;
        headerIconParams.rightMargin = (screenHeight * 17) / 812;

        headerIcon.setLayoutParams(headerIconParams);

        // Adjust main menu LinearLayout height and icon size
        LinearLayout menuContainer = (LinearLayout) findViewById(R.id.usa_ll_menu);
        ImageButton menuButton = (ImageButton) findViewById(R.id.usa_btn_menu);

        LinearLayout.LayoutParams menuParams = (LinearLayout.LayoutParams) menuContainer.getLayoutParams();
        // Example with totalHeight 1672: 1672 * 96 / 812 = 197.67, truncated to 197 px.
        menuParams.height = (totalHeight * 96) / 812; // menu height = 96/812 of totalHeight
        menuParams.gravity = Gravity.CENTER_VERTICAL;
        menuContainer.setLayoutParams(menuParams);

        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) menuButton.getLayoutParams();
        btnParams.height = (totalHeight * 54) / 812;
        // Widths use screenWidth over 375. A 750 px wide screen gives an 88 px menu button with a
        // 36 px left margin.
        btnParams.width = (screenWidth * 44 / 375);
        btnParams.gravity = Gravity.CENTER_VERTICAL;
        btnParams.leftMargin = (screenWidth * 18) / 375;
        menuButton.setLayoutParams(btnParams);

        // Adjust connection card layout (constraint layout)
        ConstraintLayout conTimeLayout = (ConstraintLayout) findViewById(R.id.usa_cl_con);
        TextView conTimeTitle = (TextView) findViewById(R.id.usa_tv_con_time_tips);
        LinearLayout conTimeContent = (LinearLayout) findViewById(R.id.usa_ll_con_time);
        ImageView conTimeIcon = (ImageView) findViewById(R.id.usa_iv_con_time);

        LinearLayout.LayoutParams conTimeLayoutParams = (LinearLayout.LayoutParams) conTimeLayout.getLayoutParams();
        // With screenWidth 750 and totalHeight 1672, the connection card is 608 px wide and 1672 *
        // 240 / 812 = 494 px high.
        conTimeLayoutParams.width = (screenWidth * 304) / 375;  // width scaled by screenWidth
        conTimeLayoutParams.height = (totalHeight * 240) / 812; // height scaled by totalHeight
        conTimeLayoutParams.topMargin = (totalHeight * 40) / 812;
        conTimeLayout.setLayoutParams(conTimeLayoutParams);

        ConstraintLayout.LayoutParams conTimeTitleParams = (ConstraintLayout.LayoutParams) conTimeTitle.getLayoutParams();
        conTimeTitleParams.topMargin = (totalHeight * 25) / 812;
        conTimeTitle.setLayoutParams(conTimeTitleParams);

        ConstraintLayout.LayoutParams conTimeContentParams = (ConstraintLayout.LayoutParams) conTimeContent.getLayoutParams();
        conTimeContentParams.topMargin = (totalHeight * 16) / 812;
        conTimeContent.setLayoutParams(conTimeContentParams);

        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) conTimeIcon.getLayoutParams();
        // The icon is square, with both sides taken from screenWidth; 750 gives 34 px.
        iconParams.width = (screenWidth * 17 / 375);
        iconParams.height = (screenWidth * 17 / 375);
        conTimeIcon.setLayoutParams(iconParams);

        LinearLayout.LayoutParams timerParams = (LinearLayout.LayoutParams) connectionTimer.getLayoutParams();
        timerParams.leftMargin = (screenWidth * 7) / 375;
        connectionTimer.setLayoutParams(timerParams);

        // Adjust connect button size/margin
        ConstraintLayout.LayoutParams connectBtnParams = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        // A 750 px wide screen gives a 480 px wide button. A totalHeight of 1672 gives a height of
        // 131 and a bottom margin of 61.
        connectBtnParams.width = (screenWidth * 240) / 375;
        connectBtnParams.height = (totalHeight * 64) / 812;
        connectBtnParams.bottomMargin = (totalHeight * 30) / 812;
        connectButton.setLayoutParams(connectBtnParams);

        // Adjust traffic layout positions and sizes
        ConstraintLayout trafficLayout = (ConstraintLayout) findViewById(R.id.usa_cl_down_up);
        ConstraintLayout downLayout = (ConstraintLayout) findViewById(R.id.usa_cl_down);
        ConstraintLayout upLayout = (ConstraintLayout) findViewById(R.id.usa_cl_up);

        ImageView downIcon = (ImageView) findViewById(R.id.usa_iv_down);
        ImageView upIcon = (ImageView) findViewById(R.id.usa_iv_up);

        TextView downLabel = (TextView) findViewById(R.id.usa_tv_rx_down);
        TextView upLabel = (TextView) findViewById(R.id.usa_tv_tx_up);

        LinearLayout.LayoutParams trafficParams = (LinearLayout.LayoutParams) trafficLayout.getLayoutParams();
        trafficParams.width = (screenWidth * 304) / 375;
        trafficParams.height = (totalHeight * 144) / 812;
        trafficParams.topMargin = (totalHeight * 24) / 812;
        trafficLayout.setLayoutParams(trafficParams);

        ConstraintLayout.LayoutParams downParams = (ConstraintLayout.LayoutParams) downLayout.getLayoutParams();
        // The down and up panels take their width from totalHeight with the same 144/812 ratio as
        // the traffic card's height, so each panel is as wide as the card is tall.
        downParams.width = (totalHeight * 144) / 812;
        downLayout.setLayoutParams(downParams);

        ConstraintLayout.LayoutParams upParams = (ConstraintLayout.LayoutParams) upLayout.getLayoutParams();
        upParams.width = (totalHeight * 144) / 812;
        upLayout.setLayoutParams(upParams);

        ConstraintLayout.LayoutParams dIconParams = (ConstraintLayout.LayoutParams) downIcon.getLayoutParams();
        // Both arrow icons are squares of screenWidth * 18 / 375, so 750 gives 36 px, with a 34 px
        // left margin.
        dIconParams.width = (screenWidth * 18 / 375);
        dIconParams.height = (screenWidth * 18 / 375);
        dIconParams.leftMargin = (screenWidth * 17) / 375;
        downIcon.setLayoutParams(dIconParams);

        ConstraintLayout.LayoutParams uIconParams = (ConstraintLayout.LayoutParams) upIcon.getLayoutParams();
        uIconParams.width = (screenWidth * 18 / 375);
        uIconParams.height = (screenWidth * 18 / 375);
        uIconParams.leftMargin = (screenWidth * 17) / 375;
        upIcon.setLayoutParams(uIconParams);

        ConstraintLayout.LayoutParams dLabelParams = (ConstraintLayout.LayoutParams) downLabel.getLayoutParams();
        dLabelParams.leftMargin = (screenWidth * 43) / 375;
        dLabelParams.topMargin = (totalHeight * 16) / 812;
        downLabel.setLayoutParams(dLabelParams);

        ConstraintLayout.LayoutParams uLabelParams = (ConstraintLayout.LayoutParams) upLabel.getLayoutParams();
        uLabelParams.leftMargin = (screenWidth * 43) / 375;
        uLabelParams.topMargin = (screenWidth * 16) / 375;
        upLabel.setLayoutParams(uLabelParams);

        ConstraintLayout.LayoutParams uTypeParams = (ConstraintLayout.LayoutParams) upTypeText.getLayoutParams();
        uTypeParams.leftMargin = (screenWidth * 15) / 375;
        uTypeParams.bottomMargin = (totalHeight * 16) / 812;
        upTypeText.setLayoutParams(uTypeParams);

        ConstraintLayout.LayoutParams dTypeParams = (ConstraintLayout.LayoutParams) downTypeText.getLayoutParams();
        dTypeParams.leftMargin = (screenWidth * 15) / 375;
        dTypeParams.bottomMargin = (totalHeight * 16) / 812;
        downTypeText.setLayoutParams(dTypeParams);

        ConstraintLayout.LayoutParams uValueParams = (ConstraintLayout.LayoutParams) upValueText.getLayoutParams();
        uValueParams.bottomMargin = (totalHeight * 8) / 812;
        upValueText.setLayoutParams(uValueParams);

        ConstraintLayout.LayoutParams dValueParams = (ConstraintLayout.LayoutParams) downValueText.getLayoutParams();
        dValueParams.bottomMargin = (totalHeight * 8) / 812;
        downValueText.setLayoutParams(dValueParams);

        // Adjust Wi‐Fi vs. Mobile card layout
        ConstraintLayout wifiMobileLayout = (ConstraintLayout) findViewById(R.id.usa_cl_wifi_mobile);
        TextView wifiMobileTitle = (TextView) findViewById(R.id.usa_tv_wifi_mobile_title);
        LinearLayout wifiMobileContent = (LinearLayout) findViewById(R.id.usa_ll_wifi_mobile);
        ImageView wifiIcon = (ImageView) findViewById(R.id.usa_iv_wifi);
        ImageView mobileIcon = (ImageView) findViewById(R.id.usa_iv_mobile);

        LinearLayout.LayoutParams wifiMobileParams = (LinearLayout.LayoutParams) wifiMobileLayout.getLayoutParams();
        wifiMobileParams.width = (screenWidth * 304) / 375;
        wifiMobileParams.height = (totalHeight * 144) / 812;
        wifiMobileParams.topMargin = (totalHeight * 24) / 812;
        wifiMobileLayout.setLayoutParams(wifiMobileParams);

        ConstraintLayout.LayoutParams wmTitleParams = (ConstraintLayout.LayoutParams) wifiMobileTitle.getLayoutParams();
        wmTitleParams.topMargin = (totalHeight * 25) / 812;
        wifiMobileTitle.setLayoutParams(wmTitleParams);

        ConstraintLayout.LayoutParams wmContentParams = (ConstraintLayout.LayoutParams) wifiMobileContent.getLayoutParams();
        wmContentParams.bottomMargin = (totalHeight * 20) / 812;
        wifiMobileContent.setLayoutParams(wmContentParams);

        LinearLayout.LayoutParams wifiIconParams = (LinearLayout.LayoutParams) wifiIcon.getLayoutParams();
        // The Wi-Fi and mobile icons are squares of screenWidth * 26 / 375, so 750 gives 52 px.
        wifiIconParams.width = (screenWidth * 26 / 375);
        wifiIconParams.height = (screenWidth * 26 / 375);
        wifiIcon.setLayoutParams(wifiIconParams);

        LinearLayout.LayoutParams mobileIconParams = (LinearLayout.LayoutParams) mobileIcon.getLayoutParams();
        mobileIconParams.width = (screenWidth * 26 / 375);
        mobileIconParams.height = (screenWidth * 26 / 375);
        mobileIcon.setLayoutParams(mobileIconParams);

        // If device height ≤ 480px, reduce text sizes to fit smaller screens
        if (dm.heightPixels <= 480) {

            // Text sizes are read and written back in pixels with COMPLEX_UNIT_PX, so each cut is
            // a fixed 1 to 3 px whatever the density. The check uses dm.heightPixels without the
            // status bar, and each further run of initNavigation would shrink the text again.
            conTimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, conTimeTitle.getTextSize() - 2);
            connectionTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectionTimer.getTextSize() - 1);
            connectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectButton.getTextSize() - 3);

            downLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, downLabel.getTextSize() - 2);
            upLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, upLabel.getTextSize() - 2);
            downTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downTypeText.getTextSize() - 2);
            upTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upTypeText.getTextSize() - 2);
            downValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downValueText.getTextSize() - 2);
            upValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upValueText.getTextSize() - 3);
            wifiMobileTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiMobileTitle.getTextSize() - 2);
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize() - 1);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize() - 1);

            // Hand the drawer header back to the NavigationView and re-lay it out
            View headerView = navigationView.getHeaderView(0);
            // On these small screens the drawer header is removed altogether, so the logo sizing
            // done above is not seen there.
            navigationView.removeHeaderView(headerView);
            navigationView.requestLayout();
        }
    }

    /**
     * Helper to set the connect button text, color, and background.
     */
    public final void setConnectButton(int textId, int textColor, int bgResId) {
        // Used at start-up and on status changes. Because the click listener reads the text back,
        // the textId passed here decides what the next tap does.
        connectButton.setText(textId);
        connectButton.setTextColor(textColor);
        connectButton.setBackgroundResource(bgResId);
    }

    /**
     * Handle side-menu (DrawerLayout) item clicks.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // About, Log and Setting each open their screen and then close the drawer. Sign Out leaves
        // the drawer open and defers to showDisconnectDialog. Other ids do nothing, and true is
        // returned for every item.
        int itemId = item.getItemId();

        if (itemId == R.id.nav_about) {
            // “About” activity
            Intent aboutIntent = new Intent();
            aboutIntent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(aboutIntent);
            drawerLayout.closeDrawer(GravityCompat.START);

        } else if (itemId == R.id.nav_log) {
            // “Log” activity
            Intent logIntent = new Intent();
            logIntent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(logIntent);
            drawerLayout.closeDrawer(GravityCompat.START);

        } else if (itemId == R.id.nav_setting) {
            // “Setting” activity
            Intent settingsIntent = new Intent();
            settingsIntent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(settingsIntent);
            drawerLayout.closeDrawer(GravityCompat.START);

        } else if (itemId == R.id.nav_signout) {
            // “Sign Out” option
            showDisconnectDialog();
        }

        // Return true because we handled the event.
        return true;
    }

    /**
     * Called when user validation completes with updated version info.
     */
    @Override
    public void onUserValidated(int statusCode, String customerId, String authUrl,
                                boolean forceUpgrade, String downloadUrl,
                                String version, String notes, boolean valid,
                                ValidateUserParam validateUserParam) {
        // The menu and dialog work is posted with runOnUiThread, so it runs on the main thread
        // whatever thread delivers the validation result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Boolean> flagsMap = RecoveryDialog.getStatusFlags(version, forceUpgrade);
                // A missing key counts as false. Keys that are present are unboxed directly, so
                // the map must not hold null values.
                boolean showYellowDot = flagsMap.containsKey("ShowYellowDot")
                        ? flagsMap.get("ShowYellowDot")
                        : false;
                boolean popupDlg = flagsMap.containsKey("PopupDlg")
                        ? flagsMap.get("PopupDlg")
                        : false;
                if (showYellowDot) {
                    // The pref written here is what refreshState reads to pick the same menu
                    // later. The upgrade popup is considered only when the yellow-dot flag is set.
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);

                    if (popupDlg) {
                        // Show upgrade dialog
                        forceUpgradeExit(forceUpgrade);

                        // Any dialog still on screen is dismissed before forceDialog is replaced,
                        // so this path leaves at most one upgrade dialog showing.
                        if (forceDialog != null && forceDialog.isShowing()) {
                            forceDialog.dismiss();
                        }

                        // Create and display upgrade dialog
                        forceDialog = AppUtils.createUpgradeDialog(
                                AppexMainActivity.this,
                                false,
                                forceUpgrade,
                                downloadUrl,
                                version,
                                notes,
                                new ReconnectCallback() {
                                    @Override
                                    public void onReconnect() {
                                        // The dialog's reconnect action drops the connection and
                                        // then runs the invalid-token handling with true, where
                                        // MessageHandler passes false.
                                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                                        handleInvalidToken(true);
                                    }
                                }
                        );

                        // Only show if activity isn't finishing/destroyed
                        if (!isFinishing()) {
                            // show() can still throw BadTokenException when the window token is
                            // gone, even though isFinishing() returned false. The failure is only
                            // logged.
                            try {
                                forceDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                } else {
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }


    @Override
    public String getHeartbeatUrl() {
        // Null until onConfigReceived stores the values of a complete config; getHeartbeatInterval
        // below returns the matching interval field.
        return heartbeatUrl;
    }

    @Override
    public Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    @Override
    public FilterConfig getFilterConfig() {
        // The same object that onFailure fills from a parsed filter download and that
        // onConfigReceived hashes to detect a filter change.
        return filterConfig;
    }

    @Override
    public Handler getHandler() {
        // Any message sent to this handler is dispatched by MessageHandler.handleMessage above.
        return messageHandler;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the first press only warns and sets
        // exitPending, and a later press requests a disconnect and then lets the default handling
        // close the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!exitPending) {
            // First back press only shows the exit hint
            ToastUtil.showToast(this, R.string.show_exit);
            exitPending = true;
        } else {
            requestStatus(ConnStatus.DISCONNECTION, true, false);
            super.onBackPressed();
        }
    }

    @Override
    public void onSuccess(ResponseResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result answers a disconnection request. A 401 shows DISCONNECTION and maps
                // the reason code as onFailure and onConfigReceived do: 1 for a password change, 3
                // for a forced offline, 5 for an LDAP change, and any other code to
                // handleInvalidToken(false).
                int statusCode = result.getCode();
                String messageText = result.getContent();

                boolean invalidToken = result.has401();
                if (invalidToken) {
                    updateConnStatusView(ConnStatus.DISCONNECTION);
                    int reason = result.getInvalidReasonCode();
                    if (reason == 1) {
                        showChangePassDlg();      // Password changed
                    } else if (reason == 3) {
                        showForceOfflineDlg();   // Force offline
                    } else if (reason == 5) {
                        showLdapChangeDlg();     // LDAP changed
                    } else {
                        handleInvalidToken(false);
                    }
                }

                if (!invalidToken) {
                    // Code 0 means the request succeeded. Otherwise up to retryCount more requests
                    // are sent, and the third argument is true only on the last one. Example
                    // starting from 3: failures leave 2, then 1, then 0, with true passed on that
                    // request; a fourth failure with retryCount at 0 just shows DISCONNECTION.
                    if (statusCode == 0) {
                        updateConnStatusView(ConnStatus.DISCONNECTION);
                    } else if (retryCount > 0) {
                        Logger.debug("Failed to send disconnection request to orch, status code:"
                                + statusCode + " errorInfo:" + messageText + " will try again");
                        retryCount -= 1;
                        requestStatus(ConnStatus.DISCONNECTION, true,
                                retryCount == 0 ? true : false);
                    } else {
                        updateConnStatusView(ConnStatus.DISCONNECTION);
                    }

                    // This logs out only when a sign-out is pending and the status has actually
                    // reached disconnected.
                    if (signOutPending
                            && connStatus == ConnStatus.DISCONNECTION) {
                        // Logout happens only when a sign-out is pending and connStatus is
                        // DISCONNECTION after the branch above. setLoggedOut(false) is called
                        // after logout has already started the login screen.
                        logout(false);
                        AppUtils.setLoggedOut(false);
                    }
                }
            }
        });
    }


    @Override
    public void onFailure(ResponseResult result, String filterVersion, String filterContent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Besides failures, this callback receives successful filter downloads: code 0
                // carries the filter JSON in the content. After a manual disconnect nothing is
                // done, so a late download cannot start rttManager.
                if (manualDisconnect) {
                    return;
                }
                int statusCode = result.getCode();
                String messageText = result.getContent();

                if (statusCode == 0) {
                    // Success case: filter JSON retrieved
                    boolean parsed = filterConfig.parseJsonToObj(messageText);
                    // The version and hash are stored only after the JSON parses, so a bad
                    // download leaves the previous FILTERVERSION and MD5SALT in place.
                    if (parsed) {
                        // Save filter version and hash
                        AppUtils.putPref("FILTERVERSION", filterVersion);
                        AppUtils.putPref("MD5SALT", AppUtils.md5(messageText));

                        saveFilterConfig(filterConfig.getRawJson());

                        // Start the RTT manager
                        rttManager.start();

                    } else {
                        // Malformed JSON
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        // When reconnecting is set, the error is shown; otherwise reconnect() is
                        // tried. Most failure paths in this file follow the same pattern.
                        if (reconnecting) {
                            String unrecog = getResources().getString(R.string.unrecog_response);
                            String wrongFilterMsg = getResources().getString(R.string.error_3003_wrong_filter, unrecog);
                            ToastUtil.showError(AppexMainActivity.this, wrongFilterMsg);
                        } else {
                            reconnect();
                        }
                    }

                } else {
                    // HTTP error or timeout
                    // Check for 401 Unauthorized
                    if (result.has401()) {
                        int reason = result.getInvalidReasonCode();
                        if (reason == 1) {
                            showChangePassDlg();
                        } else if (reason == 3) {
                            showForceOfflineDlg();
                        } else if (reason == 5) {
                            showLdapChangeDlg();
                        } else {
                            handleInvalidToken(false);
                        }
                    } else {
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            // The HTTP status code fills the wrong-filter message in the place
                            // where the malformed-JSON case puts the unrecognised-response text.
                            String codeStr = String.format("%d", statusCode);
                            String wrongFilterMsg = getResources().getString(R.string.error_3003_wrong_filter, codeStr);
                            ToastUtil.showError(AppexMainActivity.this, wrongFilterMsg);
                        } else {
                            reconnect();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConfigReceived(ResponseResult result,
                                 Integer customerId,
                                 String commaddr,
                                 Integer cpeId,
                                 Integer orchId,
                                 String filterVerUrl,
                                 String heartbeatUrl,
                                 Integer heartbeatInterval,
                                 String filterCategory,
                                 Integer filterVersionNum,
                                 String connType,
                                 JSONArray backupCommaddrs,
                                 JSONArray extraCommaddrs,
                                 boolean rollover) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int statusCode = result.getCode();
                String messageText = result.getContent();

                if (statusCode == 0) {
                    // A manual disconnect that arrived while the config request was in flight
                    // wins, and the received config is dropped.
                    if (manualDisconnect) {
                        return;
                    }
                    Logger.event(getString(R.string.connect_event));
                    // Build user+customer info and log
                    String username = AppUtils.isThirdPartyUser()
                            ? AppUtils.getPref("THIRD_PARTY_USER", "")
                            : AppUtils.getPref("USERNAME", "");
                    // When the display name differs from the saved id, the id is appended.
                    // Example: name north with id 42 is logged as north(42). connType must be
                    // non-null for toUpperCase.
                    String savedCustomerId = AppUtils.getPref("CUSTOMERID", "");
                    String customerName = AppUtils.getPref("CUSTOMERIDSTR", "");
                    if (!customerName.equals(savedCustomerId)) {
                        customerName += "(" + savedCustomerId + ")";
                    }
                    Logger.info(getString(R.string.conn_info, username, customerName, connType.toUpperCase()));

                    // All four ids must be present. A missing one is handled like a parse failure,
                    // with the error_3008_parse_json toast when reconnecting.
                    if (customerId == null || commaddr == null || cpeId == null || orchId == null) {
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            ToastUtil.showError(AppexMainActivity.this, R.string.error_3008_parse_json);
                        } else {
                            reconnect();
                        }
                    } else {
                        // Save the heartbeat settings
                        AppexMainActivity.this.heartbeatInterval = heartbeatInterval;
                        AppexMainActivity.this.heartbeatUrl = heartbeatUrl;
                        // CPEID is stored before the file is written, so it is kept even if the
                        // write fails.
                        AppUtils.putPref("CPEID", "" + String.valueOf(cpeId));
                        try {
                            // Write config file to app files directory
                            FileWriter configWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                            String lineSeparator = System.getProperty("line.separator");
                            configWriter.write("orchid=" + String.valueOf(orchId) + lineSeparator);
                            configWriter.write("cpeid=" + String.valueOf(cpeId) + lineSeparator);
                            configWriter.write("customerid=" + String.valueOf(customerId) + lineSeparator);
                            // commAddresses is emptied and rebuilt in order: the primary address
                            // first, then each backup, then each extra. Only the primary and
                            // backup addresses are written to cpeagent.conf; the extras go into
                            // the list alone.
                            commAddresses.clear();

                            // Primary comm address
                            configWriter.write("commaddr=" + commaddr + lineSeparator);
                            commAddresses.add(AppUtils.parseAddress(commaddr));

                            // Backup comm addresses, also written to the config file
                            if (backupCommaddrs != null && backupCommaddrs.length() > 0) {
                                for (int i = 0; i < backupCommaddrs.length(); i++) {
                                    // JSONArray.get throws JSONException for a bad index. The
                                    // catch below treats JSONException and ClassCastException the
                                    // same way as a write error.
                                    String addr = backupCommaddrs.get(i).toString();
                                    configWriter.write("bakcommaddr=" + addr + lineSeparator);
                                    commAddresses.add(AppUtils.parseAddress(addr));
                                }
                            }

                            // Extra backup addresses
                            if (extraCommaddrs != null && extraCommaddrs.length() > 0) {
                                for (int i = 0; i < extraCommaddrs.length(); i++) {
                                    String backupAddr = extraCommaddrs.get(i).toString();
                                    commAddresses.add(AppUtils.parseAddress(backupAddr));
                                }
                            }

                            // The writer is closed before the filter check, so cpeagent.conf is
                            // fully written before loadFilter or rttManager.start runs.
                            configWriter.flush();
                            configWriter.close();

                            // Check if filter JSON needs update
                            Logger.info(getString(R.string.check_filter));
                            // The current filter is compared with what onFailure saved: MD5SALT
                            // holds the hash of the last parsed download, and FILTERVERSION holds
                            // its key.
                            String currentFilterMd5 = AppUtils.md5(filterConfig.getRawJson());
                            String storedHash = AppUtils.getPref("MD5SALT", "");

                            String filterVersionKey;
                            // The category/version pair takes priority over the value taken from
                            // filterVerUrl. For example, "cat" with 7 gives "/cat/7".
                            if (filterCategory != null && filterVersionNum != null) {
                                filterVersionKey = "/" + filterCategory + "/" + String.valueOf(filterVersionNum);
                            } else {
                                filterVersionKey = extractDomainPath(filterVerUrl);
                            }
                            String storedFilterVersion = AppUtils.getPref("FILTERVERSION", "");

                            // Any empty value or any mismatch triggers a download. Example: on a
                            // first run both prefs are empty, so the check always fails and
                            // loadFilter is called. The return skips rttManager.start, which
                            // onFailure runs after a parsed download.
                            if (currentFilterMd5.isEmpty() || !currentFilterMd5.equals(storedHash)
                                    || filterVersionKey == null
                                    || filterVersionKey.isEmpty()
                                    || !filterVersionKey.equals(storedFilterVersion)) {
                                // Filter JSON differs, download new one

                                Logger.info(getString(R.string.loading_filter));
                                apiClient.loadFilter(filterVersionKey, filterVerUrl, AppexMainActivity.this);
                                return;
                            }

                            Logger.info(getString(R.string.filter_no_change));
                            // manualDisconnect is checked again right before rttManager starts, so
                            // a manual disconnect set by then keeps RTT measurement off.
                            if (manualDisconnect) {
                                return;
                            }
                            // Filter is up‐to‐date, start RTT
                            rttManager.start();

                        } catch (IOException | JSONException | ClassCastException configParseException) {
                            // Error writing config or reading the address lists
                            requestStatus(ConnStatus.DISCONNECTION, false, false);
                            // Write and address-list errors disconnect first, then log the
                            // exception and show the write_config error, or retry through
                            // reconnect().
                            if (reconnecting) {
                                Logger.error(configParseException.getMessage());
                                // backupCommaddrs is null when the server sent none.
                                Logger.error(String.valueOf(backupCommaddrs));
                                ToastUtil.showError(AppexMainActivity.this, R.string.write_config);
                            } else {
                                reconnect();
                            }
                        }
                    }
                } else {
                    // Check for network‐related auth statuses
                    if (statusCode == AuthStatus.UNKNOWNHOST.getValue()) {
                        // Unknown host, connect error, JSON error and timeout are each handled the
                        // same way: disconnect, then show their own error string when
                        // reconnecting, or otherwise call reconnect().
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            ToastUtil.showError(AppexMainActivity.this, R.string.error_3018_cannot_resolve);
                        } else {
                            reconnect();
                        }
                    } else if (statusCode == AuthStatus.CONNECTERROR.getValue()) {
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            ToastUtil.showError(AppexMainActivity.this, R.string.error_3020_cannot_connect);
                        } else {
                            reconnect();
                        }
                    } else if (statusCode == AuthStatus.JSONERROR.getValue()) {
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            ToastUtil.showError(AppexMainActivity.this, R.string.error_3008_parse_json);
                        } else {
                            reconnect();
                        }
                    } else if (statusCode == AuthStatus.TIMEOUT.getValue()) {
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (reconnecting) {
                            ToastUtil.showError(AppexMainActivity.this, R.string.error_3001_conn_timeout);
                        } else {
                            reconnect();
                        }
                    } else if (statusCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        // Bad Gateway, try re‐auth
                        String savedCustomerId = AppUtils.getPref("CUSTOMERID", "");
                        String authUrl = AppUtils.getPref("AUTHURL", "");
                        // A 502 is the only failure here that does not request DISCONNECTION. It
                        // retries authentication with the saved customer id and auth URL, passing
                        // this activity again.
                        apiClient.retryAuth(savedCustomerId, authUrl, AppexMainActivity.this);
                    } else {
                        // Other generic failures
                        requestStatus(ConnStatus.DISCONNECTION, false, false);
                        if (result.has401()) {
                            int reason = result.getInvalidReasonCode();
                            if (reason == 1) {
                                showChangePassDlg();
                            } else if (reason == 3) {
                                showForceOfflineDlg();
                            } else if (reason == 5) {
                                showLdapChangeDlg();
                            } else {
                                handleInvalidToken(false);
                            }
                        } else if (reconnecting) {
                            // Server text is preferred when present. Otherwise the generic
                            // unknown-error string is formatted with the status code and an empty
                            // second argument.
                            if (!TextUtils.isEmpty(messageText)) {
                                ToastUtil.showError(AppexMainActivity.this, messageText);
                            } else {
                                String unknownErr = getResources().getString(R.string.error_3007_unknow_error);
                                ToastUtil.showError(AppexMainActivity.this,
                                        String.format(unknownErr, statusCode, ""));
                            }
                        } else {
                            reconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * performClick runs the connect button listener, so this starts a connection only when the
     * button currently shows the Connect text.
     */
    @Override
    public void ensureLoggedIn() {
        // Programmatically click the connect button
        connectButton.performClick();
    }


    /**
     * Update UI components according to the new connection status.
     * This includes changing button text/colors, labels, and timers.
     */
    @Override
    public void updateConnStatusView(ConnStatus newStatus) {
        // Remove any pending cleanup/timeout callbacks if present
        if (connectTimeoutHandler != null) {
            // Every status change cancels the 60 s connect timeout and the 40 s slow-network tip,
            // so they fire only if no other status arrives first.
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            connectTimeoutHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        // Removing statusHandler callbacks also cancels a pending switch to Stop. A disconnect
        // within 3000 ms of CONNECTION therefore leaves the button on Connect.
        if (ConnStatus.DISCONNECTION.equals(newStatus)) {
            // Show “Connect” and reset UI elements
            connStatus = newStatus;
            setConnectButton(R.string.usa_connect, Color.WHITE, R.drawable.selector_btn_green_corner_10);
            connectionTimer.setText(R.string.usa_time_zero);
            connectionTimer.stop();

            downValueText.setText(R.string.usa_zero_k_value);
            downTypeText.setText(R.string.usa_zero_k_type);
            upValueText.setText(R.string.usa_zero_k_value);
            upTypeText.setText(R.string.usa_zero_k_type);
            wifiTrafficText.setText(R.string.zero_m);
            mobileTrafficText.setText(R.string.zero_m);
            rttManager.stop();


            // Cancel animation and delayed posts
            statusHandler.removeCallbacksAndMessages(null);
            connectingAnimHandler.removeCallbacks(connectingDotsTask);
            disconnectingAnimHandler.removeCallbacks(disconnectingDotsTask);

        } else if (ConnStatus.CONNECTING.equals(newStatus)) {
            // Show “Connecting...” with animation
            connStatus = newStatus;
            downValueText.setText(R.string.usa_zero_k_value);
            downTypeText.setText(R.string.usa_zero_k_type);
            upValueText.setText(R.string.usa_zero_k_value);
            upTypeText.setText(R.string.usa_zero_k_type);
            wifiTrafficText.setText(R.string.zero_m);
            mobileTrafficText.setText(R.string.zero_m);

            setConnectButton(R.string.usa_connecting, Color.WHITE, R.drawable.selector_btn_green_corner_10);
            // animFrame starts at 1, so the first animated frame, 300 ms later, shows one dot.
            animFrame = 1;
            connectingAnimHandler.postDelayed(connectingDotsTask, 300);
            disconnectingAnimHandler.removeCallbacks(disconnectingDotsTask);
            connectionTimer.setText(R.string.usa_time_zero);
            connectionTimer.stop();

            // Timeout handler: if connection fails in 60 seconds
            connectTimeoutHandler = new Handler();
            // If no status change clears this handler within 60000 ms, the attempt is reported as
            // timed out and a disconnect is requested.
            connectTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showError(AppexMainActivity.this, R.string.error_3010_conn_timeout_agent);
                    requestStatus(ConnStatus.DISCONNECTION, true, false);
                }
            }, 60000); // 60 seconds

            // uiHandler gives 40 seconds until “network slow” tip
            uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(AppexMainActivity.this, R.string.network_slow);
                }
            }, 40000);

        } else if (ConnStatus.CONNECTION.equals(newStatus)) {
            // Show “Stop” after a short delay and start the timer
            if (!connStatus.equals(newStatus)) {
                // Connection succeeded: clear any toast and reset the retry count
                ToastUtil.dismiss();
                // Resetting to 3 gives the next disconnection request its full set of retries in
                // onSuccess.
                retryCount = 3;
                downValueText.setText(R.string.usa_zero_k_value);
                downTypeText.setText(R.string.usa_zero_k_type);
                upValueText.setText(R.string.usa_zero_k_value);
                upTypeText.setText(R.string.usa_zero_k_type);
                wifiTrafficText.setText(R.string.zero_m);
                mobileTrafficText.setText(R.string.zero_m);
                // connStatus becomes CONNECTION only when this task runs 3000 ms later. Until
                // then, the check above still passes and the button keeps its connecting text and
                // animation.
                statusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setText(R.string.usa_stop);
                        connectButton.setTextColor(Color.BLACK);
                        connectButton.setBackgroundResource(R.drawable.selector_btn_gray_corner_10);

                        connectingAnimHandler.removeCallbacks(connectingDotsTask);
                        downValueText.setText(R.string.usa_zero_value0);
                        upValueText.setText(R.string.usa_zero_value0);

                        // Start the chronometer
                        connectionTimer.setBase(SystemClock.elapsedRealtime());
                        connectionTimer.setVisibility(View.VISIBLE);
                        connectionTimer.start();

                        connStatus = ConnStatus.CONNECTION;
                        // Traffic totals restart from zero for each new connection, at the moment
                        // the Stop state is shown.
                        wifiDownBytes = 0;
                        mobileDownBytes = 0;
                        wifiTrafficText.setText(R.string.mb0);
                        mobileTrafficText.setText(R.string.mb0);
                    }
                }, 3000);

                // When forceUpgrade is set, DISCONNECTION is requested right after the switch to
                // Stop has been queued.
                if (forceUpgrade) {
                    requestStatus(ConnStatus.DISCONNECTION, false, false);
                }
            }

        } else if (ConnStatus.DISCONNECTING.equals(newStatus)) {
            // Show “Disconnecting...” with animation
            if (!ConnStatus.DISCONNECTING.equals(connStatus)) {
                // Repeated DISCONNECTING updates are ignored, so RTT is stopped and the animation
                // posted only once per disconnect.
                connStatus = newStatus;

                // Stop RTT measurement
                rttManager.stop();

                setConnectButton(R.string.usa_disconnecting, Color.BLACK,
                        R.drawable.selector_btn_gray_corner_10);

                connectingAnimHandler.removeCallbacks(connectingDotsTask);
                // The connecting animation is removed before the disconnecting one is posted,
                // since both tasks write the button text and share animFrame.
                disconnectingAnimHandler.postDelayed(disconnectingDotsTask, 300);
            }
        }
    }
}
