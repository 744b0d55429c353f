package app.agent;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.auth.DebugConfig;
import app.auth.Logger;
import app.common.AppUtils;
import app.core.status.ServiceHost;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The app's end of the management socket (files/mgmtsocket): dp connects to it once and both sides
 * exchange text lines ending in '\n' (UTF-8, fields separated by one space).
 *
 * dp -> app
 *   STATUS <n>             ConnStatus int (0 DISCONNECTION, 1 CONNECTING, 2 CONNECTION,
 *                          3 DISCONNECTING); dp sends STATUS 2 once its tunnel is up.
 *   FLOWS <down> <up> <status> <downByte>
 *                          down/up: bytes per second (double); status (long): 0 ok,
 *                          1 all links down, <0 dp abnormal; downByte: bytes received since the
 *                          last FLOWS (double).
 *   TUN <addr> <dns>[,<dns>...]
 *                          dp asks for the tunnel with its address (IPv4) and DNS servers (not
 *                          loopback). Apps and routes come from the filter configuration
 *                          (JSON "inclusive": bool, "apps": [package...], "routes": ["ip" or
 *                          "ip/n"...]; no routes = default route). The app answers "TUN OK" and
 *                          passes the tun fd with that line (SCM_RIGHTS), or "TUN FAIL"
 *                          (then dp exits or sends STATUS 0).
 *   HEARTBEAT              start the heartbeat thread (once).
 *   LOG <text>             a line for the app's log.
 * app -> dp
 *   NETCHANGE              the device's connectivity changed.
 *   QUIT                   the session is being torn down: dp exits.
 * Unknown lines are logged and ignored.
 */
public class TimerConfig implements Runnable {
    /**
     * Set on every line from dp. Lets other code tell how long the engine has been silent.
     */
    public static long lastActiveTime;
    /**
     * Set on each FLOWS line and reset to 0 when a session starts, so a value from the previous
     * session never counts.
     */
    public static long lastFlowTime;

    public final RttService service;
    public final ServiceHost host;
    public final Context context;
    /**
     * Cleared from other threads. When it is false, a closed or failing connection is taken as an
     * expected teardown and no DISCONNECTION is reported.
     */
    public volatile boolean running;
    public LocalSocket localSocket;
    public LocalServerSocket serverSocket;
    // dp's connection and the tunnel handed to it
    public LocalSocket client;
    public ParcelFileDescriptor tun;

    public TimerConfig(RttService srv, ServiceHost srvHost) {
        service = srv;
        host = srvHost;
        context = srv;
    }

