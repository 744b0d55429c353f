/*
 * Receives a configuration in one call: the result, ids, addresses, filter and heartbeat settings,
 * backup orch name and port, message channel, address arrays and a rollover flag.
 */
package app.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

public interface ConfigCallback {
    void onConfigReceived(
            ResponseResult responseResult,
            Integer customerId,
            String commaddr,
            Integer cpeId,
            Integer orchId,
            String filterVerUrl,
            String heartbeatUrl,
            Integer heartbeatInterval,
            String backupOrchName,
            Integer backupOrchPort,
            String msgChannel,
            JSONArray backupCommaddrs,
            JSONArray extraCommaddrs,
            boolean rollover
    );
}
