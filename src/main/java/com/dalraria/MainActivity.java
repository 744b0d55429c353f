/*
 * Runs the main connection screen: it shows connection state, live up and down speed and
 * per-network traffic, and turns server responses into status changes. The server callbacks
 * (onConfigReceived, onFailure, onSuccess and onUserValidated) move their work onto the UI thread
 * with runOnUiThread. MainHandler receives status codes, traffic stats and token or heartbeat
 * notices as Messages. Both paths lead into requestStatus and updateConnStatusView, and they share
 * inherited state such as connStatus, reconnecting, manualDisconnect, commAddresses and
 * filterConfig. In most failure branches, reconnecting decides whether to show an error or call
 * reconnect(). initViews must run before initNavigation, initListeners and updateConnStatusView,
 * because those use the views and the statusHandler it creates.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.DebugConfig;
import app.auth.Logger;
import app.auth.ToastUtil;
import app.callback.ReconnectCallback;
import app.core.otp.RecoveryDialog;

import app.common.AppUtils;

import com.dalraria.entity.FilterConfig;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;
import com.lightwan.R;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseMainActivity
{
    public TextView textDown;
    public TextView textUp;
    public TextView textWifi;
    public TextView textMobile;
    /**
     * Running totals of downloaded bytes, split by the network type active when each FLOWS message
     * arrived. The delayed step that finishes the switch to CONNECTION resets both to 0.
     */
    public double mobileTraffic;
    public double wifiTraffic;
    public TextView connStatusText;
    public CircleView circleView;
    public ImageButton startButton;
    public Chronometer timer;
    public Button stopButton;
	public ImageView flowUpImage;
	public ImageView flowDownImage;
    public CustomStatusView customStatusView;
    public DrawerLayout drawerLayout;
    public ArcImageView arcImageView;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so handleMessage and everything it touches run on that thread.
     */
    public final Handler mainHandler = new MainHandler(this);
    /**
     * A static class holding only a WeakReference, so messages still queued after the activity is
     * gone do not keep it alive; handleMessage simply drops them once the reference is cleared.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<MainActivity> activityRef;
        public MainHandler(MainActivity activity) {            activityRef = new WeakReference<>(activity);        }
        @Override public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            // values below 0x2000 carry a connection status
            if (msg.what < 0x2000) {
                activity.requestStatus(ConnStatus.fromInt(msg.what), true, false);
            } else if (MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.connStatus)) {
                // Bundle.getDouble returns 0.0 for a missing key, so an incomplete stats message
                // shows zero speed rather than failing.
                Double down = msg.getData().getDouble("down");
                Double up = msg.getData().getDouble("up");
                activity.textDown.setText(AppUtils.formatSpeed(down));
                activity.textUp.setText(AppUtils.formatSpeed(up));
                // status 1 raises the all-down warning; a negative value forces a disconnect; any
                // other value (0 or above 1) only clears a warning that was shown earlier.
                // Example: status 1 shows the toast, and a later status 0 logs the restore event
                // and dismisses it.
                long dps = msg.getData().getLong("status");
                if (dps == 1L) {
                    activity.showAllDownWarning = Boolean.TRUE;
                    ToastUtil.showToast(activity, R.string.error_3011_all_connection_down);
                } else if (dps < 0L) {
                    Logger.info(activity.getString(R.string.dp_abnormal, dps));
                    activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
                    activity.showAllDownWarning = Boolean.FALSE;
                } else if (activity.showAllDownWarning) {
                    Logger.event(activity.getString(R.string.network_restore));
                    activity.showAllDownWarning = Boolean.FALSE;
                    ToastUtil.dismiss();
                }
                // Traffic goes to whichever network type is current when the message arrives; if
                // it is neither WIFI nor MOBILE, the bytes are not counted at all.
                NetworkType networkType = DebugConfig.getNetworkType(activity.getApplicationContext());
                if (NetworkType.WIFI.equals(networkType)) {
                    activity.wifiTraffic += msg.getData().getDouble("downByte");
                    activity.textWifi.setText(AppUtils.formatTraffic(activity.wifiTraffic));
                } else if (NetworkType.MOBILE.equals(networkType)) {
					activity.mobileTraffic += msg.getData().getDouble("downByte");
					activity.textMobile.setText(AppUtils.formatTraffic(activity.mobileTraffic));
				}
				// Even while stats keep coming, a lost network connection forces the session down
				// here.
				if(!DebugConfig.networkConnected && activity.connStatus.equals(ConnStatus.CONNECTION)) {
                    activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
                }
            } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                ToastUtil.showToast(activity, R.string.error_3025_all_dns_bad);
            } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                // The token-invalid messages all disconnect without the first flag set, and only
                // then open the matching dialog or token handling.
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.handleInvalidToken(false);
            } else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.showChangePassDlg();
            } else if (MessageValue.INVALID_TOKEN_FORCE_OFFLINE.getValue().equals(msg.what)) {
                activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
                activity.showForceOfflineDlg();
			} else if (MessageValue.INVALID_TOKEN_LDAP_CHANGE.getValue().equals(msg.what)) {
				activity.requestStatus(ConnStatus.DISCONNECTION, false, false);
				activity.showLdapChangeDlg();
			} else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
				// msg.obj is read through toString(), and an empty text selects the "is_empty"
				// variant of the notice.
				if (TextUtils.isEmpty(msg.obj.toString())) {
					ToastUtil.showError(activity, R.string.disconnect_orch_notify_is_empty);
				} else {
					ToastUtil.showError(activity, R.string.disconnect_orch_notify);
				}
                activity.requestStatus(ConnStatus.DISCONNECTION, true, false);
            } else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    ToastUtil.showToast(activity, R.string.reconnect_orch_notify_is_empty);
                } else {
                    ToastUtil.showToast(activity, R.string.reconnect_orch_notify);
                }
                activity.requestStatus(ConnStatus.DISCONNECTION, true, false);

                // After 1 s the handler sets reconnecting and calls prepareVpn. While reconnecting
                // is true, the failure branches in the callbacks below show an error instead of
                // calling reconnect() again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.reconnecting = true;
                        activity.prepareVpn();
                    }
                }, 1000);
            }
        }
    }

	@Override
	public Handler getHandler()
	{
		// Exposes mainHandler so code outside this class can post the status and notice messages
		// handled above.
		return mainHandler;
	}

	/**
	 * Set from the last successful config response in onConfigReceived; null until then, and
	 * returned as-is by getHeartbeatInterval.
	 */
	public Integer heartbeatInterval;
	public String heartbeatUrl;
	/**
	 * Retry budget for failed disconnect requests in onSuccess; updateConnStatusView restores it
	 * to 3 on each switch into CONNECTION.
	 */
	public int disconnectTryTimes = 3;
	public Handler statusHandler;
	/**
	 * Created only in the CONNECTING branch to post the slow-network toast; updateConnStatusView
	 * cancels it and sets it to null on every status change.
	 */
	public Handler slowNetHandler;
	@Override
	public void ensureLoggedIn () {
		// Simulates a tap on the start button, so it goes through the same toggleConnection path
		// as the user.
		startButton.performClick();
	}

	@Override
	public void onSuccess (final ResponseResult result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("doWithDisconnectResult resultDto:" + result);
				int code = result.getCode();
				String errorInfo = result.getContent();
				boolean tokenInvalid = false;
				// 401 reason codes: 1 opens the change-password dialog, 3 the force-offline
				// dialog, 5 the LDAP-change dialog, and any other value goes to
				// handleInvalidToken(false). onFailure and onConfigReceived use the same mapping,
				// so keep all three in step.
				if (result.has401()) {
					updateConnStatusView (ConnStatus.DISCONNECTION);
					tokenInvalid = true;
					int invalidReasonCode = result.getInvalidReasonCode();
					if (invalidReasonCode == 1) {
						// invalid_token_change_password
						showChangePassDlg();
					} else if (invalidReasonCode == 3) {
						// invalid_token_force_offline
						showForceOfflineDlg();
					} else if (invalidReasonCode == 5) {
						showLdapChangeDlg();
					} else {
						// invalid_token
						handleInvalidToken(false);
					}
				}
				if (! tokenInvalid) {
					if (code == 0) {
						updateConnStatusView (ConnStatus.DISCONNECTION);
					} else {
						if(disconnectTryTimes > 0) {
							Logger.debug("main disconnect err: code-" + code + " errorInfo-" + errorInfo + " disconnectTryTimes-" + disconnectTryTimes);
							disconnectTryTimes--;
							requestStatus(ConnStatus.DISCONNECTION, true, disconnectTryTimes == 0);
						} else {
							updateConnStatusView(ConnStatus.DISCONNECTION);
						}
					}
					// A pending sign-out takes effect once the session is disconnected.
					if (signOutPending && connStatus == ConnStatus.DISCONNECTION) {
						logout(false);
						AppUtils.setLoggedOut(false);
					}
				}
			}
		});
    }
    @Override
    public void onFailure (final ResponseResult result, final String filterVersion, final String rawJson) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(manualDisconnect) return;
				Logger.debug("doWithFilterResult resultDto:" + result);
				int code = result.getCode ();
				String errorInfo = result.getContent ();
				if (code == 0) {
					// On a successful parse, the version, the MD5 of the received content and the
					// raw JSON are saved. onConfigReceived later compares the MD5 of
					// filterConfig.getRawJson() against MD5SALT, so a reload is skipped only if
					// getRawJson returns the same text that was received.
					if (filterConfig.parseJsonToObj(errorInfo)) {
						AppUtils.putPref("FILTERVERSION", filterVersion);
						String md5 = AppUtils.md5(errorInfo);
						AppUtils.putPref("MD5SALT", md5);
						saveFilterConfig(filterConfig.getRawJson());
						rttManager.start();
					} else {
						// A body that is not a valid filter is treated as a failed connection.
						requestStatus(ConnStatus.DISCONNECTION, false, false);
						if (reconnecting) {
							String err = getResources().getString(R.string.unrecog_response);
							String wrongFilterMsg = getResources().getString(R.string.error_3003_wrong_filter, err);
							ToastUtil.showError(MainActivity.this, wrongFilterMsg);
						} else {
							reconnect();
						}
					}
                } else if (result.has401 ()) {
                    int invalidReasonCode = result.getInvalidReasonCode();
                    if (invalidReasonCode == 1) {
                        // invalid_token_change_password
                        showChangePassDlg ();
                    } else if (invalidReasonCode == 3) {
                        // invalid_token_force_offline
                        showForceOfflineDlg ();
                    } else if (invalidReasonCode == 5) {
                        showLdapChangeDlg();
                    } else {
                        // invalid_token
                        handleInvalidToken(false);
                    }
                } else {
                    requestStatus(ConnStatus.DISCONNECTION, false, false);
                    if (reconnecting) {
                        // The code goes into the error_3003 message in place of the parse-error
                        // text used above.
                        String codeStr = String.format ("%d", code);
                        String wrongFilterMsg = getResources().getString(R.string.error_3003_wrong_filter, codeStr);
                        ToastUtil.showError(MainActivity.this, wrongFilterMsg);
                    } else {
                        reconnect ();
                    }
                }
            }
        });
    }
    @Override
	public void onConfigReceived(final ResponseResult result, final Integer customerId, final String commaddr, final Integer cpeId,
			final Integer orchid, final String filterVerUrl, final String heartbeatAddress, final Integer heartbeatTimeout,
			final String backupOrchName, final Integer backupOrchPort, final String msgChannel, final JSONArray backupCommaddrs, final JSONArray extraCommaddrs,
			final boolean clientRolloveredOrchAddress)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("doWithConnResult resultDto:" + result);
				int code = result.getCode();
				String errorInfo = result.getContent();
				if (code == 0) {
					if(manualDisconnect) return;
					Logger.event(getString(R.string.connect_event));
					// Third-party users are logged under THIRD_PARTY_USER, all others under
					// USERNAME.
					String username = AppUtils.isThirdPartyUser() ? AppUtils.getPref("THIRD_PARTY_USER", "") :
							AppUtils.getPref("USERNAME", "");
					String savedCustomerId = AppUtils.getPref("CUSTOMERID", "");
					String customerIdStr = AppUtils.getPref("CUSTOMERIDSTR", "");
					// When the display string differs from the saved id, both are logged. Example:
					// "shop" and "42" become "shop(42)".
					if(!customerIdStr.equals(savedCustomerId)){
						customerIdStr = customerIdStr + '(' + savedCustomerId + ')';
					}
					Logger.info(MainActivity.this.getString(R.string.conn_info, username, customerIdStr, msgChannel.toUpperCase()));
					// Any of the four required ids missing is reported as a JSON parse error
					// (error_3008).
					if ((customerId == null || commaddr == null || cpeId == null || orchid == null)) {
						requestStatus(ConnStatus.DISCONNECTION, false, false);
						if (reconnecting) {
							ToastUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
						} else {
							reconnect ();
						}
					} else {
						heartbeatInterval = heartbeatTimeout;
						heartbeatUrl = heartbeatAddress;
						AppUtils.putPref("CPEID", "" + cpeId);
						FileWriter fw;
						try {
							// FileWriter without append truncates the file, so each config
							// response replaces it completely with key=value lines. Example:
							// "orchid=7", "cpeid=12", "customerid=42", "commaddr=...", then one
							// "bakcommaddr=..." per backup address.
							fw = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
							String newLine = System.getProperty("line.separator");
							fw.write("orchid=" + orchid.toString() + newLine);
							fw.write("cpeid=" + cpeId.toString() + newLine);
							fw.write("customerid=" + customerId.toString() + newLine);
							// commAddresses is rebuilt from scratch here, so it holds only the
							// primary, backup and extra addresses of this response.
							commAddresses.clear();
							fw.write("commaddr=" + commaddr + newLine);
							commAddresses.add(AppUtils.parseAddress(commaddr));
							if (null != backupCommaddrs && backupCommaddrs.length() > 0)
							{
								for (int i = 0; i < backupCommaddrs.length(); i++)
                                {
                                    // JSONArray.get throws JSONException for a bad index; it and
                                    // write errors are caught below and end in a disconnect.
                                    String commaddr = backupCommaddrs.get(i).toString();
                                    fw.write("bakcommaddr=" + commaddr + newLine);
                                    commAddresses.add (AppUtils.parseAddress (commaddr));
                                }
							}
							// Extra addresses are added to commAddresses only; they are not written
							// to the config file.
							if (extraCommaddrs != null && extraCommaddrs.length() > 0) {
								for (int i = 0; i < extraCommaddrs.length(); i++) {
									commAddresses.add (AppUtils.parseAddress (extraCommaddrs.get(i).toString ()));
								}
							}
							fw.flush();
							fw.close();
							Logger.info(MainActivity.this.getString(R.string.check_filter));
							// A download is skipped only if the current MD5 is non-empty and equal
							// to the saved one, and the version key is non-empty and equal to the
							// saved FILTERVERSION. Otherwise loadFilter is called with this
							// activity as its callback.
							String currentMd5 = AppUtils.md5(filterConfig.getRawJson());
							String savedmd5 = AppUtils.getPref("MD5SALT", "");
							String filterVersionKey;
							// Both backup values must be present to build the key. Example:
							// "orch-b" and 9000 give "/orch-b/9000"; otherwise the key is derived
							// from filterVerUrl.
							if (backupOrchName != null && backupOrchPort != null) {
								filterVersionKey = "/" + backupOrchName + "/" + backupOrchPort;
							} else {
								filterVersionKey = extractDomainPath(filterVerUrl);
							}
							String savedFilterVersion = AppUtils.getPref("FILTERVERSION", "");
							if (!currentMd5.isEmpty() && currentMd5.equals(savedmd5) && null != filterVersionKey && !filterVersionKey.isEmpty() && filterVersionKey.equals(savedFilterVersion)) {
								Logger.info(MainActivity.this.getString(R.string.filter_no_change));
								if(manualDisconnect) return;
								rttManager.start();
							} else {
								Logger.info(MainActivity.this.getString(R.string.loading_filter));
								apiClient.loadFilter(filterVersionKey, filterVerUrl, MainActivity.this);
							}
						} catch (IOException | JSONException | ClassCastException e) {
							requestStatus(ConnStatus.DISCONNECTION, false, false);
							if (reconnecting) {
								Logger.error(e.getMessage());
								Logger.error(String.valueOf(backupCommaddrs));
								ToastUtil.showError(MainActivity.this, R.string.write_config);
							} else {
								reconnect();
							}
						}
					}
				} else if (code == AuthStatus.UNKNOWNHOST.getValue ()) {
					// The next four branches share one pattern: disconnect, then show a
					// code-specific error if already reconnecting, else call reconnect().
					requestStatus(ConnStatus.DISCONNECTION, false, false);
					if (reconnecting) {
						ToastUtil.showError(MainActivity.this, R.string.error_3018_cannot_resolve);
					} else {
						reconnect ();
					}
				} else if(code == AuthStatus.CONNECTERROR.getValue ()) {
					requestStatus(ConnStatus.DISCONNECTION, false, false);
					if (reconnecting) {
						ToastUtil.showError(MainActivity.this, R.string.error_3020_cannot_connect);
					} else {
						reconnect ();
					}
				} else if (code == AuthStatus.JSONERROR.getValue ()) {
					requestStatus(ConnStatus.DISCONNECTION, false, false);
					if (reconnecting) {
						ToastUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
					} else {
						reconnect ();
					}
				} else if (code == AuthStatus.TIMEOUT.getValue ()) {
					requestStatus(ConnStatus.DISCONNECTION, false, false);
					if (reconnecting) {
						ToastUtil.showError(MainActivity.this, R.string.error_3001_conn_timeout);
					} else {
						reconnect ();
					}
				} else if (code == 502) {
					// A 502 does not change the status; authentication is retried with the saved
					// customer id and auth URL, and its outcome comes back through this activity's
					// callbacks.
					String authurl = AppUtils.getPref("AUTHURL", "");
					String customerid = AppUtils.getPref("CUSTOMERID", "");
					apiClient.retryAuth(customerid, authurl, MainActivity.this);
				} else {
					// Unrecognised codes always disconnect first; a 401 then follows the shared
					// reason-code mapping.
					requestStatus(ConnStatus.DISCONNECTION, false, false);
					if (result.has401()) {
						int invalidReasonCode = result.getInvalidReasonCode();
						if (invalidReasonCode == 1) {
							// invalid_token_change_password
							showChangePassDlg();
						} else if (invalidReasonCode == 3) {
							// invalid_token_force_offline
							showForceOfflineDlg();
						} else if (invalidReasonCode == 5) {
							showLdapChangeDlg();
						} else {
							// invalid_token
							handleInvalidToken(false);
						}
					} else {
						if (reconnecting) {
							// The server's own text is preferred. Without it, error_3007 is
							// formatted with the code and an empty second argument.
							if(!TextUtils.isEmpty(errorInfo)){
								ToastUtil.showError(MainActivity.this, errorInfo);
							} else {
								String err = getResources().getString(R.string.error_3007_unknow_error);
								err = String.format(err, code, "");
								ToastUtil.showError(MainActivity.this, err);
							}
						} else {
							reconnect();
						}
					}
				}
			}
		});
    }

    @Override
    public String getHeartbeatUrl ()
    {
        return heartbeatUrl;
    }

    @Override
    public Integer getHeartbeatInterval ()
    {
        return heartbeatInterval;
    }

	@Override
	public FilterConfig getFilterConfig()
	{
		return filterConfig;
	}
    @Override
    public void logout (boolean invalidToken) {
		Intent intent = new Intent ();
		intent.setClass (getApplicationContext (), LoginActivity.class);
		if (invalidToken) {
			intent.putExtra ("InvalidToken", "1");
		}
		intent.putExtra ("NeedSignOut", true);
		startActivity (intent);
		finish ();
    }

    @Override
    public int getLayoutId ()
    {
        return R.layout.activity_main;
    }

    @Override
    public void initViews () {
        startButton = findViewById(R.id.btnCtl);
        circleView = findViewById(R.id.circle);
        connStatusText = findViewById(R.id.connstat);
        textDown = findViewById(R.id.textdown);
        textUp = findViewById(R.id.textup);
        textWifi = findViewById(R.id.text_wifi);
        textMobile = findViewById(R.id.text_mobile);
        timer = findViewById(R.id.timer);
		flowDownImage = findViewById(R.id.image_flow_down);
		flowUpImage = findViewById(R.id.image_flow_up);
        stopButton = findViewById(R.id.btnstop);
        customStatusView = findViewById(R.id.custom_status_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        // navigationView is an inherited field; initNavigation and refreshState rely on it being
        // assigned here.
        navigationView = findViewById(R.id.nav_view);
        // statusHandler runs the delayed success animation step and is cleared on disconnect.
        statusHandler = new Handler();
		arcImageView = findViewById(R.id.imgreen);
    }

    @Override
    public void initServices() {
		// The menu button toggles the start-side drawer open or closed, based on its current
		// state.
		ImageButton imageButton = findViewById(R.id.btn_menu);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!drawerLayout.isDrawerOpen(GravityCompat.START)){
					drawerLayout.openDrawer(GravityCompat.START);
				} else {
					drawerLayout.closeDrawer(GravityCompat.START);
				}
			}
		});
    }
    @Override
    public void initNavigation() {
		DisplayMetrics wh = getResources().getDisplayMetrics ();

		ImageView image_wifi = findViewById(R.id.image_wifi);
		ImageView image_4g = findViewById(R.id.image_4g);

		ConstraintLayout.LayoutParams layoutParams_t1 = (ConstraintLayout.LayoutParams) image_wifi.getLayoutParams();
		// A floor of 40 px keeps the margin usable on short screens; 480 px tall would give 40
		// either way.
		int bottomMargin = Math.max(wh.heightPixels/12,40);
		layoutParams_t1.setMargins(layoutParams_t1.leftMargin, layoutParams_t1.topMargin, layoutParams_t1.rightMargin, bottomMargin);
		layoutParams_t1.height = layoutParams_t1.width = Math.min(wh.widthPixels/12, wh.heightPixels/12);
		image_wifi.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_t2 = (ConstraintLayout.LayoutParams) textWifi.getLayoutParams();
		layoutParams_t2.setMargins(layoutParams_t2.leftMargin, layoutParams_t2.topMargin, layoutParams_t2.rightMargin, bottomMargin/2);
		textWifi.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_t3 = (ConstraintLayout.LayoutParams) image_4g.getLayoutParams();
		layoutParams_t3.setMargins(layoutParams_t3.leftMargin, layoutParams_t3.topMargin, layoutParams_t3.rightMargin, bottomMargin);
		layoutParams_t3.height = layoutParams_t3.width = Math.min(wh.widthPixels/12, wh.heightPixels/12);
		image_4g.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_t4 = (ConstraintLayout.LayoutParams) textMobile.getLayoutParams();
		layoutParams_t4.setMargins(layoutParams_t4.leftMargin, layoutParams_t4.topMargin, layoutParams_t4.rightMargin, bottomMargin/2);
		textMobile.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_t5 = (ConstraintLayout.LayoutParams) textDown.getLayoutParams();
		layoutParams_t5.setMargins(layoutParams_t5.leftMargin, layoutParams_t5.topMargin, layoutParams_t5.rightMargin, wh.heightPixels/24);
		textDown.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_t6 = (ConstraintLayout.LayoutParams) textUp.getLayoutParams();
		layoutParams_t6.setMargins(layoutParams_t6.leftMargin, wh.heightPixels/24, layoutParams_t6.rightMargin, layoutParams_t6.bottomMargin);
		textUp.requestLayout();

		int imgheight = bottomMargin * 2 / 3;
		ConstraintLayout.LayoutParams layoutParams_i1 = (ConstraintLayout.LayoutParams) flowDownImage.getLayoutParams();
		layoutParams_i1.height = imgheight;
		// Keeps a 76:58 width-to-height ratio for the flow images.
		layoutParams_i1.width = imgheight * 76 / 58;
		flowDownImage.requestLayout();

		ConstraintLayout.LayoutParams layoutParams_i2 = (ConstraintLayout.LayoutParams) flowUpImage.getLayoutParams();
		layoutParams_i2.height = imgheight;
		layoutParams_i2.width = imgheight * 76 / 58;
		flowUpImage.requestLayout();

		ImageView arrowimage = findViewById(R.id.imagedown);
		ConstraintLayout.LayoutParams layoutParams_i3 = (ConstraintLayout.LayoutParams) arrowimage.getLayoutParams();
		layoutParams_i3.height = imgheight/2;
		layoutParams_i3.width = imgheight/2;
		arrowimage.requestLayout();

		arrowimage = findViewById(R.id.imageup);
		ConstraintLayout.LayoutParams layoutParams_i4 = (ConstraintLayout.LayoutParams) arrowimage.getLayoutParams();
		layoutParams_i4.height = imgheight/2;
		layoutParams_i4.width = imgheight/2;
		arrowimage.requestLayout();

		int radius = Math.min(wh.widthPixels/6, wh.heightPixels/6);
		customStatusView.setProgressRadius(radius);
		circleView.setProgressRadius(radius);
		ConstraintLayout.LayoutParams layoutParams_c1 = (ConstraintLayout.LayoutParams) customStatusView.getLayoutParams();
		layoutParams_c1.width = layoutParams_c1.height = radius * 2 + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, wh);
		customStatusView.requestLayout();
		ConstraintLayout.LayoutParams layoutParams_c2 = (ConstraintLayout.LayoutParams) circleView.getLayoutParams();
		layoutParams_c2.width = layoutParams_c2.height = radius * 2 + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, wh);
		circleView.requestLayout();
		ConstraintLayout.LayoutParams layoutParams_c3 = (ConstraintLayout.LayoutParams) startButton.getLayoutParams();
		layoutParams_c3.width = layoutParams_c3.height = radius * 2 / 3;
		startButton.requestLayout();

		// On screens 480 px tall or less, the text is shrunk by 2 or 4 px and the navigation
		// header is removed to save height.
		if(wh.heightPixels <= 480) {
			textWifi.setTextSize(TypedValue.COMPLEX_UNIT_PX, textWifi.getTextSize() - 2);
			textMobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMobile.getTextSize() - 2);
			textDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDown.getTextSize() - 4);
			textUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textUp.getTextSize() - 4);
			View headView = navigationView.getHeaderView(0);
			navigationView.removeHeaderView(headView);
			navigationView.requestLayout();
		}
    }

    @Override
    public void initListeners ()
    {
        navigationView.setNavigationItemSelectedListener(this);
		customStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Tapping the loading view offers a manual disconnect only while connecting; the
				// stop button below does the same only while connected, passing false instead of
				// true.
				if (connStatus == ConnStatus.CONNECTING) {
					showManualDisconnectDialog(true);
				}
			}
		});
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection ();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				if(connStatus == ConnStatus.CONNECTION) {
					showManualDisconnectDialog(false);
				}
            }
        });

        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer ch) {
                // Formats the elapsed time as HH:MM:SS from the base set when the connection
                // finished. Example: 3,725,000 ms gives h=1, rh=125,000, m=2, rm=5,000, s=5, so
                // "01:02:05".
                long time =  SystemClock.elapsedRealtime() - ch.getBase();
                int h = (int) (time / 1000 / 60 / 60);
                int rh = (int) (time - h * 1000 * 60 *  60);
                int m = (int) (rh / 1000 / 60);
                int rm = (int) (rh - m * 1000 * 60);
                int s = (int) (rm / 1000);
                ch.setText((h < 10 ? "0" + h : h) + ":" +
						(m < 10 ? "0" + m : m) + ":" +
						(s < 10 ? "0" + s : s));
            }
        });
    }

    @Override
    public void refreshState() {
        // Picks the drawer menu from the flag that onUserValidated stores, so the new-version menu
        // survives a restart.
        if("1".equals(AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.nav_setting) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), SettingTotalActivity.class);
			startActivity(intent);
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (id == R.id.nav_log) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LogActivity.class);
			startActivity(intent);
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (id == R.id.nav_signout) {
			showDisconnectDialog();
		} else if (id == R.id.nav_about) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			drawerLayout.closeDrawer(GravityCompat.START);
		}
        return true;
	}

	@Override
	public void onUserValidated(int code, String customerId, String authUrl, boolean forceUpgradeFlag,
			final String downloadUrl, final String version, String releaseNote, boolean valid, ValidateUserParam req) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean showYellowDot = false;
				final boolean popupDlg;
				// A missing flag in the returned map counts as false.
				HashMap<String, Boolean> results = RecoveryDialog.getStatusFlags(version, forceUpgradeFlag);

				if(results.containsKey("ShowYellowDot")) {
					showYellowDot = results.get("ShowYellowDot");
				}
				if(results.containsKey("PopupDlg")) {
					popupDlg = results.get("PopupDlg");
				} else {
					popupDlg = false;
				}

				if(showYellowDot) {
					AppUtils.putPref ("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
					navigationView.getMenu().clear();
					navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);

					if(popupDlg) {
						// Any upgrade dialog still showing is dismissed before a new one is made,
						// so at most one is kept in forceDialog.
						forceUpgradeExit(forceUpgradeFlag);
						if (forceDialog != null && forceDialog.isShowing()) {
							forceDialog.dismiss();
						}
						forceDialog = AppUtils.createUpgradeDialog(MainActivity.this, false, forceUpgradeFlag,
								downloadUrl, version, releaseNote, new ReconnectCallback()
						{
							@Override
							public void onReconnect () {
								// Choosing reconnect in the upgrade dialog disconnects and then
								// runs the invalid-token handling with true.
								requestStatus(ConnStatus.DISCONNECTION, false, false);
								handleInvalidToken(true);
							}
						});

						// Showing is skipped while finishing, and BadTokenException is only
						// logged, because the window may already be gone when this runnable runs.
						if (!isFinishing ()) {
							try {
								forceDialog.show ();
							} catch (WindowManager.BadTokenException e) {
								Logger.error (MainActivity.this.getString (R.string.auto_upgrade, e.getMessage ()));
							}
						}
					}

				} else {
					AppUtils.putPref ("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
					navigationView.getMenu().clear();
					navigationView.inflateMenu(R.menu.menu_main_drawer);
				}

			}
		});
	}

    @Override
	public void updateConnStatusView(ConnStatus status)
	{
		// Any pending connect-timeout and slow-network runnables are cancelled first, so they can
		// only fire for the CONNECTING state that posted them.
		if(null != connectTimeoutHandler) {
			connectTimeoutHandler.removeCallbacksAndMessages(null);
			connectTimeoutHandler = null;
		}
		if(null != slowNetHandler) {
			slowNetHandler.removeCallbacksAndMessages(null);
			slowNetHandler = null;
		}
		textDown.setVisibility(View.VISIBLE);
		textUp.setVisibility(View.VISIBLE);
		flowDownImage.setVisibility(View.VISIBLE);
		flowUpImage.setVisibility(View.VISIBLE);
		ImageView imageView = findViewById (R.id.imagedown);
		imageView.setVisibility(View.VISIBLE);
		imageView = findViewById (R.id.imageup);
		imageView.setVisibility(View.VISIBLE);
		imageView = findViewById (R.id.greyline);
		imageView.setVisibility(View.VISIBLE);
		TextView text = findViewById(R.id.run_mode);
		text.setVisibility(View.INVISIBLE);
		imageView = findViewById (R.id.image_wifi);
		ImageView mobileImage = findViewById (R.id.image_4g);
		imageView.setVisibility(View.VISIBLE);
		mobileImage.setVisibility(View.VISIBLE);
		textWifi.setVisibility(View.VISIBLE);
		textMobile.setVisibility(View.VISIBLE);
		// In the DISCONNECTION, CONNECTING and DISCONNECTING branches, connStatus is set at once.
		// CONNECTION is set only by the delayed step 3 s later.
		if (ConnStatus.DISCONNECTION.equals (status)) {
			connStatus = status;
			startButton.setVisibility(View.VISIBLE);
			connStatusText.setText(R.string.click_conn);
			circleView.setVisibility(View.VISIBLE);
			timer.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			textDown.setText (R.string.zero_k);
			textUp.setText (R.string.zero_k);
			textWifi.setText (R.string.zero_m);
			textMobile.setText (R.string.zero_m);
			flowDownImage.setImageAlpha(45);
			flowUpImage.setImageAlpha(45);
			timer.stop ();
			customStatusView.setVisibility(View.INVISIBLE);
			// rttManager stops and statusHandler is cleared so a pending success step cannot show
			// the timer and stop button after the disconnect.
			rttManager.stop();
			arcImageView.setEnableAnimator(false);
			statusHandler.removeCallbacksAndMessages(null);
		} else if (ConnStatus.CONNECTING.equals (status)) {
			connStatus = status;
			startButton.setVisibility(View.INVISIBLE);
			connStatusText.setText(R.string.connecting);
			circleView.setVisibility(View.INVISIBLE);
			timer.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			textDown.setText (R.string.zero_k);
			textUp.setText (R.string.zero_k);
			textWifi.setText (R.string.zero_m);
			textMobile.setText (R.string.zero_m);
			flowDownImage.setImageAlpha(45);
			flowUpImage.setImageAlpha(45);
			customStatusView.setVisibility(View.VISIBLE);
			customStatusView.startLoading();
			timer.stop ();
			// After 60 s still connecting, the attempt fails with an agent timeout; the
			// slow-network notice at 40 s only warns. Any status change before then cancels both.
			connectTimeoutHandler = new Handler();
			connectTimeoutHandler.postDelayed(new Runnable()
			{
				@Override
				public void run ()
				{
					ToastUtil.showError (MainActivity.this, R.string.error_3010_conn_timeout_agent);
					requestStatus(ConnStatus.DISCONNECTION, true, false);
				}
			}, 60 * 1000);
			slowNetHandler = new Handler();
			slowNetHandler.postDelayed(new Runnable(){
				@Override
				public void run ()
				{
					ToastUtil.showToast (MainActivity.this, R.string.network_slow);
				}
			}, 40 * 1000);
		} else if (ConnStatus.CONNECTION.equals (status) && !connStatus.equals(status)) {
			ToastUtil.dismiss ();
			startButton.setVisibility(View.INVISIBLE);
			connStatusText.setText(R.string.connected);
			circleView.setVisibility(View.VISIBLE);
			textDown.setText (R.string.zero_k);
			textUp.setText (R.string.zero_k);
			textWifi.setText (R.string.zero_m);
			textMobile.setText (R.string.zero_m);
			disconnectTryTimes = 3;
			customStatusView.loadSuccess();
			statusHandler.postDelayed(new Runnable()
			{
				@Override
				public void run ()
				{
					customStatusView.setVisibility(View.INVISIBLE);
					timer.setBase(SystemClock.elapsedRealtime ());
					timer.setVisibility(View.VISIBLE);
					timer.start ();
					stopButton.setVisibility(View.VISIBLE);
					flowDownImage.setImageAlpha(255);
					flowUpImage.setImageAlpha(255);
					connStatus = ConnStatus.CONNECTION;
					wifiTraffic = 0;
					mobileTraffic = 0;
					textDown.setText(R.string.kbps0);
					textUp.setText(R.string.kbps0);
					textWifi.setText(R.string.mb0);
					textMobile.setText(R.string.mb0);
				}
			}, 3000);
			// If forceUpgrade is set, the session is taken down immediately after it comes up.
			if (forceUpgrade) {
				requestStatus(ConnStatus.DISCONNECTION, false, false);
			}
		} else if(ConnStatus.DISCONNECTING.equals(status)) {
			connStatus = status;
			rttManager.stop();
			startButton.setVisibility(View.INVISIBLE);
			customStatusView.setVisibility(View.VISIBLE);
			customStatusView.startLoading();
			timer.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			connStatusText.setText(R.string.disconnecting);
			circleView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first. Otherwise the first press only warns and sets
		// exitPending; a press while exitPending is set disconnects and leaves.
		if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			if (!exitPending)
			{
				ToastUtil.showToast (this, R.string.show_exit);
				exitPending = true;
			} else {
				requestStatus(ConnStatus.DISCONNECTION, true, false);
				super.onBackPressed();
			}
		}
	}
}
