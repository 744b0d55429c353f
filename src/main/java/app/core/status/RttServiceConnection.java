/*
 * start binds the service once, and onServiceConnected wires the session. It builds a TimerConfig,
 * binds the mgmtsocket file with retries, wraps it in a LocalServerSocket, and only then starts
 * the socket and dp threads and registers the NetChangeReceiver. The components are stored on the
 * RttService fields that stop later reads, and stop tears them down in order. The bound and
 * connected flags decide whether start binds again and whether stop unbinds.
 */
package app.core.status;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;

import app.agent.DpRunner;
import app.agent.HeartbeatTask;
import app.agent.TimerConfig;
import app.auth.Logger;

import com.dalraria.NetChangeReceiver;
import com.dalraria.enums.ConnStatus;
import com.dalraria.service.RttService;
import com.lightwan.R;

import java.io.File;
import java.io.IOException;

/**
 * Binds RttService. Once connected, it starts the management socket, the dp process and the
 * network receiver; stop() tears these down.
 */
public class RttServiceConnection implements ServiceConnection {
    public final Context context;
    public final Class<? extends Service> serviceClass;
    public final ServiceHost host;

    public RttService service;
    /**
     * Set by start and cleared on connect or stop, so repeated start calls before the connection
     * arrives bind only once.
     */
    public boolean bound = false;
    /**
     * stop tears down and unbinds only while this is true; otherwise it just logs.
     */
    public boolean connected = false;

    public RttServiceConnection(Context ctx, Class<? extends Service> srvClass, ServiceHost srvHost) {
        context = ctx;
        serviceClass = srvClass;
        host = srvHost;
    }

    public void start() {
        if (!bound) {
            bound = true;
            context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        bound = false;
        if (connected) {
            if (service != null) {
                TimerConfig timerConfig = service.timerConfig;
                if (timerConfig != null) {
                    // running is cleared before the sockets close, so the socket loop can see that
                    // the stop was intended.
                    timerConfig.running = false;
                    timerConfig.quit();
                    Logger.info(timerConfig.context.getString(R.string.close_local_socket));
                    // lastActiveTime is static, so resetting it keeps a stale timestamp from
                    // carrying into the next session.
                    TimerConfig.lastActiveTime = 0L;
                    LocalSocket localSocket = timerConfig.localSocket;
                    if (localSocket != null) {
                        try {
                            localSocket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                    LocalServerSocket serverSocket = timerConfig.serverSocket;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                }
                DpRunner dpRunner = service.dpRunner;
                if (dpRunner != null) {
                    // Cleared before the quit command, so a DpRunner still probing DNS returns
                    // without launching dp.
                    dpRunner.hasLogin = false;
                    try {
                        Logger.info(dpRunner.service.getString(R.string.stop_dp));
                        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? dpRunner.service.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                                : dpRunner.service.getFilesDir().getAbsolutePath() + "/dp";
                        // Runs the dp binary again with "-D quit" to ask the running instance to
                        // exit; the path matches the one DpRunner starts.
                        Runtime.getRuntime().exec(path + " -D quit");
                    } catch (Exception e) {
                        Logger.error(dpRunner.service.getString(R.string.stop_dp_exception) + e.getMessage());
                    }
                }
                // The receiver is missing when the management socket failed to start.
                if (service.netChangeReceiver != null) {
                    service.unregisterReceiver(service.netChangeReceiver);
                    service.netChangeReceiver = null;
                }
                Thread th;
                if ((th = service.heartbeatThread) != null) {
                    // The interrupt ends HeartbeatTask at its next sleep.
                    th.interrupt();
                }
                service.stopForeground(true);
            }
            context.unbindService(this);
            Logger.info(context.getString(R.string.unbind_service));
            connected = false;
        } else {
            Logger.debug("unbound service");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // Clearing bound lets a later start() bind again.
        bound = false;
        connected = true;
        // Assumes the bound service returns a RevokeBinder; any other binder would throw
        // ClassCastException here.
        RttService.RevokeBinder binder = (RttService.RevokeBinder) iBinder;
        service = binder.getService();
        service.activity = host;
        Logger.info(service.getString(R.string.start_connect));
        TimerConfig timerConfig = new TimerConfig(service, host);
        service.timerConfig = timerConfig;
        String path = timerConfig.context.getFilesDir().getAbsolutePath() + "/mgmtsocket";
        // A socket file left by an earlier session would make bind fail with EADDRINUSE.
        new File(path).delete();
        timerConfig.localSocket = new LocalSocket();
        // Try up to 8 times to bind the management socket
        for (int retries = 8; retries > 0 && !timerConfig.localSocket.isBound(); retries--) {
            try {
                timerConfig.localSocket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                Logger.error(timerConfig.context.getString(R.string.init_socket_exception) + e.getMessage());
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        boolean socketReady;
        try {
            // The server socket listens on the bound socket's descriptor; if creating it throws,
            // nothing is started and DISCONNECTION is reported below.
            timerConfig.serverSocket = new LocalServerSocket(timerConfig.localSocket.getFileDescriptor());
            timerConfig.running = true;
            Logger.info(timerConfig.context.getString(R.string.socket_init));
            socketReady = true;
        } catch (Exception e) {
            Logger.error(timerConfig.context.getString(R.string.server_socket_exception) + e.getMessage());
            socketReady = false;
        }
        if (socketReady) {
            Thread thread = new Thread(service.timerConfig);
            thread.setName("localSocket");
            thread.start();
            // dpRunner is stored on the service before the receiver is built, so stop and
            // NetChangeReceiver reach the same runner.
            service.dpRunner = new DpRunner(service, host);
            Thread dpThread = new Thread(service.dpRunner);
            dpThread.setName("dp");
            dpThread.start();
            HeartbeatTask task = new HeartbeatTask(host, service.getApplicationContext());
            service.heartbeatThread = new Thread(task);
            service.heartbeatThread.setName("heartbeat");
            NetChangeReceiver receiver = new NetChangeReceiver(service.dpRunner);
            service.netChangeReceiver = receiver;
            service.registerReceiver(service.netChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else {
            // Without a socket no threads or receiver exist, and stop's null checks skip them.
            service.sendStatus(ConnStatus.DISCONNECTION);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing service makes a later stop skip the service teardown and only unbind.
        connected = false;
        service = null;
        Logger.info(context.getString(R.string.service_disconnect));
    }
}