    @Override
    public void run() {
        lastFlowTime = 0;
        try {
            // Blocks until dp connects. Only one connection is ever accepted per run.
            LocalSocket socket = serverSocket.accept();
            // send(), quit() and openTunnel() use client from other threads, so it is only
            // published under this lock.
            synchronized (this) {
                client = socket;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Checked before each read. Clearing running alone does not wake a blocked readLine;
            // closing the client does.
            while (running && (line = reader.readLine()) != null) {
                lastActiveTime = System.currentTimeMillis();
                // trim drops a trailing '\r' and stray spaces, so the command matches exactly.
                handleLine(line.trim());
            }
            // dp closed the connection while the session still runs: the engine is gone
            if (running) {
                service.sendStatus(ConnStatus.DISCONNECTION);
            }
        } catch (IOException e) {
            // A read failure after the session stopped is expected, because quit() closed the
            // socket. Only a failure while running is reported.
            if (running) {
                Logger.error("mgmtsocket: " + e.getMessage());
                service.sendStatus(ConnStatus.DISCONNECTION);
            }
        } finally {
            // Closes the tunnel and the connection under the lock, so the tunnel never outlives
            // dp's connection.
            synchronized (this) {
                closeQuietly();
            }
        }
    }

    public void handleLine(String line) {
        // Fields are split on single spaces, so two spaces produce an empty field. An empty line
        // gives args[0] "" and is logged as unknown.
        String[] args = line.split(" ");
        try {
            if ("STATUS".equals(args[0])) {
                ConnStatus status = ConnStatus.fromInt(Integer.parseInt(args[1]));
                // The connect time is stored only when dp reports the tunnel is up (STATUS 2).
                if (ConnStatus.CONNECTION.equals(status)) {
                    AppUtils.putPref("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
                }
                service.sendStatus(status);
            } else if ("FLOWS".equals(args[0])) {
                // Stamped before parsing, so even a malformed FLOWS line counts as flow activity.
                lastFlowTime = System.currentTimeMillis();
                Bundle data = new Bundle();
                data.putDouble("down", Double.parseDouble(args[1]));
                data.putDouble("up", Double.parseDouble(args[2]));
                data.putLong("status", Long.parseLong(args[3]));
                data.putDouble("downByte", Double.parseDouble(args[4]));
                // With no handler, for example when no screen is attached, the sample is dropped.
                Handler handler = host.getHandler();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = MessageValue.FLOWS.getValue();
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            } else if ("TUN".equals(args[0])) {
                // The DNS servers are comma-separated; one server gives a one-element list. A TUN
                // line missing either field is logged as bad and gets no answer.
                openTunnel(args[1], Arrays.asList(args[2].split(",")));
            } else if ("HEARTBEAT".equals(args[0])) {
                Thread heartbeat = service.heartbeatThread;
                // A thread can be started only once, so any HEARTBEAT after the first is ignored.
                if (heartbeat != null && heartbeat.getState() == Thread.State.NEW) {
                    heartbeat.start();
                }
            } else if ("LOG".equals(args[0])) {
                // Drops the "LOG" word and the space after it, e.g. "LOG link up" logs "link up".
                Logger.info(line.substring(3).trim());
            } else {
                Logger.warn("mgmtsocket: unknown line " + line);
            }
        } catch (RuntimeException e) {
            Logger.error("mgmtsocket: bad line " + line + " " + e);
        }
    }

    /**
     * Builds the tunnel from dp's address and DNS servers plus the filter's apps and routes, and
     * hands its descriptor to dp.
     */
    public void openTunnel(String addr, List<String> dnsList) {
        // Defaults when there is no filter or it cannot be parsed: exclusive mode, no apps, no
        // routes (default route).
        boolean inclusive = false;
        List<String> apps = new ArrayList<>();
        List<String> routes = new ArrayList<>();
        String raw = host.getFilterConfig().getRawJson();
        if (!TextUtils.isEmpty(raw)) {
            try {
                JSONObject filter = new JSONObject(raw);
                inclusive = filter.optBoolean("inclusive", false);
                addAll(apps, filter.optJSONArray("apps"));
                addAll(routes, filter.optJSONArray("routes"));
            } catch (JSONException e) {
                Logger.error("filter: " + e.getMessage());
            }
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = service.openTunnel(apps, inclusive, dnsList, 32, routes, addr);
        } catch (RuntimeException e) {
            // e.g. the builder refuses an address
            Logger.error("tun: " + e);
        }
        // The lock is held from the check through the send, so the descriptor rides on exactly the
        // "TUN OK" line and no other send can interleave.
        synchronized (this) {
            // If the session was torn down while the tunnel was being built, the new descriptor is
            // closed rather than kept.
            if (pfd == null || !running) {
                closeTun(pfd);
                send("TUN FAIL");
                return;
            }
            // A repeated TUN replaces the earlier tunnel and closes the old descriptor.
            closeTun(tun);
            tun = pfd;
            DebugConfig.vpnActive = true;
            try {
                // The descriptor travels with the next write on this socket (SCM_RIGHTS), which is
                // the "TUN OK" line.
                client.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
                send("TUN OK");
            } finally {
                // Cleared even if the send fails, so later lines never carry the descriptor again.
                client.setFileDescriptorsForSend(null);
            }
        }
    }

    /** Writes one line to dp; nothing happens before dp has connected. */
    public synchronized void send(String line) {
        // Before dp has connected, lines are dropped silently.
        if (client == null) {
            return;
        }
        try {
            OutputStream out = client.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.error("mgmtsocket: " + e.getMessage());
        }
    }

    /** Tells dp to quit, then drops its connection and the tunnel. */
    public synchronized void quit() {
        // QUIT is written before the close so dp still receives it.
        send("QUIT");
        closeQuietly();
    }

    /**
     * A null array (key missing or not an array) adds nothing.
     */
    public static void addAll(List<String> list, JSONArray array) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
    }

    public static void closeTun(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Callers hold the lock. Running it twice is harmless: the second time tun and client are
     * already null.
     */
    public void closeQuietly() {
        closeTun(tun);
        tun = null;
        DebugConfig.vpnActive = false;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
            client = null;
        }
    }
}
