package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.List;

/**
 * The DNS servers of the active network.
 */
public final class DnsServers {
    private DnsServers() {
    }

    /**
     * Host addresses of the active network's DNS servers, in the order LinkProperties lists them.
     * The array is empty when there is no ConnectivityManager or no link properties.
     */
    public static String[] getDnsServers(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (lp == null) {
            return new String[0];
        }
        List<InetAddress> servers = lp.getDnsServers();
        String[] result = new String[servers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = servers.get(i).getHostAddress();
        }
        return result;
    }
}
