package app.core.status;

import android.os.Handler;

import com.dalraria.entity.FilterConfig;

/**
 * Gives agent code the filter config, package name, heartbeat settings and the handler for status
 * messages.
 */
public interface ServiceHost {
    FilterConfig getFilterConfig();
    String getPackageName();
    String getHeartbeatUrl();
    Integer getHeartbeatInterval();
    Handler getHandler();
}
