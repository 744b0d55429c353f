package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalraria.BuildConfig;
import com.dalraria.enums.NetworkType;

/**
 * Run-time switches and network state shared across the app.
 */
public final class DebugConfig {
    public static boolean debug = BuildConfig.DEBUG;
    /** False while the device has no network. */
    public static volatile boolean networkConnected = true;
    /** True while the VPN tunnel is up. */
    public static volatile boolean vpnActive = false;

    private DebugConfig() {
    }

    /**
     * Anything but an active Wi-Fi network counts as MOBILE, even when there is no network at all
     * or no ConnectivityManager.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        return NetworkType.MOBILE;
    }
}
